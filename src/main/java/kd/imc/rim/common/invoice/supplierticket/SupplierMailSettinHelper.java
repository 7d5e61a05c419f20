/*
 * Fills an email template by replacing each [&key&] placeholder, or its HTML-escaped
 * [&amp;key&amp;] form, with the matching map value. For a body rather than a title,
 * setRichTextTable then adds inline CSS to h1, p and table tags, and the result is wrapped in a
 * centred 800px div.
 */
package kd.imc.rim.common.invoice.supplierticket;

import java.util.Map;

public class SupplierMailSettinHelper {

    public static String replacePlaceholder(String text, Map<String, Object> totleParam, Boolean isTitle) {
        StringBuilder sb = new StringBuilder(text);
        for (Map.Entry<String, Object> entry : totleParam.entrySet()) {
            String field = String.format("[&%s&]", entry.getKey());
            int index = sb.indexOf(field);
            // The escaped form is tried only when the plain form is absent, so if a text holds
            // both forms, only the plain one is replaced for that key.
            if (index == -1) {
                // 占位符中的&可能已被转义为&amp;
                field = String.format("[&amp;%s&amp;]", entry.getKey());
                index = sb.indexOf(field);
            }

            int maxReplacements = 1000; // 防止死循环
            // Each search restarts from the beginning of the text. If a value contains its own
            // placeholder it would match again forever, so replacements are capped at 1000 per
            // key.
            while (index != -1 && maxReplacements-- > 0) {
                Object value = entry.getValue();
                // A null value removes the placeholder: "[&name&]" becomes "".
                if (null == value) {
                    value = "";
                }
                value = optimiseValue(entry.getKey(), value);
                // 替换
                sb = sb.replace(index, index + field.length(), String.valueOf(value));
                index = sb.indexOf(field);
            }
        }

        // isTitle is a Boolean that is unboxed here, so passing null throws a
        // NullPointerException.
        if (!isTitle) {

            sb = setRichTextTable(sb.toString());
            sb.insert(0,"<div style=\"width: 800px;margin: 0 auto;\">"
            );
            sb.append("</div>");
        }
        return sb.toString();
    }

    public static StringBuilder setRichTextTable(String html) {
        // Only bare "<h1>" and "<p>" tags are matched; tags that already carry attributes are left
        // unchanged.
        StringBuilder sb = new StringBuilder(html.replace("<h1>", "<h1 style=\"font-size: 18px;color: #333;margin-top: 30px;margin-left: 28px;\">")
                .replace("<p>", "<p style=\"font-size: 14px;color: #333;font-family: '微软雅黑';margin: 0;line-height: 26px;text-indent: 2em;\">"));
        int endIndex;
        // Each opening "<table ...>" tag, whatever its attributes, is rewritten up to its first
        // '>'. The next search starts after the old endIndex, which is past tableIndex, so the
        // same tag is never matched twice.
        for (int tableIndex = sb.indexOf("<table"); tableIndex != -1; tableIndex = sb.indexOf("<table", endIndex + 1)) {
            endIndex = sb.indexOf(">", tableIndex);
            // An unterminated "<table" stops the pass and leaves the rest of the text as it is.
            if (endIndex == -1) {
                break;
            }

            sb.replace(tableIndex, endIndex+1, "<table style=\" width: 670px;height: 100px;background: #ECF2F8;padding: 10px;margin: 15px 0px 15px 0px ;border: thick double #ADC5DE;\">");
        }
        return sb;
    }

    /**
     * Returns the value unchanged for every key.
     */
    private static Object optimiseValue(String key, Object value) {
        return value;
    }
}
