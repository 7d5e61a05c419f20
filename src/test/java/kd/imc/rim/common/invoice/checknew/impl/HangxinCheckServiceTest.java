/*
 * Exercises HangxinCheckService against a StandIn server whose DATA holds one gateway user, bound
 * to TAX_NO, and three invoices. The server is static, so every test shares it and its data, and
 * resetData drops the user's cached login token before each test. The tests cover a paper invoice
 * checked by its amount, fully digital invoices checked by their total, and reuse of a stored
 * check answer controlled by the cache days. They also cover the error codes of the gateway path.
 * Every request comes from param, which sets the org, TAX_NO and seven cache days.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.stub.server.RemoteStubConfig;

/**
 * The Aisino check channel: HangxinCheckService through the Aisino gateway stand-in (login, 3DES
 * content and HMAC envelope), with the check-result cache.
 */
class HangxinCheckServiceTest {

    /**
     * TAX_NO equals the tax_no of the only user in DATA. failuresOfTheGateway shows that a
     * configured aisino_tax_no other than this one leads to 3502.
     */
    private static final String TAX_NO = "91320000AISINO0001";
    /**
     * The first invoice has an empty checkCode and one item line. The other two have empty codes
     * and twenty-digit numbers. The third stores its item rate as the text "9%", which the
     * air-ticket check expects back as the fraction 0.09.
     */
    private static final String DATA = "{"
            + "\"aisino\": {\"users\": [{\"username\": \"hx-user\", \"secret\": \"hx-secret\", \"encrypt_key\": \"hx-sign-key\","
            + "  \"des_key\": \"0123456789abcdefghijklmn\", \"tax_no\": \"" + TAX_NO + "\"}]},"
            + "\"tax\": {\"invoices\": ["
            + "  {\"invoiceCode\": \"3200231130\", \"invoiceNo\": \"01234567\", \"invoiceType\": \"4\", \"invoiceDate\": \"2024-03-01\","
            + "   \"invoiceAmount\": 100.00, \"totalTaxAmount\": 13.00, \"totalAmount\": 113.00, \"checkCode\": \"\", \"taxRate\": 0.13,"
            + "   \"invoiceStatus\": \"0\", \"salerName\": \"南京供应商有限公司\", \"buyerName\": \"苏州采购有限公司\","
            + "   \"items\": [{\"goodsName\": \"办公用品\", \"detailAmount\": 100.00, \"taxRate\": 0.13, \"taxAmount\": 13.00}]},"
            + "  {\"invoiceCode\": \"\", \"invoiceNo\": \"24320000000000000001\", \"invoiceType\": \"27\", \"invoiceDate\": \"2024-04-02\","
            + "   \"invoiceAmount\": 200.00, \"totalTaxAmount\": 26.00, \"totalAmount\": 226.00, \"invoiceStatus\": \"3\"},"
            + "  {\"invoiceCode\": \"\", \"invoiceNo\": \"24320000000000000028\", \"invoiceType\": \"28\", \"invoiceDate\": \"2024-05-06\","
            + "   \"invoiceAmount\": 100.00, \"totalTaxAmount\": 9.00, \"totalAmount\": 109.00, \"invoiceStatus\": \"0\","
            + "   \"items\": [{\"taxRate\": \"9%\"}]}"
            + "]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    /**
     * The cache key joins a prefix with the username from DATA. Removing it keeps each test from
     * reusing a token cached by an earlier test.
     */
    @BeforeEach
    void resetData() {
        CacheHelper.remove("rim_aisino_token:hx-user");
    }

