/*
 * Maps each permission item constant to its lower-case id string, which getPermId returns.
 */
package kd.imc.rim.common.constant;

/**
 * 权限项
 */
public enum RimPermItemEnum {
    /**
     * Excel 引入提交。The permission item under which the temporary download link of an exported
     * Excel file is granted.
     */
    RIM_EXCEL_SUBMIT("rim_excel_submit");

    /**
     * Set only by the constructor, and no setter exists.
     */
    private String permId;

    RimPermItemEnum(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
