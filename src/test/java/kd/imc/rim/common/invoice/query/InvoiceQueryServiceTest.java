/*
 * Checks the static search methods of InvoiceQueryService against a stub database that is reset
 * before each test. The searches cover serial numbers by a JSON condition (dates, types, expense
 * status, paging, transport deduction, expense link), rows and heads by serial number, and
 * serial-number maps keyed by code and number. Each test starts from four invoices of org 100
 * saved by the invoice helper, one of them marked deleted. The context org is set to the same 100
 * that the helper stores.
 */
package kd.imc.rim.common.invoice.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Invoice search by condition, by serial and by code and number (the SQL on t_rim_invoice).
 */
class InvoiceQueryServiceTest {

    @BeforeEach
    void setUp() {
        // Clearing the stub keeps rows saved by one test, such as the train and relation rows, out
        // of the next test.
        StubDb.reset();
        RequestContext.get().setOrgId(100L);
        invoice("S1", InputInvoiceTypeEnum.SPECIAL_PAPER, "3300231130", "1001", "2024-07-01", "1");
        invoice("S2", InputInvoiceTypeEnum.SPECIAL_PAPER, "3300231130", "1002", "2024-07-02", "30");
        invoice("S3", InputInvoiceTypeEnum.ELECTRIC_ORDINARY, "", "24330000000000000003", "2024-07-03", "1");
        // S4 falls in the same date range as S3, but its delete flag is changed from the helper's
        // 1 to 3, and none of the searches below return it.
        DynamicObject deleted = invoice("S4", InputInvoiceTypeEnum.SPECIAL_PAPER, "3300231130", "1004", "2024-07-03", "1");
        deleted.set("delete", "3");
        SaveServiceHelper.save(new DynamicObject[] {deleted});
    }

    @Test
    void searchByCondition() {
        JSONObject param = JSON.parseObject("{\"invoiceDateStart\": \"2024-07-02\", \"invoiceDateEnd\": \"2024-07-03\"}");
        // The range covers the second and third invoice days, so S2 and S3 match; S4 matches the
        // range as well but is deleted.
        assertEquals(Arrays.asList("S2", "S3"), InvoiceQueryService.querySerialByCondition(param));
        // Types 4 and 26 keep both S2 and S3, so it is expense status 1 that drops S2, whose
        // status is 30.
        param.put("invoiceType", "4,26");
        param.put("expenseStatus", "1");
        assertEquals(Collections.singletonList("S3"), InvoiceQueryService.querySerialByCondition(param));

        // The three numbers match S1, S2 and S3. With two rows per page, page 2 starts at the
        // third row and holds only S3.
        JSONObject page = JSON.parseObject("{\"invoiceNo\": \"1001,1002,24330000000000000003\", \"pageNo\": 2, \"pageSize\": 2}");
        assertEquals(Collections.singletonList("S3"), InvoiceQueryService.querySerialByCondition(page));
        // When nothing matches, this method returns null, not an empty list; the personal search
        // below returns an empty list instead.
        page.put("invoiceType", "999");
        assertNull(InvoiceQueryService.querySerialByCondition(page));

        // The two train invoices differ only in transport_deduction, so the filter by 1 must pick
        // T1 alone.
        for (String deduction : new String[] {"1", "0"}) {
            DynamicObject train = invoice("T" + deduction, InputInvoiceTypeEnum.TRAIN_INVOICE, "", "E" + deduction, "2024-07-04", "1");
            train.set("transport_deduction", deduction);
            SaveServiceHelper.save(new DynamicObject[] {train});
        }
        assertEquals(Collections.singletonList("T1"),
                InvoiceQueryService.querySerialByCondition(JSON.parseObject("{\"transportDeduction\": \"1\"}")));
        // A personal search without a user finds nothing.
        assertEquals(Collections.emptyList(), InvoiceQueryService.queryPersonalSerialByCondition(JSON.parseObject("{\"pageNo\": 1}")));

        // The relation stores expense_id as the entity id, an underscore and the bill id. The
        // search passes the bill id and the entity id separately, and the match returns S2.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
        relation.set("expense_id", "er_bill_B1");
        relation.set("entityid", "er_bill");
        relation.set("serial_no", "S2");
        SaveServiceHelper.save(new DynamicObject[] {relation});
        assertEquals(Collections.singletonList("S2"),
                InvoiceQueryService.querySerialByCondition(JSON.parseObject("{\"expenseId\": \"B1\", \"entityId\": \"er_bill\"}")));
    }

