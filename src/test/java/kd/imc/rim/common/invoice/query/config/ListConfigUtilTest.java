/*
 * Checks how ListConfigUtil builds list columns and filters from the ticket_pool layout, per query
 * type and invoice type. It also checks how rows stored in the stub database add a user's export
 * columns and custom column settings. getListColumn returns only the columns, while
 * getListDefConfig returns the whole config with formats, encrypted fields, filters and custom
 * columns. An unknown query type or invoice type gives an empty column list.
 */
package kd.imc.rim.common.invoice.query.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Invoice list columns and filters from the layout file invoice_list/ticket_pool.xml, with the
 * user's export columns and the custom columns stored in the database.
 */
class ListConfigUtilTest {

    /**
     * Invoice type codes as strings, the form these utilities take. Special paper shows columns
     * that ordinary electronic does not.
     */
    private static final String SPECIAL = String.valueOf(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
    private static final String ORDINARY = String.valueOf(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());

    @BeforeEach
    void setUp() {
        StubDb.reset();
        // The export config saved below names this user as creater, so the lookup for the current
        // user finds it.
        RequestContext.get().setUserId("100001");
    }

    @Test
    void columnsAndFiltersOfTheLayout() {
        // The first column is a sequence column keyed fseq of type EntitySeq, and the second
        // column is hidden (visible 0).
        List<IListColumn> columns = ListConfigUtil.getListColumn("ticket_pool", SPECIAL);
        AbstractListColumn first = (AbstractListColumn) columns.get(0);
        assertEquals("fseq", first.getKey());
        assertEquals("EntitySeq", first.getSeqColumnType());
        assertEquals(0, ((AbstractListColumn) columns.get(1)).getVisible());
        assertTrue(keys(columns).contains("authenticate_flag"));
        // authenticate_flag appears only in the special paper list, so the columns depend on the
        // invoice type as well as the query type.
        assertFalse(keys(ListConfigUtil.getListColumn("ticket_pool", ORDINARY)).contains("authenticate_flag"));

        ListConfig config = ListConfigUtil.getListDefConfig("ticket_pool", SPECIAL);
        // The sixth column shows dates as year-month-day, and buyer_tax_no is among the encrypted
        // fields.
        assertEquals("yyyy-MM-dd", config.getListColumn().get(5).getDisplayFormatString());
        assertTrue(config.getEncryptFieldSet().contains("buyer_tax_no"));
        List<FilterColumn> filters = config.getListFilterColumn();
        // The first filter is a date filter with default value 3. The third is a combo filter with
        // seven items and a default selection of 0.
        assertEquals("3", ((CommonDateFilterColumn) filters.get(0)).getDefaultValue());
        CommonFilterColumn status = (CommonFilterColumn) filters.get(2);
        assertEquals(Arrays.asList("0"), status.getDefaultValues());
        assertEquals(7, status.getComboItems().size());

        // An unknown list name, or an invoice type that the layout lacks, yields an empty column
        // list rather than an error.
        assertTrue(ListConfigUtil.getListConfig("no_such_list", SPECIAL).getListColumn().isEmpty());
        assertTrue(ListConfigUtil.getListConfig("ticket_pool", "1").getListColumn().isEmpty());
    }

    @Test
    void exportAndCustomColumnsFromTheDatabase() {
        DynamicObject export = BusinessDataServiceHelper.newDynamicObject("rim_export_config");
        export.set("query_type", "ticket_pool");
        export.set("invoice_type", SPECIAL);
        export.set("creater", 100001L);
        DynamicObject item = export.getDynamicObjectCollection("item").addNew();
        item.set("entity_key", "rim_invoice");
        item.set("field_key", "total_amount");
        item.set("field_name", "Total");
        item.set("colwidth", 120);
        SaveServiceHelper.save(new DynamicObject[] {export});
        // The _export suffix reads the user's rim_export_config row for ticket_pool and this
        // invoice type. Its one item, total_amount, becomes a DecimalListColumn.
        List<IListColumn> columns = ListConfigUtil.getListColumn("ticket_pool_export", SPECIAL);
        assertEquals(1, columns.size());
        assertTrue(columns.get(0) instanceof DecimalListColumn);

        DynamicObject custom = BusinessDataServiceHelper.newDynamicObject("rim_query_config");
        // A custom config for all invoice types that asks to hide remark and fseq. The assertions
        // show that fseq stays shown, at position 0.
        custom.set("configtype", "2");
        custom.set("billstatus", "B");
        custom.set("querytype", "ticket_pool");
        custom.set("invoicetype", "all");
        for (String key : new String[] {"remark", "fseq"}) {
            DynamicObject row = custom.getDynamicObjectCollection("entryentity").addNew();
            row.set("itemkey", key);
            row.set("show", "0");
        }
        SaveServiceHelper.save(new DynamicObject[] {custom});
        CustomConfig fseq = ListConfigUtil.getListDefConfig("ticket_pool", SPECIAL).getCustomColumns().get("fseq");
        assertTrue(fseq.isShow());
        assertEquals(0, fseq.getSeq());
    }

    /**
     * Collects the column keys in list order, casting each column to AbstractListColumn to read
     * its key.
     */
    private static List<String> keys(List<IListColumn> columns) {
        List<String> keys = new ArrayList<>();
        for (IListColumn column : columns) {
            keys.add(((AbstractListColumn) column).getKey());
        }
        return keys;
    }
}
