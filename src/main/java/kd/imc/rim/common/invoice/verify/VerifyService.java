/*
 * Checks collected invoices against a configurable compliance scheme and turns each hit into a
 * VerifyResultDto carrying a plain and an HTML message. getVerfifyConfig picks the best-matching
 * scheme and caches it in the caller's parameter map under "rimVerifyConfig". getVerifyItem turns
 * each configured check into a VerifyItem with VerifyQFilter rows, and compare evaluates one item
 * against an invoice field map and fills its messages through setMsg. verifySequenceNo separately
 * finds invoices with neighbouring numbers in the batch and in stored data, then rewrites each
 * invoice's result fields. queryExpenseInfo computes how much of each invoice amount expense bills
 * already use.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyQFilter;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.InvoiceCollectEditService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ScriptUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票合规性校验
 */
public class VerifyService {

    /**
     * Shared class logger. Every method in the class is static, so this single static instance
     * serves all calls.
     */
    private static Log LOGGER = LogFactory.getLog(VerifyService.class);

    /**
     * Evaluates one VerifyItem against the invoice field map and returns a filled result when the
     * rule hits, or null when it does not. A single filter is compared directly; a black_list item
     * hits when any filter hits; other multi-filter items are joined into a boolean expression and
     * evaluated by ScriptUtils. The text result then passes through secondCompare, a few
     * filter-less types are forced to hit, and setMsg builds the message from the last invoice and
     * compare values seen.
     */
    public static VerifyResultDto compare(VerifyItem item, Map<String, Object> param, Map<String, Object> invoiceMap) {

        List<VerifyQFilter> filterList = item.getFilterList();
        StringBuilder resutSb = new StringBuilder();
        String result = "false";
        Object invoiceValue = null;
        Object compareValue = null;

        // getVerfifyConfig stores the resolved scheme back into param, so calling compare once per
        // item loads the scheme from the database only once per param map.
        JSONObject config = getVerfifyConfig(param);
        // ignore_special_char is a comma list of option codes later read by
        // trimSpecialSymbols(list, value). Empty pieces are dropped, so a missing setting yields
        // an empty list, which selects the default trim, bracket and dash handling.
        String ignore_special_char = config.getString("ignore_special_char") == null ?
                "" : config.getString("ignore_special_char");
        // 过滤空数据
        List<String> ignoreSpecialChar = Arrays.stream(ignore_special_char.split(","))
                .filter(f -> !"".equals(f)).collect(Collectors.toList());
        //单个条件字段比较
        if (filterList.size() == 1) {
            // Only this single-filter path passes the ignore options into getInvoiceValue; the
            // multi-filter paths below call the three-argument overload, which cleans names with
            // the fixed default rules.
            VerifyQFilter filter = filterList.get(0);
            invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap, filter.getProperty(), ignoreSpecialChar);
            compareValue = filter.getValue();
            // word_like filters come from sensitive_word items. compareLike returns the matched
            // words as its right side, and that text replaces compareValue so the message names
            // only the words found. For example goods names containing "pen" checked against [pen,
            // ink] give (true, "pen").
            if ("word_like".equals(filter.getCp())) {
                Pair<Boolean, String> pair = compareLike(invoiceValue, compareValue);
                result = pair.getLeft().toString();
                compareValue = pair.getRight();
            } else {
                result = compare(invoiceValue, filter.getCp(), compareValue, invoiceMap).toString();
            }
        } else {
            // A black_list item carries a saler_name filter followed by a saler_tax_no filter,
            // both with the IN operator against the configured black list.
            if ("black_list".equals(item.getConfigType())) {
                List<String> compareResult = new ArrayList<>(filterList.size());
                // The seller name is read before the loop because invoiceValue is overwritten each
                // round; after the loop it holds the value of the last filter, the seller tax
                // number.
                Object invoiceValueSalerName = invoiceMap.get("saler_name");
                for (VerifyQFilter filter : filterList) {
                    invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap,  filter.getProperty());
                    compareValue = filter.getValue();
                    compareResult.add(compare(invoiceValue, filter.getCp(), compareValue, invoiceMap).toString());
                }
                // 任一条件命中即为命中
                result = "false";
                // One matching filter is enough. For example a listed tax number with an unlisted
                // name still hits, and the message value becomes "seller name" plus a space plus
                // the tax number.
                if (compareResult.contains("true")) {
                    result = "true";
                    invoiceValue = invoiceValueSalerName + " " + invoiceValue;
                }
            } else {
                // Builds a text expression from each filter's boolean result, brackets and logic.
                // For example a type filter that is true with logic "0", then rows false with
                // logic "1" and true with an added closing bracket, produce "true&&(false||true)",
                // which evaluates to true.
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
                try {
                    LOGGER.info("compare_scriptEngine:" + resutlStr);
                    // Any evaluation failure is logged with the expression and treated as a miss
                    // rather than raised to the caller.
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
            // These three item types are built in getVerifyItem only when their condition already
            // holds and carry no filters, so whatever the empty expression step produced is
            // replaced by a hit here.
            result = "true";
        }

        // Only a hit builds a result; a miss falls through to the final null.
        if ("true".equals(result)) {
            VerifyResultDto dto = new VerifyResultDto(item.getConfigType(), item.getConfig());
            dto.setKey(item.getKey());
            // 购方名称校验时,使用传入的原始购方名称作为比较值
            if ("buyer_name".equals(item.getConfigType())
                    && StringUtils.isNotBlank(param.get("originalBuyerName"))) {
                // When the caller supplied the untrimmed buyer name, the message shows that text
                // instead of the cleaned list used for matching.
                compareValue = param.get("originalBuyerName");
            }
            // dealCompareValue removes former company names from the buyer name-and-tax list so
            // the message lists only the names currently registered.
            setMsg(dto, invoiceValue, dealCompareValue(item, compareValue), invoiceMap);
            if ("repeat_expense".equals(item.getConfigType())) {
                // A repeat_expense item matches on availableAmount equal to zero, but it is
                // reported only when queryExpenseNum finds bills in expenseBillList that occupy
                // the invoice; with no such bills the hit is dropped and null returned.
                Boolean flag = queryExpenseNum(param, invoiceMap, dto);
                if (!flag) {
                    return null;
                }
            } else if ("custom_config".equals(item.getConfigType())
                    || "filetype_config".equals(item.getConfigType())
                    || ("e_rec_check_compare").equals(item.getConfigType())
                    || ("owner_repeat").equals(item.getConfigType())) {
                // For these types the name and message come from the configured item, replacing
                // the text setMsg produced or left empty.
                dto.setName(item.getName());
                dto.setMsg(item.getMsg());
            }
            return dto;
        }
        return null;
    }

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
        // Only the combined buyer name-and-tax check has a second stage; every other type returns
        // its first result untouched.
        if ("buyer_name_and_tax_no".equals(item.getConfigType())) {
            try {
                // nameKey is the invoice's "name-taxno" text, or a list when the invoice holds
                // several buyers; a list key finds no date in the used-name map, so the first
                // result stands.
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
            // For this type compareValue is the list of current and former "name-taxno" pairs
            // built in getVerifyItem. For example [A-1, OldA-1] with OldA-1 in the used-name map
            // becomes [A-1].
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

    /**
     * Array form of the sequence check: it keys the invoices by serial number, runs the map-based
     * verifySequenceNo, then writes the updated objects back into the same array slots.
     */
    public static JSONArray verifySequenceNo(Map<String, Object> customParam, JSONArray dataJson){
        JSONObject invoiceMap = new JSONObject(dataJson.size());
        for(int i = 0; i < dataJson.size(); i++){
            JSONObject invoice = dataJson.getJSONObject(i);
            // The serial number is read as serialNo or serial_no and trimmed so the same key is
            // built again when writing back.
            String serialNo = StringUtils.trimToEmpty(verifySequenceNoGetValue(invoice, "serialNo", "serial_no"));
            invoiceMap.put(serialNo, invoice);
        }
        invoiceMap = verifySequenceNo(customParam, invoiceMap);
        for(int i = 0; i < dataJson.size(); i++){
            JSONObject invoice = dataJson.getJSONObject(i);
            String serialNo = StringUtils.trimToEmpty(verifySequenceNoGetValue(invoice, "serialNo", "serial_no"));
            // Writing back by serial number keeps the caller's array order while picking up the
            // updated result fields.
            dataJson.set(i, invoiceMap.get(serialNo));
        }
        return dataJson;
    }

    /**
     * Reads key1 first and falls back to key2 when the value is missing or the literal text
     * "null". An invoiceType value longer than two characters is converted with
     * InputInvoiceTypeEnum.getAwsType so every later comparison uses the short type code.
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

        // The scheme's sequence_no value is the alert level, sequence_type the invoice types
        // checked, and sequence_size how many numbers on each side count as neighbours.
        JSONObject config = getVerfifyConfig(customParam);
        if (null == config) return dataJson;
        String configValue;
        String seqinvoiceType;
        configValue = config.getString("sequence_no");
        seqinvoiceType = config.getString("sequence_type");
        // Level "3" switches the check off; the check also needs a non-empty type list.
        if (StringUtils.isNotEmpty(seqinvoiceType) && StringUtils.isNotEmpty(configValue) && !"3".equals(configValue)) {
            // With no size set, one number on each side is checked: invoice 100 looks for 99 and
            // 101.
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
                // The key joins type code, trimmed invoice code and number with no separator, the
                // same layout querySequenceNo builds from database rows, so both lookups share one
                // key format.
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
                // existMap holds every eligible invoice in this batch, so the first pass below
                // finds neighbours without a database call.
                existMap.put(invoiceKey, serialNo);
            }
            Map<String, List<String>> queryInvoiceMap = new HashMap<>(dataJson.size());
            Map<String, List<Map<String, String>>> seqInvoiceMap = new HashMap<>(dataJson.size());
            // First pass, seqType "1", marks neighbours that are in the same batch; every eligible
            // invoice is also queued for the database pass.
            for (Map<String, Object> map : existInvoiceList) {
                setVerifySequenceNoResult(map, configValue, existMap, dataJson, seqInvoiceMap, "1");
                List<String> seqNolist = (List<String>) map.get("seqNoList");
                // Neighbour numbers are grouped per "type|code" key so querySequenceNo can query
                // each code once with an in-list of numbers. For example two type X invoices with
                // code C give one key "X|C" holding all their neighbours.
                String code = map.get("invoiceType").toString() + '|' + map.get("invoiceCode");
                List<String> list = queryInvoiceMap.get(code);
                if (list == null) {
                    list = new ArrayList<>(seqNolist.size());
                }
                list.addAll(seqNolist);
                queryInvoiceMap.put(code, list);
                afterFirstCheckInvoiceList.add(map);
            }
            if (!afterFirstCheckInvoiceList.isEmpty()) {
                // Second pass, seqType "2", matches neighbours against stored invoices with the
                // listed expense statuses; its matches are added after the batch matches in
                // seqInvoiceMap.
                Map<String, String> invocieMap = querySequenceNo(queryInvoiceMap);
                for (Map<String, Object> map : afterFirstCheckInvoiceList) {
                    setVerifySequenceNoResult(map, configValue, invocieMap, dataJson, seqInvoiceMap, "2");
                }
            }
            // Messages are built only after both passes, because one invoice can collect
            // neighbours from both.
            setVerifySequenceNoResultMsg(customParam, dataJson, seqInvoiceMap, configValue);
        }
        return dataJson;
    }

    /**
     * 查询库中连号发票已关联的报销单号,按流水号汇总,多个单号以逗号分隔(排除当前单据)
     */
    private static Map<String, String> querySerialExpense(Map<String, List<Map<String, String>>> seqInvoiceMap,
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
        Map<String, String> resultMap = new HashMap<>(seqNoList.size());
        if (!seqNoList.isEmpty()) {
            QFilter filter = new QFilter("serial_no", "in", seqNoList);
            QFilter statusfilter = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                    "expense_num,expense_id,status,serial_no,reimbursingid,resource",
                    new QFilter[]{filter, statusfilter});
            String billId = String.valueOf(customParam.get("billId"));
            if (!CollectionUtils.isEmpty(collection)) {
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
        // Only neighbours found in stored data (seqType "2") are looked up; batch neighbours have
        // no bills to show.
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
                    // Each neighbour serial number maps to the list of other bills that use it,
                    // holding each bill's id and number.
                    resultMap.put(serialNo, list);
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据序列号list查询费用发票关联表，统计费用发票关联表已使用的金额，计算可用的金额
     */
    public static Map<String, Map<String, Object>> queryExpenseInfo(List<String> serialNoList, Map<String, BigDecimal> invoiceTotalMap, Map<String, Object> param) {
        // The result maps each serial number to usedAmount and availableAmount, plus
        // expenseBillList for bills other than the current one and allBillUsedAmount and
        // currBillUsedAmount where relations exist. A null or empty serial list returns an empty
        // map.
        Map<String, Map<String, Object>> expenseMap = new HashMap<>(serialNoList == null ? 16 : serialNoList.size());
        if (serialNoList == null || serialNoList.isEmpty()) {
            return expenseMap;
        }
        String billId = StringUtils.trimToEmpty((String) param.get("billId")); //当前报销单Id

        // Without a current bill id no relations are read: every serial gets usedAmount 0 and
        // availableAmount equal to its total, for example total 100 gives used 0 and available
        // 100.
        if (StringUtils.isBlank(billId)) {
            getCalCulateResult(serialNoList, invoiceTotalMap, expenseMap);
            return expenseMap;
        }

        QFilter filter = new QFilter("serial_no", "in", serialNoList);
        QFilter statusfilter = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
        // Rows come newest first ("id desc"); together with currExpenseSet below, the newest
        // relation of the current bill decides its usage for each serial.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "expense_num,expense_id,status,entityid,expense_amount,serial_no,reimbursingid,resource,use_type,groupid,availabilityremainamount", new QFilter[]{filter, statusfilter}, "id desc");
        Set<String> expenseIdSet = new HashSet<>(8);
        collection.forEach(expense -> {
            expenseIdSet.add(expense.getString("expense_id"));
        });
        // Creator names are looked up once for all bills so each occupying bill can carry a
        // display name.
        Map<String, Map<String, String>> userMap = queryExpenseUser(expenseIdSet);

        // Bills listed in relevanceExpenseId are treated like the current bill: their usage counts
        // toward all-bill totals but they are not shown as occupying bills.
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

            // currExpenseSet.add returns false for a serial already handled, so only the first
            // current-bill relation per serial adds to the totals; later ones, and rows whose
            // status is not in use, are skipped.
            if ("aws".equals(resource) && StringUtils.equals(billId, reimbursingid)) { // 来源于aws, 且报销单与当前单据相同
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
            // Every other bill adds to the all-bill usage and is recorded in expenseBillList for
            // the occupancy message.
            calAllBillTotalUsedAmount(map, expense, totalAmount); //所有单据累计已使用

            List<Map<String, Object>> billList = (List<Map<String, Object>>) map.get("expenseBillList");
            if (billList == null) {
                billList = new ArrayList<>(2);
            }
            Map<String, Object> expenseRelationMap = DynamicObjectUtil.dynamicObject2Map(expense);
            Map<String, String> userInfo = userMap.get(expenseId + expenseNum);
            // showUserName is the masked or full creator name prepared by queryExpenseUser.
            if (userInfo != null) expenseRelationMap.put("showUserName", userInfo.get("showUserName")); //替换
            billList.add(expenseRelationMap);
            map.put("expenseBillList", billList);// 记录已经占用发票的费用信息

            BigDecimal totalUsedAmount = (BigDecimal) map.get("usedAmount");// 累计使用金额
            if (totalUsedAmount == null) {
                totalUsedAmount = BigDecimal.ZERO;
            }
            // use_type 1 with an availability flag other than "0" means partial use, so its amount
            // is added; otherwise the bill takes the whole invoice. Total 100 with partial uses 30
            // and 20 gives used 50; one full use gives used 100.
            if (1 == expense.getInt("use_type") && !"0".equals(expense.getString("availabilityremainamount"))) {
                totalUsedAmount = totalUsedAmount.add(expenseAmount);
            } else {
                totalUsedAmount = totalAmount;
            }
            // Usage is capped at the invoice total using absolute values so negative totals behave
            // the same. Total 100, used 110 gives used 100 and available 0; used 30 gives
            // available 70.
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
        // Serials no relation touched still get an entry, so callers can read every requested
        // serial number.
        getCalCulateResult(serialNoList, invoiceTotalMap, expenseMap);
        return expenseMap;
    }

    /**
     * Records the current bill's usage: its own amount for use_type 1, otherwise the whole invoice
     * total. Null arguments are ignored.
     */
    private static void calCurrBillTotalUsedAmount(Map<String, Object> map, DynamicObject expense, BigDecimal totalAmount) {
        if (expense == null || map == null) {
            return;
        }
        BigDecimal expenseAmount = expense.getBigDecimal("expense_amount");// 当期使用金额
        if (1 != expense.getInt("use_type")) {
            expenseAmount = totalAmount;
        }

        map.put("currBillUsedAmount", expenseAmount);
    }

    /**
     * Adds one relation to the running all-bill usage: its amount for use_type 1, the whole
     * invoice total for any other use type. Null arguments are ignored.
     */
    private static void calAllBillTotalUsedAmount(Map<String, Object> map, DynamicObject expense, BigDecimal totalAmount) {
        if (expense == null || map == null) {
            return;
        }

        BigDecimal allBillUsedAmount = (BigDecimal) map.get("allBillUsedAmount"); // 所有单据累计使用金额
        if (allBillUsedAmount == null) {
            allBillUsedAmount = BigDecimal.ZERO;
        }

        BigDecimal expenseAmount = expense.getBigDecimal("expense_amount");// 当期使用金额
        if (1 == expense.getInt("use_type")) {
            allBillUsedAmount = allBillUsedAmount.add(expenseAmount);
        } else {
            allBillUsedAmount = allBillUsedAmount.add(totalAmount);
        }

        map.put("allBillUsedAmount", allBillUsedAmount);
    }

    /**
     * Serials with no entry get usedAmount 0 and availableAmount equal to their total; a serial
     * missing from invoiceTotalMap gets a null available amount.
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

    /**
     * Maps "expense_id + expense_num" to the creator's user id, full name and display name for a
     * set of bill ids. An empty set returns an empty map without querying.
     */
    private static Map<String, Map<String, String>> queryExpenseUser(Set<String> expenseIdSet) {
        Map<String, Map<String, String>> expenseUserMap = new HashMap<>(expenseIdSet.size());
        if (expenseIdSet.size() < 1) return expenseUserMap;
        // 取配置，是否显示全名
        String showAllName = ImcConfigUtil.getValue("rim_config", "show_all_name");

        QFilter expenseIdFilte = new QFilter("expense_id", "in", expenseIdSet);
        DynamicObjectCollection expenseInfoCollect = QueryServiceHelper.query("rim_expense", "expense_id,expense_num,creator_id,creator_name", new QFilter[]{expenseIdFilte});
        // Only rows with a non-blank creator_id are parsed to numbers and passed to the user
        // service.
        List<Long> creatorIds = expenseInfoCollect.stream().filter(v -> StringUtils.isNotBlank(v.getString("creator_id"))).map(v -> Long.parseLong(v.getString("creator_id"))).collect(Collectors.toList());

        List<Map<String, Object>> creatorUserInfoList = UserServiceHelper.get(creatorIds);
        Map<Long, OrmLocaleValue> userIdNameMap = null;
        if (!CollectionUtils.isEmpty(creatorUserInfoList)) {
            // User rows are mapped from id to localized name; with no user rows an empty map keeps
            // the lookups below from failing.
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

            // The creator id is read through BigDecimalUtil and stored as text in userId.
            Long userId = BigDecimalUtil.transDecimal(creator_id).longValue();
            expenseMap.put("userId", userId.toString());
            OrmLocaleValue val = userIdNameMap.get(userId);
            // The name stored on the bill is preferred; the user service name is the fallback, and
            // with neither both names are empty.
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
            // The key joins id and number with no separator, the same way the callers build it
            // when they look a bill up.
            expenseUserMap.put(expenseId + expenseNum, expenseMap);
        }

        return expenseUserMap;
    }

    /**
     * 查询系统单据序列号, 每超过30条数据执行一次查询
     */
    private static Map<String, String> querySequenceNo(Map<String, List<String>> queryInvoiceMap) {
        // Builds one SQL statement that ORs a group per "type|code" key and runs it whenever the
        // queued numbers pass 30. The result maps "type code + trimmed invoice code + number" to
        // the stored serial number, matching the keys verifySequenceNo builds.
        long start = System.currentTimeMillis();
        Map<String, String> invocieMap = new HashMap(16);
        // Only rows with fdelete '1' and one of the listed fexpense_status values count as stored
        // neighbours.
        String selectSql = "select fserial_no,finvoice_code,finvoice_no,finvoice_type from t_rim_invoice where fdelete='1' and fexpense_status in('30','60','65','70') and (";

        StringBuilder whereSql = new StringBuilder();
        whereSql.append(selectSql);
        int i = 0;
        int dbTimes = 0;
        for (Map.Entry<String, List<String>> entry : queryInvoiceMap.entrySet()) {
            // The key was built as "type|code"; the part before the bar is the short type code and
            // is turned back into the stored numeric type.
            int splitIndex = entry.getKey().indexOf('|');
            String invoiceTypeAws = entry.getKey().substring(0, splitIndex);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
            String invoiceCode = entry.getKey().substring(splitIndex + 1);
            if (i > 0) {
                whereSql.append(" or ");
            }
            whereSql.append(" ( finvoice_type=").append(invoiceType);
            // Single quotes in the code are doubled inside the literal, and an empty code is
            // written as a single-space literal.
            whereSql.append(" and finvoice_code='").append(StringUtils.isEmpty(invoiceCode) ? ' ' : invoiceCode.replace("'", "''")).append("'");
            whereSql.append(" and finvoice_no in(").append(DBUtils.getSqlCondition(entry.getValue())).append("))");
            // 累计超过30条数据时查询一次
            i += entry.getValue().size();
            if (i > 30) {

                whereSql.append(')');
                List<Map<String, Object>> queryList = DBUtils.query(whereSql.toString());
                for (Map<String, Object> invoice : queryList) {
                    // Stored types are turned back into short codes so the key matches the lookup
                    // key in setVerifySequenceNoResult.
                    invocieMap.put(InputInvoiceTypeEnum.getAwsType((invoice.get("FINVOICE_TYPE"))) + StringUtils.trimToEmpty((String) invoice.get("FINVOICE_CODE")) + invoice.get("FINVOICE_NO"), (String) invoice.get("FSERIAL_NO"));
                }

                i = 0;
                whereSql = new StringBuilder();
                whereSql.append(selectSql);
                dbTimes++;
            }
        }
        // Groups left after the last full batch are queried here; the counter is zero only when
        // nothing is pending.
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
        // Looks up each neighbour number of one invoice in existMap, using the same "type + code +
        // number" key, and appends every match, tagged with seqType, to that invoice's list in
        // seqInvoiceMap. Returns whether any match was found.
        List<String> seqNolist = (List<String>) invoiceInfo.get("seqNoList");
        boolean isSeq = false;
        String serialNo = (String) invoiceInfo.get("serialNo");
        List<Map<String, String>> seqList = new ArrayList<>(seqNolist.size());

        // 遍历所有连号的发票,找到已存在的连号发票
        for (String no : seqNolist) {
            String invoiceCode = invoiceInfo.get("invoiceCode").toString();
            // Neighbours are matched only within the same type and invoice code, so equal numbers
            // under another code never count.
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
            // The second pass appends to the list the first pass created, so one invoice can hold
            // both batch and stored neighbours.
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

	/**
	 * For each stored invoice, rebuilds or removes its sequence_no entry in verifyResult from the
	 * neighbours collected, then recomputes errorLevel, validateMessage and validateMessage_html
	 * from the remaining results.
	 */
	private static void setVerifySequenceNoResultMsg(Map<String, Object> customParam, JSONObject dataJson, Map<String, List<Map<String, String>>> seqInvoiceMap, String configValue) {
    	// 查询连号发票关联的费控单据id和单号
    	Map<String, List<Map<String, String>>> expenseMap = querySerialExpenseIdAndNum(seqInvoiceMap, customParam);

    	// Collects the bill ids of all stored neighbours so one queryExpenseUser call serves every
    	// invoice.
    	Set<String> expenseIds = Optional.ofNullable(expenseMap).orElseGet(Collections::emptyMap).values().stream().filter(Objects::nonNull).flatMap(list -> list.stream().filter(Objects::nonNull).map(map -> map.get("expense_id")))
    			.filter(Objects::nonNull).collect(Collectors.toSet());

    	// 查询费控单据的报销人
    	Map<String, Map<String, String>> userMap = queryExpenseUser(expenseIds);
		Iterator<String> it = dataJson.keySet().iterator();
		while (it.hasNext()) {
			String serialNo = it.next();
			// 发票详细信息
			JSONObject invoice = dataJson.getJSONObject(serialNo);
			if("1".equals(invoice.getString("notInDB"))){
				continue;
			}
			// 错误等级
			String level=invoice.getString("errorLevel");
			if(StringUtils.isEmpty(level)){
				level="3";
			}
			// 校验结果
			JSONArray array = invoice.getJSONArray("verifyResult");
			// Finds the existing sequence_no entry, so it can be replaced with the detailed
			// message or removed when no neighbour remains.
			int index = -1;
			if (!CollectionUtils.isEmpty(array)) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject verifyResult = array.getJSONObject(i);
					if ("sequence_no".equals(verifyResult.getString("configType"))) {
						index = i;
						break;
					}
				}
			}

			// 当前发票的连号信息
			List<Map<String, String>> seqList = seqInvoiceMap.get(serialNo);
			boolean isseq = false;
			// 没有连号信息直接删除连号结果
			if (seqList != null) {
				// setMsg fills the default name and key; the detailed message is set below.
				VerifyResultDto dto = new VerifyResultDto("sequence_no", configValue, "sequenceNum");
				setMsg(dto, null, null, new HashMap<>(1));
                StringBuilder msg1 = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();
                List<JSONObject> array1 = new ArrayList<>(4);
                int idx = 0;
				for (Map<String, String> map : seqList) {
					String msg = null;
					// 发票连号-同一份xml连号
					if ("1".equals(map.get("seqType"))) {
						if(msg1.length()<1){
							msg1.append(ResManager.loadKDString("本单内存在连号发票：  ","VerifyService_0","imc-rim-common",new Object[0])).append(map.get("invoiceNo"));
						}else{
							msg1.append(',').append(map.get("invoiceNo"));
						}
						isseq = true;
					}
					// 外部连号
					if ("2".equals(map.get("seqType"))) {
			    		// 连号发票serialNo+费控单据+用户
						String seqSerialNo = map.get("serialNo");
			    		// Stored neighbours that no other bill uses are skipped, so stored data
			    		// alone does not raise the alert.
			    		List<Map<String, String>> seqExpenseIdAndNum = expenseMap.get(seqSerialNo);
			    		if (CollectionUtils.isEmpty(seqExpenseIdAndNum)){
			    			continue;
			    		}
						// The heading for stored neighbours is added once, both as the first HTML
						// item and at the start of the plain text.
						if(array1.size()==0){
							JSONObject json=new JSONObject();
							json.put("msg",ResManager.loadKDString("其他单据存在连号发票：","VerifyService_1","imc-rim-common",new Object[0]));
							array1.add(json);
							msg2.append(ResManager.loadKDString("其他单据存在连号发票：","VerifyService_1","imc-rim-common",new Object[0]));
						}

			    		// 处理费控单据号的展示顺序和换行显示
						StringBuilder sb = new StringBuilder();
						// Bills are deduplicated on id, number and display name, so one bill
						// linked twice is shown once.
						Set<String> deduplicateSet = new HashSet<>(seqExpenseIdAndNum.size());
						int displayCount = 0;
			    		for(int i = 0; i < seqExpenseIdAndNum.size(); i++) {
			    			Map<String, String> singleSeq = seqExpenseIdAndNum.get(i);
			    			if (singleSeq == null) {
			    				continue;
			    			}
			    			String expenseNo = singleSeq.get("expense_num");
			    			if (StringUtils.isEmpty(expenseNo)) {
			    				continue;
			    			}
			    			String expenseId = singleSeq.get("expense_id");
			    			Map<String, String> userInfo = userMap.get(expenseId + expenseNo);
			    			String userName = userInfo != null ? userInfo.get("showUserName") : "";
							String deduplicateKey = StringUtils.trimToEmpty(expenseId) + "_" + expenseNo + "_" + StringUtils.trimToEmpty(userName);
			    			// Set.add returns false for a key already seen, which skips the
			    			// repeat.
			    			if (!deduplicateSet.add(deduplicateKey)) {
			    				continue;
			    			}
			    			// 每2个换行
			    			if (displayCount != 0 && displayCount % 2 == 0) {
			    				sb.append("<br>");
			    			}

			    			// 单据1,用户名1
			    			// 单据2,用户名2
			    			// 单据3,用户名3
			    			sb.append(expenseNo);
			    			if (userInfo != null) {
		    					sb.append(',').append(userName);
			    			}
							if (displayCount < (deduplicateSet.size()-1)) {
			    				sb.append(' ');
			    			}
							displayCount++;
			    		}
						JSONObject json=new JSONObject();
						StringBuilder mm1 = new StringBuilder();
						String s = ResManager.loadKDString("%1$s.发票%2$s,单据(%3$s)","VerifyService_54","imc-rim-common",new Object[0]);
						// Each stored neighbour gets a numbered line with its invoice number and
						// the bill list, with the number counting from 1 per invoice.
						msg = String.format(s,++idx,map.get("invoiceNo"),sb.toString());
						mm1.append(msg);
						msg2.append(mm1);
						json.put("msg",mm1.toString());
						array1.add(json);

						isseq = true;
					}
				}
				// The batch line, when present, is inserted at the head of the HTML item list so
				// it renders before the numbered stored neighbours.
				if(msg1.length()>10){
					JSONObject json=new JSONObject();
					json.put("msg",msg1.toString());
					array1.add(0,json);
				}

				// 有连号存入验证结果
				if (isseq) {
					// The plain message joins the batch text and the stored text into one
					// sentence; the HTML version comes from the item list.
					String mmsg = String.format(ResManager.loadKDString("发票连号，%1$s%2$s。","VerifyService_55","imc-rim-common",new Object[0]),msg1.toString(),msg2.toString());
					dto.setMsg(mmsg);
					dto.setHtmlMsg(getResultHtmlByJsonItem(array1));
					// The detailed result replaces the earlier sequence_no entry at the position
					// found above.
					array.set(index, dto);
				} else if (index > -1) {
					// 没有连号，删除结果中的连号验证结果
					array.remove(index);
				}
			} else {
				// 没有连号，删除结果中的连号验证结果
				if (index > -1) {
					// An invoice with no neighbours loses any sequence_no entry it had.
					array.remove(index);
				}
			}
			// 取校验结果中最小的等级，默认为3
			if(!CollectionUtils.isEmpty(array)) {
				// The error level is the smallest config value among the remaining results, where
				// smaller means more severe. Results with configs "2" and "1" give "1"; with no
				// results the level read before is kept.
				level = "3";
				for(int i=0;i<array.size();i++) {
					JSONObject verifyResult = array.getJSONObject(i);
					String config = verifyResult.getString("config");
					if(Integer.parseInt(config)<Integer.parseInt(level)) {
						level=config;
					}
				}
			}
			// All four fields are rewritten so the stored level and both message texts match the
			// edited result list.
			invoice.put("errorLevel", level);
			invoice.put("verifyResult", array);
			invoice.put("validateMessage", getResultMsg(array));
			invoice.put("validateMessage_html", getResultMsgHtml(array));
		}
	}


	/**
	 * Returns the scheme cached in param when present. Otherwise it loads the best-matching
	 * scheme, adds the global black list, sensitive words and the custom and file-type rule texts,
	 * and caches the result. With no scheme at all a default with four checks at level "0" is
	 * cached instead.
	 */
	public static JSONObject getVerfifyConfig(Map<String, Object> param) {
		// The cache key is "rimVerifyConfig"; a caller that puts its own config there bypasses the
		// database.
		JSONObject config = CommonUtils.getJsonValue(param, JSONObject.class, new String[]{"rimVerifyConfig"});
		if (config != null) {
			return config;
		}
		config = new JSONObject();
		// getConfigId chooses the scheme by organization and bill type; null means no enabled
		// scheme applies.
		Object id = getConfigId(param);
		if (id != null) {
			DynamicObject configObject = BusinessDataServiceHelper.loadSingle(id, "rim_verify");
			LOGGER.info("获取合规性校验规则组织:{},单据类型:{},合规性校验方案名称:{}",param.get("orgId"),param.get("billType"),
					configObject.get("name"));
			// base_config holds the level of each check as JSON; its keys become the check types
			// getVerifyItem iterates.
			String base_config = configObject.getString("base_config");
			if (StringUtils.isNotEmpty(base_config)) {
				JSONObject json = JSONObject.parseObject(base_config);
				config.putAll(json);
			}
			// The black list is read without any filter, so every entry applies to every scheme.
			DynamicObjectCollection blackList = QueryServiceHelper.query("bdm_blacklist_config", "number,name",
					new QFilter[0]);
			//黑名单列表
			if (!CollectionUtils.isEmpty(blackList)) {
				List<String> blackListWords = new ArrayList<>(blackList.size());
				List<String> blackListTaxnos = new ArrayList<>(blackList.size());
				for (DynamicObject blackListObj : blackList) {
					// Names are normalized with the same bracket and dash rules used for seller
					// names on invoices, so both sides compare alike.
					blackListWords.add(trimBlackListSpecialSymbol(blackListObj.getString("name")));
					blackListTaxnos.add(blackListObj.getString("number"));
				}
				config.put("black_list_value", blackListWords);
				config.put("black_list_taxno", blackListTaxnos);
			}
			//敏感词列表
			DynamicObjectCollection sensitiveWordsList = QueryServiceHelper.query("bdm_sensitive_wordlist", "name",
					new QFilter[0]);
			if (!CollectionUtils.isEmpty(sensitiveWordsList)) {
				List<String> sensitiveWords = new ArrayList<>(sensitiveWordsList.size());
				for (DynamicObject sensitiveWord : sensitiveWordsList) {
					sensitiveWords.add(sensitiveWord.getString("name"));
				}
				// Sensitive words are matched later as substrings of goods names.
				config.put("sensitive_word_value", sensitiveWords);
			}
			String customConfig = configObject.getString("custom_config_tag");
			if (StringUtils.isNotEmpty(customConfig)) {
				// Custom and file-type rules are kept as raw JSON text and parsed in
				// getVerifyItem.
				config.put("custom_config", customConfig);
			}
			String fileTypeConfig = configObject.getString("filetype_config_tag");
			if (StringUtils.isNotEmpty(fileTypeConfig)) {
				config.put("filetype_config", fileTypeConfig);
			}
		} else {
			// With no scheme these four checks run at level "0".
			config.put("repeat_expense", "0");
			config.put("buyer_name", "0");
			config.put("buyer_tax_no", "0");
			config.put("check_status", "0");
		}
		param.put("rimVerifyConfig", config);
		return config;
	}

	/**
	 * Finds the id of the enabled scheme that fits best: schemes with scope "1" or with the
	 * organization in their org entries are scored by getLevel and the highest score wins.
	 */
	private static Object getConfigId(Map<String, Object> param) {
		// Scope "1" schemes are matched without an organization; the next filter adds schemes
		// listing the given organization.
		QFilter filter = new QFilter("scope", "=", "1");
		QFilter statusfilter = new QFilter("status", "=", "1");
		// 通过组织范围获取合规性配置id
		// 组织id，未传入时取当前组织
		BigDecimal bigDecimal = BigDecimalUtil.transDecimal(param.get("orgId"));
		Long orgId = null;
		// A positive orgId parameter is used; a missing, zero or negative one falls back to the
		// request's current organization.
		if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
			orgId = bigDecimal.longValue();
		} else {
			orgId = RequestContext.get().getOrgId();
		}
		filter = filter.or(new QFilter("org_entry.org", "=", orgId));
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_verify","id,scope,org_entry.org as org,bill_type", new QFilter[] { statusfilter, filter});
		Object id = null;
		if (!CollectionUtils.isEmpty(collection)) {
			// 计算获取最匹配的方案
            String paramBillType = "," + param.get("billType") + ",";
			// Starting at zero lets the first row win, since getLevel never scores below one.
			Integer level = 0;
			for (DynamicObject obj : collection) {
                String configBillType = null;
				// Bill types are wrapped in commas so the containment test in getLevel matches
				// whole entries: ",A," is found in ",A,B," but not in ",AB,".
				if (StringUtils.isEmpty(obj.getString("bill_type"))) {
                    configBillType = "";
                }else {
                    configBillType = "," + obj.getString("bill_type") + ",";
                }
				String scope = obj.getString("scope");
				// 计算分数
				Integer templevel = getLevel(scope, configBillType, paramBillType,orgId, DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")));
				// Strictly greater means a tie keeps the row seen first.
				if (templevel > level) {
					id = obj.get("id");
					level = templevel;
				}
			}
			// 默认值
			if(id == null) {
				id=collection.get(0).get("id");
			}
		}
		LOGGER.info("获取合规性校验规则组织:{},单据类型:{},规则:{}",orgId,param.get("billType"),id);
		return id;
	}

	/**
	 * Scores a scheme row: scope "1" gives 13 with no bill types, 15 when the bill type is listed,
	 * else 10; a row whose org equals the organization gives 23, 25 or 9 the same way; any other
	 * row gives 1. For example an org row listing the bill type scores 25 and beats a scope "1"
	 * row at 15.
	 */
	private static Integer getLevel(String scope,String configBillType,String paramBillType, Object configOrg,Object paramOrg) {
		if("1".equals(scope)){
			if(StringUtils.isEmpty(configBillType)){
				return 13;
			}else {
				if(StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType) >= 0){
					return 15;
				}
			}
			return 10;
		}else {
			if(paramOrg.equals(configOrg)){
				if(StringUtils.isEmpty(configBillType)){
					return 23;
				}else {
					if(StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType) >= 0){
						return 25;
					}
				}
				return 9;
			}
		}
		//未达到组织维度已经不符合条件了
		return 1;
	}


    /**
     * Turns the scheme into a list of VerifyItems for one invoice. Each config key becomes an
     * item, and filters are added only where the invoice type and the caller's parameters make the
     * check apply. Some types add their own finished items and skip the shared add at the end; the
     * rest are added only when their level needs checking and they carry filters or a message.
     */
    public static List<VerifyItem> getVerifyItem(JSONObject config, Map<String, Object> param, Map<String, Object> invoiceMap) {

        List<VerifyItem> list = new ArrayList<>(16);

        Set<String> keySet = config.keySet();
        Iterator<String> it = keySet.iterator();

        // invoiceMap must carry invoice_type as a Long, and serial_no and invoice_code as Strings,
        // since they are cast directly.
        Long invoiceType = (Long) invoiceMap.get("invoice_type");
        String serialNo = (String) invoiceMap.get("serial_no");
        String invoiceCode = (String) invoiceMap.get("invoice_code");
        Date currentDate = new Date();
        boolean isMulNameAndTax = false;
        boolean isMulSalerNameAndTax = false;
        Map<String, Date> usedNameMap = null;
        String name_invoice_type = config.getString("name_invoice_type") == null ? "": config.getString("name_invoice_type");
        String taxno_invoice_type = config.getString("taxno_invoice_type") == null ? "": config.getString("taxno_invoice_type");
        String person_invoice_type = config.getString("person_invoice_type") == null ? "":config.getString("person_invoice_type");
        String salerNameInvoicetypeStr = config.getString("saler_name_invoice_type") == null ? "":config.getString("saler_name_invoice_type");
        String salerTaxNoInvoicetypeStr = config.getString("saler_taxno_invoice_type") == null ? "":config.getString("saler_taxno_invoice_type");
        String ignore_special_char = config.getString("ignore_special_char") == null ? "":config.getString("ignore_special_char");

        List<String> nameInvoiceType = Arrays.stream(name_invoice_type.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        List<String> ignoreSpecialChar = Arrays.stream(ignore_special_char.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        List<String> taxnoInvoiceType = Arrays.stream(taxno_invoice_type.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        List<String> personInvoiceType = Arrays.stream(person_invoice_type.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        // Without configured person-invoice types the default list from InputInvoiceTypeEnum
        // applies.
        if (CollectionUtils.isEmpty(personInvoiceType)) {
            personInvoiceType =  InputInvoiceTypeEnum.getNeedCheckAws4Person();
        }

        // Seller checks fall back to a default type list when none is configured.
        List<String> salerNameInvoicetype = parseInvoiceTypes(salerNameInvoicetypeStr);
        List<String> salerTaxNoInvoicetype = parseInvoiceTypes(salerTaxNoInvoicetypeStr);

        // Buyer checks by default cover types that need checking, except used-car, air-electronic
        // and train-electronic invoices.
        boolean defaultFlag = InputInvoiceTypeEnum.needCheck(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType);
        boolean typeFlag = false;
        // With neither buyer type list configured the default above decides; otherwise the
        // invoice's short type must be in either list. For example a name list [X] and an empty
        // tax list let type X through.
        if(nameInvoiceType.size() == 0 && taxnoInvoiceType.size() == 0) {
            typeFlag = defaultFlag;
        }else {
            typeFlag = nameInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))
                    || taxnoInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType));
        }

        // Config keys also include data entries such as black_list_value; such keys become items
        // with no filters and no message and are not added.
        while (it.hasNext()) {
            String verifyType = it.next();
            String configValue = config.getString(verifyType);
            VerifyItem item = new VerifyItem(verifyType, configValue);
            // Buyer checks run only for invoices flagged as not personal and of an allowed type; a
            // null personFlag skips them.
            if("buyer_name".equals(verifyType) || "buyer_tax_no".equals(verifyType)) {

                Boolean personFlag = (Boolean) invoiceMap.get("personFlag");
                if(personFlag != null && !personFlag && typeFlag) {
                    // Once the combined check is built, the second buyer key gets no filter, so at
                    // most one combined item is added.
                    if(!isMulNameAndTax) {
                        List<Object> buyerName = changeToList(param.get("buyer_name"),ignoreSpecialChar);
                        List<Object> buyerTaxNo = changeToList(param.get("buyer_tax_no"));
                        // Former names are queried once per call and shared by both buyer keys.
                        if(usedNameMap == null) {
                            usedNameMap = queryUsedName(buyerTaxNo,buyerName,ignoreSpecialChar);
                        }
                        // Several names or tax numbers, or any former name, switch to the combined
                        // name-and-tax check.
                        if(buyerName.size()>1 || buyerTaxNo.size()>1) {
                            isMulNameAndTax = true;
                        }
                        if(!usedNameMap.isEmpty()) {
                            isMulNameAndTax = true;
                        }
                        if(isMulNameAndTax) {
                            // Financial invoices with a non-tax general payment code or a
                            // desensitized buyer tax number skip the buyer check entirely.
                            if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                                    && (VerifyUtil.isNonTaxGeneralPayment(invoiceCode) || VerifyUtil.isDesensitized(trimCompanyName(param.get("buyer_tax_no")) + "")) ){
                                continue;
                            }
                            // The accepted pairs are the current "name-taxno" pairs plus every
                            // former-name pair, so an invoice using a former name still matches
                            // here; secondCompare then checks its date.
                            List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(param.get("buyer_name"),ignoreSpecialChar), trimCompanyName(param.get("buyer_tax_no")));
                            for (Map.Entry<String, Date> entry : usedNameMap.entrySet()) {
                                buyerNameAndTaxNoList.add(entry.getKey());
                            }
                            item.setConfigType("buyer_name_and_tax_no");
                            String configBuyerTaxNoLevel = config.getString("buyer_tax_no");
                            String configBuyerNameLevel = config.getString("buyer_name");
                            // The combined item takes the most severe level of the two buyer
                            // settings, the first of "0" to "3" that either equals. Tax "2" with
                            // name "1" gives "1".
                            List<String> levelList = Lists.newArrayList("0", "1", "2", "3");
                            for (String level : levelList) {
                                if (StringUtils.equals(configBuyerTaxNoLevel, level) || StringUtils.equals(configBuyerNameLevel, level)) {
                                    item.setConfig(level);
                                    break;
                                }
                            }
                            VerifyQFilter filter = new VerifyQFilter("buyer_name_and_tax_no", CompareTypeEnum.NOTIN.getId(), buyerNameAndTaxNoList);
                            filter.setFilterName("buyer_name_and_tax_no");
                            item.addFilter(filter);
                            // The former-name map travels with the item so secondCompare and
                            // dealCompareValue can read the dates.
                            item.setExtParam(usedNameMap);
                        }else {
                            if("buyer_name".equals(verifyType)) {
                                // A buyer name check needs the default type rule or an explicit
                                // name type match; the tax check below uses its own list the same
                                // way.
                                if(nameInvoiceType.size() == 0 && defaultFlag
                                        || nameInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                                    VerifyQFilter filter = new VerifyQFilter("buyer_name", CompareTypeEnum.NOTIN.getId(),
                                        trimCompanyName(param.get("buyer_name"),ignoreSpecialChar));
                                    filter.setFilterName("buyer_name");
                                    item.addFilter(filter);
                                }
                            }else if("buyer_tax_no".equals(verifyType)) {
                                // The same financial-invoice exception as in the combined branch
                                // applies to the single tax number check.
                                if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                                        && (VerifyUtil.isNonTaxGeneralPayment(invoiceCode) || VerifyUtil.isDesensitized(trimCompanyName(param.get("buyer_tax_no")) + ""))){
                                    continue;
                                }
                                if(taxnoInvoiceType.size() == 0 && defaultFlag
                                        || taxnoInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                                    VerifyQFilter filter = new VerifyQFilter("buyer_tax_no", CompareTypeEnum.NOTIN.getId(),
                                        trimCompanyName(param.get("buyer_tax_no")));
                                    filter.setFilterName("buyer_tax_no");
                                    item.addFilter(filter);
                                }
                            }
                        }
                    }
                }
            }
            // These checks apply only to invoice types InputInvoiceTypeEnum marks as needing a
            // check.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("check_status".equals(verifyType)) {
                    // Hits when the check status is not one of the success statuses in
                    // CheckContant.
                    item.addFilter(new VerifyQFilter("check_status", CompareTypeEnum.NOTIN.getId(),
                            CheckContant.getSuccessStatus()));
                } else if ("invalid_invoice".equals(verifyType)) {
                    // Invoice status "2" marks a voided invoice for this check.
                    item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.EQUAL.getId(), "2"));
                } else if ("red_invoice".equals(verifyType)) {
                    // Any of the listed invoice status codes counts as red-flushed for this check.
                    item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.IN.getId(),
                            new String[]{"3", "8", "7","6"}));
                } else if ("black_list".equals(verifyType)) {
                    // Seller name and tax number are both matched against the cached black list;
                    // compare reports a hit when either is listed.
                    VerifyQFilter blackListName = new VerifyQFilter("saler_name", CompareTypeEnum.IN.getId(), config.get("black_list_value"));
                    blackListName.setFilterName("saler_name");
                    item.addFilter(blackListName);
                    item.addFilter(
                            new VerifyQFilter("saler_tax_no", CompareTypeEnum.IN.getId(), config.get("black_list_taxno")));
                } else if ("tax_blacklist".equals(verifyType)) {
                    // The tax black list check is added only when the invoice already carries a
                    // tax_blacklist value, and then hits on any non-empty value.
                    String taxBlackList = (String) invoiceMap.get("tax_blacklist");
                    if (StringUtils.isNotBlank(taxBlackList)) {
                        item.addFilter(new VerifyQFilter("tax_blacklist", CompareTypeEnum.ISNOTNULL.getId(), "1"));
                    }
                } else if ("original_state".equals(verifyType)) {
                    String invoiceNo = (String) invoiceMap.get("invoice_no");
                    boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
                    boolean isYunnanChainType = InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo);
                    // Types that need an original file are checked unless their code and number
                    // mark a blockchain invoice; electronic types outside that group skip the
                    // check altogether.
                    if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType)) {
                        if (!isBlockChainType && !isYunnanChainType) {
                            item.addFilter(new VerifyQFilter("original_state", CompareTypeEnum.NOTEQUAL.getId(), "1"));
                        }
                    } else if (InputInvoiceTypeEnum.isEleByAwsType(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                        continue;
                    }
                } else if ("sensitive_word".equals(verifyType)) {
                    // Goods names on all lines are searched for every sensitive word.
                    item.addFilter(new VerifyQFilter("items.goods_name", "word_like", config.get("sensitive_word_value")));
                }else if("modify_invoice".equals(verifyType) && InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    // Among types that need a check, only air-electronic invoices run the
                    // manual-change check here.
                    item.addFilter(new VerifyQFilter("is_revise", CompareTypeEnum.EQUAL.getId(), "1"));
                }
            } else if("modify_invoice".equals(verifyType)){
                // Types outside the checked group run the manual-change check on is_revise
                // regardless of type.
                item.addFilter(new VerifyQFilter("is_revise", CompareTypeEnum.EQUAL.getId(), "1"));
            }

            // Seller checks skip used-car, air-electronic and train-electronic invoices, and stop
            // once the combined seller check exists.
            if (("saler_name".equals(verifyType) || "saler_tax_no".equals(verifyType)) && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                    && !isMulSalerNameAndTax) {
                List<Object> salerName = changeToList(param.get("saler_name"));
                List<Object> salerTaxNo = changeToList(param.get("saler_tax_no"));
                // Several seller names or tax numbers switch to the combined name-and-tax check,
                // the same way as for buyers.
                if(salerName.size()>1 || salerTaxNo.size()>1) {
                    isMulSalerNameAndTax = true;
                }
                if(isMulSalerNameAndTax) {
                    // Pairs are built from cleaned names and tax numbers, matching
                    // trimCompanyNameOrTaxNo on the invoice side.
                    List<String> salerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(param.get("saler_name")), trimCompanyName(param.get("saler_tax_no")));
                    item.setConfigType("saler_name_and_tax_no");
                    String configSalerTaxNoLevel = config.getString("saler_tax_no");
                    String configSalerNameLevel = config.getString("saler_name");
                    List<String> levelList = Lists.newArrayList("0", "1", "2", "3");
                    for (String level : levelList) {
                        if (StringUtils.equals(configSalerTaxNoLevel, level) || StringUtils.equals(configSalerNameLevel, level)) {
                            item.setConfig(level);
                            break;
                        }
                    }
                    VerifyQFilter filter = new VerifyQFilter("saler_name_and_tax_no", CompareTypeEnum.NOTIN.getId(), salerNameAndTaxNoList);
                    filter.setFilterName("saler_name_and_tax_no");
                    item.addFilter(filter);
                }else {
                    // Single seller checks apply only to types in the configured or default seller
                    // type list.
                    if ("saler_name".equals(verifyType) && salerNameInvoicetype.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                        VerifyQFilter filter = new VerifyQFilter("saler_name", CompareTypeEnum.NOTIN.getId(), trimCompanyName(param.get("saler_name"), ignoreSpecialChar));
                        filter.setFilterName("saler_name");
                        item.addFilter(filter);
                    } else if ("saler_tax_no".equals(verifyType) && salerTaxNoInvoicetype.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                        VerifyQFilter filter = new VerifyQFilter("saler_tax_no", CompareTypeEnum.NOTIN.getId(), trimCompanyName(param.get("saler_tax_no")));
                        filter.setFilterName("saler_tax_no");
                        item.addFilter(filter);
                    }
                }
            }
            // The organization is resolved each round: a non-blank text id, a non-zero Long, or
            // the request's current organization.
            long orgId = 0;
            Object orgIdObj = param.get("orgId");
                        if (orgIdObj instanceof String && orgIdObj != null
                                        && !StringUtils.isBlank(orgIdObj.toString())) {
                                orgId = Long.parseLong(orgIdObj.toString());
                        } else if (orgIdObj instanceof Long && orgIdObj != null && (Long) orgIdObj != 0l) {
                                orgId = (Long) orgIdObj;
                        } else {
                                orgId = RequestContext.get().getOrgId();
                        }
            // The electronic voucher check applies only to voucher invoice types in organizations
            // ElectAccVoucherService enables.
            if (InputInvoiceTypeEnum.isElectAccVoucherType(invoiceType)
                    && ("e_voucher_original").equals(verifyType)) {

                                boolean isVoucherOrg = ElectAccVoucherService.checkOrg(orgId);
                if (isVoucherOrg) {
                    Object isViewInvoicePage = param.get("isViewInvoicePage");
                    JSONObject invoice = new JSONObject(invoiceMap);
                    // When isViewInvoicePage is present the XF flag is taken as set; otherwise it
                    // is read from the invoice's ext_info.
                    boolean isXbrlFlag = isViewInvoicePage != null ? true : getXbrlFlag(invoice);
                    VerifyQFilter filter;
                    String thisTimeFileType = getThisTimeFileType(invoiceMap);
                    // An EQUAL filter on serial_no is chosen when the voucher exists with the XF
                    // flag or the file type needs no voucher check, otherwise a NOTEQUAL filter.
                    if (ElectAccVoucherService.isExistVoucher(serialNo) && isXbrlFlag
                            || !ElectAccVoucherService.isCheckVoucherFileType(invoiceType, thisTimeFileType)) {
                        filter = new VerifyQFilter("serial_no", CompareTypeEnum.EQUAL.getId(), "");
                    } else {
                        filter = new VerifyQFilter("serial_no", CompareTypeEnum.NOTEQUAL.getId(), "");
                    }
                    filter.setFilterName("e_voucher_original");
                    item.addFilter(filter);
                }
            }

            // Account and address-phone checks apply only to special paper and special electronic
            // invoices.
            if(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
               || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
                String taxNo = (String) param.get("taxNo");
                if ("buyer_account".equals(verifyType)) {
                    Map<String, String> addrPhoneAccout;
                    if (StringUtils.isNotBlank(taxNo)) {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByTaxNo(taxNo);
                    } else {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByOrgId(orgId);
                    }
                    String openuserbank = "";
                    if (addrPhoneAccout != null ) {
                        openuserbank = addrPhoneAccout.get("openuserbank");
                    }
                    // The enterprise's default bank account, found by tax number or else by
                    // organization, is compared with all whitespace removed; getInvoiceValue
                    // cleans the invoice side the same way.
                    VerifyQFilter filter = new VerifyQFilter("buyer_account", CompareTypeEnum.NOTIN.getId(), replaceSpace(openuserbank));
                    filter.setFilterName("buyer_account");
                    item.addFilter(filter);
                } else if ("buyer_address_phone".equals(verifyType)) {

                    Map<String, String> addrPhoneAccout;
                    if (StringUtils.isNotBlank(taxNo)) {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByTaxNo(taxNo);
                    } else {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByOrgId(orgId);
                    }
                    String invoiceaddr = "";
                    if (addrPhoneAccout != null ) {
                        invoiceaddr = addrPhoneAccout.get("invoiceaddr");
                    }
                    VerifyQFilter filter = new VerifyQFilter("buyer_address_phone", CompareTypeEnum.NOTIN.getId(), replaceSpace(invoiceaddr));
                    filter.setFilterName("buyer_address_phone");
                    item.addFilter(filter);
                }
            }

            // Repeat collection is judged from the temporary owner record of this serial number
            // and page; without that record nothing is added.
            if("owner_repeat".equals(verifyType)) {
                DynamicObject tempObj = QueryServiceHelper.queryOne("rim_invoice_owner_temp", "is_owner_upload, upload_num",
                        new QFilter[]{new QFilter("serial_no", "=", serialNo).and(new QFilter("fpzs_pageid", "=", param.get("indexPageId")))});
                if(tempObj != null){
                    // With no invoice types configured, or the invoice's type not listed, the key
                    // is skipped without the shared add.
                    String ownerRepeatInvoiceType = config.getString("owner_repeat_invoicetype");
                    if(StringUtils.isEmpty(ownerRepeatInvoiceType)){
                        continue;
                    }
                    List<String> invoiceTypes = Arrays.asList(ownerRepeatInvoiceType.split(","));
                    if(!invoiceTypes.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))){
                        continue;
                    }
                    String level = config.getString("owner_repeat");
                    boolean filterFlag = false;
                    String ownerType = config.getString("owner_type");
                    String isOwnerUpload = tempObj.getString("is_owner_upload");
                    String msg = "";
                    int uploadNum = tempObj.getInt("upload_num");
                    // Owner type "0" flags an upload marked "0" with an upload count above one;
                    // owner type "1" flags an upload marked "1".
                    if("0".equals(ownerType)){
                        if("0".equals(isOwnerUpload) && uploadNum > 1){
                            filterFlag = true;
                            msg = ResManager.loadKDString("本人重复采集发票", "VerifyService_82", "imc-rim-common");
                        }
                    }else if("1".equals(ownerType) && "1".equals(isOwnerUpload)){
                        filterFlag = true;
                        msg = ResManager.loadKDString("该发票被多人重复采集", "VerifyService_83", "imc-rim-common");
                        try {
                            // With show_collector_user "1" the message lists the collecting users;
                            // a failure while reading them keeps the general message.
                            String showCollectorUser = ImcConfigUtil.getValue("rim_config", "show_collector_user", "0");
                            if("1".equals(showCollectorUser)){
                                msg = buildCollectorUserMsg(serialNo);
                            }
                        }catch (Exception e){
                            LOGGER.info("多人采集合规性提示获取用户信息失败", e);
                        }
                    }
                    // The repeat item is added directly with its own name and message; level "3"
                    // turns it off.
                    if(filterFlag && !"3".equals(level)){
                        VerifyItem fileItem = new VerifyItem(verifyType, level);
                        fileItem.setName(ResManager.loadKDString("重复采集校验", "VerifyService_81",
                            "imc-rim-common"));
                        fileItem.setMsg(msg);
                        fileItem.setKey("owner_repeat");
                        list.add(fileItem);
                    }

                }
            }

            // Person invoices hit when personFlag is TRUE and the type is in the person type list.
            if ("person_invoice".equals(verifyType) && personInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                item.addFilter(new VerifyQFilter("personFlag", CompareTypeEnum.EQUAL.getId(), Boolean.TRUE));
            }
            // Invoices of a type that should carry a seal hit when company_seal is "0".
            if ("company_seal".equals(verifyType) && InvoiceConvertUtils.isCompanySealInvoice(invoiceType)) {
                item.addFilter(new VerifyQFilter("company_seal", CompareTypeEnum.EQUAL.getId(), "0"));
            } else if ("repeat_expense".equals(verifyType)) {
                // Repeat expense hits when the invoice's availableAmount equals zero; compare
                // later also requires occupying bills.
                item.addFilter(new VerifyQFilter("availableAmount", CompareTypeEnum.EQUAL.getId(), 0L));
            } else if ("continuous_no".equals(verifyType)) {
                item.addFilter(new VerifyQFilter("continuous_no", CompareTypeEnum.EQUAL.getId(), "1"));
            } else if ("deadline_date".equals(verifyType) || "expense_next_year".equals(verifyType)
                    || "next_year_month".equals(verifyType)) {
                // All three date checks share the level in expense_deadline, which replaces the
                // item's own level below.
                String deadLine = config.getString("expense_deadline");
                boolean trainAndAirEleUseTravelDate = "1".equals(config.getString("train_air_ele_traveldate"));
                Date invoiceDate = (Date) invoiceMap.get("invoice_date");
                String invoiceDateField = "invoice_date";
                // With train_air_ele_traveldate "1", train and air electronic invoices are dated
                // by travel or carrier date when present.
                if ((InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                        && trainAndAirEleUseTravelDate) {

                    String dateField = InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                            ? "travel_date"
                            : "carrier_date";
                    Date travelDate = (Date) invoiceMap.get(dateField);
                    if (travelDate != null) {
                        invoiceDate = travelDate;
                        invoiceDateField = dateField;
                    }
                }
                // Without an expense date the current time stands in.
                Date expenseDate = (Date) param.get("expenseDate");
                if (expenseDate == null) {
                    expenseDate = new Date();
                }
                // Date checks need an invoice date, a level that requires checking, and a type
                // other than "other invoice".
                if (invoiceDate != null && VerifyConstant.needVerify(deadLine)
                        && !InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
                    item.setConfig(deadLine);
                    BigDecimal date = BigDecimalUtil.transDecimal(config.getString("deadline_date"));
                    // Example: deadline_date 90 puts lastDate 90 days before the expense date, and
                    // invoices dated on or before that day hit.
                    Date lastDate = DateUtils.addDay(expenseDate, 0 - date.intValue());
                    // The deadline filter is added only when the current time is past lastDate.
                    if ("deadline_date".equals(verifyType) && currentDate.compareTo(lastDate) > 0) {

                        item.addFilter(new VerifyQFilter(invoiceDateField, CompareTypeEnum.LESSOREQUAL.getId(), lastDate));

                    } else if ("expense_next_year".equals(verifyType)) {
                        // With expense_next_year "0", any invoice dated before the first day of
                        // the expense year hits.
                        String nextYear = config.getString("expense_next_year");
                        Date firstDate = DateUtils.getFirstDateOfYear(expenseDate);
                        if ("0".equals(nextYear)) {
                            item.addFilter(new VerifyQFilter(invoiceDateField, CompareTypeEnum.LESS.getId(), firstDate));
                        }
                    } else if ("next_year_month".equals(verifyType)) {
                        // With expense_next_year "1", invoices from an earlier year than the
                        // expense are allowed until next_year_month months into the following
                        // year.
                        String nextYear = config.getString("expense_next_year");
                        int newYearMon = BigDecimalUtil.transDecimal(config.getString("next_year_month")).intValue();
                        if ("1".equals(nextYear)) {
                            try {
                                int invoiceMonth = BigDecimalUtil.transDecimal(DateUtils.format(invoiceDate, "yyyy"))
                                        .intValue();
                                int expenseMonth = BigDecimalUtil.transDecimal(DateUtils.format(expenseDate, "yyyy"))
                                        .intValue();
                                // Despite their names, both values hold years, so the check runs
                                // only for invoices from an earlier year.
                                if (invoiceMonth < expenseMonth) {
                                    // With next_year_month 3 the limit is the first day of month 4
                                    // of the year after the invoice; an expense on or after that
                                    // day adds a filter every real invoice date passes, so the
                                    // item hits.
                                    Date endExpneseDate = DateUtils.addMonth(DateUtils.getFirstDateOfYear(invoiceDate),
                                            12 + newYearMon);
                                    if (endExpneseDate.compareTo(expenseDate) <= 0) {
                                        item.addFilter(new VerifyQFilter(invoiceDateField,
                                                CompareTypeEnum.GREATEROREQUAL.getId(),
                                                DateUtils.stringToDate("1970-01-01")));
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }

            } else if ("custom_config".equals(verifyType)) {

                // Each custom rule becomes its own item keyed verify_ext_ plus its array index,
                // and the generic item for this key is never added.
                JSONArray custArray = JSONArray.parseArray(configValue);
                for (int i = 0; i < custArray.size(); i++) {
                    JSONObject custom = custArray.getJSONObject(i);
                    String level = custom.getString("custom_level");
                    String customConfig = custom.getString("custom_config");
                    // Rules with no condition text, or with a level that needs no check, are
                    // skipped.
                    if (StringUtils.isNotEmpty(customConfig) && VerifyConstant.needVerify(level)) {
                        VerifyItem custItem = new VerifyItem(verifyType, level);
                        custItem.setName(custom.getString("custom_name"));
                        custItem.setMsg(custom.getString("custom_desc"));
                        custItem.setKey("verify_ext_" + i);
                        // 发票类型
                        String customInvoiceType = custom.getString("custom_invoice_type");
                        // A rule limited to invoice types gets a leading type filter joined by
                        // logic "0", so the conditions below only matter for listed types.
                        if (StringUtils.isNotEmpty(customInvoiceType)) {
                            List<Long> invoiceTypeList = new ArrayList<Long>(8);
                            String[] strs = customInvoiceType.split(",");
                            for (String str : strs) {
                                Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(str);
                                // 只保留大于0的类型
                                if (type > 0) {
                                    invoiceTypeList.add(type);
                                }
                            }
                            if (!invoiceTypeList.isEmpty()) {
                                VerifyQFilter filter = new VerifyQFilter("invoice_type", CompareTypeEnum.IN.getId(),invoiceTypeList);
                                filter.setLogic("0");
                                custItem.addFilter(filter);
                            }
                        }
                        // The condition text is the platform's serialized FilterCondition; each
                        // row becomes one VerifyQFilter.
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(customConfig,
                                FilterCondition.class);
                        List<SimpleFilterRow> listFilterRow = filterCondition.getFilterRow();
                        int size = listFilterRow.size();
                        int index = 0;
                        for (SimpleFilterRow row : listFilterRow) {
                            String fieldName = row.getFieldName();
                            // Fields that do not apply to the invoice type are blanked, so the row
                            // reads no invoice field.
                            if ("tax_recorded_status".equals(fieldName)) {
                                if (!Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes()).contains(invoiceType)) {
                                    fieldName = "";
                                }
                            }
                            // For transport types the deduction flag is read from
                            // transport_deduction; other types outside the deduction group get no
                            // field.
                            if ("authenticate_flag".equals(fieldName)) {
                                if (Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()).contains(invoiceType)) {
                                    fieldName = "transport_deduction";
                                } else if (!Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes())
                                        .contains(invoiceType)) {
                                    fieldName = "";
                                }
                            }
                            // Seat grade fields are stored under different names per train and air
                            // type, resolved by the two helpers below.
                            if ("seat_grade".equals(fieldName)) {
                                fieldName = getTrainSeatGradeByInvoiceType(invoiceType);
                            } else if ("seat_grade_name".equals(fieldName)) {
                                fieldName = getAirSeatGradeNameByInvoiceType(invoiceType);
                            }
                            index++;
                            VerifyQFilter rowFilter = new VerifyQFilter();
                            // The rows are wrapped in one extra pair of brackets, so with the type
                            // filter the expression reads "type&&(row1||row2)" and the type test
                            // binds to the whole condition.
                            if (index == 1) {
                                rowFilter.setLeftBracket(StringUtils.trimToEmpty(row.getLeftBracket()) + "(");
                            } else {
                                rowFilter.setLeftBracket(row.getLeftBracket());
                            }
                            if (index == size) {
                                rowFilter.setRightBracket(StringUtils.trimToEmpty(row.getRightBracket()) + ")");
                            } else {
                                rowFilter.setRightBracket(row.getRightBracket());
                            }

                            rowFilter.setLogic(row.getLogic());
                            List<FilterValue> filterValueList = row.getValue();
                            if (filterValueList != null) {
                                List<Object> filterValues = new ArrayList<Object>(filterValueList.size());
                                for (FilterValue value : filterValueList) {
                                    // For transport_deduction only values "0", "1" and "2" are
                                    // kept.
                                    if ("transport_deduction".equals(fieldName)) {
                                        if(!"0".equals(value.getValue()) && !"1".equals(value.getValue()) && !"2".equals(value.getValue())){
                                            continue;
                                        }
                                    }
                                    filterValues.add(value.getValue());
                                }
                                // When no value survives, the field is blanked so the row reads no
                                // invoice field.
                                if(filterValues.isEmpty()){
                                    fieldName = "";
                                }
                                rowFilter.setValue(filterValues);
                            }
                            rowFilter.setProperty(fieldName);
                            rowFilter.setCp(row.getCompareType());
                            custItem.addFilter(rowFilter);
                        }
                        list.add(custItem);
                    }
                }
                // Custom rules were added one by one above, so the shared add is skipped.
                continue;
            } else if ("filetype_config".equals(verifyType)) {
                // Each file-type rule becomes its own item when the invoice type is listed and the
                // current file type is one of the listed file types.
                JSONArray fileTypeConfigArray = JSONArray.parseArray(configValue);

                String thisTimeFileType = getThisTimeFileType(invoiceMap);
                for (int i = 0; i < fileTypeConfigArray.size(); i++) {
                    JSONObject fileTypeConfig = fileTypeConfigArray.getJSONObject(i);
                    String invoiceTypeConfig = fileTypeConfig.getString("file_invoice_type");
                    String fileCustomLevel = fileTypeConfig.getString("file_custom_level");
                    // Level "3" turns a rule off, the same as for the other checks here.
                    if("3".equals(fileCustomLevel)){
                        // 不校验了
                        continue;
                    }
                    if (StringUtils.isNotEmpty(invoiceTypeConfig)) {
                        String[] type0 = invoiceTypeConfig.split(",");
                        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
                        // 判断发票类型中是否包含本张发票
                        if (Arrays.asList(type0).contains(awsType)) {
                            // 判断本张发票文件类型
                            String fileType = fileTypeConfig.getString("file_type");
                            if (StringUtils.isNotEmpty(fileType)) {
                                String[] type1 = fileType.split(",");
                                List<String> collect = Arrays.stream(type1).filter(f -> !"".equals(f)).collect(Collectors.toList());
                                // The file type is compared in lower case; images come as "image",
                                // and Excel files or a missing type as "null", as set by
                                // getThisTimeFileType.
                                if (collect.contains(thisTimeFileType.toLowerCase())) {
                                    // 新建文件类型校验item
                                    VerifyItem fileItem = new VerifyItem(verifyType, fileCustomLevel);
                                    fileItem.setName(fileTypeConfig.getString("file_custom_name"));
                                    fileItem.setMsg(fileTypeConfig.getString("file_custom_name"));
                                    fileItem.setKey("verify_filetype_" + i);
                                    list.add(fileItem);
                                }
                            }
                        }
                    }
                }
                // File-type items were added one by one above, so the shared add is skipped.
                continue;
            } else if ("e_rec_check_compare".equals(verifyType) &&
                (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType))) {
                // The key-field comparison applies to electric ordinary and electric special
                // invoices and adds an item when a mismatch text is stored and the level is not
                // "3".
                String level = config.getString("e_rec_check_compare");
                String compareResult = getThisTimeCompareResult(invoiceMap);
                if(StringUtils.isNotEmpty(compareResult) && !"3".equals(level)){
                    VerifyItem fileItem = new VerifyItem(verifyType, level);
                    fileItem.setName(ResManager.loadKDString("数电专普发票票面关键信息比对", "VerifyService_73",
                        "imc-rim-common"));
                    fileItem.setMsg(String.format(ResManager.loadKDString("对比发票文件识别解析结果和税局查验结果疑似不一致，请关注发票文件是否异常，不一致字段:[%1$s]。", "VerifyService_74",
                        "imc-rim-common"), compareResult));
                    fileItem.setKey("e_rec_check_compare");
                    list.add(fileItem);
                }
                continue;
            }
            // The generic item is kept only when its level needs checking and it has at least one
            // filter or a message.
            if (VerifyConstant.needVerify(item.getConfig())
                    && (!item.getFilterList().isEmpty() || !StringUtils.isEmpty(item.getMsg()))) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Reads the XF flag from ext_info. For check status "2" with no ext_info it reads
     * invoice_detail_tag's detail.ext_info instead. Any parsing failure is logged and gives false.
     */
    private static boolean getXbrlFlag(JSONObject invoice) {
        boolean isXbrlFlag = false;

        if (invoice == null || invoice.isEmpty()) {
            return false;
        }
        try {
            JSONObject extInfo = invoice.getJSONObject("ext_info");
            if ("2".equals(invoice.getString("check_status")) && extInfo == null) {
                Object uncheckTag = invoice.get("invoice_detail_tag");
                if (uncheckTag != null) {
                    JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
                    extInfo = tagObject.getJSONObject("detail")
                            .getJSONObject("ext_info");
                    isXbrlFlag = "1".equals(extInfo.getString("XF"));
                }
            } else {
                isXbrlFlag = "1".equals(invoice.getJSONObject("ext_info").getString("XF"));
            }
        } catch (Exception e) {
            LOGGER.info("get XF fail :{}", e);
        }
        return isXbrlFlag;
    }


    /**
     * Air invoices keep the seat class in seatgrade_name and air electronic invoices in
     * seat_grade_name; other types return an empty field.
     */
    private static String getAirSeatGradeNameByInvoiceType(Long invoiceType) {
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return "seatgrade_name";
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return "seat_grade_name";
        }
        return "";
    }


    /**
     * Train electronic invoices keep the seat class in seat_level and train invoices in
     * seat_grade; other types return an empty field.
     */
    private static String getTrainSeatGradeByInvoiceType(Long invoiceType) {
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            return "seat_level";
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            return "seat_grade";
        }
        return "";
    }



    /**
     * 获取本次比对结果
     */
    private static String getThisTimeCompareResult(Map<String, Object> invoiceMap) {
        // Returns the stored mismatch text for electronic invoices, null for check status "2", and
        // an empty string when ext_info is missing or cannot be parsed.
        String checkStatus = (String) invoiceMap.get("check_status");
        String compareResult = "";
        if ("2".equals(checkStatus)) {// 查验状态为2时不取比对结果
            return null;
        }
        // 从ext_info中取比对结果
        Object extInfoValue = invoiceMap.get("ext_info");
        if (extInfoValue != null) {
            JSONObject extObject = null;
            try {
                extObject = JSONObject.parseObject(extInfoValue.toString());
            } catch (Exception ex) {
                //ignore
            }
            if (extObject != null) {
                compareResult = extObject.getString(InvoiceSaveConstant.EXT_EINVOICE_COMPARE_RESULT);
            }
        }
        return compareResult;
    }

    /**
     * 获取本次文件类型
     */
    private static String getThisTimeFileType(Map<String, Object> invoiceMap) {
        // Check status "2" reads the file type from invoice_detail_tag first; otherwise, or when
        // that is empty, ext_info is used.
        String checkStatus = (String) invoiceMap.get("check_status");
        String thisTimeFileType = "";
        if ("2".equals(checkStatus)) {
            Object uncheckTag = invoiceMap.get("invoice_detail_tag");
            if (uncheckTag != null) {
                JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
                thisTimeFileType = tagObject.getString("fileType");
            }
        }
        if(StringUtils.isEmpty(thisTimeFileType)){
            //如果存在对应的字段则直接取 没有再从ext中取
            Object extInfoValue = invoiceMap.get("ext_info");
            if (extInfoValue != null) {
                JSONObject extObject = null;
                try {
                    extObject = JSONObject.parseObject(extInfoValue.toString());
                } catch (Exception ex) {
                    //ignore
                }
                if (extObject != null) {
                    thisTimeFileType = extObject.getString(InvoiceSaveConstant.EXT_FILETYPE_NOW);
                }
            }
        }
        // Images become "image", and xls, xlsx or an empty type become the text "null"; for
        // example "XLSX" becomes "null" and a PDF type is returned unchanged.
        boolean isExcel = (thisTimeFileType + "").equalsIgnoreCase("xls") || (thisTimeFileType + "").equalsIgnoreCase("xlsx");
        if (FileUtils.isImage(thisTimeFileType)) {
            thisTimeFileType = "image";
        } else if (isExcel || StringUtils.isEmpty(thisTimeFileType)) {
            thisTimeFileType = "null";
        }
        return thisTimeFileType;
    }

    /**
     * Turns any value into text safe to place inside HTML element content or a quoted attribute. A
     * null value becomes the four letters "null". Each character is looked at once, so an existing
     * "&amp;" is escaped again to "&amp;amp;" rather than kept. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fills in the name, message and HTML message of a verification result
     * according to its config type.
     */
    private static void setMsg(VerifyResultDto dto, Object invoiceValue, Object compareValue,
            Map<String, Object> dyResult) {
        // The "inconsistent" label is loaded once and reused by every comparison branch below.
        String inconsistent = ResManager.loadKDString("不一致", "VerifyService_5", "imc-rim-common");
        if ("check_status".equals(dto.getConfigType())) {
            dto.setKey("checkStatus");
            dto.setMsg(ResManager.loadKDString("查验不通过", "VerifyService_6", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("查验不通过", "VerifyService_6", "imc-rim-common"));
            Object checkResult = dyResult.get("check_result");
            if (null != checkResult) {
                // getCheckResult turns a bracketed result code into code plus description; when no
                // description is known the raw result becomes the message.
                String result = getCheckResult(checkResult.toString());
                if (StringUtils.isNotEmpty(result)) {
                    dto.setMsg(result);
                }
            }
        } else if ("repeat_expense".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("重复报销", "VerifyService_7", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("被其他单据在用或已用", "VerifyService_8", "imc-rim-common"));
            dto.setKey("repeat");
        } else if ("original_state".equals(dto.getConfigType())) {
            // sign_type "1" in rim_recog_check selects the not-a-native-format message; any other
            // value selects the missing-signature message.
            String signType = RimConfigUtils.getConfig("rim_recog_check", "sign_type");
            if ("1".equals(signType)) {
                dto.setMsg(ResManager.loadKDString("所上传发票非源文件，文件非原生格式，请联系开票方确认",
                        "VerifyService_79", "imc-rim-common"));
            } else {
                dto.setMsg(ResManager.loadKDString("所上传发票非源文件，文件中无有效电子签章，请联系开票方确认",
                        "VerifyService_80", "imc-rim-common"));
            }
            dto.setKey("withoutFile");
        } else if ("invalid_invoice".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票已作废", "VerifyService_10", "imc-rim-common"));
            dto.setKey("invalidInvoice");
        } else if ("red_invoice".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票已红冲", "VerifyService_11", "imc-rim-common"));
            dto.setKey("redInvoice");
        } else if ("modify_invoice".equals(dto.getConfigType())) {
            // The change history is read by serial number; with no records a short notice is used,
            // otherwise a heading followed by numbered field entries.
            String serialNo = (String) dyResult.get("serial_no");
            LOGGER.info("VerifyService serialNo:" + serialNo);
            StringBuilder webMessage = new StringBuilder();
            StringBuilder message = new StringBuilder();
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            DynamicObjectCollection changeList = QueryServiceHelper.query("rim_verify_modify_his",
                    "modify_key,modify_name, before_value", new QFilter[] {filter});
            if (CollectionUtils.isEmpty(changeList)) {
                webMessage.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">");
                webMessage.append(ResManager.loadKDString("存在手工修改记录。", "VerifyService_12", "imc-rim-common"));
                webMessage.append("</div>");
                message.append(ResManager.loadKDString("存在手工修改记录。", "VerifyService_12", "imc-rim-common"));
            } else {
                String msg = ResManager.loadKDString("存在手工修改记录,原识别信息为：", "VerifyService_13", "imc-rim-common");
                webMessage.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">");
                webMessage.append(msg);
                webMessage.append("</div>");
                message.append(msg).append("\n");
            }
            int idx = 1;
            // Field keys are mapped to display names for the invoice type's entity; when no name
            // is found the stored modify_name is used, and entries without either are skipped.
            String entityNumber =
                    InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(dyResult.get("invoice_type")).longValue());
            Map<String, String> fieldMap = InvoiceCollectEditService.getFieldMap(entityNumber);
            for (DynamicObject changeItem : changeList) {
                String modifyFieldname =
                        InvoiceCollectEditService.getModifyName(changeItem.getString("modify_key"), fieldMap);
                if (StringUtils.isEmpty(modifyFieldname)) {
                    modifyFieldname = changeItem.getString("modify_name");
                }
                if (StringUtils.isEmpty(modifyFieldname)) {
                    continue;
                }
                webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
                // HTML entries escape the field name and old value; the plain message below uses
                // modify_name and the raw value.
                webMessage.append("<p style=\"margin-left: 3px;\"><span>").append(idx).append(". ")
                        .append(escapeHtml(modifyFieldname));
                webMessage.append(": ").append(escapeHtml(changeItem.get("before_value"))).append("</span></p>");
                webMessage.append("</div>");

                message.append(idx).append(". ").append(changeItem.getString("modify_name")).append(": ")
                        .append(changeItem.get("before_value")).append('\n');
                idx++;
            }
            dto.setHtmlMsg(webMessage.toString());
            dto.setMsg(message.toString());
            dto.setKey("change");
        } else if ("buyer_name".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票购方抬头与企业名称不一致", "VerifyService_14", "imc-rim-common"));
            // The buyer name in the message is the raw invoice field, not the cleaned value used
            // for matching.
            dto.setMsg(String.format(ResManager.loadKDString("发票购方抬头“%1$s”与企业名称“%2$s”不一致。", "VerifyService_15",
                    "imc-rim-common"), dyResult.get("buyer_name"), join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerName = ResManager.loadKDString("发票购方抬头:", "VerifyService_16", "imc-rim-common");
            String taxNo = ResManager.loadKDString("企业名称:", "VerifyService_17", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerName).append(" <span>").append(escapeHtml(dyResult.get("buyer_name"))).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            // At most five accepted names are shown in the HTML, followed by a suffix when there
            // are more; the plain message lists all.
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票购方税号与企业税号不一致", "VerifyService_18", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票购方税号“%1$s”与企业税号“%2$s”不一致。", "VerifyService_19",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerTaxNo = ResManager.loadKDString("发票购方税号:", "VerifyService_20", "imc-rim-common");
            String taxNo = ResManager.loadKDString("企业税号:", "VerifyService_21", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerTaxNo);
            webMessage.append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo);
            webMessage.append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerTaxNo");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_name_and_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票购方抬头税号与企业名称税号不一致", "VerifyService_22", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票购方抬头税号“%1$s”与企业名称税号“%2$s”不一致。", "VerifyService_23",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerNameTaxNo = ResManager.loadKDString("发票购方抬头税号:", "VerifyService_24", "imc-rim-common");
            String taxNo = ResManager.loadKDString("企业名称税号:", "VerifyService_25", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerNameTaxNo);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("saler_name".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票销方抬头与供应商名称不一致", "VerifyService_61", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票销方抬头“%1$s”与供应商名称“%2$s”不一致。", "VerifyService_62",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerName = ResManager.loadKDString("发票销方抬头:", "VerifyService_63", "imc-rim-common");
            String taxNo = ResManager.loadKDString("供应商名称:", "VerifyService_64", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerName).append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifySalerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("saler_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票销方税号与供应商税号不一致", "VerifyService_65", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票销方税号“%1$s”与供应商税号“%2$s”不一致。", "VerifyService_66",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerTaxNo = ResManager.loadKDString("发票销方税号:", "VerifyService_67", "imc-rim-common");
            String taxNo = ResManager.loadKDString("供应商税号:", "VerifyService_68", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerTaxNo);
            webMessage.append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo);
            webMessage.append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifySalerTaxNo");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("saler_name_and_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票销方名称税号与供应商名称税号不一致", "VerifyService_69", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票销方名称税号“%1$s”与供应商名称税号“%2$s”不一致。", "VerifyService_70",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerNameTaxNo = ResManager.loadKDString("发票销方名称税号:", "VerifyService_71", "imc-rim-common");
            String taxNo = ResManager.loadKDString("供应商名称税号:", "VerifyService_72", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerNameTaxNo);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifySalerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_address_phone".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票地址电话与企业地址电话不一致", "VerifyService_26", "imc-rim-common"));
            dto.setMsg(String.format(
                    ResManager.loadKDString("发票的地址电话“%1$s”与当前企业的地址电话“%2$s”  不一致。", "VerifyService_27",
                            "imc-rim-common"),
                    invoiceValue, compareValue));

            StringBuilder webMessage = new StringBuilder();
            String buyerAddressPhone = ResManager.loadKDString("发票地址电话:", "VerifyService_28", "imc-rim-common");
            String taxAddressPhone = ResManager.loadKDString("企业地址电话:", "VerifyService_29", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerAddressPhone);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxAddressPhone).append("<span>").append(escapeHtml(compareValue)).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerAddressPhone");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_account".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票开户行账号与企业开户行账号不一致", "VerifyService_30", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票开户行账号“%1$s”与企业开户行账号“%2$s”不一致。", "VerifyService_31",
                    "imc-rim-common"), invoiceValue, compareValue));

            StringBuilder webMessage = new StringBuilder();
            String buyerAccount = ResManager.loadKDString("发票开户行账号:", "VerifyService_32", "imc-rim-common");
            String bankAccount = ResManager.loadKDString("企业开户行账号:", "VerifyService_33", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerAccount);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(bankAccount).append("<span>").append(escapeHtml(compareValue)).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerAccount");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("black_list".equals(dto.getConfigType())) {
            // For black_list hits invoiceValue is "seller name" plus a space plus the tax number,
            // as built in compare.
            dto.setMsg(String.format(ResManager.loadKDString("销方名称或销方税号“%1$s”在企业黑名单中。", "VerifyService_77",
                    "imc-rim-common"), invoiceValue));
            dto.setName(ResManager.loadKDString("销方名称或销方税号在黑名单中", "VerifyService_78", "imc-rim-common"));
            dto.setKey("verifySalerName");
        } else if ("tax_blacklist".equals(dto.getConfigType())) {
            dto.setMsg(invoiceValue + "");
            dto.setName(ResManager.loadKDString("销方名称在税局涉税黑名单中", "VerifyService_36", "imc-rim-common"));
            dto.setKey("verifyCompanyBlacklist");
        } else if ("sensitive_word".equals(dto.getConfigType())) {
            // compareValue here is the comma list of matched words returned by compareLike.
            dto.setMsg(String.format(ResManager.loadKDString("包含敏感词[%1$s]", "VerifyService_37", "imc-rim-common"),
                    compareValue));
            dto.setName(ResManager.loadKDString("含敏感词发票", "VerifyService_38", "imc-rim-common"));
            dto.setKey("verifyKey");
        } else if ("person_invoice".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("个人抬头的发票", "VerifyService_39", "imc-rim-common"));
            dto.setKey("personInvoice");
        } else if ("deadline_date".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("超过企业设置的报销期限", "VerifyService_40", "imc-rim-common"));
            dto.setKey("filterSalerName");
        } else if ("expense_next_year".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("跨年报销", "VerifyService_41", "imc-rim-common"));
            dto.setKey("expenseTwoYear");
        } else if ("next_year_month".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("超过企业设置的报销跨年期限。", "VerifyService_42", "imc-rim-common"));
            dto.setKey("twoYearMon");
        } else if ("company_seal".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("无印章发票", "VerifyService_43", "imc-rim-common"));
            dto.setKey("withoutSeal");
        } else if ("continuous_no".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票串号，发票打印号码与票面发票号码不一致。", "VerifyService_44", "imc-rim-common"));
            dto.setKey("errorNumber");
        } else if ("sequence_no".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票连号", "VerifyService_45", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("发票连号", "VerifyService_45", "imc-rim-common"));
            dto.setKey("sequenceNum");
        } else if ("e_voucher_original".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("电子会计凭证验签（验真）失败，请检查所传发票是否为源文件", "VerifyService_46", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("电子会计凭证验签（验真）失败，请检查所传发票是否为源文件", "VerifyService_46", "imc-rim-common"));
            dto.setKey("vouchOriginal");
        } else {
            // Types without a branch, such as custom and file-type rules, get no message; compare
            // sets their name and message afterwards.
            dto.setMsg(null);
        }
        // A result without a name takes its message as the name, so getResultMsg has text to list.
        if (dto.getName() == null && dto.getMsg() != null) {
            dto.setName(dto.getMsg());
        }
    }


    /**
     * 判断规则是否成立
     *
     * @param invoiceValue 发票中抽取的对象
     * @param cp           匹配条件
     * @param compareValue 规则中的值（也有可能是发票中抽取的对象）
     * @param invoiceMap   发票字段值，用于字段间比较
     * @return 是否成立
     */
    public static Boolean compare(Object invoiceValue, String cp, Object compareValue, Map<String, Object> invoiceMap) {
        // Every operator returns FALSE when either side is missing; list-valued compare values use
        // their first element for the single-value operators.
        if (CompareTypeEnum.EQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                // A list on the invoice side, such as values from all goods lines, is equal when
                // it contains the value.
                if (invoiceValue instanceof List) {
                    List<Object> list = (List<Object>) invoiceValue;
                    return list.contains(value);
                }
                // comare handles numbers, dates and text; a null result, from an unparsable date,
                // counts as not equal.
                Integer result = comare(invoiceValue, value);
                return (null != result && 0 == result.intValue()) ? true : false;
            }
        } else if (CompareTypeEnum.NOTEQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                if (invoiceValue instanceof List) {
                    List<Object> list = (List<Object>) invoiceValue;
                    return !list.contains(value);
                }
                Integer result = comare(invoiceValue, value);
                return (null != result && 0 != result.intValue()) ? true : false;
            }
        } else if (CompareTypeEnum.IN.getId().equals(cp)) {
            // IN hits when the invoice value equals any element; for two lists any shared element
            // is enough.
            if (null == invoiceValue || null == compareValue) {
                return Boolean.FALSE;
            }
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                for (Object obj : array) {
                    if (obj.equals(invoiceValue)) {
                        return Boolean.TRUE;
                    }
                }
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                if (invoiceValue instanceof List) {
                    List<Object> invoicelist = (List<Object>) invoiceValue;
                    //  只要有一个相等则满足这个规则，不需要全部满足
                    for (Object obj : list) {
                        for (Object obj2 : invoicelist) {
                            if (obj.equals(obj2)) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                } else {
                    return list.contains(invoiceValue);
                }
            } else {
                // A plain compare value is matched by text, so the Long 5 equals the text "5".
                return invoiceValue.toString().equals(compareValue.toString()) ? true : false;
            }
        } else if (CompareTypeEnum.NOTIN.getId().equals(cp)) {
            if (null == invoiceValue || null == compareValue) {
                return Boolean.FALSE;
            }
            // NOTIN hits when the invoice value is absent from the array; any matching element
            // returns FALSE at once.
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                for (Object obj : array) {
                    if (obj.equals(invoiceValue)) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                // An invoice list hits when any element is outside the accepted list. For example
                // names [A, B] against accepted [A] hit because of B, and [A] alone does not.
                if(invoiceValue instanceof List){
                    List<Object> invoiceList = (List<Object>) invoiceValue;
                    for (Object o : invoiceList) {
                        if(!list.contains(o)){
                            return true;
                        }
                    }
                    return false;
                }else{
                    return !list.contains(invoiceValue);
                }
            } else {
                // A plain compare value is matched by text, the reverse of the IN branch.
                return !invoiceValue.toString().equals(compareValue.toString());
            }
        } else if (CompareTypeEnum.BETWEEN.getId().equals(cp)) {
            if (null == invoiceValue || null == compareValue) {
                return Boolean.FALSE;
            }
            Object startValue = null;
            Object endValue = null;
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                startValue = getCollectionValue(array, 0);
                endValue = getCollectionValue(array, 1);
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                startValue = getCollectionValue(list, 0);
                endValue = getCollectionValue(list, 1);
            }
            // BETWEEN is the two inclusive comparisons; a plain value is used for both bounds, so
            // it behaves like equality.
            return (compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), startValue, invoiceMap) && compare(
                    invoiceValue, CompareTypeEnum.LESSOREQUAL.getId(), endValue, invoiceMap)) ? true : false;
        } else if (CompareTypeEnum.ISNULL.getId().equals(cp)) {
            // An empty text counts as null, so a blank field passes ISNULL.
            return (null == invoiceValue || "".equals(invoiceValue.toString())) ? true : false;
        } else if (CompareTypeEnum.ISNOTNULL.getId().equals(cp)) {
            return (null != invoiceValue && !"".equals(invoiceValue.toString())) ? true : false;
        } else if (CompareTypeEnum.LIKE.getId().equals(cp)) {
            // LIKE hits when any compare value is a substring of the invoice value's text.
            return compareLike(invoiceValue, compareValue).getLeft();
        } else if (CompareTypeEnum.NOTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                // NOTLIKE hits when the first compare value's text does not occur in the invoice
                // value.
                return (invoiceValue.toString().indexOf(value.toString()) > -1) ? false : true;
            }
        } else if (CompareTypeEnum.LEFTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                // For a list, any element starting with the value is a hit.
                if(invoiceValue instanceof List){
                    List<Object> invoicelist = (List<Object>) invoiceValue;
                    for (Object obj : invoicelist) {
                        if(String.valueOf(obj).startsWith(value.toString())){
                            return Boolean.TRUE;
                        }
                    }
                }
                return invoiceValue.toString().startsWith(value.toString()) ? true : false;
            }
        } else if (CompareTypeEnum.RIGHTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                // For a list, any element ending with the value is a hit.
                if(invoiceValue instanceof List){
                    List<Object> invoicelist = (List<Object>) invoiceValue;
                    for (Object obj : invoicelist) {
                        if(String.valueOf(obj).endsWith(value.toString())){
                            return Boolean.TRUE;
                        }
                    }
                }
                return invoiceValue.toString().endsWith(value.toString()) ? true : false;
            }
        } else if (CompareTypeEnum.GREATER.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                // Ordering uses comare, so numeric text compares as numbers: "10" is greater than
                // "9".
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() > 0) ? true : false;
            }
        } else if (CompareTypeEnum.LESS.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() < 0) ? true : false;
            }
        } else if (CompareTypeEnum.GREATEROREQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() >= 0) ? true : false;
            }
        } else if (CompareTypeEnum.LESSOREQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() <= 0) ? true : false;
            }
        } else if (CompareTypeEnum.TODAY.getId().equals(cp)) {
            // The date operators below apply only when the invoice value is a Date; anything else
            // ends at the final FALSE.
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                return DateUtils.format(new Date()).equals(DateUtils.format(date));
            }
        } else if (CompareTypeEnum.YESTERDAY.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date date2 = DateUtils.addDay(new Date(), -1);
                return DateUtils.format(date2).equals(DateUtils.format(date));
            }
        } else if (CompareTypeEnum.THISWEEK.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // The week runs from Sunday: on a Wednesday, day 4, the start moves back three
                // days and the end is the next Sunday, excluded.
                Calendar cale = Calendar.getInstance();
                cale.setTime(new Date());
                int week = cale.get(Calendar.DAY_OF_WEEK);
                cale.add(Calendar.DATE, 1 - week);
                Date start = DateUtils.trunc(cale.getTime());
                cale.add(Calendar.DATE, 7);
                Date end = DateUtils.trunc(cale.getTime());
                return (date.compareTo(start) >= 0 && date.compareTo(end) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.LASTWEEK.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Calendar cale = Calendar.getInstance();
                cale.setTime(new Date());
                // Moving back six plus the weekday reaches the previous week's Sunday; on a
                // Wednesday that is ten days back.
                int week = cale.get(Calendar.DAY_OF_WEEK);
                cale.add(Calendar.DATE, -6 - week);
                Date start = DateUtils.trunc(cale.getTime());
                cale.add(Calendar.DATE, 7);
                Date end = DateUtils.trunc(cale.getTime());
                return (date.compareTo(start) >= 0 && date.compareTo(end) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.THISMONTH.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // Both month bounds are inclusive, with the end coming from
                // DateUtils.getLastDateOfMonth.
                Date start = DateUtils.getFirstDateOfMonth(new Date());
                Date end = DateUtils.getLastDateOfMonth(start);
                return (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) ? true : false;
            }
        } else if (CompareTypeEnum.LASTMONTH.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // The day before the first of this month lies in last month, whose first and last
                // days bound the range.
                Date lastDay = DateUtils.getFirstDateOfMonth(new Date());
                Date start = DateUtils.getFirstDateOfMonth(DateUtils.addDay(lastDay, -1));
                Date end = DateUtils.getLastDateOfMonth(start);
                return (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) ? true : false;

            }
        }else if(CompareTypeEnum.LASTTHREEMONTH.getId().equals(cp)){
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date end = new Date();
                // The range is the last three calendar months up to the current time, both ends
                // included.
                Date start = DateUtils.addMonth(end, -3);
                return (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) ? true : false;
            }
        } else if (CompareTypeEnum.THISQUARTER.getId().equals(cp) || CompareTypeEnum.LASTQUARTER.getId().equals(cp)
                || CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // getQuarter gives the first day of the current quarter; the three branches shift
                // it by three months forward or back.
                Date quarter = getQuarter();
                if (CompareTypeEnum.THISQUARTER.getId().equals(cp)) {
                    Date next = DateUtils.addMonth(quarter, 3);
                    Date nextQuarter = DateUtils.getFirstDateOfMonth(next);
                    return (date.compareTo(quarter) >= 0 && date.compareTo(nextQuarter) < 0) ? true : false;
                } else if (CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {
                    Date start = DateUtils.addMonth(quarter, 3);
                    Date end = DateUtils.addMonth(start, 3);
                    return (date.compareTo(start) >= 0 && date.compareTo(end) < 0) ? true : false;
                } else {  //   上季度
                    Date start = DateUtils.addMonth(quarter, -3);
                    return (date.compareTo(start) >= 0 && date.compareTo(quarter) < 0) ? true : false;
                }
            }
        } else if (CompareTypeEnum.THISYEAR.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // This year runs from its first day up to the first day of next year, excluded.
                Date firstDay = DateUtils.getFirstDateOfYear(new Date());
                Date lastDay = DateUtils.getFirstDateOfYear(DateUtils.addYear(firstDay, 1));
                return (date.compareTo(firstDay) >= 0 && date.compareTo(lastDay) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.LASTYEAR.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date lastDay = DateUtils.getFirstDateOfYear(new Date());
                Date firstDay = DateUtils.getFirstDateOfYear(DateUtils.addYear(lastDay, -1));
                return (date.compareTo(firstDay) >= 0 && date.compareTo(lastDay) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.TOMORROW.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // Tomorrow is the day after the current one, from its start up to the next day's
                // start.
                Date today = DateUtils.trunc(DateUtils.addDay(new Date(), 1));
                Date tomorrow = DateUtils.addDay(today, 1);
                return (date.compareTo(today) >= 0 && date.compareTo(tomorrow) < 0);
            }
        } else if (CompareTypeEnum.NEXTWEEK.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // [next week's Sunday, the Sunday after), as THISWEEK starts on this week's Sunday.
                Date start = DateUtils.trunc(DateUtils.addDay(new Date(), 8 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
                Date end = DateUtils.addDay(start, 7);
                return (date.compareTo(start) >= 0 && date.compareTo(end) < 0);
            }
        } else if (CompareTypeEnum.NEXTMONTH.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date nextMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), 1));
                Date nextMonth2 = DateUtils.addMonth(nextMonth, 1);
                return (date.compareTo(nextMonth) >= 0 && date.compareTo(nextMonth2) < 0);
            }
        } else if ("26".equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date today = new Date();
                Date next = DateUtils.addMonth(today, 3);
                return (date.compareTo(today) >= 0 && date.compareTo(next) < 0);
            }
        } else if (CompareTypeEnum.NEXTYEAR.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date nextday = DateUtils.addYear(new Date(), 1);
                Date nextYear = DateUtils.getFirstDateOfYear(nextday);
                Date next2Year = DateUtils.getFirstDateOfYear(DateUtils.addYear(nextYear, 1));
                return (date.compareTo(nextYear) >= 0 && date.compareTo(next2Year) < 0);
            }
        } else if (CompareTypeEnum.TODAYBEFORE.getId().equals(cp) || CompareTypeEnum.LESSTHANOREQUALTODAY.getId().equals(cp)) {

            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // TODAYBEFORE and LESSTHANOREQUALTODAY both cover dates before the start of
                // tomorrow, so today counts.
                Date today = DateUtils.trunc(DateUtils.addDay(new Date(), 1));
                return (date.compareTo(today) < 0);
            }

        } else if (CompareTypeEnum.TODAYAFTER.getId().equals(cp) || CompareTypeEnum.MORETHANOREQUALTODAY.getId().equals(cp)) {

            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // TODAYAFTER and MORETHANOREQUALTODAY cover dates from the start of today onward.
                Date today = DateUtils.trunc(new Date());
                return (date.compareTo(today) >= 0);
            }

        } else if ("newYearMonth".equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // Hits when the current time is past the first day of the year after the invoice
                // plus the given months; with 3 months an invoice from year Y expires after the
                // first day of month 4 of Y + 1.
                Date firstDay = DateUtils.getFirstDateOfYear(DateUtils.addYear(date, 1));
                int mon = BigDecimalUtil.transDecimal(compareValue).intValue();
                firstDay = DateUtils.addMonth(firstDay, mon);
                return (new Date().compareTo(firstDay) > 0);
            }
        } else if (CompareTypeEnum.FIELDEQUAL.getId().equals(cp)) {
            // Field operators read the other field's name from the compare value and compare
            // against that field of the same invoice.
            Object field = getFirst(compareValue);
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.FIELDNOTEQUAL.getId().equals(cp)) {
            Object field = getFirst(compareValue);
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.FIELDGREATER.getId().equals(cp)) {
            Object field = getFirst(compareValue);
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.GREATER.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.FIELDGREATEROREQUAL.getId().equals(cp)) {
            Object field = getFirst(compareValue);
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(cp)) {
            // The checkbox and combobox operators reuse the plain operators with the same values.
            return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.CHECKBOXIN.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.IN.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.CHECKBOXNOTIN.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.NOTIN.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.COMBOBOXISNULL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.ISNULL.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.COMBOBOXISNOTNULL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.ISNOTNULL.getId(), compareValue, invoiceMap);
        }

        // Unknown operators, and date operators given a non-Date value, count as a miss.
        return Boolean.FALSE;
    }

    /**
     * 模糊匹配<br>
     * 如果compareValue是一个数组或者是一个list，返回是否有值包含于invoiceValue中，以及所有匹配到的值（以逗号分隔）；<br>
     * 否则返回invoiceValue是否包含compareValue的第一个值，以及该值
     *
     * @param invoiceValue 字段
     * @param compareValue 值
     * @return pair
     */
    private static Pair<Boolean, String> compareLike(Object invoiceValue, Object compareValue) {
        Object value = getFirst(compareValue);

        if (null == invoiceValue || null == value) {
            return Pair.of(Boolean.FALSE, "");
        } else {
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                StringBuilder sb = new StringBuilder();
                for (Object obj : array) {
                    // Every array element that is a substring is collected. Example: "blue pen and
                    // ink" with [pen, ink, cup] gives (true, "pen,ink").
                    if (invoiceValue.toString().indexOf(obj.toString()) >= 0) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(obj.toString());
                    }
                }
                return Pair.of(sb.length() > 0 ? true : false, sb.toString());
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                StringBuilder sb = new StringBuilder();
                for (Object obj : list) {
                    if (invoiceValue.toString().indexOf(obj.toString()) >= 0) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(obj.toString());
                    }
                }
                return Pair.of(sb.length() > 0 ? true : false, sb.toString());
            } else {
                // A single value reports itself as the right side even when it is not found, with
                // the left side false.
                return Pair.of(invoiceValue.toString().indexOf(value.toString()) > -1 ? true : false, value.toString());
            }
        }
    }

    /**
     * 获取当前季度
     *
     * @return 当前季度第一天
     */
    private static Date getQuarter() {
        Calendar cale = Calendar.getInstance();
        int month = cale.get(Calendar.MONTH);
        // Calendar months count from 0, so months 0 to 2 map to January, 3 to 5 to April, and so
        // on.
        if (month <= 2) {
            cale.set(Calendar.MONTH, 0);
        } else if (month <= 5) {
            cale.set(Calendar.MONTH, 3);
        } else if (month <= 8) {
            cale.set(Calendar.MONTH, 6);
        } else {
            cale.set(Calendar.MONTH, 9);
        }
        return DateUtils.getFirstDateOfMonth(cale.getTime());
    }

    /**
     * 比较两个对象的大小，返回compareValue.compareTo(value)，任一为空或日期无法解析时返回null
     */
    private static Integer comare(Object compareValue, Object value) {
        // Returns null when either side is null, so callers treat that as no match.
        if (compareValue == null || value == null) {
            return null;
        }
        // Number objects on the left are compared as BigDecimal, ignoring scale: 1.0 equals 1.
        if (isNumberType(compareValue)) {
            return BigDecimalUtil.transDecimal(compareValue).compareTo(BigDecimalUtil.transDecimal(value));
        }
        //处理数值类型
        if (StringUtils.isNumeric(compareValue.toString())
                && StringUtils.isNumeric(value.toString())
        ) {
            // Numeric text on both sides is compared by value, not character order, so "10" is
            // above "9".
            return BigDecimalUtil.transDecimal(compareValue).compareTo(BigDecimalUtil.transDecimal(value));
        } else if (compareValue instanceof Date) {
            Date start = (Date) compareValue;
            Date end = null;
            if (value instanceof Date) {
                return start.compareTo((Date) value);
            }
            try {
                // A Date on the left with text on the right parses the text; a parse failure
                // returns null rather than raising.
                end = DateUtils.stringToDate(value.toString());
                return start.compareTo(end);
            } catch (RuntimeException e) {
                return null;
            }
        }
        // Other values fall back to lexical text order.
        return compareValue.toString().compareTo(value.toString());
    }

    /**
     * Only the five listed boxed and BigDecimal types count as numbers; other Number subclasses
     * use the text rules.
     */
    private static Boolean isNumberType(Object object) {
        return object instanceof Integer || object instanceof Long || object instanceof Double || object instanceof Float || object instanceof BigDecimal;
    }

    /**
     * A scalar is returned as is, a collection's first element otherwise, and null for an empty
     * collection.
     */
    private static Object getFirst(Object compareValue) {
        return getCollectionValue(compareValue, 0);
    }

    /**
     * 获取发票的字段属性值，主要用来做字段值比较时使用
     *
     * @param type        校验配置项
     * @param invoiceMap  当前的发票信息
     * @param tableColumn 字段值
     */
    private static Object getInvoiceValue(String type, Map<String, Object> invoiceMap, String tableColumn) {
        // Line fields return one value per goods line in line order, or null when there are no
        // lines.
        if (tableColumn.startsWith("items.")
                || tableColumn.startsWith("items$")
                || tableColumn.startsWith("items_")) {
            List<Map<String, Object>> invoiceItems = (List<Map<String, Object>>) invoiceMap.get("items");
            if (!CollectionUtils.isEmpty(invoiceItems)) {
                List<Object> values = new ArrayList<>(invoiceItems.size());
                // All three prefixes are six characters long, so "items.goods_name" reads the key
                // goods_name.
                String key = tableColumn.substring(6, tableColumn.length());
                for (int i = 0; i < invoiceItems.size(); i++) {
                    Map<String, Object> itemMap = invoiceItems.get(i);
                    values.add(itemMap.get(key));
                }
                return values;
            }
            return null;
        }
        //根据规则的收票方转化收票方名称
        if ("buyer_name".equals(type)
                || "buyer_tax_no".equals(type)
                || "saler_tax_no".equals(type)) {
            // Buyer name, buyer tax and seller tax values are cleaned with the default name rules
            // so they match the cleaned accepted values.
            return trimCompanyNameOfInvoice(invoiceMap.get(tableColumn));
        } else if ("buyer_account".equals(type) || "buyer_address_phone".equals(type)) {
            return replaceSpaceOfInvoice(invoiceMap.get(tableColumn));
        } else {
            if (StringUtils.equals("buyer_name_and_tax_no", type)) {
                // The combined checks read both fields and pair them by position into
                // "name-taxno".
                return trimCompanyNameOrTaxNo(invoiceMap.get("buyer_name"),invoiceMap.get("buyer_tax_no"));
            }else if(StringUtils.equals("saler_name_and_tax_no", type)) {
                return trimCompanyNameOrTaxNo(invoiceMap.get("saler_name"),invoiceMap.get("saler_tax_no"));
            }else if("saler_name".equals(type)) {
                // Seller names use only bracket and dash normalization, the same rule applied to
                // black list names.
                return trimCompanyNameInvoice(invoiceMap.get(tableColumn));
            }else if("original_state".equals(tableColumn)) {
                try {
                    // A prevOriginalState in ext_info takes precedence over the stored
                    // original_state field.
                    Object extInfo = invoiceMap.get("ext_info");
                    if (extInfo != null) {
                        JSONObject data = JSONObject.parseObject(extInfo +"");
                        String preState = data.getString("prevOriginalState");
                        if (StringUtils.isNotEmpty(preState)) {
                            return preState;
                        }
                    }
                } catch (Exception e) {
                    // 扩展信息无法解析时使用字段原值
                }

            }else if("invoice_date".equals(tableColumn)) {
                if(invoiceMap.get(tableColumn) != null) {
                    // Invoice dates are reduced to the start of the day so comparisons against day
                    // limits ignore time of day.
                    return DateUtils.getDayStart((Date)invoiceMap.get(tableColumn));
                }
            }
            return invoiceMap.get(tableColumn);
        }
    }

    /**
     * 获取发票的字段属性值，主要用来做字段值比较时使用
     *
     * @param type              校验配置项
     * @param invoiceMap        当前的发票信息
     * @param tableColumn       字段值
     * @param ignoreSpecialChar 去除名称特殊字符时忽略的字符
     */
    private static Object getInvoiceValue(String type, Map<String, Object> invoiceMap, String tableColumn, List<String> ignoreSpecialChar) {
        // Same as the overload above, except names go through the configured special-character
        // options and invoice_date keeps its time.
        if (tableColumn.startsWith("items.")
                || tableColumn.startsWith("items$")
                || tableColumn.startsWith("items_")) {
            List<Map<String, Object>> invoiceItems = (List<Map<String, Object>>) invoiceMap.get("items");
            if (!CollectionUtils.isEmpty(invoiceItems)) {
                List<Object> values = new ArrayList<>(invoiceItems.size());
                String key = tableColumn.substring(6, tableColumn.length());
                for (int i = 0; i < invoiceItems.size(); i++) {
                    Map<String, Object> itemMap = invoiceItems.get(i);
                    values.add(itemMap.get(key));
                }
                return values;
            }
            return null;
        }
        //根据规则的收票方转化收票方名称
        if ("buyer_name".equals(type)
            || "buyer_tax_no".equals(type)
            || "saler_name".equals(type)
            || "saler_tax_no".equals(type)) {
            // Here seller names get the configured options too, instead of bracket and dash
            // handling only.
            return trimCompanyNameOfInvoice(invoiceMap.get(tableColumn), ignoreSpecialChar);
        } else if ("buyer_account".equals(type) || "buyer_address_phone".equals(type)) {
            return replaceSpaceOfInvoice(invoiceMap.get(tableColumn));
        } else {
            if (StringUtils.equals("buyer_name_and_tax_no", type)) {
                // Only the buyer side applies the options to its names; the seller pair uses the
                // default cleaning.
                return trimCompanyNameOrTaxNo(invoiceMap.get("buyer_name"),invoiceMap.get("buyer_tax_no"), ignoreSpecialChar);
            } else if(StringUtils.equals("saler_name_and_tax_no", type)) {
                return trimCompanyNameOrTaxNo(invoiceMap.get("saler_name"),invoiceMap.get("saler_tax_no"));
            }else if("original_state".equals(tableColumn)) {
                try {
                    Object extInfo = invoiceMap.get("ext_info");
                    if (extInfo != null) {
                        JSONObject data = JSONObject.parseObject(extInfo +"");
                        String preState = data.getString("prevOriginalState");
                        if (StringUtils.isNotEmpty(preState)) {
                            return preState;
                        }
                    }
                } catch (Exception e) {
                    // 扩展信息无法解析时使用字段原值
                }

            }
            return invoiceMap.get(tableColumn);
        }
    }

    /**
     * 根据发票关联的报销单生成占用提示信息，有关联单据时返回true
     */
    private static Boolean queryExpenseNum(Map<String, Object> configMap, Map<String, Object> invoiceMap, VerifyResultDto dto) {
        //是否报销过
        Boolean isExpense = Boolean.FALSE;
        // Returns FALSE when expenseBillList is missing or empty, which compare reads as no repeat
        // hit.
        List<Map<String, Object>> billDataList = (List<Map<String, Object>>) invoiceMap.get("expenseBillList");
        if (billDataList == null || billDataList.isEmpty()) {
            return isExpense;
        }
        Map<String, Set<String>> nameExpMap = new HashMap<>(4);
        for (Map<String, Object> billDetail : billDataList) {
            //报销单据编号，为空时使用单据id
            String noUnique = (String) billDetail.get("expense_num");
            // Bills without a number are identified by their id.
            if (StringUtils.isEmpty(noUnique)) {
                noUnique = (String) billDetail.get("expense_id");
            }
            //将用户进行分组
            String userName = (String) billDetail.get("showUserName");
            // Bills are grouped by display name so each creator gets one sentence listing all
            // their bills.
            Set<String> noSet = nameExpMap.get(userName);
            if (noSet == null) {
                // A TreeSet sorts the numbers and drops repeats within a creator.
                noSet = new TreeSet<>();
            }
            noSet.add(noUnique);
            nameExpMap.put(userName, noSet);
        }
        StringBuilder htmlMsg = new StringBuilder();
        StringBuilder msg = new StringBuilder();
        htmlMsg.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
        int index = 0;
        for (Map.Entry<String, Set<String>> entry : nameExpMap.entrySet()) {
            htmlMsg.append("<p style=\"margin-left: 3px;\"><span>");
            String expenUserInfo = null;
            if (StringUtils.isNotEmpty(entry.getKey())) {
                // With a creator name the sentence names them; otherwise a variant without the
                // creator is used.
                expenUserInfo = String.format(ResManager.loadKDString("发票无剩余可用额度，已被单据“%1$s”使用，提单人为：%2$s，请先联系提单人删除上述单据，如仍被占用，请联系管理员解绑。", "VerifyService_75", "imc-rim-common", new Object[0]), String.join(",", entry.getValue()), entry.getKey());
            } else {
                expenUserInfo = String.format(ResManager.loadKDString("发票无剩余可用额度，已被单据“%1$s”使用，请先联系提单人删除上述单据，如仍被占用，请联系管理员解绑。", "VerifyService_76", "imc-rim-common", new Object[0]), String.join(",", entry.getValue()));
            }
            htmlMsg.append(escapeHtml(expenUserInfo));
            // A full-width semicolon separates entries in both texts, after every entry but the
            // last in HTML and before every entry but the first in plain text.
            if (index < nameExpMap.size() - 1) {
                htmlMsg.append("；");
            }
            htmlMsg.append("</span></p>");
            if (index > 0) {
                msg.append("；");
            }
            msg.append(expenUserInfo);
            index++;
        }
        htmlMsg.append("</div>");
        dto.setHtmlMsg(htmlMsg.toString());
        isExpense = Boolean.TRUE;
        dto.setMsg(msg.toString());
        return isExpense;
    }

    /**
     * 用户名称处理，主要是获取用户名称缩略信息
     */
    private static String getExpenseUser(String showAllName, String name) {
        // Masks a name unless showAllName is "1": anything from the first bracket or dot on is
        // dropped, then the first and last characters stay and the middle becomes stars. "ABCD"
        // gives "A**D", "AB" gives "A*", and "ABC(x)" gives "A*C". An empty name gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(name)) {
            if (StringUtils.equals(showAllName, "1")) {
                sb.append(name);
            } else {
                String replaceName = replaceNameExt(name);
                String prename = replaceName.substring(0, 1);
                sb.append(prename);
                if (replaceName.length() <= 2) {
                    sb.append("*");
                } else {
                    int index = replaceName.length() - 2;
                    for (int i = 0; i < index; i++) {
                        sb.append("*");
                    }
                    String lineName = replaceName.substring(replaceName.length() - 1, replaceName.length());
                    sb.append(lineName);
                }
            }
        }

        return sb.toString();
    }

    private static String replaceNameExt(String name) {
        // Cuts the name at the first full-width bracket, ASCII bracket or dot, removing that
        // character and everything after it.
        return name.replaceAll("(（|\\(|\\.).*", "");
    }

    private static String join(Object value, String split) {
        return joinLimitSize(value, split, -1);
    }

    /**
     * Joins array or list elements with split, stopping after maxCount, with -1 meaning no limit,
     * and adds a suffix when elements were left out. [a, b, c, d, e, f] with 5 gives "a|b|c|d|e"
     * plus the suffix. Null gives "", and any other type joins no elements.
     */
    private static String joinLimitSize(Object value, String split, int maxCount) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<Object> valueList = Lists.newArrayList();
        if (value.getClass().isArray()) {
            Collections.addAll(valueList, (Object[]) value);
        } else if (value instanceof List) {
            valueList.addAll((List<Object>) value);
        }
        for (int i = 0; i < valueList.size() && (i < maxCount || maxCount == -1); i++) {
            if (sb.length() > 0) {
                sb.append(split);
            }
            sb.append(valueList.get(i));
        }
        if (maxCount != -1 && valueList.size() > maxCount) {
            sb.append(ResManager.loadKDString("等......", "VerifyService_49", "imc-rim-common", new Object[0]));
        }
        return sb.toString();
    }

    /**
     * Tells whether any in-use invoice of the type and trimmed code has one of the given numbers;
     * an empty list returns FALSE without a query.
     */
    public static Boolean isSequenceNo(Long invoiceType, String invoiceCode, List<String> noList) {
        if (CollectionUtils.isEmpty(noList)) {
            return Boolean.FALSE;
        }
        QFilter invoiceTypeFlter = new QFilter("invoice_type", "=", invoiceType);
        QFilter invoiceCodeFlter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        QFilter invoiceNoFilter = new QFilter("invoice_no", "in", noList);
        QFilter expenseStausFilter = new QFilter("expense_status", "in", ExpenseConstant.getUsedStatus());
        DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice",
                "id",
                new QFilter[]{invoiceTypeFlter, invoiceCodeFlter, invoiceNoFilter, expenseStausFilter});
        if (mainObject != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Lists the numbers within seqInvoiceThreshold of invoiceNo, excluding itself, left-padded
     * with zeros to the original length. "00012345" with 1 gives 00012344 and 00012346; "00000000"
     * with 1 gives only 00000001, since negatives are dropped. A blank number or a threshold of
     * zero or less returns an empty list.
     */
    public static List<String> getSequenceNoList(String invoiceNo, int seqInvoiceThreshold) {
        BigDecimal intvalue = BigDecimalUtil.transDecimal(invoiceNo);
        int start = 0 - seqInvoiceThreshold;
        int end = seqInvoiceThreshold;
        List<String> noList = new ArrayList<>(seqInvoiceThreshold * 2);
        if (seqInvoiceThreshold <= 0 || StringUtils.isEmpty(invoiceNo)) {
            return noList;
        }
        // 按原发票号码长度补零
        String pwd = "00000000000000000000000000000000";
        // The zero-only pattern as long as the original number keeps leading zeros, so neighbours
        // match stored numbers by text.
        DecimalFormat format = new DecimalFormat(pwd.substring(0, invoiceNo.length()));
        for (int i = start; i <= end; i++) {
            if (i == 0) {
                continue;
            }
            BigDecimal newInt = intvalue.add(new BigDecimal(i));
            if (BigDecimal.ZERO.compareTo(newInt) <= 0) {
                noList.add(format.format(newInt));
            }
        }
        return noList;
    }

    /**
     * 提取校验结果中的提示名称，以逗号拼接返回
     */
    public static String getResultMsg(Object jsonResult) {
        if (jsonResult == null) {
            return ResManager.loadKDString("合规性校验通过。", "VerifyService_50", "imc-rim-common", new Object[0]);
        }
        // The result is serialized and parsed again so DTOs and JSON arrays are read the same way.
        String jsonArrayStr = SerializationUtils.toJsonString(jsonResult);
        JSONArray jsonArray = JSONArray.parseArray(jsonArrayStr);
        StringBuilder sb = new StringBuilder();
        int size = jsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            if (i == size - 1) {
                sb.append(item.getString("name"));
            } else {
                sb.append(item.getString("name")).append('，');
            }
        }
        // An empty result list leaves at most one character, so the pass message is returned.
        if (sb.length() <= 1) {
            return ResManager.loadKDString("合规性校验通过。", "VerifyService_50", "imc-rim-common", new Object[0]);
        }
        return sb.toString();
    }

    public static String getResultMsgHtml(Object jsonResult) {
        if (null == jsonResult) {
            return "";
        }
        // Results are grouped by their config level, each group rendered under its own heading.
        String jsonArrayStr = SerializationUtils.toJsonString(jsonResult);
        JSONArray jsonArray = JSONArray.parseArray(jsonArrayStr);
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"content\" id=\"tipTxt0\">");
        // A HashMap holds the groups, so their order in the output is not fixed.
        Map<String, List<JSONObject>> resultMap = new HashMap<>(4);
        int size = jsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            List<JSONObject> list = resultMap.get(item.getString("config"));
            if (list == null) {
                list = new ArrayList<>(8);
            }
            list.add(item);
            resultMap.put(item.getString("config"), list);
        }
        // Groups whose level is not "0", "1" or "2" are rendered without a heading.
        for (Map.Entry<String, List<JSONObject>> entry : resultMap.entrySet()) {
            sb.append(getResultHtmlByJson(entry.getKey(), entry.getValue()));
        }
        sb.append("</div> ");
        return sb.toString();
    }

    /**
     * Levels "0", "1" and "2" get an icon heading: error with import blocked, moderate warning and
     * light reminder.
     */
    private static String getResultHtmlByJson(String key, List<JSONObject> list) {
        StringBuilder sb = new StringBuilder();
        if ("0".equals(key)) {
            sb.append("<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />  ");
            sb.append(ResManager.loadKDString("错误提示（禁止导入）：", "VerifyService_51", "imc-rim-common", new Object[0])).append("</div>");
        } else if ("1".equals(key)) {
            sb.append("<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/err_icon.png\" width=\"16px\" height=\"16px\" />  ");
            sb.append(ResManager.loadKDString("中度警示：", "VerifyService_52", "imc-rim-common", new Object[0])).append("</div>");
        } else if ("2".equals(key)) {
            sb.append("<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/waring_icon.png\" width=\"16px\" height=\"16px\" />  ");
            sb.append(ResManager.loadKDString("轻度提醒：", "VerifyService_53", "imc-rim-common", new Object[0])).append("</div>");
        }
        sb.append(getResultHtmlByJsonItem(list));
        return sb.toString();
    }

    /**
     * A result with ready-made htmlMsg is inserted as is; one without it gets a block with its
     * escaped plain message.
     */
    private static String getResultHtmlByJsonItem(List<JSONObject> list) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject item : list) {
            //获取校验信息，并在前端显示
            if (StringUtils.isEmpty(item.getString("htmlMsg"))) {
                sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
                // The plain message goes through the String overload of escapeHtml, so a missing
                // message prints as "null".
                sb.append("<p style=\"margin-left: 3px;\"><span>").append(escapeHtml(item.getString("msg"))).append("</span></p>");
                sb.append("</div>");
            } else {
                //已有HTML提示时直接使用
                sb.append(item.getString("htmlMsg"));
            }
        }
        return sb.toString();
    }

    /**
     * String overload: a null input returns null instead of the text "null", and the same five
     * characters are escaped as in the Object overload.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the element at index from an array or list, null when it is out of range or the
     * input is null, and a scalar itself for any index. BETWEEN relies on the last case to use one
     * value for both bounds.
     */
    private static Object getCollectionValue(Object compareValue, int index) {
        if (null == compareValue) {
            return null;
        }
        if (compareValue.getClass().isArray()) {
            Object[] array = (Object[]) compareValue;
            if (array.length > index) {
                return array[index];
            }
        } else if (compareValue instanceof List) {
            List<Object> list = (List<Object>) compareValue;
            if (list.size() > index) {
                return list.get(index);
            }
        } else {
            return compareValue;
        }
        return null;
    }

    /**
     * Cleans one name, or each array or list element, with the default rules. Arrays and lists are
     * rewritten in place, so the caller's invoice data changes too; an empty input gives "", and
     * other types null.
     */
    private static Object trimCompanyNameOfInvoice(Object companyName) {
        if (ObjectUtils.isEmpty(companyName)) {
            return "";
        }
        if (companyName instanceof String) {
            return trimSpecialSymbols(companyName.toString());
        }
        if (companyName.getClass().isArray()) {
            Object[] array = (Object[]) companyName;
            for (int i = 0; i < array.length; i++) {
                Object ele = array[i];
                ele = trimSpecialSymbols(ele.toString());
                array[i] = ele;
            }
            return array;
        }
        if (companyName instanceof List) {
            List<Object> list = (List<Object>) companyName;
            for (int i = 0; i < list.size(); i++) {
                Object ele = list.get(i);
                ele = trimSpecialSymbols(ele);
                list.set(i, ele);
            }
            return list;
        }
        return null;
    }

    /**
     * Seller-name counterpart that applies only bracket and dash normalization to each value, also
     * rewriting arrays and lists in place.
     */
    private static Object trimCompanyNameInvoice(Object companyName) {
        if (ObjectUtils.isEmpty(companyName)) {
            return "";
        }

        if (companyName instanceof String) {
            return trimBlackListSpecialSymbol(companyName.toString());
        }

        if (companyName.getClass().isArray()) {
            Object[] array = (Object[]) companyName;
            for (int i = 0; i < array.length; i++) {
                Object ele = array[i];
                ele = trimBlackListSpecialSymbol(ele.toString());
                array[i] = ele;
            }
            return array;
        }

        if (companyName instanceof List) {
            List<Object> list = (List<Object>) companyName;
            for (int i = 0; i < list.size(); i++) {
                Object ele = list.get(i);
                ele = trimBlackListSpecialSymbol(ele);
                list.set(i, ele);
            }
            return list;
        }

        return null;
    }

    /**
     * Same as the one-argument version but cleaning with the configured special-character options.
     */
    private static Object trimCompanyNameOfInvoice(Object companyName, List<String> ignoreSpecialChar) {
        if (ObjectUtils.isEmpty(companyName)) {
            return "";
        }
        if (companyName instanceof String) {
            return trimSpecialSymbols(ignoreSpecialChar, companyName.toString());
        }
        if (companyName.getClass().isArray()) {
            Object[] array = (Object[]) companyName;
            for (int i = 0; i < array.length; i++) {
                Object ele = array[i];
                ele = trimSpecialSymbols(ignoreSpecialChar, ele.toString());
                array[i] = ele;
            }
            return array;
        }
        if (companyName instanceof List) {
            List<Object> list = (List<Object>) companyName;
            for (int i = 0; i < list.size(); i++) {
                Object ele = list.get(i);
                ele = trimSpecialSymbols(ignoreSpecialChar, ele);
                list.set(i, ele);
            }
            return list;
        }
        return null;
    }

    /**
     * 认证校验相关逻辑抽取
     *
     */

    /**
     * 清洗公司名称，支持字符串、数组和列表（数组和列表原地替换）
     *
     * @param objs
     * @return
     */
    private static Object trimCompanyName(Object objs) {
        // Cleans the parameter-side names or tax numbers with the default rules, rewriting arrays
        // and lists in place; empty input gives null, unlike the invoice-side versions that give
        // "".
        if(ObjectUtils.isEmpty(objs)){
            return null;
        }
        if (objs instanceof String) {
            return trimSpecialSymbols(objs.toString());
        }else if (objs.getClass().isArray()) {
            Object[] arg = (Object[]) objs;
            for(int i = 0; i < arg.length; i++){
                arg [i] = trimSpecialSymbols(arg[i].toString());
            }
            return arg;
        }else if(objs instanceof List){
            List<Object> arg = (List)objs;
            for(int i = 0;i < arg.size();i++){
                arg.set(i, trimSpecialSymbols(arg.get(i)));
            }
            return arg;
        }
        return null;
    }

    /**
     * Parameter-side counterpart applying the configured options; empty input gives null.
     */
    private static Object trimCompanyName(Object objs, List<String> ignoreSpecialChar) {
        if(ObjectUtils.isEmpty(objs)){
            return null;
        }
        if (objs instanceof String) {
            return trimSpecialSymbols(ignoreSpecialChar, objs.toString());
        }else if (objs.getClass().isArray()) {
            Object[] arg = (Object[]) objs;
            for(int i = 0; i < arg.length; i++){
                arg [i] = trimSpecialSymbols(ignoreSpecialChar, arg[i].toString());
            }
            return arg;
        }else if(objs instanceof List){
            List<Object> arg = (List)objs;
            for(int i = 0;i < arg.size();i++){
                arg.set(i, trimSpecialSymbols(ignoreSpecialChar, arg.get(i)));
            }
            return arg;
        }
        return null;
    }

    /**
     * 根据校验码返回校验结果
     * @param checkResultParam
     * @return
     */
    private static String getCheckResult(String checkResultParam){
        // For text like "[X]rest" the code X inside the first brackets is looked up in
        // CheckContant; a known code yields "[X]" plus its description, and anything else returns
        // the input unchanged.
        if(checkResultParam != null){
            int rightIndex = checkResultParam.indexOf(']');
            int leftIndex  = checkResultParam.indexOf('[');
            if(leftIndex >=0 && rightIndex > leftIndex){
                String checkResult = checkResultParam.substring(leftIndex + 1, rightIndex);
                String checkResultDesc = CheckContant.getCheckResultDesc(checkResult);
                if(!StringUtils.isEmpty(checkResultDesc)){
                    return "["+checkResult + "]" + checkResultDesc;
                }
            }

        }
        return checkResultParam;
    }

    /**
     * 清洗掉特殊符号、空格、不可见符号等
     *
     * @param companyName
     * @return
     */
    public static String trimSpecialSymbols(Object companyName) {
        // Default name cleaning: trims, maps full-width and small brackets to ASCII, strips
        // configured special spaces at both ends, then removes non-breaking spaces, strips leading
        // and trailing characters of the bracket class and removes every plain space. Null stays
        // null.
        if (companyName != null) {
            String name = companyName.toString().trim();

            if (name.indexOf('\uff08') >= 0) {
                name = name.replace('\uff08', '(');
            }
            if (name.indexOf('\uff09') >= 0) {
                name = name.replace('\uff09', ')');
            }
            if(name.indexOf('﹙') >= 0 ){
                name = name.replace('﹙', '(');
            }
            if(name.indexOf('﹚') >= 0 ){
                name = name.replace('﹚', ')');
            }
            name = trimStringToEmpty(name);
            // The two patterns remove runs of the class characters at the start and end only; the
            // final replace removes spaces anywhere.
            return name.replace("\u00a0", "").replaceAll("^[\u3000*| *| *|//*]*", "")
                    .replaceAll("[\u3000*| *| *|//*]*$", "").replace(" ", "");
        }
        return null;
    }

    /**
     * 判断两个字符串是否相等（忽略各种短横线的差异）
     *
     * @param x 字符串 x
     * @param y 字符串 y
     * @return 如果两个字符串相同（忽略各种短横线的差异）或都为null，返回<code>true</code>，否则返回<code>false</code>
     */
    public static boolean compareIgnoreDashes(String x, String y) {
        // Same reference, including both null, counts as equal; otherwise dash variants are
        // normalized on both sides before comparing.
        if (x == y) {
            return true;
        }

        if ((x == null) || (y == null)) {
            return false;
        }

        x = replaceDashes(x);
        y = replaceDashes(y);

        return x.equals(y);
    }

    private static String trimStringToEmpty(String name){
        if (name == null) {
            return "";
        } else {
            // Zero-width and non-breaking spaces are removed anywhere, then characters from the
            // SPECIAL_SPACE setting are stripped from the ends only.
            name= name.trim().replace("\u200B","").replace("\u00A0","");
            String cfg = unescapeJava();
            String result = clean(name,cfg,false);
            return result == null?"":result;
        }
    }

    /**
     * 清除销方名称中的特殊字符
     * @param taxIdentityCode
     * @return
     */
    public static String trimBlackListSpecialSymbol(Object taxIdentityCode){
        // Black-list normalization: trims, maps bracket variants to ASCII and normalizes dashes;
        // null stays null.
        if (taxIdentityCode == null) {
            return null;
        }
        String key = taxIdentityCode.toString();
        key = key.trim();
        //(）处理
        key = replaceBrackets(key);
        //-处理
        key = replaceDashes(key);
        return key;
    }

    /**
     * 处理名称中的字符
     * @param ignoreSpecialChar
     * @param companyCode
     * @return
     */
    public static String trimSpecialSymbols( List<String> ignoreSpecialChar,Object companyCode){
        // Options are codes from ignore_special_char. An empty list means trim plus bracket and
        // dash handling; otherwise "1" strips special spaces at the ends, "2" maps brackets, "3"
        // normalizes dashes, and "5" removes spaces and configured special characters everywhere.
        if(companyCode == null){
            return null;
        }
        String key = companyCode.toString();
        if(key == null){
            return null;
        }
        if (ignoreSpecialChar.isEmpty()) {
            key = key.trim();
            //(）处理
            key = replaceBrackets(key);
            //-处理
            key = replaceDashes(key);
            return key;
        }else{
            // Options apply in a fixed order whatever their order in the setting.
            if (ignoreSpecialChar.contains("1")) {
                //特殊空格字符处理
                key = trimStringToEmpty(key);
            }
            if (ignoreSpecialChar.contains("2")) {
                //(）处理
                key = replaceBrackets(key);
            }
            if (ignoreSpecialChar.contains("3")) {
                //-处理
                key = replaceDashes(key);
            }
            // Option "5" removes configured special characters throughout the name, not just at
            // the ends as option "1" does.
            if (ignoreSpecialChar.contains("5")){
                key = key.trim();
                key = key.replace("\u200B","").replace("\u00A0","");
                key = key.replaceAll("^[\u3000*| *| *|//*]*", "").replaceAll("[\u3000*| *| *|//*]*$", "").replace(" ", "");
                String cfg = unescapeJava();
                key = clean(key,cfg,true);
            }
        }
        return key;
    }

    /**
     * 将配置项中的unicode字符串进行转意
     * @return
     */
    private static String unescapeJava(){
        String src = ImcConfigUtil.getValue(ImcConfigEnum.SPECIAL_SPACE);
        if(src == null || src.isEmpty()){
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length());
        int i = 0;
        while (i < src.length()) {
            int cp = src.codePointAt(i);
            // A backslash-u not followed by four hex digits fails to parse and is copied as
            // ordinary characters.
            if (cp == '\\' && i + 6 <= src.length() && src.charAt(i + 1) == 'u') {
                try {
                    int hex = Integer.parseInt(src.substring(i + 2, i + 6), 16);
                    sb.appendCodePoint(hex);
                    i += 6;
                    continue;
                } catch (NumberFormatException ignore) {
                }
            }
            sb.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
    public static String clean(String src, String cfg, boolean full) {
        if (src == null || src.isEmpty()) return src;
        if (cfg == null || cfg.isEmpty()) return src;

        // Commas only separate entries in the setting and are never removed; the set is sorted so
        // binary search can test membership.
        int[] remove = cfg.codePoints()
                .filter(cp -> cp != ',')
                .distinct()
                .sorted()
                .toArray();
        if (remove.length == 0) return src;

        // Full mode removes the listed characters everywhere: with set {x, y}, "xxAyBy" becomes
        // "AB".
        if (full) {
            return src.codePoints()
                    .filter(cp -> Arrays.binarySearch(remove, cp) < 0)
                    .collect(StringBuilder::new,
                            StringBuilder::appendCodePoint, StringBuilder::append)
                    .toString();
        } else {
            // Edge mode trims listed characters from both ends only: "xxAyBy" becomes "AyB".
            int s = 0, e = src.length();
            while (s < e) {
                int cp = src.codePointAt(s);
                if (Arrays.binarySearch(remove, cp) < 0) break;
                s += Character.charCount(cp);
            }
            while (s < e) {
                int cp = src.codePointBefore(e);
                if (Arrays.binarySearch(remove, cp) < 0) break;
                e -= Character.charCount(cp);
            }
            return src.substring(s, e);
        }
    }
    /**
     * 将字符串中(）替换成()
     * @param str
     * @return
     */
    private static String replaceBrackets(String str){
        // Maps full-width and small bracket variants to ASCII brackets; null becomes "".
        if(str == null){
            return "";
        }
        if (str.indexOf('\uff08') >= 0) {
            str = str.replace('\uff08', '(');
        }
        if (str.indexOf('\uff09') >= 0) {
            str = str.replace('\uff09', ')');
        }
        if(str.indexOf('﹙') >= 0 ){
            str = str.replace('﹙', '(');
        }
        if(str.indexOf('﹚') >= 0 ){
            str = str.replace('﹚', ')');
        }
        return str;
    }

    /**
     * 将字符串中 --、-转成中划线
     * @param input
     * @return
     */
    private static String replaceDashes(String input) {
        // Replaces pairs of em dashes, then single ones, with a hyphen; null becomes "".
        if(input == null){
            return "";
        }
        //全角 长中划线替换
        String output = input.replaceAll("\u2014{2}", "-").replace("\u2014", "-").replace("-", "-");
        return output == null?"":output;
    }

    /**
     * 清洗名称并转为列表
     *
     * @param object
     * @return
     */
    private static List<Object> changeToList(Object object) {
        // Cleans the value with the default rules and returns its elements as a new list; empty
        // input gives an empty list.
        Object trimObject = trimCompanyName(object);
        if (trimObject == null) {
            return new ArrayList<>();
        }
        List<Object> companyNameList = Lists.newArrayList();
        if (trimObject.getClass().isArray()) {
            Collections.addAll(companyNameList, (Object[])trimObject);
        } else if (trimObject instanceof List) {
            companyNameList.addAll((List<Object>)trimObject);
        } else if (trimObject instanceof String) {
            companyNameList.add(trimObject);
        }
        return companyNameList;
    }

    /**
     * 按指定的特殊字符处理方式清洗名称并转为列表
     *
     * @param object
     * @return
     */
    private static List<Object> changeToList(Object object, List<String> ignoreSpecialChar) {
        // Same as above but cleaning with the configured options.
        Object trimObject = trimCompanyName(object, ignoreSpecialChar);
        if (trimObject == null) {
            return new ArrayList<>();
        }
        List<Object> companyNameList = Lists.newArrayList();
        if (trimObject.getClass().isArray()) {
            Collections.addAll(companyNameList, (Object[])trimObject);
        } else if (trimObject instanceof List) {
            companyNameList.addAll((List<Object>)trimObject);
        } else if (trimObject instanceof String) {
            companyNameList.add(trimObject);
        }
        return companyNameList;
    }

    /**
     * 合并发票名称和识别号
     * @param companyName 发票名称
     * @param taxNo 识别号
     * @return
     */
    private static Object trimCompanyNameOrTaxNo(Object companyName, Object taxNo) {
        // Pairs cleaned names with cleaned tax numbers; both empty gives "", one pair gives the
        // text itself, and several give the list, so single-buyer invoices compare as plain text.
        if (ObjectUtils.isEmpty(companyName) && ObjectUtils.isEmpty(taxNo)) {
            return "";
        }

        // 存在单张发票多名称时，合并多张发票的名称、纳税人识别号
        List<String> nameAndTaxNoList = concatNameAndTaxNo(trimCompanyNameOfInvoice(companyName),trimCompanyNameOfInvoice(taxNo));
        if (nameAndTaxNoList.isEmpty()) {
            return "";
        } else if (nameAndTaxNoList.size() == 1) {
            return nameAndTaxNoList.get(0);
        }

        return nameAndTaxNoList;
    }


    /**
     * Same as above but cleaning names with the configured options; tax numbers use the default
     * rules.
     */
    private static Object trimCompanyNameOrTaxNo(Object companyName, Object taxNo,  List<String> ignoreSpecialChar) {
        if (ObjectUtils.isEmpty(companyName) && ObjectUtils.isEmpty(taxNo)) {
            return "";
        }

        // 存在单张发票多名称时，合并多张发票的名称、纳税人识别号
        List<String> nameAndTaxNoList = concatNameAndTaxNo(trimCompanyNameOfInvoice(companyName, ignoreSpecialChar),trimCompanyNameOfInvoice(taxNo));
        if (nameAndTaxNoList.isEmpty()) {
            return "";
        } else if (nameAndTaxNoList.size() == 1) {
            return nameAndTaxNoList.get(0);
        }

        return nameAndTaxNoList;
    }

    /**
     * 合并公司名称和纳税人识别号，返回合并后的List，其中元素格式为：公司名称-纳税人识别号
     * @param companyName 发票名称
     * @param taxNo 识别号
     * @return
     */
    private static List<String> concatNameAndTaxNo(Object companyName, Object taxNo) {
        // Pairs elements by position into "name-taxno", padding the shorter side with nothing.
        // Names [A, B] and tax numbers [1] give [A-1, B-]. Null or other types count as empty.
        List<Object> companyNameList = Lists.newArrayList();
        if (companyName != null && companyName.getClass().isArray()) {
            Collections.addAll(companyNameList, (Object[])companyName);
        } else if (companyName instanceof List) {
            companyNameList.addAll((List<Object>)companyName);
        } else if (companyName instanceof String) {
            companyNameList.add(companyName);
        }

        List<Object> taxNoList = Lists.newArrayList();
        if (taxNo != null && taxNo.getClass().isArray()) {
            Collections.addAll(taxNoList, (Object[])taxNo);
        } else if (taxNo instanceof List) {
            taxNoList.addAll((List<Object>)taxNo);
        } else if (taxNo instanceof String) {
            taxNoList.add(taxNo);
        }

        // 存在单张发票多名称时，合并多张发票的名称、纳税人识别号
        int size = companyNameList.size() > taxNoList.size() ? companyNameList.size() : taxNoList.size();
        List<String> nameAndTaxNoList = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            String nameAndTaxNo = "";
            if (i < companyNameList.size()) {
                nameAndTaxNo += companyNameList.get(i);
            }
            nameAndTaxNo += "-";
            if (i < taxNoList.size()) {
                nameAndTaxNo += taxNoList.get(i);
            }
            nameAndTaxNoList.add(nameAndTaxNo);
        }

        return nameAndTaxNoList;
    }

    /**
     * 去除所有空白符号
     *
     * @return
     */
    private static String replaceSpace(String key) {
        // Returns null for blank input; otherwise applies the default name cleaning and removes
        // all whitespace, giving the enterprise side of account and address checks.
        if (StringUtils.isBlank(key)) {
            return null;
        }
        String companyName = trimSpecialSymbols(key);
        if (companyName != null) {
            return companyName.replaceAll("[\u3000*| *| *|\\s*]*", "");
        }
        return null;
    }

    /**
     * 发票中去除所有空白符号
     *
     * @return
     */
    private static String replaceSpaceOfInvoice(Object key) {
        // Invoice-side counterpart that returns "" instead of null for blank input.
        if (StringUtils.isBlank(key)) {
            return "";
        }
        String companyName = trimSpecialSymbols(key);
        if (companyName != null) {
            return companyName.replaceAll("[\u3000*| *| *|\\s*]*", "");
        }
        return "";
    }

    private static Map<String, Date> queryUsedName(List<Object> salerTaxNoList, List<Object> buyerNameList) {
        Map<String, Date> namemap = new HashMap<>(8);
        if (salerTaxNoList != null && !salerTaxNoList.isEmpty()) {
            try {
                QFilter qFilter1 = new QFilter("number", "in", salerTaxNoList);
                DynamicObjectCollection collect =
                        QueryServiceHelper.query("bdm_enterprise_baseinfo", "number,usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date", qFilter1.toArray());
                List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(buyerNameList),trimCompanyName(salerTaxNoList));
                for (DynamicObject obj : collect) {
                    String used_name = obj.getString("used_name");
                    if (!StringUtils.isEmpty(used_name)) {
                        String number = obj.getString("number");
                        String taxNo = (String)trimCompanyName(number);
                        String name = (String)trimCompanyName(used_name);
                        String nameAndTaxNo = name + '-' + taxNo;
                        if (buyerNameAndTaxNoList.contains(nameAndTaxNo)) {
                            continue;
                        }
                        namemap.put(nameAndTaxNo, obj.getDate("used_name_date"));
                    }
                }
            } catch (Exception e) {
                LOGGER.info("获取曾用名失败" + e.getMessage());
            }
            return namemap;
        } else {
            return namemap;
        }
    }

    /**
     * Looks up former names of the given tax numbers in the enterprise base info and maps
     * "name-taxno" to the used-name date. Pairs equal to a current pair are left out, and a query
     * failure is logged and gives an empty map.
     */
    private static Map<String, Date> queryUsedName(List<Object> salerTaxNoList, List<Object> buyerNameList, List<String> ignoreSpecialChar) {
        Map<String, Date> namemap = new HashMap<>(8);
        if (salerTaxNoList != null && !salerTaxNoList.isEmpty()) {
            try {
                QFilter qFilter1 = new QFilter("number", "in", salerTaxNoList);
                DynamicObjectCollection collect =
                        QueryServiceHelper.query("bdm_enterprise_baseinfo", "number,usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date", qFilter1.toArray());
                // Current pairs are cleaned the same way as former names so a former name equal to
                // the current one is recognised and skipped.
                List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(buyerNameList, ignoreSpecialChar),trimCompanyName(salerTaxNoList));
                for (DynamicObject obj : collect) {
                    String used_name = obj.getString("used_name");
                    if (!StringUtils.isEmpty(used_name)) {
                        String number = obj.getString("number");
                        String taxNo = (String)trimCompanyName(number);
                        String name = (String)trimCompanyName(used_name, ignoreSpecialChar);
                        String nameAndTaxNo = name + '-' + taxNo;
                        if (buyerNameAndTaxNoList.contains(nameAndTaxNo)) {
                            continue;
                        }
                        namemap.put(nameAndTaxNo, obj.getDate("used_name_date"));
                    }
                }
            } catch (Exception e) {
                LOGGER.info("获取曾用名失败" + e.getMessage());
            }
            return namemap;
        } else {
            return namemap;
        }
    }

    /**
     * 合并录入多个购买方的信息
     *
     * @param sourceData
     * @param targetData
     */
    public static void convertBuyerInfo(JSONObject sourceData, JSONObject targetData) {
        // Copies companyInfo across and flattens it into parallel buyer_tax_no and buyer_name
        // lists; null source or target does nothing.
        if (sourceData == null || targetData == null){
            return;
        }
        JSONArray companyInfos = sourceData.getJSONArray("companyInfo");
        targetData.put("companyInfo", companyInfos);
        if (companyInfos != null) {
            List<String> taxList = new ArrayList<String>(companyInfos.size());
            List<String> nameList = new ArrayList<String>(companyInfos.size());
            for (int i = 0; i < companyInfos.size(); i++) {
                JSONObject j = companyInfos.getJSONObject(i);
                String taxNo = j.getString("taxNo");
                // An entry with '=' after its first character holds several buyers: "T1=T2" with
                // name "N1" gives taxes [T1, T2] and names [N1, ""], keeping both lists the same
                // length.
                if (taxNo != null && taxNo.indexOf('=') > 0) {
                    String[] taxNos = taxNo.split("=");
                    String[] names = null;
                    String name = j.getString("name");
                    if(name != null ){
                        names = name.split("=");
                    }
                    for (int index = 0; index < taxNos.length; index++) {
                        taxList.add(taxNos[index]);
                        if(names != null && names.length > index){
                            nameList.add(names[index]);
                        }else {
                            nameList.add("");
                        }
                    }
                } else {
                    taxList.add(j.getString("taxNo"));
                    nameList.add(j.getString("name"));
                }
            }
            targetData.put("buyer_tax_no", taxList);
            targetData.put("buyer_name", nameList);
        }
    }

    /**
     * 合并录入多个销售方的信息
     *
     * @param sourceData
     * @param targetData
     */
    public static void convertSalerInfo(JSONObject sourceData, JSONObject targetData) {
        // Copies salerInfo across and flattens it into parallel saler_tax_no and saler_name lists;
        // null source or target does nothing.
        if (sourceData == null || targetData == null){
            return ;
        }
        JSONArray companyInfos = sourceData.getJSONArray("salerInfo");
        targetData.put("salerInfo", companyInfos);
        if(companyInfos != null){
            List<String> taxList = new ArrayList<String>(companyInfos.size());
            List<String> nameList = new ArrayList<String>(companyInfos.size());
            for(int i = 0; i < companyInfos.size();i++){
                JSONObject j = companyInfos.getJSONObject(i);
                taxList.add(j.getString("taxNo"));
                nameList.add(j.getString("name"));
            }
            targetData.put("saler_tax_no", taxList);
            targetData.put("saler_name", nameList);
        }
    }
    /**
     * 组装发票被多人重复采集的采集用户提示信息
     */
    private static String buildCollectorUserMsg(String serialNo) {
        // Lists the collecting users as "[number]name" joined by commas, skipping users without a
        // number; with no invoice or no users an empty string is returned.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice",
                new QFilter[] {new QFilter("serial_no", "=",serialNo)});
        if(invoice  == null){
            return "";
        }
        DynamicObjectCollection collectUserEntry = invoice.getDynamicObjectCollection("collect_user_entry");
        if(collectUserEntry  == null || collectUserEntry.isEmpty()){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject entry : collectUserEntry) {
            DynamicObject user = entry.getDynamicObject("collect_user");
            if(user == null){
                continue;
            }
            String number = user.getString("number");
            String name = user.getString("name");
            if(StringUtils.isNotEmpty(number)){
                sb.append("[").append(number).append("]").append(name).append(",");
            }
        }
        if(sb.length() == 0){
            return "";
        }
        return String.format(ResManager.loadKDString("该发票被多人重复采集，采集用户有：%1$s",
                "VerifyService_84", "imc-rim-common"), sb.toString().replaceAll(",$", ""));
    }

    /**
     * A blank setting, or one made only of commas, falls back to the default seller type list.
     */
    private static List<String> parseInvoiceTypes(String input) {
        // 如果输入为空或null，返回默认列表
        if (StringUtils.isBlank(input)) {
            return InputInvoiceTypeEnum.getSalerVerifyInvoiceTypeAws();
        }
        // 分割字符串转换为列表，同时过滤空串
        List<String> types = Arrays.stream(input.split(","))
                .filter(f -> !f.isEmpty())
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(types)){
            return InputInvoiceTypeEnum.getSalerVerifyInvoiceTypeAws();
        }

        // 否则返回解析得到的列表
        return types;
    }

}
