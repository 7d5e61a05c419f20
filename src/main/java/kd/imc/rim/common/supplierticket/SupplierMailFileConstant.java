/*
 * Holds the field keys of invoice attachment records taken from supplier mail. It also turns
 * stored check-status and handle-status codes into Chinese display labels. Both converters accept
 * any object and compare its toString(), so Integer 1 and String "1" give the same label.
 */
package kd.imc.rim.common.supplierticket;

/**
 * @description: 供应商发票附件
 */
public class SupplierMailFileConstant {

    public static final String BATCH_NO = "batch_no";

    public static final String ORG = "org";

    public static final String FILE_NAME = "file_name";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String SALER_NAME = "saler_name";

    public static final String SALER_TAX_NO = "saler_tax_no";

    public static final String CHECK_STATUS = "check_status";

    public static final String HANDLE_STATUS = "handle_status";

    public static final String DESCRIPTION = "description";

    public static final String INVOICE_CODE = "invoice_code";

    public static final String INVOICE_NO = "invoice_no";

    public static final String SERIAL_NO = "serial_no";

    public static final String INVOICE_DATE = "invoice_date";

    public static final String FILE_URL = "file_url";

    public static final String TASK_ID = "task_id";

    /**
     * Maps check-status codes "1" to "4" to their labels. A null input returns null. Any other
     * code returns an empty string. For example, 3 gives "未查验" and "9" gives "".
     */
    public static Object getCheckStatus(Object check) {
        if (check == null) {
            return null;
        }
        String value = check.toString();
        switch (value) {
            case "1":
                value = "通过";
                break;
            case "2":
                value = "不通过";
                break;
            case "3":
                value = "未查验";
                break;
            case "4":
                value = "不查验";
                break;
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * Maps handle-status codes "0", "1" and "3" to their labels. A null input returns null. Every
     * other code, including "2", falls to the default and returns an empty string.
     */
    public static Object getHandleStatus(Object handle) {
        if (handle == null) {
            return null;
        }
        String value = handle.toString();
        switch (value) {
            case "0":
                value = "识别失败";
                break;
            case "1":
                value = "处理成功";
                break;
            case "3":
                value = "不识别";
                break;
            default:
                value = "";
                break;
        }
        return value;
    }
}
