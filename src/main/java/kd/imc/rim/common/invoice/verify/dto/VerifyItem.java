/*
 * Holds one compliance check item as it moves through verification. The check type and control
 * level are given at construction. Conditions are filled with addFilter or replaced with
 * setFilterList. Display fields (name, msg, key) and a free-form extParam are set afterwards.
 */
package kd.imc.rim.common.invoice.verify.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 合规性校验项：校验类型（rim_verify 方案中的键）、管控级别（"0".."3"）及其条件。
 * 条件列表从空的可变列表开始，不为 null。
 */
public class VerifyItem {

    private String configType;

    private String config;

    private List<VerifyQFilter> filterList = new ArrayList<>(4);

    private String name;

    private String msg;

    private String key;

    /**
     * 扩展参数，如购方名称与税号校验时的曾用名及其使用时间 Map&lt;String, Date&gt;
     */
    private Object extParam;

    /**
     * Only the type and level are set; name, msg, key and extParam stay null until their setters
     * run.
     */
    public VerifyItem(String configType, String config) {
        this.configType = configType;
        this.config = config;
    }

    public void addFilter(VerifyQFilter filter) {
        filterList.add(filter);
    }

    public List<VerifyQFilter> getFilterList() {
        return filterList;
    }

    /**
     * The given list is kept by reference, so later addFilter calls append to the caller's own
     * list.
     */
    public void setFilterList(List<VerifyQFilter> filterList) {
        this.filterList = filterList;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getExtParam() {
        return extParam;
    }

    public void setExtParam(Object extParam) {
        this.extParam = extParam;
    }
}
