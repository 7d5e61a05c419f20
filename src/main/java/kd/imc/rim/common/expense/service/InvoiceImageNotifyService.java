/*
 * Builds the image notice for one synced bill from an ExpenseDTO and posts it through
 * ExpenseCloudClient to IMAGE_NOTIFY_PATH for the bill's orgId. Invoice serial numbers and cover
 * numbers are collected in list order. A missing list is sent as an empty array, so both keys are
 * always present in the body.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;

/**
 * Tells the imaging system (through the invoice cloud) about a bill synced from the public
 * cloud: {expenseId, expenseNum, expenseType, entityId, orgId, resource, serialNos, coverNos}.
 */
public class InvoiceImageNotifyService {

    /**
     * Throws MsgException when the notice is refused or cannot be sent.
     */
    public static void imageNotify(ExpenseDTO dto) {
        JSONObject body = new JSONObject();
        body.put("expenseId", dto.getExpenseId());
        body.put("expenseNum", dto.getExpenseNum());
        body.put("expenseType", dto.getExpenseType());
        body.put("entityId", dto.getEntityId());
        body.put("orgId", dto.getOrgId());
        body.put("resource", dto.getResource());
        JSONArray serialNos = new JSONArray();
        if (dto.getInvoiceList() != null) {
            for (ExpenseInvoiceDTO invoice : dto.getInvoiceList()) {
                // A null serial number is added as a null element, so the array keeps one slot per
                // invoice.
                serialNos.add(invoice.getSerialNo());
            }
        }
        body.put("serialNos", serialNos);
        JSONArray coverNos = new JSONArray();
        if (dto.getCoverDTOList() != null) {
            for (ExpenseCoverDTO cover : dto.getCoverDTOList()) {
                coverNos.add(cover.getCoverNo());
            }
        }
        body.put("coverNos", coverNos);
        // Nothing here catches an exception, so any MsgException from the post reaches the caller
        // and is not retried.
        ExpenseCloudClient.post(ExpenseCloudClient.IMAGE_NOTIFY_PATH, dto.getOrgId(), body);
    }
}
