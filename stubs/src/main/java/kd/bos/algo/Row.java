// Stand-in for the host platform: one row of a query data set.
package kd.bos.algo;

import java.util.Map;

import kd.bos.stub.Store;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        return Store.key(values.get(field));
    }
}
