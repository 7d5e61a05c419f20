/*
 * Constants and lookups for invoice and attachment collection. They cover the string codes for
 * each business type and collection method on PC and mobile, cache-key prefixes, and the default
 * ordered method lists for each business type. createIconMap and createPermMap build fresh maps
 * keyed by those codes, giving each code an icon CSS value or a permission item id. getOperateName
 * and getOperateTips turn a method code into a localized label or tip. getOperateTips passes its
 * default text through getOperateTip, where a value in the rim_fpzs config group can replace or
 * blank it. The last helpers read config flags that control whether only the PDF is shown and
 * which attachment types are accepted.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票助手常量类
 */
public class FpzsConstant {

    /**
     * 业务类型-附件采集
     */
    public static final String PC_ATTACH = "pc_attach";

    /**
     * Attachment counterpart of operate_qrcode: getOperateName gives both the same label and
     * getOperateTips the same default text, but the tip override is read under this code's own
     * config key.
     */
    public static final String OPERATE_ATTACH_QRCODE = "operate_attach_qrcode";

    /**
     * Shares the computer-upload label with operate_upload and pc_oversea_file_upload in
     * getOperateName, but each has its own tip text and icon entry.
     */
    public static final String OPERATE_TYPE_ATTACH_UPLOAD = "operate_attach_upload";

    public static final String OPERATE_ATTACH_SCANNER = "operate_attach_scanner";

    public static final String PC_ATTACH_COMPANY = "pc_attach_company";

    public static final String PC_ATTACH_PERSON = "pc_attach_person";

    /**
     * Listed in default_attach_operate and mapped to the personal-invoice icon, but getOperateName
     * gives it a separate label, the personal-attachment one.
     */
    public static final String OPERATE_TYPE_ATTACH_PERSON = "operate_attach_person";

    /**
     * 业务类型-发票采集
     */
    public static final String PC_INVOICE = "pc_invoice";
    /**
     * 操作类型-发票上传
     */
    public static final String OPERATE_TYPE_UPLOAD = "operate_upload";
    /**
     * 操作类型-多页pdf上传
     */
    public static final String OPERATE_TYPE_MULTI_UPLOAD = "operate_multi_upload";
    /**
     * 操作类型-二维码采集
     */
    public static final String OPERATE_TYPE_QRCODE = "operate_qrcode";
    /**
     * 操作类型-手工录入
     */
    public static final String OPERATE_TYPE_ENTER = "operate_enter";
    /**
     * 操作类型-扫码枪采集
     */
    public static final String OPERATE_TYPE_SCAN_GUN = "operate_san_gun";
    /**
     * 操作类型-扫描仪采集
     */
    public static final String OPERATE_TYPE_SCANNER = "operate_scanner";
    /**
     * 操作类型-企业发票加勾选导入
     */
    public static final String OPERATE_TYPE_COMPANY_INVOICE = "operate_company_invoice";
    /**
     * 操作类型-个人发票加勾选导入
     */
    public static final String OPERATE_TYPE_PRESON_INVOICE = "operate_person_invoice";

    /**
     * 操作类型-供应商发票加勾选导入
     */
    public static final String OPERATE_TYPE_SUPPLIER_INVOICE = "operate_supplier_invoice";

    /**
     * Has no icon, permission, name or tip entry in this class, so getOperateName and
     * getOperateTips return "" for it and the map lookups return null.
     */
    public static final String OPERATE_EXCEL_IMPORT = "operate_excel_import";

    /**
     * 出境票据虚拟录入单
     */
    public static final String PC_OVERSEA = "pc_oversea";


    /**
     * Shares the computer-upload label and icon with operate_upload, while getOperateTips gives it
     * its own shorter tip text.
     */
    public static final String PC_OVERSEA_FILE_UPLOAD = "pc_oversea_file_upload";

