/*
 * Holds the data of a road bus or ship ticket as a plain mutable bean whose getters return and
 * setters overwrite private fields without checks or conversion. Each field except invoiceType
 * lists its RecognitionConvert keys, and NullValidate marks invoiceType and totalAmount. Unlike
 * the train refund voucher, it carries invoiceCode and uses placeOfDeparture and destination
 * rather than station names.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 公路汽车票、轮船票
 */
public class TransportInvoice {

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
     * 乘车（船）日期
     */
    @RecognitionConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 出发地
     */
    @RecognitionConvert(keys = "placeOfDeparture")
    private String placeOfDeparture;

    /**
     * 目的地
     */
    @RecognitionConvert(keys = "destination")
    private String destination;

    /**
     * 旅客姓名
     */
    @RecognitionConvert(keys = "passengerName")
    private String passengerName;

    /**
     * 票价
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * Two RecognitionConvert keys, serialNo and invoiceId, map to this one field.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * invoiceType has NullValidate but no RecognitionConvert key, so it stays null unless set
     * another way, such as this setter.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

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

    /**
     * Per its field comment this is the travel date, though it is keyed as invoiceDate; the Date
     * is returned by reference, not copied.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getPlaceOfDeparture() {
        return placeOfDeparture;
    }

    public void setPlaceOfDeparture(String placeOfDeparture) {
        this.placeOfDeparture = placeOfDeparture;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * The fare, marked NullValidate; it is stored as given, with no scale or sign checks.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
