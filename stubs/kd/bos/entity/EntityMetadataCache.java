// Host platform stand-in: entity types by entity number, from the metadata file and the store's tables.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.StubMeta;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<String, MainEntityType>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = new MainEntityType(StubMeta.entity(entityNumber));
            TYPES.put(entityNumber, type);
        }
        return type;
    }
}
