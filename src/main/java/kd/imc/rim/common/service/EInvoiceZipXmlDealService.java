/*
 * Turns an uploaded e-invoice XML, or a zip of such files, into saved invoices.
 * analysisAndCheckSave gets the bytes, readXmlFiles splits them into name-to-text entries, and
 * parseInvoiceXml maps each EInvoice document to invoice JSON using the recursive helpers first,
 * all and text. Each parsed invoice has its XML uploaded, is checked and saved through
 * InvoiceCollectService, and then has its file saved by FileSaveTask. A failure on one XML is
 * recorded on that invoice and does not stop the others. Besides the logger and the two mapping
 * tables there is no shared state, but the caller's businessParam is changed.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Uploads of fully digital e-invoice XML files (root EInvoice), alone or in a zip: each invoice XML
 * is read, stored, checked and saved. The result has the shape of RecognitionCheckService's:
 * {errcode, description, data [invoices]}.
 */
public class EInvoiceZipXmlDealService {

    private static final Log logger = LogFactory.getLog(EInvoiceZipXmlDealService.class);

    /**
     * Element local name to invoice key.
     */
    private static final String[][] HEADER_KEYS = {
        {"InvoiceNumber", "invoiceNo"}, {"IssueTime", "invoiceDate"}, {"BuyerName", "buyerName"},
        {"BuyerIdNum", "buyerTaxNo"}, {"SellerName", "salerName"}, {"SellerIdNum", "salerTaxNo"},
        {"TotalAmWithoutTax", "invoiceAmount"}, {"TotalTaxAm", "totalTaxAmount"},
        {"TotalTax-includedAmount", "totalAmount"}, {"Remark", "remark"}, {"Drawer", "drawer"}};

    /**
     * The same mapping, searched only inside one IssuItemInformation element at a time.
     */
    private static final String[][] ITEM_KEYS = {
        {"ItemName", "goodsName"}, {"SpecMod", "specModel"}, {"MeaUnits", "unit"}, {"Quantity", "num"},
        {"UnPrice", "unitPrice"}, {"Amount", "detailAmount"}, {"TaxRate", "taxRate"}, {"ComTaxAm", "taxAmount"}};

