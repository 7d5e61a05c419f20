/*
 * Checks two behaviours of the rim utilities against the in-memory StubDb: ImcConfigUtil reading
 * config rows by type through its cache, and CommonUtils.deleteCache dropping the list caches of
 * pages that are no longer open. setUp resets the table and then removes the cached types, so no
 * map cached by an earlier test hides the rows that row() writes. The second test registers one
 * page as open in the current session and checks which page keys are left queued after a run with
 * a limit.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;

/**
 * The config store (rows of invsm_param_configuration served from the cache) and the clean-up of
 * the list caches of closed pages.
 */
class ImcConfigUtilTest {

    private static final String TYPE = "rim_test_cfg";

    @BeforeEach
    void setUp() {
        StubDb.reset();
        // The removal must follow the reset: a map cached by an earlier test would otherwise still
        // be served in place of the now empty table.
        ImcConfigUtil.removeCache(TYPE);
        ImcConfigUtil.removeCache("rim_test_none");
    }

    @Test
    void configRowsAreServedFromTheCache() {
        // The key carries the type as a prefix, and the test expects getValue to expose it under
        // the bare suffix, so TYPE_maxpage is read back as maxpage.
        row(TYPE + "_maxpage", "20");
        row("mode", "");
        assertEquals("20", ImcConfigUtil.getValue(TYPE).get("maxpage"));
        // The stored value of mode is empty, and the three-argument getValue is expected to return
        // the default "d" for it, not the empty string.
        assertEquals("d", ImcConfigUtil.getValue(TYPE, "mode", "d"));

        // a row written behind the store's back shows only once the store saves a value of the type
        row("late", "1");
        assertNull(ImcConfigUtil.getValue(TYPE).get("late"));
        ImcConfigUtil.putCache(TYPE, "mode", "fast");
        assertEquals("fast", ImcConfigUtil.getValue(TYPE, "mode", "d"));
        assertEquals("1", ImcConfigUtil.getValue(TYPE).get("late"));
        // putCache is expected to update the existing mode row rather than add a second one, so
        // exactly one row has that key.
        assertEquals(1, QueryServiceHelper.query("invsm_param_configuration", "id",
                new QFilter[] {new QFilter("config_key", "=", "mode")}).size());

        // a type without rows is kept as empty
        assertTrue(ImcConfigUtil.getValue("rim_test_none").isEmpty());
        // The cache holds the map as JSON text, and a type with no rows is still cached, as an
        // empty object.
        assertEquals("{}", CacheHelper.get("rim_test_none"));
    }

    @Test
    void listCachesOfClosedPagesAreRemoved() {
        // Start from an empty key queue, so pages pushed by other tests don't count against the
        // limit.
        CacheHelper.remove("rim_cache_list_keys");
        // A view registered under open-page marks that page as still open in the current session;
        // the finally block unregisters it by passing null.
        SessionManager.getCurrent().register("open-page", new IFormView(new FormShowParameter()));
        try {
            for (String page : new String[] {"closed-page", "open-page", "late-page"}) {
                CacheHelper.put("listsinvoice_" + page, "rows", 0);
                // lpush adds at the head, so the queue reads late-page, open-page, closed-page,
                // and rpop takes closed-page first.
                CacheHelper.lpush("rim_cache_list_keys", page);
            }
            // Besides the listsinvoice_ key, the run is expected to drop the lists_his_attach_ key
            // of the same page and the fixed list_async_deduct_cache key.
            CacheHelper.put("lists_his_attach_closed-page", "rows", 0);
            CacheHelper.put("list_async_deduct_cache", "1", 0);

            // The limit of 2 takes closed-page and then open-page from the tail: closed-page's
            // caches are removed, while open-page is still open and is pushed back at the head,
            // leaving late-page at the tail ahead of it.
            CommonUtils.deleteCache(2);
            assertNull(CacheHelper.get("listsinvoice_closed-page"));
            assertNull(CacheHelper.get("lists_his_attach_closed-page"));
            assertNull(CacheHelper.get("list_async_deduct_cache"));
            assertEquals("rows", CacheHelper.get("listsinvoice_open-page"));
            // the limit left the last page for a later run, and the open page goes back behind it
            assertEquals("rows", CacheHelper.get("listsinvoice_late-page"));
            assertEquals("late-page", CacheHelper.rpop("rim_cache_list_keys"));
            assertEquals("open-page", CacheHelper.rpop("rim_cache_list_keys"));
            assertNull(CacheHelper.rpop("rim_cache_list_keys"));
        } finally {
            SessionManager.getCurrent().register("open-page", null);
            CacheHelper.remove("listsinvoice_open-page");
            CacheHelper.remove("listsinvoice_late-page");
        }
    }

    /**
     * Saves one invsm_param_configuration row of TYPE straight into StubDb, without going through
     * ImcConfigUtil, so its cache doesn't see the row.
     */
    private static void row(String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        row.set("config_type", TYPE);
        row.set("config_key", key);
        row.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
