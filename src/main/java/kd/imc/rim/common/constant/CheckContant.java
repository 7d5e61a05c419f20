/*
 * Gathers the check status codes and the helpers that interpret check results. The status codes
 * are grouped into a failure set and a success set. convertAisinoErrCode translates an incoming
 * error code into the product's own code, getCheckResultDesc turns a product code into a localized
 * message, and getCustomErrorCode looks up a configured code and description in the rim_error_code
 * entity. Converting before describing changes the outcome: incoming 4002 has no message of its
 * own, but it becomes 0315, which has one.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查验状态常量
 */
public class CheckContant {
    // 查验成功
    public static final String CHECK_STATUS_SUCCESS ="1";
    // 查验失败
    public static final String CHECK_STATUS_FAIL ="2";
    // 未查验
    public static final String CHECK_STATUS_UNCHECK ="3";
    // 不查验
    public static final String CHECK_STATUS_NOT_CHECK ="4";

    // 发票查验类型
    public static final String CHECK_TYPE_1 = "1";
    // 发票查验类型
    public static final String CHECK_TYPE_2 = "2";

    /**
     * A prefix ending in a hyphen, named as the cache key for check failures.
     */
    public static final String CHECK_FAIL_CACHE_KEY = "check_fail-";

    /**
     * 查验失败状态
     * @return
     */
    public static final String[] getFailStatus() {
        // Unchecked (3) is grouped with failed (2), so a membership test on this array treats an
        // invoice that was never checked as failed; a new array is built on each call.
        return new String[]{CheckContant.CHECK_STATUS_FAIL,CheckContant.CHECK_STATUS_UNCHECK};
    }

    /**
     * 查验成功状态
     * @return
     */
    public static String[] getSuccessStatus() {
        // Not-check (4) is grouped with success (1), so an invoice exempt from checking passes the
        // same test as one that was checked successfully.
        return new String[]{CheckContant.CHECK_STATUS_SUCCESS,CheckContant.CHECK_STATUS_NOT_CHECK};
    }


    /**
     * Input that StringUtils.isEmpty rejects gives an empty string, and any code without a case is
     * returned unchanged, e.g. 4009 becomes 0313 while 1005 stays 1005.
     */
    public static String convertAisinoErrCode(String errCode){
        if(StringUtils.isEmpty(errCode)){
            return "";
        }
        String prodErrCode = errCode;
        switch (errCode){
            // 0002 becomes 1001, yet getCheckResultDesc also has its own message for 0002, so
            // converting before describing changes which text the user sees.
            case "0002":
                prodErrCode = "1001";
                break;
            // 4000 becomes 1004, which shares its message with 3109 in getCheckResultDesc.
            case "4000":
                prodErrCode = "1004";
                break;
            case "4001":
                prodErrCode = "1006";
                break;
            case "4002":
                prodErrCode = "0315";
                break;
            case "4004":
                prodErrCode = "0316";
                break;
            case "4009":
                prodErrCode = "0313";
                break;
            // 4010 and 4011 both map to 0314, so after conversion the two can no longer be told
            // apart.
            case "4010":
                prodErrCode = "0314";
                break;
            case "4011":
                prodErrCode = "0314";
                break;
            default:
                break;
        }
       return prodErrCode;
    }

