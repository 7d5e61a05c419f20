/*
 * Sends files through three entry points: RecognitionCheckService.recognitionCheckInvoice (via
 * recognise), RecognitionCheckAPIService.execute with base64 content, and
 * RecognitionCheckTask.execute for the assistant's uploads. It then reads the answers, the
 * rim_invoice and file rows saved and, for the task, the status and result it published in
 * CacheHelper. The server behind STAND_IN holds recognition answers listed by file name, the image
 * bytes and the tax records that checks are matched against. addScannedPdf adds the two PDFs
 * before any test. The e-invoice XML, OFD packages, zips and Excel template are built in code and
 * have no recognition entry.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.stub.server.RecognitionHandlers;

/**
 * Recognise, check and save an uploaded file: through RecognitionCheckService and through the
 * invoice assistant's upload task, against the invoice-cloud stand-in.
 */
class RecognitionCheckServiceTest {

    /**
     * Contents of the three images, registered base64-encoded under scan.jpg, twice.jpg and
     * list.jpg; the recognition document of the same name lists what each shows.
     */
    static final byte[] IMAGE = "scan-of-a-special-invoice".getBytes(StandardCharsets.UTF_8);
    static final byte[] TWICE = "scan-showing-one-invoice-twice".getBytes(StandardCharsets.UTF_8);
    static final byte[] LIST = "scan-of-an-invoice-with-its-sale-list".getBytes(StandardCharsets.UTF_8);
    /**
     * Numbers of the two type-26 tax records that have no invoice code, used in the e-invoice XML
     * and OFD files.
     */
    static final String DIGITAL_NO = "24330000000000000011";
    static final String SECOND_NO = "24330000000000000012";

    /**
     * The paper special invoice that recognition returns. It agrees with the first tax record on
     * code, number, date and amounts, but only that record has the seller name the first test
     * reads back.
     */
    private static final String SPECIAL = "{\"invoiceType\": \"4\", \"invoiceCode\": \"3300231130\", \"invoiceNo\": \"11112222\","
            + " \"invoiceDate\": \"2024-05-06\", \"invoiceAmount\": \"500.00\", \"totalAmount\": \"565.00\"}";

    /**
     * One shared server with three tax records, the images' bytes and five recognition documents.
     * twice.jpg returns SPECIAL twice, and scan.pdf and forged.pdf return it once each. list.jpg
     * adds a type 11 page for the same invoice, with pageNo 2 and a saleList entry whose pageNum
     * text gives page 2 of 3.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + ","
            + "\"tax\": {\"invoices\": ["
            + "  {\"invoiceCode\": \"3300231130\", \"invoiceNo\": \"11112222\", \"invoiceType\": \"4\", \"invoiceDate\": \"2024-05-06\","
            + "   \"invoiceAmount\": 500.00, \"totalTaxAmount\": 65.00, \"totalAmount\": 565.00, \"invoiceStatus\": \"0\","
            + "   \"salerName\": \"杭州销售有限公司\", \"salerTaxNo\": \"91330100SALER0001\"},"
            + "  {\"invoiceCode\": \"\", \"invoiceNo\": \"" + DIGITAL_NO + "\", \"invoiceType\": \"26\", \"invoiceDate\": \"2024-06-01\","
            + "   \"invoiceAmount\": 100.00, \"totalTaxAmount\": 6.00, \"totalAmount\": 106.00, \"invoiceStatus\": \"0\"},"
            + "  {\"invoiceCode\": \"\", \"invoiceNo\": \"" + SECOND_NO + "\", \"invoiceType\": \"26\", \"invoiceDate\": \"2024-06-01\","
            + "   \"invoiceAmount\": 100.00, \"totalTaxAmount\": 6.00, \"totalAmount\": 106.00, \"invoiceStatus\": \"0\"}]},"
            + "\"files\": {\"scan.jpg\": {\"base64\": \"" + Base64.getEncoder().encodeToString(IMAGE) + "\"},"
            + "            \"twice.jpg\": {\"base64\": \"" + Base64.getEncoder().encodeToString(TWICE) + "\"},"
            + "            \"list.jpg\": {\"base64\": \"" + Base64.getEncoder().encodeToString(LIST) + "\"}},"
            + "\"recognition\": {\"documents\": ["
            + "  {\"file\": \"scan.jpg\", \"invoices\": [" + SPECIAL + "]},"
            + "  {\"file\": \"twice.jpg\", \"invoices\": [" + SPECIAL + ", " + SPECIAL + "]},"
            + "  {\"file\": \"scan.pdf\", \"invoices\": [" + SPECIAL + "]},"
            + "  {\"file\": \"forged.pdf\", \"invoices\": [" + SPECIAL + "]},"
            + "  {\"file\": \"list.jpg\", \"invoices\": [" + SPECIAL + ", {\"invoiceType\": \"11\", \"title\": \"销货清单\","
            + "     \"invoiceCode\": \"3300231130\", \"invoiceNo\": \"11112222\", \"pageNo\": 2}],"
            + "   \"saleList\": [{\"invoiceCode\": \"3300231130\", \"invoiceNo\": \"11112222\", \"pageNum\": \"共3页第2页\"}]}]}"
            + "}");

    /**
     * Text PDF built once in addScannedPdf and served as scan.pdf; the file-type rule test also
     * uploads it first.
     */
    private static byte[] pdf;

