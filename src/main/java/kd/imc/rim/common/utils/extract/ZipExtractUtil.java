/*
 * Unpacks a zip held in memory into a map from entry name to entry text. extractFileForXml rejects
 * empty input and picks the charset for entry names. When UTF-8 names are rejected, it runs
 * extract again on the same bytes with GBK. extract walks the entries once and always decodes each
 * file's content as UTF-8, whatever charset the names use.
 */
package kd.imc.rim.common.utils.extract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUtils;

/**
 * Reads the files of a zip package.
 */
public class ZipExtractUtil {

    private static final Log logger = LogFactory.getLog(ZipExtractUtil.class);

    /**
     * Entry name to UTF-8 text for every file entry of the zip, in zip order. Entry names are read
     * as UTF-8, or as GBK when they are not valid UTF-8. Null, empty or unreadable input gives an
     * empty map.
     */
    public static Map<String, String> extractFileForXml(byte[] zip) {
        if (zip == null || zip.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            try {
                // ZipInputStream throws IllegalArgumentException when a name is not valid in the
                // given charset. The partly filled map of this attempt is dropped, and the GBK
                // pass rereads the bytes from the start.
                return extract(zip, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return extract(zip, Charset.forName("GBK"));
            }
        } catch (IOException | UncheckedIOException | IllegalArgumentException e) {
            logger.error("解析zip文件失败", e);
        }
        return new LinkedHashMap<>();
    }

    private static Map<String, String> extract(byte[] zip, Charset nameCharset) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), nameCharset)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // If two entries have the same name, the later text replaces the earlier one
                    // but keeps the first entry's position in the map.
                    files.put(entry.getName(), new String(FileUtils.getByte(in), StandardCharsets.UTF_8));
                }
                in.closeEntry();
            }
        }
        return files;
    }
}
