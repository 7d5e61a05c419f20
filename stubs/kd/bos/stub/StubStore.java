// Host platform stand-in: the entity store (query, load, save, delete of DynamicObjects) on the H2 database.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;

public final class StubStore {

    private static final Pattern ALIAS = Pattern.compile("^(\\S+)\\s+[aA][sS]\\s+(\\S+)$");
    private static final int CHUNK = 500;

    private StubStore() {
    }

    private static String quote(String identifier) {
        return StubDb.quote(identifier);
    }

    /** long of an id or number: null, blank and 0 give 0; a DynamicObject gives its pk. */
    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        String s = StubValues.toText(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    private static long idOf(Object v) {
        try {
            return toLong(v);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The stored key of an id, null for none: its long, or its text for an entity whose ids the module
     * sets as text (declared "textId", as the host keeps a text primary key).
     */
    private static Object keyOf(StubEntity def, Object v) {
        if (def.textId && !(v instanceof DynamicObject)) {
            String text = v == null ? "" : v.toString().trim();
            return text.isEmpty() || "0".equals(text) ? null : text;
        }
        long id = idOf(v);
        return id == 0 ? null : id;
    }

    // ---------------------------------------------------------------- new objects

    public static DynamicObject newObject(String entity) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(StubMeta.entity(entity)));
        initNew(o);
        return o;
    }

    /** Defaults of a new object or line: id 0, declared defaults, integers and decimals 0, booleans false, empty entry lines. */
    public static void initNew(DynamicObject o) {
        Map<String, Object> values = o.stubValues();
        values.put("id", 0L);
        StubEntity def = o.stubEntity();
        if (def == null) {
            return;
        }
        for (StubField f : def.fields.values()) {
            if (f.defaultValue != null) {
                values.put(f.name, f.defaultValue);
            } else if (StubField.DECIMAL.equals(f.type)) {
                values.put(f.name, BigDecimal.ZERO);
            } else if (StubField.INTEGER.equals(f.type)) {
                values.put(f.name, 0L);
            } else if (StubField.BOOLEAN.equals(f.type)) {
                values.put(f.name, Boolean.FALSE);
            } else if (f.isEntry() && !def.isEntry()) {
                values.put(f.name, new DynamicObjectCollection(new DynamicObjectType(f.entry), o));
            }
        }
    }

    // ---------------------------------------------------------------- queries

    /** Query rows keyed by alias, or by the path as written. top <= 0: no limit. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int from, int top) {
        StubEntity def = StubMeta.entity(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (!StubDb.tableExists(def.table)) {
            return rows;
        }
        StubQuery sq = new StubQuery(def);
        final List<String> keys = new ArrayList<String>();
        final List<StubQuery.Expr> exprs = new ArrayList<StubQuery.Expr>();
        if (selectFields != null) {
            for (String item : selectFields.split(",")) {
                String it = item.trim();
                if (it.isEmpty()) {
                    continue;
                }
                String path = it;
                String key = it;
                Matcher m = ALIAS.matcher(it);
                if (m.matches()) {
                    path = m.group(1);
                    key = m.group(2);
                }
                keys.add(key);
                exprs.add(sq.path(path, true));
            }
        }
        if (keys.isEmpty()) {
            keys.add("id");
            exprs.add(sq.path("id", true));
        }
        StubQuery.Frag where = sq.where(filters);
        String order = sq.orderBy(orderBy);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < exprs.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(exprs.get(i).selectSql()).append(" AS ").append(quote("C" + i));
        }
        sql.append(" FROM ").append(sq.from()).append(" WHERE ").append(where.sql).append(" ORDER BY ").append(order);
        appendLimit(sql, from, top);
        return StubDb.query(sql.toString(), where.params, new StubDb.RowReader<DynamicObjectCollection>() {
            @Override
            public DynamicObjectCollection read(ResultSet rs) throws SQLException {
                DynamicObjectCollection result = new DynamicObjectCollection();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject row = new DynamicObject();
                    for (int i = 0; i < keys.size(); i++) {
                        Object v = StubValues.read(rs, i + 1, md.getColumnType(i + 1));
                        StubQuery.Expr e = exprs.get(i);
                        if (v == null && e.mainColumn && StubValues.DECIMAL.equals(e.kind)) {
                            v = BigDecimal.ZERO;
                        }
                        row.stubValues().put(keys.get(i), v);
                    }
                    result.add(row);
                }
                return result;
            }
        });
    }

    private static void appendLimit(StringBuilder sql, int from, int top) {
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        if (from > 0) {
            if (top <= 0) {
                sql.append(" LIMIT ").append(Integer.MAX_VALUE);
            }
            sql.append(" OFFSET ").append(from);
        }
    }

    /** Ids of the matching objects, in order. top <= 0: no limit. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        StubEntity def = StubMeta.entity(entity);
        if (!StubDb.tableExists(def.table)) {
            return new ArrayList<Object>();
        }
        StubQuery sq = new StubQuery(def);
        StubQuery.Frag where = sq.where(filters);
        StringBuilder sql = new StringBuilder("SELECT ").append(StubQuery.MAIN).append('.').append(quote("FID"))
                .append(" FROM ").append(sq.from()).append(" WHERE ").append(where.sql).append(" ORDER BY ")
                .append(sq.orderBy(orderBy));
        appendLimit(sql, 0, top);
        return StubDb.query(sql.toString(), where.params, new StubDb.RowReader<List<Object>>() {
            @Override
            public List<Object> read(ResultSet rs) throws SQLException {
                List<Object> result = new ArrayList<Object>();
                while (rs.next()) {
                    result.add(rs.getObject(1));
                }
                return result;
            }
        });
    }

    // ---------------------------------------------------------------- loading

    /** Objects of the ids (Long, String, …) in the order given; ids without a row are left out. */
    public static DynamicObject[] load(String entity, Collection<?> ids) {
        StubEntity def = StubMeta.entity(entity);
        List<Object> idList = new ArrayList<Object>();
        for (Object id : ids) {
            Object key = keyOf(def, id);
            if (key != null && !idList.contains(key)) {
                idList.add(key);
            }
        }
        if (idList.isEmpty() || !StubDb.tableExists(def.table)) {
            return new DynamicObject[0];
        }
        final Map<Object, DynamicObject> byId = new LinkedHashMap<Object, DynamicObject>();
        for (List<Object> chunk : chunks(idList)) {
            readObjects(def, "SELECT * FROM " + quote(def.table) + " WHERE " + quote("FID") + " IN (" + marks(chunk.size())
                    + ")", chunk, byId, null);
        }
        if (!byId.isEmpty()) {
            for (StubEntity entry : entries(def).values()) {
                loadLines(byId, entry);
            }
        }
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        for (Object id : idList) {
            DynamicObject o = byId.get(id);
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        if (keyOf(StubMeta.entity(entity), pk) == null) {
            return null;
        }
        DynamicObject[] objs = load(entity, Collections.singletonList(pk));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        return load(entity, ids(entity, filters, orderBy, top));
    }

    /** The referenced object, or an object holding only the id when the row is not there. */
    public static DynamicObject resolveRef(String refEntity, long id) {
        DynamicObject o = loadSingle(id, refEntity);
        if (o == null) {
            o = new DynamicObject(new DynamicObjectType(StubMeta.entity(refEntity)));
            o.stubValues().put("id", id);
        }
        return o;
    }

    /** Entries declared in the metadata, then the undeclared ones this entity has used (not found by table name). */
    private static Map<String, StubEntity> entries(StubEntity def) {
        Map<String, StubEntity> result = new LinkedHashMap<String, StubEntity>();
        for (StubField f : def.fields.values()) {
            if (f.isEntry()) {
                result.put(f.name, f.entry);
            }
        }
        for (Map.Entry<String, StubEntity> en : def.undeclaredEntries.entrySet()) {
            if (!result.containsKey(en.getKey())) {
                result.put(en.getKey(), en.getValue());
            }
        }
        return result;
    }

    private static void readObjects(final StubEntity def, String sql, List<?> params,
            final Map<Object, DynamicObject> into, final Map<Object, DynamicObject> parents) {
        StubDb.query(sql, params, new StubDb.RowReader<Void>() {
            @Override
            public Void read(ResultSet rs) throws SQLException {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(new DynamicObjectType(def));
                    Map<String, Object> values = o.stubValues();
                    Object parentId = null;
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String col = md.getColumnLabel(i);
                        Object v = StubValues.read(rs, i, md.getColumnType(i));
                        if (v == null && StubValues.DECIMAL.equals(StubValues.kindOfDataType(md.getColumnTypeName(i)))) {
                            v = BigDecimal.ZERO;
                        }
                        if ("FID".equals(col)) {
                            values.put("id", v);
                        } else if ("FPARENTID".equals(col) && def.isEntry()) {
                            parentId = v;
                        } else {
                            values.put(StubDb.fieldName(col), v);
                        }
                    }
                    o.stubSetLoaded(true);
                    if (parents != null) {
                        DynamicObject parent = parents.get(parentId);
                        if (parent != null) {
                            o.stubSetParent(parent);
                            ((DynamicObjectCollection) parent.stubValues().get(def.entryKey)).add(o);
                        }
                    } else {
                        into.put(values.get("id"), o);
                    }
                }
                return null;
            }
        });
    }

