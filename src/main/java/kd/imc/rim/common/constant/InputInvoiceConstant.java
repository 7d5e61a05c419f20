/*
 * Holds invoice flag values as strings, plus three helpers: a status-code-to-name lookup, a
 * delete-flag validator, and a builder for the fields compared on e-invoices.
 * getCompareFieldConfigs starts from the nine fields of eInvoiceCompareFields. It then appends
 * extra fields parsed from a JSON configuration string, bounded by a length limit and an entry
 * limit. Constants in different groups share values; YES, ERROR and DELETE_FLAG_ENABLE are all
 * "1", so a value alone does not tell which group it came from.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 进项发票的常量类，存放发票的状态，是否等，常量，字符串标识等
 */
public class InputInvoiceConstant {
    /**
     * Used only by getCompareFieldConfigs, to report a configuration that is too long or cannot be
     * parsed.
     */
    private static final Log log = LogFactory.getLog(InputInvoiceConstant.class);

    /*** 是 */
    public static final String YES = "1";

    /*** 否 */
    public static final String NO = "0";

    /*** 是 */
    public static final String YES_Y = "Y";

    /*** 否 */
    public static final String NO_N = "N";

    /**
     * 生成
     */
    public static final String GENERATE = "2";


    /***异常校验错误*/
    public static final String ERROR = "1";

    /***异常校验警告*/
    public static final String WARNING = "2";

    /**
     * 删除标志：启用
     */
    public static final String DELETE_FLAG_ENABLE = "1";

    /**
     * 删除标志：禁用
     */
    public static final String DELETE_FLAG_DISABLE = "2";

    /**
     * 删除标志：删除
     */
    public static final String DELETE_FLAG_DELETE = "3";

    /**
     * 删除标志：草稿
     */
    public static final String DELETE_FLAG_DRAFT = "5";

    /**
     *删除标志: 不做修改
     */
    public static final String DELETE_FLAG_NOT_UPDATE = "99";

    /**
     *国际发票标志,1：外汇，2人民币
     */
    public static final String INTERNATIONAL_FLAG_1 = "1";

    /**
     *国际发票标志,1：外汇，2人民币
     */
    public static final String INTERNATIONAL_FLAG_2 = "2";

    /**
     * 发票状态
     */
    public static final String INVOICE_STATUS_NORMAL = "0";

    //发票的状态
    public static final String INVOICE_STATUS_NOCONTROL = "1";

    /**
     * Codes 6, 7 and 8 are further RED states beside 3, declared out of numeric order.
     */
    public static final String INVOICE_STATUS_INVALID = "2";

    public static final String INVOICE_STATUS_RED = "3";

    public static final String INVOICE_STATUS_RED_ALL = "8";

    public static final String INVOICE_STATUS_RED_PART = "7";

    public static final String INVOICE_STATUS_RED_LOCK = "6";

    public static final String INVOICE_STATUS_ABNORMAL = "4";

    /**
     * Returns a name only for codes 0 to 4. RED_LOCK, RED_PART, RED_ALL, null and unknown values
     * all give an empty string. Calling equals on the constant avoids a NullPointerException on
     * null.
     */
    public static String getInvoiceStatusName(String status) {
        if (INVOICE_STATUS_NORMAL.equals(status)) {
            return "正常";
        }
        if (INVOICE_STATUS_NOCONTROL.equals(status)) {
            return "失控";
        }
        if (INVOICE_STATUS_INVALID.equals(status)) {
            return "作废";
        }
        if (INVOICE_STATUS_RED.equals(status)) {
            return "红冲";
        }
        if (INVOICE_STATUS_ABNORMAL.equals(status)) {
            return "异常";
        }

        return "";
    }

    /*** 发票文件类型 1：pdf，2，图片，3：视频，4：OFD，5：word,6:excel,7：ppt,8:txt', 9,xml,10,压缩包' */
    public static final String FILE_TYPE_PDF = "1";

    public static final String FILE_TYPE_IMAGE = "2";

    public static final String FILE_TYPE_VEDIO = "3";

    public static final String FILE_TYPE_OFD = "4";

    public static final String FILE_TYPE_WORD = "5";

    public static final String FILE_TYPE_EXCEL = "6";

    public static final String FILE_TYPE_PPT = "7";

    public static final String FILE_TYPE_TXT = "8";

    public static final String FILE_TYPE_XML = "9";

    public static final String FILE_TYPE_ZIP = "10";

