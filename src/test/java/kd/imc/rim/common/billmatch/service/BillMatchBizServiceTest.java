/*
 * Drives BillMatchBizService through whole bill-match runs. Each test writes invoices and in-stock
 * bills with BillMatchTestData, starts a run with manualStart through BillMatchReStartTask, then
 * calls getMatchResult. It checks the match status of invoice, invoice lines, bill and bill lines,
 * and the relation and log rows. The class shares one StandIn server, so a test that changes the
 * server's data or a config cache entry restores it in a finally block.
 */
package kd.imc.rim.common.billmatch.service;

import static kd.imc.rim.common.billmatch.BillMatchTestData.SUPPLIER_ID;
import static kd.imc.rim.common.billmatch.BillMatchTestData.bill;
import static kd.imc.rim.common.billmatch.BillMatchTestData.invoice;
import static kd.imc.rim.common.billmatch.BillMatchTestData.load;
import static kd.imc.rim.common.billmatch.BillMatchTestData.loadOne;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.billmatch.BillMatchTestData;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Polling a match task and applying its result, and reverting an invoice's match status, against
 * the invoice-cloud stand-in.
 */
class BillMatchBizServiceTest {

    /**
     * The field is static, so StandIn's beforeAll and afterAll wrap the whole class.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(BillMatchTestData.SERVER_DATA);

    /**
     * This runs after StandIn's beforeEach has emptied the database, so every test starts with
     * only the base rows.
     */
    @BeforeEach
    void resetData() {
        BillMatchTestData.baseData();
    }

    @Test
    void pollingWaitsForTheTaskThenAppliesTheMatch() {
        invoice("G", "2024-03-01", "1", "1", new Object[]{"钢板", 10, 100, 1000, "1"},
                new Object[]{"折扣", null, null, -100, "1"}, new Object[]{"螺栓", 5, 20, 100, "1"});
        long billId = bill("RK-1", "ERP", new Object[]{"钢板", 10, 90, 900}, new Object[]{"螺栓", 5, 20, 100});
        JSONObject billmatch = new JSONObject();
        // The server's "billmatch" section is changed in place. The finally block sets
        // pendingPolls back to 0 so the other tests of the class, which share the server, do not
        // see it.
        billmatch.put("pendingPolls", 1);
        STAND_IN.server().getData().put("billmatch", billmatch);
        try {
            manualStart("G");
        } finally {
            billmatch.put("pendingPolls", 0);
        }
        BillMatchBizService service = new BillMatchBizService();

        // The first poll returns true and leaves the invoice in "2"; the second returns false and
        // applies the result, moving invoice, lines and bill to "3".
        assertTrue(service.getMatchResult(loadOne("rim_bill_match_log", "serial_no", "G")));
        assertEquals("2", loadOne("rim_invoice", "serial_no", "G").getString("match_status"));

        assertFalse(service.getMatchResult(loadOne("rim_bill_match_log", "serial_no", "G")));
        assertEquals("3", loadOne("rim_invoice", "serial_no", "G").getString("match_status"));
        // The discount line was merged into line 1 (1000 - 100 = the bill's 900) and keeps its own status.
        assertEquals(Arrays.asList("3", "1", "3"), lineStatuses(loadOne("rim_inv_special", "serial_no", "G")));
        DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(billId, "rim_instock_bill");
        assertEquals("3", stockBill.getString("match_status"));
        assertEquals(Arrays.asList("3", "3"), lineStatuses(stockBill));
        DynamicObject relation = loadOne("rim_bill_match_relation", "invoice_seq", "1");
        assertEquals("RK-1-1", relation.getString("materialid"));
        assertEquals("2", relation.getString("match_type"));
        // compareTo is used instead of equals so the scale of the stored degree does not matter.
        assertEquals(0, new BigDecimal("100").compareTo(relation.getBigDecimal("match_degree")));
        assertEquals("RK-1-2", loadOne("rim_bill_match_relation", "invoice_seq", "3").getString("materialid"));
        DynamicObject log = loadOne("rim_bill_match_log", "serial_no", "G");
        assertEquals("1", log.getString("handle_status"));
        // Two matched pairs are counted, one for each bill line.
        assertEquals(2, log.getInt("success_num"));
        assertTrue(JSON.parseObject(log.getString("json_tag")).containsKey("matchResult"));
    }

