/*
 * Calls FpzsServiceOpenApiImpl.doCustomService through call(), with reqMethod and reqParam, and
 * checks error codes ("0000" on success, with "2002", "9999" and "6001" on the refusals shown) and
 * the returned data. setUp clears the record of callbacks kept under fpzs in STAND_IN's data, sets
 * user, org and tenant, and saves special paper invoice S1 with a PDF URL; most tests first bind
 * S1 to bill B1 with save. STAND_IN's tax data also holds an agricultural invoice for BUYER, and
 * some tests add check results or recognition documents to that data while they run.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * The invoice-assistant open API beyond bill writing: a bill's queries, vouchers and covers,
 * invoice deletion, signing with the callback to the bills, overseas invoice edits and event codes.
 */
class FpzsServiceOpenApiImplTest {

    private static final long ORG_ID = 100L;
    /**
     * The same number is the buyer of STAND_IN's agricultural invoice and the enterprise saved in
     * agriculturalHandling.
     */
    private static final String BUYER = "91330100MA2AGRIC01";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + ","
            + " \"tax\": {\"invoices\": [{\"buyerTaxNo\": \"" + BUYER + "\", \"invoiceType\": \"3\","
            + " \"invoiceCode\": \"3300231130\", \"invoiceNo\": \"55550001\", \"invoiceAmount\": 100, \"agric\": true}]}}");

    @BeforeEach
    void setUp() {
        // Clears the callbacks kept from earlier tests, so the signing test counts only its own.
        STAND_IN.server().getData().remove("fpzs");
        RequestContext rc = RequestContext.get();
        rc.setUserId("10");
        rc.setOrgId(ORG_ID);
        rc.setTenantId("tenant-1");
        saveInvoice("S1", "11110001", "rim/invoice/s1.pdf");
    }

    @Test
    void queriesOfABill() {
        JSONObject bill = bill("B1", "S1");
        // The cover is saved together with the bill; its type is given as "pdf".
        bill.put("coverData", JSON.parseObject("{\"coverNo\": \"C1\", \"coverFileURL\": \"rim/cover/c1.pdf\", \"coverType\": \"pdf\"}"));
        assertEquals("0000", call("save", bill).getErrorCode());

        JSONObject query = new JSONObject();
        query.put("billId", "B1");
        // queryInvoiceAndFile returns invoices and covers in one object, while queryInvoice and
        // queryCover each return one of the two lists.
        JSONObject all = (JSONObject) call("queryInvoiceAndFile", query).getData();
        assertEquals("S1", all.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"));
        assertEquals("C1", all.getJSONArray("coverData").getJSONObject(0).getString("coverNo"));
        JSONArray invoiceData = (JSONArray) call("queryInvoice", query).getData();
        assertEquals(1, invoiceData.size());
        assertEquals("S1", invoiceData.getJSONObject(0).getString("serialNo"));
        JSONArray covers = (JSONArray) call("queryCover", query).getData();
        assertEquals("C1", covers.getJSONObject(0).getString("coverNo"));
        // The cover type given as "pdf" comes back as "1".
        assertEquals("1", covers.getJSONObject(0).getString("coverType"));

        // queryFile takes a bare array of serial numbers and returns, for each invoice, the pdfUrl
        // given when it was saved as downloadUrl.
        List<Map<String, String>> files = (List<Map<String, String>>) call("queryFile", JSON.parseArray("[\"S1\"]")).getData();
        assertEquals("rim/invoice/s1.pdf", files.get(0).get("downloadUrl"));
    }

    @Test
    void vouchersAndCoversOfABill() {
        assertEquals("0000", call("save", bill("B1", "S1")).getErrorCode());
        JSONObject voucher = JSON.parseObject("{\"billId\": \"B1\", \"voucherInfo\": [{\"voucherId\": \"V1\","
                + " \"voucherNo\": \"记-1\", \"bookDate\": \"2024-05-31\", \"accountPeriod\": \"202405\"}]}");
        assertEquals("0000", call("saveVoucher", voucher).getErrorCode());
        // Saving a voucher moves the bound invoice to expense status "65".
        assertEquals("65", expenseStatus("S1"));
        // A period written as year and month, such as 202405, is stored as the first day of that
        // month.
        assertEquals("2024-05-01", QueryServiceHelper.queryOne("rim_vouch", "account_date",
                new QFilter[] {new QFilter("vouch_id", "=", "V1")}).getString("account_date"));

        voucher.getJSONArray("voucherInfo").getJSONObject(0).put("accountPeriod", "2024-05");
        // A period with a dash is refused with "2002".
        assertEquals("2002", call("saveVoucher", voucher).getErrorCode());

        assertEquals("0000", call("deleteVoucher", JSON.parseObject("{\"billId\": \"B1\", \"voucherIds\": [\"V1\"]}")).getErrorCode());
        // Deleting the voucher sets the status to "60".
        assertEquals("60", expenseStatus("S1"));

        // The cover key is written coveNo; with base64 content the cover is saved and queryCover
        // returns the same content.
        JSONObject cover = JSON.parseObject("{\"billId\": \"B1\", \"coverData\": {\"coveNo\": \"C9\", \"base64\": \"JVBERi0=\"}}");
        assertEquals("0000", call("saveVoucherCover", cover).getErrorCode());
        JSONArray covers = (JSONArray) call("queryCover", JSON.parseObject("{\"billId\": \"B1\"}")).getData();
        assertEquals("JVBERi0=", covers.getJSONObject(0).getString("base64"));
        cover.getJSONObject("coverData").remove("base64");
        // The same cover without base64 is refused with "2002".
        assertEquals("2002", call("saveVoucherCover", cover).getErrorCode());
    }

    @Test
    void deleteInvoiceTakesTheSerialList() {
        // deleteInvoice takes a bare array of serial numbers and removes the rim_invoice row.
        ApiResult result = call("deleteInvoice", JSON.parseArray("[\"S1\"]"));
        assertEquals("0000", result.getErrorCode(), result.getMessage());
        assertFalse(QueryServiceHelper.exists("rim_invoice", new QFilter[] {new QFilter("serial_no", "=", "S1")}));
    }

    @Test
    void signingIsPassedToTheBills() {
        assertEquals("0000", call("save", bill("B1", "S1")).getErrorCode());
        // Signing sets original_state "1" on the bill relation of S1.
        assertEquals("0000", call("signInvoice", JSON.parseArray("[\"S1\"]")).getErrorCode());
        assertEquals("1", QueryServiceHelper.queryOne("rim_expense_relation", "original_state",
                new QFilter[] {new QFilter("serial_no", "=", "S1")}).getString("original_state"));
        assertEquals("0000", call("unSignInvoice", JSON.parseArray("[\"S1\"]")).getErrorCode());

        // STAND_IN keeps each request it receives under fpzs.received with its path and body; only
        // the status/update calls are counted.
        JSONArray received = STAND_IN.server().getData().getJSONObject("fpzs").getJSONArray("received");
        JSONArray callbacks = new JSONArray();
        for (int i = 0; i < received.size(); i++) {
            if (received.getJSONObject(i).getString("path").endsWith("/status/update")) {
                callbacks.add(received.getJSONObject(i).getJSONObject("body"));
            }
        }
        // One callback for signing with state "1" and one for unsigning with state "0", in that
        // order, each naming bill B1.
        assertEquals(2, callbacks.size());
        assertEquals("1", callbacks.getJSONObject(0).getString("originalState"));
        assertEquals("0", callbacks.getJSONObject(1).getString("originalState"));
        assertEquals("B1", callbacks.getJSONObject(1).getJSONArray("bills").getJSONObject(0).getString("expenseId"));
    }

    @Test
    void editOfAnOverseasInvoice() {
        // The currency must exist so that editInvoice can turn the code USD into its name.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "USD");
        currency.set("name", "美元");
        SaveServiceHelper.save(new DynamicObject[] {currency});
        overseaInvoice("O1", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
        JSONObject edit = JSON.parseObject("{\"invoiceType\": \"30\", \"serialNo\": \"O1\", \"totalAmount\": \"88.50\","
                + " \"currencyName\": \"USD\", \"buyerName\": \"Buyer Ltd\", \"invoiceNo\": \"CHANGED\"}");
        // On type 30 the buyer name, total and currency are updated, but the invoice number stays
        // INV-O1 even though "CHANGED" was sent.
        assertEquals("0000", call("editInvoice", edit).getErrorCode());
        DynamicObject stored = QueryServiceHelper.queryOne("rim_inv_oversea", "buyer_name,invoice_no,total_amount,currency_name",
                new QFilter[] {new QFilter("serial_no", "=", "O1")});
        assertEquals("Buyer Ltd", stored.getString("buyer_name"));
        assertEquals("INV-O1", stored.getString("invoice_no"));
        assertEquals(0, new BigDecimal("88.50").compareTo(stored.getBigDecimal("total_amount")));
        assertEquals("美元", stored.getString("currency_name"));

        overseaInvoice("R1", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
        JSONObject receipt = JSON.parseObject("{\"invoiceType\": \"31\", \"serialNo\": \"R1\", \"totalAmount\": \"8x\"}");
        // A total that is not a number is refused with "9999", and so is an unknown currency.
        assertEquals("9999", call("editInvoice", receipt).getErrorCode());
        receipt.put("totalAmount", "8");
        receipt.put("currencyName", "XYZ");
        assertEquals("9999", call("editInvoice", receipt).getErrorCode());
        receipt.remove("currencyName");
        receipt.put("invoiceNo", "R-NEW");
        // On type 31 a new invoice number is taken, and it reaches the rim_invoice row as well.
        assertEquals("0000", call("editInvoice", receipt).getErrorCode());
        assertEquals("R-NEW", QueryServiceHelper.queryOne("rim_invoice", "invoice_no",
                new QFilter[] {new QFilter("serial_no", "=", "R1")}).getString("invoice_no"));
    }

    @Test
    void pushDataAndEventCode() {
        // Push data is read from the cache key rim_push: followed by the key given in reqParam.
        CacheHelper.put("rim_push:K1", "{\"serialNo\": \"S1\"}", 60);
        assertEquals("{\"serialNo\": \"S1\"}", call("getFpzsPushData", "K1").getData());
        // The first read removes the entry, so a second read gives null.
        assertNull(call("getFpzsPushData", "K1").getData());

        String code = (String) call("eventCode", new JSONObject()).getData();
        // check gives 0 for an issued code and 2 for a code that was altered.
        assertEquals(0, FpzsAnonymousUserService.check(code));
        assertEquals(2, FpzsAnonymousUserService.check(code + "x"));
    }

    @Test
    void agriculturalHandling() {
        // The enterprise with authtype "4" holds the buyer number of G1 and of STAND_IN's
        // agricultural invoice.
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        company.set("number", BUYER);
        company.set("authtype", "4");
        // G1 matches the code, number, amount and buyer of the invoice STAND_IN knows as
        // agricultural.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", "G1");
        invoice.set("invoice_type", InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
        invoice.set("invoice_code", "3300231130");
        invoice.set("invoice_no", "55550001");
        invoice.set("invoice_date", new java.util.Date());
        invoice.set("invoice_amount", new BigDecimal("100"));
        invoice.set("buyer_tax_no", BUYER);
        invoice.set("org", ORG_ID);
        invoice.set("agric_handle_status", "0");
        invoice.set("purchase_ticket", "1");
        invoice.set("authenticate_flag", "0");
        invoice.set("invoice_status", "0");
        SaveServiceHelper.save(new DynamicObject[] {company, invoice});
        JSONObject param = JSON.parseObject("{\"farmProductType\": \"1\", \"invoices\": ["
                + "{\"serialNo\": \"G1\", \"processType\": \"1\"}, {\"serialNo\": \"S1\", \"processType\": \"3\"}]}");
        ApiResult result = call("agricHandle", param);
        assertEquals("0000", result.getErrorCode(), result.getMessage());
        JSONArray invoices = (JSONArray) result.getData();
        // G1 with process type 1 gets status "1", while S1 with process type 3 gets "0" and the
        // call as a whole still succeeds.
        assertEquals("1", invoices.getJSONObject(0).getString("status"), invoices.toJSONString());
        assertEquals("0", invoices.getJSONObject(1).getString("status"));

        param.put("invoices", JSON.parseArray("[{\"serialNo\": \"S1\", \"processType\": \"1\"}]"));
        result = call("agricHandle", param);
        // S1 alone with process type 1 fails the call with "6001", and its status is "0".
        assertEquals("6001", result.getErrorCode());
        assertEquals("0", ((JSONArray) result.getData()).getJSONObject(0).getString("status"));
    }

    @Test
    void checkByCheckCodeSavesTheInvoiceAsChecked() {
        JSONArray known = STAND_IN.server().getData().getJSONObject("tax").getJSONArray("invoices");
        for (String method : new String[] {"check", "checkNew"}) {
            JSONObject param = JSON.parseObject("{\"invoiceCode\": \"3300241111\", \"invoiceDate\": \"2024-05-07\","
                    + " \"checkCode\": \"12345678901234567890\"}");
            // Each method gets its own invoice number, so the second pass is not answered by the
            // row the first pass saved.
            param.put("invoiceNo", method.equals("check") ? "66660001" : "66660002");
            // The served record copies the query fields and adds type and amounts, so STAND_IN's
            // data matches the request exactly.
            JSONObject invoice = param.clone();
            invoice.putAll(JSON.parseObject("{\"invoiceType\": \"3\", \"invoiceAmount\": 100, \"totalAmount\": 103}"));
            known.add(invoice);
            ApiResult checked = call(method, param);
            assertEquals("0000", checked.getErrorCode(), checked.getMessage());
            // A successful check saves the invoice with check_status "1".
            assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "check_status",
                    new QFilter[] {new QFilter("invoice_no", "=", param.getString("invoiceNo"))}).getString("check_status"));
            // Found as checked, the invoice is answered without asking the authority again.
            known.remove(invoice);
            assertEquals("0000", call(method, param).getErrorCode(), method);
        }
    }

    @Test
    void asyncAiRecognitionAndItsResult() {
        // The org number ORG-1 resolves to ORG_ID through this row.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", ORG_ID);
        org.set("number", "ORG-1");
        SaveServiceHelper.save(new DynamicObject[] {org});
        byte[] scan = "scan-of-an-overseas-invoice".getBytes(StandardCharsets.UTF_8);
        // The recognition result is keyed by the SHA-256 of the scan bytes, so STAND_IN answers
        // only for this exact upload.
        STAND_IN.server().getData().put("recognition", JSON.parseObject("{\"documents\": [{\"sha256\": \"" + DigestUtils.sha256Hex(scan)
                + "\", \"ai\": [{\"header\": {\"basic\": {\"docType\": \"invoice\", \"invoiceNumber\": \"INV-9\","
                + " \"invoiceDate\": \"2024-05-06\", \"totalAmount\": 120, \"currency\": \"USD\"},"
                + " \"billTo\": {\"billToName\": \"Buyer Ltd\"}, \"billFrom\": {\"billFromName\": \"Seller Inc\"}}}]}]}"));
        JSONObject param = new JSONObject();
        param.put("orgNumber", "ORG-1");
        param.put("fileType", "2");
        param.put("base64", Base64.getEncoder().encodeToString(scan));
        ApiResult submitted = call("asyncAiRecognition", param);
        assertEquals("0000", submitted.getErrorCode(), submitted.getMessage());

        // The data of the submit call is the task id used in the query below.
        String taskId = (String) submitted.getData();
        JSONObject query = new JSONObject();
        query.put("orgId", ORG_ID);
        // A real task and an unknown one are queried together to show that each gets its own
        // status.
        query.put("taskIds", JSON.parseArray("[\"" + taskId + "\", \"no-such-task\"]"));
        ApiResult result = call("getAiRecognitionResult", query);
        assertEquals("0000", result.getErrorCode(), result.getMessage());
        JSONObject tasks = (JSONObject) result.getData();
        JSONObject task = tasks.getJSONObject(taskId);
        assertEquals("SUCCESS", task.getString("taskStatus"), tasks.toJSONString());
        assertEquals("INV-9", task.getJSONArray("items").getJSONObject(0).getString("invoiceNo"));
        // The unknown task is reported as FAILED and does not fail the call.
        assertEquals("FAILED", tasks.getJSONObject("no-such-task").getString("taskStatus"));
        // After its result is read, the stored task row has status COMPLETED.
        assertEquals("COMPLETED", QueryServiceHelper.queryOne("rim_async_recog_task", "status",
                new QFilter[] {new QFilter("taskid", "=", taskId)}).getString("status"));
    }

    private static ApiResult call(String method, Object param) {
        JSONObject body = new JSONObject();
        body.put("reqMethod", method);
        body.put("reqParam", param);
        return new FpzsServiceOpenApiImpl().doCustomService(body);
    }

    /**
     * Builds a bill whose billNo equals its billId, with one invoiceData entry that holds only the
     * serial number; the invoice must already exist.
     */
    private static JSONObject bill(String billId, String serialNo) {
        JSONObject bill = JSON.parseObject("{\"bussinSysCode\": \"er\", \"billType\": \"er_dailyreimbursebill\","
                + " \"bussinSysBillStatus\": \"2\", \"billUser\": \"10\"}");
        bill.put("billId", billId);
        bill.put("billNo", billId);
        JSONObject invoice = new JSONObject();
        invoice.put("serialNo", serialNo);
        bill.put("invoiceData", new JSONArray());
        bill.getJSONArray("invoiceData").add(invoice);
        return bill;
    }

    /**
     * Saves a special paper invoice of 100 plus 13 tax making 113 for ORG_ID, keeping pdfUrl for
     * queryFile.
     */
    private static void saveInvoice(String serialNo, String invoiceNo, String pdfUrl) {
        JSONObject invoice = new JSONObject();
        invoice.put("serialNo", serialNo);
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("invoiceCode", "3300231130");
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceDate", "2024-05-06");
        invoice.put("invoiceAmount", "100.00");
        invoice.put("totalTaxAmount", "13.00");
        invoice.put("totalAmount", "113.00");
        invoice.put("checkStatus", "1");
        invoice.put("org_id", ORG_ID);
        invoice.put("pdfUrl", pdfUrl);
        InvoiceSaveService.newInstance(String.valueOf(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode())).save(invoice);
    }

    private static void overseaInvoice(String serialNo, Long type) {
        // The same serial number is written to rim_invoice and to the entity that
        // InputInvoiceTypeEnum gives for the type, with invoice number INV- followed by the
        // serial, a total of 10 and expense status "1".
        for (String entity : new String[] {"rim_invoice", InputInvoiceTypeEnum.getEntity(type)}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("serial_no", serialNo);
            row.set("invoice_no", "INV-" + serialNo);
            row.set("invoice_type", type);
            row.set("total_amount", new BigDecimal("10"));
            row.set("expense_status", "1");
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    /**
     * Reads the expense status of the rim_invoice row with this serial number.
     */
    private static String expenseStatus(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "expense_status",
                new QFilter[] {new QFilter("serial_no", "=", serialNo)}).getString("expense_status");
    }
}
