/*
 * Decodes a zxing BitArray into text in three modes: numeric, alphanumeric and ISO 646.
 * decodeAllCodes calls decodeSegment repeatedly; each call resets the shared buffer and cursor,
 * then runs parseBlocks. parseBlocks dispatches on the cursor's mode to a block parser, which
 * appends characters until a code falls outside its mode and then checks for a latch pattern that
 * changes mode. Each segment's text passes through GeneralFieldFormatter.format, and a digit left
 * over from a numeric pair is carried into the next segment. Because cursor and buffer are
 * instance state, one instance should decode one stream at a time.
 */
package bitstream;

import com.google.zxing.common.BitArray;

final class BitStreamDecoder {

    private final BitArray bits;
    /**
     * Holds the current bit position and mode; every block parser reads and moves it.
     */
    private final BitCursor cursor = new BitCursor();
    /**
     * Collects the current segment's characters; decodeSegment clears it before each segment.
     */
    private final StringBuilder buffer = new StringBuilder();

    BitStreamDecoder(BitArray bits) {
        this.bits = bits;
    }

    /**
     * Reads a 5-bit code at i first, then a 6-bit code, and returns the character with the
     * position after it. For example, 5-bit value 7 gives '2' at i+5, and 6-bit value 32 gives 'A'
     * (32+33=65) at i+6.
     */
    private DecodedChar decodeAlphanumeric(int i) {
        int j = readBits(i, 5);
        if (j == 15)
            return new DecodedChar(i + 5, '$');

        // 5-bit values 5..14 stand for the digits 0..9
        if (j >= 5 && j < 15)
            return new DecodedChar(i + 5, (char)(j + 48 - 5));

        // This reads again from the same start i. Values 32..57 map to 'A'..'Z', and 58..62 map to
        // the symbols below.
        j = readBits(i, 6);
        if (j >= 32 && j < 58)
            return new DecodedChar(i + 6, (char)(j + 33));
        switch (j) {
            case 58: return new DecodedChar(i + 6, '*');
            case 59: return new DecodedChar(i + 6, ',');
            case 60: return new DecodedChar(i + 6, '-');
            case 61: return new DecodedChar(i + 6, '.');
            case 62: return new DecodedChar(i + 6, '/');
            default: throw new IllegalStateException("Decoding invalid alphanumeric value: " + j);
        }
    }

    /**
     * Reads a 5-bit code first, then a 7-bit letter, then 8-bit punctuation. For example, 7-bit 64
     * gives 'A' (65), 7-bit 90 gives 'a' (97), and 8-bit 252 gives a space.
     */
    private DecodedChar decodeIso646(int i) throws com.google.zxing.FormatException {
        int j = readBits(i, 5);
        if (j == 15)
            return new DecodedChar(i + 5, '$');

        // 5-bit values 5..14 stand for the digits 0..9
        if (j >= 5 && j < 15)
            return new DecodedChar(i + 5, (char)(j + 48 - 5));

        // 7-bit values cover upper and lower case letters
        j = readBits(i, 7);
        if (j >= 64 && j < 90)
            return new DecodedChar(i + 7, (char)(j + 1));
        if (j >= 90 && j < 116)
            return new DecodedChar(i + 7, (char)(j + 7));
        // Values 232..252 are exactly the 8-bit codes isStillIso646 accepts, so the exception is
        // reached only if that check was not made first.
        j = readBits(i, 8);
        switch (j) {
            case 232: return new DecodedChar(i + 8, '!');
            case 233: return new DecodedChar(i + 8, '"');
            case 234: return new DecodedChar(i + 8, '%');
            case 235: return new DecodedChar(i + 8, '&');
            case 236: return new DecodedChar(i + 8, '\'');
            case 237: return new DecodedChar(i + 8, '(');
            case 238: return new DecodedChar(i + 8, ')');
            case 239: return new DecodedChar(i + 8, '*');
            case 240: return new DecodedChar(i + 8, '+');
            case 241: return new DecodedChar(i + 8, ',');
            case 242: return new DecodedChar(i + 8, '-');
            case 243: return new DecodedChar(i + 8, '.');
            case 244: return new DecodedChar(i + 8, '/');
            case 245: return new DecodedChar(i + 8, ':');
            case 246: return new DecodedChar(i + 8, ';');
            case 247: return new DecodedChar(i + 8, '<');
            case 248: return new DecodedChar(i + 8, '=');
            case 249: return new DecodedChar(i + 8, '>');
            case 250: return new DecodedChar(i + 8, '?');
            case 251: return new DecodedChar(i + 8, '_');
            case 252: return new DecodedChar(i + 8, ' ');
            default: throw com.google.zxing.FormatException.getFormatInstance();
        }
    }

