/*
 * Gathers entity identifiers as string constants in an interface, so they are implicitly public
 * static final. They can be read through the interface name or by implementing it. Most values
 * start with "rim_", and the "rim_inv_" group names per-type invoice child tables beside the main
 * rim_invoice. DOWNLOAD_CENTER and AGRIC_GOODSCODE use "bdm_" instead.
 */
package kd.imc.rim.common.constant;

/**
 * @Description: 单据标识
 */
public interface InputEntityConstant {

    /**
     * 发票信息
     */
    String INVOICE_MAIN = "rim_invoice";

    /**
     * Together with INVOICE_UNCHECK, this extends the rim_invoice key with a suffix rather than
     * using the rim_inv_ child-table prefix.
     */
    String INVOICE_HIS = "rim_invoice_his";

    String INVOICE_UNCHECK = "rim_invoice_uncheck";

    /**
     * 发票文件
     */
    String INVOICE_FILE = "rim_invoice_file";

    /**
     * 发票选择的用户账号
     */
    String INVOICE_SELECT_ACCOUNT = "rim_select_account";

    /**
     * 发票认证凭证
     */
    String INVOICE_VOUCHER = "rim_invoice_voucher";

    /**
     * 选择收票账号日志
     */
    String INVOICE_SELECT_LOG = "rim_select_log";

    /**
     * 税盘登录的账号密码配置
     */
    String SHUIPAN_LOGIN = "rim_shuipan_passwd";

    /**
     * 普通发票子表
     */
    String INVOICE_ORDINARY = "rim_inv_ordinary";

    /**
     * 专票子表
     */
    String INVOICE_SPECIAL = "rim_inv_special";

    /**
     * 机票子表
     */
    String INVOICE_AIR = "rim_inv_air";

    /**
     * 通行费子表
     */
    String INVOICE_TOLL = "rim_inv_toll";

    /**
     * Its value carries a "_new" suffix and differs from INVOICE_TOLL's "rim_inv_toll".
     */
    String TOLL_ELE_INVOICE = "rim_inv_toll_ele_new";
    /**
     * 机动车子表
     */
    String INVOICE_MOTOR = "rim_inv_motor";

    /**
     * 二手车销售统一发票子表
     */
    String INVOICE_USEDCAR = "rim_inv_usedcar";


    /**
     * 通用机打电票
     */
    String INVOICE_GENERAL="rim_inv_general";

    /**
     * 火车票子表
     */
    String INVOICE_TRAIN="rim_inv_train";

    /**
     * 火车票电子发票
     */
    String INVOICE_TRAIN_ELE="rim_inv_train_ele";

    /**
     * 客运子表
     */
    String INVOICE_TRANSPORT="rim_inv_transport";

    /**
     * 定额
     */
    String INVOICE_QUOTA="rim_inv_quota";

    /**
     * 完税证明
     */
    String INVOICE_TAX_PROOF="rim_inv_tax_proof";
    /**
     * 出租车
     */
    String INVOICE_TAXI="rim_inv_taxi";

    /**
     * 其他票
     */
    String INVOICE_OTHER="rim_inv_other";

    /**
     * 海关进口增值税专用缴款书
     */
    String INVOICE_CUSTOM ="rim_inv_custom";

    /**
     * 火车票退票子表
     */
    String TRAIN_REFUND ="rim_inv_train_refund";

    /**
     * 金融保险子表
     */
    String FINANCIAL_INVOICE ="rim_inv_financial";

    /**
     * 电子发票子表
     */
    String INVOICE_ELECTRIC ="rim_inv_electric";

    String INVOICE_OVERSEA = "rim_inv_oversea";

    String AIR_ELE_INVOICE = "rim_inv_air_ele";

    /**
     * Holds the same string as INVOICE_TRAIN_ELE, so the two names refer to one entity. Code that
     * compares entity names cannot tell them apart.
     */
    String TRAIN_ELE_INVOICE = "rim_inv_train_ele";
    
    String WITHHOLDING = "rim_inv_withholding";

    String OVERSEA_RECEIPT = "rim_inv_oversea_receipt";

