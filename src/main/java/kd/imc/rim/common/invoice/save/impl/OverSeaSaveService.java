/*
 * Copies an overseas input invoice from a JSON payload onto a platform DynamicObject, as a
 * subclass of InvoiceSaveService. getInvoiceDynamicObject looks for a stored invoice by tenant,
 * invoice number, invoice day and seller name, and returns it if found; otherwise it returns a new
 * object stamped with the tenant and a serial number. setInvoiceFieldValue writes the full header,
 * resolves the currency and then rebuilds the item lines and original-invoice references.
 * setMainFieldValue writes only a small subset of those fields. getBillNo derives a prefixed bill
 * number from the invoice number.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *              海外进项发票的保存处理
 */
public class OverSeaSaveService extends InvoiceSaveService {

    /**
     * Used only to warn when an item line number cannot be parsed as an integer.
     */
    private static final Log LOGGER = LogFactory.getLog(OverSeaSaveService.class);

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // The base class fills the common fields first, so any same-named field set below
        // overwrites what it wrote.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);

        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));
        dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
        // subStringByLength is applied with the size limit written beside each text field: 300 for
        // addresses, 250 for accounts, 150 for names, and 100 or 500 for the other fields.
        dynamicObject.set("buyer_address", subStringByLength(invoiceJson.getString("buyerAddress"), 300));
        dynamicObject.set("buyer_account", subStringByLength(invoiceJson.getString("buyerAccount"), 250));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("saler_address", subStringByLength(invoiceJson.getString("salerAddress"), 300));
        dynamicObject.set("saler_account", subStringByLength(invoiceJson.getString("salerAccount"), 250));
        dynamicObject.set("country", subStringByLength(invoiceJson.getString("country"), 500));
        dynamicObject.set("bill_from_country_code", subStringByLength(invoiceJson.getString("billFromCountryCode"), 100));
        dynamicObject.set("purchase_order_number", subStringByLength(invoiceJson.getString("purchaseOrderNumber"), 500));
        dynamicObject.set("delivery_date", invoiceJson.getDate("deliveryDate"));
        dynamicObject.set("deliver_note_number", invoiceJson.getString("deliverNoteNumber"));
        dynamicObject.set("seller_register_number", invoiceJson.getString("sellerRegisterNumber"));
        dynamicObject.set("header_sales_order_number", invoiceJson.getString("headerSalesOrderNumber"));
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("due_date", invoiceJson.getDate("dueDate"));

        dynamicObject.set("buyer_name", subStringByLength(invoiceJson.getString("buyerName"), 150));
        dynamicObject.set("saler_name", subStringByLength(invoiceJson.getString("salerName"), 150));
        dynamicObject.set("order_no", subStringByLength(invoiceJson.getString("orderNo"), 500));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
        

        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("payment_type", invoiceJson.getString("paymentType"));
        dynamicObject.set("tax_type1", invoiceJson.getString("taxType1"));
        // Up to five tax breakdowns are kept in fixed numbered slots. Type, rate and tax amount
        // are stored as raw strings, while each slot's invoice amount goes through getObject as a
        // BigDecimal.
        dynamicObject.set("tax_rate1", invoiceJson.getString("taxRate1"));
        dynamicObject.set("tax_amount1", invoiceJson.getString("taxAmount1"));
        dynamicObject.set("invoice_amount1", getObject(invoiceJson, "invoiceAmount1", BigDecimal.class));
        dynamicObject.set("tax_type2", invoiceJson.getString("taxType2"));
        dynamicObject.set("tax_rate2", invoiceJson.getString("taxRate2"));
        dynamicObject.set("tax_amount2", invoiceJson.getString("taxAmount2"));
        dynamicObject.set("invoice_amount2", getObject(invoiceJson, "invoiceAmount2", BigDecimal.class));
        dynamicObject.set("tax_type3", invoiceJson.getString("taxType3"));
        dynamicObject.set("tax_rate3", invoiceJson.getString("taxRate3"));
        dynamicObject.set("tax_amount3", invoiceJson.getString("taxAmount3"));
        dynamicObject.set("invoice_amount3", getObject(invoiceJson, "invoiceAmount3", BigDecimal.class));
        dynamicObject.set("tax_type4", invoiceJson.getString("taxType4"));
        dynamicObject.set("tax_rate4", invoiceJson.getString("taxRate4"));
        dynamicObject.set("tax_amount4", invoiceJson.getString("taxAmount4"));
        dynamicObject.set("invoice_amount4", getObject(invoiceJson, "invoiceAmount4", BigDecimal.class));
        dynamicObject.set("tax_type5", invoiceJson.getString("taxType5"));
        dynamicObject.set("tax_rate5", invoiceJson.getString("taxRate5"));
        dynamicObject.set("tax_amount5", invoiceJson.getString("taxAmount5"));
        dynamicObject.set("invoice_amount5", getObject(invoiceJson, "invoiceAmount5", BigDecimal.class));

        String invoiceSubType = invoiceJson.getString("invoiceSubType");
        dynamicObject.set("invoice_sub_type", invoiceSubType);
        dynamicObject.set("document_type", invoiceJson.getString("documentType"));
        dynamicObject.set("invoice_subtype_code", invoiceJson.getString("invoiceSubTypeCode"));
        dynamicObject.set("self_billed", invoiceJson.getString("selfBilled"));
        dynamicObject.set("tax_currency_code", invoiceJson.getString("taxCurrencyCode"));
        dynamicObject.set("exchange_rate", invoiceJson.getString("exchangeRate"));
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("kdubl_url", invoiceJson.getString("kdublFileUrl"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        dynamicObject.set("aws_ou_no", invoiceJson.getString("awsOuNo"));
        

        // 币别设置：有币别ID直接使用，否则按编号或名称查询
        Long currencyId = BigDecimalUtil.transDecimal(invoiceJson.getString("currencyId")).longValue();
        // A positive currencyId is used directly, and its name is loaded from the bd_currency
        // cache. The lookup by code or name runs only when no positive id is given.
        if (currencyId > 0){
            dynamicObject.set("currencyid", currencyId);
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            dynamicObject.set("currency_name", currency.get("name"));
        }else if (StringUtils.isNotEmpty(invoiceJson.getString("currencyName"))){
            // 不为空根据编号或名称查询
            QFilter filter = new QFilter("number", "=", invoiceJson.getString("currencyName")).or("name",
                    "=", invoiceJson.getString("currencyName"));
            // The filter matches the given text against either the currency number or the currency
            // name. If no row matches, the currency fields are left untouched.
            DynamicObject obj = QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[]{filter});
            if (obj != null) {
                // The resolved id is written back into the JSON so that later readers of
                // currencyId, such as setMainFieldValue, see it without repeating the lookup.
                invoiceJson.put("currencyId", obj.get("id"));
                dynamicObject.set("currencyid", obj.get("id"));
                dynamicObject.set("currency_name", obj.get("name"));
            }
        }

        // Both helpers rebuild their collections only when the matching JSON array is present, so
        // leaving an array out keeps the stored entries.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
        setRelatedInvoiceValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {

    	// Writes only the amounts, number, code, date and currency, after the base class has set
    	// its own main fields.
    	super.setMainFieldValue(invoiceJson, dynamicObject);
    	
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        dynamicObject.set("total_tax_amount", getObject(invoiceJson, "totalTaxAmount", BigDecimal.class));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        String invoiceCode =invoiceJson.getString("invoiceCode");
        // A missing or empty code is stored as an empty string rather than null.
        if(StringUtils.isEmpty(invoiceCode))
            invoiceCode = "";
        dynamicObject.set("invoice_code", invoiceCode);
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("invoice_amount", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));

        // 有币别ID时设置币别
        Long currencyId = BigDecimalUtil.transDecimal(invoiceJson.getString("currencyId")).longValue();
        // Unlike setInvoiceFieldValue, this method does no lookup by currency name. It relies on a
        // positive currencyId, which may have been written back earlier.
        if (currencyId > 0){
            dynamicObject.set("currencyid", currencyId);
        }
    }


    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {

        // The entity to query and create is chosen from the invoiceType held by the base class.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();

        //根据租户、发票号码、开票日期、销售方名称查询是否已存在
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        String invoiceNo = invoiceJson.getString("invoiceNo");
        Date invoiceDate = invoiceJson.getDate("invoiceDate");
        QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);

        //开票日期为空时不增加日期条件
        QFilter filter2 = null;
        // When the invoice date is missing, filter2 stays null, and likewise filter3 when the
        // seller name is empty. This follows the stated rule of adding no condition for an absent
        // value.
        if(invoiceDate != null)
        {
            // The date is truncated to midnight and matched over a one-day range, so a payload
            // time of 15:30 finds a stored date anywhere from that midnight up to the next one.
            invoiceDate = DateUtils.trunc(invoiceDate);
            filter2 = new QFilter("invoice_date", ">=",invoiceDate);
            filter2.and( new QFilter("invoice_date", "<",DateUtils.addDay(invoiceDate,1)));
        }
        // 销售方名称也作为唯一过滤条件
        String salerName = invoiceJson.getString("salerName");
        QFilter filter3=null;
        if (StringUtils.isNotEmpty(salerName))
            filter3 = new QFilter("saler_name", "=", salerName);

        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, filter1,
                filter2, filter3});

        DynamicObject invoiceDynamicObject = null;
        // Only a new object gets tenant_no and a serial number. An existing one is loaded in full
        // by id, and the setters then overwrite its fields in place.
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            // Existing item lines are cleared, so the payload's items fully replace them.
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            collection.clear();
            int lineIndex = 1;
            // noIndex is sticky: once one item lacks a line number, every later item uses the
            // running counter as well. Example: lines "10", "", "30" are stored as "10", "2", "3".
            boolean noIndex = false;
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();

                String line = itemJson.getString("line");
                if (noIndex || StringUtils.isEmpty(line)) {
                    noIndex = true;
                    // 行号缺失时改用自动序号
                    line = String.valueOf(lineIndex);
                }

                itemObject.set("line", line);
                
                // seq is the numeric line value. A non-numeric line such as "A1" on the third item
                // logs a warning and gets seq 3, while line itself stays "A1".
                int seq=0;
                try {
                    seq=Integer.parseInt(line);
                } catch (NumberFormatException e) {
                    LOGGER.warn("line字段非数字，使用自动序号, line:{}", line);
                    seq=lineIndex;
                }
                itemObject.set("seq", seq);

                itemObject.set("goods_code", itemJson.getString("goodsCode"));
                itemObject.set("goods_name", subStringByLength(itemJson.getString("goodsName"), 150));
                itemObject.set("sales_order_number", itemJson.getString("salesOrderNumber"));
                itemObject.set("po_number", itemJson.getString("poNumber"));
                itemObject.set("delivery_order_number", itemJson.getString("deliveryOrderNumber"));
                itemObject.set("spec_model", itemJson.getString("specModel"));
                itemObject.set("unit", itemJson.getString("unit"));
                itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));
                itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));
                itemObject.set("net_price", getObject(itemJson, "netPrice", BigDecimal.class));
                itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));
                itemObject.set("tax_rate", itemJson.getString("taxRate"));
                itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));
                itemObject.set("tax_type", itemJson.getString("taxType"));
                itemObject.set("discount_amount", getObject(itemJson, "discountAmount", BigDecimal.class));
                itemObject.set("ext_item", itemJson.getString("extItem"));
                itemObject.set("line_type",itemJson.getString("lineType"));

                // This value is read under the key line_match_status. It is stored as "1" when
                // that key is missing or empty.
                String lineMatchStatus = itemJson.getString("line_match_status");
                if(StringUtils.isEmpty(lineMatchStatus)){
                    lineMatchStatus = "1";
                }

                itemObject.set("line_match_status",  lineMatchStatus);
                
                // lineIndex counts every item, including those with an explicit line number, so
                // the fallback numbering always equals the item's position.
                lineIndex++;
            }
        }
    }

    @Override
    public String getLockKey(JSONObject invoiceJson) {
        // No lock key is supplied for this invoice type.
        return null;
    }

    /**
     根据参数，设置关联发票列表值
     原始发票号码:related_invoice_number
     原始发票代码:related_invoice_code
     原始发票日期:related_invoice_date
     行号:seq
     */
     private void setRelatedInvoiceValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // An absent or empty array returns before the collection is cleared, so the stored
        // related-invoice entries are kept.
        JSONArray originalInvoiceReferences = invoiceJson.getJSONArray("originalInvoiceReferences");
        if (originalInvoiceReferences == null || originalInvoiceReferences.isEmpty()) {
            return;
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("related_invoice_entity");
        collection.clear();
        
        for (int i = 0; i< originalInvoiceReferences.size(); i++) {
            JSONObject refJson = originalInvoiceReferences.getJSONObject(i);
            // Null elements are skipped, but seq still uses the array position. For example, [a,
            // null, b] gives entries with seq 1 and 3.
            if(null == refJson)
                continue;
            
            DynamicObject entryObj = collection.addNew();
            entryObj.set("seq",i + 1);
            // The original invoice code and number are each limited to 64 characters.
            entryObj.set("related_invoice_code", subStringByLength(refJson.getString("originalInvoiceCode"),64));
            entryObj.set("related_invoice_number", subStringByLength(refJson.getString("originalInvoiceNumber"),64));

            String originalInvoiceDate = refJson.getString("originalInvoiceDate");
            // The date arrives as text and is converted by DateUtils.stringToDate before it is
            // stored.
            Date relatedDate = DateUtils.stringToDate(originalInvoiceDate);
            entryObj.set("related_invoice_date", relatedDate);
        }

        
     }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        String invoiceNo = invoiceJson.getString("invoiceNo");
        // Numbers longer than 20 characters are cut to their first 20, so the bill number is at
        // most 23 characters with the "30-" prefix. A null number yields the text "30-null"
        // through string concatenation.
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() > 20) {
            //超过20位截取前20位
            invoiceNo = invoiceNo.substring(0,20);
        }
        return "30-" + invoiceNo;
    }


}
