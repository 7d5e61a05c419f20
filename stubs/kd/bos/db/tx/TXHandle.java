// Host platform stand-in: an open transaction scope; close() commits (the outermost scope) or rolls back after markRollback().
package kd.bos.db.tx;

import kd.bos.stub.StubDb;

public class TXHandle implements AutoCloseable {

    private final StubDb.Tx tx;

    TXHandle(StubDb.Tx tx) {
        this.tx = tx;
    }

    /** Rolls the whole transaction back when its outermost scope closes. */
    public void markRollback() {
        StubDb.markRollback(tx);
    }

    @Override
    public void close() {
        StubDb.end(tx);
    }
}
