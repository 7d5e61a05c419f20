/*
 * Submits agricultural-product invoices to a tax channel in pages, counts accepted and rejected
 * invoices across all pages, and then starts one immediate query of the asynchronous outcome.
 * batchSelectInvoices cuts the invoices array into pages of selectSize and copies the request for
 * each page. It hands each page to the subclass's selectedResult, together with the one
 * DeductService resolved per call by getDeductServiceImpl. Subclasses mark rejected invoices in
 * place through handlePartialFail or setFailMessage, which set selectResult and description on the
 * page's invoice objects, and the loop then reads those marks back to count outcomes. Batch
 * numbers from accepted pages are collected and passed to queryAsyncSelectResult only after every
 * page has been submitted.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * 农产品发票处理：按 selectSize 分页提交到通道，合并各页结果，并立即按批次号查询一次异步处理结果。
 * 提交的发票 selectResult 为空表示受理，非空为失败（description 为原因）。
 */
public abstract class AgricInvoiceHandleService {

    private static final Log LOGGER = LogFactory.getLog(AgricInvoiceHandleService.class);

    private static final int DEFAULT_SELECT_SIZE = 500;

    /**
     * 选择结果：失败
     */
    protected static final String SELECT_RESULT_FAIL = "0";

    /**
     * Page size read by batchSelectInvoices at the start of each call; subclasses may change it,
     * and zero or a negative value falls back to 500.
     */
    protected int selectSize = DEFAULT_SELECT_SIZE;

    public AgricInvoiceHandleService() {
    }

    /**
     * 提交一页发票，返回 {errcode, description, batchNo, successNum, failNum, message, fail?, sync}
     */
    public abstract Map<String, Object> selectedResult(DeductService deductService, JSONObject param);

    /**
     * 按批次号查询异步处理结果并回写
     */
    public abstract void queryAsyncSelectResult(List<String> batchNos);

    /**
     * Called once per batchSelectInvoices call, before the first page, so every page of one
     * request goes through the same channel client.
     */
    public abstract DeductService getDeductServiceImpl(Long orgId);

    /**
     * param：{orgId, taxNo, deductibleMode, invoices[]}。返回 {successNum, failNum, description, fail [{invoiceCode, invoiceNo, description}]}；
     * fail 列出所有未受理的发票，description 为未受理的原因（全部受理时为空）。
     */
    public JSONObject batchSelectInvoices(JSONObject param) {
        JSONArray invoices = param.getJSONArray("invoices");
        int successNum = 0;
        int failNum = 0;
        JSONArray fail = new JSONArray();
        // Holds batch numbers from accepted pages only; blank numbers are dropped, so a page that
        // returned none is never queried.
        List<String> batchNos = new ArrayList<>(4);
        // Overall reason text; entries go through appendDescription, so repeated reasons appear
        // once.
        StringBuilder description = new StringBuilder();
        // Missing or empty invoices return zero counts, an empty description and an empty fail
        // array without resolving a channel client.
        if (invoices == null || invoices.isEmpty()) {
            return buildResult(successNum, failNum, description.toString(), fail);
        }
        int size = selectSize > 0 ? selectSize : DEFAULT_SELECT_SIZE;
        DeductService deductService = getDeductServiceImpl(param.getLong("orgId"));
        // Paging example: 1,200 invoices with size 500 give the pages [0,500), [500,1000) and
        // [1000,1200).
        for (int from = 0; from < invoices.size(); from += size) {
            // The sublist is copied into its own list so each page is an independent array, but
            // the invoice objects in it are the same as in the request, so marks a subclass sets
            // on them also show on the caller's invoices.
            JSONArray page = new JSONArray(new ArrayList<>(invoices.subList(from, Math.min(from + size, invoices.size()))));
            JSONObject pageParam = new JSONObject();
            // The page request keeps every top-level key of the original request, such as orgId,
            // taxNo and deductibleMode; only invoices is replaced.
            pageParam.putAll(param);
            pageParam.put("invoices", page);
            Map<String, Object> pageResult;
            try {
                pageResult = selectedResult(deductService, pageParam);
            } catch (Exception e) {
                LOGGER.error("农产品处理提交失败，税号：" + param.getString("taxNo"), e);
                StringBuilder message = new StringBuilder();
                setFailMessage(pageParam, ResManager.loadKDString("农产品处理请求异常，请稍后再试。",
                        "AgricInvoiceHandleService_0", "imc-rim-common"), message);
                pageResult = null;
            }
            // A page is accepted only when errcode equals the success code; a null result or any
            // other code makes every invoice on the page a failure, whatever its own selectResult
            // says.
            boolean accepted = pageResult != null && ErrorType.SUCCESS.getCode().equals(pageResult.get("errcode"));
            if (accepted) {
                String batchNo = (String) pageResult.get("batchNo");
                if (StringUtils.isNotBlank(batchNo)) {
                    batchNos.add(batchNo);
                }
            } else if (pageResult != null) {
                appendDescription(description, String.valueOf(pageResult.get("description")));
            }
            for (int i = 0; i < page.size(); i++) {
                JSONObject invoice = page.getJSONObject(i);
                // An invoice counts as a success only when its page was accepted and selectResult
                // is still blank.
                if (accepted && StringUtils.isBlank(invoice.getString("selectResult"))) {
                    successNum++;
                    continue;
                }
                failNum++;
                // The invoice's own reason wins; when it is blank, the page description is used
                // instead.
                String reason = invoice.getString("description");
                if (StringUtils.isBlank(reason) && pageResult != null) {
                    reason = String.valueOf(pageResult.get("description"));
                }
                JSONObject failInvoice = new JSONObject();
                failInvoice.put("invoiceCode", invoice.getString("invoiceCode"));
                failInvoice.put("invoiceNo", invoice.getString("invoiceNo"));
                failInvoice.put("description", reason);
                fail.add(failInvoice);
                // On an accepted page each per-invoice reason is merged into the overall
                // description; on a rejected page only the page description was added.
                if (accepted) {
                    appendDescription(description, reason);
                }
            }
        }
        // Runs once after all pages with every collected batch number; a failure here is only
        // logged, so the returned counts reflect submission, not final processing.
        if (!batchNos.isEmpty()) {
            try {
                queryAsyncSelectResult(batchNos);
            } catch (Exception e) {
                LOGGER.error("农产品处理结果查询失败，税号：" + param.getString("taxNo"), e);
            }
        }
        return buildResult(successNum, failNum, description.toString(), fail);
    }

