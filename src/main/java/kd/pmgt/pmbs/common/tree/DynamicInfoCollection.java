package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 动态信息集合。A small in-memory table: named properties, then rows (InfoObject) holding one
 * value per property in that order, with look-ups of rows and values by property value.
 */
public class DynamicInfoCollection {
    private final String description;
    private final List<String> propNames;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String description, String[] propNames) {
        this.description = description;
        this.propNames = Arrays.asList(propNames);
    }

    /**
     * Adds a row; the values follow the order of the property names.
     */
    public void addInfo(Object[] rowValues) {
        values.add(new InfoObject(Arrays.copyOf(rowValues, propNames.size())));
    }

    /**
     * The rows themselves, so that removing through an iterator removes the row.
     */
    public List<InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Every row whose property equals the value, in row order.
     */
    public List<InfoObject> getAllInfoByOneProp(String propName, Object value) {
        int index = indexOf(propName);
        List<InfoObject> result = new ArrayList<>();
        for (InfoObject info : values) {
            if (Objects.equals(info.rowValues[index], value)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * The first row whose property equals the value, or null.
     */
    public InfoObject getInfoByOneProp(String propName, Object value) {
        List<InfoObject> infos = getAllInfoByOneProp(propName, value);
        return infos.isEmpty() ? null : infos.get(0);
    }

    /**
     * The values of one property in the rows whose other property equals the given value.
     */
    public List<Object> getAllValOfOnePropByAnotherProp(String valuePropName, String propName, Object value) {
        List<Object> result = new ArrayList<>();
        for (InfoObject info : getAllInfoByOneProp(propName, value)) {
            result.add(info.getValueByPropName(valuePropName));
        }
        return result;
    }

    private int indexOf(String propName) {
        int index = propNames.indexOf(propName);
        if (index < 0) {
            throw new IllegalArgumentException(description + ": " + propName);
        }
        return index;
    }

    /**
     * 信息行。One row of the collection.
     */
    public class InfoObject {
        private final Object[] rowValues;

        private InfoObject(Object[] rowValues) {
            this.rowValues = rowValues;
        }

        public Object getValueByPropName(String propName) {
            return rowValues[indexOf(propName)];
        }

        public void setValueByPropName(String propName, Object value) {
            rowValues[indexOf(propName)] = value;
        }

        public Object getValueByPropIndex(int index) {
            return rowValues[index];
        }
    }
}
