/*
 * Records a file-generation job for an invoice and later runs it. insert saves a row in
 * rim_invoice_file_aws keyed by the file id, with status "0", zero deal times and the invoice type
 * kept in attachment_name. doBusiness takes such a row, finds the rim_invoice with the same serial
 * number, locks on invoice code plus number, and runs FileGenerateTask with the stored invoice
 * type.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.LockUtils;

public class FileHandleGenPdfService extends FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleGenPdfService.class);

    @Override
    public void insert(String fileId, JSONObject object) {
        QFilter filter = new QFilter("id", "=", fileId);
        // A row is saved only when none exists for this id, so repeated inserts for the same file
        // keep the first row unchanged.
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id", new QFilter[]{filter});
        if (null == obj) {
            obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
            obj.set("id", fileId);
            obj.set("serial_no", fileId);
            obj.set("deal_times", 0);
            obj.set("update_time", new Date());
            obj.set("status", "0");
            obj.set("create_time", new Date());
            // The invoice type is stored in attachment_name; doBusiness reads it back to rebuild
            // the task's JSON.
            obj.set("attachment_name", object.getString("invoiceType"));
            obj.set("down_type", DOWN_TYPE_GEN);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        String serialNo = object.getString("serial_no");
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject invoiceDynamicObject  = QueryServiceHelper.queryOne("rim_invoice", "id,invoice_no,invoice_code", filter.toArray());
        // With no matching invoice the method returns false before any lock is taken.
        if (invoiceDynamicObject == null) {
            return false;
        }

        // 根据发票号码和发票代码加锁
        String invoiceCode = invoiceDynamicObject.getString("invoice_code");
        String invoiceNo = invoiceDynamicObject.getString("invoice_no");
        // Code and number are joined without a separator, so code "A" with number "1" gives the
        // prefix followed by "A1".
        String key = InvoiceSaveConstant.LOCK_INVOICE_FILE_KEY_PREFIX + invoiceCode + invoiceNo;
        try {
            DLock fileLock = LockUtils.createDLockByMd5(key, ResManager.loadKDString("处理发票文件", "InputInvoiceDealService_1", "imc-rim-common"));
            try {
                // tryLock does not wait; when the lock is held elsewhere, generation is skipped.
                if (fileLock.tryLock()) {
                    JSONObject json = new JSONObject();
                    json.put("invoiceType", object.getString("attachment_name"));

                    FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), serialNo, json);
                    // call runs in this thread, so the lock stays held for the whole generation.
                    fileGenerateTask.call();
                }
            } finally {
                // Closing in finally releases the lock even when generation throws.
                if (fileLock != null){
                    fileLock.close();
                }
            }
        } catch (Exception ex) {
            // Failures in lock creation or generation are logged with the serial number and
            // reported as false.
            logger.error("生成底账图失败:" + serialNo, ex);
            return false;
        }

        // Also reached when the lock was not acquired and nothing was generated.
        return true;
    }
}
