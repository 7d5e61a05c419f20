// Host platform stand-in: application metadata; there is no app registry, so an app's id is its number.
package kd.bos.entity;

public class AppMetadataCache {

    /**
     * Returns an AppInfo whose id is the given number; null for a null or empty number.
     */
    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null || appNumber.isEmpty()) {
            return null;
        }
        return new AppInfo(appNumber);
    }
}
