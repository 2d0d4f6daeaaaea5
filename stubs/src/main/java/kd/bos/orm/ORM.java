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

/**
 * Keeps every record in memory, shared by the whole process and lost when it ends, where the
 * platform's ORM reads and writes the database; filters, joins through entries and sorting all run
 * here over copies of the records rather than as SQL.
 */
public class ORM {
    private static final int REFERENCE_DEPTH = 3;
    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    /**
     * Entities whose records are the rows of another entity's entry (one table, two entities), as
     * declared in metadata/entry-entities.properties ("entity=owner.entry"): name -> {owner, entry}.
     */
    private static final Map<String, String[]> ENTRY_ENTITIES = new HashMap<>();
    /** Entities that read the records of others ("entity=other1,other2": a base entity and its bills). */
    private static final Map<String, String[]> BASE_ENTITIES = new HashMap<>();
    /**
     * Entry rows of those owners, and records of entry-row entities, with their values as read: a
     * save writes back only the fields changed since, so that a row saved in between is not undone.
     */
    private static final Map<DynamicObject, Map<String, Object>> READ_ROWS = new java.util.WeakHashMap<>();

    static {
        try {
            java.util.Enumeration<java.net.URL> files = ORM.class.getClassLoader().getResources("metadata/entry-entities.properties");
            while (files.hasMoreElements()) {
                java.util.Properties declared = new java.util.Properties();
                try (java.io.InputStream in = files.nextElement().openStream()) {
                    declared.load(in);
                }
                declared.forEach((entity, path) -> (path.toString().contains(".") ? ENTRY_ENTITIES : BASE_ENTITIES)
                        .put(entity.toString(), path.toString().split(path.toString().contains(".") ? "\\." : ",")));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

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

    /**
     * Goes through save, so a record whose id is already stored replaces the stored one, where a
     * database insert of an existing key fails.
     */
    public void insert(List<DynamicObject> records) {
        save(records.toArray(new DynamicObject[0]));
    }

    /**
     * Goes through save, so a record whose id is not stored yet is added, where a database update
     * leaves such a record absent.
     */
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
            if (saveEntryRow(record)) {
                continue;
            }
            Map<Object, DynamicObject> stored = STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>());
            stored.put(key(record.getPkValue()), keepStoredRows(record, copy(record, 1, false), stored.get(key(record.getPkValue()))));
        }
        return records;
    }

    /** An owner's copy whose entry rows, where read earlier, take only the fields changed since. */
    private static DynamicObject keepStoredRows(DynamicObject record, DynamicObject copied, DynamicObject stored) {
        for (String[] owner : ENTRY_ENTITIES.values()) {
            Object rows = record.getValues().get(owner[1]);
            if (stored == null || !owner[0].equals(record.getDataEntityType().getName()) || !(rows instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection copiedRows = (DynamicObjectCollection) copied.getValues().get(owner[1]);
            for (int i = 0; i < copiedRows.size(); i++) {
                DynamicObject row = ((DynamicObjectCollection) rows).get(i);
                for (DynamicObject storedRow : READ_ROWS.containsKey(row) ? stored.getDynamicObjectCollection(owner[1]) : Collections.<DynamicObject>emptyList()) {
                    if (key(storedRow.getPkValue()).equals(key(row.getPkValue()))) {
                        Map<String, Object> values = new LinkedHashMap<>(storedRow.getValues());
                        values.putAll(changed(row, copiedRows.get(i)));
                        copiedRows.get(i).getValues().clear();
                        copiedRows.get(i).getValues().putAll(values);
                    }
                }
                READ_ROWS.put(row, new HashMap<>(row.getValues()));
            }
        }
        return copied;
    }

    /** The copied values of the fields that the caller changed since it read the record (all if not read). */
    private static Map<String, Object> changed(DynamicObject record, DynamicObject copied) {
        Map<String, Object> read = READ_ROWS.get(record);
        Map<String, Object> values = new LinkedHashMap<>(copied.getValues());
        if (read != null) {
            values.keySet().removeIf(name -> read.containsKey(name) && java.util.Objects.equals(read.get(name), record.getValues().get(name)));
        }
        READ_ROWS.put(record, new HashMap<>(record.getValues()));
        return values;
    }

    /** Notes the values of a record just read that is, or holds, rows of an entry-row entity. */
    private static DynamicObject noteRead(String entityName, DynamicObject record) {
        if (ENTRY_ENTITIES.containsKey(entityName)) {
            READ_ROWS.put(record, new HashMap<>(record.getValues()));
        }
        for (String[] owner : ENTRY_ENTITIES.values()) {
            Object rows = record.getValues().get(owner[1]);
            if (owner[0].equals(entityName) && rows instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    READ_ROWS.put(row, new HashMap<>(row.getValues()));
                }
            }
        }
        return record;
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

    /** Writes a record of an entry-row entity into the stored owner that holds a row of its id. */
    private static boolean saveEntryRow(DynamicObject record) {
        String[] owner = ENTRY_ENTITIES.get(record.getDataEntityType().getName());
        if (owner == null) {
            return false;
        }
        Map<Object, DynamicObject> owners = STORE.getOrDefault(owner[0], Collections.emptyMap());
        for (Map.Entry<Object, DynamicObject> stored : owners.entrySet()) {
            for (DynamicObject row : stored.getValue().getDynamicObjectCollection(owner[1])) {
                if (key(row.getPkValue()).equals(key(record.getPkValue()))) {
                    DynamicObject updated = copy(stored.getValue(), 1, false);
                    for (DynamicObject target : updated.getDynamicObjectCollection(owner[1])) {
                        if (key(target.getPkValue()).equals(key(record.getPkValue()))) {
                            target.getValues().putAll(changed(record, copy(record, 1, false)));
                        }
                    }
                    owners.put(stored.getKey(), updated);
                    return true;
                }
            }
        }
        return false;
    }

    /** The stored records of an entity and, for an entry-row entity, its owners' rows, as records of it. */
    private static List<DynamicObject> stored(String entityName) {
        List<DynamicObject> records = new ArrayList<>(STORE.getOrDefault(entityName, Collections.emptyMap()).values());
        DynamicObjectType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        for (String other : BASE_ENTITIES.getOrDefault(entityName, new String[0])) {
            for (DynamicObject stored : STORE.getOrDefault(other, Collections.emptyMap()).values()) {
                DynamicObject record = new DynamicObject(type);
                record.getValues().putAll(stored.getValues());
                records.add(record);
            }
        }
        String[] owner = ENTRY_ENTITIES.get(entityName);
        if (owner != null) {
            for (DynamicObject stored : STORE.getOrDefault(owner[0], Collections.emptyMap()).values()) {
                for (DynamicObject row : stored.getDynamicObjectCollection(owner[1])) {
                    DynamicObject record = new DynamicObject(type);
                    record.getValues().putAll(row.getValues());
                    records.add(record);
                }
            }
        }
        return records;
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
        for (DynamicObject stored : stored(entityName)) {
            if (key(stored.getPkValue()).equals(key(pk))) {
                return noteRead(entityName, copy(stored, REFERENCE_DEPTH, true));
            }
        }
        return null;
    }

    /** Resolved copies of the stored records that all filters hold for, in the order saved. */
    public static synchronized List<DynamicObject> select(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : stored(entityName)) {
            DynamicObject record = copy(stored, REFERENCE_DEPTH, true);
            if (QFilter.matchAll(filters, record, Collections.emptyMap())) {
                result.add(noteRead(entityName, record));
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
