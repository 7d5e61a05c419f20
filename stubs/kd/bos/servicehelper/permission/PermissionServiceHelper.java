// Host platform stand-in: permissions; every user has every permission item on all orgs (the ids of the bos_org rows).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "id", new QFilter[0], "id");
        List<Long> orgIds = new ArrayList<Long>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                orgIds.add(row.getLong("id"));
            }
        }
        return new HasPermOrgResult(true, orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        // All four arguments are ignored here; the platform answers per user, app, entity and
        // permission item.
        return getUserHasPermOrgs(userId);
    }
}
