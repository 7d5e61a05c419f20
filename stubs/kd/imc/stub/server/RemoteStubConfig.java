/*
 * Stand-in helper: writes the config rows (entity invsm_param_configuration, through
 * ImcConfigUtil) that point each outside-server client at a running RemoteStubServer, with the
 * first credentials of its data. Unit-test mode is written off.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.ImcConfigUtil;

public final class RemoteStubConfig {

    public static final String AWS_TYPE = "dim_imc_config_fpy";
    public static final String AWS_OVERSEA_TYPE = "dim_imc_config_fpy_oversea";
    public static final String AISINO_TYPE = "rim_deduction";
    public static final String XK_TYPE = "rim_xingkong_config";

    private RemoteStubConfig() {
    }

    public static void configure(RemoteStubServer server) {
        String baseUrl = server.getBaseUrl();
        JSONObject client = first(server.list("aws", "clients"));
        for (String type : new String[]{AWS_TYPE, AWS_OVERSEA_TYPE}) {
            put(type, "url", baseUrl);
            put(type, "unittest", "0");
            put(type, "clientid", client.getString("client_id"));
            put(type, "clientsecret", client.getString("client_secret"));
            put(type, "encryptkey", client.getString("encrypt_key"));
        }

        JSONObject user = first(server.list("aisino", "users"));
        put(AISINO_TYPE, "aisino_url", baseUrl);
        put(AISINO_TYPE, "lq_url", baseUrl);
        put(AISINO_TYPE, "aisino_username", user.getString("username"));
        put(AISINO_TYPE, "aisino_secret", user.getString("secret"));
        put(AISINO_TYPE, "aisino_encrypt_key", user.getString("encrypt_key"));
        put(AISINO_TYPE, "aisino_3des_key", user.getString("des_key"));
        put(AISINO_TYPE, "aisino_tax_no", user.getString("tax_no"));

        JSONObject app = first(server.list("xingkong", "apps"));
        JSONArray appUsers = app.getJSONArray("users");
        put(XK_TYPE, "xingkong_base_url", baseUrl);
        put(XK_TYPE, "xingkong_app_id", app.getString("appId"));
        put(XK_TYPE, "xingkong_app_secret", app.getString("appSecret"));
        put(XK_TYPE, "xingkong_tenant_id", app.getString("tenantid"));
        put(XK_TYPE, "xingkong_account_id", app.getString("accountId"));
        put(XK_TYPE, "xingkong_user", appUsers == null || appUsers.isEmpty() ? null : appUsers.getString(0));
    }

    private static JSONObject first(JSONArray array) {
        return array.isEmpty() ? new JSONObject() : array.getJSONObject(0);
    }

    private static void put(String type, String key, String value) {
        if (value != null) {
            ImcConfigUtil.putCache(type, key, value);
        }
    }
}
