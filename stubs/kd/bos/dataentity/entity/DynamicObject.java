// Host platform stand-in: one record (entity object, entry line or query row) keyed by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.StubEntity;
import kd.bos.stub.StubField;
import kd.bos.stub.StubStore;
import kd.bos.stub.StubValues;

/**
 * An object of an entity knows its fields from the metadata file: a reference field holds the referenced id and
 * get/getDynamicObject give the referenced object (read when first asked for), dotted keys follow references,
 * an entry key gives the entry lines. A query row (no entity) is a plain keyed map.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient StubEntity stubEntity;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    private transient Map<String, Object[]> refs;
    private boolean stubLoaded;
    private transient DynamicObject stubParent;

    /** A free record (query row). */
    public DynamicObject() {
        this.stubEntity = null;
    }

    public DynamicObject(DynamicObjectType type) {
        this.stubEntity = type == null ? null : type.getStubEntity();
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (stubEntity != null && v != null && !(v instanceof DynamicObject)
                    && !(v instanceof DynamicObjectCollection)) {
                StubField f = stubEntity.field(key);
                if (f != null && f.isRef()) {
                    return ref(key, f, v);
                }
            }
            return v;
        }
        if (stubEntity != null && !stubEntity.isEntry() && stubEntity.isEntryKey(key)) {
            return getDynamicObjectCollection(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            return navigate(key.substring(0, dot), key.substring(dot + 1));
        }
        // "<ref>_id" reads the id that a reference field holds, as the host's ID property does.
        if (key.endsWith("_id") && stubEntity != null) {
            StubField f = stubEntity.field(key.substring(0, key.length() - 3));
            if (f != null && f.isRef()) {
                return navigate(key.substring(0, key.length() - 3), "id");
            }
        }
        return null;
    }

    private Object ref(String key, StubField f, Object id) {
        if (refs == null) {
            refs = new HashMap<String, Object[]>();
        }
        Object[] cached = refs.get(key);
        if (cached != null && cached[0].equals(id)) {
            return cached[1];
        }
        long pk = StubStore.toLong(id);
        DynamicObject obj = pk == 0 ? null : StubStore.resolveRef(f.getRefEntity(), pk);
        refs.put(key, new Object[] {id, obj});
        return obj;
    }

    private Object navigate(String head, String rest) {
        Object raw = values.get(head);
        if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject)
                && !(raw instanceof DynamicObjectCollection)) {
            return raw;
        }
        Object hv = get(head);
        if (hv instanceof DynamicObject) {
            return ((DynamicObject) hv).get(rest);
        }
        if (hv instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) hv;
            return c.isEmpty() ? null : c.get(0).get(rest);
        }
        return null;
    }

    /** The stored value (a reference as its id), or get(key) for keys not held. */
    private Object raw(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return get(key);
    }

    public void set(String key, Object value) {
        if (stubEntity != null) {
            value = StubValues.forField(stubEntity.field(key), value);
        }
        values.put(key, value);
        if (refs != null) {
            refs.remove(key);
        }
    }

    public String getString(String key) {
        return StubValues.toText(raw(key));
    }

    public long getLong(String key) {
        return StubStore.toLong(raw(key));
    }

    public int getInt(String key) {
        return (int) StubStore.toLong(raw(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = raw(key);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = StubValues.toText(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String key) {
        Object v = raw(key);
        Date d = StubValues.toDate(v);
        if (d == null && v != null && !(v instanceof String)) {
            throw new ClassCastException(v.getClass().getName() + " is not a date: " + key);
        }
        return d;
    }

    public boolean getBoolean(String key) {
        Object v = raw(key);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = StubValues.toText(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            throw new ClassCastException(key + " is an entry, not a reference");
        }
        long pk = StubStore.toLong(v);
        if (pk == 0) {
            return null;
        }
        DynamicObject idOnly = new DynamicObject();
        idOnly.values.put("id", pk);
        return idOnly;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v != null || stubEntity == null || stubEntity.isEntry()) {
            return null;
        }
        StubField f = stubEntity.field(key);
        if (f != null && !f.isEntry()) {
            return null;
        }
        StubEntity entry = stubEntity.entry(key);
        DynamicObjectCollection c;
        if (stubLoaded) {
            c = StubStore.loadLines(this, entry);
        } else {
            c = new DynamicObjectCollection(new DynamicObjectType(entry), this);
        }
        values.put(key, c);
        return c;
    }

    public ILocaleString getLocaleString(String key) {
        Object v = raw(key);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(StubValues.toText(v));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        if (stubEntity != null) {
            return new DynamicObjectType(stubEntity.getName(), stubEntity, StubStore.properties(stubEntity, this));
        }
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        for (String key : values.keySet()) {
            props.add(new DynamicProperty(key, null));
        }
        return new DynamicObjectType("", null, props);
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    /** Stand-in plumbing: the store's entity of this object (null for a query row). */
    public StubEntity stubEntity() {
        return stubEntity;
    }

    /** Stand-in plumbing: the live values (a reference as its id or object, an entry as its collection). */
    public Map<String, Object> stubValues() {
        return values;
    }

    /** Stand-in plumbing: whether the object was read from or written to the store. */
    public boolean stubLoaded() {
        return stubLoaded;
    }

    public void stubSetLoaded(boolean loaded) {
        this.stubLoaded = loaded;
    }

    /** Stand-in plumbing: the object an entry line belongs to. */
    public DynamicObject stubParent() {
        return stubParent;
    }

    public void stubSetParent(DynamicObject parent) {
        this.stubParent = parent;
    }

    @Override
    public String toString() {
        return (stubEntity == null ? "" : stubEntity.getName()) + values;
    }
}
