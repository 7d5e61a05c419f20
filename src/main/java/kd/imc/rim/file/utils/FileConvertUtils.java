/*
 * Hashes invoice file content and stores content under a fresh name through FileUploadUtils,
 * returning the location that upload gives back. The two methods are independent and share no
 * state.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

import kd.imc.rim.common.utils.FileUploadUtils;

/**
 * File hashing and storage for the invoice file handling.
 */
public class FileConvertUtils {

    /**
     * The SHA-256 of the content as lower-case hex.
     */
    public static String getSHA256(byte[] content) {
        return DigestUtils.sha256Hex(content);
    }

    /**
     * Stores the content under a new random name with the given extension, e.g. "jpg", and returns
     * the URL the attachment file service reads it back from.
     */
    public static String upload(byte[] content, String ext) throws IOException {
        // The UUID without hyphens is 32 hex characters, so ext "pdf" gives a 32-character name
        // plus ".pdf". ext is used as given, with no check and no leading dot added.
        String fileName = UUID.randomUUID().toString().replace("-", "") + "." + ext;
        try (InputStream in = new ByteArrayInputStream(content)) {
            // The stream is closed when upload returns or throws.
            return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("file"), fileName, in);
        }
    }
}
