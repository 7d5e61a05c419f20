/*
 * Holds the field keys of per-mail pull task records, along with the string codes stored in the
 * handle_status and reply_flag fields. The count keys use the same names as the batch constants,
 * so task totals and batch totals are stored under matching field names.
 */
package kd.imc.rim.common.supplierticket;

/**
 * @description: 邮箱拉取记录
 */
public class SupplierMailTaskConstant {

    /**
     * Links a task row to its batch and organization. task_id is the same key used on attachment
     * records.
     */
    public static final String BATCH_NO = "batch_no";

    public static final String ORG = "org";

    public static final String TASK_ID = "task_id";

    //处理状态：0.处理中，1处理成功，2处理失败
    public static final String HANDLE_STATUS = "handle_status";

    public static final String MAIL_TITLE = "mail_title";

    public static final String SEND_ADDRESS = "send_address";

    public static final String MAIL_ADDRESS = "mail_address";

    public static final String RECEIVE_TIME = "receive_time";

    /**
     * Counts of attachments in this mail: all of them, those that succeeded, and those that
     * failed.
     */
    public static final String TOTAL_NUM = "total_num";

    public static final String SUCCESS_NUM = "success_num";

    public static final String FAIL_NUM = "fail_num";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String DESCRIPTION = "description";

    public static final String FILE_TYPE = "file_type";

    /**
     * Holds one of the ReplyFlagConstant codes.
     */
    public static final String REPLY_FLAG = "reply_flag";

    /**
     * 处理状态
     */
    public class HandleStatusConstant {
        /**
         * These codes are strings, so compare them with equals against the stored field value, not
         * with ==.
         */
        public static final String HANDLING = "0";
        public static final String SUCCESS = "1";
        public static final String FAIL = "2";
    }

    /**
     * 自动回复结果
     */
    public class ReplyFlagConstant {
        //待回复：0 待回复，1 不回复，2 回复邮箱连接失败，3 回复成功，4 回复失败
        public static final String READY_REPLY = "0";
        public static final String NO_REPLY = "1";
        public static final String EMAIL_CONNECTION_FAILED = "2";
        public static final String REPLY_SUCCESS = "3";
        public static final String REPLY_FAILURE = "4";
    }
}
