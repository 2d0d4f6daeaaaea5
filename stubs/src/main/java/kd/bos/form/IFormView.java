/* Stand-in for the host platform: a form's view, as the plug-ins and helpers use it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void download(String url);

    void showTipNotification(String message);

    <T> T getService(Class<T> type);
}
