// Host platform stand-in: attachment path/stream decoding; stored files are plain, so both pass through unchanged.
package kd.bos.fileservice.path;

import java.io.InputStream;

public class DecodeFileService {

    DecodeFileService() {
    }

    public String getDecodeFilePath(String path) {
        return path;
    }

    public InputStream getDecodeFileStream(InputStream in) {
        return in;
    }
}
