/*
 * Holds one overseas invoice as a mutable bean: header identifiers, dates, seller and buyer
 * details, amounts, five numbered tax-breakdown slots kept as text, page and type metadata, and
 * line items as JSON arrays. Every field is an object type, so each one is null until its setter
 * runs, and every accessor only stores or returns the reference with no conversion or check. Many
 * fields carry RecognitionConvert annotations listing alternative key names, plus OverseaMerge or
 * NullValidate marks. The class applies none of these annotations itself. The whole type is marked
 * SdkDeprecated.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

/**
 *  表示一张海外发票
 */
@SdkDeprecated
public class OverSeaInvoice {

    /**
     * 识别请求流水号
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = "invoiceId")
    private String serialNo;
    /**
     * AWS识别请求流水号
     *
     */
    private String awsSerialNo;
    /**
     * 发票代码
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"code","invoiceCode"})
    private String invoiceCode;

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
     * 订单号（客户订单号）
     *
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"orderNo","purchaseOrderNumber","orderRefId"})
    private String orderNo;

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
     * 发票旋转角度
     *
     */
    @RecognitionConvert(keys = {"orientation","rotationAngle"})
    private BigDecimal rotationAngle;

    /**
     * 表示框选的票面的大小
     *
     */
    private String region;

    /**
     * 表示框选的票面的大小
     *
     */
    private String pixel;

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
     * 账单来源国家编码
     */
    @OverseaMerge
    @RecognitionConvert(keys = "billFromCountryCode")
    private String billFromCountryCode;

    /**
     * 采购订单编码
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"purchaseOrderNumber","orderRefId"})
    private String purchaseOrderNumber;

    /**
     * 供应商BRN号（商业登记号）
     */
    @OverseaMerge
    @RecognitionConvert(keys = "billFromBusinessRegistrationNumber")
    private String sellerRegisterNumber;

    /**
     * 订单号（发票）
     */
    @OverseaMerge
    @RecognitionConvert(keys = "salesOrderNumber")
    private String headerSalesOrderNumber;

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
     * 页码
     */
    @RecognitionConvert(keys = "page")
    private String pageNo;

    /**
     * 发票类型
     */
    @RecognitionConvert(keys = {"invoiceSubType","invoiceTypeCode"})
    private String invoiceSubType;


    /**
     * 文档类型
     */
    @RecognitionConvert(keys = {"documentType"})
    private String documentType;

    /**
     * 发票类型Code
     */
    @RecognitionConvert(keys = {"invoiceSubTypeCode"})
    private String invoiceSubTypeCode;
    /**
     * 自我开票
     */
    @RecognitionConvert(keys = {"selfBilled"})
    private String selfBilled;
    /**
     * 计税币种
     */
    @RecognitionConvert(keys = {"taxCurrencyCode"})
    private String taxCurrencyCode;
    /**
     * 汇率
     */
    @RecognitionConvert(keys = {"exchangeRate"})
    private String exchangeRate;
    /**
     * 发票状态
     */
    @RecognitionConvert(keys = {"invoiceStatus"})
    private String invoiceStatus;

    /**
     * 发票名称
     */
    @RecognitionConvert(keys = {"nameOfInvoice"})
    private String nameOfInvoice;


    /**
     * 行项目
     */
    private JSONArray items;
    /**
     * 原发票参考
     */
    private JSONArray originalInvoiceReferences;


    /**
     * serialNo's RecognitionConvert lists a single key, invoiceId, so the key name differs from
     * the field name; the value comes back exactly as last stored.
     */
    public String getSerialNo()
    {
        return serialNo;
    }

    /**
     * Accepts any string, null included; nothing here checks format or uniqueness.
     */
    public void setSerialNo(String serialNo)
    {
        this.serialNo = serialNo;
    }

    /**
     * awsSerialNo carries no annotations, unlike serialNo, so no key list or merge mark applies to
     * it.
     */
    public String getAwsSerialNo() { return awsSerialNo; }

    public void setAwsSerialNo(String awsSerialNo) { this.awsSerialNo = awsSerialNo; }

