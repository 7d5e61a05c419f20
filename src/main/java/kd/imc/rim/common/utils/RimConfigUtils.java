/*
 * Reads configuration values through ImcConfigUtil, by default from the "rim_config" type, and
 * declares the key names used for those lookups as constants. getPageSizeFromConfig turns a
 * configured value into an int and keeps the caller's default when the value is empty or not a
 * number.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.utils.StringUtils;

public class RimConfigUtils {

	private static final String CONFIG_TYPE = "rim_config";
	//同步历史发票总开关
	public static final String sync_his = "sync_his";
	//同步历史发票-所有
	public static final String synchis_all = "synchis_all";
    //同步历史发票-页数
    public static final String his_pagesize = "synchis_pagesize";
    //同步历史发票-重试次数
    public static final String his_dealtimes = "his_dealtimes";
    //url替换
    public static final String url_replace = "url_replace";
    //图片pdf接口阈值
    public static final String pdf_picture_threshold = "pdf_picture_threshold";
    //已验真处理规则
    public static final String show_uncheck = "show_uncheck";
    //验真失败处理规则
    public static final String show_notcheck = "show_notcheck";
    //保持原状态
    public static final String original_state = "original_state";
    //下载查验成功发票详情文件
    public static final String down_invoice_file = "down_invoice_file";
    //保存默认验真
    public static final String verify_save = "verify_save";
    //图片识别标识
    public static final String renotify_image = "renotify_image";
    //验真类型
    public static final String type_rim_verify = "rim_verify";
    //供应商数据修复
    public static final String supplement_database_data = "supplement_database_data";
    //RPA对接配置
    public static final String rim_rpa = "rim_rpa";
	/**
	 * 读取rim_config类型下的配置项
	 */
	public static String getConfig(String key) {
		String value = ImcConfigUtil.getValue(CONFIG_TYPE, key);
		return value;
	}

	/**
	 * 读取指定类型下的配置项
	 */
	public static String getConfig(String type, String key) {
		String value = ImcConfigUtil.getValue(type, key);
		return value;
	}

	/**
	 * 是否使用的为测试的发票
	 */
	public static boolean isUnitTest() {
		// True only when the "unittest" entry under "dim_imc_config_fpy" is exactly "1"; values
		// such as "true" or " 1" count as false.
		return StringUtils.equals("1", getConfig("dim_imc_config_fpy", "unittest"));
	}

	public static int getPageSizeFromConfig(int initPage, String configKey) {
		return getPageSizeFromConfig(initPage, CONFIG_TYPE, configKey);
	}

	public static int getPageSizeFromConfig(int initPage, String configType, String configKey) {
		String sizeStr = ImcConfigUtil.getValue(configType, configKey);
		// Surrounding spaces are trimmed before parsing, so " 50 " gives 50. "abc" or "5.0" throws
		// NumberFormatException, which is swallowed and leaves initPage unchanged. There is no
		// range check, so "0" or "-1" is returned as it is.
		if (StringUtils.isNotEmpty(sizeStr)) {
			try {
				initPage = Integer.parseInt(sizeStr.trim());
			} catch (NumberFormatException e) {
			}
		}
		return initPage;
	}
}
