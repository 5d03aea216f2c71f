// Stand-in for the host platform: flat queries over the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    /** One flat row per match: "id" and each selected path as key; references become their pk. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject obj : BusinessDataServiceHelper.select(entity, filters, orderBy)) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.values().put("id", obj.getPkValue());
            for (String field : fields.split(",")) {
                String path = field.trim();
                if (!path.isEmpty()) {
                    Object value = obj.get(path);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof LocaleString) {
                        value = ((LocaleString) value).getLocaleValue();
                    }
                    row.values().put(path, value);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, fields, filters, orderBy)) {
            rows.add(new Row(row.values()));
        }
        return new DataSet(rows);
    }
}
