// Host platform stand-in: gives the pass-through DecodeFileService.
package kd.bos.fileservice.path;

public class DecodeFileFactory {

    private static final DecodeFileService SERVICE = new DecodeFileService();

    public static DecodeFileService getDecodeService() {
        return SERVICE;
    }
}
