/*
 * Holds the few fields kept for an invoice of any other kind as a mutable bean whose accessors
 * only read or write their field. serialNo (from serialNo or invoiceId), invoiceCode, invoiceNo,
 * invoiceDate, title and totalAmount list RecognitionConvert keys. There is no CheckConvert mark,
 * and invoiceType is the only field marked NullValidate.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 其他票
 */
public class OtherInvoice {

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
    @RecognitionConvert(keys = "invoiceNo")
    private String invoiceNo;

    /**
     * 开票日期
     */
    @RecognitionConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 票面标题（销货清单的标题含“清单”）
     */
    @RecognitionConvert(keys = "title")
    private String title;

    /**
     * 金额
     */
    @RecognitionConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * 销货清单页码，由销货清单识别结果补充
     */
    private String pageNum;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * The only NullValidate field here, yet it is a boxed Long that can be null and lists no
     * recognition key.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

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
     * Returns the stored Date itself, so changes made through the result alter this record.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * A String with no key list of its own; nothing parses it as a number, so "10" sorts before
     * "2" when compared as text.
     */
    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }
}
