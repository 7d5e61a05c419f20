/*
 * Static helpers for invoice-handling code: reading typed values from JSON maps with fallback
 * keys, querying an organisation subtree, masking values and stripping tokens before logging,
 * comparing invoice code and number pairs, fetching unit-test results, collecting batched futures,
 * and a lock-guarded sweep of list caches for closed pages. getJsonValue is the shared lookup that
 * compareInvoiceCodeNo, getPdfUrl and getJsonValueAndCheck build on. replaceSensitiveData reuses
 * encrypt, and getUrlLog reuses extractUrlToken. The only shared state is the static logger and
 * the cache-prefix array that deleteCache walks.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.compress.utils.Lists;

public class CommonUtils {
    /**
     * Written to by getTempFileMaxTimeout on a bad setting and by deleteCache on failure.
     */
    private static Log LOGGER = LogFactory.getLog(CommonUtils.class);
    /**
     * Prefixes of per-page list cache entries; deleteCache removes prefix + pageId for every one
     * of them once a page has no view.
     */
    private static String[] DELETE_CACHE_KEYS = new String[]{"listsinvoice_", "listscaner_", "lists_his_invoice_", "lists_his_attach_"};

    public static <T> T getJsonValue(Map<String, Object> param, Class<T> clazz, String... fieldKeys) {
        // notBlank is false here, so an empty or blank string counts as a found value.
        return getJsonValue(param, clazz, false, fieldKeys);
    }

    /**
     * Tries the keys in order and returns the first value that casts to clazz and is not null;
     * when notBlank is set and clazz is String, blank strings are skipped and the next key is
     * tried. Returns null when no key yields a value or no keys are given. param must not be null.
     * An exception thrown by the cast propagates, which getJsonValueAndCheck relies on. Example:
     * {"pdfurl":" ","pdfUrl":"a"} with notBlank returns "a".
     */
    public static <T> T getJsonValue(Map<String, Object> param, Class<T> clazz, boolean notBlank, String... fieldKeys) {
        for (String fieldKey : fieldKeys) {
            Object obj = param.get(fieldKey);
            //使用TypeUtils会自动尝试类型转换
            T value = TypeUtils.castToJavaBean(obj, clazz);
            if (value != null) {
                if (notBlank && String.class.equals(clazz)) {
                    if (StringUtils.isNotBlank((String) value)) {
                        return value;
                    }
                } else {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Splits on commas and drops empty pieces, so "a,,b," gives [a, b]; spaces are not trimmed.
     * Null or empty input gives an empty list, never null.
     */
    public static List<String> getMultiValues(String multiValue) {
        List<String> values = Lists.newArrayList();
        if (StringUtils.isNotEmpty(multiValue)) {
            String[] splits = multiValue.split(",");
            for (String split : splits) {
                if (StringUtils.isNotEmpty(split)) {
                    values.add(split);
                }
            }
        }
        return values;
    }

    public static List<Long> getChildrenOrgIds(long orgId, boolean isContainOwn) {
        return getChildrenOrgIds(orgId, isContainOwn, false);
    }

    /**
     * 查询组织的所有子级id，可选包含自身及按当前用户权限过滤
     */
    public static List<Long> getChildrenOrgIds(Long orgId, boolean isContainOwn, boolean isFilterPermission) {
        // Organisations are nested by dotted longnumber paths, so the subtree is found from the
        // parent's longnumber.
        DynamicObject obj = QueryServiceHelper.queryOne("bdm_org", "longnumber", new QFilter("id", QCP.equals, orgId).toArray());
        if (obj == null) {
            if (isContainOwn) {
                // An unknown org returns only its own id, without a permission check; this list is
                // immutable, unlike the other results.
                return Collections.singletonList(orgId);
            }
            return new ArrayList<>();
        }
        QFilter orgFilter = new QFilter("longnumber", QCP.like, obj.getString("longnumber") + ".%");
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_org", "id", orgFilter.toArray());
        List<Long> orgIds = Stream.of(objs).map(o -> o.getLong("id")).collect(Collectors.toList());
        if (isContainOwn) {
            // The org's own id is appended after its descendants.
            orgIds.add(orgId);
        }
        if (isFilterPermission) {
            // The current user id must be numeric or parseLong throws.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
            List<Long> hasPermOrgIds = userHasPermOrgs.getHasPermOrgs();
            // Keeps only the ids the current user has permission on, including the org's own id.
            orgIds.retainAll(hasPermOrgIds);
        }
        return orgIds;
    }

    /**
     * 发票代码非空时返回 发票代码+"-"+发票号码，否则返回发票号码
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        // ("044001","123") gives "044001-123"; a null or empty code gives just "123".
        if (StringUtils.isNotEmpty(invoiceCode)) {
            return invoiceCode + "-" + invoiceNo;
        }
        return invoiceNo;
    }

    /**
     * 脱敏，保留前、后各至多四位
     */
    public static Object encrypt(Object value) {
        // For strings longer than four characters, keeps avg = min(length/3, 4) characters at each
        // end and replaces the middle with exactly four asterisks, however many characters it
        // hides. Example: an 11-character string gives avg 3 and a hidden middle of 5, so
        // "13800138000" becomes "138****000". A 5-character string gives avg 1, so "abcde" becomes
        // "a****e". Non-strings, and strings of four characters or fewer, are returned unchanged.
        if (value instanceof String) {
            String str = (String) value;
            int length = str.length();
            if (length > 4) {
                int avg = length / 3;
                if (avg > 4) {
                    avg = 4;
                }

                if (avg > 0) {
                    return str.replaceAll("(.{" + avg + "}).{" + (str.length() - avg * 2) + "}(.{" + avg + "})", "$1****$2");
                }
            }
        }
        return value;
    }

    /**
     * 比对发票代码、号码
     * true为满足比对条件
     * false为不满足条件
     */
    public static boolean compareInvoiceCodeNo(JSONObject result, JSONObject param) {
        // An empty billType selects the code-and-number or electronic-number rule, not the date
        // rule.
        return compareInvoiceCodeNo(result, param, "");
    }

    /**
     * 比对发票代码、号码
     * true为满足比对条件
     * false为不满足条件
     *
     * @param billType 单据类型
     */
    public static boolean compareInvoiceCodeNo(JSONObject result, JSONObject param, String billType) {
        // A null on either side never matches.
        if (result == null || param == null) {
            return false;
        }
        // The number falls back to customDeclarationNo. Dates are compared as formatted strings,
        // and codes are trimmed with null mapped to "", so a missing code equals a blank one.
        String invoiceNo1 = getJsonValue(result, String.class, "invoiceNo", "customDeclarationNo");
        String invoiceNo2 = getJsonValue(param, String.class, "invoiceNo", "customDeclarationNo");
        String invoiceDate1 = DateUtils.format(result.getDate("invoiceDate"));
        String invoiceDate2 = DateUtils.format(param.getDate("invoiceDate"));
        String invoiceCode1 = StringUtils.trimToEmpty(result.getString("invoiceCode"));
        String invoiceCode2 = StringUtils.trimToEmpty(param.getString("invoiceCode"));
        String etaxInvoiceNo2 = param.getString("etaxInvoiceNo");
        //单据类型为2时还需比对开票日期
        if ("2".equals(billType)) {
            // Bill type "2" needs code, number and date to match.
            return Objects.equals(invoiceCode1, invoiceCode2) && Objects.equals(invoiceNo1, invoiceNo2) && Objects.equals(invoiceDate1, invoiceDate2);
        } else {
            // Otherwise a match is either equal code and number, or the result's number equal to
            // the param's etaxInvoiceNo.
            return (Objects.equals(invoiceCode1, invoiceCode2) && Objects.equals(invoiceNo1, invoiceNo2)) || (Objects.equals(invoiceNo1, etaxInvoiceNo2));
        }
    }

    /**
     * 获取单测时的模拟结果
     */
    public static String getUnitTestResult(String prefix, String cacheKey) {
        return getUnitTestResult(prefix, cacheKey, null);
    }

    /**
     * 获取单测时的模拟结果
     */
    public static String getUnitTestResult(String prefix, String cacheKey, Map<String, Object> param) {
        // Only runs when the unit-test config is on and both prefix and cacheKey are non-empty;
        // otherwise returns null.
        boolean unitTest = RimConfigUtils.isUnitTest();
        if (unitTest && StringUtils.isNotEmpty(prefix) && StringUtils.isNotEmpty(cacheKey)) {
            try {
                // The service class is found by name at run time, so nothing here depends on it at
                // compile time. It needs a no-argument constructor.
                Class<?> clazz = Class.forName("kd.imc.rim.unittest.UnitTestResultService");
                Method classMethod = clazz.getDeclaredMethod("getUntilTestResult", String.class, String.class, Map.class);
                String result = (String) classMethod.invoke(clazz.newInstance(), prefix, cacheKey, param);
                return result;
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException
                    | InstantiationException | IllegalAccessException e) {
                //兼容非单测
                String result = CacheHelper.get(prefix + cacheKey);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 将指定key的值空值变更为""
     */
    public static void jsonNullToEmptyString(JSONObject param, String... fieldKeys) {
        // Only keys whose value is missing or null become ""; existing values of any type are
        // kept, and empty key names are skipped.
        if (param == null || ObjectUtils.isEmpty(fieldKeys)) {
            return;
        }
        for (String fieldKey : fieldKeys) {
            if (StringUtils.isEmpty(fieldKey)) {
                continue;
            }
            String value = param.getString(fieldKey);
            if (value == null) {
                param.put(fieldKey, "");
            }
        }
    }

    /**
     * 判断是否未入库等状态
     */
    public static boolean isNotSaveInvoice(JSONObject invoice) {
        // A null invoice counts as not saved; an invoice counts as saved once either mainId or
        // unCheckId is non-empty.
        if (invoice == null) {
            return true;
        }
        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");
        return StringUtils.isEmpty(mainId) && StringUtils.isEmpty(unCheckId);
    }

    public static <T> List<T> futureWait(List<Future<T>> futureList, int maxSize, int index) {
        // Collects only when index is a multiple of maxSize: with maxSize 10, index 0, 10 and 20
        // trigger a collection, while index 7 returns an empty list and leaves the futures
        // pending.
        if (CollectionUtils.isEmpty(futureList) || maxSize <= 0 || index % maxSize != 0) {
            return Lists.newArrayList();
        }
        List<T> result = new ArrayList<>(futureList.size());
        for (Future<T> future : futureList) {
            try {
                // Blocks on each future in turn. A failed future is skipped, so the result can be
                // shorter than the list.
                result.add(future.get());
            } catch (Exception e) {
                // 防止一个查询异常
            }
        }
        // Empties the caller's list so the next batch starts fresh; futureList must be mutable.
        futureList.clear();
        return result;
    }

    /**
     * 临时文件缓存超时时间（秒）
     */
    public static int getTempFileMaxTimeout() {
        // The value is in seconds and defaults to 86400, one day. A non-numeric value is logged
        // and the default is kept; zero or negative numbers are accepted as parsed.
        String configTimeout = System.getProperty("tempfile.max.timeout");
        int timeout = 86400;
        if (StringUtils.isNotEmpty(configTimeout)) {
            try {
                timeout = Integer.parseInt(configTimeout);
            } catch (Exception e) {
                LOGGER.error("Config for [tempfile.max.timeout] has a error value: " + configTimeout);
            }
        }
        return timeout;
    }

    /**
     * 传入字段值非空时，会覆盖被赋值
     */
    public static void copyData(JSONObject tagJon, JSONObject resourceJson, String... fieldKeys) {
        // Copies each named key only when the source value is not empty by ObjectUtils.isEmpty, so
        // an empty source value never overwrites the target.
        if (tagJon == null || resourceJson == null || fieldKeys == null) {
            return;
        }
        for (String fieldKey : fieldKeys) {
            if (StringUtils.isEmpty(fieldKey)) {
                continue;
            }
            Object value2 = resourceJson.get(fieldKey);
            if (!ObjectUtils.isEmpty(value2)) {
                tagJon.put(fieldKey, value2);
            }
        }
    }

    /**
     * 判断错误码是否与传入错误码中任意一个匹配
     */
    public static boolean isMatchErrcodes(JSONObject json, String... matchValues) {
        return isMatchMultiValues(json, "errcode", matchValues);
    }

    /**
     * 多值匹配
     */
    public static boolean isMatchMultiValues(JSONObject json, String queryKey, String... matchValues) {
        if (json == null || matchValues == null || StringUtils.isEmpty(queryKey)) {
            return false;
        }
        // Exact, case-sensitive match. A missing key reads as null, which matches only if
        // matchValues itself contains null.
        return Arrays.asList(matchValues).contains(json.getString(queryKey));
    }

    /**
     * 查询自定义错误码
     */
    public static ErrorCode getCustomErrorCode(String interfaceCode, String errCode) {
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(interfaceCode) &&
                kd.bos.dataentity.utils.StringUtils.isNotBlank(errCode)) {
            // Looks up the external error code for this interface in rim_error_code. Returns null
            // when there is no mapping or either argument is blank.
            QFilter filter1 = new QFilter("interface", "=", interfaceCode);
            QFilter filter2 = new QFilter("out_code", "=", errCode);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc", new QFilter[]{filter1, filter2});
            if (obj != null) {
                return new ErrorCode(obj.getString("rim_code"), obj.getString("rim_desc"));
            }
        }
        return null;
    }

    /**
     * 删除已关闭页面的列表缓存，单次最多处理index个页面，默认50000
     */
    public static void deleteCache(int index) {
        LOGGER.info("开始删除临时缓存");
        // The lock is tried without waiting, so when another node holds it the call does nothing.
        try (DLock dLock = DLock.create("commonutils_deletecache", "commonutils_deletecache")) {
            if (dLock.tryLock()) {
                int count = 0;
                String pageId = null;
                IFormView formView = null;
                Set<String> handlePageIds = new HashSet<>(8);
                Set<String> unHandlePageIds = new HashSet<>(8);
                try {
                    //清除异步扣减缓存
                    CacheHelper.remove("list_async_deduct_cache");
                    // Zero or negative caps the run at 50000 popped ids.
                    if (index <= 0) {
                        index = 50000;
                    }
                    // Pops page ids from the right of the list. A page with no view has its cached
                    // entries deleted. A page that is still open is pushed back on the left for a
                    // later run. The two sets ensure each id is handled or pushed back at most
                    // once per run.
                    while (count < index && (pageId = CacheHelper.rpop("rim_cache_list_keys")) != null) {
                        count++;
                        if (StringUtils.isEmpty(pageId)) {
                            // An empty id ends the whole method, not just the current page.
                            return;
                        }
                        // Relies on the session manager bound to the current thread.
                        formView = SessionManager.getCurrent().getView(pageId);
                        if (formView == null) {
                            if (handlePageIds.add(pageId)) {
                                for (String deleteCacheKey : DELETE_CACHE_KEYS) {
                                    CacheHelper.remove(deleteCacheKey + pageId);
                                }
                            }
                        } else {
                            if (unHandlePageIds.add(pageId)) {
                                CacheHelper.lpush("rim_cache_list_keys", pageId);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged and not rethrown, so callers cannot see a partial sweep.
                    LOGGER.error("开始删除临时缓存", e);
                }
            }
        }
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // The first query only finds the id of the first match. The second call loads the full
        // object, so the result carries every field, not just id. Returns null when nothing
        // matches.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "id", filters);
        if (dynamicObject == null) {
            return dynamicObject;
        }
        return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entityName);
    }


    /**
     * 判断dynamicObject是否包含某个属性
     */
    public static boolean dynamicObjectContainsProperty(DynamicObject dynamicObject, String propertyName) {
        if (dynamicObject == null) {
            return false;
        }
        // Checks the entity type's metadata, not the data, so a property whose value is null still
        // returns true.
        IDataEntityProperty dp = dynamicObject.getDynamicObjectType().getProperties().get(propertyName);
        return dp != null;
    }

    /**
     * 导入数据项的金额允许误差，默认0.06，可通过配置import_item_balance调整
     */
    public static BigDecimal getImportItemBalance() {
        // A missing setting or one that does not parse as a number gives 0.06.
        BigDecimal maxAmount = new BigDecimal("0.06");
        String amountValue = RimConfigUtils.getConfig("import_item_balance");
        if (StringUtils.isNotEmpty(amountValue)) {
            try {
                maxAmount = new BigDecimal(amountValue);
            } catch (Exception e) {
                maxAmount = new BigDecimal("0.06");
            }
        }
        return maxAmount;
    }

    public static String getPdfUrl(JSONObject invoice) {
        // Tries "pdfurl" and then "pdfUrl", skipping blank values. invoice must not be null.
        return getJsonValue(invoice, String.class, true, "pdfurl", "pdfUrl");
    }

    /**
     * 从url中提取token值
     */
    public static String extractUrlToken(String url) {
        return extractUrlToken(url, "access_token");
    }

    /**
     * 从url中查找指定字段值
     */
    public static String extractUrlToken(String url, String findKey) {
        // findKey is used directly as regex text. Only the first occurrence is returned, up to the
        // next "&": "p?a=1&access_token=abc&b=2" gives "abc", and "access_token=&" gives "".
        if (url == null || StringUtils.isEmpty(url) || StringUtils.isEmpty(findKey)) {
            return null;
        }
        // 定义正则表达式模式
        String regex = String.format("%s=([^&]*)", findKey);

        // 创建Pattern对象
        Pattern pattern = Pattern.compile(regex);

        // 创建Matcher对象
        Matcher matcher = pattern.matcher(url);

        // 查找匹配项
        if (matcher.find()) {
            // 返回第一个捕获组（即（[^&]*）匹配的内容）
            return matcher.group(1);
        }
        return null;
    }

    /**
     * 获取不含token的url
     */
    public static String getUrlLog(String requestUrl) {
        // Removes "access_token=<token>&" first so the next parameter keeps its place, then the
        // bare form for a trailing token. "p?access_token=abc&b=2" becomes "p?b=2", and
        // "p?a=1&access_token=abc" becomes "p?a=1&". An empty token leaves the URL unchanged.
        if (StringUtils.isNotBlank(requestUrl) && StringUtils.contains(requestUrl, "access_token=")) {
            String token = extractUrlToken(requestUrl);
            if (StringUtils.isNotBlank(token)) {
                requestUrl = StringUtils.replace(requestUrl, "access_token=" + token + "&", "");
                requestUrl = requestUrl.replace("access_token=" + token, "");
            }
        }
        return requestUrl;
    }

    /**
     * JSON字符串中指定字段的敏感数据脱敏
     */
    public static String replaceSensitiveData(String json, String... fieldKeys) {
        if (StringUtils.isEmpty(json) || ObjectUtils.isEmpty(fieldKeys)) {
            return json;
        }
        try {
            // Only top-level keys of a JSON object are masked, and only string values change (see
            // encrypt). Input that fails to parse is returned as-is.
            JSONObject jsonObject = JSONObject.parseObject(json);
            for (String fieldKey : fieldKeys) {
                Object value = jsonObject.get(fieldKey);
                if (value != null) {
                    jsonObject.put(fieldKey, CommonUtils.encrypt(value));
                }
            }
            return jsonObject.toJSONString();
        } catch (Exception e) {
            // 解析失败时返回原字符串
        }
        return json;
    }

    /**
     * 获取json参数，转换类型错误则抛出参数错误异常
     */
    public static <T> T getJsonValueAndCheck(Map<String, Object> param, Class<T> clazz, String fieldKey) {
        try {
            // Reads a single key with no blank skipping. A missing or null value returns null,
            // while a failed cast becomes a PARAM_ERROR naming the field.
            return getJsonValue(param, clazz, false, fieldKey);
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("参数:%1$s传入数据类型错误，请检查。", "CommonUtils_0", "imc-rim-common", new Object[0]), fieldKey));
        }
    }

    /**
     * 校验枚举值是否正确
     */
    public static void verifyEnmuValue(String entityid, String filedKey, String paramKey, String value) {
        // Validation is skipped when the entity, field or value is empty. A value with no combo
        // item name on that field throws PARAM_ERROR naming paramKey and the value.
        if (StringUtils.isEmpty(entityid) || StringUtils.isEmpty(filedKey) || StringUtils.isEmpty(value)) {
            return;
        }
        String name = MetadataUtil.getComboItemName(entityid, filedKey, value);
        if (StringUtils.isEmpty(name)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode()
                    , String.format(ResManager.loadKDString("参数:%1$s传入枚举值[%2$s]错误，请检查。", "CommonUtils_1", "imc-rim-common", new Object[0])
                    , paramKey, value));
        }
    }

    /**
     * 进项发票状态值转名称
     */
    public static String convertStatusToName(String invoiceStatus) {
        // Codes without a case, such as "0", are returned unchanged. A null status throws
        // NullPointerException, because switch on a null String does.
        String statusName = "";
        switch (invoiceStatus) {
            case "2":
                statusName = ResManager.loadKDString("作废", "ListFieldNameSevice_68", "imc-rim-common", new Object[0]);
                break;
            case "1":
                statusName = ResManager.loadKDString("失控", "ListFieldNameSevice_67", "imc-rim-common", new Object[0]);
                break;
            case "4":
                statusName = ResManager.loadKDString("异常", "ListFieldNameSevice_73", "imc-rim-common", new Object[0]);
                break;
            case "8":
                statusName = ResManager.loadKDString("全额红冲", "ListFieldNameSevice_71", "imc-rim-common", new Object[0]);
                break;
            case "6":
                statusName = ResManager.loadKDString("红字发票待确认", "ListFieldNameSevice_72", "imc-rim-common", new Object[0]);
                break;
            case "3":
                statusName = ResManager.loadKDString("红冲", "ListFieldNameSevice_69", "imc-rim-common", new Object[0]);
                break;
            default:
                statusName = invoiceStatus;
                break;
        }
        return statusName;
    }

}
