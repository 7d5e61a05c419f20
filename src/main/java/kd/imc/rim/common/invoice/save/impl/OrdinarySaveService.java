/*
 * Maps an invoice JSON payload onto an invoice entity, and replaces its detail lines, for ordinary
 * invoices. setInvoiceFieldValue fills the header fields, derives the red/blue type from the total
 * amount, and then calls setInvoiceItemsValue. setInvoiceItemsValue rebuilds the item collection,
 * keeps goods codes and line match states from the old lines, and may add a traveler list parsed
 * from the remark. setSpecialTypeMarkInfoTag then merges that traveler list into the entity's JSON
 * tag string. setMainFieldValue is a lighter path that sets only summary fields.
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.PassengerTransportRemarkParser;

public class OrdinarySaveService extends InvoiceSaveService {
    private static Log logger = LogFactory.getLog(OrdinarySaveService.class);

    /**
     * Depends on call order: the superclass setters run first, so fields set here override theirs.
     * tax_recorded_status is defaulted only after the items are written.
     */
    @Override
    public void setInvoiceFieldValue(JSONObject jsonObject, DynamicObject entityObj) {
        super.setInvoiceFieldValue(jsonObject, entityObj);
        super.setSpecialTypeMark(entityObj, jsonObject);
        super.setTaxRecordedStatus(entityObj, jsonObject);
        entityObj.set("buyer_account", jsonObject.getString("buyerAccount"));
        entityObj.set("buyer_address_phone", jsonObject.getString("buyerAddressPhone"));
        entityObj.set("buyer_name", jsonObject.getString("buyerName"));
        entityObj.set("buyer_tax_no", jsonObject.getString("buyerTaxNo"));
        entityObj.set("check_code", jsonObject.getString("checkCode"));
        // Only a non-empty drawer is written, so an existing drawer value survives a payload that
        // lacks one.
        String drawer = jsonObject.getString("drawer");
        if (StringUtils.isNotEmpty(drawer)) {
            entityObj.set("drawer", jsonObject.getString("drawer"));
        }
        entityObj.set("invalid_date", getObject(jsonObject, "invalidDate", Date.class));
        // An empty invoiceAmount falls back to the amount key, and an empty totalTaxAmount falls
        // back to taxAmount, so either naming of the payload fills the same columns.
        if (StringUtils.isNotEmpty(jsonObject.getString("invoiceAmount"))) {
            entityObj.set("invoice_amount", getObject(jsonObject, "invoiceAmount", BigDecimal.class));
        } else {
            entityObj.set("invoice_amount", getObject(jsonObject, "amount", BigDecimal.class));
        }
        entityObj.set("invoice_code", jsonObject.getString("invoiceCode"));
        setInvoiceDate(jsonObject.getDate("invoiceDate"), entityObj);
        entityObj.set("invoice_no", jsonObject.getString("invoiceNo"));
        entityObj.set("invoice_status", jsonObject.getString("invoiceStatus"));
        entityObj.set("machine_no", jsonObject.getString("machineNo"));
        entityObj.set("original_invoice_code", jsonObject.getString("originalInvoiceCode"));
        entityObj.set("original_invoice_no", jsonObject.getString("originalInvoiceNo"));
        entityObj.set("payee", jsonObject.getString("payee"));
        entityObj.set("proxy_mark", jsonObject.getString("proxyMark"));
        entityObj.set("proxy_saler_name", jsonObject.getString("proxySalerName"));
        entityObj.set("proxy_saler_tax_no", jsonObject.getString("proxySalerTaxNo"));
        entityObj.set("remark", jsonObject.getString("remark"));
        entityObj.set("reviewer", jsonObject.getString("reviewer"));
        setSalerType(entityObj, jsonObject);
        entityObj.set("saler_account", jsonObject.getString("salerAccount"));
        entityObj.set("saler_address_phone", jsonObject.getString("salerAddressPhone"));
        entityObj.set("saler_name", jsonObject.getString("salerName"));
        entityObj.set("saler_tax_no", jsonObject.getString("salerTaxNo"));
        // Stored from the JSON string; the entity converts it, and the converted value is read
        // back below to derive the type.
        entityObj.set("total_amount", jsonObject.getString("totalAmount"));
        if (StringUtils.isNotEmpty(jsonObject.getString("totalTaxAmount"))) {
            entityObj.set("total_tax_amount", getObject(jsonObject, "totalTaxAmount", BigDecimal.class));
        } else {
            entityObj.set("total_tax_amount", getObject(jsonObject, "taxAmount", BigDecimal.class));
        }
        entityObj.set("type", jsonObject.getString("type"));
        // 如果金额为负，该发票视为红字发票
        BigDecimal totalAmount = entityObj.getBigDecimal("total_amount");
        // A null total counts as red as well as a negative one, e.g. 100.00 gives "0" and -100.00
        // or a missing total gives "1". This replaces the type copied from the payload above.
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            entityObj.set("type", "0");
        } else {
            entityObj.set("type", "1");
        }
        setInvoiceItemsValue(jsonObject, entityObj);
        // The "01" default applies only when setTaxRecordedStatus left the field blank.
        if (org.apache.commons.lang3.StringUtils.isBlank(entityObj.getString("tax_recorded_status"))) {
            entityObj.set("tax_recorded_status", "01");
        }
    }


    /**
     * When the payload has no items array, the method does nothing: the existing lines, the remark
     * parsing and the tag update are all left alone.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject jsonObject, DynamicObject entityObj) {
        boolean isPurchaseTicket = false;
        Map<String, Object> validMap = Maps.newHashMap();
        // 获取发票类别
        Long invoiceType = jsonObject.getLong("invoiceType");
        validMap.put("invoice_type", invoiceType);
        // The map carries the invoice type and the seller's tax number and name, and is passed to
        // VerifyUtil.isPersonInvoice for each line.
        validMap.put("buyer_tax_no", jsonObject.getString("salerTaxNo"));
        validMap.put("buyer_name", jsonObject.getString("salerName"));
        JSONArray jsonArray = jsonObject.getJSONArray("items");
        if (jsonArray != null) {
            DynamicObjectCollection itemColl = (DynamicObjectCollection) entityObj.get("items");
            // 清空明细前保留原有商品编码和行匹配状态
            Map<String, String> goodsNameMap = getGoodsCodeMap(itemColl);
            Map<Integer, String> lineMatchStatusMap = getLineMatchStatusMap(itemColl, invoiceType);
            itemColl.clear();
            for (int index = 0; index < jsonArray.size(); index++) {
                JSONObject jsonObj = jsonArray.getJSONObject(index);
                // The main goods name comes from the first JSON item even when that item is later
                // ignored.
                if (index == 0) {
                    entityObj.set("main_goods_name", jsonObj.getString("goodsName"));
                }
                //忽略的数据不放入明细行内
                boolean ignoreFlag = ignoreGoodsName(jsonObj.getString("goodsName"), getObject(jsonObj, "num", BigDecimal.class), jsonObj.getString("unit"), getObject(jsonObj, "unitPrice", BigDecimal.class));
                // A line flagged as ignorable is dropped only when there are several items, so an
                // invoice with a single item always keeps that line.
                if(ignoreFlag && jsonArray.size() >1){
                    continue;
                }
                DynamicObject itemObj = itemColl.addNew();
                itemObj.set("detail_amount", getObject(jsonObj, "detailAmount", BigDecimal.class));
                // seq is the JSON index, not the count of kept lines, so skipped items leave gaps:
                // keeping items 0 and 2 gives seq 0 and 2.
                itemObj.set("seq", index);
                itemObj.set("discount_type", jsonObj.getString("discountType"));
                setGoodsCode(itemObj, goodsNameMap, jsonObj);
                itemObj.set("goods_name", jsonObj.getString("goodsName"));
                itemObj.set("num", getObject(jsonObj, "num", BigDecimal.class));
                itemObj.set("preferential_policy", jsonObj.getString("preferentialPolicy"));
                itemObj.set("spec_model", jsonObj.getString("specModel"));
                itemObj.set("tax_amount", getObject(jsonObj, "taxAmount", BigDecimal.class));
                itemObj.set("tax_rate", getObject(jsonObj, "taxRate", BigDecimal.class));
                itemObj.set("unit", jsonObj.getString("unit"));
                itemObj.set("unit_price", getObject(jsonObj, "unitPrice", BigDecimal.class));
                itemObj.set("zerotaxrate_flag", jsonObj.getString("zeroTaxRateFlag"));
                itemObj.set("version_no", jsonObj.getString("versionNo"));
                // The index passed here is also the JSON position, matching the key of the map
                // built before clearing.
                setLineMatchStatus(itemObj, lineMatchStatusMap, invoiceType, index);
                // 根据税率、商品编码和是否个人发票判断收购票
                BigDecimal taxRate = BigDecimalUtil.transDecimal(jsonObj.getString("taxRate"));
                String goodsCode = jsonObj.getString("goodsCode");
                boolean goodCodeCheck;
                if (StringUtils.isEmpty(goodsCode)) {
                    goodCodeCheck = true;
                } else {
                    goodCodeCheck = !(goodsCode.startsWith("101"));
                }
                boolean isZeroRate = BigDecimal.ZERO.compareTo(taxRate) != 0;
                boolean verifyPerson = !VerifyUtil.isPersonInvoice(validMap);
                if (!isZeroRate && !goodCodeCheck && !verifyPerson) {
                    isPurchaseTicket = true;
                }
            }

            String remark = jsonObject.getString("remark");
            // Traveler data is parsed only for ordinary electronic invoices with a non-blank
            // remark, and only if the payload has no travelerList yet. The result is written back
            // into the payload so the tag step below can read it.
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
                if(StringUtils.isNotBlank(remark)){
                    JSONArray travelerArray = jsonObject.getJSONArray("travelerList");
                    if (travelerArray == null) {
                        travelerArray = PassengerTransportRemarkParser.parseItineraries(remark);
                        jsonObject.put("travelerList", travelerArray);
                    }
                }
            }
            // Must follow the parsing above; otherwise a parsed traveler list would not reach the
            // tag.
            setSpecialTypeMarkInfoTag(jsonObject, entityObj);
        }
    }

    //特殊标志注入发票标签
    @Override
    public void setSpecialTypeMarkInfoTag(JSONObject jsonObject, DynamicObject entityObj) {
        JSONObject jsonTag = null;
        // The existing tag string is merged into rather than replaced. If it is empty or
        // unparsable, it starts from an empty object, and any unparsable content is dropped.
        String specialTypeMarkInfoTagStr = entityObj.getString("special_type_mark_info_tag");
        if (StringUtils.isEmpty(specialTypeMarkInfoTagStr)) {
            jsonTag = new JSONObject();
        } else {
            try {
                jsonTag = JSONObject.parseObject(specialTypeMarkInfoTagStr);
            } catch (Exception e) {
                jsonTag = new JSONObject();
            }
        }

        // travelerList
        Object travelerList = jsonObject.get("travelerList");
        // An empty or absent travelerList leaves any travelerList already in the tag unchanged.
        if(!ObjectUtils.isEmpty(travelerList)) {
            jsonTag.put("travelerList", travelerList);
        }
        // The tag is always written back, so an empty entity tag becomes the string of an empty
        // JSON object.
        entityObj.set("special_type_mark_info_tag", jsonTag.toJSONString());
    }

    /**
     * Unlike setInvoiceFieldValue, this does not rebuild items. It takes the main goods name from
     * the first item when the array is present and non-empty.
     */
    @Override
    public void setMainFieldValue(JSONObject jsonObject, DynamicObject entityObj) {
        super.setMainFieldValue(jsonObject, entityObj);
        super.setTaxRecordedStatus(entityObj, jsonObject);
        JSONArray jsonArray = jsonObject.getJSONArray("items");
        if (!CollectionUtils.isEmpty(jsonArray)) {
            JSONObject jsonObj = jsonArray.getJSONObject(0);
            entityObj.set("main_goods_name", jsonObj.getString("goodsName"));
        }
        entityObj.set("remark", jsonObject.getString("remark"));
        // The invoiceType tested here is the field value, not the invoiceType key of this payload.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)){
            // The blockchain check uses only the invoice code and number from the payload. When it
            // fails, both counters keep whatever value they already had.
            boolean isBlockChain = InvoiceConvertUtils.isBlockChainType(jsonObject.getString("invoiceCode"),jsonObject.getString("invoiceNo"));
            if(isBlockChain){
                //区块链电子发票默认勾选入账
                entityObj.set("auto_select_num", 999);
                entityObj.set("auto_recorded_num", 999);
            }
        }
    }
    
}
