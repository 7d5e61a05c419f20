/*
 * Tests the three ways BillMatchReStartTask starts a match: run() from a scheduled log row,
 * starMatch for a manual start, and createMatch for an API request. Each test seeds invoices and
 * bills through BillMatchTestData's invoice and bill helpers and calls one entry point. It then
 * reads rim_invoice, rim_bill_match_log and rim_inv_special back through load and loadOne to check
 * statuses, log fields and the JSON kept in json_tag. Base data is reseeded before every test, and
 * the StandIn extension is built once from SERVER_DATA for the whole class.
 */
package kd.imc.rim.common.billmatch.task;

import static kd.imc.rim.common.billmatch.BillMatchTestData.SUPPLIER_ID;
import static kd.imc.rim.common.billmatch.BillMatchTestData.bill;
import static kd.imc.rim.common.billmatch.BillMatchTestData.invoice;
import static kd.imc.rim.common.billmatch.BillMatchTestData.load;
import static kd.imc.rim.common.billmatch.BillMatchTestData.loadOne;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.billmatch.BillMatchTestData;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * Starting a three-way match: the scheduled run, the manual start and the API task, against the
 * invoice-cloud stand-in.
 */
class BillMatchReStartTaskTest {

    /**
     * Static, so one extension instance built from BillMatchTestData.SERVER_DATA serves every test
     * method of the class.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(BillMatchTestData.SERVER_DATA);

    @BeforeEach
    void resetData() {
        // Reseeding before each test keeps rows saved by one test out of the next, so each loadOne
        // here sees only the rows its own test created.
        BillMatchTestData.baseData();
    }

    @Test
    void scheduledRunAppliesTheScheduleRemainingInvoicesEachOnItsOwn() {
        invoice("A", "2024-03-01", "5", "1", new Object[]{"钢板", 10, 100, 1000, "1"});
        // B has a second line with no quantity or price and an amount of -100. This discount line
        // is the second line, which is why B's json_tag later reports discountSeq 2.
        invoice("B", "2024-03-02", "1", "1", new Object[]{"钢板", 10, 100, 1000, "1"}, new Object[]{"折扣", null, null, -100, "1"});
        invoice("C", "2024-03-03", "1", "1", new Object[]{"螺栓", 5, 20, 100, "1"});
        // Worked numbers: B's first line of 1000 plus its -100 discount gives 900, the bill's
        // first line (10 x 90). C's line of 100 (5 x 20) equals the bill's second line, so both
        // remaining invoices have a counterpart.
        bill("RK-1", "ERP", new Object[]{"钢板", 10, 90, 900}, new Object[]{"螺栓", 5, 20, 100});
        // A log row for A under schedule S-1 with handle_status "1" is the row the task starts
        // from. The test expects A to be left alone while the rest of the schedule is applied.
        DynamicObject done = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_log");
        done.set("schedule_no", "S-1");
        done.set("supplier", SUPPLIER_ID);
        done.set("match_type", "2");
        done.set("serial_no", "A");
        done.set("handle_status", "1");
        SaveServiceHelper.save(new DynamicObject[]{done});

        // run() is called directly on the test thread, and the assertions read the results right
        // after it returns, so the test depends on run() doing all its work before it returns.
        new BillMatchReStartTask(RequestContext.get(), done, false, "{}").run();

        assertEquals("5", loadOne("rim_invoice", "serial_no", "A").getString("match_status"));
        // Exactly one log row for A proves that the task skipped A rather than logging it a second
        // time.
        assertEquals(1, load("rim_bill_match_log", "serial_no", "A").length);
        DynamicObject logB = loadOne("rim_bill_match_log", "serial_no", "B");
        DynamicObject logC = loadOne("rim_bill_match_log", "serial_no", "C");
        // Each new log inherits the schedule number and match type of the starting row, gets
        // handle_status "0" and a non-empty batch_no, and carries the buyer tax number of the test
        // data.
        for (DynamicObject log : new DynamicObject[]{logB, logC}) {
            assertEquals("S-1", log.getString("schedule_no"));
            assertEquals("2", log.getString("match_type"));
            assertEquals("0", log.getString("handle_status"));
            assertFalse(log.getString("batch_no").isEmpty());
            assertEquals(BillMatchTestData.BUYER_TAX_NO, log.getString("tax_no"));
        }
        assertEquals("2", loadOne("rim_invoice", "serial_no", "B").getString("match_status"));
        // B's discount line is recorded with B only; C starts from clean parameters.
        JSONArray discount = JSON.parseObject(logB.getString("json_tag")).getJSONArray("discount");
        // Index 0 holds B's only discount entry, and its sequence 2 is the position of the -100
        // line on invoice B.
        assertEquals(2, discount.getJSONObject(0).getIntValue("discountSeq"));
        // C's json_tag has no discount key, so the parameters built for B are not carried over
        // into C's match.
        assertFalse(JSON.parseObject(logC.getString("json_tag")).containsKey("discount"));
    }

    @Test
    void manualStartWithNothingMatchableLogsTheFailureAndRollsTheInvoiceBack() {
        invoice("D", "2024-03-01", "2", "0", new Object[]{"钢板", 10, 100, 1000, "2"});
        bill("RK-1", "ERP", new Object[]{"钢板", 10, 100, 1000});
        // starMatch reads the serial numbers to match, the manual start number and the supplier
        // from this object. The start number must reappear as handstart_no on the log.
        JSONObject logParam = new JSONObject();
        logParam.put("inSerialNoList", Arrays.asList("D"));
        logParam.put("handstartNo", "H-1");
        logParam.put("supplier", SUPPLIER_ID);

        // The last argument is true here. The test covers only the case where no invoice can be
        // matched.
        new BillMatchReStartTask().starMatch(new BillMatchBizService(), SUPPLIER_ID, logParam, true);

        DynamicObject log = loadOne("rim_bill_match_log", "serial_no", "D");
        // The failure is still logged, with match_type "4" and handle_status "2", and the invoice
        // header and its first rim_inv_special item are both set to "5".
        assertEquals("4", log.getString("match_type"));
        assertEquals("2", log.getString("handle_status"));
        assertEquals("H-1", log.getString("handstart_no"));
        assertEquals("5", loadOne("rim_invoice", "serial_no", "D").getString("match_status"));
        DynamicObject body = loadOne("rim_inv_special", "serial_no", "D");
        assertEquals("5", body.getDynamicObjectCollection("items").get(0).getString("line_match_status"));
    }

    @Test
    void createMatchAppliesTheFirstInvoiceThatCanBeMatched() {
        invoice("E", "2024-03-01", "1", "1", new Object[]{"钢板", 10, 100, 1000, "1"});
        // The bill's system is stored as "erp1" while the request says "ERP1", yet E is applied,
        // so the test expects the system comparison to ignore case.
        bill("RK-1", "erp1", new Object[]{"钢板", 10, 100, 1000});
        JSONObject request = new JSONObject();
        request.put("taskNo", "T-1");
        // "NONE" has no invoice and fails first. E is still processed after it, so one bad serial
        // number does not stop the rest of the list.
        request.put("serialNos", Arrays.asList("NONE", "E"));
        request.put("system", "ERP1");

        JSONObject result = new BillMatchReStartTask().createMatch(request);

        assertEquals("T-1", result.getString("taskNo"));
        // The first failure is reported even though a later invoice was applied.
        assertEquals("0014", result.getString("errCode"));
        // A serial number with no invoice still gets a log row, marked with handle_status "2".
        DynamicObject failure = loadOne("rim_bill_match_log", "serial_no", "NONE");
        assertEquals("2", failure.getString("handle_status"));
        DynamicObject log = loadOne("rim_bill_match_log", "serial_no", "E");
        // API matches record the task number in taskno, use match_type "3", and keep the request
        // in json_tag under apiParam.
        assertEquals("T-1", log.getString("taskno"));
        assertEquals("3", log.getString("match_type"));
        assertEquals("0", log.getString("handle_status"));
        assertEquals("ERP1", JSON.parseObject(log.getString("json_tag")).getJSONObject("apiParam").getString("system"));
        assertEquals("2", loadOne("rim_invoice", "serial_no", "E").getString("match_status"));
    }

    @Test
    void createMatchRefusesBadRequestsAndBillsOfOtherSystems() {
        invoice("F", "2024-03-01", "1", "1", new Object[]{"钢板", 10, 100, 1000, "1"});
        bill("RK-1", "ERP2", new Object[]{"钢板", 10, 100, 1000});
        BillMatchReStartTask task = new BillMatchReStartTask();

        JSONObject longTask = new JSONObject();
        // 51 characters are refused with "0017", so the test expects task numbers to be limited to
        // at most 50 characters.
        longTask.put("taskNo", String.join("", Collections.nCopies(51, "x")));
        longTask.put("serialNos", Arrays.asList("F"));
        assertEquals("0017", assertThrows(MsgException.class, () -> task.createMatch(longTask)).getErrorCode());
        // Request-level faults are thrown as MsgException. In contrast, a per-invoice failure, as
        // in the test above, comes back as errCode inside a normal result.
        assertEquals("0014", assertThrows(MsgException.class, () -> task.createMatch(new JSONObject())).getErrorCode());

        // This request has no taskNo but is otherwise valid, and it asks for system ERP1 while the
        // only bill belongs to ERP2.
        JSONObject request = new JSONObject();
        request.put("serialNos", Arrays.asList("F"));
        request.put("system", "ERP1");
        JSONObject result = task.createMatch(request);
        // The mismatch is returned as "0016", and the message names the requested system.
        assertEquals("0016", result.getString("errCode"));
        assertTrue(result.getString("errMsg").contains("ERP1"));
        // The log row is still written, while F's match status stays at its starting "1" because
        // nothing was applied.
        assertNotNull(loadOne("rim_bill_match_log", "serial_no", "F"));
        assertEquals("1", loadOne("rim_invoice", "serial_no", "F").getString("match_status"));
    }
}
