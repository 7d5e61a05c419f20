/*
 * Stand-in for the outside servers' recognition-side calls: invoice recognition (pure_recognition,
 * event 35 of the event channel), overseas recognition, AI recognition, the sale-list table service,
 * XBRL extraction of electronic accounting vouchers, layout-file snapshots and ledger-PDF generation
 * (create_invoice_pdf, event 29). Registered by RemoteStubServer; every reply is computed from the
 * server's data and the request. The asynchronous AI recognition keeps nothing: its taskId is the
 * sha256 of the upload and a random part, and the query answers the "ai" documents of that upload,
 * COMPLETED, so a later run of the stand-in answers a task an earlier run issued.
 *
 * Data read:
 *   "recognition": {"documents": [{
 *       "file": "<name under files>" | "sha256": "<hex of the content>",  which upload it answers
 *       "invoices": [entry],   pure_recognition entries: invoiceType (invoice-cloud code), pageNo, title,
 *                              invoice fields (invoiceCode, invoiceNo, invoiceDate, invoiceAmount, ...)
 *       "oversea":  [doc],     overseas layout documents {header {<group>: {docType, ...}}, detail}
 *       "ai":       [doc],     AI layout documents {header {<group>: {docType, invoiceNumber, ...}}}
 *       "saleList": [{invoiceCode, invoiceNo, pageNum}]}]}
 *   "files": read for the "file" references above; the files this stand-in makes (snapshots,
 *            generated PDFs) are added there, so they are served at getFileUrl(name).
 * An upload no document matches is recognised as nothing (errcode 0000, no entries). XBRL is
 * taken from the voucher itself: the XBRL XML entry of a zip or OFD, the embedded XBRL file of a
 * PDF, or an XML that is XBRL; a voucher without an electronic signature is refused (0004).
 * Calls of the invoice cloud need an access_token this server issued; the private AI and sale-list
 * URLs (full URLs in the module's config) need none.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.imc.stub.server.RemoteStubServer.Multipart;
import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class RecognitionHandlers {

    public static final String OVERSEA_PATH = "/ai/knowledge/nlpService/overseaInvoice/extraction";
    public static final String AI_PATH = "/ai/knowledge/nlpService/document/analyze";
    public static final String ASYNC_AI_PATH = "/ai/knowledge/nlpService/document/analyze/async";
    public static final String ASYNC_AI_RESULT_PATH = "/ai/knowledge/nlpService/tasks/query";
    public static final String XBRL_PATH = "/m3/bill/unencrypted/xbrl/extract-check";
    public static final String SNAPSHOT_PATH = "/m5/bill/cosmic/invoice/analysis/pdf-snapshots/generate";
    /** Full URLs the module reads from rim_recog_check (private_ai_url, salelistposturl). */
    public static final String PRIVATE_AI_PATH = "/private/ai/overseaInvoice/extraction";
    public static final String SALE_LIST_PATH = "/private/salelist/recognition";

    public static final String EVENT_RECOGNITION = "35";
    public static final String EVENT_CREATE_PDF = "29";

    private static final Pattern XBRL_ROOT = Pattern.compile("<([A-Za-z_][\\w.-]*:)?xbrl[\\s>]");

    /** An AI taskId as asyncAi issues it: the sha256 of the upload, "-", a random part. */
    private static final Pattern AI_TASK = Pattern.compile("([0-9a-f]{64})-[0-9a-f]{8}");

    private RecognitionHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.registerEvent(EVENT_RECOGNITION, RecognitionHandlers::pureRecognition);
        server.registerEvent(EVENT_CREATE_PDF, RecognitionHandlers::createPdf);
        server.register(OVERSEA_PATH, (s, r) -> documents(s, r, "oversea", true));
        server.register(PRIVATE_AI_PATH, (s, r) -> documents(s, r, "oversea", false));
        server.register(AI_PATH, (s, r) -> documents(s, r, "ai", true));
        server.register(ASYNC_AI_PATH, RecognitionHandlers::asyncAi);
        server.register(ASYNC_AI_RESULT_PATH, RecognitionHandlers::asyncAiResult);
        server.register(SALE_LIST_PATH, (s, r) -> documents(s, r, "saleList", false));
        server.register(XBRL_PATH, RecognitionHandlers::xbrl);
        server.register(SNAPSHOT_PATH, RecognitionHandlers::snapshot);
    }

    /**
     * pure_recognition: {errcode, description, data {recoginitionData [entries]}}.
     */
    private static Reply pureRecognition(RemoteStubServer server, Request request) throws IOException {
        Reply refused = checkToken(server, request);
        if (refused != null) {
            return refused;
        }
        Multipart form = Multipart.parse(request);
        if (form.file == null) {
            return Reply.aws("0001", "文件不能为空", null);
        }
        JSONObject document = findDocument(server, form.file);
        JSONArray entries = new JSONArray();
        if (document != null && document.getJSONArray("invoices") != null) {
            for (Object entry : document.getJSONArray("invoices")) {
                JSONObject invoice = (JSONObject) ((JSONObject) entry).clone();
                if (!invoice.containsKey("pageNo")) {
                    invoice.put("pageNo", 1);
                }
                entries.add(invoice);
            }
        }
        JSONObject data = new JSONObject();
        data.put("recoginitionData", entries);
        return Reply.aws("0000", "识别成功", data);
    }

    /**
     * The overseas, AI and sale-list calls: {errcode, description, data [the document's entries
     * under key]}.
     */
    private static Reply documents(RemoteStubServer server, Request request, String key, boolean needToken)
            throws IOException {
        if (needToken) {
            Reply refused = checkToken(server, request);
            if (refused != null) {
                return refused;
            }
        }
        Multipart form = Multipart.parse(request);
        if (form.file == null) {
            return Reply.aws("0001", "文件不能为空", null);
        }
        JSONObject document = findDocument(server, form.file);
        JSONArray entries = document == null ? null : document.getJSONArray(key);
        return Reply.aws("0000", "识别成功", entries == null ? new JSONArray() : entries);
    }

    /**
     * async_recognition: keeps the upload's AI documents as a task and answers {data {taskId}}.
     */
    private static Reply asyncAi(RemoteStubServer server, Request request) throws IOException {
        Reply refused = checkToken(server, request);
        if (refused != null) {
            return refused;
        }
        Multipart form = Multipart.parse(request);
        if (form.file == null) {
            return Reply.aws("0001", "文件不能为空", null);
        }
        JSONObject data = new JSONObject();
        data.put("taskId", DigestUtils.sha256Hex(form.file) + "-" + UUID.randomUUID().toString().substring(0, 8));
        return Reply.aws("0000", "提交成功", data);
    }

    /**
     * get_async_recognition_result: {data {taskId: {status COMPLETED, result {errcode, data [documents]}}}};
     * a taskId not of the issued form is FAILED with an errorMessage.
     */
    private static Reply asyncAiResult(RemoteStubServer server, Request request) throws IOException {
        Reply refused = checkToken(server, request);
        if (refused != null) {
            return refused;
        }
        JSONArray taskIds = request.getJson().getJSONArray("taskIds");
        if (taskIds == null || taskIds.isEmpty()) {
            return Reply.aws("0001", "任务号不能为空", null);
        }
        JSONObject data = new JSONObject();
        for (int i = 0; i < taskIds.size(); i++) {
            Matcher task = AI_TASK.matcher(taskIds.getString(i));
            JSONObject answer = new JSONObject();
            if (!task.matches()) {
                answer.put("status", "FAILED");
                answer.put("errorMessage", "任务不存在");
            } else {
                JSONObject result = new JSONObject();
                result.put("errcode", "0000");
                JSONObject document = findDocument(server, task.group(1));
                JSONArray entries = document == null ? null : document.getJSONArray("ai");
                result.put("data", entries == null ? new JSONArray() : entries);
                answer.put("status", "COMPLETED");
                answer.put("result", result);
            }
            data.put(taskIds.getString(i), answer);
        }
        return Reply.aws("0000", "查询成功", data);
    }

    /**
     * xbrl_analysis: {errcode, description, data {xbrlInfo, signPassFlag}}.
     */
    private static Reply xbrl(RemoteStubServer server, Request request) throws IOException {
        Reply refused = checkToken(server, request);
        if (refused != null) {
            return refused;
        }
        Multipart form = Multipart.parse(request);
        if (form.file == null) {
            return Reply.aws("0001", "文件不能为空", null);
        }
        String type = extension(form.fileName);
        String xbrlInfo = null;
        boolean signed = false;
        if ("zip".equals(type) || "ofd".equals(type)) {
            for (Map.Entry<String, byte[]> entry : unzip(form.file).entrySet()) {
                String name = entry.getKey().toLowerCase();
                if (name.endsWith(".xml") && xbrlInfo == null && isXbrl(entry.getValue())) {
                    xbrlInfo = new String(entry.getValue(), StandardCharsets.UTF_8);
                }
                if ((name.endsWith(".sign") && entry.getValue().length > 0) || name.contains("signs/")) {
                    signed = true;
                }
            }
        } else if ("pdf".equals(type)) {
            try (PDDocument document = PDDocument.load(form.file)) {
                signed = !document.getSignatureDictionaries().isEmpty();
                xbrlInfo = embeddedXbrl(document);
            }
        } else if (isXbrl(form.file)) {
            xbrlInfo = new String(form.file, StandardCharsets.UTF_8);
        }
        if (xbrlInfo == null) {
            return Reply.aws("0002", "未解析到电子会计凭证", null);
        }
        if (!signed) {
            return Reply.aws("0004", "电子会计凭证验签不通过", null);
        }
        JSONObject data = new JSONObject();
        data.put("xbrlInfo", xbrlInfo);
        data.put("signPassFlag", true);
        return Reply.aws("0000", "解析成功", data);
    }

    /**
     * msg_generate_snapshots: {errcode, description, data {pdfUrl, snapshotUrl}}. A PDF is kept as
     * it is; an OFD becomes a PDF of its page text. The snapshot is the first page as a JPEG.
     */
    private static Reply snapshot(RemoteStubServer server, Request request) throws IOException {
        Reply refused = checkToken(server, request);
        if (refused != null) {
            return refused;
        }
        Multipart form = Multipart.parse(request);
        if (form.file == null) {
            return Reply.aws("0001", "文件不能为空", null);
        }
        String type = form.fields.containsKey("fileType") ? form.fields.get("fileType").toLowerCase()
                : extension(form.fileName);
        byte[] pdf;
        if ("pdf".equals(type)) {
            pdf = form.file;
        } else if ("ofd".equals(type)) {
            List<String> lines = ofdText(form.file);
            if (lines.isEmpty()) {
                return Reply.aws("0002", "OFD文件解析失败", null);
            }
            pdf = textPdf(lines);
        } else {
            return Reply.aws("0002", "不支持的文件类型：" + type, null);
        }
        JSONObject data = new JSONObject();
        data.put("pdfUrl", serve(server, "pdf", pdf, "application/pdf"));
        data.put("snapshotUrl", serve(server, "jpg", firstPageJpeg(pdf), "image/jpeg"));
        return Reply.aws("0000", "生成成功", data);
    }

    /**
     * create_invoice_pdf: a ledger PDF listing the invoice's fields, and its first page as image:
     * {errcode, description, data {pdfUrl, imageUrl}}.
     */
    private static Reply createPdf(RemoteStubServer server, Request request) throws IOException {
        Reply refused = checkToken(server, request);
        if (refused != null) {
            return refused;
        }
        JSONObject invoice = request.getJson();
        if (isEmpty(invoice.getString("invoiceNo")) || isEmpty(invoice.getString("invoiceType"))) {
            return Reply.aws("0002", "发票号码和发票类型不能为空", null);
        }
        List<String> lines = new ArrayList<>();
        for (String key : Arrays.asList("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "invoiceAmount",
                "totalTaxAmount", "totalAmount", "buyerTaxNo", "salerTaxNo", "checkCode")) {
            if (invoice.get(key) != null) {
                lines.add(key + ": " + invoice.get(key));
            }
        }
        byte[] pdf = textPdf(lines);
        JSONObject data = new JSONObject();
        data.put("pdfUrl", serve(server, "pdf", pdf, "application/pdf"));
        data.put("imageUrl", serve(server, "jpg", firstPageJpeg(pdf), "image/jpeg"));
        return Reply.aws("0000", "生成成功", data);
    }

    private static Reply checkToken(RemoteStubServer server, Request request) {
        return LoginHandlers.awsTokenValid(server, request) ? null : Reply.aws("A0211", "access_token无效或已过期", null);
    }

    /**
     * The recognition document whose file has this content, or null.
     */
    private static JSONObject findDocument(RemoteStubServer server, byte[] content) throws IOException {
        return findDocument(server, DigestUtils.sha256Hex(content));
    }

    /**
     * The recognition document whose file has content of this sha256, or null.
     */
    private static JSONObject findDocument(RemoteStubServer server, String sha256) throws IOException {
        JSONArray documents = server.list("recognition", "documents");
        for (int i = 0; i < documents.size(); i++) {
            JSONObject document = documents.getJSONObject(i);
            if (sha256.equalsIgnoreCase(document.getString("sha256"))) {
                return document;
            }
            byte[] file = document.getString("file") == null ? null : server.getFileContent(document.getString("file"));
            if (file != null && sha256.equalsIgnoreCase(DigestUtils.sha256Hex(file))) {
                return document;
            }
        }
        return null;
    }

    /**
     * Adds content to the served files under a new name and returns its URL.
     */
    private static String serve(RemoteStubServer server, String extension, byte[] content, String contentType) {
        String name = "generated-" + UUID.randomUUID().toString().replace("-", "") + "." + extension;
        return server.addFile(name, content, contentType);
    }

    private static boolean isXbrl(byte[] xml) {
        return XBRL_ROOT.matcher(new String(xml, StandardCharsets.UTF_8)).find();
    }

    private static String embeddedXbrl(PDDocument document) throws IOException {
        PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
        PDEmbeddedFilesNameTreeNode tree = names == null ? null : names.getEmbeddedFiles();
        Map<String, PDComplexFileSpecification> files = tree == null ? null : tree.getNames();
        if (files == null) {
            return null;
        }
        for (PDComplexFileSpecification spec : files.values()) {
            PDEmbeddedFile file = spec.getEmbeddedFile();
            if (file != null) {
                byte[] content = file.toByteArray();
                if (isXbrl(content)) {
                    return new String(content, StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * The text of every TextCode of an OFD's pages, in entry order.
     */
    private static List<String> ofdText(byte[] ofd) throws IOException {
        List<String> lines = new ArrayList<>();
        Pattern textCode = Pattern.compile("<(?:\\w+:)?TextCode[^>]*>([^<]*)</(?:\\w+:)?TextCode>");
        for (Map.Entry<String, byte[]> entry : unzip(ofd).entrySet()) {
            if (entry.getKey().endsWith("Content.xml")) {
                Matcher matcher = textCode.matcher(new String(entry.getValue(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    lines.add(matcher.group(1));
                }
            }
        }
        return lines;
    }

    /**
     * A one-page PDF with the lines as text; characters the standard font lacks become '?'.
     */
    private static byte[] textPdf(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 11);
                content.newLineAtOffset(50, 740);
                for (String line : lines) {
                    content.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                    content.newLineAtOffset(0, -16);
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] firstPageJpeg(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 72f, ImageType.RGB);
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), RemoteStubServer.readAll(in));
                }
            }
        } catch (IllegalArgumentException e) {
            // Not a zip (or unreadable names): no entries.
        }
        return entries;
    }

    private static String extension(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
