/*
 * Maps a toll-invoice JSON payload onto an invoice DynamicObject and its "items" entry rows, on
 * top of the base save service. setInvoiceFieldValue first runs the base mapping and tax-recorded
 * status, then copies the header fields and derives the type flag from the stored total amount. It
 * then rebuilds the item rows through setInvoiceItemsValue and finally defaults a blank tax
 * recorded status. setMainFieldValue is a lighter path that adds only the main goods name, taken
 * from the first item, and the remark to the base behaviour. Both paths write into the caller's
 * object in place.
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

/**
 * @description 通行费 保存逻辑
 */
public class TollSaveService extends InvoiceSaveService {

    /**
     * The super calls run first, so any field that the base mapping also sets is overwritten by
     * the values below. The type is recomputed from the amount, and the item rows are rebuilt
     * before the tax status default is applied.
     */
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);
        dynamicObject.set("buyer_account", invoiceJson.getString("buyerAccount"));
        dynamicObject.set("buyer_address_phone", invoiceJson.getString("buyerAddressPhone"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        String drawer = invoiceJson.getString("drawer");
        // Drawer is written only when present, so a missing or empty drawer in the payload leaves
        // the value already stored on the object.
        if (StringUtils.isNotEmpty(drawer)) {
            dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        }
        dynamicObject.set("invalid_date", getObject(invoiceJson, "invalidDate", Date.class));
        // invoiceAmount is preferred, and the generic amount key is used when invoiceAmount is
        // absent or an empty string.
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
            dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
        } else {
            dynamicObject.set("invoice_amount", getObject(invoiceJson, "amount", BigDecimal.class));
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
        dynamicObject.set("saler_account", invoiceJson.getString("salerAccount"));
        dynamicObject.set("saler_address_phone", invoiceJson.getString("salerAddressPhone"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));
        dynamicObject.set("type", invoiceJson.getString("type"));
        // The type copied from JSON just above is always replaced here. It is read back from the
        // stored total_amount. Example: 0 or 35.00 gives "0", while -35.00 or a missing amount
        // gives "1".
        BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
        if (null != totalAmount && totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            dynamicObject.set("type", "0");
        } else {
            dynamicObject.set("type", "1");
        }
        // Item rebuilding runs after the header fields because it may also set main_goods_name
        // from the first kept item.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
        // 税务状态如果未设置给默认值
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            // Runs after super.setTaxRecordedStatus, so the default "01" applies only when neither
            // the base logic nor the payload supplied a status.
            dynamicObject.set("tax_recorded_status", "01");
        }
    }

    /**
     * When the payload has no "items" key, the existing rows are left untouched. When the key is
     * present, even as an empty array, every existing row is removed and rebuilt from the JSON.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        if (null != items) {
            // 获取服务编码
            DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("items");
            // The name-to-code map is built from the rows before they are cleared, so setGoodsCode
            // can reuse goods codes from the previous rows for matching items.
            Map<String, String> nameToCodeMap = getGoodsCodeMap(collection);
            // 清空实体集合重新插入
            collection.clear();

            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                // 被忽略的明细不进入明细，只有一条明细时仍保留
                boolean ignoreFlag = ignoreGoodsName(itemJson.getString("goodsName"),
                        getObject(itemJson, "num", BigDecimal.class), itemJson.getString("unit"),
                        getObject(itemJson, "unitPrice", BigDecimal.class));
                // A single-item invoice always keeps its row even if ignoreGoodsName flags it.
                // Example: three items where index 1 is ignored produce two rows, from indexes 0
                // and 2.
                if (!ignoreFlag || items.size() <= 1) {
                    // main_goods_name is taken only from JSON index 0. If that item is ignored in
                    // a multi-item array, this path does not set it.
                    if (i == 0) {
                        dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
                    }
                    DynamicObject itemObject = collection.addNew();
                    itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));
                    itemObject.set("discount_type", itemJson.getString("discountType"));
                    setGoodsCode(itemObject, nameToCodeMap, itemJson);
                    itemObject.set("goods_name", itemJson.getString("goodsName"));
                    // seq stores the JSON index, not the row position. With skipped items the
                    // sequence can have gaps, as in 0 and 2 for the example above.
                    itemObject.set("seq", i);
                    itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));
                    itemObject.set("preferential_policy", itemJson.getString("preferentialPolicy"));
                    itemObject.set("spec_model", itemJson.getString("specModel"));
                    itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));
                    itemObject.set("tax_rate", getObject(itemJson, "taxRate", BigDecimal.class));
                    itemObject.set("unit", itemJson.getString("unit"));
                    itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));
                    itemObject.set("zerotaxrate_flag", itemJson.getString("zeroTaxRateFlag"));
                    // 通行费的细分专属数据
                    itemObject.set("veh_plate", itemJson.getString("vehPlate"));
                    itemObject.set("start_date", getObject(itemJson, "startDate", Date.class));
                    itemObject.set("end_date", getObject(itemJson, "endDate", Date.class));
                    itemObject.set("version_no", itemJson.getString("versionNo"));
                }
            }
        }
    }

    /**
     * Unlike the items path, the main goods name here comes from the first JSON item regardless of
     * the ignore rule. An empty or missing array leaves the name unchanged.
     */
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {

        super.setMainFieldValue(invoiceJson, dynamicObject);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);
        JSONArray items = invoiceJson.getJSONArray("items");
        if (!CollectionUtils.isEmpty(items)) {
            JSONObject itemJson = items.getJSONObject(0);
            dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
        }
        dynamicObject.set("remark", invoiceJson.getString("remark"));
    }
}
