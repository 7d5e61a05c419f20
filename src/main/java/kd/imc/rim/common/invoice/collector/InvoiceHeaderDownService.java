/*
 * Files download requests for invoice headers and agricultural-product invoices under a tax number
 * and records each accepted request as a rim_down_log row. applyTable builds search options plus a
 * sync type from the deduct flag. It sends the request through NewEtaxDeductService, or uses a
 * canned result when AllEleAuthUtil says the tax number is intercepted, and passes both to
 * insertDownLog. downAgricInvoice follows the same pattern through the DeductService chosen for
 * the tax number's deduction type. The constructor's organisation id serves applyTable and
 * insertDownLog, while downAgricInvoice takes its own.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class InvoiceHeaderDownService {

    private Long orgId;

    public InvoiceHeaderDownService(Long orgId) {
        this.orgId = orgId;
    }

    private static Log LOGGER = LogFactory.getLog(InvoiceHeaderDownService.class);

    /**
     * Selected-table request with no date range and no status filter, so invoiceStatus becomes -1.
     * Deduct flag 2 also needs taxPeriod.
     */
    public void applySelectedTable(String taxNo, String billType, String deductFlag, String taxPeriod) {
        applyTable(taxNo, billType, deductFlag, taxPeriod, "", "", "");
    }

    /**
     * Deduct flag 0 takes the date-range branch below, giving sync type 8. A comma-separated
     * invoiceStatus is sent as multInvoiceStatus.
     */
    public void applyUnSelectTable(String taxNo, String billType, String startTime, String endTime,
            String invoiceStatus) {

        applyTable(taxNo, billType, "0", "", startTime, endTime, invoiceStatus);

    }

    public void applyTable(String taxNo, String billType, String deductFlag, String taxPeriod, String startTime,
            String endTime, String invoiceStatus) {

        // 2.1 发送请求
        NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);
        JSONObject paramJson = new JSONObject();
        paramJson.put("taxNo", taxNo);
        paramJson.put("billType", billType);
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("deductFlag", deductFlag);
        searchOpt.put("invoiceType", "-1");
        if (StringUtils.isBlank(invoiceStatus)) {
            searchOpt.put("invoiceStatus", "-1");
        } else if (invoiceStatus.contains(",")) {
            searchOpt.put("multInvoiceStatus", invoiceStatus);
        } else {
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        searchOpt.put("deductionPurpose", "-1");
        // Deduct flag 2 gives sync type 10 and sends the tax period; 1 gives 9 and sends neither
        // period nor dates; any other value gives 8 and sends startTime and endTime. The sync type
        // is stored only on the log.
        String syncType = "8";
        if ("2".equals(deductFlag)) {
            syncType = "10";
            searchOpt.put("taxPeriod", taxPeriod);
        } else if ("1".equals(deductFlag)) {
            syncType = "9";
        } else {
            searchOpt.put("startTime", startTime);
            searchOpt.put("endTime", endTime);
        }
        // Bill type 1 replaces the -1 invoice type with the HGJKS AWS code, which later also sets
        // aws_invoice_type on the log.
        if ("1".equals(billType)) {
            searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
        }

        paramJson.put("searchOpt", searchOpt);

        // 税号是否呗拦截
        boolean isAccount = AllEleAuthUtil.shouldInterceptAutoDeduct(taxNo, "4");
        JSONObject resultObject;
        // When the tax number is intercepted, no request is sent and rpadownAsyn 1 is added. That
        // value is copied into the log parameters and reaches json_tag.
        if (isAccount) {
            // 模拟数据
            resultObject = DeductionConstant.getEmptyBatchNo();
            paramJson.put("rpadownAsyn", "1");
        } else {
            resultObject = newEtaxDeductService.downInvoiceHeadApply(paramJson);
        }

        if (resultObject == null || !ResultContant.isSuccess(resultObject)) {
            LOGGER.info("rpa异步表头下载申请失败, 税号-{}, 返回值-{}", taxNo, resultObject);
            return;
        }

        // 2.2 保存下载日志
        JSONObject logParam = new JSONObject();
        // The log parameters carry a fresh task number, which insertDownLog uses when the result
        // has no taskNo of its own.
        logParam.put("searchOpt", searchOpt);
        logParam.put("rpadownAsyn", paramJson.getString("rpadownAsyn"));
        logParam.put("billType", billType);
        logParam.put("taxNo", taxNo);
        logParam.put("taskNo", UUID.getBatchNo(""));
        logParam.put("syncType", syncType);

        insertDownLog(logParam, resultObject, paramJson);
    }

    public void insertDownLog(JSONObject param, JSONObject result) {
        insertDownLog(param, result, null);
    }

    public void insertDownLog(JSONObject param, JSONObject result, JSONObject paramJsonRpa) {
        // Nothing is saved when the result failed or carries no data.
        if (!ResultContant.isSuccess(result) || ObjectUtils.isEmpty(result.get("data"))) {
            LOGGER.info("异步表头下载，申请失败，{}", result);
            return;
        }
        JSONObject data = result.getJSONObject("data");
        String taxNo = param.getString("taxNo");
        DeductionConstant.getDkType(taxNo);

        int totalNum = 0;
        JSONObject searchOpt = param.getJSONObject("searchOpt");

        // 保存下载日志
        InvoiceDownService downService = new HeaderInvoiceDownServiceImpl();

        String awsInvoiceType = searchOpt.getString("invoiceType");
        String syncType =
                StringUtils.isNotBlank(param.getString("syncType")) ? param.getString("syncType") : "1";

        // The task number is taken from the result's taskNo first, then from param's taskNo, and
        // otherwise a new DOWN number is generated.
        String taskNo = StringUtils.isNotEmpty(data.getString("taskNo")) ? data.getString("taskNo")
                : StringUtils.isNotEmpty(param.getString("taskNo")) ? param.getString("taskNo")
                        : UUID.getBatchNo("DOWN");
        String batchNo = data.getString("batchNo");

        DynamicObject downLogObj =
                downService.getDownLogDynamicObject(taskNo, batchNo, orgId, taxNo, totalNum, syncType,
                        InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType));

        // aws_invoice_type is set only for a concrete AWS code that maps to an invoice type above
        // 0; -1 stands for all types.
        if (StringUtils.isNotBlank(awsInvoiceType) && !StringUtils.equals("-1", awsInvoiceType)
                && InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType) > 0) {
            downLogObj.set("aws_invoice_type", awsInvoiceType);
        }
        Object taxPeriod = searchOpt.get("taxPeriod");
        Date startTime = null;
        Date endTime = null;
        // A tax period may be epoch milliseconds, a yyyyMM string or a Date, and it gives the
        // start date; the end is derived from the start by DateUtils.getLastDateOfMonthZero.
        // Without a period, both dates come from startTime and endTime and stay null for deduct
        // flag 1.
        if (taxPeriod != null) {
            if (taxPeriod instanceof Long) {
                startTime = new Date(((Long) taxPeriod).longValue());
            }
            if (taxPeriod instanceof String) {
                startTime = DateUtils.stringToDate(taxPeriod.toString(), "yyyyMM");
            }
            if (taxPeriod instanceof Date) {
                startTime = (Date) taxPeriod;
            }
            if (startTime != null) {
                endTime = DateUtils.getLastDateOfMonthZero(startTime);
            }
        } else {
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
        }
        downLogObj.set("invoice_startdate", startTime);
        downLogObj.set("invoice_enddate", endTime);
        downLogObj.set("json_tag", param.toJSONString());

        downLogObj.set("gov_status", "6");
        String account = result.getString("account");
        if (StringUtils.isNotBlank(account)) {
            downLogObj.set("account", account);
        }
        // With no batch number, the error code is set to 0 and, when the request was passed in,
        // json_tag stores that request instead of the log parameters.
        if (StringUtils.isBlank(batchNo)) {
            downLogObj.set("download_errcode", "0");
            if (paramJsonRpa != null) {
                downLogObj.set("json_tag", paramJsonRpa.toJSONString());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {downLogObj});
    }

    /**
     * Passing 0 as the log id makes a new download log.
     */
    public JSONObject downAgricInvoice(String taxNo, Long orgId, JSONObject param) {
        return downAgricInvoice(taxNo, orgId, param, 0L);
    }

    /**
     * An intercepted tax number gets a success result with empty data and no request is sent. On
     * success, the log is reloaded when downLogId is above 0. Otherwise a new log is built with a
     * fresh DOWN number and the returned batchNo as its first two arguments. The result is
     * returned whether or not it succeeded.
     */
    public JSONObject downAgricInvoice(String taxNo, Long orgId, JSONObject param, long downLogId) {
        String dkType = DeductionConstant.getDkType(taxNo);
        JSONObject result;
        // 阻断验证
        boolean shoulded = AllEleAuthUtil.shouldInterceptAutoDeduct(taxNo, dkType);
        if (shoulded) {
            result = ResultContant.createSuccessJSONObject(new JSONObject());
        } else {
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            result = deductService.applyDownAgricInvoice(param);
        }

        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String taskNo = data.getString("batchNo");
            InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();
            String applyBatchNo = UUID.getBatchNo("DOWN");

            DynamicObject downLog;
            if (downLogId > 0) {
                downLog = BusinessDataServiceHelper.loadSingle(downLogId, "rim_down_log");
            } else {
                downLog = downService.getDownLogDynamicObject(applyBatchNo, taskNo, orgId, taxNo, 0, "", 0L);
            }

            downLog.set("gov_status", "6");
            downLog.set("download_errcode", "0");
            downLog.set("inout", "9");
            downLog.set("apply_step", 1);
            downLog.set("invoice_startdate", param.getDate("startDate"));
            downLog.set("invoice_enddate", param.getDate("endDate"));
            downLog.set("json_tag", param.toJSONString());
            String account = result.getString("account");
            if (StringUtils.isNotBlank(account)) {
                downLog.set("account", account);
            }
            // taskno is set only when a batch number came back, which the intercepted path never
            // supplies.
            if (StringUtils.isBlank(taskNo)) {
                downLog.set("download_errcode", "0");
            } else {
                downLog.set("taskno", taskNo);
            }
            SaveServiceHelper.save(new DynamicObject[] {downLog});
        }
        return result;
    }
}
