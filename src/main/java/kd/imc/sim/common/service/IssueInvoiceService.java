package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.BigDecimalUtil;

public class IssueInvoiceService {

    /**
     * 设置蓝票可红冲金额: a blue invoice can still be reversed by its whole amount and tax.
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            invoice.set("remainredamount", BigDecimalUtil.transDecimal(invoice.get("invoiceamount")));
            invoice.set("remainredtax", BigDecimalUtil.transDecimal(invoice.get("totaltax")));
        }
    }
}