    /**
     * invoiceCode is keyed by code or invoiceCode and, unlike invoiceNo, has no NullValidate mark.
     */
    public String getInvoiceCode()
    {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode)
    {
        this.invoiceCode = invoiceCode;
    }

    /**
     * invoiceNo is one of the NullValidate fields; its RecognitionConvert lists four keys in the
     * order number, invoiceNo, invoiceNumber, documentNo.
     */
    public String getInvoiceNo()
    {
        return invoiceNo;
    }

    /**
     * Stores null as readily as a value, because the NullValidate mark on the field is not
     * enforced by this setter.
     */
    public void setInvoiceNo(String invoiceNo)
    {
        this.invoiceNo = invoiceNo;
    }

    /**
     * invoiceType is a Long marked NullValidate but has no RecognitionConvert keys and no
     * OverseaMerge mark, so this setter is its public route for a value.
     */
    public Long getInvoiceType()
    {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType)
    {
        this.invoiceType = invoiceType;
    }

    /**
     * rotationAngle is keyed by orientation or rotationAngle and has RecognitionConvert but no
     * OverseaMerge mark; the BigDecimal is returned as stored, with no unit or range check.
     */
    public BigDecimal getRotationAngle()
    {
        return rotationAngle;
    }

    public void setRotationAngle(BigDecimal rotationAngle)
    {
        this.rotationAngle = rotationAngle;
    }


    /**
     * region has no annotations; its string format is not fixed by this class.
     */
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * pixel, like region, has no annotations and is stored as free text.
     */
    public String getPixel()
    {
        return pixel;
    }

    public void setPixel(String pixel)
    {
        this.pixel = pixel;
    }

    /**
     * totalAmount is the tax-inclusive total and is marked NullValidate; nothing here ties it to
     * invoiceAmount plus totalTaxAmount, so 1180 is kept as given even when the other two read
     * 1000 and 100.
     */
    public BigDecimal getTotalAmount()
    {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount)
    {
        this.totalAmount = totalAmount;
    }

    /**
     * Returns the stored Date object itself, so changing it through this reference also changes
     * this invoice.
     */
    public Date getInvoiceDate()
    {
        return invoiceDate;
    }

    /**
     * Keeps the caller's Date instance rather than a copy; later changes the caller makes to it
     * show through getInvoiceDate.
     */
    public void setInvoiceDate(Date invoiceDate)
    {
        this.invoiceDate = invoiceDate;
    }


    /**
     * currencyName is marked NullValidate and keyed by currency or invoiceCurrencyCode; it is free
     * text with no check against a currency list.
     */
    public String getCurrencyName()
    {
        return currencyName;
    }

    public void setCurrencyName(String currencyName)
    {
        this.currencyName = currencyName;
    }


    /**
     * dueDate, unlike invoiceDate, has no NullValidate mark, so null is an expected value; the
     * Date is returned by reference.
     */
    public Date getDueDate()
    {
        return dueDate;
    }

    public void setDueDate(Date dueDate)
    {
        this.dueDate = dueDate;
    }

    /**
     * salerName's keys cover the bill-from side: seller, salerName, billFromName and supplierName.
     */
    public String getSalerName()
    {
        return salerName;
    }

    public void setSalerName(String salerName)
    {
        this.salerName = salerName;
    }

    /**
     * buyerName's keys cover the bill-to side: buyer, buyerName, billToName and customerName.
     */
    public String getBuyerName()
    {
        return buyerName;
    }

    public void setBuyerName(String buyerName)
    {
        this.buyerName = buyerName;
    }

    /**
     * orderNo lists purchaseOrderNumber and orderRefId among its keys, and purchaseOrderNumber
     * lists those same two, so both fields share those key names.
     */
    public String getOrderNo()
    {
        return orderNo;
    }

    public void setOrderNo(String orderNo)
    {
        this.orderNo = orderNo;
    }

