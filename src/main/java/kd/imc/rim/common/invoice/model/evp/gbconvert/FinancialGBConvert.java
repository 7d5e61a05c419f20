/*
 * Maps one fiscal electronic bill query JSON onto a flat EVP object: a fixed voucherType plus the
 * FIELDS pairs, copied through ElectricOrdinaryGBConvert.copy. There are no detail rows.
 */
package kd.imc.rim.common.invoice.model.evp.gbconvert;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.evp.GBConvertService;

/**
 * 财政电子票据 to the EVP field set; a field whose query value is absent is left out.
 */
public class FinancialGBConvert extends GBConvertService {

    /**
     * {EVP field, query field}
     */
    private static final String[][] FIELDS = {
        {"billName", "invoiceName"},
        {"billCode", "invoiceCode"},
        {"billNumber", "invoiceNo"},
        {"checkCode", "checkCode"},
        {"issueDate", "invoiceDate"},
        {"issueTime", "invoiceTime"},
        {"invoicingPartyCode", "invoicingPartyCode"},
        {"invoicingPartyName", "invoicingPartyName"},
        {"payerPartyType", "payerPartyType"},
        {"payerPartyCode", "payerPartyCode"},
        {"payerPartyName", "payerPartyName"},
        {"totalAmount", "totalAmount"},
        {"bizCode", "bizCode"},
        {"payMode", "payMode"},
        {"payee", "payee"},
        {"checker", "checker"},
        {"handlingPerson", "handlingPerson"},
        {"relatedInvoiceCode", "relatedInvoiceCode"},
        {"relatedInvoiceNumber", "relatedInvoiceNo"},
        {"remark", "remark"},
    };

    @Override
    public JSONObject convert(JSONObject invoiceJson) {
        // A null input gives an empty object, without even voucherType.
        JSONObject evp = new JSONObject();
        if (invoiceJson == null) {
            return evp;
        }
        // Set before copying; no FIELDS row targets voucherType, so it is never overwritten.
        evp.put("voucherType", InputInvoiceTypeEnum.FINANCIAL_INVOICE.getName());
        // Absent or null query keys are left out, so a bill without relatedInvoiceNo has no
        // relatedInvoiceNumber.
        ElectricOrdinaryGBConvert.copy(evp, invoiceJson, FIELDS);
        return evp;
    }
}
