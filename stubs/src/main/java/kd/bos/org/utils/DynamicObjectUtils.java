/*
 * Stand-in for the host platform: copies the values of one record into another. Entry rows are
 * copied as new rows without their ids; referenced records are shared; the id is not copied.
 */
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if ("id".equals(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
