/*
 * Stand-in for the outside servers: the token and login calls of each channel (invoice cloud
 * main and overseas, Aisino gateway, purchase ERP) and the rights query, answered by
 * RemoteStubServer from the credentials in its data. The rights query always refuses (it is a
 * licence check). It also holds the token check of the invoice cloud's calls and the Aisino
 * envelope (HMAC signature with the user's encrypt_key, content 3DES with its des_key) that the
 * other handler files use.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class LoginHandlers {

    public static final String AWS_TOKEN_PATH = "/base/oauth/token";
    public static final String AWS_RIGHTS_PATH = "/m3/bill/firmament/auth/rights/judge/new";
    public static final String AISINO_LOGIN_PATH = "/login";
    public static final String XK_APP_TOKEN_PATH = "/api/getAppToken.do";
    public static final String XK_LOGIN_PATH = "/api/login.do";

    public static final String KIND_AWS = "aws";
    public static final String KIND_AISINO = "aisino";
    public static final String KIND_XK_APP = "xingkong_app";
    public static final String KIND_XK = "xingkong";

    private static final long XK_TOKEN_LIFE_MS = 2 * 60 * 60 * 1000L;

    private LoginHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.register(AWS_TOKEN_PATH, LoginHandlers::awsToken);
        server.register(AWS_RIGHTS_PATH, LoginHandlers::awsRights);
        server.register(AISINO_LOGIN_PATH, LoginHandlers::aisinoLogin);
        server.register(XK_APP_TOKEN_PATH, LoginHandlers::xingkongAppToken);
        server.register(XK_LOGIN_PATH, LoginHandlers::xingkongLogin);
    }

    /**
     * Invoice cloud token (main and overseas channel): sign = md5Hex(client_id + client_secret + timestamp).
     */
    private static Reply awsToken(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        String clientId = body.getString("client_id");
        String sign = body.getString("sign");
        String timestamp = body.getString("timestamp");
        if (isEmpty(clientId) || isEmpty(sign) || isEmpty(timestamp)) {
            return Reply.aws("0201", "参数错误：client_id、sign、timestamp不能为空", null);
        }
        JSONObject client = server.find("aws", "clients", "client_id", clientId);
        if (client == null) {
            return Reply.aws("A0220", "签名认证不通过：client_id不存在", null);
        }
        String expected = DigestUtils.md5Hex(clientId + client.getString("client_secret") + timestamp);
        if (!expected.equalsIgnoreCase(sign)) {
            return Reply.aws("A0220", "签名认证不通过", null);
        }
        JSONObject reply = new JSONObject();
        reply.put("errcode", "0000");
        reply.put("description", "成功");
        reply.put("access_token", server.issueToken(KIND_AWS, clientId));
        reply.put("expires_in", 7200);
        return Reply.json(reply);
    }

    /**
     * Rights query: a licence check, so it refuses whatever the data says.
     */
    private static Reply awsRights(RemoteStubServer server, Request request) {
        return Reply.aws("A0301", "没有该服务的权益", null);
    }

    /**
     * Aisino login: signature = HMAC-SHA256(username + timestamp + signtype, secret), upper-case hex.
     */
    private static Reply aisinoLogin(RemoteStubServer server, Request request) throws GeneralSecurityException {
        JSONObject body = request.getJson();
        String username = body.getString("username");
        String signature = body.getString("signature");
        JSONObject user = server.find("aisino", "users", "username", username);
        if (user == null) {
            return aisinoReply("1001", "用户不存在", null);
        }
        String message = username + body.getString("timestamp") + body.getString("signtype");
        if (signature == null || !hmacSha256Hex(message, user.getString("secret")).equalsIgnoreCase(signature)) {
            return aisinoReply("1002", "签名验证失败", null);
        }
        return aisinoReply("0000", "成功", server.issueToken(KIND_AISINO, username));
    }

    /**
     * Purchase ERP app token: appId, appSecret and (when the app names one) accountId must match.
     */
    private static Reply xingkongAppToken(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        String appId = body.getString("appId");
        JSONObject app = server.find("xingkong", "apps", "appId", appId);
        if (app == null || !app.getString("appSecret").equals(body.getString("appSecret"))) {
            return xingkongRefusal("appId或appSecret错误");
        }
        if (!isEmpty(app.getString("accountId")) && !app.getString("accountId").equals(body.getString("accountId"))) {
            return xingkongRefusal("数据中心不存在");
        }
        JSONObject data = new JSONObject();
        data.put("error_code", "0");
        data.put("app_token", server.issueToken(KIND_XK_APP, appId));
        data.put("expire_time", System.currentTimeMillis() + XK_TOKEN_LIFE_MS);
        return xingkongReply(data);
    }

    /**
     * Purchase ERP login: the app token must be one this server issued, and the user one of its app's users.
     */
    private static Reply xingkongLogin(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        String appId = server.getTokenOwner(KIND_XK_APP, body.getString("apptoken"));
        JSONObject app = server.find("xingkong", "apps", "appId", appId);
        if (app == null) {
            return xingkongRefusal("apptoken无效");
        }
        String user = body.getString("user");
        JSONArray users = app.getJSONArray("users");
        if (user == null || users == null || !users.contains(user)) {
            return xingkongRefusal("用户不存在");
        }
        JSONObject data = new JSONObject();
        data.put("error_code", "0");
        data.put("access_token", server.issueToken(KIND_XK, appId + "/" + user));
        data.put("expire_time", System.currentTimeMillis() + XK_TOKEN_LIFE_MS);
        return xingkongReply(data);
    }

    private static Reply aisinoReply(String code, String msg, String token) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        if (token != null) {
            reply.put("access_token", token);
        }
        return Reply.json(reply);
    }

    private static Reply xingkongReply(JSONObject data) {
        JSONObject reply = new JSONObject();
        reply.put("status", true);
        reply.put("message", "");
        reply.put("data", data);
        return Reply.json(reply);
    }

    private static Reply xingkongRefusal(String message) {
        JSONObject data = new JSONObject();
        data.put("error_code", "1");
        data.put("error_desc", message);
        JSONObject reply = new JSONObject();
        reply.put("status", false);
        reply.put("message", message);
        reply.put("data", data);
        return Reply.json(reply);
    }

    /**
     * Whether the call's access_token (query parameter) is an invoice cloud token this server issued.
     */
    static boolean awsTokenValid(RemoteStubServer server, Request request) {
        return server.getTokenOwner(KIND_AWS, request.getQueryParam("access_token")) != null;
    }

    /**
     * The signature an Aisino envelope must carry: HMAC-SHA256 of its fields with the user's encrypt_key, hex.
     */
    static String aisinoSignature(JSONObject envelope, String encryptKey) throws GeneralSecurityException {
        String message = envelope.getString("interfaceCode") + envelope.getString("zipCode") + envelope.getString("encryptCode")
                + envelope.getString("userName") + envelope.getString("access_token") + envelope.getString("taxpayerId")
                + envelope.getString("signtype") + envelope.getString("qqlsh") + envelope.getString("content");
        return hmacSha256Hex(message, encryptKey);
    }

    /**
     * The content of an Aisino envelope: Base64 of the JSON, 3DES-encrypted with the user's des_key.
     */
    static JSONObject aisinoContent(JSONObject envelope, String desKey) throws GeneralSecurityException {
        byte[] encrypted = Base64.getDecoder().decode(envelope.getString("content"));
        return JSON.parseObject(new String(des3(Cipher.DECRYPT_MODE, desKey, encrypted), StandardCharsets.UTF_8));
    }

    /**
     * Reply content for an Aisino envelope, encrypted as aisinoContent reads it.
     */
    static String aisinoEncrypt(byte[] plain, String desKey) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(des3(Cipher.ENCRYPT_MODE, desKey, plain));
    }

    /**
     * The reply to an Aisino envelope: code, msg and the envelope's keys; zipCode "0" when null, no content when null.
     */
    static Reply aisinoEnvelopeReply(String code, String msg, JSONObject envelope, String zipCode, String content) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("interfaceCode", envelope.getString("interfaceCode"));
        reply.put("qqlsh", envelope.getString("qqlsh"));
        reply.put("taxpayerId", envelope.getString("taxpayerId"));
        reply.put("zipCode", zipCode == null ? "0" : zipCode);
        if (content != null) {
            reply.put("content", content);
        }
        return Reply.json(reply);
    }

    private static byte[] des3(int mode, String key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(input);
    }

    private static String hmacSha256Hex(String message, String secret) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Hex.encodeHexString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
