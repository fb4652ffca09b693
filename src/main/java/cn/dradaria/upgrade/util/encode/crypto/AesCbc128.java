/*
 * Both methods get a fresh Cipher from the shared cipher helper, so encrypt and decrypt must be
 * given the same key and iv for text to survive the round trip. cbc_encrypt returns the padded
 * ciphertext as hex. cbc_decrypt checks and parses the hex first, so malformed input fails before
 * the cipher runs.
 */
package cn.dradaria.upgrade.util.encode.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding on UTF-8 text, with the ciphertext as lower-case hex so that it can stand
 * in a form body as it is. Key and iv are 16-character strings.
 */
public class AesCbc128 {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public String cbc_encrypt(String key, String iv, String data) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // PKCS5 padding always adds at least one byte, so 5 bytes of text become 16 bytes (32 hex
        // characters), and exactly 16 bytes become 32 bytes (64 hex characters).
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv)
                .doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(encrypted.length * 2);
        for (byte b : encrypted) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * @throws IllegalBlockSizeException also when the data is not hex
     */
    public String cbc_decrypt(String key, String iv, String data) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        String hex = data.trim();
        // Surrounding whitespace is ignored, and an odd length such as "abc" or any non-hex
        // character is rejected.
        if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            throw new IllegalBlockSizeException("not hex");
        }
        byte[] encrypted = new byte[hex.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            // Each pair of characters becomes one byte, so "0aff" gives 0x0a and then 0xff.
            encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encrypted),
                StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Key and iv are used as their UTF-8 bytes, so a 16-character ASCII key gives AES-128. A
        // key that is not 16, 24 or 32 bytes, or an iv that is not 16 bytes, makes init throw.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
