/*
 * Builds two lazily cached 256-entry IndexColorModels for the emulator's display images. The
 * BK2010 model puts the 30 base colours at indices 0 to 29, a 6x6x6 colour cube at 30 to 245 and
 * ten greys at 246 to 255, and the BK_ constants name indices 16 to 29. The BGR 2:3:3 model turns
 * each byte value straight into a colour by spreading its bit fields to full 8-bit channels. Each
 * model is built on its first request and the same instance is returned afterwards.
 */
package bk2010.gui;

import java.awt.image.IndexColorModel;

/**
 * The color palette for BK2010 emulator.
 * Mainly used by {@link BK2010DisplayPanel}
 */
public final class Palette
{
    /**
     * Each entry is 0xRRGGBB; exactly 30 entries, matching the copy loop in getBK2010ColorModel.
     */
    static final int basecolors[] = new int[]
        { // <NN> R G B
            0x000000, // 0
            0x0000C0, // 1
            0x00C000,
            0x00C0C0,
            0xC00000,
            0xC000C0,
            0xC0C000,
            0xC0C0C0,
            0x909090, // 8

            0x0000FF, // 9
            0x00FF00, // 10
            0x00FFFF,
            0xFF0000,
            0xFF00FF, // 13
            0xFFFF00,
            0xFFFFFF, // 15

            0x000000, // 16
            0x0000FF, // 17
            0x00FF00, // 18
            0xFF0000, // 19

            0xFFFF00, // 20
            0xFF00FF, // 21
            0x00FFFF, // 22
            0xFFFFFF, // 23

            0xC00000, // 24
            0x900000, // 25
            0xC0FF00, // 26
            0x90FF00, // 27
            0xC000FF, // 28
            0x9000FF  // 29
        };

    /**
     * Indices into the BK2010 colour model, so pixels written with these values show the matching
     * basecolors entry.
     */
    public static final byte BK_BLACK = 16;
    public static final byte BK_BLUE = 17;
    public static final byte BK_GREEN = 18;
    public static final byte BK_RED = 19;
    public static final byte BK_YELLOW = 20;
    public static final byte BK_MAGENTA = 21;
    public static final byte BK_CYAN = 22;
    public static final byte BK_WHITE = 23;
    public static final byte BK_MIDRED = 24;
    public static final byte BK_DARKRED = 25;
    public static final byte BK_YELLOWGREEN = 26;
    public static final byte BK_LIGHTGREEN = 27;
    public static final byte BK_VIOLET = 28;
    public static final byte BK_DARKVIOLET = 29;

    private Palette()
    {
        // not for instantiation
    }

    private static IndexColorModel bk2010ColorModel;
    private static IndexColorModel bgr233model;

    /**
     * Creates a color index model descriptor matching BK2010
     * hardware palette (RGB parts)
     */
    public static IndexColorModel getBK2010ColorModel()
    {
        // Built once on first call and kept in the static field.
        if ( bk2010ColorModel == null )
        {
            byte[] r, g, b;

            int j,k;

            r = new byte[256];
            g = new byte[256];
            b = new byte[256];

            // Base colors (0..29)
            for ( k=0; k<30; k++ ) {
                    j = basecolors[k];
                // The byte cast keeps only the low 8 bits, so each shift isolates one channel.
                r[k] = (byte) (j >> 16);
                g[k] = (byte) (j >> 8);
                b[k] = (byte)  j;
            }

            // 6x6x6 color cube (30..245)
            for ( k=30; k<246; k++ )
            {
                j = k-30;
                // Each level is step*255/6, so the brightest is 212, not 255. For k=100, j=70
                // gives r=1 (42), g=5 (212), b=4 (170).
                r[k] = (byte)((j/(6*6))*255/6);
                g[k] = (byte)((j/6%6)*255/6);
                b[k] = (byte)((j%6)*255/6);
            }

            // Grays (246..255)
            for ( ; k<256; k++ )
            {
                // Greys run from 0 at k=246 to 9*255/10=229 at k=255.
                j = ((k-246)*255)/10;
                r[k] = g[k] = b[k] = (byte)j;
            }

            bk2010ColorModel = new IndexColorModel(8, 256, r,g,b);
        }
        return bk2010ColorModel;
    }

    /**
     * Gets the color model for the BGR 2:3:3 bit layout
     * (red in bits 0..2, green in bits 3..5, blue in bits 6..7)
     */
    public static IndexColorModel getBGR233Model()
    {
        if ( bgr233model == null )
        {
            byte[] r = new byte[256];
            byte[] g = new byte[256];
            byte[] b = new byte[256];

            for ( int i=0; i<256; i++ )
            {
                // Red sits in bits 0 to 2; shifting by 5 puts it in the top three bits, then the
                // bits are repeated downward. For i=7: 0xE0, then 0xFC, then 0xFF.
                int j = (i<<5)&0xE0;
                    j |= (j>>3);
                    j |= (j>>6);
                r[i] = (byte)j;
                // Green comes from bits 3 to 5, moved to the top three bits by a shift of 2 and
                // repeated as for red.
                j = (i<<2)&0xE0;
                    j |= (j>>3);
                    j |= (j>>6);
                g[i] = (byte)j;
                // Blue's two bits 6 and 7 are already on top; repeating them every two bits turns
                // i=0xC0 into 0xF0 and then 0xFF.
                j = i&0xC0;
                    j |= (j>>2);
                    j |= (j>>4);
                b[i] = (byte)j;
            }
            bgr233model = new IndexColorModel(8,256,r,g,b);
        }
        return bgr233model;
    }

}
