/*
 * Lists input invoice types as enum constants, each pairing a distinct Long code with a
 * multi-language display name, a header model class and a distinct string awsType, and converts
 * between that code, the awsType, several external type strings and entity names. Most static
 * members are predicates testing a code or awsType against a fixed set of constants, or getters
 * returning such a set as an array or list. Related predicates and getters restate their sets by
 * hand, so adding a type means editing each of them. Code-to-constant lookups scan values(), while
 * awsType and code are converted by two hand-written chains that must mirror the constructor's
 * awsType argument. Unknown input mostly yields 0L, an empty string or null rather than an
 * exception, and getInvoiceTypeFormBaseData is the one member that reads stored base data.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.model.type.AirEleInvoice;
import kd.imc.rim.common.invoice.model.type.AirInvoice;
import kd.imc.rim.common.invoice.model.type.CustomInvoice;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.FinancialInvoice;
import kd.imc.rim.common.invoice.model.type.GeneralInvoice;
import kd.imc.rim.common.invoice.model.type.MotorEleInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaReceipt;
import kd.imc.rim.common.invoice.model.type.QuotaInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TaxProofInvoice;
import kd.imc.rim.common.invoice.model.type.TaxiInvoice;
import kd.imc.rim.common.invoice.model.type.TollEleInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.TrainEleInvoice;
import kd.imc.rim.common.invoice.model.type.TrainInvoice;
import kd.imc.rim.common.invoice.model.type.TrainRefundInvoice;
import kd.imc.rim.common.invoice.model.type.TransportInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarEleInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.model.type.WithholdInvoice;
import kd.imc.rim.common.invoice.model.type.items.AirEleItems;
import kd.imc.rim.common.invoice.model.type.items.AirItems;
import kd.imc.rim.common.invoice.model.type.items.CustomItems;
import kd.imc.rim.common.invoice.model.type.items.ElectricItems;
import kd.imc.rim.common.invoice.model.type.items.FinancialItems;
import kd.imc.rim.common.invoice.model.type.items.GeneralEleItems;
import kd.imc.rim.common.invoice.model.type.items.OrdinaryItems;
import kd.imc.rim.common.invoice.model.type.items.OverSeaItems;
import kd.imc.rim.common.invoice.model.type.items.SpecialItems;
import kd.imc.rim.common.invoice.model.type.items.TaxProofItems;
import kd.imc.rim.common.invoice.model.type.items.TollEleItems;
import kd.imc.rim.common.invoice.model.type.items.TollItems;
import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * -发票类型
 */
public enum InputInvoiceTypeEnum {
    /**
     * Code 0L with no model class and an empty awsType. The 0L fallbacks of the lookup methods
     * resolve to this constant, so getInvoiceType(String) on an unknown awsType returns
     * ALL_INVOICE rather than null.
     */
    ALL_INVOICE(0L, new MultiLangEnumBridge("全部", "InputInvoiceTypeEnum_0", "imc-rim-common"),null,""),
    /**
     * Constructor order is code, display-name bridge, model class, awsType. Several constants
     * share a model class (OrdinaryInvoice here, also ORDINARY_PAPER and ORDINARY_ROLL), so the
     * class alone does not identify a type; only code and awsType are distinct per constant.
     */
    ORDINARY_ELECTRON(961634333825754112L, new MultiLangEnumBridge("电子普通发票", "InputInvoiceTypeEnum_1", "imc-rim-common"),OrdinaryInvoice.class,"1"),
    SPECIAL_ELECTRON(961639304377984000L, new MultiLangEnumBridge("电子专用发票", "InputInvoiceTypeEnum_2", "imc-rim-common"),SpecialInvoice.class,"2"),
    /**
     * ELECTRIC_ORDINARY and ELECTRIC_SPECIAL share ElectricInvoice and are told apart only by code
     * and awsType, "26" versus "27".
     */
    ELECTRIC_ORDINARY(1376129501813207040L, new MultiLangEnumBridge("数电发票（普通发票）", "InputInvoiceTypeEnum_3", "imc-rim-common"),ElectricInvoice.class,"26"),
    ELECTRIC_SPECIAL(1376129725579325440L, new MultiLangEnumBridge("数电发票（增值税专用发票）", "InputInvoiceTypeEnum_4", "imc-rim-common"),ElectricInvoice.class,"27"),
    AIR_ELE_INVOICE(1715266493832248320L,new MultiLangEnumBridge("数电发票（航空运输电子客票)","InputInvoiceTypeEnum_5","imc-rim-common"),
            AirEleInvoice.class,"28"),
    TRAIN_ELE_INVOICE(1715267177252499456L,new MultiLangEnumBridge("数电发票（铁路电子客票)","InputInvoiceTypeEnum_6","imc-rim-common"),
            TrainEleInvoice.class,"29"),
    /**
     * getAwsType reads this constant's awsType from the field, but getInvoiceTypeByAwsType still
     * has "83" as a literal case label, so changing it here means changing that switch too; the
     * same holds for the next two constants.
     */
    MOTOR_ELE_INVOICE(2236268408490588160L,new MultiLangEnumBridge("数电发票（机动车销售统一发票）","InputInvoiceTypeEnum_30","imc-rim-common"),
            MotorEleInvoice.class,"83"),
    USEDCAR_ELE_INVOICE(2244330301583007744L,new MultiLangEnumBridge("数电发票（二手车销售统一发票）","InputInvoiceTypeEnum_31","imc-rim-common"),
            UsedCarEleInvoice.class,"84"),
    /**
     * notImportInvoice is true only for this constant; getEntity stores it in the same entity as
     * the two ELECTRIC constants, and getLqInvoiceType gives it the same "82" as
     * ELECTRIC_ORDINARY.
     */
    TOLL_ELE_INVOICE(2329887806995941376L,new MultiLangEnumBridge("数电发票（通行费发票）","InputInvoiceTypeEnum_32","imc-rim-common"),
                    TollEleInvoice.class,"72"),

    ORDINARY_PAPER(961639799666521088L, new MultiLangEnumBridge("纸质普通发票", "InputInvoiceTypeEnum_7", "imc-rim-common"),OrdinaryInvoice.class,"3"),
    SPECIAL_PAPER(961640097369875456L, new MultiLangEnumBridge("纸质专用发票", "InputInvoiceTypeEnum_8", "imc-rim-common"),SpecialInvoice.class,"4"),
    ORDINARY_ROLL(961640365939504128L, new MultiLangEnumBridge("普通纸质卷票", "InputInvoiceTypeEnum_9", "imc-rim-common"),OrdinaryInvoice.class,"5"),
    TOLL_ELECTRON(961642468384760832L,new MultiLangEnumBridge("道路通行费电子普通发票", "InputInvoiceTypeEnum_10", "imc-rim-common"),TollInvoice.class, "15"),
    GENERAL_PAPER(961640584051745792L, new MultiLangEnumBridge("通用机打纸质发票", "InputInvoiceTypeEnum_11", "imc-rim-common"),GeneralInvoice.class,"7"),
    GENERAL_ELECTRON(1064297140039193600L, new MultiLangEnumBridge("通用机打电子发票", "InputInvoiceTypeEnum_12", "imc-rim-common"),GeneralInvoice.class,"23"),
    MOTOR_INVOICE(961641829533496320L, new MultiLangEnumBridge("机动车销售发票", "InputInvoiceTypeEnum_13", "imc-rim-common"),MotorInvoice.class,"12"),
    USEDCAR_INVOICE(961641980209718272L, new MultiLangEnumBridge("二手车销售发票", "InputInvoiceTypeEnum_14", "imc-rim-common"),UsedCarInvoice.class,"13"),
    TRAIN_INVOICE(961640926684439552L, new MultiLangEnumBridge("火车/高铁票", "InputInvoiceTypeEnum_15", "imc-rim-common"),TrainInvoice.class, "9"),
    AIR_INVOICE(961641064953820160L, new MultiLangEnumBridge("飞机行程单", "InputInvoiceTypeEnum_16", "imc-rim-common"),AirInvoice.class, "10"),
    TRANSPORT_INVOICE(961642651029877760L, new MultiLangEnumBridge("公路汽车票", "InputInvoiceTypeEnum_17", "imc-rim-common"),TransportInvoice.class,"16"),
    /**
     * Shares TransportInvoice and the "rim_inv_transport" entity with TRANSPORT_INVOICE but keeps
     * its own awsType "20".
     */
    BOAT_INVOICE(961642939052733440L, new MultiLangEnumBridge("轮船票", "InputInvoiceTypeEnum_18", "imc-rim-common"),TransportInvoice.class,"20"),
    TAXI_INVOICE(961640786812744704L, new MultiLangEnumBridge("出租车票", "InputInvoiceTypeEnum_19", "imc-rim-common"),TaxiInvoice.class, "8"),
    QUOTA_INVOICE(961642274356212736L, new MultiLangEnumBridge("定额发票", "InputInvoiceTypeEnum_20", "imc-rim-common"),QuotaInvoice.class, "14"),
    /**
     * Uses GeneralInvoice and is stored in the "rim_inv_general" entity together with
     * GENERAL_PAPER and GENERAL_ELECTRON.
     */
    ROAD_BRIDGE(961642798694589440L, new MultiLangEnumBridge("过路桥费发票", "InputInvoiceTypeEnum_21", "imc-rim-common"),GeneralInvoice.class, "17"),
    TAX_PROOF(1153677132925255680L, new MultiLangEnumBridge("完税证明", "InputInvoiceTypeEnum_22", "imc-rim-common"),TaxProofInvoice.class, "19"),
    HGJKS(961643098478273536L, new MultiLangEnumBridge("海关缴款书", "InputInvoiceTypeEnum_23", "imc-rim-common"),CustomInvoice.class, "21"),
    TRAIN_REFUND(1289853151331127296L, new MultiLangEnumBridge("火车票退票凭证", "InputInvoiceTypeEnum_24", "imc-rim-common"),TrainRefundInvoice.class, "24"),
    FINANCIAL_INVOICE(1289853364628262912L, new MultiLangEnumBridge("财政电子票据", "InputInvoiceTypeEnum_25", "imc-rim-common"),FinancialInvoice.class, "25"),
    OVERSEA_INVOICE(1508663424216008704L, new MultiLangEnumBridge("海外发票", "InputInvoiceTypeEnum_26", "imc-rim-common"),OverSeaInvoice.class, "30"),
    OVERSEA_RECEIPT(2168285752805485568L, new MultiLangEnumBridge("海外收据","InputInvoiceTypeEnum_29","imc-rim-common"),OverseaReceipt.class,"31"),
    WITHHOLDING(1976201167029761024L, new MultiLangEnumBridge("增值税代扣代缴完税凭证", "InputInvoiceTypeEnum_28", "imc-rim-common"), WithholdInvoice.class, "47"),
    /**
     * getInvoiceTypeByRuiqiType falls back to this constant's code for any non-empty type string
     * it does not recognise.
     */
    OTHER_INVOICE(961641254855173120L, new MultiLangEnumBridge("其他票", "InputInvoiceTypeEnum_27", "imc-rim-common"),OtherInvoice.class, "11");

