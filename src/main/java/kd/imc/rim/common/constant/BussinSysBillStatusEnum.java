/*
 * Names the business-system bill statuses that change an invoice's usage status.
 * convertExpenseStatus maps a raw status code to the matching expense status.
 */
package kd.imc.rim.common.constant;

/**
 * 业务系统单据状态（rim_expense_relation.bussinsysbillstatus）
 */
public enum BussinSysBillStatusEnum {
    /**
     * 单据已入账
     */
    BILL_POSTED_TO_ACCOUNTS("4"),
    /**
     * 单据已删除
     */
    BILL_DELETED("5");

    private String code;

    BussinSysBillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Maps a business-system bill status to the status of rim_expense / rim_expense_relation: a
     * posted bill gives 会计入账 ("65"), a deleted bill gives 未用 ("1"), and any other status,
     * including an empty one, means the bill still holds the invoice, 在用 ("30").
     */
    public static String convertExpenseStatus(String bussinsysbillstatus) {
        // The constant's code is the receiver of equals, so a null status reaches the default of
        // 30 without error.
        if (BILL_POSTED_TO_ACCOUNTS.getCode().equals(bussinsysbillstatus)) {
            return ExpenseConstant.EXPENS_STATUS_65;
        }
        if (BILL_DELETED.getCode().equals(bussinsysbillstatus)) {
            return ExpenseConstant.EXPENS_STATUS_1;
        }
        return ExpenseConstant.EXPENS_STATUS_30;
    }
}
