package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

public class VerifyService {

    /**
     * 比较两个对象的大小，返回compareValue.compareTo(value)，任一为空或日期无法解析时返回null
     */
    private static Integer comare(Object compareValue, Object value) {
        // A null result means the pair cannot be compared, so callers must not unbox it.
        if (compareValue == null || value == null) {
            return null;
        }
        // Boxed numbers compare by value through BigDecimal.compareTo, so 1 and 1.0 are equal.
        // Only the type of compareValue is checked here. Short and Byte are not in the list and
        // fall through to the string checks.
        if (isNumberType(compareValue)) {
            return BigDecimalUtil.transDecimal(compareValue).compareTo(BigDecimalUtil.transDecimal(value));
        }
        //处理数值类型
        if (StringUtils.isNumeric(compareValue.toString())
                && StringUtils.isNumeric(value.toString())
        ) {
            return BigDecimalUtil.transDecimal(compareValue).compareTo(BigDecimalUtil.transDecimal(value));
        } else if (compareValue instanceof Date) {
            Date start = (Date) compareValue;
            Date end = null;
            if (value instanceof Date) {
                return start.compareTo((Date) value);
            }
            // A date string that DateUtils cannot parse makes the pair incomparable instead of
            // failing the whole check.
            try {
                end = DateUtils.stringToDate(value.toString());
                return start.compareTo(end);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return compareValue.toString().compareTo(value.toString());
    }

    private static Boolean isNumberType(Object object) {
        return object instanceof Integer || object instanceof Long || object instanceof Double || object instanceof Float || object instanceof BigDecimal;
    }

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
        if (tableColumn.startsWith("items.")
                || tableColumn.startsWith("items$")
                || tableColumn.startsWith("items_")) {
            List<Map<String, Object>> invoiceItems = (List<Map<String, Object>>) invoiceMap.get("items");
            if (!CollectionUtils.isEmpty(invoiceItems)) {
                List<Object> values = new ArrayList<>(invoiceItems.size());
                // All three accepted prefixes are six characters long, so "items.tax_rate" yields
                // the item key "tax_rate". The result holds one value per item, in item order,
                // with nulls included.
                String key = tableColumn.substring(6, tableColumn.length());
                for (int i = 0; i < invoiceItems.size(); i++) {
                    Map<String, Object> itemMap = invoiceItems.get(i);
                    values.add(itemMap.get(key));
                }
                return values;
            }
            // A missing or empty item list gives null, which comare treats as not comparable.
            return null;
        }
        //根据规则的收票方转化收票方名称
        if ("buyer_name".equals(type)
                || "buyer_tax_no".equals(type)
                || "saler_tax_no".equals(type)) {
            // In this overload saler_name is handled further down with the blacklist trimming. The
            // overload with ignoreSpecialChar treats it like the buyer fields.
            return trimCompanyNameOfInvoice(invoiceMap.get(tableColumn));
        } else if ("buyer_account".equals(type) || "buyer_address_phone".equals(type)) {
            return replaceSpaceOfInvoice(invoiceMap.get(tableColumn));
        } else {
            if (StringUtils.equals("buyer_name_and_tax_no", type)) {
                // Combined rule types read the fixed name and tax number columns and ignore
                // tableColumn.
                return trimCompanyNameOrTaxNo(invoiceMap.get("buyer_name"),invoiceMap.get("buyer_tax_no"));
            }else if(StringUtils.equals("saler_name_and_tax_no", type)) {
                return trimCompanyNameOrTaxNo(invoiceMap.get("saler_name"),invoiceMap.get("saler_tax_no"));
            }else if("saler_name".equals(type)) {
                return trimCompanyNameInvoice(invoiceMap.get(tableColumn));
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

            }else if("invoice_date".equals(tableColumn)) {
                if(invoiceMap.get(tableColumn) != null) {
                    // Invoice dates are cut to the start of the day so a rule compares dates only.
                    // The stored value must be a Date. Only this overload does this.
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
            return trimCompanyNameOfInvoice(invoiceMap.get(tableColumn), ignoreSpecialChar);
        } else if ("buyer_account".equals(type) || "buyer_address_phone".equals(type)) {
            return replaceSpaceOfInvoice(invoiceMap.get(tableColumn));
        } else {
            if (StringUtils.equals("buyer_name_and_tax_no", type)) {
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
        List<Map<String, Object>> billDataList = (List<Map<String, Object>>) invoiceMap.get("expenseBillList");
        if (billDataList == null || billDataList.isEmpty()) {
            return isExpense;
        }
        // Groups bill numbers by submitter. The TreeSet keeps each user's numbers sorted and
        // without duplicates. A missing user name becomes a null key and gets the message without
        // a submitter. Group order follows the HashMap and is not fixed.
        Map<String, Set<String>> nameExpMap = new HashMap<>(4);
        for (Map<String, Object> billDetail : billDataList) {
            //报销单据编号，为空时使用单据id
            String noUnique = (String) billDetail.get("expense_num");
            // Bills without a number are shown by their id.
            if (StringUtils.isEmpty(noUnique)) {
                noUnique = (String) billDetail.get("expense_id");
            }
            //将用户进行分组
            String userName = (String) billDetail.get("showUserName");
            Set<String> noSet = nameExpMap.get(userName);
            if (noSet == null) {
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
                expenUserInfo = String.format(ResManager.loadKDString("发票无剩余可用额度，已被单据“%1$s”使用，提单人为：%2$s，请先联系提单人删除上述单据，如仍被占用，请联系管理员解绑。", "VerifyService_75", "imc-rim-common", new Object[0]), String.join(",", entry.getValue()), entry.getKey());
            } else {
                expenUserInfo = String.format(ResManager.loadKDString("发票无剩余可用额度，已被单据“%1$s”使用，请先联系提单人删除上述单据，如仍被占用，请联系管理员解绑。", "VerifyService_76", "imc-rim-common", new Object[0]), String.join(",", entry.getValue()));
            }
            // Only the HTML copy is escaped; msg keeps the raw text. Both separate groups with "；"
            // and have no trailing separator.
            htmlMsg.append(escapeHtml(expenUserInfo));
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
        // True is returned only when at least one linked bill exists; otherwise dto is left
        // untouched.
        isExpense = Boolean.TRUE;
        dto.setMsg(msg.toString());
        return isExpense;
    }

    /**
     * 用户名称处理，主要是获取用户名称缩略信息
     */
    private static String getExpenseUser(String showAllName, String name) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(name)) {
            if (StringUtils.equals(showAllName, "1")) {
                sb.append(name);
            } else {
                // Unless showAllName is "1", the name is masked. Text from the first "（", "(" or
                // "." onward is dropped, then only the first and last characters stay. "ABCD"
                // becomes "A**D", and a name of one or two characters gets a single star, so "AB"
                // becomes "A*".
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
        // Cuts everything from the first full-width bracket, half-width bracket or dot to the end,
        // so "Li(Sales)" becomes "Li".
        return name.replaceAll("(（|\\(|\\.).*", "");
    }

    private static String join(Object value, String split) {
        return joinLimitSize(value, split, -1);
    }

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
        // A maxCount of -1 means no limit. With ["a","b","c"], "," and 2 the result is
        // "a,b等......". A value that is neither an Object array nor a List yields "".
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
     * Returns true when any invoice of the same type and trimmed code, with a number in noList, is
     * already in use. An empty list returns false without querying.
     */
    public static Boolean isSequenceNo(Long invoiceType, String invoiceCode, List<String> noList) {
        if (CollectionUtils.isEmpty(noList)) {
            return Boolean.FALSE;
        }
        QFilter invoiceTypeFlter = new QFilter("invoice_type", "=", invoiceType);
        QFilter invoiceCodeFlter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        QFilter invoiceNoFilter = new QFilter("invoice_no", "in", noList);
        // Only invoices whose expense status is one of the used statuses count as taken
        // neighbours.
        QFilter expenseStausFilter = new QFilter("expense_status", "in", ExpenseConstant.getUsedStatus());
        DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice",
                "id",
                new QFilter[]{invoiceTypeFlter, invoiceCodeFlter, invoiceNoFilter, expenseStausFilter});
        if (mainObject != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static List<String> getSequenceNoList(String invoiceNo, int seqInvoiceThreshold) {
        BigDecimal intvalue = BigDecimalUtil.transDecimal(invoiceNo);
        int start = 0 - seqInvoiceThreshold;
        int end = seqInvoiceThreshold;
        List<String> noList = new ArrayList<>(seqInvoiceThreshold * 2);
        // A threshold of zero or less, or an empty number, returns the empty list before any
        // formatting.
        if (seqInvoiceThreshold <= 0 || StringUtils.isEmpty(invoiceNo)) {
            return noList;
        }
        // 按原发票号码长度补零
        String pwd = "00000000000000000000000000000000";
        // The pattern has one zero per digit of invoiceNo, so neighbours keep its leading zeros.
        // The pattern string is 32 digits long, which bounds the length of invoiceNo. A wider
        // result is not cut, so "99" plus one gives "100".
        DecimalFormat format = new DecimalFormat(pwd.substring(0, invoiceNo.length()));
        // Walks from minus to plus the threshold and skips the number itself. For "0001" with
        // threshold 2, the -1 is dropped by the sign check, leaving "0000", "0002" and "0003".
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
        // An empty result array also yields the pass message.
        if (sb.length() <= 1) {
            return ResManager.loadKDString("合规性校验通过。", "VerifyService_50", "imc-rim-common", new Object[0]);
        }
        return sb.toString();
    }

    public static String getResultMsgHtml(Object jsonResult) {
        if (null == jsonResult) {
            return "";
        }
        String jsonArrayStr = SerializationUtils.toJsonString(jsonResult);
        JSONArray jsonArray = JSONArray.parseArray(jsonArrayStr);
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"content\" id=\"tipTxt0\">");
        // Results are grouped by their config level. "0" forbids import, "1" is a medium warning
        // and "2" a light reminder. Group order follows the HashMap.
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
        for (Map.Entry<String, List<JSONObject>> entry : resultMap.entrySet()) {
            sb.append(getResultHtmlByJson(entry.getKey(), entry.getValue()));
        }
        sb.append("</div> ");
        return sb.toString();
    }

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
        // A level other than these three adds its items without a heading.
        sb.append(getResultHtmlByJsonItem(list));
        return sb.toString();
    }

    private static String getResultHtmlByJsonItem(List<JSONObject> list) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject item : list) {
            //获取校验信息，并在前端显示
            if (StringUtils.isEmpty(item.getString("htmlMsg"))) {
                sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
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
     * Escapes the five characters that are special in HTML text and attribute values. Null stays
     * null.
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
     * A value that is not an array or a List is returned as is for every index. An index past the
     * end gives null.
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
     * Arrays and lists are rewritten in place and returned, so the array or list stored in the
     * invoice map changes too. Empty input gives "" and any other type gives null.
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
     * Same shapes and in-place rewrite as trimCompanyNameOfInvoice, but each value is trimmed with
     * the blacklist rule used for saler_name.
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
     * Same as the single-argument version, but ignoreSpecialChar is passed through to every
     * trimming call.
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

}
