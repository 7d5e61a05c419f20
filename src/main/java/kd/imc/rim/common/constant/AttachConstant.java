/*
 * Holds the sale-list attachment category id and a path test that tells static web icons apart
 * from file-service paths.
 */
package kd.imc.rim.common.constant;

/**
 * 附件常量
 */
public class AttachConstant {

    /**
     * 销货清单附件类别（bdm_attach_type）。RecognitionCheckHelper loads the category name of the
     * sale-list attachment from the same pk.
     */
    public static final Long ATTACH_LIST_CATEGORY_ID = 1503642129396971520L;

    /**
     * True for a path under the app's static web resources, such as
     * "kingdee/imc/datagrid/icons/err_icon.png" or "icons/pc/other/x.png", with or without a
     * leading "./" or "/". Those are joined to the domain; any other path is a file-service path.
     */
    public static boolean isLocalIcon(String path) {
        if (path == null) {
            return false;
        }
        String relative = path.trim();
        // Only one leading "./" is removed, so "././icons/a.png" becomes "./icons/a.png" and the
        // method returns false.
        if (relative.startsWith("./")) {
            relative = relative.substring(2);
        }
        // Any number of leading slashes are removed, so "//icons/a.png" counts as local.
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        // The prefix test is case sensitive, so "Icons/a.png" is not local.
        return relative.startsWith("kingdee/") || relative.startsWith("icons/");
    }
}
