/*
 * Holds Chinese literal text as public static final constants: field labels, Excel column headers,
 * template file names, status and type words, regular expressions, the numeral and unit tables for
 * writing amounts in uppercase Chinese, and a date pattern. Nothing here runs, because the class
 * declares no methods and no mutable fields of its own. Each field name is a prefix followed by a
 * number. The String and char fields are compile-time constants, so Java copies their values into
 * every class that reads them. After a value changes, every such class must be recompiled, or it
 * keeps the old text.
 */
package kd.imc.rim.common.untrans;

/**
 * No constructor is declared, so Java supplies a public no-argument one. An instance holds
 * nothing, so the fields are read statically as RimConstellationUntrans.NAME.
 */
public class RimConstellationUntrans {

    /**
     * 人民币 is the renminbi currency name, and 移动端采集 means collection from a mobile client.
     */
    public static final String FpzsMainService_100 = "人民币";
    public static final String FpzsMainService_101 = "移动端采集";



    /**
     * 发票 means invoice. MsgCollectHomePlugin_100 holds the same text, but the two are separate
     * constants, so editing one leaves the other unchanged.
     */
    public static final String OverseaDomesticInterceptor_0 = "发票";



    /**
     * From here to _110 are telecom service categories, running from the general 电信服务 through
     * voice, network-element leasing, messaging, data transmission, internet access, broadcast
     * signal and satellite relay services to 其他增值电信服务 (other value-added services). _111 and _112
     * are kindergarten and childcare fee, which are not telecom terms.
     */
    public static final String RecognitionCheckParentTask_100 = "电信服务";
    public static final String RecognitionCheckParentTask_101 = "基础电信服务";
    public static final String RecognitionCheckParentTask_102 = "语音通话服务";
    public static final String RecognitionCheckParentTask_103 = "出租或出售网络元素";
    public static final String RecognitionCheckParentTask_104 = "增值电信服务";
    public static final String RecognitionCheckParentTask_105 = "短信和彩信服务";
    public static final String RecognitionCheckParentTask_106 = "电子数据和信息的传输及应用服务";
    public static final String RecognitionCheckParentTask_107 = "互联网接入服务";
    public static final String RecognitionCheckParentTask_108 = "广播电视信号传输服务";
    public static final String RecognitionCheckParentTask_109 = "卫星电视信号落地转接服务";
    public static final String RecognitionCheckParentTask_110 = "其他增值电信服务";
    public static final String RecognitionCheckParentTask_111 = "幼儿园";
    public static final String RecognitionCheckParentTask_112 = "保教费";



    /**
     * 公司 means company.
     */
    public static final String RuiqiRecognitionService_100 = "公司";



    public static final String InvoiceCollectCheckFailPlugin_100 = "收票管理";

    public static final String InvoiceCollectEnterPlugin_100 = "编辑按钮";

    /**
     * The two template names carry their .xlsx extension inside the text, unlike _102, which is a
     * plain label ending in the digit 4.
     */
    public static final String InvoiceCollectPlugin_100 = "发票查验模板.xlsx";
    public static final String InvoiceCollectPlugin_101 = "全票池引入模板.xlsx";
    public static final String InvoiceCollectPlugin_102 = "发票助手4";



    public static final String InstockBillExcelImportService_0 = "入库单导入模板.xlsx";



    /**
     * 否 and 是 are no and yes. 锁定 means locked. The rest are non-taxable item, tax-exempt item,
     * collective welfare, abnormal loss and personal consumption.
     */
    public static final String ExcelInvoiceImportUtil_100 = "否";
    public static final String ExcelInvoiceImportUtil_101 = "是";
    public static final String ExcelInvoiceImportUtil_102 = "锁定";
    public static final String ExcelInvoiceImportUtil_104 = "非应税项目";
    public static final String ExcelInvoiceImportUtil_105 = "免税项目";
    public static final String ExcelInvoiceImportUtil_106 = "集体福利";
    public static final String ExcelInvoiceImportUtil_107 = "非正常损失";
    public static final String ExcelInvoiceImportUtil_108 = "个人消费";



    /**
     * 改签费 is the fee for changing a ticket.
     */
    public static final String ExcelInvoiceUploadHelper_101 = "改签费";
    /**
     * Six lazy capture groups read one travel record: the traveller after 出行人:, the date after
     * 出行日期:, the origin after 出发地:, the destination after 到达地:, the vehicle type after 交通工具类型:,
     * and an optional class after 等级:. The five labels must appear in this order. The final
     * lookahead ends the record, without consuming it, at the next 出行人:, a digit run shaped like
     * yyyy-MM-dd, a listed keyword, a '<', or the end of input. For
     * 出行人:A出行日期:B出发地:X到达地:Y交通工具类型:火车等级:二等座购方 the groups are A, B, X, Y, 火车 and 二等座.
     */
    public static final String ExcelInvoiceUploadHelper_103 = "出行人:(.*?)出行日期:(.*?)出发地:(.*?)到达地:(.*?)交通工具类型:(.*?)(?:等级:(.*?))?(?=出行人:|\\d{4}-\\d{2}-\\d{2}|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)";
    /**
     * The titles here are basic invoice information, summary sheet and customs payment form
     * information, followed by the invoice types air itinerary, railway e-ticket, motor vehicle
     * sale, used car sale and digital toll invoice.
     */
    public static final String ExcelInvoiceUploadHelper_104 = "发票基础信息";
    public static final String ExcelInvoiceUploadHelper_105 = "信息汇总表";
    public static final String ExcelInvoiceUploadHelper_106 = "海关缴款书基础信息";
    public static final String ExcelInvoiceUploadHelper_107 = "航空运输电子客票行程单";
    public static final String ExcelInvoiceUploadHelper_108 = "铁路电子客票";
    public static final String ExcelInvoiceUploadHelper_109 = "机动车销售统一发票";
    public static final String ExcelInvoiceUploadHelper_110 = "二手车销售统一发票";
    public static final String ExcelInvoiceUploadHelper_111 = "通行费数电发票";



