package kd.pmgt.pmbs.common.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据查询工具。Loads records as DynamicObject arrays, by filters (optionally ordered and capped)
 * or by primary keys; an empty array when nothing matches.
 */
public class QueryDataServiceUtils {

    public static DynamicObject[] loadDyn(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /**
     * @param orderBy for example "versionnumber desc"
     */
    public static DynamicObject[] loadDyn(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    /**
     * The first top records in the given order.
     */
    public static DynamicObject[] loadDyn(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                          int top) {
        DynamicObject[] records = loadDyn(entityName, selectProperties, filters, orderBy);
        return records.length > top ? Arrays.copyOf(records, top) : records;
    }

    public static DynamicObject[] loadDyn(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
