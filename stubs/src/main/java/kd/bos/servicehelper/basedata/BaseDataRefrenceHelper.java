// Stand-in for the host platform: search for stored records referencing a base data record.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;

public class BaseDataRefrenceHelper {

    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        Long key = Store.key(pk);
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String number : new ArrayList<>(Store.entities())) {
            for (DynamicObject record : new ArrayList<>(Store.table(number).values())) {
                DynamicObjectType type = record.getDataEntityType();
                Map<String, IDataEntityProperty> fields = type instanceof MainEntityType
                        ? ((MainEntityType) type).getAllFields() : Collections.<String, IDataEntityProperty>emptyMap();
                if (refers(record, fields, entity, key)) {
                    refs.add(new BaseDataRefenceKey(number, record.getPkValue()));
                }
            }
        }
        return refs;
    }

    private static boolean refers(DynamicObject obj, Map<String, IDataEntityProperty> fields, String entity, Long key) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof List) {
                for (Object row : (List<?>) value) {
                    if (row instanceof DynamicObject && refers((DynamicObject) row, fields, entity, key)) {
                        return true;
                    }
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (entity.equals(ref.getDataEntityType().getName()) && key.equals(Store.key(ref))) {
                    return true;
                }
            } else if (value != null && fields.get(e.getKey()) instanceof BasedataProp
                    && entity.equals(((BasedataProp) fields.get(e.getKey())).getBaseEntityId()) && key.equals(Store.key(value))) {
                return true;
            }
        }
        return false;
    }
}
