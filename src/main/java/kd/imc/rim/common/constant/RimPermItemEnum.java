package kd.imc.rim.common.constant;

/**
 * 权限项
 */
public enum RimPermItemEnum {
    /**
     * Excel 引入提交。The platform id of this permission item is not in the module; the value is
     * the stand-in's name for it.
     */
    RIM_EXCEL_SUBMIT("rim_excel_submit");

    private String permId;

    RimPermItemEnum(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
