/*
 * Holds one fiscal electronic receipt as a plain mutable bean: each private field pairs with a
 * getter that returns the stored reference and a setter that overwrites it, with no checks,
 * defaults or derived values. The RecognitionConvert and CheckConvert annotations each give the
 * field's own name as its key, except serialNo, whose recognition list also names invoiceId.
 * NullValidate marks invoiceType, invoiceCode, invoiceNo, invoiceDate and totalAmount, but the
 * setters do not enforce it, so null can be stored at any time. No other state is shared and no
 * call order is required.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 财政电子票据
 */
public class FinancialInvoice {

    /**
     * 识别请求流水号
     */
    @RecognitionConvert(keys = {"serialNo", "invoiceId"})
    @CheckConvert(keys = "serialNo")
    private String serialNo;

    /**
     * 发票票种
     */
    @NullValidate
    private Long invoiceType;

    /**
     * 票据名称
     */
    @RecognitionConvert(keys = "invoiceName")
    @CheckConvert(keys = "invoiceName")
    private String invoiceName;

    /**
     * 票据代码
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceCode")
    @CheckConvert(keys = "invoiceCode")
    private String invoiceCode;

    /**
     * 票据号码
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceNo")
    @CheckConvert(keys = "invoiceNo")
    private String invoiceNo;

    /**
     * 校验码
     */
    @RecognitionConvert(keys = "checkCode")
    @CheckConvert(keys = "checkCode")
    private String checkCode;

    /**
     * 开票日期
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceDate")
    @CheckConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 开票时间
     */
    @RecognitionConvert(keys = "invoiceTime")
    @CheckConvert(keys = "invoiceTime")
    private Date invoiceTime;

    /**
     * 金额合计
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    @CheckConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * 开票单位代码
     */
    @RecognitionConvert(keys = "invoicingPartyCode")
    @CheckConvert(keys = "invoicingPartyCode")
    private String invoicingPartyCode;

    /**
     * 开票单位名称
     */
    @RecognitionConvert(keys = "invoicingPartyName")
    @CheckConvert(keys = "invoicingPartyName")
    private String invoicingPartyName;

    /**
     * 交款人类型
     */
    @RecognitionConvert(keys = "payerPartyType")
    @CheckConvert(keys = "payerPartyType")
    private String payerPartyType;

    /**
     * 交款人代码
     */
    @RecognitionConvert(keys = "payerPartyCode")
    @CheckConvert(keys = "payerPartyCode")
    private String payerPartyCode;

    /**
     * 交款人名称
     */
    @RecognitionConvert(keys = "payerPartyName")
    @CheckConvert(keys = "payerPartyName")
    private String payerPartyName;

    /**
     * 交款方式
     */
    @RecognitionConvert(keys = "payMode")
    @CheckConvert(keys = "payMode")
    private String payMode;

    /**
     * 业务流水号
     */
    @RecognitionConvert(keys = "bizCode")
    @CheckConvert(keys = "bizCode")
    private String bizCode;

    /**
     * 复核人
     */
    @RecognitionConvert(keys = "checker")
    @CheckConvert(keys = "checker")
    private String checker;

    /**
     * 经办人
     */
    @RecognitionConvert(keys = "handlingPerson")
    @CheckConvert(keys = "handlingPerson")
    private String handlingPerson;

    /**
     * 收款人
     */
    @RecognitionConvert(keys = "payee")
    @CheckConvert(keys = "payee")
    private String payee;

    /**
     * 相关票据代码
     */
    @RecognitionConvert(keys = "relatedInvoiceCode")
    @CheckConvert(keys = "relatedInvoiceCode")
    private String relatedInvoiceCode;

    /**
     * 相关票据号码
     */
    @RecognitionConvert(keys = "relatedInvoiceNo")
    @CheckConvert(keys = "relatedInvoiceNo")
    private String relatedInvoiceNo;

