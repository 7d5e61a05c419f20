package kd.imc.rim.common.constant;

/**
 * 乐企接口常量类
 */
public class LqApiTypeConstant {

    //进项

    /**
     * 批量发票下载申请
     */
    public static final String INVOICE_DOWNLOAD = "PLFPXZSQ";

    /**
     * 发票下载申请反馈
     */
    public static final String INVOICE_FEEDBACK = "PLFPXZSQFK";

    /**
     * 发票增量查询
     */
    public static final String INVOICE_INCREMENT_QUERY = "CXZLXZFPXX";

    /**
     * 发票风险查询
     */
    public static final String INVOICE_RISK_QUERY = "FPTSTXXXCX";

    /**
     * 发票状态查询
     */
    public static final String INVOICE_STATUS_QUERY = "FPZTXXCX";

    /**
     * 发票状态查询（SIM）
     */
    public static final String INVOICE_STATUS_QUERY_SIM = "FPZTXXCX_SIM";

    /**
     * 发票xml包文件下载申请
     */
    public static final String INVOICE_XML_DOWNLOAD = "FPWJSQXZ";

    /**
     * 发票xml包文件下载申请结果反馈
     */
    public static final String INVOICE_XML_FEEDBACK = "FPWJSQJGFK";

    /**
     * 批量出口转内销发票信息查询
     */
    public static final String EXPORT_DOMESTIC_QUERY = "PLCKZNXFPXXCX";

    /**
     * 批量出口转内销海关缴款书信息查询
     */
    public static final String EXPORT_DOMESTIC_CUSTOM_QUERY = "PLCKZNXHGJKSXXCX";

    /**
     * 批量增值税多扣缴完税凭证下载申请
     */
    public static final String VAT_WITHHOLD_DOWNLOAD = "PLZZSDKDJWSPZXZSQ";

    /**
     * 批量增值税多扣缴完税凭证下载申请反馈
     */
    public static final String VAT_WITHHOLD_FEEDBACK = "PLZZSDKDJWSPZXZSQFK";

    /**
     * 查询增量新增增值税多扣缴完税凭证信息
     */
    public static final String VAT_WITHHOLD_QUERY = "CXZLXZZZSDKDJWSPZXX";

    /**
     * 批量消费税多扣缴完税凭证下载申请
     */
    public static final String EXCISE_WITHHOLD_DOWNLOAD = "PLXFSDKDJWSPZXZSQ";

    /**
     * 批量消费税多扣缴完税凭证下载申请反馈
     */
    public static final String EXCISE_WITHHOLD_FEEDBACK = "PLXFSDKDJWSPZXZSQFK";

    /**
     * 查询增量新增消费税多扣缴完税凭证信息
     */
    public static final String EXCISE_WITHHOLD_QUERY = "CXZLXZXFSDKDJWSPZXX";

    /**
     * 批量海关缴款书下载申请
     */
    public static final String CUSTOM_DOWNLOAD = "PLHGJKSXZSQ";

    /**
     * 批量海关缴款书下载申请反馈
     */
    public static final String CUSTOM_FEEDBACK = "PLHGJKSXZSQFK";

    /**
     * 查询增量新增海关缴款书信息
     */
    public static final String CUSTOM_INCREMENT_QUERY = "CXZLXZHGJKSXX";

    //企业信息
    /**
     * 查询企业申报所属当前税款所属期/申报期统计状态
     */
    public static final String TAX_PERIOD_STATUS = "HQDQSKSSQYDQSKSSQTJZT";

    /**
     * 批量发票勾选确认
     */
    public static final String DEDUCT_INVOICE = "PLFPDKGX";

    /**
     * 查询发票申请批量勾选确认结果信息
     */
    public static final String DEDUCT_INVOICE_QUERY = "CXFPDKGXCLJG";

    /**
     * 批量海关缴款书勾选确认
     */
    public static final String DEDUCT_CUSTOM = "PLHGJKSDKGX";

