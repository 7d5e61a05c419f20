/*
 * Forwards mailbox requests to a remote service through AwsFpyService, each method sending the
 * caller's JSON under a different message type. Every method rejects blank input with errcode
 * "0201", gets an access token for the request's orgId, builds the URL from the message type and
 * token, adds the current traceId and tenantId from RequestContext, and returns the remote JSON as
 * is. Exceptions inside the try are logged and turned into the success template with errcode
 * "0201" and the exception message as description. The paramJson passed in is changed in place, so
 * callers see the added and removed keys afterwards.
 */
package kd.imc.rim.common.invoice.supplierticket;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;

public class MailApiService {

    private static Log LOGGER = LogFactory.getLog(MailApiService.class);


    public JSONObject syncConfig(JSONObject paramJson) {
        LOGGER.info("同步邮箱配置，参数:{}", paramJson);
        // The error text is loaded through ResManager with the shared resource key, so all four
        // methods return the same localized message.
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        // The success template is returned only when an exception is caught; on success the remote
        // result replaces it.
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        AwsFpyService awsFpyService = AwsFpyService.newInstance();
        try {
            String msgType = "mail_config_sync";
            // orgId is read as a Long and reparsed through its string form; if it is missing the
            // text "null" fails to parse, and the NumberFormatException is caught and reported as
            // "0201".
            String token = awsFpyService.getAccessToken(Long.valueOf(Long.parseLong(paramJson.getLong("orgId") + "")));
            // Here orgId is removed before posting, so it is used only to get the token and is not
            // sent in the body.
            paramJson.remove("orgId");
            String url = awsFpyService.getUrl(msgType, token);
            // traceId and tenantId are added inside the try, so a failure while getting them is
            // also reported as "0201".
            paramJson.put("traceId", RequestContext.get().getTraceId());
            paramJson.put("tenantId", RequestContext.get().getTenantId());
            JSONObject result = awsFpyService.postAppJson(url, paramJson.toJSONString());
            return result;

        } catch (Exception e) {
            // Failures are logged at info level and not rethrown, so callers must check errcode
            // rather than catch exceptions.
            LOGGER.info("同步邮箱配置异常", e);
            resultJson.put("errcode", "0201");
            resultJson.put("description", e.getMessage());
        }
        return resultJson;
    }

    public JSONObject queryTaskList(JSONObject paramJson) {
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        // Unlike syncConfig, these keys are added before the try, and orgId is kept in the posted
        // body.
        paramJson.put("traceId", RequestContext.get().getTraceId());
        paramJson.put("tenantId", RequestContext.get().getTenantId());
        // The start and end times are formatted only for the log line; the body is posted with its
        // original values, and any exception in this step happens outside the try and propagates
        // to the caller.
        Date startTime = paramJson.getDate("startTime");
        Date endTime = paramJson.getDate("endTime");
        String startTimeStr = DateUtils.format(startTime, "yyyy-MM-dd HH:mm:ss");
        String endTimeStr = DateUtils.format(endTime, "yyyy-MM-dd HH:mm:ss");
        LOGGER.info("分页查询邮件任务，参数:{}, startTime: {}, endTime: {}", new Object[]{paramJson, startTimeStr, endTimeStr});
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        AwsFpyService awsFpyService = AwsFpyService.newInstance();
        try {
            String msgType = "mail_task_list";
            // orgId is passed straight from getLong without the string round trip used in
            // syncConfig.
            String token = awsFpyService.getAccessToken(paramJson.getLong("orgId"));
            String url = awsFpyService.getUrl(msgType, token);
            JSONObject result = awsFpyService.postAppJson(url, paramJson.toJSONString());
            LOGGER.info("查询邮件任务，返回:{}", result);
            return result;
        } catch (Exception e) {
            LOGGER.info("分页查询邮件任务异常", e);
            resultJson.put("errcode", "0201");
            resultJson.put("description", e.getMessage());
        }
        return resultJson;
    }

    //查询邮件的所有文件信息
    public JSONObject queryTaskDetail(JSONObject paramJson) {
        // Same flow as queryTaskList, including orgId staying in the body, but under the
        // mail_task_detail message type and without the date logging.
        LOGGER.info("查询邮件的所有文件信息，参数:{}", paramJson);
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        paramJson.put("traceId", RequestContext.get().getTraceId());
        paramJson.put("tenantId", RequestContext.get().getTenantId());
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        AwsFpyService awsFpyService = AwsFpyService.newInstance();
        try {
            String msgType = "mail_task_detail";
            String token = awsFpyService.getAccessToken(paramJson.getLong("orgId"));
            String url = awsFpyService.getUrl(msgType, token);
            JSONObject result = awsFpyService.postAppJson(url, paramJson.toJSONString());
            LOGGER.info("查询邮件的所有文件信息，返回结果:{}", result);
            return result;
        } catch (Exception e) {
            LOGGER.info("查询邮件的所有文件信息异常", e);
            resultJson.put("errcode", "0201");
            resultJson.put("description", e.getMessage());
        }
        return resultJson;
    }

    //同步禁用启用标志给aws
    public JSONObject syncEnableFlag(JSONObject paramJson) {
        LOGGER.info("同步禁用启用标志给aws，参数:{}", paramJson);
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        AwsFpyService awsFpyService = AwsFpyService.newInstance();
        try {
            String msgType = "mail_enable_sync";
            // Same token and orgId handling as syncConfig: orgId is removed after the token is
            // obtained, so the posted body carries only the enable flag data plus traceId and
            // tenantId.
            String token = awsFpyService.getAccessToken(Long.valueOf(Long.parseLong(paramJson.getLong("orgId") + "")));
            paramJson.remove("orgId");
            String url = awsFpyService.getUrl(msgType, token);
            paramJson.put("traceId", RequestContext.get().getTraceId());
            paramJson.put("tenantId", RequestContext.get().getTenantId());
            JSONObject result = awsFpyService.postAppJson(url, paramJson.toJSONString());
            LOGGER.info("同步禁用启用标志给aws，返回结果:{}", result);
            return result;
        } catch (Exception e) {
            LOGGER.info("同步禁用启用标志给aws", e);
            resultJson.put("errcode", "0201");
            resultJson.put("description", e.getMessage());
        }
        return resultJson;
    }
}
