/*
 * Lists the collect type codes written to invoices, each read through getCode.
 */
package kd.imc.rim.common.constant;

/**
 * 发票采集方式（发票的 collect_type）。Excel import writes "10" directly (ExcelResolveTask), so
 * no code here may be "10".
 */
public enum CollectTypeEnum {
    /**
     * 税盘采集；"9" is also the old resource code of 税盘 (CollectTypeConstant.getOldResouceName)
     */
    PC_SHUIPAN("9"),
    /**
     * 接口上传
     */
    API_UPLOAD("11"),
    /**
     * 扫码枪采集
     */
    PC_SCAN_GUN("12");

    private String code;

    CollectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
