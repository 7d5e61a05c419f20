/*
 * Runs two download services against the StandIn data. AisinoInOutInvoiceDownServiceImpl pages
 * through the buyer's invoices for a given rim_down_log and writes rim_down_account rows. The
 * agricultural path first applies through InvoiceHeaderDownService, which creates the log with
 * inout 9, and NewAgricInvoiceTableDownServiceImpl then fetches that log's table. The tax data is
 * served two per page and holds five invoices, one dated in April and one flagged agric. setUp
 * saves the buyer's company record, and the test that alters the shared config restores it in
 * finally.
 */
package kd.imc.rim.common.invoice.download.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.stub.server.RemoteStubConfig;

/**
 * Aisino full download (paged) and the new e-tax agricultural invoice table download, against the
 * stand-in tax authority.
 */
class ChannelInvoiceDownTest {

    private static final Long ORG_ID = 100L;
    private static final String BUYER = "91330100MA2BUYER01";
    private static final String SELLER = "91330100MA2SELLER1";
    /**
     * The aisino user is tied to BUYER through tax_no. With pageSize 2, the four March invoices
     * take two pages.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + "\"aisino\": {\"users\": [{\"username\": \"ch-aisino\", \"secret\": \"ch-secret\", \"encrypt_key\": \"ch-sign-key\","
            + " \"des_key\": \"0123456789abcdef01234567\", \"tax_no\": \"" + BUYER + "\"}]},"
            + "\"tax\": {\"pageSize\": 2, \"invoices\": ["
            + invoice("4", "3300241130", "00000001", "2024-03-05", "2", "1", "")
            + "," + invoice("27", "", "24332000000000000002", "2024-03-09", "1", "2", "")
            + "," + invoice("21", "", "220120240000000003-L01", "2024-03-12", "2", "1", "")
            + "," + invoice("4", "3300241130", "00000004", "2024-04-01", "0", "", "")
            + "," + invoice("26", "", "24332000000000000005", "2024-03-15", "0", "", ", \"agric\": true, \"effectiveTaxAmount\": 9")
            + "]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    /**
     * Builds one invoice as a JSON fragment; more is inserted as is before the closing brace, so
     * it must begin with a comma when not empty.
     */
    private static String invoice(String type, String code, String no, String date, String flag, String purpose, String more) {
        return "{\"invoiceType\": \"" + type + "\", \"invoiceCode\": \"" + code + "\", \"invoiceNo\": \"" + no
                + "\", \"invoiceDate\": \"" + date + "\", \"salerTaxNo\": \"" + SELLER + "\", \"salerName\": \"销方\","
                + " \"buyerTaxNo\": \"" + BUYER + "\", \"buyerName\": \"购方\", \"invoiceAmount\": 100, \"totalTaxAmount\": 13,"
                + " \"totalAmount\": 113, \"authenticateFlag\": \"" + flag + "\", \"deductionPurpose\": \"" + purpose + "\""
                + more + "}";
    }

    @BeforeEach
    void setUp() {
        // Every test starts with the same company record for the buyer, carrying both authtype and
        // invoice_collect_channel.
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        company.set("number", BUYER);
        company.set("authtype", "4");
        company.set("invoice_collect_channel", "3");
        SaveServiceHelper.save(new DynamicObject[]{company});
    }

    @Test
    void aisinoFullDownloadReadsEveryPage() {
        DynamicObject downLog = aisinoLog();
        JSONObject result = new AisinoInOutInvoiceDownServiceImpl().invoiceDown(downLog, RequestContext.get());

        assertTrue(ResultContant.isSuccess(result), result.toJSONString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(downLog.getPkValue(), "rim_down_log");
        // gov_status moves from the 6 the log was saved with to 8.
        assertEquals("8", saved.getString("gov_status"));
        // Every invoice the buyer received in March, over two pages.
        assertEquals(4, saved.getInt("total_num"));
        // Sorted by invoice_no, the four rows come out as 00000001, 220120240000000003-L01,
        // 24332000000000000002 and 24332000000000000005; the April invoice 00000004 is outside the
        // range.
        DynamicObjectCollection accounts = QueryServiceHelper.query("rim_down_account",
                "invoice_no,invoice_type,authenticate_flag", new QFilter[]{new QFilter("batch_no", "=", "DOWN-AISINO")},
                "invoice_no");
        assertEquals(4, accounts.size());
        // Authenticated paper invoice, customs certificate under its payment number, selected fully digital invoice.
        assertEquals("00000001", accounts.get(0).getString("invoice_no"));
        assertEquals("2", accounts.get(0).getString("authenticate_flag"));
        assertEquals("220120240000000003-L01", accounts.get(1).getString("invoice_no"));
        // The source type 21 is stored as the HGJKS code, and the type 27 invoice as
        // ELECTRIC_SPECIAL with the source's authenticate flag 1.
        assertEquals(InputInvoiceTypeEnum.HGJKS.getCode().longValue(), accounts.get(1).getLong("invoice_type"));
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().longValue(), accounts.get(2).getLong("invoice_type"));
        assertEquals("1", accounts.get(2).getString("authenticate_flag"));
    }

