/*
 * Supplies the batch-result lookup that AsyncDeductSelectService calls, building a fresh
 * LqDeductService for the given orgId each time and returning its agricultural handling query.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;

/**
 * 乐企农产品处理结果查询（CXPLSCDCLNCPFPQRQDCLJG）
 */
public class LqAsyncAgrichandleService extends AsyncDeductSelectService {

    public LqAsyncAgrichandleService() {
    }

    @Override
    protected JSONObject queryBatchResult(String taxNo, Long orgId, String batchNo) {
        return new LqDeductService(orgId).queryAgricInvoiceHandle(taxNo, batchNo);
    }
}