    /**
     * Labelled like operate_qrcode in getOperateName, but its tip describes uploading files from
     * the phone rather than scanning a code.
     */
    public static final String PC_OVERSEA_PHONE_UPLOAD = "pc_oversea_phone_upload";
    /**
     * 操作类型-扫描仪(出境)
     */
    public static final String PC_OVERSEA_SCANNER = "pc_oversea_scanner";

    public static final String PC_OVERSEA_COMPANY = "pc_oversea_company";

    public static final String PC_OVERSEA_PERSON = "pc_oversea_person";

    /**
     * Shares the manual-entry label and icon with operate_enter, but its default tip text uses a
     * different resource key.
     */
    public static final String PC_OVERSEA_ENTER = "pc_oversea_enter";

    /**
     * 国内拦截数据单虚拟录入单
     */
    public static final String PC_INTERCEPT_DOMESIC = "intercept_domesic";

    /**
     * 虚拟合同单
     */
    public static final String PC_CONTRACT = "pc_contract";

    /**
     * None of the contract method codes has an icon, name or tip entry here, and only PC_CONTRACT
     * itself is in the permission map, so getOperateName returns "" for them.
     */
    public static final String PC_CONTRACT_FILE_UPLOAD = "pc_contract_file_upload";

    public static final String PC_CONTRACT_PHONE_UPLOAD = "pc_contract_phone_upload";
    /**
     * 操作类型-扫描仪(合同)
     */
    public static final String PC_CONTRACT_SCANNER = "pc_contract_scanner";

    public static final String PC_CONTRACT_COMPANY = "pc_contract_company";

    public static final String PC_CONTRACT_PERSON = "pc_contract_person";

    public static final String VIEW_INDEX = "viewIndex";

    public static final String PERSON_KEY = "isPerson";


    /**
     * 操作类型-发票采集
     */
    public static final String MOBILE_INVOICE = "mobile_invoice";
    /**
     * 操作类型-拍照扫描
     */
    public static final String MOB_INVOICE_CAMERAE = "mob_invoice_camera";
    /**
     * 操作类型-扫描二维码
     */
    public static final String MOB_INVOICE_SCAN_QRCODE = "mob_invoice_scan_qrcode";
    /**
     * 操作类型-手工录入
     */
    public static final String MOB_INVOICE_HAND_ADD = "mob_invoice_hand_add";
    /**
     * 操作类型-短信识别
     */
    public static final String MOB_INVOICE_MESSAGE = "mob_invoice_message";
    /**
     * 操作类型-邮箱识别
     */
    public static final String MOB_INVOICE_EMAIL = "mob_invoice_email";
    /**
     * 操作类型-卡包识别
     */
    public static final String MOB_INVOICE_POCKET = "mob_invoice_pocket";
    /**
     * 操作类型-微信发票助手
     */
    public static final String MOB_INVOICE_WECHAT = "mob_invoice_wxcard";
    /**
     * 出境票据-拍照识别
     */
    public static final String MOB_OVERSEA_CAMERA = "mob_oversea_camera";

    /**
     * 操作类型-附件采集
     */
    public static final String MOBILE_ATTACH = "mobile_attach";

    /**
     * 操作类型-添加附件
     */
    public static final String MOB_ATTACH_CAMERA = "mob_attach_camera";
    /**
     * 操作类型-卡包识别
     */
    public static final String MOB_ATTACH_POCKET = "mob_attach_pocket";

    /**
     * 操作类型-扫描文件袋
     */
    public static final String MOBILE_FILEBAG_SCAN = "mobile_filebag_scan";


    /**
     * 出境票据模块编码
     */
    public static final String MOBILE_OVERSEA = "mobile_oversea";

    /**
     * 电子合同模块编码
     */
    public static final String MOBILE_CONTRACT = "mobile_contract";

    /**
     * 系统最大金额上限
     */
    public static final BigDecimal sysMaxAmount = BigDecimal.valueOf(9.99999999999E09);

    public static final String CACHE_LINKKEY = "linkkey";

    /**
     * 自定义推送键
     */
    public static final String CUSTOM_SOCKET = "custom_socket";

