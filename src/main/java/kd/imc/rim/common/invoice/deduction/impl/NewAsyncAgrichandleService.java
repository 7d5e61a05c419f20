/*
 * Supplies the batch-result lookup for AsyncDeductSelectService by creating a NewEtaxDeductService
 * for the given orgId and delegating to its agricultural handling query.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 数电农产品处理结果查询（msg_new_agric_invoice_handle_query）
 */
public class NewAsyncAgrichandleService extends AsyncDeductSelectService {

    public NewAsyncAgrichandleService() {
    }

    @Override
    protected JSONObject queryBatchResult(String taxNo, Long orgId, String batchNo) {
        return new NewEtaxDeductService(orgId).queryAgricInvoiceHandle(taxNo, batchNo);
    }
}
