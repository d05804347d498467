package kd.imc.bdm.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.model.RowValue;
import kd.imc.bdm.common.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel导入：模板、行校验与错误结果
 */
public class ExcelHelper {

    private static final DataFormatter FORMATTER = new DataFormatter();

    /**
     * Reads the column template folder/fileName, a JSON list of FileField, from the classpath.
     */
    public static List<FileField> readTemplate(String folder, String fileName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(folder + "/" + fileName)) {
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the rows from startRow on, with their headers in the row above it. Blank rows are
     * skipped and a row whose 序号 contains "合计" ends the sheet. A row with a cell that its type
     * can't read is returned as not right; its message is written after the last header column
     * and put in errMap under the sheet name and row number.
     */
    public static List<RowValue> doParseAndWriteError(Sheet sheet, List<FileField> fileFields, int startRow, Map<String, String> errMap) {
        Row header = sheet.getRow(startRow - 1);
        int errorColumn = header.getLastCellNum();
        Map<String, Integer> columns = new HashMap<>();
        header.forEach(cell -> columns.put(FORMATTER.formatCellValue(cell).trim(), cell.getColumnIndex()));
        Integer seqColumn = columns.get("序号");
        List<RowValue> rows = new ArrayList<>();
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || isBlank(row)) {
                continue;
            }
            if (seqColumn != null && FORMATTER.formatCellValue(row.getCell(seqColumn)).contains("合计")) {
                break;
            }
            List<RowValue.CellValue> cells = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (FileField field : fileFields) {
                Integer column = columns.get(field.fieldName);
                try {
                    cells.add(new RowValue.CellValue(field.fieldCode, column == null ? null : toValue(row.getCell(column), field.type)));
                } catch (RuntimeException e) {
                    errors.add(field.fieldName + "格式错误");
                }
            }
            if (!errors.isEmpty()) {
                String message = String.join("；", errors);
                header.createCell(errorColumn).setCellValue("错误信息");
                row.createCell(errorColumn).setCellValue(message);
                errMap.put(sheet.getSheetName() + "第" + (r + 1) + "行", message);
            }
            rows.add(new RowValue(errors.isEmpty(), cells));
        }
        return rows;
    }

    private static boolean isBlank(Row row) {
        for (Cell cell : row) {
            if (!FORMATTER.formatCellValue(cell).isBlank()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A blank cell gives null; a date is an Excel date or text such as 2024-01-31.
     */
    private static Object toValue(Cell cell, String type) {
        String text = FORMATTER.formatCellValue(cell).trim();
        if (text.isEmpty()) {
            return null;
        }
        boolean numeric = cell.getCellType() == CellType.NUMERIC;
        if ("number".equals(type)) {
            return numeric ? BigDecimal.valueOf(cell.getNumericCellValue()) : new BigDecimal(text);
        }
        if ("date".equals(type)) {
            return numeric ? cell.getDateCellValue() : Date.valueOf(LocalDate.parse(text));
        }
        return text;
    }

    /**
     * Stores the workbook, with the messages written in by doParseAndWriteError, through the
     * attachment file service and opens resultFormId with the counts, the messages and the error
     * file's path and name.
     */
    public static void showErrorResult(Workbook workbook, int total, int success, Map<String, String> errMap, String fileName,
                                       AbstractFormPlugin formPlugin, String billFormId, String resultFormId) {
        String path;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            path = FileServiceFactory.getAttachmentFileService().upload(billFormId + "/" + UUID.getBatchNumber() + "_" + fileName, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(resultFormId);
        parameter.setCustomParam("total", total);
        parameter.setCustomParam("success", success);
        parameter.setCustomParam("fail", total - success);
        parameter.setCustomParam("errors", errMap);
        parameter.setCustomParam("filepath", path);
        parameter.setCustomParam("filename", fileName);
        formPlugin.getView().showForm(parameter);
    }
}
