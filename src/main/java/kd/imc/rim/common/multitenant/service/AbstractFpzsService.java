/*
 * Shared base of the invoice-assistant services: subclasses implement the bill, invoice, voucher
 * and download operations, and this class adds operations that combine them with common helpers.
 * syncSimInvoice stores externally supplied invoices through the per-type save service, and
 * downOutFile fetches a stored file through the subclass's queryFile. The protected helpers read a
 * bill from a request, push bill-invoice relations to the cloud bill data service, and delegate
 * queries and date conversion to FpzsService. They also check and apply the edit of an overseas
 * receipt; setParamValue skips a currency it cannot find, so only validateParamValue reports one.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCloudClient;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The invoice-assistant service behind FpzsService and the open API: bill relations, queries,
 * checks, vouchers, downloads and syncs. Results are {errcode, description, data}.
 */
public abstract class AbstractFpzsService {

    private static final Log logger = LogFactory.getLog(AbstractFpzsService.class);

    /**
     * Invoice keys that may hold file links; syncSimInvoice probes each one and drops those it
     * cannot read, checking both spellings of the pdf and ofd keys.
     */
    private static final String[] FILE_URL_KEYS = {"pdfUrl", "pdfurl", "ofdUrl", "ofdurl", "xmlUrl", "imageUrl",
            "snapshotUrl", "kdcloudUrl", "localUrl"};

    /**
     * The implementation to use: the local one (FpzsLocalService), the only one this module carries
     * (MultiTenantService.isMultiTenant() is false here).
     */
    public static AbstractFpzsService newInstance() {
        return new FpzsLocalService();
    }

    /**
     * The operations below are supplied by the concrete subclass; downOutFile relies on queryFile.
     */
    public abstract Map<String, Object> billCreate(Map<String, Object> param);

    public abstract Map<String, Object> billUpdate(Map<String, Object> param);

    public abstract Map<String, Object> statusUpdate(Map<String, Object> param);

    public abstract Map<String, Object> save(Map<String, Object> param);

    public abstract Map<String, Object> saveBatch(List<Map<String, Object>> paramList);

    public abstract Map<String, Object> deleteBatch(List<Map<String, Object>> param);

    public abstract Map<String, Object> getAiRecognitionResult(Map<String, Object> param);

    public abstract Map<String, Object> asyncAiRecognition(Map<String, Object> param);

    public abstract Map<String, Object> delete(Map<String, Object> param);

    public abstract Map<String, Object> deleteAttach(Map<String, Object> param);

    public abstract Map<String, Object> deleteInvoice(List<String> serialList);

    public abstract Map<String, Object> query(List<String> serialList, String resource, String orgType);

    public abstract Map<String, Object> queryVerify(Map<String, Object> param);

    public abstract Map<String, Object> check(Map<String, Object> param);

    public abstract Map<String, Object> checkNew(Map<String, Object> param);

    public abstract Map<String, Object> saveVoucherCover(Map<String, Object> param);

    public abstract Map<String, Object> saveVoucher(Map<String, Object> param);

    public abstract Map<String, Object> queryInvoiceAndFile(Map<String, Object> param);

    public abstract Map<String, Object> queryInvoice(Map<String, Object> param);

    public abstract Map<String, Object> queryAttach(Map<String, Object> param);

    public abstract Map<String, Object> queryCover(Map<String, Object> param);

    public abstract Map<String, Object> deleteVoucher(Map<String, Object> param);

    public abstract List<Map<String, String>> queryFile(List<String> serialList);

    public abstract Map<String, Object> signInvoice(List<String> serialNos);

    public abstract Map<String, Object> unSignInvoice(List<String> serialNos);

    public abstract Map<String, Object> dapVoucherWriteBack(Map<String, Object> param);

    public abstract Map<String, Object> recognitionCheck(Map<String, Object> param) throws InterruptedException;

    public abstract Map<String, Object> editInvoice(Map<String, Object> param);

    public abstract Map<String, Object> outInvoiceApply(Map<String, Object> param);

