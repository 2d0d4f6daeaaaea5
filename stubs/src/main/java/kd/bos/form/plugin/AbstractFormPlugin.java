/* Stand-in for the host platform: the base of a form plug-in; the host hands it its view. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public class AbstractFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