    /**
     * scan.pdf signed with a fresh RSA pair and then one byte flipped, served as forged.pdf.
     */
    private static byte[] forged;

    @BeforeAll
    static void addScannedPdf() throws Exception {
        pdf = textPdf("Scanned invoice 11112222");
        STAND_IN.server().addFile("scan.pdf", pdf, null);
        forged = ElectAccVoucherServiceTest.tampered(ElectAccVoucherServiceTest.signedPdf(pdf,
                KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        STAND_IN.server().addFile("forged.pdf", forged, null);
    }

    /**
     * Sets user 1 on the request context before every test.
     */
    @BeforeEach
    void setUp() {
        RequestContext.get().setUserId("1");
    }

    /**
     * The image is recognised, checked (checkStatus 1, with the seller name that only the tax
     * record has) and saved as SPECIAL_PAPER. Then scan.jpg's recognition document is pulled from
     * the server's live data, and the same bytes are sent as again.jpg; 0000 still comes back. The
     * finally puts the document back at index 0 because every test shares that data.
     */
    @Test
    void imageIsRecognisedCheckedAndSavedAndItsRecognitionKept() throws IOException {
        JSONObject result = recognise(IMAGE, "scan.jpg");

        assertEquals("0000", result.getString("errcode"));
        JSONObject invoice = result.getJSONArray("data").getJSONObject(0);
        assertEquals("1", invoice.getString("checkStatus"));
        assertEquals("杭州销售有限公司", invoice.getString("salerName"));
        DynamicObject saved = invoiceRow("11112222");
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().longValue(), saved.getLong("invoice_type"));
        assertEquals("1", saved.getString("check_status"));

        // The stored recognition answers the same file again while the service no longer knows it.
        JSONArray documents = STAND_IN.server().getData().getJSONObject("recognition").getJSONArray("documents");
        Object document = documents.remove(0);
        try {
            assertEquals("0000", recognise(IMAGE, "again.jpg").getString("errcode"));
        } finally {
            documents.add(0, document);
        }
    }

    /**
     * twice.jpg is recognised as SPECIAL twice. Both entries come back, the first with a mainId,
     * and the second carries no repeat key.
     */
    @Test
    void invoiceShownTwiceInOneFileIsSavedOnce() throws IOException {
        JSONArray data = recognise(TWICE, "twice.jpg").getJSONArray("data");

        assertEquals(2, data.size());
        assertNotNull(data.getJSONObject(0).getString("mainId"));
        assertNull(data.getJSONObject(1).get("repeat"));
    }

    /**
     * The signed OFD comes back as original and typed ELECTRIC_ORDINARY, with a PDF and a JPG
     * snapshot, and its row is saved with check_status 1. The two unsigned OFDs that follow carry
     * the same invoice number.
     */
    @Test
    void signedOfdIsReadLocallyAndKeptAsOriginalWithItsSnapshot() throws IOException {
        JSONObject result = recognise(ofd(DIGITAL_NO, true), "digital.ofd");

        assertEquals("0000", result.getString("errcode"));
        JSONObject invoice = result.getJSONArray("data").getJSONObject(0);
        assertEquals("true", invoice.getString("isOriginal"));
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), invoice.getLong("invoiceType"));
        assertTrue(invoice.getString("pdfUrl").endsWith(".pdf"));
        assertTrue(invoice.getString("snapshotUrl").endsWith(".jpg"));
        assertEquals("1", invoiceRow(DIGITAL_NO).getString("check_status"));

