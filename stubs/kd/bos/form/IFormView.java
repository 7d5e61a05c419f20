// Host platform stand-in: a form view (a class here): show parameter, entity id, data model, and the last tip notification shown.
package kd.bos.form;

public class IFormView {

    private final FormShowParameter formShowParameter;
    private final FormDataModel model = new FormDataModel();
    private String entityId;
    private String lastTipNotification;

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

    public void showTipNotification(String message, int millis) {
        this.lastTipNotification = message;
    }
}