    /**
     * invoiceAmount is the tax-exclusive total, keyed by invoiceAmount, totalNetAmount or
     * taxExclusiveAmount, and carries no NullValidate mark.
     */
    public BigDecimal getInvoiceAmount()
    {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount)
    {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * totalTaxAmount is keyed by taxAmount or totalTaxAmount; it is kept apart from the per-slot
     * taxAmount1 to taxAmount5 strings and is not derived from them.
     */
    public BigDecimal getTotalTaxAmount()
    {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount)
    {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * buyerAddress includes billToComposite among its keys, so one string may hold a whole
     * composite address.
     */
    public String getBuyerAddress()
    {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress)
    {
        this.buyerAddress = buyerAddress;
    }

    /**
     * buyerAccount is keyed by buyerAccount or billToBankAccount.
     */
    public String getBuyerAccount()
    {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount)
    {
        this.buyerAccount = buyerAccount;
    }

    /**
     * buyerTaxNo's keys include customerId as well as tax-number keys, so the value is not always
     * a tax number.
     */
    public String getBuyerTaxNo()
    {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo)
    {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * salerAddress mirrors buyerAddress on the bill-from side, with billFromComposite among its
     * keys.
     */
    public String getSalerAddress()
    {
        return salerAddress;
    }

    public void setSalerAddress(String salerAddress) { this.salerAddress = salerAddress; }

    /**
     * salerAccount is keyed by salerAccount or billFromBankAccount.
     */
    public String getSalerAccount()
    {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount)
    {
        this.salerAccount = salerAccount;
    }

    /**
     * paymentType is keyed by paymentType, paymentMethod or paymentMeansCode, so it can hold a
     * method name or a code as text.
     */
    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * country lists both billToCountry and billFromCountry among its keys, so the one field does
     * not say which party's country it holds.
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * billFromCountryCode has the single key billFromCountryCode and is kept apart from country.
     */
    public String getBillFromCountryCode() {
        return billFromCountryCode;
    }

    public void setBillFromCountryCode(String billFromCountryCode) {
        this.billFromCountryCode = billFromCountryCode;
    }

    /**
     * purchaseOrderNumber shares the purchaseOrderNumber and orderRefId keys with orderNo.
     */
    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(String purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    /**
     * deliveryDate has an OverseaMerge mark but no RecognitionConvert keys, and the Date is
     * returned by reference.
     */
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    /**
     * deliverNoteNumber is keyed by deliveryOrderNumber.
     */
    public String getDeliverNoteNumber() {
        return deliverNoteNumber;
    }

    public void setDeliverNoteNumber(String deliverNoteNumber) {
        this.deliverNoteNumber = deliverNoteNumber;
    }

    /**
     * salerTaxNo's keys include supplierId, so it may hold an identifier other than a tax number.
     */
    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * remark has an OverseaMerge mark but no RecognitionConvert keys.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Tax slot 1 opens a group of four strings: type, rate, amount and base. Slots 2 to 5 repeat
     * the same layout under their own number.
     */
    public String getTaxType1() {
        return taxType1;
    }

    public void setTaxType1(String taxType1) {
        this.taxType1 = taxType1;
    }

    /**
     * The rate is kept as text such as 18%, sign included; nothing here parses it or checks it
     * against the slot's amount and base.
     */
    public String getTaxRate1() {
        return taxRate1;
    }

    public void setTaxRate1(String taxRate1) {
        this.taxRate1 = taxRate1;
    }

    /**
     * The slot amount is a String, not a BigDecimal like totalTaxAmount, so summing slots needs
     * parsing outside this class.
     */
    public String getTaxAmount1() {
        return taxAmount1;
    }

    public void setTaxAmount1(String taxAmount1) {
        this.taxAmount1 = taxAmount1;
    }

    /**
     * invoiceAmount1 is the taxable base for slot 1; with base 500 and rate 18% the slot amount
     * would be 90, but the class stores whatever it is given.
     */
    public String getInvoiceAmount1() {
        return invoiceAmount1;
    }

    public void setInvoiceAmount1(String invoiceAmount1) {
        this.invoiceAmount1 = invoiceAmount1;
    }

    /**
     * Slot 2 follows the slot 1 layout; slots are independent, so slot 2 may be filled while slot
     * 1 stays null.
     */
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

    /**
     * Slot 3 has the same four string fields and OverseaMerge marks as the other slots.
     */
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

    /**
     * Slot 4 repeats the same pattern; none of the slot fields have RecognitionConvert keys.
     */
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
     * Slot 5 is the last numbered slot; the class has no field for a sixth tax breakdown.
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
     * pageNo is a String keyed by page, so a value like 2 comes back as text.
     */
    public String getPageNo() {
        return pageNo;
    }

    /**
     * The parameter is named page, matching the RecognitionConvert key, while the field is pageNo.
     */
    public void setPageNo(String page) {
        this.pageNo = page;
    }

    /**
     * Returns the stored fastjson JSONArray itself; adding or removing items through it changes
     * this invoice.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the caller's array instance; items has no annotations, and the element structure is
     * not defined here.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    /**
     * originalInvoiceReferences is null until set and is returned by reference like items.
     */
    public JSONArray getOriginalInvoiceReferences() {
        return originalInvoiceReferences;
    }

    public void setOriginalInvoiceReferences(JSONArray originalInvoiceReferences) {
        this.originalInvoiceReferences = originalInvoiceReferences;
    }

    /**
     * invoiceSubType is keyed by invoiceSubType or invoiceTypeCode and is separate from both
     * invoiceSubTypeCode and the Long invoiceType.
     */
    public String getInvoiceSubType() {
        return invoiceSubType;
    }

    public void setInvoiceSubType(String invoiceSubType) {
        this.invoiceSubType = invoiceSubType;
    }

    /**
     * documentType has the single key documentType and no merge or null marks.
     */
    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /**
     * invoiceSubTypeCode has its own key, invoiceSubTypeCode, distinct from the keys of
     * invoiceSubType.
     */
    public String getInvoiceSubTypeCode() {
        return invoiceSubTypeCode;
    }

    public void setInvoiceSubTypeCode(String invoiceSubTypeCode) {
        this.invoiceSubTypeCode = invoiceSubTypeCode;
    }

    /**
     * selfBilled is kept as a String, not a boolean, so callers compare text values themselves.
     */
    public String getSelfBilled() {
        return selfBilled;
    }

    public void setSelfBilled(String selfBilled) {
        this.selfBilled = selfBilled;
    }

    /**
     * taxCurrencyCode is stored apart from currencyName, so the tax currency may differ from the
     * invoice currency.
     */
    public String getTaxCurrencyCode() {
        return taxCurrencyCode;
    }

    public void setTaxCurrencyCode(String taxCurrencyCode) {
        this.taxCurrencyCode = taxCurrencyCode;
    }

    /**
     * The exchange rate stays text, for example 7.10, and no conversion between currencies happens
     * in this class.
     */
    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     * invoiceStatus is keyed by invoiceStatus and is free text.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * sellerRegisterNumber is keyed by billFromBusinessRegistrationNumber, separate from
     * salerTaxNo.
     */
    public String getSellerRegisterNumber() {
        return sellerRegisterNumber;
    }

    public void setSellerRegisterNumber(String sellerRegisterNumber) {
        this.sellerRegisterNumber = sellerRegisterNumber;
    }

    /**
     * headerSalesOrderNumber is keyed by salesOrderNumber, a key that neither orderNo nor
     * purchaseOrderNumber lists.
     */
    public String getHeaderSalesOrderNumber() {
        return headerSalesOrderNumber;
    }

    public void setHeaderSalesOrderNumber(String headerSalesOrderNumber) {
        this.headerSalesOrderNumber = headerSalesOrderNumber;
    }

    /**
     * nameOfInvoice is keyed by nameOfInvoice and, like the other late fields, carries no
     * OverseaMerge mark.
     */
    public String getNameOfInvoice() {
        return nameOfInvoice;
    }

    public void setNameOfInvoice(String nameOfInvoice) {
        this.nameOfInvoice = nameOfInvoice;
    }
}
