/*
 * Ties each deduction invoice-type code to the key of its entry entity and to a multi-language
 * label held in a MultiLangEnumBridge. Each entity key is "entryentity" followed by the code.
 * getDeductEntityEnum looks up from code to constant, and getCodeByName looks up from entity key
 * back to code; both scan values() in declaration order. getInvoiceTypeName supplies the
 * translated label, while getName returns the entity key, not the label.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * Every code below is distinct and each entity key repeats its code, so a lookup by either field
 * finds at most one constant whatever the declaration order.
 */
public enum DeductEntityEnum {
    /**
     * 数电专票
     */
    ELECTRIC_INVOICE("27", "entryentity27", new MultiLangEnumBridge("数电专票","DeductEntityEnum_11","imc-rim-common"))

    /**
     * 电子专用发票
     */
    , SPECIAL_ELECTRON("2", "entryentity2", new MultiLangEnumBridge("增值税电子专用发票","DeductEntityEnum_0","imc-rim-common"))

    /**
     * 纸质专用发票
     */
    , SPECIAL_PAPER("4", "entryentity4", new MultiLangEnumBridge("增值税专用纸质发票","DeductEntityEnum_1","imc-rim-common"))

    /**
     * 数电发票(通行费发票)
     */
    , TOLL_ELE_INVOICE("72", "entryentity72", new MultiLangEnumBridge("数电发票（通行费发票）","InputInvoiceTypeEnum_32","imc-rim-common"))

    /**
     * 通行费电子发票
     */
    , TOLL_ELECTRON("15", "entryentity15", new MultiLangEnumBridge("通行费电子发票","DeductEntityEnum_3","imc-rim-common"))

    /**
     * 数电发票(航空运输电子客票行程单)
     */
    , AIR_ELE_INVOICE("28", "entryentity28", new MultiLangEnumBridge("数电发票（航空运输电子客票行程单）","DeductEntityEnum_12","imc-rim-common"))

    /**
     * 数电发票(铁路电子客票)
     */
    , TRAIN_ELE_INVOICE("29", "entryentity29", new MultiLangEnumBridge("数电发票（铁路电子客票)","InputInvoiceTypeEnum_6","imc-rim-common"))

    /**
     * 数电发票(普通发票)
     */
    , ELECTRON_ORDINARY("26", "entryentity26", new MultiLangEnumBridge("数电发票（普通发票）","DeductEntityEnum_5","imc-rim-common"))

    /**
     * 增值税电子普通发票
     */
    , ORDINARY_ELECTRON("1", "entryentity1", new MultiLangEnumBridge("增值税电子发票","DeductEntityEnum_4","imc-rim-common"))

    /**
     * 普通纸质发票
     */
    , ORDINARY_PAPER("3", "entryentity3", new MultiLangEnumBridge("纸质普通发票","InputInvoiceTypeEnum_7","imc-rim-common"))

    /**
     * 数电发票(机动车销售统一发票)
     */
    , MOTOR_ELE_INVOICE("83", "entryentity83", new MultiLangEnumBridge("数电发票（机动车销售统一发票）","InputInvoiceTypeEnum_30","imc-rim-common"))

    /**
     * 机动车发票
     */
    , MOTOR_INVOICE("12", "entryentity12", new MultiLangEnumBridge("机动车发票","DeductEntityEnum_2","imc-rim-common"))

    /**
     * 海关缴款书
     */
    , CUSTOM_INVOICE("21", "entryentity21", new MultiLangEnumBridge("海关缴款书","DeductEntityEnum_10","imc-rim-common"))

    /**
     * 增值税代扣代缴
     */
    , WITHHOLDING("47", "entryentity47", new MultiLangEnumBridge("增值税代扣代缴完税凭证","InputInvoiceTypeEnum_28","imc-rim-common"))
    /**
     * 通用机打电子发票
     */
    , GENERAL_ELECTRON("23", "entryentity23", new MultiLangEnumBridge("通用机打电子发票","InputInvoiceTypeEnum_12","imc-rim-common"))

    /**
     * 客运票
     */
    , TRANSPORT_INVOICE("16", "entryentity16", new MultiLangEnumBridge("客运票","DeductEntityEnum_8","imc-rim-common"))

    /**
     * 轮船票
     */
    , BOAT_INVOICE("20", "entryentity20", new MultiLangEnumBridge("轮船票","DeductEntityEnum_9","imc-rim-common"))

    /**
     * 飞机票
     */
    , AIR_INVOICE("10", "entryentity10", new MultiLangEnumBridge("飞机票","DeductEntityEnum_7","imc-rim-common"))

    /**
     * 火车票
     */
    , TRAIN_INVOICE("9", "entryentity9", new MultiLangEnumBridge("火车票","DeductEntityEnum_6","imc-rim-common"));


    private String code;

    /**
     * Holds the entry-entity key such as "entryentity27", not display text; the readable label
     * lives in bridge.
     */
    private String name;

    private MultiLangEnumBridge bridge;

    /**
     * Instantiates a new deduct entity enum.
     *
     * @param code the code
     * @param name the name
     */
    DeductEntityEnum(String code, String name, MultiLangEnumBridge bridge) {
        this.code = code;
        this.name = name;
        this.bridge = bridge;
    }

    /**
     * Gets the entity enum by code, falling back to ORDINARY_ELECTRON.
     *
     * @param code the code
     * @return the matching entity enum
     */
    public static DeductEntityEnum getDeductEntityEnum(String code) {
        // A null or unknown code never matches because equals is called on the stored code and
        // returns false. The loop then ends and the fallback applies: "27" returns
        // ELECTRIC_INVOICE, while "99" or null return ORDINARY_ELECTRON, which callers cannot tell
        // apart from a real "1".
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            if (entityEnum.getCode().equals(code)) {
                return entityEnum;
            }
        }
        return ORDINARY_ELECTRON;
    }

    /**
     * Reverse lookup from entity key to code: "entryentity15" yields "15". A translated label or
     * null matches nothing, and the result is then an empty string rather than null.
     */
    public static String getCodeByName(String name) {
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            if (entityEnum.getName().equals(name)) {
                return entityEnum.getCode();
            }
        }
        return "";
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Delegates to the bridge's loadKDString on every call; nothing is cached in this enum.
     */
    public String getInvoiceTypeName(){
        return bridge.loadKDString();
    }
}
