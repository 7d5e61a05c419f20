/*
 * Translates the common deduction request and response shapes to and from LqConvertUtil service
 * calls. Each operation builds a request with api_type and nsrsbh, maps invoices through
 * toLqInvoice and invokes the service. On failure or missing data it returns the raw result
 * unchanged; otherwise it rebuilds the result with the common field names. recordedCommit chains
 * an upload and a result query linked by the returned pclsh. Agricultural handling splits upload
 * and query across agricInvoiceHandle and queryAgricInvoiceHandle.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.LqApiTypeConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企通道（dk type 5），经 LqConvertUtil 调用；乐企字段（fpdm、fphm、pclsh、sbxx 等）在此转为
 * {errcode, description, data {batchNo, fail [{invoiceCode, invoiceNo, description}]}}。
 */
public class LqDeductService extends DeductService {

    private static final Log LOGGER = LogFactory.getLog(LqDeductService.class);

    /**
     * 乐企处理结果 cljg：0 处理中，1 处理完成
     */
    private static final String CLJG_HANDLING = "0";

    public LqDeductService(Long orgId) {
        super(orgId);
    }

    /**
     * 批量上传待处理农产品发票确认清单（PLSCDCLNCPFPQRQD），clfs 为预处理类型
     */
    @Override
    public JSONObject agricInvoiceHandle(JSONObject param) {
        JSONObject request = new JSONObject();
        request.put("api_type", LqApiTypeConstant.AGRIC_INVOICE_UPLOAD);
        request.put("nsrsbh", param.getString("taxNo"));
        request.put("clfs", param.getString("deductibleMode"));
        // toArray turns null into an empty array, so a request without invoices sends an empty
        // fpxx instead of failing.
        JSONArray invoices = toArray(param.get("invoices"));
        JSONArray fpxx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject item = toLqInvoice(invoice);
            // bfje is copied raw from agricPartialAmount, so its type passes through as supplied,
            // and null is stored when it is absent.
            item.put("bfje", invoice.get("agricPartialAmount"));
            fpxx.add(item);
        }
        request.put("fpxx", fpxx);
        // convertBatchResult keeps the service's errcode and description, so a failed upload still
        // comes back in the common shape with an empty data object.
        return convertBatchResult(LqConvertUtil.invokeService(request));
    }

    /**
     * 查询农产品发票确认清单处理结果（CXPLSCDCLNCPFPQRQDCLJG），返回
     * data {status "1" 完成 | "0" 处理中, invoices [{invoiceCode, invoiceNo, result, agricHandleStatus, description}]}
     */
    public JSONObject queryAgricInvoiceHandle(String taxNo, String batchNo) {
        JSONObject request = new JSONObject();
        request.put("api_type", LqApiTypeConstant.AGRIC_INVOICE_QUERY);
        request.put("nsrsbh", taxNo);
        request.put("pclsh", batchNo);
        JSONObject result = LqConvertUtil.invokeService(request);
        JSONObject lqData = result.getJSONObject("data");
        // On an error code or a missing data block, the raw service result is returned
        // untranslated, so callers then see the service's own field names.
        if (!ResultContant.isSuccess(result) || lqData == null) {
            return result;
        }
        JSONObject data = new JSONObject();
        // Only cljg equal to "0" means processing; any other value, including a missing one, is
        // reported as finished "1".
        data.put("status", CLJG_HANDLING.equals(lqData.getString("cljg")) ? "0" : "1");
        JSONArray invoices = new JSONArray();
        JSONArray fpxx = lqData.getJSONArray("fpxx");
        // A missing fpxx list still yields an empty invoices array.
        if (fpxx != null) {
            for (int i = 0; i < fpxx.size(); i++) {
                JSONObject item = fpxx.getJSONObject(i);
                JSONObject invoice = new JSONObject();
                invoice.put("invoiceCode", item.getString("fpdm"));
                invoice.put("invoiceNo", item.getString("fphm"));
                invoice.put("result", item.getString("clzt"));
                invoice.put("agricHandleStatus", item.getString("ncpclzt"));
                invoice.put("description", item.getString("sbyy"));
                invoices.add(invoice);
            }
        }
        data.put("invoices", invoices);
        // The service's errcode and description are carried over, and only data is replaced with
        // the translated form.
        return ResultContant.createJSONObject(result.getString("errcode"), result.getString("description"), data);
    }

    /**
     * 当前税款所属期（HQDQSKSSQYDQSKSSQTJZT 的 skssq）
     */
    @Override
    public String syncGetTaxperiod(String taxNo) {
        JSONObject request = new JSONObject();
        request.put("api_type", LqApiTypeConstant.TAX_PERIOD_STATUS);
        request.put("nsrsbh", taxNo);
        JSONObject result = LqConvertUtil.invokeService(request);
        // Failure is signalled only by the null return and an info log entry; no error code
        // reaches the caller.
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            LOGGER.info("乐企获取当前属期失败，税号：{}，返回：{}", taxNo, result);
            return null;
        }
        return result.getJSONObject("data").getString("skssq");
    }

    /**
     * 批量上传入账发票（PLSCRZFP，每张发票带目标入账状态 rzzt），再按批次流水号查询处理结果（CXFPRZCLJG）。
     * 处理中返回 6910；完成时 data {batchNo, taxPeriod, fail []}。
     */
    @Override
    public JSONObject recordedCommit(JSONObject param) {
        JSONObject request = new JSONObject();
        request.put("api_type", LqApiTypeConstant.RECORDED_INVOICE);
        request.put("nsrsbh", param.getString("taxNo"));
        JSONArray invoices = toArray(param.get("invoices"));
        JSONArray fpxx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject item = toLqInvoice(invoice);
            // Each invoice carries its own target status in rzzt, taken from that invoice's
            // nextEntryMarkStatus.
            item.put("rzzt", invoice.getString("nextEntryMarkStatus"));
            fpxx.add(item);
        }
        request.put("fpxx", fpxx);
        JSONObject applyResult = LqConvertUtil.invokeService(request);
        if (!ResultContant.isSuccess(applyResult) || applyResult.getJSONObject("data") == null) {
            return applyResult;
        }
        // pclsh from the upload is the only link between the two calls, and it is returned as
        // batchNo on completion.
        String pclsh = applyResult.getJSONObject("data").getString("pclsh");

        JSONObject query = new JSONObject();
        query.put("api_type", LqApiTypeConstant.RECORDED_INVOICE_RESULT);
        query.put("nsrsbh", param.getString("taxNo"));
        query.put("pclsh", pclsh);
        // The query is sent right after the upload without waiting.
        JSONObject queryResult = LqConvertUtil.invokeService(query);
        JSONObject lqData = queryResult.getJSONObject("data");
        if (!ResultContant.isSuccess(queryResult) || lqData == null) {
            return queryResult;
        }
        // An unfinished batch returns STATUS_HANDLING with no pclsh in the result.
        if (CLJG_HANDLING.equals(lqData.getString("cljg"))) {
            return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING);
        }
        JSONObject data = new JSONObject();
        data.put("batchNo", pclsh);
        data.put("taxPeriod", lqData.getString("skssq"));
        data.put("fail", convertFail(lqData.getJSONArray("sbxx")));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * Builds the per-invoice fields: the type code via InputInvoiceTypeEnum, a trimmed code with
     * null becoming empty, and invoiceDate copied as is. For example, a blank invoiceNo with
     * etaxInvoiceNo present sends etaxInvoiceNo as fphm.
     */
    private JSONObject toLqInvoice(JSONObject invoice) {
        JSONObject item = new JSONObject();
        String awsType = invoice.getString("invoiceType");
        item.put("fplxdm", InputInvoiceTypeEnum.getLqInvoiceType(awsType));
        item.put("fpdm", StringUtils.trimToEmpty(invoice.getString("invoiceCode")));
        String invoiceNo = invoice.getString("invoiceNo");
        if (StringUtils.isBlank(invoiceNo)) {
            invoiceNo = invoice.getString("etaxInvoiceNo");
        }
        item.put("fphm", invoiceNo);
        item.put("kprq", invoice.getString("invoiceDate"));
        return item;
    }

    private JSONObject convertBatchResult(JSONObject result) {
        JSONObject lqData = result.getJSONObject("data");
        JSONObject data = new JSONObject();
        if (lqData != null) {
            data.put("batchNo", lqData.getString("pclsh"));
            data.put("fail", convertFail(lqData.getJSONArray("sbxx")));
        }
        return ResultContant.createJSONObject(result.getString("errcode"), result.getString("description"), data);
    }

    /**
     * Null sbxx gives an empty list, so fail is always an array; fpdm is trimmed to empty, so
     * failures without a code report "" instead of null.
     */
    private JSONArray convertFail(JSONArray sbxx) {
        JSONArray fail = new JSONArray();
        if (sbxx == null) {
            return fail;
        }
        for (int i = 0; i < sbxx.size(); i++) {
            JSONObject item = sbxx.getJSONObject(i);
            JSONObject failInvoice = new JSONObject();
            failInvoice.put("invoiceCode", StringUtils.trimToEmpty(item.getString("fpdm")));
            failInvoice.put("invoiceNo", item.getString("fphm"));
            failInvoice.put("description", item.getString("sbyy"));
            fail.add(failInvoice);
        }
        return fail;
    }

    /**
     * Precondition: the value must be a JSONArray or something JSON.toJSON turns into one, such as
     * a List of invoice maps.
     */
    private JSONArray toArray(Object value) {
        if (value == null) {
            return new JSONArray();
        }
        return value instanceof JSONArray ? (JSONArray) value : (JSONArray) JSON.toJSON(value);
    }
}
