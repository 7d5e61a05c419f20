/*
 * Prepares requests that mark invoices as recorded (入账) at the tax bureau, and writes the outcome
 * back. createRecordedParamNew turns rim_invoice rows into JSON grouped by buyer tax number,
 * carrying each invoice's current and next status. dealInvoiceSuccess takes invoice rows of that
 * shape together with the service result, reloads the invoices by serial number, and stores the
 * new status, purpose, time and period, or counts a failure. The status arrays give the values to
 * query before submitting or revoking.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSON;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 税局入账（发票入账标识）。
 * <p>
 * 入账状态 tax_recorded_status：01 未入账，02 已入账（企业所得税税前扣除），03 已入账（企业所得税不扣除），06 入账撤销。
 * 入账用途 tax_recorded_purpose：1 企业所得税税前扣除，2 企业所得税不扣除。
 */
public class RecordedConstant {

    private static final Log LOGGER = LogFactory.getLog(RecordedConstant.class);

    /**
     * When operateType equals this value, both methods work in revoke mode; any other value, null
     * included, means submit.
     */
    public static final String OPERATE_REVOKE = "recorded_revoke";

    public static final String STATUS_NOT_RECORDED = "01";
    public static final String STATUS_RECORDED_DEDUCT = "02";
    public static final String STATUS_RECORDED_NOT_DEDUCT = "03";
    public static final String STATUS_REVOKED = "06";

    public static final String PURPOSE_DEDUCT = "1";
    public static final String PURPOSE_NOT_DEDUCT = "2";

    /**
     * dealInvoiceSuccess is an instance method, so callers need an instance even though the class
     * has no instance fields.
     */
    public RecordedConstant() {
    }

    /**
     * 已入账状态（撤销入账时查询）
     */
    public static Object[] getAlreadyRecordedStatus() {
        return new Object[]{STATUS_RECORDED_DEDUCT, STATUS_RECORDED_NOT_DEDUCT};
    }

    /**
     * 未入账或已撤销入账（开启对撤销的发票自动提交时查询）
     */
    public static Object[] getAlreadyRecordedAndRevokeStatus() {
        // The single space also matches rows whose status is stored as one blank.
        return new Object[]{" ", STATUS_NOT_RECORDED, STATUS_REVOKED};
    }

    /**
     * 未入账
     */
    public static Object[] getNotRecordedStatus() {
        return new Object[]{" ", STATUS_NOT_RECORDED};
    }

