/*
 * Holds one invoice line as a mutable bean with a public no-argument constructor, getters and
 * setters. The engines read and rewrite its fields in place. DiscountLineEngine groups lines by
 * serialNo, checks seq order and writes amount, unitPrice and discountSeq. UnitEngine rewrites
 * unit, quantity and unitPrice. FloatCsvGenerator reads the text and number fields and uses
 * serialNo as docId unless the row is a BillDTO.
 */
package kd.imc.rim.common.billmatch.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 三单匹配的发票明细行（入库单明细行见 BillDTO）。
 *
 * fastjson 按 getter 名序列化，匹配度计算读取其中的 quantity 与 amount。
 */
public class InvoiceDTO {

    private String itemId;// 明细id：流水号_序号
    /**
     * Boxed, so it can be null; a null seq keeps the line out of discount merging.
     */
    private Integer seq;// 明细序号
    /**
     * Also the grouping key for discount merging, where lines sharing a value are treated as one
     * invoice.
     */
    private String serialNo;// 发票流水号
    private Long invoiceType;// 发票类型
    private Long org;// 组织
    private String buyerTaxNo;// 购方税号
    private String buyerName;// 购方名称
    private String salerName;// 销方名称
    private String invoiceNo;// 发票号码
    private String invoiceCode;// 发票代码
    private Date invoiceDate;// 开票日期
    private String productName;// 名称
    private String specificationodel;// 规格型号
    /**
     * May be replaced by a base unit name such as 千克 when unit conversion runs.
     */
    private String unit;// 单位
    private BigDecimal quantity;// 数量
    private BigDecimal unitPrice;// 单价
    /**
     * Can change after loading: when a discount line is merged, its negative amount is added here.
     */
    private BigDecimal amount;// 金额
    /**
     * Primitive, so a new row reads 0. Any value above 0 stops a second discount line from merging
     * into this one.
     */
    private int discountSeq;// 合并进本行的折扣行序号，0 表示无折扣行

    public InvoiceDTO() {
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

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

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * fastjson takes the property name from this getter, so renaming it changes the JSON key. The
     * CSV writer reads it for the specificationModel column.
     */
    public String getSpecificationodel() {
        return specificationodel;
    }

    public void setSpecificationodel(String specificationodel) {
        this.specificationodel = specificationodel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getDiscountSeq() {
        return discountSeq;
    }

    public void setDiscountSeq(int discountSeq) {
        this.discountSeq = discountSeq;
    }
}
