// Host platform stand-in: a list of DynamicObjects (entry lines of an object, or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.StubStore;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this.type = null;
        this.parent = null;
    }

    /** Lines of an entry entity of the parent object. */
    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    /** Appends a new line and returns it; it is saved with its parent. */
    public DynamicObject addNew() {
        DynamicObject line = type == null ? new DynamicObject() : new DynamicObject(type);
        StubStore.initNew(line);
        line.stubSetParent(parent);
        add(line);
        return line;
    }
}
