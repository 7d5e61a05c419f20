// Host platform stand-in: log records written through the same stand-in store as the entity data.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StubStore;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> logs) {
        StubStore.save(logs.toArray(new DynamicObject[0]));
    }
}
