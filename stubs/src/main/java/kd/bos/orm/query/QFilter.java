// Stand-in for the host platform: a query condition, evaluated on stored objects by the in-memory store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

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

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in helper: whether all the filters hold for the object (none given: true). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stand-in helper: evaluates this condition and its and/or chain from left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = testOwn(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj) {
        for (Object actual : resolve(obj, property)) {
            if (holds(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            // Any operator without its own case above, such as like, lands here and is compared as
            // if it were <=, whereas the platform's QFilter handles like as its own
            // pattern-matching operator.
            default:
                Object a = norm(actual);
                Object b = norm(value);
                if (!(a instanceof Comparable) || b == null) {
                    return false;
                }
                int c = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b)
                        : a.toString().compareTo(b.toString());
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private boolean contains(Object actual) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (same(actual, item)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (same(actual, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(actual, value);
    }

    private static List<Object> resolve(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = obj.get(head);
        if (dot < 0) {
            return Collections.singletonList(value);
        }
        String rest = path.substring(dot + 1);
        if (value instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                values.addAll(resolve(row, rest));
            }
            return values.isEmpty() ? Collections.singletonList(null) : values;
        }
        DynamicObject ref = obj.getDynamicObject(head);
        return ref == null ? Collections.singletonList(null) : resolve(ref, rest);
    }

    private static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x.toString().equals(y.toString());
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            return norm(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return value;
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
