/*
 * Encrypts and decrypts strings with DES, using the key string's bytes as the key, and exchanges
 * ciphertext as Base64 text. encrypt produces the Base64 that decrypt expects under the same key.
 * Both methods log any failure inside their try block and return an empty string instead of
 * throwing.
 */
package app.prefs;

import android.util.Base64;

import app.util.Utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
    public static String decrypt(String encryptedText, String key) {
        byte[] encyrptedPwdBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        Cipher cipher;
        SecureRandom random = new SecureRandom();
        try {
            // DESKeySpec uses the first 8 bytes of the key; a key shorter than 8 bytes fails here
            // and the method returns "".
            DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, random);
            byte[] decrypedValueBytes = (cipher.doFinal(encyrptedPwdBytes));
            // The bytes are decoded with the platform default charset, matching the getBytes call
            // in encrypt.
            return new String(decrypedValueBytes);
        } catch (Exception e) {
            Utils.logThrowable(e);
        }

        return "";
    }

    public static String encrypt(String originalText, String key) {
        // Platform default charset; decrypt relies on the same one to rebuild the text.
        byte[] originalBytes = originalText.getBytes();

        try {
            SecureRandom random = new SecureRandom();
            DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);
            byte[] encrypedBytes = cipher.doFinal(originalBytes);
            // Base64.DEFAULT inserts line breaks into long output, and decrypt's Base64.DEFAULT
            // decoding accepts them.
            return Base64.encodeToString(encrypedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            Utils.logThrowable(e);
        }

        return "";
    }

}
