/*
 * Runs the token or login call of each outside channel (AwsFpyService, AwsFpyOverSeaService,
 * AisinoService, and the token PurchaseInStockBillService leaves in the cache) against the server
 * that STAND_IN starts from DATA. Each test then asks that server which client, user or app the
 * returned token belongs to. A wrong secret is expected to surface as a MsgException carrying the
 * server's error code. Cached tokens are removed before a login, so the call really reaches the
 * server.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.billmatch.service.PurchaseInStockBillService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.stub.server.LoginHandlers;
import kd.imc.stub.server.RemoteStubConfig;

/**
 * Token and login path of each outside channel, through the real clients, against the stand-in server.
 */
class RemoteTokenTest {

    private static final Long ORG_ID = 100L;
    /**
     * These are the accounts the server accepts for each channel; the owner assertions below
     * compare tokens against these ids.
     */
    private static final String DATA = "{"
            + "\"aws\": {\"clients\": [{\"client_id\": \"client-1\", \"client_secret\": \"secret-1\", \"encrypt_key\": \"0123456789abcdef\"}]},"
            + "\"aisino\": {\"users\": [{\"username\": \"aisino-user\", \"secret\": \"aisino-secret\"}]},"
            + "\"xingkong\": {\"apps\": [{\"appId\": \"xk-app\", \"appSecret\": \"xk-secret\", \"accountId\": \"acc-1\", \"users\": [\"xk-user\"]}]}"
            + "}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @Test
    void invoiceCloudMainChannel() {
        String token = AwsFpyService.newInstance().getAccessToken(ORG_ID);
        assertEquals("client-1", STAND_IN.server().getTokenOwner(LoginHandlers.KIND_AWS, token));

        // Overriding the cached client secret makes the next token request fail, and the finally
        // block puts back the secret from DATA so later tests can still log in.
        ImcConfigUtil.putCache(RemoteStubConfig.AWS_TYPE, "clientsecret", "wrong-secret");
        try {
            MsgException e = assertThrows(MsgException.class, () -> AwsFpyService.newInstance().getAccessToken(ORG_ID));
            assertEquals("A0220", e.getErrorCode());
        } finally {
            ImcConfigUtil.putCache(RemoteStubConfig.AWS_TYPE, "clientsecret", "secret-1");
        }
    }

    @Test
    void invoiceCloudOverseasChannel() throws IOException {
        String token = AwsFpyOverSeaService.newInstance().getAccessToken(ORG_ID, "91330100TAXNO0001");
        assertEquals("client-1", STAND_IN.server().getTokenOwner(LoginHandlers.KIND_AWS, token));
    }

    @Test
    void aisinoLogin() throws IOException {
        AisinoService service = AisinoService.newInstance();
        JSONObject config = service.getAisinoConfig(ORG_ID);
        // Clearing the token cached for this user sends the call to the server, so the owner check
        // sees a fresh login.
        CacheHelper.remove("rim_aisino_token:aisino-user");
        String token = service.getAccessToken(config.getString("username"), config.getString("secret"));
        assertEquals("aisino-user", STAND_IN.server().getTokenOwner(LoginHandlers.KIND_AISINO, token));

        // Cleared again so that the wrong secret is actually sent to the server.
        CacheHelper.remove("rim_aisino_token:aisino-user");
        MsgException e = assertThrows(MsgException.class, () -> service.getAccessToken("aisino-user", "wrong-secret"));
        assertEquals("1002", e.getErrorCode());
    }

    @Test
    void purchaseErpToken() {
        CacheHelper.remove("xingkong_instock_token_xk-app");
        // Called only for its side effect: it leaves the app's token in the cache under the app
        // id, and the owner is expected as app id and user joined by a slash.
        new PurchaseInStockBillService().queryPurchaseInStockBills("2024-01-01", "2024-01-31", 1, 10);
        String token = CacheHelper.get("xingkong_instock_token_xk-app");
        assertEquals("xk-app/xk-user", STAND_IN.server().getTokenOwner(LoginHandlers.KIND_XK, token));
    }
}
