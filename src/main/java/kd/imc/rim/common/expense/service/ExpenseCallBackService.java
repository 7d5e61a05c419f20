/*
 * Loads the in-use relation rows of the given serial numbers, writes the new state onto them,
 * groups them per bill, saves them, and only then sends one notice. unSignInvoiceBatch is simply
 * signInvoiceBatch with the state "0". Both methods are static and share no mutable state apart
 * from the logger.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputEntityConstant;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * Passes the original-voucher (paper original) state of signed or unsigned invoices on to the
 * bills that use them: the relations (rim_expense_relation.original_state) take the state, and
 * the bill side of the invoice cloud is told once per call (msg_status_update) with
 * {originalState, bills: [{expenseId, expenseNum, entityId, resource, serialNos}]}. The local sign
 * has already happened, so a failed notice is only logged.
 */
public class ExpenseCallBackService {

    private static final Log logger = LogFactory.getLog(ExpenseCallBackService.class);

    /**
     * A null or empty serialNos list returns at once, with no database read and no notice.
     */
    public static void signInvoiceBatch(List<String> serialNos, String status) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // Only relations whose status is in ExpenseConstant.getUsedStatus() are loaded. Serial
        // numbers whose relations all fall outside that set change nothing and send nothing.
        DynamicObject[] relations = BusinessDataServiceHelper.load(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                "id,expense_id,expense_num,entityid,resource,serial_no,original_state",
                new QFilter[] {new QFilter("serial_no", "in", serialNos),
                        new QFilter("status", "in", ExpenseConstant.getUsedStatus())});
        if (relations == null || relations.length == 0) {
            return;
        }
        Map<String, JSONObject> bills = new LinkedHashMap<>(relations.length);
        for (DynamicObject relation : relations) {
            // Sets the state on the loaded objects only; nothing is written until the save below.
            relation.set("original_state", status);
            // The key joins expense_id and resource with a newline, so the same id from two
            // resources stays two bills. For example, rows (E1,A,s1), (E1,A,s2) and (E1,B,s3) give
            // two bills, with serialNos [s1,s2] and [s3]. LinkedHashMap keeps the order in which
            // bills were first seen for the notice.
            String key = relation.getString("expense_id") + '\n' + relation.getString("resource");
            JSONObject bill = bills.get(key);
            if (bill == null) {
                bill = new JSONObject();
                bill.put("expenseId", relation.getString("expense_id"));
                bill.put("expenseNum", relation.getString("expense_num"));
                bill.put("entityId", relation.getString("entityid"));
                bill.put("resource", relation.getString("resource"));
                bill.put("serialNos", new JSONArray());
                bills.put(key, bill);
            }
            bill.getJSONArray("serialNos").add(relation.getString("serial_no"));
        }
        // All relations are saved in one call before the notice, so the local change stands even
        // when the notice is skipped or fails.
        SaveServiceHelper.save(relations);
        // Without cloud configuration, the method ends after the save and sends nothing.
        if (!ExpenseCloudClient.isConfigured()) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("originalState", status);
        body.put("bills", new ArrayList<>(bills.values()));
        // Only MsgException is caught and logged. Any other exception from the post reaches the
        // caller after the save has already happened.
        try {
            ExpenseCloudClient.post(AwsFpyConstant.getUrl(AwsFpyConstant.MSG_STATUS_UPDATE), null, body);
        } catch (MsgException e) {
            logger.info("发票签收状态回传单据失败：{}", e.getErrorMsg());
        }
    }

    public static void unSignInvoiceBatch(List<String> serialNos) {
        // Writes "0" as the unsigned state; an empty or null list returns early, just as in
        // signInvoiceBatch.
        signInvoiceBatch(serialNos, "0");
    }
}