    /**
     * Source of the display name; getName asks it for the text on every call instead of caching a
     * string.
     */
    private MultiLangEnumBridge bridge = null;
    /**
     * Internal type id, distinct per constant, which is what lets getInvoiceType(Long),
     * getClazzByCode and the code-keyed map in getInvoiceTypeFormBaseData resolve exactly one
     * constant per code.
     */
    private Long code;
    private String name;
    /**
     * Header model class returned by getClazz and getClazzByCode; it is null only for ALL_INVOICE.
     */
    private Class entityClazz;
    /**
     * Distinct string per constant, empty only for ALL_INVOICE. getAwsType(Object) and
     * getInvoiceTypeByAwsType hard-code the same code/awsType pairs, so all three places must
     * agree.
     */
    private String awsType;

    InputInvoiceTypeEnum(Long code, MultiLangEnumBridge bridge,Class entityClazz,String awsType) {
        this.code = code;
        this.bridge = bridge;
        this.entityClazz = entityClazz;
        this.awsType = awsType;
    }

    /**
     * Tests a single code. A null argument returns false because equals is called on the
     * constant's non-null code; every code predicate below follows the same pattern.
     */
    public static boolean notImportInvoice(Long invoiceType) {
        return TOLL_ELE_INVOICE.getCode().equals(invoiceType);
    }

    /**
     * Expects an awsType, not an internal code: the argument is concatenated into a string,
     * resolved with getInvoiceTypeByAwsType, and only SPECIAL_PAPER, ORDINARY_PAPER, MOTOR_INVOICE
     * and USEDCAR_INVOICE get a value. Example: 4 or "4" resolves to SPECIAL_PAPER and yields
     * "85". A null argument becomes the text "null", resolves to 0L and yields an empty string.
     */
    public static String getLqEtaxInvoiceType(Object invoiceType) {
        Long type = getInvoiceTypeByAwsType(invoiceType + "");
        String lqEtaxType = "";
        // These four results are outside the values getLqInvoiceType produces;
        // hasDomesticSaleCertNoByLqType accepts the "85" given for SPECIAL_PAPER.
        if (SPECIAL_PAPER.getCode().equals(type)) {
            lqEtaxType = "85";
        } else if (ORDINARY_PAPER.getCode().equals(type)) {
            lqEtaxType = "86";
        } else if (MOTOR_INVOICE.getCode().equals(type)) {
            lqEtaxType = "87";
        } else if (USEDCAR_INVOICE.getCode().equals(type)) {
            lqEtaxType = "88";
        }
        return lqEtaxType;
    }

    @SdkDeprecated
    public String getName() {
        // Loads the text through the bridge given to the constructor each time it is called.
        return bridge.loadKDString();
    }

    /**
     * Resolves in two steps, awsType to code and code to constant. For non-null input the first
     * step returns a constant's code or 0L, and 0L is ALL_INVOICE's code, so unknown or empty
     * awsTypes give ALL_INVOICE rather than null.
     */
    public static InputInvoiceTypeEnum getInvoiceType(String awsType) {
        Long invoiceType = getInvoiceTypeByAwsType(awsType);
        return getInvoiceType(invoiceType);
    }

