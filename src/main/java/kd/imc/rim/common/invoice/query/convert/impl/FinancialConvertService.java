/*
 * Converts a record map for this invoice kind into invoice query fields. setMainField adds check
 * status and seller and buyer names and tax numbers on top of the inherited main fields.
 * setDetailField adds identification, amount, payer and handling fields. Each override calls the
 * inherited version first and then writes its own keys onto the same JSONObject, so keys repeated
 * here replace the parent's values.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class FinancialConvertService extends InvoiceConvertService {
	
	/**
     * 其它字段特殊处理
     * @param result
     * @param fileObject
     */
	@Override
	public void setMainField(JSONObject result , Map<String , Object> fileObject){
		super.setMainField(result, fileObject);
		
        // Seller and buyer identity are put in the main fields here, next to the check status.
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
		
	}
	
	/**
     * 其它字段特殊处理
     * @param result 返回结果集合
     */
	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Detail keys are written after the inherited ones, so any duplicate takes the value put
        // below.
        super.setDetailField(result, fileObject);

        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceName", DynamicObjectUtil.fieldToString(fileObject.get("invoice_name")));
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("invoiceTime", DynamicObjectUtil.fieldToString(fileObject.get("invoice_time")));

        // totalAmount and amount both come from total_amount, so they always hold the same text.
        // The taxAmount put that follows stores the number 0 rather than a string, unlike the
        // other fields.
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // 税额默认为0
        result.put("taxAmount", 0);
        // 开票方代码
        result.put("invoicingPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_code")));
        // 开票单位名称
        result.put("invoicingPartyName", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_name")));
        // 业务流水号
        result.put("bizCode", DynamicObjectUtil.fieldToString(fileObject.get("biz_code")));
        // 备注
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        // 缴费人识别号
        result.put("payerPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_code")));
        // 缴费人证件类型
        result.put("payerPartyType", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_type")));
        // 支付方式
        result.put("payMode", DynamicObjectUtil.fieldToString(fileObject.get("pay_mode")));
        // 缴费人名称
        result.put("payerPartyName", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_name")));
        // 复核人
        result.put("checker", DynamicObjectUtil.fieldToString(fileObject.get("checker")));
        // 经办人
        result.put("handlingPerson", DynamicObjectUtil.fieldToString(fileObject.get("handling_person")));
        // 关联发票代码
        result.put("relatedInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("related_invoice_code")));
        // 关联发票号码
        result.put("relatedInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("related_invoice_no")));
        // 收款人
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));

	}
}
