package kr.soltadex.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal rounding (HALF_UP) for amounts.
 */
public class NumberUtil {

    /** v rounded to 2 decimals; null counts as 0. */
    public static Double round(Double v) {
        return round(v == null ? 0.0 : v, 2);
    }

    /** The number (or numeric text) v rounded to scale decimals. */
    public static Double round(Object v, int scale) {
        return decimal(v, scale).doubleValue();
    }

    /** The number (or numeric text) v as text with 2 decimals. */
    public static String keepPrecision(Object v) {
        return keepPrecision(v, 2);
    }

    /** The number (or numeric text) v as text with scale decimals (no decimal point for 0). */
    public static String keepPrecision(Object v, int scale) {
        return decimal(v, scale).toPlainString();
    }

    private static BigDecimal decimal(Object v, int scale) {
        return new BigDecimal(String.valueOf(v).trim()).setScale(scale, RoundingMode.HALF_UP);
    }
}
