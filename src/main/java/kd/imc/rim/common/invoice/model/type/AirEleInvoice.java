/*
 * Holds one air e-ticket itinerary invoice as a plain bean, each private field read or replaced
 * directly by its getter and setter with no validation or copying. Field annotations declare the
 * sources of values: RecognitionConvert lists recognition-result keys and CheckConvert lists
 * check-result keys, in priority order. Fields marked NullValidate (invoiceType, invoiceNo,
 * invoiceDate and totalAmount) are the required ones. Head fields such as placeOfDeparture hold
 * single values, while the items array holds segment details.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 数电发票（航空运输电子客票行程单）
 */
public class AirEleInvoice {

    /**
     * 识别请求流水号
     */
    @RecognitionConvert(keys = {"serialNo", "invoiceId"})
    @CheckConvert(keys = "serialNo")
    private String serialNo;

    /**
     * 发票票种
     */
    @NullValidate
    private Long invoiceType;

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceNo")
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;

    /**
     * 开票日期
     */
    @NullValidate
    @RecognitionConvert(keys = "invoiceDate")
    @CheckConvert(keys = {"invoiceDate", "kprq"})
    private Date invoiceDate;

    /**
     * 发票状态
     */
    @RecognitionConvert(keys = "invoiceStatus")
    @CheckConvert(keys = "invoiceStatus")
    private String invoiceStatus;

    /**
     * 蓝字（0）或红字（1）
     */
    @CheckConvert(keys = "type")
    private String type;

    /**
     * 国内国际标识
     */
    @RecognitionConvert(keys = "internationalFlag")
    @CheckConvert(keys = {"internationalFlag", "gngjbz"})
    private String internationalFlag;

    /**
     * GP单号
     */
    @RecognitionConvert(keys = "gpOrderNo")
    @CheckConvert(keys = {"gpOrderNo", "gpdh"})
    private String gpOrderNo;

    /**
     * 开票状态
     */
    @RecognitionConvert(keys = "issuingStatus")
    @CheckConvert(keys = "issuingStatus")
    private String issuingStatus;

    /**
     * 旅客姓名
     */
    @RecognitionConvert(keys = "customerName")
    @CheckConvert(keys = {"customerName", "xm"})
    private String customerName;

    /**
     * 有效身份证件号码
     */
    @RecognitionConvert(keys = "customerIdentityNum")
    @CheckConvert(keys = {"customerIdentityNum", "zjhm"})
    private String customerIdentityNum;

    /**
     * 签注
     */
    @RecognitionConvert(keys = "endorsement")
    @CheckConvert(keys = {"endorsement", "qz"})
    private String endorsement;

    /**
     * 出发地
     */
    @RecognitionConvert(keys = "placeOfDeparture")
    @CheckConvert(keys = {"placeOfDeparture", "sfz"})
    private String placeOfDeparture;

    /**
     * 目的地
     */
    @RecognitionConvert(keys = "destination")
    @CheckConvert(keys = {"destination", "mdz"})
    private String destination;

    /**
     * 承运人
     */
    @RecognitionConvert(keys = "carrier")
    @CheckConvert(keys = {"carrier", "cyr"})
    private String carrier;

    /**
     * 航班号
     */
    @RecognitionConvert(keys = "flightNum")
    @CheckConvert(keys = {"flightNum", "hbh"})
    private String flightNum;

    /**
     * 座位等级
     */
    @RecognitionConvert(keys = "seatGrade")
    @CheckConvert(keys = {"seatGrade", "zwdj"})
    private String seatGrade;

    /**
     * 座位等级名称
     */
    @RecognitionConvert(keys = "seatGradeName")
    @CheckConvert(keys = "seatGradeName")
    private String seatGradeName;

    /**
     * 乘机日期
     */
    @RecognitionConvert(keys = "carrierDate")
    @CheckConvert(keys = {"carrierDate", "cyrq"})
    private Date carrierDate;

    /**
     * 乘机时间
     */
    @RecognitionConvert(keys = "airTime")
    @CheckConvert(keys = {"airTime", "qfsj"})
    private String airTime;

    /**
     * 客票级别/客票类别
     */
    @RecognitionConvert(keys = "fareBasis")
    @CheckConvert(keys = {"fareBasis", "kpjbkplb"})
    private String fareBasis;

