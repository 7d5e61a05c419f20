/*
 * Maps the invoice-type codes used for tax-disk checking to the Long invoice-type codes of
 * InputInvoiceTypeEnum, in both directions, and reaches the aws type strings through
 * InputInvoiceTypeEnum. Each constant pairs one string code with one Long code, read from
 * InputInvoiceTypeEnum when this enum loads. Every lookup scans values() in declaration order, so
 * the first matching constant wins.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;

/**
 * @description: 税盘查验的票种代码
 */
public enum HolytaxInvoiceTypeEnum {
    ORDINARY_ELECTRON("10",InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()),
    ELECTRIC_ORDINARY("10xdp",InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()),
    SPECIAL_ELECTRON("08",InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()),
    ELECTRIC_SPECIAL("08xdp",InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()),
    ORDINARY_PAPER("04",InputInvoiceTypeEnum.ORDINARY_PAPER.getCode()),
    SPECIAL_PAPER("01",InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()),
    ORDINARY_ROLL("11",InputInvoiceTypeEnum.ORDINARY_ROLL.getCode()),
    MOTOR_INVOICE("03",InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()),
    USEDCAR_INVOICE("15",InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode()),
    MOTOR_ELE_INVOICE("03xdp",InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode()),
    USEDCAR_ELE_INVOICE("15xdp",InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode()),
    TOLL_ELE_ELECTRON("72", InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode()),
    HGJKS("17",InputInvoiceTypeEnum.HGJKS.getCode()),
    TOLL_ELECTRON("14",InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()),
    TRAIN_ELE_INVOICE("51", InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()),
    AIR_ELE_INVOICE("71", InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode());

    private String code;
    private Long invoicType;

    /**
     * Collects the codes of all 16 constants into a set; "08xdpzz" is not in it, even though
     * getInvoiceTypeByHolytaxType accepts it.
     */
    public static Set<String> getAllHolytaxTypes() {
        return Arrays.stream(HolytaxInvoiceTypeEnum.values()).map(HolytaxInvoiceTypeEnum::getCode).collect(Collectors.toSet());
    }

    /**
     * Null, empty or unknown codes give 0L rather than null or an exception. Matching is exact and
     * case-sensitive, so "10XDP" also gives 0L.
     */
    public static Long getInvoiceTypeByHolytaxType(String holytaxType) {
        if (StringUtils.isEmpty(holytaxType)) {
            return 0L;
        }
        // 08xdpzz 特殊处理
        if ("08xdpzz".equals(holytaxType)) {
            // "08xdpzz" has no constant of its own and resolves to the SPECIAL_PAPER code, the
            // same result that "01" gives.
            return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        }
        for (HolytaxInvoiceTypeEnum invoiceType : HolytaxInvoiceTypeEnum.values()) {
            if (invoiceType.getCode().equals(holytaxType)) {
                return invoiceType.getInvoicType();
            }
        }
        return 0L;
    }
    /**
     * Chains the two lookups, so an unknown code reaches InputInvoiceTypeEnum.getAwsType as 0L.
     */
    public static String getAwsTypeByHolytaxType(String holytaxType) {
        return InputInvoiceTypeEnum.getAwsType(getInvoiceTypeByHolytaxType(holytaxType));
    }

    public static String getHolytaxTypeByAwsType(String awsType) {
        return getHolytaxType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
    }

    /**
     * Reverse lookup by Long value equality. Null or an unmatched type yields null, unlike the 0L
     * that the forward lookup returns.
     */
    public static String getHolytaxType(Long invoiceType) {
        if (null == invoiceType) { return null; }

        for (HolytaxInvoiceTypeEnum holytaxType : HolytaxInvoiceTypeEnum.values()) {
            if (holytaxType.getInvoicType().equals(invoiceType)) {
                return holytaxType.getCode();
            }
        }
        return null;
    }

    HolytaxInvoiceTypeEnum(String code, Long invoicType) {
        this.code = code;
        this.invoicType = invoicType;
    }

    public String getCode() {
        return code;
    }

    public Long getInvoicType() {
        return invoicType;
    }
}
