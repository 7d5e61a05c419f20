// Host platform stand-in: system parameters, read from entity stub_app_param (fields app, org, param, value; public parameters have app "public").
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /**
     * The value of the app's parameter for the AppParam's org (any org when it has none), or null.
     * The view type is not used. A stored "true"/"false" is returned as a Boolean, other values
     * as the stored text.
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("app", "=", appParam.getAppId()));
        filters.add(new QFilter("param", "=", name));
        if (appParam.getOrgId() != null) {
            filters.add(new QFilter("org", "=", appParam.getOrgId()));
        }
        return read(filters);
    }

    /**
     * The value of a public parameter (a row with app "public"), or null; converted as above.
     */
    public static Object loadPublicParameterFromCache(String name) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("app", "=", "public"));
        filters.add(new QFilter("param", "=", name));
        return read(filters);
    }

    private static Object read(List<QFilter> filters) {
        DynamicObject row = QueryServiceHelper.queryOne("stub_app_param", "value", filters.toArray(new QFilter[0]));
        if (row == null) {
            return null;
        }
        String value = row.getString("value");
        if ("true".equals(value)) {
            return Boolean.TRUE;
        }
        if ("false".equals(value)) {
            return Boolean.FALSE;
        }
        return value;
    }
}
