/*
 * Declares configuration items, each a triple of config type, config key and string default.
 * ImcConfigUtil.getValue reads an item's current value and receives the constant itself.
 * getPageSizeFromConfig builds on that read and turns the value into an int, keeping the default
 * when the value is empty or not a number. Many items are switches whose comments give "0" and "1"
 * as off and on.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

public enum ImcConfigEnum {

    /**
     * 报销单调价后是否同步更新收票状态
     */
    HIS_EXPENSE_BILLSTATUS_UPDATED("rim_config","his_expense_billstatus_updated","0"),
    /**
     * CA舱位映射 ,DB公共配置：rim_airline_seat
     */
    AIRLINE_SEAT_MAPPING("rim_airline_seat","CA",""),
    /***
     * 投递查验是否使用归集用户id(默认查验接口用请求人)0：否，1：是
     */
    FPZS_QUERY_COLLECT_USER("rim_config","fpzs_query_collect_user","0"),
    /**
     * 比对字段配置
     */
    COMPARE_FIELDS("rim_recog_check","compare_fields",""),

    /**
     * 是否将OSS中最新的文件覆盖db文件
     * 若 是：保存aws接口全量数据时，将aws文件最新版覆盖到db文件表
     * 若 否：保持覆盖前的策略，即aws号码shardingkey相同但文件版本较旧，则不覆盖
     */
    SAVE_LATEST_FILE("rim_config","save_latest_file","0"),

    /**
     * 历史操作是否覆盖取所有文件，0表示否，1表示是
     */
    HIS_SAVE_ALL_FILES("rim_config", "his_save_all_files", "0"),

    /**
     * 同步智能审单查验要跳过的购方类型数字
     */
    SYNC_SIM_SKIP_BUYER_TYPES("rim_config", "sync_sim_skip_buyer_types", "1"),

    LQ_NOTCHECK_TO_AWS("rim_config", "lq_notcheck_to_aws", "1"),

    /**
     * 是否使用OSS中的图片覆盖本地的电子发票findcard_url字段
     * 若 是：保存aws接口全量数据时，将aws图片最新版覆盖到db文件findcard_url字段
     * 若 否：保持覆盖前的策略：findcard_url 字段不覆盖
     */
    OVERRIDE_DZ_IMAGE("rim_config", "override_dz_image", "1"),

    /**
     * 拍照识别默认模板ID
     */
    DEFAULT_TEMPLATEID("rim_recog","default_templateId",""),

    /**
     * 一次性全量下载索引方式
     * 请您配置该参数，作为全量下载每种票类型的第一种类型编码
     */
    FULL_DOWNLOAD_OUTPUT_TYPE("rim_deduction","full_download_output_type",""),

    /**
     * 纳税人识别号查验开关，0表示否，1表示是
     */
    TAX_NO_VERIFY_SWITCH("rim_deduction", "tax_no_verify_switch", "1"),

    /**
     * 纳税人识别号查验IMC接口阈值, 如果低于RPA_TAXNO_CHECK_THRESHOLD,
     * 则优先使用IMC接口进行纳税人识别号查验，如果超出RPA_TAXNO_CHECK_THRESHOLD，
     * 则优先使用本地校验+RPA开票登录进行纳税人识别号主体查验
     */
    RPA_TAXNO_CHECK_THRESHOLD("rim_deduction", "rpa_taxno_check_threshold", "5"),

    /**
     * 是否忽略去除选择收票账号查询的不可见字符
     * 若 使用仅删除首尾特殊空字符方式：配置值为空即可
     * 若 使用去除所有特殊空字符方式：配置 1
     */
    SPECIAL_SPACE("rim_config","ignore_invisible_char",""),

    /**
     * 是否库存默认生成凭证
     */
    EDIT_ALL_VOUCHER("rim_invoice","edit_all_voucher","0"),

    /**
     * 非同步字段配置
     */
    NON_SYNC_FIELDS_FROM_AWS("rim_config","nonsync_fields",""),

    /**
     * 查验接口，传递自定义代码
     * 0不传递，1传递
     */
    LEQI_FPYTXX_CONFIG("rim_deduction","leqi_fpytxx_config","1"),

    /**
     * 税额抵扣查验时，未输入纳税人识别号，是否开启查询
     * 0不开启，1开启
     */
    AUTO_DEDUCT_QUERY_TAXNO("rim_deduction","auto_query_taxno","1"),

    /**
     * send init apply deduct request total months
     * for lequi
     */
    APPLY_INIT_UNDEDUCT_TOTAL_MONTHS("rim_deduction", "lq_init_total_months", "3"),

    /**
     * 一单API全量导出时，处理农副方式数量
     */
    AGRIC_HANDLE_MAX_SIZE("rim_deduction", "agric_handle_max_size", "500"),

    /**
     * 是否覆盖原文件格式
     */
    OVERWRITE_EXT_FILE_TYPE("rim_config", "overwrite_ext_file_type", "1");

    /**
     * Several items share rim_config or rim_deduction, so an item is told apart by its type and
     * key together.
     */
    private String configType;

    private String configKey;

    /**
     * Kept as a string even for numeric items such as "5" or "500"; several items use an empty
     * string.
     */
    private String defalutValue;

    ImcConfigEnum(String configType, String configKey, String defalutValue) {

        this.configType = configType;
        this.configKey = configKey;
        this.defalutValue = defalutValue;
    }

    public String getConfigType() {

        return configType;
    }

    /**
     * The setters replace the field on the single enum constant. Every later caller in the same
     * JVM sees the change, including getConfigValue and getPageSizeFromConfig.
     */
    public void setConfigType(String configType) {

        this.configType = configType;
    }

    public String getConfigKey() {

        return configKey;
    }

    public void setConfigKey(String configKey) {

        this.configKey = configKey;
    }

    public String getDefalutValue() {

        return defalutValue;
    }

    public void setDefalutValue(String defalutValue) {

        this.defalutValue = defalutValue;
    }

    /**
     * get configuration value of this config item
     * @return config value
     */
    public String getConfigValue() {

        // The constant itself is passed, which gives the lookup access to its type, key and
        // default.
        return ImcConfigUtil.getValue(this);
    }

    /**
     * get page size from config, return config value or default if invalid.
     */
    public int getPageSizeFromConfig() {
        // The default is parsed before the config read and outside the try, so it must be an
        // integer string. An empty default throws NumberFormatException here.
        int initPage = Integer.parseInt(getDefalutValue());

        // calc page size from config
        String sizeStr = getConfigValue();
        if (StringUtils.isNotEmpty(sizeStr)) {
            try {
                // Trims before parsing, so " 20 " gives 20. For AGRIC_HANDLE_MAX_SIZE, a value of
                // "abc" leaves the default 500.
                initPage = Integer.parseInt(sizeStr.trim());
            } catch (NumberFormatException e) {
                // use default value
            }
        }
        return initPage;
    }

}
