/* Stand-in for the host platform: a column of a list's filter, bound to one field. */
package kd.bos.filter;

import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.Control;

public class FilterColumn extends Control {
    private final FilterField filterField;

    /** A column on the field; refEntityId is the entity a base-data field refers to (null for others). */
    public FilterColumn(String fieldName, String refEntityId) {
        super(fieldName);
        this.filterField = new FilterField(fieldName, refEntityId);
    }

    public String getFieldName() {
        return filterField.getFieldName();
    }

    public FilterField getFilterField() {
        return filterField;
    }
}
