/*
 * Drives ReadyDeductSelectSerive through its entry points. queryInvoice groups candidates by AWS
 * type, readyDeductSelect and readyDeductTransport pre-select or cancel by serial number,
 * selectInvoiceArray matches a scanned invoice by code and number, recognitionReadySelect works
 * asynchronously and reports through CacheHelper, and recognitionExcel reads an uploaded template
 * and writes a result workbook. Each test saves its own rim_invoice rows through invoice(), and
 * the scanner and Excel paths also need a matching rim_inv_special row from typedSpecial. The
 * StandIn data, a tax-authority invoice, a stored scan and its recognition result, is used only by
 * the asynchronous test.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Pre-selection (预勾选): the candidate query, pre-selecting and cancelling VAT and passenger transport
 * invoices, the scanner path, synchronous by ticket data and asynchronous through recognition, and the
 * Excel import.
 */
class ReadyDeductSelectTest {

    private static final Long ORG_ID = 100L;
    /**
     * Every pre-selecting call gets this period, and the tests check the stored tax_period
     * formatted as 202403.
     */
    private static final Date PERIOD = DateUtils.stringToDate("2024-03-01");
    /**
     * The same bytes are uploaded in the asynchronous test and embedded as base64 under scan.jpg
     * in the StandIn data, so the uploaded file and the stored scan have identical content.
     */
    private static final byte[] SCAN = "scan-of-a-special-invoice".getBytes(StandardCharsets.UTF_8);

