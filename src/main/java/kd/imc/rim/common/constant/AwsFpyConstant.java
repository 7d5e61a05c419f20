/*
 * Holds the string keys that name remote invoice-cloud calls, plus two lookup tables built once
 * while the class loads. URL_MAP turns a key into the request path to call. EVENTTYPE_MAP turns a
 * key into a numeric event code, which is stored as a string. getUrl and getEventType only read
 * these maps, and both return null for a key with no entry. The two maps cover different key sets
 * that overlap, so a key can resolve in one map and not the other. The REQUEST_PATH_* constants
 * and the three *_URL constants are paths in their own right and appear in neither map.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求发票云URL常量
 */
public class AwsFpyConstant {

    // 获取租户信息
    public static final String MSG_GET_TENANT = "MSG_GET_TENANT";
    // 发票抵扣-登录接口
    public static final String MSG_FPDK_FIRST_LOGIN = "fpdk_first_login";
    // 发票抵扣-二次登录+第一步选择认证
    public static final String MSG_FPDK_SECOND_LOGIN = "fpdk_second_login";
    // 发票抵扣-抵扣统计查询
    public static final String MSG_FPDK_DKTJCX = "fpdk_dkgx_dktjcx";
    // 发票抵扣-未抵统计查询
    public static final String MSG_FPDK_WKTJCX = "fpdk_dkgx_wktjcx";
    // 发票抵扣-已认证抵扣更新发票-抵扣勾选
    public static final String MSG_FPDK_DKGX = "fpdk_dkgx_gxInvoices";

    // 发票抵扣-未抵扣更新发票-抵扣勾选
    public static final String MSG_FPDK_BDKGX = "fpdk_bdkgx_gxInvoices";

    // 发票抵扣-生成抵扣统计表
    public static final String MSG_FPDK_SCDKTJBB = "fpdk_scdktjbb";
    // 发票抵扣-取消抵扣统计表
    public static final String MSG_FPDK_QXDKTJBB = "fpdk_qxdktjbb";
    // 发票抵扣-查询发票-待认证集合
    public static final String MSG_FPDK_QUERYINVOICE = "fpdk_queryInvoice";

    // 发票抵扣-抵扣确认
    public static final String MSG_FPDK_GXCONFIRM = "fpdk_gxConfirm";

    // 新发票抵扣-登录接口
    public static final String MSG_NEW_FPDK_LOGIN = "new_fpdk_login";
    // 新发票抵扣-抵扣统计查询
    public static final String MSG_NEW_FPDK_DKTJCX = "new_fpdk_dkgx_dktjcx";
    // 新发票抵扣-未抵统计查询
    public static final String MSG_NEW_FPDK_WKTJCX = "new_fpdk_dkgx_wktjcx";
    // 新发票抵扣-已认证抵扣更新发票-抵扣勾选
    public static final String MSG_NEW_FPDK_DKGX = "new_fpdk_gxInvoices";
    /**
     * New-flow counterpart of MSG_FPDK_BDKGX. URL_MAP gives it the same
     * /fpdk-gov/fpdk/bdkgx/gxInvoices path with fpdk_type=4 appended, so
     * getUrl(MSG_NEW_NOT_FPDK_DKGX) returns "/fpdk-gov/fpdk/bdkgx/gxInvoices?fpdk_type=4". It has
     * no event code.
     */
    public static final String MSG_NEW_NOT_FPDK_DKGX = "new_not_fpdk_gxInvoices";
    /**
     * URL_MAP points this key at "/fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4". That is
     * REQUEST_PATH_FPDK_CUSTOM_DKGX behind the /fpdk-gov prefix, plus the query parameter. No key
     * without the parameter exists for this call, unlike the older MSG_FPDK_* pairs.
     */
    public static final String MSG_NEW_FPDK_CUSTOM_DKGX = "new_fpdk_custom_gxInvoices";
    /**
     * Differs from MSG_NEW_FPDK_CUSTOM_DKGX only in its path segment, customBill/bdkgx instead of
     * customBill/dkgx. getUrl returns "/fpdk-gov/fpdk/customBill/bdkgx?fpdk_type=4" for it.
     */
    public static final String MSG_NEW_NOT_FPDK_CUSTOM_DKGX = "new_not_fpdk_custom_gxInvoices";
    // 新发票抵扣-生成抵扣统计表
    public static final String MSG_NEW_FPDK_SCDKTJBB = "new_fpdk_scdktjbb";
    // 新发票抵扣-取消抵扣统计表
    public static final String MSG_NEW_FPDK_QXDKTJBB = "new_fpdk_qxdktjbb";
    // 新发票抵扣-抵扣确认
    public static final String MSG_NEW_FPDK_GXCONFIRM = "new_fpdk_gxConfirm";
    // 新发票抵扣-查询发票-待认证集合
    public static final String MSG_NEW_FPDK_QUERYINVOICE = "new_fpdk_queryInvoice";
    //新发票抵扣-查询自定义发票-待认证集合
    public static final String MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE = "new_fpdk_queryCustomInvoice";
    // 新发票抵扣-查看已认证集合
    public static final String MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE = "new_fpdk_texperiod_queryInvoice";
    // 新发票抵扣-查看自定义发票-已认证集合
    public static final String MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE = "new_fpdk_texperiod_queryCustomInvoice";
    // 发票抵扣-获取所属期
    public static final String MSG_NEW_FPDK_GET_TAX_PERIOD = "new_fpdk_gettaxperiod";
    // 全量进项-查看当月
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY = "new_fpdk_inputDownloadQuery";
    // 全量进项-下载发票
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY = "new_fpdk_inputDownloadFileApply";
    // 全量进项-查询下载结果
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY = "new_fpdk_inputDownloadFileQuery";
    // 发票管理-全量发票-下载
    public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY = "new_fpdk_fullInvoiceDownloadApply";
    // 发票管理-全量发票-查看
    public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY = "new_fpdk_fullInvoiceDownloadQuery";

    // 海外发票识别
    public static final String MSG_OVERSEA_INVOICE_RECOGNITION = "msg_oversea_invoice_recognition";
    // AI发票识别
    public static final String MSG_AI_RECOGNITION = "msg_ai_recognition";

