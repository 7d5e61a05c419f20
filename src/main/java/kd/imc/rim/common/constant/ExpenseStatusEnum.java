/*
 * Maps each expense status code to a localized display name. The codes match the status constants
 * in ExpenseConstant, and getName loads the text through the bridge on every call rather than
 * caching it.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum ExpenseStatusEnum {
    /**未用*/
    NOT_REIMBURSED("1", new MultiLangEnumBridge("未用", "ExpenseStatusEnum_0", "imc-rim-common")),

    /**在用*/
    UNDER_REVIEW("30", new MultiLangEnumBridge("在用", "ExpenseStatusEnum_1", "imc-rim-common")),
    /**已用未入账 */
    REIMBURSED("60", new MultiLangEnumBridge("已用未入账", "ExpenseStatusEnum_2", "imc-rim-common")),

    /**会计入账 */
    RECORDED("65", new MultiLangEnumBridge("会计入账", "ExpenseStatusEnum_3", "imc-rim-common"));


    private String code;
    private MultiLangEnumBridge bridge;

    ExpenseStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so a new code set here is seen by every user of
     * that constant.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

}
