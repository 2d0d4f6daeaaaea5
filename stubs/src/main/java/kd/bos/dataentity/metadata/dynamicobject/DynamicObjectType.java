/*
 * Stand-in for the host platform: an entity type. Types are open: a property that is set or read
 * and not declared is added then, its kind taken from the value (a record makes a base-data
 * property, an entry collection an entry property).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {
    private final String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The property of that name on this type or, failing that, on the row type of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        for (int i = 0; property == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof EntryProp) {
                property = ((EntryProp) properties.get(i)).getDynamicCollectionItemPropertyType().findProperty(name);
            }
        }
        return property;
    }

    /** Declares a property (replacing one of the same name); for callers that seed metadata. */
    public <T extends DynamicProperty> T addProperty(T property) {
        properties.remove(properties.get(property.getName()));
        property.setParent(this);
        properties.add(property);
        return property;
    }

    /** The property of that name, added from the value's kind when the type does not have it. */
    public DynamicProperty ensureProperty(String name, Object value) {
        DynamicProperty property = getProperty(name);
        if (property == null) {
            if (value instanceof DynamicObject) {
                property = new BasedataProp(name, ((DynamicObject) value).getDynamicObjectType().getName());
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
                property = new EntryProp(name, rowType instanceof EntryType ? (EntryType) rowType : new EntryType(name));
            } else {
                property = new DynamicProperty(name, value == null ? null : value.getClass());
            }
            addProperty(property);
        } else if (property.getPropertyType() == null && value != null && !(property instanceof EntryProp)) {
            property.setPropertyType(value instanceof DynamicObject ? DynamicObject.class : value.getClass());
        }
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}