    // xbrl识别
    public static final String MSG_XBRL_ANALYSIS = "xbrl_analysis";
    // 异步AI识别
    public static final String MSG_ASYNC_RECOGNITION = "async_recognition";
    // 异步AI识别结果查询
    public static final String MSG_GET_ASYNC_RECOGNITION_RESULT = "get_async_recognition_result";
    // 发票抵扣-查询所属期
    public static final String REQUEST_PATH_GET_TAX_PERIOD = "/fpdk/getSkssq";
    // 发票抵扣-查询发票-待认证集合
    public static final String REQUEST_PATH_QUERY_INVOICES = "/fpdk/queryInvoice";
    // 发票抵扣-查询发票-待认证自定义发票集合
    public static final String REQUEST_PATH_QUERY_CUSTOM_INVOICES = "/fpdk/customBill/query";
    //新发票抵扣-查询已认证发票-已认证集合
    public static final String REQUEST_PATH_TEXPERIOD_QUERYINVOICE = "/fpdk/query/ygxInvoices";
    // 新发票抵扣-查询已认证自定义发票-已认证集合
    public static final String REQUEST_PATH_QUERY_TEXPERIOD_CUSTOM_INVOICE = "/fpdk/query/ygxCustomBill";
    // 发票抵扣-更新发票-抵扣勾选
    public static final String REQUEST_PATH_FPDK_DKGX = "/fpdk/dkgx/gxInvoices";
    // 发票抵扣-未抵更新发票-抵扣勾选
    public static final String REQUEST_PATH_NOT_FPDK_DKGX = "/fpdk/bdkgx/gxInvoices";
    // 发票抵扣-自定义票种抵扣录入
    public static final String REQUEST_PATH_FPDK_CUSTOM_DKGX = "/fpdk/customBill/dkgx";
    /**
     * A bare path, not a key, and in neither map, so getUrl(REQUEST_PATH_NOT_FPDK_CUSTOM_DKGX)
     * gives null. URL_MAP returns this same path for MSG_NEW_NOT_FPDK_CUSTOM_DKGX, once it is
     * prefixed with /fpdk-gov and suffixed with ?fpdk_type=4.
     */
    public static final String REQUEST_PATH_NOT_FPDK_CUSTOM_DKGX = "/fpdk/customBill/bdkgx";
    // 发票抵扣-抵扣统计查询
    public static final String REQUEST_PATH_FPDK_DKTJCX = "/fpdk/dkgx/dqtjcx";
    // 发票抵扣-未抵统计查询
    public static final String REQUEST_PATH_FPDK_WKTJCX = "/fpdk/dkgx/wqtjcx";
    // 发票抵扣-生成抵扣统计表
    public static final String REQUEST_PATH_FPDK_SCDKTJBB = "/fpdk/dkgx/scdktjbb";
    // 发票抵扣-取消抵扣统计表
    public static final String REQUEST_PATH_FPDK_QXDKTJBB = "/fpdk/dkgx/qxdktjbb";
    // 发票抵扣-抵扣确认
    public static final String REQUEST_PATH_FPDK_GXCONFIRM = "/fpdk/dkgx/gxConfirm";
    // 全量进项-查看当月
    public static final String REQUEST_PATH_FPDK_INPUT_DOWNLOAD_QUERY = "/fpdk/queryFullInvoices";
    // 全量进项-下载自定义票种发票
    public static final String REQUEST_PATH_FPDK_CUSTOM_DOWNLOAD_QUERY = "/fpdk/customBill/queryFull";
    // 退税勾选
    public static final String REQUEST_PATH_FPDK_TSGX = "/fpdk/tsgx/gxInvoices";
    // 退税勾选 - 获取退税月份
    public static final String REQUEST_PATH_FPDK_TSGX_QUERYTSYTB = "/fpdk/tsgx/querytsytb";
    // 退税勾选 - 查询退税月份状态
    public static final String REQUEST_PATH_FPDK_TSGX_TSYTCOMFIRM = "/fpdk/tsgx/tsytComfirm";
    // 退税勾选 - 获取退税发票
    public static final String REQUEST_PATH_FPDK_TSGX_QUERYINVOICES = "/fpdk/tsgx/queryInvoices";
    // 退税勾选 - 退税发票反勾选
    public static final String REQUEST_PATH_FPDK_TSGX_YGXINVOICES = "/fpdk/tsyt/ygxInvoices";
    // 全电进项发票登录-再次登录(切换所属期)
    public static final String REQUEST_PATH_FPDK_CHANGE_TAXPERIOD = "/fpdk/taxPeriod";
    //查询全电登录状态
    public static final String REQUEST_PATH_FPDK_LOGIN_STATUS = "/fpdk/etax/login/status";
    // 查询税期
    public static final String MSG_FPDK_CERT_GET_TAX_PERIOD = "fpdk_getTaxPeriod";
    // 查询发票
    public static final String MSG_FPDK_CERT_QUERY_INVOICES = "fpdk_queryInvoices";
    // 查询统计表
    public static final String MSG_FPDK_CERT_GET_STATISTIC_TABLE = "fpdk_getStatisticTable";
    // 生成统计表
    public static final String MSG_FPDK_CERT_CREATE_STATISTIC_TABLE = "fpdk_createStatisticTable";
    // 取消统计表
    public static final String MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE = "fpdk_cancelStatisticTable";
    // 确认统计表
    public static final String MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE = "fpdk_confirmStatisticTable";
    // 标记发票
    public static final String MSG_FPDK_CERT_SELECT_IINVOICES = "fpdk_selectInvoices";
    // 下载发票申请
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY = "fpdk_downloadInvoicesApply";
    // 下载发票查询
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY = "fpdk_downloadInvoicesQuery";
    // 退税勾选：查询统计表
    public static final String MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY = "fpdk_drawbackStatisticQuery";
    // 退税勾选：确认勾选
    public static final String MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC = "fpdk_drawbackConfirmStatistic";
    // 单张发票重复检查
    public static final String MSG_CHECK  = "aws_check";
    // 渠道发票识别
    public static final String MSG_RECOGNITION = "msg_recognition";
    // 纯识别接口
    public static final String PURE_RECOGNITION = "pure_recognition";
    // 地点归属
    public static final String MSG_PLACEMAP = "msg_placemap";
    // 黑名单下载
    public static final String MSG_BLACK_LIST_DOWNLOAD = "download_blackList";
    // 同步本地黑名单
    public static final String MSG_TAX_BLACK_LIST_SYNC = "sync_taxblackList";
    // 税盘发票识别链接
    public static final String MSG_SHUIPAN = "msg_shuipan";
    // 获取连接
    public static final String MSG_GET_LINK_KEY = "get_link_key";
    // 获取二维码加密字符串
    public static final String MSG_GET_USER_KEY = "get_user_key";
    // 获取二维码
    public static final String MSG_QR_CODE = "get_qrcode";
    // 二维码链接小程序
    public static final String MSG_URL_SCHEME = "get_url_scheme";
    // 查询发票
    public static final String MSG_QUERY_INVOICE = "query_invoice";
    // 区块链校验
    public static final String MSG_BLOCK_CHAIN_CHECK = "block_chain_check";
    //邮箱发送验证码
    public static final String SEND_VERIFY_CODE = "send_verify_code";
    //绑定邮箱接口
    public static final String BIND_MAIL = "bind_mail";
    //用户账号邮箱列表接口
    public static final String MYMAIL_LIST = "mymail_list";
    //解绑邮箱
    public static final String UNBAND_MAIL = "unbind_mail";
    //提交发票邮箱抓取任务
    public static final String MAIL_TASK = "mail_task";
    //重试邮箱抓取任务
    public static final String MAIL_RETRYTASK = "mail_retrytask";
    //删除邮箱任务
    public static final String MAIL_DELTASK = "mail_deltask";

