/*
 * Stand-in for the host platform: a plain data model over one record of a main entity type. A name
 * that the header holds is a header field; any other name is looked up in the entries, by the
 * properties of each entry's row type or by the values its rows hold. An entry field read or set
 * without a row index uses the entry's first row.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;

    /** A model over the record; its type must be a main entity type. */
    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public Object getValue(String name) {
        DynamicObjectCollection rows = isHeaderField(name) ? null : entryOf(name);
        if (rows == null) {
            return dataEntity.get(name);
        }
        return rows.isEmpty() ? null : rows.get(0).get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = rowOf(name, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        DynamicObjectCollection rows = isHeaderField(name) ? null : entryOf(name);
        if (rows == null) {
            set(dataEntity, name, value);
        } else if (!rows.isEmpty()) {
            set(rows.get(0), name, value);
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = rowOf(name, rowIndex);
        if (row != null) {
            set(row, name, value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    /** The row at the index, or null when the entry has no such row. */
    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    /**
     * Takes rows changed outside the model into it: a collection that is not the entry's own
     * (matched by row type) replaces the entry's rows.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (DynamicObjectCollection entry : entries()) {
            if (entry == rows) {
                return;
            }
        }
        for (DynamicObjectCollection entry : entries()) {
            if (entry.getDynamicObjectType() == rows.getDynamicObjectType()) {
                List<DynamicObject> copy = new ArrayList<>(rows);
                entry.clear();
                entry.addAll(copy);
                return;
            }
        }
    }

    /** The property of that name on the header or on an entry's row type, or null. */
    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = dataEntity.getDataEntityType().findProperty(name);
        if (property != null) {
            return property;
        }
        for (DynamicObjectCollection entry : entries()) {
            DynamicObjectType rowType = entry.getDynamicObjectType();
            if (rowType != null && rowType.findProperty(name) != null) {
                return rowType.findProperty(name);
            }
        }
        return null;
    }

    private boolean isHeaderField(String name) {
        IDataEntityProperty property = dataEntity.getDataEntityType().getProperty(name);
        return property != null && !(property instanceof EntryProp) || dataEntity.getValues().containsKey(name);
    }

    private DynamicObject rowOf(String name, int rowIndex) {
        DynamicObjectCollection rows = entryOf(name);
        return rows != null && rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** The entry whose rows have the field, or null. */
    private DynamicObjectCollection entryOf(String name) {
        for (DynamicObjectCollection entry : entries()) {
            DynamicObjectType rowType = entry.getDynamicObjectType();
            if (rowType != null && rowType.findProperty(name) != null) {
                return entry;
            }
            for (DynamicObject row : entry) {
                if (row.getValues().containsKey(name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The record's entries: those its type declares and those it holds (multi-select fields aside). */
    private List<DynamicObjectCollection> entries() {
        List<DynamicObjectCollection> entries = new ArrayList<>();
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                entries.add(dataEntity.getDynamicObjectCollection(property.getName()));
            }
        }
        for (Map.Entry<String, Object> value : dataEntity.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection
                    && !(dataEntity.getDataEntityType().getProperty(value.getKey()) instanceof MulBasedataProp)
                    && entries.stream().noneMatch(entry -> entry == value.getValue())) {
                entries.add((DynamicObjectCollection) value.getValue());
            }
        }
        return entries;
    }

    /** A text set on a multi-language field keeps the field multi-language, with the text as current value. */
    private static void set(DynamicObject record, String name, Object value) {
        if (value instanceof String && record.getValues().get(name) instanceof LocaleString) {
            OrmLocaleValue text = new OrmLocaleValue();
            text.putAll((LocaleString) record.getValues().get(name));
            text.put(LocaleString.CURRENT, (String) value);
            value = text;
        }
        record.set(name, value);
    }
}
