/*
 * Holds the keys and option codes of application parameters and reads their values per
 * organization. Each lookup builds an AppParam for an app and an organization, sets an
 * organization view type and loads the value through SystemParamServiceHelper's cache. Boolean
 * switches go through getSysParamByOrgId and raw values through getParamValue. isHitValue checks a
 * comma-separated multi-value setting against one option code.
 */
package kd.imc.rim.common.utils;

import java.util.Arrays;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数工具类
 */
public class SysParamUtil {

    /**
     * App id for every lookup here except the three-argument getParamValue, which takes its app id
     * from the caller.
     */
    public static final String RIM_APPID ="0QHC8968SM1T";

    /**
     * 发票池勾选明细税收分类时，草稿单据同步修改抵扣用途
     */
    public static final String UPDATE_DEDUCTION_PURPOSE = "update_deduction_purpose";

    /**
     * 税单文件是否自动签章
     */
    public static final String TAX_FILE_AUTO_SIGN =  "tax_file_auto_sign";

    /**
     * 是否发票池查验后自动下载OFD电子税单文件
     */
    public static final String INVOICEPOOL_SHOW_DOWN = "invoicepool_show_down";

    /**
     * 是否开启自动报销查验通过提交到财务单据功能
     */
    public static final String IS_AUTOSIGN = "is_autosign";
    /**
     * 财务单据设置
     */
    public static final String AUTOSIGN_CONFIG = "autosign_config";
    /**
     * 财务单据设置：草稿单据
     */
    public static final String AUTOSIGN_CONFIG_VALUE1 = "1";
    /**
     * 财务单据设置：单据审批通过（已归档）
     */
    public static final String AUTOSIGN_CONFIG_VALUE2 = "2";
    /**
     * 财务单据设置：单据审批结束（包含已归档、结束流程、直接打印）
     */
    public static final String AUTOSIGN_CONFIG_VALUE3 = "3";
    /**
     * 自动签收时，抵扣用途不为空的差旅类型
     */
    public static final String AUTOSIGN_EXPSTATUS = "autosign_expstatus";


    /**
     * 是否开启查验后自动归集所属人
     */
    public static final String IS_COLLECTOWNER = "is_collectowner";
    /**
     * 自动归集设置
     */
    public static final String COLLECTOWNER_CONFIG = "collectowner_config";
    /**
     * 自动归集设置：姓名或姓名重要部分一致
     */
    public static final String COLLECTOWNER_CONFIG_VALUE1 = "1";
    /**
     * 自动归集设置：人员名称完全一致
     */
    public static final String COLLECTOWNER_CONFIG_VALUE2 = "2";
    /**
     * 自动归集设置：人员名称一致，身份证号码一致
     */
    public static final String COLLECTOWNER_CONFIG_VALUE3 = "3";

    /**
     * 是否开启下载文件自动打上所属人标签
     */
    public static final String IS_DOWN_COLLECTOWNER = "is_down_collectowner";

    /**
     * 导出文件自动打标类型设置
     */
    public static final String DOWN_COLLECTOWNER_TYPE = "down_collectowner_type";
    /**
     * 自动打标分类设置：按照报销人所属部门分类
     */
    public static final String DOWN_COLLECTOWNER_CONFIG_TYPE1= "28";
    /**
     * 自动打标分类设置：按照报销人分类
     */
    public static final String DOWN_COLLECTOWNER_CONFIG_TYPE2 = "29";


    /**
     * 是否启用双页扫描
     */
    public static final String SCAN_DOUBLEPAGE_FLAG = "scan_doublepage_flag";
    /**
     * 是否电子发票查验自动签章
     */
    public static final String IS_AUTOSIGN_ELEINVOICE = "is_autosign_eleinvoice";
    /**
     * 使用当前规则
     */
    public static final String INVOICE_NAME_RULE = "nowinvoicenamerule";

    public static final String INVOICE_SEPERATOR = "invoicenameseparator";

    //单据修改抵扣用途配置 0是否支持 1 默认值（勾选发票切换：不置空；不勾选是置空 ）2必填（勾选多发票不能修改为否，单张发票可修改为否） 3默认不修改
    public static final String BILL_MODIFY_DEDUCT = "bill_modify_deduct";

    //查看电子发票（PDF、OFD、图片）的文件类型设置
    public static final String VIEW_DOWNLOAD_FILETYPE = "view_download_filetype";
    //查看电子发票的优先类型：原文件
    public static final String ORIGINAL = "0";
    //查看电子发票的优先类型：OFD
    public static final String OFD = "1";
    //查看电子发票的优先类型：PDF
    public static final String PDF = "2";
    //查看电子发票的优先类型：图片
    public static final String IMAGE = "3";
    //查看电子发票的优先类型：XML，目前仅用于电子发票的ofd等文件解析失败时
    public static final String XML = "4";

    /**
     * 开启AI辅助供应商对方识别
     */
    public static final String USE_AI_CUSTOMER = "use_ai_customer";

    /**
     * 查验app
     */
    public static final String INVSM_APPID ="0V=XTCQHTQ2E";

	public static boolean getSysParamByOrgId(Long orgId, String paramName) {
	    // A null or non-positive org id returns false without calling the parameter service.
	    if (null == orgId || orgId <= 0L) {
	        return false;
        }
		return getParameterBoolean(RIM_APPID, orgId, paramName);
	}

    private static boolean getParameterBoolean(String appId, long orgPk, String param) {
		AppParam appParam = new AppParam(appId, orgPk);
		appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
    	Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    	// An unset parameter reads as false; a set one is expected to hold a Boolean for the cast.
    	return value != null ? (Boolean)value : false;
    }

    public static Object getParamValue(Long orgId, String paramName) {
        AppParam appParam = new AppParam(RIM_APPID, orgId);
        // Uses the accounting-organization view type, like the Boolean lookup, while the overload
        // that takes an app id uses the org-unit view type.
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
    	return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramName);
    }

    public static Object getParamValue(String appId, Long orgId, String paramName) {
        AppParam appParam = new AppParam(appId, orgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ORGUNIT.getViewType());
        // Returns the raw cached object with no type conversion; it may be null when the parameter
        // is unset.
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramName);
    }
    
    /**
     * 判断配置项是否包含目标值
     * @param orgId
     * @param configKey
     * @param targetVal
     * @return
     */
    public static boolean isHitValue(long orgId, String configKey, String targetVal) {
        Object paramValue = getParamValue(orgId, configKey);
        if(paramValue != null) {
            // Matching is exact for each comma-separated element, with no trimming. With "1,3" the
            // target "3" is a hit, "13" does not hit "1", and "1, 3" does not hit "3" because that
            // element is " 3". An unset parameter gives false.
            String[] valueStr = paramValue.toString().split(",");
            if(Arrays.asList(valueStr).contains(targetVal)) {
                return true;
            }
        }
        return false;
    }
}