    /**
     * Kept as strings rather than a boolean so that a third value, SHOW_TYPE_AUTH, fits the same
     * field.
     */
    public static final String SHOW_TYPE_YES = "1";

    public static final String SHOW_TYPE_NO = "0";

    public static final String SHOW_TYPE_AUTH = "2";

    /**
     * 缓存发票列表key前缀
     */
    public static final String CACHE_INVOICE_LIST = "listsinvoice_";

    /**
     * 缓存文件状态key前缀
     */
    public static final String CACHE_FILE_STATUS_LIST = "listscaner_";

    /**
     * 缓存发票key的集合
     */
    public static final String CACHE_LIST_KEY = "rim_cache_list_keys";

    /**
     * 缓存历史发票列表key前缀
     */
    public static final String CACHE_HIS_INVOICE_LIST = "lists_his_invoice_";

    /**
     * 缓存附件列表key前缀
     */
    public static final String CACHE_HIS_ATTACH_LIST = "lists_his_attach_";


    /**
     * 发票数据
     */
    public static final String DATATYPE_INVOICELIST = "1";
    /**
     * 文件数据
     */
    public static final String DATATYPE_FILE_STATUS = "2";
    /**
     * 历史发票数据
     */
    public static final String DATATYPE_HIS_INVOICE_LIST = "3";
    /**
     * 历史附件数据
     */
    public static final String DATATYPE_HIS_ATTACH_LIST = "4";

    /**
     * Default PC invoice methods in display order; operate_multi_upload and operate_excel_import
     * are not included, so they appear only if chosen explicitly.
     */
    public static final String[] default_operate = {OPERATE_TYPE_UPLOAD, OPERATE_TYPE_QRCODE, OPERATE_TYPE_ENTER, OPERATE_TYPE_SCANNER, OPERATE_TYPE_SCAN_GUN, OPERATE_TYPE_COMPANY_INVOICE, OPERATE_TYPE_PRESON_INVOICE, OPERATE_TYPE_SUPPLIER_INVOICE};

    /**
     * Every code here has an icon, name and tip entry below; the contract list at 262 has none of
     * these.
     */
    public static final String[] default_attach_operate = {OPERATE_TYPE_ATTACH_UPLOAD, OPERATE_ATTACH_QRCODE, OPERATE_ATTACH_SCANNER, OPERATE_TYPE_ATTACH_PERSON};

    public static final String[] default_oversea_operate = {PC_OVERSEA_FILE_UPLOAD, PC_OVERSEA_PHONE_UPLOAD, PC_OVERSEA_SCANNER, PC_OVERSEA_ENTER, PC_OVERSEA_COMPANY, PC_OVERSEA_PERSON};

    public static final String[] default_contract_operate = {PC_CONTRACT_FILE_UPLOAD, PC_CONTRACT_PHONE_UPLOAD, PC_CONTRACT_SCANNER, PC_CONTRACT_COMPANY, PC_CONTRACT_PERSON};

    /**
     * MOB_INVOICE_POCKET is left out of the default mobile list even though createPermMap gives it
     * a permission id.
     */
    public static final String[] default_mob_invoice_operate = {MOB_INVOICE_CAMERAE, MOB_INVOICE_SCAN_QRCODE, MOB_INVOICE_HAND_ADD, MOB_INVOICE_MESSAGE, MOB_INVOICE_EMAIL, MOB_INVOICE_WECHAT};

    public static final String[] default_mob_filebag_operate = {MOBILE_FILEBAG_SCAN};

    public static final String[] default_mob_oversea_operate = {MOB_OVERSEA_CAMERA};

    /**
     * MOB_ATTACH_POCKET likewise has a permission id but is not a default.
     */
    public static final String[] default_mob_attach_operate = {MOB_ATTACH_CAMERA};

