/*
 * Turns a hex string into bytes, XORs each byte with the key, cycling through the key, and builds
 * a String from the result using the platform charset.
 */
package app.detect;

/**
 * Decodes hex strings whose bytes were XORed with a fixed key.
 */
public class StringDecoder {
    public static byte[] key = {};

    public static String decode(String hexString) {
        return xorWithKey(hexToBytes(hexString));
    }

    public static String xorWithKey(byte[] input) {
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i++)
            output[i] = (byte) (input[i] ^ key[i % key.length]);

        return new String(output);
    }

    public static byte[] hexToBytes(String hexString) {
        // Two hex digits form one byte: "ff" gives (byte)(15 << 4) = -16, plus 15, which is -1 or
        // 0xFF.
        byte[] result = new byte[hexString.length() / 2];
        int index = 0;
        for (int i = 0; i < hexString.length(); i++) {
            result[index] = (byte) (Character.digit(hexString.charAt(i), 16) << 4);
            i++;
            result[index] += (byte) (Character.digit(hexString.charAt(i), 16));
            index++;
        }
        return result;
    }
}
