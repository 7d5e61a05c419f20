// Host platform stand-in: a decimal list column, a plain bean.
package kd.bos.list;

public class DecimalListColumn extends AbstractListColumn {

    private String displayFormatString;
    private int summary;
    private Boolean zeroShow;

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setZeroShow(Boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
