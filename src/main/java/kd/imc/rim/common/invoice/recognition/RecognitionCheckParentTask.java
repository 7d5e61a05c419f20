/*
 * Holds the shared state of one upload task and the cache protocol the page polls. A subclass
 * implements execute, and call delegates to it so the task can be submitted to an executor. The
 * static key builders and save helpers write to CacheHelper with a one-hour timeout. dealSuccess
 * turns a recognition result into either a result array plus a success status, or a fail status
 * plus a cause. The status and cause keys include the page id. The result key uses only the url,
 * so the same url uploaded from two pages shares one result entry.
 */
package kd.imc.rim.common.invoice.recognition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Base of the upload tasks of the invoice assistant: one task per uploaded file of a page. The
 * page reads each file's progress from the cache: the status (waiting, success or fail) under
 * {@link #statusKey}, the result array under {@link #resultKey} and a failure cause under
 * {@link #causeKey}.
 */
public abstract class RecognitionCheckParentTask implements Callable<JSONObject> {

    protected static final Log logger = LogFactory.getLog(RecognitionCheckParentTask.class);

    /**
     * These are the status strings stored under statusKey; readers compare against these exact
     * values.
     */
    public static final String STATUS_SUCCESS = "success";

    public static final String STATUS_FAIL = "fail";

    /**
     * How long, in seconds, a file's progress is kept: one hour.
     */
    private static final int CACHE_TIMEOUT = 60 * 60;

    protected RequestContext ctx;

    protected String source;

    protected String pageId;

    protected JSONObject businessParam;

    protected Map<String, Object> customParam;

    protected String url;

    protected String fileName;

    protected RecognitionCheckParentTask(RequestContext ctx, String source, String pageId, JSONObject businessParam,
                                         Map<String, Object> customParam, String url, String fileName) {
        this.ctx = ctx;
        this.source = source;
        this.pageId = pageId;
        // A null businessParam is replaced with an empty object, so subclasses can read it without
        // a null check. customParam gets no default and may stay null.
        this.businessParam = businessParam == null ? new JSONObject() : businessParam;
        this.customParam = customParam;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public JSONObject call() {
        // This only delegates, so anything execute throws surfaces through the caller's Future.
        return execute();
    }

    public abstract JSONObject execute();

    public static String statusKey(String pageId, String url) {
        return "rim_recog_status:" + pageId + ":" + url;
    }

    public static String resultKey(String url) {
        return "rim_recog_result:" + url;
    }

    public static String causeKey(String pageId, String url) {
        return "rim_recog_cause:" + pageId + ":" + url;
    }

    public static void saveCacheFile(String pageId, String url, String status) {
        CacheHelper.put(statusKey(pageId, url), status, CACHE_TIMEOUT);
    }

    public static void saveCacheFileResult(String url, JSONArray results) {
        // A null array is stored as "[]", so the result entry is always a JSON array string.
        CacheHelper.put(resultKey(url), results == null ? "[]" : results.toJSONString(), CACHE_TIMEOUT);
    }

    public void saveCacheCause(String pageId, String url, String status, String cause) {
        saveCacheFile(pageId, url, status);
        // The status is written before the cause, and a null cause is stored as an empty string.
        CacheHelper.put(causeKey(pageId, url), cause == null ? "" : cause, CACHE_TIMEOUT);
    }

    /**
     * Publishes the outcome of the upload to the page: the invoices (and sale lists) found and
     * saved, with status success; or status fail with the result's description as cause when
     * nothing was found or saved.
     */
    public void dealSuccess(JSONObject invoiceResult, String pageId) {
        // On success, data is appended before attachData, so invoices come before sale lists. The
        // result is saved before the status, so once a reader sees success the array is already in
        // the cache.
        if (ResultContant.isSuccess(invoiceResult)) {
            JSONArray results = new JSONArray();
            JSONArray data = invoiceResult.getJSONArray("data");
            if (data != null) {
                results.addAll(data);
            }
            JSONArray attach = invoiceResult.getJSONArray("attachData");
            if (attach != null) {
                results.addAll(attach);
            }
            saveCacheFileResult(url, results);
            saveCacheFile(pageId, url, STATUS_SUCCESS);
        } else {
            // A null result is also handled here and takes the fail branch with an empty cause.
            String cause = invoiceResult == null ? null : invoiceResult.getString("description");
            saveCacheCause(pageId, url, STATUS_FAIL, StringUtils.isEmpty(cause) ? "" : cause);
        }
    }
}
