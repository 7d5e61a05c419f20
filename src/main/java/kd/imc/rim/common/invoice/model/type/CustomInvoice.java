/*
 * Holds one customs import VAT payment record as a plain mutable bean of private fields with get
 * and set pairs and no logic. Most fields carry both a RecognitionConvert and a CheckConvert key
 * list, usually naming the same key. invoiceNo adds jkshm to its check list, and totalTaxAmount
 * names taxAmount in both lists. invoiceType, invoiceNo and invoiceDate are marked NullValidate.
 * invoiceType and items have no key list, so callers fill them through their setters, and no value
 * is computed from another.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海关进口增值税专用缴款书
 */
public class CustomInvoice {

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
     * 缴款书号码
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceNo")
    @CheckConvert(keys = {"invoiceNo", "jkshm"})
    private String invoiceNo;

    /**
     * 填发日期
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceDate")
    @CheckConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 缴款单位一名称
     */
    @RecognitionConvert(keys = "deptName")
    @CheckConvert(keys = "deptName")
    private String deptName;

    /**
     * 缴款单位一税号
     */
    @RecognitionConvert(keys = "deptTaxNo")
    @CheckConvert(keys = "deptTaxNo")
    private String deptTaxNo;

    /**
     * 缴款单位一账号
     */
    @RecognitionConvert(keys = "deptAccount")
    @CheckConvert(keys = "deptAccount")
    private String deptAccount;

    /**
     * 缴款单位一开户银行
     */
    @RecognitionConvert(keys = "deptBank")
    @CheckConvert(keys = "deptBank")
    private String deptBank;

    /**
     * 缴款单位二名称
     */
    @RecognitionConvert(keys = "secondDeptName")
    @CheckConvert(keys = "secondDeptName")
    private String secondDeptName;

    /**
     * 缴款单位二税号
     */
    @RecognitionConvert(keys = "secondDeptTaxNo")
    @CheckConvert(keys = "secondDeptTaxNo")
    private String secondDeptTaxNo;

    /**
     * 进口口岸代码
     */
    @RecognitionConvert(keys = "portCode")
    @CheckConvert(keys = "portCode")
    private String portCode;

    /**
     * 海关名称
     */
    @RecognitionConvert(keys = "customsName")
    @CheckConvert(keys = "customsName")
    private String customsName;

    /**
     * 收入机关
     */
    @RecognitionConvert(keys = "getOffice")
    @CheckConvert(keys = "getOffice")
    private String getOffice;

    /**
     * 申请单位编码
     */
    @RecognitionConvert(keys = "applyDeptNo")
    @CheckConvert(keys = "applyDeptNo")
    private String applyDeptNo;

    /**
     * 报关单编号
     */
    @RecognitionConvert(keys = "customDeclarationNo")
    @CheckConvert(keys = "customDeclarationNo")
    private String customDeclarationNo;

    /**
     * 申报单号
     */
    @RecognitionConvert(keys = "declareNo")
    @CheckConvert(keys = "declareNo")
    private String declareNo;

    /**
     * 贸易方式
     */
    @RecognitionConvert(keys = "modeTrade")
    @CheckConvert(keys = "modeTrade")
    private String modeTrade;

    /**
     * 预算科目代码
     */
    @RecognitionConvert(keys = "budgetAccountCode")
    @CheckConvert(keys = "budgetAccountCode")
    private String budgetAccountCode;

    /**
     * 收款国库代码
     */
    @RecognitionConvert(keys = "codeCollectionTreasury")
    @CheckConvert(keys = "codeCollectionTreasury")
    private String codeCollectionTreasury;

    /**
     * 合同号
     */
    @RecognitionConvert(keys = "contractNo")
    @CheckConvert(keys = "contractNo")
    private String contractNo;

    /**
     * 运输工具
     */
    @RecognitionConvert(keys = "transToolNo")
    @CheckConvert(keys = "transToolNo")
    private String transToolNo;

    /**
     * 缴款期限
     */
    @RecognitionConvert(keys = "payLimitDate")
    @CheckConvert(keys = "payLimitDate")
    private String payLimitDate;

    /**
     * 提运单号
     */
    @RecognitionConvert(keys = "deliveryNo")
    @CheckConvert(keys = "deliveryNo")
    private String deliveryNo;

    /**
     * 备案号
     */
    @RecognitionConvert(keys = "dealGoodsNo")
    @CheckConvert(keys = "dealGoodsNo")
    private String dealGoodsNo;

    /**
     * 数据来源
     */
    @RecognitionConvert(keys = "dataSource")
    @CheckConvert(keys = "dataSource")
    private String dataSource;

    /**
     * 科目
     */
    @RecognitionConvert(keys = "subject")
    @CheckConvert(keys = "subject")
    private String subject;

    /**
     * 备注
     */
    @RecognitionConvert(keys = "remark")
    @CheckConvert(keys = "remark")
    private String remark;

    /**
     * 税款金额
     */
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;

    /**
     * 税款金额合计
     */
    @RecognitionConvert(keys = "totalAmount")
    @CheckConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * 行项目
     */
    private JSONArray items;

