/*
 * Same head and item mapping as the ordinary converter; only the voucherType value differs.
 */
package kd.imc.rim.common.invoice.model.evp.gbconvert;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 数电发票（增值税专用发票）: the same EVP fields as the ordinary one.
 */
public class ElectricSpecialGBConvert extends ElectricOrdinaryGBConvert {

    @Override
    protected InputInvoiceTypeEnum getVoucherType() {
        return InputInvoiceTypeEnum.ELECTRIC_SPECIAL;
    }
}
