/*
 * Mutable holder for a tax-payment proof: a proof number, date, taxpayer name and tax id, tax
 * authority, a total and line items as a fastjson JSONArray. Fields carry only @RecognitionConvert
 * key lists, with no @CheckConvert; invoiceType, taxPaidProofNo and totalAmount are marked
 * @NullValidate. Getters and setters store and return values as given, with no checks and no
 * required order.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 完税证明
 */
public class TaxProofInvoice {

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
     * 完税证明号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"taxPaidProofNo", "invoiceNo"})
    private String taxPaidProofNo;

    /**
     * 填发日期
     */
    @RecognitionConvert(keys = "invoiceDate")
    private Date invoiceDate;

    /**
     * 纳税人名称
     */
    @RecognitionConvert(keys = "buyerName")
    private String buyerName;

    /**
     * 纳税人识别号
     */
    @RecognitionConvert(keys = "buyerTaxNo")
    private String buyerTaxNo;

    /**
     * 税务机关
     */
    @RecognitionConvert(keys = "taxAuthorityName")
    private String taxAuthorityName;

    /**
     * 金额合计
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    private BigDecimal totalAmount;

    /**
     * 行项目
     */
    private JSONArray items;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * taxPaidProofNo lists invoiceNo as a second key, the name the other invoice types give their
     * own number field, so this type keeps its number under taxPaidProofNo instead.
     */
    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getBuyerName() {
        return buyerName;
    }

    /**
     * The taxpayer is held in buyerName and buyerTaxNo, using the same key names as the buyer
     * fields on other types.
     */
    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getTaxAuthorityName() {
        return taxAuthorityName;
    }

    public void setTaxAuthorityName(String taxAuthorityName) {
        this.taxAuthorityName = taxAuthorityName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Returns the stored JSONArray itself, so edits by the caller change this object; the result
     * is null until setItems is called.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
}
