/*
 * Stand-in for the host platform: a plain list view of a bill form. Besides what a form view holds,
 * it keeps the bill form, the entity it lists and the filters picked in its filter controls.
 */
package kd.bos.mvc.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormView;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final String entityTypeId;
    private ControlFilters controlFilters;

    public ListView(String billFormId, String entityTypeId) {
        super(billFormId, null);
        this.billFormId = billFormId;
        this.entityTypeId = entityTypeId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    /** The filters picked in the list's filter controls; null before any are set. */
    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }
}
