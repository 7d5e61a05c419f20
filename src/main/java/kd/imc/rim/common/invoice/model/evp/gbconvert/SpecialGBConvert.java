/*
 * Reuses the head, item and code fields of OrdinaryGBConvert, changing only the voucherType value.
 */
package kd.imc.rim.common.invoice.model.evp.gbconvert;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 电子专用发票: the same EVP fields as the electronic ordinary invoice.
 */
public class SpecialGBConvert extends OrdinaryGBConvert {

    @Override
    protected InputInvoiceTypeEnum getVoucherType() {
        return InputInvoiceTypeEnum.SPECIAL_ELECTRON;
    }
}
