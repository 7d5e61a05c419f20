/*
 * Picks a DeductService or AgricInvoiceHandleService implementation by comparing a channel string
 * with the DeductionConstant channel values. Deduction requests get an instance bound to the
 * caller's organisation id. Recorded-entry and agricultural handling get instances with no
 * organisation. The deduction method fails fast with MsgException on a blank or unknown channel,
 * but the other two return null, so their callers must check for null before use.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.deduction.impl.LqAgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewAgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 按通道（dk type：3 航信，4 数电，5 乐企）取税局服务
 */
public class DeductServiceFactory {

    /**
     * Private constructor, because every factory method is static.
     */
    private DeductServiceFactory() {
    }

    /**
     * 通道为空抛出 3202，不支持的通道抛出 2002
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        // Blank is tested before any match, so an empty or whitespace channel reports the
        // missing-channel error instead of the unsupported-channel one.
        if (StringUtils.isBlank(dkType)) {
            throw new MsgException(ErrorType.DKTYPE_NULL.getCode(), ErrorType.DKTYPE_NULL.getName());
        }
        if (DeductionConstant.DK_TYPE_AISINO.equals(dkType)) {
            return new AisinoDeductService(orgId);
        }
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            return new NewEtaxDeductService(orgId);
        }
        if (DeductionConstant.DK_TYPE_LQ.equals(dkType)) {
            return new LqDeductService(orgId);
        }
        // The rejected value is appended after a colon, so channel 9 gives the parameter-error
        // name followed by ":9".
        throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ErrorType.PARAM_ERROR.getName() + ":" + dkType);
    }

    /**
     * 入账只支持数电和乐企，其他通道返回 null
     */
    public static DeductService newInstanceForRecordedHandle(String dkType) {
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            // orgId is null here, so NewEtaxDeductService.post forwards a null organisation to its
            // gateway call.
            return new NewEtaxDeductService(null);
        }
        if (DeductionConstant.DK_TYPE_LQ.equals(dkType)) {
            return new LqDeductService(null);
        }
        return null;
    }

    /**
     * 农产品处理只支持数电和乐企，其他通道返回 null
     */
    public static AgricInvoiceHandleService newInstanceForAgricInvoiceHandle(String dkType) {
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            return new NewAgricInvoiceHandleService();
        }
        if (DeductionConstant.DK_TYPE_LQ.equals(dkType)) {
            return new LqAgricInvoiceHandleService();
        }
        return null;
    }
}
