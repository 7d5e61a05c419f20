/*
 * Gathers the unmatched in-stock bill lines and invoice lines that three-way matching works on,
 * plus the rule settings that steer it. getBillMatchRule picks the enabled rule for the current
 * org and a supplier, and that rule object then supplies date windows, the priority rule,
 * tolerances and the order-number regex to the other methods. The bill path queries bill ids,
 * loads full bills and turns each unmatched line into a BillDTO. The invoice path resolves the
 * supplier name, queries invoice headers by seller name, loads lines per invoice-type entity,
 * builds InvoiceDTOs, runs the discount-line and unit engines, then drops whole invoices with
 * unusable lines. The remaining static helpers map invoice line seq numbers to display rows.
 */
package kd.imc.rim.common.billmatch.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.billmatch.engine.EngineUtil;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class BillMatchRuleUtil {

    private static final Log logger = LogFactory.getLog(BillMatchRuleUtil.class);
    private static final String BILL_MATCH = "BillMatch";
    /**
     * Passed as the type argument of getDateFilter: "store" selects the issue_date column and the
     * store_start_date/store_end_date rule fields, while "invoice" selects invoice_date and the
     * invoice_* fields.
     */
    private static final String store = "store";
    private static final String invoice = "invoice";
    private static final String zh_CN = "zh_CN";
    /**
     * Pattern handed to BigDecimalUtil.format when a bill line amount is copied into its BillDTO.
     */
    private static final String format = "##.00";
    /**
     * Number of places movePointLeft shifts a percentage tolerance, so a stored 5 becomes 0.05.
     */
    private static final int scale = 2;
    /**
     * Also joins bill id and line uniqueid into a BillDTO item id, so the two parts can be told
     * apart even if uniqueid contains ordinary punctuation.
     */
    public static final String SPLIT = "●◆■";// 合并字段时的分隔符
    public static final String INTE_LANGUAGE = "inte_language";

    public static final String PRIORITY_RULE_AMOUNT = "1";// 优先级规则：1、金额优先 2、数量优先
    public static final String PRIORITY_RULE_NUM = "2";
    public static final String TOLERANCE_TYPE_PERCENT = "0";// 容差类型：0、百分比 1、绝对值
    public static final String TOLERANCE_TYPE_ABS = "1";

    public static final String AMOUNT = "invoice_amount";
    public static final String PRICE = "unit_price";
    public static final String NUM = "num";

    public static final String NEED_UNIT_CONVERT = "needUnitConvert";// 是否需要做单位折算

    /**
     * Row caps for the header queries, read once from the rim_bill_match config when the class
     * loads, with defaults of 500 bills and 20 invoices.
     */
    private static final int BILL_MAX_SIZE;
    private static final int INVOICE_MAX_SIZE;

    // 配置中心的参数，不为空才进行合并
    private static final String CONCAT_MATERIAL_NUMBERS = ImcConfigUtil.getValue("rim_bill_match", "concat_name_material_numbers", null);

    /**
     * Used twice: as the header match_status exclusion in automatic invoice queries, and as the
     * line_match_status exclusion when invoice lines are loaded.
     */
    public static final List<String> notInStatus = Arrays.asList("2", "3", "6", "7");// 查询未匹配发票及明细时排除的匹配状态
    /**
     * Differs from notInStatus only by leaving out "2", so manual matching also returns invoice
     * headers in status "2"; their lines are still filtered with notInStatus.
     */
    private static final List<String> handNotInStatus = Arrays.asList("3", "6", "7");// 手动匹配查询发票时排除的匹配状态

    static {
        BILL_MAX_SIZE = RimConfigUtils.getPageSizeFromConfig(500, "rim_bill_match", "bill_max_size");
        INVOICE_MAX_SIZE = RimConfigUtils.getPageSizeFromConfig(20, "rim_bill_match", "invoice_max_size");
    }

    /**
     * Finds enabled rules visible to the current org through the base-data filter and throws
     * KDBizException if there are none. It then loads the full rules, keeps those with an empty
     * supplier list (they apply to every supplier) or with supplierId in that list, and returns
     * the one whose priority string sorts first, or null if no rule fits the supplier.
     */
    public static DynamicObject getBillMatchRule(Long supplierId) {

        long orgId = RequestContext.get().getOrgId();
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("rim_bill_match_rule", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_bill_match_rule", "id", new QFilter[]{baseDataFilter, enableFilter});
        if (CollectionUtils.isEmpty(collection)) {
            // 没有对应的三单匹配规则
            throw new KDBizException(ResManager.loadKDString("没有对应的三单匹配规则", "BillMatchRuleUtil_0", "imc-rim-common", new Object[0]));
        }
        // 判断供应商是否符合
        Object[] ids = collection.stream().map(dy -> dy.get("id")).toArray();
        // The id query only finds candidates; the supplier entry collection is read from the fully
        // loaded objects.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("rim_bill_match_rule"));
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection suppliers = dynamicObject.getDynamicObjectCollection("supplier");
            if (CollectionUtils.isEmpty(suppliers)) {
                rules.add(dynamicObject);
            } else {
                List<Long> supplierIds = suppliers.stream()
                        .map(dy -> DynamicObjectUtil.getDynamicObjectLongValue(dy.get("fbasedataid"))).collect(Collectors.toList());
                if (supplierIds.contains(supplierId)) {
                    rules.add(dynamicObject);
                }
            }
        }
        // 按照优先级排列选取第一个
        DynamicObject rule = rules.stream().sorted(Comparator.comparing(o -> o.getString("priority"))).findFirst().orElse(null);
        if (rule != null) {
            logger.info("供应商ID:{}对应的三单匹配规则编码:{}", supplierId, rule.getString("number"));
        }
        return rule;
    }

    /**
     * Restricts by supplier, header match_status "1" or "4" and the rule's store_date window; an
     * API call drops the date window. At most BILL_MAX_SIZE ids are read, and null is returned
     * when none match, so callers must handle null as well as an empty list.
     */
    public static List<BillDTO> getUnmatchedInStockBill(DynamicObject matchRule, Long supplierId, List<String> orderNoList, boolean isApiOperate) {
        QFilter supplierFilter = new QFilter("supplier.id", "=", supplierId);
        QFilter matchStatusFilter = new QFilter("match_status", "in", new String[]{"1", "4"});
        String storeDateType = matchRule.getString("store_date");
        QFilter dateFilter = getDateFilter(storeDateType, matchRule, store);

        if (isApiOperate) {
            // 接口调用时不限制入库日期
            dateFilter = null;
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_instock_bill", "id",
                new QFilter[]{supplierFilter, matchStatusFilter, dateFilter}, null, BILL_MAX_SIZE);
        logger.info("三单匹配，开始查询未匹配入库单，按照供应商id：{}，查询条件：{}，{}，{}，按照订单号列表：{}过滤\n查询出入库单数量：{}", supplierId, supplierFilter, matchStatusFilter, dateFilter, orderNoList, collection.size());
        if (CollectionUtils.isEmpty(collection)) {
            return null;
        }
        Object[] ids = collection.stream().map(dy -> dy.get("id")).toArray();
        // The id query only narrows the headers; line-level status and order filtering happen in
        // queryBill.
        return queryBill(orderNoList, ids, matchRule);
    }

    /**
     * Loads the bills by id and emits one BillDTO per line whose line_match_status is "1" or "4",
     * optionally limited to lines whose orderno is in orderNoList. The list is then filtered by
     * the rule's priority field and logged. Returns null only when nothing loads; otherwise the
     * result may be empty.
     */
    public static List<BillDTO> queryBill(List<String> orderNoList, Object[] ids, DynamicObject matchRule) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids,
                EntityMetadataCache.getDataEntityType("rim_instock_bill"));
        if (bills == null || bills.length == 0) {
            return null;
        }
        ArrayList<BillDTO> billDTOList = new ArrayList<>();
        for (DynamicObject inStockBill : bills) {
            String billNo = inStockBill.getString("billno");
            long billId = DynamicObjectUtil.getDynamicObjectLongValue(inStockBill);
            Date issueDate = inStockBill.getDate("issue_date");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(inStockBill.get("org"));
            String system = inStockBill.getString("system");
            DynamicObjectCollection items = inStockBill.getDynamicObjectCollection("items");
            // 把未匹配的入库单行过滤出来
            List<DynamicObject> unmatchedItems = items.stream().filter(lineItem -> "1".equals(lineItem.get("line_match_status"))
                    || "4".equals(lineItem.get("line_match_status"))).collect(Collectors.toList());
            // Bills with no unmatched lines are skipped before the order filter; after that filter
            // a bill can still contribute no lines.
            if (CollectionUtils.isEmpty(unmatchedItems)) {
                continue;
            }
            // 再根据订单号过滤一遍
            if (!CollectionUtils.isEmpty(orderNoList)) {
                unmatchedItems = unmatchedItems.stream().filter(dy -> orderNoList.contains(dy.getString("orderno"))).collect(Collectors.toList());
            }
            // 遍历单据分录构造billDTO
            for (DynamicObject item : unmatchedItems) {
                BillDTO billDTO = new BillDTO();
                String uniqueId = item.getString("uniqueid");
                // Bill id 1001 and uniqueid "A7" give the item id "1001●◆■A7", unique across bills
                // even when uniqueids repeat.
                billDTO.setItemId(billId + SPLIT + uniqueId);
                billDTO.setUniqueId(uniqueId);
                billDTO.setBillno(billNo);// 单据编号
                billDTO.setBillId(billId);// 单据主键
                billDTO.setGoodsCode(item.getString("material_no"));
                String productName = item.getString("material_name");
                String materialAuxpty = item.getString("material_auxpty");
                String materialNo = item.getString("material_no");

                // The auxiliary property is appended with no separator, e.g. "Bolt" + "M8" gives
                // "BoltM8", and only for material numbers named in the concat config.
                if (StringUtils.isNotBlank(materialAuxpty) && isMaterialNoNeedConcat(materialNo)) {
                    productName += materialAuxpty;
                }
                billDTO.setProductName(productName);
                billDTO.setSpecificationodel(item.getString("spec_model"));
                billDTO.setUnit(item.getString("unit_text"));
                // A zero quantity or price becomes null, so the priority filter below treats zero
                // and missing the same way.
                billDTO.setQuantity(item.getBigDecimal("num").compareTo(BigDecimal.ZERO) == 0 ? null : item.getBigDecimal("num"));
                billDTO.setUnitPrice(item.getBigDecimal("unit_price").compareTo(BigDecimal.ZERO) == 0 ? null : item.getBigDecimal("unit_price"));
                BigDecimal amount = item.getBigDecimal("amount");
                // The amount is formatted with the "##.00" pattern and converted back to a
                // BigDecimal before it is stored.
                BigDecimal formatAmount = BigDecimalUtil.transDecimal(BigDecimalUtil.format(amount, format));
                billDTO.setAmount(formatAmount);
                billDTO.setIssueDate(issueDate);
                billDTO.setOrderno(item.getString("orderno"));
                billDTO.setOrderSeq(item.getString("order_seq"));
                billDTO.setMaterialSeq(item.getString("material_seq"));
                billDTO.setOrgId(orgId);// 组织
                billDTO.setSystem(system);// 来源系统
                billDTOList.add(billDTO);
            }
        }
        List<BillDTO> billDTOS = filterBillDTOList(billDTOList, matchRule);
        printBillLog(billDTOS);
        return billDTOS;
    }

    private static void printBillLog(List<BillDTO> billDTOS) {
        // Groups by bill number, so the logged bill count is the number of distinct bill numbers
        // that still have lines.
        Map<String, List<String>> billIdSeqMap = billDTOS.stream()
                .collect(Collectors.groupingBy(BillDTO::getBillno,
                        Collectors.mapping(BillDTO::getMaterialSeq, Collectors.toList())));
        logger.info("查询未匹配入库单结果，入库单数量：{}，明细数量：{}，详情（入库单单号-物料行号）：{}", billIdSeqMap.size(), billDTOS.size(), billIdSeqMap);
    }

    /**
     * Default call with no order-number filter and with the rule's date window applied.
     */
    public static List<BillDTO> getUnmatchedInStockBill(DynamicObject matchRule, Long supplierId) {
        return getUnmatchedInStockBill(matchRule, supplierId, null, false);
    }

    /**
     * Works per line: priority "1" keeps lines with a non-zero amount, and any other value, null
     * included, keeps lines with a non-zero quantity. Unlike the invoice filter, one bad line
     * never removes its siblings.
     */
    private static List<BillDTO> filterBillDTOList(List<BillDTO> billDTOList, DynamicObject matchRule) {
        String priorityRule = getPriorityRule(matchRule);
        List<BillDTO> billDTOS;
        if (PRIORITY_RULE_AMOUNT.equals(priorityRule)) {
            // 金额存在且不为0
            billDTOS = billDTOList.stream().filter(
                    t -> t.getAmount() != null && t.getAmount().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
        } else {
            // 数量存在且不为0
            billDTOS = billDTOList.stream().filter(
                    t -> t.getQuantity() != null && t.getQuantity().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
        }
        return billDTOS;
    }

    /**
     * Each stage returns null as soon as it yields nothing: unknown supplier, no headers, no typed
     * headers, no loaded lines, no DTOs. The order-number map is built from every header, so it
     * may hold serial numbers whose lines are dropped later. The unit-convert flag comes from the
     * rule unless logParam sets removeUnitConvert to "1", which forces it off.
     */
    public static InvoiceQueryResult getUnmatchedInvoice(DynamicObject matchRule, Long supplierId,
                                                         List<String> excludeSerialNoList, List<String> inSerialNoList, boolean isApiOperate, boolean handStartMatch, JSONObject logParam) {

        if (logParam == null) {
            // logParam 可能为空，这里先判空
            logParam = new JSONObject();
        }
        String supplierName = getSupplierName(supplierId);
        if (supplierName == null) {
            return null;
        }
        DynamicObjectCollection mainCollection = queryInvoiceMain(matchRule, supplierId, excludeSerialNoList, inSerialNoList, isApiOperate, handStartMatch, supplierName);
        if (CollectionUtils.isEmpty(mainCollection)) {
            return null;
        }
        Map<String, List<String>> serialOrderNoMap = getSerialOrderNoMap(matchRule, supplierId, mainCollection, supplierName);
        Map<Long, List<String>> typeSerialMap = getTypeSerialMap(mainCollection);
        // Headers whose invoice_type is 0 never get here, so an all-zero result means no lines can
        // be loaded.
        if (typeSerialMap.isEmpty()) {
            return null;
        }
        Map<String, List<DynamicObject>> serialNoItemsMap = getSerialNoItemsMap(typeSerialMap);
        if (serialNoItemsMap.isEmpty()) {
            return null;
        }
        List<InvoiceDTO> invoiceDTOList = getInvoiceDTOList(mainCollection, serialNoItemsMap);
        if (CollectionUtils.isEmpty(invoiceDTOList)) {
            return null;
        }
        Boolean unitConvert = needUnitConvert(matchRule);
        Map<String, Object> param = new HashMap<>();
        param.put(NEED_UNIT_CONVERT, unitConvert);
        if (StringUtils.equals("1", logParam.getString("removeUnitConvert"))) {
            // 如果传此参数，直接修改为false，不做单位折算
            param.put(NEED_UNIT_CONVERT, false);
        }
        // This empty list is replaced at once by the discount engine's result.
        List<InvoiceDTO> newInvoiceDTOList = new ArrayList<>();
        // 折扣行处理
        String DISCOUNT_LINE_ENGINE = "kd.imc.rim.common.billmatch.engine.impl.DiscountLineEngine";
        // The engines are looked up by class name through EngineUtil; the unit engine works on the
        // discount engine's output, not on the raw DTOs, and both get the same param map.
        newInvoiceDTOList = EngineUtil.invokeImplementationMethod(DISCOUNT_LINE_ENGINE, invoiceDTOList, param);
        // 单位单价处理
        String UNIT_ENGINE = "kd.imc.rim.common.billmatch.engine.impl.UnitEngine";
        newInvoiceDTOList = EngineUtil.invokeImplementationMethod(UNIT_ENGINE, newInvoiceDTOList, param);

        // Whole-invoice filtering runs after both engines, so it judges the amounts and quantities
        // those engines left.
        List<InvoiceDTO> invoiceDTOS = filterInvoiceDTOList(newInvoiceDTOList, matchRule);
        printInvoiceLog(supplierId, invoiceDTOS, supplierName);
        InvoiceQueryResult invoiceQueryResult = new InvoiceQueryResult();
        invoiceQueryResult.setInvoiceDTOList(invoiceDTOS);
        invoiceQueryResult.setSerialOrderNoMap(serialOrderNoMap);
        return invoiceQueryResult;
    }

    private static void printInvoiceLog(Long supplierId, List<InvoiceDTO> invoiceDTOS, String supplierName) {
        // Grouped by invoice number rather than serial number, so two invoices sharing a number
        // appear as one log entry.
        Map<String, List<Integer>> serialSeqMap = invoiceDTOS.stream()
                .collect(Collectors.groupingBy(InvoiceDTO::getInvoiceNo,
                        Collectors.mapping(InvoiceDTO::getSeq, Collectors.toList())));
        logger.info("按供应商ID：{}、名称：{}，查询未匹配发票结果，发票数量：{}，明细数量：{}，详情（发票号码-明细行号）：{}", supplierId, supplierName, serialSeqMap.size(), invoiceDTOS.size(), serialSeqMap);
    }

    /**
     * Pairs each serial's loaded lines with its header row; when headers repeat a serial the first
     * is kept, and serials without a header are skipped. Overseas invoices keep only lines whose
     * line_type is empty or "L", take seq from seq, then the parsed line field, then a running
     * index, and use net_price as the amount. Other invoices use seq and detail_amount.
     */
    private static List<InvoiceDTO> getInvoiceDTOList(DynamicObjectCollection mainCollection, Map<String, List<DynamicObject>> serialNoItemsMap) {
        List<InvoiceDTO> result = new ArrayList<>();
        Map<String, DynamicObject> serialMap = mainCollection.stream().collect(Collectors.toMap(k -> k.getString("serial_no"), v -> v, (k1, k2) -> k1));
        for (Map.Entry<String, List<DynamicObject>> entry : serialNoItemsMap.entrySet()) {
            String serialNo = entry.getKey();
            List<DynamicObject> unmatchedItems = entry.getValue();
            DynamicObject mainDynamicObject = serialMap.get(serialNo);
            if (mainDynamicObject == null) {
                continue;
            }
            long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("invoice_type"));
            boolean isOversea = InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode() == invoiceType;
            BigDecimal totalAmount = mainDynamicObject.getBigDecimal("total_amount");
            // A zero or missing total_amount is not blue, so such invoices keep every negative
            // line.
            boolean isBlue = totalAmount != null && BigDecimal.ZERO.compareTo(totalAmount) < 0;
            int preSeq = -1;
            // 海外发票行号缺失时使用递增下标，因此单独维护index
            int lineIndex = 1;
            for (DynamicObject item : unmatchedItems) {
                int seq;
                BigDecimal detailAmount;
                if (isOversea) {
                    // 海外发票只处理行类型为空或为L的明细
                    String lineType = item.getString("line_type");
                    if (StringUtils.isNotEmpty(lineType) && !"L".equals(lineType)) {
                        continue;
                    }
                    seq = item.getInt("seq") != 0 ? item.getInt("seq") : parseIntOrDefault(item.getString("line"), lineIndex);
                    lineIndex++;
                    detailAmount = item.getBigDecimal("net_price");
                } else {
                    seq = item.getInt("seq");
                    detailAmount = item.getBigDecimal("detail_amount");
                    // 蓝票中不紧跟上一明细行的负数明细行跳过
                    if (isBlue && detailAmount != null && detailAmount.compareTo(BigDecimal.ZERO) < 0 && (preSeq < 0 || seq > preSeq + 1)) {
                        continue;
                    }
                    preSeq = seq;
                }
                InvoiceDTO invoiceDTO = new InvoiceDTO();
                // Serial "S001" and seq 3 give "S001_3".
                invoiceDTO.setItemId(serialNo + "_" + seq);// 明细id:流水号_序号
                invoiceDTO.setSeq(seq);// 序号
                // 发票明细的名称、规格型号、单位
                invoiceDTO.setProductName(item.getString("goods_name"));
                invoiceDTO.setSpecificationodel(item.getString("spec_model"));
                invoiceDTO.setUnit(item.getString("unit"));
                BigDecimal num = item.getBigDecimal("num");
                // A zero quantity becomes null, which under quantity priority makes
                // filterInvoiceDTOList drop the whole invoice.
                invoiceDTO.setQuantity(num != null && BigDecimal.ZERO.compareTo(num) != 0 ? num : null);
                BigDecimal unitPrice = item.getBigDecimal("unit_price");
                invoiceDTO.setUnitPrice(unitPrice != null && BigDecimal.ZERO.compareTo(unitPrice) != 0 ? unitPrice : null);
                invoiceDTO.setAmount(detailAmount);
                invoiceDTO.setSerialNo(serialNo);
                invoiceDTO.setOrg(DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org")));// 组织
                invoiceDTO.setInvoiceType(DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("invoice_type")));// 发票类型
                invoiceDTO.setSalerName(mainDynamicObject.getString("saler_name"));// 销售方名称
                invoiceDTO.setBuyerTaxNo(mainDynamicObject.getString("buyer_tax_no"));// 采购方税号
                invoiceDTO.setBuyerName(mainDynamicObject.getString("buyer_name"));// 采购方名称
                invoiceDTO.setInvoiceNo(mainDynamicObject.getString("invoice_no"));// 发票号码
                invoiceDTO.setInvoiceCode(mainDynamicObject.getString("invoice_code"));// 发票代码
                invoiceDTO.setInvoiceDate(mainDynamicObject.getDate("invoice_date"));// 开票日期
                result.add(invoiceDTO);
            }
        }
        return result;
    }

    private static Map<Long, List<String>> getTypeSerialMap(DynamicObjectCollection mainCollection) {
        // Headers with invoice_type 0 are left out before grouping, so they never get lines.
        return mainCollection.stream().filter(dy -> DynamicObjectUtil.getDynamicObjectLongValue(dy.get("invoice_type")) != 0)
                .collect(Collectors.groupingBy(dy -> DynamicObjectUtil.getDynamicObjectLongValue(dy.get("invoice_type")), Collectors.mapping(dy -> dy.getString("serial_no"), Collectors.toList())));
    }

    // 每次查出的发票类型不唯一，要按类型分别查询发票明细，返回一个map
    private static Map<String, List<DynamicObject>> getSerialNoItemsMap(Map<Long, List<String>> typeSerialMap) {
        // For each invoice type, the line entity comes from InputInvoiceTypeEnum.getEntity, and
        // unknown types are skipped. Invoices are then loaded by serial number and their lines
        // filtered by notInStatus. Invoices with no remaining lines get no key, which is how
        // getInvoiceDTOList later skips them.
        Map<String, List<DynamicObject>> result = new HashMap<>(8);
        for (Map.Entry<Long, List<String>> entry : typeSerialMap.entrySet()) {
            // 根据发票类型查对应的实体
            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
            if (StringUtils.isEmpty(entity)) {
                // 找不到合适的entity
                continue;
            }
            List<String> serialNoList = entry.getValue();
            QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
            DynamicObjectCollection subCollection = QueryServiceHelper.query(entity, "id", serialFilter.toArray());
            if (CollectionUtils.isEmpty(subCollection)) {
                continue;
            }
            Object[] ids = subCollection.stream().map(dy -> dy.get("id")).toArray();
            DynamicObject[] invoiceBodys = BusinessDataServiceHelper.load(ids,
                    EntityMetadataCache.getDataEntityType(entity));
            if (invoiceBodys == null || invoiceBodys.length == 0) {
                continue;
            }
            // 海外发票明细行处理
            boolean isOversea = Objects.equals("rim_inv_oversea", entity);
            for (DynamicObject invoiceBody : invoiceBodys) {
                DynamicObjectCollection items = invoiceBody.getDynamicObjectCollection("items");
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                List<DynamicObject> unmatchedItems = items.stream()
                        .filter(dy -> !notInStatus.contains(dy.getString("line_match_status"))).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(unmatchedItems)) {
                    continue;
                }
                // Seq must be filled before getInvoiceDTOList reads it, so the overseas fallback
                // there applies only to lines this step could not number.
                if (isOversea) {
                    // 海外发票补填明细行号
                    fillOverseaItemSeq(invoiceBody, unmatchedItems);
                }
                // Keyed by serial number; if one serial loaded under two entities, the later one
                // replaces the earlier.
                result.put(invoiceBody.getString("serial_no"), unmatchedItems);
            }
        }
        return result;
    }

    /**
     * 为seq为0的海外发票明细行填充seq，有变化时保存发票
     */
    private static void fillOverseaItemSeq(DynamicObject invoiceBody, List<DynamicObject> unmatchedItems) {
        // Numbers by position among all lines of the invoice, matched ones included, so the
        // assigned seq agrees with the full invoice layout. Only lines whose seq is 0 change. A
        // failed save is logged and not rethrown, so matching goes on with the seq values held in
        // memory.
        DynamicObjectCollection items = invoiceBody.getDynamicObjectCollection("items");
        if (items == null || items.isEmpty()) {
            return;
        }
        // 按id建立未匹配明细的映射，填补seq时同步更新
        Map<Object, DynamicObject> unmatchedMap = unmatchedItems.stream()
                .collect(Collectors.toMap(item -> item.get("id"), Function.identity()));
        // 先判断line字段是否无效，再决定是否按下标回退
        boolean useIndex = isLineFieldInvalid(items);
        boolean needSave = false;
        for (int i = 0; i < items.size(); i++) {
            // The non-short-circuit |= makes every line get filled, even after needSave is already
            // true.
            needSave |= fillItemSeqIfAbsent((DynamicObject) items.get(i), i + 1, unmatchedMap, useIndex);
        }
        if (needSave) {
            try {
                ImcSaveServiceHelper.save(invoiceBody);
            } catch (Exception e) {
                logger.warn("海外发票seq回写保存失败，serial_no：{}", invoiceBody.getString("serial_no"), e);
            }
        }
    }

    /**
     * 取第一条seq为0的明细，其line字段为空、无法解析或为0时视为无效
     */
    private static boolean isLineFieldInvalid(DynamicObjectCollection items) {
        // Returns false when no line has seq 0. A line field that is empty, non-numeric such as
        // "abc", or "0" counts as invalid; "5" counts as valid.
        for (DynamicObject item : items) {
            // seq=0，判断line字段
            int seq = item.getInt("seq");
            if (seq == 0) {
                return parseIntOrDefault(item.getString("line"), 0) == 0;
            }
        }
        return false;
    }

    /**
     * seq为0时按line字段或下标填补明细行seq，并同步更新对应的未匹配明细
     * @return true 表示该item的seq有变化需要保存
     */
    private static boolean fillItemSeqIfAbsent(DynamicObject item, int lineIndex, Map<Object, DynamicObject> unmatchedMap, boolean useIndex) {
        // With useIndex false, a line field of "5" gives seq 5, and "x" falls back to the 1-based
        // position. The same value is copied onto the unmatched entry with the same id, so both
        // views agree.
        int seq = item.getInt("seq");
        if (seq != 0) {
            return false;
        }
        int newSeq = useIndex ? lineIndex : parseIntOrDefault(item.getString("line"), lineIndex);
        item.set("seq", newSeq);
        DynamicObject unmatchedItem = unmatchedMap.get(item.get("id"));
        if (unmatchedItem != null) {
            unmatchedItem.set("seq", newSeq);
        }
        return true;
    }

    /**
     * Integer.parseInt does not trim, so " 3" returns the default. A negative text such as "-2"
     * parses as -2.
     */
    private static int parseIntOrDefault(String str, int defaultVal) {
        if (StringUtils.isEmpty(str)) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Runs only when the rule enables get_ordernum. The header field named by the rule's "key"
     * holds the order numbers; queryInvoiceMain adds that field to its select list so it can be
     * read here. Every serial gets an entry, an empty list when the field or regex is blank.
     */
    private static Map<String, List<String>> getSerialOrderNoMap(DynamicObject matchRule, Long supplierId, DynamicObjectCollection mainCollection, String supplierName) {
        Map<String, List<String>> result = new HashMap<>();
        if (needGetOrdernum(matchRule)) {
            String regularExp = matchRule.getString("regular_expression");
            // 从字段中截取订单号
            for (DynamicObject mainObject : mainCollection) {
                String serialNo = mainObject.getString("serial_no");
                String orderNoStr = mainObject.getString(matchRule.getString("key"));
                List<String> orderNoList = getOrderNo(regularExp, orderNoStr);
                result.put(serialNo, orderNoList);
            }
            logger.info("三单匹配，供应商{},{}, 匹配规则编码{}, 正则表达式：{}, 过滤订单号结果(发票流水号-订单号)：{}", supplierId, supplierName, matchRule.getString("number"), regularExp, result);
        }
        return result;
    }

    /**
     * Headers must have a seller name exactly equal to the supplier name, check_status "1" or "4",
     * delete not "5", and an invoice type from InputInvoiceTypeEnum.getBillMatchTypes. The exclude
     * and include serial lists are optional, and the date window is dropped for API or manual
     * calls. At most INVOICE_MAX_SIZE rows are returned.
     */
    private static DynamicObjectCollection queryInvoiceMain(DynamicObject matchRule, Long supplierId,
                                                            List<String> excludeSerialNoList, List<String> inSerialNoList, boolean isApiOperate, boolean handStartMatch, String supplierName) {
        QFilter salerNameFilter = new QFilter("saler_name", "=", supplierName);
        QFilter matchStatusFilter = new QFilter("match_status", "not in", notInStatus);
        if (handStartMatch) {
            // 手动匹配时使用较宽的匹配状态过滤
            matchStatusFilter = new QFilter("match_status", "not in", handNotInStatus);
        }
        QFilter checkStatusFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
        String invoiceDateType = matchRule.getString("invoice_date");
        QFilter dateFilter = getDateFilter(invoiceDateType, matchRule, invoice);

        if (isApiOperate || handStartMatch) {
            // 接口调用或手动匹配时不限制开票日期
            dateFilter = null;
        }
        Long[] billMatchTypes = InputInvoiceTypeEnum.getBillMatchTypes();
        // 只查询支持三单匹配的发票类型
        QFilter typeFilter = new QFilter("invoice_type", "in", billMatchTypes);
        QFilter excludeSerialFilter = null;
        if (!CollectionUtils.isEmpty(excludeSerialNoList)) {
            // 排除指定的发票
            excludeSerialFilter = new QFilter("serial_no", "not in", excludeSerialNoList);
        }
        QFilter inSerialFilter = null;
        if (!CollectionUtils.isEmpty(inSerialNoList)) {
            // 只查询指定的发票
            inSerialFilter = new QFilter("serial_no", "in", inSerialNoList);
        }
        QFilter deleteFilter = new QFilter("delete", "!=", "5");// 不查删除的发票
        StringBuilder fieldsBuilder = new StringBuilder("id,serial_no,invoice_type, org, buyer_tax_no, buyer_name, saler_name, invoice_no, invoice_code, total_amount,invoice_date");
        String field = "";
        // The rule's key field must be selected here because getSerialOrderNoMap reads it from
        // these rows.
        if (needGetOrdernum(matchRule)) {
            field = matchRule.getString("key");
            fieldsBuilder.append(",").append(field);
        }
        DynamicObjectCollection result = QueryServiceHelper.query("rim_invoice", fieldsBuilder.toString(),
                new QFilter[]{typeFilter, dateFilter, salerNameFilter, matchStatusFilter, checkStatusFilter, excludeSerialFilter, inSerialFilter, deleteFilter}, null, INVOICE_MAX_SIZE);
        logger.info("三单匹配，开始查询未匹配发票，按供应商ID：{}、名称：{}，\n 查询条件:{}, {}, {}, {}, {}, {}, {}, {}\n查询出发票数量：{}", supplierId, supplierName,
                typeFilter, dateFilter, salerNameFilter, matchStatusFilter, checkStatusFilter, excludeSerialFilter, inSerialFilter, deleteFilter, result.size());
        return result;
    }

    private static String getSupplierName(Long supplierId) {
        // The default language is looked up even when the supplier is missing; a missing supplier
        // returns null, which makes getUnmatchedInvoice return null.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
        String language = getDefaultLanguage();
        if (dynamicObject == null) {
            logger.info("查询未匹配发票，按供应商ID：{}找不到对应供应商", supplierId);
            return null;
        }
        // Prefers the name in the system default language and falls back to getString("name") when
        // that locale is empty.
        String supplierName = dynamicObject.getLocaleString("name").get(language);
        if (StringUtils.isEmpty(supplierName)) {
            supplierName = dynamicObject.getString("name");
        }
        return supplierName;
    }

    /**
     * 同一张发票的明细中任意一行金额（或数量）为空或为0、或名称为空时，剔除这张发票的全部明细
     */
    private static List<InvoiceDTO> filterInvoiceDTOList(List<InvoiceDTO> invoiceDTOList, DynamicObject matchRule) {
        // An invoice is removed completely if any of its lines fails. For invoice S1 with line
        // amounts 100 and 0 under amount priority, both lines go. When nothing fails, the same
        // list instance is returned rather than a copy.
        String priorityRule = getPriorityRule(matchRule);
        Set<String> serialNoSet = new HashSet<>();
        if (PRIORITY_RULE_AMOUNT.equals(priorityRule)) {
            // 金额存在且不为0
            invoiceDTOList.forEach(t -> {
                if (t.getAmount() == null || t.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                    serialNoSet.add(t.getSerialNo());
                }
                if (StringUtils.isBlank(t.getProductName())) {
                    serialNoSet.add(t.getSerialNo());
                }
            });
        } else {
            // 数量存在且不为0
            invoiceDTOList.forEach(t -> {
                if (t.getQuantity() == null || t.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
                    serialNoSet.add(t.getSerialNo());
                }
                if (StringUtils.isBlank(t.getProductName())) {
                    serialNoSet.add(t.getSerialNo());
                }
            });
        }
        List<InvoiceDTO> newInvoiceDTOList = invoiceDTOList;
        if (!serialNoSet.isEmpty()) {
            newInvoiceDTOList = invoiceDTOList.stream().filter(t -> !serialNoSet.contains(t.getSerialNo())).collect(Collectors.toList());
        }
        return newInvoiceDTOList;
    }

    /**
     * Builds a closed date range on issue_date for bills or invoice_date for invoices. Rolling
     * windows run from a past date given by DateUtils.addMonth on today's truncated date up to
     * DateUtils.getDayEndTime of today. Custom ranges read "<type>_start_date" and
     * "<type>_end_date" from the rule, e.g. store_start_date, and extend the end to the end of
     * that day.
     */
    private static QFilter getDateFilter(String dateType, DynamicObject ruleDynamicObject, String type) {
        QFilter qFilter = null;
        Date date = new Date();
        date = DateUtils.trunc(date);
        Date startDate;
        Date endDate;
        if ("10".equals(dateType)) { // 本周
            startDate = DateUtils.getFirstDayOfWeek();
            endDate = DateUtils.getLastDayOfWeek();
        } else if ("63".equals(dateType)) { // 本月
            startDate = DateUtils.getFirstDateOfMonth(date);
            endDate = DateUtils.getLastDateOfMonth(date);
        } else if ("92".equals(dateType)) { // 上月
            startDate = DateUtils.getPrevMonthFirstDate();
            endDate = DateUtils.getLastDateOfMonth(startDate);
        } else if ("51".equals(dateType)) { // 近1个月
            startDate = DateUtils.addMonth(date, -1);
            endDate = DateUtils.getDayEndTime(date);
        } else if ("7".equals(dateType)) { // 近半年
            startDate = DateUtils.addMonth(date, -6);
            endDate = DateUtils.getDayEndTime(date);
        } else if ("8".equals(dateType)) { // 自定义
            startDate = ruleDynamicObject.getDate(type + "_start_date");
            endDate = DateUtils.getDayEndTime(ruleDynamicObject.getDate(type + "_end_date"));
        } else { // 近三个月
            startDate = DateUtils.addMonth(date, -3);
            endDate = DateUtils.getDayEndTime(date);
        }

        if (!"1".equals(dateType)) {// 不等于不限，就加限制
            if (store.equals(type)) {
                qFilter = new QFilter("issue_date", ">=", startDate);
                qFilter.and(new QFilter("issue_date", "<=", endDate));
            } else {
                qFilter = new QFilter("invoice_date", ">=", startDate);
                qFilter.and(new QFilter("invoice_date", "<=", endDate));
            }
        }

        return qFilter;
    }

    /**
     * Collects every non-overlapping match in order: regex "PO\d+" on "PO123,PO456" gives
     * ["PO123", "PO456"]. An invalid pattern or another failure is logged and whatever was
     * collected so far is returned.
     */
    private static List<String> getOrderNo(String regularExp, String orderNoStr) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(orderNoStr) || StringUtils.isBlank(regularExp)) {
            return list;
        }
        try {
            // 用正则表达式从字段中截取所有匹配的订单号
            Pattern pattern = Pattern.compile(regularExp);
            Matcher matcher = pattern.matcher(orderNoStr);
            while (matcher.find()) {
                list.add(matcher.group());
            }
        } catch (PatternSyntaxException e) {
            logger.info("无效的正则表达式：{}，{}", regularExp, e);
        } catch (Exception e) {
            logger.info("用正则表达式:{}从发票主表字段提取订单号异常:{}", regularExp, e);
        }
        return list;
    }

    public static String getDefaultLanguage() {
        // Reads the language flagged as default through the cache and falls back to zh_CN when
        // there is none or its number is empty.
        QFilter qFilter = new QFilter("isdefault", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(INTE_LANGUAGE, "id,number", qFilter.toArray());
        String number = "";
        if (dynamicObject != null) {
            number = dynamicObject.getString("number");
        }
        if (StringUtils.isEmpty(number)) {
            number = zh_CN;
        }
        return number;
    }

    public static boolean needUnitConvert(DynamicObject matchRule) {
        // Unit conversion is on only when the rule both checks quantity and has unit_convert set.
        return matchRule.getBoolean(NUM) && matchRule.getBoolean("unit_convert");
    }

    public static boolean needGetOrdernum(DynamicObject matchRule) {
        return matchRule.getBoolean("get_ordernum");
    }

    /**
     * Adds an entry only for each dimension the rule checks: amount, unit price or quantity. Each
     * value pairs the tolerance type with a number. Type "0" turns the stored percentage into a
     * fraction (5 becomes 0.05); any other type, null included, uses the absolute field unchanged.
     */
    public static Map<String, Pair<String, BigDecimal>> getTolerance(DynamicObject matchRule) {
        Map<String, Pair<String, BigDecimal>> map = new java.util.HashMap<>();

        boolean choseInvoiceAmount = matchRule.getBoolean(AMOUNT);
        boolean choseUnitPrice = matchRule.getBoolean(PRICE);
        boolean choseNum = matchRule.getBoolean(NUM);

        if (choseInvoiceAmount) {
            String amountToleType = matchRule.getString("percent_abs_amount");
            BigDecimal amountTolerance;
            if (TOLERANCE_TYPE_PERCENT.equals(amountToleType)) {
                amountTolerance = matchRule.getBigDecimal("percentage_amount").movePointLeft(scale);
            } else {
                amountTolerance = matchRule.getBigDecimal("abs_amount");
            }
            map.put(AMOUNT, Pair.of(amountToleType, amountTolerance));
        }

        if (choseUnitPrice) {
            String priceToleType = matchRule.getString("percent_abs_price");
            BigDecimal priceTolerance;
            if (TOLERANCE_TYPE_PERCENT.equals(priceToleType)) {
                priceTolerance = matchRule.getBigDecimal("percentage_price").movePointLeft(scale);
            } else {
                priceTolerance = matchRule.getBigDecimal("abs_price");
            }
            map.put(PRICE, Pair.of(priceToleType, priceTolerance));
        }

        if (choseNum) {
            String numToleType = matchRule.getString("percent_abs_num");
            BigDecimal numTolerance;
            if (TOLERANCE_TYPE_PERCENT.equals(numToleType)) {
                numTolerance = matchRule.getBigDecimal("percentage_num").movePointLeft(scale);
            } else {
                numTolerance = matchRule.getBigDecimal("abs_num");
            }
            map.put(NUM, Pair.of(numToleType, numTolerance));
        }

        return map;
    }

    public static String getPriorityRule(DynamicObject matchRule) {
        return matchRule.getString("priority_rule");
    }

    /**
     * Maps each line seq to its display row. When the first line's detail_amount is positive, only
     * positive lines advance the row and non-positive lines share the row before them: seq 1
     * (100), 2 (-10), 3 (50) gives 1→1, 2→1, 3→2. Otherwise every line gets its own row.
     */
    public static Map<Integer, Integer> getShowSeq(DynamicObjectCollection itemCollect) {
        Map<Integer, Integer> map = new HashMap<>(itemCollect.size());
        boolean isBule = itemCollect.size() > 0 && BigDecimal.ZERO.compareTo(itemCollect.get(0).getBigDecimal("detail_amount")) < 0;
        int row = 0;
        for (DynamicObject item : itemCollect) {
            if (isBule) {// 正票 金额大于0计数，负的顺延
                if (BigDecimal.ZERO.compareTo(item.getBigDecimal("detail_amount")) < 0) {
                    row++;
                }
                map.put(item.getInt("seq"), row);
            } else {// 否则逐行递增
                row++;
                map.put(item.getInt("seq"), row);
            }
        }
        return map;
    }

    /**
     * Same row numbering as getShowSeq, plus a flag per seq. In the blue branch the first line is
     * always positive, so a non-positive line always has a previous line to look back to. Seq 1
     * (100), 2 (-10), 3 (50) gives 1→(1,"2"), 2→(1,"1"), 3→(2,"0").
     */
    public static Map<Integer, Pair<Integer, String>> getShowSeqAndDiscount(DynamicObjectCollection itemCollect) {
        Map<Integer, Pair<Integer, String>> map = new HashMap<>(itemCollect.size());
        boolean isBule = itemCollect.size() > 0 && BigDecimal.ZERO.compareTo(itemCollect.get(0).getBigDecimal("detail_amount")) < 0;
        // discount: 0 发票行，1 折扣行，2 有发票行，又有折扣行
        int row = 0;
        for (int i = 0; i < itemCollect.size(); i++) {
            DynamicObject item = itemCollect.get(i);
            if (isBule) {
                if (BigDecimal.ZERO.compareTo(item.getBigDecimal("detail_amount")) < 0) {
                    row++;
                    map.put(item.getInt("seq"), Pair.of(row, "0"));
                } else {
                    map.put(item.getInt("seq"), Pair.of(row, "1"));
                    // The previous line may itself be non-positive: for 1 (100), 2 (-10), 3 (-5),
                    // seq 2 is first flagged "1" and then changed to "2" when seq 3 is handled.
                    item = itemCollect.get(i - 1);
                    map.put(item.getInt("seq"), Pair.of(row, "2"));
                }
            } else {
                row++;
                map.put(item.getInt("seq"), Pair.of(row, "0"));
            }
        }
        return map;
    }

    /**
     * 配置中心设置一系列物料编码，物料编码在其中时拼接物料名称和辅助属性
     * 如果配置-1，全部拼接
     */
    public static boolean isMaterialNoNeedConcat(String materialNo) {
        if (StringUtils.isBlank(materialNo)) {
            return false;
        }
        // The config value is read once into a static final field when the class loads, so later
        // config changes are not picked up.
        if (StringUtils.isBlank(CONCAT_MATERIAL_NUMBERS)) {
            return false;
        }
        if ("-1".equals(CONCAT_MATERIAL_NUMBERS)) {
            return true;
        }
        // Config entries are trimmed but the material number is compared exactly: "A01, B02"
        // matches "B02" but not "b02" or " B02".
        String[] codes = CONCAT_MATERIAL_NUMBERS.split(",");
        for (String code : codes) {
            if (materialNo.equals(code.trim())) {
                return true;
            }
        }
        return false;
    }
}
