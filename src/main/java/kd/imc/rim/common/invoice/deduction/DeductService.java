/*
 * Base client for one tax channel, bound to an organisation id when it is built. Every channel
 * operation defaults to a failure: a dedicated not-supported error for the agricultural
 * operations, the generic notSupport result for the others, and null for the tax period. A
 * subclass therefore overrides only what its channel offers. checkRecordedInvoiceParam is the one
 * concrete check, run on each invoice to reject one missing a field that recording requires.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 一个税局通道（航信、数电、乐企）的客户端，绑定组织。
 * 返回 {errcode "0000", description, account?, data}；通道不支持的操作返回失败结果。
 */
public abstract class DeductService {

    private static final int DEFAULT_MAX_SIZE_RECORDED = 500;

    /**
     * 一次入账提交的最大发票数
     */
    public int maxSizeRecorded = DEFAULT_MAX_SIZE_RECORDED;

    protected Long orgId;

    protected DeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 申请下载待处理农产品发票
     */
    public JSONObject applyDownAgricInvoice(JSONObject param) {
        return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
    }

    /**
     * 农产品发票处理（异步，返回批次号）
     */
    public JSONObject agricInvoiceHandle(JSONObject param) {
        return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
    }

    /**
     * 全量进销项发票下载（一页）
     */
    public JSONObject downFullInvoice(JSONObject param) {
        return notSupport();
    }

    /**
     * 当前税款所属期 yyyyMM，获取失败为 null
     */
    public String syncGetTaxperiod(String taxNo) {
        return null;
    }

    /**
     * 税局入账要求的必填项：发票类型、号码（纸票另需代码）、开票日期、销方税号、税额和目标入账状态
     */
    public JSONObject checkRecordedInvoiceParam(JSONObject invoice, String operateType) {
        // Checks run in a fixed order and stop at the first failure, so only one field is named;
        // for example, an invoice with neither type nor number reports invoiceType.
        String missing = null;
        String awsType = invoice.getString("invoiceType");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        // The type must be non-blank and map through InputInvoiceTypeEnum to a positive id.
        if (StringUtils.isBlank(awsType) || invoiceType == null || invoiceType <= 0) {
            missing = "invoiceType";
        } else if (StringUtils.isBlank(invoice.getString("invoiceNo"))
                && StringUtils.isBlank(invoice.getString("etaxInvoiceNo"))) {
            missing = "invoiceNo";
        } else if (!InputInvoiceTypeEnum.isEleInvoice(invoiceType)
                && StringUtils.isBlank(invoice.getString("invoiceCode"))) {
            missing = "invoiceCode";
        } else if (StringUtils.isBlank(invoice.getString("invoiceDate"))) {
            missing = "invoiceDate";
        } else if (StringUtils.isBlank(invoice.getString("salerTaxNo"))) {
            missing = "salerTaxNo";
        } else if (invoice.get("totalTaxAmount") == null) {
            missing = "totalTaxAmount";
        } else if (StringUtils.isBlank(invoice.getString("nextEntryMarkStatus"))) {
            missing = "nextEntryMarkStatus";
        } else if (RecordedConstant.OPERATE_REVOKE.equals(operateType)
                && !RecordedConstant.STATUS_RECORDED_DEDUCT.equals(invoice.getString("entryMarkStatus"))
                && !RecordedConstant.STATUS_RECORDED_NOT_DEDUCT.equals(invoice.getString("entryMarkStatus"))) {
            missing = "entryMarkStatus";
        }
        if (missing != null) {
            // The result carries PARAM_ERROR's code and names the key of the offending field.
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("入账必填项%s不正确。", "DeductService_0", "imc-rim-common"), missing));
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 提交入账或撤销入账
     */
    public JSONObject recordedCommit(JSONObject param) {
        return notSupport();
    }

    protected JSONObject notSupport() {
        return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("该通道不支持此操作。", "DeductService_1", "imc-rim-common"));
    }
}