    private static void loadLines(Map<Object, DynamicObject> parents, StubEntity entry) {
        for (DynamicObject p : parents.values()) {
            p.stubValues().put(entry.entryKey, new DynamicObjectCollection(new DynamicObjectType(entry), p));
        }
        if (!StubDb.tableExists(entry.table)) {
            return;
        }
        List<Object> ids = new ArrayList<Object>(parents.keySet());
        for (List<Object> chunk : chunks(ids)) {
            readObjects(entry, "SELECT * FROM " + quote(entry.table) + " WHERE " + quote("FPARENTID") + " IN ("
                    + marks(chunk.size()) + ") ORDER BY " + quote("FPARENTID") + ", " + quote("FSEQ") + ", " + quote("FID"),
                    chunk, null, parents);
        }
    }

    /** The stored lines of one entry of a loaded object (a new, empty collection when there are none). */
    public static DynamicObjectCollection loadLines(DynamicObject parent, StubEntity entry) {
        Map<Object, DynamicObject> parents = new LinkedHashMap<Object, DynamicObject>();
        Object id = keyOf(entry.parent, parent.getPkValue());
        if (id == null) {
            return new DynamicObjectCollection(new DynamicObjectType(entry), parent);
        }
        parents.put(id, parent);
        loadLines(parents, entry);
        return (DynamicObjectCollection) parent.stubValues().get(entry.entryKey);
    }

