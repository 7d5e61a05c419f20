// Host platform stand-in: the DataSet of ORM.queryDataSet, holding its rows.
package kd.bos.stub;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class StubDataSet implements DataSet {

    private DynamicObjectCollection rows;

    public StubDataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection rows() {
        if (rows == null) {
            throw new IllegalStateException("the DataSet is closed");
        }
        return rows;
    }

    @Override
    public void close() {
        rows = null;
    }
}
