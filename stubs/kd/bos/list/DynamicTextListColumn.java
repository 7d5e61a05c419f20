// Host platform stand-in: a dynamic text list column, a plain bean.
package kd.bos.list;

public class DynamicTextListColumn extends AbstractListColumn {
}
