/*
 * Decides whether a form may open under the receipt licence by cancelling the PreOpenFormEventArgs
 * with a localized message. preOpenForm first lets through smoke-test tenants, tenants whose
 * hashed key matches configuration, ticket-pool invoice queries and some mobile or assistant
 * entries. For all other forms it needs a permission record for the organization's tax number. The
 * rim_bill_match form instead goes through checkBillMatchRights, which asks a remote rights
 * service and caches the answer per organization.
 */
package kd.imc.rim.common.license;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

public class LicenseService {

    private static Log LOGGER = LogFactory.getLog(LicenseService.class);

    /**
     * The cache key is this prefix plus orgId. A granted result is kept for 86400 seconds and a
     * denial for 900 seconds, so a denied organization is asked about again sooner.
     */
    private static final String BILL_MATCH_RIGHTS_CACHE_PREFIX = "bill_match_rights_";
    private static final int HAS_RIGHTS_CACHE_TIMEOUT = 24 * 60 * 60; // 秒
    private static final int NO_RIGHTS_CACHE_TIMEOUT = 15 * 60; // 秒

    public static void preOpenForm(PreOpenFormEventArgs e) {
        // This is set before any exemption can return, so every form passing through here carries
        // the flag, whatever the licence outcome.
        e.getFormShowParameter().setCustomParam("isIgnoreLicense", Boolean.TRUE);

        RequestContext request = RequestContext.get();
        String tenantId = request.getTenantId();
        if ("baseline_smoke".equals(request.getTenantId()) || "tenant_patchscm_smoke".equals(request.getTenantId())) {
            return;
        }
        // The key is the MD5 hex of the tenant id plus a fixed suffix. If it equals auth_type11 in
        // the bdm_invoice_permission config, all further checks are skipped.
        String key = MD5.md5Hex(tenantId + "20180808");
        Map<String, String> configMap = ImcConfigUtil.getValue("bdm_invoice_permission");
        if (configMap != null && key.equals(configMap.get("auth_type11"))) {
            return;
        }

        // 票池查询--开放
        FormShowParameter parameter = e.getFormShowParameter();
        String formaId = parameter.getFormId();
        // For list views the underlying bill form id is used, so a list of rim_invoice is matched
        // the same way as the form itself.
        if (parameter instanceof ListShowParameter) {
            formaId = ((ListShowParameter) parameter).getBillFormId();
        }
        if ("rim_invoice".equals(formaId) || "rim_invoice_query_main".equals(formaId)) {
            String querytype = (String) parameter.getCustomParam("querytype");
            if ("ticket_pool".equals(querytype)) {
                return;
            }
        }

        // 移动端及发票助手--按参数开放
        Long orgId = request.getOrgId();
        if ("rim_mobile_index".equals(formaId) || "rim_fpzs_main".equals(formaId)) {
            Map<String, Object> customParams = parameter.getCustomParams();
            // Any non-null fpzsPageId lets the form open without a licence check.
            String fpzsPageId = (String) customParams.get("fpzsPageId");
            if (fpzsPageId != null) {
                return;
            }
            // Only a positive value replaces the request's org. For example, 0 or -5 keeps
            // request.getOrgId().
            Long org = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            if (org > 0) {
                orgId = org;
            }
            String billId = (String) customParams.get("billId");
            // Without a billId these two forms open freely; only entries that carry a billId go on
            // to the checks below.
            if (billId == null) {
                return;
            }
            // 多租户环境放过
            if ("rim_fpzs_main".equals(formaId)) {
                MultiTenantService service = new MultiTenantService();
                if (service.isMultiTenant()) {
                    return;
                }
            }
        }

        // 三单匹配单独使用AWS的权益
        if ("rim_bill_match".equals(formaId)) {
            checkBillMatchRights(e, orgId);
            return;
        }

        // An organization with no tax number is refused at once, without querying permissions.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            LOGGER.info("许可控制当前组织{}税号为空", orgId);
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前组织没有发票云收票特性分组许可，请联系管理员", "LicenseService_0", "imc-rim-common", new Object[0]));
        } else {
            // A record must match the tax number with servergroup "1" and authstate "1". Any
            // single matching row allows the form to open.
            QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
            QFilter groupFilter = new QFilter("servergroup", "=", "1");
            QFilter stateFilter = new QFilter("authstate", "=", "1");
            DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission", "id,orginfo.id as org_id,authstate",
                    new QFilter[] {taxFilter, groupFilter, stateFilter});
            if (collect == null || collect.isEmpty()) {
                LOGGER.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前组织没有发票云收票特性分组许可，请联系管理员", "LicenseService_0", "imc-rim-common", new Object[0]));
            }
        }
    }

    /**
     * Checks the cache before the network. A cached "0000" allows the form, and any other cached
     * code refuses it without a remote call. On a cache miss it posts rightsType "25" with the
     * trace and tenant ids to query_aws_rights and caches the errcode it gets back.
     */
    private static void checkBillMatchRights(PreOpenFormEventArgs e, Long orgId) {
        String cacheKey = BILL_MATCH_RIGHTS_CACHE_PREFIX + orgId;
        String cachedResult = CacheHelper.get(cacheKey);
        if (cachedResult != null) {
            LOGGER.info("三单匹配权益检查，组织{}命中缓存，缓存结果：{}", orgId, cachedResult);
            if (!"0000".equals(cachedResult)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("没有发票智能填单的权益，请联系管理员。", "LicenseService_1", "imc-rim-common", new Object[0]));
            }
            return;
        }
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            JSONObject paramJson = new JSONObject();
            paramJson.put("traceId", RequestContext.get().getTraceId());
            paramJson.put("tenantId", RequestContext.get().getTenantId());
            paramJson.put("rightsType", "25");

            JSONObject result = awsFpyService.postEncryptAppJson("query_aws_rights", orgId, paramJson);
            LOGGER.info("三单匹配权益检查，组织{}，返回结果：{}", orgId, result);
            // A null reply refuses the form but is not cached, so the next open asks the service
            // again.
            if (result == null) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("发票智能填单权益查询失败，请检查网络是否正常。", "LicenseService_2", "imc-rim-common", new Object[0]));
                return;
            }
            String errcode = result.getString("errcode");
            // Any errcode other than "0000", including a missing one, counts as no rights and is
            // cached for the shorter timeout.
            if (!"0000".equals(errcode)) {
                LOGGER.info("三单匹配权益检查，组织{}无权益，errcode：{}", orgId, errcode);
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("没有发票智能填单的权益，请联系管理员。", "LicenseService_1", "imc-rim-common", new Object[0]));
                CacheHelper.put(cacheKey, errcode, NO_RIGHTS_CACHE_TIMEOUT);
            } else {
                CacheHelper.put(cacheKey, errcode, HAS_RIGHTS_CACHE_TIMEOUT);
            }
        } catch (Exception ex) {
            LOGGER.info("三单匹配权益检查异常，组织{}-{}：", orgId, ex);
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("发票智能填单权益查询失败，请检查网络是否正常。", "LicenseService_2", "imc-rim-common", new Object[0]));
        }
    }
}
