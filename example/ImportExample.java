/*
 * Runs TaxInvoiceImportUtil.parseTaxFile from the command line, with a form plug-in whose view
 * prints notices and opened forms instead of showing them. Arguments are handled in order. A
 * TAXNO=ORGID pair must therefore come before any file whose invoices carry that seller tax
 * number, because the import rejects a tax number with no registered organisation. After each
 * file, every stored sim_vatinvoice is listed, not only that file's, so the listing grows file by
 * file.
 */
import java.nio.file.Path;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.formplugin.invoicebatch.TaxInvoiceImportUtil;

/**
 * Does the host program's part. Arguments: TAXNO=ORGID pairs, each registering the enterprise of a
 * seller tax number with its organisation, then paths of .xlsx files under the attachment folder,
 * each imported through a form plug-in whose view prints what it shows.
 */
public class ImportExample {

    public static void main(String[] args) {
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        // The import reports through plugin.getView(), so the view is set before any argument is
        // handled.
        plugin.setView(new IFormView() {
            public void showErrorNotification(String message) {
                System.out.println("错误提示: " + message);
            }

            public void showSuccessNotification(String message) {
                System.out.println("成功提示: " + message);
            }

            public void showForm(FormShowParameter parameter) {
                System.out.println("打开表单 " + parameter.getFormId() + " " + parameter.getCustomParams());
            }
        });
        TaxInvoiceImportUtil importUtil = new TaxInvoiceImportUtil();
        for (String arg : args) {
            String[] pair = arg.split("=");
            // Any argument that splits into exactly two parts is a pair. "T1=11" registers T1 with
            // org 11, "T1=abc" fails in Long.valueOf, and "a=b=c" splits into three parts and is
            // taken as a file path.
            if (pair.length == 2) {
                DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                org.set("id", Long.valueOf(pair[1]));
                DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise");
                enterprise.set("taxno", pair[0]);
                enterprise.set("org", org);
                SaveServiceHelper.save(new DynamicObject[]{enterprise});
                continue;
            }
            // The whole argument is the path and its last segment is the file name, so
            // "in/j1.xlsx" is passed as "in/j1.xlsx" and "j1.xlsx".
            int count = importUtil.parseTaxFile(plugin, arg, Path.of(arg).getFileName().toString());
            System.out.println(arg + " 导入 " + count + " 张");
            for (DynamicObject invoice : QueryServiceHelper.query("sim_vatinvoice", "*", new QFilter[0])) {
                System.out.println(String.join(" ", "代码" + invoice.get("invoicecode"), "号码" + invoice.get("invoiceno"),
                        "状态" + invoice.get("invoicestatus"), "开票" + invoice.get("issuetime"), "组织" + invoice.get("orgid"),
                        "金额" + invoice.get("invoiceamount"), "税额" + invoice.get("totaltax"), "合计" + invoice.get("totalamount"),
                        "明细" + invoice.getDynamicObjectCollection("items").size() + "行"));
            }
        }
    }
}
