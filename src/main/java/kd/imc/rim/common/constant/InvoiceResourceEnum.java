/*
 * Keeps invoice resource labels as string constants; the only one reuses a CollectTypeConstant
 * label, and the private constructor prevents instances.
 */
package kd.imc.rim.common.constant;

/**
 * 发票来源（发票的 resource）。The values are labels, stored as they are, like the resource
 * labels of CollectTypeConstant.
 */
public class InvoiceResourceEnum {

    /**
     * 发票助手扫码枪查验保存
     */
    public static final String fpzs_scanner = CollectTypeConstant.fpzs;

    private InvoiceResourceEnum() {
    }
}
