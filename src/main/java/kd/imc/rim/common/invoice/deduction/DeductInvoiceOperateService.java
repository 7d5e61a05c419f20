/*
 * Reads and updates the pre-selection fields of rim_invoice rows. The two query methods share
 * queryInvoiceData, which drops null filters, defaults and completes the field list, and returns
 * the rows as maps, newest invoice date first. The two update methods load rows by serial number
 * and choose between selecting and undoing by whether the deductible mode equals
 * MODE_READY_SELECT. They stamp select_time with one timestamp shared by the whole call and save
 * only when rows were found.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 预勾选发票的查询和勾选标识更新（rim_invoice）
 */
public class DeductInvoiceOperateService {

    /**
     * 预勾选（勾选标识 4 / 旅客运输抵扣 2）
     */
    public static final String MODE_READY_SELECT = "5";

    public DeductInvoiceOperateService() {
    }

    /**
     * 非增值税类（专票、运输票、海关缴款书等分组）的预勾选发票查询；过滤条件中的 null 跳过
     */
    public List<Map<String, Object>> queryNoVatDedectInvoiceData(QFilter[] filters, String fields) {
        return queryInvoiceData(filters, fields);
    }

    /**
     * 普票分组（旅客运输抵扣或勾选标识满足其一）的预勾选发票查询；过滤条件中的 null 跳过
     */
    public List<Map<String, Object>> queryVatDeductInvoiceData(QFilter[] filters, String fields) {
        return queryInvoiceData(filters, fields);
    }

    private List<Map<String, Object>> queryInvoiceData(QFilter[] filters, String fields) {
        // Null entries in filters are skipped, and a null array queries without any filter.
        List<QFilter> filterList = new ArrayList<>(filters == null ? 0 : filters.length);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filterList.add(filter);
                }
            }
        }
        // Blank fields default to id,serial_no,invoice_type; when invoice_type is absent it is
        // appended, so "id,tax" becomes "id,tax,invoice_type" and every returned map carries it.
        String selectFields = StringUtils.isBlank(fields) ? "id,serial_no,invoice_type" : fields;
        if (!containsField(selectFields, "invoice_type")) {
            selectFields = selectFields + ",invoice_type";
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice", selectFields,
                filterList.toArray(new QFilter[0]), "invoice_date desc");
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(rows);
    }

    /**
     * Compares trimmed comma-separated names exactly, so a field such as "invoice_type_x" does not
     * count as invoice_type.
     */
    private boolean containsField(String fields, String field) {
        for (String name : fields.split(",")) {
            if (field.equals(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按序列号批量预勾选（mode "5"：勾选标识 4，写抵扣用途、不抵扣原因、有效税额、税款所属期）
     * 或撤销预勾选（其他 mode：勾选标识 0，清空税款所属期）。selectOperaType 非空时写入预勾选类型。
     */
    public void updateBatchSelectedInvoice(JSONArray invoices, String deductibleMode, String selectOperaType) {
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        // Inputs are keyed by their snake_case serial_no; a later entry with the same serial
        // number replaces an earlier one.
        Map<String, JSONObject> invoiceMap = new HashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            invoiceMap.put(invoice.getString("serial_no"), invoice);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,authenticate_flag,deduction_purpose,not_deductible_type,effective_tax_amount,tax_period,select_opera_type,select_time",
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(invoiceMap.keySet()))});
        // Any mode other than "5", including null, undoes the pre-selection.
        boolean select = MODE_READY_SELECT.equals(deductibleMode);
        Date now = new Date();
        for (DynamicObject row : rows) {
            JSONObject invoice = invoiceMap.get(row.getString("serial_no"));
            if (select) {
                row.set("authenticate_flag", "4");
                row.set("deduction_purpose", invoice.getString("deduction_purpose"));
                row.set("not_deductible_type", invoice.getString("not_deductible_type"));
                // effective_tax_amount and tax_period are written only when given, so a missing
                // value keeps the stored one, while deduction_purpose and not_deductible_type are
                // always overwritten, with null when absent.
                if (invoice.get("effective_tax_amount") != null) {
                    row.set("effective_tax_amount", invoice.getBigDecimal("effective_tax_amount"));
                }
                String taxPeriod = invoice.getString("tax_period");
                if (StringUtils.isNotBlank(taxPeriod)) {
                    // The period string is parsed with the pattern yyyyMM.
                    row.set("tax_period", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
                }
            } else {
                // Undoing sets the flag to "0" and clears tax_period but leaves deduction purpose,
                // reason and tax amount as they are.
                row.set("authenticate_flag", "0");
                row.set("tax_period", null);
            }
            // A blank selectOperaType keeps the stored type.
            if (StringUtils.isNotBlank(selectOperaType)) {
                row.set("select_opera_type", selectOperaType);
            }
            row.set("select_time", now);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    /**
     * 旅客运输预勾选（transportDeduction "2"，写税款所属期）或撤销（其他值，清空税款所属期），同时写预勾选类型
     */
    public void transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod,
                                          String deductibleMode, String selectOperaType) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,transport_deduction,tax_period,select_opera_type,select_time",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        boolean select = MODE_READY_SELECT.equals(deductibleMode);
        Date now = new Date();
        for (DynamicObject row : rows) {
            // transport_deduction is written as given in both directions; only tax_period depends
            // on the mode.
            row.set("transport_deduction", transportDeduction);
            // On select the period is moved to the first day of its month by
            // DateUtils.getFirstDateOfMonth; undoing, or a null taxPeriod, clears it.
            row.set("tax_period", select && taxPeriod != null ? DateUtils.getFirstDateOfMonth(taxPeriod) : null);
            // Unlike updateBatchSelectedInvoice, the type is written even when null or blank.
            row.set("select_opera_type", selectOperaType);
            row.set("select_time", now);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
