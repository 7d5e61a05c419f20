// Outside module stand-in: a small working replacement of the OFD library's zip helper (unzips with commons-compress).
package kd.imc.aws.ofd.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

public class CompressHelper {

    /**
     * Entry name to content for every file in the zip, in the order of the zip.
     */
    public static Map<String, byte[]> decompress(InputStream zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        ZipArchiveInputStream in = new ZipArchiveInputStream(zip, "UTF-8", true, true);
        ZipArchiveEntry entry;
        while ((entry = in.getNextZipEntry()) != null) {
            if (!entry.isDirectory()) {
                entries.put(entry.getName(), IOUtils.toByteArray(in));
            }
        }
        return entries;
    }
}
