/*
 * Finds or creates a rim_user record by the pair of resource and open id and returns its id, so
 * repeated calls with the same pair reuse one record.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * RIM users: people from outside systems, identified by their source (resource) and an open id,
 * who collect invoices without a platform account. Invoices refer to them through
 * collect_user_entry.rim_user.
 */
public class RimUserService {

    private static final String ENTITY = "rim_user";

    /**
     * The id of the RIM user with this resource and open id, created first when there is none. The
     * last argument is not stored (the one caller passes "").
     */
    public static Long createRimUser(String userId, String resource, String userType, String openId, String extra) {
        // Both conditions must match, so the same open id under another resource is a different
        // user.
        QFilter[] filters = new QFilter[] { new QFilter("resource", "=", resource), new QFilter("open_id", "=", openId) };
        DynamicObject user = QueryServiceHelper.queryOne(ENTITY, "id", filters);
        if (user != null) {
            // An existing user is returned as it is: userId and userType are written only when a
            // new record is created.
            return user.getLong("id");
        }
        DynamicObject newUser = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        newUser.set("user_id", userId);
        newUser.set("resource", resource);
        newUser.set("user_type", userType);
        newUser.set("open_id", openId);
        // The id comes from the first and only saved object, read through DynamicObjectUtil.
        Object[] saved = SaveServiceHelper.save(new DynamicObject[] { newUser });
        return DynamicObjectUtil.getDynamicObjectLongValue(saved[0]);
    }
}
