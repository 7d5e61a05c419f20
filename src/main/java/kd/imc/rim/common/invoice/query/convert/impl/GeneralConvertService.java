/*
 * Copies the fields of a general invoice from a database row map into a JSON result, extending
 * InvoiceConvertService. Each override calls its superclass method first and then puts its own
 * keys into the same result, so a later put replaces an earlier value under the same key.
 * setMainField adds the deduction and tax-period fields. setDetailField adds the invoice code,
 * number, amounts, parties and trip fields, plus a blockchain flag and line items for the
 * electronic general type. When getResource() returns "4", a config value decides whether the
 * items stay, and the net amount is derived as total minus tax.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

public class GeneralConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The superclass fills the common keys first; any key put below with the same name
        // replaces its value.
        super.setMainField(result, fileObject);
        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        // The pattern "yyyy-MM" keeps only the year and month of the tax period.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // An empty deduction flag becomes "0", so deductionFlag is never empty in the result.
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
    }

    /**
     * 数据转换
     * @param result     结果集
     * @param fileObject 从数据库中获取的文件数据
     */
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        String invoiceCode = DynamicObjectUtil.fieldToString(fileObject.get("invoice_code"));
        String invoiceNo = DynamicObjectUtil.fieldToString(fileObject.get("invoice_no"));
        result.put("invoiceCode", invoiceCode);
        result.put("invoiceNo", invoiceNo);
        // invoiceType is read back from the result, so it relies on super.setDetailField having
        // put it before this line.
        String awsInvoiceType = result.getString("invoiceType");
        // 区块链相关属性
        if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getAwsType().equals(awsInvoiceType)) {
            // Either check on the code and number marks the invoice as blockchain; the flag goes
            // out as "1" or "0".
            boolean isBlockChain = InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)
                || InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
            // 区块链
            result.put("blockChain", isBlockChain ? "1" : "0");
            // The items list is created even when the source has no lines, so "items" is then an
            // empty array rather than absent.
            List<Map<String, String>> items = new ArrayList<Map<String, String>>(8);
            List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
            if (!CollectionUtils.isEmpty(list)) {
                for (Map<String, Object> map : list) {
                    Map<String, String> item = new HashMap<String, String>(16);
                    item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                    // Each number gets its own pattern: unit price allows up to 16 decimal places,
                    // quantity up to 10 and tax rate up to 3, with no trailing optional digits
                    // forced.
                    item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                    item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.##########"));
                    item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                    item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                    item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                    item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                    item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                    item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                    item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                    items.add(item);
                }
            }
            result.put("items", items);
            // 根据配置决定是否移除明细
            String removeItems = RimConfigUtils.getConfig("rim_fpzs", "fb_general_items");
            // Items are dropped only when the resource is "4" and the config value is not "1". A
            // config of "1" keeps them, and any other resource always keeps them.
            if("4".equals(getResource()) && !"1".equals(removeItems)){
                result.remove("items");
            }
        }
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // invoiceAmount and totalAmount both take total_amount here; for resource "4"
        // invoiceAmount is later replaced by the amount without tax.
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));// 总金额
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));// 总金额
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));// 合计税额
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));// 校验码
        // 销售方信息
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        // 购买方信息
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));

        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));//开票人
        result.put("entrance", DynamicObjectUtil.fieldToString(fileObject.get("entrance")));

        result.put("exit", DynamicObjectUtil.fieldToString(fileObject.get("exit")));

        // The source field "time" goes out as "ftime"; under resource "4" it is also written as
        // "time" further down.
        result.put("ftime", DynamicObjectUtil.fieldToString(fileObject.get("time")));

        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("place", DynamicObjectUtil.fieldToString(fileObject.get("place")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));

        // For resource "4", the result is given a fixed checkStatus of "3" and an empty
        // totalAmountCn, and its amounts are recomputed.
        if("4".equals(getResource())) {
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            String taxAmount = "0";
            // For example, totalAmount "106.00" with totalTaxAmount "6.00" gives amount and
            // invoiceAmount "100.00" and taxAmount "6.00". If the tax is empty, amount copies
            // totalAmount and taxAmount is "0". If the tax is present but the total is empty,
            // amount is not set.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalTaxAmount"))) {
               result.put("taxAmount", result.getString("totalTaxAmount"));
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalAmount"))) {
                    // The difference is rounded half-up to 2 decimals, so 10.005 becomes "10.01".
                    result.put("amount", result.getBigDecimal("totalAmount").subtract(result.getBigDecimal("totalTaxAmount")).setScale(2, RoundingMode.HALF_UP).toString());
                    // 发票金额取不含税金额
                    result.put("invoiceAmount", result.getString("amount"));
                }
            } else {
                result.put("amount", result.getString("totalAmount"));
                result.put("taxAmount", taxAmount);
            }
            result.put("time", DynamicObjectUtil.fieldToString(fileObject.get("time")));// 时间
            // trip is loaded as localized text under the key GeneralConvertService_0 from the
            // imc-rim-common resources.
            result.put("trip",ResManager.loadKDString("无","GeneralConvertService_0","imc-rim-common",new Object[0]));

        }
    }

}
