/*
 * Checks the path from saving an electronic invoice that has only an XML file to getting its
 * ledger PDF. Repeated saves through InvoiceSaveService queue one rim_invoice_file_aws job.
 * FileHandleService, picked by the job's down_type, then runs the job against the invoice-cloud
 * data that StandIn serves and fills the file row. A second test calls FileGenerateTask directly
 * for a type that has no ledger PDF.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Invoice file archive and the ledger-PDF queue: a saved invoice that has only its XML is queued
 * when archived again, and the queue job has its PDF and image made by the invoice cloud.
 */
class FileGenerateQueueTest {

    private static final String SERIAL_NO = "5f0c6a1e9b2d4c7e8a1b3c5d7e9f0a12";

    /**
     * Registers StandIn with the AWS_CLIENT entry, which both tests rely on for their
     * invoice-cloud calls.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + "}");

    @BeforeEach
    void setUp() {
        // The saves and the task run as user 1.
        RequestContext.get().setUserId("1");
    }

    @Test
    void xmlOnlyInvoiceSavedAgainIsQueuedOnceAndGetsItsLedgerPdf() {
        // fileType 9 and xmlUrl give the invoice an XML file and no PDF, and checkStatus is 1.
        JSONObject invoice = JSON.parseObject("{\"invoiceCode\": \"\", \"invoiceNo\": \"24330000000000000031\","
                + " \"invoiceDate\": \"2024-07-01\", \"invoiceAmount\": 100, \"totalAmount\": 113, \"checkStatus\": \"1\", \"fileType\": \"9\"}");
        invoice.put("serialNo", SERIAL_NO);
        invoice.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        invoice.put("xmlUrl", "rim/invoice/" + SERIAL_NO + ".xml");
        InvoiceSaveService service = InvoiceSaveService.newInstance(String.valueOf(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()));
        // The first save stores the XML; each later one finds the file without a PDF and queues it, once.
        for (int i = 0; i < 3; i++) {
            // Each save gets its own clone, so whatever a save writes into its argument does not
            // feed the next save.
            service.save(invoice.clone());
        }
        QFilter[] bySerial = new QFilter[]{new QFilter("serial_no", "=", SERIAL_NO)};
        // Three saves leave exactly one queue row for the serial number, so repeated saves do not
        // add jobs.
        assertEquals(1, QueryServiceHelper.query("rim_invoice_file_aws", "id", bySerial).size());
        DynamicObject job = BusinessDataServiceHelper.loadSingle("rim_invoice_file_aws", bySerial);
        assertEquals(FileHandleService.DOWN_TYPE_GEN, job.getString("down_type"));
        // The handler chosen by the job's down_type, which is the generate type, returns true when
        // run on the job; the file row is checked afterwards.
        assertTrue(FileHandleService.newInstance(job.getString("down_type")).doBusiness(job));

        DynamicObject file = fileRow();
        // The file row now has a PDF and a JPG snapshot and original_state 2, and the XML path
        // from the save is unchanged.
        assertTrue(file.getString("pdf_url").endsWith(".pdf"));
        assertTrue(file.getString("snapshot_url").endsWith(".jpg"));
        assertEquals("2", file.getString("original_state"));
        assertEquals("rim/invoice/" + SERIAL_NO + ".xml", file.getString("xml_url"));
    }

    @Test
    void typeWithoutLedgerPdfIsNotGenerated() {
        // The taxi invoice and its file row with no URLs are written directly, without the save
        // service.
        saveInvoice(InputInvoiceTypeEnum.TAXI_INVOICE.getCode());
        JSONObject json = new JSONObject();
        json.put("invoiceType", InputInvoiceTypeEnum.TAXI_INVOICE.getCode().toString());

        // For this type the task answers with errcode 0002 and leaves pdf_url empty.
        JSONObject result = new FileGenerateTask(RequestContext.get(), SERIAL_NO, json).call();

        assertEquals("0002", result.getString("errcode"));
        assertTrue(StringUtils.isEmpty(fileRow().getString("pdf_url")));
    }

    /**
     * Writes a rim_invoice row and a rim_invoice_file row with no URLs in one save. Both rows
     * carry the tenant number and the fixed serial number.
     */
    private static void saveInvoice(Long invoiceType) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", SERIAL_NO);
        invoice.set("tenant_no", TenantUtils.getTenantNo());
        invoice.set("org_id", 100L);
        invoice.set("invoice_type", invoiceType);
        invoice.set("invoice_code", "");
        invoice.set("invoice_no", "24330000000000000031");
        invoice.set("invoice_date", new Date());
        invoice.set("invoice_amount", new BigDecimal("100.00"));
        invoice.set("total_amount", new BigDecimal("113.00"));
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
        file.set("serial_no", SERIAL_NO);
        file.set("tenant_no", TenantUtils.getTenantNo());
        SaveServiceHelper.save(new DynamicObject[]{invoice, file});
    }

    /**
     * Reads back, by serial number, the file fields that the tests assert on.
     */
    private static DynamicObject fileRow() {
        return QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url,snapshot_url,original_state,xml_url",
                new QFilter[]{new QFilter("serial_no", "=", SERIAL_NO)});
    }
}
