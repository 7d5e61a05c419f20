/*
 * Serves the expense-bill and invoice endpoints locally. Each public method checks its parameter
 * map, hands the work to an expense, voucher, query, check, save, download or deduction service,
 * and answers with a result map built by ResultContant. Bill create, update and save push the
 * saved ExpenseDTO through pushBdsBySave only after the write returns normally. Deletes use
 * pushBdsByDelete instead. Most multi-row writes run in a TX.requiresNew block and call
 * markRollback before returning an error or rethrowing, so one failing row undoes the rows already
 * written in that call. Apart from the static logger, no state is kept between calls.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.ApInvoiceHisDataSyncTask;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.invoice.fpzs.AiRecognitionResultBizService;
import kd.imc.rim.common.invoice.fpzs.AsyncAiRecognitionBizService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.invoice.model.evp.GBConvertService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * 费用单与发票关系接口服务本地版本
 */
public class FpzsLocalService extends AbstractFpzsService {

    private static final Log logger = LogFactory.getLog(FpzsLocalService.class);

    /**
     * Creates an expense bill from the request map. When billUser is missing it is filled from
     * userId, and the map is then turned into an ExpenseDTO. Only MsgException is turned into an
     * error result; any other exception propagates to the caller.
     */
    @Override
    public Map<String, Object> billCreate(Map<String, Object> param) {
        // Null or empty input is rejected before anything is written into the map, because the
        // next statement changes the caller's map in place.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // Tags the caller's own map with the operation name before conversion, so the value is
        // present in whatever getNewExpenseDTO reads from the map.
        param.put("rim_operate_method", "billCreate");

        try {
            // A missing or empty billUser falls back to userId read as a Long. Any MsgException
            // raised while reading it is answered by the catch below like any other validation
            // error.
            if (ObjectUtils.isEmpty(param.get("billUser"))){
                Long userId = CommonUtils.getJsonValueAndCheck(param, Long.class, "userId");
                param.put("billUser", userId);
            }
            ExpenseDTO dto = FpzsCommonService.getNewExpenseDTO(param);
            ExpenseService service = new ExpenseService();
            service.billCreate(dto);

            // The BDS push is reached only when billCreate returned without throwing, so a
            // rejected bill is never pushed.
            pushBdsBySave(dto);
        } catch (MsgException e) {
            // Error code, message and payload of the exception are passed back as they are.
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
        }

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Same flow as billCreate, including the billUser fallback and the BDS push after success, but
     * the DTO is written through ExpenseService.billUpdate.
     */
    @Override
    public Map<String, Object> billUpdate(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        param.put("rim_operate_method", "billUpdate");

        try {
            if (ObjectUtils.isEmpty(param.get("billUser"))){
                Long userId = CommonUtils.getJsonValueAndCheck(param, Long.class, "userId");
                param.put("billUser", userId);
            }
            ExpenseDTO dto = FpzsCommonService.getNewExpenseDTO(param);
            ExpenseService service = new ExpenseService();
            service.billUpdate(dto);

            pushBdsBySave(dto);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
        }

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Changes a bill's business status through ExpenseService.statusUpdate. Unlike create and
     * update, it pushes nothing to BDS unless the new status is the deleted code.
     */
    @Override
    public Map<String, Object> statusUpdate(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        param.put("rim_operate_method", "statusUpdate");

        try {
            if (ObjectUtils.isEmpty(param.get("billUser"))){
                Long userId = CommonUtils.getJsonValueAndCheck(param, Long.class, "userId");
                param.put("billUser", userId);
            }
            ExpenseDTO dto = FpzsCommonService.getNewExpenseDTO(param);
            ExpenseService service = new ExpenseService();
            service.statusUpdate(dto);
            // Only a status equal to BILL_DELETED removes the bill from BDS. Every other status
            // leaves BDS untouched here.
            if (BussinSysBillStatusEnum.BILL_DELETED.getCode().equals(dto.getBussinSysBillStatus())) {
                pushBdsByDelete(dto);
            }

        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
        }

        return ResultContant.createSuccessJSONObject();
    }


    /**
     * Saves a bill-invoice relation. The DTO is built by getExpenseDTO before the try block, so a
     * MsgException thrown while building it is not turned into an error result and reaches the
     * caller.
     */
    @Override
    public Map<String, Object> save(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The operation label stored here means "save bill-invoice relation" and is shared with
        // saveBatch.
        param.put("rim_operate_method", "保存单据发票关系");
        ExpenseDTO dto = getExpenseDTO(param);
        try {
            ExpenseService service = new ExpenseService();
            service.save(dto);

            pushBdsBySave(dto);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
        }
        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public Map<String, Object> saveBatch(List<Map<String, Object>> paramList) {
        // The whole request list is logged before any check, including the batches that are
        // rejected for size.
        logger.info("saveBatch getExpenseDTO-param:" + paramList);
        if (paramList == null || paramList.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // More than 1000 maps are refused before any write. Exactly 1000 are accepted.
        if (paramList.size() > 1000) {
            return ResultContant.createJSONObject(ErrorType.OVER_BILL_OPERATE_MAX_SIZE);
        }

        // One ExpenseService instance serves every row of the batch.
        ExpenseService service = new ExpenseService();
        // Collects only the DTOs whose saveSingle returned normally. They are pushed to BDS after
        // the transaction block has closed.
        List<ExpenseDTO> dtoList = new ArrayList<>(1);
        // Every row of the batch shares one new transaction. A failure on any row marks it for
        // rollback, so the batch is all or nothing.
        try (TXHandle h = TX.requiresNew()) {
            try {
                for (int i = 0; i < paramList.size(); i++) {
                    Map<String, Object> param = paramList.get(i);
                    // One null or empty entry fails the whole batch with "0001". For the list [a,
                    // {}, c], the save of a is rolled back and c is never processed.
                    if (param == null || param.isEmpty()) {
                        logger.info("存在为空的单据参数");
                        String msg = String.format(ResManager.loadKDString("批量保存单据，全部失败，%1$s。", "FpzsService_25", "imc-rim-common", new Object[0]), ErrorType.PARAM_NULL.getName());
                        h.markRollback();
                        return ResultContant.createJSONObject("0001", msg);
                    }
                    param.put("rim_operate_method", "保存单据发票关系");
                    // getExpenseDTO runs inside the try here, unlike in save, so a MsgException
                    // from building the DTO is caught below and rolls the batch back.
                    ExpenseDTO dto = getExpenseDTO(param);

                    service.saveSingle(dto);
                    dtoList.add(dto);
                }
            } catch (Throwable e) {
                logger.error("批量保存单据失败", e);
                h.markRollback();
                if (e instanceof MsgException) {
                    MsgException msgException = (MsgException) e;
                    return ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
                }
                throw e;
            }
        }

        // BDS pushes happen only after every row was saved and the transaction block has closed.
        // An exception thrown by a push does not roll back the saved rows.
        for (ExpenseDTO expenseDTO : dtoList) {
            pushBdsBySave(expenseDTO);
        }

        // Success code "0000" with a message saying that every bill in the batch was saved.
        return ResultContant.createJSONObject("0000", ResManager.loadKDString("批量保存单据，全部成功。", "FpzsService_26", "imc-rim-common", new Object[0]));
    }

    /**
     * Deletes several bills through deleteBillSingle in one new transaction. It stops at the first
     * failure and rolls back every delete already made in the call.
     */
    @Override
    public Map<String, Object> deleteBatch(List<Map<String, Object>> param) {
        logger.info("deleteBatch getExpenseDTO-param:" + param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        // Same limit as saveBatch: at most 1000 maps per call.
        if (param.size() > 1000) {
            return ResultContant.createJSONObject(ErrorType.OVER_BILL_OPERATE_MAX_SIZE);
        }

        ExpenseService service = new ExpenseService();
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Each map goes through deleteBillSingle with the shared service. The first result
                // that is not a success is returned unchanged after marking rollback, and the
                // later maps are never processed.
                for (int i = 0; i < param.size(); i++) {
                    try {
                        JSONObject singleResult = deleteBillSingle(param.get(i), service);
                        if (!ResultContant.isSuccess(singleResult)) {
                            h.markRollback();
                            return singleResult;
                        }
                    } catch (Exception e) {
                        logger.error("删除报销单失败，单据id,{}", param.get(i).get("billId"), e);
                        throw e;
                    }
                }
            } catch (Throwable e) {
                logger.error("批量删除单据失败", e);
                h.markRollback();
                throw e;
            }
        }
        return ResultContant.createJSONObject("0000", ResManager.loadKDString("批量删除单据，全部成功。", "FpzsService_24", "imc-rim-common", new Object[0]));
    }

    /**
     * Pure delegation: AI recognition results are read by AiRecognitionResultBizService.
     */
    @Override
    public Map<String, Object> getAiRecognitionResult(Map<String, Object> param) {
        return new AiRecognitionResultBizService().getAiRecognitionResult(param);
    }

    /**
     * Pure delegation: an asynchronous AI recognition is started by AsyncAiRecognitionBizService.
     */
    @Override
    public Map<String, Object> asyncAiRecognition(Map<String, Object> param) {
        return new AsyncAiRecognitionBizService().asyncAiRecognition(param);
    }

    /**
     * Deletes one bill relation, its prefixed "aws" companion and its BDS copy. It opens no
     * transaction of its own and relies on the caller's, as deleteBatch provides. A null or empty
     * map returns PARAM_NULL, which deleteBatch treats as a failure and rolls back.
     */
    public JSONObject deleteBillSingle(Map<String, Object> param, ExpenseService service) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        param.put("rim_operate_method", "删除单据发票关系");
        ExpenseDTO dto = getExpenseDTO(param);

        delteBill(dto, service);

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 删除单据-批量使用
     *
     * @param dto
     * @param service
     */
    private void delteBill(ExpenseDTO dto, ExpenseService service) {
        // First removes the relation exactly as described by the DTO, then the companion relation,
        // then notifies BDS. Within deleteBatch any failure among these rolls back through the
        // caller's transaction.
        service.delete(dto);
        // 同时删除以实体标识为前缀、来源为aws的单据关系
        if (!StringUtils.isEmpty(dto.getEntityId()) && !StringUtils.isEmpty(dto.getExpenseId())) {
            // The companion DTO is sent with only expenseId and resource set.
            ExpenseDTO dto1 = new ExpenseDTO();
            // The companion id keeps an expenseId that already starts with the entityId, and
            // otherwise prefixes it. For entityId "er_bill" and expenseId "123" it becomes
            // "er_bill_123", while an expenseId of "er_bill_123" is used unchanged.
            if (dto.getExpenseId().startsWith(dto.getEntityId())) {
                dto1.setExpenseId(dto.getExpenseId());
            } else {
                dto1.setExpenseId(dto.getEntityId() + '_' + dto.getExpenseId());
            }

            dto1.setResource("aws");
            service.delete(dto1);
        }

        // 发送到BDS
        pushBdsByDelete(dto);
    }

    /**
     * 删除
     *
     * @param param
     * @return
     */
    @Override
    public Map<String, Object> delete(Map<String, Object> param) {
        // Single-bill form of the delete flow. It runs in its own new transaction, and on any
        // Throwable it rolls back and rethrows, so a failure never produces an error result map.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        param.put("rim_operate_method", "删除单据发票关系");
        ExpenseDTO dto = getExpenseDTO(param);
        ExpenseService service = new ExpenseService();
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Same two-step delete as delteBill, first the relation exactly as requested, then
                // the companion with resource "aws".
                service.delete(dto);
                // 同时删除以实体标识为前缀、来源为aws的单据关系
                if (!StringUtils.isEmpty(dto.getEntityId()) && !StringUtils.isEmpty(dto.getExpenseId())) {
                    ExpenseDTO dto1 = new ExpenseDTO();
                    // Same prefix rule as delteBill: entityId "er_bill" with expenseId "123"
                    // targets "er_bill_123".
                    if (dto.getExpenseId().startsWith(dto.getEntityId())) {
                        dto1.setExpenseId(dto.getExpenseId());
                    } else {
                        dto1.setExpenseId(dto.getEntityId() + '_' + dto.getExpenseId());
                    }

                    dto1.setResource("aws");
                    service.delete(dto1);
                }

                // 发送到BDS
                pushBdsByDelete(dto);

            } catch (Throwable e) {
                logger.error("删除报销单失败", e);
                h.markRollback();
                throw e;
            }
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Deletes attachments linked to a bill. Only billId is required. entityId, resource and
     * attachIds are passed on as given, or as null or an empty list when absent.
     */
    @Override
    public Map<String, Object> deleteAttach(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // A round trip through JSON text lets the values be read with fastjson getters, whatever
        // map and list types the caller used.
        String json = SerializationUtils.toJsonString(param);
        logger.info("deleteAttach-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String entityId = jsonObj.getString("entityId");
        String resource = jsonObj.getString("resource");
        JSONArray attachNoArray = jsonObj.getJSONArray("attachIds");

        List<String> attachIds = new ArrayList<>(8);
        // A missing attachIds array becomes an empty list rather than null.
        if (attachNoArray != null) {
            for (int i = 0; i < attachNoArray.size(); i++) {
                attachIds.add(attachNoArray.getString(i));
            }
        }
        // The delete runs in its own new transaction. Any Throwable rolls it back and is rethrown,
        // so the success result below is reached only when the delete returned normally.
        try (TXHandle h = TX.requiresNew()) {
            try {
                AttachQueryService attachQueryService = new AttachQueryService();
                attachQueryService.deleteFpzsAttach(billId, entityId, resource, attachIds);
            } catch (Throwable e) {
                logger.error("删除附件失败", e);
                h.markRollback();
                throw e;
            }
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        return result;
    }

    /**
     * Deletes invoices by serial number. Serial numbers are first resolved to rim_invoice primary
     * keys.
     */
    @Override
    public Map<String, Object> deleteInvoice(List<String> serialList) {
        if (serialList == null || serialList.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // find all invoice object
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        // Only the id column is used afterwards. Serial numbers without a rim_invoice row are
        // skipped, and if none match, an empty key array is handed to deleteInvoice. The call
        // still reports success.
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type", new QFilter[]{serialFilter});
        List<Object> pkList = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            pkList.add(obj.get("id"));
        }
        InputInvoiceDataService service = new InputInvoiceDataService();
        service.deleteInvoice(pkList.toArray());
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Builds the external JSON view of each invoice. For every serial number the main, file,
     * detail and xbrl rows are merged into one map, which an invoice-type-specific
     * InvoiceConvertService then converts.
     */
    @Override
    public Map<String, Object> query(List<String> param, String resource, String orgType) {

        // Each returned map holds the main row under "main" and the related rows under "file",
        // "detail" and "xbrl".
        List<Map<String, DynamicObject>> list = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(param, false);

        // Collect-user lists are added only when the FPZS_QUERY_COLLECT_USER config value is
        // exactly "1".
        boolean returnCollect = "1".equals(ImcConfigEnum.FPZS_QUERY_COLLECT_USER.getConfigValue());
        Map<Long, List<Map<String, Object>>> collectUserMap = null;
        if (returnCollect) {
            // Ids are gathered first so that one batch query fetches the collect users of all
            // invoices, rather than one query per invoice. The LinkedHashSet drops duplicate ids
            // and keeps their first-seen order.
            Set<Long> invoiceIdSet = new LinkedHashSet<>();
            for (Map<String, DynamicObject> map : list) {
                DynamicObject mainObj = map.get("main");
                if (mainObj != null) {
                    invoiceIdSet.add(mainObj.getLong("id"));
                }
            }
            collectUserMap = InvoiceQueryService.queryCollectUserInfo(invoiceIdSet);
        }

        JSONArray data = new JSONArray();
        for (Map<String, DynamicObject> map : list) {
            DynamicObject mainObj = map.get("main");

            // The invoice type selects the converter implementation. Resource and orgType then
            // adjust that converter's output.
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
            convertService.setResource(resource);
            convertService.setOrgType(orgType);
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);


            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
            Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
            try {
                // When the detail row carries invoice_detail_tag, the "detail" object inside that
                // JSON replaces the detail map, and its modifytime, invoice_date and createtime go
                // through convertDateLong.
                Object uncheckTag = bodyMap.get("invoice_detail_tag");
                if (uncheckTag != null) {
                    bodyMap = JSONObject.parseObject(uncheckTag + "").getJSONObject("detail");
                    convertDateLong(bodyMap, "modifytime", "invoice_date", "createtime");
                }
            } catch (Exception e) {
            }

            // The file, detail and xbrl maps are merged into the main map in this order.
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);
            InvoiceConvertService.putAll(mainMap, xbrlMap);

            // 航空电子合计金额
            InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);

            // The converter returns one JSONObject per invoice.
            JSONObject json = convertService.convert(mainMap);

            // collectUserList is added only when the config switch is on and the invoice has an
            // entry in the collect-user map. Otherwise the key is absent rather than empty.
            if (collectUserMap != null && returnCollect) {
                long invoiceId = mainObj.getLong("id");
                List<Map<String, Object>> collectUsers = collectUserMap.get(invoiceId);
                if (collectUsers != null) {
                    json.put("collectUserList", collectUsers);
                }
            }

            data.add(json);
        }

        // The data array keeps the order of the rows returned by
        // queryInvoiceDynamicObjectBySerialNos.
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        result.put("data", data);
        return result;
    }

    /**
     * Verifies stored invoices against the buyer and seller data in the request. Unlike most
     * endpoints it does not reject a null or empty map.
     */
    @Override
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("queryVerify-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // Source and target are the same object, so the buyer and seller fields are rewritten in
        // place before verification.
        VerifyService.convertBuyerInfo(jsonObj, jsonObj);
        VerifyService.convertSalerInfo(jsonObj, jsonObj);

        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        JSONArray serialNos = jsonObj.getJSONArray("serialNos");
        // A missing or empty serialNos array gives a success with an empty data array and skips
        // verification altogether.
        if (serialNos == null || serialNos.isEmpty()) {
            result.put("data",new JSONArray());
        } else {
            // The serial numbers are copied into a plain list in the order of the request.
            List<String> serialNoList = new ArrayList<>(serialNos.size());
            for (int i = 0; i < serialNos.size(); i++) {
                serialNoList.add(serialNos.getString(i));
            }
            JSONArray resultList = VerifyUtil.verifyBySerialNos(jsonObj, serialNoList, true);
            result.put("data", resultList);
        }

        return result;
    }

    @Override
    public Map<String, Object> check(Map<String, Object> param) {
        // Checks one invoice. It returns the stored invoice when one is already checked, and
        // otherwise fills blank request fields from stored rows, calls SimplyCheckService, saves
        // the checked invoice and returns it through query. Fields given in the request always win
        // over stored values.
        String json = SerializationUtils.toJsonString(param);
        logger.info("check-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        jsonObj.getString("billId");
        jsonObj.getString("entityId");

        String serialNo = jsonObj.getString("serialNo");
        String invoiceCode = jsonObj.getString("invoiceCode");
        String invoiceNo = jsonObj.getString("invoiceNo");
        String invoiceAmount = jsonObj.getString("invoiceAmount");
        String invoiceDate = jsonObj.getString("invoiceDate");
        String checkCode = jsonObj.getString("checkCode");

        // With a serial number, the stored main row is consulted first and can end the call
        // without any remote check.
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice",
                    "serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,total_amount,invoice_type",
                    new QFilter[]{serialFilter});
            if (dynamicObject != null) {
                String check_status = dynamicObject.getString("check_status");
                // A check_status of "1" returns the stored invoice at once. The shape depends on
                // the rim_config key fpzs_check_response_fix: "1" returns the query map itself,
                // any other value wraps it under "data" of a new success map.
                if ("1".equals(check_status)) {
                    List<String> serailList = new ArrayList<>(8);
                    serailList.add(dynamicObject.getString("serial_no"));
                    Map<String, Object> map = query(serailList, "4");
                    String checkResponseFix = ImcConfigUtil.getValue("rim_config", "fpzs_check_response_fix");
                    if ("1".equals(checkResponseFix)) {
                        return map;
                    } else {
                        Map<String, Object> result = ResultContant.createSuccessJSONObject();
                        result.put("data", map);
                        return result;
                    }
                } else if ("4".equals(check_status)) {
                    if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(dynamicObject.getLong("invoice_type"))) {
                        List<String> serailList = new ArrayList<>(8);
                        serailList.add(dynamicObject.getString("serial_no"));
                        Map<String, Object> map = query(serailList, "4");
                        String checkResponseFix = ImcConfigUtil.getValue("rim_config", "fpzs_check_response_fix");
                        if ("1".equals(checkResponseFix)) {
                            return map;
                        } else {
                            Map<String, Object> result = ResultContant.createSuccessJSONObject();
                            result.put("data", map);
                            return result;
                        }
                    }
                }

            }

            // When both exist, the unchecked-invoice row is used for the fallback instead of the
            // main row. Its check_code is taken directly, whereas the main row needs a lookup in a
            // type-specific entity.
            DynamicObject uncheckDynamicObject = QueryServiceHelper.queryOne("rim_invoice_uncheck",
                    "serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,total_amount,check_code",
                    new QFilter[]{serialFilter});
            if (uncheckDynamicObject != null) {
                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = uncheckDynamicObject.getString("invoice_code");
                }

                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = uncheckDynamicObject.getString("invoice_no");
                }

                if (StringUtils.isEmpty(checkCode)) {
                    checkCode = uncheckDynamicObject.getString("check_code");
                }

                if (StringUtils.isEmpty(invoiceDate)) {
                    Date date = uncheckDynamicObject.getDate("invoice_date");
                    if (date != null) {
                        invoiceDate = DateUtils.format(date, "yyyyMMdd");
                    }

                }

                // The fallback amount is invoice_amount, except that a 20-character invoiceNo
                // takes total_amount. An 8-character number keeps invoice_amount; a 20-character
                // one is checked with total_amount.
                if (StringUtils.isEmpty(invoiceAmount)) {
                    invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("invoice_amount")).toString();
                    if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
                        invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("total_amount")).toString();
                    }
                }
            } else if (dynamicObject != null) {
                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = dynamicObject.getString("invoice_code");
                }

                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = dynamicObject.getString("invoice_no");
                }

                if (StringUtils.isEmpty(invoiceDate)) {
                    Date date = dynamicObject.getDate("invoice_date");
                    if (date != null) {
                        invoiceDate = DateUtils.format(date, "yyyyMMdd");
                    }

                }
                if (StringUtils.isEmpty(invoiceAmount)) {
                    invoiceAmount = BigDecimalUtil.transDecimal(dynamicObject.get("invoice_amount")).toString();
                    if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
                        invoiceAmount = BigDecimalUtil.transDecimal(dynamicObject.get("total_amount")).toString();
                    }
                }
                // A missing check code is fetched from the type-specific entity only for the five
                // types listed. Other types keep an empty check code and must rely on the amount.
                if (StringUtils.isEmpty(checkCode)) {
                    Long invoiceType = dynamicObject.getLong("invoice_type");
                    if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                    ) {

                        String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
                        DynamicObject subObj = QueryServiceHelper.queryOne(entityName, "check_code",
                                new QFilter[]{new QFilter("serial_no", "=", dynamicObject.getString("serial_no"))});
                        if (subObj != null) {
                            checkCode = subObj.getString("check_code");
                        }
                    }
                }
            }
        }

        // Checked in this order: date, then number, then at least one of check code and amount.
        if (StringUtils.isEmpty(invoiceDate)) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("“发票日期”不能为空。", "FpzsService_0", "imc-rim-common",
                            new Object[0]));
        }
        if (StringUtils.isEmpty(invoiceNo)) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("发票号码不能为空", "FpzsService_2", "imc-rim-common",
                            new Object[0]));
        }
        if (StringUtils.isEmpty(checkCode) && StringUtils.isEmpty(invoiceAmount)) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("“发票金额”和“校验码”不能同时为空。", "FpzsService_3", "imc-rim-common",
                            new Object[0]));
        }

        // The date is reduced to digits only, so a value in yyyy-MM-dd form becomes yyyyMMdd.
        // Dates filled from stored rows are already in that form.
        invoiceDate = invoiceDate.replace("-", "");
        // A second lookup by code and number also finds already-checked invoices when no serial
        // number was given. Only the first matching row is examined.
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
                "serial_no,check_status", new QFilter[]{invoiceCodeFilter, invoiceNoFilter});
        if (!CollectionUtils.isEmpty(mainCollection)) {
            DynamicObject dynamicObject = mainCollection.get(0);
            String check_status = dynamicObject.getString("check_status");
            if ("1".equals(check_status)) {
                List<String> serailList = new ArrayList<>(8);
                serailList.add(dynamicObject.getString("serial_no"));
                return query(serailList, "4");
            }
        }

        // The invoice type is derived from code and number. The organisation comes from the
        // request context, and the tax number comes from that organisation.
        String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        Long orgId = RequestContext.get().getOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // The final CheckParam argument is left null.
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                BigDecimalUtil.transDecimal(invoiceAmount), checkCode, null);

        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        // On "0000" the returned data is turned into a JSONObject through JSON text. checkStatus
        // defaults to "1" when the check service left it empty, and the invoice is saved with the
        // save service matching its type.
        if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
            Object invoiceEntity = checkResult.getData();
            String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
            JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
            if (StringUtils.isEmpty(invoiceJson.getString("checkStatus"))) {
                invoiceJson.put("checkStatus", "1");// 查验成功
            }

            try {
                InvoiceSaveService invoiceSaveService = InvoiceSaveService
                        .newInstance(invoiceJson.getString("invoiceType"));
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceJson);

                List<String> serailList = new ArrayList<>(8);
                serailList.add(saveResult.getSerialNo());
                // The answer is the freshly saved invoice, read back through query by its new
                // serial number.
                return query(serailList, "4");
            } catch (MsgException e) {
                return ResultContant.createJSONObject("0001", e.getErrorMsg());
            }

        } else if (checkResult != null) {
            String errorCode = checkResult.getErrcode();
            result.put("errcode", errorCode);
            result.put("description", CheckContant.getCheckResultDesc(errorCode));
        } else {
            result.put("errcode", "0005");
            result.put("description", CheckContant.getCheckResultDesc(
                    ResManager.loadKDString("请求参数不合法", "FpzsService_4", "imc-rim-common", new Object[0])));
        }
        return result;
    }

    @Override
    public Map<String, Object> checkNew(Map<String, Object> param) {
        // Same lookup-then-check flow as check. Differences: the organisation may come from the
        // request, a 20-character number may use totalAmount, early returns are never wrapped
        // under "data", the check service's own description is returned, and a MsgException thrown
        // while saving is reported inside the same result map.
        String json = SerializationUtils.toJsonString(param);
        logger.info("check-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        jsonObj.getString("billId");
        jsonObj.getString("entityId");
        String serialNo = jsonObj.getString("serialNo");
        String invoiceCode = jsonObj.getString("invoiceCode");
        String invoiceNo = jsonObj.getString("invoiceNo");
        String invoiceAmount = jsonObj.getString("invoiceAmount");
        String totalAmount = jsonObj.getString("totalAmount");
        String invoiceDate = jsonObj.getString("invoiceDate");
        String checkCode = jsonObj.getString("checkCode");
        // orgId comes from the request. A value below 1 falls back to the organisation of the
        // request context.
        Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
        if (orgId < 1) {
            orgId = RequestContext.get().getOrgId();
        }
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice",
                    "serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,total_amount,invoice_type",
                    new QFilter[]{serialFilter});
            if (dynamicObject != null) {
                String check_status = dynamicObject.getString("check_status");
                // No fpzs_check_response_fix switch here: an already-checked invoice is always
                // returned as the bare query map.
                if ("1".equals(check_status)) {
                    List<String> serailList = new ArrayList<>(8);
                    serailList.add(dynamicObject.getString("serial_no"));
                    Map<String, Object> map = query(serailList, "4");
                    return map;
                } else if ("4".equals(check_status)) {
                    if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(dynamicObject.getLong("invoice_type"))) {
                        List<String> serailList = new ArrayList<>(8);
                        serailList.add(dynamicObject.getString("serial_no"));
                        return query(serailList, "4");
                    }
                }

            }

            DynamicObject uncheckDynamicObject = QueryServiceHelper.queryOne("rim_invoice_uncheck",
                    "serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,total_amount,check_code",
                    new QFilter[]{serialFilter});
            if (uncheckDynamicObject != null) {
                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = uncheckDynamicObject.getString("invoice_code");
                }

                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = uncheckDynamicObject.getString("invoice_no");
                }

                if (StringUtils.isEmpty(checkCode)) {
                    checkCode = uncheckDynamicObject.getString("check_code");
                }

                if (StringUtils.isEmpty(invoiceDate)) {
                    Date date = uncheckDynamicObject.getDate("invoice_date");
                    if (date != null) {
                        invoiceDate = DateUtils.format(date, "yyyyMMdd");
                    }

                }

                if (StringUtils.isEmpty(invoiceAmount)) {
                    invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("invoice_amount")).toString();
                    if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
                        invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("total_amount")).toString();
                    }
                }
            } else if (dynamicObject != null) {
                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = dynamicObject.getString("invoice_code");
                }

                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = dynamicObject.getString("invoice_no");
                }

                if (StringUtils.isEmpty(invoiceDate)) {
                    Date date = dynamicObject.getDate("invoice_date");
                    if (date != null) {
                        invoiceDate = DateUtils.format(date, "yyyyMMdd");
                    }

                }
                if (StringUtils.isEmpty(invoiceAmount)) {
                    invoiceAmount = BigDecimalUtil.transDecimal(dynamicObject.get("invoice_amount")).toString();
                    if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
                        invoiceAmount = BigDecimalUtil.transDecimal(dynamicObject.get("total_amount")).toString();
                    }
                }
                if (StringUtils.isEmpty(checkCode)) {
                    Long invoiceType = dynamicObject.getLong("invoice_type");
                    if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                    ) {

                        String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
                        DynamicObject subObj = QueryServiceHelper.queryOne(entityName, "check_code",
                                new QFilter[]{new QFilter("serial_no", "=", dynamicObject.getString("serial_no"))});
                        if (subObj != null) {
                            checkCode = subObj.getString("check_code");
                        }
                    }
                }
            }

        }


        if (StringUtils.isEmpty(invoiceDate)) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("“发票日期”不能为空。", "FpzsService_0", "imc-rim-common",
                            new Object[0]));
        }
        if (StringUtils.isEmpty(invoiceNo)) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("发票号码不能为空", "FpzsService_2", "imc-rim-common",
                            new Object[0]));
        }
        // Dashes are removed from the date, as in check.
        invoiceDate = invoiceDate.replace("-", "");

        // For a 20-character number a given totalAmount replaces invoiceAmount. With invoiceAmount
        // "100.00" and totalAmount "113.00", the check uses "113.00". Because this runs before the
        // empty test below, a request carrying only totalAmount also passes that test.
        if (invoiceNo.length() == 20 && !StringUtils.isEmpty(totalAmount)) {
            invoiceAmount = totalAmount;
        }

        if (StringUtils.isEmpty(checkCode) && StringUtils.isEmpty(invoiceAmount)) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("“发票金额”和“校验码”不能同时为空。", "FpzsService_3", "imc-rim-common",
                            new Object[0]));
        }

        // As in check, only the first row with matching code and number decides whether the remote
        // check can be skipped.
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
                "serial_no,check_status", new QFilter[]{invoiceCodeFilter, invoiceNoFilter});
        if (!CollectionUtils.isEmpty(mainCollection)) {
            DynamicObject dynamicObject = mainCollection.get(0);
            String check_status = dynamicObject.getString("check_status");
            if ("1".equals(check_status)) {
                List<String> serailList = new ArrayList<>(8);
                serailList.add(dynamicObject.getString("serial_no"));
                return query(serailList, "4");
            }
        }

        String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        // The tax number is looked up for the resolved orgId, which may be the organisation named
        // in the request rather than the request context's.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                BigDecimalUtil.transDecimal(invoiceAmount), checkCode, null);

        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        // The try covers both the success path and the error branches, so a MsgException from the
        // save service becomes errcode and description in the same result map.
        try {
            if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                if (StringUtils.isEmpty(invoiceJson.getString("checkStatus"))) {
                    invoiceJson.put("checkStatus", "1");// 查验成功
                }
                InvoiceSaveService invoiceSaveService = InvoiceSaveService
                        .newInstance(invoiceJson.getString("invoiceType"));
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceJson);

                List<String> serailList = new ArrayList<>(8);
                serailList.add(saveResult.getSerialNo());
                return query(serailList, "4");
            } else if (checkResult != null) {
                String errorCode = checkResult.getErrcode();
                result.put("errcode", errorCode);
                // Unlike check, the description comes from the check result itself instead of the
                // CheckContant lookup.
                result.put("description", checkResult.getDescription());
            } else {
                result.put("errcode", "0005");
                result.put("description", CheckContant.getCheckResultDesc(
                        ResManager.loadKDString("请求参数不合法", "FpzsService_4", "imc-rim-common", new Object[0])));
            }
        } catch (MsgException e) {
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getMessage());
        }
        return result;
    }

    /**
     * Saves a voucher cover through VoucherService. A MsgException becomes an error result without
     * payload; other exceptions propagate.
     */
    @Override
    public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            VoucherService service = new VoucherService();
            service.saveVoucherCover(param);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Saves a voucher through VoucherService with the same error handling as saveVoucherCover.
     */
    @Override
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            VoucherService service = new VoucherService();
            service.saveVoucher(param);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Returns invoices, attachments and covers of one bill in a single map. It calls queryInvoice,
     * queryAttach and queryCover in turn and copies each result's "data" into invoiceData,
     * attachment and coverData.
     */
    @Override
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        Map<String, Object> invoice = queryInvoice(param);
        Map<String, Object> attach = queryAttach(param);
        Map<String, Object> cover = queryCover(param);

        // If one of the three calls answers without a "data" key, its slot here is null, while the
        // overall result is still a success.
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("invoiceData", invoice.get("data"));
        result.put("attachment", attach.get("data"));
        result.put("coverData", cover.get("data"));
        return result;
    }

    /**
     * Finds the serial numbers related to the bill through
     * InvoiceQueryService.querySerialByCondition, matching expenseId and entityId, and returns
     * them through the one-argument query overload.
     */
    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        JSONObject jsonObj = new JSONObject();
        // The bill id is searched as expenseId. entityId is passed as given, including null.
        jsonObj.put("expenseId", billId);
        jsonObj.put("entityId", param.get("entityId"));
        List<String> list = InvoiceQueryService.querySerialByCondition(jsonObj);

        return query(list);

    }

    /**
     * Lists the attachments of a bill. Entity id and optional resource are passed on, with
     * resource left null when the key is absent.
     */
    @Override
    public Map<String, Object> queryAttach(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        JSONObject result = ResultContant.createSuccessJSONObject();
        String entityId = String.valueOf(param.get("entityId"));
        String resource = null;
        if (param.get("resource") != null) {
            resource = String.valueOf(param.get("resource"));
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray array = attachQueryService.queryFpzsAttach(billId, entityId, resource, true);
        // Where an attachment has a non-blank attachNo_1, that value replaces attachNo in the
        // returned object.
        for (int i = 0; i < array.size(); i++) {
            JSONObject attach = array.getJSONObject(i);
            String attachNo1 = attach.getString("attachNo_1");
            if (StringUtils.isNotBlank(attachNo1)) {
                attach.put("attachNo", attachNo1);
            }
        }
        result.put("data", array);
        return result;
    }

    /**
     * Returns the covers related to a bill as a JSON array under "data".
     */
    @Override
    public Map<String, Object> queryCover(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = String.valueOf(param.get("billId"));
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        ExpenseRelationService relationService = new ExpenseRelationService();
        JSONArray cover = relationService.queryCover(billId);

        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("data", cover);
        return result;
    }

    /**
     * Deletes a voucher through VoucherService. A MsgException becomes an error result without
     * payload.
     */
    @Override
    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            VoucherService service = new VoucherService();
            service.deleteVoucher(param);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Returns one map of file addresses per rim_invoice_file row of the given serial numbers. Rows
     * keep the query's order, not the input order, and serial numbers without a file row
     * contribute nothing.
     */
    @Override
    public List<Map<String, String>> queryFile(List<String> serialList) {
        // Null or empty input returns null rather than an empty list.
        if (CollectionUtils.isEmpty(serialList)) {
            return null;
        }

        QFilter filter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice_file",
                "ofd_url,pdf_url,image_url,original_type,snapshot_url,pixel,region,rotation_angle",
                new QFilter[]{filter});
        List<Map<String, String>> list = new ArrayList<>(serialList.size());
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject obj : collection) {
                Map<String, String> map = new HashMap<>(8);
                // original_type decides which stored address becomes downloadUrl.
                String fileType = obj.getString("original_type");
                map.put("fileType", fileType);
                // 下载地址按原文件类型取：pdf、ofd、图片
                if ("1".equals(fileType)) {
                    map.put("downloadUrl", obj.getString("pdf_url"));
                } else if ("4".equals(fileType)) {
                    map.put("downloadUrl", obj.getString("ofd_url"));
                } else if ("2".equals(fileType)) {
                    map.put("downloadUrl", obj.getString("image_url"));
                }
                // The other addresses and image metadata are copied for every file type, so
                // imageUrl is present even when downloadUrl is absent. Any type other than "1",
                // "4" or "2" gets no downloadUrl key at all.
                map.put("imageUrl", obj.getString("image_url"));
                map.put("snapshotUrl", obj.getString("snapshot_url"));
                map.put("pixel", obj.getString("pixel"));
                map.put("region", obj.getString("region"));
                map.put("rotationAngle", obj.getString("rotation_angle"));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Marks invoices as signed with flag "1" through InvoiceCollectService, then notifies the bill
     * callback.
     */
    @Override
    public Map<String, Object> signInvoice(List<String> serialNos) {
        logger.info("发票签收参数:" + serialNos);
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        try {
            // A false return stops with a "sign failed" result before the callback, so nothing is
            // reported back for an unsuccessful sign.
            boolean signResult = invoiceCollectService.signInvoice(serialNos, "1");
            if (!signResult) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("签收失败。", "FpzsService_8", "imc-rim-common",
                                new Object[0]));
            }
            // The callback runs only after the sign step succeeded. A MsgException thrown here
            // still yields an error result, although the invoices are already signed.
            ExpenseCallBackService.signInvoiceBatch(serialNos, "1");
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            logger.error("发票签收失败", e);
            throw e;
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Reverses signing with flag "0", then sends the unsign callback. Unlike signInvoice, other
     * exceptions propagate without being logged here.
     */
    @Override
    public Map<String, Object> unSignInvoice(List<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        try {
            // Same sign call as signInvoice but with flag "0". A false return stops before the
            // callback.
            boolean signResult = invoiceCollectService.signInvoice(serialNos, "0");
            if (!signResult) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("反签收失败。", "FpzsService_9", "imc-rim-common",
                                new Object[0]));
            }
            ExpenseCallBackService.unSignInvoiceBatch(serialNos);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Writes voucher changes back. Each voucher built from billPkMap is either deleted or saved,
     * depending on voucherOpValue. No transaction is opened, so the vouchers handled before a
     * failure stay written.
     */
    @Override
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
        if (CollectionUtils.isEmpty(param)) {
            logger.error("凭证反写发票云consumer执行,失败:参数不正确");
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        logger.info("同步凭证数据到收票管理参数：{}", JSON.toJSON(param));

        // Both values are read by cast. A voucherOpValue other than a String, or a billPkMap that
        // is not a Map, makes the cast throw.
        String voucherOpValue = (String) param.get("voucherOpValue");
        Map<Long, Long> billPkMap = (Map<Long, Long>) param.get("billPkMap");
        // An empty or missing billPkMap returns success without doing anything.
        if (!CollectionUtils.isEmpty(billPkMap)) {
            VoucherService service = new VoucherService();
            List<JSONObject> voucherInfoList = service.getVoucherInfoList(billPkMap);
            for (JSONObject paramObj : voucherInfoList) {
                // Only "2" deletes. Any other value, including null, saves.
                if ("2".equals(voucherOpValue)) {// 2：删除
                    service.deleteVoucher(paramObj);
                } else {
                    service.saveVoucher(paramObj);
                }
            }
        }
        return ResultContant.createSuccessJSONObject();
    }


    /**
     * Recognises and checks an uploaded file through RecognitionCheckAPIService. It requires a
     * file address, a file type and a non-zero orgId, and requires billType only when verifyFlag
     * is "1".
     */
    @Override
    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String paramStr = SerializationUtils.toJsonString(param);
        logger.info("【发票助手微服务】recognitionCheck-param:" + paramStr);
        JSONObject paramJson = JSONObject.parseObject(paramStr);
        //必传校验
        String fileDownUrl = paramJson.getString("fileDownUrl");
        String fileType = paramJson.getString("fileType");
        if (StringUtils.isBlank(fileDownUrl)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("文件地址为空。", "FpzsService_10", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(fileType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("文件类型为空。", "FpzsService_11", "imc-rim-common", new Object[0]));
        }
        String verifyFlag = paramJson.getString("verifyFlag");
        String billType = paramJson.getString("billType");
        // billType is required only when verifyFlag is exactly "1". Other values skip the
        // compliance-check requirement.
        if (StringUtils.equals(verifyFlag, "1") && StringUtils.isBlank(billType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("合规性校验启用时“单据类型”不能为空。", "FpzsService_12", "imc-rim-common", new Object[0]));
        }
        Long orgId = paramJson.getLong("orgId");
        // Both a missing and a zero orgId are rejected.
        if (orgId == null || orgId == 0) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("“发票归属组织”不能为空。", "FpzsService_13", "imc-rim-common", new Object[0]));
        }
        // collect_type and resource are set here and overwrite any values the caller sent under
        // those keys.
        paramJson.put("collect_type", CollectTypeEnum.API_UPLOAD.getCode());
        paramJson.put("resource", "发票助手");
        JSONObject result = ResultContant.createSuccessJSONObject();
        try {
            JSONArray recognitionCheckResult = RecognitionCheckAPIService.getInstance().execute(paramJson);
            result.put("data", recognitionCheckResult);
        } catch (MsgException e) {
            logger.info("【发票云API】识别查验：", e);
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            logger.info("【发票云API】识别查验：", e);
            return ResultContant.createJSONObject("9999", String.format(ResManager.loadKDString("识别查验失败，内部程序出现错误：%1$s。", "FpzsService_14", "imc-rim-common", new Object[0]), e.getMessage()));
        }
        return result;
    }

    /**
     * Edits an overseas invoice or overseas receipt. After checks and cleaning it copies the
     * request fields onto both the main rim_invoice row and the type-specific row, and saves both
     * in one new transaction.
     */
    @Override
    public Map<String, Object> editInvoice(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String paramStr = SerializationUtils.toJsonString(param);
        logger.info("【发票助手微服务】editInvoice-param:" + paramStr);
        JSONObject paramJson = JSONObject.parseObject(paramStr);
        String invoiceType = paramJson.getString("invoiceType");
        String serialNo = paramJson.getString("serialNo");
        // Both invoiceType and serialNo are required.
        if (StringUtils.isEmpty(invoiceType) || StringUtils.isEmpty(serialNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("参数错误，“发票类型”和“发票流水号”不能为空。", "FpzsService_20", "imc-rim-common", new Object[0]));
        }
        // Only the two overseas types are accepted. The request's invoiceType is replaced with the
        // internal Long code before the values are copied to the rows.
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (!(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type) || InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("仅支持编辑海外发票，请检查发票类型。", "FpzsService_17", "imc-rim-common", new Object[0]));
        }
        // Overseas invoices need both totalAmount and currencyName. Receipts below need only
        // totalAmount.
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
            paramJson.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
            String totalAmount = paramJson.getString("totalAmount");//合计金额
            String currencyName = paramJson.getString("currencyName");//币别
            if (StringUtils.isEmpty(currencyName) || StringUtils.isEmpty(totalAmount)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("“合计金额”与“币别”不能为空。", "FpzsService_21", "imc-rim-common", new Object[0]));
            }
        }
        if(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)){
            paramJson.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
            String totalAmount = paramJson.getString("totalAmount");//合计金额
            if (StringUtils.isEmpty(totalAmount)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("“合计金额”不能为空。", "FpzsService_27", "imc-rim-common", new Object[0]));
            }
        }
        // The entity of the type-specific row is derived from the resolved type.
        String entity = InputInvoiceTypeEnum.getEntity(type);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                //根据流水号查询主表发票及海外发票
                DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                        new QFilter[]{new QFilter("serial_no", "=", serialNo)});
                DynamicObject[] invoices = BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity),
                        new QFilter[]{new QFilter("serial_no", "=", serialNo)});
                if (invoices == null || invoices.length == 0 || mainInvoices == null || mainInvoices.length == 0) {
                    return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("流水号对应的海外发票不存在。", "FpzsService_18", "imc-rim-common", new Object[0]));
                }
                DynamicObject mainInvoice = mainInvoices[0];
                DynamicObject overseaInvoice = invoices[0];

                // 费用状态
                String expenseStatus = mainInvoice.getString("expense_status");
                // expense_status values "60", "65" and "70" are refused. The message says that
                // only unused and in-use invoices may be changed.
                if ("60".equals(expenseStatus)
                        || "65".equals(expenseStatus)
                        || "70".equals(expenseStatus)) {
                    return ResultContant
                            .createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("只允许修改“未用”、“在用”状态的发票。", "FpzsService_19", "imc-rim-common", new Object[0]));
                }
                //保留库中的发票号码和开票日期
                String dbInvoiceNo = mainInvoice.getString("invoice_no");
                Date dbInvoiceDate = mainInvoice.getDate("invoice_date");

                //按长度截断字段
                subStringParam(paramJson);
                // validateParamValue runs for receipts only.
                if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
                    validateParamValue(paramJson);
                }
                //数据清洗结束，赋值
                setParamValue(mainInvoice, paramJson);
                setParamValue(overseaInvoice, paramJson);
                //自然key不更新
                if(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)){
                    mainInvoice.set("invoice_no",dbInvoiceNo);
                    mainInvoice.set("invoice_date",dbInvoiceDate);
                    overseaInvoice.set("invoice_no",dbInvoiceNo);
                    overseaInvoice.set("invoice_date",dbInvoiceDate);
                }
                // The type-specific row is saved before the main row, both in the same
                // transaction.
                SaveServiceHelper.save(new DynamicObject[]{overseaInvoice});
                SaveServiceHelper.save(new DynamicObject[]{mainInvoice});


                return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(), ResManager.loadKDString("操作成功", "EInvoiceZipXmlDealService_3", "imc-rim-common", new Object[0]));
            } catch (Exception e) {
                logger.info("修改失败：", e);
                txHandle.markRollback();
            }
        }
        return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("操作失败", "DeductionUtils_2", "imc-rim-common", new Object[0]));
    }

    /**
     * 按长度截断购销方名称、地址、账号及国家字段
     */
    private void subStringParam(JSONObject paramJson) {
        // Limits: addresses 300, accounts 250, country 500, names 150. Absent keys are still
        // written back with whatever subStringByLength returns for null.
        paramJson.put("buyerAddress",
                InvoiceSaveService.subStringByLength(paramJson.getString("buyerAddress"), 300));
        paramJson.put("buyerAccount",
                InvoiceSaveService.subStringByLength(paramJson.getString("buyerAccount"), 250));
        paramJson.put("salerAddress",
                InvoiceSaveService.subStringByLength(paramJson.getString("salerAddress"), 300));
        paramJson.put("salerAccount",
                InvoiceSaveService.subStringByLength(paramJson.getString("salerAccount"), 250));
        paramJson.put("country", InvoiceSaveService.subStringByLength(paramJson.getString("country"), 500));
        paramJson.put("buyerName",
                InvoiceSaveService.subStringByLength(paramJson.getString("buyerName"), 150));
        paramJson.put("salerName",
                InvoiceSaveService.subStringByLength(paramJson.getString("salerName"), 150));

    }

    @Override
    public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
        logger.info("销项发票下载申请【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        String invoiceType = paramObj.getString("invoiceType");
        String taxNo = paramObj.getString("taxNo");
        String dataType = paramObj.getString("dataType");
        Date firstDate = paramObj.getDate("firstDate");
        Date endDate = paramObj.getDate("endDate");
        // orgId is read but not part of the required check below, so it may be null when passed
        // on.
        Long orgId = paramObj.getLong("orgId");
        if (StringUtils.isEmpty(invoiceType) || StringUtils.isEmpty(taxNo) || firstDate == null || endDate == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("参数不能为空，请检查[invoiceType,taxNo,firstDate,endDate,orgId]",
                    "FpzsOpenApiService_2", "imc-rim-common", new Object[0]));
        }
        // 不支持跨月申请
        if (endDate.before(firstDate) || !DateUtils.isMonth(firstDate, endDate)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("起始日期和截止日期需在同一月份上且截止日不能早于起始日。",
                    "FpzsOpenApiService_7", "imc-rim-common", new Object[0]));
        }
        // A missing dataType defaults to "2".
        if (StringUtils.isEmpty(dataType)) {
            dataType = "2";
        }
        // The apply service is chosen by tax number, and checkDownCustom then decides whether this
        // dataType and invoiceType pair may be requested.
        InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
        boolean typeCheck = applyService.checkDownCustom(dataType, invoiceType, taxNo);
        if (!typeCheck) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("不支持的发票类型",
                    "FpzsOpenApiService_5", "imc-rim-common", new Object[0]));
        }
        // The first two arguments are passed as null.
        JSONObject result = applyService
                .applyInputOutDownInvoice(null, null, invoiceType, dataType, orgId, taxNo, firstDate, endDate);
        logger.info("【微服务】发票下载申请结果：{}", result);
        // On success only batchNo is returned. A failure result from the service is returned
        // unchanged.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = new JSONObject();
            data.put("batchNo", result.getString("batchNo"));
            return ResultContant.createSuccessJSONObject(data);
        }
        return result;
    }

    /**
     * Reports the progress of a download batch from its rim_down_log row, translating gov_status
     * into wait, fail or success.
     */
    @Override
    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
        logger.info("销项发票下载结果【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        String batchNo = paramObj.getString("batchNo");
        if (StringUtils.isEmpty(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("批次号batchNo不能为空。",
                    "FpzsOpenApiService_3", "imc-rim-common", new Object[0]));
        }
        QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
        DynamicObject object = QueryServiceHelper.queryOne("rim_down_log", "gov_status, total_num, success_num, description", new QFilter[] {
                batchFilter });
        if (object == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("当前批次号未获取到对应结果。",
                    "FpzsOpenApiService_4", "imc-rim-common", new Object[0]));
        }
        String govStatus = object.getString("gov_status");
        // Mapping: "6" and "8" give wait, "5" and "7" give fail, "1" and "9" give success. Any
        // other value, including null, stays fail. A batch stopped by stopInvoiceDownload, which
        // writes "7", therefore reports fail.
        String status = "fail";
        if ("6".equals(govStatus) || "8".equals(govStatus)) {
            status = "wait";
        } else if ("5".equals(govStatus) || "7".equals(govStatus)) {
            status = "fail";
        } else if ("1".equals(govStatus) || "9".equals(govStatus)) {
            status = "success";
        }

        JSONObject data = new JSONObject();
        data.put("govStatus", govStatus);
        data.put("status", status);
        // Counts are returned as strings, as read from the row.
        data.put("totalNum", object.getString("total_num"));
        data.put("successNum", object.getString("success_num"));
        data.put("description", object.getString("description"));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * Stops a download batch by writing gov_status "7" on its log row.
     */
    @Override
    public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
        logger.info("停止销项发票下载【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        String batchNo = paramObj.getString("batchNo");
        if (StringUtils.isEmpty(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("批次号batchNo不能为空。",
                    "FpzsOpenApiService_3", "imc-rim-common", new Object[0]));
        }
        QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
        // load is used instead of a query because the row must be saved back.
        DynamicObject[] object = BusinessDataServiceHelper.load("rim_down_log", "gov_status, total_num, success_num, description",
                new QFilter[] { batchFilter });
        // Only the first matching row is changed, whatever its current status, so a finished batch
        // is also overwritten to "7".
        if (object != null && object.length > 0) {
            DynamicObject logObj = object[0];
            logObj.set("gov_status", "7");
            SaveServiceHelper.save(new DynamicObject[] { logObj });
            return ResultContant.createSuccessJSONObject();
        }
        return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("当前批次号未获取到对应结果。",
                "FpzsOpenApiService_4", "imc-rim-common", new Object[0]));
    }

    @Override
    public Map<String, Object> syncAwsHisBillData(Map<String, Object> param) {
        logger.info("同步公有云历史数据【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        Long orgId = paramObj.getLong("orgId");
        String expenseId = paramObj.getString("expenseId");
        String needNotifyImage = paramObj.getString("needNotifyImage");
        // orgId and expenseId are required. needNotifyImage is optional, and only "1" triggers the
        // notification.
        if (orgId == null || StringUtils.isEmpty(expenseId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        //发票云配置表中根据组织税号获取clientId
        String clientId = InvoiceConfigUtils.getClientIdConfigByTaxNo(TenantUtils.getTaxNoByOrgId(orgId));
        logger.info("同步公有云历史数据【微服务】发票云配置获取的clientId:{}", clientId);
        if (StringUtils.isEmpty(clientId)) {
            Map<String, String> cachemap = ImcConfigUtil.getValue("dim_imc_config_fpy");
            if (cachemap != null && !cachemap.isEmpty()) {
                clientId = AwsFpyService.getValue(cachemap, "dim_imc_config_fpy_clientid", "clientid");
                logger.info("同步公有云历史数据【微服务】发票云系统管理获取的clientId:{}", clientId);
            }
        }
        if (StringUtils.isEmpty(clientId)) {
            return ResultContant.createJSONObject("0001", "client_id is empty");
        }
        //同步操作锁定
        String lockKey = orgId + clientId + expenseId;
        if (StringUtils.isEmpty(lockKey)) {
            return ResultContant.createJSONObject("0002", "syncFail");
        }
        // tryLock does not wait. A second sync of the same organisation, client and bill while the
        // first holds the lock returns "0002" at once, and try-with-resources releases the lock
        // when the block ends.
        try (DLock lock = DLock.create("rim.FpzsLocalService" + lockKey, "syncAwsHisBillData")) {
            if (!lock.tryLock()) {
                logger.info("syncAwsHisBillData-lock{}", lockKey);
                return ResultContant.createJSONObject("0002", "syncFail");
            }
            try {
                // The returned count is the number of invoices synced. It is logged and becomes
                // the success payload.
                int count = InvoiceHisDataSyncService.syncExpenseInfo(orgId, clientId, expenseId, null);
                logger.info("同步公有云历史数据【微服务】单据id:{}, 同步发票数量:{}", expenseId, count);
                // The raw parameters are written to the expense log under the "sync_his_data"
                // type.
                InvoiceLog.insertExpenseLog("sync_his_data", expenseId, "", paramObj.toJSONString());
                if (StringUtils.equals(needNotifyImage, "1")) {
                    notifyImage(expenseId, orgId);
                }
                return ResultContant.createSuccessJSONObject(count);
            } catch (Exception e) {
                logger.info("同步公有云历史数据【微服务】syncFail Exception:{}", e);
            }
        }
        return ResultContant.createJSONObject("0002", "syncFail");
    }

    @Override
    public Map<String, Object> apUpdateNotify(Map<String, Object> param) {
        logger.info("一票多用_历史数据同步【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        String messageType = paramObj.getString("messageType");
        // Any other messageType is acknowledged as a success without doing anything.
        if (!"apUpdateNotify".equals(messageType)) {
            return ResultContant.createSuccessJSONObject();
        }

        // Rows come from rim_expense_relation, created within the past year and of type
        // ap_invoice, read by ascending id in pages of 1000 with maxId as the cursor.
        List<QFilter> filters =   Lists.newArrayList();
        long maxId = 0L;
        // Outside unit tests the loop runs until a page comes back empty. In unit-test mode it
        // runs once, with the collection taken from param's testObject.
        do {
            Date now = new Date();
            Set<String> apInvoiceList = new HashSet<>();
            filters.add(new QFilter("create_time", ">=", DateUtils.addYear(now, -1)));
            filters.add(new QFilter("create_time", "<", now));
            filters.add(new QFilter("expense_type", "=", "ap_invoice"));
            filters.add(new QFilter("id", ">", maxId));
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                    "id, expense_id, expense_num, expense_type, entityid,serial_no",
                    filters.toArray(new QFilter[filters.size()]), "id asc", 1000);
            if(RimConfigUtils.isUnitTest()){
                collection = (DynamicObjectCollection)param.get("testObject");
            }
            // An empty page ends the loop and the call returns success.
            int maxnum = collection.size();
            if (maxnum == 0) {
                break;
            }

            try {
                //本批数据的最大id
                DynamicObject lastOne = collection.get(maxnum - 1);
                // The cursor moves to the page's last id before the rows are processed, so a page
                // that yields no bills still advances the cursor.
                maxId = lastOne.getLong("id");
                for (DynamicObject apInvoice : collection) {
                    String expenseId = apInvoice.getString("expense_id");
                    if (StringUtils.isNotEmpty(expenseId)) {
                        boolean getFlag = true;
                        //判断推送结果都为成功
                        String serialNo = apInvoice.getString("serial_no");
                        QFilter serialfilter = new QFilter("serial_no", "=", serialNo);
                        DynamicObjectCollection alreadDatas = QueryServiceHelper.query("rim_ap_invoice_update", "id,deal_status", new QFilter[]{serialfilter});
                        int size = alreadDatas.size();
                        int count = 0;
                        for (DynamicObject alreadData : alreadDatas) {
                            if(!"1".equals(alreadData.getString("deal_status"))){
                                break;
                            }else if(count == size -1){
                                getFlag = false;
                            }
                            count = count + 1;

                        }
                        // The bill is also skipped when any of its relation rows has a type other
                        // than ap_invoice.
                        QFilter filter = new QFilter("expense_id", "=", expenseId);
                        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_expense_relation", "id, expense_id,expense_type", new QFilter[]{filter});
                        //需要所有费用单都是ap单据
                        for (DynamicObject invoice : invoices) {
                            if (!"ap_invoice".equals(invoice.getString("expense_type"))) {
                                getFlag = false;
                                break;
                            }
                        }
                        if (getFlag) {
                            apInvoiceList.add(expenseId);
                        }
                    }
                }
                // A page without candidate bills moves on to the loop condition and the next page.
                if(apInvoiceList.isEmpty()){
                    continue;
                }
                String jsonString = "";
                //根据单据id从应付查询发票占用信息
                logger.info("一票多用_历史数据同步【微服务】查询ap_invoice_relation中单据id:{}",JSON.toJSONString(apInvoiceList));

                // Unit tests read a canned answer. Otherwise the payables service "queryApInvoice"
                // is called with the bill ids as a JSON array.
                if(RimConfigUtils.isUnitTest()){
                    //单测数据
                    jsonString = CommonUtils.getUnitTestResult("Aws-","apinvoice");
                }else {
                     jsonString = (String) DispatchServiceHelper.invokeBizService("fi", "ap", "QueryInvoiceRimService", "queryApInvoice", new Object[]{JSON.toJSONString(apInvoiceList)});

                }
                if(!StringUtils.isEmpty(jsonString)){
                    logger.info("一票多用_历史数据同步【微服务】查询ap_invoice_relation中单据id返回:{}",jsonString);
                    // Before rebuilding, every relation row of these bills is reset to
                    // expense_amount 0 and use_type 1.
                    QFilter idFilter = new QFilter("expense_id", "in", new ArrayList<>(apInvoiceList));
                    DynamicObject[] apRelations = BusinessDataServiceHelper.load("rim_expense_relation", "id,expense_amount,use_type", new QFilter[]{idFilter});
                    if (apRelations != null && apRelations.length > 0) {
                        for (DynamicObject apRelation : apRelations) {
                            apRelation.set("expense_amount", 0);
                            apRelation.set("use_type", 1);
                        }
                        SaveServiceHelper.update(apRelations);
                    }

                    notifyApinvoice(jsonString);
                }else{

                    logger.info("同步数据返回为空");
                    return ResultContant.createJSONObject("0002", "syncFail");

                }
            } catch (Exception e) {
                logger.info("同步历史数据失败{}", e);
               return ResultContant.createJSONObject("0002", "syncFail");
            }

        } while (!RimConfigUtils.isUnitTest()); //单测只执行一次


        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Turns the payables answer into rim_ap_invoice_update rows that share one batch number, then
     * hands that batch to ApInvoiceHisDataSyncTask. Each item must carry serialNo and an
     * apBillData array of bills with usedamt.
     */
    private void notifyApinvoice(String jsonString) {
        JSONArray jsonArray = JSON.parseArray(jsonString);
        //批量生成同一key
        String batchNo = UUID.randomUUID();

        //根据serialNo获取usedamt，实现每次请求将每张发票数据都处理
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            JSONArray apBillData = item.getJSONArray("apBillData");
            String serialNo = item.getString("serialNo");
            // Items without a serial number are skipped.
            if (StringUtils.isEmpty(serialNo)) {
                continue;
            }
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            // Old temporary rows of the serial are deleted before the amount check, so a serial
            // that fails the check is left with no temporary rows at all.
            DeleteServiceHelper.delete("rim_ap_invoice_update", new QFilter[]{serialFilter});
            QFilter deleteFilter = new QFilter("delete", "=", "1");
            // Only an invoice whose delete field equals "1" is loaded. When none matches, the
            // serial gets no new rows.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", new QFilter[]{serialFilter, deleteFilter});
            if (null != invoice) {
                boolean updateFlag = true;
                BigDecimal nowAmount = invoice.getBigDecimal("total_amount");
                //累计占用金额不能超过发票价税合计（按金额方向）
                for (int j = 0; j < apBillData.size(); j++) {
                    JSONObject bill = apBillData.getJSONObject(j);
                    // Example: total 100 with usedamt 60 then 50 runs 40, then -10, which goes
                    // below zero for a positive total, so the serial is refused. With total -100,
                    // usedamt -30 leaves -70 and passes. A total of zero is never refused.
                    nowAmount = nowAmount.subtract(bill.getBigDecimal("usedamt"));
                    if (nowAmount.compareTo(BigDecimal.ZERO) < 0 && invoice.getBigDecimal("total_amount").compareTo(BigDecimal.ZERO) > 0) {
                        updateFlag = false;
                        break;
                    }
                    if (nowAmount.compareTo(BigDecimal.ZERO) > 0 && invoice.getBigDecimal("total_amount").compareTo(BigDecimal.ZERO) < 0) {
                        updateFlag = false;
                        break;
                    }

                }
                if (updateFlag) {
                    SaveServiceHelper.save(new DynamicObject[]{invoice});
                    // One temporary row is written per bill, with deal_status "0" and the shared
                    // batch number. attach_no_tag holds the attachNo array as JSON text.
                    for (int j = 0; j < apBillData.size(); j++) {
                        JSONObject bill = apBillData.getJSONObject(j);
                        long billId = bill.getLong("billId");
                        String billNo = bill.getString("billNo");
                        String billstatus = bill.getString("billstatus");
                        BigDecimal usedamt = bill.getBigDecimal("usedamt");

                        JSONArray attachNoArray = bill.getJSONArray("attachNo");
                        long org1 = bill.getLong("org");
                        DynamicObject apInvoice = BusinessDataServiceHelper.newDynamicObject("rim_ap_invoice_update");
                        apInvoice.set("expense_id", billId);
                        apInvoice.set("expense_num", billNo);
                        // 处理状态
                        apInvoice.set("deal_status", "0");
                        apInvoice.set("serial_no", serialNo);
                        apInvoice.set("used_amount", usedamt);
                        apInvoice.set("bussinsysbillstatus", billstatus);
                        apInvoice.set("attach_no_tag", attachNoArray.toJSONString());
                        apInvoice.set("batch_no", batchNo);
                        apInvoice.set("org", org1);
                        apInvoice.set("createtime", new Date());
                        SaveServiceHelper.save(new DynamicObject[]{apInvoice});
                    }

                }
            }
        }
        //临时表数据按批次处理

        ApInvoiceHisDataSyncTask task = new ApInvoiceHisDataSyncTask(RequestContext.get(), batchNo);

        ThreadPools.executeOnce("apInvoice_hisdata_sync_task", task);

    }

    /**
     * Rebuilds the DTO of a bill stored with resource "aws", pushes it to BDS, then sends the
     * image notification. A bill that cannot be found is only logged.
     */
    public void notifyImage(String expenseId, Long orgId) {
        QFilter[] filters = new QFilter[]{new QFilter("expense_id", "=", expenseId),
                new QFilter("resource", "=", "aws")};
        DynamicObject object = QueryServiceHelper.queryOne("rim_expense", "expense_id, expense_num, expense_type, " +
                "entityid", filters);
        if (object == null) {
            logger.info("同步公有云历史数据【微服务】未找到单据：{}", expenseId);
            return;
        }
        ExpenseDTO dto = buildExpenseDTO(object, orgId);
        pushBdsBySave(dto);
        InvoiceImageNotifyService.imageNotify(dto);
    }

    /**
     * Builds an ExpenseDTO with resource "aws" and the given orgId. It adds the invoices related
     * under the same id, type and resource, and the covers linked to the bill.
     */
    private ExpenseDTO buildExpenseDTO(DynamicObject object, Long orgId) {
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(object.getString("expense_id"));
        dto.setExpenseNum(object.getString("expense_num"));
        dto.setExpenseType(object.getString("expense_type"));
        dto.setResource("aws");
        dto.setEntityId(object.getString("entityid"));
        dto.setOrgId(orgId);

        // 查询发票
        List<ExpenseInvoiceDTO> subList = getExpenseInvoice(dto.getExpenseId(), dto.getExpenseType(), dto.getResource());
        dto.setInvoiceList(subList);

        // 查询影像
        List<ExpenseCoverDTO> coverList = getExpenseCover(dto.getExpenseId());
        dto.setCoverDTOList(coverList);

        return dto;
    }

    /**
     * Collects the cover numbers linked to a bill through rim_cover_relation rows with resource
     * "4".
     */
    private List<ExpenseCoverDTO> getExpenseCover(String expenseId) {
        List<ExpenseCoverDTO> subList = new ArrayList<>(8);
        QFilter[] filters = new QFilter[]{new QFilter("expense_id", "=", expenseId),
                new QFilter("resource", "=", "4")};
        DynamicObjectCollection covers = QueryServiceHelper.query("rim_cover_relation", "cover_id", filters);
        if (!CollectionUtils.isEmpty(covers)) {
            // cover_id is read as a string and parsed with Long.parseLong, so a non-numeric value
            // throws NumberFormatException.
            long[] longs = covers.stream().mapToLong(m -> Long.parseLong(m.getString("cover_id"))).toArray();
            DynamicObjectCollection coverInfos = QueryServiceHelper.query("rim_cover", "cover_no",
                    new QFilter[]{new QFilter("id", "in", longs)});
            if (!CollectionUtils.isEmpty(coverInfos)) {
                for (DynamicObject cover : coverInfos) {
                    ExpenseCoverDTO invoiceDto = new ExpenseCoverDTO();
                    invoiceDto.setCoverNo(cover.getString("cover_no"));
                    subList.add(invoiceDto);
                }
            }
        }
        return subList;
    }

    /**
     * Collects the serial numbers of relation rows matching the bill's id, type and resource
     * exactly. No match gives an empty list.
     */
    private List<ExpenseInvoiceDTO> getExpenseInvoice(String expenseId, String expenseType, String resource) {
        List<ExpenseInvoiceDTO> subList = new ArrayList<>(8);
        QFilter[] filters = new QFilter[]{new QFilter("expense_id", "=", expenseId),
                new QFilter("expense_type", "=", expenseType), new QFilter("resource", "=", resource)};
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_expense_relation", "serial_no", filters);
        if (!CollectionUtils.isEmpty(invoices)) {
            for (DynamicObject invoice : invoices) {
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoice.getString("serial_no"));
                subList.add(invoiceDto);
            }
        }
        return subList;
    }

    @Override
    public Map<String, Object> autoSaveBillInvoiceEntry(Map<String, Object> param) {
        logger.info("自动保存单据发票单据体【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        // billType, billId and serialNos are all required, although serialNos may be an empty
        // array.
        if (StringUtils.isEmpty(paramObj.getString("billType")) || StringUtils.isEmpty(paramObj.getString("billId"))
                || paramObj.get("serialNos") == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject billObj = BusinessDataServiceHelper.loadSingle(paramObj.get("billId"), paramObj.getString("billType"));
                if (billObj == null) {
                    return ResultContant.createJSONObject("0001", ResManager.loadKDString("未找到目标单据", "FpzsOpenApiService_9", "imc-rim-common", new Object[0]));
                }
                DynamicObjectCollection mainObjects = QueryServiceHelper.query("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                        new QFilter[]{new QFilter("serial_no", "in", paramObj.getJSONArray("serialNos"))});
                if (CollectionUtils.isEmpty(mainObjects)) {
                    return ResultContant.createJSONObject("0001", ResManager.loadKDString("未查询到发票", "FpzsOpenApiService_10", "imc-rim-common", new Object[0]));
                }
                // The entry is cleared and rebuilt, so repeated calls replace the rows instead of
                // appending. Serial numbers with no stored invoice are left out.
                DynamicObjectCollection fpyInventry = billObj.getDynamicObjectCollection("fpy_inventry");
                fpyInventry.clear();
                for (DynamicObject obj : mainObjects) {
                    DynamicObject dynamicObject = fpyInventry.addNew();
                    String entityName = InputInvoiceTypeEnum.getEntity(obj.getLong("invoice_type"));
                    String taxRate = "";
                    String checkCode = "";
                    // tax_rate and check_code are read in two separate queries. Any exception
                    // leaves that value as an empty string and does not stop the row.
                    try {
                        DynamicObject detailObj = QueryServiceHelper.queryOne(entityName, "tax_rate",
                                new QFilter[]{new QFilter("serial_no", "=", obj.getString("serial_no"))});
                        if (detailObj != null) {
                            taxRate = detailObj.getString("tax_rate");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        DynamicObject detailObj2 = QueryServiceHelper.queryOne(entityName, "check_code",
                                new QFilter[]{new QFilter("serial_no", "=", obj.getString("serial_no"))});
                        if (detailObj2 != null) {
                            checkCode = detailObj2.getString("check_code");
                        }
                    } catch (Exception e) {
                    }
                    // The invoice type is stored in its external form, and amounts go through
                    // transDecimal.
                    dynamicObject.set("fpy_invoicetype", InputInvoiceTypeEnum.getAwsType(obj.getString("invoice_type")));
                    dynamicObject.set("fpy_invoicecode", obj.getString("invoice_code"));
                    dynamicObject.set("fpy_invoiceno", obj.getString("invoice_no"));
                    dynamicObject.set("fpy_invoicedate", obj.getDate("invoice_date"));
                    dynamicObject.set("fpy_pricetaxtotal", BigDecimalUtil.transDecimal(obj.get("total_amount")));
                    dynamicObject.set("fpy_amount", BigDecimalUtil.transDecimal(obj.get("invoice_amount")));
                    dynamicObject.set("fpy_checkcode", checkCode);
                    dynamicObject.set("fpy_taxrate", taxRate);
                    dynamicObject.set("fpy_tax", BigDecimalUtil.transDecimal(obj.get("total_tax_amount")));
                    dynamicObject.set("fpy_remark", obj.getString("remark"));
                    dynamicObject.set("fpy_buyername", obj.getString("buyer_name"));
                    dynamicObject.set("fpy_salername", obj.getString("saler_name"));
                    dynamicObject.set("fpy_istaxdeduction", obj.getString("deduction_flag"));
                    dynamicObject.set("fpy_deducttaxamount", BigDecimalUtil.transDecimal(obj.get("effective_tax_amount")));
                    dynamicObject.set("fpy_invoicestatus", obj.getString("invoice_status"));
                    dynamicObject.set("fpy_checkstatus", obj.getString("check_status"));
                    dynamicObject.set("serialno", obj.getString("serial_no"));
                    dynamicObject.set("fpy_salertaxno", obj.getString("saler_tax_no"));
                    dynamicObject.set("fpy_buyertaxno", obj.getString("buyer_tax_no"));
                }
                SaveServiceHelper.save(new DynamicObject[]{billObj});
            } catch (Exception e) {
                logger.info("处理失败:{}", e);
                return ResultContant.createJSONObject("0001", ResManager.loadKDString("处理失败", "FpzsService_7", "imc-rim-common", new Object[0]));
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public Map<String, Object> queryBillEvpData(Map<String, Object> param) {
        logger.info("查询单据下电子会计凭证发票【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        JSONArray billIds = paramObj.getJSONArray("billIds");
        if (StringUtils.isEmpty(paramObj.getString("billType")) || billIds == null || billIds.size() == 0) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // 1、根据单据id查询费用单
        List<String> billIdStrings =
                (List<String>) billIds.stream().map(Object::toString).collect(Collectors.toList());
        QFilter idsFilter =
                new QFilter("expense_id", "in", billIdStrings);
        QFilter typeFilter = new QFilter("expense_type", "=", paramObj.getString("billType"));
        DynamicObject[] billObjs =
                BusinessDataServiceHelper.load("rim_expense", "expense_id",
                        new QFilter[]{idsFilter,
                                typeFilter});
        // No matching bill gives "0001".
        if (billObjs.length == 0) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("未找到目标单据", "FpzsOpenApiService_9", "imc-rim-common", new Object[0]));
        }
        // 2、根据费用单id查询发票
        List<String> expenseIds =
                Arrays.stream(billObjs).map(m -> m.getString("expense_id")).collect(Collectors.toList());
        // The relation rows build a map from bill id to its serial numbers. One serial may appear
        // under several bills.
        DynamicObjectCollection query = QueryServiceHelper.query("rim_expense_relation", "expense_id,serial_no",
                new QFilter[]{new QFilter("expense_id", "in", expenseIds)});

        // 3、根据发票流水号获取电子会计凭证发票
        Map<String, Set<String>> result = new HashMap<>(8);
        List<String> serialNos = new ArrayList<>(8);
        for (DynamicObject obj : query) {
            String expenseId = obj.getString("expense_id");
            String serialNo = obj.getString("serial_no");
            serialNos.add(serialNo);
            result.computeIfAbsent(expenseId, k -> new HashSet<>()).add(serialNo);
        }

        // 根据发票流水号获取发票
        DynamicObjectCollection voucherQuery = QueryServiceHelper.query("rim_invoice_voucher", "id,serial_no",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        if (CollectionUtils.isEmpty(voucherQuery)) {
            return ResultContant.createJSONObject("0002",
                    ResManager.loadKDString("未查询到电子会计凭证发票", "FpzsOpenApiService_11", "imc-rim-common", new Object[0]));
        }
        Map<String, List<JSONObject>> finalResult = new HashMap<>();
        List<String> existVoucherSerialNos =
                (List<String>) voucherQuery.stream().map(m -> m.getString("serial_no")).collect(Collectors.toList());
        // Invoices are read through the one-argument query overload. Only an errcode of "0000" is
        // processed; any other outcome leaves an empty success map.
        Map<String, Object> invoiceInfo = query(existVoucherSerialNos);
        // 查询发票基本信息
        if (invoiceInfo != null && "0000".equals(invoiceInfo.get("errcode"))) {
            JSONArray data = (JSONArray) invoiceInfo.get("data");
            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject invoice = data.getJSONObject(i);
                    String serialNo = invoice.getString("serialNo");
                    // 4、根据发票类型转换为【发票基本信息、EVP信息、文件信息】
                    GBConvertService service = GBConvertService.newInstance(invoice.getString("invoiceType"));
                    if (service != null) {
                        JSONObject covertResult = new JSONObject();
                        JSONObject gbConvertInfo = service.convert(invoice);
                        JSONObject fileInfo = new JSONObject();
                        fileInfo.put("ofdUrl", invoice.getString("ofdUrl"));
                        fileInfo.put("pdfUrl", invoice.getString("pdfUrl"));
                        fileInfo.put("imageUrl", invoice.getString("imageUrl"));
                        fileInfo.put("snapshotUrl", invoice.getString("snapshotUrl"));
                        fileInfo.put("xmlUrl", invoice.getString("xmlUrl"));
                        // The currency is set to the fixed CurrencyUtils value in the basic data
                        // before it is returned.
                        invoice.put("currency", CurrencyUtils.FpzsMainService_100_id);
                        covertResult.put("basicInfo", invoice);
                        covertResult.put("evpInfo", gbConvertInfo);
                        covertResult.put("fileInfo", fileInfo);

                        // The same converted object is added under every bill whose serial set
                        // contains it.
                        for (Map.Entry<String, Set<String>> entry : result.entrySet()) {
                            Set<String> serialNoSet = entry.getValue();
                            if (serialNoSet.contains(serialNo)) {
                                finalResult.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(covertResult);
                            }
                        }
                    }
                }
            }
        }
        return ResultContant.createSuccessJSONObject(finalResult);
    }

    /**
     * 农产品处理【微服务】（批量）
     *
     * @param param
     * @return
     */
    @Override
    public Map<String, Object> agricHandle(Map<String, Object> param) {
        // Validates each requested invoice, groups the valid ones by buyer tax number and
        // pre-handling type, and sends each group to the deduction service. The caller's invoices
        // array is returned with status and description filled in for every entry.
        logger.info("农产品处理【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        //农产品发票类型校验空
        String farmProductType = paramObj.getString("farmProductType");
        if (StringUtils.isBlank(farmProductType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("农产品发票类型不能为空。", "FpzsService_28", "imc-rim-common", new Object[0]));
        }
        //农产品发票类型校验值（1-农产品收购发票 2-农产品销售发票）
        if (!("1".equals(farmProductType) || "2".equals(farmProductType))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("农产品发票类型参数错误，请检查。", "FpzsService_29", "imc-rim-common",
                            new Object[0]));
        }
        JSONArray invoices = paramObj.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票信息不能为空。", "FpzsService_30", "imc-rim-common", new Object[0]));
        }
        // The configured maximum itself is allowed. Only a larger count is refused.
        int configSize = ImcConfigEnum.AGRIC_HANDLE_MAX_SIZE.getPageSizeFromConfig();
        if (invoices.size() > configSize) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("发票数量不能超过%s张。", "FpzsService_31", "imc-rim-common", new Object[0]), configSize));
        }
        //保存校验通过的发票
        Map<String, JSONObject> invoiceMap = new HashMap<>(8);
        // Each invalid entry gets status "0" and a description written into the caller's own
        // object and is skipped. Valid entries are kept by serialNo, so a repeated serial keeps
        // only the last entry.
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            if (StringUtils.isBlank(serialNo)) {
                invoice.put("status", "0");
                invoice.put("description", ResManager.loadKDString("发票流水号不能为空。", "FpzsService_32", "imc-rim-common",
                        new Object[0]));
                continue;
            }
            String processType = invoice.getString("processType");
            if (StringUtils.isBlank(processType)) {
                invoice.put("status", "0");
                invoice.put("description", ResManager.loadKDString("农产品预处理类型不能为空。", "FpzsService_33", "imc-rim-common",
                        new Object[0]));
                continue;
            }
            //验证农产品预处理类型校验值
            if ("1".equals(farmProductType)) {
                if (!Arrays.asList(new String[] { "1", "2", "5" }).contains(processType)) {
                    invoice.put("status", "0");
                    invoice.put("description",
                            ResManager.loadKDString("农产品预处理类型参数错误，请检查。",
                                    "FpzsService_34", "imc-rim-common", new Object[0]));
                    continue;
                }
            } else if ("2".equals(farmProductType)) {
                if (!Arrays.asList(new String[] { "3", "4" }).contains(processType)) {
                    invoice.put("status", "0");
                    invoice.put("description", ResManager.loadKDString("农产品预处理类型参数错误，请检查。",
                            "FpzsService_34", "imc-rim-common", new Object[0]));
                    continue;
                }
            }
            //部分金额转出时，部分金额必传且不小于0
            if ("5".equals(processType)) {
                // Type "5" requires farmProductAmount. Blank or negative values are refused, and
                // zero is accepted.
                if (StringUtils.isBlank(invoice.getString("farmProductAmount"))) {
                    invoice.put("status", "0");
                    invoice.put("description",
                            ResManager.loadKDString("农产品部分金额不能为空。", "FpzsService_36", "imc-rim-common",
                                    new Object[0]));
                    continue;
                } else {
                    BigDecimal farmProductAmount = BigDecimalUtil.transDecimal(invoice.getString("farmProductAmount"));
                    if (farmProductAmount.compareTo(BigDecimal.ZERO) < 0) {
                        invoice.put("status", "0");
                        invoice.put("description",
                                ResManager.loadKDString("农产品部分金额不能小于0。", "FpzsService_37", "imc-rim-common",
                                        new Object[0]));
                        continue;
                    }
                }
            }
            invoiceMap.put(serialNo, invoice);
        }
        // When nothing passed, PARAM_ERROR is returned with the annotated invoices as data.
        if (invoiceMap.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票合法性校验失败。", "FpzsService_38", "imc-rim-common", new Object[0]),
                    invoices);
        }
        //原请求参数的serialNos
        Set<String> serialNos = new HashSet<>(invoiceMap.keySet());

        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,"
                        + "total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,"
                        + "deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,"
                        + "electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level,"
                        + "domestic_sale_cert_no,outputtypebasedata",
                new QFilter[] { serialNoFilter });
        // When no serial is stored, every entry that still has no status is marked as not found.
        if (CollectionUtils.isEmpty(invoiceCollection)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject object = invoices.getJSONObject(i);
                if (StringUtils.isBlank(object.getString("status"))) {
                    object.put("status", "0");
                    object.put("description", ResManager.loadKDString("发票流水号不存在，请检查。", "FpzsService_39", "imc-rim-common",
                            new Object[0]));
                }
            }
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票流水号不存在，请检查。", "FpzsService_39", "imc-rim-common", new Object[0]),
                    invoices);
        }
        //未查询到的发票
        Set<String> mainSerialNos =
                invoiceCollection.stream().map(m -> m.getString("serial_no")).collect(Collectors.toSet());
        // What remains are the requested serials without a stored invoice, and they get a "not
        // found" message.
        serialNos.removeAll(mainSerialNos);
        if (!serialNos.isEmpty()) {
            updateBatchAgricInvoiceMsg(serialNos, invoices,
                    ResManager.loadKDString("发票流水号未查询到发票，请检查。", "FpzsService_41", "imc-rim-common", new Object[0]));
        }

        Map<String, List<JSONObject>> agricInvoiceMap = new HashMap<>(8);
        // The checks run in order and the first failure marks the invoice and skips it: buyer tax
        // number, handling status, invoice type, purchase_ticket, authenticate_flag, risk level
        // and invoice status.
        for (DynamicObject dynamicObject : invoiceCollection) {
            String buyerTaxNo = dynamicObject.getString("buyer_tax_no");
            if (StringUtils.isBlank(buyerTaxNo)) {
                updateBatchAgricInvoiceMsg(dynamicObject.getString("serial_no"), invoices,
                        ResManager.loadKDString("发票购方税号不能为空。", "FpzsService_42", "imc-rim-common",
                                new Object[0]));
                continue;
            }
            // 未处理0 已处理1
            String agricHandleStatus = dynamicObject.getString("agric_handle_status");
            if (!Arrays.asList(new String[]{"0", "1"}).contains(agricHandleStatus)) {
                updateBatchAgricInvoiceMsg(dynamicObject.getString("serial_no"), invoices,
                        ResManager.loadKDString("请选择农产品状态为“未处理”或“已处理”的发票。", "FpzsService_43",
                                "imc-rim-common", new Object[0]));
                continue;
            }
            long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
            // Self-produced agricultural types and small-scale special types are accepted.
            if (!(InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)
                    //小规模专票
                    || InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType))) {
                updateBatchAgricInvoiceMsg(dynamicObject.getString("serial_no"), invoices,
                        ResManager.loadKDString("发票类型非农产品发票类型。", "FpzsService_44", "imc-rim-common",
                                new Object[0]));
                continue;
            }
            // 采购票 收购 1，销售 2
            String purchaseTicket = dynamicObject.getString("purchase_ticket");
            if (!StringUtils.equals(purchaseTicket, farmProductType)) {
                updateBatchAgricInvoiceMsg(dynamicObject.getString("serial_no"), invoices,
                        ResManager.loadKDString("发票农产品发票类型与参数农产品发票类型不一致。", "FpzsService_45",
                                "imc-rim-common", new Object[0]));
                continue;
            }
            // 未勾选0 预勾选4
            String authenticateFlag = dynamicObject.getString("authenticate_flag");
            if (!Arrays.asList(new String[]{"0", "4"}).contains(authenticateFlag)) {
                updateBatchAgricInvoiceMsg(dynamicObject.getString("serial_no"), invoices,
                        ResManager.loadKDString("请选择勾选状态为“未勾选”或“预勾选”的发票。", "FpzsService_46",
                                "imc-rim-common", new Object[0]));
                continue;
            }
            String invoiceRiskLevel = dynamicObject.getString("invoice_risk_level");
            // Both the code "3" and the literal text value for an abnormal voucher are refused.
            if ("3".equals(invoiceRiskLevel)||"异常凭证".equals(invoiceRiskLevel)) {
                updateBatchAgricInvoiceMsg(dynamicObject.getString("serial_no"), invoices,
                        ResManager.loadKDString("发票风险等级为异常凭证。", "FpzsService_47", "imc-rim-common",
                                new Object[0]));
                continue;
            }
            String invoiceStatus = dynamicObject.getString("invoice_status");
            // 正常0 部分红冲7
            if (!Arrays.asList(new String[]{"0", "7"}).contains(invoiceStatus)) {
                updateBatchAgricInvoiceMsg(dynamicObject.getString("serial_no"), invoices,
                        ResManager.loadKDString("请选择发票状态为“正常”或“部分红冲”的发票。", "FpzsService_48",
                                "imc-rim-common", new Object[0]));
                continue;
            }
            // The request entry provides processType and farmProductAmount, and the stored row
            // provides everything else.
            JSONObject jsonObject = invoiceMap.getOrDefault(dynamicObject.getString("serial_no"), new JSONObject());
            String agricPrehandleType = DeductionUtils
                    .convertCodeToAgricPrehandleType(jsonObject.getString("processType"));
            // 按购方税号和预处理类型分组
            List<JSONObject> invoiceList = agricInvoiceMap.get(buyerTaxNo + agricPrehandleType);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>();
                agricInvoiceMap.put(buyerTaxNo + agricPrehandleType, invoiceList);
            }

            JSONObject invoiceJson = new JSONObject();
            invoiceJson.put("salerName", dynamicObject.getString("saler_name"));
            invoiceJson.put("buyerTaxNo", dynamicObject.getString("buyer_tax_no"));
            invoiceJson.put("agricPartialAmount", jsonObject.get("farmProductAmount"));
            invoiceJson.put("agricPrehandleType", agricPrehandleType);
            invoiceJson.put("invoiceAmount", dynamicObject.getString("invoice_amount"));
            invoiceJson
                    .put("invoiceDate", DateUtils.format(dynamicObject.getDate("invoice_date"), "yyyy-MM-dd"));
            invoiceJson.put("invoiceCode", dynamicObject.getString("invoice_code"));
            invoiceJson.put("orgId",
                    DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org")));
            invoiceJson.put("serialNo", dynamicObject.getString("serial_no"));
            invoiceJson.put("invoiceTypeLong", invoiceType);
            invoiceJson.put("agricHandleStatus", dynamicObject.getString("agric_handle_status"));
            invoiceJson.put("salerTaxNo", dynamicObject.getString("saler_tax_no"));
            invoiceJson.put("invoiceType", InputInvoiceTypeEnum.getAwsType(Long.valueOf(invoiceType)));
            invoiceJson.put("id", dynamicObject.getLong("id"));
            invoiceJson.put("invoiceNo", dynamicObject.getString("invoice_no"));
            invoiceJson.put("totalTaxAmount", dynamicObject.getString("total_tax_amount"));
            invoiceJson.put("preAuthenticateFlag", dynamicObject.getString("agric_handle_status"));
            invoiceJson.put("effectiveTaxAmount", dynamicObject.getBigDecimal("effective_tax_amount"));
            invoiceJson.put("invoiceRiskLevel", dynamicObject.getString("invoice_risk_level"));

            invoiceList.add(invoiceJson);
        }

        // The call counts as successful when at least one group reports successNum above zero.
        boolean isSuccess = false;
        for (Map.Entry<String, List<JSONObject>> entry : agricInvoiceMap.entrySet()) {
            List<JSONObject> invoiceList = entry.getValue();
            if (CollectionUtils.isEmpty(invoiceList)) {
                continue;
            }
            JSONObject paramJson = new JSONObject();
            String taxNo = invoiceList.get(0).getString("buyerTaxNo");
            Set<String> serialNos1 =
                    invoiceList.stream().map(s -> s.getString("serialNo")).collect(Collectors.toSet());
            // Groups of small-scale taxpayers are skipped with an explanatory message.
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                updateBatchAgricInvoiceMsg(serialNos1, invoices,
                        ResManager.loadKDString(
                                "企业性质为小规模纳税人，不支持农产品处理，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。",
                                "FpzsService_49", "imc-rim-common", new Object[0]));
                continue;
            }
            paramJson.put("orgId", invoiceList.get(0).getLong("orgId"));
            paramJson.put("taxNo", taxNo);
            paramJson.put("deductibleMode", invoiceList.get(0).getString("agricPrehandleType"));
            paramJson.put("invoices", invoiceList);

            logger.info("按税号 {} 分组的农产品发票数量: {}", taxNo, invoiceList.size());

            // The deduction type of the tax number chooses the service. When none exists, the
            // group is marked unsupported.
            String dktype = DeductionConstant.getDkType(taxNo);
            AgricInvoiceHandleService service = DeductServiceFactory.newInstanceForAgricInvoiceHandle(dktype);
            if (service == null) {
                updateBatchAgricInvoiceMsg(serialNos1, invoices, ErrorType.AGRIC_HANDLE_NONSUPPORT.getName());
                continue;
            }
            JSONObject selectRtn = service.batchSelectInvoices(paramJson);
            // With no successes, every invoice of the group gets the service's description and
            // status "0". Otherwise they get "request succeeded" and status "1". In both cases
            // invoices listed under fail keep their own message.
            if (selectRtn.getIntValue("successNum") <= 0) {
                // 请求成功但没有发票成功处理此时取接口返回结果信息
                updateHandledInvoiceMsg(serialNos1, invoices, selectRtn.getString("description"), "0",
                        selectRtn.getJSONArray("fail"), invoiceList);
            } else {
                isSuccess = true;
                updateHandledInvoiceMsg(serialNos1, invoices, ResManager
                        .loadKDString("请求成功", "ResultContant_0", "imc-rim-common", new Object[0]), "1",
                        selectRtn.getJSONArray("fail"), invoiceList);
            }
        }

        // The overall code is AGRIC_HANDLE_FAIL when no group succeeded, but data always carries
        // the annotated invoices.
        JSONObject result = ResultContant.createSuccessJSONObject();
        if (!isSuccess) {
            result = ResultContant.createJSONObject(
                    ErrorType.AGRIC_HANDLE_FAIL);
        }
        result.put("data", invoices);
        return result;
    }

    /**
     * Marks the invoices listed in fail with their own description and status "0", then marks the
     * rest of the group with the given description and status. The caller's serialNos set is
     * modified.
     */
    private void updateHandledInvoiceMsg(Set<String> serialNos, JSONArray invoices, String description, String status,
                                         JSONArray fail, List<JSONObject> invoiceList) {
        if (!CollectionUtils.isEmpty(fail)) {
            // 按发票代码号码匹配失败发票
            Set<String> failSerialNos = new HashSet<>(8);
            for (int i = 0; i < fail.size(); i++) {
                JSONObject failInvoice = fail.getJSONObject(i);
                for (JSONObject paramInvoice : invoiceList) {
                    // A fail entry is matched by invoice code and number, and only the first
                    // matching group invoice is marked.
                    if (CommonUtils.compareInvoiceCodeNo(paramInvoice, failInvoice)) {
                        failSerialNos.add(paramInvoice.getString("serialNo"));
                        updateBatchAgricInvoiceMsg(paramInvoice.getString("serialNo"), invoices,
                                failInvoice.getString("description"));
                        break;
                    }
                }
            }
            // The failed serials are removed so that the group status below does not overwrite
            // their messages.
            serialNos.removeAll(failSerialNos);
            updateBatchAgricInvoiceMsg(serialNos, invoices, description, status);
        } else {
            updateBatchAgricInvoiceMsg(serialNos, invoices,
                    description, status);
        }
    }

    /**
     * Marks only the first entry with this serial number as failed. Empty input does nothing.
     */
    private void updateBatchAgricInvoiceMsg(String serialNo, JSONArray invoices, String description) {
        if (StringUtils.isEmpty(serialNo) || CollectionUtils.isEmpty(invoices)) {
            return;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (StringUtils.equals(serialNo, invoice.getString("serialNo"))) {
                invoice.put("description", description);
                invoice.put("status", "0");
                break;
            }
        }
    }

    /**
     * Set form that always uses status "0".
     */
    private void updateBatchAgricInvoiceMsg(Set<String> serialNos, JSONArray invoices, String description) {
        updateBatchAgricInvoiceMsg(serialNos, invoices, description, "0");
    }

    /**
     * Writes description and status onto every entry whose serialNo is in the set. Empty input
     * does nothing.
     */
    private void updateBatchAgricInvoiceMsg(Set<String> serialNos, JSONArray invoices, String description,
                                            String status) {
        if (CollectionUtils.isEmpty(serialNos) || CollectionUtils.isEmpty(invoices)) {
            return;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (serialNos.contains(invoice.getString("serialNo"))) {
                invoice.put("description", description);
                invoice.put("status", status);
            }
        }
    }

}
