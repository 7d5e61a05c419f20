/*
 * Checks AutoRecordedService.AutoRecorded for one buyer. It picks the org's invoices that a
 * recording config selects, sends them by the channel set on the buyer's company row, and writes
 * the outcome back to rim_invoice. The tax data that StandIn serves holds the buyer's current
 * period and a list of held invoices whose entryMarkStatus the call updates. The helpers add held
 * entries and local rows that share a number, the serial number plus -NO. What gets sent depends
 * on the channel code, on whether a current period exists and on each invoice's account date.
 */
package kd.imc.rim.common.invoice.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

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
import kd.imc.rim.common.utils.DateUtils;

/**
 * Automatic recording (自动入账) of the invoices a recording config selects, through the new e-tax and
 * the Leqi channel, against the stand-in tax authority.
 */
class AutoRecordedServiceTest {

    private static final Long ORG_ID = 100L;
    private static final String BUYER = "91330100MA2BUYER01";
    private static final String SELLER = "91330100MA2SELLER1";

    /**
     * Static and shared by all tests. Held invoices are cleared before each test, and the test
     * that changes the period map restores it.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"currentPeriods\": {\"" + BUYER + "\": \"202403\"}, \"invoices\": []}}");

    @BeforeEach
    void setUp() {
        // Clearing the list removes held entries added by the previous test.
        STAND_IN.server().list("tax", "invoices").clear();
    }

    @Test
    void newEtaxRecordsTheCurrentPeriodsInvoicesByPurpose() {
        // Channel 4 with config 1. R1 is held and gets recorded; R2 is held with status 02 and is
        // refused; R3 has purpose 2; R4 has no seller tax number. R5's account date falls in a
        // later month, and R6 is not held.
        channel("4");
        held("R1", "01");
        held("R2", "02");
        held("R3", "01");
        held("R5", "01");
        invoice("R1", "01", "1", SELLER, "2024-03-10");
        invoice("R2", "01", "1", SELLER, "2024-03-10");
        invoice("R3", "01", "2", SELLER, "2024-03-10");
        invoice("R4", "01", "1", null, "2024-03-10");
        invoice("R5", "01", "1", SELLER, "2024-05-02");
        invoice("R6", "01", "1", SELLER, "2024-03-11");

        // Runs once for org 100 and the buyer. Each invoice's outcome is then read back from
        // rim_invoice and from the held list.
        new AutoRecordedService().AutoRecorded(config("1"), ORG_ID, BUYER);

        DynamicObject r1 = row("R1");
        assertEquals("02", r1.getString("tax_recorded_status"));
        // A recorded invoice gets status 02, the server's current period as tax_recorded_period,
        // and a recording time.
        assertEquals("202403", DateUtils.format(r1.getDate("tax_recorded_period"), "yyyyMM"));
        assertNotNull(r1.getDate("tax_recorded_time"));
        // Purpose 2 (not deducted for income tax) is submitted on its own as status 03.
        assertEquals("03", row("R3").getString("tax_recorded_status"));
        assertEquals("03", heldStatus("R3"));
        // Refused by the authority (already recorded there, or not held): counted as a failure.
        assertEquals("01", row("R2").getString("tax_recorded_status"));
        // Each refused invoice keeps status 01, and its auto_recorded_num rises from 0 to 1.
        assertEquals(1, row("R2").getInt("auto_recorded_num"));
        assertEquals(1, row("R6").getInt("auto_recorded_num"));
        // Missing seller tax number: not sent; next period's invoice: not selected.
        assertEquals(0, row("R4").getInt("auto_recorded_num"));
        assertEquals("01", heldStatus("R5"));
        assertNull(row("R5").getDate("tax_recorded_time"));
    }

    @Test
    void leqiRevokesRecordedInvoices() {
        // Channel 5 with config 2 revokes. R1 is 02 both locally and at the server; R2 is 02
        // locally but 01 at the server; R3 is 01 and not recorded.
        channel("5");
        held("R1", "02");
        held("R2", "01");
        invoice("R1", "02", "1", SELLER, "2024-03-10");
        invoice("R2", "02", "1", SELLER, "2024-03-10");
        invoice("R3", "01", "1", SELLER, "2024-03-10");

        new AutoRecordedService().AutoRecorded(config("2"), ORG_ID, BUYER);

        // The revoked invoice moves to 06 on both sides and keeps purpose 1.
        assertEquals("06", row("R1").getString("tax_recorded_status"));
        assertEquals("06", heldStatus("R1"));
        assertEquals("1", row("R1").getString("tax_recorded_purpose"));
        // The mismatch leaves R2 at 02 and counts one failed attempt.
        assertEquals("02", row("R2").getString("tax_recorded_status"));
        assertEquals(1, row("R2").getInt("auto_recorded_num"));
        assertNull(row("R3").getDate("tax_recorded_time"));
    }

    @Test
    void nothingIsRecordedWithoutARecordingChannelOrACurrentPeriod() {
        // With channel 3 nothing is sent, and the held status stays 01.
        channel("3");
        held("R1", "01");
        invoice("R1", "01", "1", SELLER, "2024-03-10");
        new AutoRecordedService().AutoRecorded(config("1"), ORG_ID, BUYER);
        assertEquals("01", heldStatus("R1"));

        channel("4");
        // The period map is part of the shared server data. The buyer's period is therefore
        // removed only for this call and put back in finally, even if the call throws.
        JSONObject periods = STAND_IN.server().getData().getJSONObject("tax").getJSONObject("currentPeriods");
        Object period = periods.remove(BUYER);
        try {
            new AutoRecordedService().AutoRecorded(config("1"), ORG_ID, BUYER);
        } finally {
            periods.put(BUYER, period);
        }
        // Without a current period nothing is sent, and R1 gets no recording time.
        assertEquals("01", heldStatus("R1"));
        assertNull(row("R1").getDate("tax_recorded_time"));
    }

    /**
     * A recording config: commit ("1") or revoke ("2") the current period's invoices.
     */
    private static DynamicObject config(String operateType) {
        // Built without an entity. operate_type is the only field that differs between tests;
        // submit_revoke false and preiod 2 are fixed.
        DynamicObject config = new DynamicObject();
        config.set("operate_type", operateType);
        config.set("submit_revoke", Boolean.FALSE);
        config.set("preiod", "2");
        return config;
    }

