// Stand-in for the host platform: a handle on the current transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    TXHandle() {
    }

    /** Marks the whole (outermost) transaction to be rolled back when it ends. */
    public void markRollback() {
        TX.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end();
        }
    }
}
