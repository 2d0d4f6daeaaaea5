package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

/**
 * 常用过滤下拉项。Builds the drop-down items of a common list filter column from base data.
 */
public class BuildCommonFilterList {

    /**
     * One item per record of the entity that matches the filter: the primary key as id and value,
     * the name as caption.
     */
    public static List<ComboItem> buildComboItem(String entityName, QFilter qFilter) {
        DynamicObject[] records = QueryDataServiceUtils.loadDyn(entityName, "id,name", new QFilter[]{qFilter});
        List<ComboItem> comboItems = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            ComboItem item = new ComboItem();
            item.setId(record.getPkValue().toString());
            item.setCaption(new LocaleString(record.getString("name")));
            item.setValue(record.getPkValue().toString());
            comboItems.add(item);
        }
        return comboItems;
    }
}
