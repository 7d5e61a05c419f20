/*
 * Maps a train electronic-ticket JSON payload onto an invoice DynamicObject. The mapping runs in
 * two passes, each starting with the base save service and tax-recorded status. setMainFieldValue
 * can first normalise places in the JSON depending on recognition configuration, then fills
 * status, buyer, seller and remark. setInvoiceFieldValue infers a business type from item names
 * and writes it back into the JSON. It rebuilds goodsItems rows only for the train electronic
 * invoice type and converts the business type to a code. It copies ticket, buyer and seller
 * fields, several of which pass through InvoiceConvertUtils.canUpdateData using prev_check_status.
 * getInvoiceDynamicObject loads the existing record with the same tenant and invoice number, or
 * creates a new one with tenant and serial number set.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class TrainEleSaveService extends InvoiceSaveService
{
    private static Log logger = LogFactory.getLog(TrainEleSaveService.class);

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject)
    {
        // convertPlace runs only when the recognition implementation config is empty or names the
        // quoted class, and the convertplace switch is "1". It runs before
        // super.setMainFieldValue, so the base mapping sees the converted JSON.
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr) || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        if(isAwsRecognition && isConvertPlace) {
            InvoiceCollectService collectService = new InvoiceCollectService();
           collectService.convertPlace(invoiceJson);
        }
        super.setMainFieldValue(invoiceJson, dynamicObject);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);

        // 发票状态
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        // A missing or empty status is stored as "0". setInvoiceFieldValue applies the same
        // default.
        if (StringUtils.isEmpty(invoiceStatus)) {
            invoiceStatus = "0";
        }
        dynamicObject.set("invoice_status", invoiceStatus);

        // 购买方纳税人名称
        dynamicObject.set("buyer_name", getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName"));

        // 购买方纳税人识别号
        dynamicObject.set("buyer_tax_no", getJSONValue(invoiceJson, String.class, "purchaserUnifiedSocialCreditCode", "buyerTaxNo"));

        // 销售方纳税人名称
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "sellerName", "salerName")))
        {
            // The seller name is written only when canUpdateData accepts the previous check status
            // and the new value; otherwise the stored name is kept. The seller tax number below
            // follows the same rule.
            dynamicObject.set("saler_name", getJSONValue(invoiceJson, String.class, "sellerName", "salerName"));
        }

        // 销售方纳税人识别号
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo")))
        {
            dynamicObject.set("saler_tax_no", getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"));
        }

        // 备注
        dynamicObject.set("remark", kd.bos.dataentity.utils.StringUtils.substring(invoiceJson.getString("remark"), 0, 1024));
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject)
    {
        // The super calls come first, so the fields set below take precedence over any the base
        // mapping also sets.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        super.setTaxRecordedStatus(dynamicObject, invoiceJson);
        // 票据号码
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));

        // 开票日期
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);

        // 发票单位
        dynamicObject.set("invoice_unit", invoiceJson.getString("invoiceUnit"));

        // 发票单位简码
        dynamicObject.set("invoice_unit_code", invoiceJson.getString("invoiceUnitCode"));
        // The scan stops at the first item whose name matches, and it writes businessType into the
        // JSON itself, replacing any incoming value. Within one name the refund-fee check comes
        // before the fare check. Example: names ["票价", "退票费"] give "售" because index 0 matches
        // first. If no name matches, the payload value stays.
        JSONArray items = invoiceJson.getJSONArray("items");
        if (!CollectionUtils.isEmpty(items))
        {
            for (int j = 0; j < items.size(); j++)
            {
                JSONObject jsonObject = items.getJSONObject(j);

                String productName = jsonObject.getString("goodsName");
                if (StringUtils.isNotEmpty(productName))
                {
                    if (productName.contains("退票费"))
                    {
                        invoiceJson.put("businessType", "退");
                        break;
                    }
                    if (productName.contains("票价"))
                    {
                        invoiceJson.put("businessType", "售");
                        break;
                    }
                }
            }
        }

        // goodsItems rows are rebuilt only when the JSON invoiceType equals the train electronic
        // invoice code. Otherwise the existing rows are kept.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceJson.getLong("invoiceType")))
        {
            setInvoiceItemsValue(invoiceJson, dynamicObject);
        }

        // 经营方式
        String businessType = getJSONValue(invoiceJson, String.class, "businessType", "typeOfBusiness");
        // For the PC_SHUIPAN collect type, an empty business type falls back to the value already
        // stored. The stored value may already be a code, which the mapping below leaves as is.
        if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(invoiceJson.getString("collect_type")))
        {
            // 经营方式为空时取已有值
            if (StringUtils.isEmpty(businessType))
            {
                businessType = dynamicObject.getString("business_type");
            }
        }
        // 中文经营方式在保存前转换为编码
        if ("售".equals(businessType))
        {
            // The same mapping as getBusinessTypeCode, done inline. Example: "改签" becomes "3",
            // while "1" or any other value passes through unchanged.
            businessType = "1";
        }
        if ("退".equals(businessType))
        {
            businessType = "2";
        }
        if ("改签".equals(businessType))
        {
            businessType = "3";
        }
        // The business type is written only when canUpdateData approves it together with
        // prev_check_status. A null type can still reach this check after the fallback above.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), businessType))
        {
            dynamicObject.set("business_type", businessType);
        }

        // 出发车站
        dynamicObject.set("departure_station", getJSONValue(invoiceJson, String.class, "departureStation", "stationGetOn"));

        // 出发站拼音
        dynamicObject.set("departure_station_phonics", invoiceJson.getString("departureStationPhonics"));

        // 到达车站
        dynamicObject.set("destination_station", getJSONValue(invoiceJson, String.class, "destinationStation", "stationGetOff"));

        // 到达站拼音
        dynamicObject.set("destin_station_phonics", invoiceJson.getString("destinationStationPhonics"));

        // 车次
        dynamicObject.set("train_num", invoiceJson.getString("trainNum"));

        // 乘车日期
        dynamicObject.set("travel_date", invoiceJson.getDate("trainTime"));

        // 发车时间
        dynamicObject.set("departure_time", invoiceJson.getString("departureTime"));

        // 票种
        dynamicObject.set("ticket_type", invoiceJson.getString("ticketType"));

        // 空调特征
        dynamicObject.set("air_condi_characteristics", invoiceJson.getString("airConditCharacteristics"));

        // 席别
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("seatLevel")))
        {
            // Seat level, seat and electronic ticket number use the same canUpdateData guard, so a
            // refused update keeps the stored value.
            dynamicObject.set("seat_level", invoiceJson.getString("seatLevel"));
        }

        // 车厢
        dynamicObject.set("carriage", invoiceJson.getString("carriage"));

        // 座位号
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "seat")))
        {
            dynamicObject.set("seat", getJSONValue(invoiceJson, String.class, "seat"));
        }

        // 优惠标志
        dynamicObject.set("discount_mark", invoiceJson.getString("discountMark"));

        // 金额
        dynamicObject.set("total_amount", invoiceJson.getBigDecimal("totalAmount"));

        // 已退票金额
        dynamicObject.set("amount_refunded", invoiceJson.getBigDecimal("amountRefunded"));

        // 原票面价
        dynamicObject.set("original_ticket_fare", invoiceJson.getBigDecimal("originalTicketFare"));

        // 原票面上的发站
        dynamicObject.set("ori_ticket_departurest", invoiceJson.getString("originalTicketDepartureStation"));

        // 原票面上的到站
        dynamicObject.set("ori_ticket_destination", invoiceJson.getString("originalTicketDestinationStation"));

        // 电子票号
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "eleTicketNumber", "electronicTicketNum")))
        {
            dynamicObject.set("ele_ticket_number", getJSONValue(invoiceJson, String.class, "eleTicketNumber", "electronicTicketNum"));
        }

        // 证件号码
        dynamicObject.set("id_number", getJSONValue(invoiceJson, String.class, "idNumber", "customerIdentityNum", "customeridentityNum"));

        // 乘车人姓名
        dynamicObject.set("passenger_name", invoiceJson.getString("passengerName"));

        // 金额
        dynamicObject.set("detail_amount", invoiceJson.getBigDecimal("invoiceAmount"));

        // 税率
        dynamicObject.set("tax_rate", invoiceJson.getBigDecimal("taxRate"));

        // 税额
        dynamicObject.set("tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "taxAmount", "totalTaxAmount"));

        // 购买方纳税人名称
        dynamicObject.set("purchaser_name", getJSONStringValue(invoiceJson, "buyerName", "purchaserName"));

        // 购买方统一社会信用代码/纳税人识别号
        dynamicObject.set("purch_unifie_soc_cre_code", getJSONValue(invoiceJson, String.class, "purchaserUnifiedSocialCreditCode", "buyerTaxNo"));

        // 购买方方地址/电话
        dynamicObject.set("purchaser_addr_phone_num", invoiceJson.getString("purchaserAddressPhoneNum"));

        // 购买方开户行及账号
        dynamicObject.set("purc_deposit_bank_acc", invoiceJson.getString("purchaserDepositBankAccNum"));

        // 销售方纳税人名称
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "sellerName", "salerName")))
        {
            // The seller fields are guarded in this pass as well as in setMainFieldValue, but are
            // written to seller_name and seller_unif_soc_cre_code here instead of the saler_*
            // fields.
            dynamicObject.set("seller_name", getJSONValue(invoiceJson, String.class, "sellerName", "salerName"));
        }

        // 销售方统一社会信用代码/纳税人识别号
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo")))
        {
            dynamicObject.set("seller_unif_soc_cre_code",
                getJSONValue(invoiceJson, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"));
        }

        // 销售方地址/电话
        dynamicObject.set("seller_addr_phone_num", invoiceJson.getString("sellerAddressPhoneNum"));

        // 销售方开户行及账号
        dynamicObject.set("seller_deposit_bank_acc", invoiceJson.getString("sellerDepositBankAndAccountNum"));

        // 原票发票号码
        dynamicObject.set("original_invoice_no", invoiceJson.getString("originalInvoiceNo"));

        // 备注
        dynamicObject.set("remark", kd.bos.dataentity.utils.StringUtils.substring(invoiceJson.getString("remark"), 0, 300));

        // 发票状态
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        // The same "0" default as in setMainFieldValue. It is applied here too because either pass
        // may be the one that runs.
        if (StringUtils.isEmpty(invoiceStatus))
        {
            invoiceStatus = "0";
        }
        dynamicObject.set("invoice_status", invoiceStatus);

        // 税务状态如果未设置给默认值
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status")))
        {
            // The default "01" applies only when neither super.setTaxRecordedStatus nor earlier
            // mapping left a non-blank status.
            dynamicObject.set("tax_recorded_status", "01");
        }

        // Drawer is copied only when non-empty, keeping any stored drawer. Remitter and payee
        // below are overwritten unconditionally, including with null.
        String drawer = invoiceJson.getString("drawer");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(drawer))
        {
            dynamicObject.set("drawer", drawer);
        }
        dynamicObject.set("remitter", invoiceJson.getString("remitter"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
    }

    /**
     * Rows come from the "goodsItems" JSON array into the "goodsItems" entry collection. A missing
     * key leaves existing rows; a present array, even an empty one, replaces all of them. Unlike
     * the toll items, no item is skipped, so seq runs 0..n-1 without gaps.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject)
    {
        JSONArray goodsItems = invoiceJson.getJSONArray("goodsItems");
        if (goodsItems != null)
        {
            DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("goodsItems");
            // 清空实体集合重新插入
            collection.clear();

            for (int i = 0; i < goodsItems.size(); i++)
            {
                JSONObject itemJson = goodsItems.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                itemObject.set("seq", i);
                itemObject.set("goods_code", itemJson.getString("goodsCode"));
                itemObject.set("goods_name", itemJson.getString("goodsName"));
                itemObject.set("spec_model", itemJson.getString("specModel"));
                itemObject.set("unit", getObject(itemJson, "unit", String.class));
                itemObject.set("unit_price", getObject(itemJson, "unitPrice", BigDecimal.class));
                itemObject.set("num", getObject(itemJson, "num", BigDecimal.class));
                itemObject.set("tax_amount_item", getObject(itemJson, "taxAmount", BigDecimal.class));
                itemObject.set("tax_rate_item", getObject(itemJson, "taxRate", BigDecimal.class));
                itemObject.set("detail_amount_item", getObject(itemJson, "detailAmount", BigDecimal.class));
                itemObject.set("zerotaxrate_flag", itemJson.getString("zeroTaxRateFlag"));
                itemObject.set("discount_type", itemJson.getString("discountType"));
            }
        }
    }

    /**
     * Converts a Chinese business type to its code: "售" to "1", "退" to "2" and "改签" to "3". Any
     * other input, including an existing code or null, is returned unchanged.
     */
    public static String getBusinessTypeCode(String businessType)
    {
        String businessTypeCode = businessType;

        // 中文经营方式转换为编码
        if ("售".equals(businessType))
        {
            businessTypeCode = "1";
        }
        if ("退".equals(businessType))
        {
            businessTypeCode = "2";
        }
        if ("改签".equals(businessType))
        {
            businessTypeCode = "3";
        }
        return businessTypeCode;
    }

    /**
     * Looks up an existing record of this service's entity by tenant number and invoice number,
     * and returns it fully loaded. When none matches, it returns a new object stamped with the
     * current tenant and a serial number.
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson)
    {
        String entityId = InputInvoiceTypeEnum.getEntity(this.invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        // 查询是否已有相同发票号码
        String invoiceNo = invoiceJson.getString("invoiceNo");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);

        // 查询已有发票的id
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceNoFilter});

        DynamicObject invoiceDynamicObject = null;
        if (null == idObject)
        {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            // The serial number is assigned only to new objects, so a reloaded invoice keeps the
            // serial number it already had.
            setSerialNo(invoiceJson, invoiceDynamicObject);
        }
        else
        {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }
}
