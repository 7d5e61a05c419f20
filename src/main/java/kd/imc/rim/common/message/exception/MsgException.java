/*
 * Carries an interface error as an unchecked exception: a code, a message and optional data,
 * readable through getters and rendered as JSON by toString. All three fields are final, so an
 * instance cannot change after it is built.
 */
package kd.imc.rim.common.message.exception;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ErrorType;

/**
 * 接口业务异常：错误码、错误信息和可选的数据。Unchecked, so it is thrown without a throws clause.
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    private final String errorMsg;

    /**
     * Transient, so Java serialization drops it and a deserialized exception has null data.
     */
    private final transient Object data;

    /**
     * The code defaults to ErrorType.FAIL ("9999").
     */
    public MsgException(String errorMsg) {
        this(ErrorType.FAIL.getCode(), errorMsg, null);
    }

    public MsgException(String errorCode, String errorMsg) {
        this(errorCode, errorMsg, null);
    }

    public MsgException(String errorCode, String errorMsg, Object data) {
        // Passing errorMsg up as well makes getMessage return the same text as getErrorMsg.
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Object getData() {
        return data;
    }

    /**
     * The JSON text {"errcode":…, "description":…}; RecognitionCheckService parses it back into a
     * result object.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("errcode", errorCode);
        json.put("description", errorMsg);
        return json.toJSONString();
    }
}
