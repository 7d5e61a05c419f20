/*
 * Copies an electronic invoice JSON payload onto a DynamicObject invoice entity, covering the
 * header fields, the item lines and the traveler rows. setInvoiceFieldValue runs the parent
 * mapping first and then fills in the buyer, seller, amount, status and type fields. It then calls
 * setInvoiceItemsValue to rebuild the items collection, and may parse traveler itineraries out of
 * the remark before setSpecialTypeMarkInfoTag stores them. The JSON object is shared state in this
 * path: a travelerList written into it during setInvoiceFieldValue is the one
 * setSpecialTypeMarkInfoTag reads afterwards. setMainFieldValue is a lighter path that only sets
 * the parent main fields, the tax recorded status, the main goods name and a remark capped at 1024
 * characters.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.PassengerTransportRemarkParser;

public class ElectricSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // The parent mapping and the two parent markers run first, so any field also set below
        // ends up with the value set here.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        super.setSpecialTypeMark(dynamicObject, invoiceJson);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        // The account and address-phone fields are written only when canUpdateData accepts the
        // previous check status together with the new value; otherwise the value already stored is
        // kept.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                invoiceJson.getString("buyerAccount"))) {
            dynamicObject.set("buyer_account", invoiceJson.getString("buyerAccount"));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                invoiceJson.getString("buyerAddressPhone"))) {
            dynamicObject.set("buyer_address_phone",
                    invoiceJson.getString("buyerAddressPhone"));
        }
        // A non-empty invoiceAmount wins and an empty or missing one falls back to amount;
        // total_tax_amount below uses the same rule, with totalTaxAmount first and taxAmount
        // second.
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
            dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("invoiceAmount"));
        } else {
            dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("amount"));
        }
        setOriginalInvoice(invoiceJson, dynamicObject);
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        String drawer = invoiceJson.getString("drawer");
        // An empty drawer leaves the stored drawer untouched, whereas reviewer, payee and the
        // proxy fields are overwritten even when the payload lacks them.
        if (StringUtils.isNotEmpty(drawer)) {
            dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        }
        dynamicObject.set("reviewer", invoiceJson.getString("reviewer"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
        dynamicObject.set("proxy_mark", invoiceJson.getString("proxyMark"));
        dynamicObject.set("proxy_saler_name", invoiceJson.getString("proxySalerName"));
        dynamicObject.set("proxy_saler_tax_no", invoiceJson.getString("proxySalerTaxNo"));
        // Only the first 1024 characters of the remark are stored.
        dynamicObject.set("remark", StringUtils.substring(invoiceJson.getString("remark"), 0, 1024));
        setSalerType(dynamicObject, invoiceJson);
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("machine_no", invoiceJson.getString("machineNo"));
        dynamicObject.set("tollmark", invoiceJson.getString("tollMark"));
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                invoiceJson.getString("salerAccount"))) {
            dynamicObject.set("saler_account", invoiceJson.getString("salerAccount"));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"),
                invoiceJson.getString("salerAddressPhone"))) {
            dynamicObject.set("saler_address_phone", invoiceJson.getString("salerAddressPhone"));
        }
        // total_amount is stored from the string form of totalAmount and is read back as a
        // BigDecimal a few lines below to decide the type.
        dynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
        dynamicObject.set("total_deduct", invoiceJson.getBigDecimal("totalDeduct"));
        if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        } else {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("taxAmount"));
        }
        dynamicObject.set("type", invoiceJson.getString("type"));
        // 按价税合计正负设置票类：非负为0，否则为1
        BigDecimal total = dynamicObject.getBigDecimal("total_amount");
        // This derived value replaces the type copied from the payload: a total of 120.50 or 0
        // gives "0", a total of -120.50 gives "1", and a missing total also gives "1".
        if (total != null && total.compareTo(BigDecimal.ZERO) >= 0) {
            dynamicObject.set("type", "0");
        } else {
            dynamicObject.set("type", "1");
        }
        // 保存明细行
        setInvoiceItemsValue(invoiceJson, dynamicObject);

        String remark = invoiceJson.getString("remark");
        // This runs only for the electronic ordinary invoice type, read from the inherited
        // invoiceType, and only when the remark is not blank. A payload that already carries a
        // travelerList keeps it. Otherwise the itineraries parsed from the remark are put back
        // into the JSON so that setSpecialTypeMarkInfoTag, called next, can read them.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && StringUtils.isNotBlank(remark)) {
            JSONArray travelerList = invoiceJson.getJSONArray("travelerList");
            // 已有旅客信息时无需从备注解析
            if (travelerList == null) {
                // 解析旅客信息
                travelerList = PassengerTransportRemarkParser.parseItineraries(remark);
                invoiceJson.put("travelerList", travelerList);
            }
        }
        setSpecialTypeMarkInfoTag(invoiceJson, dynamicObject);
        // 入账状态为空时默认设为01
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }
    }

    /**
     * 设置特殊票种标签信息
     */
    @Override
    public void setSpecialTypeMarkInfoTag(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // 旅客信息
        JSONArray travelerList = invoiceJson.getJSONArray("travelerList");
        // An empty or missing travelerList returns before the clear, so the traveler rows already
        // stored are kept; any other list replaces all rows, one per entry in list order.
        if (CollectionUtils.isEmpty(travelerList)) {
            return;
        }
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("travelerlist");
        collection.clear();
        for (int i = 0; i < travelerList.size(); i++) {
            JSONObject travelerJson = travelerList.getJSONObject(i);
            DynamicObject travelerObject = collection.addNew();
            travelerObject.set("travelercardtype",
                    travelerJson.getString("travelerCardType"));
            travelerObject.set("traveler",
                    travelerJson.getString("traveler"));
            travelerObject.set("cardno",
                    travelerJson.getString("cardNo"));
            travelerObject.set("traveldate",
                    travelerJson.getDate("travelDate"));
            travelerObject.set("startplace",
                    travelerJson.getString("startPlace"));
            travelerObject.set("endplace",
                    travelerJson.getString("endPlace"));
            String transportTypeStr = travelerJson.getString("transportType");
            // 如果存在传入且非纯数字（中文转code）
            if (StringUtils.isNotBlank(transportTypeStr) && !transportTypeStr.matches("\\d+")) {
                Integer transportTypeCodeInt = PassengerTransportRemarkParser.mapTransportTypeToCode(transportTypeStr);
                transportTypeStr = transportTypeCodeInt != null ? String.valueOf(transportTypeCodeInt) : transportTypeStr;
            }
            travelerObject.set("transporttype", transportTypeStr);
            travelerObject.set("seatclass",
                    travelerJson.getString("seatClass"));
        }
    }

    /**
     * Rebuilds the items collection from the payload's items array; a missing array leaves the
     * stored lines and main_goods_name untouched.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        boolean isPurchaseTicket = false;
        Map<String, Object> validMap = Maps.newHashMap();
        Long invoiceType = invoiceJson.getLong("invoiceType");
        validMap.put("invoice_type", invoiceType);
        validMap.put("buyer_tax_no", invoiceJson.getString("salerTaxNo"));
        validMap.put("buyer_name", invoiceJson.getString("salerName"));
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            // The goods-code map and the line match statuses are read from the existing rows
            // before the clear, so setGoodsCode and setLineMatchStatus can carry them over to the
            // rebuilt rows.
            Map<String, String> nameMap = getGoodsCodeMap(collection);
            Map<Integer, String> lineMatchStatusMap = getLineMatchStatusMap(collection, invoiceType);
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                boolean ignoreFlag =
                        ignoreGoodsName(itemJson.getString("goodsName"), getObject(itemJson, "num", BigDecimal.class),
                                itemJson.getString("unit"),
                                getObject(itemJson, "unitPrice", BigDecimal.class));
                // A line flagged by ignoreGoodsName is dropped only when the invoice has more than
                // one line, so a single line is always kept.
                if (ignoreFlag && items.size() > 1) {
                    continue;
                }
                if (i == 0) {
                    dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
                }
                DynamicObject itemObject = collection.addNew();
                itemObject.set("detail_amount",
                        BigDecimalUtil.transDecimal(itemJson.get("detailAmount")));
                itemObject.set("discount_type",
                        itemJson.getString("discountType"));
                setGoodsCode(itemObject, nameMap, itemJson);
                itemObject.set("seq", i);
                itemObject.set("goods_name", itemJson.getString("goodsName"));
                itemObject.set("num", BigDecimalUtil.transDecimal(itemJson.get("num")));
                itemObject.set("preferential_policy",
                        itemJson.getString("preferentialPolicy"));
                itemObject.set("spec_model", itemJson.getString("specModel"));
                // A conversion failure is swallowed; if taxAmount throws, tax_rate is left unset
                // as well, while the row is still kept.
                try {
                    itemObject.set("tax_amount", itemJson.getBigDecimal("taxAmount"));
                    itemObject.set("tax_rate", itemJson.getBigDecimal("taxRate"));
                } catch (Exception e) {
                    // ignore
                }
                itemObject.set("unit", itemJson.getString("unit"));
                itemObject.set("unit_price",
                        BigDecimalUtil.transDecimal(itemJson.get("unitPrice")));
                itemObject.set("zerotaxrate_flag",
                        itemJson.getString("zeroTaxRateFlag"));
                itemObject.set("version_no", itemJson.getString("versionNo"));
                itemObject.set("veh_plate", itemJson.getString("vehPlate"));
                itemObject.set("start_date", getObject(itemJson, "startDate", Date.class));
                itemObject.set("end_date", getObject(itemJson, "endDate", Date.class));
                // 明细行匹配状态
                setLineMatchStatus(itemObject, lineMatchStatusMap, invoiceType, i);
                if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
                    String goodsCode = itemObject.getString("goods_code");
                    boolean goodCodeCheck =
                            StringUtils.isEmpty(goodsCode) || (StringUtils.isNotEmpty(goodsCode) && !goodsCode.startsWith(
                                    "101"));
                    BigDecimal taxRate = BigDecimalUtil.transDecimal(itemJson.getString("taxRate"));
                    boolean isZeroRate = BigDecimal.ZERO.compareTo(taxRate) != 0;
                    boolean verifyPerson = !VerifyUtil.isPersonInvoice(validMap);
                    if (!isZeroRate && !goodCodeCheck && !verifyPerson) {
                        isPurchaseTicket = true;
                    }
                }
            }
        }
    }


    /**
     * Used on the main-field path, which adds only the first item's goods name and a capped remark
     * to the parent mapping.
     */
    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);
        JSONArray items = invoiceJson.getJSONArray("items");
        // When items is missing or empty, main_goods_name keeps whatever the parent mapping left.
        if (!CollectionUtils.isEmpty(items)) {
            JSONObject itemJson = items.getJSONObject(0);
            dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
        }

        String remark = invoiceJson.getString("remark");
        // A remark of 1500 characters is stored as its first 1024; a shorter or empty remark is
        // stored unchanged.
        if (StringUtils.isNotEmpty(remark) && remark.length() > 1024) {
            dynamicObject.set("remark", invoiceJson.getString("remark").substring(0, 1024));
        } else {
            dynamicObject.set("remark", invoiceJson.getString("remark"));
        }
    }


}
