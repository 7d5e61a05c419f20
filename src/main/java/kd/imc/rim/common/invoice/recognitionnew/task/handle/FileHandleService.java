/*
 * Defines the contract of a queue job and picks the implementation by down_type. Only
 * DOWN_TYPE_GEN maps to FileHandleGenPdfService; every other value, null included, gives null,
 * which callers must check before they call insert or doBusiness.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleGenPdfService;

/**
 * A queue of invoice-file jobs in rim_invoice_file_aws (id, serial_no, status "0" = pending,
 * deal_times, attachment_name, down_type, create_time, update_time). insert queues a job; the
 * queue driver loads pending rows of a down_type and hands each to doBusiness.
 */
public abstract class FileHandleService {

    /**
     * down_type of the ledger-PDF generation jobs (生成底账 PDF).
     */
    public static final String DOWN_TYPE_GEN = "gen";

    /**
     * The handler of a down_type; null for a type without one.
     */
    public static FileHandleService newInstance(String downType) {
        // equals is called on the constant, so a null downType just returns null.
        if (DOWN_TYPE_GEN.equals(downType)) {
            return new FileHandleGenPdfService();
        }
        return null;
    }

    public abstract void insert(String fileId, JSONObject invoiceJson);

    /**
     * Runs one queued job; false when it failed and may be tried again.
     */
    public abstract boolean doBusiness(DynamicObject queueRow);
}
