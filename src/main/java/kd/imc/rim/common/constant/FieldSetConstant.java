/*
 * Holds the field keys for expense and invoice columns: bill number, invoice code and number,
 * issue date, seller, buyer, total amount, invoice type and voucher number.
 */
package kd.imc.rim.common.constant;

public class FieldSetConstant {

    public static final String BILL_NO = "expense_num";
    public static final String INVOICE_CODE = "invoice_code";
    public static final String INVOICE_NO = "invoice_no";
    public static final String ISSUE_TIME = "invoice_date";
    public static final String SELLER_NAME = "saler_name";
    public static final String BUYER_NAME = "buyer_name";
    public static final String TOTAL_AMOUNT = "total_amount";
    public static final String INVOICE_TYPE = "invoice_type";
    public static final String VOUCHER_NO = "vouch_no";
}
