// Host platform stand-in: a query result set of ORM.queryDataSet; read it with ORMUtil.toDynamicObjectCollection, then close it.
package kd.bos.algo;

public interface DataSet {

    void close();
}
