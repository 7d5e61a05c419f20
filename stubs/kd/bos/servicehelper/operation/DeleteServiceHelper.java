// Host platform stand-in: deletes entity objects (and their entry lines) from the stand-in store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static void delete(String entityName, QFilter[] filters) {
        StubStore.delete(entityName, filters);
    }

    public static void delete(MainEntityType type, Object[] pks) {
        StubStore.deleteIds(type.getName(), Arrays.asList(pks));
    }
}
