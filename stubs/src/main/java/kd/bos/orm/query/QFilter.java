/*
 * Stand-in for the host platform: a filter condition, evaluated here on the records themselves.
 * A path "a.b" walks through referenced records; a path through an entry matches when any row
 * matches, or the bound row when a query lists the entry's rows; a field that the record lacks and
 * an entry's rows hold may be named without its entry. A referenced record compares by
 * its id; YEAR(field) compares the year of a date. and/or add to this filter and return it; the
 * chain reads as SQL does (AND before OR).
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Evaluated here on loaded records in memory, where the platform turns a filter into SQL for the
 * database, so results follow compare and matches below rather than the database's own comparison
 * rules.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether all filters hold for the record (null filters are skipped). */
    public static boolean matchAll(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject record) {
        return test(record, Collections.emptyMap());
    }

    public boolean test(DynamicObject record, Map<String, DynamicObject> bound) {
        boolean any = false;
        boolean group = testSelf(record, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record, bound);
            if ("AND".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    /** All property paths that this filter and its nested filters name. */
    public List<String> getProperties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).getProperties());
        }
        return names;
    }

    private boolean testSelf(DynamicObject record, Map<String, DynamicObject> bound) {
        if ("1".equals(property) || "0".equals(property)) {
            return compare(property, value) == 0;
        }
        List<Object> found = new ArrayList<>();
        java.util.regex.Matcher year = java.util.regex.Pattern.compile("(?i)YEAR\\((.+)\\)").matcher(property);
        walk(record, (year.matches() ? year.group(1) : property).split("\\."), 0, "", bound, found);
        if (year.matches()) {
            found.replaceAll(date -> date instanceof Date ? Integer.valueOf(new java.text.SimpleDateFormat("yyyy").format((Date) date)) : null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object candidate : found) {
            if (matches(candidate)) {
                return true;
            }
        }
        return found.isEmpty() && negative;
    }

    private static void walk(Object current, String[] parts, int index, String prefix,
                             Map<String, DynamicObject> bound, List<Object> found) {
        if (!(current instanceof DynamicObject)) {
            boolean rawId = index == parts.length - 1 && "id".equals(parts[index]);
            found.add(index == parts.length || rawId ? current : null);
            return;
        }
        if (index == parts.length) {
            found.add(current);
            return;
        }
        DynamicObject record = (DynamicObject) current;
        String entry = entryHolding(record, parts[index]);
        if (entry != null) {
            String[] through = new String[parts.length + 1];
            System.arraycopy(parts, 0, through, 0, index);
            through[index] = entry;
            System.arraycopy(parts, index, through, index + 1, parts.length - index);
            walk(record, through, index, prefix, bound, found);
            return;
        }
        String path = prefix.isEmpty() ? parts[index] : prefix + "." + parts[index];
        Object next = record.get(parts[index]);
        if (next instanceof DynamicObjectCollection) {
            if (bound.containsKey(path)) {
                walk(bound.get(path), parts, index + 1, path, bound, found);
                return;
            }
            for (DynamicObject row : (DynamicObjectCollection) next) {
                Object item = index + 1 == parts.length && row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
                walk(item, parts, index + 1, path, bound, found);
            }
            return;
        }
        if (index + 1 == parts.length) {
            found.add(next);
        } else {
            walk(next, parts, index + 1, path, bound, found);
        }
    }

    /** The entry whose rows hold a field that the record itself holds no value for: a field named without its entry. */
    private static String entryHolding(DynamicObject record, String name) {
        for (String held : record.getValues().keySet()) {
            if (held.equalsIgnoreCase(name)) {
                return null;
            }
        }
        for (Map.Entry<String, Object> value : record.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection && !"id".equalsIgnoreCase(name)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty(name) != null) {
                    return value.getKey();
                }
            }
        }
        return null;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case "in":
                return contains(value, actual);
            case "not in":
                return !contains(value, actual);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "is null":
                return plain(actual) == null || "".equals(plain(actual).toString().trim());
            case "is not null":
                return plain(actual) != null && !"".equals(plain(actual).toString().trim());
            case "like":
                return plain(actual) != null && plain(actual).toString().matches(likePattern());
            case "not like":
                return plain(actual) == null || !plain(actual).toString().matches(likePattern());
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private String likePattern() {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private static boolean contains(Object values, Object actual) {
        if (values instanceof Collection) {
            for (Object item : (Collection<?>) values) {
                if (compare(actual, item) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (compare(actual, Array.get(values, i)) == 0) {
                    return true;
                }
            }
            return false;
        }
        return compare(actual, values) == 0;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** Compares two values as the database would: numbers by value, dates by time, else as text. */
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            boolean empty = other == null || "".equals(other.toString().trim())
                    || other instanceof Number && number(other).signum() == 0;
            return empty ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
