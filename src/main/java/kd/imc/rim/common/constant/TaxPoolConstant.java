/*
 * Holds shared constants for syncing invoices with a tax invoice pool: relative service paths,
 * entity ids, sync status codes, file type names, a page size, charge/allowance line defaults and
 * a percent divisor.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;

public class TaxPoolConstant {

    /**
     * Relative paths appended to a service base address.
     */
    public static final String SYNC_TASKS_CONFIG = "/etax-bill/tax-invoice-pool/sync-tasks/config";

    public static final String QUERY_INVOICES = "/etax-bill/tax-invoice-pool/invoices";

    public static final String INVOICE_FILE = "/etax-bill/tax-invoice-pool/get-invoice-file";

    public static final String INVOICE_FILE_CONVERT = "/etax-bill/tax-invoice-pool/invoicefile/convert";
    //更新单据状态
    public static final String UPDATE_CLEARANCE_DOCUMENT_STATE = "/v1/clearnace/documents/%s/state";
    //税票池同步配置
    public static final String ENTITY_ID_SYNC_CFG = "rim_tax_pool_sync_cfg";
    //税票池同步记录
    public static final String ENTITY_ID_SYNC_REC = "rim_tax_pool_sync_rec";
    //税票更新
    public static final String ENTITY_ID_TAX_POOL_UP_STATUS_POP = "rim_tax_pool_up_statu_pop";

    public static final String RIM_TAX_POOL_AUTO_TO_ENTERPRISE_POOL = "rim_tax_pool_auto_to_enterprise_pool";

    /**
     * Sync states are strings, so compare them with equals; "-1" marks a data error.
     */
    public static final String STATUS_DATA_ERROR = "-1";

    public static final String STATUS_PENDING = "1";

    public static final String STATUS_DOWNLOADED = "2";

    public static final String STATUS_SAVED = "3";

    public static final String STATUS_NOT_ALL = "4";

    public static final String FILE_TYPE_HUMANREADABLE = "Humanreadable";

    public static final String FILE_TYPE_SOURCE = "Source";

    public static final String FILE_TYPE_TARGET = "Target";

    public static final int PAGE_SIZE = 100;

    /**
     * Compared as the string "0000", not as a number, so a numeric zero would not match.
     */
    public static final String SUCCESS_CODE = "0000";

    public static final int DATA_TYPE_INVOICE = 1;

    /**
     * "HC" and "HA" pair with the default codes and names below: charge lines use
     * HDR_CHARGE/Charge and allowance lines use HDR_ALLOWANCE/Allowance.
     */
    public static final String LINE_TYPE_CHARGE = "HC";

    public static final String LINE_TYPE_ALLOWANCE = "HA";

    public static final String DEFAULT_CHARGE_CODE = "HDR_CHARGE";

    public static final String DEFAULT_ALLOWANCE_CODE = "HDR_ALLOWANCE";

    public static final String DEFAULT_CHARGE_NAME = "Charge";

    public static final String DEFAULT_ALLOWANCE_NAME = "Allowance";

    /**
     * Dividing a percent rate by this gives a fraction, e.g. 13 / 100 = 0.13.
     */
    public static final BigDecimal TAX_PERCENT_DIVISOR = new BigDecimal("100");

}