    //云票：发送验证码接口
    public static final String MSG_YUNPIAO_VALIDATE_CODE = "yunpiao_validatecode";
    //云票：获取授权接口
    public static final String MSG_YUNPIAO_AUTHORIZATION = "yunpiao_authorization";
    //云票：查询发票接口
    public static final String MSG_YUNPIAO_QUERY_INVOICE = "yunpiao_query_invoice";

    // 根据票据生成pdf的高清图片
    public static final String MSG_CREATE_INVOICE_PDF = "create_invoice_pdf";

    //查询发票申请
    public static final String MSG_COLLECT_CONFIRM = "msg_collect_confirm";

    //电子专票任务列表申请
    public static final String MSG_TASK_LIST = "msg_task_list";

    //电子专票任务重新申请
    public static final String MSG_TASK_RETRY = "msg_task_retry";

    //电子专票任务删除申请
    public static final String MSG_TASK_DEL = "msg_task_del";

    // 批量查询流水号
    public static final String MSG_QUERY_SERIALNO = "msg_query_serial";

    // 轮询接口
    public static final String MSG_POLLING = "msg_polling";

    // 回执接口
    public static final String MSG_RECEIPT = "msg_receipt";

    /** 回写卡券状态 */
    public static final String MSG_STATUS_UPDATE = "msg_status_update";

    /** 支持流水删除发票接口 */
    public static final String MSG_BILL_DELETE = "msg_bill_delete";

    /** 获取发票链接地址 */
    public static final String MSG_GET_INVOICE_BY_EXPENSE = "msg_getInvoiceByExpense";

    /** 根据费用申请单Id查询发票信息，发票链接 (小程序二次发票查看) */
    public static final String MSG_GET_INVOICE_BY_EXPENSE_ID = "msg_getInvoiceByExpense_id";

    /** 合约票识别接口 */
    public static final String MSG_CONTRACT = "msg_contract";

    // 通知
    public static final String EVENT_TYPE_URL = "/m3/bill/firmament/img/handle";

    // 其他通知申请
    public static final String ALL_E_INVOICE_URL = "/bill-websocket/v2/invoicewebsocket/push";
    //电子底账抵扣
    public static final String MSG_ETAX_DUDUCT_APPLY = "msg_etax_duduct_apply";
    /**
     * Query half of the MSG_ETAX_DUDUCT_APPLY pair; the two keys differ only in the trailing
     * _apply or _query. getUrl gives "/etax-bill/invoice/deduction/check/query" for it. Neither
     * key is in EVENTTYPE_MAP, so getEventType returns null for both.
     */
    public static final String MSG_ETAX_DUDUCT_QUERY = "msg_etax_duduct_query";

    //电子底账海关缴款书抵扣
    public static final String MSG_ETAX_CUSTOMS_DUDUCT_APPLY = "msg_etax_customs_duduct_apply";
    /**
     * Query half of the customs deduction pair. It resolves to
     * "/etax-bill/customs/deduction/check/query", the apply path with its last segment swapped.
     */
    public static final String MSG_ETAX_CUSTOMS_DUDUCT_QUERY = "msg_etax_customs_duduct_query";

