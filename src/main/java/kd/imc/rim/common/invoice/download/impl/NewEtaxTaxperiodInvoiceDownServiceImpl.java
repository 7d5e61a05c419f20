/*
 * Requests the header download of invoices selected in one tax period. The yyyyMM period is
 * checked first, and an existing task for that month blocks a duplicate.
 * InvoiceHeaderDownService.applySelectedTable then makes the actual request.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 数电按税期下载：申请某一税款所属期已勾选发票的表头下载（sync_type 10）
 */
public class NewEtaxTaxperiodInvoiceDownServiceImpl extends NewEtaxDownServiceImpl {

    private static final String SYNC_TYPE_TAXPERIOD = "10";

    /**
     * @param invoiceType 发票类型，海关缴款书按海关缴款书申请，为空时按发票申请
     * @param param       {taxNo, taxPeriod yyyyMM}
     */
    public JSONObject downByParam(String taxNo, Long orgId, Long invoiceType, RequestContext reqContext, JSONObject param) {
        String taxPeriod = param.getString("taxPeriod");
        // A period that cannot be parsed stops here; "202403" gives a date in March 2024, and that
        // month bounds the duplicate check.
        Date startDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        if (startDate == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("税期格式不正确", "NewEtaxTaxperiodInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        // Only the customs type is kept on the task. Any other type, or null, is checked as type 0
        // and applied with "0" as the customs flag.
        boolean custom = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType);
        long logInvoiceType = custom ? InputInvoiceTypeEnum.HGJKS.getCode() : 0L;
        // 同一税期已有处理中或有效期内的申请时不重复申请
        if (existTask(taxNo, startDate, DateUtils.getLastDateOfMonthZero(startDate), logInvoiceType,
                SYNC_TYPE_TAXPERIOD, true)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("该税期已有下载任务，请稍后再试", "NewEtaxTaxperiodInvoiceDownServiceImpl_1", "imc-rim-common"));
        }
        new InvoiceHeaderDownService(orgId).applySelectedTable(taxNo, custom ? "1" : "0", "2", taxPeriod);
        // Success here means only that the request was handed to InvoiceHeaderDownService, not
        // that any data has arrived.
        return ResultContant.createSuccessJSONObject();
    }
}
