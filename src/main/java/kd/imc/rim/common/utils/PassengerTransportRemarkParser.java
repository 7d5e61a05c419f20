/*
 * Extracts passenger-trip records from invoice remark text and returns them as a JSON array.
 * parseItineraries cleans markup and line breaks, then parseStandardFormat tries three regex
 * patterns in turn, moving to the next one only when the previous one produced no records. Each
 * match becomes a JSONObject with traveler, cardNo, travelDate, startPlace, endPlace, seatClass
 * and transportType. Field values are trimmed and stripped of "null" text, seat classes are cut
 * down to a known class name, and transport text is mapped to an integer code. Only the last and
 * loosest pattern filters its records, keeping those that have both a traveler and a travel date.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 客运发票备注信息解析器
 * 用于解析发票备注中的行程信息
 */
public class PassengerTransportRemarkParser {

    private static final Log log = LogFactory.getLog(PassengerTransportRemarkParser.class);

    // 标准格式的正则表达式模式 - 支持容错处理，逐字段捕获
    // 匹配格式：出行人:XXX出行日期:XXX出发地:XXX到达地:XXX交通工具类型:XXX
    private static final Pattern PATTERN_STANDARD = Pattern.compile(
        "出行人:(.*?)" +
        "出行日期:(.*?)" +
        "出发地:(.*?)" +
        "到达地:(.*?)" +
        "交通工具类型:(.*?)" +
        "(?:等级:(.*?))?" + // 等级字段是可选的
        // 容错处理：使用前瞻，当遇到以下模式时停止匹配
        "(?=出行人:|" +
        "\\d{4}-\\d{2}-\\d{2}|" + // 下一个日期
        "购方|" + "销方|" + "收款人|" + "复核人|" +
        "客运站:|" + "乘车凭证|" + "系统序列号|" + "车牌号|" + "<|" + // 字符串结束标记
        "$)" // 行尾
    );

    // 容错正则表达式 - 处理"出发地:"重复的情况
    private static final Pattern PATTERN_FAULT_TOLERANT = Pattern.compile(
        "出行人:(.*?)" +
        "出行日期:(.*?)" +
        "出发地:(.*?)" +
        "出发地:(.*?)" +
        "交通工具类型:(.*?)" +
        "(?:等级:(.*?))?" + // 等级字段是可选的
        // 容错处理：使用前瞻，当遇到以下模式时停止匹配
        "(?=出行人:|" +
        "\\d{4}-\\d{2}-\\d{2}|" + // 下一个日期
        "购方|" + "销方|" + "收款人|" + "复核人|" +
        "客运站:|" + "乘车凭证|" + "系统序列号|" + "车牌号|" + "<|" + // 字符串结束标记
        "$)" // 行尾
    );

    // 宽松的正则表达式 - 只要求出行人字段，其他字段可选
    private static final Pattern PATTERN_LOOSE = Pattern.compile(
        "出行人:(.*?)" +
        "(?=出行日期:|出发地:|到达地:|交通工具类型:|等级:|出行人:|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)" +
        "(?:出行日期:(.*?))?" +
        "(?=出发地:|到达地:|交通工具类型:|等级:|出行人:|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)" +
        "(?:出发地:(.*?))?" +
        "(?=到达地:|交通工具类型:|等级:|出行人:|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)" +
        "(?:到达地:(.*?))?" +
        "(?=交通工具类型:|等级:|出行人:|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)" +
        "(?:交通工具类型:(.*?))?" +
        "(?:等级:(.*?))?" + // 等级字段是可选的
        // 停止条件：遇到日期、下一个关键字段或字符串结束
        "(?=出行人:|\\d{4}-\\d{2}-\\d{2}|购方|销方|收款人|复核人|客运站:|乘车凭证|系统序列号|车牌号|<|$)" // 行尾
    );

    // 已知的座位等级列表，用于精确匹配
    // 前缀匹配按列表顺序进行，较长的等级排在以其开头的较短等级之前
    private static final List<String> KNOWN_SEAT_CLASSES = CommonUtils.getMultiValues("超级经济舱,高级软卧,一等座,二等座,商务座,特等座,无座,头等舱,公务舱,经济舱,硬座,硬卧,软座,软卧,公共交通,长途汽车,长途客车,普座,普通,无");

    /**
     * 解析发票备注中的行程信息
     *
     * @param remarkContent 发票备注内容
     * @return 行程信息数组
     */
    public static JSONArray parseItineraries(String remarkContent) {
        // Null or whitespace-only remarks give an empty array and never reach the regex stage.
        if (StringUtils.isBlank(remarkContent)) {
            return new JSONArray();
        }

        // 预处理：清理XML标签和特殊字符
        String cleanContent = cleanRemarkContent(remarkContent);

        // 尝试标准格式解析
        JSONArray result = parseStandardFormat(cleanContent);

        // The logged count is taken after a tier has been chosen and, for the loose tier, after
        // validation.
        log.info("从备注中解析到 {} 段行程信息", result.size());
        return result;
    }