    String MOTOR_ELE_INVOICE = "rim_inv_motor_ele";

    String USEDCAR_ELE_INVOICE = "rim_inv_usedcar_ele";

    /**
     * The serial and mail keys use the rim_ prefix without the inv_ segment, so they sit outside
     * the invoice child-table group.
     */
    String INVOICE_SERIAL = "rim_invoice_serial";
    String RIM_SUPPLIER_MAIL = "rim_supplier_mail";
    String RIM_MAIL_BATCH = "rim_mail_batch";
    String RIM_MAIL_TASK = "rim_mail_task";
    String RIM_MAIL_FILE = "rim_mail_file";
    String RIM_FILE_COLL_OVERSEA = "rim_file_coll_oversea";


    /***子单据***/
    String VERIFY="rim_verify";
    /**
     * The expense key is paired with a relation key, and the cover, attach and vouch keys below
     * follow the same pattern of an entity plus a "_relation" entity.
     */
    String INVOICE_EXPENSE="rim_expense";
    String INVOICE_EXPENSE_RELATION="rim_expense_relation";

    /**报销单更新表：用来存放子线程未处理完成的报销单关联的发票*/
    String RIM_AP_INVOICE_UPDATE="rim_ap_invoice_update";

    /**
     * The constant names contain EXPENSE_RELATION, but the values drop "expense":
     * rim_cover_relation and rim_attach_relation.
     */
    String COVER_EXPENSE_RELATION="rim_cover_relation";
    String COVER="rim_cover";
    String ATTACH_EXPENSE_RELATION="rim_attach_relation";
    String ATTACH="rim_attach";
    String VOUCH="rim_vouch";
    String VOUCH_RELATION="rim_vouch_relation";
    String VERIFY_STATISTICS="rim_verify_statistics";
    String EXPENSE_STATUS_LOG="rim_expense_status_log";

    /**
     * 导入建账信息
     */
    String DOWN_INIT = "rim_down_init";

    /**
     * 导入账套信息
     */
    String DOWN_ACCOUNT = "rim_down_account";

    /**
     * 下载日志
     */
    String DOWN_LOG = "rim_down_log";

    /**
     * 增值税进项
     */
    String DOWN_INPUT = "rim_down_input";

    /**
     * 下载申请日志
     */
    String DOWN_APPLY_LOG = "rim_down_apply_log";

    /**
     * APP授权
     */
    String APP_AUTHORIZATION = "rim_app_authorization";

    String RIM_USER = "rim_user";
    /**
     * 统一下载中心
     */
    String DOWNLOAD_CENTER = "bdm_download_center";
    /**
     * 发票文件信息
     */
    String INVOICE_FILE_AWS = "rim_invoice_file_aws";

    /**
     * 报销日志
     */
    String EXPENSE_LOG = "rim_expense_log";
    /**
     * 保存批量勾选表头
     */
    String BATCH_DEDUCT = "rim_batch_deduct";

    String INPUT_TABLE = "rim_input_table";

    String LEQI_PURPOSE = "rim_leqi_purpose";

    String FPZS_CONFIG = "rim_fpzs_config";

    String AGRIC_GOODSCODE = "bdm_agric_goodscode";

    /**
     * 订单发票与费用关联表
     */
    String BILL_MATCH_RELATION = "rim_bill_match_relation";

    /**
     * 订单发票匹配结果表
     */
    String BILL_MATCH_LOG = "rim_bill_match_log";

    /**
     * 订单发票匹配规则配置表
     */
    String BILL_MATCH_RULE = "rim_bill_match_rule";

    /**
     * 订单供应商
     */
    String BILL_SUPPLIER = "rim_bill_supplier";

    /**
     * 匹配规则供应商
     */
    String MATCH_RULE_SUPPLIER = "rim_match_rule_supplier";

    /**
     * 入库单
     */
    String INSTOCK_BILL = "rim_instock_bill";
    
    /**
     * Shares the rim_fpzs_ prefix with FPZS_CONFIG.
     */
    String FPZS_TEMP_LIST = "rim_fpzs_temp_list";
}
