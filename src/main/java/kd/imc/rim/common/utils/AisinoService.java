/*
 * Client for the remote invoice HTTP service. newInstance reads the base URL, proxy and timeouts
 * from the rim_deduction configuration. postAppJson(interfaceCode, ...) then loads credentials and
 * obtains an access token, which is cached per username. It 3DES-encrypts and Base64-encodes the
 * JSON body, signs the concatenated request fields with HMAC-SHA256 and posts the result.
 * convertResult then decrypts the response content into a data object. Failures are returned as
 * objects with errcode and description rather than thrown. When unit-test mode is on, the HTTP
 * call is replaced by a cached reply keyed by the current msgType.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;

public class AisinoService {

    private static Log LOGGER = LogFactory.getLog(AisinoService.class);

    /**
     * Prefix for both the /login and the /invoice/{interfaceCode} endpoints.
     */
    private String baseUrl;

    private String proxy;

    /**
     * Overwritten in the constructor from RimConfigUtils.isUnitTest(). The false default never
     * survives construction.
     */
    private boolean unitTest = false;
    /**
     * Set at the start of each interface call. It also applies to the token request made inside
     * that call, so both use the same test stub key.
     */
    private String msgType;

    // 单位：毫秒
    private int connectTimeout = 20000;
    /**
     * Timeouts in milliseconds. The constructor always replaces both defaults with the configured
     * seconds multiplied by 1000.
     */
    private int socketTimeout = 60000;

    private static final String LOGIN_PATH = "/login";
    private static final String INVOICE_PATH = "/invoice/";
    private static final String TOKEN_CACHE = "rim_aisino_token:";
    private static final int CACHE_TIME_OUT = 82800;//23小时
    /**
     * Sent as signtype and included in both signed strings, so changing it changes every
     * signature.
     */
    private static final String SIGN_TYPE = "HMacSHA256";
    /**
     * Both codes are sent in the request and are part of the signed message. In responses, a
     * zipCode of "1" is what selects the zip decode path.
     */
    private static final String ZIP_CODE = "0";
    private static final String ENCRYPT_CODE = "1";

    /**
     * Private, so instances come only from newInstance. For example, 20 seconds becomes 20000 ms.
     */
    private AisinoService(String baseUrl, String proxy, int connectTimeoutSecond, int socketTimeoutSecond) {
        this.baseUrl = baseUrl;
        this.proxy = proxy;
        this.connectTimeout = connectTimeoutSecond * 1000;
        this.socketTimeout = socketTimeoutSecond * 1000;
        this.unitTest = RimConfigUtils.isUnitTest();
    }

    /**
     * Configuration is read again on every call. A connect or socket value below 1 falls back to
     * 20 or 60 seconds. The URL and proxy are passed on without any check.
     */
    public static AisinoService newInstance() {
        //从配置中获取航信参数
        Map<String, String> map = ImcConfigUtil.getValue("rim_deduction");
        String url = map.get("aisino_url");
        String proxy = map.get("aisino_proxy");
        int conSec = BigDecimalUtil.transDecimal(map.get("connect")).intValue();
        if (conSec < 1) {
            conSec = 20;
        }
        int socketSec = BigDecimalUtil.transDecimal(map.get("socket")).intValue();
        if (socketSec < 1) {
            socketSec = 60;
        }
        return new AisinoService(url, proxy, conSec, socketSec);
    }

    /**
     * Only MsgException and Exception are caught here, so this method returns an object rather
     * than throwing. Missing credentials give errcode "0001". It returns null when the HTTP reply
     * is not valid JSON, because both the low-level postAppJson and convertResult pass null
     * through.
     */
    public JSONObject postAppJson(String interfaceCode, Long orgId, String taxNo, Map<String, Object> body) {

        String url = null;
        this.msgType = interfaceCode;
        JSONObject result = new JSONObject();
        try {
            final long start = System.currentTimeMillis();
            // 0，获取参数
            JSONObject configResult = getAisinoConfig(orgId);
            if (configResult == null) {
                LOGGER.error("当前组织未配置航信接口参数，请先配置。");
                return ResultContant.createJSONObject("0001", ResManager.loadKDString("当前组织未配置航信接口参数，请先配置。", "AisinoService_0", "imc-rim-common", new Object[0]));
            }

            String username = configResult.getString("username");
            String secret = configResult.getString("secret");
            String des_key = configResult.getString("des_key");
            String encrypt_key = configResult.getString("encrypt_key");
            //1，获取接口访问令牌
            String token = this.getAccessToken(username, secret);
            //2，调用应用接口获取其他接口模块信息
            url = baseUrl + INVOICE_PATH + interfaceCode;

            // The request serial number comes from the tax number and is both signed and sent as
            // qqlsh.
            String qqlsh = UUID.getBatchNoForAisino(taxNo);
            String checkStr = JSONObject.toJSONString(body);
            // The body is encrypted with 3DES ECB using the UTF-8 bytes of des_key.
            // getAisinoConfig does not require des_key, so a null des_key throws here and is
            // reported as errcode 1132.
            byte[] encodeByte = DES3Util.des3EncodeECB(des_key.getBytes(StandardCharsets.UTF_8), checkStr.getBytes(StandardCharsets.UTF_8));
            String content = Base64.getEncoder().encodeToString(encodeByte);
            // The fields are joined with no separators, in this exact order. Each part must equal
            // the value sent in param, because the signature covers these values.
            String message = interfaceCode + ZIP_CODE + ENCRYPT_CODE + username + token + taxNo + SIGN_TYPE + qqlsh + content;
            String signature = getSignature(message, encrypt_key);

            JSONObject param = new JSONObject();
            param.put("interfaceCode", interfaceCode);
            param.put("zipCode", ZIP_CODE);
            param.put("encryptCode", ENCRYPT_CODE);
            param.put("userName", username);
            param.put("access_token", token);
            param.put("taxpayerId", taxNo);
            param.put("signtype", SIGN_TYPE);
            param.put("signature", signature);
            param.put("qqlsh", qqlsh);
            param.put("content", content);


            LOGGER.info("请求航信原始参数:{} body:{}", url, body);
            JSONObject aisinoResult = postAppJson(url, JSONObject.toJSONString(param));
            aisinoResult = convertResult(aisinoResult, des_key);
            return aisinoResult;
        } catch (MsgException e) {
            result.put("errcode", e.getErrorCode());
            result.put("description", String.format(ResManager.loadKDString("查验接口失败-%1$s", "AisinoService_1", "imc-rim-common", new Object[0]), e.getErrorMsg()));
        } catch (Exception e) {
            LOGGER.error("请求航信error:" + url, e);
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用查验接口服务错误，请稍后再试", "AisinoService_2", "imc-rim-common", new Object[0]));
        }

        return result;
    }


    /**
     * In unit-test mode with a cached stub, no request is sent. Otherwise it posts through
     * HttpUtil with the proxy and timeouts. A reply that is not valid JSON is logged and returns
     * null, while IOException propagates to the caller.
     */
    public JSONObject postAppJson(String url, String body) throws IOException {


        String testResult = getUnitTestResult();
        if (!StringUtils.isEmpty(testResult)) {
            return JSONObject.parseObject(testResult);
        }
        String str = HttpUtil.doPostJson(url, proxy, null, body, connectTimeout, socketTimeout);
        try {
            return JSONObject.parseObject(str);
        } catch (Exception e) {
            LOGGER.error("postAppJson-Exception:" + str, e);
            return null;
        }
    }

    /**
     * Tokens are cached under the prefix plus username for CACHE_TIME_OUT, so calls with the same
     * username share one token until it expires. On a cache miss, it signs username +
     * yyyyMMddHHmmss timestamp + signtype with the secret. A code of "0000" stores the token and
     * returns it. Any other code throws MsgException carrying the service's code and message.
     */
    public String getAccessToken(String username, String secret) throws IOException {
        String key = TOKEN_CACHE + username;
        long startTime = System.currentTimeMillis();
        String token = CacheHelper.get(key);
        LOGGER.info("获取缓存的航信token是否存在：{},耗时：{}", StringUtils.isNotEmpty(token), System.currentTimeMillis() - startTime);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        JSONObject param = new JSONObject();
        String url = baseUrl + LOGIN_PATH;
        String timestamp = DateUtils.format(new Date(), "yyyyMMddHHmmss");
        String sign = getSignature(username + timestamp + SIGN_TYPE, secret);
        param.put("username", username);
        param.put("timestamp", timestamp);
        param.put("signtype", SIGN_TYPE);
        param.put("signature", sign);
        long startTime2 = System.currentTimeMillis();
        JSONObject resultObj = this.postAppJson(url, param.toJSONString());
        LOGGER.info("获取接口的航信token返回码：{},耗时：{}", resultObj == null ? null : resultObj.get("code"), System.currentTimeMillis() - startTime2);
        // A null resultObj, from a reply that could not be parsed, throws here. The interface call
        // then reports it as 1132.
        if ("0000".equals(resultObj.get("code"))) {
            token = resultObj.getString("access_token");
            CacheHelper.put(key, token, CACHE_TIME_OUT);
            return token;
        }
        LOGGER.info("请求航信token失败:" + resultObj);
        throw new MsgException(resultObj.getString("code"), resultObj.getString("msg"));
    }

    /**
     * Renames the envelope fields, such as code to errcode and msg to description. A non-empty
     * content is decrypted with desKey, using the zip variant when zipCode is "1", and parsed into
     * data. data stays null when content is empty.
     */
    private JSONObject convertResult(JSONObject result, String desKey) throws Exception {
        if (result == null) {
            return null;
        }

        JSONObject resultJson = new JSONObject();
        resultJson.put("errcode", result.getString("code"));
        resultJson.put("description", result.getString("msg"));
        resultJson.put("interfaceCode", result.getString("interfaceCode"));
        resultJson.put("qqlsh", result.getString("qqlsh"));
        resultJson.put("taxpayerId", result.getString("taxpayerId"));
        String zipCode = result.getString("zipCode");
        resultJson.put("zipCode", zipCode);
        String content = result.getString("content");

        JSONObject data = null;
        if (StringUtils.isNotEmpty(content)) {
            String encoded = "";
            if ("1".equals(zipCode)) {
                encoded = DES3Util.ees3DecodeECBzip(desKey, content);
            } else {
                encoded = DES3Util.ees3DecodeECB(desKey, content);
            }
            data = JSONObject.parseObject(encoded);
        }
        resultJson.put("data", data);
        // For code 3502, the service message is replaced with a localized one that names the
        // taxpayerId from the response.
        if ("3502".equals(resultJson.getString("errcode"))) {
            // 税号未获得航信授权时替换提示文案
            resultJson.put("description", String.format(ResManager.loadKDString("税号：%s未获得航信授权。", "AisinoService_3", "imc-rim-common", new Object[0]), result.getString("taxpayerId")));
        }

        LOGGER.info("请求航信返回结果(转换后):" + resultJson);
        return resultJson;
    }

    /**
     * Reads the shared rim_deduction configuration. It returns null unless both username and
     * secret are non-empty. encrypt_key, des_key and tax_no are copied even when they are null.
     */
    public JSONObject getAisinoConfig(Long orgId) {
        //从配置中获取航信参数
        Map<String, String> configMap = ImcConfigUtil.getValue("rim_deduction");
        if (configMap != null) {
            String username = configMap.get("aisino_username");
            String secret = configMap.get("aisino_secret");
            String encrypt_key = configMap.get("aisino_encrypt_key");
            String des_key = configMap.get("aisino_3des_key");
            String tax_no = configMap.get("aisino_tax_no");
            if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(secret)) {
                JSONObject result = new JSONObject();
                result.put("username", username);
                result.put("secret", secret);
                result.put("encrypt_key", encrypt_key);
                result.put("des_key", des_key);
                result.put("tax_no", tax_no);
                return result;
            }
        }
        return null;
    }

    public String getProxy() {
        return proxy;
    }

    /**
     * The HMAC hex result is upper-cased, and both request signing and login signing depend on
     * that case.
     */
    private String getSignature(String message, String secret) {
        return Sha256HMACUtil.sha256HMAC(message, secret).toUpperCase();
    }

    /**
     * Returns null unless test mode is on and a msgType has been set. The stub is read from the
     * cache key "Aision-" plus msgType.
     */
    private String getUnitTestResult() {
        if (!unitTest || StringUtils.isEmpty(msgType)) {
            return null;
        }
        String key = "Aision-" + msgType;
        return CacheHelper.get(key);
    }
}
