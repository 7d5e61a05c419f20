/*
 * Collects one bill from an outside system: header fields, organization and amount data,
 * update-mode strings, and four child lists (invoices, vouchers, covers and attachments). Apart
 * from the accessors, setAttachList is the only logic. It parses raw request JSON into
 * attachDTOList, while the other three lists are set from outside as ready-made objects. Because
 * null means "not sent", a consumer must keep null and an empty list apart.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A bill of an outside system (rim_expense) with the invoices, attachments, covers and vouchers
 * it links to. A list left null means "not sent": the stored links of that kind stay as they are.
 */
public class ExpenseDTO {

    /** Request keys of the attachment list read by {@link #setAttachList(JSONObject)}. */
    private static final String[] ATTACH_LIST_KEYS = {"attachments", "attachment"};

    /**
     * The bill identity fields are plain strings, and this class requires none of them to be set.
     */
    private String expenseId;
    private String expenseNum;
    private String expenseType;
    private String entityId;
    private String resource;
    private String viewPage;
    private String status;
    private String billUser;
    /**
     * A boxed Boolean, so null (not given) differs from false. ExpenseInvoiceDTO carries its own
     * allowRepeat for each invoice.
     */
    private Boolean allowRepeat;
    /**
     * Boxed Long values are null when not given, unlike currencyId and country, which are
     * primitive longs.
     */
    private Long orgId;
    private String originalId;
    private String originalType;
    private String batch;
    /**
     * A primitive boolean, so it is false unless set.
     */
    private boolean updateInvoiceOrg;
    /**
     * Each entry is a string-to-string map, and this class fixes none of the keys.
     */
    private List<Map<String, String>> botpBillList;
    private String bussinSysBillStatus;
    private Long applyOrgId;
    private String bussinSysOrgCode;
    private String bussinSysBillOrgCode;
    /**
     * Amounts are kept as given, null when absent, with no scale or rounding applied here.
     */
    private BigDecimal billTotalAmount;
    private BigDecimal billTotalTaxAmount;
    /**
     * Primitive longs read 0 when never set, which cannot be told apart from an explicit 0.
     */
    private long currencyId;
    private long country;
    private String paymentTerms;
    private String paymentMethod;
    /**
     * Dates are stored by reference, so changing a Date object after passing it in also changes
     * this DTO.
     */
    private Date dueDate;
    private String bussinSysUserId;
    private String userLoginId;
    private Date expenseTime;
    private Date updateTime;
    private String fullPayFlag;
    private String creatorName;
    /**
     * The update-mode and relation flags are kept as raw strings, and their allowed values are not
     * checked here.
     */
    private String invoiceUpdateType;
    private String attachmentUpdateType;
    private String reimbursingId;
    private String updateAttachRelation;
    /**
     * The child lists are stored and returned by reference, never copied, so changes made through
     * either side are visible to the other.
     */
    private List<ExpenseInvoiceDTO> invoiceList;
    private List<ExpenseVoucherDTO> voucherList;
    private List<ExpenseCoverDTO> coverDTOList;
    /**
     * Filled either by setAttachDTOList or by setAttachList, and whichever runs last wins.
     */
    private List<ExpenseAttachDTO> attachDTOList;

