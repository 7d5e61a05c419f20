/*
 * Records API calls as rows of the "bdm_api_log_new" log entity, usually on a pool thread so the
 * caller does not wait. Both asyncSaveLog overloads read the trace id and user name on the calling
 * thread, then submit a task that calls saveLog. The overload that takes a message type saves only
 * when isSaveLog finds that type in the built-in MSG_TYPES list or in the "save_log_msg_types"
 * configuration. saveLog builds the row, strips the access_token parameter from the URL, computes
 * elapsed time and inserts the row, swallowing any failure.
 */
package kd.imc.rim.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class ApiLogHelper {
    private static final Log LOGGER = LogFactory.getLog(ApiLogHelper.class);

    /**
     * Built-in message types that are always logged by the filtered overload; configuration can
     * add types to this set but cannot remove these.
     */
    private static final String[] MSG_TYPES = {
            // 农产品发票
            "msg_new_agric_invoice_handle_apply",
            "msg_new_agric_invoice_handle_query",
            "msg_new_agric_invoice_down_query",
            "msg_new_agric_invoice_down_apply",
            "msg_new_fprz_recorded_commit",
            "msg_new_fprz_recorded_commit_query",
            // 税盘
            "msg_shuipan",
            // 发票抵扣
            "new_fpdk_inputDownloadFileApply",
            "fpdk_getTaxPeriod",
            "fpdk_queryInvoices",
            "fpdk_getStatisticTable",
            "fpdk_createStatisticTable",
            "fpdk_cancelStatisticTable",
            "fpdk_confirmStatisticTable",
            "fpdk_selectInvoices",
            "fpdk_downloadInvoicesApply",
            "fpdk_downloadInvoicesQuery",
            "fpdk_drawbackStatisticQuery",
            "fpdk_drawbackConfirmStatistic",
            "new_fpdk_inputDownloadFileQuery",
            // 勾选
            "msg_etax_duduct_apply",
            "msg_etax_duduct_query",
            // 代征
            "msg_etax_customs_duduct_apply",
            "msg_etax_customs_duduct_query",
            // 代扣
            "msg_etax_withholding_duduct_apply",
            "msg_etax_withholding_duduct_query",
            // 全量发票下载
            "new_fpdk_fullInvoiceDownloadApply",
            "new_fpdk_fullInvoiceDownloadQuery",
            // 勾选
            "new_etax_invoice_full_apply",
            "new_etax_invoice_full_query",
            // 代征
            "new_etax_customs_full_apply",
            "new_etax_customs_full_query",

            "new_etax_ele_filedown_apply",
            "msg_new_fprz_recorded_update",
            "msg_new_fprz_recorded_update_query",
            // 新的头票下载 勾选
            "msg_new_header_down_unconfirmed",
            "msg_new_header_down_unconfirmed_query",
            "msg_new_header_down_confirmed",
            "msg_new_header_down_confirmed_query",
            // 新的头票下载 代征
            "msg_new_customs_header_down_unconfirmed",
            "msg_new_customs_header_down_unconfirmed_query",
            "msg_new_customs_header_down_confirmed",
            "msg_new_customs_header_down_confirmed_query",
            // 新的头票下载 代扣
            "msg_new_withholding_header_unconfirmed",
            "msg_new_withholding_header_unconfirmed_query",
            "msg_new_withholding_header_confirmed",
            "msg_new_withholding_header_confirmed_query",
            // 作废任务查询
            "new_etax_discard_tasks",
            // 批量查询异步任务
            "batch_query_input_async_task",
            // 异步统计表创建、确认
            "msg_etax_create_statistics_apply",
            "msg_etax_create_statistics_query",
            "msg_etax_confirm_statistics_apply",
            "msg_etax_confirm_statistics_query",
            // 邮箱配置同步
            "mail_config_sync",
            // 邮箱任务列表查询
            "mail_task_list",
            // 邮箱任务查询
            "mail_task_detail",
            // 邮箱配置启用、禁用
            "mail_enable_sync",
            "new_etax_ele_filedown_query"
    };

    /**
     * 异步保存调用log，仅保存指定消息类型的日志
     *
     * @param request     请求
     * @param requestUrl  请求地址
     * @param requestBody 请求信息
     * @param response    响应信息
     * @param startTime   开始时间
     * @param msgType     消息类型
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response, long startTime, String msgType) {
        // Read before submitting the task so the stored trace id and user are those of the request
        // being logged.
        String traceId = RequestContext.get().getTraceId();
        String username = RequestContext.get().getUserName();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            // The filter runs inside the task, so the configuration lookup also happens off the
            // caller's thread; a type that is not accepted just means the task ends without
            // saving.
            if (isSaveLog(msgType)) {
                saveLog(request, requestUrl, requestBody, response, startTime, traceId, username);
            }
        });
    }

    private static boolean isSaveLog(String msgType) {
        // A null or empty message type is never logged, even if configured.
        if (StringUtils.isEmpty(msgType)) {
            return false;
        }
        // The set is rebuilt on every call, so a changed configuration value takes effect on the
        // next call; 8 is only an initial capacity and the set grows to hold the full list.
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(MSG_TYPES));

        String msgTypesConfig = RimConfigUtils.getConfig("save_log_msg_types");
        if (StringUtils.isNotEmpty(msgTypesConfig)) {
            List<String> multiValues = CommonUtils.getMultiValues(msgTypesConfig);
            set.addAll(multiValues);
        }
        // Exact, case-sensitive match against the union of built-in and configured types.
        return set.contains(msgType);
    }

    /**
     * 异步保存调用log
     *
     * @param request     请求
     * @param requestUrl  请求地址
     * @param requestBody 请求信息
     * @param response    响应信息
     * @param startTime   开始时间
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response, long startTime) {
        String traceId = RequestContext.get().getTraceId();
        String username = RequestContext.get().getUserName();
        // Unlike the overload above, this one saves every call with no message-type check.
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            saveLog(request, requestUrl, requestBody, response, startTime, traceId, username);
        });
    }

    /**
     * Public, so callers may also save synchronously by supplying their own trace id and user
     * name.
     */
    public static void saveLog(String request, String requestUrl, String requestBody, String response, long startTime, String traceId, String username) {
        try {
            DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("bdm_api_log_new");
            apiLog.set("username", username);
            apiLog.set("opdate", new Date());
            apiLog.set("opname", request);
            // The request name is stored twice, as opname and as request.
            apiLog.set("request", request);
            apiLog.set("request_tag", requestBody);
            // The trace id goes in the response column and the response text in response_tag.
            apiLog.set("response", traceId);
            apiLog.set("response_tag", response);
            // 去掉地址中的access_token
            apiLog.set("opdesc", requestUrl.replaceAll("access_token=[0-9a-zA-Z]*&?", ""));
            // Measured when the row is built, so in the async paths the time also includes how
            // long the task waited in the pool.
            apiLog.set("taketime", System.currentTimeMillis() - startTime);
            LogORM.create().insert(Collections.singletonList(apiLog));
        } catch (Exception e) {
            // Any failure, including the insert, is only logged at info level and never reaches
            // the caller; that log entry is lost.
            LOGGER.info("保存api日志失败:{}", e);
        }
    }
}
