/*
 * Checks MCrypt against the JDK's AES/CBC/PKCS5Padding cipher. encrypt must give the lowercase hex
 * of the JDK ciphertext as ASCII bytes, and decrypt must turn that hex back into the UTF-8
 * plaintext. The second test round-trips Generator with its default seed, checks that text which
 * is not hex decrypts to null, and checks that a crypt key set through ModelConstants gives a
 * different ciphertext that still round-trips. It ends by confirming that a fresh Generator again
 * matches the first ciphertext.
 */
package es.zalridex.modumapi.models.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import es.zalridex.modumapi.models.http.ModelConstants;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    /**
     * Plaintext for both tests; its bytes are always taken as UTF-8.
     */
    static final String JSON = "{\"uv\":\"rmtalkingplayers\"}";

    @Test
    public void mcryptIsAes128CbcWrittenAsHexBothWays() throws Exception {
        // IV and key are each 32 hex digits, that is 16 bytes, so the JDK cipher runs AES with a
        // 128-bit key.
        String iv = "000102030405060708090a0b0c0d0e0f";
        String key = "f0e0d0c0b0a090807060504030201000";
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"),
                new IvParameterSpec(HexFormat.of().parseHex(iv)));
        // Reference ciphertext, formatted by HexFormat as lowercase hex with no separators.
        String expected = HexFormat.of().formatHex(aes.doFinal(JSON.getBytes("UTF-8")));

        MCrypt mcrypt = new MCrypt(iv, key);
        // encrypt returns the bytes of hex text rather than raw ciphertext, so they are read back
        // as US-ASCII for the comparison.
        assertEquals(expected, new String(mcrypt.encrypt(JSON), "US-ASCII"));
        assertEquals(JSON, new String(mcrypt.decrypt(expected), "UTF-8"));
    }

    @Test
    public void generatorEncryptsBothWaysWithTheDefaultSeedAndWithACryptKey() throws Exception {
        String encrypted = new String(new Generator().getEncryptedData(JSON));
        assertEquals(JSON, new String(new Generator().getDecryptedData(encrypted), "UTF-8"));
        // Input that is not hex gives null instead of throwing.
        assertNull(new Generator().getDecryptedData("not hex"));
        try {
            // setCryptKey is handed the key in Base64Coder form.
            ModelConstants.setCryptKey(Base64Coder.encodeString("12345/7/-9"));
            Generator keyed = new Generator();
            String encryptedWithKey = new String(keyed.getEncryptedData(JSON));
            // Changing the key must change the ciphertext produced for the same plaintext.
            assertNotEquals(encrypted, encryptedWithKey);
            assertEquals(JSON, new String(keyed.getDecryptedData(encryptedWithKey), "UTF-8"));
        } finally {
            // Generator keeps the key's seed: the default one is put back the same way
            ModelConstants.setCryptKey(Base64Coder.encodeString("19385693/3/21"));
            new Generator();
            ModelConstants.setCryptKey("");
        }
        // Matching the first ciphertext shows the default seed is back in place for any code that
        // runs afterwards.
        assertEquals(encrypted, new String(new Generator().getEncryptedData(JSON)));
    }
}
