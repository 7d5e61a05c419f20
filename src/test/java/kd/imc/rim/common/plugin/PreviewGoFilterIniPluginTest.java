/*
 * Checks that PreviewGoFilterIniPlugin, run through filterContainerInit and then setFilter on a
 * view whose show parameter carries goupanddown and customerColumnsDefaultValues, overwrites the
 * default of every common and scheme filter column when the flag is the string "1". The helper
 * open builds a fresh show parameter, attaches a new plugin to a new view and fires both events in
 * that order. Every scenario starts from columns whose default is "old", so a kept default can be
 * told apart from a cleared one.
 */
package kd.imc.rim.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;

/**
 * A list opened by drill-up/down (goupanddown "1") replaces the filter defaults of its common and
 * scheme columns with the passed values, clearing every column without one.
 */
class PreviewGoFilterIniPluginTest {

    @Test
    void drillOpenReplacesFilterDefaults() {
        // Only org.name gets a passed value, and the Integer 5 is expected back as the string "5",
        // so the passed values are turned into text.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("org.name", 5);
        FilterColumn org = column("org.name");
        FilterColumn date = column("invoice_date");
        FilterColumn scheme = column("saler_name");
        // invoice_date and saler_name have no entry in the map, so they are expected to end with
        // an empty default rather than keeping "old".
        open(params("1", defaults), org, date, scheme);
        assertEquals("5", org.getDefaultValue());
        assertEquals("", date.getDefaultValue());
        assertEquals("", scheme.getDefaultValue());

        FilterColumn cleared = column("org.name");
        // A null defaults map still counts as a drill open, and every column is cleared, including
        // org.name.
        open(params("1", null), cleared, column("x"), column("y"));
        assertEquals("", cleared.getDefaultValue());

        // any other flag, even the number 1, keeps the list's own defaults
        FilterColumn kept = column("org.name");
        open(params(1, defaults), kept, column("x"), column("y"));
        assertEquals("old", kept.getDefaultValue());
    }

    private static Map<String, Object> params(Object flag, Map<String, Object> defaults) {
        Map<String, Object> params = new HashMap<>();
        params.put("goupanddown", flag);
        params.put("customerColumnsDefaultValues", defaults);
        return params;
    }

    /**
     * Fires the list events in the host's order on a new plugin of a list opened with the params.
     */
    private static void open(Map<String, Object> params, FilterColumn common1, FilterColumn common2, FilterColumn scheme) {
        // A new FormShowParameter on each call keeps the custom params of one scenario out of the
        // next.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_invoice_query_list");
        parameter.getCustomParams().putAll(params);
        PreviewGoFilterIniPlugin plugin = new PreviewGoFilterIniPlugin();
        plugin.setView(new IFormView(parameter));
        // Two columns go into the common list and one into the scheme list, so the replacement is
        // checked on both lists.
        plugin.filterContainerInit(new FilterContainerInitArgs(Arrays.asList(common1, common2), Collections.singletonList(scheme)));
        plugin.setFilter(new SetFilterEvent());
    }

    private static FilterColumn column(String fieldName) {
        CommonFilterColumn column = new CommonFilterColumn();
        column.setFieldName(fieldName);
        // The shared starting default is "old", which is what the kept case asserts against.
        column.setDefaultValue("old");
        return column;
    }
}
