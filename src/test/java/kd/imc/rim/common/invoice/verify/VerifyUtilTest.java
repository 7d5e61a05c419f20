/*
 * Checks VerifyUtil.isTaxBlackListInvoice, which takes a row map keyed by saler_tax_no, asks
 * STAND_IN's blacklist and keeps the answer in rim_black_list_data under tax_payer_no. The first
 * test reads the message and the stored row, then ages the row by eight days and changes the
 * served caseNature to show that a stale row is asked for again and replaced. The second shows
 * that a seller not on the list gives null but still leaves a stored row.
 */
package kd.imc.rim.common.invoice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.utils.DateUtils;

/**
 * The tax-blacklist rule of compliance verification: the seller is looked up at the invoice cloud
 * (sync_taxblackList), the answer is kept in rim_black_list_data and refreshed after seven days.
 */
class VerifyUtilTest {

    private static final String SELLER = "91330200VERIFYSEL1";
    /**
     * caseNature is empty here, so the message has to be built from caseDetail alone.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"blacklist\": [{\"taxNo\": \"" + SELLER + "\", \"companyName\": \"宁波失信有限公司\","
            + "  \"caseDetail\": \"虚开增值税专用发票案经国家税务总局宁波市税务局稽查局检查，主要存在以下问题:虚开专用发票12份\","
            + "  \"caseNature\": \"\"}]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @Test
    void sellerOnTheTaxBlacklist() {
        String message = VerifyUtil.isTaxBlackListInvoice(Collections.singletonMap("saler_tax_no", SELLER));
        // With no caseNature, the expected message takes the case name from the start of
        // caseDetail and the finding that follows its colon.
        assertEquals("销方为税局公示的涉“虚开增值税专用发票案”违法失信纳税人：虚开专用发票12份。", message);
        DynamicObject row = stored(SELLER);
        assertEquals("宁波失信有限公司", row.getString("company_name"));

        // A stored answer older than seven days is asked for again and updated.
        row.set("update_date", DateUtils.addDay(new Date(), -8));
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Changes the served entry in place, so the next request to the blacklist returns the new
        // caseNature.
        JSONObject listed = STAND_IN.server().getData().getJSONObject("tax").getJSONArray("blacklist").getJSONObject(0);
        listed.put("caseNature", "虚开发票");
        try {
            assertTrue(VerifyUtil.isTaxBlackListInvoice(Collections.singletonMap("saler_tax_no", SELLER)).contains("虚开发票"));
            assertEquals("虚开发票", stored(SELLER).getString("case_nature"));
        } finally {
            listed.put("caseNature", "");
        }
    }

    @Test
    void sellerWithoutCase() {
        assertNull(VerifyUtil.isTaxBlackListInvoice(Collections.singletonMap("saler_tax_no", "91330200CLEANSEL01")));
        // A clean answer is stored as well, with an empty case_detail.
        assertEquals("", stored("91330200CLEANSEL01").getString("case_detail"));
    }

    /**
     * Loads the row kept for the given seller tax number.
     */
    private static DynamicObject stored(String taxNo) {
        return BusinessDataServiceHelper.loadSingle("rim_black_list_data", new QFilter[]{new QFilter("tax_payer_no", "=", taxNo)});
    }
}
