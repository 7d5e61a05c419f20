/*
 * Holds the string codes shared by the invoice download flows: data types, sync and handling
 * states, tax-bureau result states, and cache and lock key prefixes. It also has static helpers
 * that map tax-bureau invoice type codes to stored codes and read per-tax-number switches from
 * configuration. Three of these switches (isSyncDown, isNotQueryLqStatus, lqTaxNoConvertRpa) load
 * a map through ImcConfigUtil.getValue and use the same test. A tax number is enabled when the
 * map's "all_taxno" is "1", or its own entry is "1", or the "taxnos" string contains it.
 * convertLqCollect reads a differently keyed map. No helper keeps state between calls.
 */
package kd.imc.rim.common.constant;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class InvoiceDownloadConstant {
    private static final Log LOGGER = LogFactory.getLog(InvoiceDownloadConstant.class);
    /**
     * Resolved once, during class initialization, by calling the resource lookup below; every
     * later read returns that same string.
     */
    public static final String SHOW_TIPS1 = getSHOW_TIPS1();

    private static String getSHOW_TIPS1() {
        String loadKDString = ResManager.loadKDString("组织未配置“纳税人识别号”或“名称”。", "InvoiceDownloadConstant_0", "imc-rim-common",
                new Object[0]);
        return loadKDString;
    }

    public static final String TAXPAYERNAME = "tax_name";

    public static final String TAXPAYERNO = "tax_no";

    /**
     * These data-type codes overlap with the groups further down ("3" is both DATA_TYPE_HEADER and
     * DATA_TYPE_INPUTTABLE, and "1" is both DATA_TYPE_INPUT and DATA_TYPE_HEAD). A comparison only
     * means something against the constants of the field it belongs to.
     */
    public static final String DATA_TYPE_INPUT = "1";
    public static final String DATA_TYPE_OUTPUT = "2";
    public static final String DATA_TYPE_HEADER = "3";
    public static final String DATA_TYPE_INPUT_INCREMENT = "4";
    public static final String DATA_TYPE_OUTPUT_INCREMENT = "5";
    public static final String DATA_TYPE_INPUT_INIT = "6";
    public static final String DATA_TYPE_INPUT_DOWN_FILE = "7";
    public static final String DATA_TYPE_OUTPUT_DOWN_FILE = "8";
    public static final String DATA_TYPE_INPUT_DOWN_AGRIC = "9";
    /**
     * Holds exactly "2" (output) and "8" (output file download); the output increment code "5" is
     * not in the set.
     */
    public static final Set<String> OUTPUT_TYPE_LIST = Sets.newHashSet(DATA_TYPE_OUTPUT, DATA_TYPE_OUTPUT_DOWN_FILE);
    public static final String DATA_TYPE_INPUTTABLE = "3";

    /**
     * Success is "1", but failure is "0" rather than the next number after "2".
     */
    public static final String SYNC_STATUS_YES = "1";
    public static final String SYNC_STATUS_NO = "2";
    public static final String SYNC_STATUS_FAIL = "0";

    public static final String DATA_TYPE_HEAD = "1";// 抬头
    public static final String DATA_TYPE_LACK = "2";// 部分明细
    public static final String DATA_TYPE_COMPLETE = "3";// 完整下载
    public static final String DATA_TYPE_FILE = "4";// 文件下载
    // 抬头下载频率
    public static final String INVOICE_HEAD_CACHE_KEY = "invoice_head_down_cache";
    // 完整下载频率
    public static final String INVOICE_FULL_CACHE_KEY = "invoice_full_down_cache";
    // RPA完整下载频率
    public static final String INVOICE_FULL_RPA_CACHE_KEY = "invoice_full_down_rpa_cache";
    // 初始化下载频率
    public static final String INVOICE_FULL_INIT_CACHE_KEY = "invoice_down_init_cache";
    // 异步扣除
    public static final String ASYNC_DEDUCT_CACHE_KEY = "async_deduct_cache";
    // 增量下载频率
    public static final String INVOICE_INCREMENT_CACHE_KEY = "invoice_increment_down_cache";

    // 批次号前缀
    public static final String DOWN_BATCH_PREFIX = "DOWN";

    // 下载类型
    public static final String DOWN_TYPE_RISK = "risk";
    public static final String DOWN_TYPE_HEAD = "head";
    public static final String DOWN_TYPE_TAXPERIOD = "taxperiod";
    public static final String DOWN_TYPE_INOUTPUT = "in_output";
    public static final String DOWN_TYPE_INPUT_INIT_APPLY = "input_init_apply";
    public static final String DOWN_TYPE_INPUT_INIT = "input_init_down";
    public static final String DOWN_TYPE_INVOICE_FILE_DOWN = "invoice_file_down";
    public static final String DOWN_TYPE_AGRIC_INVOICE_DOWN = "agric_invoice_down";
    /**
     * A semicolon-separated list of five values, kept as a single string.
     */
    public static final String DEFAULT_DOWN_FREQUENCY = "5;10;15;20;26";

    public static final String DOWN_CHECK_CONFIG_KEY = "down_check_config_key";
    public static final String DOWN_CONFIG_ORG_TAXNO_KEY = "down_org_taxno_key";
    public static final String DOWN_FILE_TAXNO_KEY = "down_file_taxno_key";


    // 下载页面锁的key
    public static final String DOWN_INVOICE_LOCK = "rim.collectinvoicedata-";
    // 发票下载锁key前缀
    public static final String APPLY_INVOICE_LOCK = "InvoiceDownApplyLock-";
    // RPA账套锁的key前缀
    public static final String RPA_ACCOUNT_LOCK = "rim.account-";

    // 发票下载登录锁的key前缀
    public static final String DOWN_LOGIN_LOCK = "e_down_login_";

    public static final String HANDLE_STATUS_SUCC = "1";// 交易成功
    public static final String HANDLE_STATUS_UNCHECK = "2";// 对方未勾选
    public static final String HANDLE_STATUS_OVERDUE = "3";// 已认证逾期
    public static final String HANDLE_STATUS_LESS_DEDUCT = "4";// 抵扣联少
    public static final String HANDLE_STATUS_INOUT_DOWN = "5";// 进销项下载
    public static final String HANDLE_STATUS_CHECK_FAIL = "6";// 认证失败

    public static final String HANDLE_STATUS_INVOICE_FILE_DOWN = "7";// 文件下载
    public static final String HANDLE_STATUS_INVOICE_FILE_DOWN_FAIL = "11";// 文件下载失败

    public static final String GOV_STATUS_APPLY = "0";  // 0：已申请（未返回结果）
    public static final String GOV_STATUS_SUCC = "1";//处理成功（申请结果）;重复申请：文件下载，获取返回的URL时使用
    public static final String GOV_STATUS_INOUT_UNFINISH = "2";  // 2：部分下载成功（进销项）
    public static final String GOV_STATUS_HEADER_SUCC = "3";  //3：基本信息成功（全量）
    public static final String GOV_STATUS_INOUT_FAIL = "5";  // 5：下载失败（进销项）
    public static final String GOV_STATUS_INOUT_HANDLING = "6"; // 6：处理中（进销项）
    public static final String GOV_STATUS_INOUT_APPLY_FAIL = "7"; // 发起下载请求失败
    public static final String GOV_STATUS_INOUT_DOWNLOAD = "8"; // 成功，文件下载链接
    public static final String GOV_STATUS_INOUT_NON_INVOICE = "9"; // 无发票数据
    /**
     * Groups the states "2", "3" and "8".
     */
    public static final String[] UPDATE_STATUS = new String[]{GOV_STATUS_INOUT_UNFINISH, GOV_STATUS_HEADER_SUCC, GOV_STATUS_INOUT_DOWNLOAD};

    // 导入状态
    public static final String EXCEL_IMPORT_STATUS_READY = "0";
    public static final String EXCEL_IMPORT_STATUS_DOING = "1";
    public static final String EXCEL_IMPORT_STATUS_FINISH = "2";
    public static final String EXCEL_IMPORT_STATUS_FAILED = "3";
    public static final String EXCEL_IMPORT_STATUS_DEAL_EXIST_FAILED = "4";
    public static final String EXCEL_IMPORT_STATUS_DEAL_FAILED = "5";

    /**
     * Holds "2" (counterparty not selected) and "6" (certification failed), the two states that
     * isAllowDownStatus accepts.
     */
    public static final String[] ALLOW_DOWN_STATUS = new String[]{HANDLE_STATUS_UNCHECK, HANDLE_STATUS_CHECK_FAIL};

    /**
     * Wraps the array in a new list on each call and tests membership. For example, "6" gives true
     * and "1" gives false. A null handStatus gives false because the array holds no null.
     */
    public static boolean isAllowDownStatus(String handStatus) {
        List<String> arrays = Arrays.asList(ALLOW_DOWN_STATUS);
        // 只有对方未勾选和认证失败才允许下载文件
        if (arrays.contains(handStatus)) {
            return true;
        }
        return false;
    }

    public static int getPageSizeFromConfig(int initPage, String key) {
        // Forwards initPage and key unchanged to RimConfigUtils, always under the fixed config
        // group "rim_deduction".
        return RimConfigUtils.getPageSizeFromConfig(initPage, "rim_deduction", key);
    }


    /**
     * 税局的发票类型转化为数据库的发票类型格式
     */
    public static long getInvoiceTypeByAwsType(String invoiceType) {
        // Codes "85" to "88" map straight to the four enum constants. For example, "86" returns
        // ORDINARY_PAPER.getCode(). Any other value, null included, goes to the enum's own lookup.
        if ("85".equals(invoiceType)) {
            return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        } else if ("86".equals(invoiceType)) {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
        } else if ("87".equals(invoiceType)) {
            return InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
        } else if ("88".equals(invoiceType)) {
            return InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
    }

    /**
     * 是否为税局的85、86、87、88类型
     */
    public static boolean isElectricPaper(String invoiceType) {
        // The literal is on the left of each equals, so a null invoiceType returns false without
        // an exception.
        return "85".equals(invoiceType) || "86".equals(invoiceType) || "87".equals(invoiceType) || "88".equals(invoiceType);
    }

    /**
     * 税局的发票类型转化为乐企类型
     */
    public static String getLqTypeByAwsType(String invoiceType) {
        // The four codes 85–88 pass through as the same string; every other code, null included,
        // is translated by InputInvoiceTypeEnum.getLqInvoiceType.
        if (isElectricPaper(invoiceType)) {
            return invoiceType;
        }
        return InputInvoiceTypeEnum.getLqInvoiceType(invoiceType);
    }

    /**
     * 税号是否走异步
     *
     * @param taxNo
     * @return true：是，false：否
     */
    public static boolean isSyncDown(String taxNo) {
        // The three conditions are ORed. The "taxnos" check is a substring test on the raw string,
        // not a match against a split list, so any stored text that contains taxNo counts.
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_down_sync");
        // An empty config map or an empty taxNo returns false before any key is read.
        if (ObjectUtils.isEmpty(downAsyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }


    /**
     * 税号是否不查询乐企状态
     */
    public static boolean isNotQueryLqStatus(String taxNo) {
        // Same three-way rule as isSyncDown, but read from the "rim_lq_not_status" map.
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_lq_not_status");
        if (ObjectUtils.isEmpty(downAsyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }


    /**
     * 乐企税号转换为进销项归集
     */
    @Deprecated
    public static String convertLqCollect(String taxNo, String targetDKType) {
        // A target that is already "5", or an empty taxNo or target, comes back unchanged without
        // reading the config.
        if ("5".equals(targetDKType) || ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(targetDKType)) {
            return targetDKType;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_leqi_collect");
        if (ObjectUtils.isEmpty(downAsyncMap)) {
            return targetDKType;
        }
        // An entry "1" under the tax number itself forces "5" whatever the target type is.
        String allAsync = downAsyncMap.get(taxNo);
        if ("1".equals(allAsync)) {
            return "5";
        }
        // The list key depends on the target. For example, targetDKType "4" reads "taxnos_4".
        String batchTaxNos = downAsyncMap.get("taxnos_" + targetDKType);
        if (StringUtils.isEmpty(batchTaxNos)) {
            return targetDKType;
        }
        // The value "alltaxnos" matches every tax number; otherwise a substring test decides, and
        // a match gives "5".
        if ("alltaxnos".equals(batchTaxNos) || batchTaxNos.contains(taxNo)) {
            return "5";
        }
        return targetDKType;
    }

    /**
     * 乐企进销项平台的税号改成rpa进销项
     */
    public static String lqTaxNoConvertRpa(String taxNo, String targetDKType) {
        // Only acts on target "5": any other target, or an empty input, is returned as given.
        if (!"5".equals(targetDKType) || ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(targetDKType)) {
            return targetDKType;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_leqi_rpa");
        if (ObjectUtils.isEmpty(downAsyncMap)) {
            return targetDKType;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        boolean isConvertRpa = StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
        // For example, target "5" with "all_taxno"="1" in "rim_leqi_rpa" returns "4"; with no
        // match, "5" is returned unchanged.
        return isConvertRpa ? "4" : targetDKType;
    }
}
