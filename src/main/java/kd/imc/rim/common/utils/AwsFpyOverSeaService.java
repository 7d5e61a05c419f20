/*
 * Calls a remote invoice API through an AwsFpyService chosen by config type. postToAws fetches an
 * access token, builds the URL and headers, optionally encrypts the body with the token, and posts
 * it through postAppJson. postAppJson normalizes responses so callers can test errcode against
 * 0000 and read description. Token retrieval reads client credentials from the org's config, sends
 * a signed request, and caches the org's encryption key under the returned token. In unit-test
 * mode a canned result replaces the HTTP call when one is available.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;

public class AwsFpyOverSeaService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyOverSeaService.class);
    /**
     * Config type used by the no-argument newInstance, which configTaxPoolToAws also relies on.
     */
    private static final String CONFIG_TYPE = "dim_imc_config_fpy_oversea";
    private static final String EN_KEY_CACHE = "rim_oversea_en_key:";
    /**
     * Timeout passed to CacheHelper.put for encryption keys cached per token.
     */
    private static final int CACHE_TIME_OUT = 600;
    private final AwsFpyService awsFpyService;


    private AwsFpyOverSeaService(String configType) {
        this.awsFpyService = AwsFpyService.newInstance(configType);
    }

    public static AwsFpyOverSeaService newInstance() {
        return new AwsFpyOverSeaService(CONFIG_TYPE);
    }

    public static AwsFpyOverSeaService newInstance(String configType) {
        return new AwsFpyOverSeaService(configType);
    }

    public AwsFpyService getService() {
        return awsFpyService;
    }

    public JSONObject postAppJson(String url, String body, Map<String, String> headers) throws IOException {
        // Uses 20*1000 as the connect timeout and 60*1000 as the read timeout.
        return postAppJson(url, body, headers, 20 * 1000, 60 * 1000);
    }

    public JSONObject postAppJson(String url, String body, Map<String, String> headers, int connectTime, int readTime) throws IOException {
        String testResult = null;
        // A null body is sent as an empty string.
        if (body == null) {
            body = "";
        }
        // In unit-test mode the url and body are passed to the test helper; an empty result falls
        // back to the real HTTP post.
        if(awsFpyService.isUnitTest()){
            Map<String, Object> param = new HashMap<>(2);
            param.put("body", body);
            param.put("url", url);
            testResult = CommonUtils.getUnitTestResult("Aws-", url, param);
        }
        String response;
        if (!StringUtils.isEmpty(testResult)) {
            response = testResult;
        } else {
            response = HttpUtil.doPostJson(url, awsFpyService.getProxy(), headers, body, connectTime, readTime);
        }
        JSONObject resultJson = JSONObject.parseObject(response);
        if (resultJson != null) {
            // Copies errorcode into errcode after mapping 200 to 0000, so {errorcode:200} ends
            // with both keys 0000 while errorcode 500 becomes errcode 500. Responses without
            // errorcode keep any errcode they already have.
            if (resultJson.containsKey("errorcode")) {
                String errorcode = resultJson.getString("errorcode");
                if ("200".equals(errorcode)) {
                    errorcode = "0000";
                    resultJson.put("errorcode", errorcode);
                }
                resultJson.put("errcode", errorcode);
            }
            // description falls back to message only when description is absent or null.
            if (resultJson.getString("description") == null && resultJson.containsKey("message")) {
                resultJson.put("description", resultJson.getString("message"));
            }
        }
        return resultJson;
    }

    /**
     * Requests a new token on every call. The taxpayer number is sent both as the X-Company-Id
     * query parameter and as a header, and the token both as access_token and as Authorization.
     * Empty bodies are never encrypted.
     */
    public JSONObject postToAws(String taxNo, Long orgId, String interfaceUrl, String body, boolean isEncrypt) throws IOException {
        String accessToken = getAccessToken(orgId, taxNo);
        String url = awsFpyService.getBaseUrl() + interfaceUrl + "?access_token=" + accessToken + "&X-Company-Id=" + taxNo;
        Map<String, String> headerMap = getHeaders(taxNo, accessToken);
        if (isEncrypt && !StringUtils.isEmpty(body)) {
            body = awsFpyService.encryptByToken(body, accessToken);
        }
        return postAppJson(url, body, headerMap);
    }

    /**
     * Authorization is left out when the token is empty, as in the token request itself.
     */
    private Map<String, String> getHeaders(String taxNo, String accessToken) {
        Map<String, String> headerMap = new HashMap<>(2);
        headerMap.put("X-Company-Id", taxNo);
        if (StringUtils.isNotEmpty(accessToken)) {
            headerMap.put("Authorization", accessToken);
        }
        return headerMap;
    }

    public String getAccessToken(Long orgId, String taxNo) throws IOException {
        JSONObject configResult = awsFpyService.getAwsConfig(orgId);
        // An org without config stops the call with MsgException code 0001.
        if (configResult == null) {
            LOGGER.info("当前组织未配置发票云接口参数，请先配置发票云接口参数");
            throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyOverSeaService_0", "imc-rim-common"));
        }
        String clientId =  configResult.getString("client_id");
        LOGGER.info("同步aws,当前clientId为{}", clientId);
        String clientSecret = configResult.getString("client_secret");
        String encrypt_key = configResult.getString("encrypt_key");

        String access_token = getAccessToken(clientId, clientSecret, taxNo);
        // The key is cached only when both the token and the key are non-empty.
        if (StringUtils.isNotEmpty(access_token) && StringUtils.isNotEmpty(encrypt_key)) {
            // 按token缓存加密密钥
            CacheHelper.put(EN_KEY_CACHE + access_token, encrypt_key, CACHE_TIME_OUT);
        }
        return access_token;
    }

    public String getAccessToken(String clientId, String clientSecret, String taxNo) throws IOException {
        Map<String, String> headerMap = getHeaders(taxNo, null);
        JSONObject param = new JSONObject();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The sign is the MD5 hex of clientId + clientSecret + timestamp, with the timestamp in
        // epoch milliseconds; the timestamp is also sent so the server can rebuild the sign.
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        String url = awsFpyService.getBaseUrl() + "/base/oauth/token";
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("taxNo", taxNo);
        param.put("timestamp", timestamp);
        JSONObject resultObj = postAppJson(url, param.toJSONString(), headerMap);
        if (resultObj == null) {
            throw new MsgException("9999", ResManager.loadKDString("请求发票云token失败，响应为空", "AwsFpyOverSeaService_2", "imc-rim-common"));
        }
        // Success depends on the errcode that postAppJson normalized; other codes raise
        // MsgException with the server's errcode and description.
        if ("0000".equals(resultObj.get("errcode"))) {
            return resultObj.getString("access_token");
        }
        LOGGER.info("请求发票云token失败:" + resultObj);
        throw new MsgException(resultObj.getString("errcode"), resultObj.getString("description"));
    }

    /**
     * Returns null on success and an error text otherwise: the whole response JSON for a non-0000
     * errcode, the MsgException message, or the default text for a null response or other
     * exceptions. It posts through a fresh default-config instance, not this instance's service.
     */
    public String configTaxPoolToAws(String taxNo, Long orgId) {
        String defaultError = ResManager.loadKDString("调用通道初始化失败，请检查配置是否正确，网络是否通畅", "AwsFpyOverSeaService_1", "imc-rim-common");
        try {
            JSONObject response = newInstance().postToAws(taxNo, orgId, "/etax-bill/tax-invoice-pool/sync-tasks/config", "", false);
            if (response == null) {
                return defaultError;
            }
            String errcode = response.getString("errcode");
            return "0000".equals(errcode) ? null : response.toJSONString();
        } catch (MsgException e) {
            return StringUtils.isEmpty(e.getMessage()) ? defaultError : e.getMessage();
        } catch (Exception e) {
            return defaultError;
        }
    }
}
