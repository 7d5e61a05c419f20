// Host platform stand-in: the attributes of one session, kept in memory.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {

    private final ConcurrentHashMap<String, String> attributes = new ConcurrentHashMap<String, String>();

    SessionDAO() {
    }

    /**
     * The named attributes that are set (unset names are left out).
     */
    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> result = new HashMap<String, String>();
        if (names != null) {
            for (String name : names) {
                String value = attributes.get(name);
                if (value != null) {
                    result.put(name, value);
                }
            }
        }
        return result;
    }

    /**
     * Sets an attribute; a null value removes it.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }
}