    //代扣代收电子底账抵扣
    public static final String MSG_ETAX_WITHHOLDING_DUDUCT_APPLY = "msg_etax_withholding_duduct_apply";
    /**
     * Query half of the withholding deduction pair. Its path sits one level deeper than the
     * invoice and customs ones: "/etax-bill/withhold/voucher/deduction/check/query".
     */
    public static final String MSG_ETAX_WITHHOLDING_DUDUCT_QUERY = "msg_etax_withholding_duduct_query";
    // 获取卡券信息
    public static final String WX_CARD_URL = "/m4-web/thirdApp/wap/getTicket";
    //新全电发票台账入账
    public static final String MSG_NEW_FPRZ_RECORDED_COMMIT = "msg_new_fprz_recorded_commit";
    /**
     * Query key for the ledger entry submit. getUrl maps it to
     * "/etax-bill/invoice/entry/mark/submit/query", beside the submit/apply path of
     * MSG_NEW_FPRZ_RECORDED_COMMIT.
     */
    public static final String MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY = "msg_new_fprz_recorded_commit_query";
    //新全电-农产品发票-通知
    public static final String MSG_NEW_AGRIC_INVOICE_DOWN_APPLY = "msg_new_agric_invoice_down_apply";
    /**
     * Query key for the agricultural invoice header download. It resolves to
     * "/etax-bill/farm-product/invoice/header/query", paired with the header/apply path.
     */
    public static final String MSG_NEW_AGRIC_INVOICE_DOWN_QUERY = "msg_new_agric_invoice_down_query";
    //新全电-农产品抵扣
    public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY = "msg_new_agric_invoice_handle_apply";
    /**
     * Query key for the agricultural invoice deduction. Its path ends in check/query, while the
     * download pair above ends in header/query; both share the farm-product prefix.
     */
    public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY = "msg_new_agric_invoice_handle_query";
    //批量查询新全电
    public static final String BATCH_QUERY_INPUT_ASYNC_TASK = "batch_query_input_async_task";
    //新全电发票台账红冲入账
    public static final String MSG_NEW_FPRZ_RECORDED_UPDATE = "msg_new_fprz_recorded_update";
    /**
     * Query key for the red-reversal ledger update. It shares the entry/mark prefix with the
     * commit pair but uses update/query instead of submit/query.
     */
    public static final String MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY = "msg_new_fprz_recorded_update_query";
    //表头信息下载接口 -- 未确认发票
    public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED = "msg_new_header_down_unconfirmed";
    /**
     * Query key for the unconfirmed invoice header download. It maps to
     * "/etax-bill/invoice/unconfirmed/header/query".
     */
    public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_header_down_unconfirmed_query";
    //表头信息下载接口 -- 应确认发票
    public static final String MSG_NEW_HEADER_DOWN_CONFIRMED = "msg_new_header_down_confirmed";
    /**
     * Query key for the confirmed invoice header download. Its path swaps unconfirmed for
     * confirmed: "/etax-bill/invoice/confirmed/header/query".
     */
    public static final String MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_header_down_confirmed_query";
    //海关缴款书表头信息下载接口 -- 未确认发票
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED = "msg_new_customs_header_down_unconfirmed";
    /**
     * Customs variant of the unconfirmed header query. It resolves to
     * "/etax-bill/customs/unconfirmed/header/query".
     */
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_customs_header_down_unconfirmed_query";
    //海关缴款书表头信息下载接口 -- 已确认发票
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED = "msg_new_customs_header_down_confirmed";
    /**
     * Customs variant of the confirmed header query. It resolves to
     * "/etax-bill/customs/confirmed/header/query".
     */
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_customs_header_down_confirmed_query";
    //代扣代收电子底账表头信息下载接口 -- 未确认发票
    public static final String MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED = "msg_new_withholding_header_unconfirmed";
    /**
     * Withholding variant of the unconfirmed header query. Unlike its apply key, the constant name
     * has no _DOWN part, and it maps to "/etax-bill/withhold/voucher/unconfirmed/header/query".
     */
    public static final String MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED_QUERY = "msg_new_withholding_header_unconfirmed_query";
    //代扣代收电子底账表头信息下载接口 -- 已确认发票
    public static final String MSG_NEW_WITHHOLDING_HEADER_CONFIRMED = "msg_new_withholding_header_confirmed";
    /**
     * Withholding variant of the confirmed header query. It resolves to
     * "/etax-bill/withhold/voucher/confirmed/header/query".
     */
    public static final String MSG_NEW_WITHHOLDING_HEADER_CONFIRMED_QUERY = "msg_new_withholding_header_confirmed_query";
    // 全量电子发票明细下载（专票）
    public static final String MSG_NEW_ETAX_INVOICE_FULL_APPLY = "new_etax_invoice_full_apply";
    /**
     * Query key for the full electronic invoice detail download. It maps to
     * "/etax-bill/invoice/full/query".
     */
    public static final String MSG_NEW_ETAX_INVOICE_FULL_QUERY = "new_etax_invoice_full_query";
    // 全量海关缴款明细下载（专票）
    public static final String MSG_NEW_ETAX_CUSTOMS_FULL_APPLY = "new_etax_customs_full_apply";
    /**
     * Query key for the full customs detail download. It maps to "/etax-bill/customs/full/query",
     * alongside the customs/full/apply path.
     */
    public static final String MSG_NEW_ETAX_CUSTOMS_FULL_QUERY = "new_etax_customs_full_query";
    // 全电发票全量下载
    public static final String MSG_NEW_ETAX_ELE_FILEDOWN_APPLY = "new_etax_ele_filedown_apply";
    /**
     * Query key for the full file download. Its path ends in file/download/query under
     * /etax-bill/invoice, unlike the full/query paths above.
     */
    public static final String MSG_NEW_ETAX_ELE_FILEDOWN_QUERY = "new_etax_ele_filedown_query";
    // 作业成功后废弃数据接口
    public static final String MSG_NEW_ETAX_DISCARD_TASKS = "new_etax_discard_tasks";

    /** 同步微信发票 */
    public static final String MSG_SYNC_WECHATINVOICE = "syncWechatInvoices";

    // 发票自动匹配单据申请
    public static final String MSG_BILL_MATCH_APPLY = "bill_match_apply";
    /**
     * Map comments mark this as the direct-connection variant of MSG_BILL_MATCH_APPLY. Its path is
     * the commercial one without the "/ai/knowledge" prefix: "/nlpService/item/match/push".
     */
    public static final String MSG_BILL_MATCH_APPLY_PRIVATE = "bill_match_apply_private";
    // 发票自动匹配单据查询
    public static final String MSG_BILL_MATCH_QUERY = "bill_match_query";
    /**
     * Direct-connection variant of MSG_BILL_MATCH_QUERY. It resolves to
     * "/nlpService/item/match/query", again without the "/ai/knowledge" prefix.
     */
    public static final String MSG_BILL_MATCH_QUERY_PRIVATE = "bill_match_query_private";

    // 新全电生成及撤销统计表申请
    public static final String MSG_ETAX_CREATE_STATISTICS_APPLY = "msg_etax_create_statistics_apply";
    // 新全电生成及撤销统计表查询
    public static final String MSG_ETAX_CREATE_STATISTICS_QUERY = "msg_etax_create_statistics_query";
    // 新全电确认统计表申请
    public static final String MSG_ETAX_CONFIRM_STATISTICS_APPLY = "msg_etax_confirm_statistics_apply";
    // 新全电确认统计表查询
    public static final String MSG_ETAX_CONFIRM_STATISTICS_QUERY = "msg_etax_confirm_statistics_query";

    /** 发送给AI版的返回的keyes */
    public static final String AI_SENDINFO = "ai_send_info";
    // 发票云解析连接
    public static final String MSG_PARSELINK = "msg_parselink";

    // 生成PDF快照
    public static final String MSG_GENERATE_SNAPSHOTS = "msg_generate_snapshots";

