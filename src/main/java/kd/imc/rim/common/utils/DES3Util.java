/*
 * Triple-DES in ECB mode with PKCS5 padding. One method encrypts raw bytes to raw bytes. The two
 * decoders take Base64 text and a UTF-8 key string, decrypt through the shared decode helper and
 * return UTF-8 text, the second after gunzipping it. ECB uses no IV, so the same key and plaintext
 * always give the same ciphertext.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES（DESede/ECB/PKCS5Padding）加解密，航信接口报文使用
 */
public class DES3Util {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    public static byte[] des3EncodeECB(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, toKey(key));
        // Returns raw cipher bytes, not Base64. The decoders expect the Base64 form of this
        // output.
        return cipher.doFinal(data);
    }

    /**
     * Base64 密文解密为 UTF-8 文本
     */
    public static String ees3DecodeECB(String key, String base64) throws Exception {
        return new String(decode(key, base64), StandardCharsets.UTF_8);
    }

    /**
     * Base64 密文解密后再 gzip 解压为 UTF-8 文本
     */
    public static String ees3DecodeECBzip(String key, String base64) throws Exception {
        byte[] zipped = decode(key, base64);
        // Decrypted bytes that are not gzip data make GZIPInputStream throw an IOException.
        // try-with-resources closes the stream on every path.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4 KB chunks until read returns -1, so output of any size is collected.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] decode(String key, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, toKey(key.getBytes(StandardCharsets.UTF_8)));
        // Invalid Base64 throws IllegalArgumentException before decryption. doFinal checks the
        // padding, which a wrong key or damaged text usually breaks, throwing BadPaddingException.
        return cipher.doFinal(Base64.getDecoder().decode(base64));
    }

    private static SecretKey toKey(byte[] key) throws Exception {
        // DESedeKeySpec needs at least 24 key bytes and uses the first 24; a shorter key throws
        // InvalidKeyException.
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESedeKeySpec(key));
    }
}
