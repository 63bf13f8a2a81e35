/*
 * Serializes and parses network messages in a byte buffer with little-endian integers and
 * length-prefixed strings, using position as the shared read/write cursor. The String constructor
 * reserves four header bytes and writes a command key at offset 4, which matchesCommand and
 * getString rely on. markHeader sets dataEnd after a four-byte zero trailer, and findValueOffset
 * and decodeText stop at dataEnd. Static textBuffer and lastLength are shared by every instance,
 * so results from readNullableString, decodeUtf8 and findValueOffset must be used before the next
 * such call.
 */
package app.archive;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class Packet
{
    public byte[] data;
    public int position;
    /**
     * End of meaningful data, set by markHeader.
     */
    public int dataEnd;
    public InetSocketAddress address;
    /**
     * Shared by all instances; reused by readNullableString and decodeUtf8.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Value length left by the last findValueOffset call and read by getString.
     */
    public static int lastLength;

    public Packet()
    {
        this.data = new byte[4096];
    }

    public Packet(int bufferSize)
    {
        this.data = new byte[bufferSize];
    }

    /**
     * Leaves bytes 0–3 for a header and writes the key from offset 4, so a one-character key puts
     * its character at offset 5.
     */
    public Packet(String key)
    {
        this.data = new byte[4096];
        this.position = 4;
        this.writeString(key);
    }

    /**
     * Little-endian, lowest byte first, e.g. 0x01020304 is stored as 04 03 02 01.
     */
    public final void writeIntAt(int offset, int value)
    {
        this.data[offset + 0] = (byte) (value >> 0);
        this.data[offset + 1] = (byte) (value >> 8);
        this.data[offset + 2] = (byte) (value >> 16);
        this.data[offset + 3] = (byte) (value >> 24);
    }

    public final int readShort()
    {
        // The cast to short sign-extends, so bytes FF FF read as -1, not 65535.
        int result = (short) (((this.data[this.position + 0] & 0xff) << 0) | ((this.data[this.position + 1] & 0xff) << 8));
        this.position += 2;
        return result;
    }

    public final void writeShort(int value)
    {
        this.data[this.position++] = (byte) (value >> 0);
        this.data[this.position++] = (byte) (value >> 8);
    }

    public final String readPayloadText()
    {
        return decodeText(this.data, this.dataEnd);
    }

    public final void writeByte(int b)
    {
        this.data[this.position++] = (byte) b;
    }

    public final void writeInt(int value)
    {
        this.writeIntAt(this.position, value);
        this.position += 4;
    }

    // Lengths of 253 and above are written as a 253 marker followed by a 4-byte length.
    public final void writeString(String str)
    {
        int length = str.length();
        // e.g. a 300-character string takes 1 + 4 + 300 bytes, a 10-character one 1 + 10.
        if (length >= 253)
        {
            this.data[this.position++] = (byte) 253;
            this.writeInt(length);
        }
        else
        {
            this.data[this.position++] = (byte) length;
        }

        // Each char is stored as its low 8 bits, so characters above 255 lose their upper bits.
        for (int i = 0; i < length; i++)
            this.data[this.position++] = (byte) str.charAt(i);
    }

    public final String readString()
    {
        // Masked to 0–255 so lengths above 127 are not negative; 253 means a 4-byte length
        // follows, matching writeString.
        int length = this.data[this.position++] & 0xff;
        if (length == 253)
            length = this.readInt();

        String result;
        // A zero length, or a negative 4-byte length, yields an empty string without moving past
        // any data.
        if (length <= 0)
        {
            result = "";
        }
        else
        {
            // ISO-8859-1 maps each byte to the char of the same value, the inverse of
            // writeString's low-byte store.
            result = new String(this.data, this.position, length, StandardCharsets.ISO_8859_1);
            this.position += length;
        }
        return result;
    }

    public final int readInt()
    {
        int result = readIntAt(this.position);
        this.position += 4;
        return result;
    }

    private int readIntAt(int offset)
    {
        return (((this.data[offset + 0]) & 0xff) << 0) | (((this.data[offset + 1]) & 0xff) << 8) | (((this.data[offset + 2]) & 0xff) << 16) | (((this.data[offset + 3]) & 0xff) << 24);
    }

    public final int readByte()
    {
        // Returns the signed byte, -128 to 127; mask with 0xff for 0–255.
        return this.data[this.position++];
    }

    /**
     * Zeroes four bytes at position as a trailer without advancing position, and sets dataEnd just
     * past them.
     */
    public final void markHeader()
    {
        this.data[this.position + 0] = 0;
        this.data[this.position + 1] = 0;
        this.data[this.position + 2] = 0;
        this.data[this.position + 3] = 0;
        this.dataEnd = this.position + 4;
    }

    public final String readNullableString()
    {
        // Unlike readString, a zero length byte returns null, letting callers end a key/value list
        // at an empty entry.
        int length = this.data[this.position++] & 0xff;
        if (length != 0)
        {
            if (length == 253)
            {
                length = this.readInt();
            }

            textBuffer.setLength(length);
            for (int i = 0; i < length; i++)
                textBuffer.setCharAt(i, (char) (this.data[this.position + i] & 0xff));
            this.position += length;
            return textBuffer.toString();
        }
        return null;
    }

    public final void writeKeyValue(String key, String value)
    {
        this.writeString(key);
        this.writeString(value);
    }

    /**
     * The int is sent as decimal text, e.g. 42 as the two characters "42".
     */
    public final void writeKeyIntValue(String key, int value)
    {
        this.writeString(key);
        this.writeString(String.valueOf(value));
    }

    public final void writeBytes(byte[] bytes, int length)
    {
        System.arraycopy(bytes, 0, data, this.position, length);
        this.position += length;
    }

    public final String getString(String key, String defaultValue)
    {
        // Offset 6 assumes a one-character command at offsets 4–5, as written by the String
        // constructor; a key that is not found yields defaultValue.
        int offset = findValueOffset(key, 6);
        return offset < 0 ? defaultValue : new String(this.data, offset, lastLength, StandardCharsets.ISO_8859_1);
    }

    // Scans key/value pairs from the given offset; returns the offset of the matching value
    // (its length is left in lastLength), or -1 if not found or malformed.
    public final int findValueOffset(String key, int offset)
    {
        int length = key.length();
        int pos = offset;

        while (true)
        {
            if (pos < this.dataEnd)
            {
                // The key length byte is signed; a byte of 128 or above reads as negative and ends
                // the scan with -1.
                byte keyLen = this.data[pos++];
                boolean match = false;

                if (keyLen == length)
                {
                    match = true;
                    for (int i = 0; i < length; i++)
                    {
                        // Compares each char with the raw signed byte, so only keys made of
                        // characters 0–127 can match.
                        if (key.charAt(i) != this.data[pos + i])
                        {
                            match = false;
                            break;
                        }
                    }
                }
                else if (keyLen < 0)
                {
                    return -1;
                }

                // Skips the key bytes whether or not they matched, leaving pos at the value's
                // length byte.
                pos += keyLen;
                lastLength = this.data[pos++] & 0xff;
                // Same 253 marker as writeString; 254 and 255 are treated as malformed.
                if (lastLength == 253)
                {
                    lastLength = this.readIntAt(pos);
                    pos += 4;
                }
                else if (lastLength > 253)
                {
                    return -1;
                }

                // On a match pos is the first value byte and lastLength its length.
                if (match)
                {
                    break;
                }

                pos += lastLength;
                continue;
            }

            // Reached dataEnd without a match.
            pos = -1;
            break;
        }
        return pos;
    }

    public final boolean matchesCommand(String cmd)
    {
        // Only the first character of cmd is compared, against offset 5 where the String
        // constructor places the command's first character.
        return this.data[5] == cmd.charAt(0);
    }

    /**
     * With a marked trailer, clears those four bytes and moves position to 4, where the String
     * constructor writes the key; otherwise resets to 0. Returns whether a trailer was cleared.
     */
    public final boolean rewind()
    {
        boolean result = false;
        if (this.dataEnd > 4)
        {
            this.data[this.dataEnd - 1] = 0;
            this.data[this.dataEnd - 2] = 0;
            this.data[this.dataEnd - 3] = 0;
            this.data[this.dataEnd - 4] = 0;
            result = true;
            this.position = 4;
        }
        else
        {
            this.position = 0;
        }
        return result;
    }

    public final void writeUtf8(String str)
    {
        int length = encodeUtf8(str, this.data, this.position);
        // Advances past the length byte plus the reported length, which encodeUtf8 caps at 255.
        this.position += length + 1;
    }

    // Writes a length byte (capped at 255) at offset, followed by the UTF-8 bytes.
    public static int encodeUtf8(String str, byte[] buffer, int offset)
    {
        // Bytes go from offset+1 onward; the length byte at offset is filled after encoding.
        int length = str.length();
        int pos = offset + 1;

        for (int i = 0; i < length; i++)
        {
            char c = str.charAt(i);
            // ASCII takes 1 byte, codes up to 2047 take 2, other chars 3, e.g. 'é' (233) becomes
            // C3 A9.
            if (c < 128)
            {
                buffer[pos++] = (byte) c;
            }
            else if (c <= 2047)
            {
                buffer[pos++] = (byte) (0xc0 | c >> 6);
                buffer[pos++] = (byte) (0x80 | c & 63);
            }
            else if (c <= 65535)
            {
                buffer[pos++] = (byte) (0xe0 | c >> 12);
                buffer[pos++] = (byte) (0x80 | c >> 6 & 63);
                buffer[pos++] = (byte) (0x80 | c & 63);
            }
            else if (c <= 1114111)
            {
                buffer[pos++] = (byte) (0xf0 | c >> 18);
                buffer[pos++] = (byte) (0x80 | c >> 12 & 63);
                buffer[pos++] = (byte) (0x80 | c >> 6 & 63);
                buffer[pos++] = (byte) (0x80 | c & 63);
            }
            else
            {
                buffer[pos++] = (byte) c;
            }
        }

        // Byte count excluding the length byte; only the stored and returned value is capped, not
        // the bytes written.
        length = pos - 1 - offset;
        if (length > 255)
            length = 255;
        buffer[offset] = (byte) length;
        return length;
    }

    /**
     * Renders bytes from 4 up to len-4 as printable ASCII, other bytes as spaces; readPayloadText
     * passes dataEnd so the header and trailer are skipped.
     */
    public static String decodeText(byte[] data, int len)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 4; i < len - 4; i++)
        {
            int ch = data[i] & 0xff;
            if (ch >= 32 && ch <= 126)
            {
                sb.append((char) ch);
            }
            else
            {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    // Malformed sequences are dropped together with the bytes already read.
    public static String decodeUtf8(byte[] data, int offset, int length)
    {
        int end = offset + length;
        // Rebuilds into the shared textBuffer, so the result must be taken before another decode.
        textBuffer.setLength(0);

        while (offset < end)
        {
            int b0 = data[offset++] & 0xff;
            if (b0 < 128)
            {
                textBuffer.append((char) b0);
            }
            else if (b0 < 194)
            {
                // Continuation bytes and lead bytes 192–193 cannot start a sequence and become
                // '?'.
                textBuffer.append('?');
            }
            else if (b0 < 224)
            {
                int b1 = data[offset++] & 0xff;
                if ((b1 & 192) == 128)
                {
                    textBuffer.append((char) (b1 + (b0 << 6) - 12416));
                }
            }
            else if (b0 < 240)
            {
                int b1 = data[offset++] & 0xff;
                // After lead byte E0 the second byte must be at least A0, rejecting overlong
                // 3-byte forms.
                if ((b1 & 192) == 128 && (b0 != 224 || b1 >= 160))
                {
                    int b2 = data[offset++] & 0xff;
                    if ((b2 & 192) == 128)
                    {
                        textBuffer.append((char) ((b0 << 12) + (b1 << 6) + b2 - 925824));
                    }
                }
            }
            else if (b0 < 245)
            {
                int b1 = data[offset++] & 0xff;
                // After F0 the second byte must be at least 90 and after F4 below 90, bounding
                // 4-byte sequences.
                if ((b1 & 192) == 128 && (b0 != 240 || b1 >= 144) && (b0 != 244 || b1 < 144))
                {
                    int b2 = data[offset++] & 0xff;
                    if ((b2 & 192) == 128)
                    {
                        int b3 = data[offset++] & 0xff;
                        if ((b3 & 192) == 128)
                        {
                            textBuffer.append((char) (b3 + ((b0 << 18) + (b1 << 12) + (b2 << 6)) - 63447168));
                        }
                    }
                }
            }
            else
            {
                textBuffer.append('?');
            }
        }
        return textBuffer.toString();
    }
}
