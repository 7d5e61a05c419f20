/*
 * Uploads blank PDFs, which hold no invoice text, and checks ItextPdfUtils.extractpdf on them. The
 * checks cover the split into one JPEG per page named after the upload, the reuse of an earlier
 * split for the same bytes, the refusal of a file over the configured page limit, and a failed
 * result for an empty file. setUp clears the two config types the test writes, so a setting from
 * one test can't reach another.
 */
package kd.imc.rim.common.utils.itextpdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.StubDb;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * A PDF without readable invoices is split into one image per page for recognition; the split is
 * kept by content, and the page limit stops long files.
 */
class ItextPdfUtilsTest {

    @BeforeEach
    void setUp() {
        StubDb.reset();
        ImcConfigUtil.removeCache("rim_fpzs");
        ImcConfigUtil.removeCache("rim_pdf_split");
    }

    @Test
    void scannedPagesAreSplitOnceAndLongFilesStopped() throws IOException {
        ImcConfigUtil.putCache("rim_pdf_split", "dpi", "40");
        byte[] pdf = blankPdf(2);
        String url = FileConvertUtils.upload(pdf, "pdf");
        FormFileEntity split = ItextPdfUtils.extractpdf(url, "scan.pdf", null);
        assertEquals(2, split.getSubFileList().size());
        // A sub-file is named after the upload without its extension, plus a zero-based page
        // index, so the second page of scan.pdf is scan_1.jpg.
        assertEquals("scan_1.jpg", split.getSubFileList().get(1).getFileName());
        assertEquals(Boolean.FALSE, split.getSignatureFlag());
        // A hash of the file's content is expected to be recorded with the split.
        assertNotNull(split.getFileHash());

        // the same content again: the kept split, under its first name
        String again = FileConvertUtils.upload(pdf, "pdf");
        FormFileEntity cached = ItextPdfUtils.extractpdf(again, "copy.pdf", null);
        // The name stays scan_0.jpg rather than copy_0.jpg, and the URL is the same, so the
        // earlier split was returned instead of a new one.
        assertEquals("scan_0.jpg", cached.getSubFileList().get(0).getFileName());
        assertEquals(split.getSubFileList().get(0).getFileUrl(), cached.getSubFileList().get(0).getFileUrl());

        // With maxpdfpage set to 2, a file of 3 pages is over the limit and is expected to be
        // refused with a MsgException.
        ImcConfigUtil.putCache("rim_fpzs", "maxpdfpage", "2");
        String longFile = FileConvertUtils.upload(blankPdf(3), "pdf");
        MsgException limit = assertThrows(MsgException.class, () -> ItextPdfUtils.extractpdf(longFile, "long.pdf", null));
        assertEquals("0300", limit.getErrorCode());

        // Zero bytes are not a PDF, and extractpdf is expected to report failure on the entity
        // rather than throw.
        FormFileEntity empty = ItextPdfUtils.extractpdf(FileConvertUtils.upload(new byte[0], "pdf"), "e.pdf", null);
        assertFalse(empty.getSuccess());
    }

    /**
     * The pages are empty, so there is no text to read and every page goes to the image split.
     */
    private static byte[] blankPdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
