package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyQFilter;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.ScriptUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票合规性校验
 */
public class VerifyService {

    private static Log LOGGER = LogFactory.getLog(VerifyService.class);

    /**
     * Returns a result only on a hit, null otherwise. A single filter is compared directly,
     * black_list filters are ORed, and other lists are combined by their configured logic.
     */
    public static VerifyResultDto compare(VerifyItem item, Map<String, Object> param, Map<String, Object> invoiceMap) {

        List<VerifyQFilter> filterList = item.getFilterList();
        StringBuilder resutSb = new StringBuilder();
        String result = "false";
        Object invoiceValue = null;
        Object compareValue = null;

        JSONObject config = getVerfifyConfig(param);
        // Comma-separated characters to ignore; empty entries are dropped, so ",a,,b" gives [a,
        // b].
        String ignore_special_char = config.getString("ignore_special_char") == null ?
                "" : config.getString("ignore_special_char");
        // 过滤空数据
        List<String> ignoreSpecialChar = Arrays.stream(ignore_special_char.split(","))
                .filter(f -> !"".equals(f)).collect(Collectors.toList());
        //单个条件字段比较
        if (filterList.size() == 1) {
            VerifyQFilter filter = filterList.get(0);
            // Only the single-filter path passes the ignored characters; the multi-filter paths
            // use the overload without them.
            invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap, filter.getProperty(), ignoreSpecialChar);
            compareValue = filter.getValue();
            if ("word_like".equals(filter.getCp())) {
                Pair<Boolean, String> pair = compareLike(invoiceValue, compareValue);
                result = pair.getLeft().toString();
                // For word_like the returned text replaces compareValue in the message.
                compareValue = pair.getRight();
            } else {
                result = compare(invoiceValue, filter.getCp(), compareValue, invoiceMap).toString();
            }
        } else {
            if ("black_list".equals(item.getConfigType())) {
                List<String> compareResult = new ArrayList<>(filterList.size());
                Object invoiceValueSalerName = invoiceMap.get("saler_name");
                for (VerifyQFilter filter : filterList) {
                    invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap,  filter.getProperty());
                    compareValue = filter.getValue();
                    compareResult.add(compare(invoiceValue, filter.getCp(), compareValue, invoiceMap).toString());
                }
                // 任一条件命中即为命中
                result = "false";
                if (compareResult.contains("true")) {
                    result = "true";
                    // The message shows saler_name before the last filter's value, e.g. "S" and
                    // "V" give "S V", even when an earlier filter hit.
                    invoiceValue = invoiceValueSalerName + " " + invoiceValue;
                }
            } else {
                // Builds a boolean expression from each filter's result, its brackets and its
                // logic ("0" appends &&, "1" appends ||, anything else appends nothing), e.g.
                // "(true&&false)||true", which the script engine then evaluates.
                for (VerifyQFilter filter : filterList) {
                    if (StringUtils.isNotEmpty(filter.getLeftBracket())) {
                        resutSb.append(filter.getLeftBracket());
                    }
                    invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap,  filter.getProperty());
                    compareValue = filter.getValue();
                    boolean compareFlag = compare(invoiceValue, filter.getCp(), compareValue, invoiceMap);
                    resutSb.append(compareFlag);
                    if (StringUtils.isNotEmpty(filter.getRightBracket())) {
                        resutSb.append(filter.getRightBracket());
                    }
                    // 与
                    if ("0".equals(filter.getLogic())) {
                        resutSb.append("&&");
                    }
                    // 或
                    if ("1".equals(filter.getLogic())) {
                        resutSb.append("||");
                    }
                }
                String resutlStr = resutSb.toString();
                // 移除结尾的 || &&
                if (resutlStr.endsWith("&&") || resutlStr.endsWith("||")) {
                    resutlStr = resutlStr.substring(0, resutlStr.length() - 2);
                }
                // An expression the engine cannot evaluate counts as no hit. invoiceValue and
                // compareValue keep the last filter's values for the message.
                try {
                    LOGGER.info("compare_scriptEngine:" + resutlStr);
                    result = ScriptUtils.eval(resutlStr).toString();
                } catch (Exception e) {
                    LOGGER.error("compare异常:" + resutlStr + e);
                    result = "false";
                }
            }
        }
        // 二次比较
        result = secondCompare(result, item, invoiceMap);

        // 文件类型、电子回单比对、归属重复校验不需要判断,直接视为命中
        if ("filetype_config".equals(item.getConfigType())
                || ("e_rec_check_compare").equals(item.getConfigType())
                || ("owner_repeat").equals(item.getConfigType())) {
            // Applied after secondCompare, so these types always hit.
            result = "true";
        }

        if ("true".equals(result)) {
            VerifyResultDto dto = new VerifyResultDto(item.getConfigType(), item.getConfig());
            dto.setKey(item.getKey());
            // 购方名称校验时,使用传入的原始购方名称作为比较值
            if ("buyer_name".equals(item.getConfigType())
                    && StringUtils.isNotBlank(param.get("originalBuyerName"))) {
                compareValue = param.get("originalBuyerName");
            }
            // Used names are removed from the compare value before the message is built.
            setMsg(dto, invoiceValue, dealCompareValue(item, compareValue), invoiceMap);
            if ("repeat_expense".equals(item.getConfigType())) {
                Boolean flag = queryExpenseNum(param, invoiceMap, dto);
                // A matched repeat_expense item yields no result when queryExpenseNum returns
                // false.
                if (!flag) {
                    return null;
                }
            } else if ("custom_config".equals(item.getConfigType())
                    || "filetype_config".equals(item.getConfigType())
                    || ("e_rec_check_compare").equals(item.getConfigType())
                    || ("owner_repeat").equals(item.getConfigType())) {
                // These types replace the generated name and message with the item's configured
                // text.
                dto.setName(item.getName());
                dto.setMsg(item.getMsg());
            }
            return dto;
        }
        return null;
    }

    /**
     * Returns true on a hit. Collectors are read from the rim_invoice loaded by serial_no. A
     * missing serial_no becomes the text "null".
     */
    private static boolean compareCreator(Object invoiceValue,
                                          String cp,
                                          Object compareValue,
                                          Map<String, Object> invoiceMap) {
        List<Object> userList;
        String serialNo = invoiceMap.get("serial_no") + "";
        userList = new ArrayList<>(1);
        DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle("rim_invoice",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (mainDynamicObject != null) {
            DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
            if (!CollectionUtils.isEmpty(userEntry)) {
                userList = userEntry.stream().filter(f -> f.getDynamicObject("collect_user") != null)
                        .map(m -> m.getDynamicObject("collect_user").getPkValue()).collect(Collectors.toList());
            }
        }
        LOGGER.info("合规性校验开始比较采集人：{}，{}", userList, compareValue);
        String delete = invoiceMap.get("delete") + "";
        boolean isFirst;
        // true首次采集
        if (!"1".equals(delete)) {
            isFirst = true;
        } else {
            // Only a deleted invoice (delete "1") can be a repeat collection. MN is read from
            // invoice_detail_tag detail.ext_info when check_status is "2", otherwise from
            // ext_info. A parse failure leaves MN empty, which counts as first collection.
            JSONObject invoice = new JSONObject(invoiceMap);
            String MN = "";
            try {
                if ("2".equals(invoice.getString("check_status"))) {
                    Object uncheckTag = invoiceMap.get("invoice_detail_tag");
                    if (uncheckTag != null) {
                        JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
                        JSONObject extInfo = tagObject.getJSONObject("detail").getJSONObject("ext_info");
                        MN = extInfo.getString("MN");
                    }
                } else {
                    MN = invoice.getJSONObject("ext_info").getString("MN");
                }
            } catch (Exception e){
                LOGGER.info("get MN fail :{}", e);
            }
            //true 首次采集
            isFirst = StringUtils.isEmpty(MN) || "1".equals(MN);
        }

        if (isFirst) {
            LOGGER.info("首次采集-不比较采集人");
            return false;
        }
        Object currentUser = RequestContext.get().getCurrUserId();
        boolean isOwner = userList.contains(currentUser);
        // Requires compareValue to be a List whose first element is a String, otherwise a
        // ClassCastException is thrown. "0" hits when the current user is one of the collectors
        // and "1" hits when not. Any other value, or a cp other than CHECKBOXEQUAL, is no hit.
        String compareValueStr = (String) ((List) compareValue).get(0);
        if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(cp)) {
            if ("0".equals(compareValueStr)) {
                return isOwner;
            } else if ("1".equals(compareValueStr)) {
                return !isOwner;
            }
        }
        return false;
    }

    /**
     * 二次比较:购方名称与税号校验时,名称的已使用时间早于开票日期则视为命中
     */
    private static String secondCompare(String firstResult, VerifyItem item, Map<String, Object> invoiceMap) {
        if ("buyer_name_and_tax_no".equals(item.getConfigType())) {
            try {
                Object nameKey = getInvoiceValue("buyer_name_and_tax_no", invoiceMap, "");
                if (item.getExtParam() == null || nameKey == null) {
                    return firstResult;
                }
                // 不为null,说明这些名称中一些已经使用过
                Map<String, Date> usedNameMap = (Map<String, Date>) item.getExtParam();
                // 开票日期
                Object invoiceDate = invoiceMap.get("invoice_date");
                // 该名称对应的已使用时间
                Date date = usedNameMap.get(nameKey);
                if (date == null || invoiceDate == null) {
                    return firstResult;
                }
                // 如果发票时间,大于已使用的时间,返回命中
                if (date.compareTo((Date) invoiceDate) < 0) {
                    return "true";
                }
                return firstResult;
            } catch (Exception e) {
            }
            return firstResult;
        }
        return firstResult;
    }

    /**
     * 购方名称与税号校验时,从比较值中去掉已使用过的名称
     */
    private static Object dealCompareValue(VerifyItem item, Object compareValue) {
        // 移除已使用过的名称
        if (item.getExtParam() != null && "buyer_name_and_tax_no".equals(item.getConfigType())) {
            // Keeps the original order. compareValue must be a List of String, and the result may
            // be empty when every name was used.
            List<String> newList = new ArrayList<>(8);
            List<String> nameList = (List<String>) compareValue;
            Map<String, Date> usedNameMap = (Map<String, Date>) item.getExtParam();
            for (String name : nameList) {
                if (!usedNameMap.containsKey(name)) {
                    newList.add(name);
                }
            }
            return newList;
        }
        return compareValue;
    }

    public static JSONArray verifySequenceNo(Map<String, Object> customParam, JSONArray dataJson){
        // Keyed by trimmed serial number. Duplicate serials collapse to the last invoice, and both
        // positions get that object back. A missing serial uses the key "".
        JSONObject invoiceMap = new JSONObject(dataJson.size());
        for(int i = 0; i < dataJson.size(); i++){
            JSONObject invoice = dataJson.getJSONObject(i);
            String serialNo = StringUtils.trimToEmpty(verifySequenceNoGetValue(invoice, "serialNo", "serial_no"));
            invoiceMap.put(serialNo, invoice);
        }
        invoiceMap = verifySequenceNo(customParam, invoiceMap);
        for(int i = 0; i < dataJson.size(); i++){
            JSONObject invoice = dataJson.getJSONObject(i);
            String serialNo = StringUtils.trimToEmpty(verifySequenceNoGetValue(invoice, "serialNo", "serial_no"));
            dataJson.set(i, invoiceMap.get(serialNo));
        }
        return dataJson;
    }

    /**
     * Prefers the camelCase key and falls back to the snake_case key when the value is empty or
     * the text "null". For invoiceType only, values longer than 2 characters are mapped through
     * InputInvoiceTypeEnum.getAwsType, whichever key supplied them.
     */
    private static String verifySequenceNoGetValue(JSONObject invoice, String key1, String key2){
        String val = invoice.getString(key1);
        if(StringUtils.isEmpty(val) || "null".equals(val))
            val = invoice.getString(key2);
        if(!StringUtils.isEmpty(val) && val.length() > 2 && "invoiceType".equals(key1))
            return InputInvoiceTypeEnum.getAwsType(val);
        return val;
    }

    /**
     * 对重复发票，进行连号重复合规性校验
     *
     * @param customParam
     * @param dataJson 以流水号为键的发票数据
     */
    public static JSONObject verifySequenceNo(Map<String, Object> customParam, JSONObject dataJson) {

        JSONObject config = getVerfifyConfig(customParam);
        // Without a config the data is returned unchanged. Value "3" or an empty sequence_type
        // also disables the check.
        if (null == config) return dataJson;
        String configValue;
        String seqinvoiceType;
        configValue = config.getString("sequence_no");
        seqinvoiceType = config.getString("sequence_type");
        if (StringUtils.isNotEmpty(seqinvoiceType) && StringUtils.isNotEmpty(configValue) && !"3".equals(configValue)) {
            // A missing sequence_size defaults to 1.
            Integer seqinvoiceSize = config.getInteger("sequence_size");
            if (seqinvoiceSize == null) {
                seqinvoiceSize = 1;
            }
            Iterator<String> it = dataJson.keySet().iterator();
            List<Map<String, Object>> existInvoiceList = new ArrayList<>(dataJson.size());
            List<Map<String, Object>> afterFirstCheckInvoiceList = new ArrayList<>(dataJson.size());
            Map<String, String> existMap = new HashMap<>(dataJson.size());
            //获取连续发票 为了最后获取消息提示用
            while (it.hasNext()) {
                String serialNo = it.next();
                JSONObject invoice = dataJson.getJSONObject(serialNo);
                // 跳过未入库的发票
                if ("1".equals(invoice.getString("notInDB"))) {
                    continue;
                }
                // 获取发票类型、发票代码、发票号码
                String invoiceCode = StringUtils.trimToEmpty(verifySequenceNoGetValue(invoice, "invoiceCode", "invoice_code"));
                String invoiceNo = verifySequenceNoGetValue(invoice, "invoiceNo", "invoice_no");
                String invoiceType = verifySequenceNoGetValue(invoice, "invoiceType", "invoice_type");
                // 校验发票类型
                if (seqinvoiceType.indexOf(String.format(",%s,", invoiceType)) < 0) {
                    continue;
                }
                Map<String, Object> invoiceInfo = new HashMap<>(8);
                // Type, code and number are joined without a separator.
                String invoiceKey = invoiceType + invoiceCode + invoiceNo;
                invoiceInfo.put("invoiceCode", invoiceCode);
                invoiceInfo.put("invoiceNo", invoiceNo);
                invoiceInfo.put("invoiceType", invoiceType);
                invoiceInfo.put("invoiceKey", invoiceKey);
                invoiceInfo.put("serialNo", serialNo);
                // 获取连续的号码
                List<String> list = getSequenceNoList(invoiceNo, seqinvoiceSize);
                if (list == null || list.isEmpty()) {
                    continue;
                }
                invoiceInfo.put("seqNoList", list);
                existInvoiceList.add(invoiceInfo);
                existMap.put(invoiceKey, serialNo);
            }
            Map<String, List<String>> queryInvoiceMap = new HashMap<>(dataJson.size());
            Map<String, List<Map<String, String>>> seqInvoiceMap = new HashMap<>(dataJson.size());
            for (Map<String, Object> map : existInvoiceList) {
                // Pass "1" checks sequence numbers against invoices in this batch via existMap.
                // Pass "2" checks them against the database results, so the batch is checked
                // before the query.
                setVerifySequenceNoResult(map, configValue, existMap, dataJson, seqInvoiceMap, "1");
                List<String> seqNolist = (List<String>) map.get("seqNoList");
                // Numbers are grouped per type and code, so one query covers every invoice sharing
                // them. The list may hold repeated numbers.
                String code = map.get("invoiceType").toString() + '|' + map.get("invoiceCode");
                List<String> list = queryInvoiceMap.get(code);
                if (list == null) {
                    list = new ArrayList<>(seqNolist.size());
                }
                list.addAll(seqNolist);
                queryInvoiceMap.put(code, list);
                afterFirstCheckInvoiceList.add(map);
            }
            // Skips the database query when no invoice qualified.
            if (!afterFirstCheckInvoiceList.isEmpty()) {
                Map<String, String> invocieMap = querySequenceNo(queryInvoiceMap);
                for (Map<String, Object> map : afterFirstCheckInvoiceList) {
                    setVerifySequenceNoResult(map, configValue, invocieMap, dataJson, seqInvoiceMap, "2");
                }
            }
            setVerifySequenceNoResultMsg(customParam, dataJson, seqInvoiceMap, configValue);
        }
        return dataJson;
    }

    /**
     * 查询库中连号发票已关联的报销单号,按流水号汇总,多个单号以逗号分隔(排除当前单据)
     */
    private static Map<String, String> querySerialExpense(Map<String, List<Map<String, String>>> seqInvoiceMap,
                                                          Map<String, Object> customParam) {
        // Only entries with seqType "2" (found in the database) are queried.
        List<String> seqNoList = new ArrayList<>(seqInvoiceMap.size());
        for (Map.Entry<String, List<Map<String, String>>> entry : seqInvoiceMap.entrySet()) {
            List<Map<String, String>> mapList = entry.getValue();
            for (Map<String, String> map : mapList) {
                if ("2".equals(map.get("seqType"))) {
                    seqNoList.add(map.get("serialNo"));
                }
            }
        }
        Map<String, String> resultMap = new HashMap<>(seqNoList.size());
        if (!seqNoList.isEmpty()) {
            QFilter filter = new QFilter("serial_no", "in", seqNoList);
            QFilter statusfilter = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                    "expense_num,expense_id,status,serial_no,reimbursingid,resource",
                    new QFilter[]{filter, statusfilter});
            String billId = String.valueOf(customParam.get("billId"));
            if (!CollectionUtils.isEmpty(collection)) {
                // A serial number gets an entry only after one relation survives the skip, so
                // serials linked only to the current bill are absent. LinkedHashSet drops repeated
                // numbers in first-seen order, e.g. E1,E2,E1 gives "E1,E2".
                Map<String, LinkedHashSet<String>> expenseMap = new HashMap<>(collection.size());
                for (DynamicObject expense : collection) {
                    String serialNo = expense.getString("serial_no");
                    LinkedHashSet<String> list = expenseMap.get(serialNo);
                    if (list == null) {
                        list = new LinkedHashSet<>(4);
                    }
                    String expenseId = expense.getString("expense_id");
                    String reimbursingid = expense.getString("reimbursingid");
                    String resource = expense.getString("resource");
                    // 跳过当前单据自身的关联
                    if ("aws".equals(resource) && billId.equals(reimbursingid) || billId.equals(expenseId)) {
                        continue;
                    }
                    list.add(expense.getString("expense_num"));
                    expenseMap.put(serialNo, list);
                }
                for (Map.Entry<String, LinkedHashSet<String>> entry : expenseMap.entrySet()) {
                    resultMap.put(entry.getKey(), String.join(",", entry.getValue()));
                }
            }
        }
        return resultMap;
    }

    /**
     * 查询库中连号发票已关联的报销单id和单号,按流水号分组(排除当前单据)
     */
    private static Map<String, List<Map<String, String>>> querySerialExpenseIdAndNum(Map<String, List<Map<String, String>>> seqInvoiceMap,
                                                                                    Map<String, Object> customParam) {
        List<String> seqNoList = new ArrayList<>(seqInvoiceMap.size());
        for (Map.Entry<String, List<Map<String, String>>> entry : seqInvoiceMap.entrySet()) {
            List<Map<String, String>> mapList = entry.getValue();
            for (Map<String, String> map : mapList) {
                if ("2".equals(map.get("seqType"))) {
                    seqNoList.add(map.get("serialNo"));
                }
            }
        }
        Map<String, List<Map<String, String>>> resultMap = new HashMap<>(seqNoList.size());
        if (!seqNoList.isEmpty()) {
            QFilter filter = new QFilter("serial_no", "in", seqNoList);
            QFilter statusfilter = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                    "expense_num,expense_id,status,serial_no,reimbursingid,resource",
                    new QFilter[]{filter, statusfilter});
            String billId = String.valueOf(customParam.get("billId"));
            if (!CollectionUtils.isEmpty(collection)) {
                for (DynamicObject expense : collection) {
                    String serialNo = expense.getString("serial_no");
                    List<Map<String, String>> list = resultMap.get(serialNo);
                    if (list == null) {
                        list = new ArrayList<>(4);
                    }
                    String expenseId = expense.getString("expense_id");
                    String reimbursingid = expense.getString("reimbursingid");
                    String resource = expense.getString("resource");
                    // 跳过当前单据自身的关联
                    if ("aws".equals(resource) && billId.equals(reimbursingid) || billId.equals(expenseId)) {
                        continue;
                    }
                    Map<String, String> expenseIdAndNum = new HashMap<>(2);
                    expenseIdAndNum.put("expense_id", expenseId);
                    expenseIdAndNum.put("expense_num", expense.getString("expense_num"));
                    list.add(expenseIdAndNum);
                    resultMap.put(serialNo, list);
                }
            }
        }
        return resultMap;
    }

}
