package kd.imc.rim.common.invoice.verify;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.utils.FileUtils;

public class VerifyService {


    private static Log LOGGER = LogFactory.getLog(VerifyService.class);



    private static boolean getXbrlFlag(JSONObject invoice) {
        boolean isXbrlFlag = false;

        if (invoice == null || invoice.isEmpty()) {
            return false;
        }
        // Any missing level, including ext_info being absent when the status is not "2", throws
        // and ends here as false.
        try {
            JSONObject extInfo = invoice.getJSONObject("ext_info");
            // Status "2" without its own ext_info reads XF from detail.ext_info inside the
            // invoice_detail_tag JSON.
            if ("2".equals(invoice.getString("check_status")) && extInfo == null) {
                Object uncheckTag = invoice.get("invoice_detail_tag");
                if (uncheckTag != null) {
                    JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
                    extInfo = tagObject.getJSONObject("detail")
                            .getJSONObject("ext_info");
                    isXbrlFlag = "1".equals(extInfo.getString("XF"));
                }
            } else {
                isXbrlFlag = "1".equals(invoice.getJSONObject("ext_info").getString("XF"));
            }
        } catch (Exception e) {
            LOGGER.info("get XF fail :{}", e);
        }
        return isXbrlFlag;
    }


    private static String getAirSeatGradeNameByInvoiceType(Long invoiceType) {
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return "seatgrade_name";
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return "seat_grade_name";
        }
        // Other types, and a null type, give an empty field name.
        return "";
    }


    private static String getTrainSeatGradeByInvoiceType(Long invoiceType) {
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            return "seat_level";
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            return "seat_grade";
        }
        return "";
    }



    /**
     * 获取本次比对结果
     */
    private static String getThisTimeCompareResult(Map<String, Object> invoiceMap) {
        String checkStatus = (String) invoiceMap.get("check_status");
        String compareResult = "";
        // Status "2" gives null, while a missing or unparseable ext_info gives "", so callers can
        // tell the two apart.
        if ("2".equals(checkStatus)) {// 查验状态为2时不取比对结果
            return null;
        }
        // 从ext_info中取比对结果
        Object extInfoValue = invoiceMap.get("ext_info");
        if (extInfoValue != null) {
            JSONObject extObject = null;
            try {
                extObject = JSONObject.parseObject(extInfoValue.toString());
            } catch (Exception ex) {
                //ignore
            }
            if (extObject != null) {
                compareResult = extObject.getString(InvoiceSaveConstant.EXT_EINVOICE_COMPARE_RESULT);
            }
        }
        return compareResult;
    }

    /**
     * 获取本次文件类型
     */
    private static String getThisTimeFileType(Map<String, Object> invoiceMap) {
        String checkStatus = (String) invoiceMap.get("check_status");
        String thisTimeFileType = "";
        if ("2".equals(checkStatus)) {
            Object uncheckTag = invoiceMap.get("invoice_detail_tag");
            if (uncheckTag != null) {
                // Unlike the ext_info parse below, this parse is not guarded, so malformed tag
                // text throws to the caller.
                JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
                thisTimeFileType = tagObject.getString("fileType");
            }
        }
        // The ext_info value is only a fallback, used when the status-2 tag gave no type.
        if(StringUtils.isEmpty(thisTimeFileType)){
            //如果存在对应的字段则直接取 没有再从ext中取
            Object extInfoValue = invoiceMap.get("ext_info");
            if (extInfoValue != null) {
                JSONObject extObject = null;
                try {
                    extObject = JSONObject.parseObject(extInfoValue.toString());
                } catch (Exception ex) {
                    //ignore
                }
                if (extObject != null) {
                    thisTimeFileType = extObject.getString(InvoiceSaveConstant.EXT_FILETYPE_NOW);
                }
            }
        }
        // Appending "" turns a null type into the text "null", so equalsIgnoreCase cannot throw
        // here.
        boolean isExcel = (thisTimeFileType + "").equalsIgnoreCase("xls") || (thisTimeFileType + "").equalsIgnoreCase("xlsx");
        if (FileUtils.isImage(thisTimeFileType)) {
            thisTimeFileType = "image";
        } else if (isExcel || StringUtils.isEmpty(thisTimeFileType)) {
            thisTimeFileType = "null";
        }
        return thisTimeFileType;
    }


}
