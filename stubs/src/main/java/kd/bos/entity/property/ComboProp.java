/* Stand-in for the host platform: a drop-down property; its items map stored values to captions. */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    public ComboProp addItem(String value, String caption) {
        items.put(value, caption);
        return this;
    }

    /** The caption of the item whose stored value is given. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
