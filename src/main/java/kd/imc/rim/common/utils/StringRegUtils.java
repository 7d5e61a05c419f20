package kd.imc.rim.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;

public class StringRegUtils {
    /**
     * Index i in the first half pairs with index i + 5 in the second half. The trailing comma adds
     * no element, so the length is 10. New symbols must go into both halves at matching positions.
     */
    private static final String[] REGS = new String[]{"！", "，", "。", "；", "：", "!", ",", ".", ";", ":",};
    // 规则中发票尾字符集合
    public static final List<String> END_CHAR_LIST = Stream.of(";", "\r", "\n", "&lt", "<", " ", ".", "代开企业").collect(Collectors.toList());
    /**
     * 中文标点换为英文标点
     * <p>
     * @param str
     * @return java.lang.String
     */
    public static String chineseCharToEnglishChar(String str) {
        for (int i = 0; i < REGS.length / 2; i++) {
            // The Chinese symbol is used as a regex pattern, so only symbols without regex meaning
            // belong in the first half. str must not be null.
            str = str.replaceAll(REGS[i], REGS[i + REGS.length / 2]);
        }
        return str;
    }


    /**
     * 过滤字符
     * <p>
     * @param str
     * @return java.lang.String
     */
    public static String filterChar(String str) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        // ";" is removed first, so "&lt;br/&gt;" passes through "&ltbr/&gt" and ends as "". Blank
        // input, including null, is returned unchanged.
        return str.replaceAll(";", "").replaceAll("<br/>", "").
            replaceAll("&lt", "").replaceAll("br/", "").
            replaceAll("&gt", "").trim();
    }

    /**
     * 过滤非分割字符
     * <p>
     * @param str
     * @return java.lang.String
     */
    public static String filterNoSplitChar(String str) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        // Unlike filterChar, ";" is kept here, so "&lt;br/&gt;" becomes ";;".
        return str.replace("<br/>", "").
                replace("&lt", "").replace("br/", "").
                replace("&gt", "").trim();
    }

    /**
     * 过滤字符
     * <p>
     * @param str
     * @return java.lang.String
     */
    public static String filterAllChar(String str) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        return str.replaceAll(";", "").replaceAll("<br/>", "").
            replaceAll("&lt", "").replaceAll("br/", "").
            replaceAll("&gt", "").replaceAll(":", "").trim();

    }

    /**
     * 获取票尾分割符
     * <p>
     * @param str
     * @return java.lang.String
     */
    public static String getEndSeparator(String str) {
        // The checks run in this fixed order. The result is the first listed separator that is
        // present, not the earliest one in the text.
        if (StringUtils.contains(str, ";")) {
            return ";";
        } else if (StringUtils.contains(str, "\r")) {
            return "\r";
        } else if (StringUtils.contains(str, "\n")) {
            return "\n";
        } else if (StringUtils.contains(str, "&lt")) {
            return "&lt";
        } else if (StringUtils.contains(str, " ")) {
            return " ";
        } else if (StringUtils.contains(str, "<")) {
            return "<";
        } else if (StringUtils.contains(str, " ")) {
            return " ";
        }
        return null;
    }


    /**
     * 获取票尾符索引
     *
     * @param str
     * @return int
     */
    public static int getEndIndex(String str) {
        // Returns the earliest position of any end marker, ignoring case. For example, "ab c;"
        // gives 2. With no marker, the whole length is returned.
        List<Integer> indexList = END_CHAR_LIST.stream()
            .map(c -> StringUtils.indexOfIgnoreCase(str, c))
            .filter(i -> i > -1)
            .collect(Collectors.toList());
        if (indexList.isEmpty()) {
            return str.length();
        }
        return Collections.min(indexList);
    }
}
