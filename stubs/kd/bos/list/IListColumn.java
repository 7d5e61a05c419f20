// Host platform stand-in: the list column type.
package kd.bos.list;

public interface IListColumn {
}
