/*
 * Holds the settings of one list column as plain mutable state with getters and setters. The
 * settings are type, caption name, field key, hyperlink, width, visibility, encryption, order and
 * filter switch, display format, parent id, alignment, sequence, referenced field, show style and
 * a value-to-name map. No method checks or normalizes a value, so until set, int fields are 0,
 * boolean fields false and the rest null.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.Map;

/**
 * 列表列配置：来自列表模板文件的一个Items子元素，或导出配置的一行
 */
public class ColumnConfig {

    /**
     * 列类型，即模板元素名，如ListColumn、DateListColumn、DecimalListColumn、ComboListColumn
     */
    private String columnType;

    private String name;

    private String fieldKey;

    private boolean hyperlink;

    private String width;

    /**
     * 11为显示，0为隐藏
     */
    private int visible;

    private boolean encrypt;

    private boolean columnOrderAndFilter;

    private String displayFormatString;

    private String parentId;

    private String textAlign;

    private int seq;

    private String refField;

    private int showStyle;

    /**
     * 下拉字段的值与名称
     */
    private Map<String, String> valueMap;

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    /**
     * width is text, so any unit or suffix in it is kept exactly as given.
     */
    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * visible is an int, not a boolean, and a column never set keeps the default 0.
     */
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean isColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    /**
     * parentId is only a String; no link to another ColumnConfig is held or resolved here.
     */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * seq defaults to 0, and nothing here sorts columns by it or keeps its values unique.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    /**
     * The map is stored by reference, so later changes to the caller's map show up in this column.
     */
    public void setValueMap(Map<String, String> valueMap) {
        this.valueMap = valueMap;
    }
}
