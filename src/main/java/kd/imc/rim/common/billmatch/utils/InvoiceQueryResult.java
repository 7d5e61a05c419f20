/*
 * Plain holder with no logic of its own. Both fields stay null until set, so readers must check
 * them before use.
 */
package kd.imc.rim.common.billmatch.utils;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * 未匹配发票的查询结果：发票明细行，及按流水号从发票字段截取的订单号。
 */
public class InvoiceQueryResult {

    private List<InvoiceDTO> invoiceDTOList;
    /**
     * Keyed by invoice serial number; one invoice may yield several order numbers.
     */
    private Map<String, List<String>> serialOrderNoMap;

    public InvoiceQueryResult() {
    }

    public List<InvoiceDTO> getInvoiceDTOList() {
        return invoiceDTOList;
    }

    public void setInvoiceDTOList(List<InvoiceDTO> invoiceDTOList) {
        this.invoiceDTOList = invoiceDTOList;
    }

    public Map<String, List<String>> getSerialOrderNoMap() {
        return serialOrderNoMap;
    }

    public void setSerialOrderNoMap(Map<String, List<String>> serialOrderNoMap) {
        this.serialOrderNoMap = serialOrderNoMap;
    }
}
