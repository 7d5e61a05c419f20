/*
 * Turns what the phone or WeChat side pushes into stored records and reads them back. Invoice
 * pushes go through savePushedInvoices, which can download files through storeFiles, saves each
 * invoice and then links an attachment to it. Attachment uploads go through saveAttach, which
 * writes one rim_attach row, and linkAttach, which writes one rim_attach_relation row to an
 * invoice serial or a bill. Every read of attachments goes through queryAttaches. The only shared
 * state is the constant tables. Each row is written as soon as it is ready, so an invoice must be
 * saved before its link, because the link needs the serial from the save result.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputEntityConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Back end of the invoice assistant's mobile and WeChat side: invoices pushed from the phone,
 * their attachments (rim_attach, linked through rim_attach_relation) and the assistant's
 * configuration (rim_fpzs_config). Errors are thrown as KDException with a readable message.
 * <p>
 * Attachment JSON: {attachId, attachNo, attachName, attachUrl, attachType, fileExtension,
 * snapshotUrl, remark, serialNo (the invoice it belongs to, if any)}.
 */
public class FpzsPluginLocalService {

    /**
     * Columns read by queryAttaches. Each one is copied there to its own JSON key, so a column
     * added here also needs a matching put in that method.
     */
    private static final String ATTACH_FIELDS = "id,attach_no,attach_name,attach_url,attach_type,file_extension,"
            + "snapshot_url,remark";

    /** Invoice keys holding a file URL; the WithFile push stores those files locally. */
    private static final String[] FILE_URL_KEYS = {"pdfUrl", "ofdUrl", "xmlUrl", "imageUrl", "snapshotUrl"};