    /**
     * These are VAT electronic special invoice, VAT electronic ordinary invoice, non-tax revenue
     * payment form, receipt, and domestic.
     */
    public static final String RimConstellationUntrans_100 = "增值税电子专用发票";
    public static final String RimConstellationUntrans_101 = "增值税电子普通发票";
    public static final String RimConstellationUntrans_102 = "非税收入缴款书";
    public static final String RimConstellationUntrans_103 = "回单";
    public static final String RimConstellationUntrans_104 = "国内";



    /**
     * 清单 (list), 详见 (see details) and 明细 (details) are words that point to a separate item list.
     * _103 is the single character 信. _104 uses full-width parentheses, so text written with ASCII
     * parentheses will not equal it.
     */
    public static final String RecognitionCheckHelper_100 = "清单";
    public static final String RecognitionCheckHelper_101 = "详见";
    public static final String RecognitionCheckHelper_102 = "明细";
    public static final String RecognitionCheckHelper_103 = "信";
    public static final String RecognitionCheckHelper_104 = "（个人）";



    /**
     * Unlike the stricter travel pattern earlier in this class, each label after 出行人: is optional
     * here. Every lazy group is bounded by a lookahead that names the labels which may still
     * follow. As a result, when a match succeeds, a missing date or origin leaves that group null
     * instead of absorbing the next label's text.
     */
    public static final String InvoiceCollectService_102 = "出行人:(.*?)(?=出行日期:|出发地:|到达地:|交通工具类型:|等级:|出行人:|$)(?:出行日期:(.*?))?(?=出发地:|到达地:|交通工具类型:|等级:|出行人:|$)(?:出发地:(.*?))?(?=到达地:|交通工具类型:|等级:|出行人:|$)(?:到达地:(.*?))?(?=交通工具类型:|等级:|出行人:|$)(?:交通工具类型:(.*?))?(?:等级:(.*?))?(?=出行人:|\\\\d{4}-\\\\d{2}-\\\\d{2}|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)\"";
    /**
     * This string holds twenty seat or class names separated by ASCII commas, so it yields the
     * list only after splitting on ','. 经济舱 lies inside 超级经济舱, 软卧 inside 高级软卧, and 无 inside 无座.
     * Any substring test over these entries therefore depends on their order, and here each longer
     * name comes before the shorter one it contains.
     */
    public static final String InvoiceCollectService_105 = "超级经济舱,高级软卧,一等座,二等座,商务座,特等座,无座,头等舱,公务舱,经济舱,硬座,硬卧,软座,软卧,公共交通,长途汽车,长途客车,普座,普通,无";
    /**
     * 退票费 and 退票手续费 are two wordings of a refund fee, and neither is a substring of the other.
     */
    public static final String InvoiceCollectService_106 = "退票费";
    public static final String InvoiceCollectService_107 = "退票手续费";
    /**
     * These are airport, station and railway station. 站 is the last character of 火车站, so an
     * ends-with check for 站 also accepts every name ending in 火车站.
     */
    public static final String InvoiceCollectService_108 = "机场";
    public static final String InvoiceCollectService_109 = "站";
    public static final String InvoiceCollectService_110 = "火车站";



    /**
     * 交通 means transport.
     */
    public static final String InvoiceCollectService_111 = "交通";



    /**
     * These are message fragments. _100 contains a full-width comma followed by an ASCII space.
     */
    public static final String InvoiceExcelImportTask_100 = "数电票长度满足20位要求， 数电票号码";
    public static final String InvoiceExcelImportTask_101 = "当前发票的签收状态";
    public static final String InvoiceExcelImportTask_102 = "当前的发票号";



    /**
     * 序列号 means serial number.
     */
    public static final String InvoiceExcelImportTask_104 = "序列号";



    /**
     * Index i holds the uppercase financial numeral for digit i, from 零 at 0 to 玖 at 9. A digit
     * character c therefore maps to the entry at c - '0'.
     */
    public static final String[] InvoiceSalesListService_100 = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    /**
     * These eighteen place units are indexed by position counted from the fen digit. Index 0 is 分
     * (0.01 yuan), 1 is 角 and 2 is 元, and index i stands for 10 to the power i-2 yuan, reaching 仟
     * of 兆 at index 17. For 12.34, read as the fen digits 1234, the digits 4, 3, 2 and 1 sit at
     * indexes 0 to 3 and pair with 分, 角, 元 and 拾, giving 壹拾贰元叁角肆分. An amount with more than
     * eighteen fen digits has no unit left.
     */
    public static final String[] InvoiceSalesListService_101 = {"分", "角", "元", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾",
        "佰", "仟", "兆", "拾", "佰", "仟"
    };
    /**
     * 整 and 负 are chars, not Strings. In uppercase amount text, 整 is the suffix meaning exact and
     * 负 marks a negative amount.
     */
    public static final char InvoiceSalesListService_102 = '整';
    public static final char InvoiceSalesListService_103 = '负';
    /**
     * 零元 is the complete uppercase text for a zero amount.
     */
    public static final String InvoiceSalesListService_104 = "零元";
    /**
     * This is a date pattern in SimpleDateFormat or DateTimeFormatter syntax: yyyy is the year, MM
     * the month (mm would be minutes) and dd the day. 年, 月 and 日 are not ASCII letters, so both
     * formatters copy them as literal text without quoting.
     */
    public static final String InvoiceSalesListService_105 = "yyyy年MM月dd日";



