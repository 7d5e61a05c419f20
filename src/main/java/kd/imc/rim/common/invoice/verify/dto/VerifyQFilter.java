/*
 * Describes one condition of a compliance check: which invoice property to compare, how to compare
 * it, and against what value. Optional brackets and a logic link let several conditions form one
 * grouped expression. It is a plain mutable bean filled through its constructors and setters.
 */
package kd.imc.rim.common.invoice.verify.dto;

/**
 * 合规性校验条件：发票字段、比较符（CompareTypeEnum 的 id 或 word_like）与比较值，
 * 多条件时带括号与逻辑（"0" 与，"1" 或）。比较值按传入的对象原样保存。
 */
public class VerifyQFilter {

    private String property;

    private String cp;

    private Object value;

    private String filterName;

    private String leftBracket;

    private String rightBracket;

    private String logic;

    /**
     * Leaves every field null, for filling through setters.
     */
    public VerifyQFilter() {
    }

    /**
     * Sets only the comparison itself; filterName, both brackets and logic stay null.
     */
    public VerifyQFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
