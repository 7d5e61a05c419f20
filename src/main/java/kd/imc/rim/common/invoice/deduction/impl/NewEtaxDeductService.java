/*
 * Sends every operation through the private post helper to AwsFpyService, choosing one
 * AwsFpyConstant api key per operation and passing the inherited orgId. Most methods build a new
 * body holding only the fields the gateway needs. Header download, agricultural download apply and
 * download query pass the caller's JSON unchanged. post normalises the reply so its callers always
 * receive a non-null JSON object with a non-blank errcode.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 数电（RPA）通道：经发票云的 etax-bill 接口，返回 {errcode, description, account, data}
 */
public class NewEtaxDeductService extends DeductService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);

    /**
     * 表头下载单据类型：1 海关缴款书，2 代扣代缴完税凭证，其他为发票
     */
    private static final String BILL_TYPE_CUSTOMS = "1";
    private static final String BILL_TYPE_WITHHOLDING = "2";

    public NewEtaxDeductService(Long orgId) {
        super(orgId);
    }

    /**
     * 表头下载申请：按单据类型和勾选标识（0 未勾选，其他已勾选）选择接口，返回 data {taskNo?, batchNo}
     */
    public JSONObject downInvoiceHeadApply(JSONObject param) {
        String billType = param.getString("billType");
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        // A missing searchOpt counts as unconfirmed, as does deductFlag "0". Any other flag,
        // including a missing deductFlag inside a present searchOpt, selects the confirmed key.
        boolean unconfirmed = searchOpt == null || "0".equals(searchOpt.getString("deductFlag"));
        String apiKey;
        // For example, billType "2" with deductFlag "1" uses the withholding confirmed key, and an
        // unknown or missing billType falls to the invoice keys.
        if (BILL_TYPE_CUSTOMS.equals(billType)) {
            apiKey = unconfirmed ? AwsFpyConstant.MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED
                    : AwsFpyConstant.MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED;
        } else if (BILL_TYPE_WITHHOLDING.equals(billType)) {
            apiKey = unconfirmed ? AwsFpyConstant.MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED
                    : AwsFpyConstant.MSG_NEW_WITHHOLDING_HEADER_CONFIRMED;
        } else {
            apiKey = unconfirmed ? AwsFpyConstant.MSG_NEW_HEADER_DOWN_UNCONFIRMED
                    : AwsFpyConstant.MSG_NEW_HEADER_DOWN_CONFIRMED;
        }
        return post(apiKey, param);
    }

    @Override
    public JSONObject applyDownAgricInvoice(JSONObject param) {
        return post(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_DOWN_APPLY, param);
    }

    /**
     * 按申请批次查询待处理农产品发票：{taxNo, batchNo}
     */
    public JSONObject downAgricInvoice(JSONObject param) {
        return post(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_DOWN_QUERY, param);
    }

    @Override
    public JSONObject agricInvoiceHandle(JSONObject param) {
        // Only taxNo, deductibleMode and invoices are forwarded, and invoices is passed as given
        // without per-invoice mapping.
        JSONObject body = new JSONObject();
        body.put("taxNo", param.getString("taxNo"));
        body.put("deductibleMode", param.getString("deductibleMode"));
        body.put("invoices", param.get("invoices"));
        return post(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY, body);
    }

    /**
     * 按批次号查询农产品处理结果，data {status "1" 完成 | "0" 处理中, invoices [{invoiceCode, invoiceNo, result, agricHandleStatus, description}]}
     */
    public JSONObject queryAgricInvoiceHandle(String taxNo, String batchNo) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        body.put("batchNo", batchNo);
        return post(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY, body);
    }

    @Override
    public String syncGetTaxperiod(String taxNo) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        JSONObject result = post(AwsFpyConstant.MSG_NEW_FPDK_GET_TAX_PERIOD, body);
        // On an error code or missing data, the gateway reply is logged and null is returned, so
        // callers learn of the failure only through the null.
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            LOGGER.info("获取当前属期失败，税号：{}，返回：{}", taxNo, result);
            return null;
        }
        return result.getJSONObject("data").getString("taxPeriod");
    }

    /**
     * 入账提交/撤销：{taxNo, operateType, nextEntryMarkStatus, invoices}，返回 data {batchNo, taxPeriod, fail[]}
     */
    @Override
    public JSONObject recordedCommit(JSONObject param) {
        // nextEntryMarkStatus is sent once at the top level for the whole request rather than per
        // invoice.
        JSONObject body = new JSONObject();
        body.put("taxNo", param.getString("taxNo"));
        body.put("operateType", param.getString("operateType"));
        body.put("nextEntryMarkStatus", param.getString("nextEntryMarkStatus"));
        body.put("invoices", param.get("invoices"));
        return post(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_COMMIT, body);
    }

    private JSONObject post(String apiKey, JSONObject body) {
        // taxNo is read from the body itself, so every body passed to post must contain it.
        String taxNo = body.getString("taxNo");
        JSONObject result = AwsFpyService.newInstance().postAppJsonByTenantNew(apiKey, orgId, body, null, taxNo, false);
        // A null gateway reply becomes a FAIL result with a localised message, so callers never
        // need a null check.
        if (result == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("请求税局通道失败，请稍后再试。", "NewEtaxDeductService_0", "imc-rim-common"));
        }
        // A reply without errcode is given the FAIL code, so no result leaves post with a blank
        // errcode.
        if (StringUtils.isBlank(result.getString("errcode"))) {
            result.put("errcode", ErrorType.FAIL.getCode());
        }
        return result;
    }
}
