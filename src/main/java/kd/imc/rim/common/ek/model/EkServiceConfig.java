/*
 * Carries the four class names that EkServiceFactory reads from the rim_ek config, one per hook:
 * after-select, query, save and convert. The factory fills each with trimmed text, so an unset
 * hook holds an empty string, which makes it fall back to the default implementation.
 */
package kd.imc.rim.common.ek.model;

/**
 * 二开接口配置
 */
public class EkServiceConfig {
    // 查询结果后续处理类
    private String afterSelect;
    // 查询处理类
    private String invoiceQuery;
    // 保存处理类
    private String invoiceSave;
    // 转换处理类
    private String invoiceConvert;

    public String getAfterSelect() {
        return afterSelect;
    }

    public void setAfterSelect(String afterSelect) {
        this.afterSelect = afterSelect;
    }

    public String getInvoiceQuery() {
        return invoiceQuery;
    }

    public void setInvoiceQuery(String invoiceQuery) {
        this.invoiceQuery = invoiceQuery;
    }

    public String getInvoiceSave() {
        return invoiceSave;
    }

    public void setInvoiceSave(String invoiceSave) {
        this.invoiceSave = invoiceSave;
    }

    public String getInvoiceConvert() {
        return invoiceConvert;
    }

    public void setInvoiceConvert(String invoiceConvert) {
        this.invoiceConvert = invoiceConvert;
    }

}
