// Host platform stand-in: saves entity objects (insert or update, with entry lines) into the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StubStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Returns the saved objects, each now holding its id. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return StubStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        StubStore.save(dataEntities);
    }
}
