/* Stand-in for the host platform: the values picked in a list's filter controls, by filter key. */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values picked for the key, or null when it has no filter. */
    public List<Object> getFilter(String key) {
        ControlFilter filter = filters.get(key);
        return filter == null ? null : filter.getValue();
    }

    /** Sets the values picked for a filter key; for callers that seed a run. */
    public void setFilter(String key, List<Object> values) {
        filters.put(key, new ControlFilter(values));
    }
}
