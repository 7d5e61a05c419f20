// Host platform stand-in: a form view (a class here): show parameter, entity id and data model; a tip notification is logged.
package kd.bos.form;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IFormView {

    private static final Log LOGGER = LogFactory.getLog(IFormView.class);

    private final FormShowParameter formShowParameter;
    private final FormDataModel model = new FormDataModel();
    private String entityId;

    public IFormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public FormDataModel getModel() {
        return model;
    }

    /**
     * Ignores millis and only logs the message; the platform view shows the tip to the user.
     */
    public void showTipNotification(String message, int millis) {
        LOGGER.info("提示：{}", message);
    }
}
