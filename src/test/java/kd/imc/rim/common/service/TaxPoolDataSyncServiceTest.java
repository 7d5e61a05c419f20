/*
 * Tests of the overseas tax-pool sync against the taxpool and files data of the STAND_IN server.
 * setUp saves an org and an enabled rim_tax_pool_sync_cfg entry linking that org to TAX_NO, which
 * is what syncTaxPoolData works from. The first test checks that each pool page becomes one
 * rim_tax_pool_sync_rec row ordered by nextcursor, that pool entries become rim_inv_oversea,
 * rim_invoice and rim_invoice_file rows, and that a later run picks up only new pages. The second
 * test covers configTaxPoolToAws and updateClearanceDocumentState. Both read and change the shared
 * server data, and the second restores what it adds.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.utils.AwsFpyOverSeaService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.stub.server.RemoteStubConfig;

/**
 * The overseas tax-invoice pool: paged sync into invoices, channel set-up and clearance state,
 * against the overseas channel of the outside-server stand-in.
 */
class TaxPoolDataSyncServiceTest {

    private static final String TAX_NO = "DE811000001";
    private static final long ORG_ID = 9100L;

    /**
     * Small Base64 bodies served as the files a1.pdf and a1.xml, so A1's stored URLs end in A1.pdf
     * and A1.xml.
     */
    private static final String PDF = Base64.getEncoder().encodeToString("%PDF-1.4 a1".getBytes(StandardCharsets.UTF_8));
    private static final String XML = Base64.getEncoder().encodeToString("<Invoice/>".getBytes(StandardCharsets.UTF_8));

