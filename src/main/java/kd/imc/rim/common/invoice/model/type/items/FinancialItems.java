/*
 * Holds one item line of a fiscal electronic receipt: item code, name, unit, quantity, standard,
 * amount, remark and a list of auxiliary details, each with a getter and setter. Every field
 * carries a RecognitionConvert and a CheckConvert annotation whose single key is the same as the
 * field name. itemStd is a BigDecimal like quantity and amount, and the class never multiplies
 * them or checks them against each other.
 */
package kd.imc.rim.common.invoice.model.type.items;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 财政电子票据项目明细
 */
public class FinancialItems {

    /**
     * 项目编码
     */
    @RecognitionConvert(keys = "itemCode")
    @CheckConvert(keys = "itemCode")
    private String itemCode;

    /**
     * 项目名称
     */
    @RecognitionConvert(keys = "itemName")
    @CheckConvert(keys = "itemName")
    private String itemName;

    /**
     * 单位
     */
    @RecognitionConvert(keys = "itemUnit")
    @CheckConvert(keys = "itemUnit")
    private String itemUnit;

    /**
     * 数量
     */
    @RecognitionConvert(keys = "itemQuantity")
    @CheckConvert(keys = "itemQuantity")
    private BigDecimal itemQuantity;

    /**
     * 标准
     */
    @RecognitionConvert(keys = "itemStd")
    @CheckConvert(keys = "itemStd")
    private BigDecimal itemStd;

    /**
     * 金额
     */
    @RecognitionConvert(keys = "itemAmount")
    @CheckConvert(keys = "itemAmount")
    private BigDecimal itemAmount;

    /**
     * 备注
     */
    @RecognitionConvert(keys = "itemRemark")
    @CheckConvert(keys = "itemRemark")
    private String itemRemark;

    /**
     * 辅助明细
     */
    @RecognitionConvert(keys = "auxiliaryItems")
    @CheckConvert(keys = "auxiliaryItems")
    private JSONArray auxiliaryItems;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemUnit() {
        return itemUnit;
    }

    public void setItemUnit(String itemUnit) {
        this.itemUnit = itemUnit;
    }

    public BigDecimal getItemQuantity() {
        return itemQuantity;
    }

    public void setItemQuantity(BigDecimal itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public BigDecimal getItemStd() {
        return itemStd;
    }

    public void setItemStd(BigDecimal itemStd) {
        this.itemStd = itemStd;
    }

    /**
     * itemAmount is kept as given: for itemQuantity 3 and itemStd 5.00, nothing here sets or
     * checks it as 15.00.
     */
    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(BigDecimal itemAmount) {
        this.itemAmount = itemAmount;
    }

    public String getItemRemark() {
        return itemRemark;
    }

    public void setItemRemark(String itemRemark) {
        this.itemRemark = itemRemark;
    }

    /**
     * The auxiliary details stay as an untyped fastjson JSONArray. The getter hands back the
     * stored array itself, so adding or removing elements changes this item's contents.
     */
    public JSONArray getAuxiliaryItems() {
        return auxiliaryItems;
    }

    /**
     * Accepts any array, including null or an empty one, and does not check the structure of its
     * elements.
     */
    public void setAuxiliaryItems(JSONArray auxiliaryItems) {
        this.auxiliaryItems = auxiliaryItems;
    }
}
