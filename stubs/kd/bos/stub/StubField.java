// Host platform stand-in: one field of an entity as declared in entity-metadata.json.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

public final class StubField {

    public static final String TEXT = "text";
    public static final String COMBO = "combo";
    public static final String DECIMAL = "decimal";
    public static final String DATE = "date";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String BOOLEAN = "boolean";
    public static final String REF = "ref";
    public static final String ENTRY = "entry";

    final String name;
    final String type;
    final String refEntity;
    final String caption;
    final List<String[]> comboItems = new ArrayList<String[]>();
    /** The value a new object starts with ("default" in the metadata), or null. */
    Object defaultValue;
    StubEntity entry;

    StubField(String name, String type, String refEntity, String caption) {
        this.name = name;
        this.type = type == null ? TEXT : type;
        this.refEntity = refEntity;
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getCaption() {
        return caption == null ? name : caption;
    }

    public List<String[]> getComboItems() {
        return comboItems;
    }

    public boolean isRef() {
        return REF.equals(type);
    }

    public boolean isEntry() {
        return ENTRY.equals(type);
    }

    /** The value kind (see StubValues) of the column that stores this field. */
    public String kind() {
        if (DECIMAL.equals(type)) {
            return StubValues.DECIMAL;
        }
        if (DATE.equals(type)) {
            return StubValues.DATE;
        }
        if (INTEGER.equals(type) || LONG.equals(type) || REF.equals(type)) {
            return StubValues.LONG;
        }
        if (BOOLEAN.equals(type)) {
            return StubValues.BOOL;
        }
        return StubValues.STRING;
    }
}
