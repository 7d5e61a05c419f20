// Host platform stand-in: base of form plugins; holds its view (setView). Its forms have no controls.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * The form's control under this key: always null, as the stand-in's forms have no controls.
     */
    public Object getControl(String key) {
        return null;
    }
}
