/* Stand-in for the host platform: loads records from the in-memory store (see kd.bos.orm.ORM). */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * selectProperties is ignored in this stub, so each record comes back with all of its fields,
     * whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> records = ORM.select(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            records.sort((a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0])));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                java.util.Collections.reverse(records);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.select(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return ORM.find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return ORM.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> records = ORM.select(entityName, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * selectProperties is ignored here too, and nothing is cached: each call reads the store
     * again.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : ORM.select(entityName, filters)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }
}
