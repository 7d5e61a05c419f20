/*
 * Decodes text that arrives Base64-encoded and gzip-compressed: decodeBase64AndGZip removes the
 * Base64 layer, then the gzip layer, and reads the result as UTF-8.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unpacking of compressed text sent by the invoice services.
 */
public class CompressHelper {

    /**
     * Base64-decodes the text, gunzips it and returns the result as UTF-8 text.
     */
    public static String decodeBase64AndGZip(String base64Text) throws Exception {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped input still decodes. Bytes that are not gzip make GZIPInputStream throw an
        // IOException to the caller.
        byte[] zipped = Base64.getMimeDecoder().decode(base64Text);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
