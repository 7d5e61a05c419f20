// Host platform stand-in: attachment and domain URLs; the base URL is system property kd.stub.domain.url (default http://localhost:8080/ierp).
package kd.bos.url;

public class UrlService {

    public UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty("kd.stub.domain.url", "http://localhost:8080/ierp");
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * base + "/attachment/download/" + the path without its leading "/".
     */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download/" + trimSlash(path);
    }

    /**
     * base + "/attachment/preview/" + the path without its leading "/".
     */
    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview/" + trimSlash(path);
    }

    private static String trimSlash(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }
}
