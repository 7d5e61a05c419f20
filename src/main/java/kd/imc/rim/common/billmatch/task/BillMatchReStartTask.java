/*
 * Re-runs invoice-to-inbound-bill matching on a worker thread, starting from one saved row of
 * rim_bill_match_log. run() sends each row down one of three paths: match type "3" rebuilds an API
 * request and calls createMatch; a retry builds filter-removal flags for the row's single serial
 * number; match type "2" collects the serial numbers already logged for the schedule. The retry
 * and type "2" paths both call starMatch. starMatch loads the supplier's unmatched invoices and
 * inbound bills once, then narrows the bills for each serial number by overseas PO, order-number
 * lists and buyer organisation before calling startApplyMatch. Every failure path writes a
 * rim_bill_match_log row through insertLog, which reads the user and org from the request context
 * that run() restores first.
 */
package kd.imc.rim.common.billmatch.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.billmatch.utils.InvoiceQueryResult;
import kd.imc.rim.common.billmatch.utils.OrgUtil;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Runnable built with the caller's request context, the log row to replay, a retry flag and the
 * JSON text saved with the row; run() does all the work and returns nothing.
 */
public class BillMatchReStartTask implements Runnable {
    private static Log LOGGER = LogFactory.getLog(BillMatchReStartTask.class);

    /**
     * Upper bound on a caller-supplied task number in createMatch; a 51-character taskNo raises
     * MsgException "0017" before any query runs.
     */
    private static final int MAX_LEN = 50;

    /**
     * Invoice match_status codes that starMatch reads as already applied; an automatic run skips a
     * serial number whose rim_invoice row holds one of these codes.
     */
    public static final List<String> matchStatus = Arrays.asList("2", "3", "6", "7");

    private RequestContext requestContext;
    private DynamicObject logDynamicObject;
    /**
     * When true, run() takes the single-serial retry path for every match type except "3", which
     * returns earlier.
     */
    private Boolean needRetry = false;
    /**
     * JSON text read only on the match-type "3" path, where it must hold both an includeSerialNos
     * array and an apiParam object for anything to happen.
     */
    private String jsonTag;

    /**
     * Leaves the log row null, so run() returns straight after restoring the context.
     */
    public BillMatchReStartTask() {
    }

    public BillMatchReStartTask(RequestContext requestContext, DynamicObject logDynamicObject, Boolean needRetry, String jsonTag) {
        this.requestContext = requestContext;
        this.logDynamicObject = logDynamicObject;
        this.needRetry = needRetry;
        this.jsonTag = jsonTag;
    }

