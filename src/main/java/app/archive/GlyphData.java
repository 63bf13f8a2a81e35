/*
 * Holds font glyph metrics for Sprite.measureText: 8 shorts per code 0–384.
 */
package app.archive;

public final class GlyphData
{
    public short[] glyphTable = new short[3080];
    public int glyphCount;
    public float scaleX;
    public float scaleY;
    public short[] extendedGlyphs;
    public boolean accentsMapped;
}
