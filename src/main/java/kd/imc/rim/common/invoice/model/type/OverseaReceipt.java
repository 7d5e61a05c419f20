/*
 * Holds one overseas receipt as a mutable bean; every accessor only reads or writes its field,
 * with no checks or conversion. Most fields list several alternative RecognitionConvert keys, e.g.
 * invoiceNo lists number, invoiceNo, invoiceNumber and documentNo. Every field except invoiceType,
 * pageNo and items carries OverseaMerge. invoiceNo, invoiceDate, invoiceType, currencyName and
 * totalAmount are marked NullValidate. Tax detail is flattened into five numbered slots of type,
 * rate, amount and base, all Strings with no key list.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海外收据
 */
public class OverseaReceipt {

    /**
     * 识别请求流水号
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = "invoiceId")
    private String serialNo;

    /**
     * 发票号码
     *
     */
    @NullValidate
    @OverseaMerge
    @RecognitionConvert(keys = {"number","invoiceNo","invoiceNumber","documentNo"})
    private String invoiceNo;

    /**
     * 开票日期
     *
     */
    @NullValidate
    @OverseaMerge
    @RecognitionConvert(keys = {"date","invoiceDate","issueDate"})
    private Date invoiceDate;

    /**
     * 到期日期
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"duedate","dueDate"})
    private Date dueDate;

    /**
     * 销售方 （供应商）
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"seller","salerName","billFromName","supplierName"})
    private String salerName;

    /**
     * 购货方（客户）
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"buyer","buyerName","billToName","customerName"})
    private String buyerName;

    /**
     * 发票票种
     *
     */
    @NullValidate
    private Long invoiceType;

    /**
     * 币种
     *
     */
    @NullValidate
    @OverseaMerge
    @RecognitionConvert(keys = {"currency","invoiceCurrencyCode"})
    private String currencyName;

    /**
     * 发票总金额（价税合计）
     */
    @NullValidate
    @OverseaMerge
    @RecognitionConvert(keys = {"total","totalAmount"})
    private BigDecimal totalAmount;

    /**
     * 发票总金额（不含税）
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"invoiceAmount","totalNetAmount","taxExclusiveAmount"})
    private BigDecimal invoiceAmount;

    /**
     * 发票总税额
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"taxAmount","totalTaxAmount"})
    private BigDecimal totalTaxAmount;

    /**
     * 购方地址
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerAddress","billToComposite","customerAddress"})
    private String buyerAddress;

    /**
     * 购方银行账号
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerAccount","billToBankAccount"})
    private String buyerAccount;

    /**
     * 购方税号或其他id
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerTaxNo","billToTaxIdentificationNumber","customerTaxId","customerId"})
    private String buyerTaxNo;

    /**
     * 销方税号或其他id
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"salerTaxNo","billFromTaxIdentificationNumber","supplierTaxId","supplierId"})
    private String salerTaxNo;

    /**
     * 销方地址
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"salerAddress","billFromComposite","supplierAddress"})
    private String salerAddress;

    /**
     * 销方银行账号
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"salerAccount","billFromBankAccount"})
    private String salerAccount;

    /**
     * 付款条件
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"paymentType","paymentMethod","paymentMeansCode"})
    private String paymentType;

    /**
     * 所属国家
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"country","billToCountry","billFromCountry","invoiceCountry"})
    private String country;

    /**
     * 采购订单编码
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"purchaseOrderNumber","orderRefId"})
    private String purchaseOrderNumber;

    /**
     * 交期
     */
    @OverseaMerge
    private Date deliveryDate;

    /**
     * 发货单号
     */
    @OverseaMerge
    @RecognitionConvert(keys = "deliveryOrderNumber")
    private String deliverNoteNumber;

    /**
     * 备注
     */
    @OverseaMerge
    private String remark;

    /**
     * 税明细-税种种类1(如VAT)
     */
    @OverseaMerge
    private String taxType1;

    /**
     * 税明细-税率1(18%)
     */
    @OverseaMerge
    private String taxRate1;

    /**
     * 税明细-税额1(500)
     */
    @OverseaMerge
    private String taxAmount1;

    /**
     * 税基1（500）
     */
    @OverseaMerge
    private String invoiceAmount1;

    /**
     * 税明细-税种种类2(如VAT)
     */
    @OverseaMerge
    private String taxType2;

    /**
     * 税明细-税率2(18%)
     */
    @OverseaMerge
    private String taxRate2;

    /**
     * 税明细-税额2(500)
     */
    @OverseaMerge
    private String taxAmount2;

    /**
     * 税基2（500）
     */
    @OverseaMerge
    private String invoiceAmount2;

