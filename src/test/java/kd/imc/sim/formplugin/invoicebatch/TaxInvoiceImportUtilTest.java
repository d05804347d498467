/*
 * Checks TaxInvoiceImportUtil.parseTaxFile end to end. Each importing test registers a seller tax
 * number with an organisation and builds an invoice sheet and a detail sheet through invoice,
 * detail and workbook. It imports them from a file in the temporary attachment folder or directly
 * as a Workbook, then reads the saved sim_vatinvoice records back by tax number and invoice
 * number. The plug-in's view records notices and opened forms in lists for the assertions. Each
 * test uses its own tax numbers, so lookups filtered by them see only that test's invoices.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxInvoiceImportUtilTest {

    /**
     * Static, so one folder serves the whole class and exists before attachmentFolder runs; files
     * written by file and the error workbook uploaded by the import are both resolved against it.
     */
    @TempDir
    static Path attachments;

    /**
     * JUnit makes a new instance for each test by default, so notices and forms start empty and
     * index 0 is that test's first entry.
     */
    final List<String> notices = new ArrayList<>();

    final List<FormShowParameter> forms = new ArrayList<>();

    final AbstractFormPlugin plugin = new AbstractFormPlugin() {
    };

    {
        plugin.setView(new IFormView() {
            public void showErrorNotification(String message) {
                notices.add("error:" + message);
            }

            public void showSuccessNotification(String message) {
                notices.add("success:" + message);
            }

            public void showForm(FormShowParameter parameter) {
                forms.add(parameter);
            }
        });
    }

    @BeforeAll
    static void attachmentFolder() {
        // Points the attachment file service at the temporary folder before any test reads or
        // uploads a file.
        System.setProperty("fileservice.root", attachments.toString());
    }

    /**
     * Saves a bdm_enterprise record with this taxno and an org of this id, which the import needs
     * to resolve the seller; registering T1 with 11L is why the first test expects orgid 11.
     */
    static void register(String taxNo, long orgId) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", orgId);
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise");
        enterprise.set("taxno", taxNo);
        enterprise.set("org", org);
        SaveServiceHelper.save(new DynamicObject[]{enterprise});
    }

    /**
     * First record matching both seller tax number and invoice number; get(0) throws
     * IndexOutOfBoundsException when none was saved.
     */
    static DynamicObject stored(String taxNo, String invoiceNo) {
        return QueryServiceHelper.query("sim_vatinvoice", "*", new QFilter[]{new QFilter("salertaxno", "=", taxNo), new QFilter("invoiceno", "=", invoiceNo)}).get(0);
    }

    static int count(String taxNo) {
        return QueryServiceHelper.query("sim_vatinvoice", "id", new QFilter[]{new QFilter("salertaxno", "=", taxNo)}).size();
    }

    /**
     * One invoice-sheet row in the header order used by workbook: index 0 is 序号 (1), index 7 is
     * the buyer name 乙公司, and the tax column is always 0.
     */
    static Object[] invoice(String code, String no, String eNo, String taxNo, String date, Object amount, Object total, String type, String status) {
        return new Object[]{1, code, no, eNo, taxNo, "甲公司", "", "乙公司", date, amount, 0, total, type, status};
    }

    /**
     * One detail-sheet row; the tax rate is always "13%", which the import stores as "0.13".
     */
    static Object[] detail(String code, String no, String eNo, String specialType, Object num, Object price, Object amount, Object tax) {
        return new Object[]{1, code, no, eNo, specialType, "钢材", "吨", num, price, amount, "13%", tax};
    }

    static Workbook workbook(List<Object[]> invoices, List<Object[]> details) {
        Workbook workbook = new XSSFWorkbook();
        fill(workbook.createSheet("发票基础信息"), new Object[]{"序号", "发票代码", "发票号码", "数电票号码", "销方识别号", "销方名称", "购方识别号",
                "购方名称", "开票日期", "金额", "税额", "价税合计", "发票票种", "发票状态"}, invoices);
        fill(workbook.createSheet("信息汇总表"), new Object[]{"序号", "发票代码", "发票号码", "数电票号码", "特定业务类型", "货物或应税劳务名称",
                "单位", "数量", "单价", "金额", "税率", "税额"}, details);
        return workbook;
    }

    static void fill(Sheet sheet, Object[] header, List<Object[]> rows) {
        // The type witness keeps header as one row, since List.of(header) alone would spread the
        // array into its separate cells.
        List<Object[]> all = new ArrayList<>(List.<Object[]>of(header));
        all.addAll(rows);
        for (int r = 0; r < all.size(); r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < all.get(r).length; c++) {
                Object value = all.get(r)[c];
                // Numbers become numeric cells, other values become text cells and null leaves no
                // cell, so the row {null, ""} holds one empty text cell and is read as blank.
                if (value instanceof Number) {
                    row.createCell(c).setCellValue(((Number) value).doubleValue());
                } else if (value != null) {
                    row.createCell(c).setCellValue(value.toString());
                }
            }
        }
    }

    /**
     * Returns the bare name, which parseTaxFile then takes as a path inside the attachment folder.
     */
    static String file(String name, Workbook workbook) throws IOException {
        try (OutputStream out = Files.newOutputStream(attachments.resolve(name))) {
            workbook.write(out);
        }
        return name;
    }

    /**
     * A paper invoice C1/N1 with two detail rows and an invoice known only by its 20-digit 数电票号码
     * are imported together, giving a count of 2 and a single success notice.
     */
    @Test
    void importsNewInvoicesWithDetailsAndDerivedFields() throws IOException {
        register("T1", 11L);
        String eNo = "24322000000012345678";
        String name = file("j1.xlsx", workbook(
                List.of(invoice("C1", "N1", "", "T1", "2024-03-01", 90, 101.7, "增值税专用发票(纸质)", "正常"),
                        invoice("", "", eNo, "T1", "2024-03-02", 100, 113, "数电票(专用发票)", "正常")),
                List.of(detail("C1", "N1", "", "建筑服务", 2, 50, 100, 13), detail("C1", "N1", "", "", null, null, -10, -1.3),
                        detail("", "", eNo, "", 1, 100, 100, 13))));

        assertEquals(2, new TaxInvoiceImportUtil().parseTaxFile(plugin, name, name));

        assertEquals(List.of("success:处理成功"), notices);
        DynamicObject paper = stored("T1", "N1");
        assertEquals("01", paper.get("invoicetype"));
        assertEquals("0", paper.get("invoicestatus"));
        assertEquals(11L, paper.get("orgid"));
        assertEquals("E03", paper.get("specialtype"));
        assertEquals("0", paper.get("issuetype"));
        assertEquals("0", paper.get("inventorymark"));
        assertTrue(paper.getString("billno").startsWith("300_"));
        // Issuetype 0 is blue, so the remaining red amount is the invoice amount, 90, which equals
        // the detail amounts 100 + (-10).
        assertEquals(0, new BigDecimal("90").compareTo((BigDecimal) paper.get("remainredamount")));
        DynamicObjectCollection items = paper.getDynamicObjectCollection("items");
        assertEquals(List.of("2", "1"), List.of(items.get(0).get("rowtype"), items.get(1).get("rowtype")));
        assertEquals("0.13", items.get(0).get("taxrate"));
        // The tax-inclusive amount is 100 + 13 = 113, and the unit price is 50 × (1 + 0.13) = 56.5
        // through UnitPriceHelper.getTaxUnitPriceByBHS.
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) items.get(0).get("taxamount")));
        assertEquals(0, new BigDecimal("56.5").compareTo((BigDecimal) items.get(0).get("taxunitprice")));
        // The 数电票号码 is stored as the invoice number, leaving code and alletaxinvoiceno empty; type
        // 81 comes from 数电票(专用发票), and only its own detail row is attached.
        DynamicObject allE = stored("T1", eNo);
        assertEquals(List.of("", "", "81", 1), List.of(allE.get("invoicecode"), allE.get("alletaxinvoiceno"), allE.get("invoicetype"),
                allE.getDynamicObjectCollection("items").size()));
        assertEquals(paper.get("batchbelong"), allE.get("batchbelong"));
    }

    /**
     * Imports the same code and number twice through the Workbook overload; the second import
     * returns 1 but still leaves one record.
     */
    @Test
    void reimportUpdatesOnlyStatusAndIssueTime() {
        register("T2", 12L);
        TaxInvoiceImportUtil importUtil = new TaxInvoiceImportUtil();
        importUtil.parseTaxFile(plugin, workbook(List.<Object[]>of(invoice("C2", "N2", "", "T2", "2024-03-01", 10, 11, "纸质普通发票", "正常")), List.of()), "a.xlsx");
        Object[] again = invoice("C2", "N2", "", "T2", "2024-05-01", 10, 11, "纸质普通发票", "已作废");
        again[7] = "改名公司";

        assertEquals(1, importUtil.parseTaxFile(plugin, workbook(List.<Object[]>of(again), List.of()), "a.xlsx"));

        assertEquals(1, count("T2"));
        DynamicObject invoice = stored("T2", "N2");
        // Status 已作废 becomes 6 and the issue date moves to 2024-05-01, while the buyer name
        // changed at index 7 keeps its first value.
        assertEquals(List.of("6", "2024-05-01", "乙公司"), List.of(invoice.get("invoicestatus"), invoice.get("issuetime").toString(), invoice.get("buyername")));
    }

    /**
     * Invoice rows in order: good N30, a blank row that is skipped, N31 with amount abc, N32 with
     * date 2024-13-45, a 合计 row that ends reading, and a row after it that is never read. That
     * gives 3 read, 1 saved and 2 failed.
     */
    @Test
    void badRowsGoToTheErrorWorkbookAndGoodRowsAreSaved() throws IOException {
        register("T3", 13L);
        Object[] badAmount = invoice("C3", "N31", "", "T3", "2024-03-01", "abc", 11, "", "");
        Object[] afterTotal = invoice("C3", "N33", "", "T3", "bad", 10, 11, "", "");
        afterTotal[0] = "x";
        Object[] total = {"合计"};
        String name = file("j3.xlsx", workbook(List.of(invoice("C3", "N30", "", "T3", "2024-03-01", 10, 11, "", ""), new Object[]{null, ""}, badAmount,
                invoice("C3", "N32", "", "T3", "2024-13-45", 10, 11, "", ""), total, afterTotal), List.of()));

        assertEquals(1, new TaxInvoiceImportUtil().parseTaxFile(plugin, name, name));

        assertEquals(1, count("T3"));
        FormShowParameter form = forms.get(0);
        assertEquals("sim_inv_import_result", form.getFormId());
        Map<String, Object> params = form.getCustomParams();
        assertEquals(List.of(3, 1, 2), List.of(params.get("total"), params.get("success"), params.get("fail")));
        try (InputStream in = Files.newInputStream(attachments.resolve((String) params.get("filepath")));
             Workbook errors = WorkbookFactory.create(in)) {
            Sheet sheet = errors.getSheet("发票基础信息");
            // Messages go in column 14, just after the 14 header cells, on zero-based rows 3 and
            // 4, where N31 and N32 sit because the blank row keeps its place.
            assertEquals("金额格式错误", sheet.getRow(3).getCell(14).getStringCellValue());
            assertEquals("开票日期格式错误", sheet.getRow(4).getCell(14).getStringCellValue());
        }
    }

    /**
     * Four files fail in turn, each returning 0 and adding one error notice: an empty workbook, an
     * unregistered tax number, a missing file and a text file that is not a workbook.
     */
    @Test
    void failuresAreNoticedAndReturnZero() throws IOException {
        Files.writeString(attachments.resolve("text.xlsx"), "not a workbook");
        String empty = file("empty.xlsx", workbook(List.of(), List.of()));
        String unknown = file("unknown.xlsx", workbook(List.<Object[]>of(invoice("C4", "N4", "", "T4X", "2024-03-01", 10, 11, "", "")), List.of()));
        TaxInvoiceImportUtil importUtil = new TaxInvoiceImportUtil();

        for (String name : List.of(empty, unknown, "missing.xlsx", "text.xlsx")) {
            assertEquals(0, importUtil.parseTaxFile(plugin, name, name));
        }

        assertEquals("error:未解析到发票数据，请核对后再上传", notices.get(0));
        assertEquals("error:税号[T4X]未配置组织，请先在企业信息中维护组织", notices.get(1));
        // The unregistered tax number stops the import before anything is saved.
        assertEquals(0, count("T4X"));
        // The prefix is 18 characters, so a length over 20 shows that at least three characters of
        // trace id follow it.
        assertTrue(notices.get(2).startsWith("error:文件处理失败,请求id:") && notices.get(2).length() > 20);
        assertTrue(notices.get(3).startsWith("error:文件处理失败,请求id:"));
    }

    /**
     * With a null plug-in the count is still returned, and an unknown tax number (T5X) surfaces as
     * a KDException rather than a notice.
     */
    @Test
    void workbookOverloadWithoutFormReturnsCountAndThrows() {
        register("T5", 15L);
        TaxInvoiceImportUtil importUtil = new TaxInvoiceImportUtil();

        assertEquals(1, importUtil.parseTaxFile(null, workbook(List.<Object[]>of(invoice("C5", "N5", "", "T5", "2024-03-01", 10, 11, "", "")), List.of()), "a.xlsx"));
        assertThrows(KDException.class, () -> importUtil.parseTaxFile(null,
                workbook(List.<Object[]>of(invoice("C5", "N5", "", "T5X", "2024-03-01", 10, 11, "", "")), List.of()), "a.xlsx"));
    }

    /**
     * One import of five invoices through the null-plug-in overload covers the type, status,
     * inventory-mark, special-type and red-invoice rules asserted below.
     */
    @Test
    void typeStatusMarkAndRedInvoiceRules() {
        register("T6", 16L);
        List<Object[]> details = new ArrayList<>();
        // Nine detail rows on N61, against one or two on the other invoices, give it inventorymark
        // 1.
        for (int i = 0; i < 9; i++) {
            details.add(detail("C6", "N61", "", "货物运输", 1, 10, 10, 1.3));
        }
        details.add(detail("C6", "N62", "", "旅客运输", 1, -100, -100, -13));
        details.add(detail("C6", "N63", "", "", null, null, -10, -1.3));
        new TaxInvoiceImportUtil().parseTaxFile(null, workbook(List.of(
                invoice("C6", "N61", "", "T6", "2024-03-01", 90, 101.7, "增值税电子专用发票", "已作废红冲"),
                invoice("C6", "N62", "", "T6", "2024-03-01", -100, -113, "电子普通发票", "已红冲"),
                invoice("C6", "N63", "", "T6", "2024-03-01", 10, 11, "纸质普通发票", "正常"),
                invoice("C6", "N64", "", "T6", "2024-03-01", 10, 11, "数电票(普通发票)", ""),
                invoice("C6", "N65", "", "T6", "2024-03-01", 10, 11, "机动车发票", "")), details), "a.xlsx");

        DynamicObject special = stored("T6", "N61");
        assertEquals(List.of("08", "6", "1", "E04"), List.of(special.get("invoicetype"), special.get("invoicestatus"), special.get("inventorymark"), special.get("specialtype")));
        DynamicObject red = stored("T6", "N62");
        // N62 has negative amounts and status 已红冲. It gets type 10, status 3, issuetype 1, special
        // type E09 from 旅客运输, and rowtype 0 on its detail row.
        assertEquals(List.of("10", "3", "1", "E09", "0"), List.of(red.get("invoicetype"), red.get("invoicestatus"), red.get("issuetype"), red.get("specialtype"),
                red.getDynamicObjectCollection("items").get(0).get("rowtype")));
        // Not blue, so IssueInvoiceService leaves the remaining red amount unset.
        assertNull(red.get("remainredamount"));
        DynamicObject plain = stored("T6", "N63");
        assertEquals(List.of("04", "0", "00", "1"), List.of(plain.get("invoicetype"), plain.get("inventorymark"), plain.get("specialtype"),
                plain.getDynamicObjectCollection("items").get(0).get("rowtype")));
        assertEquals("82", stored("T6", "N64").get("invoicetype"));
        // A kind with no InvoiceType mapping is stored as its own text.
        assertEquals("机动车发票", stored("T6", "N65").get("invoicetype"));
    }

    /**
     * "0.09" has no % and is returned unchanged. Unit prices: 50 × 1.13 = 56.5; with unit price 0,
     * 113 / 3 = 37.66666667 at scale 8, HALF_UP; with quantity 0 and price 0 the division is by
     * zero.
     */
    @Test
    void taxRateAndUnitPriceRules() {
        assertEquals(List.of("0.13", "0.09", "0"), List.of(TaxRateUtil.percent2Point("13%"), TaxRateUtil.percent2Point("0.09"), TaxRateUtil.percent2Point("0%")));
        BigDecimal rate = new BigDecimal("0.13");
        assertEquals(0, new BigDecimal("56.5").compareTo(UnitPriceHelper.getTaxUnitPriceByBHS(rate, new BigDecimal(2), new BigDecimal(113), new BigDecimal(50))));
        assertEquals(0, new BigDecimal("37.66666667").compareTo(UnitPriceHelper.getTaxUnitPriceByBHS(rate, new BigDecimal(3), new BigDecimal(113), BigDecimal.ZERO)));
        assertThrows(ArithmeticException.class, () -> UnitPriceHelper.getTaxUnitPriceByBHS(rate, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
    }
}
