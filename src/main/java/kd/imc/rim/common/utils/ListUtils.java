/*
 * Converts fastjson arrays into typed lists and splits lists into chunks; every method returns a
 * new list, never null.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON array conversion and list chunking.
 */
public class ListUtils {

    /**
     * The elements as Long, nulls skipped; a null array gives an empty list.
     */
    public static List<Long> parseLongList(JSONArray array) {
        List<Long> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.size(); i++) {
            // getLong converts each element by fastjson's rules. Null elements are dropped, so the
            // result can be shorter than the array.
            Long value = array.getLong(i);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * The elements converted to clazz, nulls skipped; a null array gives an empty list.
     */
    public static <T> List<T> parseList(JSONArray array, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.size(); i++) {
            T value = array.getObject(i, clazz);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Consecutive sublists of at most size elements; a null or empty list gives an empty list.
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return result;
        }
        // A size of zero or less puts the whole list into one chunk instead of never advancing
        // from.
        int step = size > 0 ? size : list.size();
        for (int from = 0; from < list.size(); from += step) {
            // For example, five elements with size 2 give [0,1], [2,3], [4]. Each chunk is copied,
            // so it stays valid when the source list changes.
            result.add(new ArrayList<>(list.subList(from, Math.min(from + step, list.size()))));
        }
        return result;
    }
}
