/*
 * Holds one line item of a special VAT invoice, all behind plain getters and setters. The fields
 * are name, tax classification code, spec model, unit, quantity, unit price, amount, rate and tax,
 * followed by the discount, zero rate, preferential policy, special management and version fields.
 * The first nine fields carry both a RecognitionConvert and a CheckConvert annotation, and the
 * CheckConvert lists add aliases such as ggxh, jldw, dj and se; the last five carry none. Fields
 * and keys are the same as in OrdinaryItems, so both classes list the same key names, and no value
 * is ever computed from another or checked against it.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 增值税专用发票行项目
 */
public class SpecialItems {

    /**
     * 货物或应税劳务、服务名称
     */
    @RecognitionConvert(keys = {"goodsName", "name"})
    @CheckConvert(keys = {"goodsName", "xmmc", "hwhyslwfwmc"})
    private String goodsName;

    /**
     * 税收分类编码
     */
    @RecognitionConvert(keys = "goodsCode")
    @CheckConvert(keys = {"goodsCode", "spbm", "sphfwssflhbbm"})
    private String goodsCode;

    /**
     * 规格型号
     */
    @RecognitionConvert(keys = "specModel")
    @CheckConvert(keys = {"specModel", "ggxh"})
    private String specModel;

    /**
     * 单位
     */
    @RecognitionConvert(keys = "unit")
    @CheckConvert(keys = {"unit", "jldw"})
    private String unit;

    /**
     * 数量
     */
    @RecognitionConvert(keys = "num")
    @CheckConvert(keys = {"num", "sl"})
    private BigDecimal num;

    /**
     * 单价
     */
    @RecognitionConvert(keys = {"unitPrice", "price"})
    @CheckConvert(keys = {"unitPrice", "price", "dj"})
    private BigDecimal unitPrice;

    /**
     * 金额
     */
    @RecognitionConvert(keys = {"detailAmount", "amount"})
    @CheckConvert(keys = {"detailAmount", "amount", "je"})
    private BigDecimal detailAmount;

    /**
     * 税率
     */
    @RecognitionConvert(keys = "taxRate")
    @CheckConvert(keys = {"taxRate", "sl1", "slv"})
    private BigDecimal taxRate;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"taxAmount", "tax"})
    @CheckConvert(keys = {"taxAmount", "tax", "se"})
    private BigDecimal taxAmount;

    /**
     * 折扣行标志
     */
    private String discountType;

    /**
     * 零税率标识
     */
    private String zeroTaxRateFlag;

    /**
     * 优惠政策标识
     */
    private String preferentialPolicy;

    /**
     * 增值税特殊管理
     */
    private String vatException;

    /**
     * 税收分类编码版本号
     */
    private String versionNo;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    /**
     * Quantity keeps whatever BigDecimal scale it is given, and no rounding happens on set.
     */
    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * Nothing ties detailAmount to quantity and price: num 3 with unitPrice 1.20 does not yield
     * 3.60 here, and the stored value is whatever was last set.
     */
    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    /**
     * The rate's CheckConvert keys are taxRate, sl1 and slv; sl is listed under num instead.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * taxAmount is likewise stored as set, not derived from detailAmount and taxRate.
     */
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

    /**
     * zeroTaxRateFlag, preferentialPolicy and vatException are untagged Strings, and this class
     * enforces no range of values for them.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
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

    /**
     * Each setter overwrites its field with no check, so passing null clears it.
     */
    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }
}