    /**
     * The recognition entry points at scan.jpg and returns invoice 3300231130/55556666, the same
     * invoice the tax data holds.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"invoices\": [{\"invoiceCode\": \"3300231130\", \"invoiceNo\": \"55556666\", \"invoiceType\": \"4\","
            + "  \"invoiceDate\": \"2024-03-06\", \"invoiceAmount\": 500.00, \"totalTaxAmount\": 65.00, \"totalAmount\": 565.00,"
            + "  \"invoiceStatus\": \"0\", \"salerName\": \"杭州销售有限公司\", \"salerTaxNo\": \"91330100SALER0001\"}]},"
            + "\"files\": {\"scan.jpg\": {\"base64\": \"" + Base64.getEncoder().encodeToString(SCAN) + "\"}},"
            + "\"recognition\": {\"documents\": [{\"file\": \"scan.jpg\", \"invoices\": [{\"invoiceType\": \"4\","
            + "  \"invoiceCode\": \"3300231130\", \"invoiceNo\": \"55556666\", \"invoiceDate\": \"2024-03-06\","
            + "  \"invoiceAmount\": \"500.00\", \"totalAmount\": \"565.00\"}]}]}"
            + "}");

    @BeforeEach
    void setUp() {
        // Every test runs with user id 1 in the request context.
        RequestContext.get().setUserId("1");
    }

    @Test
    void vatInvoiceIsQueriedPreSelectedAndCancelled() {
        // The two candidates differ only in authenticate_flag; the query returns only the one with
        // 0, and the one with 1 is treated as already selected.
        invoice("S-VAT", InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), "0", null);
        invoice("S-DONE", InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), "1", null);
        ReadyDeductSelectSerive service = new ReadyDeductSelectSerive();

        Map<String, List<Map<String, Object>>> candidates = service.queryInvoice(DateUtils.stringToDate("2024-03-31"),
                ORG_ID, "91330100BUYER0001", null, "serial_no,authenticate_flag");
        // Candidates are keyed by the invoice type's AWS type, not its code.
        List<Map<String, Object>> special = candidates.get(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType());
        assertEquals(1, special.size());
        assertEquals("S-VAT", special.get(0).get("serial_no"));

        // The already selected invoice is dropped from the submission.
        assertEquals(1, service.readyDeductSelect(submission("S-VAT", "S-DONE"), "4", PERIOD, "READY-1"));
        // Flag 4 pre-selects: tax_period comes from the submission's 202403, and
        // effective_tax_amount becomes the submitted 13 although the row was saved with 0.
        DynamicObject row = row("S-VAT");
        assertEquals("4", row.getString("authenticate_flag"));
        assertEquals("202403", DateUtils.format(row.getDate("tax_period"), "yyyyMM"));
        assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("effective_tax_amount")));
        // The log for batch READY-1 and the ledger row both carry 5, while the submission's
        // deduction_purpose was 1.
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "select_type,deductible_mode,org",
                new QFilter[]{new QFilter("batch_no", "=", "READY-1")});
        assertEquals("5", log.getString("deductible_mode"));
        assertEquals(ORG_ID.longValue(), log.getLong("org"));
        assertEquals("5", QueryServiceHelper.queryOne("rim_select_account", "deduction_purpose",
                new QFilter[]{new QFilter("serial_no", "=", "S-VAT")}).getString("deduction_purpose"));

        // Flag 0 cancels: authenticate_flag returns to 0 and tax_period is cleared, and the count
        // of changed rows is returned.
        assertEquals(1, service.readyDeductSelect(submission("S-VAT"), "0", PERIOD, "READY-2"));
        assertEquals("0", row("S-VAT").getString("authenticate_flag"));
        assertNull(row("S-VAT").getDate("tax_period"));
        // Cancelling what is not pre-selected changes nothing.
        assertEquals(0, service.readyDeductSelect(submission("S-VAT"), "0", PERIOD, "READY-3"));
    }

    @Test
    void passengerTicketIsPreSelectedAndCancelledByTransportFlag() {
        // A train ticket is saved with no authenticate_flag and transport_deduction 0; it is found
        // even with no buyer tax number given.
        invoice("S-TRAIN", InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), null, "0");
        ReadyDeductSelectSerive service = new ReadyDeductSelectSerive();
        assertEquals(1, service.queryInvoice(DateUtils.stringToDate("2024-03-31"), ORG_ID, null, null, "serial_no")
                .get(InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType()).size());

        // readyDeductTransport returns the number of tickets it changed and stores the flag in
        // transport_deduction.
        assertEquals(1, service.readyDeductTransport(serials("S-TRAIN"), "2", PERIOD, "READY-T"));
        assertEquals("2", row("S-TRAIN").getString("transport_deduction"));
        assertEquals("202403", DateUtils.format(row("S-TRAIN").getDate("tax_period"), "yyyyMM"));
        // A ticket already pre-selected can be submitted again, but not cancelled twice.
        assertEquals(1, service.readyDeductTransport(serials("S-TRAIN"), "2", PERIOD, "READY-T"));
        // Cancelling sets transport_deduction back to 0, and a second cancel finds nothing to
        // change and returns 0.
        assertEquals(1, service.readyDeductTransport(serials("S-TRAIN"), "0", PERIOD, "READY-T"));
        assertEquals("0", row("S-TRAIN").getString("transport_deduction"));
        assertEquals(0, service.readyDeductTransport(serials("S-TRAIN"), "0", PERIOD, "READY-T"));
    }

    @Test
    void scannerPreSelectsByCodeAndNumberAndReportsWhatItCannot() {
        // The scanner path needs both the rim_invoice row and its typed rim_inv_special row with
        // the same code and number.
        invoice("S-SCAN", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "0", null);
        typedSpecial("S-SCAN");
        ReadyDeductSelectSerive service = new ReadyDeductSelectSerive();

        // Three refusals: another org (999) gives 0001 although the invoice exists, an unknown
        // number gives 0002, and a taxi invoice type gives 0001. None of them touches the row.
        JSONObject otherOrg = service.selectInvoiceArray(scanned("S-SCAN-NO"), 999L, null, PERIOD);
        assertEquals("0001", otherOrg.getString("errcode"));
        assertEquals("0002", service.selectInvoiceArray(scanned("NOT-THERE"), ORG_ID, null, PERIOD).getString("errcode"));
        JSONObject taxi = new JSONObject();
        taxi.put("invoiceType", InputInvoiceTypeEnum.TAXI_INVOICE.getCode());
        assertEquals("0001", service.selectInvoiceArray(taxi, ORG_ID, null, PERIOD).getString("errcode"));
        assertEquals("0", row("S-SCAN").getString("authenticate_flag"));

        // On success the matched serial number is returned alongside errcode 0000.
        JSONObject result = service.selectInvoiceArray(scanned("S-SCAN-NO"), ORG_ID, null, PERIOD);
        assertEquals("0000", result.getString("errcode"));
        assertEquals("S-SCAN", result.getString("serialNo"));
        assertEquals("4", row("S-SCAN").getString("authenticate_flag"));
        // The effective tax of 0 is submitted as the invoice's tax.
        assertEquals(0, new BigDecimal("13").compareTo(row("S-SCAN").getBigDecimal("effective_tax_amount")));
        // Once pre-selected, scanning it again is refused.
        assertEquals("0001", service.selectInvoiceArray(scanned("S-SCAN-NO"), ORG_ID, null, PERIOD).getString("errcode"));
    }

    @Test
    void scannedFileIsRecognisedAndPreSelectedAsynchronously() throws Exception {
        // The recognition check collects the scanned invoice anew; it starts unselected.
        String url = FileConvertUtils.upload(SCAN, "jpg");
        // operateType, deductionPurpose and taxPeriod drive what the recognition task does with
        // each recognised invoice.
        JSONObject config = new JSONObject();
        config.put("operateType", "1");
        config.put("deductionPurpose", "1");
        config.put("taxPeriod", PERIOD);

        // The call returns before the work is done, so the outcome is read back from the cache
        // below.
        new ReadyDeductSelectSerive().recognitionReadySelect(RequestContext.get(), url, "scan.jpg", "page-1", ORG_ID,
                null, PERIOD, config);

        String status = null;
        // Polls up to 200 times at 50 ms, about ten seconds, and stops early on success or fail;
        // the status stays null until the task writes it.
        for (int i = 0; i < 200 && !"success".equals(status) && !"fail".equals(status); i++) {
            Thread.sleep(50);
            status = CacheHelper.get(RecognitionCheckParentTask.statusKey("page-1", url));
        }
        // The result list is cached under a key built from the url alone, while the status key
        // also includes the page id.
        JSONArray results = JSON.parseArray(CacheHelper.get(RecognitionCheckParentTask.resultKey(url)));
        assertEquals("success", status, String.valueOf(results));
        assertEquals("0000", results.getJSONObject(0).getString("errcode"), results.toJSONString());
        // The invoice is looked up by number because the recognition task creates it; no serial
        // number is known here.
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,deduction_purpose,tax_period",
                new QFilter[]{new QFilter("invoice_no", "=", "55556666")});
        // The invoice gets deduction_purpose 1 from the config, while the ledger row, with
        // select_opera_type 1, carries 5.
        assertEquals("4", saved.getString("authenticate_flag"));
        assertEquals("1", saved.getString("deduction_purpose"));
        assertTrue(QueryServiceHelper.exists("rim_select_account",
                new QFilter[]{new QFilter("select_opera_type", "=", "1"), new QFilter("deduction_purpose", "=", "5")}));
    }

    @Test
    void excelRowIsPreSelectedAndMarkedInTheResultFile() throws IOException {
        invoice("S-XL", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "0", null);
        typedSpecial("S-XL");

        // A template titled with its entity after '#', and one row: code, number, purpose, no
        // reason, period 2024-03 and the operation.
        JSONObject result = new ReadyDeductSelectSerive().recognitionExcel(
                excel("发票#rim_inv_special", new String[]{"3300231130", "S-XL-NO", "抵扣", "", "2024-03", "预勾选"}),
                "invoices.xlsx", ORG_ID, null, PERIOD);

        // Status 1 with the selected serials as a JSON array string.
        assertEquals("1", result.getString("status"));
        assertEquals("[\"S-XL\"]", result.getString("serialNos"));
        assertEquals("4", row("S-XL").getString("authenticate_flag"));
        assertEquals("202403", DateUtils.format(row("S-XL").getDate("tax_period"), "yyyyMM"));
        // The Excel path records its ledger rows with select_opera_type 4.
        assertTrue(QueryServiceHelper.exists("rim_select_account", new QFilter[]{
                new QFilter("serial_no", "=", "S-XL"), new QFilter("select_opera_type", "=", "4")}));
        // The result file keeps the template layout and adds column 6, right after the six input
        // columns (0 to 5): the heading in the description row and one outcome per data row.
        Sheet sheet = resultSheet(result.getString("downloadPath"));
        assertEquals("导入结果", sheet.getRow(3).getCell(6).getStringCellValue());
        assertEquals(ReadyDeductSelectSerive.SELECT_SUCCESS, sheet.getRow(4).getCell(6).getStringCellValue());
    }

    @Test
    void excelRowsThatCannotBePreSelectedAreMarkedAndAWrongTemplateGivesNoResult() throws IOException {
        invoice("S-XL", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "0", null);
        typedSpecial("S-XL");
        ReadyDeductSelectSerive service = new ReadyDeductSelectSerive();

        // Three rows, each failing differently: an unknown number, period 2024-02 earlier than the
        // invoice date of 2024-03-05, and non-deduction with no reason given.
        JSONObject result = service.recognitionExcel(excel("发票#rim_inv_special",
                new String[]{"3300231130", "NOT-THERE", "抵扣", "", "2024-03", "预勾选"},
                new String[]{"3300231130", "S-XL-NO", "抵扣", "", "2024-02", "预勾选"},
                new String[]{"3300231130", "S-XL-NO", "不抵扣", "", "2024-03", "预勾选"}),
                "invoices.xlsx", ORG_ID, null, PERIOD);

        // With every row failing, status is 0 and the invoice stays unselected.
        assertEquals("0", result.getString("status"));
        assertEquals("0", row("S-XL").getString("authenticate_flag"));
        Sheet sheet = resultSheet(result.getString("downloadPath"));
        // Rows 4 to 6 of the result sheet correspond to the three input rows in order, each with
        // its own failure text.
        assertEquals(ReadyDeductSelectSerive.SELECT_NOTFOUND, sheet.getRow(4).getCell(6).getStringCellValue());
        assertTrue(sheet.getRow(5).getCell(6).getStringCellValue().contains("开票日期大于税款所属期"));
        assertTrue(sheet.getRow(6).getCell(6).getStringCellValue().contains("请填写不抵扣原因"));

        // A title without '#' and an entity gives an empty result object, and the otherwise valid
        // row is not applied.
        assertTrue(service.recognitionExcel(excel("rim_inv_special", new String[]{"3300231130", "S-XL-NO", "抵扣", "", "2024-03", "预勾选"}),
                "invoices.xlsx", ORG_ID, null, PERIOD).isEmpty());
        assertEquals("0", row("S-XL").getString("authenticate_flag"));
    }

    /**
     * Saves one invoice with a fixed code, number serialNo + "-NO", date 2024-03-05, amount 100
     * and tax 13 but effective tax 0; scanned() and typedSpecial reuse the same number pattern to
     * find it.
     */
    private static void invoice(String serialNo, Long invoiceType, String authenticateFlag, String transportDeduction) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", serialNo);
        invoice.set("invoice_type", invoiceType);
        invoice.set("invoice_code", "3300231130");
        invoice.set("invoice_no", serialNo + "-NO");
        invoice.set("invoice_date", DateUtils.stringToDate("2024-03-05"));
        invoice.set("org", ORG_ID);
        invoice.set("buyer_tax_no", "91330100BUYER0001");
        invoice.set("delete", "1");
        invoice.set("check_status", "1");
        invoice.set("deduction_flag", "1");
        invoice.set("invoice_status", "0");
        invoice.set("authenticate_flag", authenticateFlag);
        invoice.set("transport_deduction", transportDeduction);
        invoice.set("invoice_amount", new BigDecimal("100"));
        invoice.set("total_tax_amount", new BigDecimal("13"));
        invoice.set("effective_tax_amount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * Each item asks for deduction purpose 1, effective tax 13 and period 202403, whatever the
     * flag the call applies.
     */
    private static JSONArray submission(String... serialNos) {
        JSONArray array = new JSONArray();
        for (String serialNo : serialNos) {
            JSONObject item = new JSONObject();
            item.put("serial_no", serialNo);
            item.put("deduction_purpose", "1");
            item.put("effective_tax_amount", "13");
            item.put("tax_period", "202403");
            array.add(item);
        }
        return array;
    }

    private static List<String> serials(String serialNo) {
        // Returns a mutable ArrayList rather than the immutable singleton list.
        return new ArrayList<>(Collections.singletonList(serialNo));
    }

    private static JSONObject scanned(String invoiceNo) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("invoiceCode", "3300231130");
        invoice.put("invoiceNo", invoiceNo);
        return invoice;
    }

