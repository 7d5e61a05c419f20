/*
 * Writes log rows: one rim_invoice_log row per invoice serial number for sign and unsign
 * operations, and one expense-log row per bill request. Every row is stamped with the current user
 * and time and saved straight away.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputEntityConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票操作日志（签收、取消签收）与单据入参日志。
 */
public class InvoiceLog {

    /**
     * 发票操作日志
     */
    public static final String INVOICE_LOG = "rim_invoice_log";

    /**
     * 每个流水号一行
     *
     * @param opType    操作类型：sign 签收，unsign 取消签收
     * @param serialNos 发票流水号
     * @param remark    备注
     */
    public static void insert(String opType, List<String> serialNos, String remark) {
        // An empty or null list saves nothing.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // All rows of one call share the same time and user.
        Date now = new Date();
        Long userId = currentUserId();
        List<DynamicObject> rows = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(INVOICE_LOG);
            row.set("serial_no", serialNo);
            row.set("op_type", opType);
            row.set("remark", remark);
            row.set("creater", userId);
            row.set("create_time", now);
            rows.add(row);
        }
        // All rows are saved in a single save call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 单据入参日志
     *
     * @param logType 日志类型（请求的 rim_operate_method，或 sync_his_data）
     */
    public static void insertExpenseLog(String logType, String billId, String billNo, String remark) {
        // Unlike insert, this always saves exactly one row, even when every argument is null.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.EXPENSE_LOG);
        row.set("log_type", logType);
        row.set("bill_id", billId);
        row.set("bill_no", billNo);
        row.set("remark", remark);
        row.set("creater", currentUserId());
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The request context user id is converted through BigDecimalUtil to a Long.
     */
    private static Long currentUserId() {
        return BigDecimalUtil.transDecimal(RequestContext.get().getUserId()).longValue();
    }
}
