/*
 * Polls the result of an asynchronous fully-digital (数电) download, using the task number stored on
 * a rim_down_log row, and writes the returned data through the parent class's
 * insertInputOutDataToTmp. A switched-off download configuration stops the run first. A log with
 * no task number is re-applied through handleOldTask instead of being polled. Polling runs under a
 * distributed lock keyed on the log id, so two workers never process the same log at once. On
 * failure saveFailStatus records the error; on success the log is updated and saved.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.LockUtils;

/**
 * 数电（新电子税局）异步下载：按下载日志的任务号查询申请结果并写入台账
 */
public class NewEtaxDownServiceImpl extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxDownServiceImpl.class);

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext reqContext, Long orgId, String taxNo) {
        if (checkOffFlag(DeductionConstant.DK_TYPE_NEW_ETAX, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxDownServiceImpl_0", "imc-rim-common"));
        }
        String inout = downLog.getString("inout");
        String taskNo = downLog.getString("taskno");
        // 申请时未取得任务号的旧任务，按原申请参数重新申请
        if (StringUtils.isBlank(taskNo)) {
            handleOldTask(downLog, inout, downLog.getString("aws_invoice_type"), orgId, taxNo);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("任务号为空，重新申请中", "NewEtaxDownServiceImpl_1", "imc-rim-common"));
        }
        // The lock is tried once without waiting, and try-with-resources releases it on every
        // return path.
        try (DLock lock = LockUtils.createDLockByMd5(getLockKey(downLog.get("id")), "NewEtaxDownServiceImpl.lock")) {
            if (!lock.tryLock()) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxDownServiceImpl_2", "imc-rim-common"));
            }
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("batchNo", taskNo);
            JSONObject result = downLoadInvoices(param, orgId);
            LOGGER.info("数电下载结果查询{}-{}：{}", taxNo, taskNo, result);
            // A null result also lands here and is replaced with an explicit message before
            // saveFailStatus and the return.
            if (!ResultContant.isSuccess(result)) {
                if (result == null) {
                    result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                            ResManager.loadKDString("下载结果为空", "NewEtaxDownServiceImpl_3", "imc-rim-common"));
                }
                // 失败时日志保持处理中，下次继续查询（配置的终止错误码除外）
                saveFailStatus(downLog, result);
                return result;
            }
            // errcode "3" is set before the insert and is overwritten with "4" only when total_num
            // is 0 afterwards, so an empty batch ends with GOV_STATUS_INOUT_NON_INVOICE.
            downLog.set("download_errcode", "3");
            insertInputOutDataToTmp(downLog, result, inout, 0);
            if (downLog.getInt("total_num") == 0) {
                downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
                downLog.set("download_errcode", "4");
            }
            // The description is cleared so that a message from an earlier failed poll does not
            // stay on a successful log.
            setDescription(downLog, "");
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            return result;
        }
    }
}