    /**
     * These are tax-exempt, not taxed, tax bureau, and issued on behalf.
     */
    public static final String TaxInvoiceExcelImportTask_102 = "免税";
    public static final String TaxInvoiceExcelImportTask_103 = "不征税";
    public static final String TaxInvoiceExcelImportTask_104 = "税务局";
    public static final String TaxInvoiceExcelImportTask_105 = "代开";



    /**
     * These ticket operation words are sale, refund, change, and refund of difference. 退 is the
     * first character of 退差, so a prefix or substring check for 退 also accepts 退差.
     */
    public static final String TrainEleSaveService_100 = "售";
    public static final String TrainEleSaveService_101 = "退";
    public static final String TrainEleSaveService_102 = "改签";
    public static final String TrainEleSaveService_103 = "退差";



    /**
     * 号码 means number.
     */
    public static final String InvoiceSaveService_100 = "号码";
    /**
     * Six lazy groups read the values after five fixed labels in the order written here, plus an
     * optional 等级:. The record ends at the same lookahead terminators as
     * ExcelInvoiceUploadHelper_103.
     */
    public static final String InvoiceSaveService_103 = "出行人:(.*?)出行日期:(.*?)出发地:(.*?)出发地:(.*?)交通工具类型:(.*?)(?:等级:(.*?))?(?=出行人:|\\d{4}-\\d{2}-\\d{2}|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)";
    /**
     * 合计 means total.
     */
    public static final String InvoiceSaveService_104 = "合计";
    public static final String InvoiceSaveService_105 = "详见";
    public static final String InvoiceSaveService_106 = "清单";

    /**
     * 未查验 means not verified, and 原蓝票代码 means code of the original blue invoice.
     */
    public static final String InvoiceSaveService_108 = "未查验";
    public static final String InvoiceSaveService_109 = "原蓝票代码";



    /**
     * Under full-string matching, as String.matches does it, the leading and trailing .* turn this
     * into a contains test. The name must contain a word such as 公司 or 医院, or an opening bracket
     * after 厂 or 企业 or before 有限. The ASCII bracket is escaped as \\(, while the full-width （
     * needs no escape, so both bracket forms are listed. For 某某有限公司, the 公司 alternative matches.
     */
    public static final String VerifyUtil_100 = ".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*";
    /**
     * The name must end with one of these words. 机场 therefore matches at the end of a name but not
     * in its middle, and the trailing $ keeps this true even when find() is used instead of
     * matches.
     */
    public static final String VerifyUtil_101 = ".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$";
    /**
     * These are single-character endings such as 厂, 店 or 局, checked only at the end, so 某某店
     * matches while 店某某 does not.
     */
    public static final String VerifyUtil_102 = ".*(厂|店|部|局|会|所|院|行|站|社)$";
    public static final String VerifyUtil_103 = "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-HJ-NP-Z][A-HJ-NP-Z0-9]{5,6}$";



    /**
     * These are column headers. 有效抵扣税额 is the effective deductible tax, 勾选时间 the selection time,
     * and 税款所属期 the tax period.
     */
    public static final String TaxExcelAuthResolverConstant_100 = "销售方纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_101 = "销售方纳税人名称";
    public static final String TaxExcelAuthResolverConstant_102 = "金额";
    public static final String TaxExcelAuthResolverConstant_104 = "有效抵扣税额";
    public static final String TaxExcelAuthResolverConstant_105 = "票种";
    public static final String TaxExcelAuthResolverConstant_106 = "发票状态";
    public static final String TaxExcelAuthResolverConstant_107 = "勾选时间";
    public static final String TaxExcelAuthResolverConstant_108 = "发票风险等级";
    public static final String TaxExcelAuthResolverConstant_109 = "税款所属期";
    public static final String TaxExcelAuthResolverConstant_110 = "序号";
    public static final String TaxExcelAuthResolverConstant_111 = "发票来源";
    /**
     * This holds three alternative headers for the digital invoice number, separated by ASCII
     * commas. A single header can never equal the whole string, so the value serves only after
     * splitting on ','.
     */
    public static final String TaxExcelAuthResolverConstant_112 = "数电票号码,全电发票号码,数电发票号码";
    public static final String TaxExcelAuthResolverConstant_113 = "发票代码";
    public static final String TaxExcelAuthResolverConstant_114 = "发票号码";



    /**
     * 纳税人识别号 (taxpayer ID) and 纳税人名称 (taxpayer name) are the trailing parts of the seller headers
     * at _100 and _101.
     */
    public static final String TaxExcelAuthResolverConstant_116 = "纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_117 = "纳税人名称";




    /**
     * These are customs payment form number, fill-in date, tax amount, and plate number.
     */
    public static final String TaxExcelAuthResolverConstant_119 = "海关缴款书号码";
    public static final String TaxExcelAuthResolverConstant_120 = "填发日期";
    public static final String TaxExcelAuthResolverConstant_121 = "税款金额";
    public static final String TaxExcelAuthResolverConstant_122 = "车牌号码";




    /**
     * These are the start and end of the toll passage period.
     */
    public static final String TaxExcelAuthResolverConstant_124 = "通行日期起";
    public static final String TaxExcelAuthResolverConstant_125 = "通行日期止";



    /**
     * These are withholding certificate number, taxable amount, and the withheld party's taxpayer
     * ID and name.
     */
    public static final String TaxExcelAuthResolverConstant_127 = "代扣代缴完税凭证号";
    public static final String TaxExcelAuthResolverConstant_128 = "计税金额";
    public static final String TaxExcelAuthResolverConstant_129 = "被扣缴人纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_130 = "被扣缴人纳税人名称";



