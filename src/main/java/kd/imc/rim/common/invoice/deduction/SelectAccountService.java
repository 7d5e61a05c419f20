/*
 * Saves one selection log record and one selection account record per JSON entry, both inside one
 * transaction. All records share one timestamp for create and modify times. The log's invoice
 * count equals the number of account entries. Keys in logParam are camelCase, while each account
 * entry already uses the snake_case field names it is copied into.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputEntityConstant;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 勾选日志（rim_select_log）和勾选台账（rim_select_account）
 */
public class SelectAccountService {

    public SelectAccountService() {
    }

    /**
     * 写一条勾选日志和每张发票一条台账。
     * logParam：taxPeriod（yyyyMM）、orgId、taxNo、batchNo、asyncFlag、selectType、selectOperaType、deductibleMode、handleStatus；
     * 台账元素：batch_no、serial_no、deduction_purpose、select_status、effective_tax_amount、select_result、handle_status、select_opera_type。
     */
    public void saveSelectLogAndAccount(JSONObject logParam, JSONArray accounts) {
        // One Date instance is reused, so the log and every account row carry identical create and
        // modify times.
        Date now = new Date();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.INVOICE_SELECT_LOG);
        String taxPeriod = logParam.getString("taxPeriod");
        // tax_period stays unset when taxPeriod is blank; otherwise a six-digit year-month string
        // is parsed with the yyyyMM pattern.
        if (StringUtils.isNotBlank(taxPeriod)) {
            log.set("tax_period", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
        }
        log.set("org", logParam.getLong("orgId"));
        log.set("tax_no", logParam.getString("taxNo"));
        log.set("batch_no", logParam.getString("batchNo"));
        log.set("async_flag", logParam.getString("asyncFlag"));
        log.set("select_type", logParam.getString("selectType"));
        log.set("select_opera_type", logParam.getString("selectOperaType"));
        log.set("deductible_mode", logParam.getString("deductibleMode"));
        log.set("handle_status", logParam.getString("handleStatus"));
        // A null accounts array counts as zero invoices instead of failing.
        log.set("invoice_num", accounts == null ? 0 : accounts.size());
        log.set("createtime", now);
        log.set("modifytime", now);

        // size drives both the array length and the loop, so null accounts gives an empty array
        // and only the log is saved.
        int size = accounts == null ? 0 : accounts.size();
        DynamicObject[] accountObjs = new DynamicObject[size];
        for (int i = 0; i < size; i++) {
            JSONObject account = accounts.getJSONObject(i);
            DynamicObject accountObj = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.INVOICE_SELECT_ACCOUNT);
            accountObj.set("batch_no", account.getString("batch_no"));
            accountObj.set("serial_no", account.getString("serial_no"));
            accountObj.set("deduction_purpose", account.getString("deduction_purpose"));
            accountObj.set("select_status", account.getString("select_status"));
            accountObj.set("effective_tax_amount", account.getBigDecimal("effective_tax_amount"));
            accountObj.set("select_result", account.getString("select_result"));
            accountObj.set("handle_status", account.getString("handle_status"));
            accountObj.set("select_opera_type", account.getString("select_opera_type"));
            accountObj.set("createtime", now);
            accountObj.set("modifytime", now);
            accountObjs[i] = accountObj;
        }
        // Both saves run under one TXHandle. Any Throwable marks it for rollback before being
        // rethrown, so a failed account save does not leave the log saved on its own.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{log});
                // The second save call is skipped entirely when there are no account rows.
                if (size > 0) {
                    SaveServiceHelper.save(accountObjs);
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
