/*
 * Drives the Leqi download services against the server that STAND_IN runs on DATA. An application
 * (FpzsService.outInvoiceApply, LqInputOutInvoiceApplyServiceImpl or
 * LqInputInvoiceInitApplyServiceImpl) saves a rim_down_log row.
 * LqInOutInvoiceDownServiceImpl.invoiceDown then takes that row and writes its results into
 * rim_down_log, rim_down_account, rim_invoice and rim_leqi_purpose. The download must follow the
 * application, because it is handed the saved log, found again by its batch number. setUp gives
 * every test the BUYER enterprise and a cached lq_init_apply_days value, and tests that need
 * another company state change that saved row.
 */
package kd.imc.rim.common.invoice.download.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Leqi channel: download application (output invoices through the open-API service), batch download of the
 * packages, re-application of a stale batch and the initial application for unselected invoices, against
 * the stand-in tax authority.
 */
class LqInvoiceDownTest {

    /**
     * The org that every log in these tests is applied and checked under.
     */
    private static final Long ORG_ID = 100L;
    /**
     * The taxpayer the channel downloads for: setUp saves it as an enterprise, and in DATA it buys
     * both type-27 invoices and sells the three type-26 ones.
     */
    private static final String BUYER = "91330100MA2BUYER01";
    /**
     * Seller of NO_A and NO_B; the refusal test also saves it as an enterprise, with another
     * collect channel.
     */
    private static final String SELLER = "91330100MA2SELLER1";
    /**
     * The server reports NO_A with authenticateFlag 1 and taxPeriod 202403, and NO_B with flag 0
     * and no tax period; the stale-batch test uses the pair as one selected and one unselected
     * invoice.
     */
    private static final String NO_A = "24332000000000000001";
    private static final String NO_B = "24332000000000000002";
    /**
     * Six invoices: two of type 27 from SELLER to BUYER in March, three of type 26 from BUYER to
     * another taxpayer (two in March, one on 2024-04-02) and one of type 21 with an empty seller
     * tax number. pageSize is 1, and the output test expects two packages of one invoice each from
     * the two March type-26 invoices.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + " \"tax\": {\"pageSize\": 1, \"invoices\": ["
            + invoice("27", NO_A, "2024-03-05", SELLER, BUYER, "1", "202403")
            + "," + invoice("27", NO_B, "2024-03-18", SELLER, BUYER, "0", null)
            + "," + invoice("26", "24332000000000000003", "2024-03-10", BUYER, "91330100MA2OTHER01", "0", null)
            + "," + invoice("26", "24332000000000000004", "2024-03-11", BUYER, "91330100MA2OTHER01", "0", null)
            + "," + invoice("26", "24332000000000000005", "2024-04-02", BUYER, "91330100MA2OTHER01", "0", null)
            + "," + invoice("21", "220120240000000001-L01", "2024-03-08", "", BUYER, "0", null)
            + "]}}";

    /**
     * Static and registered as a JUnit extension, so one server holding DATA is shared by every
     * test in the class, and no test changes its data.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    /**
     * Builds one invoice's JSON; every invoice gets amounts 100 + 13 = 113, one item at rate 0.13,
     * deductionPurpose 1 and selectTime 2024-03-20. A null taxPeriod is written as the JSON
     * literal null rather than a quoted string, so NO_B gets taxPeriod: null while NO_A gets
     * taxPeriod: "202403".
     */
    private static String invoice(String type, String no, String date, String seller, String buyer, String flag,
            String taxPeriod) {
        return "{\"invoiceType\": \"" + type + "\", \"invoiceNo\": \"" + no + "\", \"invoiceDate\": \"" + date
                + "\", \"salerTaxNo\": \"" + seller + "\", \"salerName\": \"销方\", \"buyerTaxNo\": \"" + buyer
                + "\", \"buyerName\": \"购方\", \"invoiceAmount\": 100, \"totalTaxAmount\": 13, \"totalAmount\": 113,"
                + " \"authenticateFlag\": \"" + flag + "\", \"deductionPurpose\": \"1\", \"taxPeriod\": "
                + (taxPeriod == null ? "null" : "\"" + taxPeriod + "\"") + ", \"selectTime\": \"2024-03-20\","
                + " \"items\": [{\"goodsName\": \"*信息技术服务*软件服务\", \"detailAmount\": 100, \"taxRate\": 0.13, \"taxAmount\": 13}]}";
    }

