/*
 * Builds and sends one 乐企 batch download request for an invoice type and date range, and chooses
 * the API by type. Customs payment bills and VAT withholding certificates have their own APIs;
 * other types are mapped to a 乐企 fplxdm. A successful reply is turned by convertApplyResult into
 * the parent class's result shape and then passed to dealResult with the log and organisation. A
 * failed reply is returned as it came.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.LqApiTypeConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企批量下载申请：发票（PLFPXZSQ）、海关缴款书（PLHGJKSXZSQ）、代扣代缴完税凭证（PLZZSDKDJWSPZXZSQ）
 */
public class LqInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputOutInvoiceApplyServiceImpl.class);

    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType,
                                               Long orgId, String taxNo, Date begin, Date end) {
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // Customs and withholding requests carry no fplxdm and no buyer/seller side; a withholding
        // request also names taxNo as kjywrsbh.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            param.put("api_type", LqApiTypeConstant.CUSTOM_DOWNLOAD);
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            param.put("api_type", LqApiTypeConstant.VAT_WITHHOLD_DOWNLOAD);
            param.put("kjywrsbh", taxNo);
        } else {
            String lqType = InvoiceDownloadConstant.getLqTypeByAwsType(invoiceType);
            // An invoice type with no 乐企 mapping fails before any remote call is made.
            if (StringUtils.isBlank(lqType)) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("乐企不支持该发票类型的下载", "LqInputOutInvoiceApplyServiceImpl_0", "imc-rim-common"));
            }
            param.put("api_type", LqApiTypeConstant.INVOICE_DOWNLOAD);
            param.put("fplxdm", lqType);
            // 1 购买方（进项） 2 销售方（销项）
            param.put("gmfxsfbz", InvoiceDownloadConstant.DATA_TYPE_OUTPUT.equals(dataType) ? "2" : "1");
        }
        // Both dates go out as yyyy-MM-dd in every branch.
        param.put("kprqq", DateUtils.format(begin, DateUtils.YYYY_MM_DD));
        param.put("kprqz", DateUtils.format(end, DateUtils.YYYY_MM_DD));

        JSONObject result = LqConvertUtil.invokeService(param);
        LOGGER.info("乐企下载申请返回{}-{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            // pclsh is null when the reply has no data or the data lacks it, and
            // convertApplyResult receives that null.
            result = convertApplyResult(data == null ? null : data.getString("pclsh"), dataType, invoiceType, begin, end);
            dealResult(result, initDynamicObject, logId, orgId, taxNo);
        }
        return result;
    }
}
