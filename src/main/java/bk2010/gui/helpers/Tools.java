/*
 * Picks one monospaced font when the class loads and measures its character cell for text grids.
 * It scans every installed font, matches names case-insensitively against a preference list, and
 * keeps the earliest match. Without a match it uses the logical Monospaced font. The chosen font
 * is set to size 14, and the width, height and baseline of "0" become the cell metrics.
 */
package bk2010.gui.helpers;

import bk2010.util.Log;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public final class Tools {

	public static final Font monoFont;
	public static final int fontHeight;
	public static final int fontWidth;
	public static final int fontBase;

	private static final String[] fontPreferenceOrder = new String[] {
			"Fira Source Retina Mono", "Fira Source Retina Mono Regular",
			"Fira Source Mono", "Fira Source Mono Regular", "Liberation Mono",
			"DejaVu Sans Mono", "Inconsolata LGC", "Inconsolata",
			"Lucida Console", "Consolas" };

	private static final int MONO_FONT_HEIGHT = 14;

	private static final String[] monoTests = new String[] { "Ы", "0", "i", "1",
			"W", "_", "O", "o", "l", "z" };

	/**
	 * When true, the scan also logs fonts where every test string is as wide as a space, but this
	 * does not change which font is picked.
	 */
	static boolean doExtendedSearch = false;

	static {
		Font found = null;
		int foundPref = Integer.MAX_VALUE;
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAllFonts();
		// Identity transform, with antialiasing and fractional metrics on, for measuring string
		// bounds.
		FontRenderContext dummyFrc = new FontRenderContext(null, true, true);
		for (Font font : fonts) {
			String fname = font.getFontName();

			if (doExtendedSearch) {
				// Check for a monospaced font
				int testWidth = (int) Math.ceil(font.getStringBounds(" ",
						dummyFrc).getWidth());
				boolean isMono = true;
				for (String test : monoTests) {
					if (testWidth != (int) Math.ceil(font.getStringBounds(test,
							dummyFrc).getWidth())) {
						isMono = false;
					}
				}
				if (isMono) {
					Log.verbose("Found candidate font \"%s\"\n", fname);
				}
			}

			// test in font list
			for (int i = 0; i < fontPreferenceOrder.length; ++i) {
				String pfont = fontPreferenceOrder[i];
				if (pfont.equalsIgnoreCase(fname)) {
					Log.verbose("Found monospaced font \"%s\"\n", fname);
					// A lower index wins regardless of enumeration order, e.g. "Liberation Mono"
					// at 4 beats "Consolas" at 9.
					if (foundPref > i) {
						found = font;
						foundPref = i;
					}
				}
			}
		}
		if (found == null) {
			Log.warning("Cannot find any known monospaced font, using fallback ...");
			found = new Font(Font.MONOSPACED, Font.PLAIN, MONO_FONT_HEIGHT);
		} else {
			found = found.deriveFont(Font.PLAIN, MONO_FONT_HEIGHT);
		}
		monoFont = found;
		// Установить координаты букв виртуального экрана
		Rectangle2D lm = monoFont.getStringBounds("0", dummyFrc);
		// Height is at least 10 pixels, even for a small glyph box.
		fontHeight = (int) Math.max(Math.ceil(lm.getHeight()), 10);
		fontWidth = (int) Math.ceil(lm.getWidth());
		// Bounds are relative to the baseline with negative y above it, so -minY is the distance
		// from the cell top to the baseline.
		fontBase = (int) (-lm.getMinY());
		Log.l("Using font %s (%dx%d) as monospaced.", monoFont.getName(),
				fontWidth, fontHeight);
	}

	/**
	 * Referencing the class runs the static font search, so starting this only tests that setup
	 * and its logging.
	 */
	public static void main(String[] args) {
		System.out.println("(GUI tools initialization test)");
	}
}
