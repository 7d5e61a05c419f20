/*
 * Runs the inherited head and item conversion, then adds invoiceCode, checkCode and machineNumber
 * from the same input.
 */
package kd.imc.rim.common.invoice.model.evp.gbconvert;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 电子普通发票: the 数电 fields plus the invoice code, check code and machine number.
 */
public class OrdinaryGBConvert extends ElectricOrdinaryGBConvert {

    private static final String[][] CODE_FIELDS = {
        {"invoiceCode", "invoiceCode"},
        {"checkCode", "checkCode"},
        {"machineNumber", "machineNo"},
    };

    @Override
    public JSONObject convert(JSONObject invoiceJson) {
        // For a null input this is already an empty object.
        JSONObject evp = super.convert(invoiceJson);
        // Guard keeps copy from reading a null source.
        if (invoiceJson != null) {
            copy(evp, invoiceJson, CODE_FIELDS);
        }
        return evp;
    }

    /**
     * SpecialGBConvert inherits this class and overrides this again.
     */
    @Override
    protected InputInvoiceTypeEnum getVoucherType() {
        return InputInvoiceTypeEnum.ORDINARY_ELECTRON;
    }
}
