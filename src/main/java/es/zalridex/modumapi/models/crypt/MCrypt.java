package es.zalridex.modumapi.models.crypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with the initialisation vector and key that Generator gives as hex. The encrypted
 * form is text: the ciphertext written as lowercase hex.
 */
public class MCrypt {

    private final IvParameterSpec ivSpec;
    private final SecretKeySpec keySpec;

    public MCrypt(String iv, String key) {
        ivSpec = new IvParameterSpec(hexToBytes(iv));
        keySpec = new SecretKeySpec(hexToBytes(key), "AES");
    }

    /** Returns the ciphertext of text's UTF-8 bytes, as the bytes of its hex form. */
    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : encrypted) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Takes the hex form that encrypt gives and returns the plain bytes. */
    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(hexToBytes(hex.trim()));
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
