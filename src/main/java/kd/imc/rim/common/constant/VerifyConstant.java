/*
 * Defines verification levels, scope and status flags, result-map keys and rule-config keys, plus
 * helpers that classify a level string and build an HTML error tip. Levels are "0" filter, "1"
 * red, "2" yellow and "3" allow. needVerify is true only for the first three. isControlled is true
 * for anything but "3", so a null or unknown level is controlled yet not verified. getForbidHtml
 * wraps a localized title and message in fixed markup.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class VerifyConstant {

    /**
     * isHardControl treats "0" as hard control, isLowOrMidControl treats "1" and "2" as low or
     * mid, and "3" is uncontrolled.
     */
    public static final String VERIFYTYPE_FILTER = "0";
    public static final String VERIFYTYPE_RED = "1";
    public static final String VERIFYTYPE_YELLOW = "2";
    public static final String VERIFYTYPE_ALLOW = "3";

    /**
     * Scope and status flags are strings as well, so compare them with equals.
     */
    public static final String SCOPE_GLOBAL = "1";
    public static final String SCOPE_ORG = "2";
    public static final String STATUS_ENABLE = "1";
    public static final String STATUS_DISABLE = "0";

    /**
     * Keys under which a verification result stores its level, message, result list, config and
     * HTML message.
     */
    public static final String VERIFY_LEVEL = "errorLevel";

    public static final String VERIFY_RESULT = "validateMessage";

    public static final String VERIFY_RESULT_LIST = "verifyResult";

    public static final String VERIFY_CONFIG = "config";

    public static final String VERIFY_RESULT_HTML = "validateMessage_html";

    public static final String KEY_CHECK_STATUS = "check_status";
    /**
     * 是否重复报销
     */
    public static final String KEY_REPEAT_EXPENSE = "repeat_expense";
    /**
     * 原始报文状态
     */
    public static final String KEY_ORIGINAL_STATE = "original_state";
    /**
     * 购方企业名称
     */
    public static final String KEY_BUYER_NAME = "buyer_name";
    /**
     * 购方税号
     */
    public static final String KEY_BUYER_TAX_NO = "buyer_tax_no";

    /**
     * 销方企业名称
     */
    public static final String KEY_SALER_NAME = "saler_name";

    /**
     * 销方税号
     */
    public static final String KEY_SALER_TAX_NO = "saler_tax_no";

    /**
     * 单位名称和纳税人识别号校验
     */
    public static final String KEY_BUYER_NAME_AND_TAX_NO = "buyer_name_and_tax_no";
    /**
     * 单位名称和纳税人识别号校验
     */
    public static final String KEY_SALE_NAME_AND_TAX_NO = "saler_name_and_tax_no";
    /**
     * 重复报销：作废票
     */
    public static final String KEY_INVALID_INVOICE = "invalid_invoice";
    /**
     * 重复报销：红冲票
     */
    public static final String KEY_RED_INVOICE = "red_invoice";
    /**
     * 重复报销：更正票
     */
    public static final String KEY_MODIFY_INVOICE = "modify_invoice";
    /**
     * 重复报销：打车
     */
    public static final String KEY_TAXI_SEAL = "taxi_seal";
    /**
     * 敏感词检查
     */
    public static final String KEY_SENSITIVE_WORD = "sensitive_word";
    /**
     * Holds the configured word list that goes with KEY_SENSITIVE_WORD.
     */
    public static final String KEY_SENSITIVE_WORD_VALUE = "sensitive_word_value";
    /**
     * 黑名单检查
     */
    public static final String KEY_BLACK_LIST = "black_list";
    /**
     * Blacklist rule key; KEY_BLACK_LIST_VALUE and KEY_BLACK_LIST_TAXNO carry its configured names
     * and tax numbers.
     */
    public static final String KEY_TAX_BLACKLIST = "tax_blacklist";
    public static final String KEY_BLACK_LIST_VALUE = "black_list_value";
    public static final String KEY_BLACK_LIST_TAXNO = "black_list_taxno";
    /**
     * 逾期报销
     */
    public static final String KEY_EXPENSE_DEADLINE = "expense_deadline";
    /**
     * Deadline settings that go with KEY_EXPENSE_DEADLINE: a cutoff date, and a next-year
     * allowance with its month.
     */
    public static final String KEY_EXPENSE_DATE = "deadline_date";
    public static final String KEY_EXPENSE_NEXT_YEAR = "expense_next_year";
    public static final String KEY_EXPENSE_NEXT_YEAR_MON = "next_year_month";
    /**
     * 个人抬头
     */
    public static final String KEY_PERSION_INVOICE = "person_invoice";
    /**
     * 确认公司全称
     */
    public static final String KEY_COMPANY_SEAL = "company_seal";

    public static final String KEY_CONTINUOUS_NO = "continuous_no";
    /**
     * 银行账号检查
     */
    public static final String KEY_BUYER_ACCOUNT = "buyer_account";

    public static final String KEY_VOUCH_ORIGINAL = "e_voucher_original";
    /**
     * 地址/电话检查
     */
    public static final String KEY_BUYER_ADDRESS_PHONE = "buyer_address_phone";
    /**
     * 增值税专用发票电子底账与系统发票“重要校验”
     */
    public static final String KEY_E_REC_CHECK_COMPARE = "e_rec_check_compare";

    /**
     * Sequence number rule keys: the number, its type and its size.
     */
    public static final String KEY_SEQUENCE_NO = "sequence_no";

    public static final String KEY_SEQUENCE_TYPE = "sequence_type";

    public static final String KEY_SEQUENCE_SIZE = "sequence_size";

    /**
     * 自定义校验
     */
    public static final String KEY_CUSTOM_CONFIG = "custom_config";

    public static final String KEY_OWNER_REPEAT = "owner_repeat";
    /**
     * 文件类型检查
     */
    public static final String KEY_FILETYPE_CONFIG = "filetype_config";

    /**
     * Upload file serials and flag keys, kept alongside the file-type check.
     */
    public static final String KEY_UPLOAD_FILE_SERIALS = "uploadFileSerials";
    public static final String KEY_UPLOAD_FILE_FLAG = "uploadFileFlag";

    /**
     * 业务规则黑名单配置
     */
    public static final String BLACK_LIST_ENTITY = "bdm_blacklist_config";

    /**
     * 敏感词配置
     */
    public static final String SENSITIVE_WORD_ENTITY = "bdm_sensitive_wordlist";
    /**
     * 系统配置
     */
    public static final String VALUE_SOURCE_CONFIG = "VERIFY_CONFIG:";
    /**
     * 自定义参数
     */
    public static final String VALUE_SOURCE_PARAM = "VERIFY_PARAM:";
    /**
     * 匹配方式 word_like
     */
    public static final String COMPARE_TYPE_WORD = "word_like";

    /**
     * 自定义规则配置
     */
    public static final String VERIFY_CONFIG_KEY = "rimVerifyConfig";

    /**
     * 是否需要校验
     */
    public static Boolean needVerify(String level) {
        // Calling equals on the constants keeps a null level safe: null, "3" and any unknown
        // string all give false.
        return (VERIFYTYPE_FILTER.equals(level)
            || VERIFYTYPE_RED.equals(level) || VERIFYTYPE_YELLOW.equals(level));
    }

    public static String getForbidHtml() {
        // Passing "" makes the overload keep the default resource message.
        return getForbidHtml("");
    }

    public static String getForbidHtml(String msg) {
        StringBuilder sb = new StringBuilder();
        // Both texts are localized strings looked up by key in the imc-rim-common resource, with
        // the Chinese as the default.
        String msg1 = ResManager.loadKDString("错误提示（禁止导入）：", "VerifyConstant_0", "imc-rim-common");
        String msg2 = ResManager.loadKDString("发票必要字段缺失，请编辑补全", "VerifyConstant_1", "imc-rim-common");
        // A blank or whitespace-only message keeps the default; otherwise the caller's text
        // replaces only the body, and the title stays.
        if (StringUtils.isNotBlank(msg)) {
            msg2 = msg;
        }
        // Builds a title row with a 16px forbid icon and then an indented message paragraph.
        sb.append(
                "<div class=\"content\" id=\"tipTxt0\"><div class=\"subTitle\">");
        sb.append(
                "<img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />");
        sb.append(msg1);
        sb.append(
                "</div><div style=\"margin-left: 20px; margin-bottom: 6px;\"><p style=\"margin-left: 3px;\"><span>");
        sb.append(msg2);
        sb.append("</span></p></div></div>");
        return sb.toString();
    }

    /**
     * Unlike needVerify, a null or unknown level counts as controlled here.
     */
    public static boolean isControlled(String level) {
        // 3是无控制
        return !VERIFYTYPE_ALLOW.equals(level);
    }

    /**
     * Only "0" is hard control.
     */
    public static boolean isHardControl(String level) {
        return VERIFYTYPE_FILTER.equals(level);
    }

    /**
     * Together with isHardControl, this covers exactly the levels needVerify accepts.
     */
    public static boolean isLowOrMidControl(String level) {
        return VERIFYTYPE_RED.equals(level) || VERIFYTYPE_YELLOW.equals(level);
    }
}
