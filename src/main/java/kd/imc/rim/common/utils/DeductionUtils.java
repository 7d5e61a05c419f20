/*
 * Works out how much input VAT can be deducted from passenger transport tickets, and maps
 * interface names and codes to the codes the module stores. Each ticket method first rejects a
 * ticket that is a refund, names no passenger or has a cross-border end, and returns zero for it.
 * Otherwise it builds a taxable base and passes it to calcTax, together with the date-driven rate
 * from taxRateByInvoiceDateAndInvoiceType. That rate is zero before the start date and for other
 * ticket types, and calcTax turns a zero rate into a zero result. The remaining methods are
 * independent lookups that share no state.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.untrans.RimConstellationUntrans;

/**
 * 抵扣相关工具：旅客运输票据可抵扣税额、来源和风险等级编码、农产品预处理类型等。
 */
public class DeductionUtils {

    /**
     * 国内旅客运输服务纳入进项抵扣的起始日期（2019-04-01）
     */
    private static final Date TRANSPORT_DEDUCTION_START = DateUtils.stringToDate("2019-04-01", DateUtils.YYYY_MM_DD);

    /**
     * The rates are exact decimals, so calcTax divides by exactly 1.09 or 1.03 with no binary
     * rounding error.
     */
    private static final BigDecimal RATE_9 = new BigDecimal("0.09");
    private static final BigDecimal RATE_3 = new BigDecimal("0.03");

    /**
     * 发票来源：1 增值税发票管理系统，2 电子发票服务平台
     */
    private static final String SOURCE_VAT_SYSTEM = "1";
    private static final String SOURCE_ETAX_PLATFORM = "2";

    /**
     * 风险等级：1 无，2 疑点发票，3 异常凭证
     */
    private static final String RISK_NONE = "1";
    private static final String RISK_DOUBTFUL = "2";
    private static final String RISK_ABNORMAL = "3";

