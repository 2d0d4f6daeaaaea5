/*
 * Stand-in for the host platform: the parameters of a bill form, as a caller set them; a form with
 * none set reads as an empty parameter record.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ParameterReader {
    private static final Map<String, DynamicObject> BILL_PARAMETERS = new HashMap<>();

    /** Sets a bill parameter of the form, e.g. ("pmas_pro_approval", "maxreturndata", 1000). */
    public static void setBillParameter(String formId, String name, Object value) {
        BILL_PARAMETERS.computeIfAbsent(formId, ParameterReader::empty).set(name, value);
    }

    public static DynamicObject getBillParameter(String formId) {
        DynamicObject parameter = BILL_PARAMETERS.get(formId);
        return parameter == null ? empty(formId) : parameter;
    }

    private static DynamicObject empty(String formId) {
        return new DynamicObject(new DynamicObjectType(formId + "_param"));
    }
}
