/*
 * Mutable holder for a toll-road e-invoice with the same header, party, people, status, proxy and
 * red-invoice fields as SpecialInvoice, plus a toll mark, a deduction amount and line items as a
 * fastjson JSONArray; it has no etaxInvoiceNo. Each field carries a @RecognitionConvert and a
 * @CheckConvert key list, the latter adding short alternates such as fphm. invoiceType, invoiceNo,
 * invoiceDate and totalAmount are @NullValidate. Accessors store and return values as given, with
 * no derived values, checks or call order.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 数电发票（通行费发票）
 */
public class TollEleInvoice {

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
     * 发票代码
     */
    @RecognitionConvert(keys = "invoiceCode")
    @CheckConvert(keys = {"invoiceCode", "fpdm"})
    private String invoiceCode;

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceNo")
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;

    /**
     * 开票日期
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceDate")
    @CheckConvert(keys = {"invoiceDate", "kprq"})
    private Date invoiceDate;

    /**
     * 校验码
     */
    @RecognitionConvert(keys = "checkCode")
    @CheckConvert(keys = {"checkCode", "jym"})
    private String checkCode;

    /**
     * 机器编号
     */
    @RecognitionConvert(keys = "machineNo")
    @CheckConvert(keys = {"machineNo", "jqbh"})
    private String machineNo;

    /**
     * 金额（不含税）
     */
    @RecognitionConvert(keys = {"invoiceAmount", "amount"})
    @CheckConvert(keys = {"invoiceAmount", "amount", "hjje"})
    private BigDecimal invoiceAmount;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount", "hjse"})
    private BigDecimal totalTaxAmount;

    /**
     * 价税合计
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    @CheckConvert(keys = {"totalAmount", "jshj"})
    private BigDecimal totalAmount;

    /**
     * 销售方名称
     */
    @RecognitionConvert(keys = "salerName")
    @CheckConvert(keys = {"salerName", "xsfmc"})
    private String salerName;

    /**
     * 销售方纳税人识别号
     */
    @RecognitionConvert(keys = "salerTaxNo")
    @CheckConvert(keys = {"salerTaxNo", "xsfnsrsbh"})
    private String salerTaxNo;

    /**
     * 销售方地址、电话
     */
    @RecognitionConvert(keys = "salerAddressPhone")
    @CheckConvert(keys = {"salerAddressPhone", "xsfdz", "xhfdz"})
    private String salerAddressPhone;

    /**
     * 销售方开户行及账号
     */
    @RecognitionConvert(keys = "salerAccount")
    @CheckConvert(keys = {"salerAccount", "xsfkhh"})
    private String salerAccount;

    /**
     * 购买方名称
     */
    @RecognitionConvert(keys = "buyerName")
    @CheckConvert(keys = {"buyerName", "gmfmc"})
    private String buyerName;

    /**
     * 购买方纳税人识别号
     */
    @RecognitionConvert(keys = "buyerTaxNo")
    @CheckConvert(keys = {"buyerTaxNo", "gmfnsrsbh"})
    private String buyerTaxNo;

    /**
     * 购买方地址、电话
     */
    @RecognitionConvert(keys = "buyerAddressPhone")
    @CheckConvert(keys = {"buyerAddressPhone", "gmfdz"})
    private String buyerAddressPhone;

