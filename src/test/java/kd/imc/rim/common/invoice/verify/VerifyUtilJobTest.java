/*
 * Exercises the compliance checks of VerifyUtil on special paper invoices saved through
 * InvoiceSaveService. Before each test a rim_verify scheme is saved whose base_config sets a level
 * for check status, buyer name, buyer tax number, invalid invoices and the tax blacklist, and
 * STAND_IN serves a blacklist that lists the seller of every invoice save() writes. The first test
 * verifies two invoices by serial number and compares their error levels. The second moves one
 * invoice's delete flag through updateDataStatus, then converts it with noVerify and verifies it
 * by main id. Both tests rely on the saved scheme and on param() carrying the org and the expected
 * buyer.
 */
package kd.imc.rim.common.invoice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Compliance verification of a bill's invoices (verifyBySerialNos, verifyByMainIds, updateDataStatus,
 * noVerify) with the rules of rim_verify, against the stand-in tax blacklist.
 */
class VerifyUtilJobTest {

    private static final Long ORG_ID = 100L;
    private static final String BUYER = "91330100VERIFYBUY1";
    /**
     * save() puts this seller on every invoice, and DATA lists it, so the blacklist rule always
     * applies to the invoices of this class.
     */
    private static final String SELLER = "91330200VERIFYSEL1";
    /**
     * DATA joins the AWS client entry of StandIn with a single blacklist entry for SELLER; the
     * case fields give the text of the blacklist message.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"blacklist\": [{\"taxNo\": \"" + SELLER + "\", \"companyName\": \"宁波失信有限公司\","
            + "  \"caseDetail\": \"虚开发票案经国家税务总局宁波市税务局稽查局检查，主要存在以下问题:虚开增值税专用发票\","
            + "  \"caseNature\": \"虚开增值税专用发票\"}]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @BeforeEach
    void setUp() {
        // The scheme must exist before VerifyUtil runs, because the rules and their levels are
        // read from rim_verify and not from the test.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("rim_verify");
        scheme.set("name", "默认方案");
        scheme.set("status", "1");
        scheme.set("scope", "1");
        scheme.set("base_config", "{\"check_status\": \"1\", \"buyer_name\": \"2\", \"buyer_tax_no\": \"2\","
                + " \"invalid_invoice\": \"0\", \"tax_blacklist\": \"1\"}");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    @Test
    void verifiesTheBillsInvoicesByTheScheme() {
        // Matches the buyer tax number in param() and has invoice status "0", so the only rule it
        // can fail is the blacklisted seller.
        String good = save("11110001", BUYER, "0");
        // Differs from param() in buyer tax number and has invoice status "2", so it trips more
        // rules than the first invoice.
        String otherBuyer = save("11110002", "91330100OTHERBUY01", "2");
        List<String> serials = new ArrayList<>();
        serials.add(good);
        serials.add(otherBuyer);

        JSONArray result = VerifyUtil.verifyBySerialNos(param(), serials, false);

        // One result per serial number; bySerial is used because the order of the array is not
        // relied on.
        assertEquals(2, result.size());
        JSONObject first = bySerial(result, good);
        assertEquals("1", first.getString("errorLevel"));
        assertTrue(first.getString("validateMessage").contains("销方名称在税局涉税黑名单中"));
        JSONObject second = bySerial(result, otherBuyer);
        // The invoice with the other buyer gets level "0" and three entries in verifyResult, one
        // for each rule it trips.
        assertEquals("0", second.getString("errorLevel"));
        assertEquals(3, second.getJSONArray("verifyResult").size());
    }

    @Test
    void markedInvoicesAreReleasedAndUnverifiedOnesConverted() {
        // Set before save() so the invoice below is saved with verify_save at "0".
        ImcConfigUtil.putCache("rim_config", "verify_save", "0");
        String serial = save("11110003", BUYER, "0");
        // The main id is read now because noVerify and verifyByMainIds below take ids, not serial
        // numbers.
        Long mainId = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[]{new QFilter("serial_no", "=", serial)}).getLong("id");
        // Both the general row and the special paper row are flagged "2", so the release can be
        // checked on each table.
        for (String entity : new String[]{"rim_invoice", "rim_inv_special"}) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("serial_no", "=", serial)});
            row.set("delete", "2");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        // A forbidding level keeps the invoice out of the pool; any other level releases it.
        VerifyUtil.updateDataStatus("0", serial, InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), true, false);
        assertEquals("2", deleteFlag("rim_invoice", serial));
        // Level "2" turns the flag to "1" on both tables.
        VerifyUtil.updateDataStatus("2", serial, InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), true, false);
        assertEquals("1", deleteFlag("rim_invoice", serial));
        assertEquals("1", deleteFlag("rim_inv_special", serial));

        // The main id comes back as data with errcode "0000", and its first element carries the
        // invoice number.
        Map<String, Object> converted = VerifyUtil.noVerify(Collections.singletonList(mainId), null, "1");
        assertEquals("0000", converted.get("errcode"));
        assertEquals("11110003", ((JSONArray) converted.get("data")).getJSONObject(0).getString("invoiceNo"));

        // Verifying by main id gives the same blacklist level "1" as verifying by serial, and the
        // result also carries mainId.
        JSONObject verified = VerifyUtil.verifyByMainIds(param(), Collections.singletonList(mainId), true).getJSONObject(0);
        assertEquals("11110003", verified.getString("invoiceNo"));
        assertEquals("1", verified.getString("errorLevel"));
        assertNotNull(verified.get("mainId"));
    }

    /**
     * Only BUYER is an accepted buyer tax number, which is what sets the two invoices of the first
     * test apart.
     */
    private static Map<String, Object> param() {
        Map<String, Object> param = new HashMap<>();
        param.put("orgId", ORG_ID);
        param.put("buyer_name", new ArrayList<>(Collections.singletonList("杭州核验有限公司")));
        param.put("buyer_tax_no", new ArrayList<>(Collections.singletonList(BUYER)));
        return param;
    }

