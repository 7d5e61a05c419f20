/*
 * Converts a train-ticket recognition record into the JSON result; the record may also carry
 * paper-ticket and remittance fields. The main pass adds verification, deduction and buyer/seller
 * fields, defaults deductionFlag, and then calls setDeductionData once those values are in place.
 * The detail pass writes the ticket fields, several of them under more than one output key. It
 * also applies fallbacks for tax amount and invoice amount and builds trip from the two stations.
 * Goods lines are added only for the electronic-invoice type.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 电子火车票卷
 *
 */
public class TrainEleConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        // checkStatus is stored as the raw record value without fieldToString, so its JSON type
        // follows whatever the record holds.
        result.put("checkStatus", fileObject.get("check_status"));
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        // taxPeriod is rendered with the yyyy-MM pattern, so only the year and month are kept.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // fileIndex takes its value from page_no.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

        // A missing or empty deduction flag becomes "0", so deductionFlag is never empty in the
        // output.
        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);
        //购销方相关字段
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        // Buyer and seller names and credit codes come from the purchaser_* and seller_* keys. The
        // detail pass writes the same values again under purchaserName, sellerName and the full
        // credit-code keys.
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));
        // setDeductionData runs last, so any of the keys above that it reads are already set, and
        // nothing here overwrites what it writes.
        setDeductionData(result, fileObject);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        // Several source fields are written under two or three output keys: invoice_date,
        // business_type, both stations, travel_date, seat_level and id_number. When you change one
        // key, change its aliases too, or the copies will disagree.
        result.put("issueDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("businessType", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));
        result.put("typeOfBusiness", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));
        result.put("departureStation", DynamicObjectUtil.fieldToString(fileObject.get("departure_station")));
        result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("departure_station")));
        result.put("destinationStation", DynamicObjectUtil.fieldToString(fileObject.get("destination_station")));
        result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("destination_station")));
        result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));
        result.put("trainTime", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
        result.put("carrierDate", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
        result.put("seatLevel", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        result.put("seat", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        result.put("seatgrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("eleTicketNumber", DynamicObjectUtil.fieldToString(fileObject.get("ele_ticket_number")));
        result.put("idNumber", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        result.put("detailAmount", DynamicObjectUtil.fieldToString(fileObject.get("detail_amount")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        //tax_amount为空时取total_tax_amount
        Object objTaxAmount = fileObject.get("tax_amount");
        if (objTaxAmount == null) {
            objTaxAmount = fileObject.get("total_tax_amount");
        }
        result.put("taxAmount", DynamicObjectUtil.fieldToString(objTaxAmount));
        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        //纸质发票字段
        result.put("departureStationPhonics", DynamicObjectUtil.fieldToString(fileObject.get("departure_station_phonics")));
        result.put("destinationStationPhonics", DynamicObjectUtil.fieldToString(fileObject.get("destin_station_phonics")));
        result.put("departureTime", DynamicObjectUtil.fieldToString(fileObject.get("departure_time")));
        result.put("carriage", DynamicObjectUtil.fieldToString(fileObject.get("carriage")));
        result.put("seatNo", DynamicObjectUtil.fieldToString(fileObject.get("seat")));
        result.put("airConditCharacteristics", DynamicObjectUtil.fieldToString(fileObject.get("air_condi_characteristics")));

        result.put("purchaserName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("purchaserUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
        result.put("purchaserAddressPhoneNum", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_addr_phone_num")));
        result.put("purchaserDepositBankAccNum", DynamicObjectUtil.fieldToString(fileObject.get("purc_deposit_bank_acc")));

        result.put("sellerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
        result.put("sellerUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));
        result.put("sellerAddressPhoneNum", DynamicObjectUtil.fieldToString(fileObject.get("seller_addr_phone_num")));
        result.put("sellerDepositBankAndAccountNum", DynamicObjectUtil.fieldToString(fileObject.get("seller_deposit_bank_acc")));

        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        String invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount"));
        // invoiceAmount falls back to detail_amount when the converted invoice_amount text is
        // empty. This tests the converted string, unlike the null test used for the tax amount
        // above.
        if (kd.imc.rim.common.utils.StringUtils.isEmpty(invoiceAmount)) {
            invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("detail_amount"));
        }
        result.put("invoiceAmount", invoiceAmount);
        //开票人
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));

        //汇款单字段
        result.put("remitter", DynamicObjectUtil.fieldToString(fileObject.get("remitter")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));

        // trip joins the two station values already in result with " - ", so stations A and B give
        // "A - B". This line must stay after stationGetOn and stationGetOff are written.
        result.put("trip", result.getString("stationGetOn") + " - " + result.getString("stationGetOff"));

        // 货物行数据
        String awsInvoiceType = result.getString("invoiceType");
        // Goods lines are built only for the TRAIN_ELE_INVOICE aws type, and for that type
        // goodsItems is always present. goodsitems is type-checked: a value that is not a list
        // yields an empty list, and entries that are not maps are skipped. Malformed input is
        // therefore ignored instead of failing a cast.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(awsInvoiceType)) {
            List<Map<String, String>> items = new ArrayList<Map<String, String>>(8);
            Object array = fileObject.get("goodsitems");
            if (array instanceof List) {
                List<?> list = (List<?>) array;
                for (Object obj : list) {
                    if (obj instanceof java.util.Map) {
                        Map<?, ?> map = (Map<?, ?>) obj;
                        Map<String, String> item = new HashMap<>(16);
                        item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
                        item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
                        item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
                        item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price")));
                        item.put("num", DynamicObjectUtil.fieldToString(map.get("num")));
                        // Line tax amount, rate and detail amount come from the *_item keys, which
                        // are distinct from the header tax_amount, tax_rate and detail_amount. No
                        // format pattern is applied to any goods-line value.
                        item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount_item")));
                        item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate_item")));
                        item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount_item")));
                        item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
                        item.put("discountType", DynamicObjectUtil.fieldToString(map.get("discount_type")));
                        item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
                        items.add(item);
                    }
                }
            }
            result.put("goodsItems", items);
        }
    }

}
