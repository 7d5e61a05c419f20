/*
 * Lists overseas invoice sub-types with their stored codes, read through getCode.
 */
package kd.imc.rim.common.constant;

/**
 * 海外发票子类型（invoice_sub_type）
 */
public enum OverSeaInvoiceTypeEnum {
    COMMERCIAL_INVOICE("1"),
    CREDIT_NOTE("2"),
    TAX_INVOICE("3"),
    PROFORMA_INVOICE("4");

    private String code;

    OverSeaInvoiceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
