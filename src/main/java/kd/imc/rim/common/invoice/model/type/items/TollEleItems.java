/*
 * Holds one line of an electronic toll invoice. Annotated fields list keys for @CheckConvert and
 * @RecognitionConvert, and the recognition lists add capitalised keys such as ItemName,
 * VehicleType, Amount and ComTaxAm that the TollItems lists lack. Fields without annotations, such
 * as num, unit, the discount and tax-policy flags and versionNo, are set only through their
 * setters. Accessors store and return values without checks, so null and any number pass through.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 电子过路费
 *
 */
@SuppressWarnings("deprecation")
@SdkDeprecated
public class TollEleItems {

    /**
     * spbm appears in the check lists of both goodsName and goodsCode, so one key is listed for
     * two fields; which field it fills depends on how those lists are read, not on this class.
     */
    @RecognitionConvert(keys = {"name", "goodsName", "ItemName"})
    @CheckConvert(keys = {"mc", "spbm", "goodsName", "hwhyslwfwmc"})
    private String     goodsName;

    @RecognitionConvert(keys = {"goodsCode", "TaxClassificationCode"})
    @CheckConvert(keys = {"spbm", "goodsCode", "taxClassificationCode", "sphfwssflhbbm"})
    private String     goodsCode;

    /**
     * jldw, type and lx all point here in the check list, and MeaUnits in the recognition list
     * also lands here rather than in unit, which has no annotation.
     */
    @CheckConvert(keys = {"jldw", "specificationModel", "specModel", "type", "lx", "cllxmc"})
    @RecognitionConvert(keys = {"specification", "specModel", "lx", "vehicle_type", "VehicleType", "MeaUnits"})
    private String     specModel;

    /**
     * unitPrice has a check list only, so no recognition key is tied to it.
     */
    @CheckConvert(keys = {"unitPrice", "price"})
    private BigDecimal unitPrice;

    @CheckConvert(keys = {"ggxh", "vehPlate", "cph", "plateNo", "cphm"})
    @RecognitionConvert(keys = {"license_plate", "vehPlate", "PlateNumber"})
    private String     vehPlate;

    /**
     * This check list starts with sl and the endDate list starts with dj; both dates are Date
     * objects, and nothing requires startDate to be on or before endDate.
     */
    @CheckConvert(keys = {"sl", "trafficDateStart", "start_date", "startDate", "txrqq"})
    @RecognitionConvert(keys = {"start_date", "startDate", "StartDatesOfPassage"})
    private Date       startDate;

    @CheckConvert(keys = {"dj", "trafficDateEnd", "end_date", "endDate", "txrqz"})
    @RecognitionConvert(keys = {"end_date", "endDate", "EndDatesOfPassage"})
    private Date       endDate;

    private BigDecimal num;

    /**
     * taxRate is a BigDecimal, so a value such as 0.09 or 9 is kept as given; this class does not
     * convert between the two forms.
     */
    @CheckConvert(keys = {"taxRate", "taxrate", "sl1", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
    private BigDecimal taxRate;

    private String     unit;

    /**
     * detailAmount and taxAmount are independent, and nothing here checks taxAmount against
     * detailAmount times taxRate; an amount of 100.00 at 0.09 need not hold a tax of 9.00.
     */
    @CheckConvert(keys = {"total", "detailAmount", "je"})
    @RecognitionConvert(keys = {"total", "detailAmount", "je", "Amount"})
    private BigDecimal detailAmount;

    @CheckConvert(keys = {"tax", "taxAmount", "se"})
    @RecognitionConvert(keys = {"tax", "taxAmount", "se", "ComTaxAm"})
    private BigDecimal taxAmount;


    /**
     * These four flags and versionNo carry no key list and stay null unless a setter is called.
     */
    private String     discountType;
    private String     zeroTaxRateFlag;
    private String     preferentialPolicy;
    private String     vatException;

    private String     versionNo;//税收版本号



    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getPreferentialPolicy() {
        return preferentialPolicy;
    }

    public void setPreferentialPolicy(String preferentialPolicy) {
        this.preferentialPolicy = preferentialPolicy;
    }

    public String getVatException() {
        return vatException;
    }

    public void setVatException(String vatException) {
        this.vatException = vatException;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
