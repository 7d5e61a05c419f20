/*
 * Reads a tax-number-specific client id from the invoice-cloud config type through ImcConfigUtil.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceConstant;

/**
 * Invoice-cloud settings that depend on the tax number.
 */
public class InvoiceConfigUtils {

    /**
     * Key suffix, after the tax number, of a per-tax-number client id in the invoice-cloud config
     * type (dim_imc_config_fpy), e.g. "91110000XXXXXXXXXX_clientid".
     */
    private static final String CLIENT_ID_KEY_SUFFIX = "_clientid";

    /**
     * The invoice-cloud client id configured for the tax number; "" when there is none.
     */
    public static String getClientIdConfigByTaxNo(String taxNo) {
        // This returns before any lookup, so a key made of the suffix alone is never read.
        if (StringUtils.isEmpty(taxNo)) {
            return "";
        }
        return ImcConfigUtil.getValue(InputInvoiceConstant.CONFIG_TYPE, taxNo + CLIENT_ID_KEY_SUFFIX, "");
    }
}
