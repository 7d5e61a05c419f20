/*
 * Builds, on every call, a new map from layout keys to captions, each loaded through ResManager
 * from the imc-rim-common resource project. Column captions are loaded first. The filter captions
 * then copy four of them, so a field's column and filter titles always share one translation. The
 * filter value captions get their own resource ids. Neither argument of getFileNameMap is read, so
 * every call returns the same content.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Localised captions for the list layout files under invoice_list/. Keys: the field key for a
 * column caption, "fname-" + field key for a filter caption, and "fval-" + field key + value for
 * a filter item caption. The layouts share their field keys, so one map serves every template.
 */
public class ListFieldNameSevice {

    /**
     * Every loadKDString call passes this project, so each ListFieldNameSevice_n id is looked up
     * in the imc-rim-common resources.
     */
    private static final String PROJECT = "imc-rim-common";

    /**
     * Returns a new HashMap each time, so a caller can add or change entries without affecting any
     * other caller.
     */
    public Map<String, String> getFileNameMap(String fileName, String listMetaId) {
        // There are 39 entries: 19 column, 4 filter-name and 16 filter-value captions. With the
        // default load factor, a capacity of 64 allows 48 entries before a resize, so the map
        // never rehashes while it is filled.
        Map<String, String> map = new HashMap<>(64);
        // 列标题
        map.put("fseq", ResManager.loadKDString("序号", "ListFieldNameSevice_0", PROJECT));
        map.put("serial_no", ResManager.loadKDString("发票流水号", "ListFieldNameSevice_1", PROJECT));
        map.put("invoice_type.name", ResManager.loadKDString("发票类型", "ListFieldNameSevice_2", PROJECT));
        map.put("invoice_code", ResManager.loadKDString("发票代码", "ListFieldNameSevice_3", PROJECT));
        map.put("invoice_no", ResManager.loadKDString("发票号码", "ListFieldNameSevice_4", PROJECT));
        map.put("invoice_date", ResManager.loadKDString("开票日期", "ListFieldNameSevice_5", PROJECT));
        map.put("saler_name", ResManager.loadKDString("销售方名称", "ListFieldNameSevice_6", PROJECT));
        map.put("saler_tax_no", ResManager.loadKDString("销售方税号", "ListFieldNameSevice_7", PROJECT));
        map.put("buyer_name", ResManager.loadKDString("购买方名称", "ListFieldNameSevice_8", PROJECT));
        map.put("buyer_tax_no", ResManager.loadKDString("购买方税号", "ListFieldNameSevice_9", PROJECT));
        map.put("invoice_amount", ResManager.loadKDString("金额", "ListFieldNameSevice_10", PROJECT));
        map.put("total_tax_amount", ResManager.loadKDString("税额", "ListFieldNameSevice_11", PROJECT));
        map.put("total_amount", ResManager.loadKDString("价税合计", "ListFieldNameSevice_12", PROJECT));
        map.put("check_status", ResManager.loadKDString("查验状态", "ListFieldNameSevice_13", PROJECT));
        map.put("invoice_status", ResManager.loadKDString("发票状态", "ListFieldNameSevice_14", PROJECT));
        map.put("authenticate_flag", ResManager.loadKDString("勾选状态", "ListFieldNameSevice_15", PROJECT));
        map.put("tax_period", ResManager.loadKDString("税款所属期", "ListFieldNameSevice_16", PROJECT));
        map.put("createtime", ResManager.loadKDString("采集时间", "ListFieldNameSevice_17", PROJECT));
        map.put("remark", ResManager.loadKDString("备注", "ListFieldNameSevice_18", PROJECT));

        // 过滤项标题
        map.put("fname-invoice_date", map.get("invoice_date"));
        // These map.get calls read captions stored in the block above, so that block must run
        // first; if it does not, the filter titles come out null. Only these four fields get
        // filter captions.
        map.put("fname-check_status", map.get("check_status"));
        map.put("fname-invoice_status", map.get("invoice_status"));
        map.put("fname-authenticate_flag", map.get("authenticate_flag"));

        // 过滤项取值
        map.put("fval-invoice_date1", ResManager.loadKDString("今天", "ListFieldNameSevice_19", PROJECT));
        // The value code is appended with no separator. For example, "fval-check_status" plus
        // value 1 gives "fval-check_status1". The date filter uses values 1 to 5.
        map.put("fval-invoice_date2", ResManager.loadKDString("本周", "ListFieldNameSevice_20", PROJECT));
        map.put("fval-invoice_date3", ResManager.loadKDString("本月", "ListFieldNameSevice_21", PROJECT));
        map.put("fval-invoice_date4", ResManager.loadKDString("本季", "ListFieldNameSevice_22", PROJECT));
        map.put("fval-invoice_date5", ResManager.loadKDString("本年", "ListFieldNameSevice_23", PROJECT));
        map.put("fval-check_status0", ResManager.loadKDString("未查验", "ListFieldNameSevice_24", PROJECT));
        map.put("fval-check_status1", ResManager.loadKDString("已查验", "ListFieldNameSevice_25", PROJECT));
        map.put("fval-authenticate_flag0", ResManager.loadKDString("未勾选", "ListFieldNameSevice_26", PROJECT));
        map.put("fval-authenticate_flag1", ResManager.loadKDString("已勾选", "ListFieldNameSevice_27", PROJECT));
        map.put("fval-invoice_status0", ResManager.loadKDString("正常", "ListFieldNameSevice_28", PROJECT));
        // These six keys are shared with CommonUtils.convertStatusToName.
        map.put("fval-invoice_status1", ResManager.loadKDString("失控", "ListFieldNameSevice_67", PROJECT));
        // Status codes 5 and 7 have no entry, so a lookup for them returns null. The resource ids
        // in this block do not follow the local numbering, so keep each id paired with its text.
        map.put("fval-invoice_status2", ResManager.loadKDString("作废", "ListFieldNameSevice_68", PROJECT));
        map.put("fval-invoice_status3", ResManager.loadKDString("红冲", "ListFieldNameSevice_69", PROJECT));
        map.put("fval-invoice_status4", ResManager.loadKDString("异常", "ListFieldNameSevice_73", PROJECT));
        map.put("fval-invoice_status6", ResManager.loadKDString("红字发票待确认", "ListFieldNameSevice_72", PROJECT));
        map.put("fval-invoice_status8", ResManager.loadKDString("全额红冲", "ListFieldNameSevice_71", PROJECT));
        return map;
    }
}
