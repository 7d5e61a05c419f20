// Host platform stand-in: attachment file store on a local folder (system property kd.stub.attachment.dir, default ${java.io.tmpdir}/kd-attachments).
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import kd.bos.exception.KDException;

public class FileService {

    FileService() {
    }

    /**
     * Opens a stored file. The path is relative to the attachment folder (a leading "/" is allowed)
     * or a full file: URL.
     */
    public InputStream getInputStream(String path) {
        File file = resolve(path);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new KDException("attachment file not found: " + path);
        }
    }

    public long getFileSize(String path) {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new KDException("attachment file not found: " + path);
        }
        return file.length();
    }

    private static File resolve(String path) {
        if (path == null) {
            throw new KDException("attachment path is null");
        }
        if (path.startsWith("file:")) {
            try {
                return new File(URI.create(path));
            } catch (IllegalArgumentException e) {
                return new File(path.substring("file:".length()));
            }
        }
        String relative = path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        String root = System.getProperty("kd.stub.attachment.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "kd-attachments");
        return new File(root, relative);
    }
}
