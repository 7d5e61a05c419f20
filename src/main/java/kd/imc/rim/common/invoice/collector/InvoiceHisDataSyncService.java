/*
 * Two entry points pull invoices from the cloud: syncExpenseInfo by one bill and syncBySerialsNew
 * by serial numbers. Both send through post, which throws on a missing or failed reply. Every
 * invoice then goes to saveInvoice, which tags it with resource, org and user and stores it
 * through the save service for its type. Only stored invoices are counted, and only they join the
 * bill.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.CollectTypeConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceFileSaveService;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang3.StringUtils;

/**
 * Pulls invoices kept in the public invoice cloud (main channel, config dim_imc_config_fpy) into
 * the local pool. Each pulled invoice is the cloud's invoice JSON with its files under
 * invoiceFiles [{resource, fileExtends, url, fileName, updateTime}]; it is stored as a checked
 * invoice of the given org.
 */
public class InvoiceHisDataSyncService {

    private static final Log logger = LogFactory.getLog(InvoiceHisDataSyncService.class);

    private static final String RESOURCE_AWS = "aws";

    /**
     * Pulls one bill of the cloud (msg_getInvoiceByExpense, request {expenseId, clientId}; reply
     * data {expenseId, expenseNum, expenseType, entityId, status, invoices [invoice + expenseAmount],
     * covers [{coverNo, fileUrl}]}), stores its invoices and keeps the bill as rim_expense with
     * resource "aws" (its relations and covers with it). A null token is fetched for the org.
     * Returns the number of invoices stored.
     */
    public static int syncExpenseInfo(Long orgId, String clientId, String expenseId, String token) {
        // A new service object is made per call; with no token, one is fetched for the org before
        // the request.
        AwsFpyService awsService = AwsFpyService.newInstance();
        if (StringUtils.isEmpty(token)) {
            token = awsService.getAccessToken(orgId);
        }
        JSONObject body = new JSONObject();
        body.put("expenseId", expenseId);
        body.put("clientId", clientId);
        // post throws on failure, so a successful reply without data returns 0 and stores neither
        // invoices nor the bill.
        JSONObject data = post(awsService, AwsFpyConstant.MSG_GET_INVOICE_BY_EXPENSE, token, body).getJSONObject("data");
        if (data == null) {
            return 0;
        }
        JSONArray invoices = data.getJSONArray("invoices");
        // The current request user becomes both the operator of each invoice and the bill user.
        String userId = RequestContext.get().getUserId();
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<>(invoices == null ? 0 : invoices.size());
        if (invoices != null) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // A null org is passed as 0, which saveInvoice treats as no org, so the invoice
                // keeps any org_id it already carries. The collect type is always SYNC_AWS here.
                String serialNo = saveInvoice(orgId == null ? 0L : orgId, userId, invoice, CollectTypeConstant.SYNC_AWS);
                // Skipped invoices are left out of the bill's invoice list.
                if (serialNo == null) {
                    continue;
                }
                ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
                invoiceDTO.setSerialNo(serialNo);
                // Each stored invoice is linked with the amount the bill claims for it.
                invoiceDTO.setExpenseAmount(invoice.getBigDecimal("expenseAmount"));
                invoiceDTO.setAllowRepeat(Boolean.TRUE);
                invoiceList.add(invoiceDTO);
            }
        }

        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(expenseId);
        dto.setExpenseNum(data.getString("expenseNum"));
        dto.setExpenseType(data.getString("expenseType"));
        dto.setEntityId(data.getString("entityId"));
        dto.setResource(RESOURCE_AWS);
        dto.setOrgId(orgId);
        // A bill without a status is kept with EXPENS_STATUS_30.
        dto.setStatus(StringUtils.defaultIfEmpty(data.getString("status"), ExpenseConstant.EXPENS_STATUS_30));
        dto.setBillUser(userId);
        dto.setInvoiceList(invoiceList);
        JSONArray covers = data.getJSONArray("covers");
        if (covers != null && !covers.isEmpty()) {
            List<ExpenseCoverDTO> coverList = new ArrayList<>(covers.size());
            for (int i = 0; i < covers.size(); i++) {
                JSONObject cover = covers.getJSONObject(i);
                ExpenseCoverDTO coverDTO = new ExpenseCoverDTO();
                coverDTO.setCoverNo(cover.getString("coverNo"));
                coverDTO.setLocalUrl(cover.getString("fileUrl"));
                coverDTO.setSnapshotUrl(cover.getString("snapshotUrl"));
                // "pdf", in any case, is stored as 1; any other fileType, including a missing one,
                // is stored as 2.
                coverDTO.setFileType("pdf".equalsIgnoreCase(cover.getString("fileType")) ? 1 : 2);
                coverList.add(coverDTO);
            }
            dto.setCoverDTOList(coverList);
        }
        // The bill is saved only after all invoices, so its relations name serial numbers that are
        // already stored; a failure here leaves those invoices in place.
        new ExpenseService().saveSingle(dto);
        // Counts stored invoices only: 5 pulled with 1 of an unsupported type gives 4.
        return invoiceList.size();
    }

    /**
     * Pulls the invoices of the serial numbers (query_invoice, request {serialNos}; reply data
     * [invoice]) with the caller's token and stores them for the org, collected from resource.
     * Returns the number of invoices stored.
     */
    public static int syncBySerialsNew(long org, RequestContext rc, AwsFpyService awsService, String token,
            JSONArray serialNos, String resource) {
        // A null or empty list returns 0 without calling the cloud.
        if (serialNos == null || serialNos.isEmpty()) {
            return 0;
        }
        JSONObject body = new JSONObject();
        body.put("serialNos", serialNos);
        JSONArray invoices = post(awsService, AwsFpyConstant.MSG_QUERY_INVOICE, token, body).getJSONArray("data");
        if (invoices == null) {
            return 0;
        }
        // Without a context argument, the thread's current context supplies the user.
        String userId = rc == null ? RequestContext.get().getUserId() : rc.getUserId();
        int count = 0;
        for (int i = 0; i < invoices.size(); i++) {
            // Any error other than an unsupported type propagates from the save service and stops
            // the loop, leaving earlier invoices stored.
            if (saveInvoice(org, userId, invoices.getJSONObject(i), resource) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the URL from the API key and token and posts the body as JSON. A null reply throws
     * 9999, and an unsuccessful one throws with the cloud's own errcode and description, so
     * callers only ever get successful replies.
     */
    private static JSONObject post(AwsFpyService awsService, String apiKey, String token, JSONObject body) {
        String url = awsService.getUrl(apiKey, token);
        JSONObject reply = awsService.postAppJson(url, body.toJSONString());
        if (reply == null) {
            throw new MsgException("9999", ResManager.loadKDString("发票云响应为空。", "InvoiceHisDataSyncService_0", "imc-rim-common"));
        }
        if (!ResultContant.isSuccess(reply)) {
            throw new MsgException(reply.getString("errcode"), reply.getString("description"));
        }
        return reply;
    }

    /**
     * Stores one pulled invoice (its newest file taken from invoiceFiles); an invoice of an unknown
     * type is skipped. Returns its serial number, or null when skipped.
     */
    private static String saveInvoice(long orgId, String userId, JSONObject invoice, String resource) {
        // The invoice JSON is changed in place: resource, org, operator and the default check
        // status are written into the caller's object.
        invoice.put("resource", resource);
        if (orgId > 0L) {
            invoice.put("org_id", orgId);
        }
        invoice.put(InvoiceSaveConstant.OPERATE_USER_ID, userId);
        // An invoice without a check status is stored as checked ("1"); a status sent by the cloud
        // is kept.
        if (StringUtils.isEmpty(invoice.getString("checkStatus"))) {
            invoice.put("checkStatus", "1");
        }
        InvoiceFileSaveService.setFileInfoFromAWS(invoice);
        // The save service is chosen by the cloud's invoiceType string.
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
        if (saveService == null) {
            logger.info("公有云同步发票类型不支持：{}，{}", invoice.getString("serialNo"), invoice.getString("invoiceType"));
            return null;
        }
        return saveService.save(invoice).getSerialNo();
    }
}
