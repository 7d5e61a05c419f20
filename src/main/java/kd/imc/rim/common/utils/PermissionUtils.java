/*
 * Reads the current user from RequestContext for permission calls. getAllPermOrgs asks
 * PermissionServiceHelper for the user's permitted orgs; addTempFilePermission only writes a log
 * entry.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission look-ups for the current user.
 */
public class PermissionUtils {

    private static final Log logger = LogFactory.getLog(PermissionUtils.class);

    /**
     * The orgs where the current user holds the given permission item on the given app and entity.
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entity, String permItemId) {
        // The context's user id is text and is parsed to Long; a non-numeric id throws
        // NumberFormatException.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItemId);
    }

    /**
     * Grants the current user the download of a temp-file URL for the form and permission item.
     * The host API has no temp-file permission call (its temp-file URLs carry no access check), so
     * the grant is only logged.
     */
    public static void addTempFilePermission(String url, String formId, String permItemId, int timeout) {
        // The timeout and the other arguments are only logged with the user id, so they change
        // nothing.
        logger.info("临时文件授权:{},{},{},{},{}", url, formId, permItemId, timeout, RequestContext.get().getUserId());
    }
}
