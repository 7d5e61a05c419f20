/*
 * Pairs each result code with a multi-language message held in a MultiLangEnumBridge, read through
 * getCode and getName. Codes are strings of four or five digits and some start with zero, such as
 * "0000" for SUCCESS and "0201" for TAX_NO_NULL, so turning them into numbers would lose those
 * zeros. Every code is distinct, but LQ_SERVICE_ERROR ("69500") and LQ_SERVICE_ERROR_6099 ("6099")
 * share the resource key ErrorType_22. ETAX_HANDLING_1 ("1307") and ETAX_HANDLING ("1309") carry
 * identical text under separate keys. No code-to-constant lookup exists in this enum.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 错误码
 */
public enum ErrorType {
    /**
     * 成功
     */
    SUCCESS("0000",  new MultiLangEnumBridge("成功","ErrorType_0","imc-rim-common"))

    /**
     * 失败
     */
    , FAIL("9999",  new MultiLangEnumBridge("失败","ErrorType_1","imc-rim-common"))

    /**
     * 参数为空
     */
    , PARAM_NULL("2001",  new MultiLangEnumBridge("参数为空","ErrorType_2","imc-rim-common"))

    /**
     * 参数错误
     */
    , PARAM_ERROR("2002",  new MultiLangEnumBridge("参数错误","ErrorType_3","imc-rim-common"))

    /**
     * 全部重复报销
     */
    , ALL_REPEAT("3002",  new MultiLangEnumBridge("全部重复报销","ErrorType_4","imc-rim-common"))

    /**
     * 部分重复报销
     */
    , PART_REPEAT("3003",  new MultiLangEnumBridge("部分重复报销","ErrorType_5","imc-rim-common"))

    /**
     * 当前组织没有发票云收票特性分组权限
     */
    , NO_ACCESS("3004",  new MultiLangEnumBridge("当前组织没有发票云收票特性分组权限，请联系管理员","ErrorType_6","imc-rim-common"))
    /**
     * 当前组织未配置税号，请在发票云-基础资料-企业管理中配置
     */
    , TAX_NO_NULL("0201",  new MultiLangEnumBridge("当前组织未配置税号，请在发票云-基础资料-企业管理中配置","ErrorType_7","imc-rim-common"))

    /**
     * 需要手工登录。
     */
    , NEED_LOGIN("99711",  new MultiLangEnumBridge("需要手工登录。","ErrorType_8","imc-rim-common"))

    /**
     * 登录失败
     */
    , ALl_E_LOGIN_FAIL("99712",  new MultiLangEnumBridge("登录失败","ErrorType_9","imc-rim-common"))

    /**
     * 发票智慧管家客户端未启动，请启动客户端。
     */
    , ALL_E_CLIENT_SHUTDOWN("1000",  new MultiLangEnumBridge("发票智慧管家客户端未启动，请启动客户端。","ErrorType_10","imc-rim-common"))

    /**
     * token已经失效
     */
    , ALL_E_TOKEN_FAIL("1300",  new MultiLangEnumBridge("token已经失效","ErrorType_11","imc-rim-common"))

    /**
     * 税号为空
     */
    , TAXNO_NULL("3201",  new MultiLangEnumBridge("“税号”为空。","ErrorType_20","imc-rim-common"))

    /**
     * 税号对应的收票通道为空
     */
    , DKTYPE_NULL("3202",  new MultiLangEnumBridge("税号对应的“收票通道”不能为空。","ErrorType_21","imc-rim-common"))
    /**
     * 异步任务处理中，请稍后再查询。
     */
    , STATUS_HANDLING("6910",  new MultiLangEnumBridge("异步任务处理中，请稍后再查询。","ErrorType_12","imc-rim-common"))

    /**
     * 乐企超期未处理。
     */
    , HANDLE_TIMEOUT("69101",  new MultiLangEnumBridge("乐企超期未处理。","ErrorType_24","imc-rim-common"))

    /**
     * 请求乐企超时，请稍后重试。
     */
    , SOCKET_TIMEOUT("6003",  new MultiLangEnumBridge("请求乐企超时，请稍后重试。","ErrorType_30","imc-rim-common"))

    /**
     * 接口连接超时
     */
    , STATUS_TIMEOUT("6004",  new MultiLangEnumBridge("接口连接超时","ErrorType_13","imc-rim-common"))

    /**
     * 接口协议错误
     */
    , PROTOCOL_ERROR("6005",  new MultiLangEnumBridge("接口协议错误","ErrorType_31","imc-rim-common"))
    /**
     * 服务接入异常
     */
    , LQ_SERVICE_ERROR("69500",  new MultiLangEnumBridge("服务接入异常，请联系管理员。","ErrorType_22","imc-rim-common"))

