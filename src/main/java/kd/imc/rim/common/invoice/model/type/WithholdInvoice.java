/*
 * Holds the data of a VAT withholding tax-paid certificate as a plain mutable bean: getters return
 * and setters overwrite private fields with no checks. Unlike the used-car classes, every
 * CheckConvert list here repeats the RecognitionConvert keys exactly, with no short alternates.
 * NullValidate marks invoiceType, invoiceNo and invoiceDate, but not totalAmount. Per the field
 * comments, the seller fields hold the withheld taxpayer and the buyer fields the withholding
 * agent.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 增值税代扣代缴完税凭证
 */
public class WithholdInvoice {

    /**
     * 识别请求流水号
     */
    @RecognitionConvert(keys = {"serialNo", "invoiceId"})
    @CheckConvert(keys = "serialNo")
    private String serialNo;

    /**
     * 发票票种
     */
    @NullValidate
    private Long invoiceType;

    /**
     * 代扣代缴完税凭证号
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceNo")
    @CheckConvert(keys = "invoiceNo")
    private String invoiceNo;

    /**
     * 填发日期
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceDate")
    @CheckConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 被扣缴人纳税人名称
     */
    @RecognitionConvert(keys = "salerName")
    @CheckConvert(keys = "salerName")
    private String salerName;

    /**
     * 被扣缴人纳税人识别号
     */
    @RecognitionConvert(keys = "salerTaxNo")
    @CheckConvert(keys = "salerTaxNo")
    private String salerTaxNo;

    /**
     * 扣缴义务人名称
     */
    @RecognitionConvert(keys = "buyerName")
    @CheckConvert(keys = "buyerName")
    private String buyerName;

    /**
     * 扣缴义务人识别号
     */
    @RecognitionConvert(keys = "buyerTaxNo")
    @CheckConvert(keys = "buyerTaxNo")
    private String buyerTaxNo;

    /**
     * 计税金额
     */
    @RecognitionConvert(keys = "invoiceAmount")
    @CheckConvert(keys = "invoiceAmount")
    private BigDecimal invoiceAmount;

    /**
     * 实缴金额（税额）
     */
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;

    /**
     * 金额合计
     */
    @RecognitionConvert(keys = "totalAmount")
    @CheckConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * serialNo has RecognitionConvert keys serialNo and invoiceId but only serialNo for
     * CheckConvert.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * invoiceType is NullValidate and has no key lists, so it stays null unless set, for example
     * here.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * invoiceNo holds the certificate number per its field comment and is marked NullValidate.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * The fill-in date, marked NullValidate; it is returned by reference, not copied.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * salerName is the withheld taxpayer's name per its field comment, not a seller.
     */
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

    /**
     * buyerName is the withholding agent's name per its field comment.
     */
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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * totalTaxAmount is the amount actually paid per its field comment, with keys totalTaxAmount
     * and taxAmount in both lists.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * totalAmount has no NullValidate here, unlike in the other invoice classes of this document;
     * amounts are stored independently, with no sum check.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
