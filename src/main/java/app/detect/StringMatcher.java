package app.detect;

/** Compares a value against a hex-encoded string after decoding it. */
public final class StringMatcher {

    /**
     * Input must be non-null, since equals is called on it; the match is exact and case-sensitive.
     */
    public static boolean matchesEncoded(String encodedPrefix, String input) {
        return input.equals(
                StringDecoder.xorWithKey(StringDecoder.hexToBytes(encodedPrefix)));
    }
}
