// Stand-in for the host platform: saving business data (the store keeps copies).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static DynamicObject[] update(DynamicObject[] objs) {
        return save(objs);
    }
}
