/*
 * Defines string codes for expense status, usage state, record source, bill, attachment and
 * confirmation types, plus static helpers built on them. The helpers share no state beyond these
 * constants and can be called in any order. isUsed and getUsedStatus classify status codes,
 * getExpenseEntityId and getExpenseReimbursingid split a composite expense id into its entity key
 * and remainder, and isEnterExpense tells whether an expense was entered from the invoice pool.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;

public class ExpenseConstant {
    public static final String EXPENS_STATUS_1  ="1";
    /**在用*/
    public static final String EXPENS_STATUS_30  ="30";
    public static final String EXPENS_STATUS_60  ="60";

    /**会计入账*/
    public static final String EXPENS_STATUS_65  ="65";

    public static final String EXPENS_STATUS_70  ="70";

    /**
     * Key names for amount and list values; the large-amount key holds the available amount
     * written out in words.
     */
    public static final String FIELD_USE_AMOUNT = "useAmount";
    public static final String FIELD_USED_AMOUNT = "usedAmount";//已用金额
    public static final String FIELD_AVAILABLE_AMOUNT = "availableAmount";
    public static final String FIELD_LARGE_AMOUNT = "largeAvailableAmount";//大写可用金额
    public static final String FIELD_EXPENSE_BILL_LIST = "expenseBillList";//费用单据


    public static final String FIELD_SHOW_USER_NAME = "showUserName";//申请人
    public static final String ALL_BILL_USED_AMOUNT = "allBillUsedAmount";//用票总额
    public static final String CURR_BILL_USED_AMOUNT = "currBillUsedAmount";//本次用票金额


    /**表单中新增特殊的列*/
    public static final int USE_TYPE = 1;

    /**获取发票信息的字段*/
    public static final String INVOICE_VOUCH_FILEDS = "id,serial_no,invoice_type,invoice_code,invoice_no,vouch_no,total_amount";

    /**发票池是否生新，0：否、1：是    费用是否用票：0：未用、1：部分使用、2：全部使用*/
    public static final String UNUSED = "0";
    public static final String PARTIALLY_USED = "1";
    public static final String ALL_USED = "2";

    /**费用用票关系来源，1:纸票价税合计、2:电子普票价税合计、3:专票价税合计、6:手填价税合计*/
    public static final String RESOURCE_1 = "1";
    public static final String RESOURCE_2 = "2";

    /**创建来源：1:发票池录入、2:凭证发起报账、6:清单录入*/
    public static final String RESOURCE_6 = "6";

    public static final String VOUCHER_RESOURCE_2 = "2";//凭证关联发票 【退票，将费用单据恢复为未使用】
    public static final String VOUCHER_RESOURCE_9 = "9";//凭证发起报账
    public static final String VOUCHER_RESOURCE_10 = "10";//扫描费用标签

    public static final String default_resurce = " ";
    public static final String BILL_TYPE_1 = "1";
    public static final String BILL_TYPE_2 = "2";

    public static final String TYPE_COVER = "1";
    public static final String TYPE_ELECTRONIC_INVOICE = "2";
    public static final String TYPE_PAPER_INVOICE = "3";
    public static final String TYPE_ATTACHMENT = "4";
    public static final String FULL_EXPENSE = "01";//全额确认
    public static final String PARTIAL_EXPENSE = "02";//部分确认


    public static final String TYPE_ATTACHMENT_RELATION_1 = "1";
    public static final String TYPE_ATTACHMENT_RELATION_2 = "2";

    public static final String EXPENSE_TYPE_INVOICE_POOL = "invoice_pool_enter";//发票池发票录入


    /**
     * Builds a new array on every call, so a caller may change it without affecting others; it
     * holds the same four codes isUsed accepts, so status 1 is never counted as used.
     */
    public static final String[] getUsedStatus() {
        return new String[]{EXPENS_STATUS_30, EXPENS_STATUS_60, EXPENS_STATUS_65, EXPENS_STATUS_70};
    }

    /**
     * Compares the status's toString form, so both the String "30" and the Integer 30 count as
     * used; null and "1" give false.
     */
    public final static Boolean isUsed(Object status) {
        if (status == null) {
            return false;
        }

        final String statusStr = status.toString();

        return ExpenseConstant.EXPENS_STATUS_30.equals(statusStr)
                || ExpenseConstant.EXPENS_STATUS_60.equals(statusStr)
                || ExpenseConstant.EXPENS_STATUS_65.equals(statusStr)
                || ExpenseConstant.EXPENS_STATUS_70.equals(statusStr);
    }

    /**
     * A non-empty entityId always wins; otherwise the expense id's prefix is matched in the order
     * below, so "er_tripreimbursebill_123" gives "er_tripreimbursebill". A null or unmatched id
     * gives an empty string.
     */
    public final static String getExpenseEntityId(String expenseId, String entityId) {

        if (!StringUtils.isEmpty(entityId)) {
            return entityId;
        }

        if (expenseId != null) {
            if (expenseId.startsWith("ap_invoice")) {
                return "ap_invoice";
            } else if (expenseId.startsWith("ap_finapbill")) {
                return "ap_finapbill";
            } else if (expenseId.startsWith("er_dailyreimbursebill")) {
                return "er_dailyreimbursebill";
            } else if (expenseId.startsWith("er_publicreimbursebill")) {
                return "er_publicreimbursebill";
            } else if (expenseId.startsWith("er_tripreimbursebill")) {
                return "er_tripreimbursebill";
            } else if (expenseId.startsWith("er_checkingpaybill")) {
                return "er_checkingpaybill";
            }
        }

        return "";
    }

    /**
     * If either argument is null or empty, the expense id comes back unchanged, which may be null.
     */
    public final static String getExpenseReimbursingid(String expenseId, String entityId) {
        if (StringUtils.isEmpty(expenseId) || StringUtils.isEmpty(entityId)) {
            return expenseId;
        } else {
            // Removes every occurrence of the entity id and every hyphen and underscore anywhere
            // in the string, so "ap_invoice-12_3" with entity "ap_invoice" becomes "-12_3" and
            // then "123".
            return expenseId.replace(entityId, "").replace("-", "").replace("_", "");
        }
    }

    /**
     * 判断是否为费用信息录入
     *
     * @return true 费用信息录入、false 其他
     */
    public static boolean isEnterExpense(String expenseType, String resource) {
        // Either condition alone is enough; the constants sit on the left, so null arguments give
        // false rather than an exception.
        return EXPENSE_TYPE_INVOICE_POOL.equals(expenseType) || RESOURCE_1.equals(resource);

    }


}
