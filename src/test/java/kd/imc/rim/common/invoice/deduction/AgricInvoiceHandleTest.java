/*
 * Exercises the agricHandle entry of FpzsLocalService end to end. setUp saves three unhandled
 * rim_invoice rows for one buyer. Each test then saves a bdm_enterprise_baseinfo record whose
 * authtype picks the channel, sends a request of serial numbers and process types, and checks both
 * the returned per-invoice data and what was written to rim_invoice, rim_select_account and
 * rim_select_log. The StandIn data holds only 10000001 and 10000003 as agricultural invoices, so
 * 10000002 is the one the authority does not know. The helpers item and invoice fail the test
 * outright when a serial has no result or row.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Agricultural invoice processing (open API agricHandle) on the Leqi and the new e-tax channel, against
 * the stand-in tax authority: submitted per buyer and prehandle type, then its asynchronous result
 * written back to the invoices and the select ledger.
 */
class AgricInvoiceHandleTest {

    private static final Long ORG_ID = 100L;
    /**
     * Buyer tax number shared by the saved invoices, the company record and the StandIn data; the
     * local invoices only line up with the held ones when all three carry the same value.
     */
    private static final String BUYER = "91330100MA2BUYER01";

    /**
     * Static, so one extension serves every test in the class. Both held invoices are worth 100,
     * which is why the partial amount of 150 that request() adds for process type 5 exceeds them.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"invoices\": [" + held("10000001") + "," + held("10000003") + "]}}");

    /**
     * Builds one held invoice as a JSON fragment with the same code, type and buyer as the rows
     * saved in setUp; only the number varies between calls.
     */
    private static String held(String invoiceNo) {
        return "{\"buyerTaxNo\": \"" + BUYER + "\", \"invoiceType\": \"3\", \"invoiceCode\": \"3300194130\", \"invoiceNo\": \""
                + invoiceNo + "\", \"invoiceAmount\": 100, \"agric\": true}";
    }

    @BeforeEach
    void setUp() {
        // Every test starts from the same three invoices, all with agric_handle_status 0, so a 1
        // afterwards can only come from the call under test.
        for (String no : new String[]{"10000001", "10000002", "10000003"}) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            invoice.set("serial_no", "S" + no);
            invoice.set("invoice_type", InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
            invoice.set("invoice_code", "3300194130");
            invoice.set("invoice_no", no);
            invoice.set("invoice_date", DateUtils.stringToDate("2024-03-05"));
            invoice.set("invoice_amount", new BigDecimal("100"));
            invoice.set("buyer_tax_no", BUYER);
            invoice.set("org", ORG_ID);
            invoice.set("purchase_ticket", "1");
            invoice.set("agric_handle_status", "0");
            invoice.set("authenticate_flag", "0");
            invoice.set("invoice_status", "0");
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }
    }

    @Test
    void leqiHandlesHeldInvoicesAndReportsTheRejectedOnes() {
        // The company record must be saved before the call; the last test shows that a different
        // authtype alone turns the same request into a refusal.
        channel("5");
        // 10000002 is not held by the authority; 10000003 asks for more than its amount.
        JSONArray data = handle(request("10000001", "1", "10000002", "1", "10000003", "5"));

        // On this channel rejection is immediate: both rejected serials come back with status 0
        // and a description, their rows stay at 0, and only the accepted invoice is marked handled
        // with prehandle type 1.
        assertEquals("1", status(data, "S10000001"));
        assertEquals("0", status(data, "S10000002"));
        assertEquals("未查询到该纳税人的农产品发票", item(data, "S10000002").getString("description"));
        assertEquals("部分金额应在0与发票金额之间", item(data, "S10000003").getString("description"));
        assertEquals("1", invoice("S10000001").getString("agric_handle_status"));
        assertEquals("1", invoice("S10000001").getString("agric_prehandle_type"));
        assertEquals("0", invoice("S10000002").getString("agric_handle_status"));
        assertEquals("0", invoice("S10000003").getString("agric_handle_status"));
        // The ledger row's batch_no is the link to the rim_select_log entry checked next.
        DynamicObject account = QueryServiceHelper.queryOne("rim_select_account", "batch_no,select_result,handle_status",
                new QFilter[]{new QFilter("serial_no", "=", "S10000001")});
        assertEquals("1", account.getString("select_result"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_select_log", "handle_status,select_type",
                new QFilter[]{new QFilter("batch_no", "=", account.getString("batch_no"))}).getString("handle_status"));
        // Handled again: the invoice is already handled at the authority and is handled once more.
        assertEquals("1", status(handle(request("10000001", "2")), "S10000001"));
        // The second request's process type 2 overwrites the stored prehandle type, so an invoice
        // already handled is not locked against a new type.
        assertEquals("2", invoice("S10000001").getString("agric_prehandle_type"));
    }

