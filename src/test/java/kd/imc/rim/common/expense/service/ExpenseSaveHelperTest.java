/*
 * Tests the static helpers of ExpenseSaveHelper. The helpers parse the cached-invoice JSON of a
 * bill, sum its amounts, collect its existing attachment ids and combine all three into an
 * ExpenseDTO. The test also covers updateHisExpenseBillStatus, a one-time migration of historic
 * bill statuses guarded by a flag in rim_config. StubDb is reset and the rim_config cache cleared
 * before each test, so the flag always starts unset.
 */
package kd.imc.rim.common.expense.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * A bill of the expense manager with its cached invoices and attachments as an expense DTO, and
 * the one-off migration of historic bill statuses.
 */
class ExpenseSaveHelperTest {

    @BeforeEach
    void setUp() {
        StubDb.reset();
        ImcConfigUtil.removeCache("rim_config");
    }

    @Test
    void billWithCachedInvoicesAndAttachments() {
        // The number of this bos_entityobject row, reached through the bill's expense_type,
        // becomes the entityId of the DTO.
        DynamicObject type = save("bos_entityobject", "number", "er_dailyreimbursebill");
        DynamicObject attach = save("rim_attach", "attach_name", "ticket.jpg");
        attach.set("attach_no", "AT1");
        SaveServiceHelper.save(new DynamicObject[] {attach});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("rim_expense_manage");
        bill.set("billno", "BX-001");
        bill.set("expense_type", type.getPkValue());
        bill.set("reimburser", 21L);
        bill.set("creator", 22L);
        bill.set("org", 9700L);
        // The entries are the same attachment twice and an id of 0. collectExistedAttachIds
        // returns a single id, so duplicates collapse and an id with no row is dropped.
        for (long id : new long[] {(Long) attach.getPkValue(), 0L, (Long) attach.getPkValue()}) {
            bill.getDynamicObjectCollection("attach_entity").addNew().set("attach_id", id);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // Reloaded so that the helpers read the entries and references as stored, not the
        // in-memory object built above.
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "rim_expense_manage");

        // S1 has no totalAmount, and the sum is 10.5, S2's amount alone, so a missing amount adds
        // nothing.
        JSONObject invoices = ExpenseSaveHelper.parseCachedInvoice(
                "{\"S2\": {\"totalAmount\": 10.5, \"org\": 9700, \"deductionFlag\": \"1\"}, \"S1\": {\"originalState\": \"1\"}}");
        assertEquals(10.5, ExpenseSaveHelper.sumInvoiceAmount(invoices).doubleValue(), 0.001);
        Set<Long> attachIds = ExpenseSaveHelper.collectExistedAttachIds(bill);
        assertEquals(1, attachIds.size());

        ExpenseDTO dto = ExpenseSaveHelper.buildExpenseDTO(bill, invoices, attachIds, "1");
        assertEquals(String.valueOf(bill.getPkValue()), dto.getExpenseId());
        assertEquals("BX-001", dto.getExpenseNum());
        assertEquals("er_dailyreimbursebill", dto.getEntityId());
        // The numeric reimburser 21 comes out as the string "21", while the org keeps its Long
        // value.
        assertEquals("21", dto.getReimbursingId());
        assertEquals(9700L, dto.getOrgId().longValue());
        assertEquals("1", dto.getUpdateAttachRelation());
        List<ExpenseInvoiceDTO> list = dto.getInvoiceList();
        // The invoice list keeps the key order of the cached text, S2 before S1.
        assertEquals("S2", list.get(0).getSerialNo());
        assertEquals("S1", list.get(1).getSerialNo());
        assertEquals("AT1", dto.getAttachDTOList().get(0).getAttachNo());

        bill.set("creator", null);
        // Without a creator no DTO is built at all, and null is returned.
        assertNull(ExpenseSaveHelper.buildExpenseDTO(bill, invoices, attachIds, "1"));
    }

    @Test
    void historicStatusesMoveOnceOnly() {
        // Worked cases with use_type 0: "C" becomes "A" and "D" becomes "C". A bill with use_type
        // 1 is left unchanged.
        DynamicObject submitted = bill("C", 0);
        DynamicObject audited = bill("D", 0);
        DynamicObject migrated = bill("C", 1);
        ExpenseSaveHelper.updateHisExpenseBillStatus();
        assertEquals("A", status(submitted));
        assertEquals("C", status(audited));
        assertEquals("C", status(migrated));
        assertEquals("1", ImcConfigUtil.getValue("rim_config", "his_expense_billstatus_updated", "0"));

        // once done, later bills keep their status
        DynamicObject later = bill("C", 0);
        // The flag is now "1", so this second run changes nothing. audited keeps "C", which a
        // second pass with use_type 0 would otherwise have turned into "A".
        ExpenseSaveHelper.updateHisExpenseBillStatus();
        assertEquals("C", status(later));
        assertEquals("C", status(audited));
    }

    private static DynamicObject bill(String status, int useType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("rim_expense_manage");
        bill.set("billstatus", status);
        bill.set("use_type", useType);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Reads the stored status with a fresh query, because the migration writes to the store and
     * not to the objects held by the test.
     */
    private static String status(DynamicObject bill) {
        return QueryServiceHelper.queryOne("rim_expense_manage", "billstatus",
                new QFilter[] {new QFilter("id", "=", bill.getPkValue())}).getString("billstatus");
    }

    private static DynamicObject save(String entity, String field, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
