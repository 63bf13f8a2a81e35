/*
 * Serializes values into one 32768-byte array: ints and shorts little-endian, floats as their int
 * bits, strings as a 16-bit length then one byte per char (-1 for null), and int or float arrays
 * as a bitmask of non-default entries followed by only those entries. Reads and writes advance the
 * same public position, so reading back written data starts by resetting it.
 */
package app.archive;

import java.nio.charset.StandardCharsets;

public final class BinaryBuffer
{

    public BinaryBuffer()
    {
        // Nothing grows the array, so a read or write past 32768 bytes throws
        // ArrayIndexOutOfBoundsException.
        bytes = new byte[32768];
    }

    public final void writeFloat(float f)
    {
        writeInt(Float.floatToIntBits(f));
    }

    public final void writeByte(int i)
    {
        bytes[position++] = (byte)i;
    }

    /**
     * Each char keeps only its low 8 bits, which readString decodes back as ISO-8859-1; null is
     * written as length -1.
     */
    public final void writeString(String buffer)
    {
        if(buffer == null)
        {
            writeShort(-1);
            return;
        }
        int i = buffer.length();
        writeShort(i);
        for(int j = 0; j < i; j++)
            bytes[position++] = (byte)buffer.charAt(j);
    }

    public final void writeBoolean(boolean flag)
    {
        // True is stored as 0xFF; readBoolean accepts any nonzero byte as true.
        bytes[position++] = flag ? (byte)-1 : 0;
    }

    // Writes a bitmask of entries differing from the default, then only those entries.
    public final void writeFloatArray(float[] values, float defaults, int count)
    {
        // Example: values {0, 5, 0} with default 0 give mask 2, followed by a single int 5.
        int bitfield = 0;
        for(int index = 0; index < count; index++)
            if(values[index] != defaults)
                bitfield |= 1 << index;

        writeInt(bitfield);
        for(int index = 0; index < count; index++)
            if(values[index] != defaults)
                writeInt(Float.floatToIntBits(values[index]));

    }

    public final void writeIntArray(int[] values, int defaults, int count)
    {
        int bitfield = 0;
        for(int index = 0; index < count; index++)
            if(values[index] != defaults)
                bitfield |= 1 << index;

        writeInt(bitfield);
        for(int index = 0; index < count; index++)
            if(values[index] != defaults)
                writeInt(values[index]);

    }

    public final boolean readBoolean()
    {
        return bytes[position++] != 0;
    }

    public final int readUnsignedByte()
    {
        return bytes[position++] & 0xff;
    }

    public final void writeInt(int i)
    {
        bytes[position++] = (byte)(i >> 0);
        bytes[position++] = (byte)(i >> 8);
        bytes[position++] = (byte)(i >> 16);
        bytes[position++] = (byte)(i >> 24);
    }

    public final void readFloatArray(float[] arr, float defaults, int count)
    {
        int bitfield = readInt();
        for(int index = 0; index < count; index++)
            arr[index] = (1 << index & bitfield) == 0 ? defaults : Float.intBitsToFloat(readInt());

    }

    public final void readIntArray(int[] arr, int defaults, int count)
    {
        int bitfield = readInt();
        for(int index = 0; index < count; index++)
            arr[index] = (1 << index & bitfield) == 0 ? defaults : readInt();

    }

    public final int readInt()
    {
        int val = 0;
        val |= (bytes[position + 0] & 0xff) << 0;
        val |= (bytes[position + 1] & 0xff) << 8;
        val |= (bytes[position + 2] & 0xff) << 16;
        val |= (bytes[position + 3] & 0xff) << 24;
        position += 4;
        return val;
    }

    public final void writeShort(int i)
    {
        bytes[position++] = (byte)(i >> 0);
        bytes[position++] = (byte)(i >> 8);
    }

    public final int readShort()
    {
        // Accumulating into a short sign-extends the result, so bytes FF FF read as -1 and mark a
        // null string.
        short i = 0;
        i |= (bytes[position + 0] & 0xff) << 0;
        i |= (bytes[position + 1] & 0xff) << 8;
        position += 2;
        return i;
    }

    public final String readString()
    {
        int i = readShort();
        if(i < 0)
            return null;
        position += i;
        String s = i != 0 ? new String(bytes, position - i, i, StandardCharsets.ISO_8859_1) : (new String(""));
        return s;
    }

    public byte bytes[];
    public int position;
}
