/*
 * Runs in a worker thread as a Callable and first installs the caller's RequestContext. It then
 * checks the invoice type and reads the stored rim_invoice header by serial. The header's key
 * fields, plus the XML URL of the file row when there is one, go to the invoice cloud. The
 * returned PDF and optional image are copied into own storage and written onto the
 * rim_invoice_file row, which is created if needed. The old row is kept as a map before the save
 * so FileSaveTask.saveHis can record the change. Failures come back as JSON with an errcode, never
 * as exceptions from the checks.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;

/**
 * Generates the ledger PDF and image (底账图) of an invoice that has only data or XML, through the
 * invoice cloud (create_invoice_pdf), and stores them in its rim_invoice_file row with
 * original_state "2" (generated file, no original).
 */
public class FileGenerateTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileGenerateTask.class);

    /**
     * Only the header fields the request body needs; invoice_type is left out because the type is
     * taken from the JSON.
     */
    private static final String INVOICE_FIELDS = "org_id,invoice_code,invoice_no,invoice_date,invoice_amount,"
            + "total_tax_amount,total_amount,buyer_name,buyer_tax_no,saler_name,saler_tax_no,check_code";

    /**
     * Context of the submitting thread; call copies it into the worker so the queries and saves
     * run under the caller's context.
     */
    private final RequestContext ctx;

    private final String serialNo;

    private final JSONObject invoiceJson;

    public FileGenerateTask(RequestContext ctx, String serialNo, JSONObject invoiceJson) {
        this.ctx = ctx;
        this.serialNo = serialNo;
        this.invoiceJson = invoiceJson;
    }

    /**
     * {} when the files were stored; {errcode, description} when the type cannot be generated,
     * the invoice is unknown or the cloud refused.
     */
    @Override
    public JSONObject call() {
        // This must come first, because every query and save below depends on the context of the
        // worker thread.
        RequestContext.copyAndSet(ctx);
        // A null JSON, or a type that is empty or not numeric, gives null and the "0002" answer.
        Long invoiceType = toInvoiceType(invoiceJson == null ? null : invoiceJson.getString("invoiceType"));
        if (invoiceType == null || !InputInvoiceTypeEnum.canGeneratePdf(invoiceType)) {
            return ResultContant.createJSONObject("0002", ResManager.loadKDString("该发票类型不支持生成底账文件",
                    "FileGenerateTask_0", "imc-rim-common"));
        }
        // The same filter serves both the header and the file row; it has no tenant condition, so
        // the serial alone identifies both.
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", INVOICE_FIELDS, serialFilter.toArray());
        if (invoice == null) {
            return ResultContant.createJSONObject("0002", ResManager.loadKDString("发票不存在", "FileGenerateTask_1",
                    "imc-rim-common"));
        }
        // Loaded as a full entity rather than queried, because it may be updated and saved below.
        DynamicObject fileRow = BusinessDataServiceHelper.loadSingle("rim_invoice_file", serialFilter.toArray());

        Map<String, Object> body = new HashMap<>(16);
        body.put("serialNo", serialNo);
        // The cloud expects its own type text, so the internal code is mapped back to it.
        body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        body.put("invoiceCode", invoice.getString("invoice_code"));
        body.put("invoiceNo", invoice.getString("invoice_no"));
        body.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), DateUtils.YYYY_MM_DD));
        body.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
        body.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
        body.put("totalAmount", invoice.getBigDecimal("total_amount"));
        body.put("buyerName", invoice.getString("buyer_name"));
        body.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
        body.put("salerName", invoice.getString("saler_name"));
        body.put("salerTaxNo", invoice.getString("saler_tax_no"));
        body.put("checkCode", invoice.getString("check_code"));
        if (fileRow != null) {
            body.put("xmlUrl", fileRow.getString("xml_url"));
        }
        // An org_id of 0 or below is sent as null to postAppJson.
        long orgId = invoice.getLong("org_id");
        JSONObject answer = AwsFpyService.newInstance().postAppJson(AwsFpyConstant.MSG_CREATE_INVOICE_PDF,
                orgId > 0 ? orgId : null, body);
        JSONObject data = answer == null ? null : answer.getJSONObject("data");
        // Success needs all three: a successful answer, a data object and a non-empty pdfUrl. A
        // missing imageUrl alone is not a failure.
        if (!ResultContant.isSuccess(answer) || data == null || StringUtils.isEmpty(data.getString("pdfUrl"))) {
            logger.info("生成底账文件失败：{},{}", serialNo, answer);
            // When there is an answer, the cloud's own description is passed on; only a null
            // answer uses the local message.
            return ResultContant.createJSONObject("0001", answer == null
                    ? ResManager.loadKDString("生成底账文件失败", "FileGenerateTask_2", "imc-rim-common")
                    : answer.getString("description"));
        }
        // The cloud's files are downloaded and uploaded again under the serial's name, e.g. serial
        // "S001" gives "S001.pdf" and "S001.jpg"; only the new locations are stored.
        String pdfUrl = FileUtils.downLoadAndUpload(data.getString("pdfUrl"), serialNo + ".pdf");
        String imageUrl = StringUtils.isEmpty(data.getString("imageUrl")) ? null
                : FileUtils.downLoadAndUpload(data.getString("imageUrl"), serialNo + ".jpg");
        // An empty result of the PDF transfer fails the task even if the image was transferred,
        // and the file row is then not written.
        if (StringUtils.isEmpty(pdfUrl)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("生成底账文件失败", "FileGenerateTask_2",
                    "imc-rim-common"));
        }

        // Stays null for a new row, so saveHis receives no previous state.
        Map<String, Object> oldMap = null;
        if (fileRow == null) {
            fileRow = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileRow.set("serial_no", serialNo);
            fileRow.set("create_time", new Date());
        } else {
            oldMap = DynamicObjectUtil.dynamicObject2Map(fileRow);
        }
        fileRow.set("pdf_url", pdfUrl);
        // Without an image, the stored image_url and snapshot_url stay as they were.
        if (StringUtils.isNotEmpty(imageUrl)) {
            fileRow.set("image_url", imageUrl);
            fileRow.set("snapshot_url", imageUrl);
        }
        // Marks the files as generated, whatever state the row held before.
        fileRow.set("original_state", InputInvoiceConstant.FILE_ORIGINAL_STATE_2);
        fileRow.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fileRow});
        // The old map was taken before the changes and the new one after the save, so the history
        // receives both states.
        FileSaveTask.saveHis(oldMap, DynamicObjectUtil.dynamicObject2Map(fileRow));
        return new JSONObject();
    }

    /**
     * Only numeric text is accepted, so "abc" or "" gives null. Values under 1000 are read as
     * cloud type text and mapped, e.g. "26" goes through getInvoiceTypeByAwsType; values of 1000
     * or more are taken as the type code itself.
     */
    private static Long toInvoiceType(String value) {
        if (StringUtils.isEmpty(value) || !StringUtils.isNumeric(value)) {
            return null;
        }
        long code = Long.parseLong(value);
        // Both the type code and the invoice-cloud type ("26" etc.) are accepted.
        return code < 1000 ? InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value) : Long.valueOf(code);
    }
}
