/*
 * Checks that GBConvertService, chosen by the aws type code given to newInstance, renames the
 * fields of a queried invoice JSON into the national-standard layout. It also checks that
 * newInstance yields null for types that have no converter.
 */
package kd.imc.rim.common.invoice.model.evp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * National-standard (EVP) fields of a queried invoice, by its aws type.
 */
class GBConvertServiceTest {

    /**
     * One invoice with both a code and a number and a single line. Both converter types use it, so
     * their outputs can be compared: type 27 drops invoiceCode while type 1 keeps it.
     */
    private static final String INVOICE = "{\"invoiceCode\": \"033002100111\", \"invoiceNo\": \"24330000000000000001\","
            + " \"invoiceDate\": \"2024-07-01\", \"invoiceAmount\": \"100.00\", \"taxAmount\": \"13.00\", \"totalAmount\": \"113.00\","
            + " \"salerName\": \"S\", \"salerTaxNo\": \"91330100MA2SALER01\", \"buyerName\": \"B\", \"buyerTaxNo\": \"91330100MA2BUYER01\","
            + " \"items\": [{\"goodsName\": \"G\", \"num\": \"2\", \"unitPrice\": \"50\", \"detailAmount\": \"100.00\", \"taxRate\": \"0.13\"}]}";

    @Test
    void electronicInvoicesKeepTheirLines() {
        // Type 27 moves the number, the seller tax number and the tax-included total to
        // invoiceNumber, sellerIdNum and totalTaxIncludedAmount. The line fields goodsName and num
        // become itemName and quantity. The line has no taxAmount in the input, and the converter
        // does not add one.
        JSONObject evp = GBConvertService.newInstance("27").convert(JSON.parseObject(INVOICE));
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getName(), evp.getString("voucherType"));
        assertEquals("24330000000000000001", evp.getString("invoiceNumber"));
        assertEquals("91330100MA2SALER01", evp.getString("sellerIdNum"));
        assertEquals("113.00", evp.getString("totalTaxIncludedAmount"));
        JSONObject line = evp.getJSONArray("items").getJSONObject(0);
        assertEquals("G", line.getString("itemName"));
        assertEquals("2", line.getString("quantity"));
        assertFalse(line.containsKey("taxAmount"));
        assertFalse(evp.containsKey("invoiceCode"));

        // The JSON is parsed again, so nothing from the earlier conversion carries over; type 1
        // keeps the invoiceCode.
        evp = GBConvertService.newInstance("1").convert(JSON.parseObject(INVOICE));
        assertEquals(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getName(), evp.getString("voucherType"));
        assertEquals("033002100111", evp.getString("invoiceCode"));
    }

    @Test
    void ticketsAndBills() {
        // Type 28 renames electronicTicketNum and ticketPrice, and moves items into segments with
        // flightNum renamed to flightNumber.
        JSONObject air = JSON.parseObject("{\"invoiceNo\": \"1\", \"electronicTicketNum\": \"7812345678901\", \"ticketPrice\": \"900\","
                + " \"items\": [{\"placeOfDeparture\": \"PEK\", \"destination\": \"SHA\", \"flightNum\": \"CA1501\"}]}");
        JSONObject evp = GBConvertService.newInstance("28").convert(air);
        assertEquals("7812345678901", evp.getString("electronicTicketNumber"));
        assertEquals("900", evp.getString("fare"));
        assertEquals("CA1501", evp.getJSONArray("segments").getJSONObject(0).getString("flightNumber"));

        // Type 29 renames trainNum and takes its fare from totalAmount.
        JSONObject train = JSON.parseObject("{\"eleTicketNumber\": \"E1\", \"trainNum\": \"G1\", \"totalAmount\": \"553\"}");
        evp = GBConvertService.newInstance("29").convert(train);
        assertEquals("G1", evp.getString("trainNumber"));
        assertEquals("553", evp.getString("fare"));

        // Type 25 maps invoiceNo to billNumber and passes payerPartyName through under the same
        // key.
        evp = GBConvertService.newInstance("25").convert(JSON.parseObject("{\"invoiceNo\": \"F1\", \"payerPartyName\": \"B\"}"));
        assertEquals("F1", evp.getString("billNumber"));
        assertEquals("B", evp.getString("payerPartyName"));

        // Type 4 and a null type have no converter, so newInstance returns null rather than
        // throwing.
        assertNull(GBConvertService.newInstance("4"));
        assertNull(GBConvertService.newInstance(null));
    }
}