    /**
     * Before each test, puts 1 under rim_deduction / lq_init_apply_days in the config cache and
     * saves BUYER with authtype 5 and invoice_collect_channel 5. With that row,
     * InvoiceDownServiceFactory.newInstanceForApply(BUYER) returns a service in the refusal test,
     * while SELLER, saved there with channel 3, is refused.
     */
    @BeforeEach
    void setUp() {
        ImcConfigUtil.putCache("rim_deduction", "lq_init_apply_days", "1");
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        company.set("number", BUYER);
        company.set("name", "购方");
        company.set("authtype", "5");
        company.set("invoice_collect_channel", "5");
        SaveServiceHelper.save(new DynamicObject[]{company});
    }

    /**
     * Output path: FpzsService applies for BUYER's type-26 invoices of March and leaves a log with
     * gov_status 6 and inout 2. invoiceDown on that log then sets gov_status 8 and books the two
     * March invoices, 0003 and 0004. Invoice 0005, dated 2024-04-02, falls outside 2024-03-01 to
     * 2024-03-31.
     */
    @Test
    void outputApplicationAndPackageDownload() {
        Map<String, Object> param = new HashMap<>();
        param.put("invoiceType", "26");
        param.put("taxNo", BUYER);
        param.put("firstDate", "2024-03-01");
        param.put("endDate", "2024-03-31");
        param.put("orgId", ORG_ID);
        // Wraps the returned map as a JSONObject so ResultContant.isSuccess and getJSONObject can
        // read it, and so a failure message shows the whole answer.
        JSONObject applied = new JSONObject(new FpzsService().outInvoiceApply(param));
        assertTrue(ResultContant.isSuccess(applied), applied.toJSONString());
        // The application's batchNo, under data, is the key that finds the log it saved.
        DynamicObject downLog = downLog(applied.getJSONObject("data").getString("batchNo"));
        assertEquals("6", downLog.getString("gov_status"));
        assertEquals("2", downLog.getString("inout"));

        JSONObject result = new LqInOutInvoiceDownServiceImpl().invoiceDown(downLog, RequestContext.get());

        assertTrue(ResultContant.isSuccess(result), result.toJSONString());
        // Reloaded by batch_no so the assertions read the row as invoiceDown saved it.
        downLog = downLog(downLog.getString("batch_no"));
        assertEquals("8", downLog.getString("gov_status"));
        // Two packages of one invoice each; the April invoice is outside the applied month.
        assertEquals(2, downLog.getInt("total_num"));
        // Sorted by invoice_no, so index 0 is 24332000000000000003, the lower of the two March
        // numbers.
        DynamicObjectCollection accounts = QueryServiceHelper.query("rim_down_account", "invoice_no,data_type_tb",
                new QFilter[]{new QFilter("batch_no", "=", downLog.getString("batch_no"))}, "invoice_no");
        assertEquals(2, accounts.size());
        assertEquals("24332000000000000003", accounts.get(0).getString("invoice_no"));
        assertEquals("2", accounts.get(0).getString("data_type_tb"));
    }

