// Host platform stand-in: a custom form control; setData keeps the last data sent to it.
package kd.bos.ext.form.control;

public class CustomControl {

    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
