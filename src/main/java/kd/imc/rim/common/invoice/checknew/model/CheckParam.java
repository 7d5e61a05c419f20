/*
 * Carries one invoice's check input to a CheckService, together with the caller's org data and
 * cache window. The same class also holds the parameters rebuilt from a cached response for
 * compareParam. The open API fills it through the setters, and internal code uses the
 * constructors.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 发票查验参数. A fastjson bean: the open API parses it from JSON, so every field has a setter.
 */
public class CheckParam {

    /**
     * The services trim this when they key or send it, so null and "" are treated alike.
     */
    private String invoiceCode;

    /**
     * This is part of the cache key; an empty number turns the response cache off for both reading
     * and writing.
     */
    private String invoiceNo;

    /**
     * 发票类型（系统类型编码）
     */
    private Long invoiceType;

    /**
     * 开票日期 yyyy-MM-dd
     */
    private String invoiceDate;

    /**
     * 不含税金额
     */
    private BigDecimal invoiceMoney;

    /**
     * 校验码
     */
    private String checkCode;

    /**
     * 价税合计
     */
    private BigDecimal totalAmount;

    /**
     * 扩展参数：orgId、taxNo、eid
     */
    private Map<String, Object> extMap;

    /**
     * 查验结果缓存天数，0为未设置
     */
    private int cacheDate;

    private String buyerName;

    /**
     * Only the cloud check sends this, as buyerTaxNo.
     */
    private String buyerTaxNo;

    private Boolean haveFile;

    /**
     * 数电票号码
     */
    private String etaxInvoiceNo;

    /**
     * All fields start null here, and cacheDate starts at 0, which leaves the cache off until set.
     */
    public CheckParam() {
    }

    /**
     * This form leaves extMap null and cacheDate 0, so a param built this way never reads the
     * cache, and the services pass a null org and tax number.
     */
    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate,
            BigDecimal invoiceMoney, String checkCode, BigDecimal totalAmount) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        this.invoiceDate = invoiceDate;
        this.invoiceMoney = invoiceMoney;
        this.checkCode = checkCode;
        this.totalAmount = totalAmount;
    }

    /**
     * The date is kept as yyyy-MM-dd text; a null date gives a null invoiceDate.
     */
    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate,
            BigDecimal invoiceMoney, String checkCode, BigDecimal totalAmount) {
        // The Date is formatted in the JVM's default time zone; a new formatter is made per call
        // because SimpleDateFormat is not thread-safe.
        this(invoiceCode, invoiceNo, invoiceType,
                invoiceDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(invoiceDate),
                invoiceMoney, checkCode, totalAmount);
    }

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

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(BigDecimal invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * The services cast orgId to Long and taxNo to String, so values of other types fail with
     * ClassCastException.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    /**
     * getReultFormDb reads this as a day count; zero or negative turns lookups off, but
     * saveReultToDb still stores responses.
     */
    public int getCacheDate() {
        return cacheDate;
    }

    public void setCacheDate(int cacheDate) {
        this.cacheDate = cacheDate;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public void setHaveFile(Boolean haveFile) {
        this.haveFile = haveFile;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }
}
