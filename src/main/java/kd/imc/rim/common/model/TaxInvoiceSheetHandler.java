/*
 * Turns the rows of one sheet of a tax-bureau Excel export, streamed by POI's event reader, into
 * rows of a temporary import table. POI calls startRow, then cell for each cell it reports, then
 * endRow for every row, and finally endSheet; the handler keeps only the current row's cells
 * between those calls. The first row that contains a known column name fixes the header. Every
 * later non-blank row becomes a JSON cell array plus a row key and is buffered. Buffered rows are
 * saved in batches of SAVE_SIZE, and the remainder is saved when the sheet ends, so endSheet must
 * run for the last rows to be stored.
 */
package kd.imc.rim.common.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.untrans.RimConstellationUntrans;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

/**
 * 税局导出Excel的一个工作表，逐行写入导入临时表 rim_import_temp。
 *
 * <p>The header row gives the column names; each known name maps to a field code (the invoice
 * JSON key), an unknown one keeps its own text as the code. Every data row becomes one temp row:
 * batchno, sheetname, rowid (1-based sheet row), rowkey, datatype (the sheet type), status
 * ("1" right, "0" when a cell is bad), errormsg and data_tag. data_tag is a JSON array with one
 * cell per header column: {i column (1-based), v value, k field code, n header text, s status,
 * m message}.
 *
 * <p>An invoice row and its detail rows on the other sheets share one rowkey, built from the
 * invoice code and number (or the 数电票号码 / 缴款书号码 when there is no paper number).
 */
public class TaxInvoiceSheetHandler implements XSSFSheetXMLHandler.SheetContentsHandler {

    private static final String ENTITY = "rim_import_temp";

    /**
     * Buffered rows are written once this many collect, and endSheet writes the rest, so a
     * 2,500-row sheet is saved as 1,000, then 1,000, then 500.
     */
    private static final int SAVE_SIZE = 1000;

    /**
     * These three codes are the keys getRowKey reads from the first value of each field code in a
     * row.
     */
    protected static final String CODE_INVOICE_CODE = "invoiceCode";

    protected static final String CODE_INVOICE_NO = "invoiceNo";

    protected static final String CODE_ETAX_INVOICE_NO = "etaxInvoiceNo";

    /**
     * 发票（表头）级字段：表头文字 → 字段编码
     */
    private static final Map<String, String> INVOICE_FIELDS = new HashMap<>(64);

    /**
     * 明细级字段，同名表头在明细表中取这些编码
     */
    private static final Map<String, String> ITEM_FIELDS = new HashMap<>(32);

