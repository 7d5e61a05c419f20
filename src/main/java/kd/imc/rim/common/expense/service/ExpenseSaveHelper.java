/*
 * Static helpers for expense bills, in two independent groups. The first turns a bill and its
 * cached invoice JSON into an ExpenseDTO: parseCachedInvoice keeps invoice keys in order,
 * buildInvoiceList and sumInvoiceAmount read each entry's fields, collectExistedAttachIds gathers
 * the bill's attachment ids and buildAttachList loads those attachments, all combined by
 * buildExpenseDTO. The second is a one-time migration of rim_expense_manage bills whose use_type
 * is 0, moving status C to A and then D to C under a distributed lock, after which a config flag
 * set to "1" makes later calls return at once.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;

import org.apache.commons.lang3.StringUtils;

public class ExpenseSaveHelper {

    // ==================== 字段常量 ====================
    public static final String FIELD_BILL_NO = "billno";
    public static final String FIELD_ORG = "org";
    public static final String FIELD_EXPENSE_TYPE = "expense_type";
    public static final String FIELD_REIMBURSER = "reimburser";
    public static final String FIELD_CREATOR = "creator";
    public static final String FIELD_INVOICE_NUM = "invoice_num";
    public static final String FIELD_INVOICE_TOTAL_AMOUNT = "invoice_total_amount";
    public static final String FIELD_MODIFY_TIME = "modifytime";
    public static final String ENTRY_ATTACH = "attach_entity";
    public static final String FIELD_ATTACH_ID = "attach_id";
    /**
     * Sent on every DTO built here as the updateAttachRelation value.
     */
    public static final String UPDATE_ATTACH_RELATION = "1";
    /**
     * Use type 0 marks bills the status migration still has to convert; it sets 1 on each bill it
     * saves.
     */
    public static final String USE_TYPE = "use_type";

    // ==================== 私有常量 ====================
    private static final Log logger = LogFactory.getLog(ExpenseSaveHelper.class);
    private static final String ENTITY_EXPENSE_MANAGE = "rim_expense_manage";
    private static final String FIELD_BILL_STATUS = "billstatus";
    private static final String LOCK_KEY = "rim_expense_his_billstatus_update";
    /**
     * Keys fetched per query round; a round returning fewer than this ends the migration loop for
     * a status.
     */
    private static final int QUERY_PAGE_SIZE = 50000;
    /**
     * Bills loaded and saved together, so a full round of 50000 keys is written in 100 batches.
     */
    private static final int BATCH_SIZE = 500;

    private ExpenseSaveHelper() {
    }

    // ==================== 缓存发票解析 ====================

    /**
     * 解析缓存发票 JSON 字符串为 JSONObject
     *
     * @param cachedInvoiceStr 缓存发票 JSON 字符串
     * @return 有序的 JSONObject，若入参为空则返回 null
     */
    public static JSONObject parseCachedInvoice(String cachedInvoiceStr) {
        if (StringUtils.isEmpty(cachedInvoiceStr)) {
            return null;
        }
        // Parsing into a LinkedHashMap keeps the keys in the order they appear in the string, so
        // buildInvoiceList emits invoices in cache order: {"s2":…,"s1":…} yields s2 then s1.
        return new JSONObject((Map) JSONObject.parseObject(cachedInvoiceStr, LinkedHashMap.class));
    }

    /**
     * 汇总缓存发票中的报销总金额
     *
     * @param invoiceObject 缓存发票 JSONObject
     * @return 金额总和，若输入为空则返回 ZERO
     */
    public static BigDecimal sumInvoiceAmount(JSONObject invoiceObject) {
        if (invoiceObject == null || invoiceObject.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        // Each value goes through JSON.toJSON so both maps and beans can be read as JSONObject;
        // entries without totalAmount are skipped, so amounts 100.50, none and 20 sum to 120.50.
        for (Object value : invoiceObject.values()) {
            JSONObject invoiceObj = (JSONObject) JSON.toJSON(value);
            BigDecimal amount = invoiceObj.getBigDecimal("totalAmount");
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }

    // ==================== 附件收集 ====================

    /**
     * 从费用单据提取现有附件 IDs
     *
     * @param bill 费用单据动态对象
     * @return 已关联附件 ID 集合
     */
    public static Set<Long> collectExistedAttachIds(DynamicObject bill) {
        // LinkedHashSet drops repeats while keeping entry order; with attach ids 5, 0, 5 and 7 the
        // result is {5, 7}, as non-positive ids are ignored.
        Set<Long> ids = new LinkedHashSet<>(8);
        if (bill == null) {
            return ids;
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_ATTACH);
        if (entries == null) {
            return ids;
        }
        for (DynamicObject entry : entries) {
            Long attachId = entry.getLong(FIELD_ATTACH_ID);
            if (attachId != null && attachId > 0L) {
                ids.add(attachId);
            }
        }
        return ids;
    }

    // ==================== 发票列表构建 ====================

    /**
     * 将缓存发票 JSONObject 转换为 ExpenseInvoiceDTO 列表
     *
     * @param invoiceObject 缓存发票 JSONObject
     * @return 发票 DTO 列表
     */
    public static List<ExpenseInvoiceDTO> buildInvoiceList(JSONObject invoiceObject) {
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<>(8);
        if (invoiceObject == null || invoiceObject.isEmpty()) {
            return invoiceList;
        }
        // One DTO per cache entry, keyed by its serial number; fields absent from an entry are
        // left null on the DTO.
        for (Map.Entry<String, Object> entry : invoiceObject.entrySet()) {
            JSONObject invoiceObj = (JSONObject) JSON.toJSON(entry.getValue());
            ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
            invoiceDTO.setSerialNo(entry.getKey());
            invoiceDTO.setExpenseAmount(invoiceObj.getBigDecimal("totalAmount"));
            invoiceDTO.setDeductionFlag(invoiceObj.getString("deductionFlag"));
            invoiceDTO.setDeductionPurpose(invoiceObj.getString("deductionPurpose"));
            invoiceDTO.setOrgId(invoiceObj.getLong("org"));
            invoiceDTO.setOriginalState(invoiceObj.getString("originalState"));
            invoiceList.add(invoiceDTO);
        }
        return invoiceList;
    }

    // ==================== 附件列表构建 ====================

    /**
     * 根据附件 IDs 查询附件业务数据并转换为 ExpenseAttachDTO 列表
     *
     * @param attachIds 附件 ID 集合
     * @return 附件 DTO 列表
     */
    public static List<ExpenseAttachDTO> buildAttachList(Set<Long> attachIds) {
        List<ExpenseAttachDTO> attachList = new ArrayList<>(8);
        if (attachIds == null || attachIds.isEmpty()) {
            return attachList;
        }
        // All ids are loaded in one call against the rim_attach entity; each returned row maps to
        // one DTO with its id as text.
        MainEntityType attachType = EntityMetadataCache.getDataEntityType("rim_attach");
        DynamicObject[] attachObjs = BusinessDataServiceHelper.load(attachIds.toArray(), attachType);
        if (attachObjs == null) {
            return attachList;
        }
        for (DynamicObject attach : attachObjs) {
            ExpenseAttachDTO attachDTO = new ExpenseAttachDTO();
            attachDTO.setAttachId(attach.getString("id"));
            attachDTO.setAttachName(attach.getString("attach_name"));
            attachDTO.setAttachNo(attach.getString("attach_no"));
            attachDTO.setAttachRemark(attach.getString("remark"));
            attachDTO.setAttachType(attach.getString("attach_type"));
            attachDTO.setAttachUrl(attach.getString("attach_url"));
            attachList.add(attachDTO);
        }
        return attachList;
    }

    // ==================== 费用单据 DTO 构建 ====================

    /**
     * 组装 ExpenseDTO（含发票和附件）
     *
     * @param bill          费用单据动态对象
     * @param invoiceObject 缓存发票 JSONObject
     * @param attachIds     附件 ID 集合
     * @param relationStatus 关联状态
     * @return ExpenseDTO 对象，必要字段缺失时返回 null
     */
    public static ExpenseDTO buildExpenseDTO(DynamicObject bill, JSONObject invoiceObject,
                                              Set<Long> attachIds, String relationStatus) {
        // The bill itself must not be null, as it is read here without a check; a missing expense
        // type, reimburser, creator or org makes the method return null rather than a partial DTO.
        DynamicObject expenseType = (DynamicObject) bill.get(FIELD_EXPENSE_TYPE);
        DynamicObject reimburser = (DynamicObject) bill.get(FIELD_REIMBURSER);
        DynamicObject creator = (DynamicObject) bill.get(FIELD_CREATOR);
        DynamicObject org = (DynamicObject) bill.get(FIELD_ORG);

        if (expenseType == null || reimburser == null || creator == null || org == null) {
            return null;
        }

        // The expense type's number serves as both entityId and expenseType.
        String billType = expenseType.getString("number");

        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(String.valueOf(bill.getPkValue()));
        dto.setExpenseNum(bill.getString(FIELD_BILL_NO));
        dto.setEntityId(billType);
        dto.setReimbursingId(String.valueOf(reimburser.getPkValue()));
        dto.setBillUser(String.valueOf(creator.getPkValue()));
        // The org key goes through BigDecimalUtil.transDecimal before longValue, so a key of 123
        // ends as 123L.
        dto.setOrgId(BigDecimalUtil.transDecimal(org.getPkValue()).longValue());
        dto.setExpenseType(billType);
        dto.setInvoiceList(buildInvoiceList(invoiceObject));
        dto.setAttachDTOList(buildAttachList(attachIds));
        dto.setStatus(relationStatus);
        dto.setUpdateAttachRelation(UPDATE_ATTACH_RELATION);
        return dto;
    }

    // ==================== 历史费用单据状态更新 ====================

    /**
     * 更新历史费用单据状态
     * C -> A, D -> C，使用分布式锁保护
     */
    public static void updateHisExpenseBillStatus() {
        // Cheap check before taking the lock: once the flag reads "1" no lock is created and
        // nothing is queried.
        if ("1".equals(ImcConfigEnum.HIS_EXPENSE_BILLSTATUS_UPDATED.getConfigValue())) {
            return;
        }
        try (DLock lock = DLock.create(LOCK_KEY, ResManager.loadKDString("更新历史报销单据状态",
                "ExpenseSaveHelper_0", "imc-rim-common"))) {
            // tryLock does not wait; if another instance holds the lock this call gives up and
            // leaves the work to that instance.
            if (!lock.tryLock()) {
                logger.info("updateHisExpenseBillStatus skipped: lock held by another instance");
                return;
            }
            // 获取锁后再次检查，避免重复更新
            if ("1".equals(ImcConfigEnum.HIS_EXPENSE_BILLSTATUS_UPDATED.getConfigValue())) {
                return;
            }
            try {
                logger.info("updateHisExpenseBillStatus start");
                // C becomes A first and only then D becomes C, so the bills that reach C here are
                // never seen by the C to A pass.
                updateBillStatusBatch("C", "A");
                updateBillStatusBatch("D", "C");
                // The flag is recorded only after both passes finish; if either throws, the error
                // is logged, no flag is set and a later call runs the migration again.
                ImcConfigUtil.putCache(ImcConfigEnum.HIS_EXPENSE_BILLSTATUS_UPDATED.getConfigType(),
                        ImcConfigEnum.HIS_EXPENSE_BILLSTATUS_UPDATED.getConfigKey(), "1");
                logger.info("updateHisExpenseBillStatus finished");
            } catch (Exception e) {
                logger.error("updateHisExpenseBillStatus failed: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * 批量将指定状态的历史费用单据状态转换
     */
    private static void updateBillStatusBatch(String fromStatus, String toStatus) {
        // Selects bills still marked use_type 0 in the given status; saving flips use_type to 1
        // and changes the status, so each saved bill drops out of the next query.
        QFilter[] filters = new QFilter[]{
                new QFilter(USE_TYPE, "=", 0),
                new QFilter(FIELD_BILL_STATUS, "=", fromStatus),
        };
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITY_EXPENSE_MANAGE);
        int totalProcessed = 0;
        List<Object> primaryKeys;
        // E.g. 120000 matching bills give rounds of 50000, 50000 and 20000, and the short last
        // round ends the loop; a round of exactly 50000 triggers one more query, which finds
        // nothing and breaks.
        do {
            // No offset is passed: because processed bills no longer match, each round simply
            // takes the first page of what remains.
            primaryKeys = QueryServiceHelper.queryPrimaryKeys(ENTITY_EXPENSE_MANAGE, filters, null, QUERY_PAGE_SIZE);
            if (primaryKeys == null || primaryKeys.isEmpty()) {
                break;
            }
            List<List<Object>> idBatches = ListUtils.splitList(primaryKeys, BATCH_SIZE);
            if (idBatches == null) {
                break;
            }
            for (List<Object> ids : idBatches) {
                // Each batch of up to 500 ids is loaded, updated and saved as a unit, and the
                // count grows by the rows actually loaded.
                DynamicObject[] objs = BusinessDataServiceHelper.load(ids.toArray(), entityType);
                if (objs == null || objs.length == 0) {
                    continue;
                }
                for (DynamicObject obj : objs) {
                    obj.set(FIELD_BILL_STATUS, toStatus);
                    obj.set(USE_TYPE, 1);
                }
                SaveServiceHelper.save(objs);
                totalProcessed += objs.length;
            }
            // 分页结束条件：当前页记录数 < QUERY_PAGE_SIZE 表示最后一页
            logger.info("updateHisExpenseBillStatus {} -> {} round processed: {}, accumulated: {}",
                    fromStatus, toStatus, primaryKeys.size(), totalProcessed);
        } while (primaryKeys.size() >= QUERY_PAGE_SIZE);
    }
}