    /**
     * These are amount actually paid, customs payment form, and withheld-and-paid.
     */
    public static final String TaxExcelAuthResolverConstant_131 = "实缴金额";
    public static final String TaxExcelAuthResolverConstant_132 = "海关缴款书";
    public static final String TaxExcelAuthResolverConstant_133 = "代扣代缴";



    /**
     * Most headers in this group end with an ASCII asterisk, so 金额* differs from 金额 at
     * TaxExcelAuthResolverConstant_102. The exceptions are _118 and _120 to _122, which carry no
     * asterisk.
     */
    public static final String TaxExcelDeductResolverConstant_101 = "是否勾选*";
    public static final String TaxExcelDeductResolverConstant_105 = "开票日期*";
    public static final String TaxExcelDeductResolverConstant_106 = "金额*";
    public static final String TaxExcelDeductResolverConstant_107 = "票面税额*";
    public static final String TaxExcelDeductResolverConstant_108 = "有效抵扣税额*";
    public static final String TaxExcelDeductResolverConstant_109 = "购买方识别号*";
    /**
     * The two alternatives differ only by the trailing asterisk, so after splitting on ',' a
     * header in either form is found.
     */
    public static final String TaxExcelDeductResolverConstant_110 = "销售方纳税人名称,销售方纳税人名称*";
    public static final String TaxExcelDeductResolverConstant_111 = "销售方纳税人识别号,销售方纳税人识别号*";
    public static final String TaxExcelDeductResolverConstant_113 = "票种*";
    public static final String TaxExcelDeductResolverConstant_118 = "勾选认证时间";
    public static final String TaxExcelDeductResolverConstant_119 = "不抵扣原因*";
    public static final String TaxExcelDeductResolverConstant_120 = "红字锁定标志";
    public static final String TaxExcelDeductResolverConstant_121 = "业务类型";
    public static final String TaxExcelDeductResolverConstant_122 = "转内销证明编号";



    /**
     * These comma-separated alternatives both end with an asterisk.
     */
    public static final String TaxExcelHkjkDeductResolverConstant_102 = "缴款书号码*,海关缴款书号码*";
    public static final String TaxExcelHkjkDeductResolverConstant_104 = "填发日期*";
    public static final String TaxExcelHkjkDeductResolverConstant_105 = "税款金额*";
    public static final String TaxExcelHkjkDeductResolverConstant_109 = "完税价格*";



    public static final String TaxExcelDkdjDeductResolverConstant_102 = "凭证号码*,代扣代缴完税凭证号*";




    public static final String TaxExcelDkdjDeductResolverConstant_104 = "被扣缴纳税人识别号*,被扣缴义务人识别号*";
    /**
     * Unlike _104, only the second alternative here ends with an asterisk, and the two use
     * different wording.
     */
    public static final String TaxExcelDkdjDeductResolverConstant_105 = "被扣缴纳税人名称,被扣缴义务人名称*";
    public static final String TaxExcelDkdjDeductResolverConstant_106 = "购方识别号*";
    public static final String TaxExcelDkdjDeductResolverConstant_107 = "实缴金额*";
    public static final String TaxExcelDkdjDeductResolverConstant_108 = "计税金额*";



    /**
     * These are paying unit tax ID, paying unit name, and tax ID.
     */
    public static final String TaxExcelCustomResolverConstant_101 = "缴款单位税号";
    public static final String TaxExcelCustomResolverConstant_102 = "缴款单位名称";
    public static final String TaxExcelCustomResolverConstant_103 = "税号";
    /**
     * _132 to _134 repeat the text of _105 to _107 under other names.
     */
    public static final String TaxExcelResolverConstant_104 = "销方识别号";
    public static final String TaxExcelResolverConstant_105 = "销方名称";
    public static final String TaxExcelResolverConstant_106 = "购方识别号";
    public static final String TaxExcelResolverConstant_107 = "购买方名称";
    public static final String TaxExcelResolverConstant_108 = "开票日期";
    public static final String TaxExcelResolverConstant_111 = "价税合计";
    public static final String TaxExcelResolverConstant_116 = "开票人";
    public static final String TaxExcelResolverConstant_117 = "备注";
    public static final String TaxExcelResolverConstant_118 = "校验码";
    /**
     * These headers join address and phone with the ideographic comma 、. A header written with an
     * ASCII or full-width comma will not be equal.
     */
    public static final String TaxExcelResolverConstant_119 = "销售方地址、电话";
    public static final String TaxExcelResolverConstant_120 = "销售方开户行及账号";
    public static final String TaxExcelResolverConstant_121 = "购买方地址、电话";
    public static final String TaxExcelResolverConstant_122 = "购买方开户行及账号";
    public static final String TaxExcelResolverConstant_123 = "密码区";
    public static final String TaxExcelResolverConstant_124 = "机器编号";
    public static final String TaxExcelResolverConstant_125 = "收款人";
    public static final String TaxExcelResolverConstant_126 = "复核人";



    public static final String TaxExcelResolverConstant_132 = "销方名称";
    public static final String TaxExcelResolverConstant_133 = "购方识别号";
    public static final String TaxExcelResolverConstant_134 = "购买方名称";







    /**
     * These are item headers: tax category code, goods or taxable service name, specification,
     * unit, quantity, and unit price.
     */
    public static final String TaxExcelResolverConstant_136 = "税收分类编码";
    public static final String TaxExcelResolverConstant_137 = "货物或应税劳务名称";
    public static final String TaxExcelResolverConstant_138 = "规格型号";
    public static final String TaxExcelResolverConstant_139 = "单位";
    public static final String TaxExcelResolverConstant_140 = "数量";
    public static final String TaxExcelResolverConstant_141 = "单价";




