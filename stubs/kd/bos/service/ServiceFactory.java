// Host platform stand-in: service lookup; ILogService saves each entry as a row of entity bos_log.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ServiceFactory {

    private static final ILogService LOG_SERVICE = new LogService();

    /**
     * The service for the given interface; only ILogService is provided, anything else is null.
     */
    public static <T> T getService(Class<T> clazz) {
        if (clazz == ILogService.class) {
            return clazz.cast(LOG_SERVICE);
        }
        return null;
    }

    /**
     * Writes bos_log rows with fields userid, bizappid, bizobjid, orgid, optime, clienttype,
     * clientip, opname and opdescription.
     */
    private static class LogService implements ILogService {

        @Override
        public void addLog(AppLogInfo logInfo) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log");
            row.set("userid", logInfo.getUserID());
            row.set("bizappid", logInfo.getBizAppID());
            row.set("bizobjid", logInfo.getBizObjID());
            row.set("orgid", logInfo.getOrgID());
            row.set("optime", logInfo.getOpTime());
            row.set("clienttype", logInfo.getClientType());
            row.set("clientip", logInfo.getClientIP());
            row.set("opname", logInfo.getOpName());
            row.set("opdescription", logInfo.getOpDescription());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }
}