    /**
     * 税明细-税种种类3(如VAT)
     */
    @OverseaMerge
    private String taxType3;

    /**
     * 税明细-税率3(18%)
     */
    @OverseaMerge
    private String taxRate3;

    /**
     * 税明细-税额3(500)
     */
    @OverseaMerge
    private String taxAmount3;

    /**
     * 税基3（500）
     */
    @OverseaMerge
    private String invoiceAmount3;

    /**
     * 税明细-税种种类4(如VAT)
     */
    @OverseaMerge
    private String taxType4;

    /**
     * 税明细-税率4(18%)
     */
    @OverseaMerge
    private String taxRate4;

    /**
     * 税明细-税额4(500)
     */
    @OverseaMerge
    private String taxAmount4;

    /**
     * 税基4（500）
     */
    @OverseaMerge
    private String invoiceAmount4;

    /**
     * 税明细-税种种类5(如VAT)
     */
    @OverseaMerge
    private String taxType5;

    /**
     * 税明细-税率5(18%)
     */
    @OverseaMerge
    private String taxRate5;

    /**
     * 税明细-税额5(500)
     */
    @OverseaMerge
    private String taxAmount5;

    /**
     * 税基5（500）
     */
    @OverseaMerge
    private String invoiceAmount5;

    /**
     * 收据抬头
     */
    @OverseaMerge
    @RecognitionConvert(keys = "invoiceTitle")
    private String invoiceTitle;

    /**
     * 销方城市
     */
    @OverseaMerge
    @RecognitionConvert(keys = "salerCity")
    private String salerCity;

    /**
     * 销方州/省
     */
    @OverseaMerge
    @RecognitionConvert(keys = "salerState")
    private String salerState;

    /**
     * 销方电话
     */
    @OverseaMerge
    @RecognitionConvert(keys = "salerTelephone")
    private String salerTelephone;

    /**
     * 页码
     */
    @RecognitionConvert(keys = "page")
    private String pageNo;

    /**
     * 行项目
     */
    private JSONArray items;

    /**
     * Unlike the two domestic invoice classes, the only recognition key listed here is invoiceId.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date object, not a copy; the key list accepts date, invoiceDate or
     * issueDate.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Keys duedate and dueDate differ only in case, and both are listed; no rule here requires the
     * due date to fall on or after invoiceDate.
     */
    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * Four keys are listed for the seller: seller, salerName, billFromName and supplierName.
     */
    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * Marked NullValidate but has no recognition key and no OverseaMerge mark; as a boxed Long,
     * unboxing it when unset throws NullPointerException.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * The keys listed are currency and invoiceCurrencyCode; the string is stored as given, with no
     * check against any currency list.
     */
    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Nothing here ties this total to invoiceAmount and totalTaxAmount: 1000 net plus 180 tax with
     * a total of 1200 is kept without complaint.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * Keys are buyerAddress, billToComposite and customerAddress, and the value is held as one
     * unsplit string.
     */
    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    /**
     * Four keys are listed, ending with customerTaxId and customerId; the value is stored as text
     * with no format check.
     */
    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerAddress() {
        return salerAddress;
    }

