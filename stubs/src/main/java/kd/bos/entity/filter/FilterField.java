/* Stand-in for the host platform: the field a filter column filters on, and the entity it refers to. */
package kd.bos.entity.filter;

public class FilterField {
    private final String fieldName;
    private final String refEntityId;

    public FilterField(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The entity a base-data field refers to; null for other fields. */
    public String getRefEntityId() {
        return refEntityId;
    }
}
