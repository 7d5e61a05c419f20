/*
 * Computes a matching degree, a percentage from 0 to 100, between a set of selected invoices and a
 * set of instock documents. It writes that degree, with the quantity and amount totals of both
 * sides, into a JSON object the caller supplies. realTimeMatch first reduces each side to an
 * InvoiceStats through processInvoicesOrInstock. It then compares total amount, total quantity and
 * average unit price, following the tolerance map built from the match rule. computeMatchDegree
 * turns one pair of totals into a percentage, and computeTolerance measures a difference against a
 * rule's tolerance so that, in auto-match mode, the rule with the largest relative difference
 * decides the result.
 */
package kd.imc.rim.common.billmatch.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @className: BillMatchDegreeUtil
 * @description: 匹配度计算
 */
public class BillMatchDegreeUtil {

    /**
     * 实时匹配日志
     */
    private static Log logger = LogFactory.getLog(BillMatchDegreeUtil.class);

    // 内部类，用于存储统计数据
    public static class InvoiceStats {
        /**
         * Number of item lines summed across all documents; it is package-private, so only code in
         * this package can read it.
         */
        int itemCount;
        public BigDecimal totalQuantity = BigDecimal.ZERO;
        public BigDecimal totalDetailAmount = BigDecimal.ZERO;
        /**
         * Stays zero unless the tolerance map has a unit_price rule and the quantity total is
         * non-zero; it is then the amount total divided by the quantity total, not a sum of
         * prices.
         */
        public BigDecimal totalUnitPrice = BigDecimal.ZERO;
    }

