// Host platform stand-in: a date list column, a plain bean.
package kd.bos.list;

public class DateListColumn extends AbstractListColumn {

    private String displayFormatString;

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }
}
