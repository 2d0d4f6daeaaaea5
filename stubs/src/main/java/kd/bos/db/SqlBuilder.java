/* Stand-in for the host platform: builds SQL text with its parameters, run by DB. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends " field IN (?, ...)" with the values as parameters; no values match no row. */
    public SqlBuilder appendIn(String field, List<?> values) {
        if (values.isEmpty()) {
            sql.append(" 1 = 0");
            return this;
        }
        sql.append(' ').append(field).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        params.addAll(values);
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
