/*
 * Deletes stored invoices and the rows that depend on them. The ids are first read back to their
 * serial numbers and invoice types, and each type is mapped to its own entity through
 * InputInvoiceTypeEnum. Inside one required transaction, the type-entity rows are deleted first,
 * then the rim_invoice_file rows, and finally the rim_invoice rows.
 */
package kd.imc.rim.common.invoice.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Physical removal of stored invoices.
 */
public class InputInvoiceDataService {

    /**
     * Deletes the rim_invoice rows with these ids (their collector entries go with them), the
     * type-entity row of each one and its rim_invoice_file row, all in one transaction.
     */
    public void deleteInvoice(Object[] rimInvoicePks) {
        // Null or empty input returns without querying.
        if (rimInvoicePks == null || rimInvoicePks.length == 0) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", rimInvoicePks);
        DynamicObjectCollection mainRows = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type.id as invoice_type", new QFilter[] {idFilter});
        Map<String, List<String>> entitySerials = new HashMap<>(8);
        List<String> serialNos = new ArrayList<>(mainRows.size());
        for (DynamicObject row : mainRows) {
            String serialNo = row.getString("serial_no");
            // A row without serial_no adds nothing to the type-entity or file deletes, yet it is
            // still removed by the id filter at the end.
            if (StringUtils.isEmpty(serialNo)) {
                continue;
            }
            serialNos.add(serialNo);
            String entity = InputInvoiceTypeEnum.getEntity(row.getLong("invoice_type"));
            // Types whose entity is rim_invoice itself, or that map to no entity, need no separate
            // delete, since the final id delete covers them.
            if (StringUtils.isEmpty(entity) || "rim_invoice".equals(entity)) {
                continue;
            }
            List<String> list = entitySerials.get(entity);
            if (list == null) {
                list = new ArrayList<>(8);
                entitySerials.put(entity, list);
            }
            list.add(serialNo);
        }
        // The lookup runs outside the transaction; inside it, dependent rows go first and the main
        // rows last.
        try (TXHandle h = TX.required()) {
            try {
                for (Map.Entry<String, List<String>> entry : entitySerials.entrySet()) {
                    DeleteServiceHelper.delete(entry.getKey(),
                            new QFilter[] {new QFilter("serial_no", "in", entry.getValue())});
                }
                if (!serialNos.isEmpty()) {
                    DeleteServiceHelper.delete("rim_invoice_file",
                            new QFilter[] {new QFilter("serial_no", "in", serialNos)});
                }
                DeleteServiceHelper.delete("rim_invoice", new QFilter[] {idFilter});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
