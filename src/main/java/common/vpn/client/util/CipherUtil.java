/*
 * Encrypts strings to Base64 text and back with AES in ECB mode with PKCS5 padding, using a
 * constant key held in the class. A new Cipher is made per call, so no cipher state is shared
 * between callers. decrypt trims its input so trailing whitespace or newlines do not break Base64
 * decoding.
 */
package common.vpn.client.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
    private static final SecretKeySpec KEY = new SecretKeySpec("Fr48FijJ7ok5kT1e".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher;
    }
}
