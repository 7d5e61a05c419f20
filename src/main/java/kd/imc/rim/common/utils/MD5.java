/*
 * Delegates to commons-codec DigestUtils.md5Hex; LockUtils uses it to turn arbitrary keys into
 * fixed-length lock names.
 */
package kd.imc.rim.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as text.
 */
public class MD5 {

    /**
     * The 32-character lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5Hex(String text) {
        return DigestUtils.md5Hex(text);
    }
}
