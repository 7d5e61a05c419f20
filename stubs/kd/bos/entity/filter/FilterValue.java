// Host platform stand-in: one value of a saved filter row (bean filled from JSON): {"value":...}.
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
