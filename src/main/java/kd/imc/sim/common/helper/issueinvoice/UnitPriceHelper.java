package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitPriceHelper {

    /**
     * 由不含税单价计算含税单价: unitPrice × (1 + taxRate); with no unit price, the tax-inclusive
     * amount divided by the quantity (which throws when that is 0 too).
     */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount, BigDecimal unitPrice) {
        if (unitPrice.signum() == 0) {
            return taxAmount.divide(num, 8, RoundingMode.HALF_UP);
        }
        return unitPrice.multiply(BigDecimal.ONE.add(taxRate)).setScale(8, RoundingMode.HALF_UP);
    }
}