    @SdkDeprecated
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        // Linear scan in declaration order where the first equal code wins. 0L returns
        // ALL_INVOICE; null or a code no constant has returns null, so callers must check before
        // dereferencing.
        for (InputInvoiceTypeEnum invoiceType : values()) {
            if (invoiceType.getCode().equals(code)) {
                return invoiceType;
            }
        }
        return null;
    }

    /**
     * Builds a new array on each call, so callers may modify it without affecting later calls; the
     * 14 codes are written out here and are not derived from any predicate in this enum.
     */
    public static Long[] getRedInvoiceType() {
        return new Long[]{ORDINARY_ELECTRON.code, SPECIAL_ELECTRON.code, ELECTRIC_ORDINARY.code, ELECTRIC_SPECIAL.code,
                 ORDINARY_PAPER.code, SPECIAL_PAPER.code,TOLL_ELECTRON.code,MOTOR_INVOICE.code,USEDCAR_INVOICE.code,
                 MOTOR_ELE_INVOICE.code,USEDCAR_ELE_INVOICE.code,TOLL_ELE_INVOICE.code,TRAIN_ELE_INVOICE.code,AIR_ELE_INVOICE.code};
    }

    public static InputInvoiceTypeEnum[] getDetialType() {
        // Returns 16 constants rather than codes, so callers needing codes call getCode on each
        // element.
        return new InputInvoiceTypeEnum[]{ORDINARY_ELECTRON, SPECIAL_ELECTRON,ELECTRIC_ORDINARY,ELECTRIC_SPECIAL,MOTOR_ELE_INVOICE,USEDCAR_ELE_INVOICE,TOLL_ELE_INVOICE,ORDINARY_PAPER,
                                        SPECIAL_PAPER, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, USEDCAR_INVOICE, HGJKS,AIR_ELE_INVOICE,TRAIN_ELE_INVOICE};
    }

    /**
     * True for MOTOR_INVOICE, MOTOR_ELE_INVOICE and the three special types; that is the
     * hasOilAbnormalSign set plus the two motor codes. The result is a boxed Boolean.
     */
    public static Boolean hasMotorAbnormalFlag(Long code) {
        return MOTOR_ELE_INVOICE.getCode().equals(code) ||MOTOR_INVOICE.getCode().equals(code) || SPECIAL_ELECTRON.getCode().equals(code)|| SPECIAL_PAPER.getCode().equals(code) || ELECTRIC_SPECIAL.getCode().equals(code);
    }

    public static Boolean hasOilAbnormalSign(Long code) {
        // The same three special codes that getVatDrawbackTypes and getSmallScaleSpecialType list.
        return SPECIAL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code) || ELECTRIC_SPECIAL.getCode().equals(code);
    }

    /**
     * Accepts exactly the 11 codes returned by getDeductionTypes and wrapped by
     * getDeductionTypeEnums; the three sets are written separately, so a new deductible type must
     * be added to all three.
     */
    public static Boolean canDeduction(Long code) {
        return  SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || MOTOR_INVOICE.code.equals(code) || MOTOR_ELE_INVOICE.code.equals(code)
                || TOLL_ELECTRON.code.equals(code) || HGJKS.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)
                || WITHHOLDING.getCode().equals(code)|| AIR_ELE_INVOICE.code.equals(code)|| TRAIN_ELE_INVOICE.code.equals(code)|| TOLL_ELE_INVOICE.code.equals(code);
    }

    /**
     * The canDeduction set plus ORDINARY_PAPER, ORDINARY_ELECTRON and ELECTRIC_ORDINARY, which
     * equals the 14 codes of getDeductionAllTypes.
     */
    public static Boolean canDeductionPre(Long code) {
        return  SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || MOTOR_INVOICE.code.equals(code) || MOTOR_ELE_INVOICE.code.equals(code)
                || TOLL_ELECTRON.code.equals(code) || HGJKS.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)
                || WITHHOLDING.getCode().equals(code)|| AIR_ELE_INVOICE.code.equals(code)|| TRAIN_ELE_INVOICE.code.equals(code)|| TOLL_ELE_INVOICE.code.equals(code)
                || ORDINARY_PAPER.code.equals(code)|| ORDINARY_ELECTRON.getCode().equals(code) || ELECTRIC_ORDINARY.getCode().equals(code);
    }

    public static Long[] getDeductionTypes() {
        return new Long[]{SPECIAL_ELECTRON.getCode(),SPECIAL_PAPER.getCode(),MOTOR_INVOICE.getCode(),MOTOR_ELE_INVOICE.code, TOLL_ELECTRON.getCode(),HGJKS.getCode(),ELECTRIC_SPECIAL.code,WITHHOLDING.getCode(),AIR_ELE_INVOICE.code,TRAIN_ELE_INVOICE.code,TOLL_ELE_INVOICE.code};
    }

    public static Long[] getDeductionAllTypes() {
        return new Long[]{SPECIAL_ELECTRON.getCode(),SPECIAL_PAPER.getCode(),MOTOR_INVOICE.getCode(),MOTOR_ELE_INVOICE.code, TOLL_ELECTRON.getCode(),HGJKS.getCode(),ELECTRIC_SPECIAL.code,WITHHOLDING.getCode(), ORDINARY_PAPER.getCode(), ORDINARY_ELECTRON.getCode(),ELECTRIC_ORDINARY.getCode(),AIR_ELE_INVOICE.getCode(),TRAIN_ELE_INVOICE.code,TOLL_ELE_INVOICE.getCode()};
    }

    /**
     * Same 11 types as getDeductionTypes but as constants and in a different order, so the two
     * arrays must not be paired by index.
     */
    public static InputInvoiceTypeEnum[] getDeductionTypeEnums() {
        return new InputInvoiceTypeEnum[]{SPECIAL_ELECTRON,SPECIAL_PAPER, TOLL_ELECTRON,AIR_ELE_INVOICE,TRAIN_ELE_INVOICE,MOTOR_INVOICE,HGJKS,ELECTRIC_SPECIAL,WITHHOLDING,MOTOR_ELE_INVOICE,TOLL_ELE_INVOICE};
    }

    /**
     * Thirteen codes; compared with getDeductionAllTypes this list adds TRAIN_REFUND and leaves
     * out HGJKS and WITHHOLDING.
     */
    @SdkDeprecated
    public static Long[] getVatDeductionTypes() {
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(), TOLL_ELECTRON.getCode(),ELECTRIC_SPECIAL.code,AIR_ELE_INVOICE.code,TRAIN_ELE_INVOICE.code,MOTOR_ELE_INVOICE.code, TRAIN_REFUND.getCode(),TOLL_ELE_INVOICE.getCode()
        ,ORDINARY_PAPER.code,ORDINARY_ELECTRON.code,ELECTRIC_ORDINARY.code};
    }

    /**
     * Accepts the three special types plus HGJKS, the same four as getVatDrawbackTypesAndHGJKS and
     * both allowDrawbackType overloads, whereas getVatDrawbackTypes leaves HGJKS out.
     */
    public static Boolean canVatDrawbackDeduction(Long code) {
        return  SPECIAL_ELECTRON.code.equals(code) || SPECIAL_PAPER.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code) || HGJKS.code
                                                                                                                .equals(code);
    }

    public static Long[] getVatDrawbackTypes() {
        return new Long[]{SPECIAL_ELECTRON.code,SPECIAL_PAPER.code,ELECTRIC_SPECIAL.code};
    }

    public static Long[] getVatDrawbackTypesAndHGJKS() {
        return new Long[]{SPECIAL_ELECTRON.code,SPECIAL_PAPER.code,ELECTRIC_SPECIAL.code,HGJKS.code};
    }

    public static Boolean canTransportDeduction(Long code) {
        // Accepts the seven codes that getTransportTypes lists; canTransportDeductionPre drops
        // ORDINARY_ELECTRON and ELECTRIC_ORDINARY from this set and keeps the other five.
        return ORDINARY_ELECTRON.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code) || TRAIN_INVOICE.code.equals(code)
                || AIR_INVOICE.code.equals(code) || TRANSPORT_INVOICE.code.equals(code) || BOAT_INVOICE.code.equals(code)|| GENERAL_ELECTRON.code.equals(code);
    }

    public static Boolean canTransportDeductionPre(Long code) {
        return TRAIN_INVOICE.code.equals(code) || AIR_INVOICE.code.equals(code) || TRANSPORT_INVOICE.code.equals(code) || BOAT_INVOICE.code.equals(code)|| GENERAL_ELECTRON.code.equals(code);
    }

    /**
     * 废弃，修改代码时请加注释
     */
    @SdkDeprecated
    public static Long[] getTransportTypes() {
        return new Long[]{ORDINARY_ELECTRON.getCode(), ELECTRIC_ORDINARY.code, TRAIN_INVOICE.getCode(), AIR_INVOICE.getCode(), TRANSPORT_INVOICE.getCode(),
                BOAT_INVOICE.getCode(),GENERAL_ELECTRON.getCode()};
    }

    public static Long[] getExcelVatTypes() {
        // The first seven codes of getVatTypes in the same order; getVatTypes appends the seven
        // codes of getEleInvoice.
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), ORDINARY_ELECTRON.getCode(), ORDINARY_PAPER.getCode(), ORDINARY_ROLL.getCode(), MOTOR_INVOICE.getCode(),
                TOLL_ELECTRON.getCode()};
    }

    public static Long[] getVatTypes() {
        // Fourteen codes. isVatType and getTaxRecordedTypes also accept USEDCAR_INVOICE, so this
        // array and that predicate differ on that one type.
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), ORDINARY_ELECTRON.getCode(), ORDINARY_PAPER.getCode(), ORDINARY_ROLL.getCode(),
                MOTOR_INVOICE.getCode(),TOLL_ELECTRON.getCode(),ELECTRIC_SPECIAL.code,ELECTRIC_ORDINARY.code,AIR_ELE_INVOICE.getCode(),TRAIN_ELE_INVOICE.getCode(), MOTOR_ELE_INVOICE.code, USEDCAR_ELE_INVOICE.code,TOLL_ELE_INVOICE.code};
    }

    public static boolean isElectricInvoice(Long code) {
        // Broader than isEleInvoice: the seven getEleInvoice codes plus ORDINARY_ELECTRON,
        // SPECIAL_ELECTRON, TOLL_ELECTRON, GENERAL_ELECTRON and FINANCIAL_INVOICE.
        return ORDINARY_ELECTRON.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || TOLL_ELECTRON.code.equals(code)
                || GENERAL_ELECTRON.code.equals(code) || FINANCIAL_INVOICE.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code) ||
                ELECTRIC_SPECIAL.code.equals(code)|| AIR_ELE_INVOICE.code.equals(code)|| TRAIN_ELE_INVOICE.code.equals(code)
                || MOTOR_ELE_INVOICE.code.equals(code) || USEDCAR_ELE_INVOICE.code.equals(code)|| TOLL_ELE_INVOICE.code.equals(code);
    }

    public static boolean isOrdinaryInvoice(Long code) {
        // Only two codes, the same pair as getSelfproducedAgricType; isOrdinaryInvoiceByType also
        // counts ORDINARY_ROLL and TOLL_ELECTRON and takes a constant instead of a code.
        return ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code) ;
    }

    public static boolean isCheckOriginalFile (Long code) {
        return ORDINARY_ELECTRON.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || TOLL_ELECTRON.code.equals(code);
    }

    public static boolean isAirEleTrainEleType(Long code){
        return AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }

    public static Long[] getPaperTypes() {
        // Seventeen codes with no matching predicate here, so membership must be tested against
        // the returned array.
        return new Long[] { ORDINARY_PAPER.code, SPECIAL_PAPER.code, ORDINARY_ROLL.code, GENERAL_PAPER.code, MOTOR_INVOICE.code, TRAIN_INVOICE.code, AIR_INVOICE.code,TRANSPORT_INVOICE.code, TAXI_INVOICE.code,
                            QUOTA_INVOICE.code,ROAD_BRIDGE.code ,OTHER_INVOICE.code ,TAX_PROOF.code ,HGJKS.code,BOAT_INVOICE.code,TRAIN_REFUND.code,USEDCAR_INVOICE.code};
    }

    public static Boolean needCheck(Long code) {
        // Accepts the same 16 types that needCheckAws accepts by awsType, which keeps the two
        // equivalent through getAwsType and getInvoiceTypeByAwsType; edit both together.
        return  SPECIAL_PAPER.code.equals(code) ||SPECIAL_ELECTRON.code.equals(code) || MOTOR_INVOICE.code.equals(code) || TOLL_ELECTRON.code.equals(code) || USEDCAR_INVOICE.code.equals(code)
                || ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code) || ORDINARY_ROLL.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)
                || ELECTRIC_ORDINARY.code.equals(code) || FINANCIAL_INVOICE.code.equals(code) || AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code)
                || MOTOR_ELE_INVOICE.code.equals(code) || USEDCAR_ELE_INVOICE.code.equals(code) || TOLL_ELE_INVOICE.code.equals(code);
    }

    public static Boolean needCheckAws(String code) {
        return  SPECIAL_PAPER.getAwsType().equals(code) ||SPECIAL_ELECTRON.getAwsType().equals(code) || MOTOR_INVOICE.getAwsType().equals(code) || TOLL_ELECTRON.getAwsType().equals(code) || USEDCAR_INVOICE.getAwsType().equals(code)
                || ORDINARY_ELECTRON.getAwsType().equals(code) || ORDINARY_PAPER.getAwsType().equals(code) || ORDINARY_ROLL.getAwsType().equals(code) || ELECTRIC_SPECIAL.getAwsType().equals(code)
                || ELECTRIC_ORDINARY.getAwsType().equals(code) || FINANCIAL_INVOICE.getAwsType().equals(code)|| AIR_ELE_INVOICE.getAwsType().equals(code)|| TRAIN_ELE_INVOICE.getAwsType().equals(code)
                || MOTOR_ELE_INVOICE.getAwsType().equals(code) || USEDCAR_ELE_INVOICE.getAwsType().equals(code) || TOLL_ELE_INVOICE.getAwsType().equals(code);
    }

    public static List<String> getNeedCheckAws4Person() {
        // A 13-entry subset of the needCheckAws set without USEDCAR_INVOICE, FINANCIAL_INVOICE and
        // USEDCAR_ELE_INVOICE. Arrays.asList returns a fixed-size list over a new array, so
        // callers can set entries but not add or remove them.
        return Arrays.asList(new String[]{SPECIAL_PAPER.getAwsType(),SPECIAL_ELECTRON.getAwsType(), MOTOR_INVOICE.getAwsType(), TOLL_ELECTRON.getAwsType(),
                ORDINARY_ELECTRON.getAwsType(), ORDINARY_PAPER.getAwsType(), ORDINARY_ROLL.getAwsType(), ELECTRIC_SPECIAL.getAwsType(),
                ELECTRIC_ORDINARY.getAwsType(),AIR_ELE_INVOICE.getAwsType(),TRAIN_ELE_INVOICE.getAwsType(),MOTOR_ELE_INVOICE.getAwsType(),TOLL_ELE_INVOICE.getAwsType()});
    }

    /**
     * @description 获取供应商校验的发票类型
     */
    public static List<String> getSalerVerifyInvoiceTypeAws() {
        // Fifteen awsTypes: the needCheckAws set without USEDCAR_INVOICE, AIR_ELE_INVOICE and
        // TRAIN_ELE_INVOICE, plus GENERAL_ELECTRON and GENERAL_PAPER.
        return Arrays.asList(new String[]{SPECIAL_PAPER.getAwsType(), SPECIAL_ELECTRON.getAwsType(), MOTOR_INVOICE.getAwsType(), TOLL_ELECTRON.getAwsType(),
                ORDINARY_ELECTRON.getAwsType(), GENERAL_ELECTRON.getAwsType(), ORDINARY_PAPER.getAwsType(), ORDINARY_ROLL.getAwsType(), ELECTRIC_SPECIAL.getAwsType(),
                ELECTRIC_ORDINARY.getAwsType(), FINANCIAL_INVOICE.getAwsType(), GENERAL_PAPER.getAwsType(), MOTOR_ELE_INVOICE.getAwsType(), USEDCAR_ELE_INVOICE.getAwsType(), TOLL_ELE_INVOICE.getAwsType()});
    }

    public static Long[] getEleInvoice() {
        // The seven types that isEleByAwsType tests by awsType; isEleInvoice and through it
        // needReplaceAmountType read this array, so extending it widens both.
        return new Long[]{ELECTRIC_SPECIAL.code, TRAIN_ELE_INVOICE.code,ELECTRIC_ORDINARY.code, AIR_ELE_INVOICE.code, MOTOR_ELE_INVOICE.code, USEDCAR_ELE_INVOICE.code, TOLL_ELE_INVOICE.code};
    }


    public static Boolean isElePaperByAwsType(String awsType) {
        // The same four types as isExistEtaxInvoiceNo and as the four that getLqEtaxInvoiceType
        // maps, matched here by awsType, i.e. "3", "4", "12" or "13".
        return ORDINARY_PAPER.getAwsType().equals(awsType) || SPECIAL_PAPER.getAwsType().equals(awsType)
                ||MOTOR_INVOICE.getAwsType().equals(awsType)
                || USEDCAR_INVOICE.getAwsType().equals(awsType);
    }

    public static Boolean isEleByAwsType(String awsType) {
        return ELECTRIC_SPECIAL.getAwsType().equals(awsType) ||TRAIN_ELE_INVOICE.getAwsType().equals(awsType)
                ||ELECTRIC_ORDINARY.getAwsType().equals(awsType)
                || AIR_ELE_INVOICE.getAwsType().equals(awsType) || MOTOR_ELE_INVOICE.getAwsType().equals(awsType) || USEDCAR_ELE_INVOICE.getAwsType().equals(awsType) || TOLL_ELE_INVOICE.getAwsType().equals(awsType);
    }

    public static Boolean isEleInvoice(Long code) {
        // Rebuilds a list from getEleInvoice on every call and scans it; null returns false
        // because the array holds no null element.
        return Arrays.asList(getEleInvoice()).contains(code);
    }

    public static Boolean needItems(Long code) {
        // Ten types, with TOLL_ELE_INVOICE the only *_ELE constant among them; several types that
        // getItemClazzByCode gives an item class, such as AIR_ELE_INVOICE and FINANCIAL_INVOICE,
        // are not included.
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || TOLL_ELECTRON.code.equals(code)
                || HGJKS.code.equals(code) ||ORDINARY_ELECTRON.code.equals(code)
                || ORDINARY_PAPER.code.equals(code) || ORDINARY_ROLL.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)
                || ELECTRIC_ORDINARY.code.equals(code) || TOLL_ELE_INVOICE.getCode().equals(code);
    }


    /**
     * @description 是否可以生成虚拟pdf
     * @param code
     */
    public static Boolean canGeneratePdf(Long code) {
        // Ten types: the needItems set without ORDINARY_ROLL and HGJKS, plus AIR_ELE_INVOICE and
        // TRAIN_ELE_INVOICE.
        return ORDINARY_PAPER.getCode().equals(code) ||ORDINARY_ELECTRON.getCode().equals(code)
                || TOLL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code) || SPECIAL_ELECTRON.getCode().equals(code)|| ELECTRIC_ORDINARY.getCode().equals(code)
                || ELECTRIC_SPECIAL.getCode().equals(code) || AIR_ELE_INVOICE.getCode().equals(code) || TRAIN_ELE_INVOICE.getCode().equals(code)|| TOLL_ELE_INVOICE.getCode().equals(code);
    }

    /**
     * Maps a code to an entity name through an if-else chain; null and unknown codes return an
     * empty string, and ALL_INVOICE maps to the generic "rim_invoice". Several codes share one
     * entity, for example the three ordinary types all give "rim_inv_ordinary", so an entity name
     * cannot be turned back into a single code.
     */
    @SdkDeprecated
    public static String getEntity(Long code) {
        if (ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code) || ORDINARY_ROLL.code.equals(code)) {
            return "rim_inv_ordinary";
        } else if (SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)) {
            return "rim_inv_special";
        } else if (ELECTRIC_ORDINARY.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code) || TOLL_ELE_INVOICE.getCode().equals(code)) {
            return "rim_inv_electric";
        } else if (AIR_INVOICE.code.equals(code)) {
            return "rim_inv_air";
        } else if (TOLL_ELECTRON.code.equals(code)) {
            return "rim_inv_toll";
        } else if (MOTOR_INVOICE.code.equals(code)) {
            return "rim_inv_motor";
        } else if (USEDCAR_INVOICE.code.equals(code)) {
            return "rim_inv_usedcar";
        } else if (GENERAL_PAPER.code.equals(code) || GENERAL_ELECTRON.code.equals(code) || ROAD_BRIDGE.code.equals(code)) {
            return "rim_inv_general";
        } else if (TRAIN_INVOICE.code.equals(code)) {
            return "rim_inv_train";
        } else if (TRANSPORT_INVOICE.code.equals(code) || BOAT_INVOICE.code.equals(code)) {
            return "rim_inv_transport";
        } else if (TAXI_INVOICE.code.equals(code)) {
            return "rim_inv_taxi";
        } else if (QUOTA_INVOICE.code.equals(code)) {
            return "rim_inv_quota";
        } else if (OTHER_INVOICE.code.equals(code)) {
            return "rim_inv_other";
        } else if (TAX_PROOF.code.equals(code)) {
            return "rim_inv_tax_proof";
        } else if (ALL_INVOICE.code.equals(code)) {
            return "rim_invoice";
        }else if(HGJKS.code.equals(code)){
            return "rim_inv_custom";
        }
        else if(TRAIN_REFUND.code.equals(code)){
            return "rim_inv_train_refund";
        }
        else if(FINANCIAL_INVOICE.code.equals(code)){
            return "rim_inv_financial";
        }
        else if(OVERSEA_INVOICE.code.equals(code)){
            // containCurrencyIdByEntity recognises this name and "rim_inv_oversea_receipt"
            // returned below.
            return "rim_inv_oversea";
        }else if (AIR_ELE_INVOICE.code.equals(code)){return "rim_inv_air_ele";}
        else if (TRAIN_ELE_INVOICE.code.equals(code)){return "rim_inv_train_ele";}
        else if (WITHHOLDING.code.equals(code)){return "rim_inv_withholding";}
        else if (OVERSEA_RECEIPT.code.equals(code)){return "rim_inv_oversea_receipt";}
        else if (MOTOR_ELE_INVOICE.code.equals(code)) {
            return "rim_inv_motor_ele";
        }else if (USEDCAR_ELE_INVOICE.code.equals(code)){
            return "rim_inv_usedcar_ele";
        }
        return "";
    }


    /**
     * Accepts any object whose toString is a decimal long, such as a Long code or its string form.
     * Null returns an empty string, but a non-numeric value makes Long.parseLong throw
     * NumberFormatException, which is not caught here.
     */
    public static String getAwsType(Object invoiceType){
        if (invoiceType==null){
            return "";
        }
        Long type = Long.parseLong(invoiceType.toString());
        // Each literal must equal the awsType passed to that constant's constructor, so the result
        // matches the field for every constant, e.g. 961640097369875456L gives "4"; only the last
        // three branches read the field, and an unknown code returns an empty string.
        if (OTHER_INVOICE.code.equals(type)) {
            return "11";
        }else if (MOTOR_INVOICE.code.equals(type)) {
            return "12";
        }else if (GENERAL_ELECTRON.code.equals(type)) {
            return "23";
        }else if (USEDCAR_INVOICE.code.equals(type)) {
            return "13";
        }else if (QUOTA_INVOICE.code.equals(type)) {
            return "14";
        }else if (TOLL_ELECTRON.code.equals(type)) {
            return "15";
        }else if (TRANSPORT_INVOICE.code.equals(type)) {
            return "16";
        }else if (ROAD_BRIDGE.code.equals(type)) {
            return "17";
        }else if (ORDINARY_ELECTRON.code.equals(type)) {
            return "1";
        }else if (SPECIAL_ELECTRON.code.equals(type)) {
            return "2";
        }else if (ORDINARY_PAPER.code.equals(type)) {
            return "3";
        }else if (SPECIAL_PAPER.code.equals(type)) {
            return "4";
        }else if (ORDINARY_ROLL.code.equals(type)) {
            return "5";
        }else if (GENERAL_PAPER.code.equals(type)) {
            return "7";
        }else if (TAXI_INVOICE.code.equals(type)) {
            return "8";
        }else if (TRAIN_INVOICE.code.equals(type)) {
            return "9";
        }else if (BOAT_INVOICE.code.equals(type)) {
            return "20";
        }else if (AIR_INVOICE.code.equals(type)) {
            return "10";
        }else if (TAX_PROOF.code.equals(type)) {
            return "19";
        }else if(HGJKS.code.equals(type)){
            return "21";
        }
        else if(TRAIN_REFUND.code.equals(type)){
            return "24";
        }
        else if(FINANCIAL_INVOICE.code.equals(type)){
            return "25";
        }
        else if(ELECTRIC_ORDINARY.code.equals(type)){
            return "26";
        }
        else if(ELECTRIC_SPECIAL.code.equals(type)){
            return "27";
        }
        else if(OVERSEA_INVOICE.code.equals(type)){
            return "30";
        }
        else if(AIR_ELE_INVOICE.code.equals(type)){
            return "28";
        }
        else if(TRAIN_ELE_INVOICE.code.equals(type)){
            return "29";
        }else if(WITHHOLDING.code.equals(type)){
            return "47";
        }
        else if(OVERSEA_RECEIPT.code.equals(type)){
            return "31";
        }
        else if (MOTOR_ELE_INVOICE.code.equals(type)) {
            return MOTOR_ELE_INVOICE.getAwsType();
        }else if (USEDCAR_ELE_INVOICE.code.equals(type)){
            return USEDCAR_ELE_INVOICE.getAwsType();
        }else if (TOLL_ELE_INVOICE.code.equals(type)){
            return TOLL_ELE_INVOICE.getAwsType();
        }
        return "";
    }

    /**
     * Inverse of getAwsType: each non-empty awsType of a constant has a case returning that
     * constant's code, and empty input returns 0L, ALL_INVOICE's code. Example: "83" returns
     * MOTOR_ELE_INVOICE's code, and getAwsType on that code gives "83" again.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        if (StringUtils.isEmpty(awsType)) {
            return 0L;
        }
        switch (awsType) {
            case "11":
                return OTHER_INVOICE.code;
            case "12":
                return MOTOR_INVOICE.code;
            case "23":
                return GENERAL_ELECTRON.code;
            case "13":
                return USEDCAR_INVOICE.code;
            case "14":
                return QUOTA_INVOICE.code;
            case "15":
                return TOLL_ELECTRON.code;
            case "16":
                return TRANSPORT_INVOICE.code;
            case "17":
                return ROAD_BRIDGE.code;
            case "1":
                return ORDINARY_ELECTRON.code;
            case "2":
                return SPECIAL_ELECTRON.code;
            case "3":
                return ORDINARY_PAPER.code;
            case "4":
                return SPECIAL_PAPER.code;
            case "5":
                return ORDINARY_ROLL.code;
            case "7":
                return GENERAL_PAPER.code;
            case "8":
                return TAXI_INVOICE.code;
            case "9":
                return TRAIN_INVOICE.code;
            case "20":
                return BOAT_INVOICE.code;
            case "10":
                return AIR_INVOICE.code;
            case "19":
                return TAX_PROOF.code;
            case "21":
                return HGJKS.code;
            case "24":
                return TRAIN_REFUND.code;
            case "25":
                return FINANCIAL_INVOICE.code;
            case "26":
                return ELECTRIC_ORDINARY.code;
            case "27":
                return ELECTRIC_SPECIAL.code;
            case "30":
                return OVERSEA_INVOICE.code;
            case "28":
                return AIR_ELE_INVOICE.code;
            case "29":
                return TRAIN_ELE_INVOICE.code;
            case "47":
                return WITHHOLDING.code;
            case "31":
                return OVERSEA_RECEIPT.code;
            case "83":
                return MOTOR_ELE_INVOICE.code;
            case "84":
                return USEDCAR_ELE_INVOICE.code;
            case "72":
                return TOLL_ELE_INVOICE.code;
            default:
                // 如果awsType是数字，转换成对应自己的invoicetype
                if (StringUtils.isNumeric(awsType)) {
                    // Lets an internal code written as digits pass through: "961640097369875456"
                    // is no case label, parses to SPECIAL_PAPER's code and that code is returned.
                    // Digits matching no constant get null from getInvoiceType and fall through to
                    // 0L, and a value too large for a long makes parsing throw, which the catch
                    // also turns into 0L.
                    try {
                        InputInvoiceTypeEnum enu = InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(Long.parseLong(awsType)));
                        if (enu != null) {
                            return enu.getCode();
                        }
                    } catch (Exception e) {
                        return 0L;
                    }
                }
                return 0L;
        }
    }


    /**
     * Translates an external type string into an internal code, refined by two flags that count
     * only when equal to "1"; a null flag counts as not "1". electronicMark selects the electronic
     * or paper variant for several codes, e.g. "10104" gives MOTOR_ELE_INVOICE with "1" and
     * MOTOR_INVOICE otherwise. Empty input returns 0L, but any other unknown string returns
     * OTHER_INVOICE's code, so it cannot be told apart from a real OTHER_INVOICE.
     */
    public static Long getInvoiceTypeByRuiqiType(String ruiqiType, String electronicMark, String transitMark) {
        if (StringUtils.isEmpty(ruiqiType)) {
            return 0L;
        }
        switch (ruiqiType) {
            case "10100":
                if ("1".equals(electronicMark)) {
                    return SPECIAL_ELECTRON.code;
                } else {
                    return SPECIAL_PAPER.code;
                }
            case "10101":
                return ORDINARY_PAPER.code;
            case "10102":
                // transitMark is read only in this case, where "1" selects TOLL_ELECTRON over
                // ORDINARY_ELECTRON.
                if ("1".equals(transitMark)) {
                    return TOLL_ELECTRON.code;
                } else {
                    return ORDINARY_ELECTRON.code;
                }
            case "10103":
                return ORDINARY_ROLL.code;
            case "10203":
                return TRAIN_REFUND.code;
            case "10104":
                if ("1".equals(electronicMark)) {
                    return MOTOR_ELE_INVOICE.code;
                }else {
                    return MOTOR_INVOICE.code;
                }
            case "10105":
                if ("1".equals(electronicMark)) {
                    return USEDCAR_ELE_INVOICE.code;
                }else {
                    return USEDCAR_INVOICE.code;
                }
            // String cases match exactly, so "10505a" gives BOAT_INVOICE while "10505" below gives
            // TRANSPORT_INVOICE.
            case "10505a":
                return BOAT_INVOICE.code;
            case "10200":
                return QUOTA_INVOICE.code;
            case "10400":
                if ("1".equals(electronicMark)) {
                    return GENERAL_ELECTRON.code;
                } else {
                    return GENERAL_PAPER.code;
                }
            case "10500":
                return TAXI_INVOICE.code;
            case "10503":
                if("1".equals(electronicMark)){
                    return TRAIN_ELE_INVOICE.code;
                }
                return TRAIN_INVOICE.code;
            case "10505":
                return TRANSPORT_INVOICE.code;
            case "10506":
                if("1".equals(electronicMark)) {
                    return AIR_ELE_INVOICE.code;
                }else{
                    return AIR_INVOICE.code;
                }
            case "10507":
                return ROAD_BRIDGE.code;
            case "10900":
                return OTHER_INVOICE.code;
            case "10902":
                return TAX_PROOF.code;
            case "10108":
                return ELECTRIC_ORDINARY.code;
            case "10107":
                return ELECTRIC_SPECIAL.code;
            // "102021" and "102015" map the same way: FINANCIAL_INVOICE when electronicMark is
            // "1", otherwise GENERAL_PAPER.
            case "102021":
                if ("1".equals(electronicMark)) {
                    return FINANCIAL_INVOICE.code;
                }else {
                return GENERAL_PAPER.code;
            }
            case "102015":
                if ("1".equals(electronicMark)) {
                    return FINANCIAL_INVOICE.code;
                }else {
                    return GENERAL_PAPER.code;
                }
            // These six-digit strings give the same results as "10108" and "10107" and ignore both
            // flags.
            case "260000":
                return ELECTRIC_ORDINARY.code;
            case "270000":
                return ELECTRIC_SPECIAL.code;
            default:
                return OTHER_INVOICE.code;
        }
    }

    public Long getCode() {
        return code;
    }

    public Class getClazz() {return entityClazz;}

    public String getAwsType() {
        return awsType;
    }

    /**
     * Same scan as getInvoiceType(Long) but returns the model class. null results both from an
     * unknown code and from 0L, since ALL_INVOICE has no class, so null does not tell the two
     * apart.
     */
    public static Class getClazzByCode(Long code) {
        Class name = null;
        for (InputInvoiceTypeEnum entity : values()) {
            if (entity.getCode().equals(code)) {
                name = entity.getClazz();
                break;
            }
        }
        return name;
    }

    /**
     * Returns the line-item model class for types that have one, else null. Items are grouped
     * differently from header classes: OVERSEA_INVOICE and OVERSEA_RECEIPT share OverSeaItems
     * though their header classes differ, and the paper AIR_INVOICE has AirItems while
     * TRAIN_INVOICE has none.
     */
    public static Class getItemClazzByCode(Long code){
        Class itemClazz = null;
        if (ORDINARY_ELECTRON.getCode().equals(code) || ORDINARY_PAPER.getCode().equals(code) || ORDINARY_ROLL.getCode().equals(code)) {
            itemClazz = OrdinaryItems.class;
        } else if (SPECIAL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code)) {
            itemClazz = SpecialItems.class;
        } else if (ELECTRIC_ORDINARY.getCode().equals(code) || ELECTRIC_SPECIAL.getCode().equals(code)) {
            itemClazz = ElectricItems.class;
        } else if (TOLL_ELECTRON.getCode().equals(code)){
            itemClazz = TollItems.class;
        } else if (AIR_INVOICE.getCode().equals(code)){
            itemClazz = AirItems.class;
        } else if (HGJKS.getCode().equals(code)){
            itemClazz = CustomItems.class;
        } else if (FINANCIAL_INVOICE.getCode().equals(code)){
            itemClazz = FinancialItems.class;
        } else if (AIR_ELE_INVOICE.getCode().equals(code)){
            itemClazz = AirEleItems.class;
        } else if (OVERSEA_INVOICE.getCode().equals(code) || OVERSEA_RECEIPT.getCode().equals(code)){
            itemClazz = OverSeaItems.class;
        } else if (GENERAL_ELECTRON.getCode().equals(code)){
            itemClazz = GeneralEleItems.class;
        } else if (TOLL_ELE_INVOICE.getCode().equals(code)){
            itemClazz = TollEleItems.class;
        } else if (TAX_PROOF.getCode().equals(code)){
            itemClazz = TaxProofItems.class;
        }
        return itemClazz;
    }

    public static String getLqInvoiceType(String awsType) {
        // Passes a null code, so only the awsType comparisons in the two-argument form can match.
        return getLqInvoiceType(null, awsType);
    }

    public static String getLqInvoiceType(Long invoiceType) {
        // Passes an empty awsType; no constant tested in the two-argument form has an empty
        // awsType, so only the code can match.
        return getLqInvoiceType(invoiceType, "");
    }

    /**
     * Maps a code or an awsType to the two-digit string that getInvoiceTypeEnumByLqType reads
     * back. Branches run in order and the first constant matching either argument wins, so if the
     * two arguments name different types the one tested earlier decides, SPECIAL_PAPER before
     * MOTOR_INVOICE and so on. Unmatched input returns an empty string.
     */
    public static String getLqInvoiceType(Long invoiceType,String awsType) {
        String type = "";
        if (SPECIAL_PAPER.getCode().equals(invoiceType) || SPECIAL_PAPER.getAwsType().equals(awsType)) {
            type = "01";
        } else if (MOTOR_INVOICE.getCode().equals(invoiceType) || MOTOR_INVOICE.getAwsType().equals(awsType)) {
            type = "03";
        } else if (SPECIAL_ELECTRON.getCode().equals(invoiceType) || SPECIAL_ELECTRON.getAwsType().equals(awsType)) {
            type = "08";
        } else if(TOLL_ELECTRON.getCode().equals(invoiceType) || TOLL_ELECTRON.getAwsType().equals(awsType)){
            type = "14";
        } else if(TRAIN_ELE_INVOICE.getCode().equals(invoiceType) || TRAIN_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "51";
        } else if(AIR_ELE_INVOICE.getCode().equals(invoiceType) || AIR_ELE_INVOICE.getAwsType().equals(awsType)){
            type = "61";
        } else if(ELECTRIC_SPECIAL.getCode().equals(invoiceType) || ELECTRIC_SPECIAL.getAwsType().equals(awsType)){
            type = "81";
        }else if(ELECTRIC_ORDINARY.getCode().equals(invoiceType)|| ELECTRIC_ORDINARY.getAwsType().equals(awsType)){
            type = "82";
        }else if (ORDINARY_PAPER.getCode().equals(invoiceType) || ORDINARY_PAPER.getAwsType().equals(awsType)){
            type = "04";
        }else if (ORDINARY_ELECTRON.getCode().equals(invoiceType) || ORDINARY_ELECTRON.getAwsType().equals(awsType)){
            type = "10";
        }else if (USEDCAR_INVOICE.getCode().equals(invoiceType) || USEDCAR_INVOICE.getAwsType().equals(awsType)){
            type = "15";
        }else if (ORDINARY_ROLL.getCode().equals(invoiceType) || ORDINARY_ROLL.getAwsType().equals(awsType)){
            type = "11";
        }else if (MOTOR_ELE_INVOICE.getCode().equals(invoiceType) || MOTOR_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "83";
        }else if (USEDCAR_ELE_INVOICE.getCode().equals(invoiceType) ||USEDCAR_ELE_INVOICE.getAwsType().equals(awsType)){
            type = "84";
        }else if (TOLL_ELE_INVOICE.getCode().equals(invoiceType) ||TOLL_ELE_INVOICE.getAwsType().equals(awsType)){
            // TOLL_ELE_INVOICE shares "82" with ELECTRIC_ORDINARY, and getInvoiceTypeEnumByLqType
            // turns "82" into ELECTRIC_ORDINARY, so a round trip through the two methods yields
            // ELECTRIC_ORDINARY for this type.
            type = "82";
        }
        return type;
    }

    public static boolean hasDomesticSaleCertNoByLqType(String lqType){
	    // Accepts "01", "08" and "81", which getLqInvoiceType produces for the three special
	    // types, and "85", which getLqEtaxInvoiceType produces for SPECIAL_PAPER.
	    return "01".equals(lqType) ||
                "08".equals(lqType) ||
                "81".equals(lqType) ||
                "85".equals(lqType);
    }

    public static Long getInvoiceTypeByLqType(String lqType) {
        InputInvoiceTypeEnum type = getInvoiceTypeEnumByLqType(lqType);
        // Returns 0L for null or unknown input, otherwise the constant's code; e.g. "03" gives
        // MOTOR_INVOICE's code.
        return type != null ? type.getCode().longValue() : 0L;
    }

	public static String getAwsTypeByLqType(String lqType) {
        InputInvoiceTypeEnum type = getInvoiceTypeEnumByLqType(lqType);
        // Returns an empty string for null or unknown input, otherwise the constant's awsType;
        // e.g. "81" gives ELECTRIC_SPECIAL's "27".
        return type != null ? type.getAwsType() : "";
	}

    public static InputInvoiceTypeEnum getInvoiceTypeEnumByLqType(String lqType) {
        // Reverses getLqInvoiceType for fourteen strings. "85" to "88" from getLqEtaxInvoiceType
        // are not mapped and, like null or any other string, return null.
        if ("01".equals(lqType)) {
            return SPECIAL_PAPER;
        }
        if ("03".equals(lqType)) {
            return MOTOR_INVOICE;
        }
        if ("08".equals(lqType)) {
            return SPECIAL_ELECTRON;
        }
        if ("14".equals(lqType)) {
            return TOLL_ELECTRON;
        }
        if ("51".equals(lqType)) {
            return TRAIN_ELE_INVOICE;
        }
        if ("61".equals(lqType)) {
            return AIR_ELE_INVOICE;
        }
        if ("81".equals(lqType)) {
            return ELECTRIC_SPECIAL;
        }
        if ("82".equals(lqType)) {
            return ELECTRIC_ORDINARY;
        }
        if ("04".equals(lqType)){
            return ORDINARY_PAPER;
        }
        if ("10".equals(lqType)){
            return ORDINARY_ELECTRON;
        }
        if ("15".equals(lqType)){
            return USEDCAR_INVOICE;
        }
        if ("11".equals(lqType)){
            return ORDINARY_ROLL;
        }
        if ("83".equals(lqType)) {
            return MOTOR_ELE_INVOICE;
        }
        if ("84".equals(lqType)) {
            return USEDCAR_ELE_INVOICE;
        }
		return null;
	}

    public static boolean isOrdinaryInvoiceByType(InputInvoiceTypeEnum invoiceType) {
        // Compares by identity, which is exact for enum constants; null returns false.
        return ORDINARY_ELECTRON == invoiceType ||
                ORDINARY_PAPER == invoiceType ||
                TOLL_ELECTRON == invoiceType ||
                ORDINARY_ROLL == invoiceType;
    }

    /**
     * 获取基础资料和枚举中的发票类型
     * @return
     */
    public static Map<Long, String> getInvoiceTypeFormBaseData() {
        // Only enabled base-data records are loaded, and the returned map is looked up with each
        // constant's code, so a record is used only when its key equals that code.
        QFilter filter = new QFilter("enable","=","1");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_invoicetype",
                "id,name", new QFilter[]{filter});
        // LinkedHashMap keeps the enum's declaration order, so ALL_INVOICE comes first; the
        // initial capacity is only a sizing hint.
        Map<Long, String> retrunMap = new LinkedHashMap<>(32);
        for (InputInvoiceTypeEnum entity : values()) {
            // Every constant first gets its localised enum name, so a type without a base-data
            // record still appears in the result.
            retrunMap.put(entity.getCode(),entity.getName());
            DynamicObject obj = map.get(entity.getCode());
            // A base-data name overrides the enum name only when the record exists and its name is
            // non-empty; records whose keys match no constant are never read.
            if(obj!=null&&!StringUtils.isEmpty(obj.getString("name"))){
                retrunMap.put(entity.getCode(),obj.getString("name"));
            }
        }
        return retrunMap;
    }

    /**
     * Tests the same four types as the Long overload below, here by awsType, e.g. "2", "4", "21"
     * or "27".
     */
    public static boolean allowDrawbackType(String awsType) {
        return SPECIAL_ELECTRON.getAwsType().equals(awsType)
                || SPECIAL_PAPER.getAwsType().equals(awsType)
                || HGJKS.getAwsType().equals(awsType)
                || ELECTRIC_SPECIAL.getAwsType().equals(awsType);
    }

    public static boolean allowDrawbackType(Long invoiceType){
        return SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || SPECIAL_PAPER.getCode().equals(invoiceType)
                || HGJKS.getCode().equals(invoiceType)
                || ELECTRIC_SPECIAL.getCode().equals(invoiceType);
    }

    public static  boolean needClassOfInvoice(Long invoiceType) {
        // Nine types; compared with needCheck it adds GENERAL_ELECTRON and leaves out the motor
        // and used-car types, ORDINARY_ROLL and the *_ELE constants.
        return ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || ORDINARY_PAPER.getCode().equals(invoiceType)
                || SPECIAL_PAPER.getCode().equals(invoiceType)
                || TOLL_ELECTRON.getCode().equals(invoiceType)
                || GENERAL_ELECTRON.getCode().equals(invoiceType)
                || FINANCIAL_INVOICE.getCode().equals(invoiceType);
    }

    public static boolean isExistEtaxInvoiceNo(Long invoiceType) {
        // Same four types that getLqEtaxInvoiceType maps and isElePaperByAwsType tests by awsType.
        return ORDINARY_PAPER.getCode().equals(invoiceType) || SPECIAL_PAPER.getCode().equals(invoiceType)
                ||  MOTOR_INVOICE.getCode().equals(invoiceType) || USEDCAR_INVOICE.getCode().equals(invoiceType);
    }

    public static boolean canSelfproducedAgric(Long invoiceType) {
        // Rebuilds a list from getSelfproducedAgricType on every call and checks containment; null
        // returns false.
        return Arrays.asList(getSelfproducedAgricType()).contains(invoiceType);
    }

    public static Long[] getSelfproducedAgricType() {
        return new Long[]{ORDINARY_PAPER.getCode(), ORDINARY_ELECTRON.getCode()};
    }

    public static boolean canSmallScaleSpecialType(Long invoiceType) {
        // Same containment check against getSmallScaleSpecialType, the three special types.
        return Arrays.asList(getSmallScaleSpecialType()).contains(invoiceType);
    }

    public static Long[] getSmallScaleSpecialType() {
        return new Long[] {SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(),ELECTRIC_SPECIAL.getCode()};
    }

    public static boolean isVatType(Long invoiceType){
        // Accepts the same 15 codes that getTaxRecordedTypes returns, in the same order of
        // listing.
        return ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                || ORDINARY_PAPER.getCode().equals(invoiceType)
                || SPECIAL_PAPER.getCode().equals(invoiceType)
                || ORDINARY_ROLL.getCode().equals(invoiceType)
                || TOLL_ELECTRON.getCode().equals(invoiceType)
                || MOTOR_INVOICE.getCode().equals(invoiceType)
                || USEDCAR_INVOICE.getCode().equals(invoiceType)
                || MOTOR_ELE_INVOICE.getCode().equals(invoiceType)
                || USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)
                || TOLL_ELE_INVOICE.getCode().equals(invoiceType);
    }


    public static boolean isElectAccVoucherType(Long invoiceType) {
        // Seven types: the two ELECTRIC types, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE,
        // FINANCIAL_INVOICE and the two electronic ordinary/special types; the motor, used-car and
        // toll *_ELE constants are not included.
        return ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                || FINANCIAL_INVOICE.getCode().equals(invoiceType)
                || SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || ORDINARY_ELECTRON.getCode().equals(invoiceType);
    }

    public static Long[] getTaxRecordedTypes() {
        return new Long[]{ORDINARY_ELECTRON.getCode(),
                SPECIAL_ELECTRON.getCode(),
                ELECTRIC_ORDINARY.getCode(),
                ELECTRIC_SPECIAL.getCode(),
                AIR_ELE_INVOICE.getCode(),
                TRAIN_ELE_INVOICE.getCode(),
                ORDINARY_PAPER.getCode(),
                SPECIAL_PAPER.getCode(),
                ORDINARY_ROLL.getCode(),
                TOLL_ELECTRON.getCode(),
                MOTOR_INVOICE.getCode(),
                USEDCAR_INVOICE.getCode(),
                MOTOR_ELE_INVOICE.getCode(),
                USEDCAR_ELE_INVOICE.getCode(),
                TOLL_ELE_INVOICE.getCode()};
    }

    public static boolean needReplaceAmountType(Long invoiceType) {
        // Delegates to isEleInvoice, so it is true for exactly the seven getEleInvoice codes.
        return isEleInvoice(invoiceType) ;


    }

    public static Long getInvoiceTypeByFromXml(String xmlVatCode) {
        // Maps a two-digit code read from XML to one of the electronic constants; any unlisted
        // code falls back to ELECTRIC_ORDINARY, and a null argument makes the string switch throw
        // NullPointerException.
        switch (xmlVatCode) {
            case "01":
                return ELECTRIC_SPECIAL.getCode();
            case "06":
                return AIR_ELE_INVOICE.getCode();
            case "05":
                return TRAIN_ELE_INVOICE.getCode();
            case "03":
                return MOTOR_ELE_INVOICE.getCode();
            case "04":
                return USEDCAR_ELE_INVOICE.getCode();
            default:
                return ELECTRIC_ORDINARY.getCode();
        }
    }

    public static boolean containCurrencyId(Long invoiceType) {
        // True for the two oversea types, the only ones getItemClazzByCode maps to OverSeaItems.
        return OVERSEA_INVOICE.getCode().equals(invoiceType) || OVERSEA_RECEIPT.getCode().equals(invoiceType);
    }

    public static boolean containCurrencyIdByAwsType(String awsType) {
        return OVERSEA_INVOICE.getAwsType().equals(awsType) || OVERSEA_RECEIPT.getAwsType().equals(awsType);
    }

    public static boolean containCurrencyIdByEntity(String entity) {
        // Matches the two oversea entity names from getEntity ignoring case, so "RIM_INV_OVERSEA"
        // also returns true.
        return "rim_inv_oversea".equalsIgnoreCase(entity) || "rim_inv_oversea_receipt".equalsIgnoreCase(entity);
    }

    public static Long[] getBillMatchTypes() {
        return new Long[] { GENERAL_PAPER.code, GENERAL_ELECTRON.code, ORDINARY_PAPER.code, SPECIAL_PAPER.code, ELECTRIC_ORDINARY.code, ELECTRIC_SPECIAL.code,ORDINARY_ELECTRON.code,SPECIAL_ELECTRON.code, OVERSEA_INVOICE.code};
    }

    public static boolean isBillMatchType(Long invoiceType){
        // Rebuilds a list from the nine codes of getBillMatchTypes on each call and checks
        // containment; null returns false.
        List<Long> list = Arrays.asList(getBillMatchTypes());
        return list.contains(invoiceType);
    }

    public static String getOverSeaSubTypeCode(String overseaType) {
        // Lower-cases the input before matching, so "Tax Invoice" and "TAX INVOICE" both map to
        // TAX_INVOICE; blank or unmatched input returns an empty string, and surrounding spaces
        // are not trimmed, so " tax invoice" does not match.
        if(StringUtils.isBlank(overseaType)){
            return "";
        }
        switch(overseaType.toLowerCase()){
            case "commercial invoice":
                return OverSeaInvoiceTypeEnum.COMMERCIAL_INVOICE.getCode();
            case "credit note":
                return OverSeaInvoiceTypeEnum.CREDIT_NOTE.getCode();
            case "tax invoice":
                return OverSeaInvoiceTypeEnum.TAX_INVOICE.getCode();
            case "proforma invoice":
                return OverSeaInvoiceTypeEnum.PROFORMA_INVOICE.getCode();
            default:
                return "";
        }
    }

    /**
     * Maps scanner type strings to constants; empty and unknown values return null, so callers
     * must check before calling getCode. The numbering only partly agrees with the lq strings:
     * "10" gives ORDINARY_ELECTRON in both, but special electronic is "20" here and "08" there.
     */
    public static InputInvoiceTypeEnum getTypeByScannerType(String scannerType) {
        if(StringUtils.isEmpty(scannerType)){
            return null;
        }
        if("10".equals(scannerType)){
            return ORDINARY_ELECTRON;
        }else if("20".equals(scannerType)){
            return SPECIAL_ELECTRON;
        }else if("04".equals(scannerType)){
            return ORDINARY_PAPER;
        }else if("01".equals(scannerType)){
            return SPECIAL_PAPER;
        }else if("03".equals(scannerType)){
            return MOTOR_INVOICE;
        }else if("15".equals(scannerType)){
            return USEDCAR_INVOICE;
        }else if("32".equals(scannerType)){
            return ELECTRIC_ORDINARY;
        }else if("31".equals(scannerType)){
            return ELECTRIC_SPECIAL;
        }else if("51".equals(scannerType)){
            return TRAIN_ELE_INVOICE;
        }else if("61".equals(scannerType)){
            return AIR_ELE_INVOICE;
        } else if ("33".equals(scannerType)){
            return MOTOR_ELE_INVOICE;
        } else if ("34".equals(scannerType)){
            return USEDCAR_ELE_INVOICE;
        }else {
            return null;
        }
    }

    /**
     * Switches on the constant, so a null argument throws NullPointerException. ALL_INVOICE,
     * WITHHOLDING, OVERSEA_RECEIPT and TOLL_ELE_INVOICE have no case and return an empty string.
     */
    public static String getEnglishName(InputInvoiceTypeEnum invoiceType) {
        switch (invoiceType){
            case ORDINARY_ELECTRON:
                return "general";
            case SPECIAL_ELECTRON:
                return "specialElectronic";
            case ORDINARY_PAPER:
                return "generalPaper";
            case SPECIAL_PAPER:
                return "specialPaper";
            case ORDINARY_ROLL:
                return "volume";
            case GENERAL_PAPER:
                return "uninversal";
            case TAXI_INVOICE:
                return "tax";
            case TRAIN_INVOICE:
                return "train";
            case AIR_INVOICE:
                return "plane";
            case OTHER_INVOICE:
                return "other";
            case MOTOR_INVOICE:
                return "vehicle";
            case USEDCAR_INVOICE:
                return "usedCar";
            case QUOTA_INVOICE:
                return "quotaInvoice";
            case TOLL_ELECTRON:
                return "tolls";
            case TRANSPORT_INVOICE:
                return "passengerTransport";
            case ROAD_BRIDGE:
                return "roadOrStreet";
            case TAX_PROOF:
                return "taxRecord";
            case BOAT_INVOICE:
                return "shipTicket";
            case HGJKS:
                return "customInvoice";
            case GENERAL_ELECTRON:
                return "uninversalEle";
            case TRAIN_REFUND:
                return "trainTicketsRefundVoucher";
            case FINANCIAL_INVOICE:
                return "financialElectronicInvoice";
            case ELECTRIC_ORDINARY:
                return "ordinaryEle";
            case ELECTRIC_SPECIAL:
                return "specialEle";
            case AIR_ELE_INVOICE:
                return "eleAir";
            case TRAIN_ELE_INVOICE:
                return "eleTrain";
            case OVERSEA_INVOICE:
                return "oversea";
            // These two cases return descriptive phrases with spaces, unlike the short keys of the
            // other cases, so callers must not assume a key format.
            case MOTOR_ELE_INVOICE:
                return "Digital electronic invoice (motor vehicle sales)";
            case USEDCAR_ELE_INVOICE:
                return "Digital electronic invoice (used car sales)";
            default:
                return "";
        }
    }
}
