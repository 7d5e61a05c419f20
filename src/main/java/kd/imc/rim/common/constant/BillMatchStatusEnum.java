/*
 * Lists the bill match statuses, each pairing a stored code from 1 to 7 with a multilingual
 * display name. A static map is built once when the class loads, so fromCode can turn a stored
 * code back into its constant. getName resolves the display text through the bridge each time it
 * is called.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.imc.rim.common.utils.StringUtils;

/*
 * 枚举：匹配状态
 *
 */
public enum BillMatchStatusEnum {
    UN_MATCHED("1", new MultiLangEnumBridge("未匹配", "BillMatchStatusEnum_0", "imc-rim-common")), // 未匹配
    MATCHING("2", new MultiLangEnumBridge("匹配中", "BillMatchStatusEnum_1", "imc-rim-common")), // 匹配中
    MATCHED("3", new MultiLangEnumBridge("已匹配", "BillMatchStatusEnum_2", "imc-rim-common")), // 已匹配
    CANCEL_MATCH("4", new MultiLangEnumBridge("撤销匹配", "BillMatchStatusEnum_3", "imc-rim-common")), // 撤销匹配
    FAIL_MATCH("5", new MultiLangEnumBridge("匹配失败", "BillMatchStatusEnum_4", "imc-rim-common")), // 匹配失败
    NOT_MATCH("6", new MultiLangEnumBridge("不参与匹配", "BillMatchStatusEnum_5", "imc-rim-common")), // 不参与匹配
    CONFIRM_MATCH("7", new MultiLangEnumBridge("已确认", "BillMatchStatusEnum_6", "imc-rim-common")), // 已确认
    ;

    private MultiLangEnumBridge bridge = null;

    private String code;

    BillMatchStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Delegates to the bridge on every call and keeps no copy of the text in the enum.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Declared after the constants, so the values are ready when the static block below fills the
     * map; codes are unique, so no entry overwrites another.
     */
    private static final Map<String, BillMatchStatusEnum> CODE_MAP = new HashMap<>();

    static {
        for (BillMatchStatusEnum value : BillMatchStatusEnum.values()) {
            CODE_MAP.put(value.code, value);
        }
    }


    /**
     * Returns null both for input that StringUtils.isEmpty rejects and for a code with no
     * constant, e.g. fromCode("3") gives MATCHED while fromCode("8") gives null, so callers must
     * check for null.
     */
    public static BillMatchStatusEnum fromCode(String code) {
        if (StringUtils.isEmpty(code)){
            return null;
        }
        BillMatchStatusEnum result = CODE_MAP.get(code);
        return result;
    }
}