    /**
     * Reads, checks and saves the invoices of an e-invoice zip or XML at url (or of the bytes in
     * businessParam.fileByte). Entries that are no e-invoice XML are skipped; a file without any
     * gives the "no invoice" result.
     */
    public static JSONObject analysisAndCheckSave(String url, String fileName, Long orgId, JSONObject businessParam,
                                                  IRecognitionListener listener) {
        // Bytes passed in businessParam take precedence, and then the URL is never read.
        byte[] fileByte = businessParam == null ? null : businessParam.getBytes("fileByte");
        Map<String, String> xmlFiles;
        try {
            byte[] content = fileByte;
            if (content == null) {
                // The decoded stream is closed by try-with-resources after it has been fully read
                // into bytes.
                try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(url,
                        FileServiceFactory.getAttachmentFileService().getInputStream(url), null)) {
                    content = FileUtils.getByte(in);
                }
            }
            xmlFiles = readXmlFiles(fileName, content);
        } catch (Exception e) {
            logger.error("电子发票文件读取失败：" + url, e);
            return InvoiceUploadErrorType.getSplitErrorResult();
        }

        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        JSONArray data = new JSONArray();
        // The map keeps the order of the zip entries, so data follows that order too.
        for (Map.Entry<String, String> xmlFile : xmlFiles.entrySet()) {
            // Entries that parse to null, such as XML that is not an invoice or a document with no
            // number, are skipped without an error.
            JSONObject invoice = parseInvoiceXml(xmlFile.getValue());
            if (invoice == null) {
                continue;
            }
            // The hash and the upload use the UTF-8 encoding of the parsed text, not the raw bytes
            // of the file.
            byte[] xml = xmlFile.getValue().getBytes(StandardCharsets.UTF_8);
            if (businessParam != null) {
                // fileByte is removed from the caller's object before the merge so the raw file is
                // not copied into every invoice. The merge also lets businessParam keys override
                // parsed fields.
                businessParam.remove("fileByte");
                invoice.putAll(businessParam);
            }
            // orgId only fills org_id when businessParam did not already set it.
            if (orgId != null && invoice.get("org_id") == null) {
                invoice.put("org_id", orgId);
            }
            invoice.put("fileName", fileName);
            // Each XML in a zip gets its own hash, computed from its own bytes.
            String fileHash = FileConvertUtils.getSHA256(xml);
            invoice.put("fileHash", fileHash);
            invoice.put("fileType", FileUtils.convertFileTypeNum("xml"));
            try {
                String xmlUrl = FileConvertUtils.upload(xml, "xml");
                invoice.put("xmlUrl", xmlUrl);
                JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, true);
                JSONObject saved = saveResult.getJSONObject("data");
                // With no saved data, the parsed invoice is returned instead, carrying the save
                // message as errorMsg.
                if (saved == null) {
                    saved = invoice;
                    saved.put("errorMsg", saveResult.getString("saveMsg"));
                } else if (StringUtils.isNotEmpty(saved.getString("serialNo"))) {
                    // The saved check result carries no file: its XML is kept here.
                    saved.put("xmlUrl", xmlUrl);
                    saved.put("fileHash", fileHash);
                    // Runs only for records that have a serial, and call() runs here in the same
                    // thread, so the file is saved before this method returns.
                    new FileSaveTask(RequestContext.get(), saved.getString("serialNo"), saved).call();
                }
                saved.put("repeat", saveResult.get("repeat"));
                data.add(saved);
            } catch (Exception e) {
                logger.error("电子发票保存失败：" + xmlFile.getKey(), e);
                invoice.put("errorMsg", e.getMessage());
                data.add(invoice);
            }
        }
        // data is empty only when no entry parsed as an e-invoice, because failed saves are still
        // added. For example, a zip holding only PDFs gives the fail result.
        if (data.isEmpty()) {
            return InvoiceUploadErrorType.getFailResult();
        }
        // The listener is called once per uploaded file, with all of that file's invoices
        // together.
        if (listener != null) {
            listener.handle(new RecognitionListenerResult(url, fileName, 1, 1, data));
        }
        return ResultContant.createJSONObject("0000", ResManager.loadKDString("操作成功", "EInvoiceZipXmlDealService_3",
                "imc-rim-common"), data);
    }

    /**
     * Name to text of the XML files: the entries of a zip, or the file itself.
     */
    private static Map<String, String> readXmlFiles(String fileName, byte[] content) {
        Map<String, String> xmlFiles = new LinkedHashMap<>();
        // Whether the file is a zip is decided by FileUtils.checkFileType on the name, not on the
        // content, and zip entries not named as XML are dropped.
        if (FileUtils.checkFileType(fileName, "zip")) {
            for (Map.Entry<String, String> entry : ZipExtractUtil.extractFileForXml(content).entrySet()) {
                if (FileUtils.checkFileType(entry.getKey(), "xml")) {
                    xmlFiles.put(entry.getKey(), entry.getValue());
                }
            }
        } else if (content != null) {
            // Any file not named as a zip is taken whole as UTF-8 text; null content gives an
            // empty map.
            xmlFiles.put(fileName, new String(content, StandardCharsets.UTF_8));
        }
        return xmlFiles;
    }

    /**
     * The invoice JSON of an e-invoice XML, or null when the text is no EInvoice document. The
     * type comes from the invoice-type label (InherentLabel/EInvoiceType/LabelCode, else
     * GeneralOrSpecialVAT/LabelCode).
     */
    static JSONObject parseInvoiceXml(String xml) {
        Element root;
        try {
            SAXReader reader = new SAXReader();
            // A document that declares a DOCTYPE fails to parse and is therefore treated as not an
            // invoice.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Trimming removes leading whitespace, which the parser would reject before the XML
            // declaration.
            Document document = reader.read(new StringReader(xml.trim()));
            root = document.getRootElement();
        } catch (Exception e) {
            logger.info("非电子发票XML：{}", e.getMessage());
            return null;
        }
        // dom4j's getName gives the local name, so a root with a namespace prefix still matches.
        if (!"EInvoice".equals(root.getName())) {
            return null;
        }
        JSONObject invoice = new JSONObject();
        for (String[] key : HEADER_KEYS) {
            String value = text(first(root, key[0]));
            if (StringUtils.isNotEmpty(value)) {
                invoice.put(key[1], value);
            }
        }
        if (StringUtils.isEmpty(invoice.getString("invoiceNo"))) {
            // When InvoiceNumber is missing or empty, the EIid element provides the number.
            invoice.put("invoiceNo", text(first(root, "EIid")));
        }
        if (StringUtils.isEmpty(invoice.getString("invoiceNo"))) {
            // A document with neither number is not treated as an invoice.
            return null;
        }
        String invoiceDate = invoice.getString("invoiceDate");
        if (invoiceDate != null && invoiceDate.length() > 10) {
            // Keeps the first ten characters, which is the date part of a date-time text.
            invoice.put("invoiceDate", invoiceDate.substring(0, 10));
        }
        // first returns null for a missing parent, so when EInvoiceType is absent the lookup
        // simply falls through to GeneralOrSpecialVAT.
        String labelCode = text(first(first(root, "EInvoiceType"), "LabelCode"));
        if (StringUtils.isEmpty(labelCode)) {
            labelCode = text(first(first(root, "GeneralOrSpecialVAT"), "LabelCode"));
        }
        invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByFromXml(StringUtils.trimToEmpty(labelCode)));
        JSONArray items = new JSONArray();
        // Every line yields an item, even one that has none of the mapped fields.
        for (Element line : all(root, "IssuItemInformation")) {
            JSONObject item = new JSONObject();
            for (String[] key : ITEM_KEYS) {
                String value = text(first(line, key[0]));
                if (StringUtils.isNotEmpty(value)) {
                    item.put(key[1], value);
                }
            }
            items.add(item);
        }
        invoice.put("items", items);
        return invoice;
    }

    /**
     * Depth-first search in document order below parent, not checking parent itself. A null parent
     * gives null, which lets calls be chained.
     */
    private static Element first(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Element child : parent.elements()) {
            if (name.equals(child.getName())) {
                return child;
            }
            Element found = first(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A matched element is not searched further, so a match nested inside another match is not
     * collected. parent must not be null.
     */
    private static List<Element> all(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Element child : parent.elements()) {
            if (name.equals(child.getName())) {
                found.add(child);
            } else {
                found.addAll(all(child, name));
            }
        }
        return found;
    }

    /**
     * getTextTrim also collapses whitespace inside the text into single spaces.
     */
    private static String text(Element element) {
        return element == null ? null : element.getTextTrim();
    }
}
