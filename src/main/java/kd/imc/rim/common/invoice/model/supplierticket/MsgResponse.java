/*
 * Plain bean whose two string fields are read and written directly with no checks; both are null
 * until set.
 */
package kd.imc.rim.common.invoice.model.supplierticket;

/**
 * 邮件发送结果：errorCode 为 0000 表示成功，errorMsg 为失败原因
 */
public class MsgResponse {

    private String errorCode;

    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
