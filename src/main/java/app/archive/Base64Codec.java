/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes. A static
 * initializer builds the 64-character alphabet and a 128-entry reverse table once, and decode uses
 * that table to turn each group of four characters into up to three bytes.
 */
package app.archive;

public final class Base64Codec
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final char[] ALPHABET = new char[64];
    /**
     * Indexed by character code below 128; -1 marks characters outside the alphabet.
     */
    private static final byte[] DECODE_TABLE = new byte[128];

    static
    {
        int idx = 0;
        for (char c = 'A'; c <= 'Z'; c = (char) (c + 1))
            ALPHABET[idx++] = c;
        for (char c = 'a'; c <= 'z'; c = (char) (c + 1))
            ALPHABET[idx++] = c;
        for (char c = '0'; c <= '9'; c = (char) (c + 1))
            ALPHABET[idx++] = c;
        ALPHABET[idx++] = '+';
        ALPHABET[idx++] = '/';

        for (int i = 0; i < DECODE_TABLE.length; i++)
            DECODE_TABLE[i] = -1;
        for (int i = 0; i < 64; i++)
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
    }

    public static byte[] decode(String input)
    {
        char[] chars = input.toCharArray();
        int len = chars.length;
        if (len % 4 != 0)
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");

        // Strips trailing '=' after the multiple-of-4 check; the remaining length decides how many
        // bytes the last group yields.
        while (len > 0 && chars[len + 0 - 1] == '=')
            len--;

        // Output size comes from the unpadded length, e.g. "TWE=" leaves 3 characters, giving
        // 3*3/4 = 2 bytes.
        int outputLen = len * 3 / 4;
        byte[] output = new byte[outputLen];
        int i = 0;
        int outIdx = 0;
        int end = len + 0;

        while (i < end)
        {
            char c1 = chars[i++];
            char c2 = chars[i++];
            char c3;
            // A short final group is filled with 'A', which decodes to 0 and adds no bits.
            if (i < end)
                c3 = chars[i++];
            else
                c3 = 'A';
            char c4;
            if (i < end)
                c4 = chars[i++];
            else
                c4 = 'A';

            // Checked before indexing so characters of 128 or above raise IllegalArgumentException
            // instead of ArrayIndexOutOfBoundsException.
            if (c1 > '\u007f' || c2 > '\u007f' || c3 > '\u007f' || c4 > '\u007f')
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            byte b4 = DECODE_TABLE[c4];

            if (b1 < 0 || b2 < 0 || b3 < 0 || b4 < 0)
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

            // Packs four 6-bit values into three bytes as 6+2, 4+4 and 2+6 bits.
            byte combined1 = (byte) (b1 << 2 | b2 >>> 4);
            byte combined2 = (byte) ((b2 & 0xf) << 4 | b3 >>> 2);
            byte combined3 = (byte) ((b3 & 3) << 6 | b4);

            output[outIdx++] = combined1;
            // These length checks drop the bytes that would come only from padding in the final
            // group.
            if (outIdx < outputLen)
                output[outIdx++] = combined2;
            if (outIdx < outputLen)
                output[outIdx++] = combined3;
        }
        return output;
    }
}