    public void setSalerAddress(String salerAddress) {
        this.salerAddress = salerAddress;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    /**
     * The key list mixes paymentType, paymentMethod and paymentMeansCode; the text is stored as
     * given.
     */
    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * The key list includes both billToCountry and billFromCountry, so this single field may hold
     * either party's country, and the value alone does not say which.
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(String purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    /**
     * Carries OverseaMerge but lists no recognition key, so it is filled through setDeliveryDate;
     * the returned Date is the stored object.
     */
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    /**
     * The field name says deliverNote, but its only recognition key is deliveryOrderNumber, so
     * renaming the field leaves the listed key unchanged.
     */
    public String getDeliverNoteNumber() {
        return deliverNoteNumber;
    }

    public void setDeliverNoteNumber(String deliverNoteNumber) {
        this.deliverNoteNumber = deliverNoteNumber;
    }

    /**
     * Like deliveryDate, remark has OverseaMerge but no recognition key.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * First of five parallel tax slots: a type, rate, amount and base sharing one number describe
     * one tax line, e.g. taxType2, taxRate2, taxAmount2 and invoiceAmount2 go together. No slot
     * lists a recognition key.
     */
    public String getTaxType1() {
        return taxType1;
    }

    public void setTaxType1(String taxType1) {
        this.taxType1 = taxType1;
    }

    /**
     * Rates are Strings, so text with a percent sign is kept as written; new BigDecimal("18%")
     * throws NumberFormatException, so arithmetic needs the sign stripped first.
     */
    public String getTaxRate1() {
        return taxRate1;
    }

    public void setTaxRate1(String taxRate1) {
        this.taxRate1 = taxRate1;
    }

    /**
     * Slot amounts are Strings, unlike the BigDecimal totals, so "500" + "500" concatenates to
     * "500500"; summing slots needs parsing and skipping null or empty ones.
     */
    public String getTaxAmount1() {
        return taxAmount1;
    }

    public void setTaxAmount1(String taxAmount1) {
        this.taxAmount1 = taxAmount1;
    }

    /**
     * This is slot 1's tax base held as a String, separate from the BigDecimal invoiceAmount total
     * despite the shared stem.
     */
    public String getInvoiceAmount1() {
        return invoiceAmount1;
    }

    public void setInvoiceAmount1(String invoiceAmount1) {
        this.invoiceAmount1 = invoiceAmount1;
    }

    public String getTaxType2() {
        return taxType2;
    }

    public void setTaxType2(String taxType2) {
        this.taxType2 = taxType2;
    }

    public String getTaxRate2() {
        return taxRate2;
    }

    public void setTaxRate2(String taxRate2) {
        this.taxRate2 = taxRate2;
    }

    public String getTaxAmount2() {
        return taxAmount2;
    }

    public void setTaxAmount2(String taxAmount2) {
        this.taxAmount2 = taxAmount2;
    }

    public String getInvoiceAmount2() {
        return invoiceAmount2;
    }

    public void setInvoiceAmount2(String invoiceAmount2) {
        this.invoiceAmount2 = invoiceAmount2;
    }

    public String getTaxType3() {
        return taxType3;
    }

    public void setTaxType3(String taxType3) {
        this.taxType3 = taxType3;
    }

    public String getTaxRate3() {
        return taxRate3;
    }

    public void setTaxRate3(String taxRate3) {
        this.taxRate3 = taxRate3;
    }

    public String getTaxAmount3() {
        return taxAmount3;
    }

    public void setTaxAmount3(String taxAmount3) {
        this.taxAmount3 = taxAmount3;
    }

    public String getInvoiceAmount3() {
        return invoiceAmount3;
    }

    public void setInvoiceAmount3(String invoiceAmount3) {
        this.invoiceAmount3 = invoiceAmount3;
    }

    public String getTaxType4() {
        return taxType4;
    }

    public void setTaxType4(String taxType4) {
        this.taxType4 = taxType4;
    }

    public String getTaxRate4() {
        return taxRate4;
    }

    public void setTaxRate4(String taxRate4) {
        this.taxRate4 = taxRate4;
    }

    public String getTaxAmount4() {
        return taxAmount4;
    }

    public void setTaxAmount4(String taxAmount4) {
        this.taxAmount4 = taxAmount4;
    }

    public String getInvoiceAmount4() {
        return invoiceAmount4;
    }

    public void setInvoiceAmount4(String invoiceAmount4) {
        this.invoiceAmount4 = invoiceAmount4;
    }

    /**
     * Slot 5 is the last slot; a receipt with more than five tax lines has no further slot in this
     * class.
     */
    public String getTaxType5() {
        return taxType5;
    }

    public void setTaxType5(String taxType5) {
        this.taxType5 = taxType5;
    }

    public String getTaxRate5() {
        return taxRate5;
    }

    public void setTaxRate5(String taxRate5) {
        this.taxRate5 = taxRate5;
    }

    public String getTaxAmount5() {
        return taxAmount5;
    }

    public void setTaxAmount5(String taxAmount5) {
        this.taxAmount5 = taxAmount5;
    }

    public String getInvoiceAmount5() {
        return invoiceAmount5;
    }

    public void setInvoiceAmount5(String invoiceAmount5) {
        this.invoiceAmount5 = invoiceAmount5;
    }

    /**
     * Read from the invoiceTitle key only, unlike most fields here, which list several
     * alternatives.
     */
    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getSalerCity() {
        return salerCity;
    }

    public void setSalerCity(String salerCity) {
        this.salerCity = salerCity;
    }

    public String getSalerState() {
        return salerState;
    }

    public void setSalerState(String salerState) {
        this.salerState = salerState;
    }

    public String getSalerTelephone() {
        return salerTelephone;
    }

    public void setSalerTelephone(String salerTelephone) {
        this.salerTelephone = salerTelephone;
    }

    /**
     * Read from the page key; it is the only recognition field without OverseaMerge, and as a
     * String "10" sorts before "2" when compared as text.
     */
    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * Returns the stored JSONArray itself and has no annotation of any kind; changes to the
     * returned array alter this receipt.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the passed array by reference; null is accepted and clears the items.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