    /**
     * 根据匹配对象、发票（入库单）数据和匹配规则，进行实时匹配，返回最终匹配结果。
     */
    public static void realTimeMatch(JSONArray invoicesData, JSONArray instockData, JSONObject data,
                                     DynamicObject matchRule, boolean autoMatch) {

        // 获取公差规则map
        Map<String, Pair<String, BigDecimal>> gettolerance = BillMatchRuleUtil.getTolerance(matchRule);
        // 匹配处理
        BigDecimal finalMatchDegree = BigDecimal.ZERO;
        // Largest difference-to-tolerance ratio seen so far in auto-match mode. An exact match
        // under a zero tolerance sets it to null, and after that a later positive-tolerance rule
        // for num or unit_price can no longer replace the 100 result.
        BigDecimal toleranceValMax = BigDecimal.ZERO;
        //进项 勾选的发票 合计
        InvoiceStats invoiceStats = processInvoicesOrInstock(invoicesData, gettolerance, "detailAmount");
        //进项 勾选的入库单 合计
        InvoiceStats instockStats = processInvoicesOrInstock(instockData, gettolerance, "amount");
        //数量 合计
        BigDecimal invoiceQuantity = invoiceStats.totalQuantity;
        BigDecimal instockQuantity = instockStats.totalQuantity;
        //金额 合计
        BigDecimal invoiceAmount = invoiceStats.totalDetailAmount;
        BigDecimal instockAmount = instockStats.totalDetailAmount;
        //单价
        BigDecimal invoiceUnitPrice = invoiceStats.totalUnitPrice;
        BigDecimal instockUnitPrice = instockStats.totalUnitPrice;

        // With two or more rules, each present rule is evaluated in the fixed order amount,
        // quantity, unit price. With exactly one rule, its degree is taken directly, whatever
        // autoMatch and the tolerance are. With no rule the degree stays 0.
        if (gettolerance.size() > 1) {
            // 金额
            if (gettolerance.containsKey("invoice_amount")) {
                if (autoMatch) {
                    Pair<String, BigDecimal> amountTolerance = gettolerance.get("invoice_amount");
                    BigDecimal toleranceVal = amountTolerance.getRight();
                    // A positive tolerance decides by ratio, and any other tolerance decides by
                    // exact equality. The amount rule runs first, while toleranceValMax is still
                    // zero, so it needs no null check.
                    if (BigDecimal.ZERO.compareTo(toleranceVal) < 0) {
                        //计算公差范围值，这里只返回公差大于0的值
                        BigDecimal computeToleranceVal = computeTolerance(invoiceAmount, instockAmount, toleranceVal);
                        //最大公差判断
                        if (toleranceValMax.compareTo(computeToleranceVal) <= 0) {
                            finalMatchDegree = computeMatchDegree(invoiceAmount, instockAmount, "invoice_amount");
                            toleranceValMax = computeToleranceVal;
                        }
                    } else {
                        //公差为0 做一下精准匹配处理
                        BigDecimal absoluteDifference = invoiceAmount.subtract(instockAmount).abs();
                        if (BigDecimal.ZERO.compareTo(absoluteDifference) == 0) {
                            finalMatchDegree = new BigDecimal("100");
                            toleranceValMax = null;
                        }
                    }
                } else {
                    // Manual mode keeps the best degree among the present rules, starting from
                    // zero.
                    BigDecimal countMatchDegree = computeMatchDegree(invoiceAmount, instockAmount, "invoice_amount");
                    if (countMatchDegree.compareTo(finalMatchDegree) > 0) {
                        finalMatchDegree = countMatchDegree;
                    }
                }
            }
            // 数量
            if (gettolerance.containsKey("num")) {
                if (autoMatch) {
                    Pair<String, BigDecimal> amountTolerance = gettolerance.get("num");
                    BigDecimal toleranceVal = amountTolerance.getRight();
                    if (BigDecimal.ZERO.compareTo(toleranceVal) < 0) {
                        //计算公差范围值，这里只返回公差大于0的值
                        BigDecimal computeToleranceVal = computeTolerance(invoiceQuantity, instockQuantity, toleranceVal);
                        //最大公差判断
                        if (toleranceValMax != null && toleranceValMax.compareTo(computeToleranceVal) <= 0) {
                            finalMatchDegree = computeMatchDegree(invoiceQuantity, instockQuantity, "num");
                            toleranceValMax = computeToleranceVal;
                        }
                    } else {
                        //公差为0 做一下精准匹配处理
                        BigDecimal absoluteDifference = invoiceQuantity.subtract(instockQuantity).abs();
                        if (BigDecimal.ZERO.compareTo(absoluteDifference) == 0) {
                            finalMatchDegree = new BigDecimal("100");
                            toleranceValMax = null;
                        }

                    }
                } else {
                    BigDecimal countMatchDegree = computeMatchDegree(invoiceQuantity, instockQuantity, "num");
                    if (countMatchDegree.compareTo(finalMatchDegree) > 0) {
                        finalMatchDegree = countMatchDegree;
                    }
                }
            }
            //不含税单价
            if (gettolerance.containsKey("unit_price")) {
                if (autoMatch) {
                    Pair<String, BigDecimal> amountTolerance = gettolerance.get("unit_price");
                    BigDecimal toleranceVal = amountTolerance.getRight();
                    if (BigDecimal.ZERO.compareTo(toleranceVal) < 0) {
                        //计算公差范围值，这里只返回公差大于0的值
                        BigDecimal computeToleranceVal = computeTolerance(invoiceUnitPrice, instockUnitPrice, toleranceVal);
                        //最大公差判断
                        if (toleranceValMax != null && toleranceValMax.compareTo(computeToleranceVal) <= 0) {
                            finalMatchDegree = computeMatchDegree(invoiceUnitPrice, instockUnitPrice, "unit_price");
                        }
                    } else {
                        //公差为0 做一下精准匹配处理
                        BigDecimal absoluteDifference = invoiceUnitPrice.subtract(instockUnitPrice).abs();
                        if (BigDecimal.ZERO.compareTo(absoluteDifference) == 0) {
                            // An exact unit-price match sets 100 even when an earlier rule already
                            // set a lower degree.
                            finalMatchDegree = new BigDecimal("100");
                        }
                    }
                } else {
                    BigDecimal countMatchDegree = computeMatchDegree(invoiceUnitPrice, instockUnitPrice, "unit_price");
                    if (countMatchDegree.compareTo(finalMatchDegree) > 0) {
                        finalMatchDegree = countMatchDegree;
                    }
                }
            }
        } else if (gettolerance.size() == 1) {
            // The single entry decides which totals are compared; a key other than the three known
            // ones leaves the degree at 0.
            Map.Entry<String, Pair<String, BigDecimal>> entry = gettolerance.entrySet().iterator().next();
            String key = entry.getKey();
            if ("invoice_amount".equals(key)) {
                finalMatchDegree = computeMatchDegree(invoiceAmount, instockAmount, "invoice_amount");
            } else if ("num".equals(key)) {
                finalMatchDegree = computeMatchDegree(invoiceQuantity, instockQuantity, "num");
            } else if ("unit_price".equals(key)) {
                finalMatchDegree = computeMatchDegree(invoiceUnitPrice, instockUnitPrice, "unit_price");
            }
        }


        // 封装数据
        data.put("matchingDegree", finalMatchDegree);
        // The totals are written on every call, even when no rule applied, so the caller receives
        // both sides' sums.
        data.put("invoiceTotalNum", invoiceQuantity);
        data.put("instockTotalNum", instockQuantity);
        data.put("instockTotalAmount", instockAmount);
        data.put("invoiceTotalAmount", invoiceAmount);
    }

