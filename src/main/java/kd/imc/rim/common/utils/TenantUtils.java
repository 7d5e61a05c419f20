/*
 * Resolves organization IDs, tax organization IDs, taxpayer numbers and company details by
 * querying platform entities: bos_org, bdm_org, bdm_enterprise_baseinfo, bastax_taxorg,
 * bdm_third_org, sim_invoice_setting and bos_user. Most lookups try several entities in turn and
 * return 0L, an empty string, an empty map or null instead of throwing when nothing matches. Tax
 * info per org ID is cached under a key prefix plus the ID. An org without a tax number borrows
 * one from an ancestor found through its dot-separated longnumber. The descendant queries match
 * "parent.%" patterns and sort by longnumber, so a prefix (an ancestor) is always processed before
 * the rows below it, which the inheritance helpers rely on.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;

public class TenantUtils {

    private static final Log logger = LogFactory.getLog(TenantUtils.class);

    /**
     * A single space, returned by both getTenantNo overloads whatever the argument.
     */
    public final static String DEF_TENANT_NO = " ";

    /**
     * Cache key prefix; the org ID is appended with no separator, so org 100 gives
     * "cache_org_taxinfo100".
     */
    private static String cache_org_taxinfo = "cache_org_taxinfo";
    /**
     * Timeout handed to CacheHelper.put, 5 * 60 = 300.
     */
    private static int cache_time_out = 5 * 60;

    public final static String getTenantNo(Long orgId) {
        return DEF_TENANT_NO;
    }

    @SdkDeprecated
    public final static String getTenantNo() {
        return DEF_TENANT_NO;
    }

    /**
     * 根据组织名称获取组织ID
     * @param orgNameSet
     * @return
     */
    public final static Long getOrgByOrgName(Set<String> orgNameSet) {
        // Returns the first match from bdm_org, then from bos_org; 0L when the set is null or
        // empty, nothing matches, or a query throws.
        logger.info("根据组织名称模糊查询，获取组织{}", orgNameSet);
        if (!CollectionUtils.isEmpty(orgNameSet)) {
            try {
                // The first attempt matches bdm_org on its own name or on the linked enterprise
                // info name; queryOne keeps a single row even when several match.
                QFilter bdmFilter = new QFilter("name", "in", orgNameSet);
                bdmFilter.or(new QFilter("epinfo.name", "in", orgNameSet));
                DynamicObject bdmOrg = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter[]{bdmFilter});
                if (!ObjectUtils.isEmpty(bdmOrg)) {
                    return DynamicObjectUtil.getDynamicObjectLongValue(bdmOrg.get("id"));
                }
                // Second attempt on bos_org, matching either the full name or the simple name.
                QFilter bosFilter = new QFilter("name", "in", orgNameSet);
                bosFilter.or(new QFilter("simplename", "in", orgNameSet));
                // The trailing argument limits the key list to two rows; only the first key is
                // returned.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{bosFilter}, null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                    return (Long) pks.get(0);
                }
                logger.info("组织名称{}不存在", orgNameSet);
            } catch (Exception e) {
                // Errors are logged at info level only, and the method falls through to 0L.
                logger.info("组织名称{}失败:{}", orgNameSet, e.getMessage());
            }
        }
        return 0L;
    }

    /**
     * 根据组织编码或者纳税人识别号获取组织ID
     * @param orgNumber
     * @return
     */
    public final static Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        // Tries the org number against bos_org first; if that finds nothing or throws, it goes on
        // to the tax number.
        logger.info("根据组织编码或者税号获取组织{},{}", orgNumber, taxNo);
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(orgNumber)) {
            try {
                QFilter filter = new QFilter("number", "=", orgNumber);
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                    return (Long) pks.get(0);
                }
                logger.info("组织编码{}不存在", orgNumber);
            } catch (Exception e) {
                logger.info("组织编码{}查询组织失败:{}", orgNumber, e.getMessage());
            }
        }

        // Unlike the org-number branch, this branch is not inside a try block, so query errors
        // here reach the caller.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(taxNo)) {
            QFilter filter = new QFilter("number", "=", taxNo);
            DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id,org_id", new QFilter[]{filter});
            if (!ObjectUtils.isEmpty(baseinfo)) {
                long orgId = 0L;
                // Prefers the bdm_org row that is linked to this enterprise and flagged
                // enterprisemainorg = "1".
                QFilter filterOrg = new QFilter("epinfo", "=", baseinfo.get("id")).and("enterprisemainorg", "=", "1");
                DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache("bdm_org", "id", filterOrg.toArray());
                if (!ObjectUtils.isEmpty(orgObject)) {
                    orgId = BigDecimalUtil.transDecimal(orgObject.get("id")).longValue();
                    if (orgId > 0) {
                        return orgId;
                    }
                }
                // Falls back to the org_id stored on the enterprise record itself; a non-positive
                // value there counts as not found.
                orgId = BigDecimalUtil.transDecimal(baseinfo.get("org_id")).longValue();
                if (orgId > 0) {
                    return orgId;
                }
            }
            // Logged when no enterprise matches or neither candidate ID is positive.
            logger.info("税号没有对应组织:{}", taxNo);
        }
        return 0L;
    }

    public final static Long getOrgByThirdOrgNo(String thirdOrg) {
        try {
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(thirdOrg)) {
                QFilter idFilter = new QFilter("third_org_no", "=", thirdOrg);
                DynamicObject thirdOrgObject = QueryServiceHelper.queryOne("bdm_third_org", "id,third_org_no,org_no,orgid", new QFilter[]{idFilter});
                if (thirdOrgObject != null) {
                    // A positive orgid stored on the mapping row wins outright; otherwise the
                    // mapped org_no is looked up as a bos_org number.
                    Long orgid = thirdOrgObject.getLong("orgid");
                    if (orgid != null && orgid > 0) {
                        return orgid;
                    }
                    String orgNumber = thirdOrgObject.getString("org_no");
                    QFilter filter = new QFilter("number", "=", orgNumber);
                    List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                    if (!CollectionUtils.isEmpty(pks)) {
                        return (Long) pks.get(0);
                    }
                    logger.info("组织编码{}不存在", orgNumber);
                }
            }
        } catch (Exception e) {
            // Any failure, including one in the bos_org lookup, is logged and yields 0L.
            logger.info("外部组织编码{}查询组织失败:{}", thirdOrg, e.getMessage());
        }
        return 0L;
    }

    /**
     * 检查组织职能 bos_org_biz 中编码为 40 的税务职能
     * @return
     */
    public final static Boolean useNewTaxOrg() {
        // The code "40" is matched literally on fnumber; the method is true only when the load
        // returns a non-null, non-empty map.
        QFilter f1 = new QFilter("fnumber", "=", "40");
        Map<Object, DynamicObject> orgBizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,fnumber,fname", new QFilter[]{f1}, null);
        return orgBizMap == null || orgBizMap.isEmpty() ? false : true;
    }

    /**
     * 获取税务组织，先根据传入的购方税号识别，如果没传或者识别不到再通过组织税号识别
     * @param orgId
     * @param buyerTaxNo
     * @return
     */
    public final static Long getTaxOrgId(Long orgId, String buyerTaxNo) {
        // The buyer tax number is tried first; a result above 0 means a tax org was found.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(buyerTaxNo)) {
            Long org = getTaxOrgIdByTaxNo(buyerTaxNo);
            if (org > 0) {
                return org;
            }
        }
        // Otherwise the org's own tax number is used, and it is looked up only when it differs
        // from buyerTaxNo. For example, if buyer "A" found nothing and the org's number is also
        // "A", the method returns 0L without repeating the query.
        String orgTaxNo = getTaxNoByOrgId(orgId);
        if (orgTaxNo != null && !orgTaxNo.equals(buyerTaxNo)) {
            return getTaxOrgIdByTaxNo(orgTaxNo);
        }
        return 0L;
    }

    public final static Long getTaxOrgId(Long orgId) {
        // Goes through the cached org tax info; a null or empty tax number gives 0L.
        String orgTaxNo = getTaxNoByOrgId(orgId);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(orgTaxNo)) {
            return getTaxOrgIdByTaxNo(orgTaxNo);
        }
        return 0L;
    }

    public final static Long getTaxOrgIdByTaxNo(String taxNo) {
        Long orgId = 0L;
        try {
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {
                // Needs the bastax_taxorg entity metadata to exist; without it the method logs and
                // returns 0L.
                if (MetadataUtil.exists("bastax_taxorg")) {
                    // First matches the header-level unified social code.
                    QFilter filter = new QFilter("unifiedsocialcode", "=", taxNo);
                    DynamicObject list = QueryServiceHelper.queryOne("bastax_taxorg", "org", new QFilter[]{filter});
                    if (list != null) {
                        orgId = DynamicObjectUtil.getDynamicObjectLongValue(list.get("org"));
                    } else {
                        // A blank instance is created only to check whether the entity has an
                        // entryentity property; only if it does are entry-level codes searched.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
                        if (CommonUtils.dynamicObjectContainsProperty(dynamicObject, "entryentity")) {
                            QFilter entryFilter = new QFilter("entryentity.entry_unifiedsocialcode", "=", taxNo);
                            DynamicObject entry = QueryServiceHelper.queryOne("bastax_taxorg", "org", new QFilter[]{entryFilter});
                            if (entry != null) {
                                orgId = DynamicObjectUtil.getDynamicObjectLongValue(entry.get("org"));
                            }
                        }
                    }
                    logger.info("获取税务组织{}税号{}", orgId, taxNo);
                } else {
                    logger.info("获取税务组织失败:bastax_taxorg不存在," + taxNo);
                }
            }
            // Errors are logged with the stack trace, and orgId is returned as it stood, which is
            // 0L unless it was set before the failure.
            return orgId;
        } catch (Exception e) {
            logger.error("获取税务组织失败:" + taxNo, e);
        }
        return orgId;
    }

    /**
     * 根据税务组织获取纳税人识别号
     * @param taxOrgId
     * @return
     */
    public final static String getTaxNoByTaxOrgId(Long taxOrgId) {
        try {
            // A null ID, a missing row and any exception all give an empty string.
            if (taxOrgId == null) return "";
            QFilter filter = new QFilter("org", "=", taxOrgId);
            DynamicObject list = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode", new QFilter[]{filter});
            if (list == null) return "";
            return list.getString("unifiedsocialcode");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据税务组织获取纳税人名称和识别号
     * @param taxOrgId
     * @return
     */
    public static Map<String, String> getCompanyNameAndTaxNoByTaxOrgId(Long taxOrgId) {
        // Fills the keys taxNo and name only when a row is found; otherwise, including when an
        // exception is silently swallowed, the map comes back empty.
        Map<String, String> map = new HashMap<>(4);
        try {
            if (taxOrgId != null) {
                QFilter filter = new QFilter("org", "=", taxOrgId);
                DynamicObject list = QueryServiceHelper.queryOne("bastax_taxorg", "taxpayer,unifiedsocialcode", new QFilter[]{filter});
                if (list != null) {
                    map.put("taxNo", list.getString("unifiedsocialcode"));
                    map.put("name", list.getString("taxpayer"));
                }
            }
        } catch (Exception e) {
        }
        return map;
    }

    public final static String getTaxNoByOrgId(Long orgId) {
        // Returns null for a null ID, not an empty string, and also null when the cached lookup
        // finds no tax number.
        if (orgId == null) {
            return null;
        }
        Map<String, String> map = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        String taxNo = map.get("taxNo");
        logger.info("获取组织{}税号{}", orgId, taxNo);
        return taxNo;
    }

    /**
     * 获取组织对应的 税号,企业名称
     *
     * @return
     */
    @SdkDeprecated
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        Map<String, String> map = new HashMap<>(4);

        // On a cache hit, all five keys are rebuilt from the stored JSON without querying.
        String str = CacheHelper.get(cache_org_taxinfo + orgId);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(str)) {
            JSONObject json = JSONObject.parseObject(str);
            map.put("taxNo", json.getString("taxNo"));
            map.put("name", json.getString("name"));
            map.put("dkType", json.getString("dkType"));//抵扣类型
            map.put("invCollectChannel", json.getString("invCollectChannel"));//采集渠道
            map.put("invRecordedChannel", json.getString("invRecordedChannel"));//录入渠道
            return map;
        }
        // Cache miss: the org's own epinfo supplies the tax number, name, deduction type and both
        // channel fields.
        QFilter filter = new QFilter("id", "=", orgId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype,epinfo.invoice_recorded_channel as invoice_recorded_channel,epinfo.invoice_collect_channel as invoice_collect_channel"
                , new QFilter[]{filter});
        if (!CollectionUtils.isEmpty(collection)) {
            DynamicObject obj = collection.get(0);
            String taxNo = obj.getString("tax_no");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {
                map.put("taxNo", taxNo);
                map.put("name", obj.getString("name"));
                map.put("dkType", obj.getString("authtype"));//抵扣类型
                map.put("invCollectChannel", obj.getString("invoice_collect_channel"));//采集渠道
                map.put("invRecordedChannel", obj.getString("invoice_recorded_channel"));//录入渠道
            } else {
                // 本组织无税号时，按层级取最近的上级组织税号
                String longnumber = obj.getString("longnumber");
                // A longnumber with no '.' (a root org without a tax number) leaves the map empty.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(longnumber) && longnumber.indexOf('.') != -1) {
                    String[] orgs = longnumber.split("\\.");
                    Long[] longNumbers = new Long[orgs.length];
                    int i = 0;
                    for (String org : orgs) {
                        // Each segment is parsed as an org ID; a non-numeric segment throws
                        // NumberFormatException out of this method.
                        longNumbers[i++] = Long.parseLong(org);
                    }
                    QFilter filter2 = new QFilter("id", "in", longNumbers);
                    DynamicObjectCollection collection2 = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype,epinfo.invoice_recorded_channel as invoice_recorded_channel,epinfo.invoice_collect_channel as invoice_collect_channel"
                            , new QFilter[]{filter2}, "longnumber");
                    // Among the orgs on the path that have a tax number, the one with the longest
                    // longnumber, the closest ancestor, wins. Example: org 9 at "1.5.9" has none,
                    // while orgs "1" and "1.5" both have one; "1.5" wins because length 3 > 1.
                    int longNumberLength = 0;
                    taxNo = "";
                    String taxName = "";
                    String dkType = "";
                    for (DynamicObject obj2 : collection2) {
                        String taxNo2 = obj2.getString("tax_no");
                        int leng = obj2.getString("longnumber").length();
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo2) && leng > longNumberLength) {
                            longNumberLength = leng;
                            taxNo = taxNo2;
                            taxName = obj2.getString("name");
                            dkType = obj2.getString("authtype");
                        }
                    }
                    map.put("taxNo", taxNo);
                    map.put("name", taxName);
                    map.put("dkType", dkType);
                    // The channel values come from the org's own row, not from the ancestor whose
                    // tax number was taken.
                    map.put("invCollectChannel", obj.getString("invoice_collect_channel"));//采集渠道
                    map.put("invRecordedChannel", obj.getString("invoice_recorded_channel"));//录入渠道

                }
            }
        }

        // Only results with both a tax number and a name are cached, so orgs without them are
        // queried again on every call.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(map.get("taxNo")) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(map.get("name"))) {
            CacheHelper.put(cache_org_taxinfo + orgId, SerializationUtils.toJsonString(map), cache_time_out);
        }

        return map;
    }

    /**
     * 查询下级组织信息
     *
     * @param orgId
     * @return List<Map>
     */
    public static List<Map<String, String>> queryChildOrgList(Long orgId) {
        List<Map<String, String>> resultList = new ArrayList<>(16);

        // 1. 获取当前组织信息
        Map<String, String> selfTaxInfo = getCompanyNameAndTaxNoByOrgId(orgId);
        selfTaxInfo.put("orgId", orgId + "");
        if (CollectionUtils.isEmpty(selfTaxInfo)) {
            return resultList;
        }
        resultList.add(selfTaxInfo);

        // 2. 获取当前组织longnumber
        QFilter selfFilter = new QFilter("id", "=", orgId);
        // The longnumber is read separately because the tax-info map does not carry it.
        DynamicObjectCollection selfResult = QueryServiceHelper.query(
                "bdm_org",
                "id,longnumber",
                new QFilter[]{selfFilter}
        );
        if (CollectionUtils.isEmpty(selfResult)) {
            return resultList;
        }
        String parentLongNumber = selfResult.get(0).getString("longnumber");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(parentLongNumber)) {
            return resultList;
        }

        // 3. 按longnumber排序查询所有子孙组织
        QFilter descendantFilter = new QFilter("longnumber", "like", parentLongNumber + ".%");
        DynamicObjectCollection allDescendants = QueryServiceHelper.query(
                "bdm_org",
                "id,longnumber,epinfo.name as name,epinfo.number as tax_no",
                new QFilter[]{descendantFilter},
                "longnumber"
        );

        // 4. 无税号的下级组织逐级继承最近上级的税务信息
        if (CollectionUtils.isEmpty(allDescendants)) {
            return resultList;
        }

        // Maps each processed longnumber to the info assigned to it, starting with the parent's,
        // so later descendants can inherit from it.
        Map<String, Map<String, String>> longnumberToTaxInfo = new LinkedHashMap<>();
        longnumberToTaxInfo.put(parentLongNumber, selfTaxInfo);

        for (DynamicObject obj : allDescendants) {
            String longnumber = obj.getString("longnumber");
            Map<String, String> childMap = new HashMap<>(4);
            childMap.put("orgId", obj.getLong("id") + "");

            String taxNo = obj.getString("tax_no");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {
                childMap.put("taxNo", taxNo);
                childMap.put("name", obj.getString("name"));
            } else {
                // Takes the nearest processed ancestor whose taxNo is non-empty; an empty result
                // leaves taxNo and name null.
                Map<String, String> inherited = findNearestAncestorTaxInfo(longnumber, longnumberToTaxInfo);
                childMap.put("taxNo", inherited.get("taxNo"));
                childMap.put("name", inherited.get("name"));
            }

            // Stored even when the info was inherited, so deeper descendants find it directly.
            longnumberToTaxInfo.put(longnumber, childMap);
            resultList.add(childMap);
        }

        return resultList;
    }

    /**
     * 获取最近的有效epinfo（从直接父级开始向上查找）
     * @param longnumber 当前组织的longnumber
     * @param longnumberToEpinfo 已缓存的longnumber与epinfo映射
     * @return 最近的有效epinfo，若不存在则返回0
     */
    private static long findNearestAncestorEpinfo(String longnumber, Map<String, Long> longnumberToEpinfo) {
        // 从直接父级开始向上查找
        String current = longnumber;
        // Drops the last segment on each pass, so "1.5.9" checks "1.5" and then "1". An ancestor
        // stored with the value 0 stops the search and yields 0.
        while (current.contains(".")) {
            current = current.substring(0, current.lastIndexOf('.'));
            Long ancestor= longnumberToEpinfo.get(current);
            if (ancestor != null) {
                return ancestor;
            }
        }
        // After the loop, current is the top segment; for a longnumber with no dot, this looks up
        // the string itself, defaulting to 0.
        return longnumberToEpinfo.getOrDefault(current, 0L);
    }

    /**
     * 查找最近的有效组织信息（向上回溯），从直接父级开始查找
     */
    private static Map<String, String> findNearestAncestorTaxInfo(String longnumber, Map<String, Map<String, String>> longnumberToTaxInfo) {
        // 从直接父级开始查找
        String current = longnumber;
        while (current.contains(".")) { // 确保存在父级
            current = current.substring(0, current.lastIndexOf('.'));
            Map<String, String> ancestor = longnumberToTaxInfo.get(current);
            // Unlike the epinfo version, an ancestor with an empty taxNo is skipped and the search
            // keeps climbing.
            if (ancestor != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(ancestor.get("taxNo"))) {
                return ancestor;
            }
        }
        // The final fallback returns the top-level entry even if its taxNo is empty, or an empty
        // map if there is none.
        return longnumberToTaxInfo.getOrDefault(current, Collections.emptyMap());
    }

    /**
     * 去除冗余的longnumber（如“01.01”包含在“01”内，最终保留“01”）
     */
    private static List<String> removeRedundantLongNumbers(Collection<String> longnumbers) {
        // Sorting by length ensures any parent is kept before its descendants are tested.
        List<String> sorted = longnumbers.stream()
                .filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty)
                .sorted(Comparator.comparingInt(String::length)) // 按长度升序排序（确保父级在前）
                .collect(Collectors.toList());
        List<String> result = new ArrayList<>();
        for (String current : sorted) {
            boolean covered = false;
            for (String kept : result) {
                // Adding "." stops "1" from covering "10.2". Example: {"1.5","1","2.3","1.5.9"}
                // keeps "1" and "2.3".
                if (current.startsWith(kept + ".")) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                result.add(current);
            }
        }
        return result;
    }

    /**
     * 根据税号查询主组织及归属该税号的下级组织
     * @param taxNo
     * @return
     */
    public static List<Map<String, String>> queryChildOrgList(String taxNo) {
        //查询税号对应的企业
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(taxNo)) {
            return Collections.emptyList();
        }

        QFilter filter = new QFilter("number", "=", taxNo);
        // The tax number is resolved to an enterprise record; every bdm_org linked to that
        // enterprise is treated as a root.
        DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(baseinfo)) {
            return Collections.emptyList();
        }

        long epinfoId = baseinfo.getLong("id");
        // 1. 查询主组织
        QFilter filterOrg = new QFilter("epinfo", "=", epinfoId);
        DynamicObjectCollection orgObjects = QueryServiceHelper.query("bdm_org", "id,longnumber", filterOrg.toArray());

        if (CollectionUtils.isEmpty(orgObjects)) {
            return Collections.emptyList();
        }

        List<Map<String, String>> resultList = new ArrayList<>(16);

        Map<String, Long> longnumberToEpinfo = new LinkedHashMap<>();
        // 包含主组织自身
        for (DynamicObject root : orgObjects) {
            String rootLongNumber = root.getString("longnumber");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(rootLongNumber)) {
                // Roots are seeded with the enterprise ID so that descendants without their own
                // epinfo inherit it.
                longnumberToEpinfo.put(rootLongNumber, epinfoId);
            }
            Map<String, String> rootMap = new HashMap<>(4);
            rootMap.put("orgId", root.getLong("id") + "");
            rootMap.put("taxNo", taxNo);
            resultList.add(rootMap);
        }
        // If no root has a longnumber, only the roots are returned, with no descendant query.
        if (longnumberToEpinfo.isEmpty()) {
            return resultList;
        }

        // 2. 按longnumber查询所有子孙组织，无epinfo的组织继承最近上级的epinfo
        QFilter descendantFilter = null;
        // 去除冗余的longnumber（子级被父级覆盖）
        List<String> effectiveLongNumbers = removeRedundantLongNumbers(longnumberToEpinfo.keySet());
        for (String rootLongNumber : effectiveLongNumbers) {
            QFilter likeFilter = new QFilter("longnumber", "like", rootLongNumber + ".%");
            if (descendantFilter == null) {
                descendantFilter = likeFilter;
            } else {
                descendantFilter = descendantFilter.or(likeFilter);
            }
        }
        DynamicObjectCollection allDescendants = QueryServiceHelper.query(
                "bdm_org",
                "id,longnumber,epinfo",
                new QFilter[]{descendantFilter},
                "longnumber"
        );
        if (!CollectionUtils.isEmpty(allDescendants)) {
            for (DynamicObject obj : allDescendants) {
                String longnumber = obj.getString("longnumber");
                long epinfoSub = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("epinfo"));
                // An org's own non-zero epinfo wins; otherwise it inherits from the nearest
                // ancestor already recorded, which the longnumber ordering guarantees has been
                // processed.
                long effectiveEpinfo = epinfoSub != 0 ? epinfoSub : findNearestAncestorEpinfo(longnumber, longnumberToEpinfo);
                longnumberToEpinfo.put(longnumber, effectiveEpinfo);
                // Only orgs whose effective enterprise is the queried one are kept. A descendant
                // linked to another enterprise is excluded, and its own descendants inherit that
                // other ID.
                if (epinfoId == effectiveEpinfo) {
                    Map<String, String> childMap = new HashMap<>(4);
                    childMap.put("orgId", obj.getLong("id") + "");
                    childMap.put("taxNo", taxNo);
                    resultList.add(childMap);
                }
            }
        }

        // 去重
        return resultList.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(
                                map -> map.get("orgId"),
                                Function.identity(),
                                (oldVal, newVal) -> oldVal
                        ),
                        map -> new ArrayList<>(map.values())
                ));
    }

    /**
     * Same traversal as the String overload of queryChildOrgList, but it returns only IDs and
     * keeps first-seen order.
     */
    public static List<Long> queryChildOrgIdList(String taxNo) {
        //查询税号对应的企业
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(taxNo)) {
            return Lists.newArrayList();
        }

        QFilter filter = new QFilter("number", "=", taxNo);
        DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(baseinfo)) {
            return Lists.newArrayList();
        }

        long epinfoId = baseinfo.getLong("id");
        // 1. 查询主组织
        QFilter filterOrg = new QFilter("epinfo", "=", epinfoId);
        DynamicObjectCollection orgObjects = QueryServiceHelper.query("bdm_org", "id,longnumber", filterOrg.toArray());

        if (CollectionUtils.isEmpty(orgObjects)) {
            return Lists.newArrayList();
        }

        List<Long> resultList = new ArrayList<>(16);
        Map<String, Long> longnumberToEpinfo = new LinkedHashMap<>();
        // 包含主组织自身
        for (DynamicObject root : orgObjects) {
            // Roots are added before any descendant, and distinct() later keeps these first
            // occurrences.
            resultList.add(root.getLong("id"));
            String rootLongNumber = root.getString("longnumber");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(rootLongNumber)) {
                longnumberToEpinfo.put(rootLongNumber, epinfoId);
            }
        }
        if (longnumberToEpinfo.isEmpty()) {
            return resultList.stream().distinct().collect(Collectors.toList());
        }

        // 2. 按longnumber查询所有子孙组织，无epinfo的组织继承最近上级的epinfo
        QFilter descendantFilter = null;
        // 去除冗余的longnumber（子级被父级覆盖）
        List<String> effectiveLongNumbers = removeRedundantLongNumbers(longnumberToEpinfo.keySet());
        for (String rootLongNumber : effectiveLongNumbers) {
            QFilter likeFilter = new QFilter("longnumber", "like", rootLongNumber + ".%");
            if (descendantFilter == null) {
                descendantFilter = likeFilter;
            } else {
                descendantFilter = descendantFilter.or(likeFilter);
            }
        }
        DynamicObjectCollection allDescendants = QueryServiceHelper.query(
                "bdm_org",
                "id,longnumber,epinfo",
                new QFilter[]{descendantFilter},
                "longnumber"
        );
        if (CollectionUtils.isEmpty(allDescendants)) {
            return resultList.stream().distinct().collect(Collectors.toList());
        }
        for (DynamicObject obj : allDescendants) {
            String longnumber = obj.getString("longnumber");
            long epinfoSub = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("epinfo"));
            long effectiveEpinfo = epinfoSub != 0 ? epinfoSub : findNearestAncestorEpinfo(longnumber, longnumberToEpinfo);
            longnumberToEpinfo.put(longnumber, effectiveEpinfo);
            if (epinfoId == effectiveEpinfo) {
                resultList.add(obj.getLong("id"));
            }
        }

        // 去重
        return resultList.stream().distinct().collect(Collectors.toList());

    }

    /**
     * 查询下级组织信息 如果是集团下 有两个税务组织的主组织都是一个税号的 那么 只取税务组织对应的公司
     *
     * @param orgId
     * @return List<Map>
     */
    public static List<Map<String, String>> queryChildOrgList(Long orgId, Long taxOrgId) {

        // Builds the full descendant list with inherited tax numbers, then narrows it to the tax
        // org's number.
        List<Map<String, String>> orgMap = queryChildOrgList(orgId);
        String taxNo = getTaxNoByTaxOrgId(taxOrgId);
        if (!CollectionUtils.isEmpty(orgMap) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {//去掉其他的公司
            // Entries with a null or different taxNo are removed, the starting org included; when
            // the tax org has no number, nothing is filtered.
            orgMap.removeIf(map -> !kd.bos.dataentity.utils.StringUtils.equals(map.get("taxNo"), taxNo));
        }
        return orgMap;
    }

    /**
     * 获取企业信息
     *
     * @param taxNo
     * @return
     */
    public static Map<String, String> getTaxInfo(String taxNo) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {
            try {
                QFilter filter = new QFilter("number", "=", taxNo);
                // Returns null for an empty tax number, a missing record or any exception.
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                        "bdm_enterprise_baseinfo",
                        "number,authtype,taxusername,taxpassword,company_property,invoice_collect_channel,invoice_recorded_channel",
                        new QFilter[]{filter});
                if (obj == null) return null;
                Map<String, String> result = new HashMap<>(4);
                result.put("taxNo", obj.getString("number"));
                result.put("dkType", obj.getString("authtype"));//抵扣类型
                // The channel keys here are downDkType and recordedDkType, not the
                // invCollectChannel and invRecordedChannel used in the org tax-info map.
                result.put("downDkType", obj.getString("invoice_collect_channel"));//发票采集渠道
                result.put("recordedDkType", obj.getString("invoice_recorded_channel"));//发票录入渠道
                // The stored value is put first and then replaced by the decoded one when
                // non-empty; the password key is present only when a stored value exists.
                result.put("userName", obj.getString("taxusername"));//登录账号
                String taxusername = obj.getString("taxusername");
                String taxpassword = obj.getString("taxpassword");

                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxusername)) {
                    // Both credentials are decoded with the platform encrypter.
                    String userName = EncrypterFactory.getEncrypter().decode(taxusername);
                    result.put("userName", userName);//登录账号
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxpassword)) {
                    String passwd = EncrypterFactory.getEncrypter().decode(taxpassword);
                    result.put("passWord", passwd);//登录密码
                }

                return result;
            } catch (Exception e) {
                logger.info("获取企业信息失败:" + taxNo + e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static String getCheckTypeByTaxNo(String taxNo) {
        logger.info("getCheckTypeByTaxNo:{}", taxNo);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {
            try {
                QFilter filter = new QFilter("number", "=", taxNo);
                DynamicObject obj = QueryServiceHelper.queryOne(
                        "bdm_enterprise_baseinfo",
                        "check_type",
                        new QFilter[]{filter});
                // "1" is returned for empty input, a missing record, an empty check_type or an
                // error.
                if (obj == null) return "1";
                String checkType = obj.getString("check_type");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkType)) {
                    return "1";
                }
                return checkType;
            } catch (Exception e) {
                logger.info("获取企业信息失败:" + taxNo + e.getMessage());
                return "1";
            }
        }
        return "1";
    }

    /**
     * 根据税号获取公司名称
     *
     * @param taxNos
     * @return
     */
    public static String getCompanyNameByTaxNo(List<String> taxNos) {
        if (!CollectionUtils.isEmpty(taxNos)) {
            // Empty entries are removed before querying; the list is replaced, not changed in
            // place.
            taxNos = taxNos.stream().filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).collect(Collectors.toList());
            // A set keeps distinct names only; they are joined with ";" in the set's iteration
            // order.
            Set<String> companyName = new HashSet<>(8);
            try {
                QFilter filter = new QFilter("number", "in", taxNos);
                DynamicObjectCollection objs = QueryServiceHelper.query("bdm_enterprise_baseinfo", "number,name", new QFilter[]{filter});
                if (objs == null) return null;
                for (DynamicObject obj : objs) {
                    if (StringUtils.isNotEmpty(obj.getString("name"))) {
                        companyName.add(obj.getString("name"));
                    }
                }
                // Null when no record has a non-empty name.
                if (companyName.size() < 1) {
                    return null;
                }
                return String.join(";", companyName);
            } catch (Exception e) {
                logger.info("获取企业信息失败:" + taxNos + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * 根据税号获取公司名称
     *
     * @param taxNo
     * @return
     */
    public static String getCompanyNameByTaxNo(String taxNo) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {
            try {
                QFilter filter = new QFilter("number", "=", taxNo);
                DynamicObject obj = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "number,name", new QFilter[]{filter});
                // An empty string for empty input, no record or an error.
                if (obj == null) return "";
                return obj.getString("name");
            } catch (Exception e) {
                logger.info("获取企业信息失败:" + taxNo + e.getMessage());
                return "";
            }
        }
        return "";
    }

    public static DynamicObjectCollection getAllAddrPhoneAccoutByOrgId(long orgId) {

        // The tax number comes through the cached org lookup; if it is null, the null goes into
        // the filter unchanged.
        return getAllAddrPhoneAccoutByTaxNo(getTaxNoByOrgId(orgId));
    }

    /**
     * 获取所有地址，所有电话，所有银行账号
     *
     * @param taxNo
     * @return
     */
    public static DynamicObjectCollection getAllAddrPhoneAccoutByTaxNo(String taxNo) {
        QFilter addrFilter = new QFilter("taxno", "=", taxNo);
        String fields = "id,taxno,invoiceaddr,openuserbank,ischeck";
        // Sorting by ischeck descending puts the flagged setting rows first.
        return QueryServiceHelper.query(
                "sim_invoice_setting",
                fields,
                addrFilter.toArray(), " ischeck desc");
    }

    public static Map<String, String> getDefaultAddrPhoneAccoutByOrgId(long orgId) {
        return getDefaultAddrPhoneAccoutByTaxNo(getTaxNoByOrgId(orgId));
    }

    /**
     * 获取公司默认的地址电话及银行账号
     *
     * @param taxNo
     * @return
     */
    public static Map<String, String> getDefaultAddrPhoneAccoutByTaxNo(String taxNo) {
        DynamicObjectCollection allAddrPhoneAccoutByTaxNo = getAllAddrPhoneAccoutByTaxNo(taxNo);
        for (DynamicObject dynamicObject : allAddrPhoneAccoutByTaxNo) {
            String ischeck = dynamicObject.getString("ischeck");
            // The first row with ischeck equal to "1" supplies the address and bank fields; null
            // is returned when no row is flagged.
            if (kd.bos.dataentity.utils.StringUtils.equals(ischeck, "1")) //1为默认
            {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
                map.put("invoiceaddr", dynamicObject.getString("invoiceaddr"));
                map.put("openuserbank", dynamicObject.getString("openuserbank"));
                return map;
            }
        }
        return null;
    }


    /**
     * 根据用户名称获取用户ID
     *
     * @param name
     */
    public static Long getUserId(String name) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            // Looks the user up by display name through the cache; 0L for an empty name, no match
            // or a non-positive ID.
            DynamicObject receiverObj = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_user",
                    "id",
                    nameFilter.toArray());
            if (receiverObj != null) {
                Long userId = receiverObj.getLong("id");
                if (!ObjectUtils.isEmpty(userId) && userId > 0) {
                    return userId;
                }
            }
        }
        return 0L;
    }

    public static boolean isSmallScaleTaxpayer(String taxNo) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxNo)) {
            try {
                QFilter filter = new QFilter("number", "=", taxNo);
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                        "bdm_enterprise_baseinfo",
                        "number,authtype,taxusername,taxpassword,company_property",
                        new QFilter[]{filter});
                if (obj == null) return false;
                // True only when company_property is "2"; a missing record, an error or empty
                // input all give false.
                return "2".equals(obj.getString("company_property"));
            } catch (Exception e) {
                logger.info("获取企业信息失败:" + taxNo + e.getMessage());
                return false;
            }
        }
        return false;
    }

}
