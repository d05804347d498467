/*
 * Holds the tax-method codes; its one constant, normal, carries "0".
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式
 */
public enum TaxedTypeEnum {

    normal("0");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