    /**
     * Saves the typed special-invoice row with the same serial, code and number as the rim_invoice
     * row.
     */
    private static void typedSpecial(String serialNo) {
        DynamicObject typed = BusinessDataServiceHelper.newDynamicObject("rim_inv_special");
        typed.set("serial_no", serialNo);
        typed.set("invoice_code", "3300231130");
        typed.set("invoice_no", serialNo + "-NO");
        SaveServiceHelper.save(new DynamicObject[]{typed});
    }

    /**
     * The import template: A1 "title#entity", field names in row 3, descriptions in row 4, data from
     * row 5. It is uploaded to the temp-file cache as the page does.
     */
    private static String excel(String title, String[]... rows) throws IOException {
        // The field names fill both row 3 and row 4, so the description row carries the same text
        // as the name row.
        String[] fields = {"invoice_code", "invoice_no", "deduction_purpose", "not_deductible_type", "tax_period", "operation"};
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(title);
            // Row 1 stays empty so that the names land on the third row and the data start at the
            // fifth, as the template expects.
            sheet.createRow(1);
            Row names = sheet.createRow(2);
            Row descs = sheet.createRow(3);
            for (int j = 0; j < fields.length; j++) {
                names.createCell(j).setCellValue(fields[j]);
                descs.createCell(j).setCellValue(fields[j]);
            }
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(4 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                // The workbook is written to memory first, then saved to the temp-file cache, and
                // the returned url is what recognitionExcel is given.
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("invoices.xlsx", in, 5000);
            }
        }
    }

    private static Sheet resultSheet(String url) throws IOException {
        // XSSFWorkbook reads the whole stream into memory, so the sheet is still usable after the
        // stream closes.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static DynamicObject row(String serialNo) {
        // Reads only the fields the tests compare; queryOne returns null when no row matches.
        return QueryServiceHelper.queryOne("rim_invoice",
                "authenticate_flag,transport_deduction,tax_period,effective_tax_amount",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
    }
}