    /**
     * The log is built by hand as if already applied (gov_status 6, taskno EXPIRED-SERIAL) for
     * BUYER's type-27 March invoices, next to two local invoices: NO_A with authenticate_flag 0
     * and NO_B pre-set to 4. The first download fails and re-applies the same batch. The second,
     * on the reloaded log, changes NO_A's selection fields and leaves NO_B's flag at 4.
     */
    @Test
    void staleBatchIsAppliedAgainThenDownloadsInputWithUseState() {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("invoice_no", NO_A);
        invoice.set("buyer_tax_no", BUYER);
        invoice.set("authenticate_flag", "0");
        DynamicObject preSelected = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        preSelected.set("invoice_no", NO_B);
        preSelected.set("buyer_tax_no", BUYER);
        preSelected.set("authenticate_flag", "4");
        SaveServiceHelper.save(new DynamicObject[]{invoice, preSelected});
        DynamicObject downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLog.set("batch_no", "DOWN-OLD");
        downLog.set("taskno", "EXPIRED-SERIAL");
        downLog.set("org", ORG_ID);
        downLog.set("tax_no", BUYER);
        downLog.set("sync_type", "3");
        downLog.set("inout", "1");
        // invoice_type carries the ELECTRIC_SPECIAL code and aws_invoice_type carries 27, both for
        // the same batch.
        downLog.set("invoice_type", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        downLog.set("aws_invoice_type", "27");
        downLog.set("gov_status", "6");
        downLog.set("invoice_startdate", DateUtils.stringToDate("2024-03-01"));
        downLog.set("invoice_enddate", DateUtils.stringToDate("2024-03-31"));
        SaveServiceHelper.save(new DynamicObject[]{downLog});

        LqInOutInvoiceDownServiceImpl service = new LqInOutInvoiceDownServiceImpl();
        // With taskno EXPIRED-SERIAL the call reports failure, yet the reload shows the batch
        // applied again under the same batch_no, with a new taskno and gov_status still 6.
        assertFalse(ResultContant.isSuccess(service.invoiceDown(downLog("DOWN-OLD"), RequestContext.get())));
        DynamicObject reapplied = downLog("DOWN-OLD");
        assertNotEquals("EXPIRED-SERIAL", reapplied.getString("taskno"));
        assertEquals("6", reapplied.getString("gov_status"));

        // The reloaded log carries the new taskno; total_num 2 counts NO_A and NO_B, the only
        // type-27 invoices in DATA.
        assertTrue(ResultContant.isSuccess(service.invoiceDown(reapplied, RequestContext.get())));
        assertEquals(2, downLog("DOWN-OLD").getInt("total_num"));
        DynamicObject selected = QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag,deduction_purpose,tax_period",
                new QFilter[]{new QFilter("invoice_no", "=", NO_A)});
        // NO_A takes authenticate_flag 1 and deduction_purpose 1 from the server, and its
        // taxPeriod 202403 is stored as the date 2024-03-01.
        assertEquals("1", selected.getString("authenticate_flag"));
        assertEquals("1", selected.getString("deduction_purpose"));
        assertEquals("2024-03-01", DateUtils.format(selected.getDate("tax_period")));
        // Not selected at the bureau: the local pre-selection stays.
        assertEquals("4", QueryServiceHelper.queryOne("rim_invoice", "authenticate_flag",
                new QFilter[]{new QFilter("invoice_no", "=", NO_B)}).getString("authenticate_flag"));
        // Normal inbound invoices of the Leqi channel queue a purpose query each.
        assertEquals(2, QueryServiceHelper.query("rim_leqi_purpose", "id", new QFilter[0]).size());
    }

