/*
 * Names the invoice collection channels: keys for the collect_type and source fields, domestic
 * channel labels stored as Chinese display text, and lowercase codes for overseas channels.
 * getOldResouceName translates the legacy source codes 9 and 2 into readable names, and
 * getOverseaCollectTypeList returns the overseas codes for mail and manual import.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 发票采集类型
 */
public class CollectTypeConstant {

    public static final String KEY_COLLECT_TYPE = "collect_type";
    /**
     * The constant's name speaks of a source system, but the key it holds is resource.
     */
    public static final String KEY_SOURCE_SYS = "resource";

    public static final String RESOURCE4 = "4";


    public static final String RESOURCE_EAS = "2";

    /************* 采集方式*************/
    // 收票管理
    public static final String ticket_management = "收票管理";
    // 发票助手
    public static final String fpzs = "发票助手";
    // 税盘
    public static final String shuipan = "税盘";
    // 电子税局下载
    public static final String RPA_DOWNLOAD = "电子税局下载";
    // 乐企下载
    public static final String LQ_DOWNLOAD = "乐企下载";
    // 云票
    public static final String yunpiao = "云票";
    // 微信卡包
    public static final String wechatcard = "微信卡包";
    // 第三方
    public static final String open_api = "第三方";
    // 全票池EXCEL导入
    public static final String TICKET_POLL_EXCEL_IMPORT = "全票池EXCEL导入";
    // 邮箱取票
    public static final String MAIL_COLLECT = "邮箱取票";

    /************    海外  *************/
    /**
     * 邮箱
     */
    public static final String MAIL_COLLECT_OVERSEA = "email";
    /**
     * 手工导入
     */
    public static final String MANUAL_COLLECT_OVERSEA = "manual";

    /**
     * Defined with the overseas codes, but getOverseaCollectTypeList leaves it out.
     */
    public static final String TAX_POOL_COLLECT_OVERSEA = "tax_authority";

    // 公有云同步
    public static final String SYNC_AWS = "公有云同步";


    /**
     * 获取之前老引擎定义的来源source常量
     */
    public static String getOldResouceName(String resource){
        // Null yields an empty string, which also keeps the String switch below from throwing.
        if(resource == null){
            return "";
        }
        // Only 9 and 2 have names; any other code, e.g. 4, is returned as given.
        switch (resource){
            case "9":
                return "税盘";
            case "2":
                return "PC上传";
        }
        return resource;
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries, and each
     * call builds a new list.
     */
    public static List<String> getOverseaCollectTypeList() {
        return Arrays.asList(MAIL_COLLECT_OVERSEA, MANUAL_COLLECT_OVERSEA);
    }
}
