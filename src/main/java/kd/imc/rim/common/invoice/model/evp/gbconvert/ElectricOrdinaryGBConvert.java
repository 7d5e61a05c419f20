/*
 * Maps one invoice query JSON onto the EVP field set: voucherType comes from getVoucherType, head
 * values from HEAD_FIELDS, and an items array is built row by row from ITEM_FIELDS. The static
 * copy helper does every pair lookup and is shared by the other converters in this package.
 * Subclasses change only getVoucherType, or call super.convert and then copy more fields.
 */
package kd.imc.rim.common.invoice.model.evp.gbconvert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.evp.GBConvertService;

/**
 * 数电发票（普通发票）to the electronic accounting voucher (EVP) field set. The input is one
 * invoice of the query API (camelCase keys); each EVP field takes the query value named beside
 * it, and a field whose value is absent is left out. The special invoice and the two older
 * electronic VAT invoices reuse this mapping.
 */
public class ElectricOrdinaryGBConvert extends GBConvertService {

    /**
     * {EVP field, query field}
     */
    private static final String[][] HEAD_FIELDS = {
        {"invoiceNumber", "invoiceNo"},
        {"issueDate", "invoiceDate"},
        {"buyerName", "buyerName"},
        {"buyerIdNum", "buyerTaxNo"},
        {"sellerName", "salerName"},
        {"sellerIdNum", "salerTaxNo"},
        {"totalAmWithoutTax", "invoiceAmount"},
        {"totalTaxAm", "taxAmount"},
        {"totalTaxIncludedAmount", "totalAmount"},
        {"remark", "remark"},
        {"drawer", "drawer"},
    };

    /**
     * Rows are {EVP field, query field}; a detail row with goodsName and num gives itemName and
     * quantity.
     */
    private static final String[][] ITEM_FIELDS = {
        {"itemName", "goodsName"},
        {"specMod", "specModel"},
        {"measurementDimension", "unit"},
        {"quantity", "num"},
        {"unitPrice", "unitPrice"},
        {"amount", "detailAmount"},
        {"taxRate", "taxRate"},
        {"taxAmount", "taxAmount"},
    };

    @Override
    public JSONObject convert(JSONObject invoiceJson) {
        JSONObject evp = new JSONObject();
        if (invoiceJson == null) {
            return evp;
        }
        // Resolved per call, so a subclass overriding getVoucherType gets its own type with the
        // same tables.
        evp.put("voucherType", getVoucherType().getName());
        copy(evp, invoiceJson, HEAD_FIELDS);
        JSONArray items = invoiceJson.getJSONArray("items");
        JSONArray evpItems = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item != null) {
                    JSONObject evpItem = new JSONObject();
                    copy(evpItem, item, ITEM_FIELDS);
                    evpItems.add(evpItem);
                }
            }
        }
        // Always present; an input without items gives an empty array.
        evp.put("items", evpItems);
        return evp;
    }

    /**
     * The one hook ElectricSpecialGBConvert overrides; it leaves the field tables untouched.
     */
    protected InputInvoiceTypeEnum getVoucherType() {
        return InputInvoiceTypeEnum.ELECTRIC_ORDINARY;
    }

    /**
     * Puts source[field[1]] under target[field[0]] when non-null, with the value object as-is; a
     * later row with the same target key overwrites an earlier one.
     */
    static void copy(JSONObject target, JSONObject source, String[][] fields) {
        for (String[] field : fields) {
            Object value = source.get(field[1]);
            if (value != null) {
                target.put(field[0], value);
            }
        }
    }
}
