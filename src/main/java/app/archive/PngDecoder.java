package app.archive;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

// Decodes a PNG stream with the TWL decoder.
public final class PngDecoder
{
    private final PNGDecoder decoder;

    public PngDecoder(InputStream in) throws IOException
    {
        this.decoder = new PNGDecoder(in);
    }

    public int getWidth()
    {
        return this.decoder.getWidth();
    }

    public int getHeight()
    {
        return this.decoder.getHeight();
    }

    // Writes rows of strideBytes bytes into dst, top row first.
    public void decodeInto(byte[] dst, int strideBytes, PixelFormat format) throws IOException
    {
        this.decoder.decode(ByteBuffer.wrap(dst), strideBytes, format.format);
    }
}