    private static List<List<Object>> chunks(List<Object> ids) {
        List<List<Object>> result = new ArrayList<List<Object>>();
        for (int i = 0; i < ids.size(); i += CHUNK) {
            result.add(ids.subList(i, Math.min(ids.size(), i + CHUNK)));
        }
        return result;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- saving

    /** Inserts new objects (id 0 gets a new id) or updates stored ones, each with its entry lines. */
    public static Object[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new Object[0];
        }
        Object[] result = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] != null) {
                saveOne(objs[i]);
            }
            result[i] = objs[i];
        }
        return result;
    }

    private static void saveOne(DynamicObject o) {
        StubEntity def = o.stubEntity();
        if (def == null) {
            throw new IllegalArgumentException("a DynamicObject without entity (a query row) cannot be saved");
        }
        if (def.isEntry()) {
            throw new IllegalArgumentException("an entry line is saved with its parent, not alone: " + def.name);
        }
        StubDb.ensureTable(def);
        Map<String, Object> values = o.stubValues();
        Object id = keyOf(def, values.get("id"));
        boolean exists = id != null && rowExists(def.table, "FID", id);
        if (id == null) {
            id = def.textId ? String.valueOf(StubDb.nextId()) : StubDb.nextId();
        }
        values.put("id", id);
        writeRow(def, values, id, null, exists);
        for (Map.Entry<String, Object> en : new ArrayList<Map.Entry<String, Object>>(values.entrySet())) {
            if (en.getValue() instanceof DynamicObjectCollection && StubValues.isIdentifier(en.getKey())) {
                saveLines(def.entry(en.getKey()), id, (DynamicObjectCollection) en.getValue());
            }
        }
        o.stubSetLoaded(true);
    }

    private static boolean rowExists(String table, String column, Object id) {
        return StubDb.query("SELECT 1 FROM " + quote(table) + " WHERE " + quote(column) + " = ?",
                Collections.singletonList(id), new StubDb.RowReader<Boolean>() {
                    @Override
                    public Boolean read(ResultSet rs) throws SQLException {
                        return rs.next();
                    }
                });
    }

    private static void saveLines(StubEntity entry, Object parentId, DynamicObjectCollection lines) {
        if (lines.isEmpty() && !StubDb.tableExists(entry.table)) {
            return;
        }
        StubDb.ensureTable(entry);
        StubDb.update(entry.table, "DELETE FROM " + quote(entry.table) + " WHERE " + quote("FPARENTID") + " = ?",
                Collections.singletonList(parentId));
        int index = 0;
        for (DynamicObject line : lines) {
            index++;
            if (line == null) {
                continue;
            }
            Map<String, Object> values = line.stubValues();
            long id = idOf(values.get("id"));
            if (id == 0) {
                id = StubDb.nextId();
            }
            values.put("id", id);
            if (values.get("seq") == null || "".equals(values.get("seq"))) {
                values.put("seq", index);
            }
            writeRow(entry, values, id, parentId, false);
            line.stubSetLoaded(true);
        }
    }

    private static void writeRow(StubEntity def, Map<String, Object> values, Object id, Object parentId, boolean update) {
        Map<String, Object> cols = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> en : values.entrySet()) {
            String key = en.getKey();
            Object v = en.getValue();
            if ("id".equals(key) || v instanceof DynamicObjectCollection || !StubValues.isIdentifier(key)) {
                continue;
            }
            if (def.isEntry() && "parentid".equalsIgnoreCase(key)) {
                continue;
            }
            StubField f = def.field(key);
            if (f != null && f.isEntry()) {
                continue;
            }
            String col = StubDb.column(key);
            Map<String, String> existing = StubDb.columns(def.table);
            String kind = existing == null ? null : existing.get(col);
            if (kind == null) {
                if (v == null && f == null) {
                    continue;
                }
                kind = StubDb.ensureColumn(def.table, col, f != null ? f.kind() : StubValues.kindOfValue(v));
            }
            Object columnValue;
            try {
                columnValue = StubValues.toColumn(v, kind);
            } catch (StubValues.NotConvertible e) {
                if (f != null) {
                    throw new IllegalArgumentException("entity " + def.name + ", field " + key + ": " + e.getMessage(), e);
                }
                StubDb.widenToText(def.table, col);
                columnValue = StubValues.toText(v);
            }
            cols.put(col, columnValue);
        }
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        if (update) {
            if (cols.isEmpty()) {
                return;
            }
            sql.append("UPDATE ").append(quote(def.table)).append(" SET ");
            int i = 0;
            for (Map.Entry<String, Object> en : cols.entrySet()) {
                sql.append(i++ == 0 ? "" : ", ").append(quote(en.getKey())).append(" = ?");
                params.add(en.getValue());
            }
            sql.append(" WHERE ").append(quote("FID")).append(" = ?");
            params.add(id);
        } else {
            sql.append("INSERT INTO ").append(quote(def.table)).append(" (").append(quote("FID"));
            params.add(id);
            if (parentId != null) {
                sql.append(", ").append(quote("FPARENTID"));
                params.add(parentId);
            }
            for (Map.Entry<String, Object> en : cols.entrySet()) {
                sql.append(", ").append(quote(en.getKey()));
                params.add(en.getValue());
            }
            sql.append(") VALUES (").append(marks(params.size())).append(')');
        }
        StubDb.update(def.table, sql.toString(), params);
    }

    // ---------------------------------------------------------------- deleting

    public static void delete(String entity, QFilter[] filters) {
        deleteIds(entity, ids(entity, filters, null, -1));
    }

    /** Deletes the objects of the ids and their entry lines. */
    public static void deleteIds(String entity, Collection<?> ids) {
        StubEntity def = StubMeta.entity(entity);
        if (!StubDb.tableExists(def.table)) {
            return;
        }
        List<Object> idList = new ArrayList<Object>();
        for (Object id : ids) {
            Object key = keyOf(def, id);
            if (key != null) {
                idList.add(key);
            }
        }
        Collection<StubEntity> entries = entries(def).values();
        for (List<Object> chunk : chunks(idList)) {
            StubDb.update(def.table, "DELETE FROM " + quote(def.table) + " WHERE " + quote("FID") + " IN ("
                    + marks(chunk.size()) + ")", chunk);
            for (StubEntity entry : entries) {
                if (StubDb.tableExists(entry.table)) {
                    StubDb.update(entry.table, "DELETE FROM " + quote(entry.table) + " WHERE " + quote("FPARENTID")
                            + " IN (" + marks(chunk.size()) + ")", chunk);
                }
            }
        }
    }

    // ---------------------------------------------------------------- metadata views

    /** Properties of the entity: id, declared fields, columns of its table, entry tables, and the object's keys. */
    public static DataEntityPropertyCollection properties(StubEntity def, DynamicObject instance) {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        props.add(new DynamicProperty("id", null));
        for (StubField f : def.fields.values()) {
            props.add(property(f));
        }
        Map<String, String> cols = StubDb.columns(def.table);
        if (cols != null) {
            for (Map.Entry<String, String> en : cols.entrySet()) {
                if ("FID".equals(en.getKey()) || ("FPARENTID".equals(en.getKey()) && def.isEntry())) {
                    continue;
                }
                String name = StubDb.fieldName(en.getKey());
                if (props.get(name) == null) {
                    props.add(property(name, en.getValue()));
                }
            }
        }
        if (!def.isEntry()) {
            for (String name : entries(def).keySet()) {
                if (props.get(name) == null) {
                    props.add(new DynamicProperty(name, null));
                }
            }
        }
        if (instance != null) {
            for (String key : instance.stubValues().keySet()) {
                if (props.get(key) == null) {
                    props.add(new DynamicProperty(key, null));
                }
            }
        }
        return props;
    }

    /** Fields of the entity (not id, not entries), by name. */
    public static Map<String, IDataEntityProperty> allFields(StubEntity def) {
        Map<String, IDataEntityProperty> result = new LinkedHashMap<String, IDataEntityProperty>();
        Map<String, StubEntity> entries = entries(def);
        for (IDataEntityProperty p : properties(def, null)) {
            if (!"id".equals(p.getName()) && !entries.containsKey(p.getName())) {
                result.put(p.getName(), p);
            }
        }
        return result;
    }

    /** The property of a field: declared, or from an existing column; null when unknown. */
    public static DynamicProperty property(StubEntity def, String field) {
        StubField f = def.field(field);
        if (f != null) {
            return property(f);
        }
        if ("id".equals(field)) {
            return new DynamicProperty("id", null);
        }
        if (!StubValues.isIdentifier(field)) {
            return null;
        }
        Map<String, String> cols = StubDb.columns(def.table);
        String kind = cols == null ? null : cols.get(StubDb.column(field));
        return kind == null ? null : property(field, kind);
    }

    private static DynamicProperty property(StubField f) {
        LocaleString caption = new LocaleString(f.getCaption());
        if (StubField.DECIMAL.equals(f.type)) {
            return new DecimalProp(f.name, caption);
        }
        if (StubField.DATE.equals(f.type)) {
            return new DateTimeProp(f.name, caption);
        }
        if (StubField.COMBO.equals(f.type)) {
            List<ValueMapItem> items = new ArrayList<ValueMapItem>();
            for (String[] item : f.comboItems) {
                items.add(new ValueMapItem(item[0], new LocaleString(item[1])));
            }
            return new ComboProp(f.name, caption, items);
        }
        return new DynamicProperty(f.name, caption);
    }

    private static DynamicProperty property(String name, String kind) {
        if (StubValues.DECIMAL.equals(kind)) {
            return new DecimalProp(name, null);
        }
        if (StubValues.DATE.equals(kind)) {
            return new DateTimeProp(name, null);
        }
        return new DynamicProperty(name, null);
    }
}
