/*
 * Gives file names, URLs and paths their type, rank and length; reads streams and file-service
 * files into byte arrays; and downloads http files into the file service. A download first runs
 * through download, which fetches the bytes and works out a name and type. It then goes through
 * store, which names the file and passes it to FileUploadUtils.upload. The public download methods
 * differ only in what they return on failure. Failures are logged and turned into null or a
 * fallback value rather than thrown, so callers must check the result.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceConstant;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * File names and types, stream reading, and the download of a file URL into the file service.
 */
public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * Shared by isImage, and so by convertFileTypeNum and getPriority; only these extensions count
     * as images.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");

    /**
     * Stored-file preference when two files are otherwise equal: ofd, then pdf, then xml, then images.
     */
    private static final List<String> PRIORITY_TYPES = Arrays.asList("ofd", "pdf", "xml");

    /**
     * Download timeouts in milliseconds: 20 s to connect and 60 s for each read, not for the whole
     * transfer.
     */
    private static final int CONNECT_TIMEOUT = 20 * 1000;

    private static final int READ_TIMEOUT = 60 * 1000;

    /**
     * True when the name's extension is one of exts (case-insensitive).
     */
    public static boolean checkFileType(String fileName, String... exts) {
        // The type is already lower-cased, so "A.PDF" matches "pdf" and "Pdf" alike; a null entry
        // in exts never matches.
        String type = getFileType(fileName);
        if (StringUtils.isEmpty(type) || exts == null) {
            return false;
        }
        for (String ext : exts) {
            if (type.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lower-case extension of a file name or URL (query and fragment ignored); "" when there is
     * none.
     */
    public static String getFileType(String fileNameOrUrl) {
        if (StringUtils.isEmpty(fileNameOrUrl)) {
            return "";
        }
        String name = fileNameOrUrl;
        int end = indexOfAny(name, '?', '#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // Only the last path segment is examined, so a dot in a folder name does not count:
        // "dir.v1/file" gives "". Both slash kinds are handled.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot, gives ""; a leading dot as in ".xml" still gives "xml".
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The type from the file name, else from the URL.
     */
    public static String getFileType(String fileName, String url) {
        String type = getFileType(fileName);
        return StringUtils.isEmpty(type) ? getFileType(url) : type;
    }

    /**
     * The type of a file-service path; "" when it has none.
     */
    public static String getFileTypeByPath(String path) {
        return getFileType(path);
    }

    /**
     * The decoded (stored) path of a file-service path, when that carries an extension; else "".
     */
    public static String getRealPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        // The decode service maps the file-service path to its stored path. A result with no
        // extension is rejected, so callers can rely on a type being present.
        String realPath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        if (StringUtils.isEmpty(realPath) || StringUtils.isEmpty(getFileType(realPath))) {
            return "";
        }
        return realPath;
    }

    public static boolean isImage(String ext) {
        return ext != null && IMAGE_TYPES.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isExcel(String fileName) {
        return checkFileType(fileName, "xls", "xlsx");
    }

    /**
     * pdf "1", images "2", ofd "4", txt "8", xml "9", zip "10"; anything else is returned as is.
     */
    public static String convertFileTypeNum(String type) {
        if (type == null) {
            return null;
        }
        // Lower-cased only for the checks; an unknown type comes back in its original case.
        String lower = type.toLowerCase(Locale.ROOT);
        if ("pdf".equals(lower)) {
            return InputInvoiceConstant.FILE_TYPE_PDF;
        }
        // Every IMAGE_TYPES extension maps to the one image code.
        if (isImage(lower)) {
            return InputInvoiceConstant.FILE_TYPE_IMAGE;
        }
        if ("ofd".equals(lower)) {
            return InputInvoiceConstant.FILE_TYPE_OFD;
        }
        if ("txt".equals(lower)) {
            return InputInvoiceConstant.FILE_TYPE_TXT;
        }
        if ("xml".equals(lower)) {
            return InputInvoiceConstant.FILE_TYPE_XML;
        }
        if ("zip".equals(lower)) {
            return InputInvoiceConstant.FILE_TYPE_ZIP;
        }
        return type;
    }

    /**
     * Rank of a file by its extension; the lower value wins: ofd 0, pdf 1, xml 2, image 3, other 4.
     */
    public static int getPriority(String fileName) {
        String type = getFileType(fileName);
        // The index in PRIORITY_TYPES is itself the rank, so reordering that list changes the
        // preference.
        int index = PRIORITY_TYPES.indexOf(type);
        if (index >= 0) {
            return index;
        }
        // Images rank 3 and everything else ranks 4, including a name with no extension.
        return isImage(type) ? PRIORITY_TYPES.size() : PRIORITY_TYPES.size() + 1;
    }

    /**
     * Cuts a name longer than maxLength down to maxLength characters, keeping its extension.
     */
    public static String truncateFileName(String fileName, int maxLength) {
        if (fileName == null || fileName.length() <= maxLength) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        // Without a usable extension the name is simply cut. That covers no dot, a leading dot as
        // in ".bashrc", and an extension that would take up the whole length.
        if (dot <= 0 || fileName.length() - dot >= maxLength) {
            return fileName.substring(0, maxLength);
        }
        String ext = fileName.substring(dot);
        // Keeps the extension and shortens the stem: "invoice_2024.pdf" with maxLength 10 gives
        // "invoic" + ".pdf" = "invoic.pdf".
        return fileName.substring(0, maxLength - ext.length()) + ext;
    }

    /**
     * All bytes of the stream; null for a null stream. The stream is not closed.
     */
    public static byte[] getByte(InputStream in) {
        if (in == null) {
            return null;
        }
        // The whole rest of the stream is held in memory at once.
        return cloneInputStream(in).toByteArray();
    }

    /**
     * The rest of the stream, buffered in memory so it can be read several times.
     */
    public static ByteArrayOutputStream cloneInputStream(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            // Wrapped as unchecked so that callers catching Exception, such as getAttachmentByte
            // and the download methods, still log it and return their fallback.
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /**
     * The bytes of a file in the attachment file service; null when it cannot be read.
     */
    public static byte[] getAttachmentByte(String fileServicePath) {
        if (StringUtils.isEmpty(fileServicePath)) {
            return null;
        }
        // try-with-resources closes the service stream, and any read error is logged and turned
        // into null.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileServicePath)) {
            return getByte(in);
        } catch (Exception e) {
            logger.error("读取附件失败:" + fileServicePath, e);
            return null;
        }
    }

    /**
     * (file type, bytes) of an http(s) URL or of a file-service path; null on failure.
     */
    public static Pair<String, byte[]> getFileContent(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Anything not starting with "http", which covers https too, is treated as a file-service
        // path. Its type then comes from the path; for a download it comes from the name or
        // Content-Type.
        if (!url.startsWith("http")) {
            byte[] bytes = getAttachmentByte(url);
            return bytes == null ? null : Pair.of(getFileType(url), bytes);
        }
        try {
            Download download = download(url);
            return Pair.of(download.fileType, download.bytes);
        } catch (Exception e) {
            logger.error("下载文件失败:" + url, e);
            return null;
        }
    }

    /**
     * The same as getFileContent(url); both callers pass FALSE and no other use of the flag is known.
     */
    public static Pair<String, byte[]> getFileContent(String url, Boolean flag) {
        return getFileContent(url);
    }

    /**
     * Downloads an http file, stores it in the file service under its own name and returns the
     * stored path; null on failure.
     */
    public static String downLoadAndUpload(String url) {
        return downLoadAndUpload(url, null);
    }

    /**
     * Downloads an http file, stores it in the file service as fileName (its own name when fileName
     * is empty) and returns the stored path; null on failure.
     */
    public static String downLoadAndUpload(String url, String fileName) {
        try {
            // An empty fileName falls back to the downloaded name inside store.
            return store(download(url), fileName);
        } catch (Exception e) {
            logger.error("下载并上传文件失败:" + url, e);
            return null;
        }
    }

    /**
     * Downloads an http file and stores it as in downLoadAndUpload(url, name), and returns
     * {file_url, file_type}. When the download fails, file_url stays the given url and file_type
     * is empty.
     */
    public static JSONObject downLoadAndUploadWithFileType(String url, String name) {
        JSONObject result = new JSONObject();
        try {
            Download download = download(url);
            // If store throws, the catch below overwrites both keys, so the result never mixes a
            // stored URL with a missing type.
            result.put("file_url", store(download, name));
            result.put("file_type", download.fileType);
        } catch (Exception e) {
            logger.error("下载并上传文件失败:" + url, e);
            result.put("file_url", url);
            result.put("file_type", "");
        }
        return result;
    }

    private static String store(Download download, String fileName) {
        // Naming order: the given fileName, then the downloaded name, then UUID.randomUUIDZero().
        String name = StringUtils.isEmpty(fileName) ? download.fileName : fileName;
        if (StringUtils.isEmpty(name)) {
            name = UUID.randomUUIDZero();
        }
        // A name without an extension gets the downloaded type, so the type can be read from the
        // stored path.
        if (StringUtils.isNotEmpty(download.fileType) && StringUtils.isEmpty(getFileType(name))) {
            name = name + "." + download.fileType;
        }
        // The bytes go in a new stream, so the Download array itself is not consumed; the value
        // returned is whatever FileUploadUtils.upload returns.
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + name, name,
                new ByteArrayInputStream(download.bytes));
    }

    /**
     * HTTP GET of the URL. The name comes from Content-Disposition, else from the URL path; the type
     * from the name, else from Content-Type.
     */
    private static Download download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            // Redirects are followed by HttpURLConnection itself.
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int status = conn.getResponseCode();
            // A non-2xx status throws before the body is read, so an error page is never stored as
            // a file.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + url);
            }
            Download download = new Download();
            // The body is fully read and its stream closed before any header is examined.
            try (InputStream in = conn.getInputStream()) {
                download.bytes = getByte(in);
            }
            download.fileName = getDispositionFileName(conn.getHeaderField("Content-Disposition"));
            if (StringUtils.isEmpty(download.fileName)) {
                String path = new URL(url).getPath();
                // The URL-path fallback is used as is, without percent-decoding; a URL ending in
                // "/" gives an empty name.
                download.fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            download.fileType = getFileType(download.fileName);
            if (StringUtils.isEmpty(download.fileType)) {
                // Content-Type is consulted only when the name has no extension.
                download.fileType = getTypeByContentType(conn.getContentType());
            }
            return download;
        } finally {
            // Runs on success and on failure, so the connection is always released.
            conn.disconnect();
        }
    }

    private static String getDispositionFileName(String disposition) {
        if (StringUtils.isEmpty(disposition)) {
            return "";
        }
        for (String part : disposition.split(";")) {
            String item = part.trim();
            int eq = item.indexOf('=');
            // Matches both filename and filename*. The first matching part wins, so their order in
            // the header decides which one is used.
            if (eq < 0 || !item.substring(0, eq).trim().toLowerCase(Locale.ROOT).startsWith("filename")) {
                continue;
            }
            String value = item.substring(eq + 1).trim();
            // Surrounding quotes are dropped; the length check stops a lone quote from making
            // substring throw.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            int charsetEnd = value.indexOf("''");
            // In the filename* form charset''value, everything up to and including the two quotes
            // is dropped, leaving only the encoded name.
            if (charsetEnd >= 0) {
                value = value.substring(charsetEnd + 2);
            }
            try {
                // Percent escapes are decoded as UTF-8, so "a%20b.pdf" gives "a b.pdf"; a '+' also
                // becomes a space. A malformed escape returns the raw value.
                return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                return value;
            }
        }
        return "";
    }

    private static String getTypeByContentType(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return "";
        }
        String type = contentType.toLowerCase(Locale.ROOT);
        // Order matters: a content type naming several formats takes the first match, so one
        // containing both "ofd" and "xml" gives "ofd".
        if (type.contains("pdf")) {
            return "pdf";
        }
        if (type.contains("ofd")) {
            return "ofd";
        }
        if (type.contains("xml")) {
            return "xml";
        }
        if (type.contains("zip")) {
            return "zip";
        }
        // Both the jpeg and jpg spellings map to "jpg"; image types not listed here give "".
        if (type.contains("jpeg") || type.contains("jpg")) {
            return "jpg";
        }
        if (type.contains("png")) {
            return "png";
        }
        return "";
    }

    /**
     * Returns the smaller of the two indexes that are found, or -1 when neither char occurs.
     */
    private static int indexOfAny(String text, char first, char second) {
        int a = text.indexOf(first);
        int b = text.indexOf(second);
        if (a < 0) {
            return b;
        }
        return b < 0 ? a : Math.min(a, b);
    }

    /**
     * Holds one downloaded body with the name and type worked out for it; only download fills it
     * and only store reads it.
     */
    private static class Download {

        private byte[] bytes;

        private String fileName;

        private String fileType;
    }
}
