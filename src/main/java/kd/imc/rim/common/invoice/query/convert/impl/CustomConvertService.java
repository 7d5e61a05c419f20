/*
 * Converts a customs invoice record, given as a map keyed by snake_case column names, into the
 * camelCase fields of an invoice query result. Both overrides run the inherited conversion first
 * and then add or overwrite keys on the same JSONObject, so the base layout is shared and only the
 * customs-specific fields differ. setMainField adds authentication, deduction and tax-period
 * state. setDetailField adds declaration, department, port and tax details, plus a list of goods
 * rows. Values are turned into text with DynamicObjectUtil.fieldToString.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class CustomConvertService extends InvoiceConvertService {

	
	/**
     * 海关票其它字段特殊处理
     * @param result
     * @param fileObject
     */
	@Override
	public void setMainField(JSONObject result , Map<String , Object> fileObject){
		// The inherited conversion runs first, so for any key it writes that is also put below,
		// the value set here wins, because JSONObject.put replaces an existing entry.
		super.setMainField(result, fileObject);
		
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
		result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        // The tax period is the only main field passed a year-month pattern; the other fields use
        // the default conversion.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period") , "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        // An empty deduction flag is reported as "0", so deductionFlag always has a value; any
        // non-empty value passes through unchanged.
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        if(StringUtils.isEmpty(deduction_flag)){
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        
        // This reads back the deductionPurpose put above, so it must stay after that put.
        // notDeductibleType appears only when the purpose is exactly "2"; for any other or empty
        // purpose the key is absent.
        if("2".equals(result.getString("deductionPurpose"))) {
            result.put("notDeductibleType", DynamicObjectUtil.fieldToString(fileObject.get("not_deductible_type")));
        }
        
	}
	
	/**
     * 海关票其它字段特殊处理
     * @param result 返回结果集合
     */
	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Detail fields are added on top of the inherited ones, and any key repeated here replaces
        // what the parent put.
        super.setDetailField(result, fileObject);
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("customDeclarationNo", DynamicObjectUtil.fieldToString(fileObject.get("custom_declaration_no")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("deptName", DynamicObjectUtil.fieldToString(fileObject.get("dept_name")));
        result.put("deptAccount", DynamicObjectUtil.fieldToString(fileObject.get("dept_account")));
        result.put("deptBank", DynamicObjectUtil.fieldToString(fileObject.get("dept_bank")));
        result.put("declareNo", DynamicObjectUtil.fieldToString(fileObject.get("declare_no")));
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // When total_amount converts to zero, totalAmount falls back to the tax total. For
        // example, with total_amount 0 and total_tax_amount 130.00, totalAmount becomes the text
        // of 130.00. Because compareTo ignores scale, 0.00 also counts as zero.
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(fileObject.get("total_amount"))) == 0) {
            result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        }

        result.put("applyDeptNo", DynamicObjectUtil.fieldToString(fileObject.get("apply_dept_no")));
        result.put("contractNo", DynamicObjectUtil.fieldToString(fileObject.get("contract_no")));
        result.put("transToolNo", DynamicObjectUtil.fieldToString(fileObject.get("trans_tool_no")));
        result.put("payLimitDate", DynamicObjectUtil.fieldToString(fileObject.get("pay_limit_date")));
        result.put("dealGoodsNo", DynamicObjectUtil.fieldToString(fileObject.get("deal_goods_no")));
        result.put("getOffice", DynamicObjectUtil.fieldToString(fileObject.get("get_office")));
        result.put("modeTrade", DynamicObjectUtil.fieldToString(fileObject.get("mode_trade")));
        result.put("budgetAccountCode", DynamicObjectUtil.fieldToString(fileObject.get("budget_account_code")));
        result.put("codeCollectionTreasury", DynamicObjectUtil.fieldToString(fileObject.get("code_collection_treasury")));
        result.put("deliveryNo", DynamicObjectUtil.fieldToString(fileObject.get("delivery_no")));
        result.put("deptTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("dept_tax_no")));
        
        result.put("secondDeptName", DynamicObjectUtil.fieldToString(fileObject.get("second_dept_name")));
        result.put("secondDeptTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("second_dept_tax_no")));
        result.put("portCode", DynamicObjectUtil.fieldToString(fileObject.get("port_code")));
        result.put("customsName", DynamicObjectUtil.fieldToString(fileObject.get("customs_name")));
        
        result.put("dataSource", DynamicObjectUtil.fieldToString(fileObject.get("data_source")));
        // The record's remark column is exposed under the key signRemark.
        result.put("signRemark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("subject" , DynamicObjectUtil.fieldToString(fileObject.get("subject")));
        
        // Each source item map becomes a map of strings. A missing or empty items list still
        // yields an empty invCustomItems list, not a missing key.
        List<Map<String, String>> items = new ArrayList<>(8);
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if (!CollectionUtils.isEmpty(list)){
	        for (Map<String, Object> map : list) {
	            Map<String, String> item = new HashMap<>(16);
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                // These are DecimalFormat-style patterns. Price and quantity allow up to sixteen
                // fraction digits and drop trailing zeros, and the tax rate allows up to three, so
                // 0.130 is shown as 0.13.
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"),"#0.################"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"),"#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                item.put("taxnoInfo", DynamicObjectUtil.fieldToString(map.get("taxno_info")));
                item.put("itemSource", DynamicObjectUtil.fieldToString(map.get("item_source")));
                items.add(item);
	        }
        }
        result.put("invCustomItems", items);
	}
}
