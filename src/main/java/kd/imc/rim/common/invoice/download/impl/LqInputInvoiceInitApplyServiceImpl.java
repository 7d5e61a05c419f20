/*
 * Applies to the tax service for initial data on unchecked input invoices, one request per batch
 * of months and per entry in a fixed list of invoice types. divideObject filters out some cases,
 * takes a distributed lock per tax number and runs only from a configured day of the month onward.
 * It then calls applyCurrentData once per type. applyCurrentData splits the configured span of
 * months into three-month windows and checks rim_down_log for each window. It then calls
 * applyInputOutDownInvoice, which sends the request and hands the returned batch number to the
 * inherited result handling.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * @description: 初始化申请-未勾选发票
 *
 */
public class LqInputInvoiceInitApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputInvoiceInitApplyServiceImpl.class);

    /**
     * Invoice types applied for on each run; the loop in divideObject sends one apply per entry,
     * so three in all, the first entry being an empty string.
     */
    private static final String[] INIT_INVOICE_TYPES = {"",
            InputInvoiceTypeEnum.HGJKS.getAwsType(),
            InputInvoiceTypeEnum.WITHHOLDING.getAwsType()
    };

    @Override
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        String buyer = initDynamicObject.getString("output_download");

        // When output_download is "2" and the type is an air or train electronic invoice, the
        // method returns before locking, so nothing is applied.
        if ("2".equals(buyer) && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(initDynamicObject.getString("invoice_type"))
                                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(initDynamicObject.getString("invoice_type")))) {
            LOGGER.info("乐企进项未勾选发票初始化-销项下载，暂不下载数电飞机、数电火车发票");
            return;
        }

        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            LOGGER.info("税号:{}为小规模纳税人,不支持下载未勾选发票", taxNo);
            return;
        }

        String lockKey = "InvoiceDownInitApplyLock-" + taxNo;
        // The lock is keyed by tax number, so two runs for the same taxpayer cannot apply at once;
        // try-with-resources releases it, and a failed tryLock skips the run silently.
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, "InvoiceDownInitApplyLock")) {
            if (lock.tryLock()) {
                LOGGER.info("开始申请未勾选发票初始化数据:{}", taxNo);

                Calendar cal = Calendar.getInstance();
                Date dateNow = new Date();
                cal.setTime(dateNow);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Configured day-of-month threshold: with a value of 5, runs on the 5th and later
                // apply, while runs on the 1st to 4th do nothing.
                int startDay = InvoiceDownloadConstant.getPageSizeFromConfig(2, "lq_init_apply_days");
                if (day >= (startDay)) {
                    for (String invType : INIT_INVOICE_TYPES) {

                        applyCurrentData(initDynamicObject, invType, "6", orgId, taxNo);
                    }

                }
            }
        } catch (Exception e) {
            LOGGER.error("乐企初始化申失败:" + taxNo, e);
        }
    }

    @Override
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType,
                            Long orgId, String taxNo) {
        // 乐企改造点 : 初始化申请：需要增加循环，根据配置按照3个月一个批次循环
        Date now = new Date();
        
        // 1. 获取配置参数
        int totalMonths = ImcConfigEnum.APPLY_INIT_UNDEDUCT_TOTAL_MONTHS.getPageSizeFromConfig();
        // Non-positive configured values fall back to three months, which yields a single batch
        // covering the two previous months and the current one.
        if (totalMonths <= 0) {
            totalMonths = 3; // 默认3个月
        }

        // 2. 计算总的时间范围
        // 2.1 计算开始时间：往前推 totalMonths-1 个月的第一天
        Date overallStart = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(now, -(totalMonths - 1)));
        // 2.2 计算结束时间：当前月份的最后一天
        Date overallEnd = DateUtils.getLastDateOfMonth(now);
        

        // Months per batch; windows are anchored at overallStart, so with totalMonths 7 they cover
        // months 1-3, 4-6 and then month 7 alone, clamped to the current month's end.
        final int BATCH_SIZE = 3;

        // 4. 循环申请数据，直到遍历完整个初始化期间范围
        // 当"开始月份"尝试进入下一个"当前月份"时，说明已经跨过了现在，停止。
        // 即：当 currentBatchStart 晚于本月第一天时停止。如果 currentBatchStart = 本月，则允许执行。
        for (Date currentBatchStart = overallStart; 
             !currentBatchStart.after(DateUtils.getFirstDateOfMonth(now)); ) {
             
            // 3. 按照3个月的批次滑动获取开始和结束时间
            Date endMonthBatch = DateUtils.addMonth(currentBatchStart, BATCH_SIZE - 1);
            Date currentBatchEnd = DateUtils.getLastDateOfMonth(endMonthBatch);

            // 边界保护：批次结束时间不晚于总结束时间
            if (currentBatchEnd.after(overallEnd)) {
                currentBatchEnd = overallEnd;
            }
            
            final Date startDateFinal = currentBatchStart;
            final Date endDate = currentBatchEnd;
            
            QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
            QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
            QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
            // Start and end use exact equality, so an earlier log is found only when it was
            // written for exactly the same window; a window that shifts creates a fresh apply.
            QFilter startDateFilter = new QFilter("invoice_startdate", "=", startDateFinal);
            QFilter endDateFilter = new QFilter("invoice_enddate", "=", endDate);

            DynamicObjectCollection downLogDyns = QueryServiceHelper.query("rim_down_log"
                    , "id,taskno,invoice_type,gov_status,invoice_enddate,download_errcode,apply_date"
                    , new QFilter[]{invoiceTypeFilter, dataTypeFilter, taxNoFilter, startDateFilter, endDateFilter}
                    , "invoice_enddate desc");
            
            // 没申请过,申请
            if (CollectionUtils.isEmpty(downLogDyns)) {
                // No log for this window yet, so a new apply is sent with no log id.
                applyInputOutDownInvoice(null, null, invoiceType, dataType, orgId, taxNo, startDateFinal, currentBatchEnd);
            } else {
                DynamicObject downLogDyn = downLogDyns.get(0);
                String govStatus = downLogDyn.getString("gov_status");
                // 状态是申请成功的[7],查返回结果
                if ("7".equals(govStatus)) {
                    // Only a log with status 7 is re-applied, with its id passed on; a log with
                    // any other status leaves the window untouched.
                    applyInputOutDownInvoice(downLogDyn.getLong("id"), null, invoiceType, dataType, orgId, taxNo, startDateFinal, currentBatchEnd);
                }
            }
            
            // 5. 滑动批次
             currentBatchStart = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(currentBatchEnd, 1));
        }
    }


    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject param = new JSONObject();
        param.put("api_type", "WGXSJCSHQDXZSQDKGX");
        param.put("nsrsbh", taxNo);
        param.put("ywlx", "01");
        param.put("pzzl", "01");
        // pzzl defaults to "01" and is replaced only for the customs and withholding types;
        // withholding also sends the taxpayer's own number as kjywrsbh.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            param.put("pzzl", "03");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            param.put("pzzl", "05");
            param.put("kjywrsbh", taxNo);
        }

        // Only the month of each bound is sent, formatted as yyyyMM, so the day part of begin and
        // end has no effect on the request.
        param.put("kpyf", DateUtils.format(begin, "yyyyMM"));
        param.put("jskpyf", DateUtils.format(end, "yyyyMM"));

        JSONObject result = null;
        try {
            result = LqConvertUtil.invokeService(param, "DeductApiService");
        } catch (Exception e) {
            LOGGER.error("未勾选初始化申请失败" + taxNo, e);
            // A thrown call is turned into an error result, so the method still logs and returns a
            // JSON object instead of propagating the exception.
            result = ResultContant.createJSONObject("0203", ResManager.loadKDString("未勾选初始化申请失败", "LqInputInvoiceInitApplyServiceImpl_0", "imc-rim-common"));
        }
        LOGGER.info("初始化申请返回{}-{}", taxNo, result);

        if (ResultContant.isSuccess(result)) {
            // 返回批次号继续查询返回结果
            JSONObject data = result.getJSONObject("data");
            String pclsh = data.getString("pclsh");
            // The pclsh batch number from a successful response is turned into the result passed
            // to dealResult; when called from applyCurrentData, initDynamicObject is null here.
            result = convertApplyResult(pclsh, dataType, invoiceType, begin, end);

            // 处理申请返回结果
            dealResult(result, initDynamicObject, logId, orgId, taxNo);
        }

        return result;
    }

}
