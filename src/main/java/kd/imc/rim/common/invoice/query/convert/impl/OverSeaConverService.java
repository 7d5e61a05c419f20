/*
 * Converts one overseas recognition record, given as a map with snake_case keys, into the
 * camelCase JSON result, adding to the fields the superclass writes. setMainField adds the two tax
 * numbers and the check status. setDetailField first works out the currency format and the
 * overseas type code, then writes the header, totals, related-invoice and line-item fields.
 * Receipt-only and invoice-only fields are added according to that code. Every money field, in the
 * header and on the lines, uses the same currency-derived format pattern, so all amounts have the
 * same precision.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class OverSeaConverService extends InvoiceConvertService {

   @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The superclass writes its keys first, so for any key set both there and here, the value
        // from this method wins.
        super.setMainField(result, fileObject);
        // The buyer and seller tax numbers and the check status all pass through fieldToString, so
        // they are stored as text whatever type the record holds.
        result.put("buyerTaxNo",DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
       result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
       result.put("checkStatus",DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // The precision is looked up from the currency id and turned into one format pattern. That
        // pattern is reused for every money field and line price below. Rates and quantities have
        // their own fixed patterns, and text fields have none.
        Long currencyId = BigDecimalUtil.transDecimal(fileObject.get("currencyid")).longValue();
        int precision = CurrencyUtils.getAmtPrecision(currencyId);
        String format = CurrencyUtils.getFormatByPrecision(precision);
        // Maps the invoiceType string already in result to a numeric code. The branches below
        // compare this code with OVERSEA_RECEIPT and OVERSEA_INVOICE. A record that matches
        // neither gets only the shared fields.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(result.getString("invoiceType"));
        //基础信息字段
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount"),format));
        result.put("currencyName", DynamicObjectUtil.fieldToString(fileObject.get("currency_name")));
        // Seller city, state, telephone and title are written only for receipts. For any other
        // type these keys are absent, not empty.
        if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            result.put("salerCity", DynamicObjectUtil.fieldToString(fileObject.get("saler_city")));
            result.put("salerState", DynamicObjectUtil.fieldToString(fileObject.get("saler_state")));
            result.put("salerTelephone", DynamicObjectUtil.fieldToString(fileObject.get("saler_telephone")));
            result.put("invoiceTitle", DynamicObjectUtil.fieldToString(fileObject.get("invoice_title")));
        }
        result.put("dueDate", DynamicObjectUtil.fieldToString(fileObject.get("due_date")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("orderNo", DynamicObjectUtil.fieldToString(fileObject.get("order_no")));
        result.put("purchaseOrderNumber", DynamicObjectUtil.fieldToString(fileObject.get("purchase_order_number")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // currencyId is written as the raw number. currencyNumber is added only when the id is
        // positive and the bd_currency record is found in cache. A zero id or a missing record
        // leaves that key out.
        result.put("currencyId", currencyId);
        if (currencyId > 0) {
            DynamicObject bdCurrency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            if (bdCurrency != null) {
                result.put("currencyNumber", bdCurrency.getString("number"));
            }
        }
        //OVERSEA_INVOICE
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            // These header fields are for invoices only. taxCurrency comes from tax_currency_code,
            // which is separate from the document currency used for formatting.
            result.put("sellerRegisterNumber", DynamicObjectUtil.fieldToString(fileObject.get("seller_register_number")));
            result.put("headerSalesOrderNumber", DynamicObjectUtil.fieldToString(fileObject.get("header_sales_order_number")));
            result.put("taxCurrency", DynamicObjectUtil.fieldToString(fileObject.get("tax_currency_code")));
            result.put("invoiceSubType", DynamicObjectUtil.fieldToString(fileObject.get("invoice_sub_type")));
            result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        }
        //信息栏字段
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("paymentType", DynamicObjectUtil.fieldToString(fileObject.get("payment_type")));
        result.put("country", DynamicObjectUtil.fieldToString(fileObject.get("country")));
        result.put("billFromCountryCode", DynamicObjectUtil.fieldToString(fileObject.get("bill_from_country_code")));
        result.put("salerAddress", DynamicObjectUtil.fieldToString(fileObject.get("saler_address")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("deliveryDate", DynamicObjectUtil.fieldToString(fileObject.get("delivery_date")));
        result.put("deliverNoteNumber", DynamicObjectUtil.fieldToString(fileObject.get("deliver_note_number")));

        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        //总计字段
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount"),format));
        result.put("taxType1", DynamicObjectUtil.fieldToString(fileObject.get("tax_type1")));
        result.put("taxRate1", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate1")));
        result.put("taxAmount1", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount1"),format));
        result.put("invoiceAmount1", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount1"),format));
        result.put("taxType2", DynamicObjectUtil.fieldToString(fileObject.get("tax_type2")));
        result.put("taxRate2", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate2")));
        result.put("taxAmount2", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount2"),format));
        result.put("invoiceAmount2", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount2"),format));
        result.put("taxType3", DynamicObjectUtil.fieldToString(fileObject.get("tax_type3")));
        result.put("taxRate3", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate3")));
        result.put("taxAmount3", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount3"),format));
        result.put("invoiceAmount3", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount3"),format));
        result.put("taxType4", DynamicObjectUtil.fieldToString(fileObject.get("tax_type4")));
        result.put("taxRate4", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate4")));
        result.put("taxAmount4", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount4"),format));
        result.put("invoiceAmount4", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount4"),format));
        result.put("taxType5", DynamicObjectUtil.fieldToString(fileObject.get("tax_type5")));
        result.put("taxRate5", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate5")));
        result.put("taxAmount5", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount5"),format));
        result.put("invoiceAmount5", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount5"),format));
        result.put("kdUbl", DynamicObjectUtil.fieldToString(fileObject.get("kdubl_url")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        //关联原发票信息OVERSEA_INVOICE
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            // For invoices, billingReference is always written. It is an empty array when
            // related_invoice_entity is null or empty, so callers can iterate it without a null
            // check. Each related entry maps its code, number and date to billingRefSerial,
            // billingRefId and billingRefIssueDate.
            List<Map<String, Object>> relatedList = (List<Map<String, Object>>) fileObject.get("related_invoice_entity");
            JSONArray billingReference = new JSONArray();
            if (!CollectionUtils.isEmpty(relatedList)) {
                for (Map<String, Object> relatedMap : relatedList) {
                    JSONObject refObj = new JSONObject();
                    refObj.put("billingRefSerial", DynamicObjectUtil.fieldToString(relatedMap.get("related_invoice_code")));
                    refObj.put("billingRefId", DynamicObjectUtil.fieldToString(relatedMap.get("related_invoice_number")));
                    refObj.put("billingRefIssueDate", DynamicObjectUtil.fieldToString(relatedMap.get("related_invoice_date")));
                    billingReference.add(refObj);
                }
            }
            result.put("billingReference", billingReference);
        }
        //明细项
        List<Map<String, String>> items = new ArrayList<>(8);
        // items is always put, as an empty list when the record has no items. Every line carries
        // line, the amounts, name, quantity, rate and unit. Goods code, spec and the three order
        // numbers are added only for OVERSEA_INVOICE. The line-level purchaseOrderNumber comes
        // from po_number, not from the header's purchase_order_number.
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<>(16);
                item.put("line", DynamicObjectUtil.fieldToString(map.get("line")));
                if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
                    item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                    item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                    item.put("salesOrderNumber", DynamicObjectUtil.fieldToString(map.get("sales_order_number")));
                    item.put("purchaseOrderNumber", DynamicObjectUtil.fieldToString(map.get("po_number")));
                    item.put("deliveryOrderNumber", DynamicObjectUtil.fieldToString(map.get("delivery_order_number")));
                }
                item.put("netPrice", DynamicObjectUtil.fieldToString(map.get("net_price"),format));
                item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"),format));
                // As decimal patterns, the quantity keeps at most ten fraction digits and the rate
                // at most three, with trailing zeros dropped. For example, a rate of 0.130 reads
                // 0.13.
                item.put("num", DynamicObjectUtil.fieldToString(map.get("num"),"#0.##########"));
                item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"),"#0.###"));
                item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount"),format));
                item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount"),format));
                items.add(item);
            }
        }
        result.put("items", items);
    }
    
}