    static {
        // Each constant may list several header spellings separated by commas, all mapped to the
        // same code; when two calls add the same normalized text, the later call wins.
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_113, CODE_INVOICE_CODE);
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_114, CODE_INVOICE_NO);
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_112, CODE_ETAX_INVOICE_NO);
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_119, CODE_INVOICE_NO);
        putAll(INVOICE_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_182, CODE_INVOICE_NO);
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_127, CODE_INVOICE_NO);
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_104, "salerTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_100, "salerTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_113, "salerTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_105, "salerName");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_101, "salerName");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_114, "salerName");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_106, "buyerTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_115, "buyerTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelCustomResolverConstant_101, "buyerTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_107, "buyerName");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelCustomResolverConstant_102, "buyerName");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_108, "invoiceDate");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_120, "invoiceDate");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_102, "invoiceAmount");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_144, "totalTaxAmount");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_121, "totalTaxAmount");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_111, "totalAmount");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_104, "effectiveTaxAmount");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_147, "invoiceType");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_105, "invoiceType");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_106, "invoiceStatus");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_108, "invoiceRiskLevel");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_111, "invoiceSource");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_109, "taxPeriod");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_107, "selectTime");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_110, "seq");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_116, "drawer");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_117, "remark");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_118, "checkCode");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_119, "salerAddressPhone");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_120, "salerAccount");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_121, "buyerAddressPhone");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_122, "buyerAccount");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_123, "cipherText");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_124, "machineNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_125, "payee");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_126, "reviewer");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_161, "specialTypeMark");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_162, "salerPhone");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_163, "salerAddress");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_164, "buyerAddress");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_165, "buyerPhone");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_152, "passengerName");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_153, "customerIdentityNum");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_154, "placeOfDeparture");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_155, "destination");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_156, "carrier");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_157, "flightNum");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_158, "carrierDate");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_159, "airTime");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_160, "trainNum");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_166, "businessUnit");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_167, "businessUnitTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_168, "usedCarMarketTaxNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_169, "vehicleIdentificationNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_170, "inspectionNo");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_122, "vehPlate");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_124, "startDate");
        putAll(INVOICE_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_125, "endDate");

        // Item codes are laid over the invoice codes only for sheets whose type ends in items. A
        // header listed in both maps, such as TaxExcelAuthResolverConstant_102 or
        // TaxExcelResolverConstant_144, therefore reads as invoiceAmount or totalTaxAmount on
        // invoice sheets and as detailAmount or taxAmount on item sheets.
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_136, "goodsCode");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_137, "goodsName");
        putAll(ITEM_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_205, "goodsName");
        putAll(ITEM_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_218, "goodsName");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_138, "specModel");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_139, "unit");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_140, "num");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_141, "unitPrice");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_102, "detailAmount");
        putAll(ITEM_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_222, "taxRate");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelResolverConstant_144, "taxAmount");
        putAll(ITEM_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_121, "taxAmount");
        putAll(ITEM_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_217, "taxnoInfo");
        putAll(ITEM_FIELDS, RimConstellationUntrans.HolytaxResolverConstant_219, "unitPrice");
    }

    private final String sheetName;

    private final String batchNo;

    private final String dataType;

    /**
     * Per-handler copy of the static maps, so overlaying ITEM_FIELDS for one item sheet leaves
     * INVOICE_FIELDS and every other handler unchanged.
     */
    private final Map<String, String> fieldMap;

    /**
     * Temp rows that are built but not yet saved; save empties this list.
     */
    private final List<DynamicObject> tempRows = new ArrayList<>(SAVE_SIZE);

    /**
     * Column index → header text; empty until the header row is read.
     */
    private Map<Integer, String> headerMap = new TreeMap<>();

    /**
     * Cells of the row being read, from 0-based column index to trimmed value; columns POI does
     * not report are simply absent.
     */
    private Map<Integer, String> rowCells = new TreeMap<>();

    /**
     * Column of the last cell seen in the current row, -1 before the first; it places a cell that
     * arrives without a reference.
     */
    private int lastColumn = -1;

    /**
     * @param sheetType invoice, items, hgjk, hgjk_items, air_train_items, motor_usedcar_items or
     *                  tollele_items; stored as the datatype of the temp rows
     */
    public TaxInvoiceSheetHandler(String sheetName, String batchNo, String sheetType) {
        this.sheetName = sheetName;
        this.batchNo = batchNo;
        this.dataType = sheetType;
        this.fieldMap = new HashMap<>(INVOICE_FIELDS);
        // Matches items, hgjk_items, air_train_items, motor_usedcar_items and tollele_items;
        // invoice, hgjk and a null type use the invoice codes alone.
        if (sheetType != null && sheetType.endsWith("items")) {
            this.fieldMap.putAll(ITEM_FIELDS);
        }
    }

    @Override
    public void startRow(int rowNum) {
        // A fresh map for each row keeps the previous row's cells from reaching this one.
        rowCells = new TreeMap<>();
        lastColumn = -1;
    }

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment) {
        // A reference such as C5 gives column 2; without a reference the cell is taken to sit
        // right after the last one, so a first unreferenced cell lands in column 0.
        int column = cellReference == null ? lastColumn + 1 : new CellReference(cellReference).getCol();
        lastColumn = column;
        // Null becomes an empty string and values are trimmed, so blank cells count as empty in
        // both the header check and the empty-row check.
        rowCells.put(column, formattedValue == null ? "" : formattedValue.trim());
    }

    @Override
    public void endRow(int rowNum) {
        // Until a header is found, each row is only tested as a header and title rows above it
        // produce nothing; once headerMap is filled, no later row is tested again.
        if (headerMap.isEmpty()) {
            if (isHeaderRow(rowNum, rowCells)) {
                for (Map.Entry<Integer, String> entry : rowCells.entrySet()) {
                    // Blank header cells are left out, so a column without header text never
                    // appears in data_tag, even when its data cells hold values.
                    if (!entry.getValue().isEmpty()) {
                        headerMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return;
        }
        // A row whose reported cells are all blank, or that has no cells at all, yields no temp
        // row.
        if (!isDataRow(rowNum) || isEmptyRow(rowCells)) {
            return;
        }
        JSONArray cells = new JSONArray();
        JSONObject values = new JSONObject();
        // headerMap is a TreeMap, so cells come out left to right: headers in columns 0 and 3 give
        // i values 1 and 4, and a missing data cell gives v "".
        for (Map.Entry<Integer, String> header : headerMap.entrySet()) {
            String value = rowCells.get(header.getKey());
            String code = getFieldCode(header.getValue());
            JSONObject cell = newCell(header.getKey() + 1, value == null ? "" : value, code, header.getValue());
            cells.add(cell);
            // When two columns map to the same code, values keeps the leftmost one, and that is
            // what getRowKey and completeRow see; both cells still go into data_tag.
            if (!values.containsKey(code)) {
                values.put(code, cell.getString("v"));
            }
        }
        // The hook runs before the status scan, so cells it marks with s "0" and a message m count
        // against this row.
        completeRow(cells, values);

        // Any cell with s "0" sets the row status to "0", and messages are joined with ';', so two
        // bad cells with messages A and B give errormsg A;B.
        String status = "1";
        StringBuilder errorMsg = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            if ("0".equals(cell.getString("s"))) {
                status = "0";
                if (errorMsg.length() > 0) {
                    errorMsg.append(';');
                }
                errorMsg.append(cell.getString("m"));
            }
        }

        DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        temp.set("batchno", batchNo);
        temp.set("sheetname", sheetName);
        // POI row numbers start at 0, so rowid is the row number a user sees in Excel.
        temp.set("rowid", rowNum + 1);
        temp.set("rowkey", getRowKey(values, rowNum));
        temp.set("datatype", dataType);
        temp.set("status", status);
        temp.set("errormsg", errorMsg.toString());
        temp.set("data_tag", cells.toJSONString());
        tempRows.add(temp);
        // Flushing at SAVE_SIZE keeps at most that many unsaved rows in memory.
        if (tempRows.size() >= SAVE_SIZE) {
            save();
        }
    }

    @Override
    public void endSheet() {
        // Writes the last partial batch; rows still in tempRows after the sheet ends are never
        // stored.
        save();
    }

    /**
     * The header is the first row that holds a known column name; rows above it are titles.
     */
    protected boolean isHeaderRow(int rowNum, Map<Integer, String> cells) {
        // rowNum is not consulted here: any row with at least one cell whose normalized text is a
        // known header qualifies, including a title row whose text equals one.
        for (String text : cells.values()) {
            if (fieldMap.containsKey(normalize(text))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every row below the header is a data row.
     */
    protected boolean isDataRow(int rowNum) {
        // rowNum is not consulted; a subclass can override this to skip rows below the header.
        return true;
    }

    /**
     * Hook for extra cells and checks; values holds the first value of each field code.
     */
    protected void completeRow(JSONArray cells, JSONObject values) {
    }

    /**
     * An unknown header falls back to its own text as written, trailing "*" included, because only
     * the lookup uses the normalized form.
     */
    protected String getFieldCode(String headerText) {
        String code = fieldMap.get(normalize(headerText));
        return code == null ? headerText : code;
    }

    protected String getSheetName() {
        return sheetName;
    }

    /**
     * Each cell starts with status "1" and an empty message; completeRow may change both.
     */
    protected static JSONObject newCell(int column, String value, String code, String name) {
        JSONObject cell = new JSONObject();
        cell.put("i", column);
        cell.put("v", value);
        cell.put("k", code);
        cell.put("n", name);
        cell.put("s", "1");
        cell.put("m", "");
        return cell;
    }

    /**
     * A header matches with or without its trailing "*" (required mark).
     */
    protected static String normalize(String headerText) {
        // Stars and spaces are peeled off in turn, so "Amount * *" becomes "Amount"; null reads as
        // empty.
        String text = headerText == null ? "" : headerText.trim();
        while (text.endsWith("*")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    /**
     * Puts each comma-separated alternative of the header text (without "*").
     */
    protected static void putAll(Map<String, String> map, String headerTexts, String code) {
        // Pieces are not trimmed here because normalize does that, so "A, B*" stores the keys A
        // and B.
        for (String text : headerTexts.split(",")) {
            map.put(normalize(text), code);
        }
    }

    /**
     * Builds the key that ties an invoice row to its detail rows. invoiceNo is checked first: code
     * A with number B gives A_B, and a number without a code gives _B. Only when there is no
     * invoiceNo does an etaxInvoiceNo value C give _C.
     */
    private String getRowKey(JSONObject values, int rowNum) {
        String invoiceNo = values.getString(CODE_INVOICE_NO);
        if (invoiceNo != null && !invoiceNo.isEmpty()) {
            String invoiceCode = values.getString(CODE_INVOICE_CODE);
            return (invoiceCode == null ? "" : invoiceCode) + '_' + invoiceNo;
        }
        String etaxInvoiceNo = values.getString(CODE_ETAX_INVOICE_NO);
        if (etaxInvoiceNo != null && !etaxInvoiceNo.isEmpty()) {
            return '_' + etaxInvoiceNo;
        }
        // Rows with neither number get a key unique to their sheet row, such as Sheet1#5 for
        // rowNum 4, so they never group with other rows.
        return sheetName + '#' + (rowNum + 1);
    }

    /**
     * Only the values are checked, so a row with no cells at all also counts as empty.
     */
    private static boolean isEmptyRow(Map<Integer, String> cells) {
        for (String value : cells.values()) {
            if (!value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void save() {
        // Skips the save call when nothing is buffered, as when a sheet ends right after a full
        // batch was flushed.
        if (tempRows.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(tempRows.toArray(new DynamicObject[0]));
        // Clearing after the save keeps the same rows from being written twice.
        tempRows.clear();
    }
}
