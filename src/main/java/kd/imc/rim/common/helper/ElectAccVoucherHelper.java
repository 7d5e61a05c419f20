package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.XbrlTypeConstant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.SignatureUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Electronic accounting vouchers (电子会计凭证): getting the XBRL instance out of a voucher file (at
 * the invoice cloud, xbrl_analysis, or locally) and turning it into invoice JSON.
 * <p>
 * An XBRL instance has root xbrl, a link:schemaRef whose file name starts with the voucher type
 * (XbrlTypeConstant code: inv, atr, rai, efi, bker, bkrs, ntrev_gpm) and the facts as elements of
 * the taxonomy namespace. The facts read are listed in FACT_KEYS (matched by local name, case
 * ignored). Vouchers of a kind with no invoice type (bank receipts and statements, non-tax
 * payments) give no invoice.
 */
public class ElectAccVoucherHelper {

    private static final Log logger = LogFactory.getLog(ElectAccVoucherHelper.class);

    private static final int CONNECT_TIMEOUT = 3000;

    private static final int READ_TIMEOUT = 60000;

    private static final Pattern XBRL_ROOT = Pattern.compile("<([A-Za-z_][\\w.-]*:)?xbrl[\\s>]");

    /**
     * Fact local name (lower case) to invoice key.
     */
    private static final Map<String, String> FACT_KEYS = new HashMap<>();

    /**
     * Fact local name (lower case) to certificateInfo key.
     */
    private static final Map<String, String> CERT_KEYS = new HashMap<>();

    static {
        String[] facts = {"InvoiceCode", "invoiceCode", "InvoiceNumber", "invoiceNo", "DateOfIssue", "invoiceDate",
            "IssueDate", "invoiceDate", "TotalAmountExcludingTax", "invoiceAmount", "TotalTaxAmount", "totalTaxAmount",
            "TotalAmountIncludingTax", "totalAmount", "PurchaserName", "buyerName", "PurchaserTaxID", "buyerTaxNo",
            "SellerName", "salerName", "SellerTaxID", "salerTaxNo", "CheckCode", "checkCode", "Remarks", "remark",
            "PassengerName", "passengerName", "ElectronicTicketNumber", "eticketNo", "InvoiceTypeCode", "invoiceTypeCode"};
        for (int i = 0; i < facts.length; i += 2) {
            FACT_KEYS.put(facts[i].toLowerCase(), facts[i + 1]);
        }
        String[] cert = {"CertSubjectInfo", "certSubjectInfo", "CertSerialNumber", "serialNumber",
            "CertStartTime", "startTime", "CertEndTime", "endTime", "CertIssuer", "issuer"};
        for (int i = 0; i < cert.length; i += 2) {
            CERT_KEYS.put(cert[i].toLowerCase(), cert[i + 1]);
        }
    }

