/*
 * Checks that PurchaseInStockBillService pages through the purchase in-stock bills the server
 * holds for one account. Only bills with status "C" whose biztime falls inside the requested
 * period come back. extractBillList, extractTotal and isLastPage read the rows, the count and the
 * end of paging from one response.
 */
package kd.imc.rim.common.billmatch.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Audited purchase in-stock bills of a period from the purchase ERP stand-in, page by page.
 */
class PurchaseInStockBillServiceTest {

    /**
     * Of the four bills, two are in the period with status "C", one is in the period with status
     * "B" and one is after the period, so the period holds exactly two results. The time of day on
     * the first bill's biztime does not keep it out.
     */
    private static final String DATA = "{\"xingkong\": {\"apps\": [{\"appId\": \"instock-app\", \"appSecret\": \"instock-secret\","
            + " \"accountId\": \"acc-9\", \"users\": [\"buyer\"], \"purinbills\": ["
            + "  {\"billno\": \"CGRK-01\", \"biztime\": \"2024-01-05 10:00:00\", \"billstatus\": \"C\"},"
            + "  {\"billno\": \"CGRK-02\", \"biztime\": \"2024-01-20\", \"billstatus\": \"B\"},"
            + "  {\"billno\": \"CGRK-03\", \"biztime\": \"2024-01-31\", \"billstatus\": \"C\"},"
            + "  {\"billno\": \"CGRK-04\", \"biztime\": \"2024-02-01\", \"billstatus\": \"C\"}]}]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @BeforeEach
    void forgetToken() {
        // The cached token is keyed by appId; removing it makes each test fetch its own token from
        // the server instead of reusing one from an earlier test.
        CacheHelper.remove("xingkong_instock_token_instock-app");
    }

    @Test
    void auditedBillsOfThePeriodComePageByPage() {
        PurchaseInStockBillService service = new PurchaseInStockBillService();

        // Page 1 with page size 1 returns one of the two rows, so it is not yet the last page.
        JSONObject first = service.queryPurchaseInStockBills("2024-01-01", "2024-01-31", 1, 1);
        JSONArray rows = service.extractBillList(first);
        assertEquals(1, rows.size());
        assertEquals("CGRK-01", rows.getJSONObject(0).getString("billno"));
        assertEquals(2, service.extractTotal(first));
        assertFalse(service.isLastPage(first));

        // Page 2 skips the status "B" bill and returns the bill dated on the period's last day,
        // showing that the end day is included.
        JSONObject second = service.queryPurchaseInStockBills("2024-01-01", "2024-01-31", 2, 1);
        assertEquals("CGRK-03", service.extractBillList(second).getJSONObject(0).getString("billno"));
        assertTrue(service.isLastPage(second));
    }
}
