/*
 * Specializes the new e-tax download flow for agricultural invoices. Old tasks are rerun from the
 * parameters saved in the log's json_tag. Rows written to the temporary table get fixed status and
 * data type values. Direct download requests go to NewEtaxDeductService once the tax number is
 * confirmed not to be a small-scale taxpayer.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.TenantUtils;

public class NewAgricInvoiceTableDownServiceImpl extends NewEtaxDownServiceImpl {

    private static Log LOGGER = LogFactory.getLog(NewAgricInvoiceTableDownServiceImpl.class);

    @Override
    protected void handleOldTask(DynamicObject downLog, String inout, String invoiceType, Long orgId, String taxNo) {
        // json_tag 有值时按其中的参数下载农产品发票
        String json = downLog.getString("json_tag");
        JSONObject paramJson = new JSONObject();
        // An empty json_tag leaves the old task untouched, since no download is started.
        if (StringUtils.isNotEmpty(json)) {
            // Parse errors and download errors are both caught and logged here, so one bad log
            // record does not stop the caller.
            try {
                paramJson = JSONObject.parseObject(json);
                InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
                invoiceHeaderDownService.downAgricInvoice(taxNo, orgId, paramJson, downLog.getLong("id"));
            } catch (Exception e) {
                LOGGER.error("json数据错误" + taxNo, e);
            }
        }
    }

    @Override
    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum, String status, String dataType) {
        // 状态和数据类型固定为 9
        super.insertInputOutDataToTmp(downLog, dataJson, inout, totalNum, "9", "9");
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        String taxNo = bodyParam.getString("taxNo");
        // Small-scale taxpayers get an error result before any deduction service is created or
        // called.
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DOWN);
        }

        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.downAgricInvoice(bodyParam);
    }
}
