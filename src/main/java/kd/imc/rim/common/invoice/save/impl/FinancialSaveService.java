/*
 * Saves a financial invoice by copying its JSON payload onto its entity. getInvoiceDynamicObject
 * finds the tenant's record by invoice code and number, or creates a new one with tenant and
 * serial number set. When a matching record exists and the incoming payer code is masked, it also
 * writes the stored payer code back into the JSON. setInvoiceFieldValue copies the header fields
 * on top of the parent mapping and then calls setInvoiceItemsValue, which rebuilds the item lines
 * and a single flat collection of auxiliary items. setMainFieldValue adds only the code, number
 * and date to the parent main fields.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class FinancialSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // The parent mapping runs first, so every field set below overrides a value the parent may
        // have set under the same key.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_name", invoiceJson.getString("invoiceName"));
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("invoice_time", invoiceJson.getDate("invoiceTime"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("invoicing_party_code", invoiceJson.getString("invoicingPartyCode"));
        dynamicObject.set("invoicing_party_name", invoiceJson.getString("invoicingPartyName"));
        dynamicObject.set("payer_party_type", invoiceJson.getString("payerPartyType"));
        dynamicObject.set("biz_code", invoiceJson.getString("bizCode"));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
        dynamicObject.set("payer_party_code", invoiceJson.getString("payerPartyCode"));
        dynamicObject.set("payer_party_name", invoiceJson.getString("payerPartyName"));
        dynamicObject.set("pay_mode", invoiceJson.getString("payMode"));
        // checker is passed through the inherited subString with a length of 20 before it is
        // stored.
        dynamicObject.set("checker", subString(invoiceJson.getString("checker"), 20));
        dynamicObject.set("handling_person", invoiceJson.getString("handlingPerson"));
        dynamicObject.set("related_invoice_code", invoiceJson.getString("relatedInvoiceCode"));
        dynamicObject.set("related_invoice_no", invoiceJson.getString("relatedInvoiceNo"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
        // The item lines are rebuilt last, after all header fields are copied.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        // A missing items array leaves both the item lines and the auxiliary items untouched; any
        // array, even an empty one, clears both.
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            collection.clear();
            // The auxiliary items of all lines are kept together on the invoice object and are
            // rebuilt once per save.
            DynamicObjectCollection collection1 = (DynamicObjectCollection) dynamicObject.get("auxiliaryItems");
            collection1.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                itemObject.set("item_code",
                        itemJson.getString("itemCode"));
                itemObject.set("item_name",
                        itemJson.getString("itemName"));
                // The quantity, standard and amount are converted with transDecimal from their
                // string form.
                itemObject.set("item_quantity", BigDecimalUtil.transDecimal(itemJson.getString("itemQuantity")));
                itemObject.set("item_unit",
                        itemJson.getString("itemUnit"));
                itemObject.set("item_std", BigDecimalUtil.transDecimal(itemJson.getString("itemStd")));
                itemObject.set("item_amount",
                        BigDecimalUtil.transDecimal(itemJson.getString("itemAmount")));
                itemObject.set("item_remark",
                        itemJson.getString("itemRemark"));
                JSONArray auxiliaryItems = itemJson.getJSONArray("auxiliaryItems");
                // Every line's auxiliary entries are appended to the one shared collection with no
                // index back to their line: two lines with 2 and 3 entries give 5 rows.
                if (auxiliaryItems != null && auxiliaryItems.size() > 0) {
                    for (int j = 0; j < auxiliaryItems.size(); j++) {
                        JSONObject itemJson1 = auxiliaryItems.getJSONObject(j);
                        DynamicObject itemObject1 = collection1.addNew();
                        itemObject1.set("aux_item_related_code",
                                itemJson1.getString("auxItemRelatedCode"));
                        itemObject1.set("aux_item_related_name",
                                itemJson1.getString("auxItemRelatedName"));
                        itemObject1.set("aux_item_code",
                                itemJson1.getString("auxItemCode"));
                        itemObject1.set("aux_item_name",
                                itemJson1.getString("auxItemName"));
                        itemObject1.set("aux_item_quantity", BigDecimalUtil.transDecimal(itemJson1.getString("auxItemQuantity")));
                        itemObject1.set("aux_item_unit",
                                itemJson1.getString("auxItemUnit"));
                        // Unlike item_std, the auxiliary standard is stored as the raw string
                        // without conversion.
                        itemObject1.set("aux_item_std",
                                itemJson1.getString("auxItemStd"));
                        itemObject1.set("aux_item_amount",
                                BigDecimalUtil.transDecimal(itemJson1.getString("auxItemAmount")));
                        itemObject1.set("aux_item_remark",
                                itemJson1.getString("auxItemRemark"));
                    }
                }
            }
        }
    }

    /**
     * Used on the main-field path and sets only the three identifying fields on top of the parent
     * mapping.
     */
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // The entity name comes from the inherited invoiceType, so that field must be set before
        // this runs.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=",
                invoiceJson.getString("invoiceCode"));
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=",
                invoiceJson.getString("invoiceNo"));
        // A record matches only if the tenant number, invoice code and invoice number are all
        // equal.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id",
                new QFilter[] {tenantFilter, invoiceCodeFilter, invoiceNoFilter});
        DynamicObject invoiceDynamicObject = null;
        // Only a new record gets the tenant number and a serial number; an existing record is
        // loaded in full by its id and keeps both values.
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            // 脱敏数据不做覆盖
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
            String payerPartyCode = invoiceJson.getString("payerPartyCode");
            // A masked payer code in the payload is replaced in the JSON itself by the stored
            // payer_party_code, so any later mapping of this JSON writes the stored code back
            // instead of the masked one.
            if (VerifyUtil.isDesensitized(payerPartyCode)) {
                invoiceJson.put("payerPartyCode",
                        invoiceDynamicObject.getString("payer_party_code"));
            }
        }
        return invoiceDynamicObject;
    }
}
