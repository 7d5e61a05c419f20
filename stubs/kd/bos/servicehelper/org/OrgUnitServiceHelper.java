// Host platform stand-in: org unit queries; the root org is the bos_org row with the smallest id (100000 when there is none).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "id", new QFilter[0], "id", 1);
        if (rows == null || rows.isEmpty()) {
            return 100000L;
        }
        return rows.get(0).getLong("id");
    }
}
