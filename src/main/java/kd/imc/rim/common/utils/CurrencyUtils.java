/*
 * Looks up how many decimal places a currency's amounts use and turns that count into a
 * DecimalFormat pattern of the kind BigDecimalUtil.format accepts.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.untrans.RimConstellationUntrans;

/**
 * Currency amount precision (bd_currency) and the matching number pattern.
 */
public class CurrencyUtils {

    private static final Log logger = LogFactory.getLog(CurrencyUtils.class);

    /**
     * The currency put into the EVP basic info of an invoice: RMB, as its name.
     */
    public static final String FpzsMainService_100_id = RimConstellationUntrans.FpzsMainService_100;

    private static final int DEFAULT_AMT_PRECISION = 2;

    /**
     * The amount precision of the bd_currency record; 2 for id 0, an unknown id or a failed query.
     */
    public static int getAmtPrecision(long currencyId) {
        // An id of 0 gets the default precision without a database query.
        if (currencyId == 0L) {
            return DEFAULT_AMT_PRECISION;
        }
        try {
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                    new QFilter[] { new QFilter("id", "=", currencyId) });
            // queryOne gives null when no row matches, and that case falls through to the default.
            if (currency != null) {
                return currency.getInt("amtprecision");
            }
        } catch (Exception e) {
            logger.error("查询币别精度失败:" + currencyId, e);
        }
        return DEFAULT_AMT_PRECISION;
    }

    /**
     * A DecimalFormat pattern without grouping: 2 gives "0.00", 0 gives "0".
     */
    public static String getFormatByPrecision(int precision) {
        StringBuilder pattern = new StringBuilder("0");
        // Zero or a negative precision adds no decimal point, so -1 also gives "0"; 3 gives
        // "0.000".
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        return pattern.toString();
    }
}
