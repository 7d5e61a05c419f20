/*
 * Holds one invoice line of a bill exactly as sent, as plain fields with accessors and no logic,
 * so every value arrives unchecked. Boxed types (Boolean, Long, BigDecimal) read null when absent,
 * which lets a consumer tell a missing value from false or zero. allowRepeat and orgId share their
 * names with fields of ExpenseDTO, but the values here belong to this single invoice.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

/**
 * One invoice of a bill: the row of rim_expense_relation that links the bill to the invoice
 * serial number, with the amounts and deduction data the bill gives it.
 */
public class ExpenseInvoiceDTO {

    /**
     * ExpenseCallBackService matches rim_expense_relation rows on this same value through
     * serial_no.
     */
    private String serialNo;
    /**
     * A boxed Boolean, so null (not given) stays distinct from false.
     */
    private Boolean allowRepeat;
    /**
     * Every BigDecimal amount keeps the scale it was given; nothing here rounds it, checks its
     * sign or checks it against other amounts.
     */
    private BigDecimal expenseAmount;
    /**
     * The deduction purpose, non-deductible type and flag are free strings, and this class
     * enforces no code list.
     */
    private String deductionPurpose;
    private String notDeductibleType;
    private String deductionFlag;
    private BigDecimal deductionAmount;
    private BigDecimal effectiveTaxAmount;
    private BigDecimal outputAmount;
    private String remark;
    private String entryId;
    /**
     * Holds the same notion as rim_expense_relation.original_state, which ExpenseCallBackService
     * sets to the given state, or to "0" on unsign.
     */
    private String originalState;
    private Long orgId;
    /**
     * Stored by reference, so changes made to the JSONObject after setExtInfo also show through
     * getExtInfo.
     */
    private JSONObject extInfo;
    private String invoiceResource;
    private String invFolderNo;
    /**
     * Two independent amounts; nothing here ties finalInvAmount to initialInvAmount.
     */
    private BigDecimal initialInvAmount;
    private BigDecimal finalInvAmount;
    private BigDecimal billTaxAmount;
    /**
     * A String, unlike the BigDecimal amounts around it, so any numeric parsing is left to whoever
     * reads it.
     */
    private String availabilityRemainAmount;
    /**
     * Kept as given, with no check that a reason accompanies a rollout amount.
     */
    private BigDecimal rolloutTaxAmount;
    private String rolloutReason;
    /**
     * Code and description are held separately and never cross-checked.
     */
    private String accountItemCode;
    private String accountItemDescript;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Boolean getAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(Boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public String getNotDeductibleType() {
        return notDeductibleType;
    }

    public void setNotDeductibleType(String notDeductibleType) {
        this.notDeductibleType = notDeductibleType;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(BigDecimal deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }

    public String getInvFolderNo() {
        return invFolderNo;
    }

    public void setInvFolderNo(String invFolderNo) {
        this.invFolderNo = invFolderNo;
    }

    public BigDecimal getInitialInvAmount() {
        return initialInvAmount;
    }

    public void setInitialInvAmount(BigDecimal initialInvAmount) {
        this.initialInvAmount = initialInvAmount;
    }

    public BigDecimal getFinalInvAmount() {
        return finalInvAmount;
    }

    public void setFinalInvAmount(BigDecimal finalInvAmount) {
        this.finalInvAmount = finalInvAmount;
    }

    public BigDecimal getBillTaxAmount() {
        return billTaxAmount;
    }

    public void setBillTaxAmount(BigDecimal billTaxAmount) {
        this.billTaxAmount = billTaxAmount;
    }

    public String getAvailabilityRemainAmount() {
        return availabilityRemainAmount;
    }

    public void setAvailabilityRemainAmount(String availabilityRemainAmount) {
        this.availabilityRemainAmount = availabilityRemainAmount;
    }

    public BigDecimal getRolloutTaxAmount() {
        return rolloutTaxAmount;
    }

    public void setRolloutTaxAmount(BigDecimal rolloutTaxAmount) {
        this.rolloutTaxAmount = rolloutTaxAmount;
    }

    public String getRolloutReason() {
        return rolloutReason;
    }

    public void setRolloutReason(String rolloutReason) {
        this.rolloutReason = rolloutReason;
    }

    public String getAccountItemCode() {
        return accountItemCode;
    }

    public void setAccountItemCode(String accountItemCode) {
        this.accountItemCode = accountItemCode;
    }

    public String getAccountItemDescript() {
        return accountItemDescript;
    }

    public void setAccountItemDescript(String accountItemDescript) {
        this.accountItemDescript = accountItemDescript;
    }
}
