/* Stand-in for the host platform: the configuration of a form (its entity and app). */
package kd.bos.form;

public class FormConfig {
    private final String formId;
    private final String entityTypeId;
    private final String appId;

    public FormConfig(String formId, String entityTypeId, String appId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getAppId() {
        return appId;
    }
}