    /**
     * Stores the pushed invoices for the org and user of businessParam (org_id, operate_user and
     * any other key, e.g. rim_user, overwrite the invoice's own); fids[i], when given, is the
     * attachment id of invoiceData[i] and is linked to that invoice. Returns the rim_invoice ids.
     */
    public List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        // savePushedInvoices adds exactly one result per entry or throws, so ids[i] always belongs
        // to invoiceData[i].
        List<InvoiceSaveResult> results = savePushedInvoices(invoiceData, fids, businessParam, false);
        List<Long> ids = new ArrayList<>(results.size());
        for (InvoiceSaveResult result : results) {
            ids.add(result.getMainId());
        }
        return ids;
    }

    /**
     * As dealWxPushInvoiceData, but the invoices' files (pdfUrl, ofdUrl, xmlUrl, imageUrl,
     * snapshotUrl given as http URLs) are first downloaded into the file service and stored with
     * the invoice. Returns {ids: [rim_invoice id], invoices: [{mainId, serialNo, pdfUrl, ...}]}.
     */
    public JSONObject dealWxPushInvoiceDataWithFile(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        // With withFile set, storeFiles replaces the URL keys inside the caller's invoice objects
        // before each save.
        List<InvoiceSaveResult> results = savePushedInvoices(invoiceData, fids, businessParam, true);
        JSONArray ids = new JSONArray();
        JSONArray invoices = new JSONArray();
        // Indexing results and invoiceData together is sound only because savePushedInvoices never
        // skips an entry.
        for (int i = 0; i < results.size(); i++) {
            InvoiceSaveResult result = results.get(i);
            ids.add(result.getMainId());
            JSONObject invoice = new JSONObject();
            invoice.put("mainId", result.getMainId());
            invoice.put("serialNo", result.getSerialNo());
            // This reads the same object that savePushedInvoices changed, because fastjson returns
            // a stored JSONObject entry itself. The file keys therefore hold the values returned
            // by the file service, not the pushed http URLs.
            JSONObject source = invoiceData.getJSONObject(i);
            for (String key : FILE_URL_KEYS) {
                // Only file keys that have a value are copied, so a file kind the invoice lacks is
                // missing from the entry rather than set to null.
                if (StringUtils.isNotEmpty(source.getString(key))) {
                    invoice.put(key, source.getString(key));
                }
            }
            invoices.add(invoice);
        }
        JSONObject result = new JSONObject();
        result.put("ids", ids);
        result.put("invoices", invoices);
        return result;
    }

    /**
     * Stores cloud attachments for a rim user (one rim_attach per entry; an entry whose number the
     * user already has updates that attachment). Returns the attachment ids in entry order.
     */
    public List<Long> saveAwsAttach(JSONArray attachmentDatas, Long rimUser) {
        // Empty input is rejected as an error rather than answered with an empty list.
        if (attachmentDatas == null || attachmentDatas.isEmpty()) {
            throw new KDException(ResManager.loadKDString("附件数据不能为空。", "FpzsPluginLocalService_0", "imc-rim-common"));
        }
        List<Long> ids = new ArrayList<>(attachmentDatas.size());
        for (int i = 0; i < attachmentDatas.size(); i++) {
            JSONObject data = attachmentDatas.getJSONObject(i);
            DynamicObject attach = null;
            String attachNo = data.getString("attachNo");
            // An existing attachment is looked up only when both a number and a user are given;
            // otherwise a new row is always made. Within one call, two entries with number "A" and
            // user 7 give one row: the first entry creates it, the second loads and overwrites it,
            // and both ids are the same.
            if (StringUtils.isNotEmpty(attachNo) && rimUser != null) {
                attach = BusinessDataServiceHelper.loadSingle(InputEntityConstant.ATTACH, new QFilter[] {
                        new QFilter("attach_no", "=", attachNo), new QFilter("rim_user", "=", rimUser)});
            }
            // saveAttach overwrites every mapped field of a loaded row, so keys missing from the
            // entry clear those columns.
            ids.add(saveAttach(attach, data, rimUser));
        }
        return ids;
    }

    /**
     * The assistant's configuration of the org (rim_fpzs_config row of the org, else the row
     * without org): every stored setting by its field name. Empty when there is none.
     */
    public JSONObject getFpzsConfig(Long orgId) {
        // An orgId that is null or not positive skips the org lookup and goes straight to the row
        // whose org is 0.
        DynamicObject config = null;
        if (orgId != null && orgId > 0L) {
            config = BusinessDataServiceHelper.loadSingle(InputEntityConstant.FPZS_CONFIG,
                    new QFilter[] {new QFilter("org", "=", orgId)});
        }
        // Example: org 5 with no row of its own gets the org-0 row; when neither row exists the
        // answer is an empty object.
        if (config == null) {
            config = BusinessDataServiceHelper.loadSingle(InputEntityConstant.FPZS_CONFIG,
                    new QFilter[] {new QFilter("org", "=", 0L)});
        }
        JSONObject result = new JSONObject();
        if (config != null) {
            // id and org are left out because they identify the row rather than a setting.
            // Reference fields are reduced to their primary key, so the JSON holds ids instead of
            // nested objects.
            for (Map.Entry<String, Object> entry : DynamicObjectUtil.dynamicObjectToMap(config).entrySet()) {
                if (!"id".equals(entry.getKey()) && !"org".equals(entry.getKey())) {
                    Object value = entry.getValue();
                    result.put(entry.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return result;
    }

    /**
     * The attachments of the ids, in id order, leaving out those that belong to an invoice already
     * on the page (invoiceSerialNos).
     */
    public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos) {
        JSONArray result = new JSONArray();
        // Returns early without a query, so null and empty input give an empty array.
        if (attachIds == null || attachIds.isEmpty()) {
            return result;
        }
        for (JSONObject attach : queryAttaches(attachIds)) {
            // A null set keeps every attachment. An attachment with no invoice link has serialNo
            // null and is kept unless the set itself holds null.
            if (invoiceSerialNos == null || !invoiceSerialNos.contains(attach.getString("serialNo"))) {
                result.add(attach);
            }
        }
        return result;
    }

    /**
     * Stores the files uploaded from the phone ({url, fileName, fileType}) as attachments of the
     * user in customParam (rim_user, operate_user) and links them to the invoice serialNo (type 3)
     * or, without one, to the bill customParam.billId (type 1). Returns the stored attachments.
     */
    public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, JSONObject customParam, String serialNo) {
        JSONArray result = new JSONArray();
        if (uploadUrls == null || uploadUrls.isEmpty()) {
            return result;
        }
        // A missing customParam becomes an empty object, so rim_user, billId and the operating
        // user all read as null.
        JSONObject param = customParam == null ? new JSONObject() : customParam;
        Long rimUser = param.getLong("rim_user");
        String billId = param.getString("billId");
        List<Long> ids = new ArrayList<>(uploadUrls.size());
        for (int i = 0; i < uploadUrls.size(); i++) {
            Object item = uploadUrls.get(i);
            // An entry that is not an object is taken to be the URL itself, written as its string
            // form.
            JSONObject upload = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
            if (!(item instanceof JSONObject)) {
                upload.put("url", String.valueOf(item));
            }
            String url = upload.getString("url");
            // Entries without a URL are skipped, so the answer can be shorter than uploadUrls.
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            // When no name is given, the text after the last '/' is used: "…/files/a.pdf" gives
            // "a.pdf", and a URL with no '/' is used whole because lastIndexOf gives -1 and
            // substring starts at 0.
            String fileName = StringUtils.defaultIfEmpty(upload.getString("fileName"), url.substring(url.lastIndexOf('/') + 1));
            JSONObject data = new JSONObject();
            data.put("attachName", fileName);
            data.put("attachUrl", url);
            data.put("snapshotUrl", url);
            data.put("attachType", upload.getString("fileType"));
            data.put("fileExtension", FileUtils.getFileType(fileName));
            // saveAttach stores this as the attachment's user when it is positive; otherwise it
            // uses the user of the current request.
            data.put("operate_user", param.get(InvoiceSaveConstant.OPERATE_USER_ID));
            // A null row means a new attachment is always created, so uploading the same file
            // again makes another row.
            long attachId = saveAttach(null, data, rimUser);
            // An invoice serial takes precedence over the bill. With neither, the attachment is
            // stored but linked to nothing.
            if (StringUtils.isNotEmpty(serialNo)) {
                linkAttach(attachId, serialNo, null);
            } else if (StringUtils.isNotEmpty(billId)) {
                linkAttach(attachId, null, billId);
            }
            ids.add(attachId);
        }
        // Reads the stored rows back through queryAttaches, so the answer is in id order and
        // includes each attachment's linked serial.
        result.addAll(queryAttaches(ids));
        return result;
    }

    /**
     * One attachment, or null when the id is unknown.
     */
    public JSONObject loadAttachById(Long attachId) {
        if (attachId == null) {
            return null;
        }
        // Reuses the list query so a single attachment gets exactly the same JSON shape and serial
        // lookup as the list does.
        List<Long> ids = new ArrayList<>(1);
        ids.add(attachId);
        List<JSONObject> attaches = queryAttaches(ids);
        return attaches.isEmpty() ? null : attaches.get(0);
    }

    /**
     * The rim_invoice ids and attachment ids of a bill {billId, entityId}: invoiceIds of the
     * invoices its relations use, attachIds of its attachment links.
     */
    public JSONObject getBillInvoiceIdAndAttachId(JSONObject param) {
        // A null param and a missing billId both end in the same exception.
        String billId = param == null ? null : param.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            throw new KDException(ResManager.loadKDString("“单据ID”不能为空。", "ExpenseService_0", "imc-rim-common"));
        }
        QFilter expenseFilter = new QFilter("expense_id", "=", billId);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(expenseFilter);
        // entityId narrows only the invoice relations; the attachment lookup below filters by bill
        // id alone.
        if (StringUtils.isNotEmpty(param.getString("entityId"))) {
            filters.add(new QFilter("entityid", "=", param.getString("entityId")));
        }
        List<String> serialNos = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query(InputEntityConstant.INVOICE_EXPENSE_RELATION, "serial_no",
                filters.toArray(new QFilter[0]))) {
            serialNos.add(relation.getString("serial_no"));
        }
        JSONArray attachIds = new JSONArray();
        for (DynamicObject relation : QueryServiceHelper.query(InputEntityConstant.ATTACH_EXPENSE_RELATION, "attach_id",
                new QFilter[] {expenseFilter}, "id")) {
            // Attachment ids are ordered by the id of the relation row, not by the id of the
            // attachment.
            attachIds.add(relation.getLong("attach_id"));
        }
        JSONObject result = new JSONObject();
        // Serials with no rim_invoice row are dropped, so invoiceIds can be shorter than the
        // number of relations found.
        result.put("invoiceIds", getMainIdBySerialNo(serialNos));
        result.put("attachIds", attachIds);
        return result;
    }

    /**
     * The rim_invoice ids of the serial numbers (those found).
     */
    public List<Long> getMainIdBySerialNo(List<String> serialNos) {
        // Accepts null and answers it, like an empty list, with an empty list and no query.
        List<Long> ids = new ArrayList<>(serialNos == null ? 0 : serialNos.size());
        if (serialNos == null || serialNos.isEmpty()) {
            return ids;
        }
        // A single "in" query; ids come back in query order, not in the order of serialNos, and a
        // serial given twice still matches its rows only once.
        DynamicObjectCollection rows = QueryServiceHelper.query(InputEntityConstant.INVOICE_MAIN, "id",
                new QFilter[] {new QFilter("serial_no", "in", serialNos)});
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Shared loop of both push methods. Each invoice is merged with businessParam, given a default
     * resource, optionally has its files stored, is saved by the service for its invoiceType, and
     * is then linked to fids[i]. This method opens no transaction of its own, so a failure on
     * entry i leaves entries before it saved.
     */
    private List<InvoiceSaveResult> savePushedInvoices(JSONArray invoiceData, JSONArray fids, JSONObject businessParam,
            boolean withFile) {
        if (invoiceData == null || invoiceData.isEmpty()) {
            throw new KDException(ResManager.loadKDString("发票数据不能为空。", "FpzsPluginLocalService_1", "imc-rim-common"));
        }
        List<InvoiceSaveResult> results = new ArrayList<>(invoiceData.size());
        for (int i = 0; i < invoiceData.size(); i++) {
            JSONObject invoice = invoiceData.getJSONObject(i);
            if (businessParam != null) {
                // businessParam wins over the invoice's own keys, and the caller's invoice objects
                // are changed in place.
                invoice.putAll(businessParam);
            }
            if (StringUtils.isEmpty(invoice.getString("resource"))) {
                // Used only when neither the invoice nor businessParam names a resource.
                invoice.put("resource", CollectTypeConstant.wechatcard);
            }
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            // An invoiceType with no save service stops the whole push, and the message names that
            // type.
            if (saveService == null) {
                throw new KDException(String.format(ResManager.loadKDString("发票类型[%s]不支持。", "FpzsPluginLocalService_2",
                        "imc-rim-common"), invoice.getString("invoiceType")));
            }
            if (withFile) {
                // Files are stored before the save, so the saved invoice holds the file-service
                // values rather than the remote URLs.
                storeFiles(invoice);
            }
            InvoiceSaveResult result;
            try {
                result = saveService.save(invoice);
            } catch (MsgException e) {
                // Save errors are rethrown as KDException carrying only the message, so callers
                // handle a single exception type.
                throw new KDException(e.getErrorMsg());
            }
            results.add(result);
            // fids may be null or shorter than invoiceData. Example: three invoices with fids [11]
            // link only the first invoice, to attachment 11; a missing or non-positive id means no
            // link.
            Long attachId = fids == null || i >= fids.size() ? null : fids.getLong(i);
            if (attachId != null && attachId > 0L) {
                // The serial comes from the save result, which is why linking must follow the
                // save.
                linkAttach(attachId, result.getSerialNo(), null);
            }
        }
        return results;
    }

    /**
     * Only values starting with "http" (which includes https) are downloaded; other values are
     * kept as they are. A failed download throws, leaving any keys already handled replaced in the
     * object.
     */
    private static void storeFiles(JSONObject invoice) {
        for (String key : FILE_URL_KEYS) {
            String url = invoice.getString(key);
            if (StringUtils.isEmpty(url) || !url.startsWith("http")) {
                continue;
            }
            String stored = FileUtils.downLoadAndUpload(url);
            if (stored == null) {
                throw new KDException(String.format(ResManager.loadKDString("发票文件下载失败：%s", "FpzsPluginLocalService_3",
                        "imc-rim-common"), url));
            }
            invoice.put(key, stored);
        }
    }

    /**
     * Creates a row when attach is null, otherwise updates it; the same path serves both
     * saveAwsAttach and afterCloseAttachUpload. Returns the primary key that the save assigns.
     */
    private static long saveAttach(DynamicObject attach, JSONObject data, Long rimUser) {
        Date now = new Date();
        if (attach == null) {
            attach = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.ATTACH);
            // create_time is set only on new rows, so an update keeps the original time while
            // update_time moves forward.
            attach.set("create_time", now);
        }
        attach.set("attach_no", data.getString("attachNo"));
        attach.set("attach_name", data.getString("attachName"));
        attach.set("attach_url", data.getString("attachUrl"));
        attach.set("attach_type", data.getString("attachType"));
        attach.set("file_extension", data.getString("fileExtension"));
        attach.set("snapshot_url", data.getString("snapshotUrl"));
        attach.set("remark", data.getString("remark"));
        // A null user leaves rim_user unchanged, so updating a row never clears its owner.
        if (rimUser != null) {
            attach.set("rim_user", rimUser);
        }
        // A positive operating user from the data is kept; zero or a negative value falls back to
        // the user of the current request.
        long userId = BigDecimalUtil.transDecimal(data.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        attach.set("user", userId > 0L ? userId : BigDecimalUtil.transDecimal(RequestContext.get().getUserId()).longValue());
        attach.set("update_time", now);
        SaveServiceHelper.save(new DynamicObject[] {attach});
        return DynamicObjectUtil.getDynamicObjectLongValue(attach.getPkValue());
    }

    /**
     * Links an attachment to an invoice (relation_type 3, relation_id the serial; the bill of
     * another attachment of that invoice is copied) or to a bill (relation_type 1).
     */
    private static void linkAttach(long attachId, String serialNo, String billId) {
        // serialNo is checked first, so billId is used only when no serial is given.
        QFilter attachFilter = new QFilter("attach_id", "=", attachId);
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.ATTACH_EXPENSE_RELATION);
        relation.set("attach_id", attachId);
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialFilter = new QFilter("relation_id", "=", serialNo);
            // An existing link between this attachment and this serial makes the call do nothing,
            // so repeated pushes add no duplicate relation.
            if (QueryServiceHelper.exists(InputEntityConstant.ATTACH_EXPENSE_RELATION, new QFilter[] {attachFilter, serialFilter})) {
                return;
            }
            relation.set("relation_type", 3);
            relation.set("relation_id", serialNo);
            // Takes the bill from any other relation of the same serial, so an attachment added to
            // an invoice that is already on a bill joins that bill too; without one, expense_id
            // stays unset.
            DynamicObject other = QueryServiceHelper.queryOne(InputEntityConstant.ATTACH_EXPENSE_RELATION, "expense_id",
                    new QFilter[] {serialFilter});
            if (other != null) {
                relation.set("expense_id", other.getString("expense_id"));
            }
        } else {
            QFilter expenseFilter = new QFilter("expense_id", "=", billId);
            // The same duplicate check for bill links, keyed by attachment and bill.
            if (QueryServiceHelper.exists(InputEntityConstant.ATTACH_EXPENSE_RELATION, new QFilter[] {attachFilter, expenseFilter})) {
                return;
            }
            relation.set("relation_type", Integer.valueOf(ExpenseConstant.TYPE_ATTACHMENT_RELATION_1));
            // Bill links carry an empty relation_id, which queryAttaches ignores, so such an
            // attachment reports serialNo null.
            relation.set("relation_id", "");
            relation.set("expense_id", billId);
        }
        SaveServiceHelper.save(new DynamicObject[] {relation});
    }

    /**
     * Attachment JSONs of the ids, in id order, each with the invoice serial it is linked to.
     */
    private static List<JSONObject> queryAttaches(List<Long> attachIds) {
        // An empty id list returns at once, before either query.
        List<JSONObject> result = new ArrayList<>(attachIds.size());
        if (attachIds.isEmpty()) {
            return result;
        }
        QFilter idFilter = new QFilter("id", "in", attachIds);
        Map<Long, String> serialMap = new HashMap<>(attachIds.size());
        for (DynamicObject relation : QueryServiceHelper.query(InputEntityConstant.ATTACH_EXPENSE_RELATION,
                "attach_id,relation_type,relation_id", new QFilter[] {new QFilter("attach_id", "in", attachIds)})) {
            // Only relations with a serial count; when an attachment has several, the last one
            // read wins.
            if (StringUtils.isNotEmpty(relation.getString("relation_id"))) {
                serialMap.put(relation.getLong("attach_id"), relation.getString("relation_id"));
            }
        }
        // Sorted by id, and ids with no row are simply absent, so the result can be shorter than
        // attachIds and need not follow its order.
        for (DynamicObject attach : QueryServiceHelper.query(InputEntityConstant.ATTACH, ATTACH_FIELDS,
                new QFilter[] {idFilter}, "id")) {
            JSONObject json = new JSONObject();
            long id = attach.getLong("id");
            json.put("attachId", id);
            json.put("attachNo", attach.getString("attach_no"));
            json.put("attachName", attach.getString("attach_name"));
            json.put("attachUrl", attach.getString("attach_url"));
            json.put("attachType", attach.getString("attach_type"));
            json.put("fileExtension", attach.getString("file_extension"));
            json.put("snapshotUrl", attach.getString("snapshot_url"));
            json.put("remark", attach.getString("remark"));
            json.put("serialNo", serialMap.get(id));
            result.add(json);
        }
        return result;
    }
}
