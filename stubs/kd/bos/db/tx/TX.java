// Host platform stand-in: transactions on the stand-in database (required joins the thread's open one, requiresNew opens its own).
package kd.bos.db.tx;

import kd.bos.stub.StubDb;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(StubDb.begin(false));
    }

    public static TXHandle requiresNew() {
        return new TXHandle(StubDb.begin(true));
    }
}
