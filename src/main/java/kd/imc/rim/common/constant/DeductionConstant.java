/*
 * Gathers deduction constants and helpers for the tax-deduction flows. The three channel getters
 * each read one key from the tenant tax info of a tax number. isSelectStatus tests an authenticate
 * flag. canBeDeductionForTaxInvoiceByInv decides from a downloaded invoice JSON whether its tax is
 * deductible, using isCrossBorderFreight on each item's goods name. getEmptyBatchNo builds a
 * success result that carries an empty batch number.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣相关常量与税号通道查询。
 * <p>
 * 通道（dk type）按税号取自企业基础资料：3 航信，4 数电/RPA，5 乐企。
 * 勾选标识 authenticate_flag：0 未勾选，1 已勾选，2 已认证，4 预勾选。
 */
public class DeductionConstant {

    public static final String DK_TYPE_AISINO = "3";
    public static final String DK_TYPE_NEW_ETAX = "4";
    public static final String DK_TYPE_LQ = "5";

    /**
     * 不抵扣原因：1 用于非应税项目，2 用于免税项目，3 用于集体福利或者个人消费，4 遭受非正常损失，5 其他
     */
    public static final Collection<String> NOT_DEDUCTIBLE_TYPE_LIST = Collections.unmodifiableList(
            Arrays.asList("1", "2", "3", "4", "5"));

    /**
     * 已勾选、已认证
     */
    private static final Collection<String> SELECT_STATUS_LIST = Collections.unmodifiableList(
            Arrays.asList("1", "2"));

    /**
     * 抵扣通道（bdm_enterprise_baseinfo.authtype），税号无企业信息时为 null
     */
    public static String getDkType(String taxNo) {
        return getTaxInfoValue(taxNo, "dkType");
    }

    /**
     * 发票采集通道（bdm_enterprise_baseinfo.invoice_collect_channel）
     */
    public static String getDownDkType(String taxNo) {
        return getTaxInfoValue(taxNo, "downDkType");
    }

    /**
     * 发票入账通道（bdm_enterprise_baseinfo.invoice_recorded_channel）
     */
    public static String getRecordedDkType(String taxNo) {
        return getTaxInfoValue(taxNo, "recordedDkType");
    }

    /**
     * All three channel getters go through here, so a tax number without tax info gives null for
     * each of them.
     */
    private static String getTaxInfoValue(String taxNo, String key) {
        Map<String, String> taxInfo = TenantUtils.getTaxInfo(taxNo);
        return taxInfo == null ? null : taxInfo.get(key);
    }

    /**
     * 被多税号拦截时的模拟申请结果：成功，但批次号为空
     */
    public static JSONObject getEmptyBatchNo() {
        JSONObject data = new JSONObject();
        data.put("batchNo", "");
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 勾选标识是否为已勾选或已认证
     */
    public static boolean isSelectStatus(String authenticateFlag) {
        // Surrounding spaces are ignored, so " 2 " counts. Flags 0 and 4 do not count.
        return authenticateFlag != null && SELECT_STATUS_LIST.contains(authenticateFlag.trim());
    }

    /**
     * 下载的进项发票是否可抵扣："1" 可抵扣，"0" 不可抵扣。
     * 税额为 0，或明细全部为港澳台、国际货物运输服务（零税率/免税）时不可抵扣。
     */
    public static String canBeDeductionForTaxInvoiceByInv(JSONObject invoice) {
        if (invoice == null) {
            return "0";
        }
        Object taxAmount = invoice.get("totalTaxAmount");
        // A missing or blank tax amount decides nothing here. Only an amount that compares equal
        // to zero, such as 0.00, makes the invoice non-deductible at once.
        if (taxAmount != null && !"".equals(taxAmount.toString().trim())
                && BigDecimalUtil.transDecimal(taxAmount).compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        JSONArray items = invoice.getJSONArray("items");
        // With no items there is no freight line to exclude, so the invoice counts as deductible.
        if (items == null || items.isEmpty()) {
            return "1";
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String goodsName = item == null ? null : item.getString("goodsName");
            // One ordinary line is enough to make the invoice deductible; "0" comes back only when
            // every line is cross-border freight. A null item or a missing name counts as
            // ordinary.
            if (!isCrossBorderFreight(goodsName)) {
                return "1";
            }
        }
        return "0";
    }

    private static boolean isCrossBorderFreight(String goodsName) {
        // The goods name must start with the first marker text, contain either of the next two,
        // and also contain the last one. A blank name never matches.
        if (StringUtils.isBlank(goodsName) || !goodsName.startsWith(RimConstellationUntrans.DeductionConstant_100)) {
            return false;
        }
        return (goodsName.contains(RimConstellationUntrans.DeductionConstant_101)
                || goodsName.contains(RimConstellationUntrans.DeductionConstant_102))
                && goodsName.contains(RimConstellationUntrans.DeductionConstant_103);
    }
}
