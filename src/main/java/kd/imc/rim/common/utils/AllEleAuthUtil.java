/*
 * Looks up the electronic-tax account configured for a taxpayer number in bdm_einvoice_account,
 * and decides whether to block automatic deduction when several taxpayer numbers share one
 * account. An account entry counts only when isInputAccount accepts it: the single, batch and city
 * lookups filter entries through it, and getTaxNosByAccount applies the same conditions as query
 * filters. shouldInterceptAutoDeduct combines these lookups with the rim_rpa_account_record usage
 * log that insertAccountRecord appends to, so records must be written for its one-hour check to
 * find anything. getTaxCity instead resolves the city code through enterprise base info.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;

public class AllEleAuthUtil {
    private static Log LOGGER = LogFactory.getLog(AllEleAuthUtil.class);
    /**
     * Prefix of the cache key read by getAllEaccount; the taxpayer number is appended to it.
     */
    private static final String ACCOUNT_CACHE = "rim_aws_fpy_account:";
    private static final String BDM_EINVOICE = "bdm_einvoice_account";
    /**
     * Fields loaded for account lookups; the entryentity fields are the per-account rows that
     * isInputAccount inspects.
     */
    private static final String BDM_FIELDS
            = "taxno,cityname,epinfo.name,entryentity.isdefault,entryentity.accounttype,entryentity.isenable,entryentity.defaultbusiness,entryentity.account";

    /**
     * Returns the cached account when one is present and non-empty, otherwise the first qualifying
     * account from getAllEaccountAndCity, or an empty string when taxNo is empty or no entry
     * qualifies.
     */
    public static String getAllEaccount(String taxNo) {
        String cacheKey = ACCOUNT_CACHE + taxNo;
        String account = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(account)) {
            return account;
        }
        JSONObject accountAndCity = getAllEaccountAndCity(taxNo);
        if (accountAndCity != null) {
            return accountAndCity.getString("account");
        }
        return "";
    }

    /**
     * Null for an empty taxNo, a missing record, a record without entries, or no qualifying entry;
     * otherwise taxNo, city and account come from the first entry that passes isInputAccount.
     */
    public static JSONObject getAllEaccountAndCity(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(BDM_EINVOICE, BDM_FIELDS, qFilter.toArray());
        if (accountObj == null) {
            return null;
        }
        DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        // Stays null unless some entry qualifies, so callers treat null as "no usable account".
        JSONObject account = null;
        for (DynamicObject item : items) {
            if (!isInputAccount(item)) {
                continue;
            }
            account = new JSONObject();
            account.put("taxNo", accountObj.getString("taxno"));
            account.put("city", accountObj.getString("cityname"));
            account.put("account", item.getString("account"));
            break;
        }
        LOGGER.info("获取全电账号结果:{},{}", taxNo, account);
        return account;
    }

    /**
     * 获取启用且是默认的销项+认证账号
     *
     * @param taxNos 多个纳税人识别号
     * @return 多个纳税人的销项+认证账号
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos) {
        return getInputAccounts(taxNos, false);
    }

    /**
     * 获取全电账号，needBaseInfo为true时，未启用或不是默认销项认证账号的只返回名称等基础信息，不返回账号
     *
     * @param taxNos 多个纳税人识别号
     * @param needBaseInfo 是否返回无账号税号的基础信息
     * @return 多个纳税人的销项+认证账号
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos, boolean needBaseInfo) {
        // All taxpayer numbers are loaded in one query, and each record adds at most one object,
        // so the result follows the loaded records rather than the order of the input list.
        List<JSONObject> accounts = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(taxNos)) {
            return accounts;
        }
        QFilter qFilter = new QFilter("taxno", "in", taxNos);
        DynamicObject[] accountObjs = BusinessDataServiceHelper.load(BDM_EINVOICE, BDM_FIELDS, qFilter.toArray());
        if (ObjectUtils.isEmpty(accountObjs)) {
            return accounts;
        }
        for (DynamicObject accountObj : accountObjs) {
            DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
            // Records without entries are skipped even when needBaseInfo is true, so those
            // taxpayers are missing from the result.
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            boolean isInputAccount = false;
            for (DynamicObject item : items) {
                if (!isInputAccount(item)) {
                    continue;
                }
                JSONObject json = new JSONObject();
                json.put("taxNo", accountObj.getString("taxno"));
                json.put("name", accountObj.getString("epinfo.name"));
                json.put("city", accountObj.getString("cityname"));
                json.put("account", item.getString("account"));
                accounts.add(json);
                isInputAccount = true;
                break;//一个税号只取一个账号
            }
            // Base info without an account key is added only for records that have entries but
            // none that qualifies.
            if (needBaseInfo && !isInputAccount) {
                JSONObject json = new JSONObject();
                json.put("taxNo", accountObj.getString("taxno"));
                json.put("name", accountObj.getString("epinfo.name"));
                json.put("city", accountObj.getString("cityname"));
                accounts.add(json);
            }
        }
        return accounts;
    }

    //销项认证函数
    private static boolean isInputAccount(DynamicObject item) {
        // An entry qualifies only with a non-empty account, isenable and isdefault both 1, and
        // both defaultbusiness and accounttype in {2, 3}; for example accounttype 3 with
        // defaultbusiness 1 is rejected.
        if (item == null || StringUtils.isEmpty(item.getString("account"))) {
            return false;
        }
        String isEnable = item.getString("isenable");
        String isDefault = item.getString("isdefault");
        String defaultBusiness = item.getString("defaultbusiness");
        String accountType = item.getString("accounttype");
        if (!"1".equals(isEnable) || !"1".equals(isDefault)) {
            return false;//不启用或不是默认账号不处理
        }
        boolean inputBusiness = "2".equals(defaultBusiness) || "3".equals(defaultBusiness);
        boolean inputAuth = "2".equals(accountType) || "3".equals(accountType);
        return inputBusiness && inputAuth;
    }

    /**
     * Returns distinct strings of taxpayer number plus city name, not bare taxpayer numbers: taxno
     * "A1" with city "B" yields "A1B". The result is empty when account is empty or nothing
     * matches.
     */
    public static List<String> getTaxNosByAccount(String account) {
        List<String> taxNoList = new ArrayList<>();
        if (StringUtils.isEmpty(account)) {
            return taxNoList;
        }
        QFilter accountFilter = new QFilter("entryentity.account", "=", account);
        QFilter accountTypeFilter = new QFilter("entryentity.accounttype", "in", new String[]{"2", "3"});
        QFilter defaultBusinessFilter = new QFilter("entryentity.defaultbusiness", "in", new String[]{"2", "3"});
        QFilter isEnableFilter = new QFilter("entryentity.isenable", "=", "1");
        QFilter isDefaultFilter = new QFilter("entryentity.isdefault", "=", "1");
        // These filters mirror the conditions in isInputAccount, so the reverse lookup agrees with
        // the forward one.
        QFilter[] filters = new QFilter[]{accountFilter, accountTypeFilter, defaultBusinessFilter, isEnableFilter, isDefaultFilter};
        DynamicObject[] accountObjs = BusinessDataServiceHelper.load(BDM_EINVOICE, "taxno,cityname,entryentity.account", filters);
        if (ObjectUtils.isEmpty(accountObjs)) {
            return taxNoList;
        }
        // The set removes repeats of the same taxpayer number and city; a HashSet gives the
        // returned list no particular order.
        Set<String> taxNoSet = new HashSet<>();
        for (DynamicObject accountObj : accountObjs) {
            String taxNo = accountObj.getString("taxno");
            String cityname = accountObj.getString("cityname");
            if (StringUtils.isNotEmpty(taxNo)) {
                taxNoSet.add(taxNo+cityname);
            }
        }
        taxNoList.addAll(taxNoSet);
        LOGGER.info("根据数电账号[{}]查询到税号数量:{}", account, taxNoList.size());
        return taxNoList;
    }

    // 是否拦截自动抵扣
    public static boolean shouldInterceptAutoDeduct(String taxNo, String dkType) {
        // Only deduction type 4 with a non-blank taxpayer number is checked, and only when the
        // verify switch config is 1; every missing lookup result returns false, never an
        // interception.
        if (!"4".equals(dkType) || StringUtils.isBlank(taxNo)) {
            return false;
        }
        String verifySwitch = ImcConfigEnum.TAX_NO_VERIFY_SWITCH.getConfigValue();
        if (!"1".equals(verifySwitch)) {
            return false;
        }
        String allEAccount = "";
        String cityname = "";
        JSONObject allEaccountAndCity = getAllEaccountAndCity(taxNo);
        if (allEaccountAndCity == null) {
            return false;
        }
        allEAccount = allEaccountAndCity.getString("account");
        cityname = allEaccountAndCity.getString("city");
        if (StringUtils.isEmpty(allEAccount)) {
            return false;
        }
        // Its size counts distinct taxpayer-number-and-city strings, so one taxpayer number under
        // two cities also counts as two.
        List<String> taxNoList = getTaxNosByAccount(allEAccount);
        // 如果该全电账号下只有一个税号（包括当前税号），则不拦截
        if (taxNoList == null || taxNoList.size() <= 1) {
            return false;
        }

        // Usage records are matched by both account and city, so use of the same account under
        // another city is not counted.
        QFilter accountFilter = new QFilter("account", "=", allEAccount);
        QFilter cityFilter = new QFilter("cityname", "=", cityname);
        // 查询最近1小时内的记录
        Date oneHourAgo = DateUtils.addHour(new Date(), -1);
        QFilter timeFilter = new QFilter("createtime", ">=", oneHourAgo);
        DynamicObjectCollection accountRecords = QueryServiceHelper.query("rim_rpa_account_record", "taxno,cityname,createtime",
                new QFilter[]{accountFilter,cityFilter, timeFilter}, "createtime desc");

        // Rows come newest first, and both the latest-record check and the grouping loop below
        // depend on that order.
        if (CollectionUtils.isEmpty(accountRecords)) {
            return false;
        }

        // 检查最新的记录是否是当前税号，如果是，则不拦截。
        DynamicObject latestRecord = accountRecords.get(0);
        String latestTaxNo = latestRecord.getString("taxno");
        if (taxNo.equals(latestTaxNo)) {
            return false;
        }

        // 计算不同税号分组数：通过连续分组，统计“taxno连续切换”的次数（切换次数越多，说明出现的分组越多）
        int distinctGroupCount = 0;
        String prevTaxNo = null;
        for (DynamicObject record : accountRecords) {
            String currentTaxNo = record.getString("taxno");
            if (currentTaxNo == null) {
                continue;
            }
            if (!currentTaxNo.equals(prevTaxNo)) {
                distinctGroupCount++;
                prevTaxNo = currentTaxNo;
            }
        }

        // 如果历史记录中存在不同税号分组数达到阈值，则拦截
        int threshold = Integer.parseInt(ImcConfigEnum.RPA_TAXNO_CHECK_THRESHOLD.getConfigValue());
        if (distinctGroupCount >= threshold) {
            LOGGER.info("税号:{}-数电账号[{}]最近1小时内已有{}个不同税号使用记录，拦截税局交互", taxNo, allEAccount, distinctGroupCount);
            return true;
        }
        return false;
    }

    /**
     * 插入账号使用记录
     *
     * @param taxNo 税号
     */
    public static void insertAccountRecord(String account, String operation, String taxNo) {
        // With an empty account, both account and city come from the first qualifying entry. With
        // a given account, only the city is looked up, and it is empty when taxNo has no
        // qualifying entry. Any exception is logged and swallowed, so callers never see a failure.
        try {
            String cityname = "";
            if (StringUtils.isEmpty(account)) {
                JSONObject allEaccountAndCity = getAllEaccountAndCity(taxNo);
                if (allEaccountAndCity == null) {
                    return;
                }
                account = allEaccountAndCity.getString("account");
                cityname = allEaccountAndCity.getString("city");
            } else {
                cityname = AllEleAuthUtil.getEtaxCityName(taxNo);
            }
            // Nothing is saved when no account could be found.
            if (StringUtils.isEmpty(account)) {
                return;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("rim_rpa_account_record");
            record.set("account", account);
            record.set("operation", operation);
            record.set("taxno", taxNo);
            record.set("cityname", cityname);
            RequestContext requestContext = RequestContext.get();
            record.set("traceid", requestContext.getTraceId());
            record.set("creator", BigDecimalUtil.transDecimal(requestContext.getUserId()).longValue());
            // createtime is the field that the one-hour window in shouldInterceptAutoDeduct
            // filters and sorts on.
            record.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{record});
        } catch (Exception e) {
            LOGGER.info("插入账号使用记录失败:{}-{}", taxNo, e);
        }
    }

    public static String getEtaxCityName(String taxNo) {
        // Returns the city of the first qualifying account entry, or an empty string when there is
        // none.
        JSONObject allEaccountAndCity = getAllEaccountAndCity(taxNo);
        if (allEaccountAndCity == null) {
            return "";
        }
        return allEaccountAndCity.getString("city");
    }

    /**
     * Goes from the base-info record whose number equals taxNo, through its tax_city id, to
     * bdm_tax_city_info, and returns that record's number. The result is an empty string at each
     * missing step or when the id is not positive.
     */
    public static String getTaxCity(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return "";
        }
        QFilter filter = new QFilter("number", "=", taxNo);
        DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id,tax_city", new QFilter[]{filter});
        if (baseinfo == null) {
            return "";
        }
        long taxCityId = DynamicObjectUtil.getDynamicObjectLongValue(baseinfo.get("tax_city"));
        if (taxCityId <= 0) {
            return "";
        }

        QFilter idFilter = new QFilter("id", "=", taxCityId);
        DynamicObject cityInfo = QueryServiceHelper.queryOne("bdm_tax_city_info", "id,number,status", new QFilter[]{idFilter});
        if (cityInfo == null) {
            return "";
        }
        return cityInfo.getString("number");
    }

}
