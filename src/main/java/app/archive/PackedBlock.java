/*
 * Holds one block's metadata and a byte payload that moves between forms: built in place (a
 * 16-byte header from writeHeader, then values appended with writeValue or writeWord), deflated by
 * writeTo into a packet with the payload at index 256, and expanded again by inflateFrom. load
 * reads the metadata in the same order writeTo writes it and copies the payload unless the block
 * wraps an external array. dataSize above 0 marks a compressed payload, while dataSize 0 with
 * inflatedSize set marks an expanded one. readValue decodes nothing until markPacked is called.
 */
package app.archive;

import game.GameLoader;
import app.client.ClientBase;
import app.client.GameClient;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class PackedBlock
{

    /**
     * Default block with a 262144-byte working buffer; capacity bounds how far inflateFrom may
     * expand into it.
     */
    public PackedBlock()
    {
        kind = 'C';
        author = "";
        source = "";
        stamp = "";
        comment = "";
        quality = 100;
        label = "";
        data = new byte[262144];
        capacity = 262144;
        packed = false;
    }

    public PackedBlock(int i)
    {
        kind = 'C';
        author = "";
        source = "";
        stamp = "";
        comment = "";
        quality = 100;
        label = "";
        if(i >= 0)
            data = new byte[i];
        capacity = i;
        packed = false;
    }

    public PackedBlock(byte abyte0[], int i, int j)
    {
        kind = 'C';
        author = "";
        source = "";
        stamp = "";
        comment = "";
        quality = 100;
        label = "";
        data = abyte0;
        // Wraps an existing array with the payload starting 256 bytes past i; the nonzero
        // dataOffset makes load skip its copy so the bytes are read in place.
        dataOffset = i + 256;
        cursor = dataOffset;
        capacity = j;
        packed = false;
    }

    // Little-endian 16-bit value relative to the data offset.
    private int readShortAt(int i)
    {
        return (data[dataOffset + i] & 0xff) | ((data[(dataOffset + i + 1)] & 0xff) << 8);
    }

    // A 0xFF marker byte introduces a big-endian 16-bit value; otherwise the byte itself is the value.
    public final int readValue()
    {
        if(!packed)
            return 0;
        // A signed byte of -1 is the 0xFF marker. Example: FF 01 2C decodes to 0x012C = 300, while
        // 2C alone gives 44.
        int i = data[cursor++];
        if(i == -1)
        {
            i = ((data[cursor + 0] & 0xff) << 8 | data[cursor + 1] & 0xff);
            cursor += 2;
        } else
        {
            i &= 0xff;
        }
        return i;
    }

    public final void writeValue(int i)
    {
        // Mirrors readValue: 300 is written as FF 01 2C, and values of 255 or less as their single
        // low byte.
        if(i > 255)
        {
            data[cursor++] = -1;
            data[cursor++] = (byte)(i >> 8);
        }
        data[cursor++] = (byte)i;
    }

    public final void writeHeader(int numKeys, int size, int rotation, int masked, int unmasked, int format, int xSize, int ySize, int material, int extra)
    {
        // A block whose dataSize was set by load or writeTo gets a fresh buffer so the header is
        // not written over that payload.
        if(dataSize > 0)
        {
            data = new byte[262144];
            dataSize = 0;
        }
        // The version is parsed once from the client version string and cached in GameClient.
        if(GameClient.versionNumber <= 0)
            GameClient.versionNumber = ClientBase.parseTrailingNumber(GameClient.clientVersion);
        // Bytes 5–6 store this sum little-endian for checksum, and bytes 14–15 hold the version
        // that sameBucket reads.
        int blockSize = numKeys + size + rotation + masked + unmasked + GameClient.versionNumber;
        data[0] = (byte)numKeys;
        data[1] = (byte)size;
        data[2] = (byte)rotation;
        data[3] = (byte)masked;
        data[4] = (byte)unmasked;
        data[5] = (byte)(blockSize & 0xff);
        data[6] = (byte)(blockSize >> 8 & 0xff);
        data[7] = (byte)format;
        data[8] = (byte)xSize;
        data[9] = (byte)ySize;
        data[10] = (byte)material;
        data[11] = (byte)extra;
        data[12] = 0;
        data[13] = 0;
        data[14] = (byte)(GameClient.versionNumber & 0xff);
        data[15] = (byte)(GameClient.versionNumber >> 8 & 0xff);
        // Body values appended with writeValue or writeWord start right after the 16-byte header.
        cursor = 16;
    }

    public final void load(Packet packet)
    {
        // The payload sits 256 bytes past the metadata's start, so start is kept for the copy
        // below.
        int start = packet.position;
        stamp = packet.readString();
        author = packet.readString();
        source = packet.readString();
        size = packet.readInt();
        rotation = packet.readInt();
        numKeys = packet.readInt();
        masked = packet.data[packet.position++];
        unmasked = packet.data[packet.position++];
        dataSize = packet.readInt();
        kind = (char)packet.readByte();
        if(kind == 0)
            kind = 'C';
        scaleX = Float.intBitsToFloat(packet.readInt());
        scaleY = Float.intBitsToFloat(packet.readInt());
        xSize = packet.readShort();
        ySize = packet.readShort();
        material = packet.readShort();
        paletteSize = packet.readShort();
        // An out-of-range palette length stops parsing here: palette, label and quality keep their
        // previous values and paletteSize becomes 0.
        if(paletteSize >= 0 && paletteSize < 128 && paletteSize <= packet.data.length - packet.position)
        {
            if(paletteSize != 0)
            {
                palette = new byte[paletteSize];
                System.arraycopy(packet.data, packet.position, palette, 0, paletteSize);
                packet.position += paletteSize;
            }
            label = packet.readString();
            quality = packet.readShort();
            if(quality <= 0 || quality > 100)
                quality = 100;
        } else
        {
            paletteSize = 0;
        }
        inflatedSize = 0;
        // Blocks wrapping an external array read the payload in place, so only standalone blocks
        // copy it.
        if(dataOffset == 0)
        {
            // A negative size or one running past the end of the packet is clamped to 0, giving an
            // empty payload.
            if(dataSize < 0 || dataSize > packet.data.length - (start + 256))
                dataSize = 0;
            if(data == null || data.length < dataSize)
                data = new byte[dataSize];
            System.arraycopy(packet.data, start + 256, data, 0, dataSize);
            start += 256;
            packet.position = start + dataSize;
        }
    }

    /**
     * Copies metadata only, not the payload, tag or comment; the palette gets its own array so
     * later edits don't carry between blocks.
     */
    public final void copyFrom(PackedBlock block)
    {
        int defaultQuality = 100;
        kind = block.kind;
        if(kind == 0)
            kind = 'C';
        stamp = block.stamp;
        author = block.author;
        source = block.source;
        numKeys = block.numKeys;
        size = block.size;
        rotation = block.rotation;
        masked = block.masked;
        unmasked = block.unmasked;
        dataSize = block.dataSize;
        xSize = block.xSize;
        ySize = block.ySize;
        material = block.material;
        paletteSize = block.paletteSize;
        quality = block.quality <= 0 || block.quality > 100 ? defaultQuality : block.quality;
        if(paletteSize != 0)
        {
            palette = new byte[paletteSize];
            System.arraycopy(block.palette, 0, palette, 0, paletteSize);
        }
        scaleX = block.scaleX;
        scaleY = block.scaleY;
        label = block.label;
    }

    public final void writeWord(byte abyte0[])
    {
        // abyte0 holds the low byte at 0 and the high byte at 1; {0x2C, 0x01} is written as FF 01
        // 2C, the same form writeValue produces.
        if(abyte0[1] != 0)
        {
            data[cursor++] = -1;
            data[cursor++] = abyte0[1];
        }
        data[cursor++] = abyte0[0];
    }

    public final int byteAt(int i)
    {
        return data[dataOffset + i];
    }

    public final void rewind()
    {
        cursor = 16;
    }

    public final void writeTo(Packet packet)
    {
        byte abyte0[] = data;
        int i = 0;
        i = dataOffset;
        // dataSize 0 means the body is held uncompressed, so bytes 16 up to cursor are deflated
        // now; otherwise the stored bytes from dataOffset are sent unchanged.
        if(dataSize == 0)
        {
            // Compress everything after the 16-byte header; the header is copied unchanged.
            Deflater deflater = new Deflater();
            deflater.setInput(data, 16, cursor - 16);
            deflater.finish();
            // Output room is half again the input; for cursor 100 that is 150 bytes.
            byte abyte1[] = new byte[cursor * 3 / 2];
            int j = deflater.deflate(abyte1, 0, abyte1.length);
            deflater.end();
            abyte0 = new byte[16 + j];
            System.arraycopy(abyte1, 0, abyte0, 16, j);
            System.arraycopy(data, 0, abyte0, 0, 16);
            i = 0;
            dataSize = abyte0.length;
        }
        if(stamp == null)
            stamp = GameLoader.formatDate(System.currentTimeMillis(), "yyyy_MM_dd_kk_mm_ss");
        if(kind == 0)
            kind = 'C';
        packet.writeString(stamp);
        packet.writeString(author);
        packet.writeString(source);
        packet.writeInt(size);
        packet.writeInt(rotation);
        packet.writeInt(numKeys);
        packet.writeByte(masked);
        packet.writeByte(unmasked);
        packet.writeInt(dataSize);
        packet.writeByte(kind);
        packet.writeInt(Float.floatToIntBits(scaleX));
        packet.writeInt(Float.floatToIntBits(scaleY));
        packet.writeShort(xSize);
        packet.writeShort(ySize);
        packet.writeShort(material);
        packet.writeShort(paletteSize);
        if(palette != null)
            packet.writeBytes(palette, paletteSize);
        packet.writeString(label);
        packet.writeShort(quality);
        // The payload always starts at index 256 of the packet, whatever length the metadata above
        // took.
        packet.position = 256;
        if(dataSize > 0)
        {
            System.arraycopy(abyte0, i, packet.data, 256, dataSize);
            packet.position += dataSize;
        }
    }

    public final void inflateFrom(PackedBlock block)
    {
        copyFrom(block);
        inflatedSize = 0;
        Inflater inflater = new Inflater();
        // Skips the 16 uncompressed header bytes that writeTo places before the deflated stream.
        inflater.setInput(block.data, block.dataOffset + 16, block.dataSize - 16);
        inflater.finished();
        try
        {
            // At most capacity - 16 bytes are inflated, so data must be at least capacity long.
            inflatedSize = 16 + inflater.inflate(data, 16, capacity - 16);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // On failure inflatedSize stays 0 and the header isn't copied, so hasUnread reports
            // nothing to read.
            return;
        }
        finally
        {
            inflater.end();
        }
        System.arraycopy(block.data, block.dataOffset, data, 0, 16);
        // Zero marks the body as uncompressed, so a later writeTo deflates it again.
        dataSize = 0;
    }

    public final void loadBody(byte abyte0[])
    {
        System.arraycopy(abyte0, 256, data, 0, 16128);
    }

    public final int usedPercent()
    {
        // Example: cursor 28 gives (28 - 16) * 100 / 12 = 100.
        return (cursor - 16) * 100 / 12;
    }

    public final boolean sameBucket(int i)
    {
        // Compares integer quotients of the stored version and i; with a divisor of 10, 123 and
        // 129 both give 12 and match.
        return readShortAt(14) / GameClient.maxConnectAttempts == i / GameClient.maxConnectAttempts;
    }

    public final boolean sameContent(PackedBlock block)
    {
        boolean flag = false;
        int startIndex = 0;
        int i = dataSize;
        // Two compressed payloads must be the same length and are compared from byte 0, header
        // included.
        if(i > 0 && block.dataSize > 0)
        {
            if(i != block.dataSize)
                return flag;
        } else
        if(inflatedSize > 0 && block.inflatedSize > 0)
        {
            // Two inflated bodies are compared after the header, only up to the shorter length;
            // any other mix returns false.
            i = Math.min(inflatedSize, block.inflatedSize);
            startIndex = 16;
        } else
        {
            return flag;
        }

        for(int j = startIndex; j < i; j++)
            if(block.data[block.dataOffset + j] != data[dataOffset + j])
                return flag;

        flag = true;
        return flag;
    }

    public final int inflatedPercent()
    {
        return (inflatedSize - 16) * 100 / 12;
    }

    public final boolean hasUnread()
    {
        return cursor < inflatedSize;
    }

    public final int checksum()
    {
        // Returns the header sum that writeHeader stores at bytes 5–6.
        return readShortAt(5);
    }

    public final void markPacked()
    {
        packed = true;
    }

    public final byte[] headerBytes()
    {
        // A cursor below 16 means no header has been written, as in a new block.
        if(cursor < 16)
            return null;
        byte abyte0[] = new byte[16];
        System.arraycopy(data, 0, abyte0, 0, 16);
        return abyte0;
    }

    public static StringBuffer scratchBuffer = new StringBuffer();
    public int numKeys;
    public int size;
    public int rotation;
    public int masked;
    public int unmasked;
    public int dataSize;
    public char kind;
    public String tag;
    public String author;
    public String source;
    public String stamp;
    public String comment;
    public float scaleX;
    public float scaleY;
    public int ySize;
    public int xSize;
    public int material;
    public int paletteSize;
    public byte palette[];
    public int reserved;
    public int liked, result;
    public int quality;
    public String label;
    /**
     * Working buffer: a 16-byte header, then the body as either raw values or a deflated stream.
     */
    private byte data[];
    private int capacity;
    private int dataOffset;
    private int cursor;
    private boolean packed;
    private int inflatedSize;

}
