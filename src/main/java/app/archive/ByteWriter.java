/*
 * Appends bytes to a caller-supplied array at a running position; writeByte returns the writer so
 * calls can be chained.
 */
package app.archive;

final class ByteWriter
{
    byte[] buffer;
    int position;

    // Copies starting from the second byte of the source.
    public final void writeBytes(byte[] data, int length)
    {
        System.arraycopy(data, 1, this.buffer, this.position, length);
        this.position += length;
    }

    public ByteWriter(byte[] buf)
    {
        this.buffer = buf;
        this.position = 0;
    }

    final ByteWriter writeByte(int b)
    {
        this.buffer[this.position++] = (byte) b;
        return this;
    }
}
