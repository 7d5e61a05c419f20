package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.stub.server.RemoteStubConfig;
import kd.imc.stub.server.RemoteStubServer;

/**
 * The cloud's file list of a synced invoice onto its JSON: the newest file (an OFD gets its
 * snapshot), mailbox invoices keeping the newest file of each type, and the save-all mode.
 */
class InvoiceFileSaveServiceTest {

    private static RemoteStubServer server;
    private static String ofdUrl;

    @BeforeAll
    static void startServer() throws IOException {
        server = RemoteStubServer.start(0, JSON.parseObject("{\"aws\": {\"clients\": [{\"client_id\": \"c1\", \"client_secret\": \"s1\"}]}}"));
        JSONObject files = new JSONObject();
        files.put("i1.ofd", JSON.parseObject("{\"base64\": \""
                + Base64.getEncoder().encodeToString(RecognitionCheckServiceTest.ofd("24330000000000000001", true)) + "\"}"));
        server.getData().put("files", files);
        ofdUrl = server.getFileUrl("i1.ofd");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @BeforeEach
    void setUp() {
        StubDb.reset();
        ImcConfigUtil.removeCache("rim_config");
        RemoteStubConfig.configure(server);
        RequestContext.get().setOrgId(9300L);
    }

    @Test
    void newestFileOfTheCloudList() {
        JSONObject invoice = invoice(file("1", "pdf", "a.pdf", "P", "2024-05-01 10:00:00"),
                file("2", "OFD", "a.ofd", ofdUrl, "2024-05-01 11:00:00"), file("3", "xml", "a.xml", "X", "2024-05-02 00:00:00"));
        invoice.put("xmlUrl", "x-old");
        InvoiceFileSaveService.setFileInfoFromAWS(invoice);
        assertEquals(ofdUrl, invoice.getString("ofdUrl"));
        assertEquals(ofdUrl, invoice.getString("kdcloudUrl"));
        assertEquals("4", invoice.getString("fileType"));
        assertFalse(invoice.getString("snapshotUrl").isEmpty());
        assertFalse(invoice.getString("pdfUrl").isEmpty());
        assertEquals("", invoice.getString("xmlUrl"));

        // equal times: the layout file wins over the image
        JSONObject tie = invoice(file("1", "jpg", "b.jpg", "J", "2024-05-01 10:00:00"), file("1", "pdf", "b.pdf", "P", "2024-05-01 10:00:00"));
        InvoiceFileSaveService.setFileInfoFromAWS(tie);
        assertEquals("P", tie.getString("kdcloudUrl"));
        assertEquals("1", tie.getString("fileType"));
    }

    @Test
    void mailboxInvoiceKeepsTheNewestFileOfEachType() {
        JSONObject invoice = invoice(file("1", "jpg", "m.jpg", "J", "2024-05-01 10:00:00"),
                file("1", "pdf", "old.pdf", "P1", "2024-05-01 09:00:00"), file("1", "pdf", "new.pdf", "P2", "2024-05-01 12:00:00"),
                file("1", "xml", "m.xml", "X", "2024-05-01 10:00:00"), file("2", "ofd", "m.ofd", "O", "2024-05-03 10:00:00"));
        invoice.put("resource", "邮箱取票");
        invoice.put("ofdUrl", "o-old");
        InvoiceFileSaveService.setFileInfoFromAWS(invoice);
        assertEquals("P2", invoice.getString("pdfUrl"));
        assertEquals("P2", invoice.getString("kdcloudUrl"));
        assertEquals("new.pdf", invoice.getString("fileName"));
        assertEquals("J", invoice.getString("snapshotUrl"));
        assertEquals("X", invoice.getString("awsXmlUrl"));
        assertEquals("", invoice.getString("ofdUrl"));
        assertEquals("pdf", invoice.getString("fileType"));
    }

    @Test
    void saveAllModeKeepsEveryLayoutFile() {
        ImcConfigUtil.putCache("rim_config", "his_save_all_files", "1");
        JSONObject invoice = invoice(file("1", "xml", "s.xml", "X", "2024-05-01 10:00:00"),
                file("2", "pdf", "s.pdf", "P", "2024-05-01 11:00:00"), file("1", "ofd", "s.ofd", ofdUrl, "2024-05-01 09:00:00"),
                file("1", "png", "s.png", "I", "2024-05-02 10:00:00"));
        InvoiceFileSaveService.setFileInfo4Push(invoice);
        assertEquals(ofdUrl, invoice.getString("ofdUrl"));
        assertEquals(ofdUrl, invoice.getString("kdcloudUrl"));
        assertEquals("X", invoice.getString("xmlUrl"));
        assertEquals("4", invoice.getString("fileType"));
        assertFalse(invoice.getString("snapshotUrl").isEmpty());
    }

    private static JSONObject invoice(JSONObject... files) {
        JSONObject invoice = new JSONObject();
        JSONArray list = new JSONArray();
        for (JSONObject file : files) {
            list.add(file);
        }
        invoice.put("invoiceFiles", list);
        return invoice;
    }

    private static JSONObject file(String resource, String ext, String name, String url, String updateTime) {
        JSONObject file = new JSONObject();
        file.put("resource", resource);
        file.put("fileExtends", ext);
        file.put("fileName", name);
        file.put("url", url);
        file.put("updateTime", updateTime);
        return file;
    }
}
