/* Stand-in for the host platform: one row of a data set; columns are found by name in any letter case. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface Row {
    Object get(String column);

    Object get(int index);

    /** The column names of the row, in order; for turning rows into plain records. */
    List<String> getColumnNames();

    default String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    default Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    default Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    default BigDecimal getBigDecimal(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    default BigDecimal getBigDecimal(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    default Date getDate(String column) {
        return (Date) get(column);
    }

    /** A row over the given column values. */
    static Row of(Map<String, Object> values) {
        Map<String, Object> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        columns.putAll(values);
        List<Object> ordered = new ArrayList<>(values.values());
        return new Row() {
            @Override
            public Object get(String column) {
                return columns.get(column);
            }

            @Override
            public Object get(int index) {
                return ordered.get(index);
            }

            @Override
            public List<String> getColumnNames() {
                return new ArrayList<>(values.keySet());
            }
        };
    }


}
