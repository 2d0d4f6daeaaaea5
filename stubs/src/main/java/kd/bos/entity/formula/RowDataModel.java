/* Stand-in for the host platform: the entity whose rows a formula reads. */
package kd.bos.entity.formula;

import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private final String entityName;
    private final MainEntityType entityType;

    public RowDataModel(String entityName, MainEntityType entityType) {
        this.entityName = entityName;
        this.entityType = entityType;
    }

    public String getEntityName() {
        return entityName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