    /**
     * 各实例采集方式默认的图标样式
     */
    public static Map<String, String> createIconMap() {
        // A new map is built on every call, so a caller can change its copy without affecting
        // other callers; codes without an entry, such as the contract and mobile codes, give null
        // on get.
        Map<String, String> myMap = new HashMap<>(8);
        // Values are complete CSS url(...) expressions with a version query, ready to set as a
        // background image; several codes share one image, for example operate_qrcode,
        // operate_attach_qrcode and pc_oversea_phone_upload.
        myMap.put(OPERATE_TYPE_UPLOAD, "url(\"icons/pc/other/fpy_bdsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_QRCODE, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_ENTER, "url(\"icons/pc/other/fpy_sdlr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_SCAN_GUN, "url(\"icons/pc/other/fpy_smqlr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_COMPANY_INVOICE, "url(\"icons/pc/other/fpy_qyfp_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_PRESON_INVOICE, "url(\"icons/pc/other/fpy_grfp_24_24.png?v=1.0\")");
        // Only entry taken from a different folder and size than the other 24x24 icons.
        myMap.put(OPERATE_TYPE_SUPPLIER_INVOICE, "url(\"kingdee/imc/images/pc/icons/label/fpy_gysfp_25.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_ATTACH_UPLOAD, "url(\"icons/pc/other/fpy_scfj_24_24.png?v=1.0\")");
        myMap.put(OPERATE_ATTACH_QRCODE, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_ATTACH_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_ATTACH_PERSON, "url(\"icons/pc/other/fpy_grfp_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_FILE_UPLOAD, "url(\"icons/pc/other/fpy_bdsc_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_PHONE_UPLOAD, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_COMPANY, "url(\"icons/pc/other/fpy_qyfp_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_PERSON, "url(\"icons/pc/other/fpy_grfp_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_ENTER, "url(\"icons/pc/other/fpy_sdlr_24_24.png?v=1.0\")");
        return myMap;
    }

    /**
     * 各实例采集方式默认对应的权限点
     */
    public static Map<String, String> createPermMap() {
        // Business-type codes such as pc_invoice and method codes share one key space; this works
        // because every code string is distinct. Contract method codes, operate_multi_upload,
        // operate_excel_import and intercept_domesic get null.
        Map<String, String> myMap = new HashMap<>(8);
        myMap.put(PC_INVOICE, "2V028XVEL=BE");
        myMap.put(OPERATE_TYPE_UPLOAD, "1PAF60J9M7WZ");
        myMap.put(OPERATE_TYPE_QRCODE, "1PAFLXB8W=PY");
        myMap.put(OPERATE_TYPE_ENTER, "1PAF7SR=C+7R");
        myMap.put(OPERATE_TYPE_SCANNER, "1PAF9M===5VG");
        myMap.put(OPERATE_TYPE_SCAN_GUN, "1PAFDMU3AIX/");
        myMap.put(OPERATE_TYPE_COMPANY_INVOICE, "1PAM=A8AGPM5");
        myMap.put(OPERATE_TYPE_PRESON_INVOICE, "1PAMBWYHD5D6");
        myMap.put(OPERATE_TYPE_SUPPLIER_INVOICE, "5JOZSCP48SMD");

        // Oversea group: the business-type permission first, then one for each oversea method,
        // including manual entry.
        myMap.put(PC_OVERSEA, "2V023RWTG3GO");
        myMap.put(PC_OVERSEA_PERSON, "2V02HPSE7AGA");
        myMap.put(PC_OVERSEA_COMPANY, "2V02GK/BBYRJ");
        myMap.put(PC_OVERSEA_SCANNER, "2V02F7J10X/W");
        myMap.put(PC_OVERSEA_PHONE_UPLOAD, "2V02DSSXYZE2");
        myMap.put(PC_OVERSEA_FILE_UPLOAD, "2V02=F2VFXC/");
        myMap.put(PC_OVERSEA_ENTER, "48KY=B1YYV3F");

        // Contract has only a business-level entry and no method-level ones.
        myMap.put(PC_CONTRACT, "2V02J5HYVQMX");

        myMap.put(PC_ATTACH, "2V02Q0K5CRVZ");
        myMap.put(OPERATE_TYPE_ATTACH_UPLOAD, "1MG7VC679AW5");
        myMap.put(OPERATE_ATTACH_SCANNER, "2VK856A7BY50");
        myMap.put(OPERATE_ATTACH_QRCODE, "2VK83M97B5Y7");
        myMap.put(OPERATE_TYPE_ATTACH_PERSON, "3YAT17BI+S3J");

        // Mobile entries cover the business types mobile_invoice, mobile_attach, mobile_oversea
        // and mobile_contract, and each mobile method code, including the pocket codes that are
        // absent from the default lists.
        myMap.put(MOBILE_INVOICE, "2V02R21X9BZ=");
        myMap.put(MOB_INVOICE_CAMERAE, "2V02RZGF97HS");
        myMap.put(MOB_INVOICE_SCAN_QRCODE, "2VJYQ1F5XMY6");
        myMap.put(MOB_INVOICE_HAND_ADD, "2VJYV7=4R15=");
        myMap.put(MOB_INVOICE_MESSAGE, "2VJYWXXM0YZL");
        myMap.put(MOB_INVOICE_EMAIL, "2VJYY7B7V5LS");
        myMap.put(MOB_INVOICE_POCKET, "2VJZ+AFK7RKV");
        myMap.put(MOB_INVOICE_WECHAT, "34KSE51+66IU");
        myMap.put(MOBILE_ATTACH, "2V030AI4TV34");
        myMap.put(MOB_ATTACH_CAMERA, "2V031VW2NS9Q");
        myMap.put(MOB_ATTACH_POCKET, "2V03303Z+/X2");
        myMap.put(MOBILE_OVERSEA, "2V02ZG8+22N5");
        myMap.put(MOBILE_CONTRACT, "2VFRDCWOI8OQ");
        myMap.put(MOBILE_FILEBAG_SCAN, "4J+EQ9UPZP88");
        myMap.put(MOB_OVERSEA_CAMERA, "4NQDDQO25DVX");
        return myMap;
    }

    /**
     * Codes with the same user-facing action fall through to one localized label. Any other code,
     * including every mobile and contract code, returns "". Because switch on a String
     * dereferences it, a null type throws NullPointerException.
     */
    public static final String getOperateName(String type) {
        switch (type) {
            case PC_OVERSEA_FILE_UPLOAD:
            case OPERATE_TYPE_UPLOAD:
            case OPERATE_TYPE_ATTACH_UPLOAD:
                //电脑上传
                return ResManager.loadKDString("电脑上传", "FpzsConstant_0", "imc-rim-common");
            case OPERATE_TYPE_MULTI_UPLOAD:
                // The multi-page PDF upload has a label here but no icon or permission entry.
                return ResManager.loadKDString("多页pdf上传", "FpzsConstant_1", "imc-rim-common");
            case OPERATE_TYPE_QRCODE:
            case OPERATE_ATTACH_QRCODE:
            case PC_OVERSEA_PHONE_UPLOAD:
                return ResManager.loadKDString("手机上传", "FpzsConstant_2", "imc-rim-common");
            case OPERATE_TYPE_ENTER:
            case PC_OVERSEA_ENTER:
                return ResManager.loadKDString("手动录入", "FpzsConstant_3", "imc-rim-common");
            case OPERATE_TYPE_SCAN_GUN:
                return ResManager.loadKDString("扫描枪录入", "FpzsConstant_4", "imc-rim-common");
            case OPERATE_ATTACH_SCANNER:
            case OPERATE_TYPE_SCANNER:
            case PC_OVERSEA_SCANNER:
                return ResManager.loadKDString("扫描仪录入", "FpzsConstant_5", "imc-rim-common");
            case OPERATE_TYPE_COMPANY_INVOICE:
            case PC_OVERSEA_COMPANY:
                return ResManager.loadKDString("企业发票", "FpzsConstant_6", "imc-rim-common");
            case OPERATE_TYPE_PRESON_INVOICE:
            case PC_OVERSEA_PERSON:
                return ResManager.loadKDString("个人发票", "FpzsConstant_7", "imc-rim-common");
            case OPERATE_TYPE_ATTACH_PERSON:
                // Uses resource key FpzsConstant_18, out of sequence with its neighbours, so keys
                // cannot be assumed to follow case order.
                return ResManager.loadKDString("个人附件", "FpzsConstant_18", "imc-rim-common");
            case OPERATE_TYPE_SUPPLIER_INVOICE:
                return ResManager.loadKDString("供应商发票", "FpzsConstant_24", "imc-rim-common");
            default:
                return "";
        }
    }

    /**
     * Each case supplies a localized default and the config key to check; the result comes from
     * getOperateTip, so an admin setting can replace or hide it. Unlisted codes return "" without
     * reading config, and a null type throws NullPointerException as in getOperateName.
     */
    public static final String getOperateTips(String type) {
        switch (type) {
            case PC_OVERSEA_FILE_UPLOAD:
                return getOperateTip(ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票", "FpzsConstant_19", "imc-rim-common"), PC_OVERSEA_FILE_UPLOAD);
            case OPERATE_TYPE_UPLOAD:
                return getOperateTip(ResManager.loadKDString("从电脑本地选择发票（增值税电子/纸质发票、火车汽车飞机票、定额发票等）上传，支持文件格式PDF、OFD、图片、EXCEL", "FpzsConstant_8", "imc-rim-common"), OPERATE_TYPE_UPLOAD);
            case OPERATE_TYPE_ATTACH_UPLOAD:
                return getOperateTip(ResManager.loadKDString("从电脑本地选择附件上传，包含但不限于：垫付证明、快递明细、合同等，支持采集文件格式PDF/WORD/EXCEL/图片", "FpzsConstant_9", "imc-rim-common"), OPERATE_TYPE_ATTACH_UPLOAD);
            case OPERATE_TYPE_MULTI_UPLOAD:
                // Reuses the label's resource key FpzsConstant_1, so unless config overrides it,
                // this tip reads the same as the name.
                return getOperateTip(ResManager.loadKDString("多页pdf上传", "FpzsConstant_1", "imc-rim-common"), OPERATE_TYPE_MULTI_UPLOAD);
            case OPERATE_TYPE_QRCODE:
            case OPERATE_ATTACH_QRCODE:
                // Passes type instead of a fixed constant, so operate_qrcode and
                // operate_attach_qrcode each read their own override while sharing the default
                // text.
                return getOperateTip(ResManager.loadKDString("手机扫码采集：扫描二维码打开移动端，采集发票和附件。", "FpzsConstant_10", "imc-rim-common"), type);
            case OPERATE_TYPE_ATTACH_PERSON:
                return getOperateTip(ResManager.loadKDString("从个人附件夹勾选导入附件", "FpzsConstant_17", "imc-rim-common"), OPERATE_TYPE_ATTACH_PERSON);
            case OPERATE_TYPE_ENTER:
                return getOperateTip(ResManager.loadKDString("手工录入发票信息", "FpzsConstant_11", "imc-rim-common"), OPERATE_TYPE_ENTER);
            case PC_OVERSEA_ENTER:
                return getOperateTip(ResManager.loadKDString("手工填写发票信息", "FpzsConstant_22", "imc-rim-common"), PC_OVERSEA_ENTER);
            case OPERATE_TYPE_SCAN_GUN:
                return getOperateTip(ResManager.loadKDString("通过扫描枪扫描发票二维码采集上传发票，包含增值税专用发票和非增值税发票", "FpzsConstant_12", "imc-rim-common"), OPERATE_TYPE_SCAN_GUN);
            case OPERATE_TYPE_SCANNER:
            case PC_OVERSEA_SCANNER:
                // Scanner text is shared by the invoice and oversea scanner codes, each still
                // overridable on its own.
                return getOperateTip(ResManager.loadKDString("通过外接扫描仪扫描上传发票，包含但不限于：增值税纸质、电子发票，定额发票、过路费、火车/飞机/汽车票等", "FpzsConstant_13", "imc-rim-common"), type);
            case PC_OVERSEA_COMPANY:
            case OPERATE_TYPE_COMPANY_INVOICE:
                return getOperateTip(ResManager.loadKDString("从企业票夹勾选导入发票", "FpzsConstant_14", "imc-rim-common"), type);
            case PC_OVERSEA_PERSON:
                return getOperateTip(ResManager.loadKDString("选取个人票夹中的发票", "FpzsConstant_20", "imc-rim-common"), PC_OVERSEA_PERSON);
            case OPERATE_TYPE_PRESON_INVOICE:
                return getOperateTip(ResManager.loadKDString("从个人票夹勾选导入发票", "FpzsConstant_15", "imc-rim-common"), OPERATE_TYPE_PRESON_INVOICE);
            case OPERATE_ATTACH_SCANNER:
                return getOperateTip(ResManager.loadKDString("通过外接扫描仪扫描上传附件，包含但不限于：垫付证明、快递明细、合同等", "FpzsConstant_16", "imc-rim-common"), OPERATE_ATTACH_SCANNER);
            case PC_OVERSEA_PHONE_UPLOAD:
                return getOperateTip(ResManager.loadKDString("使用手机上传文件，支持拍照、选取手机照片等", "FpzsConstant_21", "imc-rim-common"), PC_OVERSEA_PHONE_UPLOAD);
            case OPERATE_TYPE_SUPPLIER_INVOICE:
                return getOperateTip(ResManager.loadKDString("从供应商票夹勾选导入发票", "FpzsConstant_23", "imc-rim-common"), OPERATE_TYPE_SUPPLIER_INVOICE);
            default:
                return "";
        }
    }

    /**
     * Three outcomes from the rim_fpzs config value stored under operateType. If it is absent
     * (null), the localized default is used. If it is set to "", the tip is hidden. Otherwise the
     * configured text wins. For example, rim_fpzs/operate_enter set to "" makes
     * getOperateTips(OPERATE_TYPE_ENTER) return "".
     */
    public static String getOperateTip(String defaultTip, String operateType) {
        String configTips = RimConfigUtils.getConfig("rim_fpzs", operateType);
        if (configTips == null) {
            return defaultTip;
        } else if ("".equals(configTips)) {
            return "";
        }
        return configTips;
    }

    /**
     * 是否仅展示PDF
     */
    public static boolean onlyShowPdf(JSONObject invoice) {
        // Both values are computed before any condition is tested, so the invoiceType lookup runs
        // even when there is no PDF.
        String pdf = getPdfUrl(invoice);
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // All three must hold: a non-blank PDF url, an electronic invoice type, and
        // rim_fpzs/showpdfonly set exactly to "1". The && order stops at the first failure, so the
        // config is read only for electronic invoices with a PDF.
        boolean showPdfOnly = StringUtils.isNotBlank(pdf) && InputInvoiceTypeEnum.isElectricInvoice(invoiceType) && "1".equals(RimConfigUtils.getConfig("rim_fpzs", "showpdfonly"));
        return showPdfOnly;
    }

    public static boolean isShowPdf() {
        // Showing the PDF is the default: only a value of exactly "0" turns it off, and an absent
        // setting (null) still returns true.
        return !"0".equals(RimConfigUtils.getConfig("isshowpdf"));
    }

    public static String getPdfUrl(JSONObject invoice) {
        // Kept as a thin wrapper so that callers of this class and onlyShowPdf resolve the PDF url
        // in the same way.
        return CommonUtils.getPdfUrl(invoice);
    }

    /**
     * 附件是否支持所有类型
     */
    public static boolean isAttachAallType() {
        // The reverse default from isShowPdf: only a value of exactly "1" enables all attachment
        // types, and an absent or other value returns false.
        return "1".equals(RimConfigUtils.getConfig("attach_all_type"));
    }
}
