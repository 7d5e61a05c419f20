/*
 * Copies the fields of an ordinary invoice from a database row map into a JSON result, extending
 * InvoiceConvertService and calling the superclass first in each override. setMainField adds
 * status, file, deduction, source and risk-level keys. When agricultural handling is present or
 * the invoice is in a select status, it also writes the deduction data and drops
 * transportDeduction. setDetailField adds the parties, amounts, the blue-invoice references, line
 * items and a purchase-ticket flag. It then calls extractSpecialTypeElements, which parses the
 * JSON stored in special_type_mark_info_tag and copies out the traveler data.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

public class OrdinaryConvertService extends InvoiceConvertService {

    /**
     * The logger is keyed to ElectricConvertService, so messages from this class appear under that
     * class's log name.
     */
    private static Log logger = LogFactory.getLog(ElectricConvertService.class);

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The superclass fills the common keys first, and the puts below replace any of them that
        // share a name.
        super.setMainField(result, fileObject);
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("etaxInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("electronic_no")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        // An empty deduction flag defaults to "0", so deductionFlag is never empty in the result.
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        // 来源invoice_source  风险级别invoice_risk_level
        String invoiceSource = DeductionUtils.convertInvoiceSource(DynamicObjectUtil.fieldToString(fileObject.get("invoice_source")));
        result.put("invoiceSource", invoiceSource);
        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level")));
        result.put("invoiceRiskLevel", invoiceRiskLevel);
        // 有农产品处理状态或已勾选时，返回抵扣信息
        if (StringUtils.isNotEmpty(DynamicObjectUtil.fieldToString(fileObject.get("agric_handle_status")))
                || DeductionConstant.isSelectStatus(DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")))) {
        	// This branch runs when agric_handle_status is not empty or DeductionConstant treats
        	// authenticate_flag as a select status. transportDeduction is removed after the
        	// deduction data is written, so it is absent from the result in this case.
        	setDeductionData(result,fileObject);
        	// 此时不返回运输服务抵扣标识
        	result.remove("transportDeduction");
        }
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
        result.put("invoiceCode", invoiceCode);
        String invoiceNo = DynamicObjectUtil.fieldToString(fileObject.get("invoice_no"));
        result.put("invoiceNo", invoiceNo);
        // invoiceType comes from the result, so super.setDetailField must have put it first.
        String awsInvoiceType = result.getString("invoiceType");
        // 区块链相关属性
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType().equals(awsInvoiceType)) {
            // Unlike the general-invoice conversion, only isBlockChainType is checked here, and
            // only for the electronic ordinary type.
            boolean isBlockChain = InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
            // 区块链
            result.put("blockChain", isBlockChain ? "1" : "0");
        }
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));// 开票日期
        // invoiceAmount, invoiceMoney and amount are all taken from invoice_amount, the amount
        // without tax.
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));// 不含税金额
        result.put("invoiceMoney",DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));// 不含税金额
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));// 校验码
        // 销售方信息
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        // 购买方信息
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
        result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));// 金额
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));// 税额
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));// 总金额
		//小写转大写（无数据源）
        result.put("totalAmountCn", "");
        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));// 作废标识
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("salerType", DynamicObjectUtil.fieldToString(fileObject.get("saler_type")));// 销售方类型
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));// 是否代开标记
        // setProxyMark runs on the result only after proxyMark has been put, so it sees the stored
        // value.
        setProxyMark(result);
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));//开票人
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));// 收款人
        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));// 作废日期
        result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));

        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));// 对应的蓝字发票代码
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));// 对应的蓝字发票号码

        result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));// 类型

        // The items list is created even when the source has no lines, so "items" is then an empty
        // array rather than absent.
        List<Map<String, String>> items = new ArrayList<Map<String, String>>(8);
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<String, String>(16);
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                // Quantity here allows up to 16 decimal places, the same as unit price.
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.################"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                String goodsCode = DynamicObjectUtil.fieldToString(map.get("goods_code"));
                item.put("goodsCode", goodsCode);
                item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
                // An empty discount type defaults to "0", so each item always carries a
                // discountType value.
                if (StringUtils.isEmpty(discountType)) {
                    discountType = "0";
                }
                item.put("discountType", discountType);
                item.put("preferentialPolicy", DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
                item.put("vatException", DynamicObjectUtil.fieldToString(map.get("vat_exception")));
                item.put("versionNo", DynamicObjectUtil.fieldToString(map.get("version_no")));
                item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
                items.add(item);
            }
        }
        result.put("items", items);
        // purchaseTicket starts at "0" and becomes "1" only for a stored value of "1" or "2". For
        // example, "2" gives "1", while "3" or empty stays "0".
        result.put("purchaseTicket", "0");
        String purchaseTicket = DynamicObjectUtil.fieldToString(fileObject.get("purchase_ticket"));
        if ("1".equals(purchaseTicket)|| "2".equals(purchaseTicket)) {
            result.put("purchaseTicket", "1");
        }
        if("4".equals(getResource())){
        }
        // 提取特殊类型标记信息
        extractSpecialTypeElements(result, fileObject);
    }


    /**
     * 提取特殊类型标记信息中的特定元素
     * @param result     结果集
     * @param fileObject 从数据库中获取的文件数据
     */
    public void extractSpecialTypeElements(JSONObject result, Map<String, Object> fileObject) {
        try {
            // 提取特殊类型标记信息中的特定元素
            String specialTypeMarkInfoTag = DynamicObjectUtil.fieldToString(fileObject.get("special_type_mark_info_tag"));
            if (StringUtils.isNotEmpty(specialTypeMarkInfoTag)) {
                // A value that is not a JSON object throws here, and the catch below handles it.
                JSONObject specialTypeInfo = JSONObject.parseObject(specialTypeMarkInfoTag);
                // 数组的解析
                if (specialTypeInfo.containsKey("travelerList")) {
                    // 乘客列表
                    result.put("travelerList", specialTypeInfo.get("travelerList"));
                    JSONArray travelerList = specialTypeInfo.getJSONArray("travelerList");
                    // An empty array still sets travelerList, but it adds no passenger keys.
                    if(!CollectionUtils.isEmpty(travelerList)){
                        JSONObject firstTraveler = travelerList.getJSONObject(0);
                        if(firstTraveler != null){
                            // 乘客姓名
                            result.put("passengerName", firstTraveler.get("traveler"));
                            // 证件号码
                            result.put("customerIdentityNum", firstTraveler.get("cardNo"));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The failure is logged at info level with the exception as the argument, and the
            // method returns normally.
            logger.info("提取特殊类型标记信息中的特定元素失败{}", e);
        }
    }
}
