/*
 * Applies one batch of pending payable-bill invoice rows from rim_ap_invoice_update to the expense
 * tables, usually on a background thread. For each row it first checks that the invoice exists in
 * rim_invoice. Under a distributed lock keyed by the expense id, it then creates or adjusts the
 * rim_expense header, upserts the rim_expense_relation row for that invoice and rebuilds its
 * rim_attach_relation links. Each row's deal_status records the outcome, and all loaded rows are
 * saved together after the loop. ExpenseService then recalculates the invoice amounts for every
 * serial number seen in the batch.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the submitting caller's request context and the batch number. run may execute on another
 * thread, so the context is installed there before any data access.
 */
public class ApInvoiceHisDataSyncTask implements Runnable {

    private static Log logger = LogFactory.getLog(InvoiceExcelImportTask.class);

    private RequestContext rc;

    private String batchNo;

    public ApInvoiceHisDataSyncTask(RequestContext rc, String batchNo) {
        this.rc = rc;
        this.batchNo = batchNo;
    }

    @Override
    public void run() {
        // Installs a copy of the caller's context so that RequestContext.get() in doTask, which
        // supplies creator_id, sees the caller's user.
        RequestContext.copyAndSet(rc);
        doTask();
    }

    private void doTask() {
        // 数据是否存在，不存在新增
        // 更新是否存在，存在更新，不存在新增
        // 发票有效，更新费用汇总表
        // 更新费用金额
        QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
        QFilter statusFilter = new QFilter("deal_status", "=", "0");
        // Only rows of this batch still at deal_status 0 are loaded, so rows already set to 1 or 2
        // by an earlier run are not processed again.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_ap_invoice_update",
                "expense_id,expense_num,serial_no,used_amount,bussinsysbillstatus,attach_no_tag,deal_status,org",
                new QFilter[] {batchFilter, statusFilter, statusFilter});
        // Collects distinct serial numbers. Each loaded row adds its number before the existence
        // check, so invoices that are not found are still passed to the final recalculation.
        Set<String> invoiceList = new HashSet<>(8);
        if (invoices == null || invoices.length == 0) {
            return;
        }
        for (DynamicObject invoice : invoices) {
            String expenseId = invoice.getString("expense_id");
            // Matches payable-bill expense records with this expense id. It is reused for the
            // header query, header de-duplication and the relation lookup and save.
            QFilter idfilter = new QFilter("expense_id", "=", expenseId);
            idfilter = idfilter.and(new QFilter("entityid", "=", "ap_finapbill"));
            String serialNo = invoice.getString("serial_no");
            invoiceList.add(serialNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            QFilter deleteFilter = new QFilter("delete", "=", "1");
            DynamicObject mainInvoice = BusinessDataServiceHelper.loadSingle("rim_invoice",
                    new QFilter[] {serialFilter, deleteFilter});
            // With no matching invoice the row is marked 2 and nothing is written for it.
            if (mainInvoice == null) {
                logger.info("updateExpenseData:{} invoice {} not found", expenseId, serialNo);
                invoice.set("deal_status", "2");
                continue;
            }
            // The lock name includes the expense id, so rows sharing an expense, in this task or
            // in other tasks, change the header's running amount one at a time.
            try (DLock lock = DLock.create("updateExpenseData" + expenseId, "updateExpenseData");) {
                int times = 0;
                // Up to three tries of 500 ms each. Setting times to 100 ends the loop after
                // success. If all tries fail, the header step is skipped and the row is marked
                // failed, but the relation and attachment steps below still run.
                while (times < 3) {
                    times++;
                    if (lock.tryLock(500)) {
                        times = 100;
                        try {
                            // At most five ids are fetched. If more than one header exists for the
                            // expense, all rows except the first are deleted so that only one
                            // header remains.
                            List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense",
                                    new QFilter[] {idfilter}, "id", 5);
                            DynamicObject expenseObject = null;
                            boolean newFlag = false;
                            if (!CollectionUtils.isEmpty(list)) {
                                Object pk = list.get(0);
                                if (list.size() > 1) {// 多余的重复主表数据，删除
                                    QFilter pkfilter = new QFilter("id", "!=", pk);
                                    DeleteServiceHelper.delete("rim_expense", new QFilter[] {idfilter, pkfilter});
                                }
                                expenseObject = BusinessDataServiceHelper.loadSingle(pk, "rim_expense");
                                expenseObject.set("update_time", new Date());
                            } else {
                                // 不存在则进行新一的插入
                                newFlag = true;
                                expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
                                expenseObject.set("create_time", new Date());
                                expenseObject.set("update_time", new Date());
                            }
                            expenseObject.set("expense_num", invoice.getString("expense_num"));
                            expenseObject.set("expense_id", expenseId);
                            expenseObject.set("expense_type", "ap_finapbill");
                            String bussinsysbillstatus = invoice.getString("bussinsysbillstatus");
                            expenseObject.set("bussinsysbillstatus", bussinsysbillstatus);
                            String status = BussinSysBillStatusEnum.convertExpenseStatus(bussinsysbillstatus);
                            expenseObject.set("status", status);
                            expenseObject.set("resource", "");
                            expenseObject.set("entityid", "ap_finapbill");
                            expenseObject.set("creator_id", RequestContext.get().getUserId());
                            expenseObject.set("orgid", invoice.getLong("org"));
                            // A new header starts at this row's used amount. An existing header
                            // swaps this invoice's previous share for the new one: a header of 300
                            // with an earlier relation amount of 100 and a new used amount of 150
                            // gives 300 + 150 - 100 = 350, and with no earlier relation the 150 is
                            // simply added.
                            if (newFlag) {
                                expenseObject.set("expense_amount", invoice.getBigDecimal("used_amount"));
                            } else {
                                // The old relation amount must be read here, before the relation
                                // row is overwritten further down. Otherwise the previous share
                                // could not be subtracted.
                                DynamicObject alreadyData = QueryServiceHelper.queryOne("rim_expense_relation",
                                        "expense_amount", new QFilter[] {idfilter, serialFilter});
                                BigDecimal expenseAmount = invoice.getBigDecimal("used_amount");
                                expenseAmount = expenseAmount.add(expenseObject.getBigDecimal("expense_amount"));
                                if (alreadyData != null) {
                                    expenseAmount = expenseAmount.subtract(alreadyData.getBigDecimal("expense_amount"));
                                }
                                expenseObject.set("expense_amount", expenseAmount);
                            }
                            // 进行费用主表的保存
                            SaveServiceHelper.save(new DynamicObject[] {expenseObject});
                        } catch (Exception e) {
                            // 有异常标识但是不跳出，继续往下处理
                            logger.info("updateExpenseData:{}失败", expenseId);
                            invoice.set("deal_status", "2");
                        } finally {
                            lock.unlock();
                        }
                    }
                }
                if (times != 100) {
                    logger.info("updateExpenseData:{} lock not acquired", expenseId);
                    invoice.set("deal_status", "2");
                }
                // 更新关联表信息，没有则新增
                DynamicObject relationObject = BusinessDataServiceHelper.loadSingle("rim_expense_relation",
                        new QFilter[] {idfilter, serialFilter});
                // An existing relation for this expense and serial number is reused, so processing
                // the same invoice again updates the row instead of duplicating it.
                if (relationObject == null) {
                    relationObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
                    relationObject.set("create_time", new Date());
                }
                relationObject.set("update_time", new Date());
                relationObject.set("serial_no", serialNo);
                relationObject.set("expense_num", invoice.getString("expense_num"));
                relationObject.set("expense_id", invoice.getString("expense_id"));
                relationObject.set("entityid", "ap_finapbill");
                relationObject.set("expense_type", "ap_finapbill");
                relationObject.set("resource", "");
                relationObject.set("use_type", 1);
                String bussinsysbillstatus = invoice.getString("bussinsysbillstatus");
                String status = BussinSysBillStatusEnum.convertExpenseStatus(bussinsysbillstatus);
                // The following updateReletionBussinValue call can throw MsgException for an
                // out-of-range used amount. doTask does not catch it, so it leaves the run before
                // the batch's statuses are saved.
                relationObject.set("status", status);
                // 获取发票的业务数据
                updateReletionBussinValue(relationObject, mainInvoice, invoice);
                // 进行费用关联的保存
                SaveServiceHelper.save(new DynamicObject[] {relationObject});
                // 删除一下关联信息
                QFilter billFilter = new QFilter("expense_id", "=", expenseId);
                QFilter relationFilter = new QFilter("relation_id", "=", serialNo);
                // Existing attachment links for this expense and invoice are deleted first, so the
                // links saved below replace them. An empty attach_no_tag leaves the invoice with
                // no links.
                DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] {relationFilter, billFilter});
                String attachNoss = invoice.getString("attach_no_tag");
                List<DynamicObject> dynamicObjects = new ArrayList<>(8);
                if (StringUtils.isNotEmpty(attachNoss)) {
                    // attach_no_tag holds a JSON array whose elements are cast to String.
                    // Attachment numbers not found in rim_attach are skipped without marking the
                    // row.
                    JSONArray attachNos = JSON.parseArray(attachNoss);
                    for (int i = 0; i < attachNos.size(); i++) {
                        String attachNo = (String) attachNos.get(i);
                        DynamicObject attachment = BusinessDataServiceHelper.loadSingle("rim_attach",
                                new QFilter[] {new QFilter("attach_no", "=", attachNo)});
                        if (attachment != null) {
                            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                            String attachId = attachment.getString("id");
                            // 默认是实体关联 1-实体关联 2-发票关联
                            item.set("relation_type", 1);
                            if (!StringUtils.isEmpty(serialNo)) {
                                item.set("relation_type", 2);
                            }
                            item.set("attach_id", attachId);
                            item.set("expense_id", expenseId);
                            item.set("relation_id", serialNo);
                            dynamicObjects.add(item);
                        }
                    }
                }
                // 需要进行操作了才进行保存
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
                }
            }
            // 设置为已处理
            if (!"2".equals(invoice.getString("deal_status"))) {
                invoice.set("deal_status", "1");
            }
        }
        // Writes the deal_status of all loaded rows in one call after the loop.
        SaveServiceHelper.update(invoices);
        // 重新更新一下发票主表的使用金额和可用金额
        ExpenseService service = new ExpenseService();
        // Runs after all relation rows are saved, so the recalculation sees the new relation
        // amounts.
        service.updateInvoiceMain(new ArrayList(invoiceList), null);
    }

    /**
     * Copies tax and deduction fields from the rim_invoice record onto the relation and sets
     * expense_amount to the row's used_amount after range checks, or to the invoice total when
     * used_amount is null. For a total of 0 or more the used amount must lie in [0, total]; for a
     * negative total it must lie in [total, 0]. For example, total 100 with used -5 gives the
     * positive-invoice message. Total 100 with used 120, or total -100 with used -120, gives the
     * exceeds-available message.
     */
    private void updateReletionBussinValue(DynamicObject relationObject, DynamicObject mainObj,
            DynamicObject updateData) {
        relationObject.set("entry_id", "ap_finapbill");
        relationObject.set("output_amount", mainObj.get("output_amount"));
        relationObject.set("output_reason", mainObj.get("output_reason"));
        relationObject.set("deduction_flag", mainObj.get("deduction_flag"));
        relationObject.set("deduction_amount", BigDecimal.ZERO);
        relationObject.set("preset_deduction_purpose", mainObj.get("preset_deduction_purpose"));
        relationObject.set("not_deductible_type", mainObj.get("not_deductible_type"));
        relationObject.set("expense_amount", mainObj.get("total_amount"));
        BigDecimal expenseAmount = updateData.getBigDecimal("used_amount");
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(mainObj.get("total_amount"));
        if (expenseAmount != null) {
            boolean expenseAmountRight = false;
            // 判断发票正负
            if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                // 校验使用金额的范围，负数发票使用金额必须小于等于0
                if (expenseAmount.compareTo(BigDecimal.ZERO) <= 0
                        && expenseAmount.compareTo(totalAmount) >= 0) {
                    // 验证使用金额范围
                    expenseAmountRight = true;
                } else if (expenseAmount.compareTo(BigDecimal.ZERO) > 0) {
                    throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String.format(ResManager
                            .loadKDString("负数发票“%1$s”使用金额小于等于0，保存失败。", "ExpenseService_10", "imc-rim-common"),
                            mainObj.get("invoice_no")));
                }
            } else {
                if (expenseAmount.compareTo(BigDecimal.ZERO) >= 0
                        && expenseAmount.compareTo(totalAmount) <= 0) {
                    expenseAmountRight = true;
                } else if (expenseAmount.compareTo(BigDecimal.ZERO) < 0) {
                    throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String.format(ResManager
                            .loadKDString("正数发票“%1$s”使用金额需大于等于0，保存失败。", "ExpenseService_11", "imc-rim-common"),
                            mainObj.get("invoice_no")));
                }

            }
            if (!expenseAmountRight) {
                throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String.format(ResManager
                        .loadKDString("发票“%1$s”使用金额超出剩余可用金额%2$s元，保存失败。",
                                "ExpenseService_9", "imc-rim-common"),
                        mainObj.get("invoice_no"), DynamicObjectUtil.fieldToString(totalAmount)));
            }
        }
        if (expenseAmount != null) {
            relationObject.set("expense_amount", expenseAmount);
        } else {
            relationObject.set("expense_amount", totalAmount);
        }
        relationObject.set("check_status", mainObj.get("check_status"));
        relationObject.set("use_type", 1);
    }

    public String getBatchNo() {
        return batchNo;
    }

    /**
     * Changing the batch number before run changes which rows are loaded.
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }


}
