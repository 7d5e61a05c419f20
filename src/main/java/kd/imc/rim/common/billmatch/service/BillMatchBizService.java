/*
 * Runs a two-phase match between bill lines and invoice lines through BillMatchApiService.
 * startApplyMatch writes both lists to CSV files, uploads them and starts a remote task. In one
 * transaction it then sets the chosen invoice lines to status "2" and inserts a rim_bill_match_log
 * record whose batch_no is the task id. getMatchResult is polled per log record under a per-batch
 * distributed lock; on COMPLETED or FAILED, dealResult updates invoice and rim_instock_bill lines
 * and headers, writes rim_bill_match_relation rows with a match degree, and dealBillLog closes the
 * log. The log's json_tag carries discount lines between the two phases.
 */
package kd.imc.rim.common.billmatch.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.billmatch.engine.EngineUtil;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.billmatch.task.BillMatchReStartTask;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.billmatch.utils.FloatCsvGenerator;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.TempFileService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BillMatchBizService {
    private static Log LOGGER = LogFactory.getLog(BillMatchBizService.class);

    private static String BILL_QUERY_FIELD = "id,billno,match_status,match_degree,items.uniqueid as item_id,items.line_match_status as line_match_status";

    /**
     * Prefix of the distributed lock name used by getMatchResult; the batch number is appended, so
     * each remote task has its own lock and different batches can be polled at the same time.
     */
    public static final String GET_MATCH_RESULT = "rim.billmatchlog-";

    public BillMatchBizService() {
    }

    /**
     * 流程开始，申请任务
     * <p>
     * 申请匹配任务时进行校验
     *
     * @param billDTOList
     * @param invoiceDTOList
     * @param param
     * @return
     */
    public JSONObject startApplyMatch(List<BillDTO> billDTOList, List<InvoiceDTO> invoiceDTOList, JSONObject param) {
        // Both lists must be non-empty before anything else happens; the first invoice DTO is read
        // below for org and tax number, so an empty invoice list could not go further. On failure
        // the code "0202" is returned and no file or database row has been written yet.
        if (CollectionUtils.isEmpty(billDTOList) || CollectionUtils.isEmpty(invoiceDTOList)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("单据明细或发票明细缺失", "BillMatchBizService_0", "imc-rim-common"));
        }
        // Checked after the list check, so a call with empty lists and a null param reports the
        // missing lines, not the missing param.
        if (param == null) {
            LOGGER.info("发票信息参数不能为空");
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("发票信息参数不能为空", "BillMatchBizService_1", "imc-rim-common"));
        }
        // 组织和购方税号取自发票明细（调用方只传匹配设置）
        Long orgId = invoiceDTOList.get(0).getOrg();
        // Only the first invoice DTO is read for org and buyer tax number; those of the other
        // elements are never consulted, here or in the log fields filled further down.
        String taxNo = invoiceDTOList.get(0).getBuyerTaxNo();
        // 获取误差设置
        Map<String, Pair<String, BigDecimal>> settings = (Map<String, Pair<String, BigDecimal>>) param.get("tolerance");

        // 生成入库单文件
        String billUrl = getUploadUrl(billDTOList, orgId, "bill");
        // getUploadUrl turns every failure into an empty string, so a blank URL is the only
        // failure signal; stopping here means no remote task is started and no status is changed.
        if (StringUtils.isBlank(billUrl)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("处理文件失败", "BillMatchBizService_7", "imc-rim-common"));
        }
        // 生成发票文件
        String invoiceUrl = getUploadUrl(invoiceDTOList, orgId, "invoice");
        // The bill file may already have been uploaded when the invoice upload fails; the call
        // still ends with "0202" and no database change.
        if (StringUtils.isBlank(invoiceUrl)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("处理文件失败", "BillMatchBizService_7", "imc-rim-common"));
        }

        // Bills are sent as the candidate file and invoices as the target file; the result read in
        // dealResult follows the same roles, with targetItemId naming an invoice line and
        // candidateDocId and candidateItemId naming a bill and its line.
        JSONObject requestParam = new JSONObject();
        requestParam.put("orgId", orgId);
        requestParam.put("candidateUrl", billUrl);
        requestParam.put("targetUrl", invoiceUrl);
        requestParam.put("taxNo", taxNo);

        // 组装设置参数
        JSONObject settingObject = new JSONObject();
        // Match mode falls back to "0" when the caller gave none.
        settingObject.put("matchMode", param.getOrDefault("matchMode", "0"));
        // The "tolerance" entry must be a Map of field key to Pair(type, value), or the unchecked
        // cast above fails with a ClassCastException once the map is used; keys other than the
        // three handled by dealTolerance are ignored.
        if (MapUtils.isNotEmpty(settings)) {
            dealTolerance(settings, settingObject);
        }
        requestParam.put("settings", settingObject);
        BillMatchApiService apiService = new BillMatchApiService();
        // A failed response is handed back to the caller unchanged, with no status update and no
        // log record.
        JSONObject result = apiService.applyMatch(requestParam);
        if (ResultContant.isSuccess(result)) {
            // 申请任务成功
            JSONObject data = result.getJSONObject("data");
            // A success code without a data object is treated as failure, using the service's own
            // description as the message.
            if (data == null) {
                return ResultContant.createJSONObject("0202", result.getString("description"));
            }

            // From here param is reused as the input for dealData and insertLog; the remote task
            // id becomes the batch number that getMatchResult later uses both to lock and to poll.
            param.remove("settings");
            // 保存批次号
            param.put("batchNo", data.getString("taskId"));

            // 准备日志对象相关参数
            Map<String, List<String>> billMap = billDTOList.stream().collect(Collectors.groupingBy(t -> t.getBillId().toString(), Collectors.mapping(InvoiceDTO::getItemId, Collectors.toList())));
            // The statement above groups bill line item ids by bill id; BillDTO is usable with
            // InvoiceDTO::getItemId because it is an InvoiceDTO subtype, as the bound on
            // getUploadUrl also requires. totalNum is the count of invoice lines sent, e.g. three
            // lines give 3.
            param.put("totalNum", invoiceDTOList.size());
            InvoiceDTO invoiceDTO = invoiceDTOList.get(0);

            // The log holds a single serial number, that of the first invoice DTO; dealResult and
            // dealInvoiceStatus later work only on that serial number.
            param.put("serialNo", invoiceDTO.getSerialNo());

            Map<Long, Map<String, List<Integer>>> invoiceMap = invoiceDTOList.stream().collect(Collectors.groupingBy(InvoiceDTO::getInvoiceType, Collectors.groupingBy(InvoiceDTO::getSerialNo, Collectors.mapping(InvoiceDTO::getSeq, Collectors.toList()))));
            // Only DTOs with discountSeq above zero produce an entry, recording the line's
            // serialNo, its seq and its discountSeq; the entries are stored in json_tag under
            // "discount" and read back by getDiscountMap when the result is applied.
            List<JSONObject> discountList = invoiceDTOList.stream().filter(t -> t.getDiscountSeq() > 0)
                    .map(t -> {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("serialNo", t.getSerialNo());
                        jsonObject.put("discountSeq", t.getDiscountSeq());
                        jsonObject.put("seq", t.getSeq());
                        return jsonObject;
                    }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(discountList)) {
                param.put("discount", convertListToJSONArray(discountList));
            }
            // These header fields of the log all come from the first invoice DTO.
            param.put("orgId", invoiceDTO.getOrg());
            param.put("taxNo", invoiceDTO.getBuyerTaxNo());
            param.put("supplierName", invoiceDTO.getSalerName());
            param.put("invoiceType", invoiceDTO.getInvoiceType());
            param.put("invoiceNo", invoiceDTO.getInvoiceNo());
            param.put("invoiceCode", invoiceDTO.getInvoiceCode());
            // bill and invoice are only used by dealData to update statuses, and dealData removes
            // both keys before insertLog reads param.
            param.put("bill", billMap);

            param.put("invoice", invoiceMap);

            // taskNo is only echoed back in the result when the match type is "3" and a task
            // number was given.
            String taskNo = param.getString("taskNo");
            String matchType = param.getString("matchType");
            // 处理发票/入库单、插入日志
            try {
                // dealData runs in its own transaction and uses "2" as the new line status. The
                // remote task already exists at this point, so when this step throws, the caller
                // gets "0202" with the exception message and no log record is written for the
                // returned batch number.
                dealData(param, "2");
            } catch (Throwable ex) {
                LOGGER.error("处理数据失败", ex);
                return ResultContant.createJSONObject("0202", ex.getMessage());
            }
            if("3".equals(matchType) && StringUtils.isNotBlank(taskNo)) {
                result.put("taskNo", taskNo);
            }
        }
        // On success this is the service response itself, with taskNo added only in the case
        // handled just above.
        return result;
    }

    /**
     * Copies each tolerance Pair into the request settings, taking the Pair key as the tolerance
     * type and the Pair value as the amount; e.g. {"num": Pair("1", 0.5)} gives quantityTolerance
     * 0.5 and quantityToleranceType "1", and a key appearing under no branch adds nothing.
     */
    private void dealTolerance(Map<String, Pair<String, BigDecimal>> settings, JSONObject requestParam) {
        if (MapUtils.isNotEmpty(settings)) {
            for (Map.Entry<String, Pair<String, BigDecimal>> entry : settings.entrySet()) {
                String key = entry.getKey();
                Pair<String, BigDecimal> setting = entry.getValue();
                if ("invoice_amount".equals(key)) {
                    requestParam.put("amountTolerance", setting.getValue());
                    requestParam.put("amountToleranceType", setting.getKey());
                }
                if ("unit_price".equals(key)) {
                    requestParam.put("priceTolerance", setting.getValue());
                    requestParam.put("priceToleranceType", setting.getKey());
                }
                if ("num".equals(key)) {
                    requestParam.put("quantityTolerance", setting.getValue());
                    requestParam.put("quantityToleranceType", setting.getKey());
                }
            }
        }
    }

    /**
     * Shared by bill and invoice lists through the InvoiceDTO bound, so both sides go through the
     * same CSV generator. The stream is closed by try-with-resources on every return path, and
     * every failure, including exceptions, yields an empty string rather than null.
     */
    private <T extends InvoiceDTO> String getUploadUrl(List<T> billDTOList, Long orgId, String type) {
        JSONObject uploadBillResult = null;
        try (InputStream inputStream = FloatCsvGenerator.generateCsvWithFloats(billDTOList)) {
            // A null stream from the CSV generator ends the upload with an empty URL.
            if (inputStream == null) {
                LOGGER.info("生成文件流失败");
                return "";
            }
            // A non-empty request_url setting selects the branch that stores the file in the
            // platform's file storage and returns a temporary download URL; otherwise the file is
            // uploaded through the matching API.
            String privateRequestUrl = ImcConfigUtil.getValue("rim_bill_match", "request_url");
            if (StringUtils.isNotEmpty(privateRequestUrl)) {
                String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmssSSS");
                String shortUuid = UUID.randomUUID().substring(0, 8);
                // The name joins the type, a millisecond timestamp and the first 8 characters of a
                // random UUID, e.g. invoice_<timestamp>_<8 chars>.csv, so two uploads within the
                // same millisecond still get different names.
                String fileName = type + "_" + dateStr + "_" + shortUuid + ".csv";
                String fileurl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("billmatch") + fileName, fileName, inputStream);
                // An empty upload URL is returned as is, which the caller treats as a failure.
                if (StringUtils.isNotEmpty(fileurl)) {
                    // 插入临时文件记录，返回下载使用的地址
                    TempFileService tempFileService = new TempFileService();
                    // The retention time is in hours: 3 unless temp_file_cache is set. A
                    // non-numeric value makes parseInt throw, which the catch below turns into an
                    // empty URL.
                    String cacheTime = ImcConfigUtil.getValue("rim_bill_match", "temp_file_cache");
                    int cacheTimeDefault = 3;
                    if (StringUtils.isNotEmpty(cacheTime)) {
                        cacheTimeDefault = Integer.parseInt(cacheTime);
                    }
                    // 默认保留3小时
                    Date deleteDate = DateUtils.addHour(new Date(), cacheTimeDefault);
                    // The uploaded file is registered as a temporary file that expires at
                    // deleteDate, and the URL returned to the caller becomes that record's
                    // download URL instead of the raw upload URL.
                    Long downloadurlId = tempFileService.insert(fileurl, "csv", deleteDate, fileName);
                    fileurl = tempFileService.getDownLoadUrl(downloadurlId);
                }
                return fileurl;
            }
            // Without request_url the stream goes straight to the matching service, and the URL
            // comes from its response.
            BillMatchApiService apiService = new BillMatchApiService();
            uploadBillResult = apiService.uploadFile(orgId, inputStream, type);
            // An unsuccessful upload response ends with an empty URL, as the other failures do.
            if (!ResultContant.isSuccess(uploadBillResult)) {
                return "";
            }
        } catch (Exception ex) {
            // Exceptions are logged at info level only; the caller sees just the empty string.
            LOGGER.info("处理文件失败", ex);
            return "";
        }
        // The service-side originalUrl is returned as the file reference for the match request.
        return uploadBillResult.getString("originalUrl");
    }

    /**
     * Line statuses are updated before the log is inserted, both in one required transaction; when
     * updateMatchStatus finds no line to change it throws, the transaction is rolled back and the
     * exception reaches startApplyMatch.
     */
    private void dealData(JSONObject param, String matchStatus) {
        try (TXHandle h = TX.required()) {
            try {
                Map<String, List<String>> billMap = (Map<String, List<String>>) param.get("bill");
                Map<Long, Map<String, List<Integer>>> invoiceMap = (Map<Long, Map<String, List<Integer>>>) param.get("invoice");
                // 更新发票明细状态
                updateMatchStatus(billMap, invoiceMap, matchStatus, BillMatchRuleUtil.notInStatus);
                // bill and invoice are removed only after the update has used them; insertLog
                // reads only named keys, and these two map entries are kept out of param from here
                // on.
                param.remove("bill");
                param.remove("invoice");
                insertLog(param);
            } catch (Throwable e) {
                LOGGER.error("处理发票/入库单失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds and saves one rim_bill_match_log record from param. When newSchedule is "1" and
     * matchType is "2" it also closes older pending scheduled logs of the same supplier. Returns
     * early without saving on a blank or duplicate batch number.
     */
    private void insertLog(JSONObject param) {
        long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
        String batchNo = param.getString("batchNo");
        // With a blank batch number no log is written, but the status updates made earlier in the
        // same transaction still commit.
        if (StringUtils.isBlank(batchNo)) {
            LOGGER.info("批次号为空");
            return;
        }
        // 查询是否存在匹配日志
        QFilter batchNoFilterLog = new QFilter("batch_no", "=", batchNo);
        // An existing log with the same batch number is left as it is, so a repeated call for the
        // same remote task adds no second record.
        if (QueryServiceHelper.exists("rim_bill_match_log", new QFilter[]{batchNoFilterLog})) {
            LOGGER.info("已存在对应的批次号，{}", batchNo);
            return;
        }
        // 保存日志对象
        Long invoiceType = param.getLong("invoiceType");
        String jsonTag = param.getString("jsonTag");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_log");
        dynamicObject.set("batch_no", batchNo);
        dynamicObject.set("taskno", param.getOrDefault("taskNo", ""));
        // getOrDefault evaluates its default first, so a schedule number is generated on every
        // call and used only when param has no scheduleNo.
        dynamicObject.set("schedule_no", param.getOrDefault("scheduleNo", UUID.getBatchNoByTaxNo("schedule")));
        // A missing or non-positive org in param falls back to the org of the current request
        // context.
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        dynamicObject.set("org", orgId);
        dynamicObject.set("tax_no", param.getString("taxNo"));
        dynamicObject.set("supplier", param.getOrDefault("supplier", 0));
        dynamicObject.set("supplier_name", param.getOrDefault("supplierName", ""));
        dynamicObject.set("invoice_type", invoiceType);
        dynamicObject.set("serial_no", param.getOrDefault("serialNo", ""));
        dynamicObject.set("invoice_no", param.getOrDefault("invoiceNo", ""));
        dynamicObject.set("invoice_code", param.getOrDefault("invoiceCode", ""));
        // "0" is the only handle_status that getMatchResult processes, so a new log is polled
        // until a result sets "1" or "2".
        dynamicObject.set("handle_status", "0");
        // Defaults are used when the caller omits them: operate type "1", match type "1", no unit
        // conversion, and zero total and success counts.
        dynamicObject.set("operate_type", param.getOrDefault("operateType", "1"));
        dynamicObject.set("match_type", param.getOrDefault("matchType", "1"));
        dynamicObject.set("need_unit_convert", param.getOrDefault("needUnitConvert", "0"));
        dynamicObject.set("total_num", param.getOrDefault("totalNum", 0));
        dynamicObject.set("success_num", param.getOrDefault("successNum", 0));
        dynamicObject.set("creater", RequestContext.get().getUserId());
        Date now = new Date();
        dynamicObject.set("create_time", now);
        dynamicObject.set("update_time", now);
        dynamicObject.set("handstart_no", param.getOrDefault("handstartNo", ""));
        JSONArray discountArr = param.getJSONArray("discount");
        JSONArray includeSerialNos = param.getJSONArray("includeSerialNos");
        JSONObject apiParam = param.getJSONObject("apiParam");

        // The value comes from the param key userOrderFilter; dealOrderFilter reads this field
        // later to decide on retries.
        dynamicObject.set("use_order_filter", param.getOrDefault("userOrderFilter", "0"));

        // json_tag holds discount, includeSerialNos and apiParam only when present, and "{}"
        // otherwise; getDiscountMap reads "discount" from it and dealBillLog later adds
        // matchResult.
        if (CollectionUtils.isNotEmpty(discountArr) || CollectionUtils.isNotEmpty(includeSerialNos) || Objects.nonNull(apiParam)) {
            JSONObject discountObj = new JSONObject();
            if (CollectionUtils.isNotEmpty(discountArr)) {
                discountObj.put("discount", discountArr);
            }
            if (CollectionUtils.isNotEmpty(includeSerialNos)) {
                discountObj.put("includeSerialNos", includeSerialNos);
            }
            if (Objects.nonNull(apiParam)) {
                discountObj.put("apiParam", apiParam);
            }

            dynamicObject.set("json_tag", discountObj.toJSONString());
        } else {
            dynamicObject.set("json_tag", new JSONObject().toJSONString());
        }

        // 一次性保存日志
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        // A newly submitted scheduled match (newSchedule "1", matchType "2") closes every other
        // pending scheduled log of the same supplier with a different schedule number: each gets
        // handle_status "2", the current time and an explanatory description, and its invoice
        // moves from status "2" back to "1".
        String newSchedule = param.getString("newSchedule");
        if (StringUtils.equalsIgnoreCase("1", newSchedule) && "2".equals(param.getString("matchType"))) {
            // 当提交新的定时调度任务时，停掉历史定时调度任务匹配
            QFilter qFilter = new QFilter("supplier", "=", param.getLong("supplier"));
            qFilter.and(new QFilter("match_type", "=", "2"));
            qFilter.and(new QFilter("handle_status", "=", "0"));
            qFilter.and(new QFilter("schedule_no", "!=", param.getString("scheduleNo")));
            DynamicObject[] query = BusinessDataServiceHelper.load("rim_bill_match_log", "id, handle_status,update_time,description, serial_no, invoice_type", qFilter.toArray());
            if (ArrayUtils.isNotEmpty(query)) {
                String description = ResManager.loadKDString("该供应商已开启新的定时调度，旧调度设置为处理失败", "BillMatchBizService_16", "imc-rim-common");
                for (DynamicObject object : query) {
                    object.set("handle_status", "2");
                    object.set("update_time", now);
                    object.set("description", description);
                    // 重置发票状态
                    dealInvoiceStatus(object, "1", "2");
                }
                // The closed logs are updated in one call after the loop; dealInvoiceStatus has
                // already saved each log's invoice headers and lines inside the loop.
                SaveServiceHelper.update(query);
            }
        }
    }


    /**
     * 更新匹配状态
     *
     * @param billMap
     * @param invoiceMap
     * @param matchStatusUpdate
     * @param notInQuerytStatusList 待匹配之外的其他状态
     */
    private void updateMatchStatus(Map<String, List<String>> billMap, Map<Long, Map<String, List<Integer>>> invoiceMap, String matchStatusUpdate, List<String> notInQuerytStatusList) {
        // Both maps must be non-empty, although only invoiceMap is used to change statuses; bill
        // line statuses are not touched in this phase.
        if (MapUtils.isEmpty(billMap) || MapUtils.isEmpty(invoiceMap)) {
            throw new MsgException(ResManager.loadKDString("单据明细或发票明细缺失", "BillMatchBizService_0", "imc-rim-common"));
        }

        // The count is the number of distinct serial numbers with at least one changed line; zero
        // throws, so dealData rolls back and no log is written for that batch.
        int updatedCount = dealInvoice(invoiceMap, matchStatusUpdate, notInQuerytStatusList);
        if (updatedCount <= 0) {
            throw new MsgException(ResManager.loadKDString("不存在需要修改状态的发票/入库单明细", "BillMatchBizService_6", "imc-rim-common"));
        }
    }

    /**
     * Sets the given status on the requested invoice lines and on their headers in rim_invoice,
     * skipping lines and headers whose status is in notInQuerytStatusList. Changed bodies are
     * collected per invoice type, with duplicates dropped, and saved after the headers. Returns
     * how many serial numbers had at least one line changed.
     */
    private int dealInvoice(Map<Long, Map<String, List<Integer>>> invoiceMap, String matchStatusUpdate,
                            List<String> notInQuerytStatusList) {
        if (MapUtils.isEmpty(invoiceMap)) {
            LOGGER.info("处理发票失败，发票明细为空");
            return 0;
        }
        String tenantNo = TenantUtils.getTenantNo();
        // 存储serialNo，用于后续处理主单数据
        Set<String> serialNoSet = new HashSet<>(16);
        // 存储更新发票状态的数据
        Map<Long, Set<DynamicObject>> updateInvoiceTypeMap = new HashMap<>();
        for (Map.Entry<Long, Map<String, List<Integer>>> entry : invoiceMap.entrySet()) {
            Long inviceType = entry.getKey();
            Map<String, List<Integer>> serialNoMap = entry.getValue();
            Set<String> serialNoList = serialNoMap.keySet();

            String entity = InputInvoiceTypeEnum.getEntity(inviceType);
            // Bodies are loaded per invoice type because each type maps to its own entity through
            // InputInvoiceTypeEnum.
            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, serialNoList);
            if (ArrayUtils.isEmpty(invoiceList)) {
                continue;
            }

            for (DynamicObject bodyDynamicObject : invoiceList) {
                if (bodyDynamicObject == null) {
                    continue;
                }
                String serialNo = bodyDynamicObject.getString("serial_no");
                // A loaded body whose serial number was not requested has no seq list and is
                // skipped.
                List<Integer> seqList = serialNoMap.get(serialNo);
                if (CollectionUtils.isEmpty(seqList)) {
                    continue;
                }
                DynamicObjectCollection items = (DynamicObjectCollection) bodyDynamicObject.get("items");
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }

                for (DynamicObject item : items) {
                    if (item == null) {
                        continue;
                    }
                    int seq = item.getInt("seq");
                    // Only lines whose seq was sent for matching are considered; the other lines
                    // of the same invoice keep their status.
                    if (!seqList.contains(seq)) {
                        continue;
                    }
                    String lineMatchStatus = item.getString("line_match_status");
                    // Lines already in a status listed in notInStatus are left unchanged; when
                    // every requested line is in such a status the count stays zero and
                    // updateMatchStatus throws.
                    if (notInQuerytStatusList.contains(lineMatchStatus)) {
                        continue;
                    }
                    //修改发票状态
                    item.set("line_match_status", matchStatusUpdate);
                    serialNoSet.add(serialNo);

                    // A body is reached once per changed line, so before adding it the ids already
                    // in the set are collected and it is added only when its id is new; e.g. three
                    // changed lines of one body still save that body once.
                    Set<DynamicObject> entitySet = updateInvoiceTypeMap.getOrDefault(inviceType, new HashSet<>());
                    if (!CollectionUtils.isEmpty(entitySet)) {
                        // 去重
                        Set<Long> idSet = entitySet.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                        if (idSet.add(bodyDynamicObject.getLong("id"))) {
                            entitySet.add(bodyDynamicObject);
                            updateInvoiceTypeMap.put(inviceType, entitySet);
                        }
                    } else {
                        entitySet.add(bodyDynamicObject);
                        updateInvoiceTypeMap.put(inviceType, entitySet);
                    }
                }
            }
        }
        // This map is empty only when no line changed, and then the serial set is empty too, so
        // the result here is 0.
        if (MapUtils.isEmpty(updateInvoiceTypeMap)) {
            return serialNoSet.size();
        }

        // 更新主发票数据
        LOGGER.info("处理发票状态，数量：{}", serialNoSet.size());
        // Headers are selected by the changed serial numbers and by status, so a header already in
        // an excluded status keeps it even when some of its lines changed.
        QFilter filter = new QFilter("serial_no", "in", serialNoSet);
        filter.and(new QFilter("match_status", "not in", notInQuerytStatusList));
        DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", "id,match_status", new QFilter[]{filter});
        for (DynamicObject mainInvoice : mainInvoices) {
            mainInvoice.set("match_status", matchStatusUpdate);
        }
        // 一次性保存主单
        SaveServiceHelper.update(mainInvoices);

        // 更新子单数据
        for (Set<DynamicObject> bodySet : updateInvoiceTypeMap.values()) {
            // 需要保存子单
            SaveServiceHelper.update(bodySet.toArray(new DynamicObject[bodySet.size()]));
        }
        // Bodies are saved per invoice type after the headers; all of it runs inside the caller's
        // transaction.
        return serialNoSet.size();
    }

    /**
     * 定时获取匹配结果信息
     *
     * @param logDynamicObject
     */
    public boolean getMatchResult(DynamicObject logDynamicObject) {
        // Polls one log record. true is returned only when the remote task is still running, the
        // reply is retryable, or the reply or its data is missing; finished, failed, invalid
        // input, a lock held elsewhere and any exception all return false.
        if (logDynamicObject == null) {
            LOGGER.info("参数为空");
            return false;
        }
        String batchNo = logDynamicObject.getString("batch_no");
        if (StringUtils.isBlank(batchNo)) {
            LOGGER.info("批次号缺失");
            return false;
        }
        // tryLock does not wait, so a concurrent poll of the same batch returns false at once
        // instead of applying the result twice.
        String lockName = GET_MATCH_RESULT + batchNo;
        try (DLock lock = DLock.create(lockName, "billmatch-getMatchResult.lock")) {
            if (lock.tryLock()) {
                try {
                    // The log is reloaded by serial number and batch number to read its current
                    // handle_status, because the passed object may be older; the updates below are
                    // still made on the passed object.
                    String serialNo = logDynamicObject.getString("serial_no");
                    QFilter qFilter = new QFilter("serial_no", "=", serialNo);
                    qFilter.and("batch_no", "=", batchNo);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("rim_bill_match_log", "id,handle_status", new QFilter[]{qFilter});
                    if (dynamicObject == null) {
                        LOGGER.info("匹配日志对象不存在，serialNo：{}，batchNo:{}", serialNo, batchNo);
                        return false;
                    }
                    // Only a log with handle_status "0" is still pending; a log another poll has
                    // already closed is skipped.
                    if (!"0".equals(dynamicObject.getString("handle_status"))) {
                        LOGGER.info("匹配完成，无需处理，serialNo：{}，batchNo:{}", serialNo, batchNo);
                        return false;
                    }
                    // org and tax number come from the passed log and are sent with the batch
                    // number.
                    Long org = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("org"));
                    String taxNo = logDynamicObject.getString("tax_no");
                    JSONObject param = new JSONObject();
                    param.put("batchNo", batchNo);
                    param.put("org", org);
                    param.put("taxNo", taxNo);
                    BillMatchApiService apiService = new BillMatchApiService();
                    JSONObject result = apiService.getMatchResult(param);
                    // A null reply leaves the log pending so the next poll asks again.
                    if (result == null) {
                        LOGGER.info("获取匹配结果有误，不改变任务状态");
                        return true;
                    }
                    String responseCode = result.getString("errcode");
                    // Error codes that DeductionUtils reports as retryable leave the log pending
                    // instead of failing it.
                    Set<String> retryErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes(responseCode);
                    if (retryErrcodes.contains(responseCode)) {
                        LOGGER.info("返回状态码可重试，不改变任务状态");
                        return true;
                    }
                    // Any other unsuccessful reply ends the task: dealResult takes the FAILED
                    // path, resets the invoice status and closes the log with the reply's
                    // description.
                    if (!ResultContant.isSuccess(result)) {
                        dealResult(logDynamicObject, "FAILED", null, JSONObject.toJSONString(result), result.getString("description"));
                        return false;
                    }
                    JSONObject data = result.getJSONObject("data");
                    if (data == null) {
                        LOGGER.info("返回数据为空，不改变任务状态");
                        return true;
                    }
                    // COMPLETED hands data.result to dealResult, FAILED hands data.error, and any
                    // other status keeps polling.
                    String status = data.getString("status");
                    String error = data.getString("error");
                    if ("COMPLETED".equals(status)) {
                        JSONObject dataResult = data.getJSONObject("result");
                        dealResult(logDynamicObject, status, dataResult, JSONObject.toJSONString(result), null);
                        return false;
                    }
                    if ("FAILED".equals(status)) {
                        dealResult(logDynamicObject, status, null, JSONObject.toJSONString(result), error);
                        return false;
                    }
                    LOGGER.info("任务处理中，不改变任务状态");
                    return true;
                } catch (Exception ex) {
                    // The exception is only logged; dealResult's transaction has already rolled
                    // back by then, the lock is released in finally, and the method returns false.
                    LOGGER.error("三单匹配处理结果失败:" + batchNo, ex);
                } finally {
                    lock.unlock();
                }
            }
        }
        return false;
    }

    /**
     * Applies one finished remote result in a single transaction. COMPLETED marks the matched
     * invoice and bill lines "3", sets both headers from how complete the match is and writes
     * relation rows. FAILED, and every COMPLETED case without usable data, resets the invoice from
     * "2" to "5" and closes the log through dealBillLog.
     */
    private void dealResult(DynamicObject logDynamicObject, String status, JSONObject dataResult, String resultStr, String error) {
        // A null log or blank status does nothing; a status other than COMPLETED or FAILED also
        // falls through both branches without any change.
        if (logDynamicObject == null || StringUtils.isBlank(status)) {
            LOGGER.info("参数为空");
            return;
        }
        try (TXHandle h = TX.required()) {
            try {
                if ("COMPLETED".equals(status)) {
                    // handle_status "1" is set before the checks below, so every early return of
                    // this branch still saves the log as handled, only with a failure description
                    // and isSuccess false.
                    logDynamicObject.set("handle_status", "1");
                    logDynamicObject.set("update_time", new Date());
                    String description = ResManager.loadKDString("匹配成功", "BillMatchBizService_9", "imc-rim-common");
                    if (dataResult == null) {
                        description = ResManager.loadKDString("匹配成功，但通道返回数据为空", "BillMatchBizService_10", "imc-rim-common");
                        // 重置发票状态
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    // matchDocIds are the bill ids the service matched; an empty list means none
                    // of the invoice lines matched.
                    JSONArray matchDocIdArray = dataResult.getJSONArray("matchDocIds");
                    if (CollectionUtils.isEmpty(matchDocIdArray)) {
                        LOGGER.info("入库单信息为空，不改变状态");
                        description = ResManager.loadKDString("所选发票明细没有和入库单匹配成功", "BillMatchBizService_11", "imc-rim-common");
                        // 重置发票状态
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    // matchDetails
                    JSONArray matchDetails = dataResult.getJSONArray("matchDetails");
                    if (CollectionUtils.isEmpty(matchDetails)) {
                        description = ResManager.loadKDString("所选发票明细没有和入库单匹配成功", "BillMatchBizService_11", "imc-rim-common");
                        // 重置发票状态
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    List<Long> matchDocIds = new ArrayList<>();
                    // Each id is converted through BigDecimalUtil so that both numeric and string
                    // ids become longs.
                    matchDocIdArray.forEach(t -> matchDocIds.add(BigDecimalUtil.transDecimal(t).longValue()));
                    // 准备更新匹配状态 - 入库单
                    QFilter filter = new QFilter("id", "in", matchDocIds);
                    // Ids are first checked against rim_instock_bill, and only the ids that exist
                    // are fully loaded, so ids unknown to the database are dropped silently.
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_instock_bill", "id", new QFilter[]{filter});
                    if (CollectionUtils.isEmpty(collection)) {
                        LOGGER.info("入库单信息为空，不改变状态");
                        description = ResManager.loadKDString("数据库对应的入库单信息为空，不改变状态", "BillMatchBizService_12", "imc-rim-common");
                        // 重置发票状态
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    Object[] ids = collection.stream().map(dy -> dy.get("id")).toArray();
                    // 加载入库单
                    DynamicObject[] billDynamicObjects = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("rim_instock_bill"));
                    // Only the log's single serial number is looked at, matching how
                    // startApplyMatch wrote the log.
                    String serialNo = logDynamicObject.getString("serial_no");
                    // 加载发票
                    List<String> serialNoList = Collections.singletonList(serialNo);
                    QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoList);
                    // The header must still be in status "2" from the apply step; if its status
                    // changed in the meantime the not-found path below resets lines and closes the
                    // log.
                    invoiceFilter.and(new QFilter("match_status", "=", "2"));
                    DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", "id,match_status", new QFilter[]{invoiceFilter});
                    if (ArrayUtils.isEmpty(mainInvoices)) {
                        LOGGER.info("未找到发票主表数据");
                        description = ResManager.loadKDString("未找到发票主表数据", "BillMatchBizService_13", "imc-rim-common");
                        // 重置发票状态
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    // The body entity is chosen by the log's invoice type, as dealInvoice did when
                    // the lines were set to "2".
                    long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("invoice_type"));
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    String tenantNo = TenantUtils.getTenantNo();
                    DynamicObject[] bodyInvoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, serialNoList);
                    if (ArrayUtils.isEmpty(bodyInvoiceList)) {
                        LOGGER.info("未找到发票子表数据");
                        description = ResManager.loadKDString("未找到发票子表数据", "BillMatchBizService_14", "imc-rim-common");
                        // 重置发票状态
                        dealInvoiceStatus(logDynamicObject, "5", "2");
                        dealBillLog(logDynamicObject, description, resultStr, false);
                        return;
                    }
                    // Discount entries from json_tag grouped by serial number; an empty map means
                    // no line is treated as a discount line unless isDiscountLine finds a negative
                    // amount.
                    Map<String, List<JSONObject>> discountMap = getDiscountMap(logDynamicObject);

                    // relationInvoiceMap maps invoice serial to seq (as text) to the candidate
                    // bill items; relationBillMap maps bill id to bill item id to the invoice
                    // serialNo and seq it matched. The invoice loop and the bill loop below read
                    // these maps.
                    Map<String, Map<String, List<JSONObject>>> relationInvoiceMap = new HashMap<>();
                    Map<String, Map<String, JSONObject>> relationBillMap = new HashMap<>();
                    for (int i = 0; i < matchDetails.size(); i++) {
                        JSONObject jsonObject = matchDetails.getJSONObject(i);
                        List<JSONObject> relaBillItems = (List) jsonObject.get("candidateItem");
                        if (CollectionUtils.isEmpty(relaBillItems)) {
                            continue;
                        }
                        String targetItemId = jsonObject.getString("targetItemId");
                        // targetItemId has the form serialNo_seq and is split at the last
                        // underscore, so "A_B_7" gives serial "A_B" and seq "7"; an id without an
                        // underscore yields an empty array and the entry is skipped.
                        String[] parts = splitByLastUnderscore(targetItemId);
                        if (ArrayUtils.isEmpty(parts)) {
                            continue;
                        }
                        String relaSerialNo = parts[0];
                        String relaSeq = parts[1];
                        Map<String, List<JSONObject>> seqMap = relationInvoiceMap.getOrDefault(relaSerialNo, new HashMap<>());
                        // A later detail with the same serial and seq replaces the earlier
                        // candidate list.
                        seqMap.put(relaSeq, relaBillItems);
                        for (JSONObject relaBillItem : relaBillItems) {
                            // candidateItemId is later compared with the key the bill-line loop
                            // builds from the bill id, a fixed separator string and the line's
                            // uniqueid, so only ids in that form lead to a bill line update.
                            String billId = relaBillItem.getString("candidateDocId");
                            String billItemId = relaBillItem.getString("candidateItemId");
                            Map<String, JSONObject> billSeqMap = relationBillMap.getOrDefault(billId, new HashMap<>());
                            // 发票serialNo和发票行号
                            JSONObject invoiceObject = new JSONObject();
                            invoiceObject.put("serialNo", relaSerialNo);
                            invoiceObject.put("seq", relaSeq);
                            // When two invoice lines match the same bill item, the later detail
                            // overwrites the earlier one, so a bill line ends up linked to just
                            // one invoice line.
                            billSeqMap.put(billItemId, invoiceObject);
                            relationBillMap.put(billId, billSeqMap);
                        }
                        relationInvoiceMap.put(relaSerialNo, seqMap);
                    }
                    // relaMap holds, per serial number, each matched invoice line's JSON mapped to
                    // its bill line JSONs; discountLineMap holds discount lines keyed by the seq
                    // of the line they discount; showSeqRelationMap caches the display seq map per
                    // serial number.
                    Map<String, Map<JSONObject, List<JSONObject>>> relaMap = new HashMap<>();
                    Map<String, Map<Integer, JSONObject>> discountLineMap = new HashMap<>();
                    Map<String, Map<Integer, Integer>> showSeqRelationMap = new HashMap<>();
                    // Becomes false as soon as a non-discount invoice line neither matched now nor
                    // was already "3".
                    boolean allMatch = true;
                    // 遍历更新发票行的匹配状态
                    for (DynamicObject bodyDynamicObject : bodyInvoiceList) {
                        String serialNoBody = bodyDynamicObject.getString("serial_no");
                        DynamicObjectCollection items = (DynamicObjectCollection) bodyDynamicObject.get("items");
                        if (CollectionUtils.isEmpty(items)) {
                            continue;
                        }
                        // A body with no matched line is skipped whole, so its unmatched lines do
                        // not clear allMatch.
                        Map<String, List<JSONObject>> seqMap = relationInvoiceMap.get(serialNoBody);
                        // 维护折扣行和主发票行的关系
                        List<JSONObject> discountList = discountMap.get(serialNoBody);
                        if (MapUtils.isEmpty(seqMap)) {
                            continue;
                        }
                        Set<String> seqSet = seqMap.keySet();
                        for (DynamicObject item : items) {
                            int seq = item.getInt("seq");
                            String lineMatchStatus = item.getString("line_match_status");
                            // 是否折扣行判断
                            if (isDiscountLine(discountList, seqSet, seq, item)) {
                                // 折扣行按上一行的行号记录，用于后续与被折扣行一起处理
                                Map<Integer, JSONObject> discountLines = discountLineMap.getOrDefault(serialNoBody, new HashMap<>());
                                discountLines.put(seq - 1, DynamicObjectUtil.dynamicObject2Json(item));
                                discountLineMap.put(serialNoBody, discountLines);
                                continue;
                            }

                            // The display seq map is built once per serial number, from all items
                            // of the body, only when a first matched line is found.
                            if (seqSet.contains(String.valueOf(seq))) {
                                if (!showSeqRelationMap.containsKey(serialNoBody)) {
                                    // 根据所有明细生成展示序号
                                    Map<Integer, Integer> showSeqMap = BillMatchRuleUtil.getShowSeq(items);
                                    showSeqRelationMap.put(serialNoBody, showSeqMap);
                                }
                                //修改发票状态
                                item.set("line_match_status", "3");

                                // 更新发票和入库单关联关系
                                Map<JSONObject, List<JSONObject>> billsByItem = relaMap.getOrDefault(serialNoBody, new HashMap<>());
                                // The line's JSON snapshot is the relaMap key, taken after its
                                // status was set to "3"; bill lines find it later by comparing its
                                // "seq" value.
                                JSONObject itemJson = DynamicObjectUtil.dynamicObject2Json(item);
                                List<JSONObject> billItems = new ArrayList<>();
                                billsByItem.put(itemJson, billItems);
                                relaMap.put(serialNoBody, billsByItem);
                            } else {
                                if (StringUtils.isNotBlank(lineMatchStatus) && "3".equals(lineMatchStatus)) {
                                    continue;
                                }
                                // 发票明细未全部和入库单匹配成功
                                allMatch = false;
                            }
                        }
                    }
                    // The header gets "3" when every relevant line is matched and "5" otherwise.
                    String invoiceMatchStatusUpdate = "3";
                    if (!allMatch) {
                        invoiceMatchStatusUpdate = "5";
                    }

                    // 更新发票单据头状态
                    for (DynamicObject mainInvoice : mainInvoices) {
                        mainInvoice.set("match_status", invoiceMatchStatusUpdate);
                    }

                    // 遍历更新单据行的匹配状态
                    for (DynamicObject billDynamicObject : billDynamicObjects) {
                        String billno = billDynamicObject.getString("billno");
                        long billId = DynamicObjectUtil.getDynamicObjectLongValue(billDynamicObject);
                        DynamicObjectCollection items = (DynamicObjectCollection) billDynamicObject.get("items");
                        //billId+材料行号 -> 发票serialNo+发票行号
                        if (CollectionUtils.isEmpty(items)) {
                            continue;
                        }
                        // A bill that appears in matchDocIds but in no candidate item keeps its
                        // lines and header unchanged.
                        Map<String, JSONObject> billSeqMap = relationBillMap.get(String.valueOf(billId));
                        if (MapUtils.isEmpty(billSeqMap)) {
                            continue;
                        }
                        boolean billAllMatch = true;
                        Set<String> seqSet = billSeqMap.keySet();

                        for (DynamicObject item : items) {
                            // The same composite key as the service's candidateItemId: bill id,
                            // the fixed separator string, then the line's uniqueid.
                            String itemId = billId + "\u25cf\u25c6\u25a0" + item.getString("uniqueid");
                            String lineMatchStatus = item.getString("line_match_status");
                            if (seqSet.contains(itemId)) {
                                //修改单据状态
                                item.set("line_match_status", "3");
                                JSONObject invoiceObject = billSeqMap.get(itemId);
                                String relaSerialNo = invoiceObject.getString("serialNo");
                                String seq = invoiceObject.getString("seq");
                                // The bill line is set to "3" even when no invoice line JSON with
                                // that seq is found in relaMap, e.g. when the invoice line was
                                // taken as a discount line; it then gets no relation row.
                                Map<JSONObject, List<JSONObject>> billsByItem = relaMap.getOrDefault(relaSerialNo, new HashMap<>());
                                // 找到对应的发票行后挂上单据行
                                for (Map.Entry<JSONObject, List<JSONObject>> entry : billsByItem.entrySet()) {
                                    JSONObject itemJson = entry.getKey();
                                    if (!itemJson.getString("seq").equals(seq)) {
                                        continue;
                                    }
                                    List<JSONObject> billItems = entry.getValue();
                                    if (CollectionUtils.isEmpty(billItems)) {
                                        billItems = new ArrayList<>();
                                        entry.setValue(billItems);
                                    }
                                    JSONObject billItemJson = DynamicObjectUtil.dynamicObject2Json(item);
                                    // 补充单据信息，在后面可不重复遍历
                                    billItemJson.put("billNo", billno);
                                    billItemJson.put("billId", billId);
                                    billItems.add(billItemJson);
                                    // Each bill line is attached to a single invoice line, the
                                    // first entry whose seq matches.
                                    break;
                                }
                                relaMap.put(relaSerialNo, billsByItem);
                            } else {
                                if (StringUtils.isNotBlank(lineMatchStatus) && "3".equals(lineMatchStatus)) {
                                    continue;
                                }
                                // 单据明细未全部和发票匹配成功
                                billAllMatch = false;
                            }
                        }
                        // 更新单据头状态
                        String billMatchStatusUpdate = "3";
                        // Same rule as on the invoice side: "3" only when every line matched now
                        // or was already "3", otherwise "1"; e.g. a bill with lines X and Y where
                        // only X matched and Y is not "3" gets "1".
                        if (!billAllMatch) {
                            billMatchStatusUpdate = "1";
                        }
                        billDynamicObject.set("match_status", billMatchStatusUpdate);
                    }
                    // 保存发票、入库单关联关系
                    dealRelation(relaMap, logDynamicObject, discountLineMap, showSeqRelationMap);

                    // 保存发票、发票子表数据、入库单
                    SaveServiceHelper.update(mainInvoices);
                    // Relation rows, invoice headers, invoice bodies and bills are saved in the
                    // same transaction, so a failure in any of them rolls all of them back.
                    SaveServiceHelper.update(bodyInvoiceList);
                    SaveServiceHelper.update(billDynamicObjects);

                    // success_num is the count of match details returned, including those skipped
                    // above for missing candidates or an unsplittable id.
                    logDynamicObject.set("success_num", matchDetails.size());
                    // The description here is still the default success text.
                    dealBillLog(logDynamicObject, description, resultStr, true);

                } else if ("FAILED".equals(status)) {
                    // 重置发票状态
                    dealInvoiceStatus(logDynamicObject, "5", "2");
                    // On FAILED the invoice is reset from "2" to "5", the log is closed with
                    // handle_status "2", and the error is cut to 200 characters before it is
                    // stored as the description.
                    logDynamicObject.set("handle_status", "2");
                    logDynamicObject.set("update_time", new Date());
                    dealBillLog(logDynamicObject, subDescription(error), resultStr, false);
                }
            } catch (Throwable e) {
                // Any failure rolls back the whole transaction and propagates to getMatchResult,
                // which logs it and leaves the log at "0" for a later poll.
                LOGGER.error("处理发票/入库单失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Groups the "discount" entries stored in json_tag by serialNo, e.g. two entries for "A" give
     * {"A": [e1, e2]}; a missing or unparsable tag gives an empty map.
     */
    private static Map<String, List<JSONObject>> getDiscountMap(DynamicObject logDynamicObject) {
        // 维护折扣行和主发票行的关系
        JSONArray discountArr = dealDiscountOrSerialNo(logDynamicObject, "discount");
        Map<String, List<JSONObject>> discountMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(discountArr)) {
            for (int i = 0; i < discountArr.size(); i++) {
                JSONObject jsonObject = discountArr.getJSONObject(i);
                String key = jsonObject.getString("serialNo");
                if (!discountMap.containsKey(key)) {
                    discountMap.put(key, new ArrayList<>());
                }
                discountMap.get(key).add(jsonObject);
            }
        }
        return discountMap;
    }

    /**
     * Keeps descriptions to at most 200 characters, e.g. a 250-character error keeps its first
     * 200; null and blank values are returned as they are.
     */
    protected String subDescription(String description) {
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(description) && description.length() > 200) {
            description = description.substring(0, 200);
        }
        return description;
    }

    private boolean isDiscountLine(List<JSONObject> discountList, Set<String> seqSet, int seq, DynamicObject item) {
        if (CollectionUtils.isEmpty(discountList) || CollectionUtils.isEmpty(seqSet) || seq <= 0 || item == null) {
            return false;
        }

        // 发票金额小于0，直接认为是折扣行
        if (item.getBigDecimal("detail_amount").compareTo(new BigDecimal("0.00")) < 0) {
            return true;
        }

        if (seqSet.contains(String.valueOf(seq))) {
            return false;
        }
        for (JSONObject discount : discountList) {
            int discountSeq = discount.getIntValue("discountSeq");
            int seq1 = discount.getIntValue("seq");
            if (discountSeq == seq && seqSet.contains(String.valueOf(seq1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the exact value "1" turns the order filter on; a null log counts as off.
     */
    public static Boolean dealOrderFilter(DynamicObject logDynamicObject) {
        if (logDynamicObject == null) {
            return false;
        }
        return StringUtils.equals("1", logDynamicObject.getString("use_order_filter"));
    }

    /**
     * Only the exact value "1" turns unit conversion on; a null log counts as off.
     */
    public static Boolean dealUnitConvert(DynamicObject logDynamicObject) {
        if (logDynamicObject == null) {
            return false;
        }
        return StringUtils.equals("1", logDynamicObject.getString("need_unit_convert"));
    }

    /**
     * Reads the array stored under key in json_tag. A null log, blank key, empty tag, parse error,
     * missing key or empty array all give a new empty array, so callers never get null; parse
     * errors are logged, not thrown.
     */
    private static JSONArray dealDiscountOrSerialNo(DynamicObject logDynamicObject, String key) {
        if (logDynamicObject == null || StringUtils.isBlank(key)) {
            return new JSONArray();
        }
        String json = logDynamicObject.getString("json_tag");
        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(json);
                JSONArray discountArr = jsonObject.getJSONArray(key);
                if (CollectionUtils.isNotEmpty(discountArr)) {
                    return discountArr;
                }
            } catch (Exception e) {
                LOGGER.info("处理折扣行失败,json解析错误", e);
            }
        }
        return new JSONArray();
    }

    /**
     * 保存发票明细与入库单明细的匹配关系，并计算匹配度
     */
    private void dealRelation(Map<String, Map<JSONObject, List<JSONObject>>> relaMap, DynamicObject logDynamicObject,
                              Map<String, Map<Integer, JSONObject>> discountLineMap,
                              Map<String, Map<Integer, Integer>> showSeqRelationMap) {
        // Builds one rim_bill_match_relation row per bill line attached to a matched invoice line.
        // Each invoice line, merged with its discount line and unit-converted by the two engines,
        // is scored against all of its bill lines, and every row of that invoice line gets the
        // same degree. All rows are saved in one call at the end.
        String matchType = logDynamicObject.getString("match_type");
        // 匹配类型4按2保存
        matchType = "4".equals(matchType) ? "2" : matchType;
        List<DynamicObject> saveDynamicObjects = new ArrayList<>(16);
        // The creator is taken from the log; without one the current user id is parsed, and a
        // value that is not a number gives 0.
        long creater = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("creater"));
        RequestContext requestContext = RequestContext.get();
        if (creater <= 0) {
            // 日志无创建人时取当前用户
            String createrStr = requestContext.getUserId();
            if (StringUtils.isNotBlank(createrStr)) {
                try {
                    creater = Long.parseLong(createrStr);
                } catch (NumberFormatException ex) {
                    LOGGER.error("类型转换失败，{}", createrStr);
                    creater = 0L;
                }
            }
        }
        Boolean unitConvert = StringUtils.equals("1", logDynamicObject.getString("need_unit_convert"));
        long supplier = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("supplier"));
        // The match rule is looked up once by the log's supplier and used for every invoice line.
        DynamicObject billMatchRule = BillMatchRuleUtil.getBillMatchRule(supplier);
        for (Map.Entry<String, Map<JSONObject, List<JSONObject>>> entry : relaMap.entrySet()) {
            String serialNo = entry.getKey();
            Map<Integer, Integer> showSeqMap = showSeqRelationMap.get(serialNo);
            if (showSeqMap == null) {
                showSeqMap = new HashMap<>();
            }
            Map<JSONObject, List<JSONObject>> invoiceBillMap = entry.getValue();
            Map<Integer, JSONObject> discountSeqMap = discountLineMap.get(serialNo);
            for (Map.Entry<JSONObject, List<JSONObject>> relaEntry : invoiceBillMap.entrySet()) {
                JSONObject invoiceItem = relaEntry.getKey();
                Integer showSeq = showSeqMap.get(invoiceItem.getInteger("seq"));
                // A line missing from the display seq map gets display seq 1.
                if (showSeq == null) {
                    showSeq = 1;
                }
                List<InvoiceDTO> invoiceDTOList = new ArrayList<>();
                invoiceDTOList.add(getInvoiceDTO(logDynamicObject, invoiceItem));
                // 带上该行对应的折扣行
                if (MapUtils.isNotEmpty(discountSeqMap)) {
                    // The discount line was stored under the seq of the line before it, so looking
                    // up this line's seq finds the discount line that follows it.
                    JSONObject discountItem = discountSeqMap.get(invoiceItem.getInteger("seq"));
                    if (discountItem != null) {
                        invoiceDTOList.add(getInvoiceDTO(logDynamicObject, discountItem));
                    }
                }
                Map<String, Object> param = new HashMap<>();
                param.put("needUnitConvert", unitConvert);
                // 折扣行合并、单位换算
                List<InvoiceDTO> newInvoiceDTOList = EngineUtil.invokeImplementationMethod("kd.imc.rim.common.billmatch.engine.impl.DiscountLineEngine", invoiceDTOList, param);
                newInvoiceDTOList = EngineUtil.invokeImplementationMethod("kd.imc.rim.common.billmatch.engine.impl.UnitEngine", newInvoiceDTOList, param);
                String seq = invoiceItem.getString("seq");
                List<JSONObject> billItems = relaEntry.getValue();

                // Each side is passed as a one-element array whose single document holds the line
                // list, invoice lines as the converted DTOs serialized to JSON and bill lines as
                // collected in dealResult.
                JSONArray invoiceItemArr = new JSONArray(1);
                for (InvoiceDTO dto : newInvoiceDTOList) {
                    invoiceItemArr.add(JSONObject.parseObject(JSONObject.toJSONString(dto)));
                }
                JSONObject invoice = new JSONObject();
                invoice.put("items", invoiceItemArr);
                JSONArray invoiceArr = new JSONArray();
                invoiceArr.add(invoice);

                JSONObject bill = new JSONObject();
                bill.put("items", convertListToJSONArray(billItems));
                JSONArray billArr = new JSONArray();
                billArr.add(bill);

                // 计算匹配度
                JSONObject degreeObject = new JSONObject();
                // realTimeMatch fills degreeObject, and its matchingDegree becomes the degree of
                // every relation row for this invoice line; an invoice line without bill lines
                // still gets scored but produces no row.
                BillMatchDegreeUtil.realTimeMatch(invoiceArr, billArr, degreeObject, billMatchRule, true);
                for (JSONObject billItem : billItems) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_relation");
                    // billNo and billId were added to each bill line JSON in dealResult; uniqueid
                    // comes from the bill line itself.
                    dynamicObject.set("billNo", billItem.getString("billNo"));
                    dynamicObject.set("billid", billItem.getString("billId"));
                    dynamicObject.set("materialid", billItem.getString("uniqueid"));
                    dynamicObject.set("serial_no", serialNo);
                    dynamicObject.set("invoice_seq", seq);
                    dynamicObject.set("show_seq", showSeq);
                    dynamicObject.set("match_type", matchType);
                    dynamicObject.set("match_degree", degreeObject.getBigDecimal("matchingDegree"));
                    dynamicObject.set("match_time", new Date());
                    dynamicObject.set("creator", creater);
                    saveDynamicObjects.add(dynamicObject);
                }
            }
        }
        if (saveDynamicObjects.size() > 0) {
            SaveServiceHelper.save(saveDynamicObjects.toArray(new DynamicObject[saveDynamicObjects.size()]));
        }
    }

    /**
     * Header values come from the log and line values from the invoice line JSON. itemId is
     * serialNo_seq, the same form that splitByLastUnderscore takes apart. The serial number is
     * always the log's, not one read from the line.
     */
    private InvoiceDTO getInvoiceDTO(DynamicObject logDynamicObject, JSONObject invoiceItem) {
        long org = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("org"));
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("invoice_type"));
        String salerName = logDynamicObject.getString("supplier_name");
        String buyerTaxNo = logDynamicObject.getString("tax_no");
        String invoiceNo = logDynamicObject.getString("invoice_no");
        String invoiceCode = logDynamicObject.getString("invoice_code");
        String serialNo = logDynamicObject.getString("serial_no");
        InvoiceDTO invoiceDTO = new InvoiceDTO();
        invoiceDTO.setItemId(serialNo + "_" + invoiceItem.getInteger("seq"));
        invoiceDTO.setSeq(invoiceItem.getInteger("seq"));
        invoiceDTO.setProductName(invoiceItem.getString("goods_name"));
        invoiceDTO.setSpecificationodel(invoiceItem.getString("spec_model"));
        invoiceDTO.setUnit(invoiceItem.getString("unit"));
        invoiceDTO.setQuantity(invoiceItem.getBigDecimal("num"));
        invoiceDTO.setUnitPrice(invoiceItem.getBigDecimal("unit_price"));
        // 海外发票取净价，其余取明细金额
        boolean isOversea = InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().longValue() == invoiceType;
        // Overseas invoices use net_price and all other types use detail_amount; a missing value
        // becomes zero, so the DTO amount is never null.
        BigDecimal rawAmount = isOversea ? invoiceItem.getBigDecimal("net_price") : invoiceItem.getBigDecimal("detail_amount");
        BigDecimal amount = rawAmount != null ? rawAmount : BigDecimal.ZERO;
        invoiceDTO.setAmount(amount);
        invoiceDTO.setSerialNo(serialNo);
        invoiceDTO.setOrg(org);
        invoiceDTO.setInvoiceType(invoiceType);
        invoiceDTO.setSalerName(salerName);
        invoiceDTO.setBuyerTaxNo(buyerTaxNo);
        invoiceDTO.setInvoiceNo(invoiceNo);
        invoiceDTO.setInvoiceCode(invoiceCode);
        return invoiceDTO;
    }

    /**
     * Adds the elements as they are, in list order, to a new JSONArray.
     */
    public static <T> JSONArray convertListToJSONArray(List<T> targetIdsList) {
        JSONArray jsonArray = new JSONArray();
        for (T item : targetIdsList) {
            jsonArray.add(item);
        }
        return jsonArray;
    }

    /**
     * Splits at the last underscore so serial numbers that contain underscores stay whole; e.g.
     * "A_B_7" gives ["A_B", "7"] and "A_" gives ["A", ""]. A null or underscore-free id gives an
     * empty array.
     */
    private String[] splitByLastUnderscore(String targetItemId) {
        if (targetItemId != null && targetItemId.contains("_")) {
            int lastUnderscoreIndex = targetItemId.lastIndexOf("_");
            String part1 = targetItemId.substring(0, lastUnderscoreIndex);
            String part2 = targetItemId.substring(lastUnderscoreIndex + 1);
            return new String[]{part1, part2};
        } else {
            return new String[0];
        }
    }

    /**
     * Finishes a log: sets its description, may start the next scheduled match, stores the raw
     * service reply in json_tag and saves the log, inside the caller's transaction.
     */
    private void dealBillLog(DynamicObject logDynamicObject, String description, String resultStr, boolean isSuccess) {
        logDynamicObject.set("description", description);
        Boolean needRetry = Boolean.FALSE;
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("invoice_type"));
        // A retry is requested only for failures whose invoice type is not in the
        // containCurrencyId set and when the order filter or unit conversion is on; e.g. a failed
        // log with use_order_filter "0" and need_unit_convert "1" retries, one with both "0" does
        // not.
        if (!isSuccess && !InputInvoiceTypeEnum.containCurrencyId(invoiceType)
                && ((dealOrderFilter(logDynamicObject)
                || (!dealOrderFilter(logDynamicObject) && dealUnitConvert(logDynamicObject))))) {
            needRetry = Boolean.TRUE;
        }
        // The tag is read before matchResult is added, so the restart task gets json_tag without
        // this reply.
        String jsonTag = logDynamicObject.getString("json_tag");

        // 匹配类型2、3时重新调度下一任务
        String matchType = logDynamicObject.getString("match_type");
        // Only match types "2" and "3" start BillMatchReStartTask, once, on the thread pool, and
        // only while stop_match_next_invoice is not "1"; it runs on another thread with the
        // current request context and the log.
        if (StringUtils.equals(matchType, "2") || StringUtils.equals(matchType, "3")) {
            String value = ImcConfigUtil.getValue("rim_bill_match", "stop_match_next_invoice");
            // 配置停止下一发票明细匹配时不再调度
            if (!StringUtils.equals("1", value)) {
                BillMatchReStartTask dealInputTableTask = new BillMatchReStartTask(RequestContext.get(), logDynamicObject, needRetry, jsonTag);
                ThreadPools.executeOnce("BillMatchBizService-dealBillLog", dealInputTableTask);
            }
        }
        // The raw reply is stored under matchResult in json_tag, next to the discount and other
        // entries written by insertLog.
        JSONObject jsonObject = JSONObject.parseObject(jsonTag);
        jsonObject.put("matchResult", resultStr);
        logDynamicObject.set("json_tag", jsonObject.toJSONString());
        SaveServiceHelper.update(new DynamicObject[]{logDynamicObject});
    }

    /**
     * 根据入参和问题原因，修改发票的状态
     * 针对某一张发票的处理
     *
     * @param logDynamicObject
     * @param matchStatusUpdate
     * @param matchStatusQuery
     */
    public void dealInvoiceStatus(DynamicObject logDynamicObject, String matchStatusUpdate, String matchStatusQuery) {
        // Moves the log's invoice header and lines from status matchStatusQuery to
        // matchStatusUpdate; lines in any other status are left as they are. Nothing is saved
        // unless both headers and bodies are found. It opens no transaction, and both callers in
        // this class run it inside theirs.
        if (logDynamicObject == null || StringUtils.isBlank(matchStatusUpdate) || StringUtils.isBlank(matchStatusQuery)) {
            return;
        }
        String serialNo = logDynamicObject.getString("serial_no");
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("invoice_type"));
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        List<String> serialNoList = Collections.singletonList(serialNo);
        QFilter filter = new QFilter("serial_no", "in", serialNoList);
        // Headers are selected by the expected current status, so a header already moved to
        // another status is not touched.
        filter.and(new QFilter("match_status", "=", matchStatusQuery));
        DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", "id,match_status", new QFilter[]{filter});
        if (ArrayUtils.isEmpty(mainInvoices)) {
            LOGGER.info("未找到发票主表数据");
            return;
        }
        for (DynamicObject mainInvoice : mainInvoices) {
            mainInvoice.set("match_status", matchStatusUpdate);
        }
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, serialNoList);
        if (ArrayUtils.isEmpty(invoiceList)) {
            LOGGER.info("未找到发票子表数据");
            return;
        }

        for (DynamicObject bodyDynamicObject : invoiceList) {
            if (bodyDynamicObject == null) {
                continue;
            }
            DynamicObjectCollection items = (DynamicObjectCollection) bodyDynamicObject.get("items");
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            for (DynamicObject item : items) {
                if (item == null) {
                    continue;
                }
                if (!matchStatusQuery.equals(item.getString("line_match_status"))) {
                    continue;
                }
                item.set("line_match_status", matchStatusUpdate);
            }
        }
        // Bodies are saved before headers.
        SaveServiceHelper.update(invoiceList);

        SaveServiceHelper.update(mainInvoices);
    }

    /**
     * 根据发票流水号，修改发票状态
     *
     * @param serialNo
     * @param matchStatusUpdate
     * @param matchStatusQuery
     */
    public void dealInvoiceStatusBySerialNo(String serialNo, String matchStatusUpdate, String matchStatusQuery) {
        // Same status move as dealInvoiceStatus but keyed by serial number alone. The invoice type
        // comes from the first header found, and headers are saved even when no body is found. The
        // save runs in its own required transaction, and a failure is logged, rolled back and
        // rethrown.
        if (StringUtils.isBlank(serialNo) || StringUtils.isBlank(matchStatusUpdate) || StringUtils.isBlank(matchStatusQuery)) {
            return;
        }
        List<String> serialNoList = Collections.singletonList(serialNo);
        QFilter filter = new QFilter("serial_no", "in", serialNoList);
        filter.and(new QFilter("match_status", "=", matchStatusQuery));
        DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", "id,match_status,invoice_type", new QFilter[]{filter});
        if (ArrayUtils.isEmpty(mainInvoices)) {
            LOGGER.info("dealInvoiceStatusBySerialNo: 未找到发票主表数据, serialNo:{}", serialNo);
            return;
        }
        for (DynamicObject mainInvoice : mainInvoices) {
            mainInvoice.set("match_status", matchStatusUpdate);
        }
        // The body entity is chosen by the first header's invoice type, so all headers with this
        // serial number are handled as that one type.
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainInvoices[0].get("invoice_type"));
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, serialNoList);
        if (!ArrayUtils.isEmpty(invoiceList)) {

            for (DynamicObject bodyDynamicObject : invoiceList) {
                if (bodyDynamicObject == null) {
                    continue;
                }
                DynamicObjectCollection items = (DynamicObjectCollection) bodyDynamicObject.get("items");
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                for (DynamicObject item : items) {
                    if (item == null) {
                        continue;
                    }
                    if (!matchStatusQuery.equals(item.getString("line_match_status"))) {
                        continue;
                    }
                    item.set("line_match_status", matchStatusUpdate);
                }
            }
        }

        // Only the saves run inside the transaction; the loading and status changes above happen
        // before it is opened.
        try (TXHandle h = TX.required()) {
            try {
                // 一次性保存主单、子单
                SaveServiceHelper.update(mainInvoices);
                if (!ArrayUtils.isEmpty(invoiceList)) {
                    SaveServiceHelper.update(invoiceList);
                }
            } catch (Exception ex) {
                LOGGER.error("dealInvoiceStatusBySerialNo: 保存发票状态失败, serialNo:{}", serialNo, ex);
                h.markRollback();
                throw ex;
            }
        }
    }
}
