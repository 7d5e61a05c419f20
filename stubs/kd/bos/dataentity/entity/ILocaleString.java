// Host platform stand-in: a text with one value per language (the result type of DynamicObject.getLocaleString).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The value in the current language. */
    String getLocaleValue();
}