    /**
     * 按购方税号分组组装入账参数：{taxNo: {invoices: [...]}}。
     * 提交入账时目标状态按入账用途取 02/03；入账用途为空时，flag 为 "1"（自动入账）按税前扣除提交，否则跳过该发票。
     * 撤销入账时目标状态为 06。没有可提交的发票时返回 null。
     */
    public static JSONObject createRecordedParamNew(DynamicObjectCollection invoices, String operateType, String flag,
                                                    DynamicObject config) {
        if (invoices == null || invoices.isEmpty()) {
            return null;
        }
        boolean revoke = OPERATE_REVOKE.equals(operateType);
        JSONObject result = new JSONObject();
        for (DynamicObject invoice : invoices) {
            String buyerTaxNo = invoice.getString("buyer_tax_no");
            // Rows without a buyer tax number cannot be grouped and are left out.
            if (StringUtils.isBlank(buyerTaxNo)) {
                continue;
            }
            // trimToEmpty turns null into an empty string, so a missing purpose takes the blank
            // branch below.
            String purpose = StringUtils.trimToEmpty(invoice.getString("tax_recorded_purpose"));
            String nextStatus;
            if (revoke) {
                // Revoking ignores flag and purpose, so rows with a blank purpose are still sent.
                nextStatus = STATUS_REVOKED;
            } else {
                if (StringUtils.isBlank(purpose)) {
                    // Example: with flag "1", a blank purpose becomes 1 and the row is sent with
                    // status 02. With any other flag the row is skipped.
                    if (!"1".equals(flag)) {
                        continue;
                    }
                    purpose = PURPOSE_DEDUCT;
                }
                // Any purpose other than 2, an unknown value included, targets 02.
                nextStatus = PURPOSE_NOT_DEDUCT.equals(purpose) ? STATUS_RECORDED_NOT_DEDUCT : STATUS_RECORDED_DEDUCT;
            }
            long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            JSONObject row = new JSONObject();
            row.put("id", invoice.get("id"));
            row.put("serialNo", invoice.getString("serial_no"));
            row.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
            row.put("invoiceCode", StringUtils.trimToEmpty(invoice.getString("invoice_code")));
            row.put("invoiceNo", invoice.getString("invoice_no"));
            row.put("etaxInvoiceNo", StringUtils.trimToEmpty(invoice.getString("electronic_no")));
            row.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), DateUtils.YYYY_MM_DD));
            row.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
            row.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
            row.put("totalAmount", invoice.getBigDecimal("total_amount"));
            row.put("effectiveTaxAmount", invoice.getBigDecimal("effective_tax_amount"));
            row.put("salerName", invoice.getString("saler_name"));
            row.put("salerTaxNo", invoice.getString("saler_tax_no"));
            row.put("buyerTaxNo", buyerTaxNo);
            row.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
            row.put("invoiceStatus", invoice.getString("invoice_status"));
            row.put("entryMarkStatus", StringUtils.trimToEmpty(invoice.getString("tax_recorded_status")));
            row.put("nextEntryMarkStatus", nextStatus);
            row.put("taxRecordedPurpose", purpose);

            // The first invoice of a tax number creates that group with an empty invoices array;
            // later invoices are appended in input order.
            JSONObject taxNoObj = result.getJSONObject(buyerTaxNo);
            if (taxNoObj == null) {
                taxNoObj = new JSONObject();
                taxNoObj.put("invoices", new JSONArray());
                result.put(buyerTaxNo, taxNoObj);
            }
            taxNoObj.getJSONArray("invoices").add(row);
        }
        // Returns null, not an empty object, when every row was skipped.
        return result.isEmpty() ? null : result;
    }

    /**
     * 入账提交成功后回写发票：税局未列入 result.data.fail 的发票写入账状态、用途、时间和入账属期；
     * 列入 fail 的发票自动入账失败次数加一。入账属期取返回的 data.taxPeriod（yyyyMM），没有时取当月。
     */
    public void dealInvoiceSuccess(JSONObject param, String operateType) {
        // A missing invoices entry gives an empty array, and nothing is written.
        JSONArray invoices = toArray(param.get("invoices"));
        if (invoices.isEmpty()) {
            return;
        }
        // Without result, data or fail, no invoice counts as failed and every loaded row is
        // updated.
        JSONObject result = param.getJSONObject("result");
        JSONObject data = result == null ? null : result.getJSONObject("data");
        JSONArray fail = data == null ? null : data.getJSONArray("fail");
        String taxPeriodStr = data == null ? null : data.getString("taxPeriod");
        // A yyyyMM value is parsed to that month. A blank value, or one for which stringToDate
        // gives null, falls back to the first day of the current month.
        Date taxPeriod = StringUtils.isNotBlank(taxPeriodStr) ? DateUtils.stringToDate(taxPeriodStr, "yyyyMM") : null;
        if (taxPeriod == null) {
            taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        }
        boolean revoke = OPERATE_REVOKE.equals(operateType);

        // Keyed by serial number; if two entries share one, the later entry wins.
        Map<String, JSONObject> invoiceMap = new HashMap<>(invoices.size());
        List<String> serialNos = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            invoiceMap.put(invoice.getString("serialNo"), invoice);
            serialNos.add(invoice.getString("serialNo"));
        }
        // Reloads only the listed fields of the stored invoices. Serial numbers with no stored
        // invoice simply produce no row.
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,auto_recorded_num",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        Date now = new Date();
        for (DynamicObject row : rows) {
            JSONObject invoice = invoiceMap.get(row.getString("serial_no"));
            if (invoice == null) {
                continue;
            }
            if (isFailed(invoice, fail)) {
                // A failed invoice keeps its status, and only its auto-recorded counter goes up by
                // one.
                row.set("auto_recorded_num", row.getInt("auto_recorded_num") + 1);
                continue;
            }
            row.set("tax_recorded_status", invoice.getString("nextEntryMarkStatus"));
            // Revoking leaves the stored purpose unchanged; submitting stores the purpose that was
            // sent.
            if (!revoke) {
                row.set("tax_recorded_purpose", invoice.getString("taxRecordedPurpose"));
            }
            // All rows in one call get the same time and the same period.
            row.set("tax_recorded_time", now);
            row.set("tax_recorded_period", taxPeriod);
        }
        // Failed and successful rows are saved together in one batch.
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
        // The invoice count logged is the number of rows loaded, failures included.
        LOGGER.info("入账结果回写，税号：{}，发票数：{}，失败数：{}", param.getString("taxNo"), rows.length,
                fail == null ? 0 : fail.size());
    }

    private static boolean isFailed(JSONObject invoice, JSONArray fail) {
        if (fail == null) {
            return false;
        }
        for (int i = 0; i < fail.size(); i++) {
            JSONObject failInvoice = fail.getJSONObject(i);
            String failSerialNo = failInvoice.getString("serialNo");
            // A fail entry that has a serial number is matched on that alone; without one,
            // CommonUtils.compareInvoiceCodeNo decides.
            if (StringUtils.isNotBlank(failSerialNo) ? failSerialNo.equals(invoice.getString("serialNo"))
                    : CommonUtils.compareInvoiceCodeNo(failInvoice, invoice)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray toArray(Object value) {
        if (value == null) {
            return new JSONArray();
        }
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        // Any other value, such as a List, is converted by fastjson and must come out as an array
        // for the cast to hold.
        return (JSONArray) JSON.toJSON(value);
    }
}
