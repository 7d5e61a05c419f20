/*
 * Converts a tax-payment-proof recognition record into the JSON result. The main pass adds the
 * invoice number. The detail pass adds the tax authority, proof number, totals, buyer data and the
 * payment lines. When getResource() returns "4", it also derives checkStatus, amount, taxAmount
 * and trip from values already in result.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 完税证明识别结果转换
 *
 */
public class TaxProofConvertService extends InvoiceConvertService{

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceDate",DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("taxAuthorityName", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_name")));
        result.put("taxPaidProofNo", DynamicObjectUtil.fieldToString(fileObject.get("tax_paid_proof_no")));
        // totalAmount is copied without a format pattern. The resource "4" branch later reads it
        // back as a number.
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        // Payment lines are written only when the invoiceType string equals the TAX_PROOF aws
        // type. For that type, taxPaidProofItems is always present, possibly empty; otherwise the
        // key is absent. actualPaidAmount keeps up to sixteen fraction digits.
        String awsInvoiceType = result.getString("invoiceType");
        if (InputInvoiceTypeEnum.TAX_PROOF.getAwsType().equals(awsInvoiceType)) {
            List<Map<String, String>> items = new ArrayList<Map<String, String>>(8);
            List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
            if (!CollectionUtils.isEmpty(list)) {
                for (Map<String, Object> map : list) {
                    Map<String, String> item = new HashMap<>(16);
                    item.put("originalNumber", DynamicObjectUtil.fieldToString(map.get("original_number")));
                    item.put("actualPaidAmount", DynamicObjectUtil.fieldToString(map.get("actual_paid_amount"),"#0.################"));
                    item.put("taxType", DynamicObjectUtil.fieldToString(map.get("tax_type")));
                    item.put("name", DynamicObjectUtil.fieldToString(map.get("name")));
                    item.put("taxPeriod", DynamicObjectUtil.fieldToString(map.get("tax_period")));
                    item.put("entryDate", DynamicObjectUtil.fieldToString(map.get("entry_date")));
                    items.add(item);
                }
            }
            result.put("taxPaidProofItems", items);
        }

        if ("4".equals(getResource())) {
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            // totalTaxAmount is read from result, not from the record, so only a value placed
            // there before this runs counts. When it is present, amount is totalAmount minus the
            // tax, rounded half-up to two places: 106.005 - 6 gives 100.005, which becomes 100.01.
            // When it is absent, amount is totalAmount unchanged and taxAmount is "0".
            String taxAmount = "0";
            if (StringUtils.isNotEmpty(result.getString("totalTaxAmount"))) {
                result.put("taxAmount", result.getString("totalTaxAmount"));
                if (StringUtils.isNotEmpty(result.getString("totalAmount"))) {
                    result.put("amount", result.getBigDecimal("totalAmount")
                        .subtract(result.getBigDecimal("totalTaxAmount")).setScale(2, RoundingMode.HALF_UP).toString());
                }
            } else {
                result.put("amount", result.getString("totalAmount"));
                result.put("taxAmount", taxAmount);
            }
            // trip gets a localized placeholder text from the imc-rim-common resource bundle.
            result.put("trip", ResManager.loadKDString("无", "TaxProofConvertService_0", "imc-rim-common"));
        }
    }

}
