/*
 * Holds one flight line of an electronic air transport invoice as a plain bean. Each field carries
 * two key lists, one in @RecognitionConvert and one in @CheckConvert, naming the keys tied to that
 * field under each annotation. Getters and setters only store and return values, with no
 * validation, copying or defaults, so unset fields stay null and null passes through unchanged.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 电子航空运输
 *
 */
@SuppressWarnings("deprecation")
@SdkDeprecated
public class AirEleItems {

    /**
     * The two annotations keep separate key lists for each field, so a new source key must be
     * added to the list of the annotation that matches its source; adding it to the other list
     * does nothing for that source.
     */
    @RecognitionConvert(keys = {"DepartureStation", "placeOfDeparture"})
    @CheckConvert(keys = {"placeOfDeparture", "sfz"})
    private String placeOfDeparture;

    @RecognitionConvert(keys = {"DestinationStation", "destination"})
    @CheckConvert(keys = {"destination", "mdz"})
    private String  destination;

    @RecognitionConvert(keys = {"FlightSegment", "flightSegment"})
    @CheckConvert(keys = {"flightSegment", "hd"})
    private String flightSegment;

    @RecognitionConvert(keys = {"Carrier", "carrier"})
    @CheckConvert(keys = {"carrier", "cyr"})
    private String carrier;

    @RecognitionConvert(keys = {"Flight", "flightNum"})
    @CheckConvert(keys = {"flightNum", "hbh"})
    private String flightNum;

    @RecognitionConvert(keys = {"Class", "seatGrade"})
    @CheckConvert(keys = {"seatGrade", "zwdj"})
    private String seatGrade;

    /**
     * Both lists here use invoiceDate and cyrq rather than the field name, so carrierDate is
     * reached only through those keys; it is held as a Date.
     */
    @RecognitionConvert(keys = {"CarrierDate", "invoiceDate"})
    @CheckConvert(keys = {"invoiceDate", "cyrq"})
    private Date carrierDate;

    /**
     * airTime is tied to the DepartureTime and takePlaneTime keys but held as a String, so this
     * type implies no date parsing and callers get back whatever text was set.
     */
    @RecognitionConvert(keys = {"DepartureTime", "takePlaneTime"})
    @CheckConvert(keys = {"takePlaneTime", "qfsj"})
    private String airTime;

    @RecognitionConvert(keys = {"FareBasis", "fareBasis"})
    @CheckConvert(keys = {"fareBasis", "kpjbkplb", "kpjblb"})
    private String fareBasis;

    /**
     * effectiveDate and expirationDate are independent Date fields, and nothing in this class
     * checks that the first falls on or before the second.
     */
    @RecognitionConvert(keys = {"EffectiveDate", "effectiveDate"})
    @CheckConvert(keys = {"effectiveDate", "kpsxrq"})
    private Date effectiveDate;

    @RecognitionConvert(keys = {"ExpirationDate", "expirationDate"})
    @CheckConvert(keys = {"expirationDate", "yxjzrq"})
    private Date expirationDate;

    @RecognitionConvert(keys = {"FreeBaggageAllowance", "freeBaggageAllowance"})
    @CheckConvert(keys = {"freeBaggageAllowance", "mfxle"})
    private String freeBaggageAllowance;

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

    public String getFlightSegment() {
        return flightSegment;
    }

    public void setFlightSegment(String flightSegment) {
        this.flightSegment = flightSegment;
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

    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    /**
     * Returns the raw departure-time text as set, possibly null, not a Date.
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

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getFreeBaggageAllowance() {
        return freeBaggageAllowance;
    }

    public void setFreeBaggageAllowance(String freeBaggageAllowance) {
        this.freeBaggageAllowance = freeBaggageAllowance;
    }
}