    @Test
    void checksAPaperInvoiceThroughTheGateway() {
        // The amount 100.00 matches the record's invoiceAmount. No check code is sent, which
        // agrees with the record's empty checkCode.
        CheckResult result = new HangxinCheckService().checkInvoice(param("3200231130", "01234567",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01", new BigDecimal("100.00"), null, null));

        assertEquals("0000", result.getErrcode());
        JSONObject invoice = (JSONObject) JSON.toJSON(result.getData());
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), invoice.getLong("invoiceType"));
        assertEquals("0", invoice.getString("invoiceStatus"));
        // invoiceDate is read back as a Date, so it is formatted with the request's pattern before
        // it is compared.
        assertEquals("2024-03-01", new SimpleDateFormat("yyyy-MM-dd").format(invoice.getDate("invoiceDate")));
        // compareTo is used so that 113 and 113.00 count as equal even though their scales differ.
        assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("totalAmount")));
        assertEquals("办公用品", invoice.getJSONArray("items").getJSONObject(0).getString("goodsName"));
    }

    @Test
    void fullyDigitalInvoiceIsCheckedByItsTotalAndReturnedAsDigitalType() {
        // An empty code, the ELECTRIC_SPECIAL type and the total 226 pick the record typed "27".
        // The data must come back with the ELECTRIC_SPECIAL code and that record's status "3".
        CheckResult result = new HangxinCheckService().checkInvoice(param("", "24320000000000000001",
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), "2024-04-02", null, null, new BigDecimal("226")));

        assertEquals("0000", result.getErrcode());
        JSONObject invoice = (JSONObject) JSON.toJSON(result.getData());
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), invoice.getLong("invoiceType"));
        assertEquals("3", invoice.getString("invoiceStatus"));

        // An air ticket takes the rate of its first passenger row as a fraction.
        CheckResult air = new HangxinCheckService().checkInvoice(param("", "24320000000000000028",
                InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(), "2024-05-06", null, null, new BigDecimal("109")));
        // The first item's rate "9%" must come back as taxRate 0.09. compareTo ignores the scale
        // of the result.
        assertEquals(0, new BigDecimal("0.09").compareTo(((JSONObject) JSON.toJSON(air.getData())).getBigDecimal("taxRate")));
    }

    @Test
    void storedAnswerIsServedOnlyWhenTheRequestAgreesWithIt() {
        HangxinCheckService service = new HangxinCheckService();
        // This first call, with cache days 7, is answered by the gateway. It leaves a stored
        // answer that the later calls in this test can be served from.
        assertEquals("0000", service.checkInvoice(param("3200231130", "01234567",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01", new BigDecimal("100"), null, null)).getErrcode());
        // Removing the record from the shared server data makes the gateway treat the invoice as
        // unknown. The finally block puts it back at index 0, because the other tests read the
        // same static data.
        Object known = STAND_IN.server().getData().getJSONObject("tax").getJSONArray("invoices").remove(0);
        try {
            // The gateway no longer knows the invoice: the stored answer is served.
            assertEquals("0000", service.checkInvoice(param("3200231130", "01234567",
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01", new BigDecimal("100.00"), null, null)).getErrcode());
            // A stored answer that disagrees with the asked amount is refused.
            assertEquals("1005", service.checkInvoice(param("3200231130", "01234567",
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01", new BigDecimal("101.00"), null, null)).getErrcode());
            // Without cache days the gateway is asked.
            CheckParam fresh = param("3200231130", "01234567", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01",
                    new BigDecimal("100"), null, null);
            // With cache days at 0 the stored answer is not used, so the gateway's unknown-invoice
            // code 0009 comes back.
            fresh.setCacheDate(0);
            assertEquals("0009", service.checkInvoice(fresh).getErrcode());
        } finally {
            STAND_IN.server().getData().getJSONObject("tax").getJSONArray("invoices").add(0, known);
        }
    }

    @Test
    void failuresOfTheGateway() {
        HangxinCheckService service = new HangxinCheckService();
        // today uses the same date pattern as the requests, so the 1014 case below is dated the
        // current day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Unknown invoice: 0009, or 1014 when it was issued today.
        assertEquals("0009", service.checkInvoice(param("3200231130", "07654321",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01", BigDecimal.TEN, null, null)).getErrcode());
        // The same unknown invoice gives 1014 instead of 0009 when its date is today.
        assertEquals("1014", service.checkInvoice(param("3200231130", "07654321",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), today, BigDecimal.TEN, null, null)).getErrcode());
        // Known invoice, other amount.
        assertEquals("0006", service.checkInvoice(param("3200231130", "01234567",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01", new BigDecimal("99"), null, null)).getErrcode());

        // Configuring a gateway tax number other than the DATA user's is expected to give 3502.
        // The result's description must name the configured number.
        ImcConfigUtil.putCache(RemoteStubConfig.AISINO_TYPE, "aisino_tax_no", "91110000OTHER00001");
        CheckResult refused = service.checkInvoice(param("3200231130", "01234567",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01", new BigDecimal("100"), null, null));
        assertEquals("3502", refused.getErrcode());
        assertTrue(refused.getDescription().contains("91110000OTHER00001"));

        // The configured number is emptied and the request's taxNo is set to null, so no tax
        // number is left anywhere and 3301 is expected.
        ImcConfigUtil.putCache(RemoteStubConfig.AISINO_TYPE, "aisino_tax_no", "");
        CheckParam noTaxNo = param("3200231130", "01234567", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-03-01",
                new BigDecimal("100"), null, null);
        noTaxNo.getExtMap().put("taxNo", null);
        assertEquals("3301", service.checkInvoice(noTaxNo).getErrcode());
    }

    /**
     * Builds a CheckParam from the fields in constructor order. It attaches orgId 100 and TAX_NO
     * in a fresh extMap, and sets seven cache days that allow a stored answer to be reused.
     */
    private static CheckParam param(String code, String no, Long type, String date, BigDecimal money, String checkCode,
            BigDecimal total) {
        CheckParam param = new CheckParam(code, no, type, date, money, checkCode, total);
        Map<String, Object> extMap = new HashMap<>();
        extMap.put("orgId", 100L);
        extMap.put("taxNo", TAX_NO);
        param.setExtMap(extMap);
        param.setCacheDate(7);
        return param;
    }
}
