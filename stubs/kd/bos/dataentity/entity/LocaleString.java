// Host platform stand-in: a text with one value per language; new LocaleString(text) holds text in the default language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** The stand-in's only language. */
    public static final String DEFAULT_LANGUAGE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(DEFAULT_LANGUAGE, value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(DEFAULT_LANGUAGE);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
