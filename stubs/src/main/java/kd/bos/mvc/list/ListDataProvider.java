// Stand-in for the host platform: pages a list's rows out of the store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters;

    /** Stand-in helper: the list's entity and filters, set by the host when the list opens. */
    public void setList(String entityId, QFilter[] filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    /** Copies of the matching stored records in id order, from startRow, at most pageSize. */
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Metadata.typeOf(entityId));
        List<DynamicObject> all = Store.select(entityId, filters);
        for (int i = startRow; i < all.size() && i < startRow + pageSize; i++) {
            rows.add(all.get(i).copy());
        }
        return rows;
    }
}
