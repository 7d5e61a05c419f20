/*
 * Groups the cells of one import row with its sheet name and row position, plus a flag that
 * records whether the row is still free of bad cells.
 */
package kd.imc.rim.common.model;

import java.util.List;

/**
 * 导入临时表中的一行
 */
public class RowValue {

    private int rowIndex;

    private String sheetName;

    /**
     * True until a bad cell is found in the row.
     */
    private boolean right = true;

    /**
     * Null until setCellList is called; the list is stored by reference, not copied.
     */
    private List<CellValue> cellList;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }

    public List<CellValue> getCellList() {
        return cellList;
    }

    public void setCellList(List<CellValue> cellList) {
        this.cellList = cellList;
    }
}
