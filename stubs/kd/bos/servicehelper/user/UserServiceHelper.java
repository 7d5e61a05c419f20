// Host platform stand-in: user lookups on entity bos_user; each user is a map of "id" (Long), "name" (OrmLocaleValue) and "number" (String).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    /**
     * The bos_user rows with these ids, in id order; ids without a row are left out.
     */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
        if (userIds == null || userIds.isEmpty()) {
            return users;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_user", "id,name,number",
                new QFilter[] {new QFilter("id", "in", userIds)}, "id");
        for (DynamicObject row : rows) {
            Map<String, Object> user = new HashMap<String, Object>();
            user.put("id", row.getLong("id"));
            user.put("name", new OrmLocaleValue(row.getString("name")));
            user.put("number", row.getString("number"));
            users.add(user);
        }
        return users;
    }
}
