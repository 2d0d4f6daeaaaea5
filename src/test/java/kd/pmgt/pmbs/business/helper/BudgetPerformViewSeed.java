package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds records and report views for the budget execution view, monitor, tree and export tests. */
public class BudgetPerformViewSeed {

    /** A new record of the entity with the given name/value pairs. */
    public static DynamicObject record(String entity, Object... nameValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        set(record, nameValues);
        return record;
    }

    /** Adds a row to the record's entry with the given name/value pairs. */
    public static DynamicObject row(DynamicObject record, String entry, Object... nameValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        set(row, nameValues);
        return row;
    }

    public static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    public static DynamicObject save(String entity, Object... nameValues) {
        return save(record(entity, nameValues));
    }

    /** A report form's view over a record of the form entity. */
    public static FormView view(DynamicObject form) {
        return new FormView(form.getDataEntityType().getName(), new DataModel(form));
    }

    public static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    private static void set(DynamicObject record, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
    }
}
