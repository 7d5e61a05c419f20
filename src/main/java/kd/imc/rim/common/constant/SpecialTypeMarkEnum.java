/*
 * Lists the special business type marks an invoice may carry, each tied to the code string that
 * getCode returns. Every constant's code equals its own name, so name() and getCode() currently
 * give the same text. The code field is still the value the enum exposes for storage and
 * comparison. There is no lookup from a code back to its constant, so a caller must scan values()
 * and compare getCode().
 */
package kd.imc.rim.common.constant;

/**
 * 特定业务类型（发票的 special_type_mark）。The stored code is the upper-case English name of
 * the constant, the form into which Leqi's Chinese marks are also converted.
 */
public enum SpecialTypeMarkEnum {
    /**
     * 成品油发票
     */
    REFINED_OIL("REFINED_OIL"),
    /**
     * 稀土发票
     */
    RARE_EARTH_ELEMENTS("RARE_EARTH_ELEMENTS"),
    /**
     * 机动车发票
     */
    MOTOR_VEHICLE("MOTOR_VEHICLE"),
    /**
     * 农产品收购发票
     */
    AGRICULTURAL_PRODUCTS_PURCHASE("AGRICULTURAL_PRODUCTS_PURCHASE"),
    /**
     * 石脑油发票
     */
    NAPHTHA("NAPHTHA"),
    /**
     * 卷烟发票
     */
    CIGARETTE("CIGARETTE"),
    /**
     * 建筑服务发票
     */
    CONSTRUCTION_SERVICE("CONSTRUCTION_SERVICE"),
    /**
     * 货物运输服务发票
     */
    FREIGHT_SERVICE("FREIGHT_SERVICE"),
    /**
     * 不动产销售服务发票
     */
    REAL_ESTATE_SALES_SERVICE("REAL_ESTATE_SALES_SERVICE"),
    /**
     * 不动产经营租赁服务
     */
    REAL_ESTATE_MANAGEMENT_LEASING_SERVICE("REAL_ESTATE_MANAGEMENT_LEASING_SERVICE"),
    /**
     * 代收车船税发票
     */
    VEHICLE_AND_VESSEL_TAX_COLLECTION("VEHICLE_AND_VESSEL_TAX_COLLECTION"),
    /**
     * 旅客运输服务发票
     */
    PASSENGER_TRANSPORTATION_SERVICE("PASSENGER_TRANSPORTATION_SERVICE"),
    /**
     * 自产农产品销售发票
     */
    SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES("SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES"),
    /**
     * 通行费发票
     */
    TOLL_FEE("TOLL_FEE"),
    /**
     * 医疗服务（住院）发票
     */
    INPATIENT_MEDICAL_SERVICE("INPATIENT_MEDICAL_SERVICE"),
    /**
     * 医疗服务（门诊）发票
     */
    OUTPATIENT_MEDICAL_SERVICE("OUTPATIENT_MEDICAL_SERVICE"),
    /**
     * 拖拉机和联合收割机发票
     */
    TRACTOR_AND_COMBINE_HARVESTER("TRACTOR_AND_COMBINE_HARVESTER"),
    /**
     * 二手车发票
     */
    USERED_CAR("USERED_CAR"),
    /**
     * 光伏收购发票
     */
    PHOTOVOLTAIC_ACQUISITION("PHOTOVOLTAIC_ACQUISITION"),
    /**
     * 出口发票
     */
    EXPORT("EXPORT"),
    /**
     * 农产品发票
     */
    AGRICULTURAL_PRODUCTS("AGRICULTURAL_PRODUCTS"),
    /**
     * 稀土矿产品发票
     */
    RARE_EARTH_MINERAL_PRODUCTS("RARE_EARTH_MINERAL_PRODUCTS"),
    /**
     * 稀土产成品发票
     */
    RARE_EARTH_PRODUCTS("RARE_EARTH_PRODUCTS"),
    /**
     * 铁路电子客票
     */
    TRAIN_ELETRIC("TRAIN_ELETRIC"),
    /**
     * 航空运输电子客票行程单
     */
    AIR_ELETRIC("AIR_ELETRIC"),
    /**
     * 电子烟
     */
    ELE_CIGARETTE("ELE_CIGARETTE"),
    /**
     * 正常开具
     */
    NORMAL_ISSUANCE("NORMAL_ISSUANCE"),
    /**
     * 反向开具
     */
    REVERSE_ISSUANCE("REVERSE_ISSUANCE");

    /**
     * Assigned only by the constructor, with no setter, so each constant's code is fixed for the
     * whole run. For example, MOTOR_VEHICLE.getCode() returns "MOTOR_VEHICLE".
     */
    private String code;

    SpecialTypeMarkEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the exact text from the constant's declaration, with no change of case and no
     * trimming.
     */
    public String getCode() {
        return code;
    }
}