    /**
     * 6099
     */
    , LQ_SERVICE_ERROR_6099("6099",  new MultiLangEnumBridge("服务接入异常，请联系管理员。","ErrorType_22","imc-rim-common"))
    /**
     * 乐企不支持此功能
     */
    , LQ_NONSUPPORT("3104",  new MultiLangEnumBridge("乐企不支持此功能","ErrorType_14","imc-rim-common"))
    /**
     * 任务处理中
     */
    , ETAX_HANDLING_1("1307",new MultiLangEnumBridge("任务处理中，请稍后再试。","ErrorType_1307","imc-rim-common"))

    /**
     * 任务处理中，请稍后再试。
     */
    , ETAX_HANDLING("1309",  new MultiLangEnumBridge("任务处理中，请稍后再试。","ErrorType_1309","imc-rim-common"))
    /**
     * 不支持该通道的表头下载申请
     */
    , DOWN_HEAD_NOT_SUPPORT("3203",  new MultiLangEnumBridge("暂不支持该通道的表头下载申请。","ErrorType_3203","imc-rim-common"))
    /**
     * 不支持代扣代缴完税凭证勾选操作
     */
    , DKDJ_NONSUPPORT("3105",  new MultiLangEnumBridge("不支持代扣代缴完税凭证勾选操作。","ErrorType_15","imc-rim-common"))

    /**
     * 该组织不支持农产品处理操作
     */
    , AGRIC_HANDLE_NONSUPPORT("3106",  new MultiLangEnumBridge("该组织不支持农产品处理操作。","ErrorType_17","imc-rim-common"))

    /**
     * 单据数量超出操作限制
     */
    , OVER_BILL_OPERATE_MAX_SIZE("3606",  new MultiLangEnumBridge("超出允许操作的最大单据数量，允许的最大数量为1000。","ErrorType_23","imc-rim-common"))

    /**
     * 该组织不支持待处理农产品发票下载
     */
    , AGRIC_DOWN_NONSUPPORT("3107",  new MultiLangEnumBridge("该组织不支持待处理农产品发票下载。","ErrorType_18","imc-rim-common"))
    /**
     * 小规模纳税人不支持抵扣类勾选数据下载，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。
     */
    , SMALL_SCALE_TAXPAYER_DOWN("4001",  new MultiLangEnumBridge("小规模纳税人不支持抵扣类勾选数据下载，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。","ErrorType_26","imc-rim-common"))

    /**
     * 小规模纳税人不支持抵扣类勾选，可根据企业在税局的信息，在星瀚发票云企业基础资料修改
     */
    , SMALL_SCALE_TAXPAYER_DEDUCT("4002",  new MultiLangEnumBridge("小规模纳税人不支持抵扣类勾选，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。","ErrorType_25","imc-rim-common"))

    /**
     * 当前税款所属期统计表已生成，请撤销统计再勾选，或使用“当期抵扣勾选统计”查询更新统计。
     */
    , STATISTICS_STATUS_LOCKED("4003",  new MultiLangEnumBridge("当前税款所属期统计表已生成，请撤销统计再勾选，或使用“当期抵扣勾选统计”查询更新统计。","ErrorType_27","imc-rim-common"))

    /**
     * 相同的任务重复请求过于频繁，请3分钟后再重试。
     */
    , DUPLICATE_TASK("4005",  new MultiLangEnumBridge("相同的任务重复请求过于频繁，请3分钟后再重试","ErrorType_28","imc-rim-common"))

    /**
     * 同一入库单正在保存匹配，请稍后再试
     */
    , REPEAT_MATCH_INSTOCK("3112",  new MultiLangEnumBridge("同一入库单正在保存匹配，请稍后再试","ErrorType_29","imc-rim-common"))

    /**
     * 同一发票无法同时入库。限制同一票据同时入库
     */
    , REPEAT_SAVE_INVOICE("3111",  new MultiLangEnumBridge("同一发票无法同时入库。","ErrorType_16","imc-rim-common"))

    , AGRIC_HANDLE_FAIL("6001",  new MultiLangEnumBridge("农产品处理失败。","ErrorType_32","imc-rim-common"))

    ;

    /**
     * Result code as written in the constant; codes vary in length, for example "1000" next to
     * "99711", so fixed-width formatting cannot be assumed.
     */
    private String code;

    /**
     * Source of the message text. The 1000-bill limit in OVER_BILL_OPERATE_MAX_SIZE and the
     * three-minute wait in DUPLICATE_TASK exist only as wording here, and nothing in this enum
     * enforces them.
     */
    private MultiLangEnumBridge bridge;

    /**
     * Instantiates a new error type.
     *
     * @param code the code
     * @param bridge the multi-language name
     */
    ErrorType(String code, MultiLangEnumBridge bridge) {
        // Both fields are assigned once when each constant is created and this enum has no
        // setters, so a constant's code and message key stay fixed.
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    @SdkDeprecated
    public String getCode() {
        // Carries the SDK's SdkDeprecated annotation yet still returns the stored code unchanged,
        // for instance "3606" for OVER_BILL_OPERATE_MAX_SIZE.
        return code;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        // Calls loadKDString on every invocation instead of keeping a string, so the two constants
        // sharing key ErrorType_22 yield the same message while their codes differ.
        return bridge.loadKDString();
    }
}
