/*
 * Lists the invoice types used in deduction check statistics, each with a string code and a
 * multi-language name. It also translates a statistics code into the Long codes of
 * InputInvoiceTypeEnum that the code covers. getNameByType gives the label for a code,
 * getActualInvoiceTypes expands a code into concrete invoice types, and two predicates test for
 * the customs and withholding codes. Statistics codes are matched as strings, while the returned
 * invoice types are Long values.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 抵扣勾选发票类型枚举
 */
public enum DeductInvoiceTypeEnum {
    /**
     * 电子专用发票
     */
    SPECIAL_ELECTRON("2",  new MultiLangEnumBridge("电子专用发票","DeductInvoiceTypeEnum_0","imc-rim-common")),
    /**
     * 纸质专用发票
     */
    SPECIAL_PAPER("4",  new MultiLangEnumBridge("增值税专用发票","DeductInvoiceTypeEnum_1","imc-rim-common")),
    /**
     * 机动车发票
     */
    MOTOR_INVOICE("12",  new MultiLangEnumBridge("机动车统一销售发票","DeductInvoiceTypeEnum_2","imc-rim-common")),
    /**
     * 通行费电子发票
     */
    TOLL_ELECTRON("15",  new MultiLangEnumBridge("通行费电子发票","DeductInvoiceTypeEnum_3","imc-rim-common")),
    /**
     * 海关缴款书
     */
    CUSTOM_INVOICE("21",  new MultiLangEnumBridge("海关缴款书","DeductInvoiceTypeEnum_4","imc-rim-common")),
    /**
     * 数电发票（航空运输电子客票行程单）
     */
    ELECTRON_AIR("28",  new MultiLangEnumBridge("航空运输电子客票行程单","DeductInvoiceTypeEnum_5","imc-rim-common")),
    /**
     * 数电发票（铁路电子客票）
     */
    ELECTRON_TRAIN("29",  new MultiLangEnumBridge("数电发票（铁路电子客票）","DeductInvoiceTypeEnum_6","imc-rim-common")),
    /**
     * 收购发票
     */
    PURCHASE_INVOICE("41",  new MultiLangEnumBridge("收购发票","DeductInvoiceTypeEnum_7","imc-rim-common")),
    /**
     * 免税自产农产品普通发票
     */
    AGRICULTURE_INVOICE("42",  new MultiLangEnumBridge("免税自产农产品普通发票","DeductInvoiceTypeEnum_8","imc-rim-common")),
    /**
     * 其他普通发票
     */
    OTHER_ORDINARY("44",  new MultiLangEnumBridge("其他普通发票","DeductInvoiceTypeEnum_9","imc-rim-common")),
    /**
     * 增值税代扣代缴完税凭证
     */
    WITHHOLD_INVOICE("47",  new MultiLangEnumBridge("增值税代扣代缴完税凭证","DeductInvoiceTypeEnum_10","imc-rim-common")),

    /**
     * The lone semicolon closes the constant list, so the trailing comma after the last constant
     * is legal and new constants can be appended without touching it.
     */
    ;

    private String code;

    private MultiLangEnumBridge bridge;

    /**
     * Instantiates a new deduct invoice type enum.
     *
     * @param code the code
     * @param bridge the multi-language name
     */
    DeductInvoiceTypeEnum(String code,MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        // The name is not stored as text; loadKDString is called on the bridge each time.
        return bridge.loadKDString();
    }

    /**
     * 根据抵扣勾选发票类型获取名称
     *
     * @param type 抵扣勾选发票类型
     * @return 类型名称，未匹配时为空字符串
     */
    public static String getNameByType(String type) {
        // Compares stored codes with equals, so a null or unmatched type falls through to the
        // empty string; for example "21" returns the customs label.
        DeductInvoiceTypeEnum[] values = DeductInvoiceTypeEnum.values();
        for (DeductInvoiceTypeEnum value : values) {
            if (value.getCode().equals(type)) {
                return value.getName();
            }
        }
        return "";
    }

    /**
     * 根据抵扣统计类型获取实际发票类型
     *
     * @param statisticsType 抵扣勾选发票类型
     * @return 实际发票类型列表
     */
    public static List<Long> getActualInvoiceTypes(String statisticsType) {
        // Null input and any code without a branch below both return null, so callers must
        // null-check before iterating.
        if (statisticsType == null) {
            return null;
        }

        // Paper special invoices are counted together with electronic special and electric special
        // types, giving a three-element fixed-size list from Arrays.asList.
        if (SPECIAL_PAPER.getCode().equals(statisticsType)) {
            return Arrays.asList(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                    InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        }
        if (MOTOR_INVOICE.getCode().equals(statisticsType)) {
            return Arrays.asList(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode());
        }
        if (TOLL_ELECTRON.getCode().equals(statisticsType)) {
            return Arrays.asList(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(), InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode());
        }
        if (CUSTOM_INVOICE.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.HGJKS.getCode());
        }
        if (ELECTRON_AIR.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode());
        }
        if (ELECTRON_TRAIN.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode());
        }
        if (DeductInvoiceTypeEnum.WITHHOLD_INVOICE.getCode().equals(statisticsType)) {
            return Collections.singletonList(InputInvoiceTypeEnum.WITHHOLDING.getCode());
        }
        // "24" is not a constant of this enum, yet it expands to the same three special types as
        // "4".
        if ("24".equals(statisticsType)) {
            return Arrays.asList(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                    InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        }
        // Purchase, agricultural and other ordinary codes (41, 42, 44) all collapse to the same
        // three ordinary invoice types, so the result alone cannot tell them apart. For example,
        // "42" yields the paper ordinary, electronic ordinary and electric ordinary codes.
        if (PURCHASE_INVOICE.getCode().equals(statisticsType) ||
                AGRICULTURE_INVOICE.getCode().equals(statisticsType) ||
                OTHER_ORDINARY.getCode().equals(statisticsType)) {
            return Arrays.asList(
                    InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),
                    InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                    InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
        }
        return null;
    }

    /**
     * True only for "21"; null returns false because equals is called on the constant's code.
     */
    public static boolean isCustomsInvoice(String statisticsType) {
        return DeductInvoiceTypeEnum.CUSTOM_INVOICE.getCode().equals(statisticsType);
    }

    public static boolean isWithholdingInvoice(String statisticsType) {
        return DeductInvoiceTypeEnum.WITHHOLD_INVOICE.getCode().equals(statisticsType);
    }
}
