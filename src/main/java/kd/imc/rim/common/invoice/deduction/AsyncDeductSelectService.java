/*
 * Polls the channel for the outcome of asynchronous selection batches and writes it back to the
 * selection log, its account rows and the related rim_invoice rows.
 * queryAsyncSelectResultByBatchNo loads the log for each batch number, skips batches no longer in
 * the handling status, and asks the subclass's queryBatchResult for the channel's answer. A
 * missing answer, a retryable error code, or a successful answer whose data status is "0" leaves
 * the batch untouched, so a later call can try again. Any other answer goes to dealBatchResult,
 * which settles the log and every account row of the batch in one pass.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputEntityConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 异步勾选类任务（农产品处理）的结果查询：按批次号查询通道，回写勾选日志、台账和发票。
 * 通道结果 data {status "1" 完成 | "0" 处理中, invoices [{invoiceCode, invoiceNo, result "1"|"0", agricHandleStatus, description}]}。
 */
public abstract class AsyncDeductSelectService {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectService.class);

    /**
     * Written to both log and account rows once a batch is settled; after that the batch fails the
     * handling check and is not queried again.
     */
    private static final String HANDLE_DONE = "1";

    /**
     * 按批次号查询通道的处理结果
     */
    protected abstract JSONObject queryBatchResult(String taxNo, Long orgId, String batchNo);

    /**
     * 只处理仍在处理中（6910）的批次；通道仍在处理或返回可重试的错误码时保持不变。
     */
    public void queryAsyncSelectResultByBatchNo(List<String> batchNos) {
        if (batchNos == null) {
            return;
        }
        for (String batchNo : batchNos) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(InputEntityConstant.INVOICE_SELECT_LOG,
                    "id,batch_no,tax_no,org,handle_status,deductible_mode,description,modifytime",
                    new QFilter[]{new QFilter("batch_no", "=", batchNo)});
            // A batch number without a log row, or whose log is already settled, is skipped.
            if (log == null || !ErrorType.STATUS_HANDLING.getCode().equals(log.getString("handle_status"))) {
                continue;
            }
            JSONObject result = queryBatchResult(log.getString("tax_no"),
                    DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")), batchNo);
            String errcode = result == null ? null : result.getString("errcode");
            // The retry set is looked up from the errcode itself; a null result or an errcode in
            // that set is only logged, and the batch stays in handling.
            if (result == null || DeductionUtils.getEtaxHeadAsynRetryErrcodes(errcode).contains(errcode)) {
                LOGGER.info("农产品处理结果未返回，批次号：{}，返回：{}", batchNo, result);
                continue;
            }
            JSONObject data = result.getJSONObject("data");
            // A successful answer with data status "0" means the channel is still working, so
            // nothing is written; a successful answer with no data falls through and is settled as
            // a whole-batch failure.
            if (ResultContant.isSuccess(result) && data != null && "0".equals(data.getString("status"))) {
                continue;
            }
            // A failed errcode passes null data, so every account fails with the answer's
            // description; a success passes data, so each invoice is judged by its own entry.
            dealBatchResult(log, ResultContant.isSuccess(result) ? data : null, result.getString("description"));
        }
    }

    /**
     * data 为 null 时整批失败；完成时未列出的发票按失败处理
     */
    private void dealBatchResult(DynamicObject log, JSONObject data, String description) {
        String batchNo = log.getString("batch_no");
        DynamicObject[] accounts = BusinessDataServiceHelper.load(InputEntityConstant.INVOICE_SELECT_ACCOUNT,
                "id,batch_no,serial_no,select_result,handle_status,description,modifytime",
                new QFilter[]{new QFilter("batch_no", "=", batchNo)});
        // The batch's account rows supply the serial numbers; the matching invoices are loaded in
        // one query and keyed by serial number.
        List<String> serialNos = new ArrayList<>(accounts.length);
        for (DynamicObject account : accounts) {
            serialNos.add(account.getString("serial_no"));
        }
        Map<String, DynamicObject> invoiceMap = new HashMap<>(accounts.length);
        if (!serialNos.isEmpty()) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                    "id,serial_no,invoice_code,invoice_no,electronic_no,agric_handle_status,agric_prehandle_type",
                    new QFilter[]{new QFilter("serial_no", "in", serialNos)});
            for (DynamicObject invoice : invoices) {
                invoiceMap.put(invoice.getString("serial_no"), invoice);
            }
        }
        // Null when data is null or has no invoices array, in which case findResult returns null
        // for every account.
        JSONArray results = data == null ? null : data.getJSONArray("invoices");
        Date now = new Date();
        for (DynamicObject account : accounts) {
            DynamicObject invoice = invoiceMap.get(account.getString("serial_no"));
            // An account with no invoice row or no matching entry fails with the batch-level
            // description; for example, a finished batch listing only one of three invoices leaves
            // the other two failed.
            JSONObject itemResult = invoice == null ? null : findResult(results, invoice);
            boolean success = itemResult != null && "1".equals(itemResult.getString("result"));
            String reason = itemResult == null ? description : itemResult.getString("description");
            account.set("select_result", success ? "1" : "0");
            account.set("handle_status", HANDLE_DONE);
            account.set("description", success ? "" : reason);
            account.set("modifytime", now);
            if (invoice != null) {
                // The channel's agricHandleStatus is kept when present; when blank, a success
                // writes "1" and a failure "0".
                String status = itemResult == null ? null : itemResult.getString("agricHandleStatus");
                if (StringUtils.isBlank(status)) {
                    status = success ? "1" : "0";
                }
                invoice.set("agric_handle_status", status);
                // Only successful invoices receive agric_prehandle_type, copied from the log's
                // deductible_mode; a failed invoice keeps its previous type.
                if (success) {
                    invoice.set("agric_prehandle_type", log.getString("deductible_mode"));
                }
            }
        }
        log.set("handle_status", HANDLE_DONE);
        // The log description is cleared when per-invoice results were available and set to the
        // channel description when the whole batch failed.
        log.set("description", data == null ? description : "");
        log.set("modifytime", now);
        // Log, accounts and invoices are written by three separate saves, in that order.
        SaveServiceHelper.save(new DynamicObject[]{log});
        if (accounts.length > 0) {
            SaveServiceHelper.save(accounts);
        }
        if (!invoiceMap.isEmpty()) {
            SaveServiceHelper.save(invoiceMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds a probe from the stored invoice's code, number and electronic number and returns the
     * first entry CommonUtils.compareInvoiceCodeNo matches, or null when none does or results is
     * null.
     */
    private JSONObject findResult(JSONArray results, DynamicObject invoice) {
        if (results == null) {
            return null;
        }
        JSONObject param = new JSONObject();
        param.put("invoiceCode", invoice.getString("invoice_code"));
        param.put("invoiceNo", invoice.getString("invoice_no"));
        param.put("etaxInvoiceNo", invoice.getString("electronic_no"));
        for (int i = 0; i < results.size(); i++) {
            JSONObject item = results.getJSONObject(i);
            if (CommonUtils.compareInvoiceCodeNo(item, param)) {
                return item;
            }
        }
        return null;
    }
}