    public static final String TaxExcelResolverConstant_144 = "税额";

    public static final String TaxExcelResolverConstant_147 = "发票票种";









    /**
     * These are ticket headers: passenger name, valid ID number, origin, destination, carrier,
     * flight number, date, time, and train number.
     */
    public static final String TaxExcelResolverConstant_152 = "旅客姓名";
    public static final String TaxExcelResolverConstant_153 = "有效身份证号";
    public static final String TaxExcelResolverConstant_154 = "出发地";
    public static final String TaxExcelResolverConstant_155 = "到达地";
    public static final String TaxExcelResolverConstant_156 = "承运人";
    public static final String TaxExcelResolverConstant_157 = "航班号";
    public static final String TaxExcelResolverConstant_158 = "日期";
    public static final String TaxExcelResolverConstant_159 = "时间";
    public static final String TaxExcelResolverConstant_160 = "出行车次";




    public static final String TaxExcelResolverConstant_161 = "特定业务类型";
    public static final String TaxExcelResolverConstant_162 = "销货方联系电话";
    public static final String TaxExcelResolverConstant_163 = "销方地址";
    public static final String TaxExcelResolverConstant_164 = "购买方地址";
    public static final String TaxExcelResolverConstant_165 = "购买方联系电话";
    /**
     * 经营/拍卖单位 uses a slash, while HolytaxResolverConstant_172 writes the same words with 、.
     */
    public static final String TaxExcelResolverConstant_166 = "经营/拍卖单位";
    public static final String TaxExcelResolverConstant_167 = "经营/拍卖单位纳税人识别号";
    public static final String TaxExcelResolverConstant_168 = "二手车市场纳税人识别号";
    public static final String TaxExcelResolverConstant_169 = "车辆识别代号/车架号";
    public static final String TaxExcelResolverConstant_170 = "商检号码";



    /**
     * These type keywords are used car, toll, customs, motor vehicle, special invoice, electronic,
     * VAT ordinary invoice, and roll invoice.
     */
    public static final String HolytaxResolverConstant_100 = "二手车";
    public static final String HolytaxResolverConstant_101 = "通行费";
    public static final String HolytaxResolverConstant_102 = "海关";
    public static final String HolytaxResolverConstant_103 = "机动车";
    public static final String HolytaxResolverConstant_104 = "专用发票";
    public static final String HolytaxResolverConstant_105 = "电子";
    public static final String HolytaxResolverConstant_106 = "增值税普通发票";
    public static final String HolytaxResolverConstant_107 = "卷票";


    /**
     * The seller and buyer are named here with 税号 and 名称, while TaxExcelResolverConstant uses 识别号
     * and shorter party names.
     */
    public static final String HolytaxResolverConstant_113 = "销售方税号";
    public static final String HolytaxResolverConstant_114 = "销售方名称";
    public static final String HolytaxResolverConstant_115 = "购买方税号";
    public static final String HolytaxResolverConstant_116 = "购买方名称";


    /**
     * The text of _120 to _125 equals TaxExcelResolverConstant_118 to _123, and the text of _127,
     * _129 and _130 equals _124 to _126 there.
     */
    public static final String HolytaxResolverConstant_120 = "校验码";
    public static final String HolytaxResolverConstant_121 = "销售方地址、电话";
    public static final String HolytaxResolverConstant_122 = "销售方开户行及账号";
    public static final String HolytaxResolverConstant_123 = "购买方地址、电话";
    public static final String HolytaxResolverConstant_124 = "购买方开户行及账号";
    public static final String HolytaxResolverConstant_125 = "密码区";



    public static final String HolytaxResolverConstant_127 = "机器编号";



    public static final String HolytaxResolverConstant_129 = "收款人";
    public static final String HolytaxResolverConstant_130 = "复核人";






    public static final String HolytaxResolverConstant_131 = "购买方单位";
    /**
     * 机打号码 and 机器编码 differ in both characters, so they are not interchangeable keys.
     */
    public static final String HolytaxResolverConstant_132 = "机打号码";
    public static final String HolytaxResolverConstant_133 = "机器编码";
    public static final String HolytaxResolverConstant_134 = "收款员";
    public static final String HolytaxResolverConstant_135 = "身份证号码/组织机构代码";
    public static final String HolytaxResolverConstant_136 = "产地";
    public static final String HolytaxResolverConstant_137 = "合格证号";
    public static final String HolytaxResolverConstant_138 = "进口证明书号";
    public static final String HolytaxResolverConstant_139 = "商检单号";
    public static final String HolytaxResolverConstant_140 = "发动机号码";
    /**
     * This ends with 车架号码, unlike TaxExcelResolverConstant_169. _168 puts the two names in the
     * reverse order and ends with 代码.
     */
    public static final String HolytaxResolverConstant_141 = "车辆识别代号/车架号码";
    public static final String HolytaxResolverConstant_142 = "销货单位名称";
    public static final String HolytaxResolverConstant_143 = "电话";

