// Host platform stand-in: base data visibility; every row of an entity is visible to every org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** A filter every row of the entity passes. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        // Ignores both arguments, which the platform uses.
        return new QFilter("id", "is not null", null);
    }
}