    /**
     * Returns the path stored in URL_MAP for the key. The path starts with "/" and has no scheme
     * or host. An unknown or null key gives null, not an exception; for example,
     * getUrl(MSG_GET_TENANT) is null because that key has only an event code. Some values already
     * carry a query string, such as "?fpdk_type=4" or "?keyPrefix=riminv", so a parameter appended
     * to those results must start with "&".
     */
    public static String getUrl(String type) {
        return URL_MAP.get(type);
    }

    /**
     * Returns the event code for the key from EVENTTYPE_MAP as a string, not a number;
     * getEventType("fpdk_selectInvoices") gives "7". A key that has a URL but no code, such as
     * MSG_CONTRACT, returns null, and so does a null key.
     */
    public static String getEventType(String type) {
        return EVENTTYPE_MAP.get(type);
    }

	/**
	 * Must stay declared above the static block that fills it. Static initializers run in source
	 * order, and a put on this field placed before its declaration does not compile. This map and
	 * URL_MAP are written only while the class initializes; after that, the two getters only read
	 * them.
	 */
	private static final Map<String, String> EVENTTYPE_MAP = new HashMap<String, String>();

    //邮箱任务同步
    public static final String  MSG_MAIL_CONFIG_SYNC="mail_config_sync";
    //邮箱发票任务列表
    public static final String MSG_MAIL_TASK_LIST="mail_task_list";
    //邮箱发票任务列表详情
    public static final String MSG_MAIL_TASK_DETAIL="mail_task_detail";
    //邮箱状态同步
    public static final String MSG_MAIL_ENABLE_SYNC="mail_enable_sync";

    // 查询用户是否使用发票云权益
    public static final String MSG_QUERY_AWS_RIGHTS = "query_aws_rights";

	static {
        // 1-发票抵扣-查询所属期
        EVENTTYPE_MAP.put("fpdk_getTaxPeriod", "1");
        // 2-发票抵扣-查询发票
        EVENTTYPE_MAP.put("fpdk_queryInvoices", "2");
        // 3-发票抵扣-查询统计表
        EVENTTYPE_MAP.put("fpdk_getStatisticTable", "3");
        // 4-发票抵扣-生成统计表
        EVENTTYPE_MAP.put("fpdk_createStatisticTable", "4");
        // 5-发票抵扣-取消统计表
        EVENTTYPE_MAP.put("fpdk_cancelStatisticTable", "5");
        // 6-发票抵扣-确认统计表
        EVENTTYPE_MAP.put("fpdk_confirmStatisticTable", "6");
        // 7-发票抵扣-标记发票
        EVENTTYPE_MAP.put("fpdk_selectInvoices", "7");
        // 8-发票抵扣-下载发票申请
        EVENTTYPE_MAP.put("fpdk_downloadInvoicesApply", "8");
        // 9-发票抵扣-下载发票查询
        EVENTTYPE_MAP.put("fpdk_downloadInvoicesQuery", "9");

        // 流水影像校验-渠道发票识别
        EVENTTYPE_MAP.put("msg_recognition", "10");
        // 流水影像校验-单张发票重复检查
        EVENTTYPE_MAP.put("aws_check", "11");
        // 流水影像校验-地点归属
        EVENTTYPE_MAP.put("msg_placemap", "12");

        // 集成服务发票管控-黑名单下载
        EVENTTYPE_MAP.put("download_blackList", "13");
        //获取连接
        EVENTTYPE_MAP.put("get_link_key", "14");
        //获取用户信息加密字符串
        EVENTTYPE_MAP.put("get_user_key", "15");
        //获取二维码
        EVENTTYPE_MAP.put("get_qrcode", "16");
        // Uses the literal "query_invoice" rather than MSG_QUERY_INVOICE. The two must stay equal,
        // or getEventType(MSG_QUERY_INVOICE) returns null instead of "17". The codes in this block
        // skip 36, 38, 39 and 45, so the next free code cannot be taken as the highest code plus
        // one without checking.
        EVENTTYPE_MAP.put("query_invoice", "17");
        //区块链校验
        EVENTTYPE_MAP.put("block_chain_check", "18");
        //云票：发送验证码
        EVENTTYPE_MAP.put("yunpiao_validatecode", "19");
        //云票：获取授权接口
        EVENTTYPE_MAP.put("yunpiao_authorization", "20");
        //云票：查询发票接口
        EVENTTYPE_MAP.put("yunpiao_query_invoice", "21");
        //邮箱发送验证码
        EVENTTYPE_MAP.put("send_verify_code", "22");
        //绑定邮箱接口
        EVENTTYPE_MAP.put("bind_mail", "23");
        //用户账号邮箱列表接口
        EVENTTYPE_MAP.put("mymail_list", "24");
        //解绑邮箱接口
        EVENTTYPE_MAP.put("unbind_mail", "25");
        //提交发票邮箱抓取任务
        EVENTTYPE_MAP.put("mail_task", "26");
        //重试邮箱抓取发票任务
        EVENTTYPE_MAP.put("mail_retrytask","27");
        //删除邮箱抓取发票任务
        EVENTTYPE_MAP.put("mail_deltask","28");
        //生成高清图片
        EVENTTYPE_MAP.put("create_invoice_pdf", "29");
        //查询发票申请
        EVENTTYPE_MAP.put("msg_collect_confirm", "30");
        //电子专票任务列表申请
        EVENTTYPE_MAP.put("msg_task_list", "31");
        //电子专票任务重新申请
        EVENTTYPE_MAP.put("msg_task_retry", "32");
        //电子专票任务删除申请
        EVENTTYPE_MAP.put("msg_task_del", "33");
        //查询流水号
        EVENTTYPE_MAP.put("msg_query_serial", "34");
        //纯识别接口
        EVENTTYPE_MAP.put("pure_recognition", "35");
        // 获取租户信息
        EVENTTYPE_MAP.put(MSG_GET_TENANT, "37");
        //同步本地黑名单
        EVENTTYPE_MAP.put("sync_taxblackList", "40");
        // 同步邮箱配置
        EVENTTYPE_MAP.put(MSG_MAIL_CONFIG_SYNC, "41");
        // 邮箱任务列表
        EVENTTYPE_MAP.put(MSG_MAIL_TASK_LIST, "42");
        // 邮箱任务列表详情
        EVENTTYPE_MAP.put(MSG_MAIL_TASK_DETAIL, "43");
        //邮箱开关任务
        EVENTTYPE_MAP.put(MSG_MAIL_ENABLE_SYNC, "44");
        //发票云解析连接
        EVENTTYPE_MAP.put(MSG_PARSELINK, "46");
    }