    /**
     * 免费行李额
     */
    @RecognitionConvert(keys = "freeBaggageAllowance")
    @CheckConvert(keys = {"freeBaggageAllowance", "mfxle"})
    private String freeBaggageAllowance;

    /**
     * 航段
     */
    @RecognitionConvert(keys = "flightSegment")
    @CheckConvert(keys = {"flightSegment", "hd"})
    private String flightSegment;

    /**
     * 客票生效日期
     */
    @RecognitionConvert(keys = "effectiveDate")
    @CheckConvert(keys = {"effectiveDate", "kpsxrq"})
    private Date effectiveDate;

    /**
     * 有效截止日期
     */
    @RecognitionConvert(keys = "expirationDate")
    @CheckConvert(keys = {"expirationDate", "yxjzrq"})
    private Date expirationDate;

    /**
     * 电子客票号码
     */
    @RecognitionConvert(keys = "electronicTicketNum")
    @CheckConvert(keys = {"electronicTicketNum", "dzkphm"})
    private String electronicTicketNum;

    /**
     * 验证码
     */
    @RecognitionConvert(keys = "verificationCode")
    @CheckConvert(keys = {"verificationCode", "yzm"})
    private String verificationCode;

    /**
     * 提示信息
     */
    @RecognitionConvert(keys = "promptInformation")
    @CheckConvert(keys = {"promptInformation", "tsxx"})
    private String promptInformation;

    /**
     * 保险费
     */
    @RecognitionConvert(keys = "insurancePremium")
    @CheckConvert(keys = {"insurancePremium", "bxf"})
    private BigDecimal insurancePremium;

    /**
     * 销售网点代号
     */
    @RecognitionConvert(keys = "salesUnitCode")
    @CheckConvert(keys = {"salesUnitCode", "xswddh"})
    private String salesUnitCode;

    /**
     * 填开单位
     */
    @RecognitionConvert(keys = "fillingUnit")
    @CheckConvert(keys = {"fillingUnit", "tkdw"})
    private String fillingUnit;

    /**
     * 票价
     */
    @RecognitionConvert(keys = "ticketPrice")
    @CheckConvert(keys = {"ticketPrice", "pj"})
    private BigDecimal ticketPrice;

    /**
     * 燃油附加费
     */
    @RecognitionConvert(keys = "fuelSurcharge")
    @CheckConvert(keys = {"fuelSurcharge", "ryfjf"})
    private BigDecimal fuelSurcharge;

    /**
     * 民航发展基金
     */
    @RecognitionConvert(keys = "airportConstructionFee")
    @CheckConvert(keys = {"airportConstructionFee", "mhfzjj"})
    private BigDecimal airportConstructionFee;

    /**
     * 其他税费
     */
    @RecognitionConvert(keys = "otherTotalTaxAmount")
    @CheckConvert(keys = {"otherTotalTaxAmount", "otherTaxAmount"})
    private BigDecimal otherTotalTaxAmount;

    /**
     * 增值税税率
     */
    @RecognitionConvert(keys = "taxRate")
    @CheckConvert(keys = "taxRate")
    private BigDecimal taxRate;

    /**
     * 金额（不含税）
     */
    @RecognitionConvert(keys = {"invoiceAmount", "amount"})
    @CheckConvert(keys = {"invoiceAmount", "amount", "hjje"})
    private BigDecimal invoiceAmount;

    /**
     * 增值税税额
     */
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount", "hjse"})
    private BigDecimal totalTaxAmount;

    /**
     * 合计
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    @CheckConvert(keys = {"totalAmount", "jshj"})
    private BigDecimal totalAmount;

    /**
     * 含税合计
     */
    @RecognitionConvert(keys = "totalTaxInclAmount")
    @CheckConvert(keys = "totalTaxInclAmount")
    private BigDecimal totalTaxInclAmount;

    /**
     * 销售方名称
     */
    @RecognitionConvert(keys = "salerName")
    @CheckConvert(keys = {"salerName", "xsfmc"})
    private String salerName;

    /**
     * 销售方纳税人识别号
     */
    @RecognitionConvert(keys = "salerTaxNo")
    @CheckConvert(keys = {"salerTaxNo", "xsfnsrsbh"})
    private String salerTaxNo;

