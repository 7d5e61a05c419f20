/*
 * Tests TaxInvoiceParseHelper on tax-bureau workbooks. parseTaxFile stages the rows of an uploaded
 * file in rim_import_temp under a batch number. queryTempData reads them back grouped as INVOICE
 * and DETAIL rows with one key per invoice, and deleteTempData removes them. parseTaxFileDeduct
 * reads a deduction file from a local File, fills default values and marks rows that fail its
 * checks. The workbooks are built in memory with POI through sheet() and workbook().
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.model.CellValue;
import kd.imc.rim.common.model.RowValue;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Tax-bureau Excel files staged row by row in rim_import_temp and read back per invoice with
 * their detail lines; the deduction files with their default values and row checks.
 */
class TaxInvoiceParseHelperTest {

    @BeforeEach
    void setUp() {
        StubDb.reset();
    }

    @Test
    void invoicesAndTheirLinesAreStagedAndReadBack() throws Exception {
        // The first sheet has a title row above its header. The third sheet holds no invoice data.
        String path = FileConvertUtils.upload(workbook(
                sheet("发票基础信息", new String[] {"税局发票导出"},
                        new String[] {"发票代码", "发票号码", "数电票号码", "销方识别号", "销方名称", "开票日期", "价税合计"},
                        new String[] {"3300231130", "11110001", "", "91330100S01", "甲公司", "2024-05-06", "113"},
                        new String[] {"", "", "24330000000000000009", "91330100S02", "乙公司", "2024-05-07", "53"}),
                sheet("信息汇总表", new String[] {"发票代码", "发票号码", "数电票号码", "货物或应税劳务名称", "金额", "税率", "税额"},
                        new String[] {"", "", "24330000000000000009", "*餐饮*餐费", "50", "6%", "3"},
                        new String[] {"3300231130", "11110001", "", "*服务*咨询", "60", "13%", "7.8"},
                        new String[] {"3300231130", "11110001", "", "*服务*设计", "40", "13%", "5.2"}),
                sheet("说明", new String[] {"发票代码"}, new String[] {"x"})), "xlsx");
        JSONObject fileParam = new JSONObject();
        fileParam.put("itemKey", "import_full");
        TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
        helper.parseTaxFile("TAX202405001", path, fileParam);
        // a second import of the batch replaces its rows
        helper.parseTaxFile("TAX202405001", path, fileParam);
        // 5 rows = 2 invoices + 3 detail lines, so the title row and the third sheet add nothing,
        // and the repeated import did not raise the count to 10.
        assertEquals(5, QueryServiceHelper.query("rim_import_temp", "id", new QFilter[] {new QFilter("batchno", "=", "TAX202405001")}).size());

        Map<String, List<RowValue>> data = new HashMap<>();
        Map<String, String> errors = new HashMap<>();
        // Keys join invoice code and number with "_". The invoice that has only a 数电票号码 has a
        // blank code, so its key starts with "_".
        List<String> rowKeys = helper.queryTempData(data, errors, "TAX202405001");
        assertEquals(2, rowKeys.size());
        assertTrue(rowKeys.contains("3300231130_11110001"));
        assertTrue(rowKeys.contains("_24330000000000000009"));
        assertEquals("甲公司", value(find(data.get("INVOICE"), "invoiceNo", "11110001"), "salerName"));
        List<RowValue> lines = data.get("DETAIL");
        // All three lines of the 信息汇总表 sheet are returned. The digital invoice's line comes first
        // in the sheet but last here, so lines follow invoice order.
        assertEquals(3, lines.size());
        // the lines of each invoice together, in sheet order
        assertEquals("*服务*咨询", value(lines.get(0), "goodsName"));
        assertEquals("*服务*设计", value(lines.get(1), "goodsName"));
        assertEquals("40", value(lines.get(1), "detailAmount"));
        // Row 4 of the sheet, with the header as row 1: header 1, 餐饮 2, 咨询 3, 设计 4, so row indexes
        // are 1-based and include the header.
        assertEquals(4, lines.get(1).getRowIndex());
        assertEquals("24330000000000000009", value(lines.get(2), "etaxInvoiceNo"));
        assertTrue(errors.isEmpty());

        // Deleting with the keys returned by the query clears the whole batch.
        helper.deleteTempData("TAX202405001", rowKeys);
        assertFalse(QueryServiceHelper.exists("rim_import_temp", new QFilter[] {new QFilter("batchno", "=", "TAX202405001")}));
    }

