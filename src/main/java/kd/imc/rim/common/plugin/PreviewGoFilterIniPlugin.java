/*
 * List plugin that, when the list is opened with the custom parameter goupanddown set to "1",
 * overwrites the default value of every common and scheme filter column while the filter container
 * initializes. Values come from a map stored under customerColumnsDefaultValues and keyed by field
 * name. Columns missing from that map get an empty default, as do all columns when the map is null
 * or empty, so filters prefilled on the screen are cleared.
 */
package kd.imc.rim.common.plugin;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <查询过滤条件初始化监听>
 */
public class PreviewGoFilterIniPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(PreviewGoFilterIniPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        log.info("上下查清空过滤条件filterContainerInit");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "1".equals(...) also covers a missing key, since a null value simply fails the test and
        // the filters are left untouched.
        if (customParams != null && "1".equals(customParams.get("goupanddown"))) {    //上下查清空过滤条件
            log.info("上下查清空过滤条件");
            // 从CustomParams中获取需要设置的默认值，键值对结构如下：
            // {"key":"value" , ... }
            Map<String, Object> customerColumnsDefaultValues = (Map<String, Object>) customParams.get("customerColumnsDefaultValues");
            // 通过事件对象event获取过滤条件列并设置默认值
            event.getCommonFilterColumns().forEach(s -> setFilterDefaultValues(s, customerColumnsDefaultValues));
            event.getSchemeFilterColumns().forEach(s -> setFilterDefaultValues(s, customerColumnsDefaultValues));
        }
    }

    /**
     * <设置过滤值>
     *
     * @param filterColumn              过滤参数
     * @param customerColumnsDefaultValues 默认值
     */
    private void setFilterDefaultValues(FilterColumn filterColumn, Map<String, Object> customerColumnsDefaultValues) {
        if (ObjectUtils.isEmpty(customerColumnsDefaultValues)) {
            // 默认值设为空字符串，清空界面上的默认值
            filterColumn.setDefaultValue("");
            return;
        }
        // Lookup is by the column's field name; for example, a map {"billno": 123} gives the
        // billno column the default "123" through String.valueOf.
        Object value = customerColumnsDefaultValues.get(filterColumn.getFieldName()) ;
        if (value != null) {
            filterColumn.setDefaultValue(String.valueOf(value));
        } else {
            // 默认值设为空字符串，清空界面上的默认值
            filterColumn.setDefaultValue("");
        }
    }

}
