/*
 * Both createSnapshot methods end in convert. For a PDF, convert uploads the file when no URL is
 * given and renders page one locally as a JPEG; for other types it posts the bytes to the invoice
 * cloud and copies back the PDF and snapshot it returns. The six-argument method first looks up
 * the rim_invoice_snapshot row by the SHA-256 of the content, and converts only when that row
 * lacks a PDF or snapshot URL. The four-argument method always converts, then updates an existing
 * row but never creates one. Results come back under snake_case keys from that path and under
 * camelCase keys from the cached path.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Layout-file snapshots: a PDF and a preview image (snapshot) of an invoice file. A PDF is
 * rendered here (first page); an OFD is converted by the invoice cloud (msg_generate_snapshots).
 * Results are kept in rim_invoice_snapshot (file_hash, file_url, file_type, file_name, pdf_url,
 * snapshot_url), so a file is converted once.
 */
public class SnapshotService {

    private static final Log logger = LogFactory.getLog(SnapshotService.class);

    /**
     * Public so other code can query the same snapshot table.
     */
    public static final String ENTITY = "rim_invoice_snapshot";

    private static final int CONNECT_TIMEOUT = 3000;

    private static final int READ_TIMEOUT = 60000;

    /**
     * Resolution of the rendered preview; a higher value gives larger images and slower rendering.
     */
    private static final float SNAPSHOT_DPI = 100f;

    /**
     * Converts the content now and returns {pdf_url, snapshot_url}. A pdfUrl or snapshotUrl given
     * is kept; the stored row of the same content, when there is one, is brought up to date.
     */
    public JSONObject createSnapshot(byte[] content, String fileType, String pdfUrl, String snapshotUrl) throws Exception {
        // The file name is made up from the type, e.g. "snapshot.ofd", since none is passed in;
        // for a PDF, a given pdfUrl avoids a second upload.
        JSONObject converted = convert(content, fileType, pdfUrl, "snapshot." + fileType);
        if (StringUtils.isNotEmpty(pdfUrl)) {
            converted.put("pdf_url", pdfUrl);
        }
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            converted.put("snapshot_url", snapshotUrl);
        }
        // The hash is computed from the bytes here; when no stored row exists, nothing is saved.
        DynamicObject row = loadRow(FileConvertUtils.getSHA256(content));
        if (row != null) {
            row.set("pdf_url", converted.getString("pdf_url"));
            row.set("snapshot_url", converted.getString("snapshot_url"));
            row.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return converted;
    }

    /**
     * The invoice-JSON file keys {pdfUrl, snapshotUrl, imageUrl} of a file at url: from the stored
     * snapshot of the same content, else converted now and stored. The conversion always completes
     * before this returns, whatever sync says; sync only decides whether a failed conversion
     * throws (true) or gives an empty result (false).
     */
    public JSONObject createSnapshot(byte[] content, String sha256, String url, String fileName, String fileType,
                                     boolean sync) throws Exception {
        // A hash passed in is used as is instead of hashing the bytes again, so the lookup rests
        // on the caller's hash.
        String hash = StringUtils.isEmpty(sha256) ? FileConvertUtils.getSHA256(content) : sha256;
        String type = StringUtils.isEmpty(fileType) ? FileUtils.getFileType(fileName, url) : fileType.toLowerCase();
        DynamicObject row = loadRow(hash);
        // A row that has only one of the two URLs counts as missing and is converted again.
        if (row == null || StringUtils.isEmpty(row.getString("snapshot_url"))
                || StringUtils.isEmpty(row.getString("pdf_url"))) {
            JSONObject converted;
            try {
                // For a PDF its own url becomes pdf_url; other types get a new PDF from the cloud.
                converted = convert(content, type, "pdf".equals(type) ? url : null, fileName);
            } catch (Exception e) {
                logger.error("生成快照失败:" + url, e);
                if (sync) {
                    throw e;
                }
                // An empty JSON means the caller gets no pdfUrl, snapshotUrl or imageUrl keys at
                // all.
                return new JSONObject();
            }
            // An incomplete stored row is reused and overwritten, so each hash keeps a single row.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("file_hash", hash);
                row.set("create_time", new Date());
            }
            // file_url, file_type and file_name record the latest file that had this content.
            row.set("file_url", url);
            row.set("file_type", type);
            row.set("file_name", fileName);
            row.set("pdf_url", converted.getString("pdf_url"));
            row.set("snapshot_url", converted.getString("snapshot_url"));
            row.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        JSONObject result = new JSONObject();
        result.put("pdfUrl", row.getString("pdf_url"));
        result.put("snapshotUrl", row.getString("snapshot_url"));
        // imageUrl and snapshotUrl both point at the same stored snapshot.
        result.put("imageUrl", row.getString("snapshot_url"));
        return result;
    }

