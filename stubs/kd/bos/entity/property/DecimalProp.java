// Host platform stand-in: a decimal (amount) field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
