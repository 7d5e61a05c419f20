/*
 * Mutable holder for a taxi receipt: serial number, type id, code, number, ride date, place and
 * total. Fields have @RecognitionConvert key lists and no @CheckConvert; only invoiceType and
 * totalAmount carry @NullValidate, while code, number and date do not. Setters store values as
 * given, nulls included, and getters return the same references.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 出租车票
 */
public class TaxiInvoice {

    /**
     * 识别请求流水号
     */
    @RecognitionConvert(keys = {"serialNo", "invoiceId"})
    private String serialNo;

    /**
     * 发票票种
     */
    @NullValidate
    private Long invoiceType;

    /**
     * 发票代码
     */
    @RecognitionConvert(keys = "invoiceCode")
    private String invoiceCode;

    /**
     * 发票号码
     */
    @RecognitionConvert(keys = "invoiceNo")
    private String invoiceNo;

    /**
     * 乘车日期
     */
    @RecognitionConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 开票地点
     */
    @RecognitionConvert(keys = "place")
    private String place;

    /**
     * 金额
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * invoiceType has no key list in any annotation; this setter is its only shown source, and it
     * accepts null.
     */
    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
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

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the caller's Date reference without copying, and getInvoiceDate returns that same
     * object, so a change made through either side shows in both.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
