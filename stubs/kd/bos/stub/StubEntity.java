// Host platform stand-in: an entity (or an entry entity of one) with its table name and declared fields.
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubEntity {

    final String name;
    final String table;
    final StubEntity parent;
    final String entryKey;
    final LinkedHashMap<String, StubField> fields = new LinkedHashMap<String, StubField>();
    /** Whether the module sets this entity's ids as text ("textId" in the metadata). */
    boolean textId;
    /** Entries not in the metadata, known from use (key → entry). */
    final Map<String, StubEntity> undeclaredEntries = new ConcurrentHashMap<String, StubEntity>();

    StubEntity(String name) {
        this.name = name;
        this.table = "T_" + name.toUpperCase(Locale.ROOT);
        this.parent = null;
        this.entryKey = null;
    }

    StubEntity(StubEntity parent, String entryKey) {
        this.name = parent.name + "." + entryKey;
        this.table = parent.table + "_" + entryKey.toUpperCase(Locale.ROOT);
        this.parent = parent;
        this.entryKey = entryKey;
    }

    public String getName() {
        return name;
    }

    public boolean isEntry() {
        return parent != null;
    }

    public Map<String, StubField> getFields() {
        return fields;
    }

    public StubField field(String fieldName) {
        return fieldName == null ? null : fields.get(fieldName);
    }

    /** The entry entity under the key: the declared one, or an undeclared one named by use. */
    public StubEntity entry(String key) {
        StubField f = fields.get(key);
        if (f != null && f.entry != null) {
            return f.entry;
        }
        StubEntity e = undeclaredEntries.get(key);
        if (e == null) {
            e = new StubEntity(this, key);
            StubEntity old = ((ConcurrentHashMap<String, StubEntity>) undeclaredEntries).putIfAbsent(key, e);
            if (old != null) {
                e = old;
            }
        }
        return e;
    }

    /** True when the key is a declared entry, or an existing table looks like an entry table of this entity. */
    public boolean isEntryKey(String key) {
        if (parent != null || key == null || !StubValues.isIdentifier(key)) {
            return false;
        }
        StubField f = fields.get(key);
        if (f != null) {
            return f.isEntry();
        }
        if (undeclaredEntries.containsKey(key)) {
            return true;
        }
        return StubDb.isEntryTable(table + "_" + key.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name;
    }
}