    public static final String HolytaxResolverConstant_145 = "账号";
    public static final String HolytaxResolverConstant_146 = "地址";
    public static final String HolytaxResolverConstant_147 = "开户银行";
    public static final String HolytaxResolverConstant_148 = "增值税税率或征收率";
    public static final String HolytaxResolverConstant_149 = "增值税税额";
    public static final String HolytaxResolverConstant_150 = "主管税务机关";
    public static final String HolytaxResolverConstant_151 = "主管税务机关代码";
    public static final String HolytaxResolverConstant_152 = "不含税价";
    public static final String HolytaxResolverConstant_153 = "完税凭证号码";
    public static final String HolytaxResolverConstant_154 = "吨位";
    public static final String HolytaxResolverConstant_155 = "限乘人数";
    public static final String HolytaxResolverConstant_156 = "购买方纳税人识别号";
    /**
     * Used car fields come in buyer and seller pairs of name, code or ID, address, and phone.
     */
    public static final String HolytaxResolverConstant_157 = "买方单位/个人";

    public static final String HolytaxResolverConstant_158 = "买方单位代码/身份证号";

    public static final String HolytaxResolverConstant_159 = "买方单位/个人住址";
    public static final String HolytaxResolverConstant_160 = "买方电话";
    public static final String HolytaxResolverConstant_161 = "卖方单位/个人";
    public static final String HolytaxResolverConstant_162 = "卖方单位代码/身份证号";
    public static final String HolytaxResolverConstant_163 = "卖方单位/个人住址";
    public static final String HolytaxResolverConstant_164 = "卖方电话";
    public static final String HolytaxResolverConstant_165 = "车牌照号";
    public static final String HolytaxResolverConstant_166 = "登记证号";
    public static final String HolytaxResolverConstant_167 = "车辆类型";
    public static final String HolytaxResolverConstant_168 = "车架号/车辆识别代码";
    public static final String HolytaxResolverConstant_169 = "厂牌型号";
    public static final String HolytaxResolverConstant_170 = "转入地车辆管理所名称";
    public static final String HolytaxResolverConstant_171 = "车价合计";
    /**
     * The business or auction unit fields and the used car market fields follow the same shape:
     * name, address, tax ID, bank and account, and phone.
     */
    public static final String HolytaxResolverConstant_172 = "经营、拍卖单位";
    public static final String HolytaxResolverConstant_173 = "经营、拍卖单位地址";
    public static final String HolytaxResolverConstant_174 = "经营、拍卖单位税号";
    public static final String HolytaxResolverConstant_175 = "经营、拍卖单位开户银行、账号";
    public static final String HolytaxResolverConstant_176 = "经营、拍卖单位电话";
    public static final String HolytaxResolverConstant_177 = "二手车市场";
    public static final String HolytaxResolverConstant_178 = "二手车市场地址";
    public static final String HolytaxResolverConstant_179 = "二手车市场税号";
    public static final String HolytaxResolverConstant_180 = "二手车市场开户银行、账号";
    public static final String HolytaxResolverConstant_181 = "二手车市场电话";
    /**
     * _216 repeats this text, and _224 repeats _200.
     */
    public static final String HolytaxResolverConstant_182 = "缴款书号码";

    public static final String HolytaxResolverConstant_184 = "缴款单位一名称";
    public static final String HolytaxResolverConstant_185 = "缴款单位一税号";
    public static final String HolytaxResolverConstant_186 = "缴款单位二名称";
    public static final String HolytaxResolverConstant_187 = "缴款单位二税号";
    public static final String HolytaxResolverConstant_188 = "进口口岸代码";


    public static final String HolytaxResolverConstant_190 = "收入机关";
    public static final String HolytaxResolverConstant_191 = "申请单位编码";
    public static final String HolytaxResolverConstant_192 = "报关单编号";
    public static final String HolytaxResolverConstant_193 = "贸易方式";
    public static final String HolytaxResolverConstant_194 = "预算科目代码";
    public static final String HolytaxResolverConstant_195 = "收款国库代码";
    public static final String HolytaxResolverConstant_196 = "合同号";
    public static final String HolytaxResolverConstant_197 = "运输工具";
    public static final String HolytaxResolverConstant_198 = "缴款期限";
    public static final String HolytaxResolverConstant_199 = "提运单号";
    public static final String HolytaxResolverConstant_200 = "数据来源";





    /**
     * _205 adds 、服务 to the item name that _214 gives without it.
     */
    public static final String HolytaxResolverConstant_204 = "税收分类编码";
    public static final String HolytaxResolverConstant_205 = "货物或应税劳务、服务名称";
    public static final String HolytaxResolverConstant_206 = "规格型号";
    public static final String HolytaxResolverConstant_207 = "单位";

    public static final String HolytaxResolverConstant_209 = "单价";





    public static final String HolytaxResolverConstant_213 = "项目";
    public static final String HolytaxResolverConstant_214 = "货物或应税劳务名称";
    public static final String HolytaxResolverConstant_216 = "缴款书号码";
    public static final String HolytaxResolverConstant_217 = "税号信息";
    public static final String HolytaxResolverConstant_218 = "货物名称";
    public static final String HolytaxResolverConstant_219 = "完税价格";
    public static final String HolytaxResolverConstant_220 = "数量";
    public static final String HolytaxResolverConstant_221 = "单位";
    public static final String HolytaxResolverConstant_222 = "税率";

    public static final String HolytaxResolverConstant_224 = "数据来源";



    /**
     * All four cabin classes also appear in the list in InvoiceCollectService_105.
     */
    public static final String AirConvertService_100 = "头等舱";
    public static final String AirConvertService_101 = "公务舱";
    public static final String AirConvertService_102 = "经济舱";
    public static final String AirConvertService_103 = "超级经济舱";



    /**
     * These are state taxation and issued on behalf.
     */
    public static final String InvoiceConvertService_100 = "国家税务";
    public static final String InvoiceConvertService_101 = "代开";



