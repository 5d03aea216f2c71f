// Stand-in for the host platform: a data entity held as a property map.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.put("id", 0L);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp && "boolean".equals(((FieldProp) property).getKind())) {
                values.put(property.getName(), Boolean.FALSE);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || values.containsKey(path)) {
            // Unlike the platform's DynamicObject, which returns the value it holds in memory,
            // this stub looks up a declared basedata field in the in-memory store on every read.
            // It returns a fresh copy of that record, so changes made to the returned object are
            // not kept by this object or by the store.
            return stored(path, values.get(path));
        }
        DynamicObject ref = getDynamicObject(path.substring(0, dot));
        return ref == null ? null : ref.get(path.substring(dot + 1));
    }

    public void set(String key, Object value) {
        IDataEntityProperty property = type.getProperty(key);
        if (property instanceof FieldProp && "multilang".equals(((FieldProp) property).getKind()) && value != null
                && !(value instanceof OrmLocaleValue)) {
            value = new OrmLocaleValue(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString());
        }
        values.put(key, value);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** A declared basedata field, set as a key or as a record, reads the record as it is stored now; one never stored keeps what was set. */
    private Object stored(String key, Object value) {
        IDataEntityProperty property = type.getProperty(key);
        DynamicObject stored = value == null || !(property instanceof BasedataProp) ? null
                : Store.find(((BasedataProp) property).getBaseEntityId(), value);
        return stored == null ? value : stored.copy();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        IDataEntityProperty property = type.getProperty(key);
        DynamicObjectType rowType = property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
                : new DynamicObjectType(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        values.put(key, rows);
        return rows;
    }

    /** Stand-in helper: a deep copy; entry rows are copied, referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    rowsCopy.add(row.copy());
                }
                value = rowsCopy;
            }
            copy.values.put(entry.getKey(), value);
        }
        copy.getDataEntityState().setFromDatabase(getDataEntityState().getFromDatabase());
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
