/*
 * Copies a tax payment proof's JSON onto a DynamicObject: buyer data, issuing authority, proof
 * number and total. The item rows are rebuilt only when the JSON's invoiceType equals the
 * TAX_PROOF code. A record is identified by tenant, proof number and buyer tax number, and the
 * same two JSON fields form the lock key. The proof number also serves as the invoice number and
 * the bill number.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class TaxProofSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("tax_authority_name", invoiceJson.getString("taxAuthorityName"));
        dynamicObject.set("tax_paid_proof_no", invoiceJson.getString("taxPaidProofNo"));
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));
        // When the JSON's invoiceType does not equal the TAX_PROOF code, the existing item rows
        // are left as they are.
        if(InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceJson.getLong("invoiceType"))){
            setInvoiceItemsValue(invoiceJson, dynamicObject);
        }
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        // A missing "items" array leaves the stored rows untouched. Otherwise they are cleared and
        // rebuilt.
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            //清空分录
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                itemObject.set("seq", i);
                String originalNumber = itemJson.getString("originalNumber");
                // A value of 50 or more characters is cut to its first 49. A 60-character number
                // keeps 49, and a 49-character one stays whole. The name field below uses 200 and
                // 199 in the same way.
                if (StringUtils.isNotEmpty(originalNumber) && originalNumber.length() >= 50) {
                    originalNumber = originalNumber.substring(0, 49);
                }
                itemObject.set("original_number", originalNumber);
                String taxType = itemJson.getString("taxType");
                if (StringUtils.isNotEmpty(taxType) && taxType.length() >= 50) {
                    taxType = taxType.substring(0, 49);
                }
                itemObject.set("tax_type", taxType);
                String name = itemJson.getString("name");
                if (StringUtils.isNotEmpty(name) && name.length() >= 200) {
                    name = name.substring(0, 199);
                }
                itemObject.set("name", name);

                // The tax period and collection date are stored as strings, not dates.
                itemObject.set("tax_period", getObject(itemJson, "taxPeriod", String.class));//税款所属期
                itemObject.set("entry_date", getObject(itemJson, "entryDate", String.class));//征收日期
                itemObject.set("actual_paid_amount", getObject(itemJson, "actualPaidAmount", BigDecimal.class));//实缴金额
            }
        }

    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        // The proof number doubles as invoice_no in the header subset.
        dynamicObject.set("invoice_no", invoiceJson.getString("taxPaidProofNo"));
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = new QFilter("tax_paid_proof_no", "=", invoiceJson.getString("taxPaidProofNo"));
        QFilter buyerTaxNoFilter = new QFilter("buyer_tax_no", "=", invoiceJson.getString("buyerTaxNo"));

        // The lookup needs tenant, proof number and buyer tax number to match together, so the
        // same proof under another buyer tax number creates a new record.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceCodeFilter, buyerTaxNoFilter});

        DynamicObject invoiceDynamicObject = null;
        // A new record gets the tenant number and a serial number, while a found id loads the full
        // stored object.
        if (null==idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson,invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    /**
     * With invoiceType 12, buyer tax number "A1" and proof "P9", the key is "12A1P9".
     */
    @Override
    public String getLockKey(JSONObject invoiceJson) {
        // The parts are joined without separators.
        return invoiceType + invoiceJson.getString("buyerTaxNo") + getJSONValue(invoiceJson,String.class,"taxPaidProofNo");
    }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        // The proof number is returned unchanged, with no prefix or length cap.
        return invoiceJson.getString("taxPaidProofNo");
    }

}
