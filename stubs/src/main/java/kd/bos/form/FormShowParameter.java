/* Stand-in for the host platform: what a form is shown with (form, record, app, status, open style, custom parameters). */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private Object pkId;
    private String appId;
    private OperationStatus status;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    /** A parameter from a map: "formId" and "pkId" name the form and record; other entries become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> paramMap) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId(entry.getValue() == null ? null : entry.getValue().toString());
            } else if ("pkId".equals(entry.getKey())) {
                parameter.setPkId(entry.getValue());
            } else {
                parameter.getCustomParams().put(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
