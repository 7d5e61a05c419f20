/*
 * Holds one check outcome from a CheckService. The channel's errcode and description are copied
 * through even on failure, while data is set only on "0000".
 */
package kd.imc.rim.common.invoice.checknew.model;

/**
 * 发票查验结果. errcode "0000" means success, and data then holds the checked invoice (the typed
 * invoice object from ConvertFieldUtil, or its JSON).
 */
public class CheckResult {

    /**
     * Codes set locally: "1132" when the cloud gave no reply, "1005" when a cached answer does not
     * match the request, and "04" when the Leqi call failed.
     */
    private String errcode;

    private String description;

    private Object data;

    /**
     * 结果来自乐企查验
     */
    private boolean leqi;

    /**
     * FALSE: the Leqi channel answered and the AWS check was not tried, so the invoice stays
     * unchecked. Null when not decided.
     */
    private Boolean lqNotCheck2Aws;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * True only after a successful LqCheckService check.
     */
    public boolean isLeqi() {
        return leqi;
    }

    public void setLeqi(boolean leqi) {
        this.leqi = leqi;
    }

    public Boolean isLqNotCheck2Aws() {
        return lqNotCheck2Aws;
    }

    public void setLqNotCheck2Aws(Boolean lqNotCheck2Aws) {
        this.lqNotCheck2Aws = lqNotCheck2Aws;
    }
}
