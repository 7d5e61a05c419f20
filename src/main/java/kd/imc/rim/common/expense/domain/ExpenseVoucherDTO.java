/*
 * Plain string holder for one voucher. No date is parsed or checked here, so whether accountDate
 * really is the first day of a period depends entirely on whoever sets it.
 */
package kd.imc.rim.common.expense.domain;

/**
 * An accounting voucher of a posted bill (rim_vouch). accountTime and businessDate are the raw
 * dates the caller sent; accountDate is the first day of the account period (yyyy-MM-dd).
 */
public class ExpenseVoucherDTO {

    /**
     * Kept per voucher, in addition to the bill-level resource on ExpenseDTO.
     */
    private String resource;
    /**
     * Both raw dates stay strings in whatever format the caller used.
     */
    private String accountTime;
    private String businessDate;
    /**
     * vouchId and vouchNo are independent strings, and this class requires neither.
     */
    private String vouchId;
    private String vouchNo;
    private String accountDate;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getAccountTime() {
        return accountTime;
    }

    public void setAccountTime(String accountTime) {
        this.accountTime = accountTime;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getVouchNo() {
        return vouchNo;
    }

    public void setVouchNo(String vouchNo) {
        this.vouchNo = vouchNo;
    }

    public String getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }
}
