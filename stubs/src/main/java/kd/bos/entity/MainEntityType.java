/* Stand-in for the host platform: the type of a bill or base-data entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** The property that holds the entity's main org; null when none is declared. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
