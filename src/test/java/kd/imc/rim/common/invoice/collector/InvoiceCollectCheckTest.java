/*
 * Runs InvoiceCollectService against a StandIn server that knows one special paper invoice with
 * serial COLLECT-1, then reads the saved rows back through QueryServiceHelper. The first test
 * checks by key fields and expects the invoice stored in rim_invoice with check_status "1". The
 * second submits a hand-edited invoice with a wrong amount and expects it to be parked in
 * rim_invoice_uncheck. It then resubmits the corrected invoice under the parked serial number and
 * expects the parked row to be gone and the checked row to be saved.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Check by key fields (InvoiceCollectService.checkInvoice) and the re-check of an edited invoice
 * (checkAndSaveInvoice), against the stand-in tax authority.
 */
class InvoiceCollectCheckTest {

    private static final Long ORG_ID = 100L;
    /**
     * The serialNo in DATA is how the saved rim_invoice row is found later. The corrected invoice
     * in the second test is also expected to end up under this serial.
     */
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"invoices\": ["
            + "  {\"invoiceCode\": \"4400231130\", \"invoiceNo\": \"77778888\", \"invoiceType\": \"4\", \"invoiceDate\": \"2024-07-01\","
            + "   \"invoiceAmount\": 1000.00, \"totalTaxAmount\": 130.00, \"totalAmount\": 1130.00, \"invoiceStatus\": \"0\","
            + "   \"serialNo\": \"COLLECT-1\", \"salerName\": \"广州销售有限公司\", \"buyerName\": \"深圳采购有限公司\"}"
            + "]}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @Test
    void checkByKeyFieldsSavesTheCheckedInvoice() {
        // The amount 1000 matches invoiceAmount in DATA. The next assertion prints the whole
        // result on failure, so the reason behind a wrong errcode is visible.
        JSONObject result = new InvoiceCollectService().checkInvoice("4400231130", "77778888",
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "2024-07-01", new BigDecimal("1000"), null);

        assertEquals("0000", result.getString("errcode"), result.toJSONString());
        assertEquals("COLLECT-1", result.getString("serialNo"));
        assertEquals(Boolean.FALSE, result.getBoolean("repeat"));
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "check_status,total_amount",
                new QFilter[]{new QFilter("serial_no", "=", "COLLECT-1")});
        assertEquals("1", saved.getString("check_status"));
    }

    @Test
    void editedInvoiceIsCheckedAgainAndReplacesTheUncheckedOne() {
        InvoiceCollectService service = new InvoiceCollectService();
        // 999 differs from the stored 1000, so the check fails and checkStatus is expected to be
        // "2". The serial number given to the parked record is kept so the correction can refer to
        // it.
        JSONObject wrong = edited("999");
        JSONObject first = service.checkAndSaveInvoice(wrong, true);
        assertEquals("2", first.getString("checkStatus"), first.toJSONString());
        String uncheckSerial = first.getJSONObject("data").getString("serialNo");
        assertNotNull(QueryServiceHelper.queryOne("rim_invoice_uncheck", "id",
                new QFilter[]{new QFilter("serial_no", "=", uncheckSerial)}));

        JSONObject corrected = edited("1000");
        // Setting the parked serialNo on the corrected invoice is what ties it to the
        // rim_invoice_uncheck row that must disappear after the save.
        corrected.put("serialNo", uncheckSerial);
        JSONObject second = service.checkAndSaveInvoice(corrected, false);

        assertTrue(second.getBoolean("saveFlag"), second.toJSONString());
        // The saved invoice takes COLLECT-1 from the check answer, not the serial of the parked
        // row.
        assertEquals("COLLECT-1", second.getJSONObject("data").getString("serialNo"));
        assertNull(QueryServiceHelper.queryOne("rim_invoice_uncheck", "id",
                new QFilter[]{new QFilter("serial_no", "=", uncheckSerial)}));
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "check_status",
                new QFilter[]{new QFilter("serial_no", "=", "COLLECT-1")});
        assertEquals("1", saved.getString("check_status"));
    }

    /**
     * Builds a hand-edited invoice with handUpdateFlag "1", resource "1" and org_id. Amounts are
     * strings, and only invoiceAmount varies between calls, so the total 1130 stays the same.
     */
    private static JSONObject edited(String amount) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceCode", "4400231130");
        invoice.put("invoiceNo", "77778888");
        invoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("invoiceDate", "2024-07-01");
        invoice.put("invoiceAmount", amount);
        invoice.put("totalAmount", "1130");
        invoice.put("org_id", ORG_ID);
        invoice.put("resource", "1");
        invoice.put("handUpdateFlag", "1");
        return invoice;
    }
}
