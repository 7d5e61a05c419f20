/*
 * Holds the field keys used by mail invoice-recognition batch records, so code reading or writing
 * a batch refers to each key by one shared constant.
 */
package kd.imc.rim.common.supplierticket;

/**
 * @description: 邮箱识票批次
 */
public class SupplierMailBatchConstant {

    public static final String ORG = "org";

    public static final String BATCH_NO = "batch_no";

    public static final String HANDLE_STATUS = "handle_status";

    public static final String TASK_TYPE = "task_type";

    public static final String MAIL_TYPE = "mail_type";

    public static final String CREATER = "creater";

    public static final String TOTAL_NUM = "total_num";

    public static final String SUCCESS_NUM = "success_num";

    public static final String FAIL_NUM = "fail_num";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String DESCRIPTION = "description";

    public static final String MAIL_ADDRESS = "mail_address";

    /**
     * The start and end time keys have no underscore, unlike the other keys here, so they must be
     * used exactly as written.
     */
    public static final String START_TIME = "starttime";

    public static final String END_TIME = "endtime";

    public static final String ORG_PRE = "ORG_";
}
