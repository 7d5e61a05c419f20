/*
 * Holds the key names for flags in an invoice record's ext_info JSON, along with save-method
 * names, parameter keys and a lock key prefix. isMatchFromExtInfo tests whether one of those
 * ext_info flags is set to "1" on a given record.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class InvoiceSaveConstant {
    public static String EXT_DEDUCTION_FLAG = "DF";
    public static String EXT_BILL_DEDUCTION_FLAG = "BILL_DF";
    public static String EXT_MODIFY_DEDUCTION_FLAG = "MODIFY_DF";
    public static String EXT_ORIGINAL_DEDUCTION_FLAG = "ORIGINAL_DF";
    public static String EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT = "ORIGINAL_DF_TAX_AMOUNT";
    public static String EXT_XBRL_FLAG = "XF";
    public static String EXT_AUTO_GX_FLAG = "AUTO_GX";
    public static String EXT_AUTO_RZ_FLAG = "AUTO_RZ";
    public static String EXT_AGRIC_DOWN_FLAG = "ADF";
    public static String EXT_INVOICE_RESOURCE= "IR";
    public static String FIELD_DEDUCTION_FLAG = "deduction_flag";

    public static String REPLACEORG_OVERRIDE = "0";
    public static String REPLACEORG_BUYERTAX = "1";
    public static String REPLACEORG_INTERCEPT = "2";
    public static String INVOICE_SAVE_FROM = "invoiceSaveFrom";
    public static String INVOICE_SAVE_FROM_VALUE = "hisData";
    public static String OPERATE_USER_ID = "operate_user";

    public static String EXT_FILETYPE_NOW="FILE_TYPE";
    public static String EXT_FILE_INFO ="FILE_INFO";

    public static String VERIFY_DB_SERIAL_SUFFIX = "_v";

    public static String EXT_EINVOICE_COMPARE_RESULT = "EINVOICE_COMPARE_RESULT";

    public static String SAVE_METHOD_SAVE = "save";
    public static String SAVE_METHOD_SAVEUNCHECK = "saveUcheck";

    public static String PARAM_SAVE_METHOD = "saveMethod";
    public static String PARAM_INVOICE_UNIQUE_KEY = "invoiceUniqueKey";

    public static String LOCK_INVOICE_FILE_KEY_PREFIX = "rim.DealInvoiceFile-";

    /**
     * Returns false for a null record, an empty key or an empty ext_info. Text that fails to parse
     * is treated as an empty object, so the result is false rather than an exception. For example,
     * an ext_info of {"DF":"1"} with EXT_DEDUCTION_FLAG gives true; a numeric 1 also gives true,
     * because getString converts the value to its string form.
     */
    public static boolean isMatchFromExtInfo(DynamicObject interFace, String matchKey) {
        if (interFace == null || StringUtils.isEmpty(matchKey)) {
            return false;
        }
        String extInfo = interFace.getString("ext_info");
        JSONObject extObject;
        if (StringUtils.isEmpty(extInfo)) {
            return false;
        }
        try {
            extObject = JSONObject.parseObject(extInfo);
        } catch (Exception e) {
            extObject = new JSONObject();
        }
        return "1".equals(extObject.getString(matchKey));
    }

}
