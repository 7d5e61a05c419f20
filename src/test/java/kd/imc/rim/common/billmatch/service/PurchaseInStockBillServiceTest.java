package kd.imc.rim.common.billmatch.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.StubDb;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.stub.server.RemoteStubConfig;
import kd.imc.stub.server.RemoteStubServer;

/**
 * Audited purchase in-stock bills of a period from the purchase ERP stand-in, page by page.
 */
class PurchaseInStockBillServiceTest {

    private static final String DATA = "{\"xingkong\": {\"apps\": [{\"appId\": \"instock-app\", \"appSecret\": \"instock-secret\","
            + " \"accountId\": \"acc-9\", \"users\": [\"buyer\"], \"purinbills\": ["
            + "  {\"billno\": \"CGRK-01\", \"biztime\": \"2024-01-05 10:00:00\", \"billstatus\": \"C\"},"
            + "  {\"billno\": \"CGRK-02\", \"biztime\": \"2024-01-20\", \"billstatus\": \"B\"},"
            + "  {\"billno\": \"CGRK-03\", \"biztime\": \"2024-01-31\", \"billstatus\": \"C\"},"
            + "  {\"billno\": \"CGRK-04\", \"biztime\": \"2024-02-01\", \"billstatus\": \"C\"}]}]}}";

    private static RemoteStubServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = RemoteStubServer.start(0, JSON.parseObject(DATA));
        StubDb.reset();
        RemoteStubConfig.configure(server);
        CacheHelper.remove("xingkong_instock_token_instock-app");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void auditedBillsOfThePeriodComePageByPage() {
        PurchaseInStockBillService service = new PurchaseInStockBillService();

        JSONObject first = service.queryPurchaseInStockBills("2024-01-01", "2024-01-31", 1, 1);
        JSONArray rows = service.extractBillList(first);
        assertEquals(1, rows.size());
        assertEquals("CGRK-01", rows.getJSONObject(0).getString("billno"));
        assertEquals(2, service.extractTotal(first));
        assertFalse(service.isLastPage(first));

        JSONObject second = service.queryPurchaseInStockBills("2024-01-01", "2024-01-31", 2, 1);
        assertEquals("CGRK-03", service.extractBillList(second).getJSONObject(0).getString("billno"));
        assertTrue(service.isLastPage(second));
    }
}
