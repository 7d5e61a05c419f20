/*
 * Reads an uploaded Excel of invoices and saves each row as an invoice. uploadExcelInvoice takes
 * the file from businessParam's fileByte if present, otherwise from the file service URL, and
 * turns each sheet into rows through ExcelResolveTask. Each row is reshaped by toInvoiceJson,
 * merged with businessParam, and passed to InvoiceCollectService.checkAndSaveInvoice. All results
 * go in one array, and the optional listener receives that array once everything is saved.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.recognition.impl.ExcelResolveTask;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Upload of an Excel of invoices (the invoice import template): each template sheet (A1 "…#entity#type")
 * is read by ExcelResolveTask, and each of its rows is checked and saved as an invoice of the
 * sheet's type. Sheets that are not template sheets are skipped.
 */
public class ExcelInvoiceUploadService {

    private static final Log logger = LogFactory.getLog(ExcelInvoiceUploadService.class);

    private static final ExcelInvoiceUploadService INSTANCE = new ExcelInvoiceUploadService();

    private ExcelInvoiceUploadService() {
    }

    public static ExcelInvoiceUploadService getInstance() {
        return INSTANCE;
    }

    /**
     * {errcode "0000", description, data [invoices]}; rows that could not be read come back with
     * errcode "0006" and the reason. A file with no rows gives the "no invoice" result.
     */
    public JSONObject uploadExcelInvoice(String url, String fileName, IRecognitionListener listener,
                                         JSONObject businessParam) {
        // A null businessParam is allowed; then the file is always read from the URL.
        byte[] fileByte = businessParam == null ? null : businessParam.getBytes("fileByte");
        JSONArray sheets = new JSONArray();
        // The stream and workbook close at the end of the try. If either fails to open, the
        // split-error result is returned and no invoice is saved.
        try (InputStream in = fileByte != null ? new ByteArrayInputStream(fileByte)
                : UrlServiceUtils.getAttachmentDecodedStream(url, FileServiceFactory.getAttachmentFileService().getInputStream(url), null);
             Workbook workbook = WorkbookFactory.create(in)) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                // Any exception from a single sheet only skips that sheet, so one bad sheet never
                // fails the whole file.
                try {
                    sheets.add(new ExcelResolveTask(sheet).call());
                } catch (Exception e) {
                    logger.info("跳过非模板工作表{}：{}", sheet.getSheetName(), e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.error("Excel发票文件读取失败：" + url, e);
            return InvoiceUploadErrorType.getSplitErrorResult();
        }
        // fileByte is removed before the putAll below, so the file content is not copied into
        // every invoice.
        if (businessParam != null) {
            businessParam.remove("fileByte");
        }

        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        JSONArray data = new JSONArray();
        for (int i = 0; i < sheets.size(); i++) {
            JSONObject sheet = sheets.getJSONObject(i);
            JSONArray rows = sheet.getJSONArray("data");
            // A sheet with no data array adds nothing.
            for (int r = 0; rows != null && r < rows.size(); r++) {
                JSONObject invoice = toInvoiceJson(rows.getJSONObject(r), sheet.getString("sheetId"));
                if (businessParam != null) {
                    // Business parameters are put after the row fields, so a key present in both
                    // takes the businessParam value.
                    invoice.putAll(businessParam);
                }
                invoice.put("fileName", fileName);
                // Unreadable rows are not saved; they are returned with errcode 0006 and the
                // resolve message.
                if (Boolean.TRUE.equals(invoice.getBoolean("isResolveError"))) {
                    invoice.put("errcode", "0006");
                    invoice.put("description", invoice.getString("resolveErrorMsg"));
                    data.add(invoice);
                    continue;
                }
                try {
                    JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, true);
                    JSONObject saved = saveResult.getJSONObject("data");
                    // With no saved data, the input invoice is returned with the save message as
                    // errorMsg.
                    if (saved == null) {
                        saved = invoice;
                        saved.put("errorMsg", saveResult.getString("saveMsg"));
                    }
                    saved.put("repeat", saveResult.get("repeat"));
                    data.add(saved);
                } catch (Exception e) {
                    logger.error("Excel发票保存失败：" + fileName, e);
                    invoice.put("errorMsg", e.getMessage());
                    data.add(invoice);
                }
            }
        }
        // Empty only when no sheet produced a row. Rows that failed still count, so a file whose
        // rows all failed still gets "0000".
        if (data.isEmpty()) {
            return InvoiceUploadErrorType.getFailResult();
        }
        if (listener != null) {
            listener.handle(new RecognitionListenerResult(url, fileName, 1, 1, data));
        }
        return ResultContant.createJSONObject("0000", ResManager.loadKDString("操作成功", "ExcelInvoiceUploadService_0",
                "imc-rim-common"), data);
    }

    /**
     * One sheet row (entity field names) as invoice JSON: each field also under its camel-case
     * name (invoice_no → invoiceNo), and the sheet's type code as invoiceType.
     */
    static JSONObject toInvoiceJson(JSONObject row, String sheetId) {
        // Example: {"invoice_no": "1"} becomes {"invoice_no": "1", "invoiceNo": "1"}. A camel copy
        // never replaces a key already in the result, but a row key met later still overwrites it.
        JSONObject invoice = new JSONObject();
        for (String key : row.keySet()) {
            Object value = row.get(key);
            invoice.put(key, value);
            String camel = toCamel(key);
            if (!camel.equals(key) && !invoice.containsKey(camel)) {
                invoice.put(camel, value);
            }
        }
        // The sheet's type code overwrites any invoiceType taken from the row.
        if (StringUtils.isNotEmpty(sheetId)) {
            invoice.put("invoiceType", sheetId);
        }
        return invoice;
    }

    private static String toCamel(String key) {
        StringBuilder camel = new StringBuilder(key.length());
        // An underscore upper-cases the next character only if something has been appended. So
        // "_a_b" gives "aB", repeated underscores act as one, and a trailing underscore is
        // dropped.
        boolean upper = false;
        for (char c : key.toCharArray()) {
            if (c == '_') {
                upper = camel.length() > 0;
            } else {
                camel.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return camel.toString();
    }
}
