/*
 * Posts JSON requests to the bill endpoints of the invoice cloud, using the base URL, access token
 * and proxy that AwsFpyService supplies, and turns every failure into a MsgException. A caller
 * builds the body, picks one of the path constants and calls post. isConfigured lets it skip the
 * call when no cloud configuration exists. The class holds no state and cannot be instantiated;
 * each call gets its service through AwsFpyService.newInstance().
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Calls of the bill side of the public invoice cloud (main channel, config dim_imc_config_fpy):
 * bill pushes, image notices and original-voucher callbacks. Each call posts JSON to
 * {base url}{path}?access_token=... and expects {errcode "0000", description, data}.
 */
public final class ExpenseCloudClient {

    /** Bill relation pushes (save and delete). */
    public static final String BDS_PUSH_PATH = "/m4/bill/fpzs/expense/bds/push";

    /** Notice to the imaging system about a bill synced from the cloud. */
    public static final String IMAGE_NOTIFY_PATH = "/m4/bill/fpzs/expense/image/notify";

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private ExpenseCloudClient() {
    }

    /**
     * Whether the cloud channel has credentials; without them nothing is sent.
     */
    public static boolean isConfigured() {
        return AwsFpyService.newInstance().getAwsConfig(null) != null;
    }

    /**
     * Posts body to the path and returns the reply; a missing configuration, a failed request or
     * a reply other than "0000" throws MsgException with the reply's code and description.
     */
    public static JSONObject post(String path, Long orgId, JSONObject body) {
        AwsFpyService aws = AwsFpyService.newInstance();
        String token = aws.getAccessToken(orgId);
        // The token is appended with '&' when the path already has a query and with '?' otherwise,
        // e.g. path "/x?a=1" gives "{base}/x?a=1&access_token=T".
        String url = aws.getBaseUrl() + path + (path.contains("?") ? "&" : "?") + "access_token=" + token;
        // No extra headers are set; the map is passed to doPostJson empty.
        Map<String, String> headers = new HashMap<>(2);
        String response;
        try {
            response = HttpUtil.doPostJson(url, aws.getProxy(), headers, body.toJSONString());
        } catch (IOException e) {
            // Only an IOException is wrapped, with code 9999 and its message; a runtime exception
            // from doPostJson passes through unchanged.
            throw new MsgException("9999", String.format(ResManager.loadKDString("请求发票云失败：%s", "ExpenseCloudClient_0",
                    "imc-rim-common"), e.getMessage()));
        }
        // An empty body and a body that is not valid JSON both end as null, so the single check
        // below reports both with code 9999.
        JSONObject reply = null;
        try {
            reply = StringUtils.isEmpty(response) ? null : JSONObject.parseObject(response);
        } catch (JSONException e) {
            reply = null;
        }
        if (reply == null) {
            throw new MsgException("9999", ResManager.loadKDString("发票云响应为空。", "ExpenseCloudClient_1", "imc-rim-common"));
        }
        // The cloud's own errcode and description go into the exception, so callers see the
        // cloud's error rather than a generic one.
        if (!ResultContant.isSuccess(reply)) {
            throw new MsgException(reply.getString("errcode"), reply.getString("description"));
        }
        // The whole reply is returned, including its data, for the caller to read.
        return reply;
    }
}