    @Test
    void newEtaxAcceptsTheBatchThenItsResultMarksEachInvoice() {
        channel("4");
        // Same invoices and types as the other channel, but the unknown 10000002 is not refused at
        // submission.
        JSONArray data = handle(request("10000001", "1", "10000002", "1"));

        // The channel accepts the whole batch; the rejection comes with the asynchronous result.
        assertEquals("1", status(data, "S10000001"));
        assertEquals("1", status(data, "S10000002"));
        // Although both were accepted, only 10000001 is marked handled; 10000002 stays at 0
        // because the asynchronous result rejected it.
        assertEquals("1", invoice("S10000001").getString("agric_handle_status"));
        assertEquals("0", invoice("S10000002").getString("agric_handle_status"));
        // The rejection is recorded in the select ledger instead: select_result 0, handle_status 1
        // and the authority's message as description.
        DynamicObject rejected = QueryServiceHelper.queryOne("rim_select_account", "select_result,handle_status,description",
                new QFilter[]{new QFilter("serial_no", "=", "S10000002")});
        assertEquals("0", rejected.getString("select_result"));
        assertEquals("1", rejected.getString("handle_status"));
        assertEquals("未查询到该纳税人的农产品发票", rejected.getString("description"));
    }

    @Test
    void channelWithoutAgricHandlingRefusesTheGroup() {
        channel("3");
        // Calls the service directly rather than through handle(), which would fail the test on
        // any errcode other than 0000.
        JSONObject result = new JSONObject(new FpzsLocalService().agricHandle(request("10000001", "1")));

        // A refused group still yields one data entry per invoice, with status 0, and the invoice
        // row is left untouched.
        assertEquals("6001", result.getString("errcode"));
        assertEquals("0", status(result.getJSONArray("data"), "S10000001"));
        assertEquals("0", invoice("S10000001").getString("agric_handle_status"));
    }

    private static void channel(String dkType) {
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        company.set("number", BUYER);
        company.set("authtype", dkType);
        SaveServiceHelper.save(new DynamicObject[]{company});
    }

    /**
     * Wraps the returned map in a JSONObject, fails with the whole response as message unless
     * errcode is 0000, and hands back the per-invoice data array.
     */
    private static JSONArray handle(Map<String, Object> request) {
        JSONObject result = new JSONObject(new FpzsLocalService().agricHandle(request));
        assertEquals("0000", result.getString("errcode"), result.toJSONString());
        return result.getJSONArray("data");
    }

    /**
     * Pairs of invoice number and process type; process type 5 comes with a partial amount of 150.
     */
    private static Map<String, Object> request(String... noAndType) {
        // Reads the arguments two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // at noAndType[i + 1]. For example, request("10000003", "5") yields one entry with
        // serialNo S10000003, processType 5 and farmProductAmount 150.
        JSONArray invoices = new JSONArray();
        for (int i = 0; i < noAndType.length; i += 2) {
            JSONObject invoice = new JSONObject();
            invoice.put("serialNo", "S" + noAndType[i]);
            invoice.put("processType", noAndType[i + 1]);
            if ("5".equals(noAndType[i + 1])) {
                invoice.put("farmProductAmount", "150");
            }
            invoices.add(invoice);
        }
        Map<String, Object> request = new HashMap<>();
        // Every request uses farm product type 1; only the invoice list differs between tests.
        request.put("farmProductType", "1");
        request.put("invoices", invoices);
        return request;
    }

    /**
     * Linear search by serialNo; a missing serial ends the test with an AssertionError that lists
     * the whole data array.
     */
    private static JSONObject item(JSONArray data, String serialNo) {
        for (int i = 0; i < data.size(); i++) {
            if (serialNo.equals(data.getJSONObject(i).getString("serialNo"))) {
                return data.getJSONObject(i);
            }
        }
        throw new AssertionError("no result for " + serialNo + ": " + data);
    }

    private static String status(JSONArray data, String serialNo) {
        return item(data, serialNo).getString("status");
    }

    private static DynamicObject invoice(String serialNo) {
        // Reads only the two agric fields; a missing row fails the assertion with the serial as
        // message instead of a later NullPointerException.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "agric_handle_status,agric_prehandle_type",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        assertTrue(invoice != null, serialNo);
        return invoice;
    }
}
