// Host platform stand-in: localized texts; returns the default text as given (no formatting).
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Resource id and project are ignored, so no translated text is looked up.
     */
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