    private JSONObject buildResult(int successNum, int failNum, String description, JSONArray fail) {
        JSONObject result = new JSONObject();
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("description", description);
        result.put("fail", fail);
        return result;
    }

    /**
     * Appends only non-blank text that is not already a substring of the builder, separated by a
     * space; for example, appending "A", "B", then "A" yields "A B", and a text contained in an
     * earlier entry is also skipped.
     */
    private void appendDescription(StringBuilder description, String text) {
        if (StringUtils.isNotBlank(text) && description.indexOf(text) < 0) {
            if (description.length() > 0) {
                description.append(' ');
            }
            description.append(text);
        }
    }

    protected String getTitle() {
        return ResManager.loadKDString("农产品处理", "AgricInvoiceHandleService_1", "imc-rim-common");
    }

    /**
     * 按发票代码号码把通道返回的失败发票标记到提交的发票上（selectResult 0，description 为原因），并追加到 msg
     */
    protected void handlePartialFail(JSONArray fail, JSONArray invoices, StringBuilder msg, String title) {
        // Each failed entry is compared with every submitted invoice through
        // CommonUtils.compareInvoiceCodeNo, so one failed entry marks every submitted invoice it
        // matches, and one message part is appended per match.
        for (int i = 0; i < fail.size(); i++) {
            JSONObject failInvoice = fail.getJSONObject(i);
            for (int j = 0; j < invoices.size(); j++) {
                JSONObject invoice = invoices.getJSONObject(j);
                if (CommonUtils.compareInvoiceCodeNo(failInvoice, invoice)) {
                    // selectResult "0" is the mark that batchSelectInvoices and
                    // insertSelectAccount read as not accepted.
                    invoice.put("selectResult", SELECT_RESULT_FAIL);
                    invoice.put("description", failInvoice.getString("description"));
                    msg.append(String.format(ResManager.loadKDString("%1$s失败，发票号码%2$s：%3$s；",
                            "AgricInvoiceHandleService_2", "imc-rim-common"), title, invoice.getString("invoiceNo"),
                            failInvoice.getString("description")));
                }
            }
        }
    }

    /**
     * 整页失败：所有发票标记为失败，原因为 msg
     */
    protected void setFailMessage(JSONObject param, String msg, StringBuilder sb) {
        // Marks the invoices of the given request in place; when invoices is absent, only sb
        // receives the message.
        JSONArray invoices = param.getJSONArray("invoices");
        if (invoices != null) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                invoice.put("selectResult", SELECT_RESULT_FAIL);
                invoice.put("description", msg);
            }
        }
        sb.append(msg);
    }

    /**
     * 为受理的发票写勾选日志和台账（异步，处理状态 handleStatus，批次号 batchNo）
     */
    protected void insertSelectAccount(JSONObject param, String handleStatus, String batchNo, String selectType,
                                       String selectStatus) {
        // invoices must be present, as size() is called on it directly; only invoices with a blank
        // selectResult get an account row, so rejected invoices have to be marked before this
        // runs.
        JSONArray invoices = param.getJSONArray("invoices");
        JSONArray accounts = new JSONArray();
        String deductibleMode = param.getString("deductibleMode");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (StringUtils.isNotBlank(invoice.getString("selectResult"))) {
                continue;
            }
            JSONObject account = new JSONObject();
            account.put("batch_no", batchNo);
            account.put("serial_no", invoice.getString("serialNo"));
            account.put("deduction_purpose", deductibleMode);
            account.put("select_status", selectStatus);
            account.put("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
            account.put("handle_status", handleStatus);
            account.put("select_opera_type", "1");
            accounts.add(account);
        }
        JSONObject logParam = new JSONObject();
        logParam.put("orgId", param.getLong("orgId"));
        logParam.put("taxNo", param.getString("taxNo"));
        logParam.put("batchNo", batchNo);
        logParam.put("asyncFlag", "1");
        logParam.put("selectType", selectType);
        logParam.put("selectOperaType", "1");
        logParam.put("deductibleMode", deductibleMode);
        logParam.put("handleStatus", handleStatus);
        // The log and account rows are saved together, even when every invoice was rejected and
        // accounts is empty.
        new SelectAccountService().saveSelectLogAndAccount(logParam, accounts);
    }

    /**
     * 提交后发票的农产品处理状态（rim_invoice.agric_handle_status，3 处理中）
     */
    protected void updateInvoiceSelecting(Map<String, String> serialNoStatusMap) {
        // Keys are serial numbers and values the status to write; serial numbers with no
        // rim_invoice row are ignored, and nothing is saved when none match.
        if (serialNoStatusMap == null || serialNoStatusMap.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,agric_handle_status",
                new QFilter[]{new QFilter("serial_no", "in", new ArrayList<>(serialNoStatusMap.keySet()))});
        for (DynamicObject row : rows) {
            row.set("agric_handle_status", serialNoStatusMap.get(row.getString("serial_no")));
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
