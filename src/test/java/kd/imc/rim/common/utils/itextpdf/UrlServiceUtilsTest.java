/*
 * Checks the URLs and preview settings that UrlServiceUtils builds for an attachment path. setUp
 * binds a session id and an account id to the thread's RequestContext and stores a csrf token on
 * that session; the URLs are expected to carry these as kd_cs_ticket and accountId. tearDown
 * unbinds both, so later tests on the thread see no session. The preview type is expected to
 * follow the file's extension and the rim_file_show, rim_fpzs and rim_plugin_viewinvoice settings,
 * which are cleared before each test.
 */
package kd.imc.rim.common.utils.itextpdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.session.SessionDAOFactory;
import kd.bos.stub.StubDb;
import kd.bos.url.UrlService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;

/**
 * Preview and download URLs of attachments: the session's anti-forgery token and ticket, and the
 * previewer chosen by file type and settings.
 */
class UrlServiceUtilsTest {

    /**
     * Relative attachment paths are expected to be turned into URLs below this domain.
     */
    private static final String DOMAIN = UrlService.getDomainContextUrl();

    @BeforeEach
    void setUp() {
        StubDb.reset();
        for (String type : new String[] {"rim_file_show", "rim_fpzs", "rim_plugin_viewinvoice"}) {
            ImcConfigUtil.removeCache(type);
        }
        RequestContext rc = RequestContext.get();
        rc.setGlobalSessionId("sess-1");
        rc.setAccountId("acct-1");
        // This token is the value the URLs are expected to carry as kd_cs_ticket.
        SessionDAOFactory.getSessionDAO("sess-1").setAttribute("kdCsrfToken", "csrf-1");
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setGlobalSessionId(null);
        RequestContext.get().setAccountId(null);
    }

    @Test
    void previewOfAStoredPdf() throws Exception {
        String path = "rim/invoice/a.pdf";
        Map<String, String> preview = UrlServiceUtils.getAttachmentPreviewUrlAndType(path, "1", "a.pdf");
        String url = preview.get("url");
        assertTrue(url.startsWith(DOMAIN + "/attachment/preview/rim/invoice/a.pdf?kdedcba="));
        assertTrue(url.endsWith("&kd_cs_ticket=csrf-1&accountId=acct-1"));
        // The token lies between kdedcba= (8 characters) and &kd_cs_ticket; it is URL-decoded
        // first and then Base64-decoded.
        String token = URLDecoder.decode(url.substring(url.indexOf("kdedcba=") + 8, url.indexOf("&kd_cs_ticket")), "UTF-8");
        // The decoded token is expected to begin with the session id followed by two tildes.
        assertTrue(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8).startsWith("sess-1~~"));
        assertTrue(preview.get("downloadUrl").startsWith(DOMAIN + "/attachment/download/rim/invoice/a.pdf?kdedcba="));
        assertEquals("0", preview.get("previewType"));
        assertEquals("pdf", preview.get("fileType"));
        // The preview file name is the 32-digit MD5 hex of the whole path, plus the file's
        // extension.
        assertEquals(MD5.md5Hex(path) + ".pdf", preview.get("fileName"));
        assertEquals("word", preview.get("fileDocumentType"));

        // a full URL keeps its token once, and the domain can be swapped
        String download = UrlServiceUtils.getDownloadUrl("http://files.example.com/a.pdf?kdedcba=x");
        // The URL already carries its own token, so only the ticket and the account are expected
        // to be appended.
        assertEquals("http://files.example.com/a.pdf?kdedcba=x&kd_cs_ticket=csrf-1&accountId=acct-1", download);
        // The two-argument form is expected to build the URL below the given domain instead of the
        // host's.
        assertTrue(UrlServiceUtils.getDownloadUrl(path, "https://erp.example.com").startsWith("https://erp.example.com/attachment/download/"));
        // The given domain and the path, which starts with a slash, are joined with nothing in
        // between.
        assertEquals("https://erp.example.com/icons/pdf.png", UrlServiceUtils.getFileFullUrl("/icons/pdf.png", "https://erp.example.com"));
    }

    @Test
    void previewerFollowsFileTypeAndSettings() {
        ImcConfigUtil.putCache("rim_plugin_viewinvoice", "wps_domain", "https://wps.example.com");
        ImcConfigUtil.putCache("rim_fpzs", "preview_replaceurl", "https://proxy.example.com");
        // With a WPS domain and a replace URL configured, a spreadsheet is expected to get preview
        // type 2, the replace URL and the cell document type.
        Map<String, String> excel = UrlServiceUtils.getAttachmentPreviewUrlAndType("rim/list.xlsx", null, null);
        assertEquals("2", excel.get("previewType"));
        assertEquals("https://proxy.example.com", excel.get("replaceurl"));
        assertEquals("cell", excel.get("fileDocumentType"));

        ImcConfigUtil.putCache("rim_file_show", "previewtype", "3");
        // A previewtype setting of 3 is not expected to change images: this JPG keeps preview type
        // 0, and its upper-case extension is reported in lower case.
        Map<String, String> image = UrlServiceUtils.getAttachmentPreviewUrlAndType("rim/scan", "2", "scan.JPG");
        assertEquals("0", image.get("previewType"));
        assertEquals("jpg", image.get("fileType"));
        ImcConfigUtil.putCache("rim_file_show", "previewtype", "2");
        // A previewtype setting of 2 is expected to give a Word file the configured WPS domain and
        // the request context's account.
        Map<String, String> wps = UrlServiceUtils.getAttachmentPreviewUrlAndType("rim/a.docx", null, null);
        assertEquals("https://wps.example.com", wps.get("wpsDomain"));
        assertEquals("acct-1", wps.get("accountId"));
    }
}
