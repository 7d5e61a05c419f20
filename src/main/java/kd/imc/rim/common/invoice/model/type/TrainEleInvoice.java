/*
 * Carries a rail passenger e-ticket invoice's trip, passenger, refund or change, amount and party
 * data as a mutable bean whose getters and setters only read and replace private fields. Nothing
 * is computed or checked here: the annotations supply key lists and @NullValidate marks for other
 * code, but the setters accept null on any field, including marked ones. Every field starts null.
 * Unlike the toll bean, this class has no invoice code, check code or machine number, so code that
 * handles several invoice beans cannot assume those accessors exist here. Mutable Date and
 * JSONArray values are shared between caller and instance, not copied.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 数电发票（铁路电子客票）
 */
public class TrainEleInvoice {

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
     * 业务类型（售、退、改签）
     */
    @RecognitionConvert(keys = "businessType")
    @CheckConvert(keys = {"businessType", "ywlxmc"})
    private String businessType;

    /**
     * 出发站
     */
    @RecognitionConvert(keys = "departureStation")
    @CheckConvert(keys = {"departureStation", "cfz"})
    private String departureStation;

    /**
     * 到达站
     */
    @RecognitionConvert(keys = "destinationStation")
    @CheckConvert(keys = {"destinationStation", "ddz"})
    private String destinationStation;

    /**
     * 出发站拼音
     */
    @RecognitionConvert(keys = "departureStationPhonics")
    @CheckConvert(keys = "departureStationPhonics")
    private String departureStationPhonics;

    /**
     * 到达站拼音
     */
    @RecognitionConvert(keys = "destinationStationPhonics")
    @CheckConvert(keys = "destinationStationPhonics")
    private String destinationStationPhonics;

    /**
     * 车次
     */
    @RecognitionConvert(keys = "trainNum")
    @CheckConvert(keys = {"trainNum", "cccc"})
    private String trainNum;

    /**
     * 乘车日期
     */
    @RecognitionConvert(keys = "trainTime")
    @CheckConvert(keys = {"trainTime", "rq"})
    private Date trainTime;

    /**
     * 开车时间
     */
    @RecognitionConvert(keys = "departureTime")
    @CheckConvert(keys = {"departureTime", "cfsj1"})
    private String departureTime;

    /**
     * 铁路电子客票票种
     */
    @RecognitionConvert(keys = "ticketType")
    @CheckConvert(keys = {"ticketType", "tldzkppzmc"})
    private String ticketType;

    /**
     * 空调特征
     */
    @RecognitionConvert(keys = "airConditCharacteristics")
    @CheckConvert(keys = {"airConditCharacteristics", "kttz"})
    private String airConditCharacteristics;

    /**
     * 席别
     */
    @RecognitionConvert(keys = "seatLevel")
    @CheckConvert(keys = {"seatLevel", "xb1"})
    private String seatLevel;

    /**
     * 车厢
     */
    @RecognitionConvert(keys = "carriage")
    @CheckConvert(keys = {"carriage", "cx"})
    private String carriage;

    /**
     * 席位
     */
    @RecognitionConvert(keys = "seat")
    @CheckConvert(keys = {"seat", "xw"})
    private String seat;

    /**
     * 折扣标识
     */
    @RecognitionConvert(keys = "discountMark")
    @CheckConvert(keys = "discountMark")
    private String discountMark;

    /**
     * 应退金额
     */
    @RecognitionConvert(keys = "amountRefunded")
    @CheckConvert(keys = {"amountRefunded", "ytje"})
    private BigDecimal amountRefunded;

    /**
     * 原票票价
     */
    @RecognitionConvert(keys = "originalTicketFare")
    @CheckConvert(keys = {"originalTicketFare", "yppj"})
    private BigDecimal originalTicketFare;

    /**
     * 原票出发站
     */
    @RecognitionConvert(keys = "originalTicketDepartureStation")
    @CheckConvert(keys = {"originalTicketDepartureStation", "ypcfz"})
    private String originalTicketDepartureStation;

    /**
     * 原票到达站
     */
    @RecognitionConvert(keys = "originalTicketDestinationStation")
    @CheckConvert(keys = {"originalTicketDestinationStation", "ypddz"})
    private String originalTicketDestinationStation;

    /**
     * 电子客票号
     */
    @RecognitionConvert(keys = "eleTicketNumber")
    @CheckConvert(keys = {"eleTicketNumber", "dzkph"})
    private String eleTicketNumber;

    /**
     * 旅客姓名
     */
    @RecognitionConvert(keys = "passengerName")
    @CheckConvert(keys = "passengerName")
    private String passengerName;

    /**
     * 有效身份证件号码
     */
    @RecognitionConvert(keys = "idNumber")
    @CheckConvert(keys = "idNumber")
    private String idNumber;