    /**
     * A rim_down_init row with down_file true and a userorg entry for BUYER makes the type-27
     * download raise file applications, saved as rim_down_log rows with inout 7. These rows appear
     * from a pool thread after invoiceDown returns, so the test polls for them instead of reading
     * once.
     */
    @Test
    void downloadedElectronicInvoicesApplyForTheirFiles() throws InterruptedException {
        DynamicObject init = BusinessDataServiceHelper.newDynamicObject("rim_down_init");
        init.set("down_file", true);
        init.getDynamicObjectCollection("userorg").addNew().set("taxpayer_tax_no", BUYER);
        SaveServiceHelper.save(new DynamicObject[]{init});
        try {
            JSONObject applied = new LqInputOutInvoiceApplyServiceImpl().applyInputOutDownInvoice(null, null, "27", "1",
                    ORG_ID, BUYER, DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31"));
            new LqInOutInvoiceDownServiceImpl().invoiceDown(downLog(applied.getString("batchNo")), RequestContext.get());

            // One file application per package, made on a pool thread.
            DynamicObjectCollection fileLogs = null;
            // Polls at most 50 times, 100 ms apart (about 5 s), and stops once two rows exist. The
            // body always runs at least once, so fileLogs is never null at the assertions.
            for (int i = 0; i < 50 && (fileLogs == null || fileLogs.size() < 2); i++) {
                Thread.sleep(100);
                fileLogs = QueryServiceHelper.query("rim_down_log", "gov_status,total_num,taskno,org",
                        new QFilter[]{new QFilter("inout", "=", "7")});
            }
            // Two file applications, one per package. Only the first row is checked: gov_status 6,
            // one invoice, ORG_ID as org and a non-empty taskno.
            assertEquals(2, fileLogs.size());
            assertEquals("6", fileLogs.get(0).getString("gov_status"));
            assertEquals(1, fileLogs.get(0).getInt("total_num"));
            assertEquals(ORG_ID.longValue(), fileLogs.get(0).getLong("org"));
            assertFalse(fileLogs.get(0).getString("taskno").isEmpty());
        } finally {
            // Clears the cache entry under down_file_taxno_key plus BUYER even when an assertion
            // fails, so a value cached during this test cannot reach the next one.
            CacheHelper.remove("down_file_taxno_key" + BUYER);
        }
    }

    /**
     * With authtype 4, BUYER applies for and downloads both type 27 and type 26 for March, yet
     * exactly one log with sync_type 10 results, not one per type. That log starts on 2024-03-01,
     * and its json_tag searchOpt holds deductFlag 2 and the matching taxPeriod 202403.
     */
    @Test
    void rpaTaxNumberAppliesForTheHistoryTaxPeriodOnce() {
        DynamicObject company = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                new QFilter[]{new QFilter("number", "=", BUYER)});
        company.set("authtype", "4");
        SaveServiceHelper.save(new DynamicObject[]{company});
        Date begin = DateUtils.stringToDate("2024-03-01");
        Date end = DateUtils.stringToDate("2024-03-31");
        LqInputOutInvoiceApplyServiceImpl applyService = new LqInputOutInvoiceApplyServiceImpl();
        LqInOutInvoiceDownServiceImpl service = new LqInOutInvoiceDownServiceImpl();
        for (String awsType : new String[]{"27", "26"}) {
            JSONObject applied = applyService.applyInputOutDownInvoice(null, null, awsType, "1", ORG_ID, BUYER, begin, end);
            service.invoiceDown(downLog(applied.getString("batchNo")), RequestContext.get());
        }

        DynamicObjectCollection periodLogs = QueryServiceHelper.query("rim_down_log", "gov_status,invoice_startdate,json_tag",
                new QFilter[]{new QFilter("sync_type", "=", "10")});
        assertEquals(1, periodLogs.size());
        assertEquals("6", periodLogs.get(0).getString("gov_status"));
        assertEquals("2024-03-01", DateUtils.format(periodLogs.get(0).getDate("invoice_startdate")));
        JSONObject searchOpt = JSON.parseObject(periodLogs.get(0).getString("json_tag")).getJSONObject("searchOpt");
        assertEquals("2", searchOpt.getString("deductFlag"));
        assertEquals("202403", searchOpt.getString("taxPeriod"));
    }

    /**
     * dealResult saves the answer without a serial number as a log with gov_status 7. againApply,
     * given only that log's id, re-applies from the stored row: it sets gov_status 6 and keeps
     * inout 1, aws_invoice_type 27 and the end date 2024-03-31.
     */
    @Test
    void failedApplicationKeepsItsWindowForTheReapplication() {
        LqInputOutInvoiceApplyServiceImpl applyService = new LqInputOutInvoiceApplyServiceImpl();
        // The channel answered without a batch serial number.
        JSONObject failed = applyService.convertApplyResult(null, "1", "27", DateUtils.stringToDate("2024-03-01"),
                DateUtils.stringToDate("2024-03-31"));
        applyService.dealResult(failed, null, null, ORG_ID, BUYER);
        assertEquals("7", downLog(failed.getString("batchNo")).getString("gov_status"));

        applyService.againApply(downLog(failed.getString("batchNo")).getLong("id"));
        DynamicObject reapplied = downLog(failed.getString("batchNo"));
        assertEquals("6", reapplied.getString("gov_status"));
        assertEquals("1", reapplied.getString("inout"));
        assertEquals("27", reapplied.getString("aws_invoice_type"));
        assertEquals("2024-03-31", DateUtils.format(reapplied.getDate("invoice_enddate")));
    }

