/*
 * Tests of the invoice check-and-save path, run against the STAND_IN server, which is seeded from
 * DATA. The first test goes through the open API entry point and confirms three things: the
 * checked invoice, its saved rim_invoice row and its rim_check_log row. The second calls
 * SimplyCheckService.checkInvoice directly to show which channel answers. It first points the
 * lq_url config at the server, then blanks it so the configured channel answers instead. The last
 * test shows that bad parameters get an error code and leave no check log. All tests share the one
 * static STAND_IN instance and its data.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.multitenant.openapi.impl.SimplyCheckServiceOpenApiImpl;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Check one invoice and save it: the open API checkInvoiceAndSave through SimplyCheckService, the
 * Leqi channel with its fall-back to the configured channel, and the parameter checks, against the
 * stand-in tax authority.
 */
class SimplyCheckServiceTest {

    private static final Long ORG_ID = 100L;
    /**
     * Used both as the buyerTaxNo of every seeded invoice and as the tax number passed to each
     * check, so the seeded invoices belong to the checked company.
     */
    private static final String TAX_NO = "91330100CHECKSAVE1";
    /**
     * Two seeded invoices. The paper one is found by code and number, and its amounts add up
     * (300.00 + 39.00 = 339.00). The digital one has an empty code, serialNo CLOUD-888 and a
     * specialTypeMark.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"invoices\": ["
            + "  {\"invoiceCode\": \"3300231130\", \"invoiceNo\": \"55556666\", \"invoiceType\": \"4\", \"invoiceDate\": \"2024-06-03\","
            + "   \"invoiceAmount\": 300.00, \"totalTaxAmount\": 39.00, \"totalAmount\": 339.00, \"invoiceStatus\": \"0\","
            + "   \"serialNo\": \"CHECK-SAVE-1\", \"salerName\": \"宁波销售有限公司\", \"salerTaxNo\": \"91330200SELLER0001\","
            + "   \"buyerName\": \"杭州采购有限公司\", \"buyerTaxNo\": \"" + TAX_NO + "\","
            + "   \"items\": [{\"goodsName\": \"*纸制品*打印纸\", \"detailAmount\": 300.00, \"taxRate\": 0.13, \"taxAmount\": 39.00}]},"
            + "  {\"invoiceCode\": \"\", \"invoiceNo\": \"24330000000000000888\", \"invoiceType\": \"27\", \"invoiceDate\": \"2024-06-04\","
            + "   \"invoiceAmount\": 100.00, \"totalTaxAmount\": 9.00, \"totalAmount\": 109.00, \"buyerTaxNo\": \"" + TAX_NO + "\","
            + "   \"serialNo\": \"CLOUD-888\", \"specialTypeMark\": \"建筑服务\"}"
            + "]}}";

    /**
     * Static, so one server and its data serve every test in the class.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @Test
    void openApiChecksAndSaves() {
        Map<String, Object> checkParam = new HashMap<>();
        // These values match the first seeded invoice. invoiceMoney "300" is its invoiceAmount
        // (before tax), not its totalAmount of 339.
        checkParam.put("invoiceCode", "3300231130");
        checkParam.put("invoiceNo", "55556666");
        checkParam.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        checkParam.put("invoiceDate", "2024-06-03");
        checkParam.put("invoiceMoney", "300");
        // The open API expects the check fields nested under checkParam, alongside the org id and
        // tax number.
        Map<String, Object> reqParam = new HashMap<>();
        reqParam.put("checkParam", checkParam);
        reqParam.put("orgId", ORG_ID);
        reqParam.put("taxNo", TAX_NO);
        Map<String, Object> body = new HashMap<>();
        // reqMethod tells doCustomService which operation to run on reqParam.
        body.put("reqMethod", "checkInvoiceAndSave");
        body.put("reqParam", reqParam);

        ApiResult result = new SimplyCheckServiceOpenApiImpl().doCustomService(body);

        // The result message is the failure text, so a refused call shows why.
        assertTrue(result.getSuccess(), String.valueOf(result.getMessage()));
        // The API wraps a CheckResult; "0000" is the errcode these tests treat as success.
        CheckResult checkResult = (CheckResult) result.getData();
        assertEquals("0000", checkResult.getErrcode());
        JSONObject invoice = (JSONObject) checkResult.getData();
        assertEquals("CHECK-SAVE-1", invoice.getString("serialNo"));
        // A mainId on the returned invoice shows it was saved, which the query on serial_no then
        // confirms.
        assertNotNull(invoice.get("mainId"));
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "invoice_no,total_amount,check_status",
                new QFilter[]{new QFilter("serial_no", "=", "CHECK-SAVE-1")});
        assertNotNull(saved);
        assertEquals("55556666", saved.getString("invoice_no"));
        DynamicObject log = QueryServiceHelper.queryOne("rim_check_log", "interface,errcode",
                new QFilter[]{new QFilter("invoice_no", "=", "55556666")});
        // The log's interface column records which service did the check.
        assertEquals("AwsCheckService", log.getString("interface"));
        assertEquals("0000", log.getString("errcode"));
    }

    @Test
    void leqiChannelAndItsFallback() {
        // Two steps set up the case where the test expects a Leqi answer: saving the enterprise
        // with check_type "2" for TAX_NO, then pointing lq_url at the server's base URL.
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        company.set("number", TAX_NO);
        company.set("check_type", "2");
        SaveServiceHelper.save(new DynamicObject[]{company});
        ImcConfigUtil.putCache("rim_deduction", "lq_url", STAND_IN.server().getBaseUrl());

        CheckResult leqi = SimplyCheckService.checkInvoice(digital(), ORG_ID, TAX_NO);
        assertEquals("0000", leqi.getErrcode(), leqi.getDescription());
        assertTrue(leqi.isLeqi());
        JSONObject invoice = (JSONObject) leqi.getData();
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), invoice.getLong("invoiceType"));
        assertEquals(SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode(), invoice.getString("specialTypeMark"));
        // A serialNo other than CLOUD-888 shows the data came from the Leqi path, not the seeded
        // cloud invoice.
        assertNotEquals("CLOUD-888", invoice.getString("serialNo"));

        // The platform cannot be reached: the configured (cloud) channel answers instead.
        ImcConfigUtil.putCache("rim_deduction", "lq_url", "");
        // Same parameters, but with lq_url blank; the answer is the seeded CLOUD-888 invoice.
        CheckResult cloud = SimplyCheckService.checkInvoice(digital(), ORG_ID, TAX_NO);
        assertEquals("0000", cloud.getErrcode(), cloud.getDescription());
        assertEquals("CLOUD-888", ((JSONObject) cloud.getData()).getString("serialNo"));
    }

    @Test
    void invalidParametersAreRefusedBeforeAnyCheck() {
        // Each case clears one field of an otherwise valid digital parameter set. A missing number
        // is expected to give "0316", a missing total "0005".
        CheckParam noNumber = digital();
        noNumber.setInvoiceNo(null);
        assertEquals("0316", SimplyCheckService.checkInvoice(noNumber, ORG_ID, TAX_NO).getErrcode());
        CheckParam noAmount = digital();
        noAmount.setTotalAmount(null);
        assertEquals("0005", SimplyCheckService.checkInvoice(noAmount, ORG_ID, TAX_NO).getErrcode());
        // No check log row at all shows both calls stopped before reaching any channel.
        assertNull(QueryServiceHelper.queryOne("rim_check_log", "id", new QFilter[0]));
    }

    /**
     * Parameters of the seeded digital invoice: empty code, its 20-digit number, date, and total
     * 109, matching its totalAmount of 109.00.
     */
    private static CheckParam digital() {
        return new CheckParam("", "24330000000000000888", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(),
                "2024-06-04", null, null, new BigDecimal("109"));
    }
}
