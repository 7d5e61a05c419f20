/*
 * Builds the JSON result maps that interfaces return, and tests them for success. Every factory
 * ends in the two-key createJSONObject, and the three-argument form adds data on top. isSuccess
 * reads back only errcode. The success code and text both come from ErrorType.SUCCESS, so changing
 * that constant also changes what isSuccess accepts.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

/**
 * 接口返回结果：{errcode, description[, data]}
 */
public class ResultContant {

    /**
     * The factories and isSuccess share these key names, so renaming ERRCODE changes both what is
     * written and what is read.
     */
    private static final String ERRCODE = "errcode";
    private static final String DESCRIPTION = "description";
    private static final String DATA = "data";

    /**
     * errcode "0000" with the SUCCESS text and no data.
     */
    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(ErrorType.SUCCESS);
    }

    /**
     * errcode "0000" with the SUCCESS text; data is put as given, even when null.
     */
    public static JSONObject createSuccessJSONObject(Object data) {
        return createJSONObject(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), data);
    }

    public static JSONObject createJSONObject(ErrorType type) {
        return createJSONObject(type.getCode(), type.getName());
    }

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put(ERRCODE, errcode);
        result.put(DESCRIPTION, description);
        return result;
    }

    public static JSONObject createJSONObject(String errcode, String description, Object data) {
        JSONObject result = createJSONObject(errcode, description);
        result.put(DATA, data);
        return result;
    }

    /**
     * False for null; otherwise true only when errcode is "0000".
     */
    public static boolean isSuccess(JSONObject result) {
        if (result == null) {
            return false;
        }
        // getString gives null for an absent key, and equals(null) is false, so a result without
        // errcode counts as failure. A non-string errcode is compared by its text form.
        return ErrorType.SUCCESS.getCode().equals(result.getString(ERRCODE));
    }
}
