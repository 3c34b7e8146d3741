/*
 * Supplies one shared encoder that shifts letters and digits and then Base64-encodes; decrypt
 * undoes the same steps in reverse order.
 */
package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encodings for secrets kept in the database.
 */
public class Encryptors {

    /**
     * One stateless instance with shift 7 serves every caller.
     */
    private static final Encryptor CAESAR_BASE64 = new CaesarBase64Encryptor(7);

    public static Encryptor caesarBase64() {
        return CAESAR_BASE64;
    }

    public interface Encryptor {

        String encrypt(String plainText);

        String decrypt(String encryptedText);
    }

    /**
     * Shifts letters and digits by a fixed offset, then encodes the text as Base64.
     */
    private static class CaesarBase64Encryptor implements Encryptor {

        private final int shift;

        CaesarBase64Encryptor(int shift) {
            this.shift = shift;
        }

        @Override
        public String encrypt(String plainText) {
            // Null maps to null in both directions.
            if (plainText == null) {
                return null;
            }
            // Shift first, then Base64, so decrypt must Base64-decode before shifting back; for
            // example "a1" shifts to "h8" before encoding.
            String shifted = shift(plainText, shift);
            return Base64.getEncoder().encodeToString(shifted.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String decrypt(String encryptedText) {
            if (encryptedText == null) {
                return null;
            }
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
            String shifted = new String(Base64.getDecoder().decode(encryptedText), StandardCharsets.UTF_8);
            // Shifting by the negative offset restores each character, for example 'h' back to
            // 'a'.
            return shift(shifted, -shift);
        }

        private static String shift(String text, int offset) {
            StringBuilder sb = new StringBuilder(text.length());
            for (char c : text.toCharArray()) {
                if (c >= 'a' && c <= 'z') {
                    // Letters rotate within their own case, so 'x' shifted by 7 wraps to 'e'.
                    sb.append(rotate(c, 'a', 26, offset));
                } else if (c >= 'A' && c <= 'Z') {
                    sb.append(rotate(c, 'A', 26, offset));
                } else if (c >= '0' && c <= '9') {
                    sb.append(rotate(c, '0', 10, offset));
                } else {
                    // Everything outside ASCII letters and digits, accented letters and symbols
                    // included, passes through unchanged.
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private static char rotate(char c, char base, int size, int offset) {
            // floorMod keeps the result in range for negative offsets: '2' with base '0', size 10
            // and offset -7 gives floorMod(-5, 10) = 5, so '5'.
            return (char) (base + Math.floorMod(c - base + offset, size));
        }
    }
}
