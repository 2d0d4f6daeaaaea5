/* Stand-in for the host platform: a client link that keeps the actions added and the view states set. */
package kd.bos.form;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();
    private final Map<String, Object> viewStates = new HashMap<>();

    @Override
    public void addAction(String action, Object param) {
        actions.add(new SimpleEntry<>(action, param));
    }

    /** The actions added so far, in order, as (action, parameter). */
    public List<Map.Entry<String, Object>> getActions() {
        return actions;
    }

    @Override
    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    /** Sets what the client posted for a control; for callers that seed a run. */
    public void setViewState(String key, Object state) {
        viewStates.put(key, state);
    }
}
