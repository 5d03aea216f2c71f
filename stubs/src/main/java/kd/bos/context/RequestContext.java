// Stand-in for the host platform: the current request's user and client.
package kd.bos.context;

public class RequestContext {
    /**
     * One context is shared by all threads, unlike the platform's request context, which belongs
     * to the current thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String client = "web";

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getClient() {
        return client;
    }
}
