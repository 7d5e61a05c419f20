package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.SignatureUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stores one uploaded file (or page) and makes its layout variants, and tells whether it is an
 * original electronic file. Result keys: isOriginal ("true"/"false"), subFileName, pdfUrl, ofdUrl,
 * imageUrl, snapshotUrl and synConvert ("true": the URLs are final).
 * <p>
 * A file counts as original when the signature check is asked for (signatureFlag true, or flag "1"
 * = electronic accounting voucher) and the file carries an electronic signature: a Signs part in
 * an OFD, or signatures that verify in a PDF or an XML. With signOnly only isOriginal is returned.
 */
public class FileUploadAndSignTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileUploadAndSignTask.class);

    /**
     * flag of the electronic accounting voucher intake.
     */
    public static final String FLAG_VOUCHER = "1";

    private final String fileUrl;

    private final byte[] file;

    private final String fileName;

    private final String fileType;

    private final String fileHash;

    private final Boolean signatureFlag;

    private final String flag;

    private final RequestContext ctx;

    private boolean signOnly;

    public FileUploadAndSignTask(String fileUrl, byte[] file, String fileName, String fileType, String fileHash,
                                 Boolean signatureFlag, String flag, RequestContext ctx) {
        this.fileUrl = fileUrl;
        this.file = file;
        this.fileName = fileName;
        this.fileType = StringUtils.isEmpty(fileType) ? FileUtils.getFileType(fileName, fileUrl) : fileType.toLowerCase();
        this.fileHash = fileHash;
        this.signatureFlag = signatureFlag;
        this.flag = flag;
        this.ctx = ctx;
    }

    public void setSignOnly(boolean signOnly) {
        this.signOnly = signOnly;
    }

    @Override
    public JSONObject call() throws Exception {
        RequestContext.copyAndSet(ctx);
        JSONObject result = new JSONObject();
        boolean checkSign = Boolean.TRUE.equals(signatureFlag) || FLAG_VOUCHER.equals(flag);
        result.put("isOriginal", String.valueOf(checkSign && isSigned(file, fileType)));
        if (signOnly) {
            return result;
        }
        String url = fileUrl;
        if (StringUtils.isEmpty(url)) {
            url = FileConvertUtils.upload(file, StringUtils.isEmpty(fileType) ? "dat" : fileType);
        }
        result.put("subFileName", fileName);
        if ("pdf".equals(fileType) || "ofd".equals(fileType)) {
            JSONObject snapshot = new SnapshotService().createSnapshot(file, fileHash, url, fileName, fileType, true);
            result.put("pdfUrl", "pdf".equals(fileType) ? url : snapshot.getString("pdfUrl"));
            if ("ofd".equals(fileType)) {
                result.put("ofdUrl", url);
            }
            result.put("snapshotUrl", snapshot.getString("snapshotUrl"));
            result.put("imageUrl", snapshot.getString("imageUrl"));
        } else {
            result.put("imageUrl", url);
            result.put("snapshotUrl", url);
        }
        result.put("synConvert", "true");
        return result;
    }

    /**
     * Whether the file carries an electronic signature. Unreadable content counts as unsigned.
     */
    static boolean isSigned(byte[] content, String type) {
        if (content == null || content.length == 0) {
            return false;
        }
        try {
            if ("pdf".equals(type)) {
                try (PDDocument document = PDDocument.load(content)) {
                    return SignatureUtils.verifyPdf(document, content);
                }
            }
            if ("ofd".equals(type)) {
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(content))) {
                    ZipEntry entry;
                    while ((entry = in.getNextEntry()) != null) {
                        String name = entry.getName().toLowerCase();
                        if (name.contains("signs/") || name.endsWith("signatures.xml")) {
                            return true;
                        }
                    }
                }
                return false;
            }
            if ("xml".equals(type)) {
                return SignatureUtils.verifyXml(content);
            }
        } catch (IOException | RuntimeException e) {
            logger.info("文件验签读取失败：{}", e.getMessage());
        }
        return false;
    }
}
