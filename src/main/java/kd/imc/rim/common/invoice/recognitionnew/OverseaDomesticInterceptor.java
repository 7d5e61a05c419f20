/*
 * Decides whether recognition output from the overseas invoice entry looks like a domestic
 * invoice, returning a localized rejection reason or null to let it pass. isDomesticInvoice runs
 * three checks in a fixed order on the flattened structure that OverseaHelper.mergeData produces:
 * title keyword, CNY/RMB currency, then "*...*" item names. It returns the first hit, so the
 * reason always names the earliest matching rule. checkRawInvoice applies similar tests to the
 * nested header/detail structure, but checks currency before the title and reads only header.basic
 * and detailOfGoodsOrServices. The class holds constants and static methods only, and its private
 * constructor blocks instances.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 海外发票入口国内发票拦截器：
 * 根据识别返回的字段值判断是否为国内发票，并拦截。
 * <p>
 * 拦截条件（按优先级）：
 * 1. 发票抬头包含 "发票"（nameOfInvoice 或 invoiceTypeName）
 * 2. 币别为人民币（currency = CNY / RMB，或 currencyName 包含 "人民币"）
 * 3. 明细行简称包含国内发票格式 "*XX*"
 */
public class OverseaDomesticInterceptor {

    private static final Log logger = LogFactory.getLog(OverseaDomesticInterceptor.class);

    /**
     * Inputs are upper-cased before lookup, so "cny" or "Rmb" match as well.
     */
    private static final Set<String> DOMESTIC_CURRENCY_CODES = new HashSet<>(Arrays.asList("CNY", "RMB"));
    private static final String DOMESTIC_CURRENCY_NAME = "人民币";

    /**
     * Needs at least one non-asterisk character between two asterisks, found anywhere in the text:
     * "*food*lunch" matches, while "**" and "5*3" do not.
     */
    private static final Pattern DOMESTIC_GOODS_NAME_PATTERN = Pattern.compile("\\*[^*]+\\*");

    private static final String INVOICE_TITLE_KEYWORD = "发票";

    private OverseaDomesticInterceptor() {
    }

    /**
     * 判断海外发票入口识别结果是否为国内发票
     *
     * @param invoiceInfo 海外发票入口模型返回的发票数据（经mergeData处理后的平铺结构）
     * @return 拦截原因；null 表示不拦截
     */
    public static String isDomesticInvoice(JSONObject invoiceInfo) {
        // invoiceInfo must be non-null, because each check calls getString on it directly.
        String interceptReason = checkInvoiceTitle(invoiceInfo);
        if (interceptReason != null) {
            return interceptReason;
        }
        interceptReason = checkCurrency(invoiceInfo);
        if (interceptReason != null) {
            return interceptReason;
        }
        interceptReason = checkGoodsName(invoiceInfo);
        return interceptReason;
    }

    /**
     * 拦截规则1：发票抬头包含"发票"
     */
    private static String checkInvoiceTitle(JSONObject invoiceInfo) {
        String nameOfInvoice = invoiceInfo.getString("nameOfInvoice");
        // This is a plain substring test, and both title fields give the same message key, so the
        // reason doesn't say which field matched.
        if (StringUtils.isNotEmpty(nameOfInvoice)
                && nameOfInvoice.contains(INVOICE_TITLE_KEYWORD)) {
            logger.info("海外发票入口拦截国内发票，发票抬头命中：{}", nameOfInvoice);
            return ResManager.loadKDString("该发票抬头包含[发票]字样，疑似国内发票，请从国内发票入口上传。",
                    "OverseaDomesticInterceptor_3", "imc-rim-common", new Object[0]);
        }
        String invoiceTypeName = invoiceInfo.getString("invoiceTypeName");
        if (StringUtils.isNotEmpty(invoiceTypeName)
                && invoiceTypeName.contains(INVOICE_TITLE_KEYWORD)) {
            logger.info("海外发票入口拦截国内发票，发票类型名称命中：{}", invoiceTypeName);
            return ResManager.loadKDString("该发票抬头包含[发票]字样，疑似国内发票，请从国内发票入口上传。",
                    "OverseaDomesticInterceptor_3", "imc-rim-common", new Object[0]);
        }
        return null;
    }

