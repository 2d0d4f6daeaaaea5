/*
 * Restricts project-kind choices in list filters to enabled leaf records of bd_projectkind. This
 * works either as combo items on a common filter column or as filters added to an F7 lookup.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 列表过滤插件帮助类
 */

public class ListFilterHelper {
    /**
     * 为项目分类常用过滤字段加载已启用的末级项目分类下拉项
     *
     * @param args     过滤容器初始化参数
     * @param kindName 项目分类过滤字段名
     */
    public static void projectKindeFilter(FilterContainerInitArgs args, String kindName) {
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            // Only the column whose field name equals kindName gets the items. Each item uses the
            // primary key as both id and value and the name as caption.
            if (kindName.equals(filterColumn.getFieldName())) {
                QFilter enableFilter = new QFilter("enable", "=", "1");
                QFilter leafFilter = new QFilter("isleaf", "=", true);
                DynamicObject[] kinds = QueryDataServiceUtils.loadDyn("bd_projectkind", "name", new QFilter[]{enableFilter,leafFilter});
                List<ComboItem> combos = new ArrayList<>(10);
                for (DynamicObject kind : kinds) {
                    ComboItem item = new ComboItem();
                    item.setId(kind.getPkValue() + "");
                    item.setCaption(new LocaleString(kind.getString("name")));
                    item.setValue(kind.getPkValue() + "");
                    combos.add(item);
                }
                ((CommonFilterColumn) filterColumn).setComboItems(combos);
            }
        }
    }

    public static void beforeProjectKindSelect(BeforeFilterF7SelectEvent event) {
        // The lookup references bd_projectkind by id. The two filters are appended to the event's
        // existing filter list rather than replacing it.
        event.setRefEntityId("bd_projectkind");
        event.setRefPropKey("id");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        event.getQfilters().add(enableFilter);
        event.getQfilters().add(leafFilter);
    }
}
