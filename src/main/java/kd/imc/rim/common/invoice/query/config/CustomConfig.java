/*
 * A plain mutable holder for one configured column or filter item: the field key it refers to, its
 * caption, whether it is shown and its sequence number, all set and read through unchecked getters
 * and setters.
 */
package kd.imc.rim.common.invoice.query.config;

/**
 * 用户自定义的列或过滤项，来自rim_query_config的分录行
 */
public class CustomConfig {

    private String fieldKey;

    private String name;

    private boolean show;

    private int seq;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
