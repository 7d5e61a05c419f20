/*
 * Strings with an expiry time and counters stored as decimal text share one static map, and FIFO
 * string lists sit in a second one. Because both live only in this process, each server has its
 * own copy. Every public method that touches the maps holds the class lock, and the private add is
 * reached only from inside such methods. Expired values are removed only when they are read;
 * nothing sweeps them.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Shared string cache with expiry, plus counters and lists, kept in the memory of this process.
 * Each value keeps the time it expires at and is dropped when read after that time; a list lives
 * until it is emptied or removed.
 */
public class CacheHelper {

    /**
     * Values and counters share this map, while lists are kept apart in LISTS. get never sees a
     * list and rpop never sees a value, but remove clears both.
     */
    private static final Map<String, Entry> VALUES = new HashMap<>();

    private static final Map<String, LinkedList<String>> LISTS = new HashMap<>();

    /**
     * The value, or null when the key is absent or expired.
     */
    public static synchronized String get(String key) {
        Entry entry = VALUES.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired()) {
            VALUES.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * Same as get(key); the flag makes no difference for an in-process cache.
     */
    public static String get(String key, boolean flag) {
        return get(key);
    }

    /**
     * Stores the value for timeoutSeconds seconds; a timeout of 0 or less keeps it without expiry.
     */
    public static synchronized void put(String key, String value, int timeoutSeconds) {
        VALUES.put(key, new Entry(value, expireAt(timeoutSeconds)));
    }

    public static synchronized void remove(String key) {
        VALUES.remove(key);
        LISTS.remove(key);
    }

    /**
     * Adds 1 to the counter under key (absent or expired counts as 0), restarts its timeout and
     * returns the new count.
     */
    public static synchronized long inc(String key, int timeoutSeconds) {
        return add(key, 1, timeoutSeconds);
    }

    /**
     * Takes 1 from the counter under key, restarts its timeout and returns the new count.
     */
    public static synchronized long decr(String key, int timeoutSeconds) {
        return add(key, -1, timeoutSeconds);
    }

    /**
     * Puts the value at the head (left) of the list under key.
     */
    public static synchronized void lpush(String key, String value) {
        LinkedList<String> list = LISTS.get(key);
        if (list == null) {
            list = new LinkedList<>();
            LISTS.put(key, list);
        }
        // lpush adds at the head and rpop takes from the tail, so together they are first in,
        // first out: lpush a, lpush b, then rpop gives a.
        list.addFirst(value);
    }

    /**
     * Takes the value from the tail (right) of the list under key; null when it is empty.
     */
    public static synchronized String rpop(String key) {
        LinkedList<String> list = LISTS.get(key);
        if (list == null || list.isEmpty()) {
            return null;
        }
        String value = list.removeLast();
        if (list.isEmpty()) {
            // An emptied list is dropped so the map keeps no empty entries.
            LISTS.remove(key);
        }
        return value;
    }

    private static long add(String key, long delta, int timeoutSeconds) {
        // get drops an expired counter, so the count restarts from 0. A non-numeric value stored
        // under the same key makes Long.parseLong throw NumberFormatException. For example, inc(k,
        // 60) twice gives 1 then 2, and the count lasts 60 s from the second call.
        String current = get(key);
        long count = (current == null ? 0L : Long.parseLong(current)) + delta;
        VALUES.put(key, new Entry(String.valueOf(count), expireAt(timeoutSeconds)));
        return count;
    }

    private static long expireAt(int timeoutSeconds) {
        // A timeout of 600 gives now + 600000 ms. Multiplying by 1000L keeps the product in long
        // arithmetic, and 0 or less maps to Long.MAX_VALUE, which never expires.
        return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
    }

    private static class Entry {

        private final String value;

        private final long expireAt;

        Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean isExpired() {
            // The comparison is strict, so a value read in exactly its expiry millisecond is still
            // returned.
            return System.currentTimeMillis() > expireAt;
        }
    }
}