    /**
     * XBRL extraction and signature check at the invoice cloud: {errcode, description, xbrlInfo}.
     * Failures of the call come back as errcode "0002".
     */
    public JSONObject getByAwsAPI(Object orgId, byte[] file, String fileName) {
        JSONObject result = new JSONObject();
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            Long org = orgId == null ? null : Long.valueOf(orgId.toString());
            String token = awsFpyService.getAccessToken(org);
            String url = awsFpyService.getUrl(AwsFpyConstant.MSG_XBRL_ANALYSIS, token);
            Map<String, String> headers = new HashMap<>(2);
            headers.put("client-platform", "common");
            String response = HttpUtil.postFormData(url, awsFpyService.getProxy(), headers, new ByteArrayInputStream(file),
                    fileName, new HashMap<String, Object>(1), CONNECT_TIMEOUT, READ_TIMEOUT);
            JSONObject answer = JSONObject.parseObject(response);
            result.put("errcode", answer.getString("errcode"));
            result.put("description", answer.getString("description"));
            JSONObject data = answer.getJSONObject("data");
            if (data != null) {
                result.put("xbrlInfo", data.getString("xbrlInfo"));
            }
        } catch (Exception e) {
            logger.error("电子会计凭证解析接口调用失败：" + fileName, e);
            result.put("errcode", "0002");
            result.put("description", ResManager.loadKDString("解析电子会计凭证出错。", "ElectAccVoucherHelper_0",
                    "imc-rim-common"));
        }
        return result;
    }

    /**
     * Local extraction: the XBRL XML entry of a zip or OFD, the embedded XBRL file of a PDF, or an
     * XML that is XBRL itself. signPassFlag tells whether the voucher carries an electronic
     * signature (a non-empty .sign entry of a zip, a Signs part of an OFD) or, for a PDF or an XML,
     * whether its signatures verify: {signPassFlag, errcode, description, xbrlInfo}.
     */
    public JSONObject getByAnalysis(String fileType, byte[] file) {
        JSONObject result = new JSONObject();
        String type = StringUtils.isEmpty(fileType) ? "" : fileType.toLowerCase();
        String xbrlInfo = null;
        boolean signed = false;
        try {
            if ("zip".equals(type) || "ofd".equals(type)) {
                for (Map.Entry<String, byte[]> entry : unzip(file).entrySet()) {
                    String name = entry.getKey().toLowerCase();
                    if (xbrlInfo == null && name.endsWith(".xml") && isXbrl(entry.getValue())) {
                        xbrlInfo = new String(entry.getValue(), StandardCharsets.UTF_8);
                    }
                    if ((name.endsWith(".sign") && entry.getValue().length > 0) || name.contains("signs/")) {
                        signed = true;
                    }
                }
            } else if ("pdf".equals(type)) {
                try (PDDocument document = PDDocument.load(file)) {
                    signed = SignatureUtils.verifyPdf(document, file);
                    xbrlInfo = embeddedXbrl(document);
                }
            } else if (file != null && isXbrl(file)) {
                xbrlInfo = new String(file, StandardCharsets.UTF_8);
                signed = SignatureUtils.verifyXml(file);
            }
        } catch (IOException | RuntimeException e) {
            logger.error("电子会计凭证本地解析失败", e);
        }
        result.put("signPassFlag", signed);
        if (xbrlInfo == null) {
            result.put("errcode", "0002");
            result.put("description", ResManager.loadKDString("未解析到电子会计凭证。", "ElectAccVoucherHelper_1",
                    "imc-rim-common"));
        } else {
            result.put("errcode", "0000");
            result.put("description", ResManager.loadKDString("解析成功", "ElectAccVoucherHelper_2", "imc-rim-common"));
            result.put("xbrlInfo", xbrlInfo);
        }
        return result;
    }

    /**
     * The invoice of an XBRL instance: xbrlType, invoiceType, the invoice fields, isUploadOriginal
     * (false: the voucher has no layout original of its own) and certificateInfo when the instance
     * holds certificate facts. null when the text is no XBRL instance or its kind is no invoice.
     */
    public JSONObject toInvoiceJson(String xbrlInfo, Object orgId, JSONObject businessParam) {
        if (StringUtils.isEmpty(xbrlInfo)) {
            return null;
        }
        Element root;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(xbrlInfo.trim()));
            root = document.getRootElement();
        } catch (Exception e) {
            logger.info("电子会计凭证XBRL解析失败：{}", e.getMessage());
            return null;
        }
        if (!"xbrl".equals(root.getName())) {
            return null;
        }
        XbrlTypeConstant xbrlType = getXbrlType(root);
        if (xbrlType == null) {
            return null;
        }
        JSONObject invoice = new JSONObject();
        JSONObject certificateInfo = new JSONObject();
        for (Element fact : root.elements()) {
            String name = fact.getName().toLowerCase();
            String value = fact.getTextTrim();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            if (FACT_KEYS.containsKey(name)) {
                invoice.put(FACT_KEYS.get(name), value);
            } else if (CERT_KEYS.containsKey(name)) {
                certificateInfo.put(CERT_KEYS.get(name), value);
            }
        }
        Long invoiceType = getInvoiceType(xbrlType, invoice);
        if (invoiceType == null || StringUtils.isEmpty(invoice.getString("invoiceNo"))) {
            return null;
        }
        String invoiceDate = invoice.getString("invoiceDate");
        if (invoiceDate != null && invoiceDate.length() > 10) {
            invoice.put("invoiceDate", invoiceDate.substring(0, 10));
        }
        invoice.remove("invoiceTypeCode");
        invoice.put("invoiceType", invoiceType);
        invoice.put("xbrlType", xbrlType.getCode());
        invoice.put("isUploadOriginal", Boolean.FALSE);
        if (!certificateInfo.isEmpty()) {
            invoice.put("certificateInfo", certificateInfo);
        }
        if (orgId != null && (businessParam == null || businessParam.get("org_id") == null)) {
            invoice.put("org_id", orgId);
        }
        invoice.put("items", new JSONArray());
        return invoice;
    }

    /**
     * The voucher kind from the schema file name (e.g. "inv_ord_issuer_….xsd"), else from the
     * namespace prefix of the facts.
     */
    private static XbrlTypeConstant getXbrlType(Element root) {
        for (Element child : root.elements()) {
            if ("schemaRef".equals(child.getName())) {
                String href = null;
                for (Object attribute : child.attributes()) {
                    org.dom4j.Attribute a = (org.dom4j.Attribute) attribute;
                    if ("href".equals(a.getName())) {
                        href = a.getValue();
                    }
                }
                XbrlTypeConstant type = matchType(href == null ? null : href.substring(href.lastIndexOf('/') + 1));
                if (type != null) {
                    return type;
                }
            }
        }
        for (Element child : root.elements()) {
            XbrlTypeConstant type = matchType(child.getNamespacePrefix());
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    private static XbrlTypeConstant matchType(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        String lower = name.toLowerCase();
        // ntrev_gpm is tested before the shorter codes.
        XbrlTypeConstant[] order = {XbrlTypeConstant.COVERINGWARRANT, XbrlTypeConstant.BANK_RECEIPT,
            XbrlTypeConstant.BANK_STATEMENT, XbrlTypeConstant.AIR_ELE, XbrlTypeConstant.TRAIN_ELE,
            XbrlTypeConstant.FINANCIAL, XbrlTypeConstant.E_VAT};
        for (XbrlTypeConstant type : order) {
            if (lower.equals(type.getCode()) || lower.startsWith(type.getCode() + "_")
                    || lower.startsWith(type.getCode() + "-")) {
                return type;
            }
        }
        return null;
    }

    /**
     * inv: by the invoice-type label code ("01" special, else ordinary), the older electronic types
     * when the invoice has a code; atr, rai, efi: air, train, financial; others: none.
     */
    private static Long getInvoiceType(XbrlTypeConstant xbrlType, JSONObject invoice) {
        switch (xbrlType) {
            case E_VAT:
                String label = StringUtils.trimToEmpty(invoice.getString("invoiceTypeCode"));
                boolean special = "01".equals(label);
                if (StringUtils.isNotEmpty(invoice.getString("invoiceCode"))) {
                    return special ? InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()
                            : InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
                }
                return special ? InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
                        : InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
            case AIR_ELE:
                return InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode();
            case TRAIN_ELE:
                return InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode();
            case FINANCIAL:
                return InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode();
            default:
                return null;
        }
    }

    private static boolean isXbrl(byte[] xml) {
        return XBRL_ROOT.matcher(new String(xml, StandardCharsets.UTF_8)).find();
    }

    private static String embeddedXbrl(PDDocument document) throws IOException {
        PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
        PDEmbeddedFilesNameTreeNode tree = names == null ? null : names.getEmbeddedFiles();
        Map<String, PDComplexFileSpecification> files = tree == null ? null : tree.getNames();
        if (files == null) {
            return null;
        }
        for (PDComplexFileSpecification spec : files.values()) {
            PDEmbeddedFile file = spec.getEmbeddedFile();
            if (file != null && isXbrl(file.toByteArray())) {
                return new String(file.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (zip == null) {
            return entries;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), FileUtils.getByte(in));
                }
            }
        }
        return entries;
    }
}
