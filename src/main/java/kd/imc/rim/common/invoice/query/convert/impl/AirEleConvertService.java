/*
 * Maps an electronic air-ticket invoice record, given as a map of snake_case fields, onto the
 * camelCase keys of a JSON invoice result, on top of the fields the parent class writes.
 * setMainField copies the buyer, seller, check, authentication and deduction data, then hands off
 * to the inherited setDeductionData. setDetailField copies the ticket details and derives the seat
 * class name through AirConvertService.convertSeatName(String, String). It also converts the
 * flight-segment list, and for the electronic air invoice type a goods list. For resource "4" it
 * then decides whether to drop the segments, using the inherited needEleTicketItems value or a
 * stored configuration switch.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class AirEleConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));
        result.put("purchaserUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));
        // totalTaxAmount is read from tax_amount. setDetailField writes taxAmount from the same
        // key, so the two stay equal.
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount")));

        // seller_name is consulted only when saler_name is absent or null. An empty string stored
        // under saler_name is kept as is.
        Object salerName = fileObject.get("saler_name");
        if (salerName == null) {
            salerName = fileObject.get("seller_name");
        }
        result.put("salerName", DynamicObjectUtil.fieldToString(salerName));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        // invoiceDate is stored raw here, without conversion. If setDetailField later runs on the
        // same result, it overwrites this with the string form of invoice_date instead.
        result.put("invoiceDate", fileObject.get("issue_date"));

        // checkStatus is copied as the raw object, unlike the surrounding fields, which are
        // converted to strings.
        result.put("checkStatus", fileObject.get("check_status"));
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));

        // An empty deduction flag defaults to "0", matching the default used by AirConvertService.
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);

        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        // Called last, after all the deduction-related fields above have been written into result.
        setDeductionData(result, fileObject);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("remitter", DynamicObjectUtil.fieldToString(fileObject.get("remitter")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("internationalFlag", DynamicObjectUtil.fieldToString(fileObject.get("international_flag")));
        result.put("gpOrderNo", DynamicObjectUtil.fieldToString(fileObject.get("gp_order_no")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("customerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_identity_num")));
        result.put("placeOfDeparture", DynamicObjectUtil.fieldToString(fileObject.get("place_of_departure")));
        result.put("destination", DynamicObjectUtil.fieldToString(fileObject.get("destination")));
        // trip is built from the two values just written, so those two puts must come before it.
        // The format is "departure - destination".
        result.put("trip",
                result.getString("placeOfDeparture") + " - " + result.getString("destination"));
        result.put("flightNum", DynamicObjectUtil.fieldToString(fileObject.get("flight_num")));
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        String gradeName = DynamicObjectUtil.fieldToString(fileObject.get("seat_grade_name"));

        // Only when no stored seat class name exists is one derived from the seat grade and the
        // flight number, using the shared airline mapping and fallbacks.
        if (kd.bos.entity.plugin.support.util.StringUtils.isEmpty(gradeName)) {
            gradeName = AirConvertService.convertSeatName(
                    DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")),
                    DynamicObjectUtil.fieldToString(fileObject.get("flight_num")));
        }

        result.put("seatGradeName", gradeName);
        result.put("carrierDate", DynamicObjectUtil.fieldToString(fileObject.get("carrier_date")));
        result.put("carrier", DynamicObjectUtil.fieldToString(fileObject.get("carrier")));
        result.put("airTime", DynamicObjectUtil.fieldToString(fileObject.get("air_time")));
        result.put("fareBasis", DynamicObjectUtil.fieldToString(fileObject.get("fare_basis")));
        result.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(fileObject.get("free_bag_allowance")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("ticketPrice", DynamicObjectUtil.fieldToString(fileObject.get("ticket_price")));
        // amount is invoice_amount, the same value as invoiceAmount. No tax is subtracted here,
        // unlike AirConvertService's resource "4" branch.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("fuelSurcharge", DynamicObjectUtil.fieldToString(fileObject.get("fuel_surcharge")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount")));
        result.put("airportConstructionFee", DynamicObjectUtil.fieldToString(fileObject.get("airport_construction_fee")));
        result.put("otherTotalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("electronicTicketNum", DynamicObjectUtil.fieldToString(fileObject.get("electronic_ticket_num")));
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("issueDate", DynamicObjectUtil.fieldToString(fileObject.get("issue_date")));
        result.put("fillingUnit", DynamicObjectUtil.fieldToString(fileObject.get("filling_unit")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("totalTaxInclAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_incl_amount")));
        result.put("endorsement", DynamicObjectUtil.fieldToString(fileObject.get("endorsement")));
        result.put("verificationCode", DynamicObjectUtil.fieldToString(fileObject.get("verification_code")));
        result.put("purchaserName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("purUnifiedCreCode", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));

        // Segments are converted only when "items" is a List, and entries that are not maps are
        // skipped. If "items" is absent or is not a list, no "items" key is written at all. An
        // empty list writes an empty array.
        List<Map<String, String>> items = new ArrayList<>(8);
        Object itemsObj = fileObject.get("items");
        if (itemsObj instanceof List) {
            List<?> list = (List<?>) itemsObj;
            for (Object obj : list) {
                if (obj instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) obj;
                    Map<String, String> item = new HashMap<String, String>(16);
                    item.put("placeOfDeparture", DynamicObjectUtil.fieldToString(map.get("entry_place_of_departure")));
                    item.put("destination", DynamicObjectUtil.fieldToString(map.get("entry_destination")));
                    item.put("flightSegment", DynamicObjectUtil.fieldToString(map.get("entry_flight_segment")));
                    item.put("carrier", DynamicObjectUtil.fieldToString(map.get("entry_carrier")));
                    item.put("flightNum", DynamicObjectUtil.fieldToString(map.get("entry_flight_num")));
                    item.put("seatGrade", DynamicObjectUtil.fieldToString(map.get("entry_seat_grade")));
                    // invoiceDate and carrierDate of each segment both come from
                    // entry_carrier_date, formatted as yyyy-MM-dd.
                    item.put("invoiceDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
                    item.put("carrierDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
                    item.put("takePlaneTime", DynamicObjectUtil.fieldToString(map.get("entry_air_time")));
                    item.put("fareBasis", DynamicObjectUtil.fieldToString(map.get("entry_fare_basis")));
                    item.put("effectiveDate", DynamicObjectUtil.fieldToString(map.get("entry_effective_date"), "yyyy-MM-dd"));
                    item.put("expirationDate", DynamicObjectUtil.fieldToString(map.get("entry_expiration_date"), "yyyy-MM-dd"));
                    item.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(map.get("entry_free_bag_allowance")));
                    item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
                    items.add(item);
                }
            }
            result.put("items", items);
        }
        // 电子客票发票的商品明细
        String awsInvoiceType = result.getString("invoiceType");
        // For this type, goodsItems is always written, even as an empty array when goodsitems is
        // absent or is not a list. Other types get no goodsItems key.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(awsInvoiceType)) {
            List<Map<String, String>> goodsitems = new ArrayList<>(8);
            Object goodsItemsObj = fileObject.get("goodsitems");
            if (goodsItemsObj instanceof List) {
                List<?> goodsItemslist = (List<?>) goodsItemsObj;
                for (Object obj : goodsItemslist) {
                    if (obj instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) obj;
                        Map<String, String> item = new HashMap<String, String>(16);
                        item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                        item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                        item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                        item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price")));
                        item.put("num", DynamicObjectUtil.fieldToString(map.get("num")));
                        item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount_item")));
                        item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate_item")));
                        item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount_item")));
                        item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                        item.put("discountType", DynamicObjectUtil.fieldToString(map.get("discount_type")));
                        item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                        goodsitems.add(item);
                    }
                }
            }
            result.put("goodsItems", goodsitems);
        }

        // 是否需要行信息
        String removeItems = RimConfigUtils.getConfig("rim_fpzs", "fb_air_ele_items");
        // Segments are removed by default. A non-null needEleTicketItems takes priority: "1" keeps
        // the segments and any other value removes them. For example, "0" removes them even when
        // the config value is "1". Only when needEleTicketItems is null does the config value
        // decide, in the same way. Other resources never remove the segments.
        if ("4".equals(getResource())) {
            boolean remove = true;
            if (needEleTicketItems != null) {
                // 1需要返回行信息
                remove = !"1".equals(needEleTicketItems);
            } else {
                remove = !"1".equals(removeItems);
            }
            if (remove) {
                result.remove("items");
            }
        }
    }
}
