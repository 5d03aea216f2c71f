// Stand-in for the host platform: deleting business data.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    /** Deletes the records matching the filters and returns how many went. */
    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : Store.select(entity, filters)) {
            pks.add(obj.getPkValue());
        }
        int count = 0;
        for (Object pk : pks) {
            if (Store.delete(entity, pk)) {
                count++;
            }
        }
        return count;
    }
}
