/*
 * Downloads one batch of invoices for a tax number from a remote service, identified by the task
 * number on a download-log record. It guards each log record with a distributed lock and calls the
 * service through LqConvertUtil for package 1. It reads the result code cljg and decodes the
 * Base64+GZip data stream. It converts the rows, adds them to the sync log and may schedule file
 * downloads on a thread pool. It then fetches packages 2..packagecount the same way. On certain
 * batch-number errors it asks LqInputOutInvoiceApplyServiceImpl to apply again. Progress lives in
 * gov_status and download_errcode on the log record, which is saved at the end.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.LqIncrementDownResultDealTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 乐企进销项发票下载
 *
 */
public class LqInOutInvoiceDownServiceImpl  extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(LqInOutInvoiceDownServiceImpl.class);

    public LqInOutInvoiceDownServiceImpl() {
        // Sets the inherited dkType; invoiceDown passes it to checkOffFlag to decide whether this
        // download route has been switched off for the tax number.
        this.dkType = "5";
    }

    /**
     * Returns a ResultContant JSON; on a successful first package its data holds the converted
     * invoices of that package only, while the log record's total_num counts every package.
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext rc, Long orgId, String orgTaxNumber) {
        JSONObject result = null;
        LOGGER.info("乐企-发票下载开始：{}，{}", orgTaxNumber, downLog.get("batch_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        //判断是否关闭
        if (checkOffFlag(dkType, orgTaxNumber)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置", "LqInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        String batchNo = downLog.getString("taskno");
        String awsType = downLog.getString("aws_invoice_type");

        // canDeductionInv is true when invoice_type is a deduction type. When invoice_type is zero
        // or negative it is also true if any comma-separated aws type maps to one, e.g. "a,b"
        // where b maps to a deduction type; it only affects the RPA tax-period handling.
        List<Long> deductionInvoiceTypes = Arrays.asList(InputInvoiceTypeEnum.getDeductionAllTypes());
        Boolean canDeductionInv = deductionInvoiceTypes.contains(invoiceType);
        if (invoiceType <= 0 && StringUtils.isNotBlank(awsType)) {
            List<String> awsInvoiceTypeList = CommonUtils.getMultiValues(awsType);
            for (String awsParamType : awsInvoiceTypeList) {
                Long invType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsParamType);
                if (deductionInvoiceTypes.contains(invType)) {
                    canDeductionInv = true;
                    break;
                }
            }
        }
        Date invoiceStartdate = downLog.getDate("invoice_startdate");
        JSONObject param = new JSONObject();
        // The lookup uses taskno, not batch_no; an empty value fails before any lock is taken or
        // remote call is made.
        if (org.apache.commons.lang.StringUtils.isEmpty(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("批次号为空。", "LqInOutInvoiceDownServiceImpl_7", "imc-rim-common"));
        }
        boolean isGetUse = true;
        // Picks the request shape: the HGJKS and WITHHOLDING types send the batch as pclsh and
        // skip the use-data step, withholding also sends the org tax number as kjywrsbh, and every
        // other type sends lsh.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            param.put("api_type", "PLHGJKSXZSQFK");
            param.put("pclsh", batchNo);
            isGetUse = false;
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            param.put("api_type", "PLZZSDKDJWSPZXZSQFK");
            param.put("kjywrsbh", orgTaxNumber);
            param.put("pclsh", batchNo);
            isGetUse = false;
        } else {
            param.put("lsh", batchNo);
            param.put("api_type", "PLFPXZSQFK");
        }
        // Kept so the catch block can put the status back if anything below throws.
        String preStatus = downLog.getString("gov_status");

        param.put("nsrsbh", orgTaxNumber);
        // The same param object is reused by downSurplusInvoice, which overwrites packageno with
        // 2, 3 and so on.
        param.put("packageno", "1");
        //分布式锁
        String lockkey = "rim.lqinoutCollectinvoicedata-" + downLog.get("id");
        try (DLock dLock = LockUtils.createDLockByMd5(lockkey, ResManager.loadKDString("下载乐企发票", "LqInOutInvoiceDownServiceImpl_5", "imc-rim-common"))) {
            if (dLock.tryLock()) {
                result = invokeService(param);
                LOGGER.info("乐企-发票下载返回结果：{}", result);
                String inout = downLog.getString("inout");
                //判断成功失败
                if (ResultContant.isSuccess(result)) {
                    JSONObject data = result.getJSONObject("data");
                    // A success without a data node returns code 0201 straight away, before the
                    // save at the end of the lock block.
                    if (data == null) {
                        result = ResultContant.createJSONObject("0201", ResManager.loadKDString("result data节点为空。", "LqInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
                        setDescription(downLog, result);
                        return result;
                    }
                    // Defaults to one package; if packagecount is missing, getInteger yields null,
                    // unboxing throws, and the catch leaves 1, so downSurplusInvoice does nothing.
                    int totalNum = 1;
                    try {
                        totalNum = data.getInteger("packagecount");
                    } catch (Exception e) {
                        // 包数缺失时按一包处理
                    }

                    // Marks the record as downloaded with total_num reset to 0, so
                    // insertInputOutDataSyncLog counts this run from zero across all packages;
                    // later branches may override the status.
                    downLog.set("gov_status", "8");
                    downLog.set("download_errcode", "3");
                    downLog.set("total_num", 0);
                    setDescription(downLog, (String) null);
                    String cljg = data.getString("cljg");
                    //RPA认证方式
                    String authType = DeductionConstant.getDkType(orgTaxNumber);
                    // Auth type "4" is treated as RPA, and only then does a cljg of 1 or 2 also
                    // trigger the tax-period download.
                    boolean isRpa = "4".equals(authType);
                    // cljg 1 means collected with data, 2 collected with no result, 3 collection
                    // failed; any other value keeps status 8 and the unchanged remote result.
                    if ("1".equals(cljg)) {
                        if (isRpa) {
                            //RPA方式下处理税期下载
                            handleRpaTaxperiodDownload(rc, orgId, orgTaxNumber, invoiceType, invoiceStartdate, inout, canDeductionInv);
                        }

                        //无数据流时标记为无数据
                        String sjl = data.getString("sjl");
                        // An empty data stream marks the record as "no data" (9/4); decoding is
                        // still attempted, but an empty or failed decode leaves dataResult empty
                        // and skips processing.
                        if (org.apache.commons.lang.StringUtils.isEmpty(sjl)) {
                            downLog.set("gov_status", "9");
                            downLog.set("download_errcode", "4");
                        }

                        String dataResult = "";
                        try {
                            dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                        } catch (Exception e) {
                            // 解压失败时按无数据处理
                        }
                        LOGGER.info("解密数据流：{}", dataResult);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(dataResult)) {

                            // The decoded text is expected to be a JSON array of invoice rows.
                            JSONArray arr = JSONArray.parseArray(dataResult);

                            //发票处理
                            LqIncrementDownResultDealTask task = new LqIncrementDownResultDealTask();

                            //发票查询使用结果处理
                            if (isGetUse) {
                                task.supUseDataResult(arr, awsType, orgTaxNumber);
                            }

                            // The remote result is replaced by a fresh success object whose data
                            // becomes the converted invoices.
                            result = ResultContant.createSuccessJSONObject();
                            JSONArray invarr = convertLqInvoice(invoiceType, awsType, arr, inout);

                            try {
                                //判断是否下载图片原文件
                                NewEtaxInOutInvoiceDownServiceImpl impl = new NewEtaxInOutInvoiceDownServiceImpl(false);
                                if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                                    if (impl.isDownFile(orgTaxNumber)) {
                                        ThreadPools.executeOnceIncludeRequestContext("LqIncrementDownResultDealTask-downFile1", () -> {
                                            RequestContext.copyAndSet(rc);
                                            task.applyDownFile(invarr, invoiceType, orgTaxNumber);
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                LOGGER.info("applyDownFile error: ", e);
                            }
                            result.put("data", invarr);
                            //获取发票数量
                            insertInputOutDataSyncLog(downLog, result, inout);

                            //一次下载剩余的
                            downSurplusInvoice(downLog, param, totalNum, orgTaxNumber, inout, isGetUse, invoiceType);
                        }

                    }
                    //已采集，但采集无结果
                    else if ("2".equals(cljg)) {
                        if (isRpa) {
                            //RPA方式下处理税期下载
                            handleRpaTaxperiodDownload(rc, orgId, orgTaxNumber, invoiceType, invoiceStartdate, inout, canDeductionInv);
                        }
                        downLog.set("gov_status", "9");
                        downLog.set("download_errcode", "4");
                    }
                    //发票采集失败
                    else if ("3".equals(cljg)) {
                        // Collection failure sets 7/6 and returns a failure message instead of the
                        // remote result.
                        downLog.set("gov_status", "7");
                        downLog.set("download_errcode", "6");
                        result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("发票归集失败", "LqInOutInvoiceDownServiceImpl_6", "imc-rim-common"));
                    }
                } else {
                    // A failed call stores its description; checkSerialNo then decides whether the
                    // batch number is unusable and the batch should be applied for again.
                    setDescription(downLog, result);
                    if (result != null && checkSerialNo(result.getString("description"))) {
                        //判断是否需要重新申请

                        if ("3".equals(downLog.getString("sync_type"))) {

                            Date startDate = downLog.getDate("invoice_startdate");
                            Date endDate = downLog.getDate("invoice_enddate");
                            Date date1 = DateUtils.getFirstDateOfMonth(startDate);
                            Date date2 = DateUtils.getLastDateOfMonth(startDate);
                            if (DateUtils.format(date1).equals(DateUtils.format(startDate)) && DateUtils.format(date2).equals(DateUtils.format(endDate))) {
                                //重新申请
                                InputOutInvoiceApplyService applyService = new LqInputOutInvoiceApplyServiceImpl();
                                long id = downLog.getLong("id");

                                // With several comma-separated aws types, each non-blank type is
                                // applied for separately. A type is skipped when isApplyHistory
                                // returns false on the left, and a failure for one type is logged
                                // without stopping the others.
                                if (org.apache.commons.lang.StringUtils.isNotBlank(awsType) && awsType.contains(",")) {
                                    List<String> awsTypeList = CommonUtils.getMultiValues(awsType);
                                    for (String itemAwsType : awsTypeList) {

                                        if (org.apache.commons.lang.StringUtils.isBlank(itemAwsType)) {
                                            continue;
                                        }
                                        Pair<Boolean, Long> historyPair = applyService.isApplyHistory(null, itemAwsType, inout, orgTaxNumber, startDate, endDate);
                                        if (!historyPair.getLeft()) {
                                            LOGGER.error("已存在数据，不再申请, id:{}, awsType: {}", id, itemAwsType);
                                            continue;
                                        }
                                        try {

                                            QFilter qFilter = new QFilter("id", "=", id);
                                            // The record is reloaded from storage for each type so
                                            // the new application uses the saved org, tax number
                                            // and dates.
                                            DynamicObject newApplyDownLog = QueryServiceHelper.queryOne("rim_down_log", "id,invoice_type.id AS invoice_type,inout,invoice_startdate,invoice_enddate,org.id AS org,tax_no,apply_date,batch_no,aws_invoice_type", qFilter.toArray());

                                            applyService.applyInputOutDownInvoice(null, null, itemAwsType, newApplyDownLog.getString("inout"), newApplyDownLog.getLong("org"),
                                                    newApplyDownLog.getString("tax_no"), newApplyDownLog.getDate("invoice_startdate"), newApplyDownLog.getDate("invoice_enddate"));
                                        } catch (Exception e) {
                                            LOGGER.error("rpa切换乐企，重新申请失败", e);
                                        }
                                    }
                                    // After the per-type applications the old record is closed as
                                    // 7/10 and saved before returning.
                                    downLog.set("gov_status", "7");
                                    downLog.set("download_errcode", "10");
                                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                                    return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("rpa切换乐企-旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_5", "imc-rim-common"));
                                }
                                // A single aws type is handled by againApply on the same record
                                // id, and the method returns without the save below.
                                applyService.againApply(id);

                                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
                            }
                        }

                        // Any other unusable batch number is closed as 7/10 without applying
                        // again.
                        downLog.set("gov_status", "7");
                        downLog.set("download_errcode", "10");
                    }
                }
                // All status changes made inside the lock are persisted in this one save.
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            } else {
                result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "LqInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
            }
        } catch (Exception e) {
            LOGGER.error("下载全量发票失败" + orgTaxNumber, e);

            // On any exception the earlier gov_status comes back, the exception message becomes
            // the description, and a generic failure is returned.
            downLog.set("gov_status", preStatus);
            setDescription(downLog, e.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载全量发票失败", "LqInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
        }
        return result;
    }

    //根据返回描述判断是否重新申请
    private boolean checkSerialNo(String description) {
        // Two fixed messages always trigger re-application. Otherwise the configured
        // rim_down/lq_again_apply_msg text is used: it matches when the description appears inside
        // it, e.g. config "X;Y" with description "Y" returns true.
        if (org.apache.commons.lang.StringUtils.isBlank(description)) {
            return false;
        }
        switch (description) {
            case "批次流水号不存在":
            case "批次流水号格式不正确":
                return true;
            default:
                String msg = RimConfigUtils.getConfig("rim_down", "lq_again_apply_msg");
                if (org.apache.commons.lang.StringUtils.isNotBlank(msg)) {
                    return msg.contains(description);
                }
                return false;
        }
    }

    //调用服务
    private JSONObject invokeService(JSONObject param) {
        return LqConvertUtil.invokeService(param);
    }

    //添加同步流水
    @Override
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject result, String inout) {
        // Adds the size of the result's data array to the record's total_num; a missing or empty
        // array leaves the count unchanged and writes no sync entries.
        JSONArray successInvoiceJsonArray = result.getJSONArray("data");
        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        int totalInvoiceCount = downLog.getInt("total_num");
        if (!CollectionUtils.isEmpty(successInvoiceJsonArray)) {
            totalInvoiceCount += successInvoiceJsonArray.size();
            insertSyncInputOutDataAccount(successInvoiceJsonArray, batchNo, "5",
                    "3", orgId, inout,downLog);
        }
        downLog.set("total_num", totalInvoiceCount);
    }

    /**
     * Fetches packages 2 through totalNum in order, e.g. totalNum 3 makes two calls with packageno
     * 2 and 3; a value of 1 or less returns at once.
     */
    private void downSurplusInvoice(DynamicObject downLog, JSONObject param, int totalNum, String orgTaxNumber, String inout, boolean isGetUse, Long invoiceType) {
        if (totalNum <= 1) {
            return;
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        String awsType = downLog.getString("aws_invoice_type");

        for (int i = 2; i <= totalNum; i++) {
            param.put("packageno", i);
            JSONObject result = invokeService(param);
            // Failed calls, empty data and any cljg other than 1 are skipped silently, so one bad
            // package does not stop later ones or change the record's status.
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                if(ObjectUtils.isEmpty(data)) {
                    continue;
                }
                String cljg = data.getString("cljg");
                // 1：成功，其余结果不处理
                if ("1".equals(cljg)) {
                    String sjl = data.getString("sjl");
                    String dataResult = "";
                    try {
                        dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                    } catch (Exception e) {
                        // 解压失败时按无数据处理
                    }
                    LOGGER.info("解密数据流：{}", dataResult);
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(dataResult)) {
                        JSONArray arr = JSONArray.parseArray(dataResult);

                        //发票处理
                        LqIncrementDownResultDealTask task = new LqIncrementDownResultDealTask();


                        //发票查询使用结果处理
                        if (isGetUse) {
                            task.supUseDataResult(arr, awsType, orgTaxNumber);
                        }


                        result = ResultContant.createSuccessJSONObject();
                        JSONArray invarr = convertLqInvoice(invoiceType, awsType, arr, inout);

                        try {
                            //判断是否下载图片原文件
                            NewEtaxInOutInvoiceDownServiceImpl impl = new NewEtaxInOutInvoiceDownServiceImpl(false);
                            if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                                if (impl.isDownFile(orgTaxNumber)) {
                                    // No context is passed in here, so the current thread's
                                    // context is captured before queuing and copied into the
                                    // worker.
                                    RequestContext requestContext = RequestContext.get();
                                    ThreadPools.executeOnceIncludeRequestContext("LqIncrementDownResultDealTask-downFile2", () -> {
                                        RequestContext.copyAndSet(requestContext);
                                        task.applyDownFile(invarr, invoiceType, orgTaxNumber);
                                    });
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.info("applyDownFile error: ", e);
                        }

                        // Each package's converted invoices are counted into total_num through the
                        // same sync-log method as package 1.
                        result.put("data", invarr);
                        //获取发票数量
                        insertInputOutDataSyncLog(downLog, result, inout);

                    }


                }
            }
        }
    }

}
