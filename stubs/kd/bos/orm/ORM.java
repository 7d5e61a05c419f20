// Host platform stand-in: ORM access to entity rows (queryDataSet with paging) on the stand-in store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubDataSet;
import kd.bos.stub.StubStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Rows from the zero-based offset from, at most length of them (length <= 0: all). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int from, int length) {
        return new StubDataSet(StubStore.query(entityName, selectFields, filters, orderBys, from, length));
    }
}
