/*
 * Holds one goods line of a customs payment document: tax number info, goods name, quantity, unit,
 * dutiable price, tax rate and tax amount, plus an item source. Numeric values are BigDecimal and
 * are stored exactly as given, with no rounding and no check that the tax amount fits price and
 * rate. Every field but itemSource carries a RecognitionConvert and a CheckConvert annotation with
 * identical keys. For unitPrice and taxAmount those keys include a second name, price and tax.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海关缴款书货物明细
 */
public class CustomItems {

    /**
     * 税号信息
     */
    @RecognitionConvert(keys = "taxnoInfo")
    @CheckConvert(keys = "taxnoInfo")
    private String taxnoInfo;

    /**
     * 货物名称
     */
    @RecognitionConvert(keys = "goodsName")
    @CheckConvert(keys = "goodsName")
    private String goodsName;

    /**
     * 数量
     */
    @RecognitionConvert(keys = "num")
    @CheckConvert(keys = "num")
    private BigDecimal num;

    /**
     * 单位
     */
    @RecognitionConvert(keys = "unit")
    @CheckConvert(keys = "unit")
    private String unit;

    /**
     * 完税价格
     */
    @RecognitionConvert(keys = {"unitPrice", "price"})
    @CheckConvert(keys = {"unitPrice", "price"})
    private BigDecimal unitPrice;

    /**
     * 税率
     */
    @RecognitionConvert(keys = "taxRate")
    @CheckConvert(keys = "taxRate")
    private BigDecimal taxRate;

    /**
     * 税款金额
     */
    @RecognitionConvert(keys = {"taxAmount", "tax"})
    @CheckConvert(keys = {"taxAmount", "tax"})
    private BigDecimal taxAmount;

    /**
     * 明细来源
     */
    private String itemSource;

    public String getTaxnoInfo() {
        return taxnoInfo;
    }

    public void setTaxnoInfo(String taxnoInfo) {
        this.taxnoInfo = taxnoInfo;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * The rate is held as given, and this class does not fix whether it is a fraction or a
     * percentage.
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
     * itemSource is the only field with no key annotation, and no other method of this class reads
     * or changes it.
     */
    public String getItemSource() {
        return itemSource;
    }

    public void setItemSource(String itemSource) {
        this.itemSource = itemSource;
    }
}