    /**
     * 备注
     */
    @RecognitionConvert(keys = "remark")
    @CheckConvert(keys = "remark")
    private String remark;

    /**
     * 行项目
     */
    private JSONArray items;

    /**
     * Returns the last stored value, or null if the setter was never called; the recognition key
     * list for this field names invoiceId besides serialNo, while the check list names serialNo
     * alone.
     */
    public String getSerialNo() {
        return serialNo;
    }

    /**
     * Stores the value unchanged, null or empty text included; no uniqueness check is made, so two
     * beans can carry the same serial number.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Of the fields marked NullValidate, invoiceType alone carries no RecognitionConvert or
     * CheckConvert key list.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * Takes a boxed Long, so null is stored without complaint even though the field is marked
     * NullValidate.
     */
    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceName() {
        return invoiceName;
    }

    public void setInvoiceName(String invoiceName) {
        this.invoiceName = invoiceName;
    }

    /**
     * invoiceCode is marked NullValidate in this class, whereas the general and motor invoice
     * beans in this document leave their code field unmarked.
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * Returns the stored Date object itself, not a copy, so a caller that mutates it changes this
     * bean's invoiceDate as well.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that object show through here; null
     * is accepted despite NullValidate.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * invoiceTime is a second Date independent of invoiceDate; nothing combines or compares them,
     * so the two can disagree.
     */
    public Date getInvoiceTime() {
        return invoiceTime;
    }

    public void setInvoiceTime(Date invoiceTime) {
        this.invoiceTime = invoiceTime;
    }

    /**
     * BigDecimal is immutable, so handing it out gives no way to alter the stored total; its scale
     * is kept as set, so 10.5 and 10.50 are not equal under equals.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * No rounding, sign or range check is applied; zero or negative totals are stored as given.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getInvoicingPartyCode() {
        return invoicingPartyCode;
    }

    public void setInvoicingPartyCode(String invoicingPartyCode) {
        this.invoicingPartyCode = invoicingPartyCode;
    }

    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    /**
     * Held as free text; the setter enforces no fixed set of values.
     */
    public String getPayerPartyType() {
        return payerPartyType;
    }

    public void setPayerPartyType(String payerPartyType) {
        this.payerPartyType = payerPartyType;
    }

    public String getPayerPartyCode() {
        return payerPartyCode;
    }

    public void setPayerPartyCode(String payerPartyCode) {
        this.payerPartyCode = payerPartyCode;
    }

    public String getPayerPartyName() {
        return payerPartyName;
    }

    public void setPayerPartyName(String payerPartyName) {
        this.payerPartyName = payerPartyName;
    }

    public String getPayMode() {
        return payMode;
    }

    public void setPayMode(String payMode) {
        this.payMode = payMode;
    }

    /**
     * bizCode is kept apart from serialNo; the two are never compared or copied into each other
     * here.
     */
    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getChecker() {
        return checker;
    }

    public void setChecker(String checker) {
        this.checker = checker;
    }

    public String getHandlingPerson() {
        return handlingPerson;
    }

    public void setHandlingPerson(String handlingPerson) {
        this.handlingPerson = handlingPerson;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    /**
     * relatedInvoiceCode and relatedInvoiceNo are set independently, so one can be present without
     * the other.
     */
    public String getRelatedInvoiceCode() {
        return relatedInvoiceCode;
    }

    public void setRelatedInvoiceCode(String relatedInvoiceCode) {
        this.relatedInvoiceCode = relatedInvoiceCode;
    }

    public String getRelatedInvoiceNo() {
        return relatedInvoiceNo;
    }

    public void setRelatedInvoiceNo(String relatedInvoiceNo) {
        this.relatedInvoiceNo = relatedInvoiceNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the live JSONArray, so adding or removing rows on it changes this bean's items;
     * items carries no annotation, so no key list covers line items.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Stores the array reference without copying; after a null is set, getItems returns null
     * rather than an empty array.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
