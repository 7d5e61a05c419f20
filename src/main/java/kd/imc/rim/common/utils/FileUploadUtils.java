/*
 * Builds day-based folder names and saves file streams into the platform temp-file cache for one
 * year, getting back a URL that can be read. It also registers such a URL as an attachment record
 * on an entity's panel. upload comes first, and the URL it returns is what saveBasAttachment
 * records.
 */
package kd.imc.rim.common.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Stores files for the invoice module and records them as platform attachments.
 */
public class FileUploadUtils {

    /**
     * Key of the attachment panel that saveBasAttachment writes to; every attachment goes to this
     * one panel.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * How long, in seconds, a stored file is kept by the store used in upload: one year.
     */
    private static final int STORE_TIMEOUT = 365 * 24 * 60 * 60;

    /**
     * The file-service folder of a module, by day, ending in "/", e.g. "rim/invoice/20240315/".
     */
    public static String getInvoiceDir(String module) {
        // The day comes from the server clock at call time, so files stored either side of
        // midnight land in different folders.
        return "rim/" + module + "/" + DateUtils.format(new Date(), "yyyyMMdd") + "/";
    }

    /**
     * Stores the stream as fileName and returns the URL to read it back from the attachment file
     * service. The host API offers no attachment upload besides the temp-file cache, whose URL the
     * attachment file service reads, so the file goes there and the folder part of path is not
     * kept.
     */
    public static String upload(String path, String fileName, InputStream in) {
        // The stream is handed to the cache and is not closed here.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, STORE_TIMEOUT);
    }

    /**
     * Records a stored file as an attachment of the entity's attachment panel.
     */
    public static void saveBasAttachment(String url, String fileName, String entity, String pk, int size) {
        Map<String, Object> attachment = new HashMap<>(8);
        attachment.put("name", fileName);
        attachment.put("url", url);
        attachment.put("size", size);
        // Upload time and create time come from two separate Date calls and may differ by a
        // millisecond.
        attachment.put("uploadTime", new Date());
        attachment.put("createtime", new Date());
        List<Map<String, Object>> attachments = new ArrayList<>(1);
        attachments.add(attachment);
        // The single attachment is wrapped in a one-element list because the helper takes a batch.
        AttachmentServiceHelper.upload(entity, pk, ATTACHMENT_PANEL, attachments);
    }
}
