package kd.imc.bdm.common.model;

import java.util.List;

/**
 * One parsed Excel row: whether it passed the template checks, and its converted cells.
 */
public record RowValue(boolean right, List<CellValue> cellList) {

    public boolean isRight() {
        return right;
    }

    public List<CellValue> getCellList() {
        return cellList;
    }

    public record CellValue(String fieldCode, Object fieldValue) {

        public String getFieldCode() {
            return fieldCode;
        }

        public Object getFieldValue() {
            return fieldValue;
        }
    }
}