    /**
     * 清理备注内容，移除XML标签和特殊字符
     *
     * @param remarkContent 原始备注内容
     * @return 清理后的内容
     */
    private static String cleanRemarkContent(String remarkContent) {
        // Order matters here. The escaped and literal br tags become spaces before &lt; and &gt;
        // are restored, so no line break survives as "<br/>". Any "<" that is still left acts as a
        // field terminator in every pattern's lookahead. For example "出行人:X&lt;br/&gt;出行日期:Y"
        // becomes "出行人:X 出行日期:Y", and the extra space is trimmed from the field later.
        return remarkContent
            // 移除BZ标签
            .replaceAll("<BZ>|</BZ>", "")
            // 移除CDATA标签
            .replaceAll("<\\!\\[CDATA\\[|\\]\\]>", "")
            // 移除br标签
            .replaceAll("&lt;br/&gt;|&lt;br&gt;|<br/>|<br>", " ")
            // 还原转义的尖括号
            .replaceAll("&lt;", "<")
            .replaceAll("&gt;", ">")
            // 将换行符替换为空格
            .replaceAll("[\\r\\n]+", " ")
            // 移除末尾的反斜杠
            .replaceAll("\\\\+$", "");
    }

    /**
     * 解析标准格式的行程信息
     *
     * @param content 清理后的内容
     * @return 行程信息数组
     */
    private static JSONArray parseStandardFormat(String content) {
        // The tiers exclude each other: if the standard pattern finds even one trip, the other two
        // are never tried, even when other trips in the same text only fit a looser form.
        JSONArray result = new JSONArray();

        // 首先尝试标准格式
        Matcher matcher = PATTERN_STANDARD.matcher(content);
        while (matcher.find()) {
            // Records from the two strict tiers are added without validation, so a match with
            // empty fields still yields a record of blank strings with a null transportType.
            JSONObject itinerary = createItineraryFromMatch(matcher, false, false);
            result.add(itinerary);
        }

        // 如果标准格式没有匹配到，尝试容错格式
        if (result.isEmpty()) {
            Matcher faultTolerantMatcher = PATTERN_FAULT_TOLERANT.matcher(content);
            while (faultTolerantMatcher.find()) {
                // In this pattern the fourth group is the text after the second "出发地:", so that
                // value is stored as endPlace.
                JSONObject itinerary = createItineraryFromMatch(faultTolerantMatcher, true, false);
                result.add(itinerary);
            }
        }

        // 如果前两种格式都没有匹配到，尝试宽松格式
        if (result.isEmpty()) {
            Matcher looseMatcher = PATTERN_LOOSE.matcher(content);
            while (looseMatcher.find()) {
                JSONObject itinerary = createItineraryFromLooseMatch(looseMatcher);
                // 宽松解析验证
                if (isValidItinerary(itinerary)) {
                    result.add(itinerary);
                }
            }
        }

        return result;
    }

    /**
     * 从正则匹配结果创建行程对象
     *
     * @param matcher 正则匹配器
     * @param isFaultTolerant 是否为容错格式
     * @param isLoose 是否为宽松格式
     * @return 行程对象
     */
    private static JSONObject createItineraryFromMatch(Matcher matcher, boolean isFaultTolerant, boolean isLoose) {
        // Groups 1 to 5 are mandatory in both strict patterns, so they always take part in the
        // match; only group 6, the optional grade, can be null, and it becomes "".
        JSONObject itinerary = new JSONObject();

        // 提取各个字段并清理
        String traveler = cleanFieldValue(matcher.group(1));
        String travelDate = cleanFieldValue(matcher.group(2));
        String startPlace = cleanFieldValue(matcher.group(3));
        String endPlace = cleanFieldValue(matcher.group(4));
        String transportType = cleanFieldValue(matcher.group(5));
        String seatClass = matcher.group(6) != null ? cleanSeatClass(matcher.group(6)) : "";

        itinerary.put("traveler", traveler);

        itinerary.put("cardNo", ""); // 从备注中无法获取，设为空

        itinerary.put("travelDate", travelDate);

        itinerary.put("startPlace", startPlace);

        itinerary.put("endPlace", endPlace);

        itinerary.put("seatClass", seatClass);

        // 根据transportType进行映射
        itinerary.put("transportType", mapTransportTypeToCode(transportType));

        return itinerary;
    }

