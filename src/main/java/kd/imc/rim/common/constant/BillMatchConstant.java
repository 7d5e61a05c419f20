/*
 * Holds the string constants used in invoice matching: field keys such as match_status,
 * line_match_status, handle_status, match_type and operate_type, each paired with the short codes
 * that field stores. The match status codes 1 to 7 are the same values that BillMatchStatusEnum
 * carries, so the two must be changed together.
 */
package kd.imc.rim.common.constant;

/**
 * @Description 发票匹配常量
 */
public class BillMatchConstant {

    /*----主单的匹配状态相关常量----*/
    public final static String MATCH_STATUS = "match_status";
    /*----分录的匹配状态相关常量----*/
    public final static String LINE_MATCH_STATUS = "line_match_status";
    // 未匹配
    public final static String UNMATCHED_STATUS = "1";
    // 匹配中
    public final static String MATCHING_STATUS = "2";
    // 已匹配
    public final static String MATCHED_STATUS = "3";
    // 撤销匹配
    public final static String MATCH_CANCEL_STATUS = "4";
    // 匹配失败
    public final static String MATCH_FAIL_STATUS = "5";
    // 不参与匹配
    public final static String EXCLUDE_MATCH_STATUS = "6";
    // 已确认
    public final static String CONFIRMED_STATUS = "7";

    /*----异步操作状态----*/
    public final static String HANDLE_STATUS = "handle_status";
    /**
     * Handle status codes start at 0, unlike the match status codes, which start at 1, so the two
     * sets cannot be mixed.
     */
    public final static String HANDLE_STATUS_HANDLING = "0";// 处理中
    public final static String HANDLE_STATUS_SUCCESS = "1";// 处理完成
    public final static String HANDLE_STATUS_FAIL = "2";// 处理失败

	/*----匹配记录相关----*/
    public final static String MATCH_TYPE = "match_type";
    // 手动匹配
    public final static String MATCH_TYPE_HAND = "1";
    // 自动匹配
    public final static String MATCH_TYPE_AUTO = "2";
    // 第三方调用
    public final static String MATCH_TYPE_API = "3";
    // 手动匹配-补充信息
    public final static String MATCH_TYPE_HAND_START = "4";

    /**
     * The operate type separates a match from its revocation, while the match type records how the
     * match was started.
     */
    public final static String OPERATE_TYPE = "operate_type";
    // 匹配
    public final static String OPERATE_TYPE_MATCH = "1";
    // 撤销匹配
    public final static String OPERATE_TYPE_REVOKE_MATCH = "2";

    // 匹配返回的状态,成功
    public final static String STATUS_CODE_SUCCCESS = "COMPLETED";
    //处理中
    public final static String STATUS_CODE_PROCESSING = "PROCESSING";
    //失败
    public final static String STATUS_CODE_FAILED = "FAILED";

    /**
     * A prefix ending in a hyphen, unlike the bare code values above, so it reads as the start of
     * a composed string rather than a stored code.
     */
    public final static String APPLYMATCH = "rim.applymatch-";

}
