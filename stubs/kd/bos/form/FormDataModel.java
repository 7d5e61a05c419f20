// Host platform stand-in: the data model of a form view (the result of IFormView.getModel()): field values in a map.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormDataModel {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
