/*
 * A plain holder filled by InvoiceSaveService. save sets the serial, the info tag and the mainId
 * and invoiceId pks; saveUncheckInvoice sets unCheckId instead of those two; dbResultWithSaveFile
 * also sets returnDBFlag with invoiceJson. Ids that were never set stay null.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

/**
 * Outcome of one invoice save: the serial, the pk of rim_invoice (mainId), of the type entity
 * (invoiceId) or of rim_invoice_uncheck (unCheckId), the invoice_info tag, and, when a checked
 * copy was already stored, that copy as API JSON (returnDBFlag with invoiceJson).
 */
public class InvoiceSaveResult {

    private String serialNo;

    /**
     * A copy of the stored invoice_info tag, e.g. "cs_1,or_0,ex_1".
     */
    private String invoiceInfo;

    private Long mainId;

    private Long invoiceId;

    /**
     * Set only on the unchecked path and null on the others.
     */
    private Long unCheckId;

    /**
     * False unless dbResultWithSaveFile built the result; when true, invoiceJson holds the stored
     * copy in place of the caller's own JSON.
     */
    private boolean returnDBFlag;

    private JSONObject invoiceJson;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(String invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Long getUnCheckId() {
        return unCheckId;
    }

    public void setUnCheckId(Long unCheckId) {
        this.unCheckId = unCheckId;
    }

    public boolean getReturnDBFlag() {
        return returnDBFlag;
    }

    public void setReturnDBFlag(boolean returnDBFlag) {
        this.returnDBFlag = returnDBFlag;
    }

    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }
}
