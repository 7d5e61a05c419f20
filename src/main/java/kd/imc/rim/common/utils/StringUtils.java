/*
 * Extends the commons-lang3 StringUtils, so every inherited static helper can be reached through
 * this class. It adds bracket-variant generation, an id check, varargs concatenation and an Object
 * overload of trimToEmpty.
 */
package kd.imc.rim.common.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 字符串处理工具类。
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils{
	/**
     * 转换中英文括号 
     */
    public static Set<String> convertBrackets(String input) {  
        // Callers get null, not an empty set, for null or empty input.
        if (input == null || input.isEmpty()) {  
            return null;  
        }  
        Set<String> result = new HashSet<>();  
          
        // 如果输入中没有括号，直接返回包含原始字符串的Set  
        if (!containsBrackets(input)) {  
            result.add(input);  
            return result;  
        }  
          
        // 处理包含括号的情况  
        // 1. 生成只包含英文括号的版本  
        String englishVersion = input  
                .replace("（", "(")  
                .replace("）", ")");  
        // Input with mixed brackets is converted both ways: "A(B）" yields {"A(B)", "A（B）"}. Input
        // holding any bracket always differs between the two versions, so the set then holds
        // exactly two strings.
        result.add(englishVersion);  
          
        // 2. 生成只包含中文括号的版本  
        String chineseVersion = input  
                .replace("(", "（")  
                .replace(")", "）");  
        result.add(chineseVersion);  
          
        return result;  
    }  
  
    private static boolean containsBrackets(String input) {  
        return input.contains("(")  
                || input.contains(")")  
                || input.contains("（")  
                || input.contains("）");  
    } 
	
    public Boolean checkIdIsNull(Object id) {
        if (id == null) {
            return Boolean.TRUE;
        }
        try {
            // 0, 0L and "0" all give TRUE. Non-numeric text, or a number beyond int range, fails
            // to parse and gives FALSE, so "abc" gives FALSE.
            return Integer.parseInt(id.toString()) == 0 ? Boolean.TRUE : Boolean.FALSE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }
    
    /**
     * 拼接字符串
     */
    public static String append(Object... objects) {
        if (objects == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : objects) {
            // StringBuilder appends null elements as the text "null".
            sb.append(obj);
        }
        return sb.toString();
    }

	public static String trimToEmpty(Object object) {
		if (object == null) {
			return "";
		} else {
			// String.valueOf yields a String, so this call resolves to the inherited
			// trimToEmpty(String) and not back to this overload.
			return trimToEmpty(String.valueOf(object));//重新调用原方法{@link org.apache.commons.lang3.StringUtils.trimToEmpty}
		}
	}
}
