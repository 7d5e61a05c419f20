/*
 * Checks the two-step record that InvoiceCollectOverSeaService keeps of a manually collected
 * overseas file. saveCollectData inserts a row and returns it, and updateCollectDataError then
 * marks that same object failed with its message. The assertions read back the single
 * rim_file_coll_oversea row to confirm that both steps wrote to one record.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StubDb;

/**
 * An overseas file collected by hand is recorded as parsing, then marked failed with its reason.
 */
class InvoiceCollectOverSeaServiceTest {

    @BeforeEach
    void setUp() {
        // The stub database is emptied before each test so that the query sees only this test's
        // row.
        StubDb.reset();
    }

    @Test
    void collectedFileAndItsParseError() {
        InvoiceCollectOverSeaService service = new InvoiceCollectOverSeaService();
        // Of the two numbers passed, 9400 is the one expected back in the org field.
        DynamicObject collected = service.saveCollectData("inv.pdf", "rim/oversea/inv.pdf", 10L, 9400L);
        service.updateCollectDataError(collected, "no invoice found");

        DynamicObjectCollection rows = QueryServiceHelper.query("rim_file_coll_oversea",
                "billno,billstatus,resource,filename,status,description,org,colltime,createtime,modifytime", new QFilter[0]);
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertFalse(row.getString("billno").isEmpty());
        // billstatus D and resource Manual are set on insert, with a generated non-empty billno.
        assertEquals("D", row.getString("billstatus"));
        assertEquals("Manual", row.getString("resource"));
        assertEquals("inv.pdf", row.getString("filename"));
        // Status 4 together with the description is what the error update leaves on the row.
        assertEquals("4", row.getString("status"));
        assertEquals("no invoice found", row.getString("description"));
        assertEquals(9400L, row.getLong("org"));
        // colltime and createtime are expected to be the very same instant, so both come from one
        // time value.
        assertEquals(row.getDate("colltime"), row.getDate("createtime"));
        assertNotNull(row.getDate("modifytime"));
    }
}
