/*
 * Fills one rim_black_list_data row from a blacklist entry and adds it to the caller's list for
 * saving. Rows are reset to use_flag "0" and is_history "0" on every call. Only new rows get a
 * creation date and the tax-bureau list type.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 税局重大税收违法失信名单同步：把发票云 sync_taxblackList 返回的销方案件信息写入 rim_black_list_data 行，
 * 由调用方保存。
 */
public class TaxBlacklistSynService {

    /**
     * 新增
     */
    private static final String MODE_NEW = "1";

    /**
     * 税局公示名单（非历史数据）
     */
    private static final String BLACK_LIST_TYPE_TAX = "1";

    /**
     * @param data 返回数据中该销方税号对应的条目 {taxNo, companyName, caseDetail, caseNature}
     * @param row  rim_black_list_data 行；新增时为空行
     * @param out  需保存的行
     * @param mode "1" 新增，"2" 更新
     */
    public void newOrUpdateBlackList(JSONObject data, DynamicObject row, List<DynamicObject> out, String mode) {
        Date now = new Date();
        String taxNo = data.getString("taxNo");
        // An empty tax number or company name keeps the value already on the row.
        if (StringUtils.isNotEmpty(taxNo)) {
            row.set("tax_payer_no", taxNo);
        }
        String companyName = data.getString("companyName");
        if (StringUtils.isNotEmpty(companyName)) {
            row.set("company_name", companyName);
        }
        // Case detail and nature are always overwritten, with null becoming an empty string.
        row.set("case_detail", StringUtils.trimToEmpty(data.getString("caseDetail")));
        row.set("case_nature", StringUtils.trimToEmpty(data.getString("caseNature")));
        row.set("update_date", now);
        row.set("use_flag", "0");
        row.set("is_history", "0");
        // Any mode other than "1" is handled as an update, so create_date and black_list_type stay
        // unchanged.
        if (MODE_NEW.equals(mode)) {
            row.set("create_date", now);
            row.set("black_list_type", BLACK_LIST_TYPE_TAX);
        }
        // The row is only collected here; nothing is saved.
        out.add(row);
    }
}
