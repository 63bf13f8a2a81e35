/*
 * Holds a drawable element: up to four Placement references taken from Renderer.textures, a label,
 * alpha, and either font data or texture patch sizes. The font constructor leaves sizes unset, the
 * patch constructor derives ratios and offsets from them, and the copy constructor duplicates
 * another sprite with a new label and alpha. measureText sums glyph advances from the attached
 * GlyphData and records in the static measuredCount how many characters it counted.
 */
package app.archive;

import game.Renderer;

public final class Sprite
{
    public Placement[] sprites = new Placement[4];
    public String label;
    public float alpha;
    public float ratioX;
    public float ratioY;
    public int width;
    public int height;
    public float offsetX;
    public float offsetY;
    public int spaceIndex;
    public String text;
    public int charCount;
    public GlyphData font;
    public int cursor;
    public boolean wrapped;
    public Sprite fallbackLine;

    /**
     * Set by the last measureText call and shared by all sprites.
     */
    public static int measuredCount;
    /**
     * Indexed by ch - 192 for codes 192–255 when the font does not map them itself; each entry is
     * then used directly as the glyph code.
     */
    public static char[] accentMap = { 
        65, 65, 65, 65, 65, 65, 63, 67, 
        69, 69, 69, 69, 73, 73, 73, 73,
        68, 78, 79, 79, 79, 79, 79, 63,
        63, 85, 85, 85, 85, 89, 83, 83,
        97, 97, 97, 97, 97, 97, 63, 99,
        101, 101, 101, 101, 105, 105, 105, 105, 
        100, 110, 111, 111, 111, 111, 111, 63, 
        111, 117, 117, 117, 117, 105, 115, 32 
    };

    public Sprite(String label, int index, GlyphData data, float alpha)
    {
        this.label = label;
        // An index of 0 or below stores no texture.
        this.sprites[0] = index > 0 ? Renderer.textures[index] : null;
        this.font = data;
        this.cursor = 0;
        this.wrapped = false;
        this.alpha = alpha;
    }

    public Sprite(String label, int textureIndex, int patchW, int frameW, String text, int textureW, int textureH, float refW, float refH, float alpha)
    {
        this.label = label;
        this.sprites[0] = Renderer.textures[textureIndex];
        this.width = textureW;
        this.height = textureH;
        this.text = text;
        // Integer division.
        this.ratioX = patchW / textureW;
        this.ratioY = frameW / textureH;
        // Offsets scale the reference sizes by the truncated ratios, e.g. patchW 300 and textureW
        // 128 give ratioX 2 and offsetX 2*refW.
        this.offsetX = this.ratioX * refW;
        this.offsetY = this.ratioY * refH;
        // spaceIndex is -1 when the text has no space; with no text, charCount falls back to
        // width*height.
        this.spaceIndex = text == null ? 0 : text.indexOf(' ');
        this.charCount = text == null ? this.width * this.height : text.length();
        this.cursor = 0;
        this.alpha = alpha;
        this.wrapped = true;
    }

    // '&' starts a two-character code that is skipped; "&&" draws a single '&'.
    public final float measureText(String text)
    {
        // Null text measures 0 and leaves measuredCount unchanged.
        if (text == null)
            return 0.0F;

        int length = text.length();
        int totalWidth = 0;
        measuredCount = 0;
        short[] glyphData = null;
        int offset = 0;

        for (int i = 0; i < length; i++)
        {
            int ch = text.charAt(i);
            if (ch == 38)
            {
                i++;
                if (i >= length || text.charAt(i) != '&')
                {
                    continue;
                }
            }
            else if (ch < 32)
            {
                // Other control characters below 32 are skipped.
                continue;
            }

            // Codes above 384 lie past glyphTable's 385 slots; without extendedGlyphs they use
            // offset 504, the slot of code 63 under the 8-shorts-per-glyph layout.
            if (ch > 384)
            {
                if (this.font.extendedGlyphs == null)
                {
                    glyphData = this.font.glyphTable;
                    offset = 504;
                }
                else
                {
                    glyphData = this.font.extendedGlyphs;
                    // Keeps the low 11 bits, so codes 2048 apart share a slot.
                    offset = (ch & 2047) * 8;
                }
            }
            else
            {
                glyphData = this.font.glyphTable;
                // Codes 192–255 are remapped through accentMap unless accentsMapped is set;
                // 256–384 become 63.
                if (ch >= 192 && !this.font.accentsMapped)
                {
                    ch = ch < 256 ? accentMap[ch - 192] : 63;
                }
                offset = ch * 8;
            }
            // The advance is shorts 2 and 4 of the glyph's 8-short record, e.g. 6 and 1 add 7.
            totalWidth += glyphData[offset + 2] + glyphData[offset + 4];
            measuredCount++;
        }
        return totalWidth;
    }

    /**
     * Copies the Placement references, text, sizes, ratios, offsets and font; cursor resets to 0.
     */
    public Sprite(String label, Sprite source, float alpha)
    {
        for (int i = 0; i < this.sprites.length; i++)
        {
            this.sprites[i] = source.sprites[i];
        }
        this.text = source.text;
        this.ratioX = source.ratioX;
        this.ratioY = source.ratioY;
        this.width = source.width;
        this.height = source.height;
        this.spaceIndex = source.spaceIndex;
        this.charCount = source.charCount;
        this.font = source.font;
        this.label = label;
        this.offsetX = source.offsetX;
        this.offsetY = source.offsetY;
        this.alpha = alpha;
        this.wrapped = source.wrapped;
        this.cursor = 0;
    }
}
