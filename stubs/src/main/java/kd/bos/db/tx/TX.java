// Stand-in for the host platform: transactions over the in-memory store.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class TX {
    static int depth;
    static boolean rollback;
    static Map<String, Map<Long, DynamicObject>> snapshot;

    /** Begins a transaction, or joins the one already open. */
    public static TXHandle required() {
        if (depth == 0) {
            snapshot = Store.snapshot();
            rollback = false;
        }
        depth++;
        return new TXHandle();
    }

    static void end() {
        depth--;
        if (depth == 0) {
            if (rollback) {
                Store.restore(snapshot);
            }
            snapshot = null;
            rollback = false;
        }
    }
}
