// Host platform stand-in: turns a DataSet into query rows.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.StubDataSet;

public final class ORMUtil {

    private ORMUtil() {
    }

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Takes only a StubDataSet, where the platform's version reads its own DataSets; any other
        // DataSet fails the cast.
        result.addAll(((StubDataSet) dataSet).rows());
        return result;
    }
}
