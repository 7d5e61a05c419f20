/*
 * Maps one railway e-ticket query JSON onto a flat EVP object: a fixed voucherType plus the FIELDS
 * pairs, with no detail rows. Absent or null values are left out.
 */
package kd.imc.rim.common.invoice.model.evp.gbconvert;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.evp.GBConvertService;

/**
 * 数电发票（铁路电子客票） to the EVP field set; a field whose query value is absent is left out.
 */
public class TrainEleGBConvert extends GBConvertService {

    /**
     * {EVP field, query field}
     */
    private static final String[][] FIELDS = {
        {"invoiceNumber", "invoiceNo"},
        {"issueDate", "invoiceDate"},
        {"electronicTicketNumber", "eleTicketNumber"},
        {"trainNumber", "trainNum"},
        {"departureStation", "departureStation"},
        {"destinationStation", "destinationStation"},
        {"travelDate", "trainTime"},
        {"departureTime", "departureTime"},
        {"seatLevel", "seatLevel"},
        {"carriage", "carriage"},
        {"seatNumber", "seatNo"},
        {"passengerName", "passengerName"},
        {"idNumber", "idNumber"},
        {"businessType", "businessType"},
        {"buyerName", "buyerName"},
        {"buyerIdNum", "buyerTaxNo"},
        {"fare", "totalAmount"},
        {"totalAmWithoutTax", "invoiceAmount"},
        {"taxRate", "taxRate"},
        {"totalTaxAm", "taxAmount"},
        {"originalInvoiceNumber", "originalInvoiceNo"},
        {"remark", "remark"},
    };

    @Override
    public JSONObject convert(JSONObject invoiceJson) {
        JSONObject evp = new JSONObject();
        // A null input gives an empty object, never null.
        if (invoiceJson == null) {
            return evp;
        }
        // Set before copying; no FIELDS row targets voucherType, so it stays fixed.
        evp.put("voucherType", InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getName());
        // Rows are looked up independently, so fare comes from totalAmount and totalAmWithoutTax
        // from invoiceAmount, and one input can fill both.
        ElectricOrdinaryGBConvert.copy(evp, invoiceJson, FIELDS);
        return evp;
    }
}
