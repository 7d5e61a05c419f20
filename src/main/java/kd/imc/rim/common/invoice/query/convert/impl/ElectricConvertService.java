/*
 * Converts an electronic invoice record map into invoice query fields. The invoice type given to
 * the constructor selects which authentication or deduction fields setMainField adds, and whether
 * item rows and detail fields carry toll values. setMainField also flattens the items and
 * travelerlist sub-lists into string maps and copies the first traveler into passenger fields.
 * setDetailField adds seller, buyer and amount fields and derives a sign flag from the total. Both
 * overrides call the inherited conversion first and then write onto the same JSONObject.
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
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class ElectricConvertService extends InvoiceConvertService {
	
	

	/**
	 * The type stored here is compared with InputInvoiceTypeEnum codes in both overrides; a type
	 * matching none of the codes gets none of the type-specific fields.
	 */
	public ElectricConvertService(Long invoiceType) {
    	this.invoiceType = invoiceType;
	}
	
	/**
     * 电子发票其它字段特殊处理
     * @param result
     * @param fileObject
     */
	@Override
	public void setMainField(JSONObject result , Map<String , Object> fileObject){
		// The inherited main fields are written first; keys put below replace any the parent set.
		super.setMainField(result, fileObject);
		
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
		// Electronic special and toll electronic invoices share one branch that adds
		// authentication state, purpose, tax period and selection time.
		if(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
            result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
            result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
            result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period") , "yyyy-MM"));
            result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
		}else if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction"))); //抵扣类型
			result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period") , "yyyy-MM")); //入账所属期
            
			// If an agricultural handling status is present, or the authentication flag counts as
			// selected under DeductionConstant.isSelectStatus, the inherited setDeductionData runs
			// and transportDeduction is removed again. The removal must come after both the put
			// and that call.
			if(StringUtils.isNotEmpty(DynamicObjectUtil.fieldToString(fileObject.get("agric_handle_status")))
                    || DeductionConstant.isSelectStatus(DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")))) {
				setDeductionData(result, fileObject);
				result.remove("transportDeduction"); //已有抵扣处理数据时不返回抵扣类型
				
			}

		}
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        // An empty deduction flag defaults to "0" for every invoice type.
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        if(StringUtils.isEmpty(deduction_flag)){
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        // The remark is read back after it was put. If it contains either of the two phrases
        // checked, proxyMark is forced to "1" whatever proxy_mark held, so this step must stay
        // after the proxyMark put.
        String remark = result.getString("remark");
        if(StringUtils.isNotEmpty(remark) && (remark.contains("代开发票税务机构名称")||remark.contains("代开发票税务机构代码"))){
        	result.put("proxyMark", "1");
        }
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
        result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        // 发票来源枚举值转换后返显
        String invoiceSource = DeductionUtils.convertInvoiceSource(DynamicObjectUtil.fieldToString(fileObject.get("invoice_source")));
        result.put("invoiceSource", invoiceSource);
        // 发票风险等级枚举值转换后返显
        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level")));
        result.put("invoiceRiskLevel", invoiceRiskLevel);
        
        // deductionPurpose is read back from result; this method writes it only in the special and
        // toll branch. notDeductibleType is added only when that purpose equals "2".
        if("2".equals(result.getString("deductionPurpose"))) {
            result.put("notDeductibleType", DynamicObjectUtil.fieldToString(fileObject.get("not_deductible_type")));
        }
        
        // Each item map becomes a map of strings. A missing or empty items list still yields an
        // empty items key.
        List<Map<String, String>> items = new ArrayList<>(8);
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if (!CollectionUtils.isEmpty(list)){
	        for (Map<String, Object> map : list) {
	            Map<String, String> item = new HashMap<>(16);
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"),"#0.################"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"),"#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
                item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
                
                item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                // An empty discount type on a row defaults to "0".
                String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
                if(StringUtils.isEmpty(discountType)){
                	discountType = "0";
                }
                item.put("discountType", discountType);
                item.put("preferentialPolicy", DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
                item.put("vatException", DynamicObjectUtil.fieldToString(map.get("vat_exception")));
                item.put("versionNo", DynamicObjectUtil.fieldToString(map.get("version_no")));
                item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));

                // Only toll electronic invoices add travel start and end dates and the vehicle
                // plate to each row.
                if(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
                    item.put("startDate", DynamicObjectUtil.fieldToString(map.get("start_date")));
                    item.put("endDate", DynamicObjectUtil.fieldToString(map.get("end_date")));
                    item.put("vehPlate", DynamicObjectUtil.fieldToString(map.get("veh_plate")));
                }
                
                items.add(item);
	        }
        }
        result.put("items", items);
        
        // Traveler rows are converted the same way from travelerlist; if that list is missing or
        // empty, travelerList is empty.
        List<Map<String, String>> travelers = new ArrayList<>(8);
        List<Map<String, Object>> travelerlist = (List<Map<String, Object>>) fileObject.get("travelerlist");
        if (!CollectionUtils.isEmpty(travelerlist)){
	        for (Map<String, Object> map : travelerlist) {
		    	Map<String, String> traveler = new HashMap<>(8);
		    	traveler.put("traveler", DynamicObjectUtil.fieldToString(map.get("traveler")));
		    	traveler.put("travelerCardType", DynamicObjectUtil.fieldToString(map.get("travelercardtype")));
		    	traveler.put("cardNo", DynamicObjectUtil.fieldToString(map.get("cardno")));
		    	traveler.put("travelDate", DynamicObjectUtil.fieldToString(map.get("traveldate")));
		    	traveler.put("startPlace", DynamicObjectUtil.fieldToString(map.get("startplace")));
		    	traveler.put("endPlace", DynamicObjectUtil.fieldToString(map.get("endplace")));
		    	traveler.put("transportType", DynamicObjectUtil.fieldToString(map.get("transporttype")));
		    	traveler.put("seatClass", DynamicObjectUtil.fieldToString(map.get("seatclass")));
		    	travelers.add(traveler);
	        }
        }
        // 乘机人姓名、证件号取travelerList当中的第一人
        if(!CollectionUtils.isEmpty(travelers)) {
        	// Only the first converted row feeds passengerName and customerIdentityNum; any later
        	// travelers appear only in travelerList.
        	Map<String, String> traveler = travelers.get(0);
        	if(traveler != null) {
        		result.put("passengerName", traveler.get("traveler"));
                result.put("customerIdentityNum", traveler.get("cardNo"));
        	}
        }
        result.put("travelerList", travelers);
	}
	
	/**
     * 电子发票其它字段特殊处理
     * @param result 返回结果集合
     */
	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // The inherited detail fields come first, and keys put below replace the parent's.
        super.setDetailField(result, fileObject);

        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        result.put("salerType", DynamicObjectUtil.fieldToString(fileObject.get("saler_type")));
        
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
        result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));
        
        // amount is read from invoice_amount, the same column as invoiceAmount, and taxAmount from
        // total_tax_amount.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // 反冲标记(1:金额为负数,0:金额为正数，默认为“0”)
        String total_amount = DynamicObjectUtil.fieldToString(fileObject.get("total_amount"));  
        // Toll electronic invoices also expose the machine number and toll mark.
        if(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
            result.put("tollMark", DynamicObjectUtil.fieldToString(fileObject.get("tollmark")));
        }
        // type is "1" only for a non-empty, numerically negative total: "-50.00" gives "1", while
        // "0", "50.00" or an empty string give "0". A non-empty value that is not a number makes
        // the BigDecimal constructor throw NumberFormatException.
        if (StringUtils.isNotEmpty(total_amount) && new BigDecimal(total_amount).compareTo(BigDecimal.ZERO) < 0) {
            result.put("type", "1");
        } else {
            result.put("type", "0");
        }
	}
}
