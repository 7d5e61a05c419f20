/*
 * Calls a remote invoice API over HTTP with JSON bodies. The instance loads one config map for its
 * config type when it is built. Each postByKey call fetches a fresh access token with a signed
 * request, builds the API URL around that token, and may encrypt the body with AES-GCM under a key
 * that getAccessToken cached for the token. It then sends the request through post, which logs
 * every exchange and normalizes the response fields. MsgException failures become result objects
 * on the postByKey path but are thrown by the public getAccessToken. The msgType field carries the
 * API key from getUrl to the two-argument postAppJson, so that call must follow getUrl on the same
 * instance.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ApiLogHelper;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 发票云接口客户端：按配置类型读取地址、代理和授权参数，获取 token 后调用接口
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    private static final String TOKEN_PATH = "/base/oauth/token";
    private static final String TOKEN_MSG_TYPE = "aws_token";
    /**
     * Passed to CommonUtils.getUnitTestResult together with the API key, to look up a canned
     * response in unit-test mode.
     */
    private static final String UNIT_TEST_PREFIX = "Aws-";
    // 与 AwsFpyOverSeaService 相同：按 token 缓存加密密钥
    private static final String EN_KEY_CACHE = "rim_oversea_en_key:";
    /**
     * Seconds an encryption key stays cached after a token is fetched. encryptByToken must run
     * within this window after getAccessToken, or the cache lookup misses and it throws code 0001.
     */
    private static final int EN_KEY_CACHE_TIME_OUT = 600;
    private static final String ENCRYPT_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The IV is 12 bytes and the tag 128 bits (16 bytes), and the tag ends the cipher output. A
     * body of n UTF-8 bytes therefore becomes 12 + n + 16 bytes before Base64.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    // 配置项（config_type 为 dim_imc_config_fpy 或 dim_imc_config_fpy_oversea）
    private static final String CFG_URL = "url";
    private static final String CFG_PROXY = "proxy";
    private static final String CFG_CLIENT_ID = "clientid";
    private static final String CFG_CLIENT_SECRET = "clientsecret";
    private static final String CFG_ENCRYPT_KEY = "encryptkey";
    private static final String CFG_UNIT_TEST = "unittest";

    private final String configType;
    private final Map<String, String> config;
    /**
     * API key of the latest getUrl call. Only postAppJson(url, jsonBody) reads it, as the log
     * message type, and it is null before any getUrl call.
     */
    private String msgType;

    private AwsFpyService(String configType) {
        this.configType = configType;
        Map<String, String> values = ImcConfigUtil.getValue(configType);
        // A missing config becomes an empty map, so the getters return null or an empty string
        // instead of failing, and getAwsConfig reports the parameters as not set.
        this.config = values == null ? new HashMap<String, String>() : values;
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService(InputInvoiceConstant.CONFIG_TYPE);
    }

    public static AwsFpyService newInstance(String configType) {
        return new AwsFpyService(configType);
    }

    /**
     * 取两个配置项中第一个非空的值
     */
    public static String getValue(Map<String, String> config, String key1, String key2) {
        String value = config.get(key1);
        // isBlank treats a whitespace-only first value as absent and falls back to key2, whose
        // value may itself be null.
        if (StringUtils.isBlank(value)) {
            value = config.get(key2);
        }
        return value;
    }

    public String getBaseUrl() {
        String url = config.get(CFG_URL);
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        url = url.trim();
        // Removes every trailing slash, because callers add paths that begin with '/'. For
        // example, " host/api// " becomes "host/api".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public String getProxy() {
        return config.get(CFG_PROXY);
    }

    public boolean isUnitTest() {
        // Only the exact text 1 turns on canned responses in post.
        return "1".equals(config.get(CFG_UNIT_TEST));
    }

    /**
     * 发票云授权参数 {client_id, client_secret, encrypt_key}，未配置时返回 null
     */
    public JSONObject getAwsConfig(Long orgId) {
        String clientId = config.get(CFG_CLIENT_ID);
        String clientSecret = config.get(CFG_CLIENT_SECRET);
        // orgId is used only in the log line. The credentials come from the map loaded for
        // configType, so every org served by this instance gets the same ones.
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret)) {
            LOGGER.info("组织{}未配置发票云接口参数，配置类型：{}", orgId, configType);
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("client_id", clientId);
        result.put("client_secret", clientSecret);
        // encrypt_key may be null. In that case getAccessToken caches nothing, and a later
        // encryptByToken for that token throws code 0001.
        result.put("encrypt_key", config.get(CFG_ENCRYPT_KEY));
        return result;
    }

    public String getAccessToken(Long orgId) {
        JSONObject awsConfig = getAwsConfig(orgId);
        if (awsConfig == null) {
            throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_2", "imc-rim-common"));
        }
        // With no orgId there is no tax number, so the token request carries a null taxNo and
        // getHeaders adds no X-Company-Id header.
        String taxNo = orgId == null ? null : TenantUtils.getTaxNoByOrgId(orgId);
        return getAccessToken(awsConfig, taxNo);
    }

    private String getAccessToken(JSONObject awsConfig, String taxNo) {
        String clientId = awsConfig.getString("client_id");
        String clientSecret = awsConfig.getString("client_secret");
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        // The same timestamp string goes into both the MD5 sign input (client id + secret +
        // timestamp) and the request body.
        param.put("sign", MD5.md5Hex(clientId + clientSecret + timestamp));
        param.put("taxNo", taxNo);
        param.put("timestamp", timestamp);
        JSONObject result = post(TOKEN_MSG_TYPE, getBaseUrl() + TOKEN_PATH, getHeaders(taxNo), param.toJSONString());
        if (result == null) {
            throw new MsgException("9999", ResManager.loadKDString("请求发票云token失败，响应为空", "AwsFpyService_0", "imc-rim-common"));
        }
        // This errcode has already passed through normalize, so a response with errorcode 200 is
        // accepted here as 0000.
        String errcode = result.getString("errcode");
        if (!"0000".equals(errcode)) {
            LOGGER.info("请求发票云token失败:{}", result);
            throw new MsgException(errcode, result.getString("description"));
        }
        String token = result.getString("access_token");
        String encryptKey = awsConfig.getString("encrypt_key");
        if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(encryptKey)) {
            // Cached under the token itself, so encryptByToken can find the key from the token
            // alone. Each new token gets its own entry.
            CacheHelper.put(EN_KEY_CACHE + token, encryptKey, EN_KEY_CACHE_TIME_OUT);
        }
        return token;
    }

    /**
     * 接口地址：有路径的按路径拼接，无路径但有事件码的走事件通道；未知接口返回空串
     */
    public String getUrl(String apiKey, String token) {
        // Set before the lookup, so even an unknown apiKey replaces the log type used by the
        // two-argument postAppJson.
        this.msgType = apiKey;
        String path = AwsFpyConstant.getUrl(apiKey);
        if (StringUtils.isEmpty(path)) {
            String eventType = AwsFpyConstant.getEventType(apiKey);
            if (StringUtils.isEmpty(eventType)) {
                LOGGER.info("未知的发票云接口：{}", apiKey);
                return "";
            }
            // An API with no path but an event code goes through the shared event URL, with the
            // code as the eventType query parameter.
            path = AwsFpyConstant.EVENT_TYPE_URL + "?eventType=" + eventType;
        }
        // The token is joined with ? or &, depending on whether the path already has a query. Path
        // /a gives base/a?access_token=T, while an event path gives
        // ...?eventType=E&access_token=T.
        return getBaseUrl() + path + (path.contains("?") ? "&" : "?") + "access_token=" + token;
    }

    /**
     * 用 token 对应的加密密钥做 AES-GCM 加密，结果为 Base64(iv + 密文)
     */
    public String encryptByToken(String body, String token) {
        // The key comes only from the cache filled by getAccessToken, not from the config map. A
        // token whose cache entry has expired fails here.
        String encryptKey = CacheHelper.get(EN_KEY_CACHE + token);
        if (StringUtils.isEmpty(encryptKey)) {
            throw new MsgException("0001", ResManager.loadKDString("未配置发票云加密密钥", "AwsFpyService_1", "imc-rim-common"));
        }
        try {
            // A fresh random IV is made for every call and sent in front of the cipher text, since
            // GCM decryption needs it.
            byte[] iv = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ENCRYPT_TRANSFORMATION);
            // The UTF-8 bytes of the key text are used directly as the AES key, so they must be
            // 16, 24 or 32 bytes long. Any other length throws InvalidKeyException, which is
            // reported below as code 9999.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
            buffer.put(iv).put(encrypted);
            return Base64.getEncoder().encodeToString(buffer.array());
        } catch (GeneralSecurityException e) {
            LOGGER.error("发票云报文加密失败", e);
            throw new MsgException("9999", ResManager.loadKDString("发票云报文加密失败", "AwsFpyService_3", "imc-rim-common"));
        }
    }

    public JSONObject postAppJson(String apiKey, Long orgId, Map<String, Object> body) {
        // The map is serialized by fastjson and sent unencrypted, and orgId supplies the tax
        // number.
        return postByKey(apiKey, orgId, null, JSONObject.toJSONString(body), null, false);
    }

    /**
     * 向已拼好 token 的地址提交 JSON，日志消息类型取最近一次 getUrl 的接口
     */
    public JSONObject postAppJson(String url, String jsonBody) {
        // No token request and no X-Company-Id header are made here. The URL must already carry
        // the token, as getUrl builds it.
        return post(msgType, url, new HashMap<String, String>(), jsonBody);
    }

    public JSONObject postAppJsonByTenantNew(String apiKey, Long orgId, JSONObject body, Map<String, Object> headers, String taxNo, boolean isEncrypt) {
        // A null body is sent as an empty string. A non-empty taxNo takes the place of the one
        // looked up from orgId.
        return postByKey(apiKey, orgId, taxNo, body == null ? "" : body.toJSONString(), headers, isEncrypt);
    }

    public JSONObject postEncryptAppJson(String apiKey, Long orgId, JSONObject body) {
        return postByKey(apiKey, orgId, null, body == null ? "" : body.toJSONString(), null, true);
    }

    private JSONObject postByKey(String apiKey, Long orgId, String taxNo, String body, Map<String, Object> extraHeaders, boolean isEncrypt) {
        try {
            JSONObject awsConfig = getAwsConfig(orgId);
            if (awsConfig == null) {
                // Missing configuration is returned as a result object with code 0001 rather than
                // thrown.
                return ResultContant.createJSONObject("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_2", "imc-rim-common"));
            }
            if (StringUtils.isEmpty(taxNo) && orgId != null) {
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }
            // A new token is requested on every call, which also refreshes the cached encryption
            // key that encryptByToken reads below.
            String token = getAccessToken(awsConfig, taxNo);
            String url = getUrl(apiKey, token);
            if (StringUtils.isEmpty(url)) {
                // For an unknown API key, null is returned and no request is sent, unlike the
                // coded result objects returned for other failures.
                return null;
            }
            Map<String, String> headers = getHeaders(taxNo);
            // Extra headers are added after X-Company-Id, so one with the same name replaces it.
            // Values pass through String.valueOf, so a null value becomes the text null.
            if (extraHeaders != null) {
                for (Map.Entry<String, Object> header : extraHeaders.entrySet()) {
                    headers.put(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            // An empty body is sent as it is, even when encryption is requested. The encry_type
            // flag is appended with & because getUrl always leaves a query containing
            // access_token.
            if (isEncrypt && StringUtils.isNotEmpty(body)) {
                body = encryptByToken(body, token);
                url = url + "&encry_type=GCM";
            }
            return post(apiKey, url, headers, body);
        } catch (MsgException e) {
            LOGGER.info("请求发票云接口{}失败：{}", apiKey, e.getErrorMsg());
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
    }

    private Map<String, String> getHeaders(String taxNo) {
        Map<String, String> headers = new HashMap<>(4);
        if (StringUtils.isNotEmpty(taxNo)) {
            headers.put("X-Company-Id", taxNo);
        }
        return headers;
    }

    /**
     * 提交并解析响应；单测模式下优先取模拟结果。errorcode 200 归一为 errcode 0000，message 补为 description
     */
    private JSONObject post(String apiKey, String url, Map<String, String> headers, String body) {
        long start = System.currentTimeMillis();
        String response = null;
        try {
            String testResult = null;
            // In unit-test mode, a canned result looked up by prefix, apiKey, body and URL
            // replaces the HTTP call. An empty canned result falls through to the real post.
            if (isUnitTest()) {
                Map<String, Object> param = new HashMap<>(2);
                param.put("body", body);
                param.put("url", url);
                testResult = CommonUtils.getUnitTestResult(UNIT_TEST_PREFIX, apiKey, param);
            }
            response = StringUtils.isNotEmpty(testResult) ? testResult : HttpUtil.doPostJson(url, getProxy(), headers, body);
        } catch (IOException e) {
            LOGGER.error("请求发票云失败:" + url, e);
        } finally {
            // Runs in finally, so every attempt is logged, including failed ones with a null
            // response.
            ApiLogHelper.asyncSaveLog(apiKey, url, body, response, start, apiKey);
        }
        return normalize(response);
    }

    private JSONObject normalize(String response) {
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        JSONObject result;
        try {
            result = JSONObject.parseObject(response);
        } catch (JSONException e) {
            LOGGER.error("发票云响应不是JSON:" + response, e);
            return null;
        }
        // Guards against a null parse result, so callers get null rather than a failure further
        // on.
        if (result == null) {
            return null;
        }
        // {errorcode:200} ends with errorcode and errcode both 0000, while {errorcode:E1} keeps E1
        // and gains errcode E1. A response without errorcode keeps whatever errcode it already
        // had.
        if (result.containsKey("errorcode")) {
            String errorcode = result.getString("errorcode");
            if ("200".equals(errorcode)) {
                errorcode = "0000";
                result.put("errorcode", errorcode);
            }
            result.put("errcode", errorcode);
        }
        // message is copied only when description is null or absent, so an existing description
        // wins.
        if (result.getString("description") == null && result.containsKey("message")) {
            result.put("description", result.getString("message"));
        }
        return result;
    }
}
