/*
 * Drives AwsCheckService.checkInvoice against a StandIn server built from DATA, which holds the
 * AWS client settings and two invoices known to the tax side. Each test builds its request through
 * param and asserts on the errcode, description and data of the CheckResult that comes back. The
 * first test expects a success whose data carries the asked invoice type. The second expects a
 * failure recorded on a known invoice to reach the caller unchanged, and 0009 for an invoice that
 * DATA does not hold.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;

/**
 * The default check channel, AwsCheckService, through the invoice-cloud stand-in: the block-chain
 * route and the authority's own answers.
 */
class AwsCheckServiceTest {

    private static final String TAX_NO = "91330100AWSCHECK01";
    /**
     * The first invoice answers with success. The second exists but carries its own errcode and
     * description, which the channel is expected to hand back as they are.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"invoices\": ["
            + "  {\"invoiceCode\": \"144032009110\", \"invoiceNo\": \"12345678\", \"invoiceType\": \"1\", \"invoiceDate\": \"2024-05-07\","
            + "   \"invoiceAmount\": 50.00, \"totalAmount\": 53.00, \"checkCode\": \"12345678901234567890\", \"invoiceStatus\": \"0\"},"
            + "  {\"invoiceCode\": \"33060122\", \"invoiceNo\": \"0000000001\", \"invoiceType\": \"25\", \"invoiceDate\": \"2024-05-09\","
            + "   \"totalAmount\": 80.00, \"errcode\": \"1019\", \"description\": \"非税收入一般缴款书不支持查验\"}"
            + "]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @Test
    void blockChainInvoiceIsCheckedThroughItsEvent() {
        // The request sends only a check code, with no amounts. The stored record is typed "1",
        // yet the assertions expect the data to come back with the ORDINARY_ELECTRON code that was
        // asked.
        CheckResult result = new AwsCheckService().checkInvoice(param("144032009110", "12345678",
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), "2024-05-07", null, "567890", null));

        assertEquals("0000", result.getErrcode());
        JSONObject invoice = (JSONObject) JSON.toJSON(result.getData());
        assertEquals(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), invoice.getLong("invoiceType"));
    }

    @Test
    void authorityFailuresPassThrough() {
        AwsCheckService service = new AwsCheckService();
        // The request gives only a total of 80, which matches the second record's totalAmount of
        // 80.00. The errcode 1019 and description stored on that record are what the result must
        // carry.
        CheckResult financial = service.checkInvoice(param("33060122", "0000000001",
                InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode(), "2024-05-09", null, null, new BigDecimal("80")));
        assertEquals("1019", financial.getErrcode());
        assertEquals("非税收入一般缴款书不支持查验", financial.getDescription());

        // Invoice code 3300231130 is not in DATA, so the expected errcode is 0009.
        assertEquals("0009", service.checkInvoice(param("3300231130", "99998888",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-05-06", new BigDecimal("500"), null, null)).getErrcode());
    }

    /**
     * Passes the fields to CheckParam in this order: code, number, type, date, amount without tax,
     * check code and total. It attaches an extMap holding orgId 100 and TAX_NO, and sets the cache
     * days to 7.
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
