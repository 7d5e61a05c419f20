/*
 * Holds one air passenger itinerary record as a plain mutable bean: private fields, each with a
 * get and set pair, and no logic, derivation or cross-field checks. Most fields carry a
 * RecognitionConvert key list. invoiceType and totalAmount are marked NullValidate, and items
 * carries no annotation at all. No setter reads another field, so calls may come in any order. The
 * fare parts and the total are stored side by side, and nothing here sums them or checks that they
 * agree.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 航空运输电子客票行程单（纸质）
 */
public class AirInvoice {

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
     * 印刷序号
     */
    @RecognitionConvert(keys = "invoiceCode")
    private String invoiceCode;

    /**
     * 电子客票号码
     */
    @RecognitionConvert(keys = "invoiceNo")
    private String invoiceNo;

    /**
     * 填开日期
     */
    @RecognitionConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 旅客姓名
     */
    @RecognitionConvert(keys = {"customerName", "passengerName"})
    private String customerName;

    /**
     * 有效身份证件号码
     */
    @RecognitionConvert(keys = "customerIdentityNum")
    private String customerIdentityNum;

    /**
     * 电子客票号码
     */
    @RecognitionConvert(keys = "electronicTicketNum")
    private String electronicTicketNum;

    /**
     * 签注
     */
    @RecognitionConvert(keys = "endorsement")
    private String endorsement;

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
     * 承运人
     */
    @RecognitionConvert(keys = "carrier")
    private String carrier;

    /**
     * 航班号
     */
    @RecognitionConvert(keys = "flightNum")
    private String flightNum;

    /**
     * 座位等级
     */
    @RecognitionConvert(keys = "seatGrade")
    private String seatGrade;

    /**
     * 座位等级名称
     */
    @RecognitionConvert(keys = "seatGradeName")
    private String seatGradeName;

    /**
     * 乘机时间
     */
    @RecognitionConvert(keys = "airTime")
    private String airTime;

    /**
     * 销售单位代号
     */
    @RecognitionConvert(keys = {"salesUnitCode", "agentCode"})
    private String salesUnitCode;

    /**
     * 填开单位
     */
    @RecognitionConvert(keys = "fillingUnit")
    private String fillingUnit;

    /**
     * 国内国际标识
     */
    @RecognitionConvert(keys = "internationalFlag")
    private String internationalFlag;

    /**
     * 票价
     */
    @RecognitionConvert(keys = "invoiceAmount")
    private BigDecimal invoiceAmount;

    /**
     * 燃油附加费
     */
    @RecognitionConvert(keys = "fuelSurcharge")
    private BigDecimal fuelSurcharge;

    /**
     * 民航发展基金
     */
    @RecognitionConvert(keys = "airportConstructionFee")
    private BigDecimal airportConstructionFee;

    /**
     * 其他税费
     */
    @RecognitionConvert(keys = "otherTotalTaxAmount")
    private BigDecimal otherTotalTaxAmount;

    /**
     * 保险费
     */
    @RecognitionConvert(keys = "insurancePremium")
    private BigDecimal insurancePremium;

    /**
     * 税率
     */
    @RecognitionConvert(keys = "taxRate")
    private BigDecimal taxRate;

    /**
     * 税额
     */
    @RecognitionConvert(keys = "totalTaxAmount")
    private BigDecimal totalTaxAmount;

    /**
     * 合计
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * 行项目
     */
    private JSONArray items;

    /**
     * Returns the stored string, or null if nothing was set; the field's key list names both
     * serialNo and invoiceId, but only one value is ever held.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * invoiceType has NullValidate but no key list, so it is most directly filled through
     * setInvoiceType; until then this returns null, and unboxing that null into a long throws
     * NullPointerException.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * Stores the boxed value as given, null included; no range or known-type check happens here,
     * and the NullValidate marking is enforced elsewhere if at all.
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

    /**
     * invoiceNo and electronicTicketNum are separate fields with separate keys; setting one never
     * changes the other, so read the one your source actually fills.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date instance itself, not a copy, so a caller who calls setTime on the
     * result changes this record's date too.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the caller's reference; later changes the caller makes to that Date object show
     * through getInvoiceDate.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getElectronicTicketNum() {
        return electronicTicketNum;
    }

    public void setElectronicTicketNum(String electronicTicketNum) {
        this.electronicTicketNum = electronicTicketNum;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    /**
     * placeOfDeparture and destination are independent strings; nothing checks that they differ or
     * that either is present.
     */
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

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    /**
     * airTime is kept as plain text, unlike invoiceDate, so no parsing or format check happens on
     * set or get; convert it yourself before comparing it with a date.
     */
    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getSalesUnitCode() {
        return salesUnitCode;
    }

    public void setSalesUnitCode(String salesUnitCode) {
        this.salesUnitCode = salesUnitCode;
    }

    /**
     * fillingUnit and salesUnitCode are unrelated fields; salesUnitCode's key list also names
     * agentCode, while fillingUnit has a single key.
     */
    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    /**
     * Free text; no set of allowed values is defined or checked in this class.
     */
    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    /**
     * invoiceAmount, fuelSurcharge, airportConstructionFee, otherTotalTaxAmount and
     * insurancePremium are stored independently; with 1000.00, 50.00 and 50.00 set, totalAmount
     * still holds only what setTotalAmount received, not 1100.00.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    /**
     * taxRate and totalTaxAmount are not linked; with a rate of 0.09 on a fare of 1000.00, the tax
     * field keeps whatever was set rather than 90.00.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * Returns the total exactly as set, scale included; BigDecimal.equals treats 1200.00 and 1200
     * as different, so compare totals with compareTo, which gives 0 for that pair.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Accepts null despite the NullValidate marking; this setter enforces nothing.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Returns the same JSONArray that was stored, so adding to or removing from the result changes
     * this record's items.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the caller's array by reference; items has no key list, so this setter is the direct
     * way to fill it.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
