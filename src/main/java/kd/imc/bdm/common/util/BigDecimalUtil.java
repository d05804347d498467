package kd.imc.bdm.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * null or blank gives 0; anything else is read from its text.
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
