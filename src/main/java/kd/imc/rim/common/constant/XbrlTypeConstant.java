/*
 * Names the electronic accounting voucher types, each mapped to a short lower-case code. The codes
 * (such as "inv" for E_VAT or "ntrev_gpm" for COVERINGWARRANT) differ from the constant names, so
 * callers must use getCode, not name().
 */
package kd.imc.rim.common.constant;

/**
 * 电子会计凭证类型（rim_invoice_voucher.xbrl_type）。Each code is the type abbreviation that
 * ElectAccVoucherService uses as the prefix of the stored voucher file name.
 */
public enum XbrlTypeConstant {
    /**
     * 航空运输电子客票行程单
     */
    AIR_ELE("atr"),
    /**
     * 银行电子回单
     */
    BANK_RECEIPT("bker"),
    /**
     * 银行电子对账单
     */
    BANK_STATEMENT("bkrs"),
    /**
     * 财政电子票据
     */
    FINANCIAL("efi"),
    /**
     * 铁路电子客票
     */
    TRAIN_ELE("rai"),
    /**
     * 非税收入一般缴款书
     */
    COVERINGWARRANT("ntrev_gpm"),
    /**
     * 增值税电子发票
     */
    E_VAT("inv");

    /**
     * Fixed per constant by the constructor, with no setter.
     */
    private String code;

    XbrlTypeConstant(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