    private static DynamicObject loadRow(String hash) {
        // Without a hash there is no lookup, and null makes the caller convert.
        if (StringUtils.isEmpty(hash)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("file_hash", "=", hash)});
    }

    /**
     * {pdf_url, snapshot_url} of the content: a PDF keeps its own URL (stored here when none is
     * given) and gets its first page as snapshot; other layout files go to the invoice cloud.
     */
    private JSONObject convert(byte[] content, String fileType, String pdfUrl, String fileName) throws IOException {
        // Checked before any upload or cloud call, so an empty file costs no request; the
        // MsgException carries "0002".
        if (content == null || content.length == 0) {
            throw new MsgException("0002", ResManager.loadKDString("文件内容为空", "SnapshotService_0", "imc-rim-common"));
        }
        JSONObject result = new JSONObject();
        if ("pdf".equalsIgnoreCase(fileType)) {
            // A PDF needs no cloud: the given URL or a fresh upload is the PDF, and the snapshot
            // is rendered locally.
            result.put("pdf_url", StringUtils.isEmpty(pdfUrl) ? FileConvertUtils.upload(content, "pdf") : pdfUrl);
            result.put("snapshot_url", FileConvertUtils.upload(renderFirstPage(content), "jpg"));
            return result;
        }
        AwsFpyService awsFpyService = AwsFpyService.newInstance();
        // The token is requested for the org of the current RequestContext, so the context must be
        // set on this thread.
        String token = awsFpyService.getAccessToken(RequestContext.get().getOrgId());
        String url = awsFpyService.getUrl(AwsFpyConstant.MSG_GENERATE_SNAPSHOTS, token);
        Map<String, Object> fields = new HashMap<>(2);
        fields.put("fileType", fileType);
        Map<String, String> headers = new HashMap<>(2);
        headers.put("client-platform", "common");
        // The request goes through the cloud service's proxy with a platform header; the form
        // carries fileType next to the file, and the name falls back to "snapshot." plus the type.
        String response = HttpUtil.postFormData(url, awsFpyService.getProxy(), headers, new ByteArrayInputStream(content),
                StringUtils.isEmpty(fileName) ? "snapshot." + fileType : fileName, fields, CONNECT_TIMEOUT, READ_TIMEOUT);
        JSONObject answer = JSONObject.parseObject(response);
        JSONObject data = answer == null ? null : answer.getJSONObject("data");
        // Success requires errcode "0000" and a data object. Otherwise the cloud's own code and
        // description are thrown, or "0001" with a local message when no JSON came back.
        if (answer == null || !"0000".equals(answer.getString("errcode")) || data == null) {
            throw new MsgException(answer == null ? "0001" : answer.getString("errcode"), answer == null
                    ? ResManager.loadKDString("生成快照失败", "SnapshotService_1", "imc-rim-common") : answer.getString("description"));
        }
        // The cloud's files are downloaded and uploaded again, and only the new locations are
        // returned.
        result.put("pdf_url", FileUtils.downLoadAndUpload(data.getString("pdfUrl")));
        result.put("snapshot_url", FileUtils.downLoadAndUpload(data.getString("snapshotUrl")));
        return result;
    }

    /**
     * The first page of a PDF as a JPEG.
     */
    static byte[] renderFirstPage(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Page index 0 is the first page. At 100 DPI an A4 page (8.27 × 11.69 in) gives about
            // 827 × 1169 pixels, rendered as RGB without alpha so that it can be written as a
            // JPEG.
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, SNAPSHOT_DPI, ImageType.RGB);
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
    }
}
