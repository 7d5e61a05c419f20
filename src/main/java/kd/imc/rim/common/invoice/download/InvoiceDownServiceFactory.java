/*
 * Looks up the download channel for a tax number through DeductionConstant.getDownDkType and
 * returns the matching application service. Any channel other than DK_TYPE_LQ, including an
 * unresolved one, throws MsgException with the tax number formatted into the localised message.
 */
package kd.imc.rim.common.invoice.download;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.download.impl.LqInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 按税号的发票采集渠道取下载服务
 */
public class InvoiceDownServiceFactory {

    /**
     * 下载申请服务；只有乐企渠道（5）支持批量下载申请，其他渠道抛出 MsgException
     */
    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        String downDkType = DeductionConstant.getDownDkType(taxNo);
        if (DeductionConstant.DK_TYPE_LQ.equals(downDkType)) {
            return new LqInputOutInvoiceApplyServiceImpl();
        }
        throw new MsgException(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString(
                "税号%s的发票采集渠道不支持下载申请", "InvoiceDownServiceFactory_0", "imc-rim-common"), taxNo));
    }
}