    @Override
    public void run() {
        // Restores the captured context on this thread before any query, because insertLog later
        // calls RequestContext.get() for the user id and the fallback org.
        RequestContext.copy(requestContext);
        if (logDynamicObject == null) {
            return;
        }
        String scheduleNo = logDynamicObject.getString("schedule_no");
        String handstartNo = logDynamicObject.getString("handstart_no");

        long supplier = DynamicObjectUtil.getDynamicObjectLongValue(logDynamicObject.get("supplier"));
        // At least one of schedule number or hand-start number must be present, and the supplier
        // id must be non-zero; for example, a row with supplier 0 ends the task here.
        if ((StringUtils.isEmpty(scheduleNo) && StringUtils.isEmpty(handstartNo)) || supplier == 0) {
            return;
        }
        BillMatchBizService billMatchBizService = new BillMatchBizService();
        // logParam carries the schedule number plus any flags added below into starMatch;
        // starMatch reads only the keys it knows.
        JSONObject logParam = new JSONObject();
        logParam.put("scheduleNo", scheduleNo);

        String matchType = logDynamicObject.getString("match_type");
        // Match type "3" replays an API task: it copies taskno from the log row and system and
        // orderNos from apiParam, then passes the remaining serial numbers to createMatch as
        // serialNos.
        if ("3".equals(matchType)) {
            //处理折扣行
            if (!StringUtils.isEmpty(jsonTag)) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(jsonTag);
                    JSONArray includeSerialNos = jsonObject.getJSONArray("includeSerialNos");
                    JSONObject apiParam = jsonObject.getJSONObject("apiParam");
                    // If either part is missing, nothing is sent, yet the method still returns
                    // below. Parse errors and MsgException thrown by createMatch are both caught
                    // and only logged.
                    if (CollectionUtils.isNotEmpty(includeSerialNos) && MapUtils.isNotEmpty(apiParam)) {
                        JSONObject newApiParam = new JSONObject();
                        newApiParam.put("taskNo", logDynamicObject.getString("taskno"));
                        newApiParam.put("system", apiParam.getString("system"));
                        newApiParam.put("orderNos", apiParam.getJSONArray("orderNos"));
                        newApiParam.put("serialNos", includeSerialNos);
                        createMatch(newApiParam);
                    }
                } catch (Exception e) {
                    LOGGER.info("处理折扣行失败,json解析错误:{}", e);
                }
            }
            // Type "3" never reaches the retry or schedule branches, even when needRetry is true.
            return;
        }

        if (needRetry) {
            // The retry covers exactly this row's serial number, which starMatch receives as
            // inSerialNoList.
            List<String> inSerialNoList = new ArrayList<>(1);
            inSerialNoList.add(logDynamicObject.getString("serial_no"));

            // The two flags map to removal keys as follows: (true, true) sets only
            // removeUnitConvert; (true, false) sets only removeOrderFilter; (false, true) sets
            // both; (false, false) sets neither. starMatch and isUnitConvert read these keys.
            Boolean useOrderFilter = BillMatchBizService.dealOrderFilter(logDynamicObject);
            Boolean useUnitConvert = BillMatchBizService.dealUnitConvert(logDynamicObject);
            if (useOrderFilter && useUnitConvert) {
                logParam.put("removeUnitConvert", "1");
            } else if (useOrderFilter && !useUnitConvert) {
                logParam.put("removeOrderFilter", "1");
            } else if (!useOrderFilter && useUnitConvert) {
                logParam.put("removeOrderFilter", "1");
                logParam.put("removeUnitConvert", "1");
            }
            logParam.put("inSerialNoList", inSerialNoList);
            // Match type "4" marks a hand-started match. starMatch then clears the schedule
            // number, skips the lock, and writes type "4" failure rows that carry handstartNo.
            boolean handStartMatch = StringUtils.equals(matchType, "4");
            if (handStartMatch) {
                logParam.put("handstartNo", logDynamicObject.getString("handstart_no"));
            }
            starMatch(billMatchBizService, supplier, logParam, handStartMatch);
            return;
        }

        // Schedule path: every distinct serial number already logged as type "2" for this schedule
        // and supplier goes to starMatch as serialNoList. Any other match type without needRetry
        // ends the task with no action.
        if ("2".equals(matchType)) {
            QFilter qFilter = new QFilter("schedule_no", "=", scheduleNo);
            qFilter.and(new QFilter("supplier", "=", supplier));
            qFilter.and(new QFilter("match_type", "=", "2"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_bill_match_log", "serial_no",
                    qFilter.toArray());
            List<String> serialNoList = dynamicObjects.stream().map(t -> t.getString("serial_no")).distinct().collect(Collectors.toList());
            logParam.put("serialNoList", serialNoList);
            starMatch(billMatchBizService, supplier, logParam, false);
        }
    }

    /**
     * Runs one matching pass for a supplier. It loads candidates once, then handles each serial
     * number in turn, oldest invoice date first. Each serial number gets its own parameter object
     * and its own filtered bill list.
     */
    public void starMatch(BillMatchBizService billMatchBizService, Long supplierId, JSONObject logParam, boolean handStartMatch) {
        if (logParam == null) {
            // A null logParam becomes an empty object, so the containsKey and getString calls
            // below cannot fail; both serial lists then stay empty.
            logParam = new JSONObject();
        }
        DynamicObject billMatchRule = BillMatchRuleUtil.getBillMatchRule(supplierId);
        List<String> excludeSerialNoList = new ArrayList<>();
        List<String> inSerialNoList = new ArrayList<>();
        // serialNoList is passed on as excludeSerialNoList and inSerialNoList as the inclusion
        // list; a missing key leaves that list empty rather than null.
        if (logParam.containsKey("serialNoList")) {
            excludeSerialNoList = logParam.getJSONArray("serialNoList").toJavaList(String.class);
        }
        if (logParam.containsKey("inSerialNoList")) {
            inSerialNoList = logParam.getJSONArray("inSerialNoList").toJavaList(String.class);
        }
        InvoiceQueryResult unmatchedInvoice = BillMatchRuleUtil.getUnmatchedInvoice(billMatchRule, supplierId, excludeSerialNoList,
                inSerialNoList, false, handStartMatch, logParam);
        if (unmatchedInvoice == null || CollectionUtils.isEmpty(unmatchedInvoice.getInvoiceDTOList())) {
            LOGGER.info("不存在未匹配的发票数据，供应商id：{}", supplierId);
            // When no invoice qualifies, only a hand-started run with explicit serial numbers
            // records anything: one failure row and one status rollback per requested serial
            // number. An automatic run only writes a line to the log.
            if (handStartMatch && CollectionUtils.isNotEmpty(inSerialNoList)) {
                logParam.put("supplier", supplierId);
                String description = ResManager.loadKDString("未查询到可匹配的发票数据，匹配失败", "BillMatchReStartTask_18", "imc-rim-common");
                for (String serialNo : inSerialNoList) {
                    insertFailLogAndRollbackStatus(billMatchBizService, serialNo, logParam, description);
                }
            }
            return;
        }
        // With removeOrderFilter set to "1", order-number narrowing is switched off even if the
        // query result returned order numbers for some serial numbers.
        boolean removeOrderFilter = StringUtils.equals("1", logParam.getString("removeOrderFilter") );
        //匹配规则是否包含过滤订单
        Map<String, List<String>> serialOrderNoMap = unmatchedInvoice.getSerialOrderNoMap();
        List<String> orderAllList = null;
        boolean userOrderFilter = false;
        if (!MapUtils.isEmpty(serialOrderNoMap) && !removeOrderFilter) {
            // Union of all order numbers across serial numbers, without duplicates. It is used
            // once below to cut the bill list down before the loop narrows it per serial number.
            orderAllList = serialOrderNoMap.values().stream().flatMap(t -> t.stream()).distinct().collect(Collectors.toList());
            LOGGER.info("当前供应商：{}，需要过滤正则订单，正则订单数量：{}", supplierId, orderAllList.size());
            userOrderFilter = true;
        }
        List<InvoiceDTO> invoiceDTOList = unmatchedInvoice.getInvoiceDTOList();
        // One serial number can span several InvoiceDTO rows, so rows are grouped by serial
        // number; rows with a blank serial number are dropped and never matched.
        Map<String, List<InvoiceDTO>> serialMap = invoiceDTOList.stream()
                .filter(t -> StringUtils.isNotBlank(t.getSerialNo()))
                .collect(Collectors.groupingBy(InvoiceDTO::getSerialNo));
        // All unmatched bills for the supplier are loaded once, with no order-number restriction.
        // If there are none, saveMatchLog writes a single failure row and the pass ends.
        List<BillDTO> allUnmatchedInStockBill = BillMatchRuleUtil.getUnmatchedInStockBill(billMatchRule, supplierId, null, false);
        if (CollectionUtils.isEmpty(allUnmatchedInStockBill)) {
            saveMatchLog(supplierId, logParam, handStartMatch, inSerialNoList, serialMap);
            return;
        }
        List<BillDTO> orderUnmatchedInStockBill = null;
        if (CollectionUtils.isNotEmpty(orderAllList)) {
            // A HashSet makes each per-bill order-number lookup constant-time; the resulting
            // subset holds only bills whose order number is in the union.
            Set<String> finalOrderAllList = new HashSet<>(orderAllList);
            orderUnmatchedInStockBill = allUnmatchedInStockBill.stream()
                    .filter(f -> finalOrderAllList.contains(f.getOrderno()))
                    .collect(Collectors.toList());
        }
        JSONObject ruleParam = new JSONObject();
        Map<String, Pair<String, BigDecimal>> tolerance = BillMatchRuleUtil.getTolerance(billMatchRule);
        String priorityRule = billMatchRule.getString("priority_rule");
        // matchMode becomes "1" only when priority_rule is "2"; any other value, null included,
        // keeps "0".
        String matchMode = "0";
        if ("2".equals(priorityRule)) {
            matchMode = "1";
        }
        ruleParam.put("matchMode", matchMode);
        ruleParam.put("tolerance", tolerance);
        //发票按开票日期升序排序
        Map<String, List<InvoiceDTO>> sortedSerialMap = getSortedSerialMap(serialMap);
        String scheduleNoDB = logParam.getString("scheduleNo");
        // An existing schedule number is reused so every row of one run shares it; otherwise a new
        // batch number is generated. A hand-started match always ends up with an empty schedule
        // number.
        String scheduleNo = StringUtils.isNotBlank(scheduleNoDB) ? scheduleNoDB : UUID.getBatchNoByTaxNo(
                "schedule");
        if (handStartMatch) {
            scheduleNo = "";//手工匹配时，批次号置空
        }
        String newSchedule = logParam.getString("newSchedule");
        String handstartNo = logParam.getString("handstartNo");

        // 批量查询海外发票的PO（按流水号分组），用于后续按PO单号过滤
        Map<String, Set<String>> overSeaInvoicePOMap = batchGetOverSeaInvoicePO(sortedSerialMap.keySet());

        for (Map.Entry<String, List<InvoiceDTO>> entry : sortedSerialMap.entrySet()) {
            String serialNo = entry.getKey();
            List<InvoiceDTO> invoiceList = entry.getValue();
            if (CollectionUtils.isEmpty(invoiceList)) {
                continue;
            }
            // 每张发票使用各自的参数，上一张发票的过滤标记和申请结果不带入下一张
            JSONObject param = (JSONObject) ruleParam.clone();
            param.put("matchType", "2");
            if (handStartMatch) {
                param.put("matchType", "4");
                param.put("handstartNo", handstartNo);
            }
            param.put("supplier", supplierId);

            //批次号
            param.put("scheduleNo", scheduleNo);
            // newSchedule passes through only when it equals "1", ignoring case; any other value
            // leaves the key absent.
            if (StringUtils.equalsIgnoreCase("1", newSchedule)) {
                param.put("newSchedule", "1");
            }
            List<BillDTO> orderBillDTOList = null;
            // 优先按海外发票PO过滤
            Set<String> overSeaInvoicePO = overSeaInvoicePOMap.get(serialNo);
            // A serial number with overseas POs first narrows bills to those POs. If none of the
            // POs matches a bill, the list is empty rather than null, so the order-number filter
            // below still gets its turn.
            if (overSeaInvoicePO != null && !overSeaInvoicePO.isEmpty()) {
                orderBillDTOList = allUnmatchedInStockBill.stream()
                        .filter(f -> overSeaInvoicePO.contains(f.getOrderno()))
                        .collect(Collectors.toList());
            }
            // 其次按订单号正则过滤（海外发票PO已过滤出入库单时不再按正则过滤）
            if (userOrderFilter && CollectionUtils.isEmpty(orderBillDTOList) && !MapUtils.isEmpty(serialOrderNoMap)) {
                List<String> orderList = serialOrderNoMap.get(serialNo);
                if (CollectionUtils.isNotEmpty(orderList) && CollectionUtils.isNotEmpty(orderUnmatchedInStockBill)) {
                    orderBillDTOList = orderUnmatchedInStockBill.stream()
                            .filter(t -> orderList.contains(t.getOrderno()))
                            .collect(Collectors.toList());
                    LOGGER.info("开启按订单号过滤入库单，按照发票:{}对应的订单号:{}过滤入库单，过滤后的入库单明细数量：{}",
                            serialNo, orderList, orderBillDTOList.size());
                }
            }
            List<BillDTO> unmatchedInStockBill = allUnmatchedInStockBill;
            // Falls back to every unmatched bill when neither filter found any, and only then
            // leaves userOrderFilter unset. Example: POs {P1}, no bill for P1 and no order list,
            // so all bills are used.
            if (orderBillDTOList != null && !orderBillDTOList.isEmpty()) {
                unmatchedInStockBill = orderBillDTOList;
                param.put("userOrderFilter", "1");
            }
            // An empty result means filterBillByOrg has already written the failure row, so the
            // serial number is simply skipped.
            List<BillDTO> filteredBillList = filterBillByOrg(supplierId, logParam, handStartMatch, invoiceList, unmatchedInStockBill);
            if (CollectionUtils.isEmpty(filteredBillList)) {
                continue;
            }
            isUnitConvert(logParam, billMatchRule, param);

            // Automatic runs take a distributed lock per serial number. If tryLock fails, the
            // serial number is skipped without a log line, leaving it to whoever holds the lock.
            if (!handStartMatch) {
                //加锁后校验匹配状态并申请匹配
                String lockName = "rim.applymatch-" + serialNo;
                try (DLock lock = DLock.create(lockName, "billmatch-applymatch.lock")) {
                    if (lock.tryLock()) {
                        try {
                            QFilter filter = new QFilter("serial_no", "=", serialNo);
                            // match_status is read again while holding the lock, so two concurrent
                            // tasks cannot both apply the same invoice. A missing rim_invoice row
                            // is skipped the same way.
                            DynamicObject mainObj = QueryServiceHelper.queryOne("rim_invoice", "id,match_status", filter.toArray());
                            if (mainObj == null || matchStatus.contains(mainObj.getString("match_status"))) {
                                LOGGER.info("该发票已申请匹配，无需再次匹配，serialNo：{}", serialNo);
                                // The continue still runs the finally unlock and closes the lock
                                // before the next serial number.
                                continue;
                            }
                            JSONObject result = billMatchBizService.startApplyMatch(filteredBillList, invoiceList, param);
                            LOGGER.info("申请匹配结果， {}", result);
                        } catch (Exception e) {
                            // Exceptions are logged and swallowed, so one failing serial number
                            // does not stop the rest of the loop.
                            LOGGER.info("匹配失败，异常", e);
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            } else {
                // Hand-started runs apply without a lock or status re-check. An unsuccessful
                // result is recorded as a type "4" failure row built from the first invoice row of
                // this serial number.
                try {
                    JSONObject result = billMatchBizService.startApplyMatch(filteredBillList, invoiceList, param);
                    LOGGER.info("申请匹配结果， {}", result);
                    if (!ResultContant.isSuccess(result)) {
                        //插入失败日志
                        InvoiceDTO invoiceDTO = invoiceList.get(0);
                        JSONObject failLogParam = new JSONObject();
                        failLogParam.put("serialNo", invoiceDTO.getSerialNo());
                        failLogParam.put("orgId", invoiceDTO.getOrg());
                        failLogParam.put("taxNo", invoiceDTO.getBuyerTaxNo());
                        failLogParam.put("supplierName", invoiceDTO.getSalerName());
                        failLogParam.put("supplier", param.getLong("supplier"));
                        failLogParam.put("invoiceType", invoiceDTO.getInvoiceType());
                        failLogParam.put("invoiceCode", invoiceDTO.getInvoiceCode());
                        failLogParam.put("invoiceNo", invoiceDTO.getInvoiceNo());
                        // handstartNo is read from logParam, because the per-serial param receives
                        // it only in this branch.
                        failLogParam.put("handstartNo", logParam.getOrDefault("handstartNo", ""));
                        failLogParam.put("matchType", "4");
                        String description = result.getString("description");
                        insertLog(null, failLogParam, description);
                    }
                } catch (Exception e) {
                    LOGGER.info("匹配失败，异常", e);
                }
            }
        }
    }

    /**
     * 批量查询海外发票（rim_inv_oversea）的PO，按流水号分组
     *
     * @param serialNos 待查询流水号集合
     * @return Map<流水号, 该流水号下所有PO单号集合>
     */
    private Map<String, Set<String>> batchGetOverSeaInvoicePO(Set<String> serialNos) {
        // The map is sized for one entry per serial number. An empty input returns the empty map
        // without querying.
        Map<String, Set<String>> result = new HashMap<>(serialNos.size());
        if (CollectionUtils.isEmpty(serialNos)) {
            return result;
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection overseaInvoices = QueryServiceHelper.query(
                "rim_inv_oversea",
                "serial_no,purchase_order_number,items.po_number",
                serialFilter.toArray()
        );
        if (overseaInvoices == null || overseaInvoices.isEmpty()) {
            return result;
        }
        // Rows that share a serial number, whether header POs or item POs, merge into one set,
        // which removes duplicates. A serial number with no PO at all still gets an empty set, and
        // the caller treats that as absent.
        for (DynamicObject invoice : overseaInvoices) {
            String serialNo = invoice.getString("serial_no");
            Set<String> poSet = result.computeIfAbsent(serialNo, k -> new HashSet<>());
            // 主表PO
            String purchaseOrderNumber = invoice.getString("purchase_order_number");
            if (StringUtils.isNotEmpty(purchaseOrderNumber)) {
                poSet.add(purchaseOrderNumber);
            }
            // 明细PO分录
            String itemPoNumber = invoice.getString("items.po_number");
            if (StringUtils.isNotEmpty(itemPoNumber)) {
                poSet.add(itemPoNumber);
            }
        }
        LOGGER.info("批量获取海外发票PO，流水号数量：{}，有PO数据的数量：{}",
                serialNos.size(), result.size());
        return result;
    }


    /**
     * 是否进行单位转换
     *
     * @param logParam
     * @param billMatchRule
     * @param param
     */
    private static void isUnitConvert(JSONObject logParam, DynamicObject billMatchRule, JSONObject param) {
        // Sets the flag when the rule asks for unit conversion. A removeUnitConvert of "1" is
        // checked afterwards, so it overrides to "0"; with neither condition the key stays absent.
        if (BillMatchRuleUtil.needUnitConvert(billMatchRule)) {
            //判断匹配规则是否开启单位转换
            param.put("needUnitConvert", "1");
        }
        if (StringUtils.equals("1", logParam.getString("removeUnitConvert"))) {
            param.put("needUnitConvert", "0");
        }
    }

    /**
     * 按税号或按名称过滤组织
     *
     * @param supplierId
     * @param logParam
     * @param handStartMatch
     * @param invoiceList
     * @param unmatchedInStockBillParam
     * @return
     */
    private List<BillDTO> filterBillByOrg(Long supplierId, JSONObject logParam, boolean handStartMatch, List<InvoiceDTO> invoiceList,
                                          List<BillDTO> unmatchedInStockBillParam) {
        // Buyer data comes from the first invoice row only; the caller guarantees the list is not
        // empty. Organisations are looked up by tax number, and by buyer name only when that finds
        // none and containCurrencyId accepts the invoice type.
        InvoiceDTO invoiceDTO = invoiceList.get(0);
        String buyerTaxNo = invoiceDTO.getBuyerTaxNo();
        String buyerName = invoiceDTO.getBuyerName();
        String serialNo = invoiceDTO.getSerialNo();
        List<Long> orgIds = OrgUtil.getOrgIdsByTaxNo(buyerTaxNo);
        //过滤组织(按税号未找到组织时，按名称查询)
        if (CollectionUtils.isEmpty(orgIds) && InputInvoiceTypeEnum.containCurrencyId(invoiceDTO.getInvoiceType())) {
            orgIds = OrgUtil.getOrgIdsByName(buyerName);
        }
        // The effectively-final copy is needed because orgIds may be reassigned above and the
        // lambda must capture a fixed value.
        List<Long> finalOrgIds = orgIds;
        unmatchedInStockBillParam = unmatchedInStockBillParam.stream()
                .filter(t -> finalOrgIds.contains(t.getOrgId())).collect(Collectors.toList());
        LOGGER.info("按照发票:{}的购方组织(购方税号：{}，购方名称：{}，购方组织id：{})过滤入库单，过滤后的入库单明细数量：{}",
                serialNo, buyerTaxNo, buyerName, orgIds, unmatchedInStockBillParam.size());

        // When no bill belongs to the buyer's organisations, a failure row records the tax number,
        // the org ids and the number of invoice rows. The empty list returned tells starMatch to
        // skip this serial number.
        if (CollectionUtils.isEmpty(unmatchedInStockBillParam)) {
            String description = String.format(
                    ResManager.loadKDString("按照发票的购方组织(购方税号：%1$s，购方组织id：%2$s)过滤入库单后，可匹配的入库单明细数量为0", "BillMatchReStartTask_17", "imc-rim-common"), buyerTaxNo, orgIds);
            JSONObject failLogParam = new JSONObject();
            failLogParam.put("serialNo", serialNo);
            failLogParam.put("orgId", invoiceDTO.getOrg());
            failLogParam.put("taxNo", invoiceDTO.getBuyerTaxNo());
            failLogParam.put("supplierName", invoiceDTO.getSalerName());
            failLogParam.put("supplier", supplierId);
            failLogParam.put("invoiceType", invoiceDTO.getInvoiceType());
            failLogParam.put("invoiceCode", invoiceDTO.getInvoiceCode());
            failLogParam.put("invoiceNo", invoiceDTO.getInvoiceNo());
            failLogParam.put("totalNum", invoiceList.size());
            failLogParam.put("handstartNo", logParam.getOrDefault("handstartNo", "") );
            if (handStartMatch) {
                failLogParam.put("matchType", "4");
            } else {
                failLogParam.put("matchType", "2");
            }
            insertLog(null, failLogParam, description);
            return Collections.emptyList();
        }
        return unmatchedInStockBillParam;
    }

    /**
     * 将发票根据开票日期升序排序
     *
     * @param serialMap
     * @return
     */
    private static LinkedHashMap<String, List<InvoiceDTO>> getSortedSerialMap(Map<String, List<InvoiceDTO>> serialMap) {
        // Orders serial numbers by the invoice date of their first row and keeps that order in a
        // LinkedHashMap. Keys come from a map and are unique, so the merge function never runs.
        return serialMap.entrySet()
                .stream()
                .sorted(Comparator.comparing(entry -> entry.getValue().get(0).getInvoiceDate()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    }

    /**
     * 添加保存失败日志
     *
     * @param supplierId
     * @param logParam
     * @param handStartMatch
     * @param inSerialNoList
     * @param serialMap
     */
    private void saveMatchLog(Long supplierId, JSONObject logParam, boolean handStartMatch, List<String> inSerialNoList, Map<String, List<InvoiceDTO>> serialMap) {
        // Invoice details are filled only when exactly one serial number was requested, as in a
        // retry. Otherwise the row carries just the supplier and hand-start number, and the
        // message shows the supplier id instead of a name.
        LOGGER.info("不存在未匹配的入库单数据，供应商id：{}", supplierId);
        JSONObject param = new JSONObject();
        param.put("supplier", supplierId);
        param.put("handstartNo", logParam.getOrDefault("handstartNo", ""));
        String supplierName = "";
        if (inSerialNoList.size() == 1){
            String logSerialNo = inSerialNoList.get(0);
            param.put("serialNo", logSerialNo);
            List<InvoiceDTO> invoiceDTOS = serialMap.get(logSerialNo);
            if (CollectionUtils.isNotEmpty(invoiceDTOS)) {
                InvoiceDTO invoiceDTO = invoiceDTOS.get(0);
                param.put("orgId", invoiceDTO.getOrg());
                param.put("taxNo", invoiceDTO.getBuyerTaxNo());
                supplierName = invoiceDTO.getSalerName();
                param.put("supplierName", supplierName);
                param.put("invoiceType", invoiceDTO.getInvoiceType());
                param.put("invoiceCode", invoiceDTO.getInvoiceCode());
                param.put("invoiceNo", invoiceDTO.getInvoiceNo());
                param.put("totalNum", invoiceDTOS.size());
            }
        }
        if (handStartMatch) {
            param.put("matchType", "4");
        } else {
            param.put("matchType", "2");
        }
        String description = String.format(ResManager.loadKDString("当前供应商：%1$s未匹配的入库单数量为0，自动任务结束",
                "BillMatchReStartTask_16", "imc-rim-common"),
                StringUtils.isEmpty(supplierName) ? supplierId : supplierName);
        insertLog(null, param, description);
    }

    /**
     * API entry point. It gathers serial numbers from the expense relation rows for billNo first,
     * then from serialNos, without removing duplicates, and tries each in order until one apply
     * succeeds. Only the first failure's code and message are returned: if A fails with "0014" and
     * B then succeeds, errCode stays "0014".
     */
    public JSONObject createMatch(JSONObject param) {
        LOGGER.info("创建匹配任务，请求参数：{}", param);
        String taskNo = param.getString("taskNo");
        if (StringUtils.isNotBlank(taskNo)) {
            if (taskNo.length() > MAX_LEN) {
                throw new MsgException("0017", ResManager.loadKDString("任务ID超出限定长度50", "BillMatchReStartTask_8", "imc-rim-common"));
            }
        } else {
            // A blank taskNo gets a generated batch number, so the result always carries a task
            // number.
            taskNo = UUID.getBatchNoByTaxNo("api");
        }
        String billNo = param.getString("billNo");
        JSONArray serialNoArray = param.getJSONArray("serialNos");
        // A missing system becomes an empty string; every bill is later compared with it, ignoring
        // case.
        String system = StringUtils.trimToEmpty(param.getString("system"));
        JSONArray orderNos = param.getJSONArray("orderNos");

        DynamicObjectCollection collection = null;
        if (!StringUtils.isBlank(billNo)) {
            QFilter qFilter = new QFilter("expense_id", "=", billNo);
            collection = QueryServiceHelper.query("rim_expense_relation", "id,serial_no", qFilter.toArray());
        }
        List<String> includeSerialNos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(collection)) {
            collection.forEach(t -> includeSerialNos.add(t.getString("serial_no")));
        }
        if (CollectionUtils.isNotEmpty(serialNoArray)) {
            for (int i = 0; i < serialNoArray.size(); i++) {
                includeSerialNos.add(serialNoArray.getString(i));
            }
        }

        if (CollectionUtils.isEmpty(includeSerialNos)) {
            throw new MsgException("0014", ResManager.loadKDString("未找到待匹配的发票，请确认请求参数是否正确", "BillMatchReStartTask_13", "imc-rim-common"));
        }

        List<String> orderNoList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(orderNos)) {
            for (int i = 0; i < orderNos.size(); i++) {
                orderNoList.add(orderNos.getString(i));
            }
        }
        String errCode = "";
        String errMsg = "";
        String serialNoInfo =  ResManager.loadKDString("发票流水号：%1$s申请匹配失败：", "BillMatchReStartTask_15", "imc-rim-common");
        for (int i = 0; i < includeSerialNos.size(); i++) {
            String serialNo = includeSerialNos.get(i);
            List<String> querySerialList = Collections.singletonList(serialNo);
            QFilter serialFilter = new QFilter("serial_no", "in", querySerialList);
            // Each serial number is checked on its own, so an unknown serial number is logged and
            // the loop moves on to the next one.
            DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice",
                    "id,saler_name,invoice_type, org, buyer_tax_no, invoice_no, invoice_code",
                    serialFilter.toArray());
            JSONObject logParam = new JSONObject();
            logParam.put("taskNo", taskNo);
            logParam.put("serialNo", serialNo);
            if (mainInvoice == null) {
                String description = ResManager.loadKDString("未找到对应的发票，请确认发票流水号是否正确",
                        "BillMatchReStartTask_12", "imc-rim-common");
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0014";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }
            logParam.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(mainInvoice.get("org")));
            String buyerTaxNo = mainInvoice.getString("buyer_tax_no");
            logParam.put("taxNo", buyerTaxNo);
            logParam.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(mainInvoice.get("invoice_type")));
            logParam.put("invoiceNo", mainInvoice.getString("invoice_no"));
            logParam.put("invoiceCode", mainInvoice.getString("invoice_code"));
            String salerName = mainInvoice.getString("saler_name");
            // The supplier is found from the seller name on the invoice; when none is found, a
            // failure row is written and the serial number is skipped.
            DynamicObject supplier = OrgUtil.getSupplier(salerName);
            if (supplier == null) {
                String description = ResManager.loadKDString("由销方名称%1$s未找到对应的供应商，无法创建匹配任务",
                        "BillMatchReStartTask_14", "imc-rim-common");
                insertLog(param, logParam, String.format(description, salerName));
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0014";
                    errMsg = String.format(serialNoInfo, serialNo) +  String.format(description, salerName);
                }
                continue;
            }
            long supplierId = supplier.getLong("id");
            DynamicObject matchRule = BillMatchRuleUtil.getBillMatchRule(supplierId);
            JSONObject unitParam = new JSONObject();
            // The query covers only this one serial number with the third flag set true. An empty
            // result is reported as the invoice not being in an unmatched or failed state.
            InvoiceQueryResult invoiceQueryResult = BillMatchRuleUtil.getUnmatchedInvoice(
                    matchRule, supplierId, null, querySerialList, true, false, unitParam);

            boolean unitConvert = BillMatchRuleUtil.needUnitConvert(matchRule);
            if (unitConvert) {
                logParam.put("needUnitConvert", "1");
            }
            logParam.put("supplierName", salerName);
            logParam.put("supplier", supplierId);
            if (invoiceQueryResult == null || CollectionUtils.isEmpty(invoiceQueryResult.getInvoiceDTOList())) {
                String description = ResManager.loadKDString("该发票的匹配状态不是未匹配或匹配失败，无法创建匹配任务",
                        "BillMatchReStartTask_11", "imc-rim-common");
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0014";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }
            List<InvoiceDTO> invoiceDTOList = invoiceQueryResult.getInvoiceDTOList();
            InvoiceDTO invoiceDTO = invoiceDTOList.get(0);
            logParam.put("totalNum", invoiceDTOList.size());
            // Bills are restricted to the caller's order numbers here, unlike starMatch, which
            // loads all of them.
            List<BillDTO> unmatchedInStockBill = BillMatchRuleUtil.getUnmatchedInStockBill(matchRule, supplierId, orderNoList, true);
            if (CollectionUtils.isEmpty(unmatchedInStockBill)) {
                String description = ResManager.loadKDString("不存在对应的未匹配入库单明细",
                        "BillMatchReStartTask_7", "imc-rim-common");
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0016";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }
            //按来源系统过滤
            unmatchedInStockBill = unmatchedInStockBill.stream().filter(t -> StringUtils.equalsIgnoreCase(t.getSystem(), system)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(unmatchedInStockBill)) {
                String description = ResManager.loadKDString("按来源系统%1$s过滤后不存在未匹配的入库单明细",
                        "BillMatchReStartTask_9", "imc-rim-common");
                insertLog(param, logParam, String.format(description, system));
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0016";
                    errMsg = String.format(serialNoInfo, serialNo) + String.format(description, system);
                }
                continue;
            }

            //按税号过滤组织
            List<Long> orgIds = OrgUtil.getOrgIdsByTaxNo(buyerTaxNo);
            unmatchedInStockBill = unmatchedInStockBill.stream().filter(t -> orgIds.contains(t.getOrgId())).collect(Collectors.toList());
            LOGGER.info("按照发票:{}的购方组织(购方税号：{}，购方组织id：{})过滤入库单，过滤后的入库单明细数量：{}",
                    invoiceDTO.getInvoiceNo(), buyerTaxNo, orgIds, unmatchedInStockBill.size());
            if (CollectionUtils.isEmpty(unmatchedInStockBill)) {
                String description = ResManager.loadKDString("按发票的购方组织过滤后不存在未匹配的入库单明细",
                        "BillMatchReStartTask_10", "imc-rim-common");
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0016";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
                continue;
            }

            //开始匹配
            BillMatchBizService billMatchBizService = new BillMatchBizService();
            JSONObject startParam = new JSONObject();
            startParam.put("supplier", supplierId);
            Map<String, Pair<String, BigDecimal>> tolerance = BillMatchRuleUtil.getTolerance(matchRule);
            String priorityRule = matchRule.getString("priority_rule");
            String matchMode = "0";
            if ("2".equals(priorityRule)) {
                matchMode = "1";
            }
            startParam.put("matchMode", matchMode);
            startParam.put("tolerance", tolerance);
            startParam.put("matchType", "3");
            startParam.put("apiParam", param);
            // The serial numbers after the current one travel in startParam under
            // includeSerialNos, next to apiParam; these are the keys run's type "3" path reads
            // from jsonTag. Example: [A, B, C] applied at A passes [B, C].
            List<String> otherSerialList = includeSerialNos.subList(i + 1, includeSerialNos.size());
            if (CollectionUtils.isNotEmpty(otherSerialList)) {
                startParam.put("includeSerialNos", BillMatchBizService.convertListToJSONArray(otherSerialList));
            }
            startParam.put("taskNo", taskNo);
            if (unitConvert) {
                startParam.put("needUnitConvert", "1");
            }
            JSONObject result = billMatchBizService.startApplyMatch(unmatchedInStockBill, invoiceDTOList, startParam);
            if (!ResultContant.isSuccess(result)) {
                String description = result.getString("description");
                insertLog(param, logParam, description);
                if (StringUtils.isEmpty(errCode)) {
                    errCode = "0015";
                    errMsg = String.format(serialNoInfo, serialNo) + description;
                }
            } else {
                // Stops at the first successful apply; later serial numbers are handled only
                // through includeSerialNos.
                break;
            }
        }

        JSONObject result = new JSONObject();
        result.put("errCode", errCode);
        result.put("errMsg", errMsg);
        result.put("taskNo", taskNo);
        return result;
    }

    /**
     * 插入失败日志并回退发票状态
     *
     * @param billMatchBizService
     * @param serialNo
     * @param logParam
     * @param description
     */
    private void insertFailLogAndRollbackStatus(BillMatchBizService billMatchBizService, String serialNo, JSONObject logParam, String description) {
        // The failure row and the invoice status change run in one required transaction. Any
        // exception marks it for rollback and is logged rather than rethrown, so the caller's loop
        // goes on.
        try (TXHandle handle = TX.required()) {
            try {
                JSONObject failLogParam = new JSONObject();
                failLogParam.put("serialNo", serialNo);
                failLogParam.put("supplier", logParam.getLong("supplier"));
                failLogParam.put("handstartNo", logParam.getOrDefault("handstartNo", ""));
                failLogParam.put("matchType", "4");
                insertLog(null, failLogParam, description);
                billMatchBizService.dealInvoiceStatusBySerialNo(serialNo, "5", "2");
            } catch (Exception e) {
                LOGGER.error("回退发票状态失败, serialNo:{}", serialNo, e);
                handle.markRollback();
            }
        }
    }


    /**
     * 插入业务失败日志
     *
     * @param apiParam
     * @param param
     * @param description
     */
    private void insertLog(JSONObject apiParam, JSONObject param, String description) {
        // Builds one rim_bill_match_log row, filling every missing key with a default:
        // handle_status "2", operate_type "1", match_type "3", counts 0.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_log");
        dynamicObject.set("taskno", param.getOrDefault("taskNo", ""));
        long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
        // A missing or non-positive orgId falls back to the org in the current request context.
        if (orgId <= 0) {
            orgId =  RequestContext.get().getOrgId();
        }
        dynamicObject.set("org", orgId);
        dynamicObject.set("tax_no", param.getString("taxNo"));
        dynamicObject.set("supplier", param.getOrDefault("supplier", 0));
        dynamicObject.set("supplier_name", param.getOrDefault("supplierName", ""));
        dynamicObject.set("invoice_type", BigDecimalUtil.transDecimal(param.get("invoiceType")).longValue());
        dynamicObject.set("serial_no", param.getOrDefault("serialNo", ""));
        dynamicObject.set("invoice_no", param.getOrDefault("invoiceNo", ""));
        dynamicObject.set("invoice_code", param.getOrDefault("invoiceCode", ""));
        dynamicObject.set("handle_status", param.getOrDefault("handleStatus", "2"));
        dynamicObject.set("operate_type", param.getOrDefault("operateType", "1"));
        dynamicObject.set("match_type", param.getOrDefault("matchType", "3"));
        dynamicObject.set("need_unit_convert", param.getOrDefault("needUnitConvert", "0"));
        dynamicObject.set("total_num", param.getOrDefault("totalNum", 0));
        dynamicObject.set("success_num", param.getOrDefault("successNum", 0));
        dynamicObject.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        // Descriptions longer than 200 characters are cut to their first 200; a null description
        // is stored as is.
        if (description != null && description.length() > 200) {
            description = description.substring(0, 200);
        }
        dynamicObject.set("description", description);
        dynamicObject.set("handstart_no", param.getOrDefault("handstartNo", ""));
        Date now = new Date();
        dynamicObject.set("create_time", now);
        dynamicObject.set("update_time", now);
        JSONObject jsonObject = new JSONObject();
        // json_tag stores the API request under apiParam. For internal callers apiParam is null,
        // so fastjson by default leaves the key out and writes "{}".
        jsonObject.put("apiParam", apiParam);
        dynamicObject.set("json_tag", jsonObject.toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }
}