    /*** 原件状态 0未获取，1已获取，2无原件，3不需要上传原件*/
    public static final String FILE_ORIGINAL_STATE_0 = "0";

    public static final String FILE_ORIGINAL_STATE_1 = "1";

    public static final String FILE_ORIGINAL_STATE_2 = "2";

    public static final String FILE_ORIGINAL_STATE_3 = "3";

    /*** 在系统某些操作下,禁止保存来自OSS的全量数据 */
    public static final String FORBID_SAVE_FLAG = "forbid_save";

    /*** 保存发票数据时是否手动更新标识 */
    public static final String HAND_UPDATE_FLAG = "handUpdateFlag";

    /*** 保存发票数据时是否手动更新商品(普票服务费转商品问题) */
    public static final String CONVERT_GOODITEMS_FLAG = "convertGoodItemsFlag";

    /*** 保存发票位数据时是否新增的标志  */
    public static final String NEW_FLAG = "newFlag";

    /**
     * 原件状态
     */
    public static final String ORIGINAL_STATE_0 = "0";
    public static final String ORIGINAL_STATE_1 = "1";
    public static final String UNCHECK = "2";

    /*** 火车票电子发票业务类型 */
    public static final String TRAIN_ELE_BUSINESSTYPE_SALE = "1";
    public static final String TRAIN_ELE_BUSINESSTYPE_REFUND = "2";
    public static final String TRAIN_ELE_BUSINESSTYPE_CHANGE = "3";
    public static final String TRAIN_ELE_BUSINESSTYPE_GAP = "4";

    public static final String EVENT_CODE = "rim_event_code:";

    // dim_imc_config_fpy
    public static final String CONFIG_TYPE = "dim_imc_config_fpy";


    /*** 销售清单状态：全部录入 */
    public static final String SALE_LIST_COMPLETE0 = "0";

    /*** 销售清单状态：部分录入，未签章 */
    public static final String SALE_LIST_COMPLETE1 = "1";

    /*** 销售清单状态：部分录入，已签章 */
    public static final String SALE_LIST_COMPLETE2 = "2";

    /*** 销售清单状态：未录入 */
    public static final String SALE_LIST_COMPLETE3 = "3";

    /** 导入：自定义字段 */
    public static final String INVOICE_IMPORT_CUSTOM_FIELD = "CustomFieldValue";


    /* 修改票面后抵扣处理模式
     * 0不处理原抵扣勾选状态，项目未使用
     * 1手工勾选抵扣后需二次确认，需要勾选
     * 2自动退抵扣，无需勾选
     */
    public static final String BILL_MODIFY_DEDUCT_0 = "0";
    public static final String BILL_MODIFY_DEDUCT_1 = "1";
    public static final String BILL_MODIFY_DEDUCT_2 = "2";
    // 可用文件后缀
    public static final String[] ALLOW_FILE_TYPE = new String[] {
            "png", "bmp", "jpg", "jpeg", "webp",
            "pdf",
            "doc", "docx", "xls", "xlsx", "pptx", "txt",
            "jfif",
            "gif",
            "tif",
            "ppt",
            "dib",
            "emf",
            "rle",
            "pcx",
            "dcx",
            "pic",
            "tga",
            "wmf",
    };


    /** 单表约束：字符串 10000，最大 50 个自定义字段，配置为 JSON 字符串format as below
     * [{"checkField":"value","recognitionField":"value","label":"value"}]
     */
    private static final int EXT_FIELD_CONFIG_MAX_LENGTH = 10000;
    /**
     * Both limits are checked in getCompareFieldConfigs. The length limit rejects the whole
     * string, while the size limit only truncates the parsed array.
     */
    private static final int EXT_FIELD_CONFIG_MAX_SIZE = 50;

