/*
 * Maps each pixel format the archive offers onto the TWL PNG decoder's matching format constant.
 */
package app.archive;

import de.matthiasmann.twl.utils.PNGDecoder;

public enum PixelFormat
{
    RGBA(PNGDecoder.Format.RGBA);

    final PNGDecoder.Format format;

    PixelFormat(PNGDecoder.Format format)
    {
        this.format = format;
    }
}
