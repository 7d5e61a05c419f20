/*
 * Saves one checked special paper invoice under SERIAL_NO before each test, after StubDb is reset
 * and the RequestContext is set to org 100 and user "7". The tests then call
 * InvoiceCollectService.signInvoice and delInvoice. Signing is checked on the main rim_invoice row
 * and on the body row of the type's own entity, with one rim_invoice_log entry per sign or unsign.
 * Relations are read as the collect_user_entry rows of the loaded invoice, one for each user who
 * saved it.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Signing paper originals in and out, and releasing the current user's collector relation, on an
 * invoice saved by the collector.
 */
class InvoiceSignAndRelationTest {

    private static final String SERIAL_NO = "0b9c1d2e3f4a5b6c7d8e9f0a1b2c3d4e";

    private final InvoiceCollectService service = new InvoiceCollectService();

    @BeforeEach
    void resetData() {
        // Clearing StubDb first makes counts such as the two log entries and the two relations
        // start from nothing.
        StubDb.reset();
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setUserId("7");
        saveInvoice();
    }

    private void saveInvoice() {
        JSONObject invoice = new JSONObject();
        invoice.put("serialNo", SERIAL_NO);
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("invoiceCode", "3300231130");
        invoice.put("invoiceNo", "22223333");
        invoice.put("invoiceDate", "2024-05-06");
        invoice.put("invoiceAmount", "500.00");
        invoice.put("totalTaxAmount", "65.00");
        invoice.put("totalAmount", "565.00");
        invoice.put("checkStatus", "1");
        invoice.put("resource", "发票助手");
        invoice.put("org_id", 100L);
        // Saving as the current user gives that user a collect_user_entry relation on the invoice.
        service.saveInvoice(invoice, null, null);
    }

    @Test
    void signAndUnsignSetTheOriginalStateAndAreLogged() {
        // "1" signs the original in. It sets original_state "1" on both the main and body rows and
        // records the current user 7 as receiver.
        assertTrue(service.signInvoice(Collections.singletonList(SERIAL_NO), "1"));
        DynamicObject signed = main();
        assertEquals("1", signed.getString("original_state"));
        assertEquals(7L, signed.getLong("receiver"));
        assertEquals("1", body().getString("original_state"));

        // "0" signs it out again. It resets original_state to "0" and clears original_time.
        assertTrue(service.signInvoice(Collections.singletonList(SERIAL_NO), "0"));
        DynamicObject unsigned = main();
        assertEquals("0", unsigned.getString("original_state"));
        assertNull(unsigned.getDate("original_time"));
        assertEquals(2, QueryServiceHelper.query("rim_invoice_log", "op_type",
                new QFilter[]{new QFilter("serial_no", "=", SERIAL_NO)}).size());

        // A serial number that matches no invoice makes signInvoice return false.
        assertFalse(service.signInvoice(Collections.singletonList("unknown"), "1"));
    }

    @Test
    void releaseRemovesOnlyTheCurrentUsersRelation() {
        // Saving the same serial as user 8 adds a second relation to the same invoice, so
        // relations() then holds two rows.
        RequestContext.get().setUserId("8");
        saveInvoice();
        RequestContext.get().setUserId("7");
        assertEquals(2, relations().size());

        // Run as user 7, delInvoice removes only that user's relation and leaves the row of user
        // 8.
        assertTrue(service.delInvoice(SERIAL_NO));

        assertEquals(1, relations().size());
        assertEquals(8L, relations().get(0).getLong("collect_user"));
        assertFalse(service.delInvoice("unknown"));
    }

    private static DynamicObject main() {
        return QueryServiceHelper.queryOne("rim_invoice", "original_state,original_time,receiver",
                new QFilter[]{new QFilter("serial_no", "=", SERIAL_NO)});
    }

    private static DynamicObject body() {
        // The body entity is chosen by InputInvoiceTypeEnum.getEntity from the type code, and it
        // carries its own original_state.
        return QueryServiceHelper.queryOne(InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()),
                "original_state", new QFilter[]{new QFilter("serial_no", "=", SERIAL_NO)});
    }

    private static java.util.List<DynamicObject> relations() {
        return BusinessDataServiceHelper.loadSingle("rim_invoice", new QFilter[]{new QFilter("serial_no", "=", SERIAL_NO)})
                .getDynamicObjectCollection("collect_user_entry");
    }
}
