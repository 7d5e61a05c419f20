/*
 * Feeds ticket maps to InvoiceCollectService.convertUnVatInvoice, with false as the second
 * argument, and checks the totalTaxAmount and taxRate it writes into the same map. train, air and
 * ticket build the input maps. assertTax compares with compareTo, so scale is ignored, and prints
 * the whole map on failure.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Deductible VAT of passenger tickets, as the collector computes it when it converts a non-VAT invoice.
 */
class PassengerTicketTaxTest {

    @Test
    void deductibleTaxFollowsTicketKindDateAndTraveller() {
        // Train: fare / 1.09 × 9%; refunds, trips to Hong Kong and tickets before 2019-04-01 deduct nothing
        // (the rate still follows date and kind).
        assertTax("9.00", "0.09", train("2024-05-01", "109", "张三", "1", "杭州东", "上海虹桥"));
        assertTax("0", "0.09", train("2024-05-01", "109", "张三", "2", "杭州东", "上海虹桥"));
        assertTax("0", "0.09", train("2024-05-01", "109", "张三", "1", "深圳北", "香港西九龙"));
        // Dated one day before 2019-04-01, the ticket gets both tax and rate 0.
        assertTax("0", "0", train("2019-03-31", "109", "张三", "1", "杭州东", "上海虹桥"));
        // Air: (fare + fuel surcharge) / 1.09 × 9%, the airport fee left out; international tickets deduct nothing.
        assertTax("90.00", "0.09", air("1000", "90", "50", "1"));
        assertTax("0", "0.09", air("1000", "90", "50", "2"));
        // Road: (fare - insurance) / 1.03 × 3%; a waterway ticket without the traveller deducts nothing.
        JSONObject road = ticket(InputInvoiceTypeEnum.TRANSPORT_INVOICE, "2024-05-01", "105", "李四");
        road.put("insurancePremium", "2");
        // (105 - 2) / 1.03 = 100, and 100 × 0.03 = 3.00.
        assertTax("3.00", "0.03", road);
        // The passenger is null here, so the tax is 0 while the rate stays 0.03.
        assertTax("0", "0.03", ticket(InputInvoiceTypeEnum.BOAT_INVOICE, "2024-05-01", "103", null));
    }

    private static void assertTax(String tax, String rate, JSONObject invoice) {
        new InvoiceCollectService().convertUnVatInvoice(invoice, false);
        assertEquals(0, new BigDecimal(tax).compareTo(invoice.getBigDecimal("totalTaxAmount")), invoice.toJSONString());
        assertEquals(0, new BigDecimal(rate).compareTo(invoice.getBigDecimal("taxRate")), invoice.toJSONString());
    }

    private static JSONObject train(String date, String total, String passenger, String businessType, String from,
            String to) {
        JSONObject invoice = ticket(InputInvoiceTypeEnum.TRAIN_INVOICE, date, total, passenger);
        invoice.put("businessType", businessType);
        invoice.put("stationGetOn", from);
        invoice.put("stationGetOff", to);
        return invoice;
    }

    private static JSONObject air(String fare, String fuel, String airportFee, String internationalFlag) {
        // The total 1140 is 1000 + 90 + 50. The traveller is put in customerName, and
        // passengerName stays null.
        JSONObject invoice = ticket(InputInvoiceTypeEnum.AIR_INVOICE, "2024-05-01", "1140", null);
        invoice.put("customerName", "王五");
        invoice.put("invoiceAmount", fare);
        invoice.put("fuelSurcharge", fuel);
        invoice.put("airportConstructionFee", airportFee);
        invoice.put("internationalFlag", internationalFlag);
        invoice.put("placeOfDeparture", "杭州");
        invoice.put("destination", "北京");
        return invoice;
    }

    private static JSONObject ticket(InputInvoiceTypeEnum type, String date, String total, String passenger) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", type.getCode());
        invoice.put("invoiceDate", date);
        invoice.put("totalAmount", total);
        invoice.put("passengerName", passenger);
        return invoice;
    }
}
