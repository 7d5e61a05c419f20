package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 认证校验相关逻辑抽取
 *
 */
public class VerifyService {
    private static Log LOGGER = LogFactory.getLog(VerifyService.class);

    /**
     * 清洗公司名称，支持字符串、数组和列表（数组和列表原地替换）
     *
     * @param objs
     * @return
     */
    private static Object trimCompanyName(Object objs) {
        // Arrays and Lists are cleaned in place and returned, so the caller's collection is
        // modified; strings return a new value. Empty input or any other type gives null.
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
        if(checkResultParam != null){
            // Reads the text between the first '[' and the first ']'. When a description exists
            // for it, the result is "[code]desc"; otherwise, or when ']' comes before '[', the
            // input is returned unchanged.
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
            // Leading and trailing '*', '|', '/' and space characters are stripped, but inside the
            // name only ASCII spaces are removed. For example "*ABC 公司/" becomes "ABC公司".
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
        // Two null values count as equal here; only one null gives false.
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
            // Only configured characters at the ends are removed here (full=false), and null
            // becomes "" instead of null.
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
        // Only trims and normalizes brackets and dashes; inner spaces are kept.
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
        if(companyCode == null){
            return null;
        }
        String key = companyCode.toString();
        if(key == null){
            return null;
        }
        // An empty list applies the default trim, bracket and dash handling. Otherwise only codes
        // "1", "2", "3" and "5" have an effect, always in that order. Without "1" or "5" nothing
        // is trimmed. The list must not be null.
        if (ignoreSpecialChar.isEmpty()) {
            key = key.trim();
            //(）处理
            key = replaceBrackets(key);
            //-处理
            key = replaceDashes(key);
            return key;
        }else{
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
            // Unlike "1", which only trims configured characters at the edges, "5" removes every
            // configured character anywhere in the name and also drops all ASCII spaces.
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

        // Commas only separate entries in the config and are never removed. The code points are
        // sorted and de-duplicated because the binarySearch calls below need a sorted array.
        int[] remove = cfg.codePoints()
                .filter(cp -> cp != ',')
                .distinct()
                .sorted()
                .toArray();
        if (remove.length == 0) return src;

        if (full) {
            return src.codePoints()
                    .filter(cp -> Arrays.binarySearch(remove, cp) < 0)
                    .collect(StringBuilder::new,
                            StringBuilder::appendCodePoint, StringBuilder::append)
                    .toString();
        } else {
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
        // Copies the cleaned elements into a new list, but an array or List argument has already
        // been changed in place by trimCompanyName.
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
        // Returns "" when there is nothing to combine, a single String for one name and tax number
        // pair, and the List only when there are several, so callers must handle both types.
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
            // Pairs names and tax numbers by index, padding to the longer list and leaving a
            // missing side blank: names [A, B] with tax numbers [T1] give ["A-T1", "B-"]. Inputs
            // that are neither String, array nor List contribute nothing, so two such inputs give
            // an empty list.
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
        // Blank input gives null.
        if (StringUtils.isBlank(key)) {
            return null;
        }
        String companyName = trimSpecialSymbols(key);
        if (companyName != null) {
            return companyName.replaceAll("[\u3000*| *| *|//s*]*", "");
        }
        return null;
    }

    /**
     * 发票中去除所有空白符号
     *
     * @return
     */
    private static String replaceSpaceOfInvoice(Object key) {
        // Blank input gives "" here, while replaceSpace returns null.
        if (StringUtils.isBlank(key)) {
            return "";
        }
        String companyName = trimSpecialSymbols(key);
        if (companyName != null) {
            return companyName.replaceAll("[\u3000*| *| *|//s*]*", "");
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
                // Both the buyer name list and the tax number list are cleaned in place here, so
                // the callers' lists change. Names and tax numbers are paired by index.
                List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(buyerNameList),trimCompanyName(salerTaxNoList));
                // Each row is one used-name entry. A used name already matching a current name and
                // tax number pair is skipped, and a later row with the same key overwrites the
                // date.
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

    private static Map<String, Date> queryUsedName(List<Object> salerTaxNoList, List<Object> buyerNameList, List<String> ignoreSpecialChar) {
        Map<String, Date> namemap = new HashMap<>(8);
        if (salerTaxNoList != null && !salerTaxNoList.isEmpty()) {
            try {
                QFilter qFilter1 = new QFilter("number", "in", salerTaxNoList);
                DynamicObjectCollection collect =
                        QueryServiceHelper.query("bdm_enterprise_baseinfo", "number,usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date", qFilter1.toArray());
                // Only the names use ignoreSpecialChar; tax numbers are always cleaned the default
                // way.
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
        if (sourceData == null || targetData == null){
            return;
        }
        JSONArray companyInfos = sourceData.getJSONArray("companyInfo");
        // companyInfo is copied to the target even when it is null; the buyer lists are only
        // written when it is present.
        targetData.put("companyInfo", companyInfos);
        if (companyInfos != null) {
            List<String> taxList = new ArrayList<String>(companyInfos.size());
            List<String> nameList = new ArrayList<String>(companyInfos.size());
            for (int i = 0; i < companyInfos.size(); i++) {
                JSONObject j = companyInfos.getJSONObject(i);
                String taxNo = j.getString("taxNo");
                // A tax number holding '=' after its first character stands for several buyers.
                // Names are split the same way and padded with "" so both lists stay
                // index-aligned: taxNo "T1=T2" with name "A" gives [T1, T2] and [A, ""].
                // String.split drops trailing empty parts, so "T1=" yields only T1.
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
        if (sourceData == null || targetData == null){
            return ;
        }
        JSONArray companyInfos = sourceData.getJSONArray("salerInfo");
        targetData.put("salerInfo", companyInfos);
        if(companyInfos != null){
            List<String> taxList = new ArrayList<String>(companyInfos.size());
            List<String> nameList = new ArrayList<String>(companyInfos.size());
            // Unlike buyer info, seller tax numbers are not split on '='.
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
            // Users without a number are left out. Entries are "[number]name" joined by commas,
            // and the trailing comma is removed before formatting. No matching invoice or no
            // listed users gives "".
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
