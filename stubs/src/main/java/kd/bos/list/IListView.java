/* Stand-in for the host platform: a list's view, as the plug-ins and helpers use it. */
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ControlFilters getControlFilters();
}