    /**
     * Reads the delete column of the row with this serial number in the given entity.
     */
    private static String deleteFlag(String entity, String serial) {
        return QueryServiceHelper.queryOne(entity, "delete", new QFilter[]{new QFilter("serial_no", "=", serial)}).getString("delete");
    }

    /**
     * Returns the entry whose serial_no matches, or null when there is none; a later getString on
     * null then fails the test.
     */
    private static JSONObject bySerial(JSONArray result, String serial) {
        for (int i = 0; i < result.size(); i++) {
            if (serial.equals(result.getJSONObject(i).getString("serial_no"))) {
                return result.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Builds a special paper invoice: 100 plus 13 tax makes the total of 113, the seller is
     * SELLER, the check status is "1", and the org is ORG_ID.
     */
    private static String save(String invoiceNo, String buyerTaxNo, String status) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceCode", "3300231130");
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("invoiceDate", "2024-06-03");
        invoice.put("invoiceAmount", "100");
        invoice.put("totalTaxAmount", "13");
        invoice.put("totalAmount", "113");
        invoice.put("buyerName", "杭州核验有限公司");
        invoice.put("buyerTaxNo", buyerTaxNo);
        invoice.put("salerName", "宁波失信有限公司");
        invoice.put("salerTaxNo", SELLER);
        invoice.put("checkStatus", "1");
        invoice.put("invoiceStatus", status);
        // The serial number is derived from the invoice number, for example 11110001 gives
        // VERIFY-11110001.
        invoice.put("serialNo", "VERIFY-" + invoiceNo);
        invoice.put("org_id", ORG_ID);
        // Returns the serial number that the save service stored, which the tests use as the key
        // for everything else.
        return InvoiceSaveService.newInstance(String.valueOf(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode())).save(invoice).getSerialNo();
    }
}
