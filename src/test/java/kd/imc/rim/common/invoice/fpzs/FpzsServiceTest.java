/*
 * Calls FpzsService the way other modules do and checks each entry point's errcode and the rows or
 * recorded outbound calls it leaves. DATA given to the StandIn extension serves the "fpzs"
 * expenses, AP usage data and files. Outbound bodies are recorded under "fpzs.received", which
 * setUp clears and received() filters by path. setUp also fixes the request context (user "10",
 * org 100) and saves the special paper invoice S1. The helpers bill, saveInvoice and apRelation
 * build the bill payloads, invoices and AP relations the tests combine.
 */
package kd.imc.rim.common.invoice.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

/**
 * The facade FpzsService as other modules call it: history sync from the cloud, the accounts-payable
 * usage sync, download results, the bill invoice entry, EVP data, voucher write-back, outside
 * invoices, file download and the permission probe.
 */
class FpzsServiceTest {

    private static final long ORG_ID = 100L;
    /**
     * Base64 text served for both h1.pdf and c7.pdf, and the exact content downOutFile must hand
     * back for X1.
     */
    private static final String PDF = Base64.getEncoder().encodeToString("%PDF-1.4 h1".getBytes(StandardCharsets.UTF_8));
    /**
     * Expense B7 carries invoice H1 with expenseAmount 50 of its 113 total, plus cover C7.
     * apInvoices ties expense AP-1 and serial S1 to AP bill 9001 with usedamt 40 at org 100.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + " \"files\": {\"h1.pdf\": {\"base64\": \"" + PDF + "\"}, \"c7.pdf\": {\"base64\": \"" + PDF + "\"}},"
            + " \"fpzs\": {\"expenses\": [{\"expenseId\": \"er_dailyreimbursebill_B7\", \"expenseNum\": \"B7\","
            + "   \"expenseType\": \"er_dailyreimbursebill\", \"entityId\": \"er_dailyreimbursebill\", \"status\": \"30\","
            + "   \"invoices\": [{\"serialNo\": \"H1\", \"invoiceType\": \"4\", \"invoiceCode\": \"3300231130\", \"invoiceNo\": \"33330001\","
            + "     \"invoiceDate\": \"2024-05-06\", \"invoiceAmount\": 100, \"totalTaxAmount\": 13, \"totalAmount\": 113, \"expenseAmount\": 50,"
            + "     \"invoiceFiles\": [{\"resource\": \"1\", \"fileExtends\": \"pdf\", \"fileName\": \"h1.pdf\","
            + "       \"updateTime\": \"2024-05-06 10:00:00\", \"file\": \"h1.pdf\"}]}],"
            + "   \"covers\": [{\"coverNo\": \"C7\", \"file\": \"c7.pdf\"}]}],"
            + "  \"apInvoices\": [{\"expenseId\": \"AP-1\", \"serialNo\": \"S1\", \"apBillData\": [{\"billId\": 9001,"
            + "   \"billNo\": \"AP9001\", \"billstatus\": \"C\", \"usedamt\": 40, \"attachNo\": [], \"org\": 100}]}]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    private final FpzsService service = new FpzsService();

    @BeforeEach
    void setUp() {
        // Clearing "received" keeps calls recorded by an earlier test from satisfying received()
        // in this one.
        STAND_IN.server().getData().getJSONObject("fpzs").remove("received");
        RequestContext rc = RequestContext.get();
        rc.setUserId("10");
        rc.setOrgId(ORG_ID);
        rc.setTenantId("tenant-1");
        // S1 exists in every test; it is the default serial of bill() and the invoice matched by
        // AP-1.
        saveInvoice(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "S1", "3300231130", "11110001", null);
    }

    @Test
    void historySyncFromTheCloud() {
        Map<String, Object> param = new HashMap<>();
        param.put("orgId", ORG_ID);
        param.put("expenseId", "er_dailyreimbursebill_B7");
        param.put("needNotifyImage", "1");
        Map<String, Object> result = service.syncAwsHisBillData(param);
        assertEquals("0000", result.get("errcode"), String.valueOf(result));
        // One expense matched, counted in data.
        assertEquals(1, result.get("data"));
        DynamicObject expense = QueryServiceHelper.queryOne("rim_expense", "expense_num,reimbursingid,status",
                new QFilter[] {new QFilter("expense_id", "=", "er_dailyreimbursebill_B7"), new QFilter("resource", "=", "aws")});
        assertEquals("B7", expense.getString("reimbursingid"));
        // The cloud's file is stored as the invoice's own copy.
        assertTrue(QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url",
                new QFilter[] {new QFilter("serial_no", "=", "H1")}).getString("pdf_url").endsWith("/H1_pdf.pdf"));
        JSONObject notice = received("/image/notify").getJSONObject(0);
        assertEquals("[\"H1\"]", notice.getJSONArray("serialNos").toJSONString());
        assertEquals("[\"C7\"]", notice.getJSONArray("coverNos").toJSONString());

        // The bill itself is its cloud copy: its own 100 replaces the copy's 50, for it and for others.
        assertEquals("0000", service.save(bill("B7", "100", "H1")).get("errcode"));
        JSONObject other = bill("B8", "13", "H1");
        other.getJSONArray("invoiceData").getJSONObject(0).put("isAllowRepeat", true);
        assertEquals("0000", service.save(other).get("errcode"));
        assertEquals(0, BigDecimal.ZERO.compareTo(QueryServiceHelper.queryOne("rim_invoice", "available_amount",
                new QFilter[] {new QFilter("serial_no", "=", "H1")}).getBigDecimal("available_amount")));
        other.put("billId", "B9");
        // B9 asks for 13 more of H1 with nothing available, and save refuses it with "3002".
        assertEquals("3002", service.save(other).get("errcode"));

        param.put("expenseId", "no-such-bill");
        assertEquals("0002", service.syncAwsHisBillData(param).get("errcode"));
    }

    @Test
    void accountsPayableUsageSync() throws InterruptedException {
        apRelation("AP-2", "S2");
        saveInvoice(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "S2", "3300231130", "11110002", null);
        Map<String, Object> param = new HashMap<>();
        param.put("messageType", "apUpdateNotify");
        assertEquals("0002", service.apUpdateNotify(param).get("errcode"));

        // The reset drops S2, AP-2 and setUp's S1; S1 is saved again so AP-1 finds its invoice.
        StubDb.reset();
        saveInvoice(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "S1", "3300231130", "11110001", null);
        apRelation("AP-1", "S1");
        assertEquals("0000", service.apUpdateNotify(param).get("errcode"));
        DynamicObject apRelation = null;
        // Polls up to 50 times at 100 ms for the ap_finapbill relation keyed by billId 9001.
        for (int i = 0; i < 50 && apRelation == null; i++) {
            Thread.sleep(100);
            apRelation = QueryServiceHelper.queryOne("rim_expense_relation", "expense_amount,status",
                    new QFilter[] {new QFilter("expense_id", "=", "9001"), new QFilter("entityid", "=", "ap_finapbill")});
        }
        assertNotNull(apRelation);
        assertEquals(0, new BigDecimal("40").compareTo(apRelation.getBigDecimal("expense_amount")));
        DynamicObject invoice = null;
        // Polls until expense_status reaches "30", then checks used_amount against usedamt 40 from
        // DATA.
        for (int i = 0; i < 50; i++) {
            invoice = QueryServiceHelper.queryOne("rim_invoice", "expense_status,used_amount",
                    new QFilter[] {new QFilter("serial_no", "=", "S1")});
            if ("30".equals(invoice.getString("expense_status"))) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(0, new BigDecimal("40").compareTo(invoice.getBigDecimal("used_amount")));
    }

    @Test
    void downloadResultAndStop() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("batch_no", "BATCH-1");
        log.set("gov_status", "6");
        log.set("total_num", 3);
        SaveServiceHelper.save(new DynamicObject[] {log});
        Map<String, Object> param = new HashMap<>();
        param.put("batchNo", "BATCH-1");
        assertEquals("wait", ((JSONObject) service.outInvoiceDownloadResult(param).get("data")).getString("status"));
        assertEquals("0000", service.stopInvoiceDownload(param).get("errcode"));
        assertEquals("fail", ((JSONObject) service.outInvoiceDownloadResult(param).get("data")).getString("status"));
        param.put("batchNo", "BATCH-2");
        assertEquals("9999", service.stopInvoiceDownload(param).get("errcode"));
    }

    @Test
    void billInvoiceEntryAndEvpData() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_dailyreimbursebill");
        bill.set("billno", "B1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        Map<String, Object> param = new HashMap<>();
        param.put("billType", "er_dailyreimbursebill");
        param.put("billId", bill.getPkValue());
        param.put("serialNos", JSON.parseArray("[\"S1\", \"NO\"]"));
        assertEquals("0000", service.autoSaveBillInvoiceEntry(param).get("errcode"));
        List<DynamicObject> entry = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "er_dailyreimbursebill")
                .getDynamicObjectCollection("fpy_inventry");
        assertEquals(1, entry.size());
        assertEquals("11110001", entry.get(0).getString("fpy_invoiceno"));

        saveInvoice(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), "E1", "", "24330000000000000001", "rim/e1.pdf");
        // Links E1 to bill B1 for its full 113, so E1 is the invoice queryBillEvpData can report
        // for B1.
        assertEquals("0000", service.save(bill("B1", "113", "E1")).get("errcode"));
        Map<String, Object> evpParam = new HashMap<>();
        evpParam.put("billType", "er_dailyreimbursebill");
        evpParam.put("billIds", JSON.parseArray("[\"B1\"]"));
        assertEquals("0002", service.queryBillEvpData(evpParam).get("errcode"));
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("rim_invoice_voucher");
        voucher.set("serial_no", "E1");
        SaveServiceHelper.save(new DynamicObject[] {voucher});
        Map<String, Object> evp = (Map<String, Object>) service.queryBillEvpData(evpParam).get("data");
        JSONObject first = (JSONObject) ((List<?>) evp.get("B1")).get(0);
        assertEquals("E1", first.getJSONObject("basicInfo").getString("serialNo"));
        assertEquals("rim/e1.pdf", first.getJSONObject("fileInfo").getString("pdfUrl"));
    }

    @Test
    void voucherWriteBackFromTheAccountingPlatform() {
        DynamicObject glVoucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        glVoucher.set("billno", "记-0007");
        glVoucher.set("bookeddate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {glVoucher});
        Map<Long, Long> billPkMap = new HashMap<>();
        billPkMap.put(1L, (Long) glVoucher.getPkValue());
        Map<String, Object> param = new HashMap<>();
        param.put("billPkMap", billPkMap);
        service.save(bill("1", "10"));
        assertEquals("0000", service.dapVoucherWriteBack(param).get("errcode"));
        assertEquals("记-0007", QueryServiceHelper.queryOne("rim_vouch", "vouch_no", new QFilter[0]).getString("vouch_no"));
        assertEquals("65", QueryServiceHelper.queryOne("rim_expense", "status",
                new QFilter[] {new QFilter("expense_id", "=", "1")}).getString("status"));

        param.put("voucherOpValue", "2");
        assertEquals("0000", service.dapVoucherWriteBack(param).get("errcode"));
        assertEquals("60", QueryServiceHelper.queryOne("rim_expense", "status",
                new QFilter[] {new QFilter("expense_id", "=", "1")}).getString("status"));
    }

    @Test
    void outsideInvoicesAndFileDownload() {
        JSONObject invoice = JSON.parseObject("{\"serialNo\": \"X1\", \"invoiceType\": \"4\", \"invoiceCode\": \"3300231130\","
                + " \"invoiceNo\": \"44440001\", \"invoiceDate\": \"2024-05-06\", \"invoiceAmount\": 100, \"totalAmount\": 113}");
        // The URL points at h1.pdf served from DATA, so the stored file's content equals PDF.
        invoice.put("pdfUrl", STAND_IN.server().getFileUrl("h1.pdf"));
        JSONObject unknown = JSON.parseObject("{\"invoiceType\": \"999\", \"invoiceNo\": \"1\"}");
        Map<String, Object> param = new HashMap<>();
        param.put("invoiceData", JSON.parseArray("[" + invoice + "," + unknown + "]"));
        Map<String, Object> synced = service.syncSimInvoice(param);
        assertEquals("0000", synced.get("errcode"));
        JSONArray items = (JSONArray) synced.get("data");
        assertEquals("1", items.getJSONObject(0).getString("status"));
        assertEquals("0", items.getJSONObject(1).getString("status"));

        Map<String, Object> down = new HashMap<>();
        down.put("serialNo", "X1");
        JSONObject file = (JSONObject) service.downOutFile(down).get("data");
        assertEquals(PDF, file.getString("content"));
        down.put("serialNo", "S1");
        assertEquals("9999", service.downOutFile(down).get("errcode"));
    }

    @Test
    void permissionProbeStaysALicenceGate() {
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        company.set("number", "91330100MA2PERM001");
        company.set("org", ORG_ID);
        SaveServiceHelper.save(new DynamicObject[] {company});
        assertEquals("3004", service.queryPermissionByOrgId(ORG_ID).get("errcode"));
        assertEquals("2001", service.queryPermissionByOrgId(null).get("errcode"));
    }

    /**
     * Builds a save payload from fixed er_dailyreimbursebill fields with billNo equal to billId.
     * Every listed serial gets the same billAmount, and S1 is used when no serial is given.
     */
    private static JSONObject bill(String billId, String amount, String... serialNos) {
        JSONObject bill = JSON.parseObject("{\"bussinSysCode\": \"er\", \"billType\": \"er_dailyreimbursebill\","
                + " \"bussinSysBillStatus\": \"2\", \"billUser\": \"10\"}");
        bill.put("billId", billId);
        bill.put("billNo", billId);
        JSONArray invoices = new JSONArray();
        for (String serialNo : serialNos.length == 0 ? new String[] {"S1"} : serialNos) {
            JSONObject invoice = new JSONObject();
            invoice.put("serialNo", serialNo);
            invoice.put("billAmount", amount);
            invoices.add(invoice);
        }
        bill.put("invoiceData", invoices);
        return bill;
    }

