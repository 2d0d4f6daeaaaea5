/* Stand-in for the host platform: deep copies of records with their entry rows. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * This stub ignores onlyDbProperty and copies every held value, whereas the platform's
     * CloneUtils copies only database properties when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (java.util.Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copied.add((DynamicObject) clone(row));
                }
                value = copied;
            }
            if (!(clearPrimaryKeyValue && "id".equals(entry.getKey()))) {
                target.getValues().put(entry.getKey(), value);
            }
        }
        return target;
    }

    public Object clone(DynamicObjectType type, DynamicObject source) {
        return clone(source);
    }
}
