/*
 * Holds one flight segment of a passenger itinerary as plain mutable state with a getter and
 * setter pair per field: departure place, destination, carrier, flight number, seat grade,
 * boarding date, boarding time and fare basis. Every field except the date is a String. Each field
 * carries a RecognitionConvert annotation whose single key is the same as the field name. No
 * method validates, derives or cross-checks a value, so any field stays null until its setter is
 * called.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 航空运输电子客票行程单（纸质）航段
 */
public class AirItems {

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
     * 乘机日期
     */
    @RecognitionConvert(keys = "carrierDate")
    private Date carrierDate;

    /**
     * 乘机时间
     */
    @RecognitionConvert(keys = "airTime")
    private String airTime;

    /**
     * 客票级别/客票类别
     */
    @RecognitionConvert(keys = "fareBasis")
    private String fareBasis;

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

    /**
     * Returns the stored Date reference itself, so a caller that mutates the returned object also
     * changes this segment.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    /**
     * The boarding time is kept as free text, separate from carrierDate, and nothing here combines
     * the two into one instant.
     */
    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getFareBasis() {
        return fareBasis;
    }

    public void setFareBasis(String fareBasis) {
        this.fareBasis = fareBasis;
    }
}
