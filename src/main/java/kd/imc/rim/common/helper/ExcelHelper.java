/*
 * Reads one spreadsheet cell as text for import code. The branch is chosen by the cell type, or,
 * for a formula, by the type of its cached result, so no formula is evaluated here.
 */
package kd.imc.rim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Excel 单元格读取
 */
public class ExcelHelper {

    /**
     * Converts any cell to its text, never null: a null, blank or error cell gives "". Numbers are
     * written plainly, without a trailing ".0" or an exponent, so codes and tax periods keep
     * their digits. Date-formatted numbers become "yyyy-MM-dd". A formula cell is read through
     * its cached result, by the same rules.
     */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType cellType = cell.getCellType();
        // A formula cell is switched to its cached result type, so the switch below reads the
        // stored value; the result is whatever the file last saved for that formula.
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultType();
        }
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue();
            // Plain numbers pass through the double's string form into BigDecimal: 1.0E10 becomes
            // "10000000000", 12.50 becomes "12.5" and 100.0 becomes "100".
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // A new format per call: SimpleDateFormat is not thread-safe.
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                // 采用BigDecimal取值，避免科学计数法
                return new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // BLANK, ERROR and any other type fall here and give "".
            default:
                return "";
        }
    }
}