    /**
     * 开票单位
     */
    @RecognitionConvert(keys = "invoiceUnit")
    @CheckConvert(keys = "invoiceUnit")
    private String invoiceUnit;

    /**
     * 开票单位代码
     */
    @RecognitionConvert(keys = "invoiceUnitCode")
    @CheckConvert(keys = "invoiceUnitCode")
    private String invoiceUnitCode;

    /**
     * 票价（不含税）
     */
    @RecognitionConvert(keys = {"invoiceAmount", "amount"})
    @CheckConvert(keys = {"invoiceAmount", "amount", "hjje"})
    private BigDecimal invoiceAmount;

    /**
     * 税率
     */
    @RecognitionConvert(keys = "taxRate")
    @CheckConvert(keys = {"taxRate", "sl1"})
    private BigDecimal taxRate;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount", "hjse"})
    private BigDecimal totalTaxAmount;

    /**
     * 票价
     */
    @NullValidate
    @RecognitionConvert(keys = "totalAmount")
    @CheckConvert(keys = {"totalAmount", "jshj"})
    private BigDecimal totalAmount;

    /**
     * 销售方名称
     */
    @RecognitionConvert(keys = "salerName")
    @CheckConvert(keys = {"salerName", "xsfmc"})
    private String salerName;

    /**
     * 销售方统一社会信用代码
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
     * 购买方地址、电话
     */
    @RecognitionConvert(keys = "purchaserAddressPhoneNum")
    @CheckConvert(keys = {"purchaserAddressPhoneNum", "gmfdz"})
    private String purchaserAddressPhoneNum;

    /**
     * 购买方开户行及账号
     */
    @RecognitionConvert(keys = "purchaserDepositBankAccNum")
    @CheckConvert(keys = {"purchaserDepositBankAccNum", "gmfkhh"})
    private String purchaserDepositBankAccNum;

    /**
     * 销售方地址、电话
     */
    @RecognitionConvert(keys = "sellerAddressPhoneNum")
    @CheckConvert(keys = {"sellerAddressPhoneNum", "xsfdz"})
    private String sellerAddressPhoneNum;

