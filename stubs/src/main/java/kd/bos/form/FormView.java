/*
 * Stand-in for the host platform: a plain form view. It holds its model, page cache, controls and
 * show parameter, and keeps what is done on it (visibility, shown forms, updated keys, downloads,
 * tips), so that a run can read back what a helper did.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final String entityId;
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();

    public FormView(String entityId, IDataModel model) {
        this.entityId = entityId;
        this.model = model;
        formShowParameter.setFormId(entityId);
        services.put(IClientViewProxy.class, new ClientViewProxy());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control registered under the key, or null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Adds a control to the view; for callers that seed a run. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** The visibility last set for the key, or null when none was set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public List<String> getTipNotifications() {
        return tips;
    }

    /** The view's service of that type (the client link is always there), or null. */
    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
