/*
 * Carries the fields of a paper train ticket as a mutable bean whose getters and setters neither
 * validate nor convert. Only @RecognitionConvert key lists appear here, with no @CheckConvert
 * keys, and only invoiceType and totalAmount carry @NullValidate; every field starts null, and the
 * setters accept null. Compared with the electronic ticket bean, invoiceDate here holds the travel
 * date while trainTime is a String, and the identity number lives in customerIdentityNum rather
 * than idNumber.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 火车票
 */
public class TrainInvoice {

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
     * 票号
     */
    @RecognitionConvert(keys = "invoiceNo")
    private String invoiceNo;

    /**
     * 乘车日期
     */
    @RecognitionConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 车次
     */
    @RecognitionConvert(keys = "trainNum")
    private String trainNum;

    /**
     * 出发站
     */
    @RecognitionConvert(keys = "departureStation")
    private String departureStation;

    /**
     * 到达站
     */
    @RecognitionConvert(keys = "destinationStation")
    private String destinationStation;

    /**
     * 开车时间
     */
    @RecognitionConvert(keys = "trainTime")
    private String trainTime;

    /**
     * 座位号
     */
    @RecognitionConvert(keys = "seat")
    private String seat;

    /**
     * 席别
     */
    @RecognitionConvert(keys = "seatLevel")
    private String seatLevel;

    /**
     * 旅客姓名
     */
    @RecognitionConvert(keys = "passengerName")
    private String passengerName;

    /**
     * 身份证号
     */
    @RecognitionConvert(keys = "customerIdentityNum")
    private String customerIdentityNum;

    /**
     * 票价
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

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date itself, so changes made to the returned object change this ticket's
     * date; no copy is taken on either side.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getDepartureStation() {
        return departureStation;
    }

    public void setDepartureStation(String departureStation) {
        this.departureStation = departureStation;
    }

    public String getDestinationStation() {
        return destinationStation;
    }

    public void setDestinationStation(String destinationStation) {
        this.destinationStation = destinationStation;
    }

    /**
     * Returns the raw string as stored, with no parsing, so comparing or sorting by departure time
     * requires the caller to parse it; null means it was never set.
     */
    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getSeatLevel() {
        return seatLevel;
    }

    public void setSeatLevel(String seatLevel) {
        this.seatLevel = seatLevel;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
