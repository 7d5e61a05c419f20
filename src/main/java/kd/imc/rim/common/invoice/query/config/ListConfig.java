/*
 * Holds the settings for a list query: column configs, a map from a column to its related column,
 * filter columns, field names marked for encryption, and two keyed maps of custom configs. The
 * constructor creates the first four collections empty, so the add methods work at once. Each
 * setter replaces a whole collection, so later add calls go into the supplied one, and a null
 * there makes them throw NullPointerException. Getters return the live collections themselves.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.filter.FilterColumn;

public class ListConfig {

    /**
     * 列配置表
     */
    private List<ColumnConfig> listColumn;

    /**
     * 关联列映射表
     */
    private Map<String,String> refMap;

    /**
     * 过滤栏配置
     */
    private List<FilterColumn> listFilterColumn;

    /**
     * A set, so adding the same field name twice keeps one entry.
     */
    private Set<String> encryptFieldSet;

    /**
     * Stays null until setCustomColumns is called, because the constructor does not create it.
     */
    private Map<String, CustomConfig> customColumns;

    private Map<String, CustomConfig> customFilters;

    public Map<String, CustomConfig> getCustomColumns() {
        return customColumns;
    }

    public void setCustomColumns(Map<String, CustomConfig> customColumns) {
        this.customColumns = customColumns;
    }

    public Map<String, CustomConfig> getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(Map<String, CustomConfig> customFilters) {
        this.customFilters = customFilters;
    }


    public ListConfig() {
        listColumn = new ArrayList<>(4);
        listFilterColumn = new ArrayList<>(4);
        refMap = new HashMap<>(4);
        encryptFieldSet = new HashSet<>(4);
    }

    public void addListColumn(ColumnConfig listColumnConfig) {
        this.listColumn.add(listColumnConfig);
    }

    /**
     * HashMap.put keeps one value per key, so adding a column again replaces its earlier related
     * column.
     */
    public void addRef(String column, String refColumn) {
        this.refMap.put(column, refColumn);
    }

    public List<ColumnConfig> getListColumn() {
        return listColumn;
    }

    public void setListColumn(List<ColumnConfig> listColumn) {
        this.listColumn = listColumn;
    }

    public Map<String, String> getRefMap() {
        return refMap;
    }

    public void setRefMap(Map<String, String> refMap) {
        this.refMap = refMap;
    }

    public List<FilterColumn> getListFilterColumn() {
        return listFilterColumn;
    }

    public void setListFilterColumn(List<FilterColumn> listFilterColumn) {
        this.listFilterColumn = listFilterColumn;
    }

    public void addFilterColumn(FilterColumn listFilterColumn) {
        this.listFilterColumn.add(listFilterColumn);
    }

    public Set<String> getEncryptFieldSet() {
        return encryptFieldSet;
    }

    public void addEncryptField(String field) {
        this.encryptFieldSet.add(field);
    }

    /**
     * Replaces the set outright, so fields added earlier through addEncryptField are dropped.
     */
    public void setEncryptFieldSet(Set<String> encryptFieldMap) {
        this.encryptFieldSet = encryptFieldMap;
    }
}
