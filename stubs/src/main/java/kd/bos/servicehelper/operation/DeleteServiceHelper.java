/* Stand-in for the host platform: deletes records from the in-memory store (see kd.bos.orm.ORM). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, ORM.select(entityName, filters).stream().map(DataEntityBase::getPkValue).toArray());
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        ORM.delete(type.getName(), pks);
    }
}