    /**
     * These statuses are void, red-reversed, out of control, abnormal, irregular, and red invoice
     * pending confirmation. 正常 in TaxExcelImportConstant_100 is contained in 非正常.
     */
    public static final String TaxInvoiceConvertUtil_101 = "作废";
    public static final String TaxInvoiceConvertUtil_102 = "红冲";
    public static final String TaxInvoiceConvertUtil_103 = "失控";
    public static final String TaxInvoiceConvertUtil_104 = "异常";
    public static final String TaxInvoiceConvertUtil_105 = "非正常";
    public static final String TaxInvoiceConvertUtil_106 = "红字发票待确认";


    /**
     * 部分红冲 and 全额红冲 both contain 红冲 from _102, so a contains test for 红冲 alone accepts either of
     * them.
     */
    public static final String TaxInvoiceConvertUtil_107 = "部分红冲";
    public static final String TaxInvoiceConvertUtil_108 = "全额红冲";
    /**
     * The lazy group captures the text between 发票代码 and the first 号码 after it. For 发票代码123号码456
     * the group is 123, and with no later 号码 there is no match.
     */
    public static final String TaxInvoiceConvertUtil_109 = "发票代码(.*?)号码";

    public static final String TaxInvoiceConvertUtil_111 = "代码";
    public static final String TaxInvoiceConvertUtil_112 = "号码";
    public static final String TaxInvoiceConvertUtil_113 = "税务局";
    public static final String TaxInvoiceConvertUtil_114 = "代开";



    /**
     * 进项 means input (purchase) side.
     */
    public static final String UnzipAndAnalysisExcelService_100 = "进项";



    /**
     * _102 and _103 repeat TaxInvoiceConvertUtil_104 and _102.
     */
    public static final String TaxExcelImportConstant_100 = "正常";

    public static final String TaxExcelImportConstant_102 = "异常";
    public static final String TaxExcelImportConstant_103 = "红冲";
    public static final String TaxExcelImportConstant_104 = "部分";
    public static final String TaxExcelImportConstant_105 = "全额";
    public static final String TaxExcelImportConstant_106 = "待确认";

    /**
     * Many of these words contain one another. 数电 lies inside 数电票, 数电发票 and 数电纸质发票; 普通 and 专用 lie
     * inside the 电子 and 增值税 forms; 纸质发票 lies inside 数电纸质发票. The order of substring checks
     * therefore decides which word a name containing several of them gets.
     */
    public static final String TaxExcelImportConstant_107 = "电子普通";
    public static final String TaxExcelImportConstant_108 = "电子专用";
    public static final String TaxExcelImportConstant_109 = "电子发票";
    public static final String TaxExcelImportConstant_110 = "普通";
    public static final String TaxExcelImportConstant_111 = "专用";
    public static final String TaxExcelImportConstant_112 = "数电票";
    public static final String TaxExcelImportConstant_1120 = "数电发票";
    public static final String TaxExcelImportConstant_113 = "增值税普通发票";
    public static final String TaxExcelImportConstant_114 = "增值税专用发票";
    public static final String TaxExcelImportConstant_115 = "机动车";
    public static final String TaxExcelImportConstant_116 = "二手车";
    public static final String TaxExcelImportConstant_117 = "数电纸质发票";
    public static final String TaxExcelImportConstant_118 = "纸质发票";
    public static final String TaxExcelImportConstant_119 = "数电";
    public static final String TaxExcelImportConstant_121 = "航空运输";
    public static final String TaxExcelImportConstant_120 = "铁路";



    /**
     * These are collection channel names. 收票管理 equals InvoiceCollectCheckFailPlugin_100.
     */
    public static final String CollectTypeConstant_100 = "收票管理";
    public static final String CollectTypeConstant_101 = "发票助手";
    public static final String CollectTypeConstant_102 = "税盘";
    public static final String CollectTypeConstant_107 = "电子税局下载";
    public static final String CollectTypeConstant_108 = "乐企下载";
    public static final String CollectTypeConstant_103 = "云票";
    public static final String CollectTypeConstant_104 = "微信卡包";
    public static final String CollectTypeConstant_105 = "第三方";
    public static final String CollectTypeConstant_106 = "PC上传";
    public static final String CollectTypeConstant_109 = "全票池EXCEL导入";
    public static final String CollectTypeConstant_110 = "邮箱取票";

    public static final String CollectTypeConstant_111 = "公有云同步";



    public static final String MailSettingHelper_46 = "微软雅黑";

    /**
     * 通过 is contained in 不通过, so a contains test for pass also accepts not pass.
     */
    public static final String SupplierMailFileConstant_101 = "通过";
    public static final String SupplierMailFileConstant_102 = "不通过";
    public static final String SupplierMailFileConstant_104 = "不查验";
    public static final String SupplierMailFileConstant_105 = "识别失败";
    public static final String SupplierMailFileConstant_106 = "处理成功";
    public static final String SupplierMailFileConstant_107 = "不识别";



    /**
     * The asterisks are literal characters of the text. Passed to Pattern.compile, the leading *
     * throws PatternSyntaxException as a dangling metacharacter, so this value only works in plain
     * string comparison.
     */
    public static final String DeductionConstant_100 = "*运输服务*";
    public static final String DeductionConstant_101 = "港澳台";
    public static final String DeductionConstant_102 = "国际";
    public static final String DeductionConstant_103 = "货物";



    /**
     * These are three place names, followed by texts for client not started, none, two system
     * names, suspicious invoice, and abnormal certificate.
     */
    public static final String DeductionUtils_100 = "香港";
    public static final String DeductionUtils_101 = "澳门";
    public static final String DeductionUtils_102 = "台湾";
    public static final String DeductionUtils_103 = "客户端未启动";
    public static final String DeductionUtils_104 = "无";
    public static final String DeductionUtils_105 = "增值税发票管理系统";
    public static final String DeductionUtils_106 = "电子发票服务平台";
    public static final String DeductionUtils_107 = "疑点发票";
    public static final String DeductionUtils_108 = "异常凭证";



