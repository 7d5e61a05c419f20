/*
 * Turns platform DynamicObject records into plain strings, numbers, maps and fastjson objects, and
 * copies JSON values back onto a record. dynamicObjectToMap is the core: the map, JSON and list
 * methods all go through it. It recurses into entry collections through
 * dynamicObjectColletction2ListMap, so nested entries become lists of maps, while single
 * references shrink to their primary key.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Reads DynamicObject values as text, numbers, maps and JSON.
 */
public class DynamicObjectUtil {

    /**
     * null gives "", a Date "yyyy-MM-dd", a BigDecimal its plain text, anything else String.valueOf.
     */
    public static String fieldToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, so 1E+3 prints as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * A Date goes through SimpleDateFormat(pattern), a number through DecimalFormat(pattern);
     * anything else as fieldToString(value).
     */
    public static String fieldToString(Object value, String pattern) {
        if (value instanceof Date) {
            // A new formatter is made on every call because SimpleDateFormat and DecimalFormat
            // hold mutable state and are not thread-safe.
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        if (value instanceof Number) {
            return new DecimalFormat(pattern).format(value);
        }
        // null and every other type take the one-argument path, whatever the pattern.
        return fieldToString(value);
    }

    /**
     * A DynamicObject gives its primary key, a number its value, text its parsed value; null and
     * blank text give 0.
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            // A reference is replaced by its primary key first, so a reference with a null key
            // gives 0.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        // Parsing as BigDecimal lets decimal text through: "12.9" gives 12 with the fraction
        // dropped. Text that is not a number throws NumberFormatException.
        return new BigDecimal(text).longValue();
    }

    /**
     * Property name to value. Entry collections become lists of such maps; null gives an empty map.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject object) {
        Map<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        // Every declared property is copied, including those whose value is null.
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                value = dynamicObjectColletction2ListMap((DynamicObjectCollection) value);
            } else if (value instanceof DynamicObject) {
                // Only the key of a reference is kept, so its own fields are lost.
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * The same as dynamicObjectToMap.
     */
    public static Map<String, Object> dynamicObject2Map(DynamicObject object) {
        return dynamicObjectToMap(object);
    }

    public static JSONObject dynamicObject2Json(DynamicObject object) {
        // The JSON wraps the map built by dynamicObjectToMap, so its keys are the property names.
        return new JSONObject(dynamicObjectToMap(object));
    }

    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection collection) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (collection == null) {
            return list;
        }
        for (DynamicObject object : collection) {
            list.add(dynamicObjectToMap(object));
        }
        return list;
    }

    /**
     * Sets every JSON key that is a property of the target to its JSON value, and returns the
     * target.
     */
    public static DynamicObject jsonToDynamicObject(JSONObject json, DynamicObject target) {
        if (json == null || target == null) {
            return target;
        }
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Because containsKey is used, a key present with a null value clears the property.
            // Absent keys, and keys that are not properties of the target, leave it alone. Values
            // are set as they come, with no type conversion.
            if (json.containsKey(name)) {
                target.set(name, json.get(name));
            }
        }
        return target;
    }
}
