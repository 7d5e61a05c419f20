/*
 * Checks how ExcelResolveTask reads one sheet of the import template. The sheet has a header cell
 * naming the table and type, a description row, a row of field keys and a row of labels, followed
 * by data rows that become JSON objects under data. The sheet is built in memory with Apache POI.
 * The bos_org row saved in setUp lets the task turn an org number into an org id.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * The rules by which one sheet of the invoice import template is read into rows.
 */
class ExcelResolveTaskTest {

    @BeforeEach
    void setUp() {
        StubDb.reset();
        // ORG-01 with id 9500 is what the org.number column resolves to in the first data row.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 9500L);
        org.set("number", "ORG-01");
        SaveServiceHelper.save(new DynamicObject[] {org});
    }

    @Test
    void templateRowsAreMapped() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("航空");
            // The header is a label, a table name and a type code separated by #, and the table
            // part comes back as table.
            sheet.createRow(0).createCell(0).setCellValue("票#rim_inv_air_ele#" + InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode());
            String[] keys = {"invoice_no", "check_code", "authenticate_flag", "org.number", "saler_tax_no", "tax_amount",
                "fuel_surcharge", "invoice_amount", "resource"};
            row(sheet, 1, "说明");
            row(sheet, 2, (Object[]) keys);
            row(sheet, 3, "发票号码");
            // Row 4 is the first data row, and its values exercise the check-code, flag, org,
            // renaming, empty-number and large-number rules asserted below. Row 5 is left empty on
            // purpose.
            row(sheet, 4, "A1", "12345678901234567890", "Check Authentication", "ORG-01", "91330100S01", "13", "", 123456789012.5, "");
            row(sheet, 6, "A2", "", "已核对", "ORG-01");
            // a formula cell gives its computed value
            sheet.getRow(4).getCell(5).setCellFormula("6.5*2");
            // evaluateAll stores the formula's result, 6.5 times 2 = 13, in the cell, so the
            // reader gets a value rather than the formula.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();

            JSONObject result = new ExcelResolveTask(sheet).call();
            assertEquals("rim_inv_air_ele", result.getString("table"));
            JSONArray rows = result.getJSONArray("data");
            assertEquals(2, rows.size());
            JSONObject first = rows.getJSONObject(0);
            // The 20-character check code keeps only its last six characters, and the label Check
            // Authentication becomes 2.
            assertEquals("567890", first.getString("check_code"));
            assertEquals("2", first.getString("authenticate_flag"));
            assertEquals(9500L, first.getLongValue("org_id"));
            assertEquals("91330100S01", first.getString("seller_unif_soc_cre_code"));
            // tax_amount is stored as total_tax_amount, and the formula's 13.0 reads as 13. The
            // empty fuel surcharge becomes 0, and the double 123456789012.5 keeps its plain digits
            // under detail_amount. The empty resource and collect_type take fixed values.
            assertEquals("13", first.getString("total_tax_amount"));
            assertEquals("0", first.getString("fuel_surcharge"));
            assertEquals("123456789012.5", first.getString("detail_amount"));
            assertEquals("全票池EXCEL导入", first.getString("resource"));
            assertEquals("10", first.getString("collect_type"));
            assertNull(first.get("isResolveError"));

            // the row after an empty one is read too; a bad label marks its row, keeping what was read before it
            JSONObject second = rows.getJSONObject(1);
            assertEquals(Boolean.TRUE, second.getBoolean("isResolveError"));
            assertTrue(second.getString("resolveErrorMsg").contains("authenticate_flag"));
            assertEquals("A2", second.getString("invoice_no"));

            // A header holding only the table name, without the # parts, makes call throw.
            sheet.getRow(0).getCell(0).setCellValue("rim_inv_air_ele");
            assertThrows(Exception.class, () -> new ExcelResolveTask(sheet).call());
        }
    }

    /**
     * Writes Double values as numeric cells and every other value as a string cell, starting from
     * column 0.
     */
    private static void row(Sheet sheet, int index, Object... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Double) {
                row.createCell(i).setCellValue((Double) values[i]);
            } else {
                row.createCell(i).setCellValue((String) values[i]);
            }
        }
    }
}