    /**
     * Filled by the instance initializer of an anonymous HashMap subclass. That initializer runs
     * once, when this field is initialized during class loading. The field is declared after the
     * static block, so a getUrl call made from that block would find it still null and throw
     * NullPointerException. If two key constants ever share a value, the later put silently
     * replaces the earlier path.
     */
    private static final Map<String, String> URL_MAP = new HashMap<String, String>() {
        // Needed because the anonymous subclass inherits Serializable from HashMap. Declaring the
        // field fixes the serialized form's version, instead of leaving it computed from the class
        // structure.
        private static final long serialVersionUID = 1L;
        {
            // 发票抵扣登录接口
            put(MSG_FPDK_FIRST_LOGIN, "/fpdk-gov/fpdk/firstLogin");
            // 发票抵扣-二次登录
            put(MSG_FPDK_SECOND_LOGIN, "/fpdk-gov/fpdk/secondLogin");
            // 发票抵扣-抵扣统计查询
            put(MSG_FPDK_DKTJCX,"/fpdk-gov/fpdk/dkgx/dqtjcx");
            // 发票抵扣-未抵统计查询
            put(MSG_FPDK_WKTJCX,"/fpdk-gov/fpdk/dkgx/wqtjcx");
            // 发票抵扣-抵扣更新
            put(MSG_FPDK_DKGX,"/fpdk-gov/fpdk/dkgx/gxInvoices");
            // 已认证未抵-抵扣更新
            put(MSG_FPDK_BDKGX,"/fpdk-gov/fpdk/bdkgx/gxInvoices");
            // 发票抵扣-生成抵扣统计表
            put(MSG_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb");
            // 发票抵扣-取消抵扣统计表
            put(MSG_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb");
            // 发票抵扣-查询发票待认证集合
            put(MSG_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryInvoice");
            // 发票抵扣-抵扣确认
            put(MSG_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm");

            // MSG_SYNC_WECHATINVOICE resolves under /m6/bill/invoice, a prefix unlike the
            // /fpdk-gov entries above and the holytax entries below. It has no event code, so
            // getEventType returns null for it.
            put(MSG_SYNC_WECHATINVOICE, "/m6/bill/invoice/queryInvoiceByPhone");
            // 新全电-获取税期
            put(MSG_FPDK_CERT_GET_TAX_PERIOD, "/m3/bill/firmament/img/holytax/period/query");

            // 新全电-查询发票
            put(MSG_FPDK_CERT_QUERY_INVOICES, "/m3/bill/firmament/img/holytax/invoices/query");

            // 新全电-查询统计表
            put(MSG_FPDK_CERT_GET_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/query");

            // 新全电-生成统计表
            put(MSG_FPDK_CERT_CREATE_STATISTIC_TABLE,
                "/m3/bill/firmament/img/holytax/statistics/create");

            // 新全电-取消统计表
            put(MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE,
                "/m3/bill/firmament/img/holytax/statistics/cancel");

            // 新全电-确认统计表
            put(MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE,
                "/m3/bill/firmament/img/holytax/statistics/confirm");

            // 新全电-标记发票
            put(MSG_FPDK_CERT_SELECT_IINVOICES, "/m3/bill/firmament/img/holytax/invoices/gx");

            // 新全电-下载发票申请
            put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY,
                "/m3/bill/firmament/img/holytax/download/invoices/apply");

            // 新全电-下载发票查询
            put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY,
                "/m3/bill/firmament/img/holytax/download/invoices/query");

            // 流水影像校验-渠道发票识别
            put(MSG_RECOGNITION, "/m3/bill/firmament/img/invoice/recognition/check");

            // 流水影像校验-单张发票重复检查
            put(MSG_CHECK, "/m3/bill/firmament/img/invoice/check");

            // 流水影像校验-地点归属
            put(MSG_PLACEMAP, "/m3/bill/firmament/img/invoice/place/query");

            // 集成服务发票管控-黑名单下载
            put(MSG_BLACK_LIST_DOWNLOAD, "/m3/bill/firmament/img/invoice/blackList/query");
            // 生成连接
            put(MSG_GET_LINK_KEY, "/m4/fpzs/getLinkKey");
            // 获取二维码加密字符串
            put(MSG_GET_USER_KEY, "/m4/fpzs/getUserKey");
            // 获取二维码
            put(MSG_QR_CODE, "/m4/fpzs/expense/mini/program/qrcode");
            // 二维码通过小程序
            put(MSG_URL_SCHEME, "/m4/fpzs/expense/mini/program/url/scheme");
            // 生成PDF快照
            put(MSG_GENERATE_SNAPSHOTS, "/m5/bill/cosmic/invoice/analysis/pdf-snapshots/generate?keyPrefix=riminv");
            //查询发票
            put(MSG_QUERY_INVOICE, "/m6/bill/invoice/query/v2");
            //轮询接口
            put(MSG_POLLING, "/polling/fpzs/invoice/data/v2");
            //回执接口
            put(MSG_RECEIPT, "/polling/fpzs/portal/receipt");
            //回写费控卡券过期状态
            put(MSG_STATUS_UPDATE, "/m4/bill/fpzs/expense/status/update");
            //根据费用申请单获取发票信息
            put(MSG_GET_INVOICE_BY_EXPENSE, "/m4/bill/expense/message/query/expenseId/thirdparty");
            // Same path tail as MSG_GET_INVOICE_BY_EXPENSE, but under /m6 instead of /m4. The two
            // keys therefore send the same expenseId query to different path prefixes.
            put(MSG_GET_INVOICE_BY_EXPENSE_ID, "/m6/bill/expense/message/query/expenseId/thirdparty");

            // 新发票抵扣登录接口
            put(MSG_NEW_FPDK_LOGIN, "/fpdk-gov/fpdk/firstLogin?fpdk_type=4");
            // 新发票抵扣-抵扣统计查询
            put(MSG_NEW_FPDK_DKTJCX,"/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4");
            // 新发票抵扣-未抵统计查询
            put(MSG_NEW_FPDK_WKTJCX,"/fpdk-gov/fpdk/dkgx/wqtjcx?fpdk_type=4");
            // 新发票抵扣-抵扣更新
            put(MSG_NEW_FPDK_DKGX,"/fpdk-gov/fpdk/dkgx/gxInvoices?fpdk_type=4");
            // 新已认证未抵-抵扣更新
            put(MSG_NEW_NOT_FPDK_DKGX,"/fpdk-gov/fpdk/bdkgx/gxInvoices?fpdk_type=4");
            // 新发票抵扣-生成抵扣统计表
            put(MSG_NEW_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb?fpdk_type=4");
            // 新发票抵扣-取消抵扣统计表
            put(MSG_NEW_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb?fpdk_type=4");
            // 新发票抵扣-抵扣确认
            put(MSG_NEW_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm?fpdk_type=4");
            // 新发票抵扣-查询发票待认证集合
            put(MSG_NEW_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryInvoice?fpdk_type=4");
            //发票抵扣-查询所属期
            put(MSG_NEW_FPDK_GET_TAX_PERIOD, "/fpdk-gov/fpdk/getSkssq?fpdk_type=4");
            // 新发票抵扣-查询全量进项发票
            put(MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY, "/fpdk-gov/fpdk/queryFullInvoices?fpdk_type=4");
            // 新自定义票种发票抵扣更新
            put(MSG_NEW_FPDK_CUSTOM_DKGX,"/fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4");
            // 新已认证未抵-自定义票种抵扣更新
            put(MSG_NEW_NOT_FPDK_CUSTOM_DKGX,"/fpdk-gov/fpdk/customBill/bdkgx?fpdk_type=4");
            // 新发票抵扣-查询已认证发票已认证集合
            put(MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE, "/fpdk-gov/fpdk/query/ygxInvoices?fpdk_type=4");
            // 新发票抵扣-查询已认证自定义发票已认证集合
            put(MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE, "/fpdk-gov/fpdk/query/ygxCustomBill?fpdk_type=4");
            // 新发票抵扣-查询自定义发票待认证集合
            put(MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE, "/fpdk-gov/fpdk/customBill/query?fpdk_type=4");

			// 合约票识别
            put(MSG_CONTRACT, "/m3/bill/firmament/img/contract-recognition");
            //退税勾选发票信息查询
            put(MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY, "/m6/bill/sync/invoices/drawback/query");
            //退税勾选发票
            put(MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC, "/m6/bill/sync/invoices/drawback/confirm");
			
			//水盘发票url
			put(MSG_SHUIPAN, "/bill-websocket/invoicewebsocket/push?fpdk_type=1");
            //xbrl解析
            put(MSG_XBRL_ANALYSIS, "/m3/bill/unencrypted/xbrl/extract-check");
            //异步AI识别
            put(MSG_ASYNC_RECOGNITION, "/ai/knowledge/nlpService/document/analyze/async");
            //异步AI识别结果查询
            put(MSG_GET_ASYNC_RECOGNITION_RESULT, "/ai/knowledge/nlpService/tasks/query");
            // 全量进项抵扣-下载发票申请
            put(MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY,"/bill-websocket/digitalInvoice/input/download/apply?fpdk_type=4");
            // 全量进项抵扣-查询下载结果
            put(MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY,"/bill-websocket/digitalInvoice/input/download/query?fpdk_type=4");
            // 全量销项-下载发票申请
            put(MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY,"/bill-websocket/digitalInvoice/apply?fpdk_type=4");
            // Query half of the full-invoice download. It shares the
            // /bill-websocket/digitalInvoice prefix and the fpdk_type=4 parameter with the apply
            // entry just above it.
            put(MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY,"/bill-websocket/digitalInvoice/query?fpdk_type=4");

            // This entry and the next differ only in their last path segment, apply versus query.
            // The paired etax-bill entries below repeat that pattern, so
            // getUrl(MSG_ETAX_DUDUCT_APPLY) is "/etax-bill/invoice/deduction/check/apply".
            put(MSG_ETAX_DUDUCT_APPLY,"/etax-bill/invoice/deduction/check/apply");
            // The query counterpart of the entry above: getUrl(MSG_ETAX_DUDUCT_QUERY) yields
            // "/etax-bill/invoice/deduction/check/query".
            put(MSG_ETAX_DUDUCT_QUERY,"/etax-bill/invoice/deduction/check/query");
            // 海关电子底账单抵扣
            put(MSG_ETAX_CUSTOMS_DUDUCT_APPLY,"/etax-bill/customs/deduction/check/apply");
            // Customs deduction query. It sits under /etax-bill/customs rather than
            // /etax-bill/invoice, with the same deduction/check/query tail.
            put(MSG_ETAX_CUSTOMS_DUDUCT_QUERY,"/etax-bill/customs/deduction/check/query");
            //代扣代收电子底账抵扣
            put(MSG_ETAX_WITHHOLDING_DUDUCT_APPLY,"/etax-bill/withhold/voucher/deduction/check/apply");
            // Withholding deduction query. It is the only deduction pair under the extra
            // withhold/voucher level.
            put(MSG_ETAX_WITHHOLDING_DUDUCT_QUERY,"/etax-bill/withhold/voucher/deduction/check/query");
            // 海外发票识别接口
            put(MSG_OVERSEA_INVOICE_RECOGNITION, "/ai/knowledge/nlpService/overseaInvoice/extraction");
            // AI发票识别
            put(MSG_AI_RECOGNITION, "/ai/knowledge/nlpService/document/analyze");
            //新全电发票台账入账
            put(MSG_NEW_FPRZ_RECORDED_COMMIT,"/etax-bill/invoice/entry/mark/submit/apply");
            // The ledger commit query path. Together with the submit/apply path above, it forms
            // the pair behind MSG_NEW_FPRZ_RECORDED_COMMIT and its _QUERY key.
            put(MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY,"/etax-bill/invoice/entry/mark/submit/query");
            //新全电发票台账红冲入账
            put(MSG_NEW_FPRZ_RECORDED_UPDATE,"/etax-bill/invoice/entry/mark/update/apply");
            // The red-reversal update query path. It shares entry/mark with the commit pair, but
            // uses update in place of submit.
            put(MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY,"/etax-bill/invoice/entry/mark/update/query");
            // 新全电农产品增值税发票下载
            put(MSG_NEW_AGRIC_INVOICE_DOWN_APPLY, "/etax-bill/farm-product/invoice/header/apply");
            // Agricultural header download query. The key ends in DOWN_QUERY and the path in
            // header/query.
            put(MSG_NEW_AGRIC_INVOICE_DOWN_QUERY, "/etax-bill/farm-product/invoice/header/query");
            // 新全电农产品增值税发票抵扣
            put(MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY, "/etax-bill/farm-product/invoice/check/apply");
            // Agricultural deduction query. The key ends in HANDLE_QUERY, but the path ends in
            // check/query, so the key and path names do not line up word for word.
            put(MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY, "/etax-bill/farm-product/invoice/check/query");
            //表头信息下载 --未确认发票
            put(MSG_NEW_HEADER_DOWN_UNCONFIRMED,"/etax-bill/invoice/unconfirmed/header/apply");
            // Unconfirmed header query. Its path differs from the confirmed entry two lines below
            // only by the un prefix.
            put(MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY,"/etax-bill/invoice/unconfirmed/header/query");
            //表头信息下载 --应确认发票
            put(MSG_NEW_HEADER_DOWN_CONFIRMED,"/etax-bill/invoice/confirmed/header/apply");
            // The map comment says 应确认 (due for confirmation), while the constant's own comment
            // says 已确认 (confirmed). The code maps the key to confirmed/header/query either way.
            put(MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY,"/etax-bill/invoice/confirmed/header/query");
            //海关缴款书表头信息下载接口 -- 未确认发票
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED,"/etax-bill/customs/unconfirmed/header/apply");
            // Customs unconfirmed header query. Its path is the invoice one with customs in place
            // of invoice.
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY,"/etax-bill/customs/unconfirmed/header/query");
            //海关缴款书表头信息下载接口 -- 已确认发票
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED,"/etax-bill/customs/confirmed/header/apply");
            // Customs confirmed header query. It resolves to
            // "/etax-bill/customs/confirmed/header/query".
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY,"/etax-bill/customs/confirmed/header/query");
            //代扣代收电子底账表头信息下载接口 -- 未确认发票
            put(MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED,"/etax-bill/withhold/voucher/unconfirmed/header/apply");
            // Withholding unconfirmed header query. It resolves to
            // "/etax-bill/withhold/voucher/unconfirmed/header/query".
            put(MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED_QUERY,"/etax-bill/withhold/voucher/unconfirmed/header/query");
            //代扣代收电子底账表头信息下载接口 -- 已确认发票
            put(MSG_NEW_WITHHOLDING_HEADER_CONFIRMED,"/etax-bill/withhold/voucher/confirmed/header/apply");
            // Withholding confirmed header query. It is the last of the six header-download query
            // entries in this map.
            put(MSG_NEW_WITHHOLDING_HEADER_CONFIRMED_QUERY,"/etax-bill/withhold/voucher/confirmed/header/query");
            // 全量电子发票明细下载（专票）
            put(MSG_NEW_ETAX_INVOICE_FULL_APPLY,"/etax-bill/invoice/full/apply");
            // Full invoice detail query. It pairs with invoice/full/apply just above.
            put(MSG_NEW_ETAX_INVOICE_FULL_QUERY,"/etax-bill/invoice/full/query");
            // 全量海关缴款明细下载（专票）
            put(MSG_NEW_ETAX_CUSTOMS_FULL_APPLY,"/etax-bill/customs/full/apply");
            // Full customs detail query. It pairs with customs/full/apply just above.
            put(MSG_NEW_ETAX_CUSTOMS_FULL_QUERY,"/etax-bill/customs/full/query");
            // 全电发票全量下载
            put(MSG_NEW_ETAX_ELE_FILEDOWN_APPLY,"/etax-bill/invoice/file/download/apply");
            // Full file download query. The two entries that follow, discard tasks and batch task
            // status, are single keys without an apply or query partner.
            put(MSG_NEW_ETAX_ELE_FILEDOWN_QUERY,"/etax-bill/invoice/file/download/query");
            //作业成功后废弃数据接口
            put(MSG_NEW_ETAX_DISCARD_TASKS,"/etax-bill/fpdk/discard/tasks");
            //批量查询新全电任务状态
            put(BATCH_QUERY_INPUT_ASYNC_TASK,"/etax-bill/fpdk/input/query/tasks/status");
            // 发票自动匹配单据申请(商业版)
            put(MSG_BILL_MATCH_APPLY,"/ai/knowledge/nlpService/item/match/push");
            // 发票自动匹配单据申请(直连版)
            put(MSG_BILL_MATCH_APPLY_PRIVATE, "/nlpService/item/match/push");
            // 发票自动匹配单据查询(商业版)
            put(MSG_BILL_MATCH_QUERY,"/ai/knowledge/nlpService/item/match/query");
            // 发票自动匹配单据查询(直连版)
            put(MSG_BILL_MATCH_QUERY_PRIVATE, "/nlpService/item/match/query");
            // 单据删除，票据删除接口
            put(MSG_BILL_DELETE, "/m4/fpzs/expense/invoice/del");
            //新全电生成及撤销统计表申请
            put(MSG_ETAX_CREATE_STATISTICS_APPLY,"/etax-bill/fpdk/statistics/generateAndRevoke/apply");
            //新全电生成及撤销统计表查询
            put(MSG_ETAX_CREATE_STATISTICS_QUERY,"/etax-bill/fpdk/statistics/generateAndRevoke/query");
            //新全电确认统计表申请
            put(MSG_ETAX_CONFIRM_STATISTICS_APPLY,"/etax-bill/fpdk/statistics/confirmAndRevoke/apply");
            //新全电确认统计表查询
            put(MSG_ETAX_CONFIRM_STATISTICS_QUERY,"/etax-bill/fpdk/statistics/confirmAndRevoke/query");
            // 发送给AI版的相关key
            put(AI_SENDINFO, "/m3/bill/firmament/ai/sendinfo");
            //用户是否使用发票云权益
            put(MSG_QUERY_AWS_RIGHTS, "/m3/bill/firmament/auth/rights/judge/new");
        }
    };
}
