/*
 * Gives each invoice kind the two-digit code stored in an invoice's invoicetype field, such as 01
 * for a paper special invoice.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票种类及其代码
 */
public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("01"),
    PAPER_NOMAL_INVOICE("04"),
    ELECTRICAL_SPECIAL_INVOICE("08"),
    ELECTRICAL_NORMAL_INVOICE("10"),
    ALL_E_SPECIAL("81"),
    ALL_E_NORMAL("82");

    private final String typeCode;

    InvoiceType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
