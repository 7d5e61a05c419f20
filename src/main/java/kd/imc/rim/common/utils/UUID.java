/*
 * Builds text identifiers from java.util.UUID, the current time and random digits, keeping no
 * state between calls. The batch-number methods differ only in the prefix and in how many random
 * digits follow the 17-character timestamp. Two calls within one millisecond therefore differ only
 * in those digits.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Text ids: random UUIDs and batch numbers (prefix + millisecond timestamp + random digits).
 */
public class UUID {

    private static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmssSSS";

    /**
     * A random UUID as 32 lower-case hex characters, without dashes.
     */
    public static String randomUUID() {
        // The 36-character standard form minus its four dashes gives 32 characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The same 32-character form as randomUUID(), with no separator, so it can be used in names and
     * cache keys.
     */
    public static String randomUUIDZero() {
        return randomUUID();
    }

    public static String getBatchNo() {
        return getBatchNo("");
    }

    /**
     * prefix + yyyyMMddHHmmssSSS + 6 random digits.
     */
    public static String getBatchNo(String prefix) {
        // A null prefix counts as empty; without a prefix the result has 17 + 6 = 23 characters.
        return (prefix == null ? "" : prefix) + timestamp() + randomDigits(6);
    }

    /**
     * prefix + yyyyMMddHHmmssSSS + 8 random digits; at most 50 characters for the prefixes in use.
     */
    public static String getBatchNoByTaxNo(String prefix) {
        // 17 + 8 = 25 characters follow the prefix.
        return (prefix == null ? "" : prefix) + timestamp() + randomDigits(8);
    }

    /**
     * The request serial of an Aisino call: tax number + yyyyMMddHHmmssSSS + 4 random digits.
     */
    public static String getBatchNoForAisino(String taxNo) {
        // 17 + 4 = 21 characters follow the tax number.
        return (taxNo == null ? "" : taxNo) + timestamp() + randomDigits(4);
    }

    /**
     * length random ASCII characters: letters and/or digits as asked.
     */
    public static String getRandomString(int length, boolean letters, boolean digits) {
        return RandomStringUtils.insecure().next(length, letters, digits);
    }

    private static String timestamp() {
        // Each call creates a new SimpleDateFormat because that class is not safe to share between
        // threads.
        return new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date());
    }

    private static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder(count);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            // nextInt(10) gives 0 to 9, which is added to '0' to form one digit character.
            digits.append((char) ('0' + random.nextInt(10)));
        }
        return digits.toString();
    }
}
