// Stand-in for the host platform: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /**
     * Each new row gets a fresh id from Store.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", Store.newId());
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }
}
