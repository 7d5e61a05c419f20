/*
 * Turns a raw invoice record from the tax service, which uses short keys such as fpdm, fphm and
 * fplx, into a new JSON object with the system's field names. convertInvoiceMainInfo is the entry
 * point. It maps the type through HolytaxInvoiceTypeEnum, then lets getAlleleAwsInvoiceType
 * reclassify 20-character invoice numbers as fully electronic types. It also converts rzlx through
 * deductionPurposeConvert and lets custom error-code settings override the invoice status. The
 * Long variant does the same type reclassification for callers that work with InputInvoiceTypeEnum
 * codes.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class AisinoConvertUtil {

    private static Log LOGGER = LogFactory.getLog(AisinoConvertUtil.class);

    /**
     * Returns the type unchanged unless the number has exactly 20 characters and the type is one
     * of the two electronic codes. In that case it returns the matching fully electronic code. For
     * example, a 20-character number with the ORDINARY_ELECTRON code gives ELECTRIC_ORDINARY, and
     * a null type always passes through.
     */
    public static Long getAlleleInvoiceType(String invoiceNo, Long invoiceType) {
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
                return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
            } else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
                return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
            }
        }
        return invoiceType;
    }

	/**
	 * The string form of the same rule: with a 20-character number, "1" becomes "26" and "2"
	 * becomes "27". Other types, null types and shorter numbers pass through unchanged.
	 */
	public static String getAlleleAwsInvoiceType(String invoiceNo, String awsType) {
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
			if ("1".equals(awsType)) {
				return "26";
			} else if ("2".equals(awsType)) {
				return "27";
			}
		}
		return awsType;
	}

    /**
     * Builds a new object and leaves the input as it is. A null input returns null.
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject invoice) {
        if (invoice == null) {
            return null;
        }

        JSONObject resultInvoice = new JSONObject();

        resultInvoice.put("invoiceCode", invoice.getString("fpdm"));
        // invoiceNo keeps the fphm value even when jkshm overrides the output invoiceNo. The type
        // reclassification below therefore always checks the length of fphm.
        String invoiceNo = invoice.getString("fphm");
        resultInvoice.put("invoiceNo", invoiceNo);
        if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
            resultInvoice.put("invoiceNo", invoice.getString("jkshm"));
        }

        String invoiceType = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(invoice.getString("fplx"));
        invoiceType = getAlleleAwsInvoiceType(invoiceNo,invoiceType);
        // Types 26 and 27 carry no invoice code, so the code set from fpdm is cleared to an empty
        // string.
        if ("26".equals(invoiceType) || "27".equals(invoiceType)) {
        	resultInvoice.put("invoiceCode", "");
        }
        resultInvoice.put("invoiceType", invoiceType);
        resultInvoice.put("invoiceDate", invoice.getString("kprq"));
        resultInvoice.put("buyerTaxNo", invoice.getString("nsrsbh"));
        resultInvoice.put("salerTaxNo", invoice.getString("xfsbh"));
        resultInvoice.put("salerName", invoice.getString("xfnsrmc"));
        resultInvoice.put("buyerName", invoice.getString("buyerName"));
        resultInvoice.put("invoiceAmount", invoice.get("fpje"));
        resultInvoice.put("taxAmount", invoice.get("fpse"));
        resultInvoice.put("totalTaxAmount", invoice.get("fpse"));
        resultInvoice.put("effectiveTaxAmount", invoice.get("yxse"));
        // 发票状态转换，可由自定义错误码配置覆盖
        String invoiceStatus = invoice.getString("fpzt");
        // The raw value is kept because invoiceStatus may be rewritten first, and the custom
        // override must be looked up by the status as received.
        String originalInvoiceStatus = invoice.getString("fpzt");
        // Statuses "5" and "80" collapse to "8". A configured hx_invoice_status error code for the
        // raw value then replaces whatever was chosen. For example, "80" with no configuration
        // gives "8".
        if ("5".equals(invoiceStatus) || "80".equals(invoiceStatus)) {
            invoiceStatus = "8";
        }
        if (StringUtils.isNotEmpty(originalInvoiceStatus)) {
            ErrorCode hxInvoiceStatus = CommonUtils.getCustomErrorCode("hx_invoice_status", originalInvoiceStatus);
            if (hxInvoiceStatus != null) {
                invoiceStatus = hxInvoiceStatus.getCode();
            }
        }
        resultInvoice.put("invoiceStatus", invoiceStatus);
        resultInvoice.put("selectTime", DateUtils.getStandardDate(invoice.getString("gxsj")));
        String taxPeriod = invoice.getString("ssq");
        // Dashes are stripped, so a period written as yyyy-MM is stored as yyyyMM.
        if (StringUtils.isNotEmpty(taxPeriod)) {
            taxPeriod = taxPeriod.replaceAll("-", "");
        }
        resultInvoice.put("taxPeriod", taxPeriod);
        String rzrq = invoice.getString("rzrq");
        String selectAuthenticateTime = DateUtils.getStandardDate(rzrq);
        resultInvoice.put("selectAuthenticateTime", selectAuthenticateTime);
        resultInvoice.put("manageStatus", invoice.get("glzt"));
        String deductionPurpose = deductionPurposeConvert(invoice.getString("rzlx"));
        resultInvoice.put("deductionPurpose", deductionPurpose);
        // A non-deductible reason is copied only when the converted purpose is "2", which happens
        // only when rzlx is "4".
        if ("2".equals(deductionPurpose)) {
            resultInvoice.put("notDeductibleType", invoice.getString("bdkyy"));
        }
        String checkFlag = invoice.getString("gxzt");
        String checkAuthenticateFlag = invoice.getString("rzzt");
        // An rzzt of "1" gives "2" and takes priority over gxzt. Otherwise a gxzt of "1" gives
        // "1", and anything else gives "0". For example, rzzt "1" with gxzt "1" gives "2".
        String authenticateFlag = "0";
        if ("1".equals(checkAuthenticateFlag)) {
            authenticateFlag = "2";
        } else if ("1".equals(checkFlag)) {
            authenticateFlag = "1";
        }
        resultInvoice.put("checkFlag", checkFlag);
        resultInvoice.put("checkAuthenticateFlag", checkAuthenticateFlag);
        resultInvoice.put("authenticateFlag", authenticateFlag);
        // For type 21, deductionPurpose is replaced by the raw yt value. notDeductibleType has
        // already been decided from rzlx above.
        if ("21".equals(invoiceType)) {
            resultInvoice.put("deductionPurpose", invoice.getString("yt"));
        }
        return resultInvoice;
    }

    /**
     * Null or empty input returns an empty string. Note that the numbering changes: "2" becomes
     * "3" and "4" becomes "2", while any code not listed, such as "3", returns an empty string.
     */
    public static String deductionPurposeConvert(String deductionPurposeParam) {
        if (StringUtils.isNotEmpty(deductionPurposeParam)) {
            switch (deductionPurposeParam) {
                //认证抵扣
                case "1":
                    return "1";
                //待抵扣
                case "2":
                    return "3";
                //允许抵扣
                case "4":
                    return "2";
                default:
                    return "";
            }
        }
        return "";
    }
}
