/*
 * Builds PDFs whose pages carry invoice text, uploads them, and checks the fields that
 * ItextPdfUtils.extractpdf and analysis read from that text. makePdf draws each string as one line
 * in a font whose character codes equal their Unicode code points, so text extraction gives back
 * exactly the lines written. makeFont builds that font's dictionaries. The first test also checks
 * that a file holding several invoices is split into one JPEG per page in the attachment store.
 */
package kd.imc.rim.common.utils.itextpdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Digital invoices read from the text of an uploaded PDF, through the PDF splitter of the
 * recognition path.
 */
class DigitalPdfInvoiceTest {

    /**
     * A whole special invoice on one page: type header, number, date, buyer and seller names on
     * one line and their tax numbers on the next, column headings, one item line, totals, and the
     * total in words and figures, then the drawer.
     */
    private static final String[] SPECIAL = {"电子发票（增值税专用发票）", "发票号码：24312000000000000001",
        "开票日期：2024年03月15日", "名称：甲公司    名称：乙公司",
        "统一社会信用代码/纳税人识别号：91310000MA1FL0001X    统一社会信用代码/纳税人识别号：91310000MA1FL0002Y",
        "项目名称 规格型号 单位 数量 单价 金额 税率/征收率 税额", "*信息技术服务*软件服务 项 1 100.00 100.00 13% 13.00",
        "合 计 ¥100.00 ¥13.00", "价税合计（大写） 壹佰壹拾叁圆整 （小写）¥113.00", "开票人：张三"};

    /**
     * First page of an ordinary invoice that goes on over two pages; its date has no leading zeros
     * and its item line has no unit.
     */
    private static final String[] ORDINARY_FIRST = {"电子发票（普通发票）", "发票号码：24312000000000000002",
        "开票日期：2024年3月5日", "名称：丙公司    名称：丁公司", "*餐饮服务*餐费 1 50.00 50.00 6% 3.00"};

    /**
     * Second page of the same invoice, with the same number: a tax-exempt item line whose tax is
     * written as asterisks, then the totals.
     */
    private static final String[] ORDINARY_LAST = {"电子发票（普通发票）", "发票号码：24312000000000000002",
        "*农产品*蔬菜 公斤 2 10.00 20.00 免税 ***", "合 计 ¥70.00 ¥3.00", "（小写）¥73.00"};

    @BeforeEach
    void resetData() {
        StubDb.reset();
    }