    /**
     * 查询海关缴款书申请批量勾选确认结果信息
     */
    public static final String DEDUCT_CUSTOM_QUERY = "CXHGJKSDKGXCLJG";

    /**
     * 申请查询当前所属期勾选抵扣情况统计
     */
    public static final String APPLY_DEDUCT_STATISTICS = "SQCXDKTJ";

    /**
     * 申请查询当前所属期勾选抵扣情况统计结果查询
     */
    public static final String QUERY_DEDUCT_STATISTICS = "CXTJCLJG";

    /**
     * 申请查询当前所属期勾选确认情况统计
     */
    public static final String APPLY_CONFIRM_STATISTICS = "SQQRDKTJ";

    /**
     * 查询勾选确认情况统计结果信息
     */
    public static final String QUERY_CONFIRM_STATISTICS = "CXQRTJCLJG";

    /**
     * 查询历期申报所属当前税款所属期/申报期发票抵扣勾选情况情况
     */
    public static final String TAX_PERIOD_DEDUCT_RESULT = "HQDQSKSSQFPDKGXCLJG";

    /**
     * 查询当前税款所属期海关缴款书抵扣勾选处理结果
     */
    public static final String TAX_PERIOD_CUSTOM_RESULT = "HQDQSKSSQHGJKSDKGXCLJG";

    /**
     * 未申请数据初始化查询抵扣结果
     */
    public static final String UNDEDUCT_INIT_DOWN = "WGXSJCSHQDXZSQDKGX";

    /**
     * 未申请数据初始化查询抵扣结果下载反馈
     */
    public static final String UNDEDUCT_INIT_FEEDBACK = "WGXSJCSHQDXZSQFKDKGX";

    /**
     * 批量增值税多扣缴完税凭证勾选抵扣
     */
    public static final String DEDUCT_DKDJ = "PLSCZZSDKDJWSPZDKGX";

    /**
     * 查询批量增值税多扣缴完税凭证勾选抵扣结果
     */
    public static final String DEDUCT_DKDJ_QUERY = "CXZZSDKDJWSPZDKGXCLJG";

    /**
     * 查询当前税款所属期代扣代缴完税凭证抵扣勾选处理结果
     */
    public static final String TAX_PERIOD_DKDJ_DEDUCT_RESULT = "HQDQSKSSQDKDJWSPZDKGXCLJG";

    /**
     * 查询农产品收购品目类别
     */
    public static final String QUERY_AGRIC_GOODSCODE = "CXFPNCPSPBMLB";

    /**
     * 农产品发票上云
     */
    public static final String AGRIC_INVOICE_UPLOAD = "PLSCDCLNCPFPQRQD";

    /**
     * 查询农产品发票数据确认清单处理结果
     */
    public static final String AGRIC_INVOICE_QUERY = "CXPLSCDCLNCPFPQRQDCLJG";

    /**
     * 批量上传入账发票
     */
    public static final String RECORDED_INVOICE = "PLSCRZFP";

    /**
     * 查询发票入账处理结果
     */
    public static final String RECORDED_INVOICE_RESULT = "CXFPRZCLJG";

    /**
     * 批量上传企业申报所属期变更信息
     */
    public static final String TAX_PERIOD_CHANGE = "SQSKSSQBG";

    /**
     * 批量发票退税勾选确认
     */
    public static final String DRAW_BACK_INVOICE_UPLOAD = "PLFPTSGXQR";

    /**
     * 查询批量发票退税勾选确认处理结果
     */
    public static final String DRAW_BACK_INVOICE_RESULT = "CXFPTSGXQRCLJG";

    /**
     * 批量上传海关缴款书退税
     */
    public static final String DRAW_BACK_CUSTOMS_UPLOAD = "PLHGJKSTSGXQR";

    /**
     * 查询批量海关缴款书退税勾选确认处理结果
     */
    public static final String DRAW_BACK_CUSTOMS_RESULT = "CXHGJKSTSGXQRCLJG";

}