    /**
     * 销售方开户行及账号
     */
    @RecognitionConvert(keys = "sellerDepositBankAndAccountNum")
    @CheckConvert(keys = {"sellerDepositBankAndAccountNum", "xsfkhh"})
    private String sellerDepositBankAndAccountNum;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = "drawer")
    @CheckConvert(keys = {"drawer", "kpr"})
    private String drawer;

    /**
     * 收款人
     */
    @RecognitionConvert(keys = "payee")
    @CheckConvert(keys = "payee")
    private String payee;

    /**
     * 汇款人
     */
    @RecognitionConvert(keys = "remitter")
    @CheckConvert(keys = "remitter")
    private String remitter;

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
     * 货物明细
     */
    @RecognitionConvert(keys = "goodsItems")
    @CheckConvert(keys = "goodsItems")
    private JSONArray goodsItems;

    /**
     * 行项目
     */
    private JSONArray items;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Returns a boxed Long that may be null; unboxing it into a long then throws
     * NullPointerException, and equals rather than == should be used to compare two values.
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns the stored Date instance; a setTime call on the result changes this invoice's date
     * as well.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBusinessType() {
        return businessType;
    }

    /**
     * Stored as free text; nothing here ties the business type to the refund and original-ticket
     * fields, so amountRefunded or the original stations may be set or left null whatever this
     * value says.
     */
    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getDepartureStation() {
        return departureStation;
    }

    public void setDepartureStation(String departureStation) {
        this.departureStation = departureStation;
    }

    public String getDestinationStation() {
        return destinationStation;
    }

    public void setDestinationStation(String destinationStation) {
        this.destinationStation = destinationStation;
    }

    public String getDepartureStationPhonics() {
        return departureStationPhonics;
    }

    public void setDepartureStationPhonics(String departureStationPhonics) {
        this.departureStationPhonics = departureStationPhonics;
    }

    public String getDestinationStationPhonics() {
        return destinationStationPhonics;
    }

    public void setDestinationStationPhonics(String destinationStationPhonics) {
        this.destinationStationPhonics = destinationStationPhonics;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    /**
     * trainTime is a java.util.Date while departureTime is a String, so the travel date and the
     * departure clock time come back in different forms and are never combined here; the Date
     * returned is the stored instance, not a copy.
     */
    public Date getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(Date trainTime) {
        this.trainTime = trainTime;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    /**
     * Kept as the raw string with no parsing or format check, so a value such as "08:15" or any
     * other text is stored unchanged.
     */
    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public String getAirConditCharacteristics() {
        return airConditCharacteristics;
    }

    public void setAirConditCharacteristics(String airConditCharacteristics) {
        this.airConditCharacteristics = airConditCharacteristics;
    }

    public String getSeatLevel() {
        return seatLevel;
    }

    public void setSeatLevel(String seatLevel) {
        this.seatLevel = seatLevel;
    }

    public String getCarriage() {
        return carriage;
    }

    public void setCarriage(String carriage) {
        this.carriage = carriage;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getDiscountMark() {
        return discountMark;
    }

    public void setDiscountMark(String discountMark) {
        this.discountMark = discountMark;
    }

    public BigDecimal getAmountRefunded() {
        return amountRefunded;
    }

    /**
     * No sign, scale or rounding check is applied, and this amount is not subtracted from or
     * compared with totalAmount anywhere in this class.
     */
    public void setAmountRefunded(BigDecimal amountRefunded) {
        this.amountRefunded = amountRefunded;
    }

    public BigDecimal getOriginalTicketFare() {
        return originalTicketFare;
    }

    /**
     * No relation to totalAmount is enforced: with an original fare of 50.00 and a new fare of
     * 60.00, any difference a caller wants must be worked out outside this class.
     */
    public void setOriginalTicketFare(BigDecimal originalTicketFare) {
        this.originalTicketFare = originalTicketFare;
    }

    public String getOriginalTicketDepartureStation() {
        return originalTicketDepartureStation;
    }

    public void setOriginalTicketDepartureStation(String originalTicketDepartureStation) {
        this.originalTicketDepartureStation = originalTicketDepartureStation;
    }

    public String getOriginalTicketDestinationStation() {
        return originalTicketDestinationStation;
    }

    /**
     * The original-ticket stations are separate from departureStation and destinationStation;
     * setting one pair never changes the other.
     */
    public void setOriginalTicketDestinationStation(String originalTicketDestinationStation) {
        this.originalTicketDestinationStation = originalTicketDestinationStation;
    }

    public String getEleTicketNumber() {
        return eleTicketNumber;
    }

    public void setEleTicketNumber(String eleTicketNumber) {
        this.eleTicketNumber = eleTicketNumber;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    /**
     * Stores the identity number as given, with no masking or format check, and getIdNumber
     * returns it in full.
     */
    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getInvoiceUnit() {
        return invoiceUnit;
    }

    public void setInvoiceUnit(String invoiceUnit) {
        this.invoiceUnit = invoiceUnit;
    }

    public String getInvoiceUnitCode() {
        return invoiceUnitCode;
    }

    public void setInvoiceUnitCode(String invoiceUnitCode) {
        this.invoiceUnitCode = invoiceUnitCode;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * Accepts any BigDecimal with no range or scale check, and totalTaxAmount is never derived
     * from it: with invoiceAmount at 100.00 and a rate set, totalTaxAmount stays whatever
     * setTotalTaxAmount last stored.
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Stored separately from invoiceAmount and totalTaxAmount: if those hold 100.00 and 9.00, this
     * field is not updated to 109.00. Compare amounts with compareTo, because equals also compares
     * scale.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * The buyer's address and phone sit under this name here rather than buyerAddressPhone as on
     * the toll bean, while buyerName and buyerTaxNo keep the shorter names, so code reading
     * several invoice beans must use the accessor that matches each class.
     */
    public String getPurchaserAddressPhoneNum() {
        return purchaserAddressPhoneNum;
    }

    public void setPurchaserAddressPhoneNum(String purchaserAddressPhoneNum) {
        this.purchaserAddressPhoneNum = purchaserAddressPhoneNum;
    }

    public String getPurchaserDepositBankAccNum() {
        return purchaserDepositBankAccNum;
    }

    public void setPurchaserDepositBankAccNum(String purchaserDepositBankAccNum) {
        this.purchaserDepositBankAccNum = purchaserDepositBankAccNum;
    }

    public String getSellerAddressPhoneNum() {
        return sellerAddressPhoneNum;
    }

    public void setSellerAddressPhoneNum(String sellerAddressPhoneNum) {
        this.sellerAddressPhoneNum = sellerAddressPhoneNum;
    }

    public String getSellerDepositBankAndAccountNum() {
        return sellerDepositBankAndAccountNum;
    }

    public void setSellerDepositBankAndAccountNum(String sellerDepositBankAndAccountNum) {
        this.sellerDepositBankAndAccountNum = sellerDepositBankAndAccountNum;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getRemitter() {
        return remitter;
    }

    public void setRemitter(String remitter) {
        this.remitter = remitter;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    /**
     * Independent of type, so nothing here requires it when type marks a red invoice; this bean
     * holds only the original number and no original invoice code.
     */
    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Returns the stored JSONArray, so mutating it changes this instance; goodsItems carries both
     * key lists while items carries none, and nothing here copies one array into the other.
     */
    public JSONArray getGoodsItems() {
        return goodsItems;
    }

    public void setGoodsItems(JSONArray goodsItems) {
        this.goodsItems = goodsItems;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the caller's array reference; a null argument leaves items null, and goodsItems is not
     * affected.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
