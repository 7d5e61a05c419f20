// Host platform stand-in: reads the entity metadata file (entity-metadata.json on the classpath).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Format: { "entity": { "fields": { "field": { "type": ..., "entity": ..., "caption": ..., "items": [...],
 * "fields": {...}, "default": ... } } } }. type is text (default), combo, decimal, date, integer, long, boolean, ref
 * (with "entity", the referenced entity) or entry (with its own "fields"). A combo lists "items": [{"value", "name"}].
 * An optional "default" is the value a new object starts with (the host's field default). An entity with
 * "textId": true keeps the text ids the module sets (its table's key is text).
 * Top-level keys starting with "_" are notes, not entities.
 */
public final class StubMeta {

    public static final String RESOURCE = "entity-metadata.json";

    private static volatile Map<String, StubEntity> declared;
    private static final Map<String, StubEntity> UNDECLARED = new ConcurrentHashMap<String, StubEntity>();

    private StubMeta() {
    }

    /** The entity of that number: as declared in the metadata file, or an entity without declared fields. */
    public static StubEntity entity(String name) {
        if (name == null) {
            throw new IllegalArgumentException("entity name is null");
        }
        StubEntity e = declared().get(name);
        if (e != null) {
            return e;
        }
        e = UNDECLARED.get(name);
        if (e == null) {
            e = new StubEntity(name);
            StubEntity old = ((ConcurrentHashMap<String, StubEntity>) UNDECLARED).putIfAbsent(name, e);
            if (old != null) {
                e = old;
            }
        }
        return e;
    }

    public static Collection<StubEntity> declaredEntities() {
        return Collections.unmodifiableCollection(declared().values());
    }

    private static Map<String, StubEntity> declared() {
        Map<String, StubEntity> d = declared;
        if (d == null) {
            synchronized (StubMeta.class) {
                d = declared;
                if (d == null) {
                    d = load();
                    declared = d;
                }
            }
        }
        return d;
    }

    private static Map<String, StubEntity> load() {
        Map<String, StubEntity> result = new LinkedHashMap<String, StubEntity>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = StubMeta.class.getClassLoader();
        }
        String text;
        try (InputStream in = cl.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return result;
            }
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        JSONObject root = JSON.parseObject(text, Feature.OrderedField);
        for (Map.Entry<String, Object> en : root.entrySet()) {
            if (en.getKey().startsWith("_")) {
                continue;
            }
            StubEntity entity = new StubEntity(en.getKey());
            JSONObject def = (JSONObject) en.getValue();
            entity.textId = def != null && def.getBooleanValue("textId");
            readFields(entity, def == null ? null : def.getJSONObject("fields"));
            result.put(entity.name, entity);
        }
        return result;
    }

    private static void readFields(StubEntity entity, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> en : fields.entrySet()) {
            JSONObject fd = (JSONObject) en.getValue();
            String type = fd == null ? null : fd.getString("type");
            StubField field = new StubField(en.getKey(), type, fd == null ? null : fd.getString("entity"),
                    fd == null ? null : fd.getString("caption"));
            if (fd != null) {
                field.defaultValue = fd.get("default");
                JSONArray items = fd.getJSONArray("items");
                if (items != null) {
                    List<String[]> list = new ArrayList<String[]>();
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        list.add(new String[] {item.getString("value"), item.getString("name")});
                    }
                    field.comboItems.addAll(list);
                }
            }
            if (field.isEntry()) {
                field.entry = new StubEntity(entity, field.name);
                readFields(field.entry, fd == null ? null : fd.getJSONObject("fields"));
            }
            entity.fields.put(field.name, field);
        }
    }
}
