/*
 * Holds the field keys of the mailbox configuration used for recognizing invoices from mail. The
 * keys cover the common record fields, the incoming-mail (IMAP) connection, the filter and
 * auto-reply sending (SMTP) settings, the reply message content, and the region type. All are
 * plain string keys except REGION_TYPE_OVERSEA, which is a value to compare against the
 * region_type field.
 */
package kd.imc.rim.common.supplierticket;

/**
 * @description: 邮箱识票参数配置
 */
public class SupplierMailConstant {


    /**
     * Common record fields: number, status, creator and modifier, enable flag, timestamps,
     * organization and control strategy.
     */
    public static final String NUMBER = "number";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String ENABLE = "enable";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATEORG = "createorg";
    public static final String ORG = "org";
    public static final String USEORG = "useorg";
    public static final String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * Connection settings for pulling mail: address, IMAP host, port, authorization code and
     * encryption flag, plus the last sync error, count and time.
     */
    public static final String MAIL_NAME = "mail_name";
    public static final String MAIL_ADDRESS = "mail_address";
    public static final String IMAP_ADDRESS = "imap_address";
    public static final String PORT = "port";
    public static final String AUTH_CODE = "auth_code";
    public static final String ERROR_MSG = "error_msg";
    public static final String SYN_COUNT = "syn_count";
    public static final String SYN_TIME = "syn_time";
    public static final String PULL_ENCRYPT = "pull_encrypt";

    /**
     * Settings for filtering incoming mail and auto-replying through SMTP, which has its own host,
     * port, authorization code and encryption flag, separate from the pull settings.
     */
    public static final String FILTER = "filter";
    public static final String FILTER_TAG = "filter_tag";
    public static final String AUTO_REPLY = "auto_reply";
    public static final String SEND_ENCRYPT = "send_encrypt";
    public static final String SMTP_ADDRESS = "smtp_address";
    public static final String SEND_PORT = "send_port";
    public static final String SEND_AUTH_CODE = "send_auth_code";

    /**
     * Content of the reply message: title, body, body tag, an attached file and a multi-field key.
     */
    public static final String MAIL_TITLE = "mail_title";
    public static final String MAIL_BODY = "mail_body";
    public static final String MAIL_BODY_TAG = "mail_body_tag";
    public static final String SEND_FILE = "send_file";
    public static final String MULTI_FIELDS = "multifields";

    public static final String REGION_TYPE = "region_type";
    /**
     * A value, not a key: a region_type equal to "1" selects the overseas case.
     */
    public static final String REGION_TYPE_OVERSEA = "1";
}
