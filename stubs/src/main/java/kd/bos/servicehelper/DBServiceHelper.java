// Stand-in for the host platform: global id generation.
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
