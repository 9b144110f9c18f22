package es.zalridex.modumapi.models.crypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of UTF-8 text, on one line (it is used in HTTP headers).
 */
public class Base64Coder {

    public static String encodeString(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeString(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
