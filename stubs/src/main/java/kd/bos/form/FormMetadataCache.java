/* Stand-in for the host platform: the form configurations that a caller registered, by form id. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    /** The configuration registered for the form, or null. */
    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.get(formId);
    }

    /** Registers a form's configuration; for callers that seed a run. */
    public static void register(FormConfig config) {
        CONFIGS.put(config.getFormId(), config);
    }
}
