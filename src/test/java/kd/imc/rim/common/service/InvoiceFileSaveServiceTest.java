/*
 * Tests how InvoiceFileSaveService copies the file list in invoiceFiles onto the URL fields of the
 * invoice JSON. setFileInfoFromAWS picks the newest file by updateTime, fills kdcloudUrl, fileType
 * and the matching URL field, and empties fields that the choice does not cover. An invoice whose
 * resource is the mailbox source instead keeps the newest file of each extension. setFileInfo4Push
 * runs with the rim_config his_save_all_files flag set and keeps every layout file, and an OFD is
 * registered once on the StandIn server so that a snapshot can be made from it.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * The cloud's file list of a synced invoice onto its JSON: the newest file (an OFD gets its
 * snapshot), mailbox invoices keeping the newest file of each type, and the save-all mode.
 */
class InvoiceFileSaveServiceTest {

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + "}");

    /**
     * Set once in addOfd and shared by every test that needs a real OFD behind its URL.
     */
    private static String ofdUrl;

    @BeforeAll
    static void addOfd() throws IOException {
        // A signed OFD from the recognition test's builder gives the snapshot assertions a real
        // package to work from.
        ofdUrl = STAND_IN.server().addFile("i1.ofd", RecognitionCheckServiceTest.ofd("24330000000000000001", true), null);
    }

    @BeforeEach
    void setUp() {
        // The config cache is cleared so that the save-all flag put by one test cannot reach the
        // others.
        ImcConfigUtil.removeCache("rim_config");
        RequestContext.get().setOrgId(9300L);
    }

    @Test
    void newestFileOfTheCloudList() {
        // The xml file is the newest by time, yet the OFD is expected to win, so xml does not
        // compete for the main file on this path.
        JSONObject invoice = invoice(file("1", "pdf", "a.pdf", "P", "2024-05-01 10:00:00"),
                file("2", "OFD", "a.ofd", ofdUrl, "2024-05-01 11:00:00"), file("3", "xml", "a.xml", "X", "2024-05-02 00:00:00"));
        // A stale xmlUrl is seeded to show that fields outside the chosen file are reset to empty.
        invoice.put("xmlUrl", "x-old");
        InvoiceFileSaveService.setFileInfoFromAWS(invoice);
        assertEquals(ofdUrl, invoice.getString("ofdUrl"));
        assertEquals(ofdUrl, invoice.getString("kdcloudUrl"));
        // fileType 4 is the code for an OFD choice; the tie case below expects 1 for a pdf.
        assertEquals("4", invoice.getString("fileType"));
        assertFalse(invoice.getString("snapshotUrl").isEmpty());
        // pdfUrl is expected to be non-empty even though the chosen main file is the OFD.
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
        // The two pdfs differ only by time, and the later P2 must be kept. The ofd is the newest
        // file of all but carries resource 2, and it is expected to be dropped, which clears the
        // seeded ofdUrl.
        JSONObject invoice = invoice(file("1", "jpg", "m.jpg", "J", "2024-05-01 10:00:00"),
                file("1", "pdf", "old.pdf", "P1", "2024-05-01 09:00:00"), file("1", "pdf", "new.pdf", "P2", "2024-05-01 12:00:00"),
                file("1", "xml", "m.xml", "X", "2024-05-01 10:00:00"), file("2", "ofd", "m.ofd", "O", "2024-05-03 10:00:00"));
        invoice.put("resource", "邮箱取票");
        invoice.put("ofdUrl", "o-old");
        InvoiceFileSaveService.setFileInfoFromAWS(invoice);
        assertEquals("P2", invoice.getString("pdfUrl"));
        assertEquals("P2", invoice.getString("kdcloudUrl"));
        assertEquals("new.pdf", invoice.getString("fileName"));
        // On this path the jpg becomes the snapshot and the xml goes to awsXmlUrl rather than
        // xmlUrl.
        assertEquals("J", invoice.getString("snapshotUrl"));
        assertEquals("X", invoice.getString("awsXmlUrl"));
        assertEquals("", invoice.getString("ofdUrl"));
        // Here fileType is the extension itself, not a numeric code as on the newest-file path.
        assertEquals("pdf", invoice.getString("fileType"));
    }

    @Test
    void saveAllModeKeepsEveryLayoutFile() {
        // Turns on the save-all mode for this test only; setUp clears it again before the next
        // one.
        ImcConfigUtil.putCache("rim_config", "his_save_all_files", "1");
        // The OFD is the oldest file, yet it becomes the main file, and the xml is kept beside it
        // instead of being emptied.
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

    /**
     * Wraps the files, in the given order, as the invoiceFiles array that the service reads.
     */
    private static JSONObject invoice(JSONObject... files) {
        JSONObject invoice = new JSONObject();
        JSONArray list = new JSONArray();
        for (JSONObject file : files) {
            list.add(file);
        }
        invoice.put("invoiceFiles", list);
        return invoice;
    }

    /**
     * updateTime uses the yyyy-MM-dd HH:mm:ss form, which the newest-file choice compares.
     */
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
