/*
 * Carries one 入库单 line for three-way matching. It inherits every invoice line field from
 * InvoiceDTO (itemId, name, spec, unit, quantity, price, amount), so code written for InvoiceDTO
 * lists, such as the engines and the CSV writer, accepts it as well. On top of these it adds the
 * bill's own number, id, material and order references, date, organisation and source system.
 */
package kd.imc.rim.common.billmatch.model;

import java.util.Date;

/**
 * 三单匹配的入库单明细行；itemId 为 单据id + 分隔符 + 明细uniqueid。
 */
public class BillDTO extends InvoiceDTO {

    private String uniqueId;// 明细唯一标识
    private String billno;// 单据编号
    /**
     * FloatCsvGenerator writes this as the docId column instead of the inherited serial number; a
     * null id gives an empty cell.
     */
    private Long billId;// 单据主键
    private String goodsCode;// 物料编码
    private Date issueDate;// 入库日期
    private String orderno;// 订单号
    private String orderSeq;// 订单行号
    private String materialSeq;// 物料行号
    private Long orgId;// 组织
    private String system;// 来源系统

    public BillDTO() {
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public void setOrderSeq(String orderSeq) {
        this.orderSeq = orderSeq;
    }

    public String getMaterialSeq() {
        return materialSeq;
    }

    public void setMaterialSeq(String materialSeq) {
        this.materialSeq = materialSeq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
