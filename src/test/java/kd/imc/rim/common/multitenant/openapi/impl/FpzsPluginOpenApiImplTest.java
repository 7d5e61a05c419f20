/*
 * Calls FpzsPluginOpenApiImpl.doCustomService through call(), which wraps a method name and its
 * parameter as reqMethod and reqParam, and reads each ApiResult. The first test chains the calls:
 * attachments saved by saveAwsAttach give ids that dealWxPushInvoiceData then links to invoice W1,
 * and later queries find the attachment through that link. The file push fetches a PDF served by
 * STAND_IN and expects it stored under a new URL, and the last test saves bill relations and an
 * org config before reading them back. setUp fixes user, org and tenant in RequestContext, because
 * pushed invoices take the request org.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * The nine calls of the invoice assistant's mobile plugin (FpzsPluginOpenApiImpl ->
 * FpzsPluginLocalService).
 */
class FpzsPluginOpenApiImplTest {

    private static final long ORG_ID = 100L;

    /**
     * STAND_IN serves wx.pdf as a small base64 body; missing.pdf is not served, which makes the
     * second push in the file test fail.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{\"files\": {\"wx.pdf\": {\"base64\": \""
            + Base64.getEncoder().encodeToString("%PDF-1.4 wx".getBytes(StandardCharsets.UTF_8)) + "\"}}}");

    @BeforeEach
    void setUp() {
        RequestContext rc = RequestContext.get();
        rc.setUserId("10");
        rc.setOrgId(ORG_ID);
        rc.setTenantId("tenant-1");
    }

    @Test
    void pushedInvoicesAndTheirAttachments() {
        // The data is the list of new attachment ids, one for each entry of attachmentDatas.
        List<Long> attachIds = (List<Long>) call("saveAwsAttach", JSON.parseObject("{\"rimUser\": 7, \"attachmentDatas\": ["
                + "{\"attachNo\": \"A-1\", \"attachName\": \"发票照片.jpg\", \"attachUrl\": \"rim/a1.jpg\"}]}")).getData();
        assertEquals(1, attachIds.size());

        JSONObject push = new JSONObject();
        push.put("invoiceData", JSON.parseArray("[" + invoiceJson("W1", "22220001") + "]"));
        // fids bind the pushed invoice to the attachments just saved; loadAttachById below shows
        // the link by returning W1.
        push.put("fids", attachIds);
        push.put("businessParam", JSON.parseObject("{\"rim_user\": 7}"));
        ApiResult pushed = call("dealWxPushInvoiceData", push);
        assertTrue(pushed.isSuccess(), pushed.getMessage());
        // The data is the list of main ids of the saved invoices.
        Long mainId = ((List<Long>) pushed.getData()).get(0);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,org,resource",
                new QFilter[] {new QFilter("serial_no", "=", "W1")});
        assertEquals(mainId.longValue(), invoice.getLong("id"));
        // invoiceJson carries no org, so ORG_ID here comes from the request context.
        assertEquals(ORG_ID, invoice.getLong("org"));
        // An unknown serial number is skipped, and the id of W1 is still returned first.
        assertEquals(mainId, ((List<Long>) call("getMainIdBySerialNo", JSON.parseObject("{\"serialNos\": [\"W1\", \"NO\"]}")).getData()).get(0));

        JSONObject attach = (JSONObject) call("loadAttachById", JSON.parseObject("{\"attachId\": " + attachIds.get(0) + "}")).getData();
        assertEquals("W1", attach.getString("serialNo"));
        JSONObject list = new JSONObject();
        list.put("attachIds", attachIds);
        assertEquals(1, ((JSONArray) call("getFpzsAttachList", list).getData()).size());
        list.put("invoiceSerialNos", JSON.parseArray("[\"W1\"]"));
        // Adding W1 to invoiceSerialNos drops the one attachment that is bound to W1.
        assertEquals(0, ((JSONArray) call("getFpzsAttachList", list).getData()).size());

        JSONArray uploaded = (JSONArray) call("afterCloseAttachUpload", JSON.parseObject("{\"serialNo\": \"W1\","
                + " \"customParam\": {\"rim_user\": 7}, \"uploadUrls\": [{\"url\": \"rim/up/2.png\"}]}")).getData();
        // The file name is the last part of the uploaded URL, so rim/up/2.png gives 2.png, and the
        // new attachment is bound to serial W1.
        assertEquals("2.png", uploaded.getJSONObject(0).getString("attachName"));
        assertEquals("W1", uploaded.getJSONObject(0).getString("serialNo"));

        ApiResult unknownType = call("dealWxPushInvoiceData", JSON.parseObject("{\"invoiceData\": [{\"invoiceType\": \"999\"}]}"));
        assertFalse(unknownType.isSuccess());
        // An unknown invoice type fails the push, and the message names that type.
        assertTrue(unknownType.getMessage().contains("999"), unknownType.getMessage());
    }

    @Test
    void pushWithFilesStoresThemLocally() {
        JSONObject invoice = JSON.parseObject(invoiceJson("W2", "22220002"));
        // The invoice gets the URL of the served PDF, which the push has to download.
        invoice.put("pdfUrl", STAND_IN.server().getFileUrl("wx.pdf"));
        JSONObject push = new JSONObject();
        push.put("invoiceData", JSON.parseArray("[" + invoice.toJSONString() + "]"));
        ApiResult pushed = call("dealWxPushInvoiceDataWithFile", push);
        assertTrue(pushed.isSuccess(), pushed.getMessage());
        String stored = ((JSONObject) pushed.getData()).getJSONArray("invoices").getJSONObject(0).getString("pdfUrl");
        // The stored URL points at the local copy, not at the source, and it matches pdf_url in
        // rim_invoice_file.
        assertNotEquals(STAND_IN.server().getFileUrl("wx.pdf"), stored);
        assertEquals(stored, QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url",
                new QFilter[] {new QFilter("serial_no", "=", "W2")}).getString("pdf_url"));

        invoice.put("pdfUrl", STAND_IN.server().getFileUrl("missing.pdf"));
        push.put("invoiceData", JSON.parseArray("[" + invoice.toJSONString() + "]"));
        // A file that cannot be fetched fails the whole push.
        assertFalse(call("dealWxPushInvoiceDataWithFile", push).isSuccess());
    }

    @Test
    void billIdsAndConfig() {
        // The relations of bill B1 are saved before W3 exists; the push below creates the invoice
        // they point to.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
        relation.set("expense_id", "B1");
        relation.set("serial_no", "W3");
        DynamicObject attachRelation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
        attachRelation.set("expense_id", "B1");
        attachRelation.set("attach_id", 55L);
        // Relation type 1 binds attachment 55 to bill B1.
        attachRelation.set("relation_type", 1);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("rim_fpzs_config");
        config.set("org", ORG_ID);
        config.set("upload_max_size", "20");
        SaveServiceHelper.save(new DynamicObject[] {relation, attachRelation, config});
        call("dealWxPushInvoiceData", JSON.parseObject("{\"invoiceData\": [" + invoiceJson("W3", "22220003") + "]}"));

        // Both lists are resolved from the bill id alone.
        JSONObject ids = (JSONObject) call("getBillInvoiceIdAndAttachId", JSON.parseObject("{\"billId\": \"B1\"}")).getData();
        assertEquals(1, ids.getJSONArray("invoiceIds").size());
        assertEquals(55L, ids.getJSONArray("attachIds").getLongValue(0));

        // The config of the request org comes back as Base64 of its JSON text, so it is decoded
        // before reading.
        String encoded = (String) call("getFpzsConfig", new JSONObject()).getData();
        JSONObject decoded = JSON.parseObject(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        assertEquals("20", decoded.getString("upload_max_size"));
    }

    private static ApiResult call(String method, Object param) {
        JSONObject body = new JSONObject();
        body.put("reqMethod", method);
        body.put("reqParam", param);
        return new FpzsPluginOpenApiImpl().doCustomService(body);
    }

    /**
     * A special paper invoice with 100 plus 13 tax making 113 and check status "1", with no org
     * and no buyer or seller.
     */
    private static String invoiceJson(String serialNo, String invoiceNo) {
        return "{\"serialNo\": \"" + serialNo + "\", \"invoiceType\": \"" + InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()
                + "\", \"invoiceCode\": \"3300231130\", \"invoiceNo\": \"" + invoiceNo + "\", \"invoiceDate\": \"2024-05-06\","
                + " \"invoiceAmount\": \"100.00\", \"totalTaxAmount\": \"13.00\", \"totalAmount\": \"113.00\", \"checkStatus\": \"1\"}";
    }
}
