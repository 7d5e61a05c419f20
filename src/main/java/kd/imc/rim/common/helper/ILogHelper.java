/*
 * Builds platform application-log records from the current request context and passes them to the
 * log service. Callers create an AppLogInfo with either buildLogInfo overload, may adjust it, and
 * then hand it to saveLog.
 */
package kd.imc.rim.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class ILogHelper {
    /**
     * User, client type, IP and time come from RequestContext. The app id comes from the plugin's
     * form show parameter, or is a single space when plugin is null.
     */
    public static AppLogInfo buildLogInfo(AbstractFormPlugin plugin, String opName, String content, String entityId, Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        String appId=" ";
        if (plugin != null) {
            appId = getAppId(plugin.getView().getFormShowParameter().getAppId());
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityId);
        // A null or 0 org falls back to the request's current org, so orgId 0L logs
        // RequestContext.get().getOrgId().
        if (orgId!=null&&0L!=orgId){
            logInfo.setOrgID(orgId);
        }else {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(content);
        return logInfo;
    }
    public static AppLogInfo buildLogInfo(String appNumber, String opName, String content, String entityId, Long orgId) {
        // Delegates with a null plugin, so the app id starts as a space and is then replaced by
        // the lookup on appNumber.
        AppLogInfo logInfo = buildLogInfo((AbstractFormPlugin) null, opName, content,  entityId,  orgId);
        logInfo.setBizAppID(getAppId(appNumber));
        return logInfo;
    }

    /**
     * 根据应用编码，查询应用Id
     */
    private static String getAppId(String appNumber) {
        // Stays a single space for an empty code or for an app the metadata cache does not know.
        String appId=" ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId=appInfo.getId();
            }
        }
        return appId;
    }
    public static void saveLog(AppLogInfo logInfo) {
        // A null record is ignored without error.
        if (logInfo != null) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addLog(logInfo);
        }
    }
}
