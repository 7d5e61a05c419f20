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

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public Boolean getZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(Boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
