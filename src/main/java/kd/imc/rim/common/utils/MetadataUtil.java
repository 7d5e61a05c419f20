/*
 * Reads entity metadata from EntityMetadataCache to build select lists, test whether an entity
 * exists and turn combo values into captions. Each call looks the entity up again.
 */
package kd.imc.rim.common.utils;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Entity metadata look-ups through the host's EntityMetadataCache.
 */
public class MetadataUtil {

    private static final Log logger = LogFactory.getLog(MetadataUtil.class);

    /**
     * "id" and the keys of the entity's header fields, comma-separated, for use as a select list.
     * Fields of entry entities are left out: the main type knows only its own properties.
     */
    public static String getFields(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder fields = new StringBuilder("id");
        // For example, keys id, billno and amount give "id,billno,amount". "id" is skipped in the
        // loop because the builder already starts with it, and keys with no property on the main
        // type are dropped.
        for (String key : type.getAllFields().keySet()) {
            if (!"id".equals(key) && type.getProperty(key) != null) {
                fields.append(',').append(key);
            }
        }
        return fields.toString();
    }

    /**
     * True when the entity's metadata is deployed.
     */
    public static boolean exists(String entity) {
        try {
            // Any exception from the lookup, not only a missing entity, is logged at info level
            // and reported as false.
            return EntityMetadataCache.getDataEntityType(entity) != null;
        } catch (Exception e) {
            logger.info("实体不存在:{}", entity);
            return false;
        }
    }

    /**
     * The caption of a combo field's item; "" when the field is no combo or the value is unknown.
     */
    public static String getComboItemName(String entity, String field, String value) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entity).getProperty(field);
        if (!(property instanceof ComboProp) || value == null) {
            return "";
        }
        List<ValueMapItem> items = ((ComboProp) property).getComboItems();
        if (items == null) {
            return "";
        }
        for (ValueMapItem item : items) {
            // Item values are compared as text via String.valueOf, so a numeric item value 1
            // matches "1"; the first matching item wins.
            if (value.equals(String.valueOf(item.getValue()))) {
                // An item with no name gives "", the same as an unknown value.
                return item.getName() == null ? "" : String.valueOf(item.getName().getLocaleValue());
            }
        }
        return "";
    }
}
