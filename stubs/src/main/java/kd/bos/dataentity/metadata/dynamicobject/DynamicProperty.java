/* Stand-in for the host platform: a plain property of an entity type, with its value class and default value. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private Class<?> propertyType;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private Object defaultValue;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicProperty setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
        return this;
    }

    /** The value a record reads for this property while none is set (a Long field of a form reads 0). */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Declares the default value; for callers that seed metadata. */
    public DynamicProperty setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