    @Test
    void invoiceUnitsAreConvertedWhenTheRuleAsksForIt() {
        // The base rule is changed in the database before the run, so the quantity check applies
        // with zero tolerance and units may be converted.
        DynamicObject rule = loadOne("rim_bill_match_rule", "number", "RULE-1");
        rule.set("num", true);
        rule.set("unit_convert", true);
        rule.set("percent_abs_num", "1");
        rule.set("abs_num", BigDecimal.ZERO);
        SaveServiceHelper.update(new DynamicObject[]{rule});
        invoice("L", "2024-03-01", "1", "1", new Object[]{"钢板", 2, 4500, 9000, "1"});
        bill("RK-1", "ERP", new Object[]{"钢板", 2000, 4.5, 9000});
        DynamicObject body = loadOne("rim_inv_special", "serial_no", "L");
        // invoice() always writes unit 件, so the saved line's unit is changed afterwards. Amounts
        // agree (2 × 4500 = 9000 = 2000 × 4.5), but quantities 2 and 2000 differ.
        body.getDynamicObjectCollection("items").get(0).set("unit", "吨");
        SaveServiceHelper.update(new DynamicObject[]{body});

        manualStart("L");
        DynamicObject log = loadOne("rim_bill_match_log", "serial_no", "L");
        // The log records the need for unit conversion before the result is fetched, and here a
        // single poll already applies the result.
        assertEquals("1", log.getString("need_unit_convert"));
        assertFalse(new BillMatchBizService().getMatchResult(log));

        assertEquals("3", loadOne("rim_invoice", "serial_no", "L").getString("match_status"));
        DynamicObject relation = loadOne("rim_bill_match_relation", "serial_no", "L");
        assertEquals(0, new BigDecimal("100").compareTo(relation.getBigDecimal("match_degree")));
    }

    @Test
    void aFailedTaskPutsTheInvoiceBackAsFailed() {
        // Private mode hands the service platform links, which the stand-in cannot reach.
        ImcConfigUtil.putCache("rim_bill_match", "request_url", "private");
        // The finally block puts the cache entry back to empty, so the other tests run in the
        // normal mode even if an assertion fails.
        try {
            invoice("K", "2024-03-01", "1", "1", new Object[]{"钢板", 10, 100, 1000, "1"});
            bill("RK-1", "ERP", new Object[]{"钢板", 10, 100, 1000});
            manualStart("K");

            assertFalse(new BillMatchBizService().getMatchResult(loadOne("rim_bill_match_log", "serial_no", "K")));
        } finally {
            ImcConfigUtil.putCache("rim_bill_match", "request_url", "");
        }
        // The failure moves header and line to "5", sets handle status "2" with a description, and
        // writes no relation rows.
        assertEquals("5", loadOne("rim_invoice", "serial_no", "K").getString("match_status"));
        assertEquals(Arrays.asList("5"), lineStatuses(loadOne("rim_inv_special", "serial_no", "K")));
        DynamicObject log = loadOne("rim_bill_match_log", "serial_no", "K");
        assertEquals("2", log.getString("handle_status"));
        assertTrue(log.getString("description").startsWith("文件读取失败"));
        assertEquals(0, load("rim_bill_match_relation", "serial_no", "K").length);
    }

    @Test
    void revertingMovesOnlyTheLinesInTheQueriedStatus() {
        // The invoice starts in "2", with one line in "2" and one in "3".
        invoice("H", "2024-03-01", "2", "1", new Object[]{"钢板", 10, 100, 1000, "2"}, new Object[]{"螺栓", 5, 20, 100, "3"});
        // dealInvoiceStatus needs only a log with serial number and invoice type to find the
        // invoice.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_log");
        log.set("serial_no", "H");
        log.set("invoice_type", BillMatchTestData.INVOICE_TYPE);
        SaveServiceHelper.save(new DynamicObject[]{log});

        // As the test name reads the arguments, lines in "2" move to "1" and the line in "3" is
        // left alone, while the header becomes "1".
        new BillMatchBizService().dealInvoiceStatus(log, "1", "2");

        assertEquals("1", loadOne("rim_invoice", "serial_no", "H").getString("match_status"));
        assertEquals(Arrays.asList("1", "3"), lineStatuses(loadOne("rim_inv_special", "serial_no", "H")));
    }

    private static void manualStart(String serialNo) {
        JSONObject logParam = new JSONObject();
        logParam.put("inSerialNoList", Arrays.asList(serialNo));
        logParam.put("handstartNo", "H-1");
        // Each start uses a fresh service and is limited to the test supplier's bills.
        new BillMatchReStartTask().starMatch(new BillMatchBizService(), SUPPLIER_ID, logParam, true);
    }

    private static List<String> lineStatuses(DynamicObject document) {
        // Statuses come in the order of the document's items collection, e.g. [3, 1, 3].
        List<String> statuses = new ArrayList<>();
        DynamicObjectCollection items = document.getDynamicObjectCollection("items");
        for (DynamicObject item : items) {
            statuses.add(item.getString("line_match_status"));
        }
        return statuses;
    }
}
