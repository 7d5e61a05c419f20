/*
 * Persists invoices fetched from the tax service and keeps the download-log records that track
 * each batch. A subclass implements the abstract invoiceDown, and its results pass through
 * insertInputOutDataToTmp and insertSyncInputOutDataAccount. Those build one per-batch row in
 * rim_down_account through getAccountDynamicObject and one deduplicated row in rim_down_input
 * through getInputTplDynamicObject for each invoice, then save them in a single transaction.
 * convertLqInvoice and its static helpers reshape Lq-format invoice JSON into the unified field
 * layout before storage. Guards such as checkOffFlag, isDownFile and existTask decide whether a
 * task may start. The protected fields login and dkType are set by subclasses and read by
 * handlingMsg, insertSyncInputOutDataAccount and saveFailStatus.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票下载基础服务类
 *
 */
public abstract class InvoiceDownService {

    private static Log logger = LogFactory.getLog(InvoiceDownService.class);
    /**
     * Read only by handlingMsg; while it stays false, that method never replaces an error
     * description.
     */
    protected boolean login = false;

    /**
     * Starts empty. insertSyncInputOutDataAccount creates purpose records only when it is "5", and
     * saveFailStatus uses it to pick the stop-code config key. applyInvoiceFileNew declares its
     * own local dkType and does not read this field.
     */
    protected String dkType="";
    /**
     * Compared with syncType in applyTaxperiod; handleRpaTaxperiodDownload always passes this
     * value, so the check there depends only on isCanDeduction.
     */
    private static final String HISTORY_TAX_PERIOD = "3";
    /**
     * Deduction-related keys copied wholesale by updateNewDeductData when an old and a new JSON
     * for the same invoice are merged in getInputTplDynamicObject.
     */
    private static final String[] DEDECT_FIELDS = {"checkFlag", "authenticateFlag", "checkAuthenticateFlag",
            "scanAuthenticateFlag", "selectTime", "scanAuthenticateTime", "selectAuthenticateTime",
            "invoiceStatus", "effectiveTaxAmount", "deductionPurpose", "invoiceStatus",
            "manageStatus", "taxPeriod", "notDeductibleType", "buyerTaxNo", "buyerName", "invoiceSource",
            "invoiceRiskLevel", "operateTime"};
    private static final String[] AIR_ELE_FIELDS = {"gngjbz","gpdh","sflzfpbz","kpsxrq","yxjzrq","mfxle",
            "cyr","hbh","xm","zjhm","qz","zwdj","dzkphm","yzm","tsxx","bxf","xswddh","tkdw","sfz",
            "mdz","hd","qfsj","cyrq","kpjbkplb"};
    private static final String[] TRAIN_ELE_FIELDS = {"ywlxmc","cfz","ddz","cccc","rq","cfsj1","tldzkppzmc",
            "kttz","xb1","cx","xw","zfje","ytje","yppj","ypcfz","ypddz","dzkph"};


    /**
     * 发票下载
     *
     * @param downLog    下载日志
     * @param reqContext 请求上下文
     * @return 申请返回信息
     */
    public JSONObject invoiceDown(DynamicObject downLog,
                                  RequestContext reqContext) {
        // Reduces the log's org reference to a Long id and delegates to the abstract overload with
        // the log's own tax_no.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        return invoiceDown(downLog, reqContext, orgId, downLog.getString("tax_no"));
    }

    /**
     * 发票下载
     *
     * @param downLog    下载日志
     * @param reqContext 请求上下文
     * @param orgId      组织id
     * @param taxNo      税号
     * @return 申请返回信息
     */
    public abstract JSONObject invoiceDown(DynamicObject downLog,
                                           RequestContext reqContext,
                                           Long orgId,
                                           String taxNo);

    /**
     * 新增一条申请进度的日志
     *
     * @param downLog 下载日志
     */
    public void applyInvoiceFileNew(DynamicObject downLog, String inout, String taxNo, Long orgId) {
        // Adds a file-application log for a finished download only if every check passes, in this
        // order. The log must exist and its json_tag must hold a fileBatchNo. No rim_down_log row
        // may already use that number as taskno. The tax number's dk type must be "4", inout must
        // be "1" or "4", and the batch must have at least one account row. Each failed check
        // returns silently.
        if (downLog == null) {
            return;
        }
        String json = downLog.getString("json_tag");
        if (StringUtils.isBlank(json)) {
            return;
        }
        String fileBatchNo = "";
        if (StringUtils.isNotEmpty(json)) {
            // A json_tag that is not valid JSON is logged with the batch number and ends the
            // method, rather than throwing to the caller.
            try {
                JSONObject jsonObject = JSONObject.parseObject(json);
                fileBatchNo = jsonObject.getString("fileBatchNo");
            } catch (Exception e) {
                logger.info("解析json_tag出错，批次号：{}", downLog.getString("batch_no"));
                return;
            }
        }

        if (StringUtils.isBlank(fileBatchNo)) {
            logger.info("不存在数电文件批次号，不需要下载文件，批次号：{}", downLog.getString("batch_no"));
            return;
        }

        // The new log stores fileBatchNo as its taskno, so this lookup makes a second call for the
        // same download find that row and stop. A failed query is only logged, and processing
        // continues as if no row existed.
        try {
            QFilter batchNoFilterLog = new QFilter("taskno", "=", fileBatchNo);
            boolean exists = QueryServiceHelper.exists("rim_down_log", new QFilter[]{batchNoFilterLog});
            if (exists) {
                logger.info("申请日志表已存在对应的申请任务号，不再重复申请");
                return;
            }
        } catch (Exception e) {
            logger.info("异常，{}", e);
        }

        // The dk type comes from DeductionConstant for this tax number, not from the dkType field.
        String dkType = DeductionConstant.getDownDkType(taxNo);
        if (!"4".equals(dkType)) {
            return;
        }

        if (!"1".equals(inout) && !"4".equals(inout)) {
            return;
        }

        //查询台账
        String batchNo = downLog.getString("batch_no");
        QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
        QFilter inoutFilter = new QFilter("data_type_tb", "=", inout);
        // Only account rows of this batch whose data_type_tb equals inout count; an empty result
        // means there is nothing to fetch files for.
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account", "invoice_code,invoice_no,invoice_date", new QFilter[]{batchNoFilter, inoutFilter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            return;
        }


