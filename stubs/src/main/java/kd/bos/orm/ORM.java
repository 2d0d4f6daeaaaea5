/*
 * Stand-in for the host platform: the one in-memory store of this process (entity name -> records
 * by id) and the query engine over it. Saved records are stored as copies; reads return copies in
 * which each referenced record is the one currently stored under its id.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final int REFERENCE_DEPTH = 3;
    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    public static ORM create() {
        return new ORM();
    }

    /** Empties the store; for callers that seed a fresh run. */
    public static synchronized void reset() {
        STORE.clear();
    }

    /** The store as it is now, for a transaction to roll back to (stored copies are never changed). */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        STORE.forEach((entity, records) -> copy.put(entity, new LinkedHashMap<>(records)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        STORE.clear();
        STORE.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    public long genLongId(String entityName) {
        return IDS.incrementAndGet();
    }

    public long genLongId(DynamicObjectType type) {
        return IDS.incrementAndGet();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        List<DynamicObject> records = select(entityName, filters);
        return new DynamicObjectCollection(records.isEmpty() ? null : records.get(0).getDynamicObjectType(), null, records);
    }

    public void insert(List<DynamicObject> records) {
        save(records.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObjectCollection records) {
        save(records.toArray(new DynamicObject[0]));
    }

    /** The rows of a data set as plain records, one property per column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject record = rows.addNew();
            for (String column : row.getColumnNames()) {
                record.set(column, row.get(column));
            }
        }
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBy, -1)) {
            rows.add(Row.of(row.getValues()));
        }
        return DataSet.of(rows);
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        try {
            return Long.valueOf(String.valueOf(pk).trim());
        } catch (NumberFormatException e) {
            return String.valueOf(pk);
        }
    }

    private static boolean hasId(DynamicObject record) {
        Object id = record.getPkValue();
        return id != null && !"".equals(id.toString()) && !"0".equals(id.toString());
    }

    /** Gives ids to the records and their entry rows that have none and stores copies of them. */
    public static synchronized DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            assignIds(record);
            STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(key(record.getPkValue()), copy(record, 1, false));
        }
        return records;
    }

    private static void assignIds(DynamicObject record) {
        if (!hasId(record)) {
            record.set("id", IDS.incrementAndGet());
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (!row.containsProperty("fbasedataid")) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    public static synchronized int delete(String entityName, Object[] pks) {
        Map<Object, DynamicObject> records = STORE.getOrDefault(entityName, Collections.emptyMap());
        int count = 0;
        for (Object pk : pks) {
            count += records.remove(key(pk)) == null ? 0 : 1;
        }
        return count;
    }

    /** The stored record of that id, as a resolved copy, or null. */
    public static synchronized DynamicObject find(String entityName, Object pk) {
        DynamicObject stored = STORE.getOrDefault(entityName, Collections.emptyMap()).get(key(pk));
        return stored == null ? null : copy(stored, REFERENCE_DEPTH, true);
    }

    /** Resolved copies of the stored records that all filters hold for, in the order saved. */
    public static synchronized List<DynamicObject> select(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : STORE.getOrDefault(entityName, Collections.emptyMap()).values()) {
            DynamicObject record = copy(stored, REFERENCE_DEPTH, true);
            if (QFilter.matchAll(filters, record, Collections.emptyMap())) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Copies a record with its entry rows. A referenced record is, when resolve is set and the store
     * holds it, the stored one; references are followed to the given depth.
     */
    public static DynamicObject copy(DynamicObject source, int depth, boolean resolve) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copied.add(copy(row, depth, resolve));
                }
                value = copied;
            } else if (value instanceof DynamicObject && depth > 0) {
                DynamicObject reference = (DynamicObject) value;
                DynamicObject stored = resolve ? STORE.getOrDefault(reference.getDataEntityType().getName(),
                        Collections.emptyMap()).get(key(reference.getPkValue())) : null;
                value = copy(stored == null ? reference : stored, depth - 1, resolve);
            }
            target.getValues().put(entry.getKey(), value);
        }
        return target;
    }

    /**
     * Flat rows keyed by the selected fields as written ("x as y" gives y). A referenced record
     * selected by its own name gives its id; a field through an entry gives one row per entry row.
     */
    public static synchronized DynamicObjectCollection query(String entityName, String selectFields,
                                                             QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : select(entityName, filters)) {
            String driver = "";
            for (String[] field : fields) {
                String path = entryPath(record, field[0]);
                if (path.length() > driver.length()) {
                    driver = path;
                }
            }
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bind(record, driver.isEmpty() ? new String[0] : driver.split("\\."), 0, "", new HashMap<>(), bindings);
            for (Map<String, DynamicObject> bound : bindings) {
                if (!QFilter.matchAll(filters, record, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    row.set(field[1], value(record, field[0], bound));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        if (top >= 0 && rows.size() > top) {
            rows.subList(top, rows.size()).clear();
        }
        return rows;
    }

    private static String entryPath(DynamicObject record, String field) {
        String[] parts = field.split("\\.");
        String path = "";
        String found = "";
        Object current = record;
        for (String part : parts) {
            if (!(current instanceof DynamicObject)) {
                break;
            }
            path = path.isEmpty() ? part : path + "." + part;
            current = ((DynamicObject) current).get(part);
            if (current instanceof DynamicObjectCollection) {
                found = path;
                DynamicObjectCollection collection = (DynamicObjectCollection) current;
                current = collection.isEmpty() ? null : collection.get(0);
            }
        }
        return found;
    }

    private static void bind(DynamicObject current, String[] parts, int index, String prefix,
                             Map<String, DynamicObject> bound, List<Map<String, DynamicObject>> result) {
        if (index == parts.length) {
            result.add(new HashMap<>(bound));
            return;
        }
        String path = prefix.isEmpty() ? parts[index] : prefix + "." + parts[index];
        Object next = current.get(parts[index]);
        if (next instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) next) {
                bound.put(path, row);
                bind(row, parts, index + 1, path, bound, result);
                bound.remove(path);
            }
        } else if (next instanceof DynamicObject) {
            bind((DynamicObject) next, parts, index + 1, path, bound, result);
        }
    }

    private static Object value(DynamicObject record, String field, Map<String, DynamicObject> bound) {
        String[] parts = field.split("\\.");
        Object current = record;
        String path = "";
        for (String part : parts) {
            if (!(current instanceof DynamicObject)) {
                return "id".equals(part) ? current : null;
            }
            path = path.isEmpty() ? part : path + "." + part;
            current = bound.containsKey(path) ? bound.get(path) : ((DynamicObject) current).get(part);
            if (current instanceof DynamicObjectCollection) {
                DynamicObjectCollection collection = (DynamicObjectCollection) current;
                current = collection.isEmpty() ? null : collection.get(0);
            }
        }
        if (current instanceof DynamicObject) {
            return ((DynamicObject) current).getPkValue();
        }
        return current instanceof ILocaleString ? ((ILocaleString) current).getLocaleValue() : current;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }
}
