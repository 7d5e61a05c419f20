/*
 * Holds one cell read from an import sheet. Its row and column position and its raw text are fixed
 * at construction. The field code and name it maps to start null and are set separately.
 */
package kd.imc.rim.common.model;

/**
 * 导入临时表中的一个单元格
 */
public class CellValue {

    private int rowIndex;

    private int cellIndex;

    private String value;

    private String fieldCode;

    private String fieldName;

    /**
     * rowIndex, cellIndex and value have no setters, so a cell cannot be moved or rewritten once
     * created.
     */
    public CellValue(int rowIndex, int cellIndex, String value) {
        this.rowIndex = rowIndex;
        this.cellIndex = cellIndex;
        this.value = value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public String getValue() {
        return value;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
