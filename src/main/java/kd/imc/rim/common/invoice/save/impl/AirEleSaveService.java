/*
 * Maps an air electronic itinerary invoice, given as a fastjson object, onto a platform
 * DynamicObject by overriding the save hooks of InvoiceSaveService. getInvoiceDynamicObject loads
 * the record for the current tenant and invoice number, or creates one. setMainFieldValue fills
 * the summary fields, and setInvoiceFieldValue fills the detail entity, then calls
 * setInvoiceItemsValue to rebuild the segment and goods entries. Many fields are written only when
 * InvoiceConvertUtils.canUpdateData accepts the prev_check_status and the incoming value;
 * otherwise the value already on a loaded record stays. For invoices dated on or after a fixed
 * cutoff that carry no total including tax, setTotalTaxInclAmount derives that total from ticket
 * price, fuel surcharge and tax.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 数字发票航空电子行程单
 */
public class AirEleSaveService extends InvoiceSaveService {

    /**
     * Runs the base mapping first, so every field set below overrides whatever the parent wrote
     * under the same name. The status text is replaced by the code from
     * TaxInvoiceConvertUtil.getInvoiceStateByCN only when that lookup returns something non-empty;
     * otherwise the raw incoming text is stored as is.
     */
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // 主表
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        String invoiceStatus = invoiceJson.getString("invoiceStatus");// 发票状态
        String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
        if (StringUtils.isNotEmpty(invoiceStateByCN)) {
            invoiceStatus = invoiceStateByCN;
        }
        dynamicObject.set("invoice_status", invoiceStatus);
        // begind 航空电子行程单
        dynamicObject.set("international_flag", invoiceJson.getString("internationalFlag")); // 国际标识
        dynamicObject.set("gp_order_no", invoiceJson.getString("gpOrderNo")); // 客票电子订单号
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo")); // 发票号码
        dynamicObject.set("issuing_status", invoiceJson.getString("issuingStatus")); // 开票状态
        dynamicObject.set("customer_name", invoiceJson.getString("customerName")); // 乘机人
        dynamicObject.set("customer_identity_num", invoiceJson.getString("customerIdentityNum")); // 证件号
        dynamicObject.set("endorsement", invoiceJson.getString("endorsement")); // 签注或变更
        dynamicObject.set("place_of_departure", invoiceJson.getString("placeOfDeparture")); // 出发地
        dynamicObject.set("destination", invoiceJson.getString("destination")); // 目的地
        dynamicObject.set("carrier", invoiceJson.getString("carrier")); // 承运人
        dynamicObject.set("flight_num", invoiceJson.getString("flightNum")); // 航班号
        // Seat grade is written only when canUpdateData accepts the previous check status together
        // with the incoming grade, so a record that is not accepted keeps its stored grade.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("seatGrade"))) {
            dynamicObject.set("seat_grade", invoiceJson.getString("seatGrade")); // 座位等级
        }

        // 座位等级名称,优先取返回的，没有则现取转换后的
        String gradeName = invoiceJson.getString("seatGradeName");
        // The returned seatGradeName wins; only when it is empty is a name derived from the seat
        // grade code and the flight number through AirConvertService.
        if (StringUtils.isEmpty(gradeName)) {
            gradeName = AirConvertService.convertSeatName(DynamicObjectUtil.fieldToString(invoiceJson.getString("seatGrade")), invoiceJson.getString("flightNum"));
        }

        boolean reviseFlag = false;
        String isRevise = invoiceJson.getString("isReviseFlag");
        // Revision mode is on only when isReviseFlag is exactly "1"; any other value, null
        // included, leaves it off.
        reviseFlag = StringUtils.isNotEmpty(isRevise) && "1".equals(isRevise);

        // In revision mode this regular update is skipped, but the check below can still write the
        // name.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), gradeName) && !reviseFlag) {
            dynamicObject.set("seat_grade_name", gradeName); // 座位等级
        }
        // 手动更新或者实体内座位等级名称为空，则都使用转义后的名称，
        String gradeNameDb = dynamicObject.getString("seat_grade_name");
        // A manual update (handUpdateFlag "1") or an empty stored name forces the derived name in,
        // bypassing both canUpdateData and the revision flag, so a revised record never ends up
        // with a blank seat grade name.
        if ("1".equals(invoiceJson.getString("handUpdateFlag")) || StringUtils.isEmpty(gradeNameDb)) {
            dynamicObject.set("seat_grade_name", gradeName);
        }

        dynamicObject.set("carrier_date", invoiceJson.getDate("carrierDate")); // 承运日期
        dynamicObject.set("air_time", invoiceJson.getString("airTime")); // 时间
        dynamicObject.set("fare_basis", invoiceJson.getString("fareBasis")); // 票价基础
        dynamicObject.set("free_bag_allowance", invoiceJson.getString("freeBaggageAllowance")); // 免费行李额

        // dateFlag selects the derived-total path below: it is true only for a non-null invoice
        // date at or after the fixed cutoff. A null date, or a failed parse of the cutoff text,
        // leaves it false.
        Date invoiceDate = invoiceJson.getDate("invoiceDate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean dateFlag = false;
        try {
            Date date = sdf.parse("2025-07-28 00:00:00");
            if (invoiceDate != null && invoiceDate.compareTo(date) >= 0) {
                dateFlag = true;
            }
        } catch (ParseException e) {
        }

        BigDecimal invoiceAmount = getObject(invoiceJson, "invoiceAmount", BigDecimal.class);
        String ticketPrice = invoiceJson.getString("ticketPrice");
        String fuelSurcharge = invoiceJson.getString("fuelSurcharge");
        // Tax is read once under the keys totalTaxAmount and taxAmount and handed to
        // setTotalTaxInclAmount, which may add it into a derived total.
        BigDecimal taxAmount = getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount");
        // 2025年7月28日及之后开具发票，价税合计为空，使用票价与燃油附加费计算
        if (dateFlag && BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(invoiceJson.get("totalTaxInclAmount"))) == 0) {
            setTotalTaxInclAmount(dynamicObject, invoiceJson, ticketPrice, fuelSurcharge, taxAmount, invoiceAmount);
        } else {
            //设置票价
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("ticketPrice"))) {
                dynamicObject.set("ticket_price", ticketPrice);
            }
            // 当前发票实发金额
            dynamicObject.set("invoice_amount", invoiceAmount);
            //价税合计
            dynamicObject.set("total_tax_incl_amount", BigDecimalUtil.transDecimal(invoiceJson.get("totalTaxInclAmount")));
        }

        // Fuel surcharge, tax rate and the fees below use the same canUpdateData gate, each keyed
        // on its own incoming value.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("fuelSurcharge"))) {
            dynamicObject.set("fuel_surcharge", getObject(invoiceJson, "fuelSurcharge", BigDecimal.class)); // 燃油附加费
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("taxRate"))) {
            dynamicObject.set("tax_rate", getObject(invoiceJson, "taxRate", BigDecimal.class)); // 税率
        }
        // Tax amount has no gate and is overwritten on every save.
        dynamicObject.set("tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount")); // 税额

        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("airportConstructionFee"))) {
            dynamicObject.set("airport_construction_fee", getObject(invoiceJson, "airportConstructionFee", BigDecimal.class)); // 机场建设费
        }

        // The same two keys are read once as text for the gate and again as a number for the
        // stored value.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), getJSONValue(invoiceJson, String.class, "otherTaxAmount", "otherTotalTaxAmount"))) {
            dynamicObject.set("other_total_tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "otherTaxAmount", "otherTotalTaxAmount")); // 其他税额
        }
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class)); // 总额
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("electronicTicketNum"))) {
            dynamicObject.set("electronic_ticket_num", invoiceJson.getString("electronicTicketNum")); // 电子客票号码
        }
        dynamicObject.set("verification_code", invoiceJson.getString("verificationCode")); // 验证码编号
        dynamicObject.set("purchaser_name", getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName")); //购方名称
        // Buyer credit code falls back to buyerTaxNo when purchaserUnifiedSocialCreditCode is
        // empty; the seller code below falls back to salerTaxNo in the same way.
        String purchaserUnifiedSocialCreditCode = invoiceJson.getString("purchaserUnifiedSocialCreditCode");
        if (StringUtils.isEmpty(purchaserUnifiedSocialCreditCode)) {
            purchaserUnifiedSocialCreditCode = invoiceJson.getString("buyerTaxNo");
        }
        dynamicObject.set("pur_unified_cre_code", purchaserUnifiedSocialCreditCode);//购方统一社会信用代码
        String salesUnitCode = invoiceJson.getString("salesUnitCode");
        if (StringUtils.isEmpty(salesUnitCode)) {
            salesUnitCode = invoiceJson.getString("salerTaxNo");
        }

        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), salesUnitCode)) {
            dynamicObject.set("sales_unit_code", salesUnitCode);//销售方统一社会信用代码
        }
        // A single date read from issueDate or invoiceDate fills both issue_date and invoice_date.
        Date tkrq = getIssueDate(invoiceJson);
        setInvoiceDate(tkrq, dynamicObject, "issue_date");
        setInvoiceDate(tkrq, dynamicObject, "invoice_date");
        dynamicObject.set("promptinformation", invoiceJson.getString("promptInformation")); //消息提示 直接取的是提示信息
        dynamicObject.set("promptinformation", invoiceJson.getString("promptInformation"));
        //保险费
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("insurancePremium"))) {
            dynamicObject.set("insurance_premium", getObject(invoiceJson, "insurancePremium", BigDecimal.class));
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("fillingUnit"))) {
            dynamicObject.set("filling_unit", invoiceJson.getString("fillingUnit"));// 填开单位
        }
        String sellerName = invoiceJson.getString("sellerName");
        if (StringUtils.isEmpty(sellerName)) {
            sellerName = invoiceJson.getString("salerName");
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), sellerName)) {
            dynamicObject.set("seller_name", sellerName); // 销方
        }

        // Entry rows are rebuilt after the header fields, so the header is fully set when they are
        // written.
        setInvoiceItemsValue(invoiceJson, dynamicObject);

        // The default "01" is applied only when the status is blank, so a status already on a
        // loaded record survives a re-save.
        if (org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");//默认未入账
        }
        // Remark is cut to its first 300 characters here; setMainFieldValue keeps up to 1024 for
        // the summary field.
        dynamicObject.set("remark", kd.bos.dataentity.utils.StringUtils.substring(invoiceJson.getString("remark"), 0, 300));

        dynamicObject.set("flight_segment", invoiceJson.getString("flightSegment"));//航段
        dynamicObject.set("effective_date", invoiceJson.getDate("effectiveDate"));//有效日期
        dynamicObject.set("expiration_date", invoiceJson.getDate("expirationDate"));//失效日期
        String drawer = invoiceJson.getString("drawer");//开票人
        // Drawer is written only when non-empty, so an incoming blank never erases a stored
        // drawer.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(drawer)){
            dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        }
        dynamicObject.set("remitter", invoiceJson.getString("remitter"));//汇款人
        dynamicObject.set("payee", invoiceJson.getString("payee"));//收款人
        dynamicObject.set("original_invoice_no", invoiceJson.getString("originalInvoiceNo"));//原发票号码
        // end 航空电子行程单
    }

    /**
     * 设置税价合计
     */
    private void setTotalTaxInclAmount(DynamicObject dynamicObject, JSONObject invoiceJson, String ticketPrice,
                                       String fuelSurcharge, BigDecimal taxAmount, BigDecimal invoiceAmount) {
        // Works on BigDecimal values after transDecimal, which the zero comparisons below rely on.
        // The total is derived only while the stored total compares equal to zero, so a total
        // already on the record is never recalculated. The arguments fuelSurcharge and ticketPrice
        // come in as text.
        taxAmount = BigDecimalUtil.transDecimal(taxAmount);
        // 获取已保存的 价税合计
        BigDecimal totalTaxInclAmount = BigDecimalUtil.transDecimal(dynamicObject.get("total_tax_incl_amount"));
        // 如果当前发票有值，则用当前发票的
        if (!StringUtils.isEmpty(ticketPrice) && !StringUtils.isEmpty(fuelSurcharge)) {
            // This path needs both ticket price and fuel surcharge as non-empty text in the
            // incoming invoice.
            BigDecimal ticketPriceDecimal = BigDecimalUtil.transDecimal(ticketPrice);
            BigDecimal fuelSurchargeDecimal = BigDecimalUtil.transDecimal(fuelSurcharge);
            // If canUpdateData rejects the incoming price, nothing is written and no total is
            // derived on this path.
            if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("ticketPrice"))) {
                //设置票价
                dynamicObject.set("ticket_price", ticketPriceDecimal);
                // 判断如果原价税合计为空，则重新计算
                if (BigDecimal.ZERO.compareTo(totalTaxInclAmount) == 0) {
                    // Example: ticket price 500, fuel surcharge 30 and tax 47.70 give a total of
                    // 577.70, and invoice_amount becomes 530, the total without tax.
                    totalTaxInclAmount = ticketPriceDecimal.add(fuelSurchargeDecimal).add(taxAmount);
                    // 价税合计
                    dynamicObject.set("total_tax_incl_amount", totalTaxInclAmount);
                    // 当前发票实发金额
                    invoiceAmount = ticketPriceDecimal.add(fuelSurchargeDecimal);
                    dynamicObject.set("invoice_amount", invoiceAmount);
                }
            }
        } else {
            // 如果当前发票无票价数据，并且原始数据有，则用原始数据重新计算价税合计
            BigDecimal ticketPriceDb = BigDecimalUtil.transDecimal(dynamicObject.get("ticket_price"));
            // With no incoming price or surcharge, the stored ticket_price and fuel_surcharge are
            // used together with the incoming tax.
            BigDecimal fuelSurchargeDb = BigDecimalUtil.transDecimal(dynamicObject.get("fuel_surcharge"));
            // 判断如果原票价税合计为空，则重新计算
            if (BigDecimal.ZERO.compareTo(ticketPriceDb) != 0 && BigDecimal.ZERO.compareTo(totalTaxInclAmount) == 0) {
                // The same sum as above, for example a stored price of 800, stored surcharge of 0
                // and tax of 72 give a total of 872 and an invoice amount of 800. The guard
                // requires a non-zero stored price, so an empty record gets no derived total.
                totalTaxInclAmount = ticketPriceDb.add(fuelSurchargeDb).add(taxAmount);
                // 价税合计
                dynamicObject.set("total_tax_incl_amount", totalTaxInclAmount);
                // 当前发票实发金额
                invoiceAmount = ticketPriceDb.add(fuelSurchargeDb);
                dynamicObject.set("invoice_amount", invoiceAmount);
            }
        }
    }

    /**
     * 从invoiceJson中获取开票日期
     */
    private Date getIssueDate(JSONObject invoiceJson) {
        // The keys issueDate and invoiceDate are passed in that order to getJSONValue.
        return getJSONValue(invoiceJson, Date.class, "issueDate", "invoiceDate");
    }

    /**
     * Rebuilds the entry rows from the JSON arrays items and goodsItems. When an array is missing,
     * its existing rows are left untouched. When it is present, even empty, the collection is
     * cleared first, so rows are replaced rather than appended.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            // 获取分录
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                // seq starts at 0 and follows the order of the JSON array.
                itemObject.set("seq", i);
                itemObject.set("entry_place_of_departure", item.getString("placeOfDeparture")); // 出发地
                itemObject.set("entry_destination", item.getString("destination")); // 目的地
                itemObject.set("entry_carrier", item.getString("carrier")); // 承运人
                itemObject.set("entry_flight_num", item.getString("flightNum")); // 航班号
                // The gate uses the invoice-level prev_check_status and the invoice-level
                // seatGrade, not the item's, so every row takes the same decision.
                if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), invoiceJson.getString("seatGrade"))) {
                    itemObject.set("entry_seat_grade", item.getString("seatGrade")); // 座位等级
                }
                itemObject.set("entry_carrier_date", item.getDate("carrierDate")); //承运日期
                itemObject.set("entry_air_time", item.getString("airTime")); // 时间
                itemObject.set("entry_flight_segment", item.getString("flightSegment")); // 航段

                itemObject.set("entry_fare_basis", item.getString("fareBasis")); // 票价基础
                itemObject.set("entry_effective_date", item.getDate("effectiveDate")); // 有效日期
                itemObject.set("entry_expiration_date", item.getDate("expirationDate")); // 失效日期
                // 不存在时主表取值录入
                String freeBaggageAllowance = item.getString("freeBaggageAllowance");
                // An item without its own free baggage allowance inherits the invoice-level value.
                if(StringUtils.isEmpty(freeBaggageAllowance)){
                    freeBaggageAllowance = invoiceJson.getString("freeBaggageAllowance");
                }
                itemObject.set("entry_free_bag_allowance", freeBaggageAllowance);
            }
        }

        JSONArray goodsItems = invoiceJson.getJSONArray("goodsItems");
        if (goodsItems != null) {
            // 获取分录
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("goodsItems");
            // A null goodsItems collection is replaced by a fresh DynamicObjectCollection before
            // rows are added.
            if (collection == null) {
                collection = new DynamicObjectCollection();
            }
            collection.clear();
            for (int i = 0; i < goodsItems.size(); i++) {
                JSONObject item = goodsItems.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                itemObject.set("seq", i);
                itemObject.set("goods_code", item.getString("goodsCode")); // 项目编码
                itemObject.set("goods_name", item.getString("goodsName")); // 货物或应税劳务名称
                itemObject.set("spec_model", item.getString("specModel")); // 规格型号
                // Unit and the numeric goods fields go through getObject with a target type; plain
                // text fields are read directly.
                itemObject.set("unit", getObject(item, "unit", String.class));   //单位
                itemObject.set("unit_price", getObject(item, "unitPrice", BigDecimal.class));//单价
                itemObject.set("num", getObject(item, "num", BigDecimal.class));//物品数量
                itemObject.set("tax_amount_item", getObject(item, "taxAmount", BigDecimal.class));//物品税额
                itemObject.set("tax_rate_item", getObject(item, "taxRate", BigDecimal.class));//物品税率
                itemObject.set("detail_amount_item", getObject(item, "detailAmount", BigDecimal.class));//物品不含税金额
                itemObject.set("zerotaxrate_flag", item.getString("zeroTaxRateFlag"));//零税率标识
                itemObject.set("discount_type", item.getString("discountType"));//折扣类型
            }
        }

    }


    /**
     * Finds the record of this invoice type for the current tenant with the incoming invoice
     * number, or creates a new one.
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceNo = invoiceJson.getString("invoiceNo");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);

        // Only the id is queried; the full object is loaded separately below when a record exists.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id",
                new QFilter[]{tenantFilter, invoiceNoFilter});
        DynamicObject invDynObj;
        if (null == idObject) {
            // A new record gets the tenant number and a serial number only at creation; a loaded
            // record keeps its own.
            invDynObj = BusinessDataServiceHelper.newDynamicObject(entityId);
            invDynObj.set("tenant_no", tenantNo);//租户编号
            setSerialNo(invoiceJson, invDynObj);
        } else {
            // Loading the full record lets the set calls in the other methods update it in place,
            // and lets the gates there compare against stored values.
            invDynObj = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }

        return invDynObj;
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Place conversion runs when the configured recognition implementation is empty or equals
        // the named class, and the convertplace setting is "1".
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        boolean isAwsRecognition = kd.bos.util.StringUtils.isEmpty(recognitionImplStr) || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        // 是否转换归属地
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        if(isAwsRecognition && isConvertPlace){
            InvoiceCollectService collectService = new InvoiceCollectService();
            // convertPlace runs before the base mapping, so super.setMainFieldValue sees the
            // converted JSON.
            collectService.convertPlace(invoiceJson);
        }
        // After the base mapping, invoice date, tax total and status are rewritten with the same
        // key fallbacks and status lookup used in setInvoiceFieldValue.
        super.setMainFieldValue(invoiceJson, dynamicObject);
        Date tkrq = getIssueDate(invoiceJson);
        setInvoiceDate(tkrq, dynamicObject, "invoice_date");
        dynamicObject.set("total_tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount")); // 合计税额

        String invoiceStatus = invoiceJson.getString("invoiceStatus");// 发票状态
        String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
        if (StringUtils.isNotEmpty(invoiceStateByCN)) {
            invoiceStatus = invoiceStateByCN;
        }
        dynamicObject.set("invoice_status", invoiceStatus);

        // 购方名称
        dynamicObject.set("buyer_name", getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName"));
        // 购方信用代码
        String purchaserUnifiedSocialCreditCode = invoiceJson.getString("purchaserUnifiedSocialCreditCode");
        if (StringUtils.isEmpty(purchaserUnifiedSocialCreditCode)) {
            purchaserUnifiedSocialCreditCode = invoiceJson.getString("buyerTaxNo");
        }
        dynamicObject.set("buyer_tax_no", purchaserUnifiedSocialCreditCode);

        String sellerName = invoiceJson.getString("sellerName");
        if (StringUtils.isEmpty(sellerName)) {
            sellerName = invoiceJson.getString("salerName");
        }
        // The seller name, taken from sellerName or else salerName, passes through the same
        // canUpdateData gate as in the detail mapping.
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), sellerName)) {
            dynamicObject.set("saler_name", sellerName);//销方名称
        }

        String salesUnitCode = invoiceJson.getString("salesUnitCode");
        if (StringUtils.isEmpty(salesUnitCode)) {
            salesUnitCode = invoiceJson.getString("salerTaxNo");
        }
        // The seller code tries three keys in turn: salesUnitCode, salerTaxNo, then salerIdNo. The
        // detail mapping stops after the second.
        if (StringUtils.isEmpty(salesUnitCode)) {
            salesUnitCode = invoiceJson.getString("salerIdNo");
        }
        if (InvoiceConvertUtils.canUpdateData(invoiceJson.getString("prev_check_status"), salesUnitCode)) {
            dynamicObject.set("saler_tax_no", salesUnitCode);//销方信用代码
        }
        // The summary remark keeps up to 1024 characters, unlike the 300 kept in the detail
        // entity.
        dynamicObject.set("remark", kd.bos.dataentity.utils.StringUtils.substring(invoiceJson.getString("remark"), 0, 1024));//备注

    }
}