    /**
     * 从宽松正则匹配结果创建行程对象（处理字段缺失情况）
     *
     * @param matcher 正则匹配器
     * @return 行程对象
     */
    private static JSONObject createItineraryFromLooseMatch(Matcher matcher) {
        JSONObject itinerary = new JSONObject();

        // 提取各个字段并清理（处理可能为null的情况）
        String traveler = cleanFieldValue(matcher.group(1));
        // In the loose pattern every group after the traveler is optional, so absent fields come
        // back as null and are stored as "".
        String travelDate = matcher.group(2) != null ? cleanFieldValue(matcher.group(2)) : "";
        String startPlace = matcher.group(3) != null ? cleanFieldValue(matcher.group(3)) : "";
        String endPlace = matcher.group(4) != null ? cleanFieldValue(matcher.group(4)) : "";
        String transportType = matcher.group(5) != null ? cleanFieldValue(matcher.group(5)) : "";
        String seatClass = matcher.group(6) != null ? cleanSeatClass(matcher.group(6)) : "";

        itinerary.put("traveler", traveler);

        itinerary.put("cardNo", ""); // 从备注中无法获取，设为空

        itinerary.put("travelDate", travelDate);

        itinerary.put("startPlace", startPlace);

        itinerary.put("endPlace", endPlace);

        itinerary.put("seatClass", seatClass);

        // 根据transportType进行映射
        itinerary.put("transportType", mapTransportTypeToCode(transportType));

        return itinerary;
    }

    /**
     * 验证行程对象是否有效（至少包含出行人和出行日期）
     *
     * @param itinerary 行程对象
     * @return 是否有效
     */
    private static boolean isValidItinerary(JSONObject itinerary) {
        if (itinerary == null) {
            return false;
        }

        String traveler = itinerary.getString("traveler");
        String travelDate = itinerary.getString("travelDate");

        // 至少需要有出行人和出行日期
        return !StringUtils.isBlank(traveler) && !StringUtils.isBlank(travelDate);
    }

    /**
     * 清理字段值，去除前后空格和多余字符
     *
     * @param value 原始字段值
     * @return 清理后的字段值
     */
    private static String cleanFieldValue(String value) {
        // Blank input, including null from a group that did not take part, becomes "".
        if (StringUtils.isBlank(value)) {
            return "";
        }

        // 去除前后空格
        String cleaned = value.trim();

        // 移除字符串中间的null值（如"客运站迁安null"）
        if (cleaned.contains("null")) {
            // Every occurrence of the substring "null" is removed, not only a standalone one.
            // "客运站迁安null" becomes "客运站迁安", and a value that is just "null" becomes "".
            cleaned = cleaned.replace("null", "").trim();
        }

        return cleaned;
    }

    /**
     * 清理等级字段，支持精确匹配和前缀匹配
     * 
     * @param seatClassRaw 原始等级字段
     * @return 清理后的等级字段
     */
    private static String cleanSeatClass(String seatClassRaw) {
        if (StringUtils.isBlank(seatClassRaw)) {
            return "";
        }

        String cleaned = seatClassRaw.trim();

        // 优先进行精确匹配
        if (KNOWN_SEAT_CLASSES.contains(cleaned)) {
            return cleaned;
        }

        // 如果精确匹配失败，尝试前缀匹配（按照KNOWN_SEAT_CLASSES的顺序）
        for (String knownClass : KNOWN_SEAT_CLASSES) {
            // Prefix matching drops trailing text such as a carriage number: "二等座07车" is not in
            // the list, fails the earlier entries and returns "二等座". Entries are tried in list
            // order, so "无座" must stay ahead of "无", or "无座…" would be cut to "无". Text that
            // matches no entry gives "".
            if (cleaned.startsWith(knownClass)) {
                return knownClass;
            }
        }

        // 如果都没有匹配到，返回空字符串
        return "";
    }

    /**
     * 映射交通工具类型到系统代码
     *
     * @param transportTypeText 交通工具类型文本
     * @return 对应的交通工具类型代码，空值返回null
     */
    public static Integer mapTransportTypeToCode(String transportTypeText) {
        // Blank text gives null rather than 9, so callers can tell a missing type apart from an
        // unrecognised one.
        if (StringUtils.isBlank(transportTypeText)) {
            return null;
        }

        // Matching is exact after trimming. "长途汽车" maps to 3 while plain "汽车" maps to 6, and any
        // text not listed, such as "火车票", falls to the default 9.
        switch (transportTypeText.trim()) {
            case "飞机":
                return 1;
            case "火车":
            case "高铁":
            case "动车":
            case "铁路":
                return 2;
            case "长途汽车":
            case "长途客车":
            case "客车":
            case "班车":
                return 3;
            case "公共交通":
            case "公交":
            case "地铁":
                return 4;
            case "出租车":
                return 5;
            case "汽车":
                return 6;
            case "船舶":
            case "轮渡":
            case "轮船":
                return 7;
            case "其他":
                return 9;
            default:
                return 9; // 默认为其他交通工具
        }
    }
}