    /**
     * 购买方名称
     */
    @RecognitionConvert(keys = "buyerName")
    @CheckConvert(keys = {"buyerName", "gmfmc"})
    private String buyerName;

    /**
     * 购买方统一社会信用代码/纳税人识别号
     */
    @RecognitionConvert(keys = "buyerTaxNo")
    @CheckConvert(keys = {"buyerTaxNo", "gmfnsrsbh"})
    private String buyerTaxNo;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = "drawer")
    @CheckConvert(keys = {"drawer", "kpr"})
    private String drawer;

    /**
     * 备注
     */
    @RecognitionConvert(keys = "remark")
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    /**
     * 原发票号码（红字发票）
     */
    @RecognitionConvert(keys = "originalInvoiceNo")
    @CheckConvert(keys = "originalInvoiceNo")
    private String originalInvoiceNo;

    /**
     * 货物明细（项目、金额、税率、税额）
     */
    @RecognitionConvert(keys = "goodsItems")
    @CheckConvert(keys = "goodsItems")
    private JSONArray goodsItems;

    /**
     * 航段明细
     */
    private JSONArray items;

    /**
     * Recognition keys are serialNo then invoiceId; the only check key is serialNo.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * invoiceType carries no RecognitionConvert or CheckConvert keys, yet it is marked
     * NullValidate, so neither result type names a key that supplies this required value.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Required; check results may supply it under invoiceNo or fphm, recognition results only
     * under invoiceNo.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing it changes this invoice; keys are
     * invoiceDate, plus kprq for check.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the caller's Date reference, so the caller's later changes show through here.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Both annotations declare the single key invoiceStatus, with no alternate check key.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * Unlike most fields, only CheckConvert declares a key here (type); no recognition key is
     * declared.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Check key order is internationalFlag first and gngjbz second; recognition has only
     * internationalFlag.
     */
    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    /**
     * Keys are gpOrderNo, plus gpdh for check; AirEleGBConvert copies a query key of the same name
     * to gpOrderNumber.
     */
    public String getGpOrderNo() {
        return gpOrderNo;
    }

    public void setGpOrderNo(String gpOrderNo) {
        this.gpOrderNo = gpOrderNo;
    }

    /**
     * Both annotations declare the single key issuingStatus.
     */
    public String getIssuingStatus() {
        return issuingStatus;
    }

    public void setIssuingStatus(String issuingStatus) {
        this.issuingStatus = issuingStatus;
    }

    /**
     * Keys are customerName, plus xm for check.
     */
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * Keys are customerIdentityNum, plus zjhm for check; AirEleGBConvert copies a query key of
     * this name to idNumber.
     */
    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    /**
     * Keys are endorsement, plus qz for check; AirEleGBConvert copies the same key to endorsement.
     */
    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    /**
     * A single head-level value with keys placeOfDeparture and sfz; AirEleGBConvert reads this key
     * only inside each items entry, mapped to departure.
     */
    public String getPlaceOfDeparture() {
        return placeOfDeparture;
    }

    public void setPlaceOfDeparture(String placeOfDeparture) {
        this.placeOfDeparture = placeOfDeparture;
    }

    /**
     * Keys are destination, plus mdz for check; AirEleGBConvert also reads this key per segment.
     */
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Keys are carrier, plus cyr for check; AirEleGBConvert also reads it per segment.
     */
    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /**
     * Keys are flightNum, plus hbh for check; AirEleGBConvert maps a segment key flightNum to
     * flightNumber.
     */
    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    /**
     * Keys are seatGrade, plus zwdj for check; AirEleGBConvert maps a segment key seatGrade to
     * seatClass.
     */
    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * Only the key seatGradeName is declared, with no short check key, unlike seatGrade.
     */
    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    /**
     * Returns the stored Date reference, not a copy; keys are carrierDate, plus cyrq for check.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    /**
     * Held as a String, not a Date, unlike carrierDate; keys are airTime, plus qfsj for check.
     */
    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    /**
     * Keys are fareBasis, plus kpjbkplb for check.
     */
    public String getFareBasis() {
        return fareBasis;
    }

    public void setFareBasis(String fareBasis) {
        this.fareBasis = fareBasis;
    }

    /**
     * Held as a String; keys are freeBaggageAllowance, plus mfxle for check.
     */
    public String getFreeBaggageAllowance() {
        return freeBaggageAllowance;
    }

    public void setFreeBaggageAllowance(String freeBaggageAllowance) {
        this.freeBaggageAllowance = freeBaggageAllowance;
    }

    /**
     * Keys are flightSegment, plus hd for check.
     */
    public String getFlightSegment() {
        return flightSegment;
    }

    public void setFlightSegment(String flightSegment) {
        this.flightSegment = flightSegment;
    }

    /**
     * Returns the stored Date reference; keys are effectiveDate, plus kpsxrq for check.
     */
    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    /**
     * Returns the stored Date reference; keys are expirationDate, plus yxjzrq for check.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Keys are electronicTicketNum, plus dzkphm for check; AirEleGBConvert maps this key to
     * electronicTicketNumber.
     */
    public String getElectronicTicketNum() {
        return electronicTicketNum;
    }

    public void setElectronicTicketNum(String electronicTicketNum) {
        this.electronicTicketNum = electronicTicketNum;
    }

    /**
     * Keys are verificationCode, plus yzm for check.
     */
    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Keys are promptInformation, plus tsxx for check.
     */
    public String getPromptInformation() {
        return promptInformation;
    }

    public void setPromptInformation(String promptInformation) {
        this.promptInformation = promptInformation;
    }

    /**
     * A BigDecimal with keys insurancePremium and bxf; AirEleGBConvert copies the key
     * insurancePremium unchanged.
     */
    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    /**
     * Keys are salesUnitCode, plus xswddh for check.
     */
    public String getSalesUnitCode() {
        return salesUnitCode;
    }

    public void setSalesUnitCode(String salesUnitCode) {
        this.salesUnitCode = salesUnitCode;
    }

    /**
     * Keys are fillingUnit, plus tkdw for check.
     */
    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    /**
     * Keys are ticketPrice, plus pj for check; AirEleGBConvert maps ticketPrice to fare.
     */
    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    /**
     * Keys are fuelSurcharge, plus ryfjf for check.
     */
    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    /**
     * Keys are airportConstructionFee, plus mhfzjj for check; AirEleGBConvert maps this key to
     * civilAviationDevelopmentFund.
     */
    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    /**
     * Check keys are otherTotalTaxAmount then otherTaxAmount; AirEleGBConvert maps
     * otherTotalTaxAmount to otherTaxes.
     */
    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    /**
     * Only the key taxRate is declared for both result types.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Recognition keys are invoiceAmount then amount, and check adds hjje third; a check result
     * holding only amount and hjje gives the amount value, as the earlier key wins.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * Recognition keys are totalTaxAmount then taxAmount, and check adds hjse; AirEleGBConvert
     * reads taxAmount, not totalTaxAmount, for totalTaxAm.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * Required; keys are totalAmount, plus jshj for check. It is kept apart from
     * totalTaxInclAmount, which has its own single key.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Only the key totalTaxInclAmount is declared for both result types.
     */
    public BigDecimal getTotalTaxInclAmount() {
        return totalTaxInclAmount;
    }

    public void setTotalTaxInclAmount(BigDecimal totalTaxInclAmount) {
        this.totalTaxInclAmount = totalTaxInclAmount;
    }

    /**
     * Keys are salerName, plus xsfmc for check.
     */
    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    /**
     * Keys are salerTaxNo, plus xsfnsrsbh for check.
     */
    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * Keys are buyerName, plus gmfmc for check; AirEleGBConvert copies buyerName unchanged.
     */
    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * Keys are buyerTaxNo, plus gmfnsrsbh for check; AirEleGBConvert maps buyerTaxNo to
     * buyerIdNum.
     */
    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * Keys are drawer, plus kpr for check.
     */
    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * Keys are remark, plus bz for check.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Only the key originalInvoiceNo is declared for both result types.
     */
    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Returns the stored array itself, so a caller editing it changes this invoice; both
     * annotations use the key goodsItems.
     */
    public JSONArray getGoodsItems() {
        return goodsItems;
    }

    public void setGoodsItems(JSONArray goodsItems) {
        this.goodsItems = goodsItems;
    }

    /**
     * No key annotations; AirEleGBConvert reads an items array whose objects carry keys such as
     * placeOfDeparture and flightNum, one per segment.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Stores the given array reference as is; null is accepted and kept.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
