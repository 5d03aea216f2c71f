// Stand-in for the host platform: data mutex locks (one lock table for the process).
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public static void reset() {
        LOCKS.clear();
    }

    /** Granted when free or already held by the current user. */
    public boolean require(String id, String group, String entity, String opKey, boolean strict) {
        Map<String, String> holder = new HashMap<>();
        holder.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
        holder.put("client", RequestContext.get().getClient());
        holder.put("opkey", opKey);
        Map<String, String> held = LOCKS.putIfAbsent(entity + "/" + id, holder);
        return held == null || held.get("userid").equals(holder.get("userid"));
    }

    public Map<String, String> getLockInfo(String id, String group, String entity) {
        Map<String, String> held = LOCKS.get(entity + "/" + id);
        return held == null ? null : new HashMap<>(held);
    }

    /** Releases the lock when the current user holds it. */
    public boolean release(String id, String entity, String opKey) {
        String key = entity + "/" + id;
        Map<String, String> held = LOCKS.get(key);
        return held != null && held.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))
                && LOCKS.remove(key, held);
    }

    @Override
    public void close() throws IOException {
    }
}
