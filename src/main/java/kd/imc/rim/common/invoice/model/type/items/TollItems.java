/*
 * Holds one line of a toll invoice with the same fields and types as TollEleItems. The key lists
 * differ: there are fewer recognition keys and no capitalised ones, goodsCode has check keys only,
 * and licensePlateNumber is among the plate keys. Unannotated fields are reached only through
 * setters, and accessors pass values, including null, through unchanged.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

@SuppressWarnings("deprecation")
@SdkDeprecated
public class TollItems {
    /**
     * goodsName has no ItemName key here, and its check list shares spbm with goodsCode below.
     */
    @RecognitionConvert(keys = {"name", "goodsName"})
    @CheckConvert(keys = {"mc", "spbm", "goodsName"})
    private String     goodsName;

    /**
     * goodsCode has no recognition list, so no recognition key is tied to it;
     * TaxClassificationCode appears here in the check list in both capitalisations.
     */
    @CheckConvert(keys = {"spbm", "goodsCode", "taxClassificationCode", "TaxClassificationCode"})
    private String     goodsCode;

    @CheckConvert(keys = {"jldw", "specificationModel", "specModel", "type", "lx"})
    @RecognitionConvert(keys = {"specification", "specModel", "lx", "vehicle_type"})
    private String     specModel;

    @CheckConvert(keys = {"unitPrice", "price"})
    private BigDecimal unitPrice;

    /**
     * The plate check list begins with ggxh and ends with licensePlateNumber, while the
     * recognition list has only license_plate and vehPlate.
     */
    @CheckConvert(keys = {"ggxh", "vehPlate", "cph", "plateNo", "licensePlateNumber"})
    @RecognitionConvert(keys = {"license_plate", "vehPlate"})
    private String     vehPlate;

    /**
     * startDate and endDate are Date values tied to separate lists, with sl and dj leading the
     * check lists; no ordering between the two dates is enforced.
     */
    @CheckConvert(keys = {"sl", "trafficDateStart", "start_date", "startDate", "txrqq"})
    @RecognitionConvert(keys = {"start_date", "startDate"})
    private Date       startDate;

    @CheckConvert(keys = {"dj", "trafficDateEnd", "end_date", "endDate", "txrqz"})
    @RecognitionConvert(keys = {"end_date", "endDate"})
    private Date       endDate;

    private BigDecimal num;

    /**
     * taxRate is a BigDecimal; this check list has three keys and lacks sl1, which the electronic
     * variant includes.
     */
    @CheckConvert(keys = {"taxRate", "taxrate", "slv"})
    @RecognitionConvert(keys = {"tax_rate", "taxRate"})
    private BigDecimal taxRate;

    private String     unit;

    /**
     * The amount and tax fields use the same three keys under both annotations, and no sum or rate
     * check ties detailAmount, taxAmount and taxRate together.
     */
    @CheckConvert(keys = {"total", "detailAmount", "je"})
    @RecognitionConvert(keys = {"total", "detailAmount", "je"})
    private BigDecimal detailAmount;

    @CheckConvert(keys = {"tax", "taxAmount", "se"})
    @RecognitionConvert(keys = {"tax", "taxAmount", "se"})
    private BigDecimal taxAmount;


    /**
     * Like num and unit, these fields have no key list and remain null until set.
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