        //新增文件申请的下载日志
        if (StringUtils.isNotEmpty(fileBatchNo)) {
            // The application log gets a fresh DOWN batch number of its own, keeps fileBatchNo as
            // its task number and starts with a total of 0.
            String applyBatchNo = getDownBatchNo();
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
            DynamicObject fileLog = getDownLogDynamicObject(applyBatchNo,
                    fileBatchNo,
                    orgId,
                    taxNo, 0,
                    downLog.getString("sync_type"), invoiceType);

            fileLog.set("gov_status", "6");
            fileLog.set("download_errcode", "0");

            String awsInvoiceType = downLog.getString("aws_invoice_type");
            String awsType=InputInvoiceTypeEnum.getAwsType(invoiceType);
            // When the source log covers all types (invoice_type 0 or less) but lists aws types,
            // only 26, 27, 28 and 29 are kept. For example, a list of 01, 26 and 28 becomes
            // "26,28". Otherwise the aws type derived from invoice_type is used.
            if (StringUtils.isNotBlank(awsInvoiceType) && invoiceType <= 0) {
                List<String> awsTypeList = CommonUtils.getMultiValues(awsInvoiceType);
                Set<String> eleInvocieSet = Sets.newHashSet("26","27","28","29");
                awsTypeList = awsTypeList.stream().filter(t -> eleInvocieSet.contains(t)).collect(Collectors.toList());//需要申请电子类型
                awsType = String.join(",", awsTypeList);
            }
            fileLog.set("aws_invoice_type", awsType);

            // An inout of "2" maps to "8" and any other value to "7", so the "1" or "4" inputs
            // that reach this point produce "7".
            String inout2 = "2".equals(inout) ? "8" : "7";
            fileLog.set("inout", inout2);
            fileLog.set("apply_step", 1);

            // The date range is copied so that existTask can match later requests by the same
            // start and end dates.
            fileLog.set("invoice_startdate",downLog.get("invoice_startdate"));
            fileLog.set("invoice_enddate", downLog.get("invoice_enddate"));

            SaveServiceHelper.save(new DynamicObject[]{fileLog});

        }
    }


    /**
     * 查询税号是否需要下载文件
     *
     * @param taxNo 税号
     * @return 是否下载文件标识
     */
    public boolean isDownFile(String taxNo) {
        // The cache stores "true" or "false" per tax number. Both are non-empty, so a cached false
        // also skips the database.
        String cacheKey = "down_file_taxno_key" + taxNo;
        String cacheValue = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(cacheValue)) {
            return "true".equals(cacheValue);
        }
        QFilter qFilter = new QFilter("userorg.taxpayer_tax_no", "=", taxNo);

        // When no init row matches, false is returned without caching, so each later call queries
        // again.
        DynamicObject downInitObj = QueryServiceHelper.queryOne("rim_down_init", "down_file", qFilter.toArray());
        if (downInitObj == null) {
            return false;
        }
        boolean isDownFile = downInitObj.getBoolean("down_file");

        // The minutes come from config, defaulting to 60, and are passed as mins*60; the default
        // therefore gives 3600.
        int mins = InvoiceDownloadConstant.getPageSizeFromConfig(60, "down_file_mins");
        CacheHelper.put(cacheKey, String.valueOf(isDownFile), mins*60);
        return isDownFile;
    }

    /**
     * 是否关闭下载
     *
     * @param type  下载类型
     * @param taxNo 税号
     * @return true关闭 false 开启
     */
    public boolean checkOffFlag(String type, String taxNo) {
        // A per-type switch set to "1" closes the download regardless of tax number, and only then
        // is the tax-number list consulted.
        String offFlag = RimConfigUtils.getConfig("rim_deduction"
                , "down_off_flag_" + type);
        if ("1".equals(offFlag)) {
            logger.info("下载已配置关闭,请重新配置" + type);
            return true;
        }
        String downOffTaxnos = RimConfigUtils.getConfig("rim_deduction"
                , "down_off_taxnos");
        // This is a substring test on the raw configured string, not a comparison against split
        // list entries.
        boolean isDownOff = StringUtils.contains(downOffTaxnos, taxNo);
        if (isDownOff) {
            logger.info("税号{}已关闭下载,请重新配置", taxNo);
        }
        return isDownOff;
    }

    /**
     * 插入主表和台账数据
     *
     * @param downLog   下载日志记录
     * @param startDate 开始日期
     * @param dataArray 数据
     */
    public void insertHeaderSyncAccount(DynamicObject downLog,
                                        Date startDate,
                                        JSONArray dataArray) {
        // Each invoice yields one account row with status "2" and inout "1" and one rim_down_input
        // row with data type "1". All rows and the updated log are saved together in one
        // transaction.
        String batchNo = downLog.getString("batch_no");
        String taxNo = downLog.getString("tax_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        List<DynamicObject> syncAccountList = new ArrayList<>(16);
        List<DynamicObject> syncInputTplList = new ArrayList<>(16);
        // Config and company name are read once, outside the loop, and applied to every invoice by
        // addBuyerInfo.
        String addFlag = RimConfigUtils.getConfig("rim_deduction", "add_buyer_info");
        String companyName = TenantUtils.getCompanyNameByTaxNo(taxNo);
        Integer totalNum = 0;
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            DeductionUtils.addBuyerInfo(invoice, taxNo, companyName, addFlag);
            // A missing totalAmount is derived as invoiceAmount plus totalTaxAmount; for example
            // 100 and 13 give 113.
            if (ObjectUtils.isEmpty(invoice.get("totalAmount"))) {
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))
                        .add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
                invoice.put("totalAmount", totalAmount);
            }
            // Passing startDate enables the cross-month check in getAccountDynamicObject, which
            // runs only for status "2" with a non-null start date.
            DynamicObject account = getAccountDynamicObject(invoice,
                    batchNo,
                    "2",
                    "1",
                    startDate,
                    orgId);
            syncAccountList.add(account);
            DynamicObject inputTpl = getInputTplDynamicObject(invoice,
                    "1",
                    "1",
                    orgId);
            syncInputTplList.add(inputTpl);
            totalNum++;
        }
        // An empty array saves nothing, and total_num on the log is left unchanged.
        if (!CollectionUtils.isEmpty(syncAccountList)) {
            downLog.set("total_num", totalNum);
            // Any failure marks the transaction for rollback and rethrows, so the account rows,
            // the input rows and the log commit together or not at all.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
                    SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }


    /**
     * 插入进项销项并更新下载日志记录
     *
     * @param downLog  下载记录
     * @param dataJson 数据
     * @param inout    销进项标识 1 2 7 8
     */
    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String inout) {
        // Counting starts from 0. The log is saved after, and separately from, the transaction
        // that stores the invoice rows.
        insertInputOutDataToTmp(downLog, dataJson, inout, 0);
        SaveServiceHelper.save(new DynamicObject[]{downLog});
    }


    /**
     * 插入进项销项并更新下载日志记录
     *
     * @param downLog  下载记录
     * @param dataJson 数据
     * @param inout    销进项标识 1 2 7 8
     * @param totalNum 已有总数
     */
    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum) {
        // Defaults to status "5" and data type "3" for the complete "data" array.
        insertInputOutDataToTmp(downLog, dataJson, inout, totalNum,
                "5",
                "3");
    }


    /**
     * 插入进项销项并更新下载日志记录
     *
     * @param downLog  下载记录
     * @param dataJson 数据
     * @param inout    销进项标识 1 2 7 8
     * @param totalNum 已有总数
     */
    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout,
                                        int totalNum, String status, String dataType) {
        // The "data" array holds complete results, stored with the caller's status and dataType.
        // The "unFinishData" array is stored with status "4" and data type "2". The log is only
        // changed here, and the caller must save it.
        JSONArray fullDataArray = dataJson.getJSONArray("data");
        JSONArray unFinishDataArray = dataJson.getJSONArray("unFinishData");
        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));

        // For example, a starting total of 10, with 5 complete and 3 unfinished invoices, ends at
        // 18.
        if (!CollectionUtils.isEmpty(fullDataArray)) {
            downLog.set("gov_status", "8");
            totalNum += fullDataArray.size();
            addInvoiceType(invoiceType, dataType, fullDataArray);
            insertSyncInputOutDataAccount(fullDataArray, batchNo, status, dataType,
                    orgId, inout);
        }
        // This block runs second, so when both arrays are present gov_status ends as "2" rather
        // than "8".
        if (!CollectionUtils.isEmpty(unFinishDataArray)) {
            totalNum += unFinishDataArray.size();
            // 保存发票类型 data的类型3不进入下次下载，2需进入下次下载
            addInvoiceType(invoiceType, dataType, unFinishDataArray);
            insertSyncInputOutDataAccount(unFinishDataArray,
                    batchNo, "4",
                    "2",
                    orgId, inout);
            downLog.set("gov_status", "2");
        }
        // Every call refreshes total_num and modifytime, even when both arrays are empty.
        downLog.set("total_num", totalNum);
        downLog.set("modifytime", new Date());
    }

    public void addInvoiceType(Long invoiceType,String dataType,JSONArray invoices) {
        // Only data type "4" is affected. Every invoice then gets the aws type of the log's
        // invoice_type, overwriting any invoiceType it carried, and other data types leave the
        // array untouched.
        if("4".equals(dataType) && !CollectionUtils.isEmpty(invoices)) {
                String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
                for (int i = 0; i < invoices.size(); i++) {
                    invoices.getJSONObject(i).put("invoiceType",awsType);
                }
        }
    }


    /**
     * 插入进项或销项台账
     *
     * @param dataArray 数据
     * @param batchNo   批次号
     * @param inout     销进项标识 1  2
     * @param status    同步状态
     * @param dataType  同步类型
     */
    public void insertSyncInputOutDataAccount(JSONArray dataArray, String batchNo, String status, String dataType,
                                              Long orgId, String inout) {
        // Without a log, downType and taxNo stay empty, so downPurpose below is false and no
        // purpose records are created.
        insertSyncInputOutDataAccount(dataArray, batchNo, status, dataType,
                orgId, inout, null);
    }

    /**
     * 插入进项或销项台账
     *
     * @param dataArray 数据
     * @param batchNo   批次号
     * @param inout     销进项标识 1  2
     * @param status    同步状态
     * @param dataType  同步类型
     */
    public void insertSyncInputOutDataAccount(JSONArray dataArray, String batchNo, String status, String dataType,
                                              Long orgId, String inout, DynamicObject downLog) {
        // Builds the account and input rows for each invoice, and optionally rim_leqi_purpose
        // rows, then saves them in one transaction. Both row builders query the database per
        // invoice before the transaction opens.
        List<DynamicObject> syncAccountList = new ArrayList<>(8);
        List<DynamicObject> syncInputTplList = new ArrayList<>(8);
        List<DynamicObject> purposeList = new ArrayList<>(8);
        String downType = "";
        String taxNo = "";
        if (downLog != null) {
            downType = downLog.getString("inout");
            taxNo = downLog.getString("tax_no");
        }
        //是否需要取"查询状态"字段
        boolean flag = InvoiceDownloadConstant.isNotQueryLqStatus(taxNo);
        // Purpose rows need all of the following: the dkType field is "5", the tax number is not
        // flagged by isNotQueryLqStatus, and the log's inout is "1", "2" or "4".
        boolean downPurpose = "5".equals(dkType) && !flag && ("1".equals(downType)
                || "2".equals(downType) || "4".equals(downType));
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            // Null or empty entries are skipped and produce no rows.
            if (ObjectUtils.isEmpty(invoice)) {
                continue;
            }
            String invoiceStatus = invoice.getString("invoiceStatus");
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            // Only invoices whose invoiceStatus is "0" get a purpose row, and the WITHHOLDING and
            // HGJKS types are always excluded.
            if (downPurpose && "0".equals(invoiceStatus) &&
                    !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) &&
                    !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                DynamicObject lqPurposeObj = getLqPurposeObj(invoice, invoiceType,
                        orgId,taxNo, inout);
                purposeList.add(lqPurposeObj);
            }

            // An unfinished deductible invoice may be moved to status "5" and data type "3" before
            // both rows are built.
            Pair<String, String> statusPair = checkunFinishStatus(inout, status, dataType, invoice);
            // A null start date turns off the cross-month status check in getAccountDynamicObject
            // for this path.
            DynamicObject account = getAccountDynamicObject(invoice,
                    batchNo,
                    statusPair.getLeft(),
                    inout,
                    null,
                    orgId);
            syncAccountList.add(account);
            DynamicObject inputTpl = getInputTplDynamicObject(invoice,
                    inout,
                    statusPair.getRight(),
                    orgId);
            syncInputTplList.add(inputTpl);
        }
        // Purpose rows are saved inside the same transaction, but only when at least one was
        // created.
        if (!CollectionUtils.isEmpty(syncAccountList)) {
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
                    SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
                    if (!CollectionUtils.isEmpty(purposeList)) {
                        SaveServiceHelper.save(purposeList.toArray(new DynamicObject[purposeList.size()]));
                    }
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Builds an unsaved rim_leqi_purpose row with handle_status "0", handle_num 0 and operate_type
     * "2". The log's tax number is used as buyer_tax_no.
     */
    private DynamicObject getLqPurposeObj(JSONObject invoice, Long invoiceType, Long orgId,String taxNo, String inout) {
        DynamicObject leqiPurpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
        leqiPurpose.set("org", orgId);
        leqiPurpose.set("handle_status", "0");
        leqiPurpose.set("invoice_date", invoice.getDate("invoiceDate"));
        leqiPurpose.set("invoice_code", invoice.getString("invoiceCode"));
        leqiPurpose.set("invoice_no", invoice.getString("invoiceNo"));
        leqiPurpose.set("inout", inout);
        leqiPurpose.set("invoice_type", invoiceType);
        leqiPurpose.set("electronic_no", invoice.getString("etaxInvoiceNo"));
        leqiPurpose.set("buyer_tax_no", taxNo);
        leqiPurpose.set("handle_num", 0);
        leqiPurpose.set("operate_type", "2");
        return leqiPurpose;
    }

    /**
     * Changes nothing unless inout is "1", status is "4" and dataType is "2", which are the values
     * used for unFinishData. For such an invoice of a deductible type, a
     * canBeDeductionForTaxInvoiceByInv result other than "1" turns the pair from ("4","2") into
     * ("5","3"), the pair used for complete data.
     */
    private Pair<String, String> checkunFinishStatus(String inout, String status, String dataType, JSONObject invoice) {
        if (!"1".equals(inout) || !"4".equals(status)
                || !"2".equals(dataType)) {
            return Pair.of(status, dataType);
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String newStatus = status;
        String newDataType = dataType;
        //只有可抵扣的发票类型才需要校验
        if (!InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            return Pair.of(newStatus, newDataType);
        }
        String flag = DeductionConstant.canBeDeductionForTaxInvoiceByInv(invoice);
        if (!"1".equals(flag)) {
            newStatus = "5";
            newDataType = "3";
        }
        return Pair.of(newStatus, newDataType);
    }

    /**
     * 获取进项或销项信息
     *
     * @param invoice  发票信息
     * @param inout    1 2 7 8
     * @param dataType 0 供票方已失败 1新发票下载历史结果 2新发票历史不完整结果
     *                 3新发票下载最新结果 4下载工单信息
     * @param orgId    组织id
     * @return 进销项发票动态对象
     */
    public DynamicObject getInputTplDynamicObject(JSONObject invoice,
                                                  String inout,
                                                  String dataType, Long orgId) {
        // 防止进项多入账，给数电发票处理
        // 查询一下发票代码号码信息是否一致,有则更新为最新一条数据,删除其他数据，没有则新增最新一条数据
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // Builds the rim_down_input row for one invoice. Rows are keyed by serial number, inout
        // and invoice type rather than by batch, so the same invoice downloaded again updates the
        // existing row instead of adding one.
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class
                , "invoiceNo"
                , "jkshm", "customDeclarationNo");
        // For WITHHOLDING, an 8-digit yyyyMMdd suffix of the invoice date is appended, so the same
        // code and number on different days become separate rows.
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
        Date invoiceDate = invoice.getDate("invoiceDate");
        // 代扣代缴增加日期
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            serialNo += DateUtils.format(invoiceDate, "yyyyMMdd");
        }
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        QFilter dataTypeFilter = new QFilter("inout", "=", inout);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        // 数电普票，与通行费发票打上通行费发票标识，2.0中同一张仅为一种类型，由于税局口径特殊，归为一类
        if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            // A toll electronic invoice also matches rows stored as ELECTRIC_ORDINARY, so an
            // invoice reclassified between these two types finds its earlier row.
            invoiceTypeFilter = new QFilter("invoice_type", "in",
                    new Long[]{InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
                            InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode()});
        }
        DynamicObject inputTplObject = null;
        // Sorted by createtime, so the first row is the one kept and loaded; any others are
        // deleted below.
        DynamicObjectCollection inputTplObjects = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]
                {serialNoFilter, dataTypeFilter, invoiceTypeFilter}, "createtime");
        if (!CollectionUtils.isEmpty(inputTplObjects)) {
            inputTplObject = BusinessDataServiceHelper.loadSingle(inputTplObjects.get(0).get("id"), "rim_down_input");
            JSONObject oldJson = JSONObject.parseObject(inputTplObject.getString("invoice_json_tag"));
            String syncStatus = inputTplObject.getString("sync_status");
            String oldDataType = inputTplObject.getString("data_type");
            String authenticateFlag = invoice.getString("authenticateFlag");
            // Merging happens only for inout "1" and only when the stored row's sync_status is not
            // "1". Otherwise the new JSON replaces the stored one unchanged.
            if ("1".equals(inout) && !"1".equals(syncStatus)) {
                // Stored data type "1": new type "2" takes the deduction fields from the stored
                // JSON. New type "3" takes them only when it has no authenticateFlag, and then
                // takes status fields from the stored JSON. Any other type takes only the status
                // fields.
                if ("1".equals(oldDataType)) {
                    if ("2".equals(dataType)) {
                        updateNewDeductData(invoice, oldJson);
                    } else if ("3".equals(dataType)) {
                        // 无认证标志时刷新抵扣信息
                        if (StringUtils.isEmpty(authenticateFlag)) {
                            updateNewDeductData(invoice, oldJson);
                        }
                        updateInvoiceStatus(invoice, oldJson);
                    } else {
                        updateInvoiceStatus(invoice, oldJson);
                    }
                } else if ("2".equals(oldDataType)) {
                    // Stored data type "2" with new type "1": the stored JSON absorbs the new
                    // deduction fields and is kept as the row's JSON, with data type "3". Other
                    // new types are stored as they come.
                    if ("1".equals(dataType)) {
                        updateNewDeductData(oldJson, invoice);
                        invoice = oldJson;
                        dataType = "3";
                    }
                } else {
                    // Any other stored data type: new type "1" keeps the stored JSON updated with
                    // the new deduction fields, type "2" pulls deduction fields from the stored
                    // JSON, and other types do so only without an authenticateFlag.
                    if ("1".equals(dataType)) {
                        updateNewDeductData(oldJson, invoice);
                        invoice = oldJson;
                    } else if ("2".equals(dataType)) {
                        updateNewDeductData(invoice, oldJson);
                    } else {
                        if (StringUtils.isEmpty(authenticateFlag)) {
                            updateNewDeductData(invoice, oldJson);
                        }
                    }
                    // In this branch the row always ends with data type "3", whatever type
                    // arrived.
                    dataType = "3";
                }
            }
            // Duplicates are deleted at once through DBUtils when the object is built, before and
            // outside the caller's save transaction.
            if (inputTplObjects.size() > 1) {
                List<Object> ids = inputTplObjects.stream().map(s -> s.get("id")).collect(Collectors.toList());
                ids.remove(inputTplObject.get("id"));
                DBUtils.deleteByIds("rim_down_input", ids);
            }
        } else {
            inputTplObject = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
        }
        inputTplObject.set("serial_no", serialNo);
        inputTplObject.set("org", orgId);
        inputTplObject.set("invoice_type", invoiceType);
        // data_type records the possibly merged type.
        inputTplObject.set("data_type", dataType);
        inputTplObject.set("inout", inout);
        // handle_num and sync_status are reset to 0 and "2" on every write, for new and existing
        // rows alike.
        inputTplObject.set("handle_num", 0);
        inputTplObject.set("sync_status", "2");
        //进项存储时去掉密文
        if ("1".equals(inout)) {
            // For input invoices cipherArea is dropped from whichever JSON is stored, including a
            // stored JSON that was kept by the merge above.
            invoice.remove("cipherArea");
        }
        inputTplObject.set("invoice_json_tag", invoice.toString());
        // An existing row keeps its original createtime; only modifytime moves forward.
        if (inputTplObject.getDate("createtime") == null) {
            inputTplObject.set("createtime", new Date());
        }
        inputTplObject.set("modifytime", new Date());
        return inputTplObject;
    }

    /**
     * 更新发票状态
     *
     * @param invoiceTag 目标对象
     * @param invoiceSrc 源对象
     */
    public void updateInvoiceStatus(JSONObject invoiceTag, JSONObject invoiceSrc) {
        // Copies invoiceStatus, invoiceRiskLevel and invoiceSource from the source only when its
        // downResource is "inputHeader" or "inputInit". "inputInit" also copies authenticateFlag
        // and effectiveTaxAmount, and any other source changes nothing.
        if (invoiceTag == null || invoiceSrc == null) {
            return;
        }
        invoiceTag.getString("downResource");
        String downResourceSrc = invoiceSrc.getString("downResource");
        if ("inputHeader".equals(downResourceSrc) || "inputInit".equals(downResourceSrc)) {
            CommonUtils.copyData(invoiceTag, invoiceSrc,
                    "invoiceStatus",
                    "invoiceRiskLevel",
                    "invoiceSource");
            if ("inputInit".equals(downResourceSrc)) {
                CommonUtils.copyData(invoiceTag, invoiceSrc,
                        "authenticateFlag",
                        "effectiveTaxAmount");
            }
        }
    }

    /**
     * 更新新的发票信息
     *
     * @param invoiceTag 更新目标
     * @param invoiceNew 源对象
     */
    public void updateNewDeductData(JSONObject invoiceTag, JSONObject invoiceNew) {
        // Direction is source to target: every key listed in DEDECT_FIELDS is copied from
        // invoiceNew into invoiceTag.
        CommonUtils.copyData(invoiceTag, invoiceNew, DEDECT_FIELDS);
    }

    /**
     * 获取台账动态对象
     *
     * @param invoice 需要插入的发票内容
     * @param batchNo 批次号
     * @param status  状态
     * @param inout   1 进项 2销项
     * @return 台账动态对象
     */
    public DynamicObject getAccountDynamicObject(JSONObject invoice, String batchNo, String status, String inout,
                                                 Date startDate, Long orgId) {
        // Builds the rim_down_account row for one invoice, looked up by batch, serial number,
        // inout and invoice type. A repeat within a batch therefore updates its row, while another
        // batch gets a new row.
        DynamicObject accountObject = null;
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class
                , "invoiceNo"
                , "jkshm", "customDeclarationNo");
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
        Date invoiceDate = invoice.getDate("invoiceDate");
        // 代扣代缴增加日期
        QFilter invoiceDateFilter = null;
        // For WITHHOLDING the date is truncated to the day, added to the serial number and used as
        // the half-open range [day, day+1). Invoices at 00:00 and 10:30 on the same day thus
        // resolve to one row.
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)
                && invoiceDate != null) {
            //发票日期截断到天，避免时间精度不同导致多条数据
            invoiceDate = DateUtils.trunc(invoiceDate);
            serialNo += DateUtils.format(invoiceDate, "yyyyMMdd");
            invoiceDateFilter = new QFilter("invoice_date",">=",invoiceDate);
            invoiceDateFilter.and("invoice_date","<",DateUtils.addDay(invoiceDate,1));
        }
        QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        QFilter dataTypeFilter = new QFilter("data_type_tb", "=", inout);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        accountObject = QueryServiceHelper.queryOne("rim_down_account", "id", new QFilter[]
                {batchNoFilter, serialNoFilter, dataTypeFilter, invoiceTypeFilter,invoiceDateFilter,invoiceDateFilter});
        if (accountObject != null) {
            accountObject = BusinessDataServiceHelper.loadSingle(accountObject.get("id"), "rim_down_account");
        } else {
            accountObject = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
        }
        accountObject.set("org", orgId);
        accountObject.set("batch_no", batchNo);
        accountObject.set("serial_no", serialNo);
        accountObject.set("data_type_tb", inout);
        accountObject.set("invoice_type", invoiceType);
        accountObject.set("invoice_code", invoiceCode);
        accountObject.set("invoice_no", invoiceNo);
        // The invoice date can arrive as epoch milliseconds (a Long) or in another form, which
        // fastjson's getDate converts.
        Object date = invoice.get("invoiceDate");
        if (date instanceof Long) {
            accountObject.set("invoice_date", new Date((Long) date));
        } else {
            accountObject.set("invoice_date",
                    invoice.getDate("invoiceDate"));
        }
        accountObject.set("invoice_amount",
                BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
        // When totalTaxAmount compares equal to zero, the skje value is used instead.
        BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
        if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
            totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("skje"));
        }
        accountObject.set("tax_amount", totalTaxAmount);

        String invoiceStatus = invoice.getString("invoiceStatus");
        accountObject.set("invoice_status", invoiceStatus);
        accountObject.set("invoice_source", DeductionUtils.convertInvoiceSource(
                invoice.getString("invoiceSource")));
        accountObject.set("invoice_risk_level", DeductionUtils.convertInvoiceRiskLevel(
                invoice.getString("invoiceRiskLevel")));
        accountObject.set("status", status);
        String description = invoice.getString("description");
        // Descriptions are cut to their first 100 characters, the same limit setDescription
        // applies to logs.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        accountObject.set("description", description);
        // Deduction fields are filled only for input invoices (inout "1"); inout "9" gets only
        // effective_tax_amount, and "8" gets nothing extra.
        if ("1".equals(inout)) {
            // 进项发票数据设置
            accountObject.set("effective_tax_amount",
                    invoice.getBigDecimal("effectiveTaxAmount"));
            // authenticate_flag defaults to "0", and later checks override earlier ones: checkFlag
            // "1" gives "1", checkAuthenticateFlag "1" gives "2", scanAuthenticateFlag "1" gives
            // "3", and a non-empty authenticateFlag wins over all. For example, checkFlag "1" plus
            // scanAuthenticateFlag "1" gives "3".
            accountObject.set("authenticate_flag",
                    "0");
            if (StringUtils.isNotEmpty(invoice.getString("checkFlag"))
                    && "1"
                    .equals(invoice.getString("checkFlag"))) {
                accountObject.set("authenticate_flag",
                        "1");
            }
            if (StringUtils.isNotEmpty(invoice.getString("checkAuthenticateFlag"))
                    && "1"
                    .equals(invoice.getString("checkAuthenticateFlag"))) {
                accountObject.set("authenticate_flag",
                        "2");
            }
            if (StringUtils.isNotEmpty(invoice.getString("scanAuthenticateFlag"))
                    && "1"
                    .equals(invoice.getString("scanAuthenticateFlag"))) {
                accountObject.set("authenticate_flag",
                        "3");
            }
            if (StringUtils.isNotEmpty(invoice.getString("authenticateFlag"))) {
                accountObject.set("authenticate_flag",
                        invoice.getString("authenticateFlag"));
            }
            // selectTime is parsed as yyyy-MM-dd and taxPeriod as yyyyMM, while the two
            // authentication times use DateUtils' default format; empty strings store null.
            accountObject.set("select_time", StringUtils.isEmpty(
                    invoice.getString("selectTime")) ? null
                    : DateUtils.stringToDate(invoice.getString("selectTime"),
                    "yyyy-MM-dd"));
            accountObject.set("select_authenticate_time", StringUtils.isEmpty(
                    invoice.getString("selectAuthenticateTime")) ? null
                    : DateUtils.stringToDate(invoice.getString("selectAuthenticateTime")));
            accountObject.set("scan_authenticate_time", StringUtils.isEmpty(
                    invoice.getString("scanAuthenticateTime")) ? null
                    : DateUtils.stringToDate(invoice.getString("scanAuthenticateTime")));
            accountObject.set("tax_period", StringUtils.isEmpty(
                    invoice.getString("taxPeriod")) ? null
                    : DateUtils.stringToDate(
                    invoice.getString("taxPeriod"), "yyyyMM")
            );
            String deductionPurpose = invoice.getString("deductionPurpose");
            accountObject.set("deduction_purpose", deductionPurpose);
            // not_deductible_type is set only for deduction purpose "2"; otherwise a loaded row
            // keeps its previous value.
            if ("2".equals(deductionPurpose)) {
                accountObject.set(
                        "not_deductible_type",
                        invoice.getString("notDeductibleType"));
            }
            accountObject.set(
                    "manage_status",
                    invoice.getString("manageStatus")
            );
            // 处理跨月状态
            if ("2".equals(status) && startDate != null) {
                // Cross-month check: an authenticate_flag above 1 with a taxPeriod that
                // DateUtils.isOverdue judges overdue against startDate sets the status to "3". A
                // non-numeric flag makes parseInt throw NumberFormatException.
                String taxPeriod = invoice.getString("taxPeriod");

                if (Integer.parseInt(accountObject.getString("authenticate_flag")) > 1
                        && StringUtils.isNotEmpty(taxPeriod)) {
                    if (DateUtils.isOverdue(DateUtils.stringToDate(taxPeriod, "yyyyMM"), startDate)) {
                        accountObject.set("status", "3");
                    }

                }
            }
        } else if ("9".equals(inout)) {
            accountObject.set("effective_tax_amount",
                    invoice.getBigDecimal("effectiveTaxAmount"));
        } else if ("8".equals(inout)) {
        }
        // createtime is set only for new rows, so updates keep the first creation time.
        if (accountObject.getDate("createtime") == null) {
            accountObject.set("createtime", new Date());
        }
        accountObject.set("modifytime", new Date());
        return accountObject;
    }

    /**
     * 指定查询条件和类型下载数据
     *
     * @param bodyParam 查询条件
     * @return 发票数据
     */
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        return null;
    }

    /**
     * 获取下载批次号
     *
     * @return 下载批次号
     */
    public String getDownBatchNo() {
        // Batch numbers come from the UUID helper with the "DOWN" prefix; applyInvoiceFileNew uses
        // the same source.
        return UUID.getBatchNo("DOWN");
    }

    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo,
                                                 Integer totalNum, String syncType) {
        // Uses invoice type 0, the value existTask also uses when no type is given.
        return getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo,
                totalNum, syncType, 0L);
    }

    /**
     * 获取下载日志对象
     *
     * @param batchNo     批次号
     * @param taskNo      任务号
     * @param orgId       组织id
     * @param taxNo       税号
     * @param totalNum    总数
     * @param syncType    同步类型
     * @param invoiceType 发票类型
     * @return 下载日志dy
     */
    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo,
                                                 Integer totalNum, String syncType, Long invoiceType) {
        // Returns an unsaved rim_down_log with gov_status "3" and inout "3", which callers
        // overwrite as needed; applyInvoiceFileNew sets "6" and "7".
        DynamicObject downLogDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLogDynamicObject.set("batch_no", batchNo);
        downLogDynamicObject.set("taskno", taskNo);
        downLogDynamicObject.set("org", orgId);
        downLogDynamicObject.set("tax_no", taxNo);
        downLogDynamicObject.set("sync_type", syncType);
        downLogDynamicObject.set("invoice_type", invoiceType);
        downLogDynamicObject.set("gov_status", "3");
        downLogDynamicObject.set("inout", "3");
        downLogDynamicObject.set("total_num", totalNum);
        downLogDynamicObject.set("apply_date", new Date());
        downLogDynamicObject.set("createtime", new Date());
        downLogDynamicObject.set("modifytime", new Date());
        return downLogDynamicObject;
    }

    public String getLockKey(Object lockKey) {
        // Every lock key shares the "rim.collectinvoicedata-" prefix, so equal lockKey values from
        // different callers name the same lock.
        return "rim.collectinvoicedata-" + lockKey;
    }

    public void setDescription(DynamicObject downLog, JSONObject resultJson) {
        // A null result leaves the log's description unchanged.
        if (resultJson != null) {
            String description = resultJson.getString("description");
            setDescription(downLog, description);
        }
    }

    /**
     * 存数据库时需要进行截取
     *
     * @param downLog     下载日志
     * @param description 描述
     */
    public void setDescription(DynamicObject downLog, String description) {
        // Cuts to the first 100 characters before storing; null or empty values are stored as
        // given.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        downLog.set("description", description);
    }

    protected void cacheLoginFail(String loginKey, int failTimes) {
        // Stores the failure count under the caller's key for a configured period, defaulting to
        // 3600.
        int loginFailTimes = InvoiceDownloadConstant.getPageSizeFromConfig(3600, "e_login_fail_times");
        CacheHelper.put(loginKey, String.valueOf(failTimes), loginFailTimes);
    }

    /**
     * 乐企发票数据转换为统一的发票结构
     *
     * @param invoiceType  发票类型
     * @param awsType      aws发票类型
     * @param invoiceArray 乐企发票数据
     * @param inout        进销项标识
     * @return 转换后的发票数据
     */
    public JSONArray convertLqInvoice(Long invoiceType, String awsType, JSONArray invoiceArray, String inout){
        // For each Lq invoice: possibly reclassify its type, normalise the number and the status
        // flag, apply type-specific reshaping and field merges, convert it through
        // ConvertFieldUtil, then add the aws type and the special-type mark. The input objects are
        // modified in place, and a new array of converted invoices is returned.
        JSONArray downData = new JSONArray();
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject lqInvoice = invoiceArray.getJSONObject(i);
            Long itemInvoiceType = invoiceType;
            String itemAwsType = awsType;
            // 增加通行费电子普票类型，电子发票(增值税普通发票)中，当type=08时归为通行费电子普通发票
            if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(itemInvoiceType) && "08".equals(lqInvoice.getString("tdyslxDm"))) {
                // An ELECTRIC_ORDINARY invoice whose tdyslxDm is "08" is treated as
                // TOLL_ELE_INVOICE for this item only; other items keep the passed type.
                itemInvoiceType = InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode();
                itemAwsType = InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getAwsType();
            }
            // 电子纸质发票fphm字段和流水表etaxInvoiceNo一致
            if (InvoiceDownloadConstant.isElectricPaper(itemAwsType)) {
                // For electric-paper types the fphm value moves to etaxInvoiceNo, and fphm is
                // removed.
                lqInvoice.put("etaxInvoiceNo", lqInvoice.get("fphm"));
                lqInvoice.remove("fphm");
            }
            String type = null;
            // The flag comes from sflzfp, fpztbz or sflzfpbz through getJsonValue. "Y", "0", "2"
            // and "3" give type "0", "N", "1" and "4" give type "1", and any other value leaves
            // type null.
            String fpztbz = CommonUtils.getJsonValue(lqInvoice, String.class, "sflzfp", "fpztbz", "sflzfpbz");

            if ("Y".equalsIgnoreCase(fpztbz) || "0".equals(fpztbz) || "3".equals(fpztbz) || "2".equals(fpztbz)) {
                type = "0";
            } else if ("N".equalsIgnoreCase(fpztbz) || "1".equals(fpztbz) || "4".equals(fpztbz)) {
                type = "1";
            }
            lqInvoice.put("type", type);
            // Only air, train, toll-electronic and toll-ele types get extra reshaping; other types
            // go straight to the field merges.
            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(itemInvoiceType)) {
                converAirEleInvocie(lqInvoice);
            } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(itemInvoiceType)) {
                converTrainEleInvocie(lqInvoice);
            } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(itemInvoiceType)) {
                convertToll(lqInvoice);
            } else if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(itemInvoiceType)) {
                convertTollELe(lqInvoice);
            }
            // Train and air invoices merge buyer and seller address with their lxdh phone keys;
            // all other types use the xhfdz, xsfdh, gmfdz and gmfdh pairs.
            if (!InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(itemInvoiceType) &&
                    !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(itemInvoiceType)) {
                // 台账中字段合并处理
                mergeData(lqInvoice, "xhfdz", "xsfdh");
                mergeData(lqInvoice, "gmfdz", "gmfdh");

            } else {
                mergeData(lqInvoice, "gmfdz", "gmflxdh");
                mergeData(lqInvoice, "xsfdz", "xsflxdh");
            }
            // Bank-name and account fields are merged for every type.
            mergeData(lqInvoice, "xsfkhh", "xsfzh");
            mergeData(lqInvoice, "gmfkhh", "gmfzh");
            converOrdinaryEleInvocie(lqInvoice);

            // The converted entity is serialised and reparsed, so the resulting JSONObject is
            // independent of the entity object.
            Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(itemInvoiceType, lqInvoice, "hwxx");
            JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(entity));
            // 补充发票种类aws发票类型
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(itemInvoiceType));
            // 乐企需将汉字转为英文大写进行统一处理
            String specialTypeMark = invoice.getString("specialTypeMark");
            // LqConvertUtil converts the special-type mark using the aws type chosen for this
            // item.
            invoice.put("specialTypeMark", LqConvertUtil.converSpecialTypeMark(specialTypeMark, itemAwsType));
            // tdyslxDm is carried over for every direction, while the element lists below are kept
            // only for output invoices (inout "2").
            CommonUtils.copyData(invoice, lqInvoice, "tdyslxDm"); // 特定要素类型代码
            // 销项保留特定业务要素信息
            if ("2".equals(inout)) {
                CommonUtils.copyData(invoice, lqInvoice,
                        "jzfwtdys",
                        "jzfwtdysList",
                        "hwysfwtdysList",
                        "bdcxsfwtdysList",
                        "bdcjyzltdysList",
                        "dsccstdys",
                        "lkysfwtdysList",
                        "ylfwzytdys",
                        "ylfwzytdysList",
                        "ylfwzysftdysList",
                        "ylfwmztdys",
                        "ylfwmztdysList",
                        "tljhlhsgjtdys",
                        "esctdys",
                        "txftdysList");
            }

            downData.add(invoice);
        }
        return downData;
    }

    /**
     * 乐企、电子其他
     */
    public static void converOrdinaryEleInvocie(JSONObject lqInvoice) {
        // Each non-null lkysfwtdysList item becomes a travelerList entry with renamed keys; null
        // items are skipped. When the source list is empty or all null, no travelerList key is
        // added.
        if (lqInvoice == null) {
            return;
        }
        JSONArray lkysfwtdysList = lqInvoice.getJSONArray("lkysfwtdysList");
        if (CollectionUtils.isEmpty(lkysfwtdysList)) {
            return;
        }
        JSONArray travelerList = new JSONArray();
        for (int i = 0; i < lkysfwtdysList.size(); i++) {
            JSONObject originalItem = lkysfwtdysList.getJSONObject(i);
            if (originalItem != null) {
                JSONObject newItem = new JSONObject();
                newItem.put("traveler", originalItem.getString("cxr"));
                newItem.put("cardNo", originalItem.getString("sfzjhm"));
                newItem.put("travelDate", originalItem.getString("chuxrq"));
                newItem.put("travelerCardType", originalItem.getString("cxrzjlxDm"));
                newItem.put("startPlace", originalItem.getString("cfd"));
                newItem.put("endPlace", originalItem.getString("ddd"));
                newItem.put("seatClass", originalItem.getString("zwdj"));
                newItem.put("transportType", originalItem.getString("jtgjlxDm"));
                travelerList.add(newItem);
            }
        }
        if (!CollectionUtils.isEmpty(travelerList)) {
            lqInvoice.put("travelerList", travelerList);
        }
    }

    /**
     * 两个字段合并为前者 汉字中间加空格处理
     */
    public static void mergeData(JSONObject lqInvoice, String tagKey, String sourceKey) {
        // Appends the source value to the target with one space only when both are non-blank; for
        // example "A" and "B" give "A B". A blank target is not filled from the source.
        if (lqInvoice == null || StringUtils.isBlank(tagKey) || StringUtils.isBlank(sourceKey)) {
            return;
        }
        String tagValue = lqInvoice.getString(tagKey);
        String sourceValue = lqInvoice.getString(sourceKey);
        if (StringUtils.isNotBlank(tagValue) && StringUtils.isNotBlank(sourceValue)) {
            lqInvoice.put(tagKey, tagValue + ' ' + sourceValue);
        }
    }

    public static void converTrainEleInvocie(JSONObject lqInvoice) {
        if (lqInvoice == null) {
            return;
        }
        // The tdys object's keys are copied to the top level of the invoice.
        JSONObject tdys = lqInvoice.getJSONObject("tdys");
        if (tdys != null) {
            InvoiceConvertService.putAll(lqInvoice, tdys);
        }
        // The tax rate is the sl1 of the first item with a non-blank xmmc and a rate above zero.
        // For example, items with rates 0 and 0.09 give "0.09", and no such item stores "".
        JSONArray hwxx = lqInvoice.getJSONArray("hwxx");
        String taxRate = "";
        if (!CollectionUtils.isEmpty(hwxx)) {
            for (int i = 0; i < hwxx.size(); i++) {
                JSONObject item = hwxx.getJSONObject(i);
                String xmmc = item.getString("xmmc");
                if (StringUtils.isBlank(xmmc)) {
                    continue;
                }
                String sl1 = item.getString("sl1");
                if (BigDecimalUtil.transDecimal(sl1).compareTo(BigDecimal.ZERO)  > 0) {
                    taxRate = sl1;
                    break;
                }
            }
        }
        lqInvoice.put("sl1", taxRate);
        // Only codes "0", "1" and "2" are replaced with labels; any other ywlxmc value stays as it
        // is.
        String ywlxmc = lqInvoice.getString("ywlxmc");
        if ("1".equals(ywlxmc)) {
            lqInvoice.put("ywlxmc", "退");
        } else if ("0".equals(ywlxmc)) {
            lqInvoice.put("ywlxmc", "售");
        } else if ("2".equals(ywlxmc)) {
            lqInvoice.put("ywlxmc", "改签");
        }
    }

    public static void converAirEleInvocie(JSONObject lqInvoice) {
        if (lqInvoice == null) {
            return;
        }
        // hwxx is read before the tdys handling replaces it. goodsItems and the fee loop below
        // therefore see the original items, while the hwxx key ends up holding tdysmx.
        JSONObject tdys = lqInvoice.getJSONObject("tdys");
        JSONArray hwxx = lqInvoice.getJSONArray("hwxx");

        if (tdys != null) {
            // 电子发票航空类tdysmx中数据转到hwxx中
            JSONArray tdysmx = tdys.getJSONArray("tdysmx");
            // Each detail's qfsj is reduced to its time part before the details become the new
            // hwxx.
            if (!CollectionUtils.isEmpty(tdysmx)) {
                for (int i = 0; i < tdysmx.size(); i++) {
                    JSONObject mx = tdysmx.getJSONObject(i);
                    mx.put("qfsj", getAirTime(mx.getString("qfsj")));
                }
            }
            // This runs whenever tdys exists, even when tdysmx is null or empty, in which case
            // hwxx is replaced by that value.
            lqInvoice.put("hwxx", tdysmx);
            InvoiceConvertService.putAll(lqInvoice, tdys);
            if (!CollectionUtils.isEmpty(tdysmx)) {
                // The first detail is copied after tdys, so its keys win over tdys keys with the
                // same name.
                InvoiceConvertService.putAll(lqInvoice, tdysmx.getJSONObject(0));
            }
        }
        lqInvoice.put("goodsItems", hwxx);
        // The top-level qfsj, possibly just copied from a detail already in time-only form, is
        // normalised again; getAirTime leaves short values unchanged.
        String qfsj = lqInvoice.getString("qfsj");
        lqInvoice.put("qfsj", getAirTime(qfsj));
        BigDecimal ticketPrice = null;
        BigDecimal fuelSurcharge = null; //燃油附加费
        BigDecimal airportConstructionFee = null;//民航发展基金
        BigDecimal otherTotalTaxAmount = null; //其他税费
        BigDecimal taxRate = null;
        if (!CollectionUtils.isEmpty(hwxx)) {
            for (int i = 0; i < hwxx.size(); i++) {
                JSONObject item = hwxx.getJSONObject(i);
                String xmmc = item.getString("xmmc");
                if (StringUtils.isBlank(xmmc)) {
                    continue;
                }
                // Fees are picked by exact item name; if a name repeats, the last item wins, and
                // the tax rate comes only from the ticket-price item.
                switch (xmmc) {
                    case "票价": {
                        ticketPrice = item.getBigDecimal("je");
                        taxRate = item.getBigDecimal("sl1");
                        break;
                    }
                    case "燃油附加费": {
                        fuelSurcharge = item.getBigDecimal("je");
                        break;
                    }
                    case "民航发展基金": {
                        airportConstructionFee = item.getBigDecimal("je");
                        break;
                    }
                    case "其他税费": {
                        otherTotalTaxAmount = item.getBigDecimal("je");
                        break;
                    }
                }
            }
            if (ticketPrice != null) {
                lqInvoice.put("ticketPrice", ticketPrice);
            }
            if (fuelSurcharge != null) {
                lqInvoice.put("fuelSurcharge", fuelSurcharge);
            }
            if (airportConstructionFee != null) {
                lqInvoice.put("airportConstructionFee", airportConstructionFee);
            }
            if (otherTotalTaxAmount != null) {
                lqInvoice.put("otherTotalTaxAmount", otherTotalTaxAmount);
            }
            if (taxRate != null) {
                lqInvoice.put("taxRate", taxRate);
            }
        }

        // gngjbz "D" becomes "1" and "I" becomes "2", case-insensitively; other values are kept.
        String gngjbz = lqInvoice.getString("gngjbz");
        if ("D".equalsIgnoreCase(gngjbz)) {
            lqInvoice.put("gngjbz", "1");
        } else if ("I".equalsIgnoreCase(gngjbz)) {
            lqInvoice.put("gngjbz", "2");
        }
    }

    /**
     * Strips everything from the first '.' and, for values longer than 10 characters, parses
     * "yyyy-MM-dd HH:mm:ss" and keeps only "HH:mm:ss". Values of 10 characters or less, such as a
     * bare date, are returned unchanged. On a parse failure the original input, fraction included,
     * is returned.
     */
    private static String getAirTime(String qfsj) {
        // 航空发票取起飞时间中的时分秒
        String newTime = qfsj;
        if (!StringUtils.isEmpty(qfsj)) {
            if (qfsj.indexOf('.') != -1) {
                qfsj = qfsj.substring(0, qfsj.indexOf('.'));
            }
            if (qfsj.length() > 10) {
                try {
                    Date date = DateUtils.stringToDate(qfsj, "yyyy-MM-dd HH:mm:ss");
                    newTime = DateUtils.format(date, "HH:mm:ss");
                } catch (Exception e) {
                    logger.info("数电航空起飞日期格式错误:{}", e.getMessage());
                }
            }
        }
        return newTime;
    }

    public static void convertToll(JSONObject lqInvoice) {
        JSONArray hwxx = lqInvoice.getJSONArray("hwxx");
        // Items are changed only when tspz is "07" and at least one item exists; each then gets
        // zeroTaxRateFlag "2".
        if (!"07".equals(lqInvoice.getString("tspz"))
                || CollectionUtils.isEmpty(hwxx)) {
            return;
        }
        for (int i = 0; i < hwxx.size(); i++) {
            hwxx.getJSONObject(i).put(
                    "zeroTaxRateFlag",
                    "2");
        }
    }

    public static void convertTollELe(JSONObject lqInvoice) {
        JSONArray hwxx = lqInvoice.getJSONArray("hwxx");
        JSONArray txftdysList = lqInvoice.getJSONArray("txftdysList");
        if (CollectionUtils.isEmpty(hwxx) || CollectionUtils.isEmpty(txftdysList)) {
            return;
        }
        // Each item is merged with the first txftdysList entry whose xh equals its own; items
        // without a match are left as they are.
        for (int i = 0; i < hwxx.size(); i++) {
            JSONObject item = hwxx.getJSONObject(i);
            for (int i1 = 0; i1 < txftdysList.size(); i1++) {
                JSONObject txftdys = txftdysList.getJSONObject(i1);
                if (StringUtils.equals(item.getString("xh")
                        , txftdys.getString("xh"))) {
                    InvoiceConvertService.putAll(item, txftdys);
                    break;
                }
            }
        }
    }


    public boolean checkTaskStop(String dkType, JSONObject result) {
        // An empty dkType or result always gives false. Otherwise errcode must appear in the list
        // configured under "down_stop_codes_" plus dkType.
        if (StringUtils.isEmpty(dkType) || ObjectUtils.isEmpty(result)) {
            return false;
        }
        String errorCode = result.getString("errcode");
        String errors = RimConfigUtils.getConfig("rim_down", "down_stop_codes_" + dkType);
        if (StringUtils.isNotEmpty(errors) && StringUtils.isNotEmpty(errorCode)) {
            List<String> multiValues = CommonUtils.getMultiValues(errors);
            return multiValues.contains(errorCode);
        }
        return false;
    }

    public void saveFailStatus(DynamicObject downLog, JSONObject resultJson) {
        if (resultJson != null) {
            // NEED_LOGIN errors get download_errcode "12", and all others "16". A configured stop
            // code then overrides both gov_status and errcode with "7". A null result saves
            // nothing.
            if (ErrorType.NEED_LOGIN.getCode().equals(resultJson.getString("errcode"))) {
                downLog.set("download_errcode", "12");
            } else {
                downLog.set("download_errcode", "16");
            }
            setDescription(downLog, resultJson);
            if (checkTaskStop(dkType, resultJson)) {
                downLog.set("gov_status", "7");
                downLog.set("download_errcode", "7");
            }
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
    }

    public boolean existTask(String taxNo, Date startDate, Date endDate, long longType, String syncType, boolean rpaAsync) {
        // Logs must match tax number, sync type and invoice type; the dates are added only when
        // given. A type of 0 or less matches logs stored with type 0.
        QFilter taxFilter = new QFilter("tax_no", "=", taxNo)
                .and("sync_type", "=", syncType);
        if (startDate != null) {
            taxFilter.and("invoice_startdate", "=", startDate);
        }
        if (endDate != null) {
            taxFilter.and("invoice_enddate", "=", endDate);
        }
        if (longType > 0) {
            taxFilter.and("invoice_type", "=", longType);
        } else {
            taxFilter.and("invoice_type", "=", 0L);
        }

        // Only the 15 newest matching logs, newest first, are examined.
        DynamicObjectCollection queryDownLogs = QueryServiceHelper.query("rim_down_log",
                "id,gov_status,createtime, json_tag", taxFilter.toArray(), "createtime desc", 15);
        if (CollectionUtils.isEmpty(queryDownLogs)) {
            return false;
        }
        //用于判断任务是否在配置的时间内创建
        Date nowDate = new Date();
        DynamicObject dynamicObject = null;
        for (DynamicObject queryDownLog : queryDownLogs) {
            // RPA mode counts only logs whose json_tag has searchOpt conditions matching this sync
            // type. The first such log with gov_status "6" returns true, and the newest matching
            // log with another status is kept for the age check.
            if (rpaAsync) {
                String jsonTag = queryDownLog.getString("json_tag");
                //rpa表头任务需要，验证申请任务重复申请
                if (kd.imc.rim.common.utils.StringUtils.isNotBlank(jsonTag)) {
                    // An unparsable json_tag is logged and that log is skipped.
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(jsonTag);
                        JSONObject searchOpt = jsonObject.getJSONObject("searchOpt");
                        if (searchOpt == null) {
                            continue;
                        }
                        //数电的增量任务
                        if ("8".equals(syncType)) {
                            // For sync type "8", HGJKS needs only deductFlag "0", while other
                            // types also need invoiceStatus "-1".
                            boolean sameConditionFlag = false;
                            if (InputInvoiceTypeEnum.HGJKS.getCode()
                                    .equals(longType)) {

                                sameConditionFlag = "0"
                                        .equals(searchOpt.getString("deductFlag"));
                            } else {
                                sameConditionFlag = "0"
                                        .equals(searchOpt.getString("deductFlag"))
                                        && "-1"
                                        .equals(searchOpt.getString("invoiceStatus"));
                            }
                            if (sameConditionFlag) {
                                if ("6".equals(queryDownLog.getString("gov_status"))) {
                                    return true;
                                } else {
                                    //记录最近一条未完成的任务
                                    if (dynamicObject == null) {
                                        dynamicObject = queryDownLog;
                                    }
                                }
                            }
                        }

                        //数电查询
                        if ("9".equals(syncType) || "10".equals(syncType)) {
                            // Sync types "9" and "10" need deductFlag "1" or "2" together with
                            // deductionPurpose "-1".
                            if (("1".equals(searchOpt.getString("deductFlag"))
                                    || "2".equals(searchOpt.getString("deductFlag")))
                                    && "-1".equals(searchOpt.getString("deductionPurpose"))) {
                                if ("6".equals(queryDownLog.getString("gov_status"))) {
                                    return true;
                                } else {
                                    if (dynamicObject == null) {
                                        dynamicObject = queryDownLog;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        logger.info("日志表json_tag字符串存储异常", e);
                    }
                }
            } else {
                // Outside RPA mode, any of the 15 logs with gov_status "6" counts as an existing
                // task.
                if ("6".equals(
                        queryDownLog.getString("gov_status"))) {
                    return true;
                }
            }
        }
        //rpa表头任务没有未完成的申请记录
        if (rpaAsync && dynamicObject == null) {
            // In RPA mode with no matching unfinished log, false is returned without any time
            // check.
            logger.info("rpa表头任务，没有申请中的记录");
            return false;
        }

        // Outside RPA mode the newest log's createtime is used, and in RPA mode that of the
        // remembered unfinished log.
        Date createtime = dynamicObject != null ? dynamicObject.getDate("createtime")
                : queryDownLogs.get(0).getDate("createtime");
        //校验上一个任务是否在配置的小时数内
        if (createtime != null) {
            // A task counts as running while now is within the configured hours of its creation,
            // 12 by default. For example, a log created 3 hours ago returns true and one created
            // 13 hours ago returns false.
            int hours = InvoiceDownloadConstant.getPageSizeFromConfig(12, "taxperiod_down_hours");
            Date date = DateUtils.addHour(createtime, hours);
            if (nowDate.compareTo(date) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 新下载架构下，部分错误码需提示：任务处理中，请稍后再试
     */
    protected void handlingMsg(JSONObject resultJson, Set<String> etaxAsynErrcodes) {
        // The description is replaced with the localized "task in progress" text only when login
        // is true and the errcode is in the given set.
        if (login && resultJson != null
                && etaxAsynErrcodes.contains(resultJson.getString("errcode"))) {
            resultJson.put("description", ResManager.loadKDString("任务处理中，请稍后再试", "InvoiceDownService_0", "imc-rim-common"));
        }
    }

    /**
     * 申请税期发票下载
     */
    protected void applyTaxperiod(RequestContext reqContext, Long orgId, String taxNo, Long invoiceType, Date startDate, String syncType, boolean isCanDeduction) {
        //只有历史税期申请才需要处理，小规模纳税人不申请
        if (isCanDeduction && HISTORY_TAX_PERIOD.equals(syncType)) {
            // Runs only for deductible history requests (sync type "3"), and small-scale taxpayers
            // are skipped. The taxperiod service is then called synchronously with the yyyyMM of
            // startDate.
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                return;
            }
            NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
            JSONObject taxperiodParam = new JSONObject();
            taxperiodParam.put("taxNo", taxNo);
            taxperiodParam.put("taxPeriod", DateUtils.format(startDate, "yyyyMM"));
            taxperiodDownService.downByParam(taxNo, orgId, null, reqContext, taxperiodParam);
        }
    }

    protected void handleRpaTaxperiodDownload(RequestContext reqContext, Long orgId, String taxNo, Long invoiceType, Date startDate, String inout, Boolean canDeductionInv) {
        // Deductible means input direction together with either the canDeductionInv flag or one of
        // the three ordinary types.
        boolean isOridinary = (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType))
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType);
        boolean isCanDeduction = "1".equals(inout) && (canDeductionInv || isOridinary);
        logger.info("isCanDeduction:{}", isCanDeduction);
        //判断当前日期和勾选日期是否在同一年月
        if (DateUtils.format(new Date(), "yyyyMM").equals(DateUtils.format(startDate, "yyyyMM"))) {
            return;
        }
        applyTaxperiod(reqContext, orgId, taxNo, invoiceType, startDate, HISTORY_TAX_PERIOD, isCanDeduction);
    }

    protected void handleOldTask(DynamicObject downLog, String inout, String invoiceType, Long orgId, String taxNo){}
}