    /**
     * One company with two pages. Page 0 holds A1 (Completed) and A2 (Invalid); page 1 holds A3
     * (Completed), which has only a documentNo. Only A1 has a document with files and data,
     * including a 10 discount at 19 percent.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + ","
            + " \"files\": {\"a1.pdf\": {\"base64\": \"" + PDF + "\"}, \"a1.xml\": {\"base64\": \"" + XML + "\"}},"
            + " \"taxpool\": {\"companies\": [{\"taxNo\": \"" + TAX_NO + "\", \"pages\": ["
            + "  [{\"invoiceId\": \"A1\", \"invoiceStatus\": \"Completed\", \"invoiceNo\": \"INV-001\", \"issueDate\": \"2024-05-06\","
            + "    \"invoiceCountry\": \"DE\"}, {\"invoiceId\": \"A2\", \"invoiceStatus\": \"Invalid\", \"invoiceNo\": \"INV-002\"}],"
            + "  [{\"invoiceId\": \"A3\", \"invoiceStatus\": \"Completed\", \"documentNo\": \"DOC-3\", \"issueDate\": \"2024-05-07\"}]]}],"
            + "  \"documents\": [{\"invoiceId\": \"A1\", \"files\": {\"Humanreadable\": \"a1.pdf\", \"Source\": \"a1.xml\"},"
            + "    \"data\": {\"billFromName\": \"Seller GmbH\", \"billToName\": \"Buyer Ltd\", \"invoiceCurrencyCode\": \"EUR\","
            + "      \"totalNetAmount\": 90, \"totalTaxAmount\": 17.1, \"totalAmount\": 107.1,"
            + "      \"invoiceLineDetails\": [{\"itemName\": \"Service\", \"lineAmount\": 100, \"lineTaxAmount\": 19, \"taxPercent\": 19}],"
            + "      \"documentAllowanceCharges\": [{\"charge\": false, \"discount\": true, \"amount\": \"10\", \"taxPercent\": 19,"
            + "        \"allowanceChargeReason\": \"Rabatt\"}]}}]}}");

    @BeforeEach
    void setUp() {
        // Clears the per-tax-number flag so the first syncs run without it; only the A4 run sets
        // it.
        ImcConfigUtil.removeCache("rim_tax_pool_auto_to_enterprise_pool");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", ORG_ID);
        org.set("number", "DE01");
        SaveServiceHelper.save(new DynamicObject[] {org});
        // Without an enabled config entry for ORG_ID and TAX_NO there would be nothing to sync.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("rim_tax_pool_sync_cfg");
        cfg.set("usestate", Boolean.TRUE);
        DynamicObject entry = cfg.getDynamicObjectCollection("entryentity").addNew();
        entry.set("taxpayer_org", ORG_ID);
        entry.set("taxpayer_tax_no", TAX_NO);
        SaveServiceHelper.save(new DynamicObject[] {cfg});
    }

    @Test
    void poolPagesBecomeOverseasInvoices() {
        new TaxPoolDataSyncService().syncTaxPoolData();

        // one record per page: page 0 complete, page 1 lacks the converted body and the PDF of A3
        assertEquals("3,4", statuses());
        DynamicObject a1 = BusinessDataServiceHelper.loadSingle("rim_inv_oversea", new QFilter[] {new QFilter("serial_no", "=", "A1")});
        assertEquals("INV-001", a1.getString("invoice_no"));
        // The pool status Completed is stored as Normal.
        assertEquals("Normal", a1.getString("invoice_status"));
        assertEquals("5", a1.getString("delete"));
        assertTrue(a1.getString("kdubl_url").endsWith("A1.xml"));
        DynamicObjectCollection lines = a1.getDynamicObjectCollection("items");
        // Index 1 is the allowance line added after the single item line.
        assertEquals("HA", lines.get(1).getString("line_type"));
        // The 10 discount at 19 percent gives a tax of 1.9, stored as negative.
        assertEquals(-1.9, lines.get(1).getBigDecimal("tax_amount").doubleValue(), 0.001);
        // item and allowance lines add up to the invoice total
        assertEquals(a1.getBigDecimal("total_amount").doubleValue(),
                lines.get(0).getBigDecimal("detail_amount").add(lines.get(1).getBigDecimal("detail_amount")).doubleValue(), 0.001);
        assertTrue(QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url", new QFilter[] {new QFilter("serial_no", "=", "A1")})
                .getString("pdf_url").endsWith("A1.pdf"));
        // A3 has no invoiceNo, so its documentNo becomes the invoice number.
        assertEquals("DOC-3", invoiceNo("A3"));
        // The Invalid entry A2 leads to no rim_invoice row.
        assertNull(invoiceNo("A2"));

        // the next run resumes after the last page: nothing until the pool grows
        new TaxPoolDataSyncService().syncTaxPoolData();
        assertEquals("3,4", statuses());
        // The list is the server's live data, so adding a page here is seen by the next sync.
        JSONArray pages = STAND_IN.server().getData().getJSONObject("taxpool").getJSONArray("companies").getJSONObject(0).getJSONArray("pages");
        pages.add(JSON.parseArray("[{\"invoiceId\": \"A4\", \"invoiceStatus\": \"Completed\", \"invoiceNo\": \"INV-004\"}]"));
        ImcConfigUtil.putCache("rim_tax_pool_auto_to_enterprise_pool", TAX_NO, "1");
        // The finally removes the added page even if the sync throws, leaving the server data as
        // seeded.
        try {
            new TaxPoolDataSyncService().syncTaxPoolData();
        } finally {
            pages.remove(2);
        }
        // The new page adds a third record with status 4.
        assertEquals("3,4,4", statuses());
        // With the flag set for TAX_NO, A4's rim_invoice row gets delete "1".
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "delete", new QFilter[] {new QFilter("serial_no", "=", "A4")})
                .getString("delete"));
    }

    @Test
    void channelSetUpAndClearanceState() {
        // A null return means success, and the server lists TAX_NO as configured.
        assertNull(AwsFpyOverSeaService.newInstance().configTaxPoolToAws(TAX_NO, ORG_ID));
        assertTrue(STAND_IN.server().getData().getJSONObject("taxpool").getJSONArray("configured").contains(TAX_NO));
        // An unknown tax number comes back as a JSON error string with errcode "0002".
        String refused = AwsFpyOverSeaService.newInstance().configTaxPoolToAws("XX000", ORG_ID);
        assertEquals("0002", JSON.parseObject(refused).getString("errcode"));

        TaxPoolDataSyncService service = new TaxPoolDataSyncService();
        // Cancelling A1 succeeds with state Cancelled. A second change to the same document then
        // gets "409".
        JSONObject cancelled = service.updateClearanceDocumentState(TAX_NO, ORG_ID, "A1", "duplicate", "cancel");
        assertEquals("0000", cancelled.getString("errcode"));
        assertEquals("Cancelled", cancelled.getJSONObject("data").getString("state"));
        assertEquals("409", service.updateClearanceDocumentState(TAX_NO, ORG_ID, "A1", "again", "reject").getString("errcode"));
        // With a null action, A3 ends in state Rejected.
        JSONObject rejected = service.updateClearanceDocumentState(TAX_NO, ORG_ID, "A3", "wrong buyer", null);
        assertEquals("Rejected", rejected.getJSONObject("data").getString("state"));
        // Dropping the stored clearance states keeps them from carrying into later runs.
        STAND_IN.server().getData().getJSONObject("taxpool").remove("clearance");

        // without credentials of the channel the token is never asked for
        ImcConfigUtil.putCache(RemoteStubConfig.AWS_OVERSEA_TYPE, "clientid", "");
        // With a blank clientid, clearance returns null, while configTaxPoolToAws returns
        // non-empty text instead of null.
        assertNull(service.updateClearanceDocumentState(TAX_NO, ORG_ID, "A1", "r", "cancel"));
        assertFalse(AwsFpyOverSeaService.newInstance().configTaxPoolToAws(TAX_NO, ORG_ID).isEmpty());
    }

    /**
     * Joins syncstatus of every sync record in nextcursor order with commas, for example "3,4"
     * after two pages.
     */
    private static String statuses() {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("rim_tax_pool_sync_rec", "syncstatus,nextcursor", new QFilter[0], "nextcursor")) {
            text.append(text.length() == 0 ? "" : ",").append(row.getString("syncstatus"));
        }
        return text.toString();
    }

    /**
     * Returns null when no rim_invoice row has the serial number.
     */
    private static String invoiceNo(String serialNo) {
        DynamicObject row = QueryServiceHelper.queryOne("rim_invoice", "invoice_no", new QFilter[] {new QFilter("serial_no", "=", serialNo)});
        return row == null ? null : row.getString("invoice_no");
    }
}