    @Test
    void aisinoRefusedPageKeepsTheLogOpen() {
        // A wrong encrypt key in the config cache makes the page request fail.
        ImcConfigUtil.putCache(RemoteStubConfig.AISINO_TYPE, "aisino_encrypt_key", "wrong-key");
        try {
            DynamicObject downLog = aisinoLog();
            JSONObject result = new AisinoInOutInvoiceDownServiceImpl().invoiceDown(downLog, RequestContext.get());
            // The log keeps gov_status 6 with download_errcode 5, and no account rows are written.
            assertEquals("1002", result.getString("errcode"));
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(downLog.getPkValue(), "rim_down_log");
            assertEquals("6", saved.getString("gov_status"));
            assertEquals("5", saved.getString("download_errcode"));
            assertTrue(QueryServiceHelper.query("rim_down_account", "id", new QFilter[0]).isEmpty());
        } finally {
            // Restores the stub configuration so the wrong key does not leak into later tests.
            RemoteStubConfig.configure(STAND_IN.server());
        }
    }

    @Test
    void agricInvoiceTableDownload() {
        JSONObject param = new JSONObject();
        param.put("taxNo", BUYER);
        param.put("startDate", "2024-03-01");
        param.put("endDate", "2024-03-31");
        // Applying creates the inout 9 log with gov_status 6; the fetch then runs on that log.
        JSONObject applied = new InvoiceHeaderDownService(ORG_ID).downAgricInvoice(BUYER, ORG_ID, param);
        assertTrue(ResultContant.isSuccess(applied), applied.toJSONString());
        DynamicObject downLog = agricLog();
        assertEquals("6", downLog.getString("gov_status"));

        JSONObject result = new NewAgricInvoiceTableDownServiceImpl().invoiceDown(downLog, RequestContext.get());

        assertTrue(ResultContant.isSuccess(result), result.toJSONString());
        downLog = agricLog();
        assertEquals("8", downLog.getString("gov_status"));
        // Only the agric-flagged invoice is in the table, so total_num is 1. Its row gets status 9
        // and the effective tax 9 from effectiveTaxAmount, and the rim_down_input row has
        // data_type 9.
        assertEquals(1, downLog.getInt("total_num"));
        DynamicObject account = QueryServiceHelper.queryOne("rim_down_account", "invoice_no,status,effective_tax_amount",
                new QFilter[]{new QFilter("batch_no", "=", downLog.getString("batch_no"))});
        assertEquals("24332000000000000005", account.getString("invoice_no"));
        assertEquals("9", account.getString("status"));
        assertEquals(0, new BigDecimal("9").compareTo(account.getBigDecimal("effective_tax_amount")));
        assertEquals("9", QueryServiceHelper.queryOne("rim_down_input", "data_type", new QFilter[0]).getString("data_type"));
    }

    @Test
    void agricTaskWithoutTaskNumberIsAppliedAgain() {
        // Builds the log by hand without taskno; the date range comes only from json_tag.
        DynamicObject downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLog.set("batch_no", "DOWN-AGRIC");
        downLog.set("org", ORG_ID);
        downLog.set("tax_no", BUYER);
        downLog.set("inout", "9");
        downLog.set("gov_status", "6");
        downLog.set("json_tag", "{\"taxNo\": \"" + BUYER + "\", \"startDate\": \"2024-03-01\", \"endDate\": \"2024-03-31\"}");
        SaveServiceHelper.save(new DynamicObject[]{downLog});

        JSONObject result = new NewAgricInvoiceTableDownServiceImpl().invoiceDown(agricLog(), RequestContext.get());

        // The call does not succeed but applies again: taskno is filled in and invoice_enddate is
        // taken from json_tag's 2024-03-31.
        assertFalse(ResultContant.isSuccess(result));
        DynamicObject reapplied = agricLog();
        assertFalse(reapplied.getString("taskno").isEmpty());
        assertEquals("2024-03-31", DateUtils.format(reapplied.getDate("invoice_enddate")));
        // No accounts are written on that call.
        assertTrue(QueryServiceHelper.query("rim_down_account", "id", new QFilter[0]).isEmpty());
    }

    private static DynamicObject aisinoLog() {
        DynamicObject downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLog.set("batch_no", "DOWN-AISINO");
        downLog.set("taskno", "AISINO-1");
        downLog.set("org", ORG_ID);
        downLog.set("tax_no", BUYER);
        downLog.set("inout", "1");
        downLog.set("invoice_type", 0L);
        downLog.set("gov_status", "6");
        downLog.set("invoice_startdate", DateUtils.stringToDate("2024-03-01"));
        downLog.set("invoice_enddate", DateUtils.stringToDate("2024-03-31"));
        SaveServiceHelper.save(new DynamicObject[]{downLog});
        return BusinessDataServiceHelper.loadSingle(downLog.getPkValue(), "rim_down_log");
    }

    private static DynamicObject agricLog() {
        // Loads the single log with inout 9; both agricultural tests create exactly one.
        return BusinessDataServiceHelper.loadSingle("rim_down_log", new QFilter[]{new QFilter("inout", "=", "9")});
    }
}