    /**
     * Returns an empty string both for null and for any code without a case, so an empty result
     * cannot tell an unknown code from a missing one. Each message is loaded through ResManager by
     * a CheckContant_n key in imc-rim-common.
     */
    public static String getCheckResultDesc(String checkResult) {
        if(checkResult == null){
            return "";
        }
        String desc = "";
        // A switch on a String compares with equals, and it would throw NullPointerException on
        // null, which is why null is handled above.
        switch (checkResult){
            case "1001":
                desc = ResManager.loadKDString("此发票今日已查验5次，超过税局当日查验次数，请明日再上传。",
                        "CheckContant_0", "imc-rim-common");
                break;
            // Codes that share a message fall through, so 1002 and 1006 both give the network
            // text.
            case "1002":
            case "1006":
                desc = ResManager.loadKDString("地方税局网络不稳定，请稍后再试。", "CheckContant_1","imc-rim-common");
                break;
            case "1004":
            // 3109 falls through to the same exhausted-quota message as 1004.
            case "3109":
                desc = ResManager.loadKDString("该企业查验次数已用完，请联系管理员。", "CheckContant_2","imc-rim-common");
                break;
            case "0005":
                desc = ResManager.loadKDString("请求参数不合法", "CheckContant_3","imc-rim-common");
                break;
            case "0006":
                desc = ResManager.loadKDString("数据不符，请点“编辑”检查*号项与票面是否一致，不一致项先修改再查验。",
                        "CheckContant_4", "imc-rim-common");
                break;
            case "0009":
                desc = ResManager.loadKDString("所查发票不存在，请联系开票方。", "CheckContant_5", "imc-rim-common");
                break;
            // 1007 and 1005 are far apart in meaning despite close numbers: one is an
            // authorization failure, the other an invoice field problem.
            case "1007":
                desc = ResManager.loadKDString("鉴权失败，请联系管理员确认企业有可用权益。", "CheckContant_6", "imc-rim-common");
                break;
            case "1005":
                desc = ResManager.loadKDString("发票不规范，请点击“编辑”按钮检查必填字段是否正确。","CheckContant_7", "imc-rim-common");
                break;
            case "1008":
                desc = ResManager.loadKDString("必传参数不能为空。", "CheckContant_8", "imc-rim-common");
                break;
            case "1009":
                desc = ResManager.loadKDString("参数长度不正确。","CheckContant_9", "imc-rim-common");
                break;
            case "1021":
                desc = ResManager.loadKDString("网络超时","CheckContant_10", "imc-rim-common");
                break;
            case "3110":
                desc = ResManager.loadKDString("地区税局发票查验服务暂停，请联系管理员。", "CheckContant_11", "imc-rim-common");
                break;
            case "1015":
                desc = ResManager.loadKDString("抱歉，超过5年的发票不能查验。若发票信息有误，可编辑保存再查验。",
                        "CheckContant_12", "imc-rim-common");
                break;
            case "1014":
                desc = ResManager.loadKDString("该发票暂未上传税局底账库，请明天再试。", "CheckContant_13", "imc-rim-common");
                break;
            case "0301":
                desc = ResManager.loadKDString("查验服务异常，请联系管理员。", "CheckContant_14", "imc-rim-common");
                break;
            // 0313 to 0316 are the targets of convertAisinoErrCode, so converted codes 4002, 4004,
            // 4009, 4010 and 4011 reach these messages.
            case "0313":
                desc = ResManager.loadKDString("发票日期格式错误", "CheckContant_15", "imc-rim-common");
                break;
            case "0314":
                desc = ResManager.loadKDString("“校验码”与“不含税金额”不能同时为空", "CheckContant_16", "imc-rim-common");
                break;
            case "0315":
                desc = ResManager.loadKDString("发票代码不能为空", "CheckContant_17", "imc-rim-common");
                break;
            case "0316":
                desc = ResManager.loadKDString("发票号码不能为空", "CheckContant_18", "imc-rim-common");
                break;
            case "0001":
                desc = ResManager.loadKDString("该应用没有查验权限。",  "CheckContant_19", "imc-rim-common");
                break;
            case "0002":
                desc = ResManager.loadKDString("该应用查验权限过期。",  "CheckContant_20", "imc-rim-common");
                break;
            case "1132":
                desc = ResManager.loadKDString("调用接口服务错误，请稍后再试", "CheckContant_21", "imc-rim-common");
                break;
            case "4003":
                desc = ResManager.loadKDString("发票代码长度为10或12位。", "CheckContant_22", "imc-rim-common");
                break;
            case "4005":
                desc = ResManager.loadKDString("发票号码长度为8位。", "CheckContant_23", "imc-rim-common");
                break;
            case "4006":
                desc = ResManager.loadKDString("发票类型不能为空","CheckContant_24", "imc-rim-common");
                break;
            case "4007":
                desc = ResManager.loadKDString("发票类型内容错误", "CheckContant_25", "imc-rim-common");
                break;
            case "4008":
                desc = ResManager.loadKDString("开票日期不能为空","CheckContant_26", "imc-rim-common");
                break;
            case "4012":
                desc = ResManager.loadKDString("校验码长度为6位。","CheckContant_27", "imc-rim-common");
                break;
            case "3999":
                desc = ResManager.loadKDString("税局端口异常，请稍后重新进行查验。","CheckContant_28", "imc-rim-common");
                break;
            // 4999 maps to the not-check label rather than an error text.
            case "4999":
                desc = ResManager.loadKDString("不查验","CheckContant_29", "imc-rim-common");
                break;
            case "1022":
                desc = ResManager.loadKDString("查验请求超时，请稍后再试。","CheckContant_30", "imc-rim-common");
                break;
            // Not every code has four digits; A0201 is matched as plain text like the others.
            case "A0201":
                desc = ResManager.loadKDString("非法的客户ID，请联系管理员。","CheckContant_31", "imc-rim-common");
                break;
            case "1020":
                desc = ResManager.loadKDString("仅可查验最近一年内开具的财政电子票据","CheckContant_32", "imc-rim-common");
                break;
            case "1019":
                desc = ResManager.loadKDString("目前暂不支持“非税收入一般缴款书”查验","CheckContant_33", "imc-rim-common");
                break;
            default:
                break;
        }
        return desc;
    }

    /**
     * Looks up one rim_error_code record whose interface is check and whose out_code equals
     * errCode, and wraps its rim_code and rim_desc in an ErrorCode. Blank input or no matching
     * record returns null, so callers must test for null before use.
     */
    public static ErrorCode getCustomErrorCode(String errCode){
        if(StringUtils.isNotBlank(errCode)) {
            QFilter filter1 = new QFilter("interface", "=", "check");
            QFilter filter2 = new QFilter("out_code", "=", errCode);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc", new QFilter[]{filter1,filter2});
            if(obj != null){
                return new ErrorCode(obj.getString("rim_code"),obj.getString("rim_desc"));
            }
        }
        return null;
    }

}