    /**
     * 返回e票比对字段
     *
     * @return Map<String, String> key: 比对项键 value: 比对项名称
     */
    public static final Map<String, String> eInvoiceCompareFields() {
        // 默认主体字段:
        // 发票号码，金额，税额，价税合计，发票日期，销方名称，销方税号，购方名称，购方税号
        Map<String, String> eInvoiceCompareFields = new HashMap<>(12);

        // A new map is built on every call, so a caller may change it without affecting others. A
        // capacity of 12 holds these nine entries without a resize under the default 0.75 load
        // factor. HashMap has no fixed iteration order, so this put order does not carry into
        // getCompareFieldConfigs.
        eInvoiceCompareFields.put("invoiceNo", "发票号码");
        eInvoiceCompareFields.put("invoiceAmount", "不含税金额");
        eInvoiceCompareFields.put("buyerName", "购方名称");
        eInvoiceCompareFields.put("totalAmount", "价税合计");
        eInvoiceCompareFields.put("totalTaxAmount", "税额");
        eInvoiceCompareFields.put("salerName", "销方名称");
        eInvoiceCompareFields.put("buyerTaxNo", "购方税号");
        eInvoiceCompareFields.put("salerTaxNo", "销方税号");
        eInvoiceCompareFields.put("invoiceDate", "开票日期");

        return eInvoiceCompareFields;
    }

    /**
     *
     * get config list with check field, recog field, and label field
     *
     * @param extFieldConfig the big string from config
     * @return the json array for display
     */
    public static final JSONArray getCompareFieldConfigs(String extFieldConfig) {

        // The result is a JSON array of objects with checkField, recognitionField and label; base
        // fields come first and configured extras follow.
        JSONArray configList = new JSONArray();

        // add base field default config
        Map<String, String> baseFields = eInvoiceCompareFields();
        // Each base field compares a key with itself: checkField and recognitionField are both the
        // map key, for example both invoiceNo.
        for (Map.Entry<String, String> entry : baseFields.entrySet()) {
            JSONObject fieldObj = new JSONObject();
            fieldObj.put("checkField", entry.getKey());
            fieldObj.put("recognitionField", entry.getKey());
            fieldObj.put("label", entry.getValue());
            configList.add(fieldObj);
        }

        // add additional fields configuration
        // field 2 field - label
        if (StringUtils.isNotEmpty(extFieldConfig)) {
            // str length check, stop logic, or the big string will break the large type field
            if (extFieldConfig.length() > EXT_FIELD_CONFIG_MAX_LENGTH) {
                // Over-long input is rejected whole rather than cut, and the caller still receives
                // the nine base fields.
                log.info("扩展比对字段配置超过最大长度限制, length={}, max={}", extFieldConfig.length(), EXT_FIELD_CONFIG_MAX_LENGTH);
                return configList;
            }

            try {
                // Any exception, from invalid JSON or from an element that cannot be read as an
                // object, is caught below. Entries appended before it stay in configList, so a
                // failure part-way keeps the earlier extras.
                JSONArray extFields = JSON.parseArray(extFieldConfig);
                // truncate if arr bigger
                if (extFields != null && !extFields.isEmpty()) {
                    // Only the first 50 positions are examined, and invalid entries still use up a
                    // slot. With 60 valid entries the result has 9 + 50 = 59 items; if 5 of the
                    // first 50 are invalid it has 9 + 45 = 54.
                    int size = Math.min(extFields.size(), EXT_FIELD_CONFIG_MAX_SIZE);
                    for (int i = 0; i < size; i++) {
                        JSONObject fieldObj = extFields.getJSONObject(i);
                        if (fieldObj != null) {
                            // label missing, or empty, then ignore for now
                            String checkField = fieldObj.getString("checkField");
                            String recognitionField = fieldObj.getString("recognitionField");
                            String label = fieldObj.getString("label");
                            // All three values must be non-null and non-empty, and whitespace-only
                            // text passes. Entries that repeat a base field are not filtered, so
                            // an extra invoiceNo adds a second item.
                            if (!StringUtils.isEmpty(checkField) && !StringUtils.isEmpty(recognitionField) && !StringUtils.isEmpty(label)) {
                                // remove invalid fields
                                fieldObj.clear();
                                fieldObj.put("checkField", checkField);
                                fieldObj.put("recognitionField", recognitionField);
                                fieldObj.put("label", label);
                                configList.add(fieldObj);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.info("解析扩展比对字段配置失败, extFieldConfig={}", extFieldConfig, e);
            }
        }
        return configList;
    }

    /**
     * Accepts only the enable, disable, delete and draft codes "1", "2", "3" and "5".
     * DELETE_FLAG_NOT_UPDATE ("99"), null and any other value return false.
     */
    public static boolean checkDeleteValidity(String delete) {
        return DELETE_FLAG_ENABLE.equals(delete) || DELETE_FLAG_DISABLE.equals(delete)
                || DELETE_FLAG_DELETE.equals(delete) || DELETE_FLAG_DRAFT.equals(delete);
    }
}
