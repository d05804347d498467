/*
 * Gives blue and red invoices their issuetype codes; only blue invoices get a remaining red
 * amount.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票类型：蓝票或红票
 */
public enum IssueType {

    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
