// Host platform stand-in: temp-file cache writing into the attachment folder (kd.stub.attachment.dir) and returning a file: URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TempFileCache {

    TempFileCache() {
    }

    /**
     * Saves the stream as tempfile/<random>/<name> below the attachment folder and returns the
     * file's file: URL, which FileService reads back. The timeout is not enforced.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String root = System.getProperty("kd.stub.attachment.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "kd-attachments");
        File dir = new File(new File(root, "tempfile"), UUID.randomUUID().toString().replace("-", ""));
        File file = new File(dir, name);
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("tempfile", "saving temp file failed: " + name));
        }
        return file.toURI().toString();
    }
}
