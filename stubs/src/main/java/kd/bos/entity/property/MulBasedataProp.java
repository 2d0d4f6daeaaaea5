/* Stand-in for the host platform: a multi-select reference; its rows hold the record in "fbasedataid". */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final EntryType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, DynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
        this.itemType = new EntryType(name);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
