/*
 * Turns percent tax-rate text into decimal text.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

public class TaxRateUtil {

    /**
     * 百分比税率转小数，如 "13%" 转 "0.13"; text without "%" is returned as it is.
     */
    public static String percent2Point(String rate) {
        if (rate == null || !rate.trim().endsWith("%")) {
            return rate;
        }
        String percent = rate.trim();
        // "13%" gives 13 moved two places to 0.13; stripTrailingZeros makes "0%" give "0" rather
        // than "0.00".
        return new BigDecimal(percent.substring(0, percent.length() - 1).trim()).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
