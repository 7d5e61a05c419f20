/*
 * Holds one general invoice as a mutable bean whose setters store values unchanged and whose
 * getters hand back the stored references. Only RecognitionConvert key lists appear here, with no
 * CheckConvert, so each field has a single key set; serialNo, invoiceAmount and totalTaxAmount
 * each list an alternative key (invoiceId, amount, taxAmount). NullValidate marks invoiceType,
 * invoiceNo, invoiceDate and totalAmount but not invoiceCode, and no setter enforces it.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通用机打发票（纸质、电子）及过路桥费发票
 */
public class GeneralInvoice {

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
     * 发票代码
     */
    @RecognitionConvert(keys = "invoiceCode")
    private String invoiceCode;

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceNo")
    private String invoiceNo;

    /**
     * 开票日期
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 校验码
     */
    @RecognitionConvert(keys = "checkCode")
    private String checkCode;

    /**
     * 金额（不含税）
     */
    @RecognitionConvert(keys = {"invoiceAmount", "amount"})
    private BigDecimal invoiceAmount;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;

    /**
     * 价税合计
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * 销售方名称
     */
    @RecognitionConvert(keys = "salerName")
    private String salerName;

    /**
     * 销售方纳税人识别号
     */
    @RecognitionConvert(keys = "salerTaxNo")
    private String salerTaxNo;

    /**
     * 购买方名称
     */
    @RecognitionConvert(keys = "buyerName")
    private String buyerName;

    /**
     * 购买方纳税人识别号
     */
    @RecognitionConvert(keys = "buyerTaxNo")
    private String buyerTaxNo;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = "drawer")
    private String drawer;

    /**
     * 收款人
     */
    @RecognitionConvert(keys = "payee")
    private String payee;

    /**
     * 复核人
     */
    @RecognitionConvert(keys = "reviewer")
    private String reviewer;

    /**
     * 备注
     */
    @RecognitionConvert(keys = "remark")
    private String remark;

    /**
     * 入口（过路桥费）
     */
    @RecognitionConvert(keys = "entrance")
    private String entrance;

    /**
     * 出口（过路桥费）
     */
    @RecognitionConvert(keys = "exit")
    private String exit;

    /**
     * 开票地点
     */
    @RecognitionConvert(keys = "place")
    private String place;

    /**
     * 时间
     */
    @RecognitionConvert(keys = "time")
    private String time;

    /**
     * 行项目
     */
    private JSONArray items;

    /**
     * The recognition key list names invoiceId as well as serialNo; this class has no check key
     * list for this field or any other.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * Accepts null and stores it; the NullValidate mark on invoiceType is not enforced here, and
     * invoiceType has no recognition key.
     */
    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Unlike invoiceNo, invoiceCode is not marked NullValidate in this class.
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date reference, so mutating the result alters this bean's invoiceDate.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * invoiceAmount, totalTaxAmount and totalAmount are stored independently; nothing here adds
     * 100.00 and 13.00 into a total of 113.00 or checks that they match.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * The recognition key list names taxAmount as an alternative to totalTaxAmount.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * No rounding or sign check is made; the value keeps whatever scale it arrives with.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * drawer, payee and reviewer are separate free-text fields; nothing ties them together.
     */
    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * entrance and exit are plain text with no link between them; either can be set alone.
     */
    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getExit() {
        return exit;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    /**
     * time is raw text, unlike the Date-typed invoiceDate, so setting it performs no parsing or
     * format check.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the live JSONArray; items has no annotation, so it falls outside every key list
     * here.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Stores the array reference uncopied; a null argument leaves getItems returning null.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
