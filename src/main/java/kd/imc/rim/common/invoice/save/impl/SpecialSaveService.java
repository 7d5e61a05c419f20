/*
 * Copies a VAT-style invoice's JSON onto a DynamicObject: buyer and seller data, code and number,
 * amounts, a type derived from the sign of the total, and a tax-recorded status that defaults to
 * "01". Item rows are rebuilt from the JSON. Goods codes and line match statuses are carried over
 * from the previous rows through maps that base-class helpers build before the rows are cleared.
 * setMainFieldValue writes a header subset plus the first item's goods name and the remark.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

public class SpecialSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        // The special-type mark and tax-recorded status are set by base helpers before the plain
        // copies below. The status is defaulted at the end if it is still blank.
        super.setSpecialTypeMark(dynamicObject, invoiceJson);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);
        dynamicObject.set("buyer_account", invoiceJson.getString("buyerAccount"));
        dynamicObject.set("buyer_address_phone", invoiceJson.getString("buyerAddressPhone"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        String drawer = invoiceJson.getString("drawer");//开票人
        // The drawer is only overwritten when the JSON supplies a non-empty one, so a stored
        // drawer survives an empty value.
        if (StringUtils.isNotEmpty(drawer)) {
            dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        }


        dynamicObject.set("invalid_date", getObject(invoiceJson, "invalidDate", Date.class));
        // invoiceAmount is preferred, and invoiceMoney is the fallback when it is empty.
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
            dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
        } else {
            dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceMoney", BigDecimal.class));
        }
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);

        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        dynamicObject.set("machine_no", invoiceJson.getString("machineNo"));
        dynamicObject.set("original_invoice_code", invoiceJson.getString("originalInvoiceCode"));
        dynamicObject.set("original_invoice_no", invoiceJson.getString("originalInvoiceNo"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
        dynamicObject.set("proxy_mark", invoiceJson.getString("proxyMark"));
        dynamicObject.set("proxy_saler_name", invoiceJson.getString("proxySalerName"));
        dynamicObject.set("proxy_saler_tax_no", invoiceJson.getString("proxySalerTaxNo"));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
        dynamicObject.set("reviewer", invoiceJson.getString("reviewer"));
        setSalerType(dynamicObject, invoiceJson);
        dynamicObject.set("saler_account", invoiceJson.getString("salerAccount"));
        dynamicObject.set("saler_address_phone", invoiceJson.getString("salerAddressPhone"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
        // totalTaxAmount is preferred, and taxAmount is the fallback when it is empty.
        if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        } else {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("taxAmount"));
        }
        dynamicObject.set("type", invoiceJson.getString("type"));
        // The type copied from the JSON is always replaced by the sign of total_amount. A total of
        // 0 or 100 gives "0", while -100 or a null total gives "1".
        BigDecimal total=dynamicObject.getBigDecimal("total_amount");
        if (total!=null&&total.compareTo(BigDecimal.ZERO)>=0){
            dynamicObject.set("type","0");
        }else {
            dynamicObject.set("type","1");
        }

        setInvoiceItemsValue(invoiceJson, dynamicObject);
        // This default applies only when setTaxRecordedStatus left the status blank.
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }

    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        // Line match statuses are keyed by the invoiceType read from this JSON, not by the
        // inherited field.
        Long invoiceType = invoiceJson.getLong("invoiceType");
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            // Both maps read the current rows, so they must be built before collection.clear()
            // discards those rows.
            Map<String, String> nameMap = getGoodsCodeMap(collection);

            // 行匹配状态
            Map<Integer, String> lineMatchStatusMap = getLineMatchStatusMap(collection, invoiceType);

            //清空分录
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);

                // 是否忽略
                boolean ignoreFlag = ignoreGoodsName(itemJson.getString("goodsName")
                        , getObject(itemJson, "num", BigDecimal.class)
                        , itemJson.getString("unit")
                        , getObject(itemJson, "unitPrice", BigDecimal.class));
                // An ignorable line is dropped only when there are several items, so a lone item
                // is always kept.
                if(ignoreFlag && items.size() > 1){
                    continue;
                }

                // main_goods_name comes from item 0 only if that item was not skipped. When item 0
                // is ignored, the field is not set here.
                if (i == 0) {
                    dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
                }
                DynamicObject itemObject = collection.addNew();
                itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));
                // seq keeps the source index, so skipped lines leave gaps: keeping items 0 and 2
                // gives seq 0 and 2.
                itemObject.set("seq", i);
                itemObject.set("discount_type", itemJson.getString("discountType"));
                setGoodsCode(itemObject, nameMap, itemJson);
                itemObject.set("goods_name", itemJson.getString("goodsName"));
                itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));
                itemObject.set("preferential_policy", itemJson.getString("preferentialPolicy"));
                itemObject.set("spec_model", itemJson.getString("specModel"));
                itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));
                itemObject.set("tax_rate", getObject(itemJson, "taxRate", BigDecimal.class));
                itemObject.set("unit", itemJson.getString("unit"));
                itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));
                // The line match status is restored from the map using the source index i, after
                // all other row fields.
                itemObject.set("zerotaxrate_flag", itemJson.getString("zeroTaxRateFlag"));

                itemObject.set("version_no", itemJson.getString("versionNo")); //版本号



                // 行匹配状态
                setLineMatchStatus(itemObject, lineMatchStatusMap, invoiceType, i);

            }
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);
        // 设置第一行货物名称
        JSONArray items = invoiceJson.getJSONArray("items");
        // Unlike the item path, this takes the first item's goods name even if that item would be
        // ignored there.
        if (!CollectionUtils.isEmpty(items)) {
            JSONObject itemJson = items.getJSONObject(0);
            dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
        }
        dynamicObject.set("remark", invoiceJson.getString("remark"));
    }

}
