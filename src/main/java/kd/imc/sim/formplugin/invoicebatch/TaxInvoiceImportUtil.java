/*
 * Imports tax invoice records from an Excel workbook into sim_vatinvoice. Header rows and detail
 * rows are read with JSON templates from two kinds of sheets. Details are attached to their header
 * by a code, number and e-invoice-number key, and derived fields such as status, type,
 * organisation and row type are filled in. Imported invoices that already exist only get their
 * status and issue time updated; the rest are created with one shared batch number. The instance
 * fields total and success pass row counts from parsing and saving to parseTaxFile, and orgMap
 * caches organisation lookups across rows, so an instance holds state between calls.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.model.RowValue;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 底账导入功能
 * **/
public class TaxInvoiceImportUtil {

    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceImportUtil.class);


    /**
     * Template files are looked up here as "TaxInvoice_" plus the sheet type plus ".json", so
     * "TaxInvoice_INVOICE.json" or "TaxInvoice_DETAIL.json".
     */
    private String TEMPLATE_DIR = "excel_templates";

    private String INVOICE_SHEET="INVOICE";

    private String DETAIL_SHEET="DETAIL";

    /**
     * The only fields copied from an imported row onto an invoice that already exists; every other
     * stored value is left as it is.
     */
    private String[] UPDATE_FIELD = new String[]{"invoicestatus","issuetime"};


    /**
     * Created lazily on first lookup; maps a seller tax number to an organisation id, with 0
     * stored when the lookup failed.
     */
    private Map<String, Long> orgMap = null;


    /**
     * Count of invoice-sheet rows seen before any summary row, valid or not; it is overwritten by
     * each run rather than reset.
     */
    private int total = 0;

    private int success = 0;


    /**
     * Opens the attachment at filepath and delegates to the workbook overload. Try-with-resources
     * closes both the stream and the workbook. A KDException, such as the no-data or
     * missing-organisation errors raised during parsing, is shown with its own message. Any other
     * failure is logged and shown with the request trace id. Both failure paths return 0.
     */
    public int parseTaxFile(AbstractFormPlugin formPlugin, String filepath, String fileName){

        FileService service = FileServiceFactory.getAttachmentFileService();

        try (InputStream inputStream = service.getInputStream(filepath);
             Workbook workbook = WorkbookFactory.create(inputStream)) {

            return parseTaxFile(formPlugin, workbook, fileName);
        } catch (KDException kdException) {
            formPlugin.getView().showErrorNotification(kdException.getMessage());
        }
        catch (Exception e) {

            LOGGER.error("文件处理失败",e);

            formPlugin.getView().showErrorNotification(String.format(ResManager.loadKDString("文件处理失败,请求id:%1$s", "TaxInvoiceImportUtil_0", "imc-sim-service", new Object[0]),
                    RequestContext.get().getTraceId()));
        }
        return 0;
    }

    /**
     * Unlike the path overload this one catches nothing, so parse and save exceptions reach the
     * caller. With a null formPlugin it only returns the saved count and shows nothing.
     */
    public int parseTaxFile(AbstractFormPlugin formPlugin, Workbook workbook, String fileName){

        Map<String, String> errMap = new HashMap<>();

        List<Map<String,Object>> excelInvoiceList = resolveExcel(workbook, errMap);

        save(excelInvoiceList);

        if(formPlugin!=null){

            // Rows that failed template checks still count in total, so any such row makes success
            // smaller. For example, 5 rows with 1 invalid gives total 5 and success 4, and the
            // error workbook built from errMap is shown.
            if(success<total){
                ExcelHelper.showErrorResult(workbook, total, success, errMap, fileName, formPlugin, "sim_original_bill_import", "sim_inv_import_result");
            }else {
                formPlugin.getView().showSuccessNotification(ResManager.loadKDString("处理成功", "TaxInvoiceImportUtil_1", "imc-sim-service", new Object[0]));
            }
        }

        return success;
    }


    /**
     * 保存解析后的底账数据
     * **/
    private void save(List<Map<String, Object>> excelInvoiceList) {

        // Loaded before the loop so each row needs only a map lookup on its code plus number key
        // to decide between update and insert.
        Map<String,DynamicObject> existsMap = queryExistsInvoice(excelInvoiceList);
        List<DynamicObject> updateList = new ArrayList<>(16);
        List<DynamicObject> addList = new ArrayList<>(16);
        String batchbelong = UUID.getBatchNumber();
        for(Map<String,Object> invoice : excelInvoiceList){

            DynamicObject obj = existsMap.get(nullToEmpty(invoice.get("invoicecode")) + nullToEmpty(invoice.get("invoiceno")));
            if(obj!=null){
                // A throwaway object, filled from the row only so setUpdateValue can read the
                // imported status and issue time in their converted form.
                DynamicObject newobj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                DynamicObjectUtil.map2DynamicObject(invoice, newobj);
                setUpdateValue(obj, newobj);
                updateList.add(obj);
            }else {
                obj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                DynamicObjectUtil.map2DynamicObject(invoice, obj);
                // New rows get the remaining red amount set, and all new rows of this call share
                // one batchbelong value.
                IssueInvoiceService.setBlueInvoiceRemainRedAmount(obj);
                obj.set("batchbelong", batchbelong);
                addList.add(obj);
            }
        }
        if(!updateList.isEmpty()){
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        if(!addList.isEmpty()){
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
        }

        // Every parsed invoice lands in one of the two lists, so this equals the number of
        // invoices handed to save.
        success = updateList.size()+addList.size();
    }

    private void setUpdateValue(DynamicObject oldobj, DynamicObject newobj) {

        for(String field : UPDATE_FIELD){
            // A null imported value never overwrites the stored one.
            if(newobj.get(field)!=null){
                oldobj.set(field, newobj.get(field));
            }
        }
    }

    /**
     * 查询系统中已存在的发票数据
     * **/

    private Map<String, DynamicObject> queryExistsInvoice(List<Map<String, Object>> list) {

        // Invoice numbers and seller tax numbers narrow the query; the code plus number key then
        // picks the exact matches.
        List<String> invoiceNoList = new ArrayList<>(list.size());
        Set<String> keySet = new HashSet<>(list.size());
        Set<String> taxSet = new HashSet<>(list.size());
        for(Map<String,Object> map : list){
            invoiceNoList.add((String)map.get("invoiceno"));
            taxSet.add((String)map.get("salertaxno"));
            keySet.add(nullToEmpty(map.get("invoicecode"))+nullToEmpty(map.get("invoiceno")));
        }
        QFilter filter1 = new QFilter("invoiceno", "in", invoiceNoList);
        QFilter filter2 = new QFilter("salertaxno", "in", taxSet);

        DynamicObjectCollection collect = QueryServiceHelper.query("sim_vatinvoice", "id,invoicecode,invoiceno", new QFilter[]{filter1,filter2});
        List<Long> idList = new ArrayList<>(collect.size());

        collect.forEach(obj->{

            // keySet starts with the imported keys, so add returns false for a stored record whose
            // key is already present, and that record's id is collected for a full load.
            if(!keySet.add(nullToEmpty(obj.getString("invoicecode"))+nullToEmpty(obj.getString("invoiceno")))){
                idList.add(obj.getLong("id"));
            }

        });
        DynamicObject[] invoices = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        Map<String,DynamicObject> map = new HashMap<>(invoices.length);
        for(DynamicObject obj : invoices){
            // Loaded records are indexed by the same code plus number key that save uses; if two
            // share a key, the later one wins.
            map.put(nullToEmpty(obj.getString("invoicecode"))+nullToEmpty(obj.getString("invoiceno")), obj);
        }

        return map;
    }

    /**
     * 解析EXCEL
     * **/
    private List<Map<String, Object>> resolveExcel(Workbook workbook, Map<String, String> errMap) {

        Iterator<Sheet> it = workbook.sheetIterator();

        Map<String, List<RowValue>> map = new HashMap<>(4);

        while (it.hasNext()) {
            Sheet sheet = it.next();

            int lastRowNum = sheet.getLastRowNum();
            // A sheet whose last row index is below 1 has at most one row, presumably a header,
            // and is skipped.
            if (lastRowNum < 1) {
                continue;
            }

            String sheetType = getSheetType(sheet.getSheetName());

            if(sheetType!=null){

                List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, "TaxInvoice_" + sheetType + ".json");
                List<RowValue> result = ExcelHelper.doParseAndWriteError(sheet, fileFieldList, 1, errMap);
                // If two sheets map to the same type, the later sheet's rows replace the earlier
                // ones.
                map.put(sheetType, result);
            }
        }

        List<RowValue> list = map.get(INVOICE_SHEET);

        // The workbook must yield at least one invoice-sheet row; otherwise the KDException below
        // is thrown. An empty or missing detail sheet is allowed.
        if (list != null && !list.isEmpty()) {

            List<Map<String, Object>> invoiceList = getRightMap(map.get(INVOICE_SHEET), INVOICE_SHEET);

            List<Map<String, Object>> detailList = getRightMap(map.get(DETAIL_SHEET), DETAIL_SHEET);

            // 设置发票明细
            Map<Object, List<Map<String, Object>>> detail = detailList.stream().collect(Collectors.groupingBy(mapObject -> nullToEmpty(mapObject.get("invoicecode")) + nullToEmpty(mapObject.get("invoiceno")) + nullToEmpty(mapObject.get("alletaxinvoiceno")),
                    HashMap::new, Collectors.toList()));
            invoiceList.forEach(mapObject -> {
                // A header whose key matches no detail group gets null items, which
                // fullDetailValue and setSpecialtype both accept.
                String invoiceKey = nullToEmpty(mapObject.get("invoicecode")) + nullToEmpty(mapObject.get("invoiceno")) + nullToEmpty(mapObject.get("alletaxinvoiceno"));
                mapObject.put("items", detail.get(invoiceKey));
            });
            // Runs after grouping, because setInvoiceNo can rewrite the code and number fields
            // that the grouping key is built from.
            fullValue(invoiceList);

            return invoiceList;
        }

        throw new KDException(ResManager.loadKDString("未解析到发票数据，请核对后再上传", "TaxInvoiceImportUtil_3", "imc-sim-service", new Object[0]));
    }

    /**
     * 填充默认或计算字段
     * **/
    private void fullValue(List<Map<String, Object>> invoiceList) {

        for(Map<String,Object> map : invoiceList){

            List<Map<String, Object>> detail = (List) map.get("items");
            // A negative total marks a red invoice; it controls how the detail row types are set.
            boolean negative = BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(map.get("totalamount")))>0;

            fullDetailValue(detail, negative);

            map.put("orderno", UUID.randomUUID());
            map.put("buyertype", "8");
            map.put("issuestatus", "0");
            if (StringUtils.isEmpty(nullToEmpty(map.get("buyertaxno")))) {
                map.put("buyerproperty", "1");
            } else {
                map.put("buyerproperty", "0");
            }
            map.put("hsbz","0");
            map.put("billno", "300_"+UUID.getBatchNumber()+"_"+"0001");
            map.put("taxedtype", TaxedTypeEnum.normal.getValue());
            setInvoiceType(map);
            // Called before the inventory mark below, so an invoice whose 20-character e-invoice
            // number was moved into invoiceno has an empty code and gets mark "0".
            setInvoiceNo(map);

            String invoiceCode = nullToEmpty(map.get("invoicecode"));
            // Example: a non-empty code with 9 detail rows gives "1"; 8 rows or fewer, or an empty
            // code, give "0".
            if(StringUtils.isNotEmpty(invoiceCode) && detail != null && detail.size()>8){
                map.put("inventorymark","1");
            }else {
                map.put("inventorymark","0");
            }

            setInvoiceStatus(map);


            // Throws when the seller tax number has no organisation. Nothing is saved before this
            // step, so one such row stops the whole import.
            setOrg(map);
            setSpecialtype(map);

            setIssueType(map);

        }
    }

    /**
     * 设置组织
     * @param map
     */
    private void setOrg(Map<String, Object> map){


        Long orgId = getOrgId(nullToEmpty(map.get("salertaxno")));
        if(orgId<=0){
            throw new KDException(String.format(ResManager.loadKDString("税号[%1$s]未配置组织，请先在企业信息中维护组织", "TaxInvoiceImportUtil_4", "imc-sim-service", new Object[0]), nullToEmpty(map.get("salertaxno"))));
        }
        map.put("orgid",orgId);
    }


    /**
     * 获取组织ID
     * @param taxNo
     * @return
     */
    private Long getOrgId(String taxNo){

        // Empty tax numbers return 0 without a lookup, and setOrg rejects that value.
        if(StringUtils.isEmpty(taxNo)){
            return 0L;
        }
        if(orgMap == null){
            orgMap = new HashMap<>(2);
        }
        // A failed lookup stores 0, which is not null, so the same tax number is not queried again
        // during this instance's lifetime.
        if(orgMap.get(taxNo)==null){
            try {
                DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
                orgMap.put(taxNo, orgDynamicObject.getLong("id"));
            }catch (Exception e){
                orgMap.put(taxNo,0L);
            }

        }
        return orgMap.get(taxNo);
    }

    /**
     * 设置发票状态
     */
    private void setInvoiceStatus(Map<String, Object> map){
        String status = nullToEmpty(map.get("invoicestatus"));
        // The "废" check runs first, so text containing both "废" and "红" maps to "6". Text
        // containing neither, including empty text, maps to "0".
        if(status.indexOf("废")>=0){
            status="6";
        }else if(status.indexOf("红")>=0){
            status="3";
        }else{
            status="0";
        }

        map.put("invoicestatus", status);

    }

    /**
     * 设置发票类型
     * @param map
     */
    private void setInvoiceType(Map<String, Object> map){

        String type = nullToEmpty(map.get("invoicetype"));
        // "数电" is tested before "电" because it contains "电" and would otherwise land in the second
        // branch. Text matching none of the branches is stored unchanged.
        if(type.indexOf("数电")>=0){
            if(type.indexOf("专用")>=0){
                type = InvoiceType.ALL_E_SPECIAL.getTypeCode();
            }else {
                type = InvoiceType.ALL_E_NORMAL.getTypeCode();
            }
        }else if(type.indexOf("电")>=0){
            if(type.indexOf("专用")>=0){
                type = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            }else {
                type = InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
            }
        }else if(type.indexOf("纸")>=0){
            if(type.indexOf("专用")>=0){
                type = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            }else {
                type = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
            }
        }
        map.put("invoicetype",type);
    }

    /**
     * 设置电子发票号码
     * **/
    private void setInvoiceNo(Map<String,Object> invoice){

        String eInvoiceNo = nullToEmpty(invoice.get("alletaxinvoiceno"));
        String invoiceNo = nullToEmpty(invoice.get("invoiceno"));
        // A 20-character e-invoice number with no ordinary number becomes the invoice number, and
        // both the code and the e-invoice field are cleared.
        if(eInvoiceNo!=null && eInvoiceNo.length()==20 && StringUtils.isEmpty(invoiceNo)){
            invoice.put("invoiceno", eInvoiceNo);
            invoice.put("invoicecode", "");
            invoice.put("alletaxinvoiceno", "");
        }
    }

    /**
     * 填充明细行信息并设置折扣行
     * @param detailList
     */
    private void fullDetailValue(List<Map<String, Object>> detailList, boolean negative) {

        if (detailList != null) {

            List<Integer> deducIndex = new ArrayList<>(8);

            for (int i = 0; i < detailList.size(); i++) {

                Map<String, Object> map = detailList.get(i);

                // The converted rate is written back into the row and also used below for the
                // tax-inclusive unit price.
                String taxRate = TaxRateUtil.percent2Point((String)map.get("taxrate"));
                map.put("taxrate", taxRate);

                boolean detailnegative = BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(map.get("amount")))>0;

                map.put("rowtype", "0");

                // On a non-negative invoice, a negative line is marked "1" and the line before it
                // (if there is one) is queued to become "2". On a red invoice every line keeps "0".
                if (!negative && detailnegative) {

                    map.put("rowtype", "1");
                    if (i > 0) {
                        deducIndex.add(i - 1);
                    }
                }
                map.put("taxpremark", "0");

                // Example: amount 100 and tax 13 give a tax-inclusive amount of 113.
                map.put("taxamount", BigDecimalUtil.transDecimal(map.get("amount")).add(BigDecimalUtil.transDecimal(map.get("tax"))));
                // 由不含税单价计算含税单价
                try{
                    BigDecimal num = BigDecimalUtil.transDecimal(map.get("num"));
                    BigDecimal taxamount = BigDecimalUtil.transDecimal(map.get("taxamount"));
                    BigDecimal unitPrice = BigDecimalUtil.transDecimal(map.get("unitprice"));
                    BigDecimal taxUnit = UnitPriceHelper.getTaxUnitPriceByBHS(BigDecimalUtil.transDecimal(taxRate), num, taxamount, unitPrice);
                    map.put("taxunitprice",taxUnit);
                }catch (Exception e){
                }

                // Sequence numbers are 0-based row positions.
                map.put("seq", i);
            }

            for (Integer index : deducIndex) {

                Map<String, Object> map = detailList.get(index);
                map.put("rowtype", "2");
            }
        }

    }

    /**
     * Returns "" for null, otherwise the trimmed toString, so keys built from mixed types and
     * padded cells compare equal.
     */
    private String nullToEmpty(Object obj) {

        if(obj==null){
            return "";
        }

        return obj.toString().trim();
    }

    /**
     * List<RowValue>转换Map
     * **/
    private List<Map<String, Object>> getRightMap(List<RowValue> list, String type) {

        List<Map<String, Object>> returnlist = new ArrayList<>(8);
        int count = 0;
        if(list!=null){
            for (RowValue val : list) {

                // Only valid rows are converted, but count still includes invalid rows so that
                // total reflects every data row.
                if(val.isRight()){
                    Map<String, Object> valMap = new HashMap<>(8);
                    val.getCellList().forEach(cell -> {
                        valMap.put(cell.getFieldCode(), cell.getFieldValue());
                    });

                    String seq = nullToEmpty(valMap.get("cellSeq"));
                    // A valid row whose cellSeq contains "合计" ends parsing; that row and all rows
                    // after it are skipped and not counted. Example: 3 valid rows and 1 invalid
                    // row before it give count 4 and 3 maps.
                    if(seq.indexOf("合计")>=0){
                        break;
                    }

                    returnlist.add(valMap);
                }

                count++;
            }
        }

        if(INVOICE_SHEET.equals(type)){
            total = count;
        }

        return returnlist;
    }

    private void setIssueType(Map<String, Object> invoice) {
        // A negative total gives a red issue type; zero or positive gives blue.
        if(BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("totalamount")))>0){
            invoice.put("issuetype", IssueType.RED_INVOICE.getTypeCode());
        }else {
            invoice.put("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }
    }

    private void setSpecialtype(Map<String, Object> invoice) {
        List<Map<String, Object>> item = (List) invoice.get("items");
        if(item==null || item.isEmpty()){
            invoice.put("specialtype", "00");
            return;
        }
        // Only the first detail row's text decides the type for the whole invoice; no items, or
        // unmatched text, gives "00".
        String specialTypeName = nullToEmpty(item.get(0).get("specialtype"));

        String specialType = null;
        if(specialTypeName.indexOf("建筑服务")>=0){
            specialType = "E03";
        }else if(specialTypeName.indexOf("货物")>=0){
            specialType = "E04";
        }else if(specialTypeName.indexOf("旅客")>=0){
            specialType = "E09";
        }else {
            specialType = "00";
        }
        if(specialType != null){
            invoice.put("specialtype", specialType);
        }
    }

    private String getSheetType(String sheetName) {

        // Uses > 0, so the keyword must appear after the first character. For example, "发票汇总" is a
        // detail sheet, while a name starting with "汇总" matches neither type and is ignored.
        if(sheetName.indexOf("汇总")>0){
            return DETAIL_SHEET;
        }
        if(sheetName.indexOf("基础")>0){
            return INVOICE_SHEET;
        }
        return null;
    }
}
