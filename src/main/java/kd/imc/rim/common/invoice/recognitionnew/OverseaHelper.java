/*
 * Turns the recognition service's per-document array into flat invoice objects and keeps only
 * invoices and receipts. The public mergeData flattens each element with the private overload and
 * maps the recognizer's invoiceType to invoiceSubType through InputInvoiceTypeEnum. It then
 * overwrites invoiceType with the overseas invoice or receipt code, chosen by docType. Elements of
 * any other docType are dropped, and a null array gives null.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class OverseaHelper {

    /**
     * 数据合并，只保留发票（invoice）和收据（receipt）
     */
    public JSONArray mergeData(JSONArray data) {
        if (data == null) {
            return null;
        }
        JSONArray mergeResult = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            // Each element must be non-null, because the private overload calls getJSONObject on
            // it at once.
            JSONObject overseaInfo = mergeData(data.getJSONObject(i));
            String docType = overseaInfo.getString("docType");
            String invoiceSubType = overseaInfo.getString("invoiceType");
            String overSeaSubTypeCode = "";
            if (StringUtils.isNotEmpty(invoiceSubType)) {
                overSeaSubTypeCode = InputInvoiceTypeEnum.getOverSeaSubTypeCode(invoiceSubType);
            }
            // invoiceSubType is set before the docType filter and becomes an empty string when the
            // recognizer gave no type.
            overseaInfo.put("invoiceSubType", overSeaSubTypeCode);
            if ("invoice".equals(docType)) {
                overseaInfo.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
            } else if ("receipt".equals(docType)) {
                overseaInfo.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
            } else {
                continue;
            }
            mergeResult.add(overseaInfo);
        }
        return mergeResult;
    }

    /**
     * 将header下各分组字段、明细及税额汇总平铺为一个发票对象；header为空时原样返回
     */
    private JSONObject mergeData(JSONObject overseaInfo) {
        JSONObject header = overseaInfo.getJSONObject("header");
        JSONObject invoiceInfo = new JSONObject();
        if (header != null && !header.isEmpty()) {
            // Nested groups are merged by their own keys, so the group names disappear. If two
            // groups share a key, the one iterated later wins. Non-object header values keep their
            // header key.
            for (String key : header.keySet()) {
                Object keyInfo = header.get(key);
                if (keyInfo instanceof JSONObject) {
                    invoiceInfo.putAll(((JSONObject) keyInfo));
                } else {
                    invoiceInfo.put(key, keyInfo);
                }
            }
            JSONObject detail = overseaInfo.getJSONObject("detail");
            if (detail != null && !detail.isEmpty()) {
                JSONArray goodsInfo = detail.getJSONArray("detailOfGoodsOrServices");
                invoiceInfo.put("items", goodsInfo);
                JSONArray taxSummaryInfo = detail.getJSONArray("detailOfTaxSummary");
                if (taxSummaryInfo != null && taxSummaryInfo.size() > 0) {
                    // At most five tax summary rows are kept: with seven rows, only the first five
                    // become taxType1..taxType5 and the rest are lost. All amounts are stored as
                    // strings.
                    int index = Math.min(taxSummaryInfo.size(), 5);
                    for (int i = 0; i < index; i++) {
                        invoiceInfo.put("taxType" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxCategory"));
                        invoiceInfo.put("taxRate" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("taxRate"));
                        invoiceInfo.put("invoiceAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("netTaxableAmount"));
                        invoiceInfo.put("taxAmount" + (i + 1), taxSummaryInfo.getJSONObject(i).getString("tax"));
                    }
                }
                JSONArray originalInvoiceReferences = detail.getJSONArray("originalInvoiceReferences");
                if (originalInvoiceReferences != null && originalInvoiceReferences.size() > 0) {
                    invoiceInfo.put("originalInvoiceReferences", originalInvoiceReferences);
                }
            }
            JSONArray regionArr = overseaInfo.getJSONArray("regionArr");
            if (regionArr != null && !regionArr.isEmpty()) {
                // region is stored as JSON text rather than as an array.
                invoiceInfo.put("region", regionArr.toString());
            }
            if (!ObjectUtils.isEmpty(overseaInfo.get("orientation"))) {
                invoiceInfo.put("orientation", overseaInfo.get("orientation"));
            }
            JSONArray page = invoiceInfo.getJSONArray("page");
            if (page != null && page.size() > 0) {
                // page comes from the flattened header. Only its first element is kept, replacing
                // the array.
                invoiceInfo.put("page", page.get(0));
            }
            return invoiceInfo;
        }
        // Without a header the element comes back unchanged, so its detail, region and page stay
        // nested. docType and invoiceType are then read from its top level.
        return overseaInfo;
    }
}
