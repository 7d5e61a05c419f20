/*
 * Implements only the full-download operation of DeductService, forwarding the caller's JSON
 * unchanged to the AisinoService gateway under the downFullInvoice code, together with the
 * inherited orgId and the request's taxNo.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AisinoService;

/**
 * 航信通道（dk type 3），经航信网关 /invoice/downFullInvoice
 */
public class AisinoDeductService extends DeductService {

    public static final String FULL_DOWNLOAD_CODE = "downFullInvoice";

    public AisinoDeductService(Long orgId) {
        super(orgId);
    }

    /**
     * 全量进销项下载一页：{taxNo, batchNo, fplx, pageNum, status, startDate, endDate}，
     * 返回 {errcode, description, data {totalPages, invoicesData []}}
     */
    @Override
    public JSONObject downFullInvoice(JSONObject param) {
        return AisinoService.newInstance().postAppJson(FULL_DOWNLOAD_CODE, orgId, param.getString("taxNo"), param);
    }
}