    /**
     * Reads the attachment list of the whole request (key "attachments", or "attachment" as the
     * query answer names it): one entry per attachment with attachId, attachNo, attachName,
     * attachType, attachUrl and attachRemark (or remark). Without the key the list stays null.
     */
    public void setAttachList(JSONObject wholeRequest) {
        // A null request returns at once, leaving any list already set in place.
        if (wholeRequest == null) {
            return;
        }
        // Keys are tried in ATTACH_LIST_KEYS order and the first array found wins. If both keys
        // are present, "attachment" is ignored. getJSONArray gives null for a missing key, which
        // moves the loop on to the next key.
        JSONArray array = null;
        for (String key : ATTACH_LIST_KEYS) {
            array = wholeRequest.getJSONArray(key);
            if (array != null) {
                break;
            }
        }
        // With neither key present, the field keeps its old value, so "not sent" stays apart from
        // an empty array. An empty array gets past this check and produces an empty list.
        if (array == null) {
            return;
        }
        // The list is sized to the array, but null elements are skipped, so the list can be
        // shorter. For example, [{...}, null, {...}] gives two DTOs.
        List<ExpenseAttachDTO> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject attach = array.getJSONObject(i);
            if (attach == null) {
                continue;
            }
            ExpenseAttachDTO dto = new ExpenseAttachDTO();
            dto.setAttachId(attach.getString("attachId"));
            dto.setAttachNo(attach.getString("attachNo"));
            dto.setAttachName(attach.getString("attachName"));
            dto.setAttachType(attach.getString("attachType"));
            dto.setAttachUrl(attach.getString("attachUrl"));
            // attachRemark takes priority. For example, {remark:"a"} gives "a", but
            // {attachRemark:"b", remark:"a"} gives "b".
            String remark = attach.getString("attachRemark");
            dto.setAttachRemark(remark != null ? remark : attach.getString("remark"));
            list.add(dto);
        }
        // The field is assigned only after the whole array has been read, so an exception inside
        // the loop leaves the old list in place. Each call replaces the earlier attachments and
        // never appends to them.
        this.attachDTOList = list;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public Boolean getAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(Boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public boolean isUpdateInvoiceOrg() {
        return updateInvoiceOrg;
    }

    public void setUpdateInvoiceOrg(boolean updateInvoiceOrg) {
        this.updateInvoiceOrg = updateInvoiceOrg;
    }

    public List<Map<String, String>> getBotpBillList() {
        return botpBillList;
    }

    public void setBotpBillList(List<Map<String, String>> botpBillList) {
        this.botpBillList = botpBillList;
    }

    public String getBussinSysBillStatus() {
        return bussinSysBillStatus;
    }

    public void setBussinSysBillStatus(String bussinSysBillStatus) {
        this.bussinSysBillStatus = bussinSysBillStatus;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public String getBussinSysOrgCode() {
        return bussinSysOrgCode;
    }

    public void setBussinSysOrgCode(String bussinSysOrgCode) {
        this.bussinSysOrgCode = bussinSysOrgCode;
    }

    public String getBussinSysBillOrgCode() {
        return bussinSysBillOrgCode;
    }

    public void setBussinSysBillOrgCode(String bussinSysBillOrgCode) {
        this.bussinSysBillOrgCode = bussinSysBillOrgCode;
    }

    public BigDecimal getBillTotalAmount() {
        return billTotalAmount;
    }

    public void setBillTotalAmount(BigDecimal billTotalAmount) {
        this.billTotalAmount = billTotalAmount;
    }

    public BigDecimal getBillTotalTaxAmount() {
        return billTotalTaxAmount;
    }

    public void setBillTotalTaxAmount(BigDecimal billTotalTaxAmount) {
        this.billTotalTaxAmount = billTotalTaxAmount;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getCountry() {
        return country;
    }

    public void setCountry(long country) {
        this.country = country;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public String getBussinSysUserId() {
        return bussinSysUserId;
    }

    public void setBussinSysUserId(String bussinSysUserId) {
        this.bussinSysUserId = bussinSysUserId;
    }

    public String getUserLoginId() {
        return userLoginId;
    }

    public void setUserLoginId(String userLoginId) {
        this.userLoginId = userLoginId;
    }

    public Date getExpenseTime() {
        return expenseTime;
    }

    public void setExpenseTime(Date expenseTime) {
        this.expenseTime = expenseTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getFullPayFlag() {
        return fullPayFlag;
    }

    public void setFullPayFlag(String fullPayFlag) {
        this.fullPayFlag = fullPayFlag;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getInvoiceUpdateType() {
        return invoiceUpdateType;
    }

    public void setInvoiceUpdateType(String invoiceUpdateType) {
        this.invoiceUpdateType = invoiceUpdateType;
    }

    public String getAttachmentUpdateType() {
        return attachmentUpdateType;
    }

    public void setAttachmentUpdateType(String attachmentUpdateType) {
        this.attachmentUpdateType = attachmentUpdateType;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public void setUpdateAttachRelation(String updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }

    /**
     * Returns the stored list itself, so callers share it with this DTO.
     */
    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<ExpenseVoucherDTO> getVoucherList() {
        return voucherList;
    }

    public void setVoucherList(List<ExpenseVoucherDTO> voucherList) {
        this.voucherList = voucherList;
    }

    public List<ExpenseCoverDTO> getCoverDTOList() {
        return coverDTOList;
    }

    public void setCoverDTOList(List<ExpenseCoverDTO> coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    public List<ExpenseAttachDTO> getAttachDTOList() {
        return attachDTOList;
    }

    /**
     * Overwrites whatever setAttachList built, and passing null puts the attachments back into the
     * "not sent" state.
     */
    public void setAttachDTOList(List<ExpenseAttachDTO> attachDTOList) {
        this.attachDTOList = attachDTOList;
    }
}