    public abstract Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param);

    public abstract Map<String, Object> stopInvoiceDownload(Map<String, Object> param);

    public abstract Map<String, Object> syncAwsHisBillData(Map<String, Object> param);

    public abstract Map<String, Object> apUpdateNotify(Map<String, Object> param);

    public abstract Map<String, Object> autoSaveBillInvoiceEntry(Map<String, Object> param);

    public abstract Map<String, Object> queryBillEvpData(Map<String, Object> param);

    public abstract Map<String, Object> agricHandle(Map<String, Object> param);

    /**
     * 同步外部发票: {invoiceData: [invoice JSON], resource, orgId}. Each invoice is stored as a
     * checked invoice of the org; a file URL that cannot be read is left out. data holds one
     * {serialNo, invoiceNo, status "1"|"0", description} per invoice, in request order.
     */
    public Map<String, Object> syncSimInvoice(Map<String, Object> param) {
        // An empty request or an empty invoiceData returns PARAM_NULL without touching any
        // invoice.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // fastjson converts the nested maps and lists of the request, so invoiceData can be read
        // as a JSONArray of JSONObjects.
        JSONObject paramObj = (JSONObject) JSON.toJSON(param);
        JSONArray invoices = paramObj.getJSONArray("invoiceData");
        if (invoices == null || invoices.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // An empty or missing resource falls back to the open-API collect type, and the result is
        // stamped on every invoice.
        String resource = StringUtils.defaultIfEmpty(paramObj.getString("resource"), CollectTypeConstant.open_api);
        JSONArray data = new JSONArray();
        // The call fails as a whole only when no invoice was saved; with mixed results it
        // succeeds, and each item's status shows which invoices were stored.
        boolean anySaved = false;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject item = new JSONObject();
            // invoiceNo is echoed first, so even a rejected invoice can be matched to its item.
            item.put("invoiceNo", invoice.getString("invoiceNo"));
            // The invoice type chooses the save service; a type without one is reported on its
            // item, and the loop moves on to the next invoice.
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            if (saveService == null) {
                item.put("status", "0");
                item.put("description", ResManager.loadKDString("发票类型不支持。", "AbstractFpzsService_1", "imc-rim-common"));
                data.add(item);
                continue;
            }
            for (String key : FILE_URL_KEYS) {
                String url = invoice.getString(key);
                // Each link is checked by reading its content; a link that returns nothing is
                // logged and removed, so the invoice is saved without it.
                if (StringUtils.isNotEmpty(url) && FileUtils.getFileContent(url) == null) {
                    logger.info("syncSimInvoice-文件不存在{}", url);
                    invoice.remove(key);
                }
            }
            // Set after the file check, this overwrites any resource the invoice already carried.
            invoice.put("resource", resource);
            // The request's orgId fills only invoices that carry no org_id of their own.
            if (paramObj.get("orgId") != null && invoice.get("org_id") == null) {
                invoice.put("org_id", paramObj.get("orgId"));
            }
            // Invoices are stored as already checked unless checkStatus says otherwise.
            if (StringUtils.isEmpty(invoice.getString("checkStatus"))) {
                invoice.put("checkStatus", "1");
            }
            // Only MsgException is turned into a failed item; any other exception ends the whole
            // call, and no data is returned.
            try {
                InvoiceSaveResult saveResult = saveService.save(invoice);
                // serialNo is the one the save service assigned, so the caller can address the
                // stored invoice later.
                item.put("serialNo", saveResult.getSerialNo());
                item.put("status", "1");
                anySaved = true;
            } catch (MsgException e) {
                item.put("status", "0");
                item.put("description", e.getErrorMsg());
            }
            data.add(item);
        }
        // For example, three invoices with none saved return FAIL with all three items in data,
        // while one saved out of three returns success.
        if (!anySaved) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ErrorType.FAIL.getName(), data);
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 下载附件: {serialNo}. data is {serialNo, fileType, fileName, content (base64)} of the stored
     * original file of the invoice (pdf, ofd or image, as original_type says).
     */
    public Map<String, Object> downOutFile(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // serialNo may come as any type and is read through its string form.
        String serialNo = param.get("serialNo") == null ? null : String.valueOf(param.get("serialNo"));
        if (StringUtils.isEmpty(serialNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        List<String> serialList = new ArrayList<>(1);
        serialList.add(serialNo);
        List<Map<String, String>> files = queryFile(serialList);
        // Only the first file entry is used; no entry leaves url null.
        String url = files == null || files.isEmpty() ? null : files.get(0).get("downloadUrl");
        Pair<String, byte[]> content = FileUtils.getFileContent(url);
        // A file that cannot be read ends the call with FAIL and a not-found message before url is
        // used again.
        if (content == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("发票文件不存在。", "AbstractFpzsService_2", "imc-rim-common"));
        }
        JSONObject data = new JSONObject();
        data.put("serialNo", serialNo);
        data.put("fileType", content.getLeft());
        // The name is the text after the last slash, so .../a/b.pdf gives b.pdf, and a URL without
        // a slash is used whole.
        data.put("fileName", url.substring(url.lastIndexOf('/') + 1));
        // The bytes travel base64-encoded inside the JSON result.
        data.put("content", Base64.getEncoder().encodeToString(content.getRight()));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * The bill of a request, as the bill API reads it (FpzsCommonService.getNewExpenseDTO); the
     * input is logged under param.rim_operate_method.
     */
    protected ExpenseDTO getExpenseDTO(Map<String, Object> param) {
        return FpzsCommonService.getNewExpenseDTO(param);
    }

    /**
     * Pushes the saved bill relation to the bill data service of the invoice cloud. The bill is
     * stored already, so a failed push is only logged; nothing is sent without cloud credentials.
     */
    protected void pushBdsBySave(ExpenseDTO dto) {
        pushBds("save", dto);
    }

    /**
     * Pushes the deletion of a bill relation, as pushBdsBySave.
     */
    protected void pushBdsByDelete(ExpenseDTO dto) {
        pushBds("delete", dto);
    }

    /**
     * Builds the push body {operate, bill fields, invoices [{serialNo, expenseAmount}], coverNos}
     * from the bill.
     */
    private void pushBds(String operate, ExpenseDTO dto) {
        if (dto == null || !ExpenseCloudClient.isConfigured()) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("operate", operate);
        body.put("expenseId", dto.getExpenseId());
        body.put("expenseNum", dto.getExpenseNum());
        body.put("expenseType", dto.getExpenseType());
        body.put("entityId", dto.getEntityId());
        body.put("resource", dto.getResource());
        body.put("orgId", dto.getOrgId());
        body.put("bussinSysBillStatus", dto.getBussinSysBillStatus());
        JSONArray invoices = new JSONArray();
        // Null invoice or cover lists become empty arrays, so the body always carries both keys.
        if (dto.getInvoiceList() != null) {
            for (ExpenseInvoiceDTO invoiceDTO : dto.getInvoiceList()) {
                JSONObject invoice = new JSONObject();
                invoice.put("serialNo", invoiceDTO.getSerialNo());
                invoice.put("expenseAmount", invoiceDTO.getExpenseAmount());
                invoices.add(invoice);
            }
        }
        body.put("invoices", invoices);
        JSONArray coverNos = new JSONArray();
        if (dto.getCoverDTOList() != null) {
            for (ExpenseCoverDTO cover : dto.getCoverDTOList()) {
                coverNos.add(cover.getCoverNo());
            }
        }
        body.put("coverNos", coverNos);
        // Only MsgException is caught and logged; any other exception reaches the caller.
        try {
            ExpenseCloudClient.post(ExpenseCloudClient.BDS_PUSH_PATH, dto.getOrgId(), body);
        } catch (MsgException e) {
            logger.info("单据发票关系推送BDS失败，单据：{}，{}", dto.getExpenseId(), e.getErrorMsg());
        }
    }

    /**
     * Same as FpzsService.query(list).
     */
    protected Map<String, Object> query(List<String> serialList) {
        // A new FpzsService is made on every call, so these delegates share no state with it.
        return new FpzsService().query(serialList);
    }

    /**
     * Same as FpzsService.query(list, resource).
     */
    protected Map<String, Object> query(List<String> serialList, String resource) {
        return new FpzsService().query(serialList, resource);
    }

    /**
     * Same as FpzsService.convertDateLong.
     */
    protected void convertDateLong(Map<String, Object> bodyMap, String... timeKeys) {
        new FpzsService().convertDateLong(bodyMap, timeKeys);
    }

    /**
     * Checks the edit of an overseas receipt: totalAmount must be a number, an invoiceDate must be
     * a date and a currencyName must name a currency (bd_currency number or name).
     */
    protected void validateParamValue(JSONObject paramJson) {
        // A missing totalAmount fails too: trim on null throws, and the catch turns it into the
        // same not-a-number error with null as the value.
        String totalAmount = paramJson.getString("totalAmount");
        try {
            // For example, 12.50 passes and 12,50 fails.
            new BigDecimal(totalAmount.trim());
        } catch (RuntimeException e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "“合计金额”[%s]不是数字。", "AbstractFpzsService_3", "imc-rim-common"), totalAmount));
        }
        Object invoiceDate = paramJson.get("invoiceDate");
        // A null or empty invoiceDate is allowed; only a present value that does not parse is
        // rejected.
        if (invoiceDate != null && !"".equals(invoiceDate) && DateUtils.parseDateValue(invoiceDate) == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "“开票日期”[%s]格式错误。", "AbstractFpzsService_4", "imc-rim-common"), invoiceDate));
        }
        String currencyName = paramJson.getString("currencyName");
        // The currency is looked up by findCurrency, which matches a number or a name.
        if (StringUtils.isNotEmpty(currencyName) && findCurrency(currencyName) == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "币别[%s]不存在。", "AbstractFpzsService_5", "imc-rim-common"), currencyName));
        }
    }

    /**
     * Copies the edited fields onto an invoice row (rim_invoice or its overseas type row): buyer
     * and seller name, address and account, country, invoice number and date, totalAmount, the
     * currency named by currencyName and invoiceType. Absent values leave a field as it is.
     */
    protected void setParamValue(DynamicObject invoice, JSONObject paramJson) {
        // String fields use getString, so an empty string in the request is written and clears the
        // field, while an absent key leaves it as it is.
        setIfPresent(invoice, "buyer_name", paramJson.getString("buyerName"));
        setIfPresent(invoice, "buyer_address", paramJson.getString("buyerAddress"));
        setIfPresent(invoice, "buyer_account", paramJson.getString("buyerAccount"));
        setIfPresent(invoice, "saler_name", paramJson.getString("salerName"));
        setIfPresent(invoice, "saler_address", paramJson.getString("salerAddress"));
        setIfPresent(invoice, "saler_account", paramJson.getString("salerAccount"));
        setIfPresent(invoice, "country", paramJson.getString("country"));
        setIfPresent(invoice, "invoice_no", paramJson.getString("invoiceNo"));
        // When parseDateValue yields null, invoice_date is left as it was.
        Date invoiceDate = DateUtils.parseDateValue(paramJson.get("invoiceDate"));
        setIfPresent(invoice, "invoice_date", invoiceDate);
        String totalAmount = paramJson.getString("totalAmount");
        // Unlike the text fields, an empty totalAmount is skipped rather than written.
        if (StringUtils.isNotEmpty(totalAmount)) {
            invoice.set("total_amount", BigDecimalUtil.transDecimal(totalAmount));
        }
        String currencyName = paramJson.getString("currencyName");
        if (StringUtils.isNotEmpty(currencyName)) {
            DynamicObject currency = findCurrency(currencyName);
            // An unknown currency is skipped here; validateParamValue must run first for it to be
            // rejected.
            if (currency != null) {
                invoice.set("currencyid", currency.getLong("id"));
                invoice.set("currency_name", currency.getString("name"));
            }
        }
        Long invoiceType = paramJson.getLong("invoiceType");
        // Only a type that InputInvoiceTypeEnum maps to an entity is written; any other value
        // leaves invoice_type unchanged.
        if (invoiceType != null && StringUtils.isNotEmpty(InputInvoiceTypeEnum.getEntity(invoiceType))) {
            invoice.set("invoice_type", invoiceType);
        }
    }

    private static void setIfPresent(DynamicObject invoice, String field, Object value) {
        if (value != null) {
            invoice.set(field, value);
        }
    }

    private static DynamicObject findCurrency(String currencyName) {
        // A currency matches by number or by name; queryOne returns a single row, which supplies
        // both the id and the name.
        QFilter filter = new QFilter("number", "=", currencyName).or("name", "=", currencyName);
        return QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[] {filter});
    }
}
