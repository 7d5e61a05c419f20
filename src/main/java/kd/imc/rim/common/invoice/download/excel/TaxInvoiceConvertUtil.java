/*
 * Converts the tax bureau's Chinese invoice-state label into the numeric state code used by the
 * invoice records.
 */
package kd.imc.rim.common.invoice.download.excel;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.untrans.RimConstellationUntrans;

/**
 * 税局发票数据转换
 */
public class TaxInvoiceConvertUtil {

    /**
     * 税局的中文发票状态转为发票状态编码，无法识别时返回空串（调用方保留原值）
     */
    public static String getInvoiceStateByCN(String invoiceState) {
        // Blank input and any label not listed give "", never null. The label is trimmed before
        // matching. Two labels share code "4", and no label yields "5".
        if (StringUtils.isBlank(invoiceState)) {
            return "";
        }
        switch (invoiceState.trim()) {
            case RimConstellationUntrans.TaxExcelImportConstant_100:
                return "0";
            case RimConstellationUntrans.TaxInvoiceConvertUtil_103:
                return "1";
            case RimConstellationUntrans.TaxInvoiceConvertUtil_101:
                return "2";
            case RimConstellationUntrans.TaxInvoiceConvertUtil_102:
                return "3";
            case RimConstellationUntrans.TaxInvoiceConvertUtil_104:
            case RimConstellationUntrans.TaxInvoiceConvertUtil_105:
                return "4";
            case RimConstellationUntrans.TaxInvoiceConvertUtil_106:
                return "6";
            case RimConstellationUntrans.TaxInvoiceConvertUtil_107:
                return "7";
            case RimConstellationUntrans.TaxInvoiceConvertUtil_108:
                return "8";
            default:
                return "";
        }
    }
}
