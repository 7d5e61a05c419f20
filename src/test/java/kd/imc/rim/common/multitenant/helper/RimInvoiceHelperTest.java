/*
 * Checks RimInvoiceHelper.getRimInvoiceList against four rim_invoice rows written to a freshly
 * reset StubDb, with the request user 10 and org 100. By default the list holds user 10's invoices
 * that are not flagged delete "2", newest creation first. params() adds filters, and listType
 * switches to the invoices of an org or of a supplier. list() joins the invoice numbers, so each
 * assertion states both which rows match and in what order.
 */
package kd.imc.rim.common.multitenant.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;

/**
 * The invoice list of the assistant: the user's collected invoices, the company's, or a
 * supplier's, narrowed by reimbursement status, creation day and seller name.
 */
class RimInvoiceHelperTest {

    @BeforeEach
    void setUp() throws ParseException {
        // Resets the stub database so each test sees only the four rows below.
        StubDb.reset();
        RequestContext.get().setUserId("10");
        RequestContext.get().setOrgId(100L);
        // I1 and I2 belong to user 10 in org 100, I3 to user 11 in org 200, and I4 is flagged
        // delete "2".
        invoice("I1", "1", 10L, 100L, "1", "甲公司", "T1", "2024-05-06 10:00");
        invoice("I2", "1", 10L, 100L, "30", "乙公司", "T2", "2024-05-08 09:00");
        invoice("I3", "1", 11L, 200L, "1", "甲公司", "T1", "2024-05-07 09:00");
        invoice("I4", "2", 10L, 100L, "1", "甲公司", "T1", "2024-05-07 09:00");
    }

    @Test
    void listsOfTheUserCompanyAndSupplier() throws ParseException {
        // I3 belongs to another user and I4 is deleted, so only I2 and I1 remain; I2 was created
        // later and comes first.
        assertEquals("I2,I1", list(params()));
        // Status "0" matches the expense status "1" of I1, and status "1" matches the "30" of I2.
        assertEquals("I1", list(params("status", "0")));
        assertEquals("I2", list(params("status", "1")));
        // search_text matches part of the seller name, which only I1 shares among user 10's live
        // invoices.
        assertEquals("I1", list(params("search_text", "甲")));
        // Only I1 has rim_user 5 on its collector entry.
        assertEquals("I1", list(params("rim_user", 5L)));
        // whole days from the start day to the end day
        assertEquals("I1", list(params("start_date", time("2024-05-06 15:00"), "end_date", time("2024-05-07 08:00").getTime())));

        // The company list follows orgId and ignores the collecting user, so user 11's I3 is
        // listed.
        assertEquals("I3", list(params("listType", "operate_company_invoice", "orgId", 200L)));
        // Without orgId the request org 100 is used, and deleted I4 stays out.
        assertEquals("I2,I1", list(params("listType", "operate_company_invoice")));

        Map<String, Object> supplier = params("listType", "operate_supplier_invoice", "orgId", 100L,
                "salerTaxNo", Collections.singletonList("T1"));
        // Seller T1 in org 100 matches I1 and the deleted I4, so I1 alone is listed.
        assertEquals("I1", list(supplier));
        supplier.put("salerName", Arrays.asList("乙公司"));
        // With salerName given, only I2 is returned although salerTaxNo still holds T1, so the
        // name decides.
        assertEquals("I2", list(supplier));
        supplier.remove("orgId");
        // A supplier list needs both orgId and a seller key; without either it returns null rather
        // than an empty list.
        assertNull(RimInvoiceHelper.getRimInvoiceList("rim_invoice", supplier));
        assertNull(RimInvoiceHelper.getRimInvoiceList("rim_invoice", params("listType", "operate_supplier_invoice", "orgId", 100L)));
    }

    /**
     * Joins the invoice numbers in list order with commas.
     */
    private static String list(Map<String, Object> params) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : RimInvoiceHelper.getRimInvoiceList("rim_invoice", params)) {
            text.append(text.length() == 0 ? "" : ",").append(row.getString("invoice_no"));
        }
        return text.toString();
    }

    /**
     * Takes alternating keys and values, for example ("status", "0") gives a map with one entry.
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static java.util.Date time(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    private static void invoice(String no, String delete, long user, long org, String expenseStatus, String saler,
            String salerTaxNo, String created) throws ParseException {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("invoice_no", no);
        invoice.set("delete", delete);
        invoice.set("org", org);
        invoice.set("expense_status", expenseStatus);
        invoice.set("saler_name", saler);
        invoice.set("saler_tax_no", salerTaxNo);
        invoice.set("createtime", time(created));
        DynamicObject collector = invoice.getDynamicObjectCollection("collect_user_entry").addNew();
        collector.set("collect_user", user);
        // Only I1 gets rim_user 5; every other collector entry gets 6.
        collector.set("rim_user", user == 10L && "I1".equals(no) ? 5L : 6L);
        invoice.getDynamicObjectCollection("collect_org_entry").addNew().set("collect_org", org);
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }
}