    /**
     * The factory answers by the taxpayer's saved invoice_collect_channel: SELLER, saved with 3,
     * gets a MsgException, and BUYER, with 5 from setUp, gets an apply service. checkDownCustom
     * refuses type 21 when the first argument is 2, the inout the output application stored,
     * accepts it with 1 and refuses the unknown type 99.
     */
    @Test
    void unknownChannelAndOutputCustomsAreRefused() {
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        company.set("number", SELLER);
        company.set("invoice_collect_channel", "3");
        SaveServiceHelper.save(new DynamicObject[]{company});
        assertThrows(MsgException.class, () -> InvoiceDownServiceFactory.newInstanceForApply(SELLER));
        InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(BUYER);
        assertFalse(applyService.checkDownCustom("2", "21", BUYER));
        assertTrue(applyService.checkDownCustom("1", "21", BUYER));
        assertFalse(applyService.checkDownCustom("1", "99", BUYER));
    }

    /**
     * divideObject gets an init whose invoice_type is empty and an empty list as its last
     * argument. The second call runs on the same init after one log is set to 7. The count staying
     * at 3 shows that the other windows are skipped, and the new taskno shows the failed row was
     * applied again in place.
     */
    @Test
    void initialApplicationForUnselectedInvoices() {
        DynamicObject init = BusinessDataServiceHelper.newDynamicObject("rim_down_init");
        init.set("invoice_type", "");
        LqInputInvoiceInitApplyServiceImpl service = new LqInputInvoiceInitApplyServiceImpl();
        service.divideObject(init, ORG_ID, BUYER, Collections.emptyList());

        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", "id,taskno,gov_status,invoice_type",
                new QFilter[]{new QFilter("inout", "=", "6")}, "invoice_type");
        // One three-month window, for invoices, customs payment certificates and withholding certificates.
        assertEquals(3, logs.size());
        for (DynamicObject log : logs) {
            assertEquals("6", log.getString("gov_status"));
            assertFalse(log.getString("taskno").isEmpty());
        }

        // Applied windows are not applied again; a window whose application failed (7) is.
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(logs.get(0).get("id"), "rim_down_log");
        failed.set("gov_status", "7");
        SaveServiceHelper.save(new DynamicObject[]{failed});
        service.divideObject(init, ORG_ID, BUYER, Collections.emptyList());
        assertEquals(3, QueryServiceHelper.query("rim_down_log", "id", new QFilter[]{new QFilter("inout", "=", "6")}).size());
        DynamicObject reapplied = BusinessDataServiceHelper.loadSingle(logs.get(0).get("id"), "rim_down_log");
        assertEquals("6", reapplied.getString("gov_status"));
        assertNotEquals(logs.get(0).getString("taskno"), reapplied.getString("taskno"));
    }

    /**
     * With company_property 2 on BUYER, divideObject applies for nothing: the whole rim_down_log
     * table, queried with no filter, stays empty.
     */
    @Test
    void smallScaleTaxpayerGetsNoInitialApplication() {
        DynamicObject company = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                new QFilter[]{new QFilter("number", "=", BUYER)});
        company.set("company_property", "2");
        SaveServiceHelper.save(new DynamicObject[]{company});
        DynamicObject init = BusinessDataServiceHelper.newDynamicObject("rim_down_init");
        new LqInputInvoiceInitApplyServiceImpl().divideObject(init, ORG_ID, BUYER, Collections.emptyList());
        assertTrue(QueryServiceHelper.query("rim_down_log", "id", new QFilter[0]).isEmpty());
    }

    /**
     * Loads the single log with this batch_no from storage; tests call it after each service call,
     * instead of reusing the object they passed in, so they check saved values.
     */
    private static DynamicObject downLog(String batchNo) {
        return BusinessDataServiceHelper.loadSingle("rim_down_log", new QFilter[]{new QFilter("batch_no", "=", batchNo)});
    }
}
