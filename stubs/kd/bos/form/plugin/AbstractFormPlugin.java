// Host platform stand-in: base of form plugins; holds its view (setView) and looks up its controls by key.
package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class AbstractFormPlugin {

    private IFormView view;
    private final Map<String, Object> controls = new HashMap<String, Object>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * The control added under this key, or null when the form has none.
     */
    public Object getControl(String key) {
        return controls.get(key);
    }
}