    // Reads two digits packed into 7 bits; near the end only 4 bits are left
    private BlockHeader decodeNumeric(int i) throws com.google.zxing.FormatException {
        // When fewer than 7 bits remain, a 4-bit short form is read. Value 0 yields the pair (10,
        // 10), and any other value n yields digit n-1 followed by 10. For example, 5 gives (4,
        // 10). Either way the position jumps to the end of the bits.
        if (i + 7 > bits.getSize()) {
            int j = readBits(i, 4);
            if (j == 0)
                return new BlockHeader(bits.getSize(), 10, 10);
            j--;
            return new BlockHeader(bits.getSize(), j, 10);
        }

        // Seven bits hold a*11+b+8. After subtracting 8, the quotient and remainder by 11 give the
        // two digits. For example, 45 gives k=37, so the first digit is 3 and the second is 4.
        int k = readBits(i, 7) - 8;
        return new BlockHeader(i + 7, k / 11, k % 11);
    }

    /**
     * Builds an int from j bits starting at i, most significant first. Shift binds looser than
     * subtraction, so the set bit goes to position j-l-1. For example, bits 1,0,1 with j=3 give 5.
     */
    static int extractBits(BitArray bits, int i, int j) {
        int k = 0;
        for (int l = 0; l < j; l++) {
            if (bits.get(i + l))
                k |= 1 << j - l - 1;
        }
        return k;
    }

    /**
     * True only when at least three bits remain and all three are clear.
     */
    private boolean isNumericLatch(int i) {
        if (i + 3 > bits.getSize())
            return false;
        int j = i + 3;
        while (i < j) {
            if (bits.get(i))
                return false;
            i++;
        }
        return true;
    }

    /**
     * Checks for the pattern 00100: the bit at i+2 must be set and the others clear. Bits past the
     * end are not tested, so a prefix such as 00 or 001 cut off by the end also counts.
     */
    private boolean isAlphaIsoLatch(int i) {
        int j;
        if (i + 1 > bits.getSize())
            return false;
        for (j = 0; j < 5 && j + i < bits.getSize(); j++) {
            if (j == 2) {
                if (!bits.get(i + 2))
                    return false;
            } else if (bits.get(i + j))
                return false;
        }
        return true;
    }

    /**
     * Requires the pattern 0000. As long as one bit remains, a run of clear bits cut short by the
     * end still counts.
     */
    private boolean isAlphaLatch(int i) {
        if (i + 1 > bits.getSize())
            return false;
        for (int j = 0; j < 4; j++) {
            if (j + i >= bits.getSize())
                break;
            if (bits.get(i + j))
                return false;
        }
        return true;
    }

    /**
     * Accepts 5-bit values 5..15, or else 6-bit values 16..62. Every accepted value is one that
     * decodeAlphanumeric maps without throwing.
     */
    private boolean isStillAlphanumeric(int i) {
        if (i + 5 > bits.getSize())
            return false;
        int j = readBits(i, 5);
        if (j >= 5 && j < 16)
            return true;

        if (i + 6 > bits.getSize())
            return false;

        j = readBits(i, 6);
        return j >= 16 && j < 63;
    }

    /**
     * Checks 5-bit values 5..15, then 7-bit values 64..115, then 8-bit values 232..252, each only
     * if enough bits remain. This matches the codes decodeIso646 handles.
     */
    private boolean isStillIso646(int i) {
        if (i + 5 > bits.getSize())
            return false;
        int j = readBits(i, 5);
        if (j >= 5 && j < 16)
            return true;

        if (i + 7 > bits.getSize())
            return false;

        j = readBits(i, 7);
        if (j >= 64 && j < 116)
            return true;

        if (i + 8 > bits.getSize())
            return false;

        j = readBits(i, 8);
        return j >= 232 && j < 253;
    }

    /**
     * With 7 or more bits left, any set bit among the first four means numeric data continues,
     * because 0000 is the alpha latch. Near the end, the 4-bit short form is accepted if four bits
     * remain.
     */
    private boolean isStillNumeric(int i) {
        if (i + 7 > bits.getSize())
            return i + 4 <= bits.getSize();
        for (int j = i; j < i + 3; j++) {
            if (bits.get(j))
                return true;
        }
        return bits.get(i + 3);
    }

    /**
     * Decodes characters until a code falls outside this mode. A separator ends the segment with
     * the buffer text. Otherwise a latch may switch the mode: three clear bits go to numeric,
     * 00100 goes to ISO 646.
     */
    private BlockResult parseAlphanumericBlock() {
        while (isStillAlphanumeric(cursor.getPosition())) {
            DecodedChar decodedChar = decodeAlphanumeric(cursor.getPosition());
            cursor.setPosition(decodedChar.getNewPosition());
            if (decodedChar.isSeparator())
                return new BlockResult(new DecodedText(cursor.getPosition(), buffer.toString()), true);
            buffer.append(decodedChar.getValue());
        }
        if (isNumericLatch(cursor.getPosition())) {
            cursor.advance(3);
            cursor.setNumeric();
        } else if (isAlphaIsoLatch(cursor.getPosition())) {
            // Skips the five latch bits, or clamps to the end when fewer remain, so the cursor
            // never passes the bit count.
            if (cursor.getPosition() + 5 < bits.getSize())
                cursor.advance(5);
            else
                cursor.setPosition(bits.getSize());
            cursor.setIso646();
        }
        // Returning false lets parseBlocks loop again in whatever mode the cursor now holds.
        return new BlockResult(false);
    }