    /**
     * 是否为计算可抵扣税额的旅客运输票据（火车票、飞机行程单、公路客票、水路客票）
     */
    public static boolean countDeductionType(Long invoiceType) {
        // A null type counts as not a transport ticket rather than raising an error.
        if (invoiceType == null) {
            return false;
        }
        // These are the same four types that taxRateByInvoiceDateAndInvoiceType gives a non-zero
        // rate, so any type outside this list always computes to zero tax.
        return InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType);
    }

    /**
     * 火车票：票面金额 / (1 + 9%) × 9%。须注明旅客身份，退票和往来港澳台的车次不可抵扣。
     */
    public static BigDecimal trainTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passengerName,
                                                         String idNo, String stationGetOn, String stationGetOff,
                                                         String businessType) {
        // Either refund marker ends the calculation before the passenger and route checks; any
        // other businessType, null included, carries on.
        if ("2".equals(businessType) || "退".equals(businessType)) {
            return BigDecimal.ZERO;
        }
        // A name or an ID number alone is enough (see hasPassenger), and a blank station is not
        // treated as cross-border.
        if (!hasPassenger(passengerName, idNo) || isCrossBorder(stationGetOn, stationGetOff)) {
            return BigDecimal.ZERO;
        }
        // The full face amount is the base: 109.00 dated after the start gives 109 / 1.09 × 0.09 =
        // 9.00, and a null amount gives zero.
        return calcTax(totalAmount, taxRateByInvoiceDateAndInvoiceType(invoiceDate, InputInvoiceTypeEnum.TRAIN_INVOICE.getCode()));
    }

    /**
     * 飞机行程单：(票价 + 燃油附加费) / (1 + 9%) × 9%，机场建设费和其他税费不计。
     * 票价为空时取合计减去燃油附加费、机场建设费和其他税费。须注明旅客姓名，往来港澳台的航段不可抵扣。
     */
    public static BigDecimal airTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal invoiceAmount, BigDecimal fuelSurcharge,
                                                       String customerName, BigDecimal otherAmount, BigDecimal totalAmount,
                                                       BigDecimal airportConstructionFee, String placeOfDeparture,
                                                       String destination) {
        // Unlike the other tickets, only the customer name counts here; no ID number is asked for.
        if (StringUtils.isBlank(customerName) || isCrossBorder(placeOfDeparture, destination)) {
            return BigDecimal.ZERO;
        }
        BigDecimal fare = invoiceAmount;
        // Worked case with no fare given: total 1000, fuel 50, airport fee 50 and other 0 leave a
        // fare of 900; missing parts count as zero.
        if (fare == null) {
            fare = nvl(totalAmount).subtract(nvl(fuelSurcharge)).subtract(nvl(airportConstructionFee))
                    .subtract(nvl(otherAmount));
        }
        // The fuel surcharge is added back, so the case above has a base of 950 and a tax of
        // 78.44. A fare that is passed in is used as is, even when a total is also given.
        BigDecimal base = fare.add(nvl(fuelSurcharge));
        return calcTax(base, taxRateByInvoiceDateAndInvoiceType(invoiceDate, InputInvoiceTypeEnum.AIR_INVOICE.getCode()));
    }

    /**
     * 公路客票：(票面金额 - 保险费) / (1 + 3%) × 3%，须注明旅客身份。
     */
    public static BigDecimal passengerTransport16TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount,
                                                                        String passengerName, String idNo,
                                                                        BigDecimal insurancePremium, String stationGetOn,
                                                                        String stationGetOff) {
        if (!hasPassenger(passengerName, idNo) || isCrossBorder(stationGetOn, stationGetOff)) {
            return BigDecimal.ZERO;
        }
        // Insurance is taken out before the tax is split off: 103 with 3 of insurance gives 100 /
        // 1.03 × 0.03 = 2.91.
        BigDecimal base = nvl(totalAmount).subtract(nvl(insurancePremium));
        return calcTax(base, taxRateByInvoiceDateAndInvoiceType(invoiceDate, InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode()));
    }

    /**
     * 水路客票：票面金额 / (1 + 3%) × 3%，须注明旅客身份。
     */
    public static BigDecimal passengerTransport20TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount,
                                                                        String passengerName, String idNo,
                                                                        String stationGetOn, String stationGetOff) {
        if (!hasPassenger(passengerName, idNo) || isCrossBorder(stationGetOn, stationGetOff)) {
            return BigDecimal.ZERO;
        }
        // Uses the same base as the train ticket but the 3% rate, so 103.00 gives 3.00.
        return calcTax(totalAmount, taxRateByInvoiceDateAndInvoiceType(invoiceDate, InputInvoiceTypeEnum.BOAT_INVOICE.getCode()));
    }

    /**
     * 旅客运输计算抵扣的税率：2019-04-01 起航空、铁路 9%，公路、水路 3%；之前或其他类型为 0。
     */
    public static BigDecimal taxRateByInvoiceDateAndInvoiceType(Date invoiceDate, Long invoiceType) {
        // before() is strict, so an invoice date equal to TRANSPORT_DEDUCTION_START still gets a
        // rate; a null date or type gives zero instead of failing.
        if (invoiceDate == null || invoiceDate.before(TRANSPORT_DEDUCTION_START) || invoiceType == null) {
            return BigDecimal.ZERO;
        }
        // Air and rail share 9% and road and water share 3%; any other type falls through to zero.
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return RATE_9;
        }
        if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            return RATE_3;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 配置 rim_deduction/add_buyer_info 为 "1" 时，为下载的发票补充为空的购方税号和名称
     */
    public static void addBuyerInfo(JSONObject invoice, String taxNo, String companyName, String flag) {
        // Does nothing unless flag is exactly "1", and a null invoice is ignored.
        if (invoice == null || !"1".equals(flag)) {
            return;
        }
        // Each field is checked on its own and only a blank one is filled, so buyer data already
        // on the invoice is never overwritten.
        if (StringUtils.isBlank(invoice.getString("buyerTaxNo"))) {
            invoice.put("buyerTaxNo", taxNo);
        }
        if (StringUtils.isBlank(invoice.getString("buyerName"))) {
            invoice.put("buyerName", companyName);
        }
    }

    /**
     * 发票来源名称转编码：增值税发票管理系统 1，电子发票服务平台 2；编码和其他值原样返回，null 为空串
     */
    public static String convertInvoiceSource(String invoiceSource) {
        if (invoiceSource == null) {
            return "";
        }
        // The value is trimmed before comparing, and an unknown value comes back in its trimmed
        // form, so " 2 " returns "2".
        String value = invoiceSource.trim();
        if (RimConstellationUntrans.DeductionUtils_105.equals(value)) {
            return SOURCE_VAT_SYSTEM;
        }
        if (RimConstellationUntrans.DeductionUtils_106.equals(value)) {
            return SOURCE_ETAX_PLATFORM;
        }
        return value;
    }

    /**
     * 风险等级名称转编码：无 1，疑点发票 2，异常凭证 3；编码和其他值原样返回，null 为空串
     */
    public static String convertInvoiceRiskLevel(String riskLevel) {
        if (riskLevel == null) {
            return "";
        }
        // Trims the same way as convertInvoiceSource; the three names map to the codes held in the
        // RISK constants.
        String value = riskLevel.trim();
        if (RimConstellationUntrans.DeductionUtils_104.equals(value)) {
            return RISK_NONE;
        }
        if (RimConstellationUntrans.DeductionUtils_107.equals(value)) {
            return RISK_DOUBTFUL;
        }
        if (RimConstellationUntrans.DeductionUtils_108.equals(value)) {
            return RISK_ABNORMAL;
        }
        return value;
    }

    /**
     * 接口的农产品处理类型转预处理类型（税局的处理方式，作为 deductibleMode 发送）：
     * 收购发票 1、销售发票 3（全额用于生产或委托加工13%税率货物）→ 1；
     * 收购发票 2、销售发票 4（全额不用于13%税率货物）→ 2；
     * 收购发票 5（部分金额用于13%税率货物，金额见 agricPartialAmount）→ 3；其他为空串。
     */
    public static String convertCodeToAgricPrehandleType(String processType) {
        // The known code is placed first in each comparison, so a null processType never throws
        // and, like any unknown code, falls through to the empty string.
        if ("1".equals(processType) || "3".equals(processType)) {
            return "1";
        }
        if ("2".equals(processType) || "4".equals(processType)) {
            return "2";
        }
        if ("5".equals(processType)) {
            return "3";
        }
        return "";
    }

    /**
     * 异步查询可重试（任务仍在处理或通道暂不可用）的错误码
     */
    public static Set<String> getEtaxHeadAsynRetryErrcodes(String errcode) {
        // Builds a new mutable set on every call, so a caller may change it without affecting
        // later calls.
        Set<String> errcodes = new HashSet<>(8);
        errcodes.add(ErrorType.ETAX_HANDLING_1.getCode());
        errcodes.add(ErrorType.ETAX_HANDLING.getCode());
        errcodes.add(ErrorType.STATUS_HANDLING.getCode());
        errcodes.add(ErrorType.ALL_E_CLIENT_SHUTDOWN.getCode());
        errcodes.add(ErrorType.STATUS_TIMEOUT.getCode());
        return errcodes;
    }

    /**
     * True when either the name or the ID number is not blank.
     */
    private static boolean hasPassenger(String passengerName, String idNo) {
        return StringUtils.isNotBlank(passengerName) || StringUtils.isNotBlank(idNo);
    }

    /**
     * A leg is excluded when either of its ends is a cross-border place.
     */
    private static boolean isCrossBorder(String from, String to) {
        return isCrossBorderPlace(from) || isCrossBorderPlace(to);
    }

    /**
     * A place counts when it contains any of the markers DeductionUtils_100 to DeductionUtils_102;
     * a blank place never counts.
     */
    private static boolean isCrossBorderPlace(String place) {
        return StringUtils.isNotBlank(place) && (place.contains(RimConstellationUntrans.DeductionUtils_100)
                || place.contains(RimConstellationUntrans.DeductionUtils_101)
                || place.contains(RimConstellationUntrans.DeductionUtils_102));
    }

    /**
     * Splits the tax out of a tax-inclusive amount: divide by (1 + rate) at ten decimals, multiply
     * by the rate, and only then round half-up to cents. For example, 950 / 1.09 = 871.5596330275,
     * and × 0.09 = 78.440366972475, which rounds to 78.44. A null amount, or a null or zero rate,
     * gives zero.
     */
    private static BigDecimal calcTax(BigDecimal amount, BigDecimal rate) {
        if (amount == null || rate == null || rate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return amount.divide(BigDecimal.ONE.add(rate), 10, RoundingMode.HALF_UP).multiply(rate)
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Treats a missing amount as zero, so the subtractions above never meet a null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
