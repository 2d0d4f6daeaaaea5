/* Stand-in for the host platform: a menu entry of an app, opening one form. */
package kd.bos.entity;

public class AppMenuInfo {
    private final String formId;

    public AppMenuInfo(String formId) {
        this.formId = formId;
    }

    /** The form the menu opens; null for a menu that opens none. */
    public String getFormId() {
        return formId;
    }
}
