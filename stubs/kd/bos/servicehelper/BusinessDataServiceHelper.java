// Host platform stand-in: full entity objects (new, load, load by id) from the stand-in store; they can be saved back.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubStore;

/** Every field of an object is read, whatever the field list names. The cache variants read the store too. */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return StubStore.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return StubStore.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return StubStore.load(entityName, filters, orderBy, -1);
    }

    /** At most top objects (top <= 0: all). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int top) {
        return StubStore.load(entityName, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pkArray, MainEntityType type) {
        return StubStore.load(type.getName(), Arrays.asList(pkArray));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return StubStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return StubStore.loadSingle(pk, type.getName());
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] objs = StubStore.load(entityName, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return StubStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<Object, DynamicObject>();
        for (DynamicObject o : StubStore.load(entityName, filters, orderBy, -1)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }
}
