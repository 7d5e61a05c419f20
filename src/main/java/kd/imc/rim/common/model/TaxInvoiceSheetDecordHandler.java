/*
 * Adapts the generic sheet handler to deduction and authentication workbooks by overriding its
 * hooks. Headers and data rows are found by fixed row numbers. Header text is resolved against a
 * table of deduction labels before the superclass mapping is tried. Each finished row is topped up
 * with default values and, optionally, checked for a not-deductible reason. All state is set in
 * the constructor and never changed.
 */
package kd.imc.rim.common.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.untrans.RimConstellationUntrans;

/**
 * 勾选、不勾选及认证结果Excel的一个工作表，逐行写入导入临时表 rim_import_temp（datatype 为 deduct、
 * hkjk_deduct、dkdj_deduct、auth、customs 或 withholdremit）。
 *
 * <p>The header is row fieldNameRowNo and the data starts at row invoiceStart (0-based sheet
 * rows). Each row gets the defaultInvoice values as extra cells (column 0) for the codes the sheet
 * itself does not supply. When checkNotDeductibleType is set, a row without a valid 不抵扣原因 is
 * marked bad.
 */
public class TaxInvoiceSheetDecordHandler extends TaxInvoiceSheetHandler {

    /**
     * Used both as the mapped field code and as the "k" value searched for in the reason check, so
     * the two uses must stay the same string.
     */
    private static final String CODE_NOT_DEDUCTIBLE_TYPE = "notDeductibleType";

    /**
     * 勾选、认证文件的表头文字 → 字段编码；未列出的表头按发票基础信息表的编码取值
     */
    private static final Map<String, String> DEDUCT_FIELDS = new HashMap<>(64);

    /**
     * 不抵扣原因：含其中任一文字即为有效
     */
    private static final String[] NOT_DEDUCTIBLE_REASONS = {
        RimConstellationUntrans.ExcelInvoiceImportUtil_104,
        RimConstellationUntrans.ExcelInvoiceImportUtil_105,
        RimConstellationUntrans.ExcelInvoiceImportUtil_106,
        RimConstellationUntrans.ExcelInvoiceImportUtil_107,
        RimConstellationUntrans.ExcelInvoiceImportUtil_108,
        RimConstellationUntrans.LqDeductService_100
    };

