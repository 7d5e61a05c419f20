/*
 * Drives LicenseService.preOpenForm and FpzsAnonymousUserService.preOpenForm with
 * PreOpenFormEventArgs built by open(), then reads whether the open was cancelled and with which
 * message. setUp clears the permission, config, org tax info and bill-match caches for both orgs,
 * sets tenant, user and org in RequestContext, and saves an org linked to an enterprise holding
 * TAX_NO next to a second org with no enterprise. The tests cover forms that need a licence, the
 * bill-match rights check whose refusal is cached per org, and anonymous opens that depend on an
 * event code.
 */
package kd.imc.rim.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.stub.server.RemoteStubConfig;

/**
 * The licence gate at form open refuses: an org without tax number or without a granted
 * permission (none is ever written here), the bill-match rights query (always refused by the stand-in), and an anonymous
 * user without a cached event code.
 */
class LicenseServiceTest {

    private static final long ORG_ID = 9200L;
    private static final String TAX_NO = "91330100LICENSE001";
    private static final String NO_LICENCE = "当前组织没有发票云收票特性分组许可，请联系管理员";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{\"aws\": {\"clients\": [{\"client_id\": \"c1\","
            + " \"client_secret\": \"s1\", \"encrypt_key\": \"0123456789abcdef\"}]}}");

    @BeforeEach
    void setUp() {
        // Values cached by earlier tests would otherwise decide the checks instead of the rows
        // saved below.
        ImcConfigUtil.removeCache("bdm_invoice_permission");
        ImcConfigUtil.removeCache("rim_config");
        // Both orgs are cleared because the assistant case reads the second org, ORG_ID + 1.
        for (long org : new long[] {ORG_ID, ORG_ID + 1}) {
            CacheHelper.remove("cache_org_taxinfo" + org);
            CacheHelper.remove("bill_match_rights_" + org);
        }
        // The checks take the org from the request context, and user "10" is an ordinary user,
        // unlike the "-1" of the anonymous test.
        RequestContext rc = RequestContext.get();
        rc.setTenantId("tenant-license");
        rc.setUserId("10");
        rc.setOrgId(ORG_ID);
        // The org's epinfo points at this enterprise, and that link is how getTaxNoByOrgId finds
        // TAX_NO.
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("number", TAX_NO);
        SaveServiceHelper.save(new DynamicObject[] {enterprise});
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("id", ORG_ID);
        org.set("epinfo", enterprise.getPkValue());
        // This org has no epinfo, so no tax number can be found for it.
        DynamicObject noTaxOrg = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        noTaxOrg.set("id", ORG_ID + 1);
        SaveServiceHelper.save(new DynamicObject[] {org, noTaxOrg});
    }

    @Test
    void formsWithoutLicenceAreRefused() {
        // the org has its tax number, so the permission query decides
        assertEquals(TAX_NO, TenantUtils.getTaxNoByOrgId(ORG_ID));
        PreOpenFormEventArgs collect = open(new FormShowParameter(), "rim_invoice_collect");
        LicenseService.preOpenForm(collect);
        assertTrue(collect.isCancel());
        assertEquals(NO_LICENCE, collect.getCancelMessage());
        // A refused form also gets the isIgnoreLicense custom parameter set to TRUE.
        assertEquals(Boolean.TRUE, collect.getFormShowParameter().getCustomParam("isIgnoreLicense"));

        // A list of rim_invoice with querytype "collect" goes through the same licence check and
        // gets the same refusal.
        PreOpenFormEventArgs list = open(new ListShowParameter(), "rim_invoice_query_list");
        ((ListShowParameter) list.getFormShowParameter()).setBillFormId("rim_invoice");
        list.getFormShowParameter().setCustomParam("querytype", "collect");
        LicenseService.preOpenForm(list);
        assertEquals(NO_LICENCE, list.getCancelMessage());

        // the assistant opened for a bill of an org without tax number
        PreOpenFormEventArgs assistant = open(new FormShowParameter(), "rim_fpzs_main");
        // The orgId custom parameter makes the check use the org without a tax number instead of
        // the request org.
        assistant.getFormShowParameter().setCustomParam("orgId", ORG_ID + 1);
        assistant.getFormShowParameter().setCustomParam("billId", "B1");
        LicenseService.preOpenForm(assistant);
        assertTrue(assistant.isCancel());
        assertEquals(NO_LICENCE, assistant.getCancelMessage());
    }

    @Test
    void billMatchRightsAreRefusedAndTheAnswerKept() {
        PreOpenFormEventArgs billMatch = open(new ListShowParameter(), "rim_bill_match_list");
        ((ListShowParameter) billMatch.getFormShowParameter()).setBillFormId("rim_bill_match");
        LicenseService.preOpenForm(billMatch);
        assertTrue(billMatch.isCancel());
        assertEquals("没有发票智能填单的权益，请联系管理员。", billMatch.getCancelMessage());
        // The refusal code is cached under bill_match_rights_ followed by the org id.
        assertEquals("A0301", CacheHelper.get("bill_match_rights_" + ORG_ID));

        // the kept refusal answers the next open without asking again
        ImcConfigUtil.putCache(RemoteStubConfig.AWS_TYPE, "url", "http://127.0.0.1:1");
        // A plain form with the bill form id rim_bill_match goes through the same rights check as
        // the list.
        PreOpenFormEventArgs again = open(new FormShowParameter(), "rim_bill_match");
        LicenseService.preOpenForm(again);
        assertEquals("没有发票智能填单的权益，请联系管理员。", again.getCancelMessage());
        assertEquals("A0301", CacheHelper.get("bill_match_rights_" + ORG_ID));
    }

    @Test
    void anonymousUserNeedsACachedEventCode() {
        // User id "-1" is the one the anonymous service handles.
        RequestContext.get().setUserId("-1");
        // Only whole form ids of the setting open without a code.
        ImcConfigUtil.putCache("rim_config", "anonymous_form", "rim_fpzs_main_mobile");
        try {
            // rim_fpzs_main is only the start of the allowed id, so it is not let through.
            PreOpenFormEventArgs noCode = open(new FormShowParameter(), "rim_fpzs_main");
            FpzsAnonymousUserService.preOpenForm(noCode);
            // With no eventCode at all, the open is refused as an illegal parameter.
            assertEquals("匿名用户操作错误：非法参数", noCode.getCancelMessage());

            PreOpenFormEventArgs unknownCode = open(new FormShowParameter(), "rim_fpzs_main");
            unknownCode.getFormShowParameter().setCustomParam("eventCode", "never-issued");
            FpzsAnonymousUserService.preOpenForm(unknownCode);
            // A code that was never issued gets a different refusal from a missing one.
            assertEquals("匿名用户操作错误：参数错误。", unknownCode.getCancelMessage());
        } finally {
            // Restores config and user so the other tests do not run as the anonymous user.
            ImcConfigUtil.removeCache("rim_config");
            RequestContext.get().setUserId("10");
        }
    }

    /**
     * Sets the form id on the given parameter and wraps it; callers add their custom parameters to
     * it afterwards.
     */
    private static PreOpenFormEventArgs open(FormShowParameter parameter, String formId) {
        parameter.setFormId(formId);
        return new PreOpenFormEventArgs(parameter);
    }
}
