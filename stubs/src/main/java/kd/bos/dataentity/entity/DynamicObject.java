/*
 * Stand-in for the host platform: a record of an entity type, its values kept by property name.
 * Typed getters convert the stored value; an unset number reads as zero. A name with dots that is
 * not a property of its own walks through referenced records ("org.id"; a raw id held in a
 * reference field is its own "id"). Names match in any letter case.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The id; 0 while a new record has none. */
    @Override
    public Object getPkValue() {
        Object id = values.get(key("id"));
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** The names this record holds a value for, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** The name under which the value is held: names match in any letter case. */
    private String key(String name) {
        if (!values.containsKey(name)) {
            for (String held : values.keySet()) {
                if (held.equalsIgnoreCase(name)) {
                    return held;
                }
            }
        }
        return name;
    }

    public Object get(String name) {
        name = key(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if ("id".equals(name)) {
            return getPkValue();
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        DynamicProperty property = type.getProperty(name);
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            return getDynamicObjectCollection(name);
        }
        if (property != null) {
            return property.getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head != null && !(head instanceof DynamicObject) && "id".equals(name.substring(dot + 1))) {
                return head;
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // An unknown name is added to the type and reads as null in this stub, whereas the
        // platform's DynamicObject throws for a property its type lacks.
        type.ensureProperty(name, null);
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
        }
        name = key(name);
        // Setting an unknown name likewise adds the property here instead of throwing, as the
        // platform does.
        type.ensureProperty(name, value);
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new OrmLocaleValue(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The rows of an entry (or multi-select field); an empty entry is made on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = key(name);
        Object value = values.get(name);
        if (value == null) {
            DynamicProperty property = type.getProperty(name);
            EntryType rowType;
            if (property instanceof EntryProp) {
                rowType = (EntryType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof MulBasedataProp) {
                rowType = ((MulBasedataProp) property).getItemType();
            } else {
                rowType = new EntryType(name);
                type.addProperty(new EntryProp(name, rowType));
            }
            value = new DynamicObjectCollection(rowType, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
