/* Stand-in for the host platform: a form's data model (its record, header fields and entries). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    void deleteEntryData(String entryName);

    void updateEntryCache(DynamicObjectCollection rows);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);
}