    /**
     * serialNo lists serialNo and invoiceId in its recognition keys but only serialNo in its check
     * keys; either way this returns the single string last stored, or null.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Returns null until setInvoiceType is called, because no key list is attached to this field;
     * auto-unboxing that null throws NullPointerException.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * invoiceNo is marked NullValidate and its check key list also names jkshm; the getter still
     * returns null when unset, since the marking itself does not block an unset field.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * Stores the string verbatim with no trimming, so " 123" and "123" stay different values for
     * any later comparison.
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date object, not a copy; mutating it alters this record.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the caller's Date reference as is, null included.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Unit one and unit two live in separate fields; setting deptName leaves secondDeptName
     * untouched.
     */
    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getDeptTaxNo() {
        return deptTaxNo;
    }

    public void setDeptTaxNo(String deptTaxNo) {
        this.deptTaxNo = deptTaxNo;
    }

    public String getDeptAccount() {
        return deptAccount;
    }

    public void setDeptAccount(String deptAccount) {
        this.deptAccount = deptAccount;
    }

    public String getDeptBank() {
        return deptBank;
    }

    public void setDeptBank(String deptBank) {
        this.deptBank = deptBank;
    }

    /**
     * Unit two has only a name and a tax number here, with no account or bank field, so those
     * values for it cannot be stored in this class.
     */
    public String getSecondDeptName() {
        return secondDeptName;
    }

    public void setSecondDeptName(String secondDeptName) {
        this.secondDeptName = secondDeptName;
    }

    /**
     * Independent of deptTaxNo; nothing checks that the two tax numbers differ or that one is
     * present when the other is.
     */
    public String getSecondDeptTaxNo() {
        return secondDeptTaxNo;
    }

    public void setSecondDeptTaxNo(String secondDeptTaxNo) {
        this.secondDeptTaxNo = secondDeptTaxNo;
    }

    public String getPortCode() {
        return portCode;
    }

    public void setPortCode(String portCode) {
        this.portCode = portCode;
    }

    public String getCustomsName() {
        return customsName;
    }

    public void setCustomsName(String customsName) {
        this.customsName = customsName;
    }

    /**
     * The property is named getOffice, so the JavaBeans accessor becomes getGetOffice; renaming
     * the field or this method changes the property name that introspection and the getOffice key
     * list refer to.
     */
    public String getGetOffice() {
        return getOffice;
    }

    public void setGetOffice(String getOffice) {
        this.getOffice = getOffice;
    }

    public String getApplyDeptNo() {
        return applyDeptNo;
    }

    public void setApplyDeptNo(String applyDeptNo) {
        this.applyDeptNo = applyDeptNo;
    }

    /**
     * customDeclarationNo and declareNo are distinct fields with distinct keys; setting one never
     * fills the other.
     */
    public String getCustomDeclarationNo() {
        return customDeclarationNo;
    }

    public void setCustomDeclarationNo(String customDeclarationNo) {
        this.customDeclarationNo = customDeclarationNo;
    }

    public String getDeclareNo() {
        return declareNo;
    }

    public void setDeclareNo(String declareNo) {
        this.declareNo = declareNo;
    }

    public String getModeTrade() {
        return modeTrade;
    }

    public void setModeTrade(String modeTrade) {
        this.modeTrade = modeTrade;
    }

    /**
     * budgetAccountCode and codeCollectionTreasury are held as text, so leading zeros survive,
     * which a numeric type would lose.
     */
    public String getBudgetAccountCode() {
        return budgetAccountCode;
    }

    public void setBudgetAccountCode(String budgetAccountCode) {
        this.budgetAccountCode = budgetAccountCode;
    }

    public String getCodeCollectionTreasury() {
        return codeCollectionTreasury;
    }

    public void setCodeCollectionTreasury(String codeCollectionTreasury) {
        this.codeCollectionTreasury = codeCollectionTreasury;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getTransToolNo() {
        return transToolNo;
    }

    public void setTransToolNo(String transToolNo) {
        this.transToolNo = transToolNo;
    }

    /**
     * payLimitDate is a String, unlike the Date in invoiceDate, so no parsing or ordering check
     * against invoiceDate happens here.
     */
    public String getPayLimitDate() {
        return payLimitDate;
    }

    public void setPayLimitDate(String payLimitDate) {
        this.payLimitDate = payLimitDate;
    }

    public String getDeliveryNo() {
        return deliveryNo;
    }

    public void setDeliveryNo(String deliveryNo) {
        this.deliveryNo = deliveryNo;
    }

    public String getDealGoodsNo() {
        return dealGoodsNo;
    }

    public void setDealGoodsNo(String dealGoodsNo) {
        this.dealGoodsNo = dealGoodsNo;
    }

    /**
     * Free text with no defined values; nothing in this class reads it to choose behaviour.
     */
    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * totalTaxAmount names taxAmount as a second key in both lists, but only one BigDecimal is
     * kept and this returns it unchanged.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * totalAmount is not derived from totalTaxAmount or items; with line taxes of 100.00 and 30.00
     * in items, this still returns only what setTotalAmount stored, not 130.00.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Stores the BigDecimal with its scale intact, so 130 and 130.00 stay as passed; compare with
     * compareTo rather than equals.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * items has no key list; the getter hands back the stored JSONArray itself, so edits to it
     * change this record.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the caller's array by reference, null included.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
