// Host platform stand-in: a plain list column.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
}