    /**
     * @description: 计算匹配度
     */
    private static BigDecimal computeMatchDegree(BigDecimal invoiceValue, BigDecimal instockValue, String type) {
        // A zero invoice value for any of the three known rule types returns 0 before the
        // division, because the invoice side is the divisor.
        if (invoiceValue.compareTo(BigDecimal.ZERO) == 0 && "invoice_amount".equals(type)) {
            return BigDecimal.ZERO;
        }
        if (invoiceValue.compareTo(BigDecimal.ZERO) == 0 && "num".equals(type)) {
            return BigDecimal.ZERO;
        }
        if (invoiceValue.compareTo(BigDecimal.ZERO) == 0 && "unit_price".equals(type)) {
            return BigDecimal.ZERO;
        }
        // 计算匹配度算法
        BigDecimal absoluteDifference = invoiceValue.subtract(instockValue);
        // The relative difference is taken against the invoice side. Example: invoice 200 and
        // instock 180 give ratio 0.1 and degree 90.00. Instock 500 gives ratio 1.5 and a raw
        // -50.00, which is clamped to 0 below.
        BigDecimal ratio = absoluteDifference.divide(invoiceValue, 15, RoundingMode.HALF_UP).abs();
        BigDecimal oneMinusRatio = BigDecimal.ONE.subtract(ratio);
        // 乘以100，保留两位小数
        BigDecimal finalMatchDegree = oneMinusRatio.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal percent = new BigDecimal(100);
        if (finalMatchDegree.compareTo(percent) > 0) {
            return percent;
        }
        // 匹配度小于0时候 设置为0
        if (finalMatchDegree.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        return finalMatchDegree;
    }

    /**
     * @description: 计算公差值
     */
    private static BigDecimal computeTolerance(BigDecimal invoiceValue, BigDecimal instockValue, BigDecimal tolerance) {
        //差额与公差的比值
        BigDecimal absoluteDifference = invoiceValue.subtract(instockValue).abs();
        // Callers pass only positive tolerances, so the divisor is non-zero. Example: invoice 105,
        // instock 100 and tolerance 10 give 0.5, so half of the allowed difference is used.
        BigDecimal ratio = absoluteDifference.divide(tolerance, 15, RoundingMode.HALF_UP);
        return ratio;
    }


    /**
     * @description: 处理发票或入库单, 进项和销项录入在 detail_amount 销项金额 amount
     */
    public static InvoiceStats processInvoicesOrInstock(JSONArray invoices, Map<String, Pair<String, BigDecimal>> gettolerance, String amount) {
        // Every entry must hold an items array. Each item's quantity is read from num or quantity.
        // Its amount is read from the caller's key first, then from the other listed keys. Both
        // values become zero when they are missing or malformed.
        InvoiceStats stats = new InvoiceStats();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONArray items = invoice.getJSONArray("items");
            stats.itemCount += items.size();
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                // 获取数量
                BigDecimal quantity = safeParseBigDecimal(CommonUtils.getJsonValue(item, String.class, new String[]{"num", "quantity"}));
                stats.totalQuantity = stats.totalQuantity.add(quantity);
                //销项入库单使用的是amount
                BigDecimal detailAmount = safeParseBigDecimal(CommonUtils.getJsonValue(item, String.class, new String[]{amount, "detailAmount", "detail_amount", "amount"}));
                stats.totalDetailAmount = stats.totalDetailAmount.add(detailAmount);
            }
            // The unit price is recomputed after every document from the running totals, so the
            // final value is total amount over total quantity. Example: 100 for 3 units and 50 for
            // 2 units give 150 / 5 = 30.00. A zero quantity total keeps the previous value.
            if (gettolerance.containsKey("unit_price")) {
                if (stats.totalQuantity.compareTo(BigDecimal.ZERO) != 0) {
                    stats.totalUnitPrice = stats.totalDetailAmount.divide(stats.totalQuantity, 2, RoundingMode.HALF_UP);
                }
            }
        }
        return stats;
    }

    /**
     * @description: 处理发票或入库单
     */
    public static InvoiceStats processInvoicesOrInstock(JSONArray invoices, String amount) {
        // Produces the same totals as the overload above but never computes a unit price, so
        // totalUnitPrice stays zero.
        InvoiceStats stats = new InvoiceStats();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONArray items = invoice.getJSONArray("items");
            stats.itemCount += items.size();
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                // 获取数量
                BigDecimal quantity = safeParseBigDecimal(CommonUtils.getJsonValue(item, String.class, new String[]{"num", "quantity"}));
                stats.totalQuantity = stats.totalQuantity.add(quantity);
                //销项入库单使用的是amount
                BigDecimal detailAmount = safeParseBigDecimal(CommonUtils.getJsonValue(item, String.class, new String[]{amount, "detailAmount", "detail_amount", "amount"}));
                stats.totalDetailAmount = stats.totalDetailAmount.add(detailAmount);
            }
        }
        return stats;
    }

    //字符串转BigDecimal 单独方法
    private static BigDecimal safeParseBigDecimal(String value) {
        // Null or blank values count as zero, so an absent field adds nothing to a total.
        if (value == null || value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            // Malformed numbers are logged at info level and counted as zero, so one bad item
            // lowers a total instead of aborting the whole match.
            logger.info("数值转换错误: " + value);
            return BigDecimal.ZERO;
        }
    }
}
