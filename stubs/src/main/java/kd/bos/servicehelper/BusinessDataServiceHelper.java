// Stand-in for the host platform: loading business data from the store (loads give copies).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is ignored in this stub, so every property of each record is copied,
     * whereas the platform loads only the named fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = select(entity, filters, orderBy);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copyOf(found.get(i));
        }
        return result;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = Store.find(entity, pk);
        return obj == null ? null : copyOf(obj);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] found = load(entity, "", filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * This stub reads the store directly with no cache, unlike the platform, which serves the
     * record from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    /** Stored objects matching the filters, sorted by an order such as " year desc, number". */
    static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>(Store.select(entity, filters));
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return found;
        }
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        found.sort(order);
        return found;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return compare(Store.key(a), Store.key(b));
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static DynamicObject copyOf(DynamicObject stored) {
        DynamicObject copy = stored.copy();
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }
}
