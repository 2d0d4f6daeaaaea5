/* Stand-in for the host platform: a base-data entity type, with the property that holds its name. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
