/*
 * Maps an air-ticket itinerary record, given as a map of snake_case fields, onto the camelCase
 * keys of a JSON invoice result. The parent class fills the shared fields first, and the overrides
 * then add or replace the ticket-specific ones. setMainField adds deduction and tax-period data.
 * setDetailField copies the ticket fields, derives a seat class name, a tax rate and a default
 * change flag, and for resource "4" rewrites the amounts, invoice code and trip. Seat names come
 * first from a stored per-airline mapping, then from a built-in table for flight numbers starting
 * "CA", then from a general F/C/other rule.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class AirConvertService extends InvoiceConvertService {


    /**
     * Shared logger, used only when reading or parsing the per-airline seat mapping fails.
     */
    private static Log logger = LogFactory.getLog(AirConvertService.class);

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {

        // The parent runs first, so every put below overrides any value the parent wrote under the
        // same key.
        super.setMainField(result, fileObject);

        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        // The tax period is formatted with the pattern yyyy-MM, so only the year and month are
        // kept.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // A missing or empty flag becomes "0". setDetailField applies the same default before it
        // chooses the tax rate.
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        // amount starts out equal to the total amount. For resource "4" it is replaced further
        // down.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("airNum", DynamicObjectUtil.fieldToString(fileObject.get("air_num")));
        result.put("airTime", DynamicObjectUtil.fieldToString(fileObject.get("air_time")));
        result.put("airportConstructionFee", DynamicObjectUtil.fieldToString(fileObject.get("airport_construction_fee")));
        result.put("carrier", DynamicObjectUtil.fieldToString(fileObject.get("carrier")));
        String customerIdentityNum = DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no"));
        result.put("customerIdentityNum", customerIdentityNum);
        result.put("passengerName",
                DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        // customer_name feeds both passengerName and customerName. Likewise, agent_code feeds both
        // salesUnitCode and agentCode.
        result.put("customerName",
                DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        result.put("destination", DynamicObjectUtil.fieldToString(fileObject.get("destination")));
        result.put("electronicTicketNum", DynamicObjectUtil.fieldToString(fileObject.get("eticket_no")));
        result.put("endorsement", DynamicObjectUtil.fieldToString(fileObject.get("endorsement")));
        result.put("fillingUnit", DynamicObjectUtil.fieldToString(fileObject.get("filling_unit")));
        result.put("flightNum", DynamicObjectUtil.fieldToString(fileObject.get("flight_num")));
        result.put("fuelSurcharge", DynamicObjectUtil.fieldToString(fileObject.get("fuel_surcharge")));
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("excludeTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("exclude_tax_amount")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("otherTotalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_amount")));
        result.put("placeOfDeparture", DynamicObjectUtil.fieldToString(fileObject.get("place_of_departure")));
        result.put("printNum", DynamicObjectUtil.fieldToString(fileObject.get("print_num")));
        result.put("salesUnitCode", DynamicObjectUtil.fieldToString(fileObject.get("agent_code")));
        result.put("agentCode", DynamicObjectUtil.fieldToString(fileObject.get("agent_code")));
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        String seat_name = DynamicObjectUtil.fieldToString(fileObject.get("seatgrade_name"));
        // A stored seat class name wins. Only when it is empty is a name derived from the grade
        // code and the first two characters of the flight number.
        if (org.apache.commons.lang3.StringUtils.isEmpty(seat_name)){
            result.put("seatGradeName", convertSeatName(
                    DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")),
                    DynamicObjectUtil.fieldToString(fileObject.get("flight_num"))));
        }else {
            result.put("seatGradeName",seat_name);
        }

        // Tax rate rule: an empty or "0" deduction flag gives "0". Any other flag with a non-null,
        // non-negative stored rate gives "0.09" whatever the stored value is; for example, flag
        // "1" with rate 0.06 yields "0.09". Otherwise, for example with a negative or null stored
        // rate, the raw value is passed through as a string.
        Object tax_rate = fileObject.get("tax_rate");
        BigDecimal raxRate = BigDecimalUtil.transDecimal(tax_rate);
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        if ("0".equals(deduction_flag)) {
            result.put("taxRate", "0");
        } else if (tax_rate != null && BigDecimal.ZERO.compareTo(raxRate) <= 0) {
            result.put("taxRate", "0.09");
        } else {
            result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        }
        result.put("internationalFlag", DynamicObjectUtil.fieldToString(fileObject.get("international_flag")));
        String ticketChanges = DynamicObjectUtil.fieldToString(fileObject.get("ticket_changes"));
        // An empty ticket-change value defaults to "1".
        if (org.apache.commons.lang3.StringUtils.isEmpty(ticketChanges)){
            ticketChanges = "1";
        }
        result.put("ticketChanges", ticketChanges);

        // The invoice number mirrors the electronic ticket number, so it must be set after
        // electronicTicketNum.
        result.put("invoiceNo", result.getString("electronicTicketNum"));

        // Resource "4" forces checkStatus to "3", clears totalAmountCn and derives the tax and
        // amount fields from the totals.
        if ("4".equals(getResource())) {
            result.put("checkStatus", "3");
            result.put("totalAmountCn", "");
            String taxAmount = "0";
            // When totalTaxAmount is present, taxAmount copies it and amount becomes total minus
            // tax, rounded HALF_UP to 2 places; for example, 1000.00 - 82.57 gives "917.43".
            // Without a tax amount, amount is the total and taxAmount is "0".
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalTaxAmount"))) {
                result.put("taxAmount", result.getString("totalTaxAmount"));

                if (org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalAmount"))) {
                    result.put("amount", result.getBigDecimal("totalAmount")
                            .subtract(result.getBigDecimal("totalTaxAmount"))
                            .setScale(2,
                                    RoundingMode.HALF_UP)
                            .toString());
                }
            } else {
                result.put("amount", result.getString("totalAmount"));
                result.put("taxAmount", taxAmount);
            }

            // The invoice code is the invoice date with its hyphens stripped, so a yyyy-MM-dd date
            // becomes an eight-digit yyyyMMdd string.
            result.put("invoiceCode", result.getString("invoiceDate").replaceAll("-", ""));
            // This replaces whatever amount the branch above computed, so for resource "4" amount
            // always ends up as the invoiceAmount string.
            result.put("amount", DynamicObjectUtil.fieldToString(result.getString("invoiceAmount")));
            result.put("trip",
                    result.getString("placeOfDeparture") + " - " + result.getString("destination"));
        }

    }


    /**
     * Case-insensitive. "F" gives first class (头等舱), "C" gives business class (公务舱), any other
     * non-empty code gives economy (经济舱), and an empty or null code gives "".
     */
    public static String convertSeatName(String seatGrade) {
        String seatGradeName = "";
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(seatGrade)){
            if ("F".equalsIgnoreCase(seatGrade)) {
                seatGradeName = "头等舱";
            } else if ("C".equalsIgnoreCase(seatGrade)) {
                seatGradeName = "公务舱";
            } else {
                seatGradeName = "经济舱";
            }
        }
        return seatGradeName;
    }

    /**
     * 将舱等信息转换为中文字符
     *
     * @param seatGrade 舱等代码
     * @param flightNo 航班号，用于解析航司信息
     * @return 舱等中文名称
     */
    public static String convertSeatName(String seatGrade, String flightNo) {
        String seatGradeName = "";
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(seatGrade)) {
            // 获取航司代码
            String airlineCode = "";
            // The airline code is the first two characters of the flight number, upper-cased; for
            // example, "ca1234" gives "CA". A flight number shorter than two characters leaves the
            // code "", and the config lookup then returns "".
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(flightNo) && flightNo.length() >= 2) {
                airlineCode = flightNo.substring(0, 2).toUpperCase();
            }

            // 优先从配置中查找
            seatGradeName = getSeatNameFromConfig(airlineCode, seatGrade);
            // A hit in the configuration returns at once and skips both the CA table and the
            // general rule.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(seatGradeName)) {
                return seatGradeName;
            }

            // 中国国航兜底逻辑
            if ("CA".equals(airlineCode)) {
                // The CA table is used only when the configuration has no entry for this airline
                // and grade.
                seatGradeName = convertCaSeatName(seatGrade);
            } else {
                // 通用转换规则
                if ("F".equalsIgnoreCase(seatGrade)) {
                    seatGradeName = "头等舱";
                } else if ("C".equalsIgnoreCase(seatGrade)) {
                    seatGradeName = "公务舱";
                } else {
                    seatGradeName = "经济舱";
                }
            }
        }
        return seatGradeName;
    }

    /**
     * 从配置中获取舱位名称
     * 使用 ImcConfigUtil 工具类读取航司舱位映射配置
     *
     */
    private static String getSeatNameFromConfig(String airlineCode, String seatGrade) {
        // An empty airline code or grade returns "" without reading the configuration.
        if (org.apache.commons.lang3.StringUtils.isEmpty(airlineCode) || org.apache.commons.lang3.StringUtils.isEmpty(seatGrade)) {
            return "";
        }

        try {
            // 获取所有舱位映射配置
            Map<String, String> configMap = ImcConfigUtil.getValue(ImcConfigEnum.AIRLINE_SEAT_MAPPING.getConfigType());
            if (configMap == null || configMap.isEmpty()) {
                return "";
            }
            // 获取当前航司的配置
            String airlineConfig = configMap.get(airlineCode);
            if (org.apache.commons.lang3.StringUtils.isEmpty(airlineConfig)) {
                return "";
            }

            JSONObject seatMapping = JSONObject.parseObject(airlineConfig);
            if (seatMapping == null) {
                return "";
            }

            String seatName = seatMapping.getString(seatGrade.toUpperCase());
            return seatName != null ? seatName : "";

        } catch (Exception e) {
            logger.warn("解析航司舱位映射配置异常, airlineCode={}, seatGrade={}", airlineCode, seatGrade, e);
            return "";
        }
    }

    /**
     * 中国国航(CA)舱位转换
     * 包含J, D, I, R, A, O, Z等复杂编码
     *
     */
    private static String convertCaSeatName(String seatGrade) {
        // Upper-casing lets lowercase codes match. The caller has already checked that seatGrade
        // is not empty.
        String seatUpper = seatGrade.toUpperCase();

        switch (seatUpper) {
            // 头等舱
            case "F":
            case "A":
            case "O":
                return "头等舱";

            // 公务舱
            case "J":
            case "C":
            case "D":
            case "Z":
            case "R":
            case "I":
                return "公务舱";

            // 超级经济舱
            case "G":
            case "E":
                return "超级经济舱";

            // 经济舱
            default:
                return "经济舱";
        }
    }

}
