/*
 * Copies an overseas receipt's JSON onto a platform DynamicObject and its item entries by
 * overriding the hooks of InvoiceSaveService. setInvoiceFieldValue fills the full header,
 * including five tax slots and a currency resolved either by id or by number/name, and then calls
 * setInvoiceItemsValue to rebuild the item rows. setMainFieldValue writes a smaller header subset.
 * getInvoiceDynamicObject reuses a stored record with the same serial number and otherwise creates
 * a new one stamped with the tenant. getLockKey yields null, and getBillNo builds a "30-" number
 * from the invoice number.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class OverseaReceiptSaveService extends InvoiceSaveService {
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // The base class runs first, so every field set below overwrites whatever the base wrote
        // to the same key.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_title", invoiceJson.getString("invoiceTitle"));
        dynamicObject.set("saler_city", invoiceJson.getString("salerCity"));
        dynamicObject.set("saler_telephone", invoiceJson.getString("salerTelephone"));
        dynamicObject.set("saler_state", invoiceJson.getString("salerState"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));
        dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
        // Free-text fields pass through subStringByLength with a per-field cap: 300 for addresses,
        // 250 for accounts and 500 for country.
        dynamicObject.set("buyer_address", subStringByLength(invoiceJson.getString("buyerAddress"), 300));
        dynamicObject.set("buyer_account", subStringByLength(invoiceJson.getString("buyerAccount"), 250));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("saler_address", subStringByLength(invoiceJson.getString("salerAddress"), 300));
        dynamicObject.set("saler_account", subStringByLength(invoiceJson.getString("salerAccount"), 250));
        dynamicObject.set("country", subStringByLength(invoiceJson.getString("country"), 500));

      //采购订单号
        dynamicObject.set("purchase_order_number", subStringByLength(invoiceJson.getString("purchaseOrderNumber"), 500));
       //发货日期
        dynamicObject.set("delivery_date", invoiceJson.getDate("deliveryDate"));
        //发货号码
         dynamicObject.set("deliver_note_number", invoiceJson.getString("deliverNoteNumber"));
        //开票日期
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        //付款日期
         dynamicObject.set("due_date", invoiceJson.getDate("dueDate"));
       //购买方名称
         dynamicObject.set("buyer_name", subStringByLength(invoiceJson.getString("buyerName"), 150));
        //销售方名称
          dynamicObject.set("saler_name", subStringByLength(invoiceJson.getString("salerName"), 150));
          //备注
          dynamicObject.set("remark", invoiceJson.getString("remark"));
          //收款方税号
          dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
          //付款条件
         dynamicObject.set("payment_type", invoiceJson.getString("paymentType"));
         //税额1
         dynamicObject.set("tax_type1", invoiceJson.getString("taxType1"));
         // Each of the five slots stores its rate and tax amount as strings, while its invoice
         // amount goes through getObject as a BigDecimal.
         dynamicObject.set("tax_rate1", invoiceJson.getString("taxRate1"));
         dynamicObject.set("tax_amount1", invoiceJson.getString("taxAmount1"));
         dynamicObject.set("invoice_amount1", getObject(invoiceJson, "invoiceAmount1", BigDecimal.class));

       //税额2
         dynamicObject.set("tax_type2", invoiceJson.getString("taxType2"));
         dynamicObject.set("tax_rate2", invoiceJson.getString("taxRate2"));
         dynamicObject.set("tax_amount2", invoiceJson.getString("taxAmount2"));
         dynamicObject.set("invoice_amount2", getObject(invoiceJson, "invoiceAmount2", BigDecimal.class));

         //税额3
         dynamicObject.set("tax_type3", invoiceJson.getString("taxType3"));
         dynamicObject.set("tax_rate3", invoiceJson.getString("taxRate3"));
         dynamicObject.set("tax_amount3", invoiceJson.getString("taxAmount3"));
         dynamicObject.set("invoice_amount3", getObject(invoiceJson, "invoiceAmount3", BigDecimal.class));

         //税额4
         dynamicObject.set("tax_type4", invoiceJson.getString("taxType4"));
         dynamicObject.set("tax_rate4", invoiceJson.getString("taxRate4"));
         dynamicObject.set("tax_amount4", invoiceJson.getString("taxAmount4"));
         dynamicObject.set("invoice_amount4", getObject(invoiceJson, "invoiceAmount4", BigDecimal.class));

         //税额5
         dynamicObject.set("tax_type5", invoiceJson.getString("taxType5"));
         dynamicObject.set("tax_rate5", invoiceJson.getString("taxRate5"));
         dynamicObject.set("tax_amount5", invoiceJson.getString("taxAmount5"));
         dynamicObject.set("invoice_amount5", getObject(invoiceJson, "invoiceAmount5", BigDecimal.class));

         //币种id
         Long currencyId = BigDecimalUtil.transDecimal(invoiceJson.getString("currencyId")).longValue();
         // A positive currencyId wins, and the currency-name lookup is tried only when the id is
         // not positive.
         if (currencyId > 0) {
            dynamicObject.set("currencyid", currencyId);
            // The currency record is read from the bd_currency cache by id, and its display name
            // is copied into currency_name.
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            dynamicObject.set("currency_name", currency.get("name"));
        } else if (StringUtils.isNotEmpty(invoiceJson.getString("currencyName"))) {
            //币种名称
            QFilter filter = new QFilter("number", "=", invoiceJson.getString("currencyName")).or("name", "=", invoiceJson.getString("currencyName"));
            // The currencyName value is matched against either the currency's number or its name,
            // so a currency code or a full name both resolve.
            DynamicObject obj = QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[]{filter});
            // When nothing matches, currencyid and currency_name keep whatever value they already
            // had.
            if (obj != null) {
                // The resolved id is also put back into invoiceJson, so later readers of the same JSON see it.
                invoiceJson.put("currencyId", obj.get("id"));
                dynamicObject.set("currencyid", obj.get("id"));
                dynamicObject.set("currency_name", obj.get("name"));
            }
        }
        // Item rows are rebuilt only after every header field is set.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        // Receipts always store an empty invoice_code here.
        dynamicObject.set("invoice_code", "");
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
        //币种id
        Long currencyId = BigDecimalUtil.transDecimal(invoiceJson.getString("currencyId")).longValue();
        // This path has no name fallback. It still sees an id resolved earlier by
        // setInvoiceFieldValue, because that method writes the id back into the same JSON.
        if (currencyId > 0) {
            dynamicObject.set("currencyid", currencyId);
        }
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // The target entity comes from the inherited invoiceType, so that field must be set before
        // this call.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject invoiceDynamicObject = null;

        String serialNo = invoiceJson.getString("serialNo");
        // The existing-record lookup runs only for a non-empty serialNo, filters on serial_no
        // alone, and asks for at most one key.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(serialNo)) {
            // 查询是否已经存在
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            List<Object> idObjectList = QueryServiceHelper.queryPrimaryKeys(entityId, new QFilter[]{serialFilter}, null, 1);
            if (!idObjectList.isEmpty()) {
                invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObjectList.get(0), entityId);
            }
        }
        // A new object gets the current tenant number, and setSerialNo fills its serial number.
        if (invoiceDynamicObject == null) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        }
        return invoiceDynamicObject;
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            // When "items" is present, the old rows are cleared and fully replaced. When it is
            // absent, the stored rows stay untouched.
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                itemObject.set("line", itemJson.getString("line"));
                itemObject.set("goods_name", subStringByLength(itemJson.getString("goodsName"), 150));
                itemObject.set("unit", itemJson.getString("unit"));
                itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));
                itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));
                itemObject.set("net_price", getObject(itemJson, "netPrice", BigDecimal.class));
                itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));
                itemObject.set("tax_rate", itemJson.getString("taxRate"));
                itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));
            }
        }
    }

    @Override
    public String getLockKey(JSONObject invoiceJson) {
        // No lock key is produced for any receipt.
        return null;
    }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        String invoiceNo = invoiceJson.getString("invoiceNo");
        // An invoice number longer than 20 characters keeps only its first 20. A 25-character
        // number therefore yields "30-" plus 20 characters, 23 in all. A null number concatenates
        // to "30-null".
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() > 20) {
            invoiceNo = invoiceNo.substring(0, 20);
        }
        return "30-" + invoiceNo;
    }
}