    /**
     * Saves through the InvoiceSaveService chosen by the type's string form, with fixed date,
     * amounts 100 + 13 = 113, checkStatus "1" and org 100.
     */
    private static void saveInvoice(Long type, String serialNo, String code, String no, String pdfUrl) {
        JSONObject invoice = new JSONObject();
        invoice.put("serialNo", serialNo);
        invoice.put("invoiceType", type);
        invoice.put("invoiceCode", code);
        invoice.put("invoiceNo", no);
        invoice.put("invoiceDate", "2024-05-06");
        invoice.put("invoiceAmount", "100.00");
        invoice.put("totalTaxAmount", "13.00");
        invoice.put("totalAmount", "113.00");
        invoice.put("checkStatus", "1");
        invoice.put("org_id", ORG_ID);
        invoice.put("pdfUrl", pdfUrl);
        InvoiceSaveService.newInstance(String.valueOf(type)).save(invoice);
    }

    private static void apRelation(String expenseId, String serialNo) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
        relation.set("expense_id", expenseId);
        relation.set("expense_type", "ap_invoice");
        relation.set("serial_no", serialNo);
        // a minute ago: the sync reads relations created before its own start
        relation.set("create_time", new Date(System.currentTimeMillis() - 60000L));
        SaveServiceHelper.save(new DynamicObject[] {relation});
    }

    /**
     * Collects the bodies of recorded calls whose path ends with pathEnd, in arrival order. It
     * fails the test with the path in the message when none matched, so callers can index the
     * result directly.
     */
    private static JSONArray received(String pathEnd) {
        JSONArray result = new JSONArray();
        JSONArray received = STAND_IN.server().getData().getJSONObject("fpzs").getJSONArray("received");
        for (int i = 0; received != null && i < received.size(); i++) {
            if (received.getJSONObject(i).getString("path").endsWith(pathEnd)) {
                result.add(received.getJSONObject(i).getJSONObject("body"));
            }
        }
        assertTrue(!result.isEmpty(), "no call " + pathEnd);
        return result;
    }
}
