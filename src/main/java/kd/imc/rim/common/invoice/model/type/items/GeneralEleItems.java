/*
 * Holds one line item of a general machine-printed electronic invoice: goods name, tax
 * classification code, spec model, unit, quantity, unit price, amount, rate and tax, plus a zero
 * tax rate flag, each with a getter and setter. The nine value fields carry only a
 * RecognitionConvert annotation. goodsName, unitPrice, detailAmount and taxAmount each list a
 * second key: name, price, amount and tax. Unlike OrdinaryItems and SpecialItems, no field here
 * carries CheckConvert, and zeroTaxRateFlag has no annotation at all.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通用机打电子发票行项目
 */
public class GeneralEleItems {

    /**
     * 项目名称
     */
    @RecognitionConvert(keys = {"goodsName", "name"})
    private String goodsName;

    /**
     * 税收分类编码
     */
    @RecognitionConvert(keys = "goodsCode")
    private String goodsCode;

    /**
     * 规格型号
     */
    @RecognitionConvert(keys = "specModel")
    private String specModel;

    /**
     * 单位
     */
    @RecognitionConvert(keys = "unit")
    private String unit;

    /**
     * 数量
     */
    @RecognitionConvert(keys = "num")
    private BigDecimal num;

    /**
     * 单价
     */
    @RecognitionConvert(keys = {"unitPrice", "price"})
    private BigDecimal unitPrice;

    /**
     * 金额
     */
    @RecognitionConvert(keys = {"detailAmount", "amount"})
    private BigDecimal detailAmount;

    /**
     * 税率
     */
    @RecognitionConvert(keys = "taxRate")
    private BigDecimal taxRate;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"taxAmount", "tax"})
    private BigDecimal taxAmount;

    /**
     * 零税率标识
     */
    private String zeroTaxRateFlag;

    /**
     * Each getter returns the field unchanged and returns null when nothing was set.
     */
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

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    /**
     * taxRate and taxAmount are stored separately, so an amount of 100.00 at rate 0.13 does not
     * make taxAmount 13.00 unless a caller sets it.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * zeroTaxRateFlag is a raw String, and this class does not enforce its allowed values.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