    /**
     * 全电 means fully digital, and _101 is a message fragment.
     */
    public static final String InOutputInvoiceDownServiceImpl_100 = "全电";
    public static final String InOutputInvoiceDownServiceImpl_101 = "任务号是否正确";



    public static final String LqInOutInvoiceDownServiceImpl_100 = "批次流水号不存在";



    /**
     * These are message fragments about pilot enterprises and certificate state.
     */
    public static final String HolytaxInputOutInvoiceApplyServiceImpl_100 = "全电试点企业";
    public static final String HolytaxInputOutInvoiceApplyServiceImpl_101 = "证书状态标记有误";
    public static final String HolytaxInputOutInvoiceApplyServiceImpl_102 = "未配置软证书";



    public static final String LqDeductService_100 = "其他";



    /**
     * Like the other template names, this file name includes its .xlsx extension.
     */
    public static final String ReadyDudectSelectPlugin_100 = "预勾选模板.xlsx";



    public static final String DownloadCenterHelper_100 = "发票文件下载";



    public static final String BillDeleteService_100 = "api删除单据";



    public static final String BillSaveService_100 = "api保存单据";



    public static final String PushPcOperateService_100 = "发票助手H5导入单据";



    public static final String MsgCollectHomePlugin_100 = "发票";



    public static final String DeductOperateService_100 = "代办退税";



    public static final String ExportOperateService_100 = "不含明细";



    /**
     * These template names join the template kind and the form type with an ASCII hyphen.
     */
    public static final String SelectInvoiceExcelService_100 = "发票勾选引入模板-增值税.xlsx";

    public static final String SelectInvoiceExcelService_101 = "发票勾选引入模板-海关缴款书.xlsx";

    public static final String SelectInvoiceExcelService_102 = "退税勾选引入模板-增值税.xlsx";

    public static final String SelectInvoiceExcelService_103 = "退税勾选引入模板-海关缴款书.xlsx";

    public static final String SelectInvoiceExcelService_104 = "发票勾选引入模板-代扣代缴完税凭证.xlsx";



    public static final String AbstractFpzsService_100 = "开票管理";



    /**
     * These are operation labels for deleting and saving links between documents and invoices.
     */
    public static final String FpzsLocalService_100 = "删除单据发票关系";

    public static final String FpzsLocalService_101 = "保存单据发票关系";



    public static final String FpyMultiApiService_100 = "附件不存在";



    public static final String StringRegUtils_100 = "代开企业";



    /**
     * 第 and 页 are the page markers that frame a page number. _104 is a two-character fragment kept
     * exactly as written.
     */
    public static final String ItextPdfUtils_100 = "清单";
    public static final String ItextPdfUtils_101 = "所属增值税";
    public static final String ItextPdfUtils_102 = "页";
    public static final String ItextPdfUtils_103 = "第";
    public static final String ItextPdfUtils_104 = "者提";





    public static final String ConvertFieldUtil_100 = "国家税务";
    public static final String ConvertFieldUtil_101 = "代开";
    /**
     * _102 ends with an ASCII colon, but _103 has none.
     */
    public static final String ConvertFieldUtil_102 = "代开企业税号:";
    public static final String ConvertFieldUtil_103 = "代开企业名称";



    /**
     * The parentheses are ASCII and are part of the text. Used as a regex, (I) would become a
     * capturing group, and the pattern would match 国际I.
     */
    public static final String ConvertFieldUtil_105 = "国际(I)";
    public static final String ConvertFieldUtil_106 = "不征";
    public static final String ConvertFieldUtil_107 = "零税率";
    /**
     * Under full matching, 海关 must appear somewhere before a name that ends with 专用缴款书, so
     * 海关进口增值税专用缴款书 matches.
     */
    public static final String ConvertFieldUtil_108 = ".*海关.*专用缴款书";
    /**
     * [(] and [)] are character classes holding one ASCII parenthesis each, and both are optional.
     * Under full matching, 某票据电子 and 某票据(电子) match, while full-width （电子） does not.
     */
    public static final String ConvertFieldUtil_109 = ".*票据[(]?电子[)]?";

    /**
     * These are the name and code of the tax office that issues invoices on behalf of others.
     */
    public static final String ConvertFieldUtil_110 = "代开发票税务机构名称";
    public static final String ConvertFieldUtil_111 = "代开发票税务机构代码";



    /**
     * 失控 repeats TaxInvoiceConvertUtil_103.
     */
    public static final String InputInvoiceConstant_100 = "失控";
    public static final String InputInvoiceConstant_101 = "不含税金额";
    public static final String InputInvoiceConstant_102 = "购方名称";
    public static final String InputInvoiceConstant_103 = "购方税号";
    public static final String InputInvoiceConstant_104 = "销方税号";



    public static final String VoucherService_100 = "凭证覆盖保存";
    public static final String VoucherService_101 = "保存凭证关系";
    public static final String VoucherService_102 = "删除凭证关系";



    /**
     * These are fare, fuel surcharge, and civil aviation development fund.
     */
    public static final String InputInvoiceDealService_0 = "票价";
    public static final String InputInvoiceDealService_1 = "燃油附加费";
    public static final String InputInvoiceDealService_2 = "民航发展基金";



    public static final String EXPENSEService_1 = "同步单据至AWS";



    /**
     * 黑名单 means blacklist.
     */
    public static final String VerifyService_1 = "黑名单";

}
