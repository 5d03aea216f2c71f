// Stand-in for the host platform: its database and ORM, as one in-memory store of dynamic objects per entity.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final long FIRST_ID = 100000L;
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);

    private Store() {
    }

    public static synchronized Map<Long, DynamicObject> table(String entity) {
        Map<Long, DynamicObject> table = tables.get(entity);
        if (table == null) {
            table = new TreeMap<>();
            tables.put(entity, table);
            loadPrefab(entity, table);
        }
        return table;
    }

    /**
     * Rows come back as the stored objects themselves, not copies. Setting a value on one changes
     * the store without a save, unlike a load from a real database.
     */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (QFilter.testAll(filters, obj)) {
                rows.add(obj);
            }
        }
        return rows;
    }

    /**
     * As with select, the stored object itself is returned. Changes to it reach the store at once.
     */
    public static DynamicObject find(String entity, Object pk) {
        Long key = key(pk);
        return key == null ? null : table(entity).get(key);
    }

    public static Object save(DynamicObject obj) {
        Long key = key(obj.getPkValue());
        if (key == null || key == 0L) {
            key = newId();
            obj.set("id", key);
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Long rowKey = key(row.getPkValue());
                    if (rowKey == null || rowKey == 0L) {
                        row.set("id", newId());
                    }
                }
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        table(obj.getDataEntityType().getName()).put(key, obj.copy());
        return key;
    }

    public static boolean delete(String entity, Object pk) {
        Long key = key(pk);
        return key != null && table(entity).remove(key) != null;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Loose key: 123L, 123 and "123" are the same key; an object gives its pk; blank gives null. */
    public static Long key(Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null || !pk.toString().trim().matches("-?\\d+")) {
            return null;
        }
        return Long.valueOf(pk.toString().trim());
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
            Map<Long, DynamicObject> rows = new TreeMap<>();
            for (Map.Entry<Long, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), row.getValue().copy());
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static synchronized void reset() {
        tables = new LinkedHashMap<>();
        IDS.set(FIRST_ID);
    }

    public static synchronized Collection<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Metadata.typeOf(entity));
    }

    private static void loadPrefab(String entity, Map<Long, DynamicObject> table) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in == null) {
                return;
            }
            for (JsonNode node : new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS).readTree(in)) {
                DynamicObject obj = fromJson(Metadata.typeOf(entity), node);
                obj.getDataEntityState().setFromDatabase(true);
                table.put(key(obj.getPkValue()), obj);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Bad prefab data for " + entity, e);
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JsonNode node) {
        DynamicObject obj = new DynamicObject(type);
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if (value.isArray()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (JsonNode row : value) {
                    rows.add(fromJson(rows.getDynamicObjectType(), row));
                }
            } else if (value.isObject()) {
                IDataEntityProperty property = obj.getDataEntityType().getProperty(field.getKey());
                String ref = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : field.getKey();
                obj.set(field.getKey(), fromJson(Metadata.typeOf(ref), value));
            } else {
                obj.set(field.getKey(), scalar(value));
            }
        }
        return obj;
    }

    private static Object scalar(JsonNode value) {
        if (value.isNull()) {
            return null;
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        if (value.isIntegralNumber()) {
            return value.longValue();
        }
        if (value.isNumber()) {
            return new BigDecimal(value.asText());
        }
        return value.asText();
    }
}