    /**
     * 拦截规则2：币别为人民币
     */
    private static String checkCurrency(JSONObject invoiceInfo) {
        String currency = invoiceInfo.getString("currency");
        String currencyName = invoiceInfo.getString("currencyName");

        // The code must equal CNY or RMB after upper-casing, so "CNY " with a trailing space
        // misses. currencyName passes if it contains the Chinese name or equals one of the codes.
        if (StringUtils.isNotEmpty(currency)
                && DOMESTIC_CURRENCY_CODES.contains(currency.toUpperCase())) {
            logger.info("海外发票入口拦截国内发票，币别命中：{}", currency);
            return ResManager.loadKDString("该发票币别为人民币，疑似国内发票，请从国内发票入口上传。",
                    "OverseaDomesticInterceptor_1", "imc-rim-common", new Object[0]);
        }

        if (StringUtils.isNotEmpty(currencyName)
                && (currencyName.contains(DOMESTIC_CURRENCY_NAME)
                || DOMESTIC_CURRENCY_CODES.contains(currencyName.toUpperCase()))) {
            logger.info("海外发票入口拦截国内发票，币别名称命中：{}", currencyName);
            return ResManager.loadKDString("该发票币别为人民币，疑似国内发票，请从国内发票入口上传。",
                    "OverseaDomesticInterceptor_1", "imc-rim-common", new Object[0]);
        }
        return null;
    }

    /**
     * 拦截规则3：明细行简称包含国内发票格式 *XX*
     */
    private static String checkGoodsName(JSONObject invoiceInfo) {
        JSONArray items = invoiceInfo.getJSONArray("items");
        // An invoice with no items passes this rule.
        if (items == null || items.isEmpty()) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item == null) {
                continue;
            }
            String goodsName = item.getString("goodsName");
            if (StringUtils.isEmpty(goodsName)) {
                // articleName is read only when goodsName is empty. A non-empty goodsName without
                // the pattern means articleName is never examined for that row.
                goodsName = item.getString("articleName");
            }
            if (StringUtils.isNotEmpty(goodsName)
                    && DOMESTIC_GOODS_NAME_PATTERN.matcher(goodsName).find()) {
                logger.info("海外发票入口拦截国内发票，明细行简称命中：{}", goodsName);
                return ResManager.loadKDString("该发票明细行包含国内发票简称格式（*XX*），疑似国内发票，请从国内发票入口上传。",
                        "OverseaDomesticInterceptor_2", "imc-rim-common", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 使用 mergeData 前的原始结构（header/detail）判断是否为国内发票。
     *
     * @param invoiceRaw mergeData 前的原始识别数据
     * @return 拦截原因；null 表示不拦截
     */
    private static String checkRawInvoice(JSONObject invoiceRaw) {
        JSONObject header = invoiceRaw.getJSONObject("header");
        // Without a header the method returns null, even when the detail rows would have matched,
        // because the detail loop is never reached.
        if (header == null) {
            return null;
        }

        JSONObject basic = header.getJSONObject("basic");
        if (basic != null) {
            // Unlike isDomesticInvoice, currency is checked before the title here, and no
            // currencyName or invoiceTypeName is looked at.
            String currency = basic.getString("currency");
            if (StringUtils.isNotEmpty(currency)
                    && DOMESTIC_CURRENCY_CODES.contains(currency.toUpperCase())) {
                logger.info("海外发票入口拦截国内发票（原始数据），币别命中：{}", currency);
                return ResManager.loadKDString("该发票币别为人民币，疑似国内发票，请从国内发票入口上传。",
                        "OverseaDomesticInterceptor_1", "imc-rim-common", new Object[0]);
            }

            String nameOfInvoice = basic.getString("nameOfInvoice");
            if (StringUtils.isNotEmpty(nameOfInvoice)
                    && nameOfInvoice.contains(INVOICE_TITLE_KEYWORD)) {
                logger.info("海外发票入口拦截国内发票（原始数据），发票抬头命中：{}", nameOfInvoice);
                return ResManager.loadKDString("该发票抬头包含[发票]字样，疑似国内发票，请从国内发票入口上传。",
                        "OverseaDomesticInterceptor_3", "imc-rim-common", new Object[0]);
            }
        }

        JSONObject detail = invoiceRaw.getJSONObject("detail");
        if (detail != null) {
            JSONArray goodsList = detail.getJSONArray("detailOfGoodsOrServices");
            if (goodsList != null) {
                for (int j = 0; j < goodsList.size(); j++) {
                    JSONObject goods = goodsList.getJSONObject(j);
                    if (goods == null) {
                        continue;
                    }
                    // Raw rows are tested on articleName only, with no goodsName fallback.
                    String articleName = goods.getString("articleName");
                    if (StringUtils.isNotEmpty(articleName)
                            && DOMESTIC_GOODS_NAME_PATTERN.matcher(articleName).find()) {
                        logger.info("海外发票入口拦截国内发票（原始数据），明细行简称命中：{}", articleName);
                        return ResManager.loadKDString("该发票明细行包含国内发票简称格式（*XX*），疑似国内发票，请从国内发票入口上传。",
                                "OverseaDomesticInterceptor_2", "imc-rim-common", new Object[0]);
                    }
                }
            }
        }
        return null;
    }
}
