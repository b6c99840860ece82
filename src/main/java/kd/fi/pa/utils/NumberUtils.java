/*
 * BigDecimal helper that treats null as zero, so sum(null, 2.5) is 2.5 and sum(null, null) is 0.
 */
package kd.fi.pa.utils;

import java.math.BigDecimal;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 相加，null按0计
     */
    public static BigDecimal sum(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }
}
