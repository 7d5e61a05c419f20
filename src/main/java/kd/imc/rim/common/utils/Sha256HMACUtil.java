/*
 * Computes an HMAC-SHA256 of UTF-8 text with a UTF-8 key and hex-encodes it byte by byte.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HmacSHA256 签名，结果为小写十六进制串
 */
public class Sha256HMACUtil {

    private static final String ALGORITHM = "HmacSHA256";

    public static String sha256HMAC(String message, String secret) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Shifting and masking each byte with 0xF drops sign extension, so byte -1 becomes
                // "ff". Two digits per byte make 64 characters for the 32-byte digest.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