    @Test
    void notDeductedRowsNeedAReason() throws Exception {
        // A local temp file, because parseTaxFileDeduct takes a File, not an upload path. It is
        // expected to delete the file when done.
        File file = File.createTempFile("deduct", ".xlsx");
        Files.write(file.toPath(), workbook(sheet("发票",
                new String[] {"是否勾选*", "发票代码", "发票号码", "开票日期", "金额*", "不抵扣原因*"},
                new String[] {"是", "3300231130", "11110001", "2024-05-06", "100", "免税项目"},
                new String[] {"是", "3300231130", "11110002", "2024-05-06", "80", ""})));
        JSONObject fileParam = new JSONObject();
        fileParam.put("excelType", "import_not_deduct_excel");
        fileParam.put("taxPeriod", "202405");
        TaxInvoiceParseHelper helper = new TaxInvoiceParseHelper();
        helper.parseTaxFileDeduct("TAX202405002", file, fileParam);
        assertFalse(file.exists());

        Map<String, List<RowValue>> data = new HashMap<>();
        Map<String, String> errors = new HashMap<>();
        // Both rows are returned, the bad one included, flagged through isRight.
        assertEquals(2, helper.queryTempDataDecord(data, errors, "TAX202405002", "import_not_deduct_excel").size());
        List<RowValue> rows = data.get("deduct");
        RowValue good = find(rows, "invoiceNo", "11110001");
        assertTrue(good.isRight());
        // deductionPurpose "2" is filled in although the file has no such column, and taxPeriod
        // comes from fileParam.
        assertEquals("2", value(good, "deductionPurpose"));
        assertEquals("202405", value(good, "taxPeriod"));
        assertEquals("100", value(good, "invoiceAmount"));
        assertFalse(find(rows, "invoiceNo", "11110002").isRight());
        assertEquals(1, errors.size());
        // The empty reason is reported by position: sheet 发票, row 3 (header 1, first data row 2),
        // column 6, the 不抵扣原因* column.
        assertTrue(errors.containsKey("工作表 发票第3行6列"));
    }

    /**
     * Throws AssertionError instead of returning null, so a missing row fails the test with the
     * field and value it looked for.
     */
    private static RowValue find(List<RowValue> rows, String code, String value) {
        for (RowValue row : rows) {
            if (value.equals(value(row, code))) {
                return row;
            }
        }
        throw new AssertionError("no row with " + code + " " + value);
    }

    /**
     * Returns null when the row has no cell with that field code. find then treats the row as not
     * matching.
     */
    private static String value(RowValue row, String code) {
        for (CellValue cell : row.getCellList()) {
            if (code.equals(cell.getFieldCode())) {
                return cell.getValue();
            }
        }
        return null;
    }

    /**
     * The first array holds only the sheet name. workbook() reads it from there and writes the
     * remaining arrays as rows.
     */
    private static String[][] sheet(String name, String[]... rows) {
        List<String[]> all = new ArrayList<>();
        all.add(new String[] {name});
        for (String[] row : rows) {
            all.add(row);
        }
        return all.toArray(new String[0][]);
    }

    /**
     * A workbook of sheets, each given as its name followed by its rows of text cells.
     */
    private static byte[] workbook(String[][]... sheets) throws IOException {
        // Row r of the array becomes sheet row r - 1, so the first row after the name lands on
        // sheet row 0. Every cell is written as text, including numbers such as "113".
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[][] rows : sheets) {
                Sheet sheet = workbook.createSheet(rows[0][0]);
                for (int r = 1; r < rows.length; r++) {
                    Row row = sheet.createRow(r - 1);
                    for (int c = 0; c < rows[r].length; c++) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
