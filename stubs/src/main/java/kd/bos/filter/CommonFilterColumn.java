/* Stand-in for the host platform: a common filter column; it keeps its default values and its drop-down items. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private final List<Object> defaultValues = new ArrayList<>();
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName, String refEntityId) {
        super(fieldName, refEntityId);
    }

    /** The values the column starts with; callers change this list in place. */
    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
