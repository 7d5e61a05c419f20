/*
 * Builds the results returned by file recognition and inspection. Each failure has a fixed errcode
 * and a localised description loaded through ResManager under its own resource key. The success
 * result places the attachment array next to the invoice data.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件识别查验入库的返回结果，与 ResultContant 同形：{errcode, description[, data]}。Callers test
 * only for "0000".
 */
public class InvoiceUploadErrorType {

    /**
     * Key of the sale-list attachments in a success result; the invoices go under "data".
     */
    private static final String ATTACH_DATA = "attachData";

    public static JSONObject getSuccessResult(JSONArray invoices, JSONArray attaches) {
        // attachData is added after the success object is built, so it sits beside errcode,
        // description and data.
        JSONObject result = ResultContant.createSuccessJSONObject(invoices);
        result.put(ATTACH_DATA, attaches);
        return result;
    }

    public static JSONObject getErrorResult(String errcode, String description) {
        return ResultContant.createJSONObject(errcode, description);
    }

    /**
     * 文件解析（拆分）失败
     */
    public static JSONObject getSplitErrorResult() {
        // Codes 0002 to 0005 each mark one failing stage. Each resource key and the module name
        // must match the language resources.
        return getErrorResult("0002", ResManager.loadKDString("文件解析失败，请检查文件是否完整。",
                "InvoiceUploadErrorType_0", "imc-rim-common"));
    }

    /**
     * 识别出错
     */
    public static JSONObject getRecognitionErrorResult() {
        return getErrorResult("0003", ResManager.loadKDString("发票识别出错，请稍后再试。",
                "InvoiceUploadErrorType_1", "imc-rim-common"));
    }

    /**
     * 查验出错
     */
    public static JSONObject getCheckErrorResult() {
        return getErrorResult("0004", ResManager.loadKDString("发票查验出错，请稍后再试。",
                "InvoiceUploadErrorType_2", "imc-rim-common"));
    }

    /**
     * 未识别到发票
     */
    public static JSONObject getFailResult() {
        return getErrorResult("0005", ResManager.loadKDString("未识别到发票。",
                "InvoiceUploadErrorType_3", "imc-rim-common"));
    }

    /**
     * 其他异常
     */
    public static JSONObject getBaseErrorResult() {
        // Uses the shared failure code of ErrorType instead of a code of its own.
        return getErrorResult(ErrorType.FAIL.getCode(), ResManager.loadKDString("识别查验程序出现异常，请联系管理员。",
                "InvoiceUploadErrorType_4", "imc-rim-common"));
    }
}