    @Test
    void invoicesOfAnUploadedPdfAreReadPerPageAndThePagesSplit() throws IOException {
        // This gives pages 1 to 4: the special invoice, an attachment page with no invoice, then
        // the two pages of the ordinary invoice.
        byte[] pdf = makePdf(SPECIAL, new String[]{"附件：对账说明"}, ORDINARY_FIRST, ORDINARY_LAST);
        String url = FileConvertUtils.upload(pdf, "pdf");

        FormFileEntity entity = ItextPdfUtils.extractpdf(url, "bill.pdf", null);

        assertTrue(entity.getSuccess());
        JSONArray invoices = entity.getInvoiceInfo();
        assertEquals(2, invoices.size());
        JSONObject special = invoices.getJSONObject(0);
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), special.getLong("invoiceType"));
        assertEquals("24312000000000000001", special.getString("invoiceNo"));
        // The written date is expected back as year-month-day joined with dashes.
        assertEquals("2024-03-15", special.getString("invoiceDate"));
        // The first tax number on the shared line is the buyer's and the second name is the
        // seller's, so the left column is read as buyer and the right as seller.
        assertEquals("91310000MA1FL0001X", special.getString("buyerTaxNo"));
        assertEquals("乙公司", special.getString("salerName"));
        assertEquals("100.00", special.getString("invoiceAmount"));
        assertEquals("113.00", special.getString("totalAmount"));
        assertEquals("张三", special.getString("drawer"));
        assertEquals(1, special.getIntValue("pageNo"));
        JSONObject line = special.getJSONArray("items").getJSONObject(0);
        assertEquals("*信息技术服务*软件服务", line.getString("goodsName"));
        assertEquals("项", line.getString("unit"));
        assertEquals("1", line.getString("num"));
        // The rate printed as a percentage is expected as a decimal fraction: 13% gives 0.13.
        assertEquals("0.13", line.getString("taxRate"));

        // one invoice over pages 3 and 4: the lines of both, the totals of the last page
        JSONObject ordinary = invoices.getJSONObject(1);
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), ordinary.getLong("invoiceType"));
        // A month and day written without leading zeros are expected back padded to two digits.
        assertEquals("2024-03-05", ordinary.getString("invoiceDate"));
        assertEquals(3, ordinary.getIntValue("pageNo"));
        // The total is that of the last page: 70.00 of amount plus 3.00 of tax gives 73.00.
        assertEquals("73.00", ordinary.getString("totalAmount"));
        JSONArray lines = ordinary.getJSONArray("items");
        // One item line comes from each page, 50.00 from page 3 and 20.00 from page 4, which add
        // up to the 70.00 amount.
        assertEquals(2, lines.size());
        assertEquals("50.00", lines.getJSONObject(0).getString("unitPrice"));
        assertEquals("免税", lines.getJSONObject(1).getString("taxRate"));
        // The exempt line keeps its rate text as written, and its asterisked tax is read as 0.
        assertEquals("0", lines.getJSONObject(1).getString("taxAmount"));

        // more than one invoice: every page is stored as an image for recognition
        assertEquals(4, entity.getSubFileList().size());
        try (InputStream image = FileServiceFactory.getAttachmentFileService()
                .getInputStream(entity.getSubFileList().get(3).getFileUrl())) {
            byte[] jpg = FileUtils.getByte(image);
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored page is a JPEG.
            assertEquals((byte) 0xFF, jpg[0]);
            assertEquals((byte) 0xD8, jpg[1]);
        }
    }

    @Test
    void onlyDigitalVatInvoicesAreTakenFromTheText() throws IOException {
        // A rail ticket is not one of the VAT types, and this 10-digit number is shorter than the
        // 20 digits of the invoices above, so neither page is expected to yield an invoice.
        String[] railTicket = {"电子发票（铁路电子客票）", "发票号码：24312000000000000003", "开票日期：2024年03月15日"};
        String[] noNumber = {"电子发票（普通发票）", "发票号码：2431200000", "开票日期：2024年03月15日"};

        assertEquals(0, ItextPdfUtils.analysis(makePdf(railTicket, noNumber), true).size());
    }

    /**
     * A PDF with one page per text array, one line per string. The font maps each character code
     * to its own code point (Identity-H with a ToUnicode map), so the text reads back as written.
     */
    private static byte[] makePdf(String[]... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            // The TreeSet keeps each character once and in order, so the ToUnicode map lists every
            // code once, ascending.
            Set<Character> chars = new TreeSet<>();
            for (String[] page : pages) {
                for (String text : page) {
                    for (char c : text.toCharArray()) {
                        chars.add(c);
                    }
                }
            }
            // The code space range declares two-byte codes, matching the four hex digits per
            // character written in the content stream.
            StringBuilder cmap = new StringBuilder("/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                    + "/CMapName /Test-UCS def /CMapType 2 def\n1 begincodespacerange <0000> <FFFF> endcodespacerange\n");
            List<Character> list = new ArrayList<>(chars);
            // Entries are written in beginbfchar sections of at most 100, the most one section may
            // hold in a CMap; 230 characters, for example, give sections of 100, 100 and 30.
            for (int i = 0; i < list.size(); i += 100) {
                List<Character> block = list.subList(i, Math.min(i + 100, list.size()));
                cmap.append(block.size()).append(" beginbfchar\n");
                for (char c : block) {
                    // Each entry maps a code to the same Unicode value; the letter A, for
                    // instance, gives <0041> <0041>.
                    cmap.append(String.format("<%04X> <%04X>%n", (int) c, (int) c));
                }
                cmap.append("endbfchar\n");
            }
            cmap.append("endcmap CMapName currentdict /CMap defineresource pop end end\n");
            COSStream toUnicode = doc.getDocument().createCOSStream();
            try (OutputStream os = toUnicode.createOutputStream()) {
                os.write(cmap.toString().getBytes(StandardCharsets.US_ASCII));
            }
            // One font dictionary is shared by the resources of every page.
            COSDictionary font = makeFont(toUnicode);
            for (String[] lines : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                PDResources resources = new PDResources();
                COSDictionary fonts = new COSDictionary();
                fonts.setItem(COSName.getPDFName("F1"), font);
                resources.getCOSObject().setItem(COSName.FONT, fonts);
                page.setResources(resources);
                // Begins text in font F1 at 6 points, positioned at x 20 and y 800 near the top of
                // the A4 page, with a leading of 9 so each T* moves one line down.
                StringBuilder content = new StringBuilder("BT /F1 6 Tf 20 800 Td 9 TL\n");
                for (String text : lines) {
                    // Each line is written as a hex string of UTF-16 units, four digits per
                    // character; under Identity-H these are the CIDs, and the ToUnicode map turns
                    // them back into the same characters.
                    content.append('<');
                    for (char c : text.toCharArray()) {
                        content.append(String.format("%04X", (int) c));
                    }
                    // Tj shows the string, and T* moves to the start of the next line by the
                    // leading.
                    content.append("> Tj T*\n");
                }
                content.append("ET\n");
                PDStream stream = new PDStream(doc);
                try (OutputStream os = stream.createOutputStream()) {
                    os.write(content.toString().getBytes(StandardCharsets.US_ASCII));
                }
                page.setContents(stream);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Saving must happen inside the try block, before try-with-resources closes the
            // document.
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Builds a Type0 font with Identity-H encoding over a CIDFontType2 descendant that has no
     * embedded font program; text extraction relies only on the ToUnicode map, and the descriptor
     * supplies the metrics entries a font descriptor must have.
     */
    private static COSDictionary makeFont(COSStream toUnicode) {
        COSDictionary systemInfo = new COSDictionary();
        systemInfo.setString(COSName.REGISTRY, "Adobe");
        systemInfo.setString(COSName.ORDERING, "Identity");
        systemInfo.setInt(COSName.SUPPLEMENT, 0);
        COSDictionary descriptor = new COSDictionary();
        descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
        descriptor.setName(COSName.FONT_NAME, "TestFont");
        // Flag value 4 is the Symbolic bit of the descriptor flags.
        descriptor.setInt(COSName.FLAGS, 4);
        descriptor.setItem(COSName.FONT_BBOX, new PDRectangle(0, -200, 1000, 1100));
        descriptor.setInt(COSName.ITALIC_ANGLE, 0);
        descriptor.setInt(COSName.ASCENT, 880);
        descriptor.setInt(COSName.DESCENT, -120);
        descriptor.setInt(COSName.CAP_HEIGHT, 700);
        descriptor.setInt(COSName.STEM_V, 80);
        COSDictionary cidFont = new COSDictionary();
        cidFont.setItem(COSName.TYPE, COSName.FONT);
        cidFont.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE2);
        cidFont.setName(COSName.BASE_FONT, "TestFont");
        cidFont.setItem(COSName.CIDSYSTEMINFO, systemInfo);
        cidFont.setItem(COSName.FONT_DESC, descriptor);
        // DW 1000 gives every glyph the same default width of one em, so no W array is needed.
        cidFont.setInt(COSName.DW, 1000);
        // The Identity CIDToGIDMap makes each CID its own glyph index.
        cidFont.setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY);
        COSArray descendants = new COSArray();
        descendants.add(cidFont);
        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE0);
        font.setName(COSName.BASE_FONT, "TestFont");
        font.setItem(COSName.ENCODING, COSName.IDENTITY_H);
        font.setItem(COSName.DESCENDANT_FONTS, descendants);
        font.setItem(COSName.TO_UNICODE, toUnicode);
        return font;
    }
}