    @Test
    void lookupBySerialAndByCodeAndNumber() {
        // Of S1 and S9 only S1 exists, so one row comes back. When nothing matches, the method
        // returns null, not an empty array.
        DynamicObject[] rows = InvoiceQueryService.loadBySerialNo("rim_invoice", " ", new String[] {"S1", "S9"});
        assertEquals(1, rows.length);
        assertNull(InvoiceQueryService.loadBySerialNo("rim_invoice", " ", new String[] {"S9"}));
        // queryBySerialNos is an instance method, and here it is called with a null first
        // argument.
        List<Map<String, Object>> heads = new InvoiceQueryService().queryBySerialNos(null, " ", Arrays.asList("S1", "S3"));
        assertEquals(2, heads.size());

        JSONArray pairs = new JSONArray();
        // Fifty unknown numbers are added, then the 1002 pair is appended and slot 0 is
        // overwritten with 1001. That leaves two existing pairs among the 51.
        for (int i = 0; i < 50; i++) {
            pairs.add(JSON.parseObject("{\"invoiceCode\": \"3300231130\", \"invoiceNo\": \"X" + i + "\", \"invoiceType\": \"4\"}"));
        }
        pairs.add(JSON.parseObject("{\"invoiceCode\": \"3300231130\", \"invoiceNo\": \"1002\", \"invoiceType\": \"4\"}"));
        pairs.set(0, JSON.parseObject("{\"invoiceCode\": \"3300231130\", \"invoiceNo\": \"1001\", \"invoiceType\": \"4\"}"));
        // This map is keyed by code and number joined with a hyphen. querySerialNoByTypeCodeAndNo
        // keys by type, number and code instead.
        Map<String, String> byCodeAndNo = InvoiceQueryService.querySerialByCodeAndNo(pairs);
        assertEquals(2, byCodeAndNo.size());
        assertEquals("S2", byCodeAndNo.get("3300231130-1002"));
        Map<String, String> byType = InvoiceQueryService.querySerialNoByTypeCodeAndNo(pairs, false);
        assertEquals("S1", byType.get("4-1001-3300231130"));
        assertEquals("S2", byType.get("4-1002-3300231130"));

        // The same number appears under types 26 and 27. With true, the key is type and number
        // without a code, and only type 26, the type S3 was saved with, is found.
        JSONArray ele = JSON.parseArray("[{\"invoiceNo\": \"24330000000000000003\", \"invoiceType\": \"26\"},"
                + " {\"invoiceNo\": \"24330000000000000003\", \"invoiceType\": \"27\"}]");
        assertEquals(Collections.singletonMap("26-24330000000000000003", "S3"), InvoiceQueryService.querySerialNoByTypeCodeAndNo(ele, true));
    }

    private static DynamicObject invoice(String serialNo, InputInvoiceTypeEnum type, String code, String no, String date, String expenseStatus) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("tenant_no", " ");
        invoice.set("serial_no", serialNo);
        invoice.set("invoice_type", type.getCode());
        invoice.set("invoice_code", code);
        invoice.set("invoice_no", no);
        invoice.set("invoice_date", DateUtils.stringToDate(date, "yyyy-MM-dd"));
        invoice.set("expense_status", expenseStatus);
        invoice.set("delete", "1");
        invoice.set("org", 100L);
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        return invoice;
    }
}
