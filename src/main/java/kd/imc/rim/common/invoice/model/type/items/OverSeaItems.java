/*
 * Holds one line item of an overseas invoice, where each annotated field lists in
 * @RecognitionConvert the alternative keys it is tied to. There is no @CheckConvert here, unlike
 * the other item classes in this package. The reserve tax groups, discountAmount and extItem carry
 * no annotation and are reached only through their setters and getters. Accessors store and return
 * values as given, with null allowed and no arithmetic linking quantity, prices and amounts.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 海外发票
 *
 */
@SuppressWarnings("deprecation")
@SdkDeprecated
public class OverSeaItems {

    /**
     * line takes either articleID or id and is a String, so numbering such as 001 keeps its
     * leading zeros.
     */
    @RecognitionConvert(keys = {"articleID", "id"})
    private String     line;// 项目标号

    @RecognitionConvert(keys = "lineType")
    private String     lineType;

    /**
     * goodsCode lists allowanceChargeReasonCode and goodsName lists allowanceChargeReason beside
     * their item keys, so those keys lead to the same fields as item codes and names.
     */
    @RecognitionConvert(keys = {"commodityClassificationCode", "allowanceChargeReasonCode"})
    private String     goodsCode;

    /**
     * itemDescription is listed here and again for specModel, so one source key is tied to two
     * fields; removing it from one list leaves the other unchanged.
     */
    @RecognitionConvert(keys = {"articleName", "itemName", "itemDescription", "allowanceChargeReason"})
    private String     goodsName;

    /**
     * Three alternative keys lead to the purchase order number; the salesOrderNumber list below
     * shares none of them, and orderNumber goes to the sales side.
     */
    @RecognitionConvert(keys = {"poNumber", "orderLineReferenceOrderId", "purchaseOrderNumber"})
    private String     poNumber;// 采购订单号

    @RecognitionConvert(keys = {"orderNumber", "salesOrderNumber"})
    private String     salesOrderNumber;// 销售订单号

    @RecognitionConvert(keys = "deliveryOrderNumber")
    private String     deliveryOrderNumber; // 交货单号

    @RecognitionConvert(keys = "itemDescription")
    private String     specModel;

    /**
     * num, unitPrice, netPrice and detailAmount are separate BigDecimal values; with num 2 and
     * unitPrice 10.00, nothing here sets or checks netPrice as 20.00, and each holds only what was
     * set.
     */
    @RecognitionConvert(keys = "quantity")
    private BigDecimal num;

    @RecognitionConvert(keys = {"unitPrice", "price"})
    private BigDecimal unitPrice;

    /**
     * netPrice is tied to the amount keys netAmount and lineAmount, while the price keys go to
     * unitPrice and grossAmount goes to detailAmount.
     */
    @RecognitionConvert(keys = {"netAmount", "lineAmount"})
    private BigDecimal netPrice;

    @RecognitionConvert(keys = "grossAmount")
    private BigDecimal detailAmount;

    /**
     * taxRate is a String here, so a value such as 13 or 13% is kept exactly as given; the toll
     * item classes hold their rate as BigDecimal instead.
     */
    @RecognitionConvert(keys = {"taxRate", "taxPercent"})
    private String     taxRate;

    @RecognitionConvert(keys = {"unitOfMeasure", "unitCode"})
    private String     unit;

    @RecognitionConvert(keys = "taxSchemeId")
    private String     taxType;

    @RecognitionConvert(keys = {"tax", "taxAmount", "lineTaxAmount"})
    private BigDecimal taxAmount;

    // 补充条目
    private String     taxRateReserve1;
    private String     taxTypeReserve1;
    private BigDecimal taxAmountReserve1;

    /**
     * Reserve groups 1 to 3 each repeat the rate, type and amount trio of taxRate, taxType and
     * taxAmount with the same Java types, and have no key list, so they are filled only by
     * explicit setter calls.
     */
    private String     taxRateReserve2;
    private String     taxTypeReserve2;
    private BigDecimal taxAmountReserve2;

    private String     taxRateReserve3;
    private String     taxTypeReserve3;
    private BigDecimal taxAmountReserve3;

    /**
     * discountAmount and extItem have no key list either; extItem is free text with no structure
     * imposed by this class.
     */
    private BigDecimal discountAmount;
    private String     extItem;

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSalesOrderNumber() {
        return salesOrderNumber;
    }

    public void setSalesOrderNumber(String salesOrderNumber) {
        this.salesOrderNumber = salesOrderNumber;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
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

    public BigDecimal getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(BigDecimal netPrice) {
        this.netPrice = netPrice;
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

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getExtItem() {
        return extItem;
    }

    public void setExtItem(String extItem) {
        this.extItem = extItem;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getTaxRateReserve1() {
        return taxRateReserve1;
    }

    public void setTaxRateReserve1(String taxRateReserve1) {
        this.taxRateReserve1 = taxRateReserve1;
    }

    public String getTaxTypeReserve1() {
        return taxTypeReserve1;
    }

    public void setTaxTypeReserve1(String taxTypeReserve1) {
        this.taxTypeReserve1 = taxTypeReserve1;
    }

    public BigDecimal getTaxAmountReserve1() {
        return taxAmountReserve1;
    }

    public void setTaxAmountReserve1(BigDecimal taxAmountReserve1) {
        this.taxAmountReserve1 = taxAmountReserve1;
    }

    public String getTaxRateReserve2() {
        return taxRateReserve2;
    }

    public void setTaxRateReserve2(String taxRateReserve2) {
        this.taxRateReserve2 = taxRateReserve2;
    }

    public String getTaxTypeReserve2() {
        return taxTypeReserve2;
    }

    public void setTaxTypeReserve2(String taxTypeReserve2) {
        this.taxTypeReserve2 = taxTypeReserve2;
    }

    public BigDecimal getTaxAmountReserve2() {
        return taxAmountReserve2;
    }

    public void setTaxAmountReserve2(BigDecimal taxAmountReserve2) {
        this.taxAmountReserve2 = taxAmountReserve2;
    }

    public String getTaxRateReserve3() {
        return taxRateReserve3;
    }

    public void setTaxRateReserve3(String taxRateReserve3) {
        this.taxRateReserve3 = taxRateReserve3;
    }

    public String getTaxTypeReserve3() {
        return taxTypeReserve3;
    }

    public void setTaxTypeReserve3(String taxTypeReserve3) {
        this.taxTypeReserve3 = taxTypeReserve3;
    }

    public BigDecimal getTaxAmountReserve3() {
        return taxAmountReserve3;
    }

    public void setTaxAmountReserve3(BigDecimal taxAmountReserve3) {
        this.taxAmountReserve3 = taxAmountReserve3;
    }

    public String getPoNumber() {
        return poNumber;
    }

    public void setPoNumber(String poNumber) {
        this.poNumber = poNumber;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public String getDeliveryOrderNumber() {
        return deliveryOrderNumber;
    }

    public void setDeliveryOrderNumber(String deliveryOrderNumber) {
        this.deliveryOrderNumber = deliveryOrderNumber;
    }
}
