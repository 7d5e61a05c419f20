/*
 * Drives ExpenseService end to end through FpzsServiceOpenApiImpl.doCustomService, using request
 * bodies built by call from a method name and a parameter. Bills come from bill() and
 * invoiceData(), and invoice() seeds rim_invoice rows. After each call the tests check
 * rim_expense, rim_expense_relation, rim_vouch_relation, each invoice's expense status with its
 * used and available amounts, and the bill pushes recorded by the StandIn server under its "fpzs"
 * data. setUp clears that section, sets user 10, org 100 and tenant-1 on the request context, and
 * seeds S1 at 113.00 and S2 at -50.00.
 */
package kd.imc.rim.common.expense.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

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
import kd.imc.rim.common.multitenant.openapi.impl.FpzsServiceOpenApiImpl;

/**
 * Bill-invoice relations written through the invoice-assistant open API (FpzsServiceOpenApiImpl
 * -> FpzsLocalService -> ExpenseService), with the bill push to the cloud stand-in.
 */
class ExpenseServiceTest {

    /**
     * Shared by the request context and every seeded invoice, so the service sees the invoices
     * under the same org as the caller.
     */
    private static final long ORG_ID = 100L;

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + "}");

    @BeforeEach
    void setUp() {
        // Clearing the recorded requests makes pushes() count only the pushes of the current test.
        STAND_IN.server().getData().remove("fpzs");
        RequestContext rc = RequestContext.get();
        rc.setUserId("10");
        rc.setOrgId(ORG_ID);
        rc.setTenantId("tenant-1");
        invoice("S1", "11110001", "113.00");
        invoice("S2", "11110002", "-50.00");
    }

    @Test
    void billLifeThroughTheOpenApi() {
        // S2 has no billAmount, and the bill total comes out as 50 = 100 + (-50), so a missing
        // amount uses the invoice's full total. S1 then has 100 used and 13 available, and S2 has
        // -50 used and 0 available.
        ApiResult saved = call("save", bill("B1", "2", invoiceData("S1", "100"), invoiceData("S2", null)));
        assertEquals("0000", saved.getErrorCode(), saved.getMessage());
        DynamicObject expense = QueryServiceHelper.queryOne("rim_expense", "status,expense_amount,resource,creator_id",
                new QFilter[] {new QFilter("expense_id", "=", "B1")});
        assertEquals("30", expense.getString("status"));
        assertEquals(0, new BigDecimal("50").compareTo(expense.getBigDecimal("expense_amount")));
        assertEquals("er", expense.getString("resource"));
        assertInvoice("S1", "30", "100", "13");
        assertInvoice("S2", "30", "-50", "0");
        assertEquals("save", pushes().getJSONObject(0).getJSONObject("body").getString("operate"));

        // The update carries only S1 plus a voucher. S1 moves to status "65", while S2, now absent
        // from the list, is released back to status "1" with nothing used and -50 available.
        JSONObject posted = bill("B1", "4", invoiceData("S1", "100"));
        posted.put("voucherInfo", JSON.parseArray("[{\"voucherId\": \"V1\", \"voucherNo\": \"记-1\","
                + " \"bookDate\": \"2024-05-31\", \"accountPeriod\": \"202405\"}]"));
        assertEquals("0000", call("billUpdate", posted).getErrorCode());
        assertInvoice("S1", "65", "100", "13");
        assertInvoice("S2", "1", "0", "-50");
        assertTrue(QueryServiceHelper.exists("rim_vouch_relation",
                new QFilter[] {new QFilter("vouch_id", "=", "V1"), new QFilter("expense_id", "=", "B1")}));

        // Status "5" releases S1 in full (0 used, 113 available) and sends a push whose operate is
        // "delete".
        assertEquals("0000", call("statusUpdate", bill("B1", "5")).getErrorCode());
        assertInvoice("S1", "1", "0", "113");
        assertEquals("delete", pushes().getJSONObject(pushes().size() - 1).getJSONObject("body").getString("operate"));

        // Deleting removes both the bill header and its invoice relations.
        assertEquals("0000", call("delete", bill("B1", "5")).getErrorCode());
        assertTrue(!QueryServiceHelper.exists("rim_expense", new QFilter[] {new QFilter("expense_id", "=", "B1")}));
        assertTrue(!QueryServiceHelper.exists("rim_expense_relation", new QFilter[] {new QFilter("expense_id", "=", "B1")}));
    }

    @Test
    void usageRulesOfAnInvoice() {
        assertEquals("0000", call("billCreate", bill("B1", "2", invoiceData("S1", "100"))).getErrorCode());

        // S1 is already fully held by B1 up to its 100, and a second bill is refused with "3002".
        // The message names the bill that holds the invoice.
        ApiResult repeat = call("save", bill("B2", "2", invoiceData("S1", "10")));
        assertEquals("3002", repeat.getErrorCode());
        assertTrue(repeat.getMessage().contains("B1"), repeat.getMessage());

        // With isAllowRepeat, a second bill may share S1, but only up to the 13 still available.
        // 14 is refused with a message naming 13, while 13 is accepted and leaves 113 used and 0
        // available.
        JSONObject shared = bill("B2", "2", invoiceData("S1", "14"));
        shared.getJSONArray("invoiceData").getJSONObject(0).put("isAllowRepeat", true);
        ApiResult over = call("save", shared);
        assertEquals("3002", over.getErrorCode());
        assertTrue(over.getMessage().contains("13"), over.getMessage());
        shared.getJSONArray("invoiceData").getJSONObject(0).put("billAmount", "13");
        assertEquals("0000", call("save", shared).getErrorCode());
        assertInvoice("S1", "30", "113", "0");

        // A positive amount against the negative invoice S2 is refused with "3002".
        assertEquals("3002", call("save", bill("B3", "2", invoiceData("S2", "5"))).getErrorCode());
        // An unknown serial number, and an update of a bill that was never saved, both answer
        // "2002".
        assertEquals("2002", call("save", bill("B3", "2", invoiceData("NO-SUCH", "5"))).getErrorCode());
        assertEquals("2002", call("billUpdate", bill("B9", "2")).getErrorCode());
    }

    @Test
    void invoiceListReplacesOrAppends() {
        assertEquals("0000", call("save", bill("B1", "2", invoiceData("S1", "100"))).getErrorCode());
        JSONObject append = bill("B1", "2", invoiceData("S2", "-10"));
        // Update type "02" appends to the bill's invoice list, giving two relations.
        append.put("invoiceUpdateType", "02");
        assertEquals("0000", call("save", append).getErrorCode());
        assertEquals(2, QueryServiceHelper.query("rim_expense_relation", "serial_no",
                new QFilter[] {new QFilter("expense_id", "=", "B1")}).size());

        // Without an update type the list is replaced. Only S2 remains, and S1 is released to
        // status "1" with its full 113 available.
        assertEquals("0000", call("save", bill("B1", "2", invoiceData("S2", "-10"))).getErrorCode());
        assertEquals(1, QueryServiceHelper.query("rim_expense_relation", "serial_no",
                new QFilter[] {new QFilter("expense_id", "=", "B1")}).size());
        assertInvoice("S1", "1", "0", "113");
    }

    @Test
    void batchesRunInOneTransaction() {
        JSONArray batch = new JSONArray();
        batch.add(bill("B1", "2", invoiceData("S1", "100")));
        // Both bills claim S1 in full within the same batch. The second bill fails, and B1 is not
        // saved either and nothing is pushed, so the whole batch stands or falls together.
        batch.add(bill("B2", "2", invoiceData("S1", "1")));
        assertEquals("3002", call("saveBatch", batch).getErrorCode());
        assertTrue(!QueryServiceHelper.exists("rim_expense", new QFilter[] {new QFilter("expense_id", "=", "B1")}));
        assertTrue(pushes().isEmpty());
        // An empty object in the batch is a parameter error, "0001", and again nothing of the
        // batch is kept.
        batch.set(1, new JSONObject());
        assertEquals("0001", call("saveBatch", batch).getErrorCode());
        assertTrue(!QueryServiceHelper.exists("rim_expense", new QFilter[] {new QFilter("expense_id", "=", "B1")}));

        batch.remove(1);
        batch.add(bill("B2", "2", invoiceData("S2", null)));
        // With two valid bills the batch succeeds and one push is recorded per bill.
        assertEquals("0000", call("saveBatch", batch).getErrorCode());
        assertEquals(2, pushes().size());

        // Deleting the same batch releases both invoices to their seeded totals.
        assertEquals("0000", call("deleteBatch", batch).getErrorCode());
        assertInvoice("S1", "1", "0", "113");
        assertInvoice("S2", "1", "0", "-50");
    }

    @Test
    void attachmentsOfABill() {
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("attach_no", "A-1");
        attach.set("attach_name", "合同.pdf");
        SaveServiceHelper.save(new DynamicObject[] {attach});
        // One attachment refers to an existing rim_attach row by attachNo, and the other is given
        // by name and URL only.
        JSONObject bill = bill("B1", "2");
        bill.put("attachments", JSON.parseArray("[{\"attachNo\": \"A-1\"},"
                + " {\"attachName\": \"行程单.png\", \"attachUrl\": \"rim/attach/trip.png\"}]"));
        assertEquals("0000", call("save", bill).getErrorCode());

        JSONObject query = new JSONObject();
        query.put("billId", "B1");
        JSONArray attachments = (JSONArray) call("queryAttach", query).getData();
        assertEquals(2, attachments.size());

        // deleteAttach takes the attachment numbers in attachIds. Only A-1 goes, and the
        // attachment given by URL remains.
        query.put("attachIds", JSON.parseArray("[\"A-1\"]"));
        assertEquals("0000", call("deleteAttach", query).getErrorCode());
        attachments = (JSONArray) call("queryAttach", query).getData();
        assertEquals(1, attachments.size());
        assertEquals("行程单.png", attachments.getJSONObject(0).getString("attachName"));
    }

    /**
     * Wraps every call in the reqMethod/reqParam envelope that doCustomService expects, and
     * returns its ApiResult without checking it.
     */
    private static ApiResult call(String method, Object param) {
        JSONObject body = new JSONObject();
        body.put("reqMethod", method);
        body.put("reqParam", param);
        return new FpzsServiceOpenApiImpl().doCustomService(body);
    }

    /**
     * Package-private so that other tests in the package can build bills too. billNo repeats
     * billId, billUser matches the context user "10", and invoiceData is added only when invoices
     * are given.
     */
    static JSONObject bill(String billId, String status, JSONObject... invoices) {
        JSONObject bill = new JSONObject();
        bill.put("billId", billId);
        bill.put("billNo", billId);
        bill.put("bussinSysCode", "er");
        bill.put("billType", "er_dailyreimbursebill");
        bill.put("bussinSysBillStatus", status);
        bill.put("billUser", "10");
        if (invoices.length > 0) {
            JSONArray array = new JSONArray();
            for (JSONObject invoice : invoices) {
                array.add(invoice);
            }
            bill.put("invoiceData", array);
        }
        return bill;
    }

    /**
     * A null amount is kept as given. The service then falls back to the invoice's full total, as
     * the first test shows.
     */
    private static JSONObject invoiceData(String serialNo, String amount) {
        JSONObject invoice = new JSONObject();
        invoice.put("serialNo", serialNo);
        invoice.put("billAmount", amount);
        return invoice;
    }

    /**
     * Every seeded invoice starts with check_status "1" and expense_status "1" in ORG_ID. They
     * share one invoice code and differ by invoice number.
     */
    static void invoice(String serialNo, String invoiceNo, String totalAmount) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", serialNo);
        invoice.set("invoice_code", "3300231130");
        invoice.set("invoice_no", invoiceNo);
        invoice.set("invoice_type", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.set("total_amount", new BigDecimal(totalAmount));
        invoice.set("check_status", "1");
        invoice.set("expense_status", "1");
        invoice.set("delete", "1");
        invoice.set("org", ORG_ID);
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }

    /**
     * Amounts are compared with compareTo, so scale differences such as 113 against 113.00 do not
     * fail. The serial number is the failure message.
     */
    private static void assertInvoice(String serialNo, String expenseStatus, String used, String available) {
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "expense_status,used_amount,available_amount",
                new QFilter[] {new QFilter("serial_no", "=", serialNo)});
        assertEquals(expenseStatus, invoice.getString("expense_status"), serialNo);
        assertEquals(0, new BigDecimal(used).compareTo(invoice.getBigDecimal("used_amount")), serialNo);
        assertEquals(0, new BigDecimal(available).compareTo(invoice.getBigDecimal("available_amount")), serialNo);
    }

    /**
     * Keeps only the recorded requests whose path ends in /bds/push, in the order they were
     * received. It returns an empty array when nothing was recorded.
     */
    private static JSONArray pushes() {
        JSONArray pushes = new JSONArray();
        JSONObject section = STAND_IN.server().getData().getJSONObject("fpzs");
        JSONArray received = section == null ? null : section.getJSONArray("received");
        if (received != null) {
            for (int i = 0; i < received.size(); i++) {
                if (received.getJSONObject(i).getString("path").endsWith("/bds/push")) {
                    pushes.add(received.get(i));
                }
            }
        }
        return pushes;
    }
}
