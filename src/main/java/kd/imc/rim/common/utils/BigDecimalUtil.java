/*
 * Turns loosely typed amount values into BigDecimal and formats them as text.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Amount conversion. transDecimal never returns null, so callers can chain longValue() and the
 * like on any input.
 */
public class BigDecimalUtil {

    /**
     * A BigDecimal as is, any other Number or text by its decimal value; null, blank or non-numeric
     * input gives BigDecimal.ZERO.
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            // The same object is returned, not a copy, so its scale is kept: 1.50 stays 1.50.
            return (BigDecimal) value;
        }
        // Other numbers go through toString, so Double 0.1 gives 0.1 rather than its binary
        // expansion. Exponent text such as 1e3 is also accepted.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The value formatted with a DecimalFormat pattern, e.g. "##.00", rounding half up;
     * null gives "".
     */
    public static String format(BigDecimal value, String pattern) {
        if (value == null) {
            return "";
        }
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        // DecimalFormat rounds half-even unless told otherwise. With HALF_UP and "##.00", 2.345
        // gives 2.35.
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }
}
