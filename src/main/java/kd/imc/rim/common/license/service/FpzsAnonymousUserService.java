/*
 * Limits which forms an anonymous request (user id "-1") may open. A form passes if its id is
 * listed in the anonymous_form config, or if its custom parameters carry an event code that was
 * registered in the cache beforehand. A caller opening a form must first register a code with
 * addEventCode, which stores it in the cache for 15 by default and sets it under incode2.
 * preOpenForm then reads it back and check looks it up, so the form must open before the cache
 * entry expires.
 */
package kd.imc.rim.common.license.service;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class FpzsAnonymousUserService {

    private static Log logger = LogFactory.getLog(FpzsAnonymousUserService.class);

    private static final String eventCodeKey = "eventCode";

    /**
     * This is the custom-parameter key under which addEventCode stores the code and from which
     * preOpenForm reads it first.
     */
    public static final String insideCode = "incode2";
    public static final String userKey = "userKey";
    // 15秒
    private static final int timeout = 15;

    public static boolean isAnonymousUser() {
        RequestContext request = RequestContext.get();
        if ("-1".equals(request.getUserId())) {
            return true;
        }
        return false;
    }

    public static void preOpenForm(PreOpenFormEventArgs e) {
        if (isAnonymousUser()) {
            FormShowParameter parameter = e.getFormShowParameter();
            String anonymousForm = RimConfigUtils.getConfig("anonymous_form");
            if (anonymousForm != null && parameter.getFormId() != null
                    && Arrays.asList(anonymousForm.split("[^A-Za-z0-9_]+")).contains(parameter.getFormId())) {
                return;
            }
            Map<String, Object> customParams = parameter.getCustomParams();
            String code = CommonUtils.getJsonValue(customParams, String.class, new String[] {insideCode, eventCodeKey, userKey});
            // 1 means no code was found in the parameters, 2 means the code is not in the cache
            // (never registered or expired), and 0 lets the form open.
            int result = check(code);
            if (result == 1) {
                e.setCancel(true);
                logger.info("匿名用户操作错误：非法参数,{},{}", parameter.getFormId(), code);
                e.setCancelMessage(ResManager.loadKDString("匿名用户操作错误：非法参数", "FpzsAnonymousUserService_0", "imc-rim-common", new Object[0]));
                return;
            } else if (result == 2) {
                e.setCancel(true);
                logger.info("匿名用户操作错误：参数错误。,{},{}", parameter.getFormId(), code);
                e.setCancelMessage(ResManager.loadKDString("匿名用户操作错误：参数错误。", "FpzsAnonymousUserService_1", "imc-rim-common", new Object[0]));
                return;
            }
        }
    }

    public static int check(String eventCode) {
        if (StringUtils.isEmpty(eventCode)) {
            return 1;
        }
        // Only whether the entry exists matters; the stored "1" is never read.
        String body = CacheHelper.get("rim_event_code:" + eventCode);
        if (body == null) {
            return 2;
        }
        return 0;
    }

    /**
     * Does nothing for a signed-in user, because preOpenForm checks codes only for anonymous
     * requests.
     */
    public static void addEventCode(FormShowParameter param, String eventCode) {
        if (isAnonymousUser()) {
            param.setCustomParam(insideCode, eventCode);
            CacheHelper.put("rim_event_code:" + eventCode, "1", timeout);
        }
    }

    public static Map<String, Object> addEventCode(Map<String, Object> customParams, String eventCode) {
        if (isAnonymousUser()) {
            CacheHelper.put("rim_event_code:" + eventCode, "1", timeout);
            customParams.put(insideCode, eventCode);
        }
        return customParams;
    }

    /**
     * Registers the code whatever the current user, with a caller-chosen lifetime in the same unit
     * as the default timeout.
     */
    public static void addEventCode(String eventCode, int thistimeOut) {
        CacheHelper.put("rim_event_code:" + eventCode, "1", thistimeOut);
    }
}