    /**
     * 购买方开户行及账号
     */
    @RecognitionConvert(keys = "buyerAccount")
    @CheckConvert(keys = {"buyerAccount", "gmfkhh"})
    private String buyerAccount;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = "drawer")
    @CheckConvert(keys = {"drawer", "kpr"})
    private String drawer;

    /**
     * 收款人
     */
    @RecognitionConvert(keys = "payee")
    @CheckConvert(keys = {"payee", "skr"})
    private String payee;

    /**
     * 复核人
     */
    @RecognitionConvert(keys = "reviewer")
    @CheckConvert(keys = {"reviewer", "fhr"})
    private String reviewer;

    /**
     * 备注
     */
    @RecognitionConvert(keys = "remark")
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    /**
     * 发票状态
     */
    @RecognitionConvert(keys = "invoiceStatus")
    @CheckConvert(keys = "invoiceStatus")
    private String invoiceStatus;

    /**
     * 蓝字（0）或红字（1）
     */
    @CheckConvert(keys = "type")
    private String type;

    /**
     * 特定业务类型
     */
    @RecognitionConvert(keys = "specialTypeMark")
    @CheckConvert(keys = "specialTypeMark")
    private String specialTypeMark;

    /**
     * 代开标志
     */
    @RecognitionConvert(keys = "proxyMark")
    @CheckConvert(keys = "proxyMark")
    private String proxyMark;

    /**
     * 代开企业名称
     */
    @RecognitionConvert(keys = "proxySalerName")
    @CheckConvert(keys = "proxySalerName")
    private String proxySalerName;

    /**
     * 代开企业税号
     */
    @RecognitionConvert(keys = "proxySalerTaxNo")
    @CheckConvert(keys = "proxySalerTaxNo")
    private String proxySalerTaxNo;

    /**
     * 原发票代码（红字发票）
     */
    @RecognitionConvert(keys = "originalInvoiceCode")
    @CheckConvert(keys = "originalInvoiceCode")
    private String originalInvoiceCode;

    /**
     * 原发票号码（红字发票）
     */
    @RecognitionConvert(keys = "originalInvoiceNo")
    @CheckConvert(keys = "originalInvoiceNo")
    private String originalInvoiceNo;

    /**
     * 通行费标志
     */
    @RecognitionConvert(keys = "tollMark")
    @CheckConvert(keys = "tollMark")
    private String tollMark;

    /**
     * 扣除额
     */
    @RecognitionConvert(keys = "totalDeduct")
    @CheckConvert(keys = "totalDeduct")
    private BigDecimal totalDeduct;

    /**
     * 行项目
     */
    private JSONArray items;

    /**
     * The serial number has two recognition keys, serialNo and invoiceId, but a single check key.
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
     * invoiceType has no key list in either annotation, so this setter is its only shown source;
     * null is stored without complaint.
     */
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
     * Returns the stored mutable Date itself, so a caller's setTime on the result changes this
     * invoice.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Stores the caller's Date reference, not a copy, so later edits to that object appear here.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getMachineNo() {
        return machineNo;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
    }

    /**
     * invoiceAmount, totalTaxAmount and totalAmount are kept independently; nothing here checks
     * that 100.00 plus 9.00 equals a totalAmount of 109.00.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    /**
     * BigDecimal scale is kept as passed, so 9 and 9.00 both store; use compareTo for comparisons,
     * since equals treats them as different.
     */
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * totalAmount is stored apart from totalDeduct; no method subtracts the deduction, so a total
     * of 50.00 with a deduction of 5.00 stays 50.00.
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

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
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

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    /**
     * The buyer's address field has only two check keys, buyerAddressPhone and gmfdz, one fewer
     * than the seller's.
     */
    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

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
     * Any String is accepted as status; no list of allowed codes is checked here.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getType() {
        return type;
    }

    /**
     * Setting type does not set or clear originalInvoiceCode and originalInvoiceNo, which are
     * stored independently.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    /**
     * The proxy mark, name and tax number are independent fields; changing the mark leaves the
     * other two as they were.
     */
    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getProxySalerName() {
        return proxySalerName;
    }

    public void setProxySalerName(String proxySalerName) {
        this.proxySalerName = proxySalerName;
    }

    public String getProxySalerTaxNo() {
        return proxySalerTaxNo;
    }

    public void setProxySalerTaxNo(String proxySalerTaxNo) {
        this.proxySalerTaxNo = proxySalerTaxNo;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * tollMark is a String with one key in each list; no value set is enforced, and it is
     * independent of items and totalDeduct.
     */
    public String getTollMark() {
        return tollMark;
    }

    public void setTollMark(String tollMark) {
        this.tollMark = tollMark;
    }

    public BigDecimal getTotalDeduct() {
        return totalDeduct;
    }

    public void setTotalDeduct(BigDecimal totalDeduct) {
        this.totalDeduct = totalDeduct;
    }

    /**
     * Returns the live JSONArray, so callers editing it change this invoice; the result is null
     * until setItems runs.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * items carries no annotation, so this setter is its only shown way in; the array is kept by
     * reference and may be null.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