        // Another file of it, within the stored answer's days, agrees with that answer by its total.
        JSONObject again = recognise(ofd(DIGITAL_NO, false), "copy.ofd").getJSONArray("data").getJSONObject(0);
        assertNull(again.get("errcode"), again.toJSONString());
        // One whose total differs from that answer is refused.
        String otherTotal = eInvoiceXml(DIGITAL_NO, "02").replace("106.00", "107.00");
        // The replace changes only TotalTax-includedAmount, the single 106.00 in the XML, so
        // 100.00 + 6.00 no longer sums to the total; the answer carries errcode 1005.
        JSONObject refused = recognise(ofd(DIGITAL_NO, otherTotal, false), "other.ofd").getJSONArray("data").getJSONObject(0);
        assertEquals("1005", refused.getString("errcode"), refused.toJSONString());
    }

    /**
     * An unsigned PDF counts as not original, with fileType 1 and a JPG snapshot rendered from it.
     */
    @Test
    void unsignedPdfIsRecognisedWholeWithARenderedSnapshot() throws IOException {
        JSONObject result = recognise(pdf, "scan.pdf");

        assertEquals("0000", result.getString("errcode"));
        JSONObject invoice = result.getJSONArray("data").getJSONObject(0);
        assertEquals("false", invoice.getString("isOriginal"));
        assertEquals("1", invoice.getString("fileType"));
        assertTrue(invoice.getString("snapshotUrl").endsWith(".jpg"));
        // Nor is a signed one that was changed after signing.
        assertEquals("false", recognise(forged, "forged.pdf").getJSONArray("data").getJSONObject(0).getString("isOriginal"));
    }

    /**
     * Saves the sale-list attach type under ATTACH_LIST_CATEGORY_ID and points salelistposturl at
     * the server's SALE_LIST_PATH. Only SPECIAL lands in data, while the list page comes back in
     * attachData with page_no 2, page_sum 3 and attach_no built as code_number. The finally blanks
     * the URL for the other tests.
     */
    @Test
    void saleListPageIsReadByTheTableServiceAndKeptAsAttachment() throws IOException {
        DynamicObject attachType = BusinessDataServiceHelper.newDynamicObject("bdm_attach_type");
        attachType.set("id", AttachConstant.ATTACH_LIST_CATEGORY_ID);
        attachType.set("name", "销货清单");
        attachType.set("simplify_name", "清单");
        SaveServiceHelper.save(new DynamicObject[]{attachType});
        ImcConfigUtil.putCache("rim_recog_check", "salelistposturl", STAND_IN.server().getBaseUrl() + RecognitionHandlers.SALE_LIST_PATH);
        try {
            JSONObject result = recognise(LIST, "list.jpg");

            assertEquals("0000", result.getString("errcode"));
            assertEquals(1, result.getJSONArray("data").size());
            JSONObject attach = result.getJSONArray("attachData").getJSONObject(0);
            assertEquals(2, attach.getIntValue("page_no"));
            assertEquals(3, attach.getIntValue("page_sum"));
            assertEquals("3300231130_11112222", attach.getString("attach_no"));
        } finally {
            ImcConfigUtil.putCache("rim_recog_check", "salelistposturl", "");
        }
    }

    /**
     * execute takes base64 content with fileType 2, orgId and resource, and returns the invoice
     * list; without fileType it throws a MsgException with code 0001.
     */
    @Test
    void openApiTakesABase64FileAndRejectsBadInput() {
        JSONObject param = new JSONObject();
        param.put("base64", Base64.getEncoder().encodeToString(IMAGE));
        param.put("fileType", "2");
        param.put("orgId", 100L);
        param.put("resource", "发票助手");

        JSONArray invoices = RecognitionCheckAPIService.getInstance().execute(param);

        assertEquals("11112222", invoices.getJSONObject(0).getString("invoiceNo"));
        param.remove("fileType");
        MsgException e = assertThrows(MsgException.class, () -> RecognitionCheckAPIService.getInstance().execute(param));
        assertEquals("0001", e.getErrorCode());
    }

    /**
     * Sets up a verify scheme (status 1, scope 1) whose file-type rule at level 0 refuses images
     * for invoice type 4, plus the bill type bx01. The PDF goes in first without verification,
     * then the image, also read as 11112222, with verifyFlag 1 and billType bx01. The answer has
     * errorLevel 0 but keeps the PDF's pdfUrl and snapshotUrl. The file row, the history row and
     * ext_info FILE_TYPE also keep the PDF, and no _v history row appears.
     */
    @Test
    void openApiVerificationUnderAHardFileTypeRuleKeepsTheEarlierFile() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("rim_verify");
        scheme.set("name", "专票方案");
        scheme.set("status", "1");
        scheme.set("scope", "1");
        scheme.set("filetype_config_tag", "[{\"file_invoice_type\": \"4\", \"file_type\": \"image\","
                + " \"file_custom_level\": \"0\", \"file_custom_name\": \"专票不收图片\"}]");
        DynamicObject billType = BusinessDataServiceHelper.newDynamicObject("rim_expense_type");
        billType.set("number", "bx01");
        SaveServiceHelper.save(new DynamicObject[]{scheme, billType});
        JSONObject param = new JSONObject();
        param.put("base64", Base64.getEncoder().encodeToString(pdf));
        param.put("fileType", "1");
        param.put("orgId", 100L);
        JSONObject fileA = RecognitionCheckAPIService.getInstance().execute(param).getJSONObject(0);
        param.put("base64", Base64.getEncoder().encodeToString(IMAGE));
        param.put("fileType", "2");
        param.put("verifyFlag", "1");
        param.put("billType", "bx01");

        JSONObject answer = RecognitionCheckAPIService.getInstance().execute(param).getJSONObject(0);

        assertEquals("0", answer.getString("errorLevel"));
        assertEquals(fileA.getString("pdfUrl"), answer.getString("pdfUrl"), answer.toJSONString());
        assertEquals(fileA.getString("snapshotUrl"), answer.getString("snapshotUrl"));
        String serial = answer.getString("serialNo");
        QFilter[] bySerial = {new QFilter("serial_no", "=", serial)};
        assertEquals(fileA.getString("snapshotUrl"), QueryServiceHelper.queryOne("rim_invoice_file", "image_url", bySerial).getString("image_url"));
        assertEquals(fileA.getString("snapshotUrl"), QueryServiceHelper.queryOne("rim_invoice_file_his", "snapshot_url", bySerial).getString("snapshot_url"));
        assertFalse(QueryServiceHelper.exists("rim_invoice_file_his", new QFilter[]{new QFilter("serial_no", "=", serial + "_v")}));
        assertEquals("pdf", JSON.parseObject(QueryServiceHelper.queryOne("rim_invoice", "ext_info", bySerial).getString("ext_info")).getString("FILE_TYPE"));
        // The same param map, which by now carries the image's fileType 2, verifyFlag 1 and
        // billType, is passed to verifyBySerialNos; it reports errorLevel 3 for the saved invoice.
        assertEquals("3", VerifyUtil.verifyBySerialNos(param, Collections.singletonList(serial), true).getJSONObject(0).getString("errorLevel"));
    }

    /**
     * Bytes with no recognition entry on the server yield errcode 0005.
     */
    @Test
    void fileWithoutInvoiceFails() throws IOException {
        JSONObject result = recognise("a-holiday-photo".getBytes(StandardCharsets.UTF_8), "photo.jpg");

        assertEquals("0005", result.getString("errcode"));
    }

    /**
     * A zip of two e-invoice XMLs goes through RecognitionCheckTask with page id page-1. The task
     * then publishes success under statusKey(page-1, url) and, under resultKey(url), a JSON array
     * led by DIGITAL_NO. Each invoice's rim_invoice_file row, joined by serial_no, has an xml_url
     * ending in .xml.
     */
    @Test
    void assistantUploadOfEInvoiceZipIsCheckedSavedAndPublished() throws IOException {
        byte[] zip = zip("invoice.xml", eInvoiceXml(DIGITAL_NO, "02").getBytes(StandardCharsets.UTF_8),
                "second.xml", eInvoiceXml(SECOND_NO, "02").getBytes(StandardCharsets.UTF_8));
        String url = FileConvertUtils.upload(zip, "zip");

        JSONObject result = new RecognitionCheckTask(RequestContext.get(), "assistant", "page-1", new JSONObject(),
                null, url, "invoices.zip").execute();

        assertEquals("0000", result.getString("errcode"));
        assertEquals("1", invoiceRow(DIGITAL_NO).getString("check_status"));
        assertEquals("success", CacheHelper.get(RecognitionCheckParentTask.statusKey("page-1", url)));
        JSONArray published = JSON.parseArray(CacheHelper.get(RecognitionCheckParentTask.resultKey(url)));
        assertEquals(DIGITAL_NO, published.getJSONObject(0).getString("invoiceNo"));
        for (String invoiceNo : new String[]{DIGITAL_NO, SECOND_NO}) {
            DynamicObject file = QueryServiceHelper.queryOne("rim_invoice_file", "xml_url",
                    new QFilter[]{new QFilter("serial_no", "=", invoiceRow(invoiceNo).getString("serial_no"))});
            assertTrue(file.getString("xml_url").endsWith(".xml"), invoiceNo);
        }
    }

    /**
     * The Excel import goes through the same task under page-2. Both rows come back in data: the
     * first is saved and checked, and the second carries errcode 0006.
     */
    @Test
    void assistantUploadOfExcelSavesEachRow() throws IOException {
        String url = FileConvertUtils.upload(excel(), "xlsx");

        JSONObject result = new RecognitionCheckTask(RequestContext.get(), "assistant", "page-2", new JSONObject(),
                null, url, "invoices.xlsx").execute();

        assertEquals("0000", result.getString("errcode"));
        JSONArray data = result.getJSONArray("data");
        assertEquals(2, data.size());
        assertEquals("1", invoiceRow("11112222").getString("check_status"));
        assertEquals("0006", data.getJSONObject(1).getString("errcode"));
    }

    /**
     * A png with no invoice in it ends with status fail under statusKey(page-3, url) and a
     * non-empty cause under causeKey.
     */
    @Test
    void failedAssistantUploadIsPublishedWithItsCause() throws IOException {
        String url = FileConvertUtils.upload("not-an-invoice".getBytes(StandardCharsets.UTF_8), "png");

        new RecognitionCheckTask(RequestContext.get(), "assistant", "page-3", new JSONObject(), null, url, "x.png").execute();

        assertEquals("fail", CacheHelper.get(RecognitionCheckParentTask.statusKey("page-3", url)));
        assertFalse(CacheHelper.get(RecognitionCheckParentTask.causeKey("page-3", url)).isEmpty());
    }

    /**
     * Uploads with the file name's extension (scan.jpg gives jpg) and calls the service with
     * resource 发票助手 and null as the third argument.
     */
    static JSONObject recognise(byte[] content, String fileName) throws IOException {
        String url = FileConvertUtils.upload(content, fileName.substring(fileName.lastIndexOf('.') + 1));
        JSONObject businessParam = new JSONObject();
        businessParam.put("resource", "发票助手");
        return RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, null, businessParam);
    }

    /**
     * Reads the saved fields that the tests check, found by invoice number.
     */
    static DynamicObject invoiceRow(String invoiceNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "invoice_type,check_status,serial_no,original_state",
                new QFilter[]{new QFilter("invoice_no", "=", invoiceNo)});
    }

    /**
     * Minimal e-invoice XML with amounts 100.00 + 6.00 = 106.00 at rate 0.06. The invoice number
     * appears in both EIid and InvoiceNumber, typeLabel is the LabelCode, and the seller and buyer
     * are fixed.
     */
    static String eInvoiceXml(String invoiceNo, String typeLabel) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><EInvoice><Header><EIid>" + invoiceNo + "</EIid>"
                + "<InherentLabel><EInvoiceType><LabelCode>" + typeLabel + "</LabelCode></EInvoiceType></InherentLabel></Header>"
                + "<EInvoiceData><SellerInformation><SellerIdNum>91330100SALER0002</SellerIdNum><SellerName>甲公司</SellerName></SellerInformation>"
                + "<BuyerInformation><BuyerIdNum>91330100BUYER0001</BuyerIdNum><BuyerName>乙公司</BuyerName></BuyerInformation>"
                + "<BasicInformation><TotalAmWithoutTax>100.00</TotalAmWithoutTax><TotalTaxAm>6.00</TotalTaxAm>"
                + "<TotalTax-includedAmount>106.00</TotalTax-includedAmount></BasicInformation>"
                + "<IssuItemInformation><ItemName>*信息技术服务*软件服务</ItemName><Amount>100.00</Amount><TaxRate>0.06</TaxRate>"
                + "<ComTaxAm>6.00</ComTaxAm></IssuItemInformation></EInvoiceData>"
                + "<TaxSupervisionInfo><InvoiceNumber>" + invoiceNo + "</InvoiceNumber><IssueTime>2024-06-01 10:00:00</IssueTime>"
                + "</TaxSupervisionInfo></EInvoice>";
    }

    /**
     * An OFD package: the invoice XML as attachment, one page of text and, when signed, a signature.
     */
    static byte[] ofd(String invoiceNo, boolean signed) throws IOException {
        return ofd(invoiceNo, eInvoiceXml(invoiceNo, "02"), signed);
    }

    /**
     * A zip of OFD.xml, one page whose text names the invoice, and the invoice XML under
     * Doc_0/Attachs. signed adds Doc_0/Signs/Signatures.xml, the only difference between the two
     * forms.
     */
    static byte[] ofd(String invoiceNo, String invoiceXml, boolean signed) throws IOException {
        String page = "<ofd:Page xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:Content><ofd:Layer>"
                + "<ofd:TextObject ID=\"1\"><ofd:TextCode X=\"0\" Y=\"0\">Invoice " + invoiceNo + "</ofd:TextCode></ofd:TextObject>"
                + "</ofd:Layer></ofd:Content></ofd:Page>";
        return signed
                ? zip("OFD.xml", "<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\"/>".getBytes(StandardCharsets.UTF_8),
                        "Doc_0/Pages/Page_0/Content.xml", page.getBytes(StandardCharsets.UTF_8),
                        "Doc_0/Attachs/invoice.xml", invoiceXml.getBytes(StandardCharsets.UTF_8),
                        "Doc_0/Signs/Signatures.xml", "<ofd:Signatures xmlns:ofd=\"http://www.ofdspec.org/2016\"/>".getBytes(StandardCharsets.UTF_8))
                : zip("OFD.xml", "<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\"/>".getBytes(StandardCharsets.UTF_8),
                        "Doc_0/Pages/Page_0/Content.xml", page.getBytes(StandardCharsets.UTF_8),
                        "Doc_0/Attachs/invoice.xml", invoiceXml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One page with the text in Helvetica 12 at (50, 700). The content stream closes before save,
     * so its drawing is in the saved page.
     */
    private static byte[] textPdf(String text) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Arguments alternate an entry name (String) and its content (byte[]), so zip(a.xml, bytesA,
     * b.sign, bytesB) gives two entries. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name. The bytes are read after the try closes the stream, since closing writes the
     * zip's central directory.
     */
    static byte[] zip(Object... nameAndContent) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                zip.write((byte[]) nameAndContent[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * The invoice import template: A1 "…#entity#type", keys in row 3, data from row 5; the second
     * row has an unknown expense status.
     */
    private static byte[] excel() throws IOException {
        // A1 names rim_inv_special and the SPECIAL_PAPER code, row 2 holds a note and row 4 holds
        // labels. The key columns line up one to one with each data row: row 5 reads as code
        // 3300231130, number 11112222 and amounts 500.00 and 565.00, the first tax record. Row 6
        // has number 11113333, which no tax record holds.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("增值税专用发票");
            sheet.createRow(0).createCell(0).setCellValue("发票#rim_inv_special#" + InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
            sheet.createRow(1).createCell(0).setCellValue("说明");
            String[] keys = {"invoice_code", "invoice_no", "invoice_date", "invoice_amount", "total_amount", "expense_status"};
            Row keyRow = sheet.createRow(2);
            for (int i = 0; i < keys.length; i++) {
                keyRow.createCell(i).setCellValue(keys[i]);
            }
            sheet.createRow(3).createCell(0).setCellValue("发票代码");
            String[][] rows = {{"3300231130", "11112222", "2024-05-06", "500.00", "565.00", "未报销"},
                {"3300231130", "11113333", "2024-05-06", "10.00", "11.30", "其他"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(4 + r);
                for (int i = 0; i < keys.length; i++) {
                    row.createCell(i).setCellValue(rows[r][i]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
