/*
 * Converts one air e-ticket query JSON into an EVP JSON with a fixed voucherType. Head values are
 * copied by the HEAD_FIELDS table through ElectricOrdinaryGBConvert.copy. Each entry of the
 * input's items array then becomes one SEGMENT_FIELDS object under segments. Absent or null values
 * are left out.
 */
package kd.imc.rim.common.invoice.model.evp.gbconvert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.evp.GBConvertService;

/**
 * 数电发票（航空运输电子客票） to the EVP field set, with one EVP segment per flight
 * segment of the query's "items"; a field whose query value is absent is left out.
 */
public class AirEleGBConvert extends GBConvertService {

    /**
     * {EVP field, query field}
     */
    private static final String[][] HEAD_FIELDS = {
        {"invoiceNumber", "invoiceNo"},
        {"issueDate", "invoiceDate"},
        {"electronicTicketNumber", "electronicTicketNum"},
        {"gpOrderNumber", "gpOrderNo"},
        {"passengerName", "passengerName"},
        {"idNumber", "customerIdentityNum"},
        {"endorsement", "endorsement"},
        {"fillingUnit", "fillingUnit"},
        {"verificationCode", "verificationCode"},
        {"buyerName", "buyerName"},
        {"buyerIdNum", "buyerTaxNo"},
        {"fare", "ticketPrice"},
        {"fuelSurcharge", "fuelSurcharge"},
        {"civilAviationDevelopmentFund", "airportConstructionFee"},
        {"otherTaxes", "otherTotalTaxAmount"},
        {"insurancePremium", "insurancePremium"},
        {"totalAmWithoutTax", "invoiceAmount"},
        {"taxRate", "taxRate"},
        {"totalTaxAm", "taxAmount"},
        {"totalAmount", "totalAmount"},
    };

    /**
     * {EVP field, query field} pairs copied into each segment object; copy reads index 0 and 1 of
     * every row.
     */
    private static final String[][] SEGMENT_FIELDS = {
        {"departure", "placeOfDeparture"},
        {"destination", "destination"},
        {"carrier", "carrier"},
        {"flightNumber", "flightNum"},
        {"seatClass", "seatGrade"},
        {"carrierDate", "carrierDate"},
        {"departureTime", "takePlaneTime"},
        {"fareBasis", "fareBasis"},
        {"freeBaggageAllowance", "freeBaggageAllowance"},
    };

    @Override
    public JSONObject convert(JSONObject invoiceJson) {
        // Both return paths hand back this fresh object, so the result is never null and is empty
        // for a null input.
        JSONObject evp = new JSONObject();
        if (invoiceJson == null) {
            return evp;
        }
        evp.put("voucherType", InputInvoiceTypeEnum.AIR_ELE_INVOICE.getName());
        // Missing or null query keys are skipped, so an input without fuelSurcharge yields no
        // fuelSurcharge key.
        ElectricOrdinaryGBConvert.copy(evp, invoiceJson, HEAD_FIELDS);
        JSONArray items = invoiceJson.getJSONArray("items");
        JSONArray segments = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Null entries are dropped, so segments can be shorter than items: three items
                // with one null give two segments.
                if (item != null) {
                    JSONObject segment = new JSONObject();
                    ElectricOrdinaryGBConvert.copy(segment, item, SEGMENT_FIELDS);
                    segments.add(segment);
                }
            }
        }
        // Put even when items is missing, so segments is then an empty array rather than absent.
        evp.put("segments", segments);
        return evp;
    }
}
