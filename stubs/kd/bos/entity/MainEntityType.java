// Host platform stand-in: the type of a main entity (its fields, read from the metadata file and the table).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.StubEntity;
import kd.bos.stub.StubStore;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(StubEntity stubEntity) {
        super(stubEntity);
    }

    /** DecimalProp, DateTimeProp, ComboProp or a plain DynamicProperty; null for an unknown field. */
    public DynamicProperty getProperty(String name) {
        return StubStore.property(getStubEntity(), name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return StubStore.allFields(getStubEntity());
    }
}