    static {
        // The groups below cover the deduct, hkjk, dkdj and auth layouts in one shared map, so
        // several labels can lead to the same code, such as invoiceDate from both the deduct and
        // hkjk headers.
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_101, "checkFlag");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_105, "invoiceDate");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_106, "invoiceAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_107, "totalTaxAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_108, "effectiveTaxAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_109, "buyerTaxNo");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_110, "salerName");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_111, "salerTaxNo");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_113, "invoiceType");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_118, "selectAuthenticateTime");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_119, CODE_NOT_DEDUCTIBLE_TYPE);
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_120, "redLockFlag");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_121, "businessType");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDeductResolverConstant_122, "exportProofNo");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelHkjkDeductResolverConstant_102, CODE_INVOICE_NO);
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelHkjkDeductResolverConstant_104, "invoiceDate");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelHkjkDeductResolverConstant_105, "totalTaxAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelHkjkDeductResolverConstant_109, "invoiceAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDkdjDeductResolverConstant_102, CODE_INVOICE_NO);
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDkdjDeductResolverConstant_104, "salerTaxNo");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDkdjDeductResolverConstant_105, "salerName");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDkdjDeductResolverConstant_106, "buyerTaxNo");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDkdjDeductResolverConstant_107, "totalTaxAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelDkdjDeductResolverConstant_108, "invoiceAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_116, "buyerTaxNo");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_117, "buyerName");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_128, "invoiceAmount");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_129, "salerTaxNo");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_130, "salerName");
        putAll(DEDUCT_FIELDS, RimConstellationUntrans.TaxExcelAuthResolverConstant_131, "totalTaxAmount");
    }

    /**
     * Default code → value pairs added to rows that lack them; may be null, which disables the
     * top-up.
     */
    private final JSONObject defaultInvoice;

    /**
     * invoiceStart and fieldNameRowNo are compared with rowNum directly, so they must use the same
     * numbering the superclass passes in.
     */
    private final int invoiceStart;

    private final int fieldNameRowNo;

    private final boolean checkNotDeductibleType;

    public TaxInvoiceSheetDecordHandler(String sheetName, String batchNo, String type, String excelType,
                                        JSONObject defaultInvoice, int invoiceStart, int fieldNameRowNo,
                                        JSONObject fileParam, boolean checkNotDeductibleType) {
        super(sheetName, batchNo, type);
        this.defaultInvoice = defaultInvoice;
        this.invoiceStart = invoiceStart;
        this.fieldNameRowNo = fieldNameRowNo;
        this.checkNotDeductibleType = checkNotDeductibleType;
    }

    @Override
    protected boolean isHeaderRow(int rowNum, Map<Integer, String> cells) {
        // Only the row number decides and the cell contents are ignored, so with fieldNameRowNo 2
        // this returns true for row 2 even if that row is blank.
        return rowNum == fieldNameRowNo;
    }

    @Override
    protected boolean isDataRow(int rowNum) {
        // Every row from invoiceStart on counts, with no upper bound; with invoiceStart 3, rows 0
        // to 2 are never data rows.
        return rowNum >= invoiceStart;
    }

    @Override
    protected String getFieldCode(String headerText) {
        // The label is normalized before lookup, and a deduction code wins over whatever the
        // superclass would map the same label to.
        String code = DEDUCT_FIELDS.get(normalize(headerText));
        return code == null ? super.getFieldCode(headerText) : code;
    }

    @Override
    protected void completeRow(JSONArray cells, JSONObject values) {
        // A null defaultInvoice skips the top-up, but the reason check below still runs.
        if (defaultInvoice != null) {
            for (Map.Entry<String, Object> entry : defaultInvoice.entrySet()) {
                // Presence is tested with containsKey, so a code the sheet supplied with an empty
                // value keeps that empty value and the default is not used.
                if (!values.containsKey(entry.getKey())) {
                    Object value = entry.getValue();
                    // A null default becomes an empty string, so cells and values never receive
                    // null here.
                    String text = value == null ? "" : value.toString();
                    cells.add(newCell(0, text, entry.getKey(), entry.getKey()));
                    values.put(entry.getKey(), text);
                }
            }
        }
        // Runs after the top-up, so a notDeductibleType supplied by defaultInvoice is checked like
        // one read from the sheet.
        if (checkNotDeductibleType) {
            JSONObject reasonCell = null;
            // Only the first cell whose "k" is notDeductibleType is examined; a later duplicate is
            // left unchecked.
            for (int i = 0; i < cells.size(); i++) {
                JSONObject cell = cells.getJSONObject(i);
                if (CODE_NOT_DEDUCTIBLE_TYPE.equals(cell.getString("k"))) {
                    reasonCell = cell;
                    break;
                }
            }
            if (reasonCell == null) {
                // With no such column, an empty cell is appended so the error has a cell to attach
                // to; being empty, it always fails the check below.
                reasonCell = newCell(0, "", CODE_NOT_DEDUCTIBLE_TYPE, CODE_NOT_DEDUCTIBLE_TYPE);
                cells.add(reasonCell);
            }
            if (!isNotDeductibleReason(reasonCell.getString("v"))) {
                // Setting "s" to "0" and a message in "m" flags this cell as bad; a valid reason
                // leaves the cell untouched.
                reasonCell.put("s", "0");
                reasonCell.put("m", ResManager.loadKDString("不抵扣原因为空或不正确。",
                        "TaxInvoiceSheetDecordHandler_0", "imc-rim-common"));
            }
        }
    }

    private static boolean isNotDeductibleReason(String value) {
        // Null or empty text never counts as a reason.
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (String reason : NOT_DEDUCTIBLE_REASONS) {
            // A substring match is enough, so a reason followed by a remark still passes; the
            // first matching entry ends the loop.
            if (value.contains(reason)) {
                return true;
            }
        }
        return false;
    }
}
