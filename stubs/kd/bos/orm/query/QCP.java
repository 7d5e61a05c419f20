// Host platform stand-in: the operator strings of QFilter.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String like = "like";

    private QCP() {
    }
}
