package kd.imc.rim.common.invoice.verify;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class VerifyService {

    private static Log LOGGER = LogFactory.getLog(VerifyService.class);

    /**
     * 根据序列号list查询费用发票关联表，统计费用发票关联表已使用的金额，计算可用的金额
     */
    public static Map<String, Map<String, Object>> queryExpenseInfo(List<String> serialNoList, Map<String, BigDecimal> invoiceTotalMap, Map<String, Object> param) {
        Map<String, Map<String, Object>> expenseMap = new HashMap<>(serialNoList == null ? 16 : serialNoList.size());
        // A null or empty list returns an empty map before param is read.
        if (serialNoList == null || serialNoList.isEmpty()) {
            return expenseMap;
        }
        // param must be non-null. A missing billId becomes an empty string.
        String billId = StringUtils.trimToEmpty((String) param.get("billId")); //当前报销单Id

        // Without a bill id no relation rows are read. Every serial gets used 0 and available
        // equal to its invoice total.
        if (StringUtils.isBlank(billId)) {
            getCalCulateResult(serialNoList, invoiceTotalMap, expenseMap);
            return expenseMap;
        }

        QFilter filter = new QFilter("serial_no", "in", serialNoList);
        QFilter statusfilter = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "expense_num,expense_id,status,entityid,expense_amount,serial_no,reimbursingid,resource,use_type,groupid,availabilityremainamount", new QFilter[]{filter, statusfilter}, "id desc");
        Set<String> expenseIdSet = new HashSet<>(8);
        collection.forEach(expense -> {
            expenseIdSet.add(expense.getString("expense_id"));
        });
        Map<String, Map<String, String>> userMap = queryExpenseUser(expenseIdSet);

        List<Object> relevanceExpenseId = (List<Object>) param.get("relevanceExpenseId");
        Set<String> ignoreExpenseSet = new HashSet<>(8);
        if (relevanceExpenseId != null) {
            relevanceExpenseId.forEach(t -> {
                if (t != null) {
                    ignoreExpenseSet.add(t.toString());
                }
            });
        }

        Set<String> currExpenseSet = new HashSet<>(8);

        for (DynamicObject expense : collection) {
            String expenseId = expense.getString("expense_id");
            String expenseNum = expense.getString("expense_num");
            String reimbursingid = expense.getString("reimbursingid");
            String resource = expense.getString("resource");
            String status = expense.getString("status");
            String serialNo = expense.getString("serial_no");
            BigDecimal totalAmount = invoiceTotalMap.get(serialNo);// 发票总金额
            BigDecimal expenseAmount = expense.getBigDecimal("expense_amount");// 当期使用金额
            if (totalAmount == null) {
                totalAmount = BigDecimal.ZERO;
            }
            Map<String, Object> map = expenseMap.get(serialNo);
            if (map == null) {
                map = new HashMap<>(4);
            }

            if ("aws".equals(resource) && StringUtils.equals(billId, reimbursingid)) { // 来源于aws, 且报销单与当前单据相同
                // Rows arrive newest first ("id desc"), so this set keeps only the newest used row
                // per serial. The set is shared by the aws, current-bill and related-bill
                // branches. Older rows for the same serial are skipped and never reach the
                // all-bill total.
                if (ExpenseConstant.isUsed(status) && currExpenseSet.add(serialNo)) {
                    calAllBillTotalUsedAmount(map, expense, totalAmount); //所有单据累计已使用
                    calCurrBillTotalUsedAmount(map, expense, totalAmount); // 本单使用金额
                    expenseMap.put(serialNo, map);
                }
                continue;
            }

            if (billId.equals(expenseId)) { // 来源于当前单据
                if (ExpenseConstant.isUsed(status) && currExpenseSet.add(serialNo)) {
                    calAllBillTotalUsedAmount(map, expense, totalAmount); //所有单据累计已使用
                    calCurrBillTotalUsedAmount(map, expense, totalAmount); // 本单使用金额
                    expenseMap.put(serialNo, map);
                }
                continue;
            }

            if (ignoreExpenseSet.contains(expenseId)) { // 来源于关联单据
                if (ExpenseConstant.isUsed(status) && currExpenseSet.add(serialNo)) {
                    calAllBillTotalUsedAmount(map, expense, totalAmount); //所有单据累计已使用
                    calCurrBillTotalUsedAmount(map, expense, totalAmount); // 本单使用金额
                    expenseMap.put(serialNo, map);
                }
                continue;
            }
            // Rows from other bills both add to the all-bill total and get listed in
            // expenseBillList with a display name.
            calAllBillTotalUsedAmount(map, expense, totalAmount); //所有单据累计已使用

            List<Map<String, Object>> billList = (List<Map<String, Object>>) map.get("expenseBillList");
            if (billList == null) {
                billList = new ArrayList<>(2);
            }
            Map<String, Object> expenseRelationMap = DynamicObjectUtil.dynamicObject2Map(expense);
            // This uses the same expenseId + expenseNum key that queryExpenseUser builds.
            Map<String, String> userInfo = userMap.get(expenseId + expenseNum);
            if (userInfo != null) expenseRelationMap.put("showUserName", userInfo.get("showUserName")); //替换
            billList.add(expenseRelationMap);
            map.put("expenseBillList", billList);// 记录已经占用发票的费用信息

            BigDecimal totalUsedAmount = (BigDecimal) map.get("usedAmount");// 累计使用金额
            if (totalUsedAmount == null) {
                totalUsedAmount = BigDecimal.ZERO;
            }
            // A partial-use row adds its own amount. Any other row, or one whose
            // availabilityremainamount is "0", counts the whole invoice as used. For example,
            // total 100 with partial rows of 30 and 50 gives used 80 and available 20.
            if (1 == expense.getInt("use_type") && !"0".equals(expense.getString("availabilityremainamount"))) {
                totalUsedAmount = totalUsedAmount.add(expenseAmount);
            } else {
                totalUsedAmount = totalAmount;
            }
            // Usage is capped at the invoice total. A sum above the total reports used = total and
            // available = 0.
            if (totalAmount.abs().compareTo(totalUsedAmount.abs()) >= 0) {
                map.put("usedAmount", totalUsedAmount);
                map.put("availableAmount", totalAmount.subtract(totalUsedAmount));

            } else {
                map.put("usedAmount", totalAmount);
                map.put("availableAmount", BigDecimal.ZERO);

            }
            expenseMap.put(serialNo, map);
        }
        // 校准当前单据上的使用金额, 认为本单据有权使用
        if (!CollectionUtils.isEmpty(currExpenseSet)) {
            for (String serialNo : currExpenseSet) {
                Map<String, Object> map = expenseMap.get(serialNo);
                if (map == null) {
                    map = new HashMap<>(4);
                }
                BigDecimal totalAmount = invoiceTotalMap.getOrDefault(serialNo, BigDecimal.ZERO);
                BigDecimal allBillUsedAmount = BigDecimalUtil.transDecimal(map.get("allBillUsedAmount"));
                if (allBillUsedAmount == null) {
                    allBillUsedAmount = BigDecimal.ZERO;
                }

                BigDecimal availableAmount = BigDecimalUtil.transDecimal(map.get("availableAmount"));
                BigDecimal currBillUsedAmount = BigDecimalUtil.transDecimal(map.get("currBillUsedAmount"));
                // 本单使用金额 > 剩余金额
                if (currBillUsedAmount.abs().compareTo(availableAmount.abs()) > 0) {
                    map.put("availableAmount", BigDecimal.ZERO);
                    map.put("usedAmount", totalAmount);
                    expenseMap.put(serialNo, map);
                }

                // 发票金额不小于所有单据已使用金额, 则重置为全部可用
                if (totalAmount.abs().compareTo(allBillUsedAmount.abs()) >= 0) {
                    map.put("availableAmount", totalAmount);
                    map.put("usedAmount", BigDecimal.ZERO);
                    expenseMap.put(serialNo, map);
                }
            }
        }
        getCalCulateResult(serialNoList, invoiceTotalMap, expenseMap);
        return expenseMap;
    }

    private static void calCurrBillTotalUsedAmount(Map<String, Object> map, DynamicObject expense, BigDecimal totalAmount) {
        if (expense == null || map == null) {
            return;
        }
        BigDecimal expenseAmount = expense.getBigDecimal("expense_amount");// 当期使用金额
        // This overwrites rather than adds. Whole-invoice use counts the full invoice total.
        if (1 != expense.getInt("use_type")) {
            expenseAmount = totalAmount;
        }

        map.put("currBillUsedAmount", expenseAmount);
    }

    private static void calAllBillTotalUsedAmount(Map<String, Object> map, DynamicObject expense, BigDecimal totalAmount) {
        if (expense == null || map == null) {
            return;
        }

        BigDecimal allBillUsedAmount = (BigDecimal) map.get("allBillUsedAmount"); // 所有单据累计使用金额
        if (allBillUsedAmount == null) {
            allBillUsedAmount = BigDecimal.ZERO;
        }

        BigDecimal expenseAmount = expense.getBigDecimal("expense_amount");// 当期使用金额
        // Unlike the main loop, this ignores availabilityremainamount, so a row marked "0" still
        // adds only its own amount here.
        if (1 == expense.getInt("use_type")) {
            allBillUsedAmount = allBillUsedAmount.add(expenseAmount);
        } else {
            allBillUsedAmount = allBillUsedAmount.add(totalAmount);
        }

        map.put("allBillUsedAmount", allBillUsedAmount);
    }

    /**
     * This fills only serials that have no entry yet. A serial missing from invoiceTotalMap gets a
     * null availableAmount.
     */
    private static void getCalCulateResult(List<String> serialNoList, Map<String, BigDecimal> invoiceTotalMap, Map<String, Map<String, Object>> expenseMap) {
        for (String serialNo : serialNoList) {
            Map<String, Object> map = expenseMap.get(serialNo);
            if (map == null) {
                map = new HashMap<>(4);
                BigDecimal totalAmount = invoiceTotalMap.get(serialNo);// 发票总金额
                map.put("usedAmount", BigDecimal.ZERO);
                map.put("availableAmount", totalAmount);
                expenseMap.put(serialNo, map);
            }
        }
    }

    private static Map<String, Map<String, String>> queryExpenseUser(Set<String> expenseIdSet) {
        Map<String, Map<String, String>> expenseUserMap = new HashMap<>(expenseIdSet.size());
        // An empty set returns before the config is read or anything is queried.
        if (expenseIdSet.size() < 1) return expenseUserMap;
        // 取配置，是否显示全名
        String showAllName = ImcConfigUtil.getValue("rim_config", "show_all_name");

        QFilter expenseIdFilte = new QFilter("expense_id", "in", expenseIdSet);
        DynamicObjectCollection expenseInfoCollect = QueryServiceHelper.query("rim_expense", "expense_id,expense_num,creator_id,creator_name", new QFilter[]{expenseIdFilte});
        // Blank creator ids are dropped. A non-numeric id makes parseLong throw.
        List<Long> creatorIds = expenseInfoCollect.stream().filter(v -> StringUtils.isNotBlank(v.getString("creator_id"))).map(v -> Long.parseLong(v.getString("creator_id"))).collect(Collectors.toList());

        List<Map<String, Object>> creatorUserInfoList = UserServiceHelper.get(creatorIds);
        Map<Long, OrmLocaleValue> userIdNameMap = null;
        if (!CollectionUtils.isEmpty(creatorUserInfoList)) {
            // Collectors.toMap needs unique ids and non-null names. The raw cast lets the Object
            // keys be looked up as Long below.
            userIdNameMap = (Map<Long, OrmLocaleValue>) (Map) creatorUserInfoList.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v.get("name")));
        } else {
            userIdNameMap = new HashMap<>(1);
        }

        for (DynamicObject obj : expenseInfoCollect) {
            Map<String, String> expenseMap = new HashMap<>();
            String expenseId = obj.getString("expense_id");
            String expenseNum = obj.getString("expense_num");
            String creatorName = obj.getString("creator_name");
            String creator_id = obj.getString("creator_id");

            Long userId = BigDecimalUtil.transDecimal(creator_id).longValue();
            expenseMap.put("userId", userId.toString());
            OrmLocaleValue val = userIdNameMap.get(userId);
            // The stored creator_name takes precedence over the user service name. When neither
            // exists, both names are empty strings.
            if (StringUtils.isNotBlank(creatorName)) {
                String expenseUserName = VerifyService.getExpenseUser(showAllName, creatorName);
                expenseMap.put("userName", creatorName);
                expenseMap.put("showUserName", expenseUserName);
            } else if (val != null) {
                String expenseUserName = VerifyService.getExpenseUser(showAllName, val.getLocaleValue());
                expenseMap.put("userName", val.getLocaleValue());
                expenseMap.put("showUserName", expenseUserName);
            } else {
                expenseMap.put("userName", "");
                expenseMap.put("showUserName", "");
            }
            expenseUserMap.put(expenseId + expenseNum, expenseMap);
        }

        return expenseUserMap;
    }

    /**
     * 查询系统单据序列号, 每超过30条数据执行一次查询
     */
    private static Map<String, String> querySequenceNo(Map<String, List<String>> queryInvoiceMap) {
        long start = System.currentTimeMillis();
        Map<String, String> invocieMap = new HashMap(16);
        String selectSql = "select fserial_no,finvoice_code,finvoice_no,finvoice_type from t_rim_invoice where fdelete='1' and fexpense_status in('30','60','65','70') and (";

        StringBuilder whereSql = new StringBuilder();
        whereSql.append(selectSql);
        int i = 0;
        int dbTimes = 0;
        for (Map.Entry<String, List<String>> entry : queryInvoiceMap.entrySet()) {
            // Keys must have the form "type|code". A key without '|' makes substring throw.
            int splitIndex = entry.getKey().indexOf('|');
            String invoiceTypeAws = entry.getKey().substring(0, splitIndex);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
            String invoiceCode = entry.getKey().substring(splitIndex + 1);
            if (i > 0) {
                whereSql.append(" or ");
            }
            whereSql.append(" ( finvoice_type=").append(invoiceType);
            // An empty code is written as a single space character. Quotes are doubled so the code
            // stays inside the SQL literal.
            whereSql.append(" and finvoice_code='").append(StringUtils.isEmpty(invoiceCode) ? ' ' : invoiceCode.replace("'", "''")).append("'");
            whereSql.append(" and finvoice_no in(").append(DBUtils.getSqlCondition(entry.getValue())).append("))");
            // 累计超过30条数据时查询一次
            i += entry.getValue().size();
            // i counts invoice numbers, not map entries, and flushes only once it exceeds 30. A
            // batch can therefore hold more than 30, e.g. 25 + 20 = 45.
            if (i > 30) {

                // This closes the "(" that ends selectSql.
                whereSql.append(')');
                List<Map<String, Object>> queryList = DBUtils.query(whereSql.toString());
                for (Map<String, Object> invoice : queryList) {
                    // The key is type + trimmed code + number, the concatenation order
                    // setVerifySequenceNoResult looks up. Trimming turns a code stored as a space
                    // back into an empty string.
                    invocieMap.put(InputInvoiceTypeEnum.getAwsType((invoice.get("FINVOICE_TYPE"))) + StringUtils.trimToEmpty((String) invoice.get("FINVOICE_CODE")) + invoice.get("FINVOICE_NO"), (String) invoice.get("FSERIAL_NO"));
                }

                i = 0;
                whereSql = new StringBuilder();
                whereSql.append(selectSql);
                dbTimes++;
            }
        }
        // This flushes the last partial batch. An empty input map runs no query.
        if (i > 0) {
            whereSql.append(')');
            List<Map<String, Object>> queryList = DBUtils.query(whereSql.toString());
            for (Map<String, Object> invoice : queryList) {
                invocieMap.put(InputInvoiceTypeEnum.getAwsType((invoice.get("FINVOICE_TYPE"))) + StringUtils.trimToEmpty((String) invoice.get("FINVOICE_CODE")) + invoice.get("FINVOICE_NO"), (String) invoice.get("FSERIAL_NO"));
            }
            dbTimes++;
        }
        LOGGER.info("连号判断查询次数{},耗时{}", dbTimes, (System.currentTimeMillis() - start));
        return invocieMap;
    }

    /**
     * 设置校验连号发票结果
     */
    private static boolean setVerifySequenceNoResult(Map<String, Object> invoiceInfo, String configValue,
                                                     Map<String, String> existMap, JSONObject dataJson, Map<String, List<Map<String, String>>> seqInvoiceMap, String seqType) {
        List<String> seqNolist = (List<String>) invoiceInfo.get("seqNoList");
        boolean isSeq = false;
        String serialNo = (String) invoiceInfo.get("serialNo");
        List<Map<String, String>> seqList = new ArrayList<>(seqNolist.size());

        // 遍历所有连号的发票,找到已存在的连号发票
        for (String no : seqNolist) {
            String invoiceCode = invoiceInfo.get("invoiceCode").toString();
            // This key must match the concatenation built in querySequenceNo.
            String sqno = existMap.get(invoiceInfo.get("invoiceType").toString() + invoiceCode + no);
            if (sqno != null) {
                Map<String, String> map = new HashMap<>();
                map.put("serialNo", sqno);
                map.put("invoiceCode", invoiceCode);
                map.put("invoiceNo", no);
                map.put("seqType", seqType);
                seqList.add(map);
                isSeq = true;
            }
        }
        // 如果查询到连号的发票，则统计起来
        if (!seqList.isEmpty()) {
            // Results are appended to any list already recorded for this serial, so calls with
            // different seqType values accumulate.
            List<Map<String, String>> exist = seqInvoiceMap.get(serialNo);
            if (exist != null) {
                exist.addAll(seqList);
                seqInvoiceMap.put(serialNo, exist);
            } else {
                seqInvoiceMap.put(serialNo, seqList);
            }
        }
        return isSeq;
    }
}
