/*
 * Paints one pixel per bus address in a 256 by 256 image, with three bytes per pixel holding
 * recent access activity. memoryAccessNotification sets a byte to full for each access, and
 * newFrame fades every byte by 4 and copies the map into the cached image. paint copies again only
 * when accesses arrived since the last copy.
 */
package bk2010.gui.debugger.memscape;

import bk2010.hardware.bus.QBusObserver;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/** MemScape display component. **/
public class MemScapeDisplay extends JComponent implements QBusObserver {
	private static final long serialVersionUID = 1L;
	public static final int ADDRESS_RANGE = 65536;

	/**
	 * Indexed as 3 * addr + type, so an access type picks one of an address's three bytes.
	 */
	byte[] accessMap = new byte[ADDRESS_RANGE * 3];

	final int mapWidth;
	final int mapHeight;

	transient BufferedImage cachedMap;

	boolean updated;

	public MemScapeDisplay() {
		mapWidth = 256;
		// Rounds up: (65536 + 255) / 256 gives 256 rows.
		mapHeight = (ADDRESS_RANGE + mapWidth - 1) / mapWidth;

		Dimension prefSize = new Dimension(mapWidth, mapHeight);
		setPreferredSize(prefSize);

		cachedMap = new BufferedImage(mapWidth, mapHeight,
				BufferedImage.TYPE_3BYTE_BGR);
	}

	@Override
	public void memoryAccessNotification(int addr, int type, int data) {
		if (!(addr >= 0 && addr < ADDRESS_RANGE && type >= 0 && type <= WRITEBYTE)) {
			return;
		}
		if (type == WRITEBYTE) {
			accessMap[3 * addr + WRITE] = (byte) 0xff;
		} else {
			accessMap[3 * addr + type] = (byte) 0xff;
			// Non-byte-write accesses also mark the partner byte of the word, e.g. 0x1001 also
			// lights 0x1000.
			accessMap[3 * (addr ^ 1) + type] = (byte) 0xff;
		}
		updated = true;
	}

	public void newFrame() {
		for (int i = 0; i < accessMap.length; ++i) {
			final int b = accessMap[i] & 0xff;
			if (b != 0) {
				// Values below 4 go straight to 0 instead of wrapping, so 0xff fades out after 64
				// frames.
				if (b < 4) {
					accessMap[i] = 0;
				} else {
					accessMap[i] = (byte) (b - 4);
				}
			}
		}
		cachedMap.getRaster().setDataElements(0, 0, mapWidth, mapHeight,
				accessMap);
		updated = false;
		repaint(20);
	}

	@Override
	public void paint(Graphics g) {
		if (updated) {
			cachedMap.getRaster().setDataElements(0, 0, mapWidth, mapHeight,
					accessMap);
			updated = false;
		}
		g.drawImage(cachedMap, 0, 0, null);
	}

}
