// Host platform stand-in: a common date filter column as a plain bean.
package kd.bos.filter;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonDateFilterColumn extends FilterColumn {

    private LocaleString caption;
    private List<ComboItem> comboItems;
    private Boolean custom;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }
}