    private static void channel(String recordedChannel) {
        // Reuses the buyer's company row if one exists, so switching channels within a test
        // updates that one row.
        DynamicObject company = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                new QFilter[]{new QFilter("number", "=", BUYER)});
        if (company == null) {
            company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
            company.set("number", BUYER);
        }
        company.set("invoice_recorded_channel", recordedChannel);
        SaveServiceHelper.save(new DynamicObject[]{company});
    }

    /**
     * Adds an invoice of type 27 that the authority holds for the buyer, numbered like the local
     * row so the two match.
     */
    private static void held(String serialNo, String entryMarkStatus) {
        JSONObject invoice = new JSONObject();
        invoice.put("buyerTaxNo", BUYER);
        invoice.put("invoiceType", "27");
        invoice.put("invoiceNo", serialNo + "-NO");
        invoice.put("entryMarkStatus", entryMarkStatus);
        STAND_IN.server().list("tax", "invoices").add(invoice);
    }

    /**
     * Saves a live (delete 1), checked electronic special invoice with an invoice date ten days
     * back. It carries the given recording status, purpose, seller tax number and account date.
     */
    private static void invoice(String serialNo, String status, String purpose, String salerTaxNo, String accountDate) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", serialNo);
        invoice.set("invoice_type", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        invoice.set("invoice_no", serialNo + "-NO");
        invoice.set("invoice_date", DateUtils.addDay(new Date(), -10));
        invoice.set("account_date", DateUtils.stringToDate(accountDate));
        invoice.set("org", ORG_ID);
        invoice.set("buyer_tax_no", BUYER);
        invoice.set("saler_tax_no", salerTaxNo);
        invoice.set("delete", "1");
        invoice.set("check_status", "1");
        invoice.set("invoice_status", "0");
        invoice.set("invoice_risk_level", "1");
        invoice.set("total_tax_amount", new BigDecimal("13"));
        invoice.set("tax_recorded_status", status);
        invoice.set("tax_recorded_purpose", purpose);
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    private static DynamicObject row(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice",
                "tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,auto_recorded_num",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
    }

    /**
     * Finds the held entry by its number; get throws if the serial number was never added with
     * held.
     */
    private static String heldStatus(String serialNo) {
        return STAND_IN.server().list("tax", "invoices").stream().map(JSONObject.class::cast)
                .filter(i -> (serialNo + "-NO").equals(i.getString("invoiceNo")))
                .findFirst().get().getString("entryMarkStatus");
    }
}
