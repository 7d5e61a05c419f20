// Host platform stand-in: a combo list column, a plain bean.
package kd.bos.list;

public class ComboListColumn extends AbstractListColumn {

    private int showStyle;

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }
}
