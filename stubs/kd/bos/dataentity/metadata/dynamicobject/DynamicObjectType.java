// Host platform stand-in: the type of a DynamicObject (entity name and properties, from the metadata file and the table).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.StubEntity;
import kd.bos.stub.StubStore;

public class DynamicObjectType {

    private final String name;
    private final StubEntity stubEntity;
    private final DataEntityPropertyCollection fixedProperties;

    /** The type of an entity (or entry entity) of the store; its properties are read when asked for. */
    public DynamicObjectType(StubEntity stubEntity) {
        this.name = stubEntity.getName();
        this.stubEntity = stubEntity;
        this.fixedProperties = null;
    }

    /** A type with the given properties (query rows, or one object's own view). */
    public DynamicObjectType(String name, StubEntity stubEntity, DataEntityPropertyCollection properties) {
        this.name = name;
        this.stubEntity = stubEntity;
        this.fixedProperties = properties;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        if (fixedProperties != null) {
            return fixedProperties;
        }
        return StubStore.properties(stubEntity, null);
    }

    /** Stand-in plumbing: the store's entity behind this type (null for query rows). */
    public StubEntity getStubEntity() {
        return stubEntity;
    }

    @Override
    public String toString() {
        return name;
    }
}