    /**
     * Runs block parsers until one finishes a segment or a pass consumes no bits. Without the
     * position check, a mode that neither reads nor latches would loop forever. decodeSegment
     * handles a null result by building the text from the buffer and cursor.
     */
    private DecodedText parseBlocks() throws com.google.zxing.FormatException {
        do {
            int pos = cursor.getPosition();
            BlockResult res;
            if (cursor.isAlphanumeric())
                res = parseAlphanumericBlock();
            else if (cursor.isIso646())
                res = parseIso646Block();
            else
                res = parseNumericBlock();
            // stop when a block is finished or nothing more was consumed
            if (pos == cursor.getPosition() || res.isFinished())
                return res.getDecodedText();
        }
        while (true);
    }

    /**
     * Same flow as the alphanumeric block, except the 00100 latch returns to alphanumeric mode.
     */
    private BlockResult parseIso646Block() throws com.google.zxing.FormatException {
        while (isStillIso646(cursor.getPosition())) {
            DecodedChar decodedChar = decodeIso646(cursor.getPosition());
            cursor.setPosition(decodedChar.getNewPosition());
            if (decodedChar.isSeparator())
                return new BlockResult(new DecodedText(cursor.getPosition(), buffer.toString()), true);
            buffer.append(decodedChar.getValue());
        }
        if (isNumericLatch(cursor.getPosition())) {
            cursor.advance(3);
            cursor.setNumeric();
        } else if (isAlphaIsoLatch(cursor.getPosition())) {
            if (cursor.getPosition() + 5 < bits.getSize())
                cursor.advance(5);
            else
                cursor.setPosition(bits.getSize());
            cursor.setAlphanumeric();
        }
        return new BlockResult(false);
    }

    /**
     * Appends digit pairs as they are decoded. If a pair's first value is a separator, the segment
     * ends, and the second digit is kept as pending unless it is also a separator. If only the
     * second is, the first digit is kept and the segment ends.
     */
    private BlockResult parseNumericBlock() throws com.google.zxing.FormatException {
        while (isStillNumeric(cursor.getPosition())) {
            BlockHeader header = decodeNumeric(cursor.getPosition());
            cursor.setPosition(header.getNewPosition());
            if (header.isFirstSeparator()) {
                DecodedText text = header.isSecondSeparator()
                        ? new DecodedText(cursor.getPosition(), this.buffer.toString())
                        : new DecodedText(cursor.getPosition(), this.buffer.toString(), header.getSecondDigit());
                return new BlockResult(text, true);
            }
            // StringBuilder.append(int) writes the decimal digit, so a pair (3, 4) appends "34".
            buffer.append(header.getFirstDigit());
            if (header.isSecondSeparator()) {
                return new BlockResult(new DecodedText(cursor.getPosition(), this.buffer.toString()), true);
            }
            buffer.append(header.getSecondDigit());
        }
        // The 0000 latch switches to alphanumeric mode and skips those four bits.
        if (isAlphaLatch(cursor.getPosition())) {
            cursor.setAlphanumeric();
            cursor.advance(4);
        }
        return new BlockResult(false);
    }

    /**
     * Decodes segment after segment from pos and appends each non-null formatted text to sb. It
     * stops when a segment ends where it began, and the result includes anything sb held on entry.
     */
    String decodeAllCodes(StringBuilder sb, int pos) throws com.google.zxing.NotFoundException, com.google.zxing.FormatException {
        String str = null;
        DecodedText decodedText = decodeSegment(pos, str);
        while (true) {
            String s2 = GeneralFieldFormatter.format(decodedText.getText());
            if (s2 != null)
                sb.append(s2);
            // A pending digit, such as 7 left when a pair's first half ended the segment, becomes
            // "7" and is seeded into the next segment's buffer.
            str = decodedText.hasPendingDigit() ? String.valueOf(decodedText.getPendingDigit()) : null;
            if (pos == decodedText.getNewPosition())
                return sb.toString();
            pos = decodedText.getNewPosition();
            decodedText = decodeSegment(pos, str);
        }
    }

    /**
     * Clears the buffer and moves the cursor, so segments share no text except the seeded pending
     * digit. The returned position is wherever the cursor stopped.
     */
    DecodedText decodeSegment(int pos, String str) throws com.google.zxing.FormatException {
        buffer.setLength(0);
        if (str != null)
            buffer.append(str);
        cursor.setPosition(pos);
        DecodedText decodedText = parseBlocks();
        if (decodedText != null && decodedText.hasPendingDigit()) {
            return new DecodedText(cursor.getPosition(), buffer.toString(), decodedText.getPendingDigit());
        }
        return new DecodedText(cursor.getPosition(), buffer.toString());
    }

    /**
     * Reads from this decoder's own bit array; see extractBits for the bit order.
     */
    int readBits(int i, int j) {
        return extractBits(bits, i, j);
    }

}
