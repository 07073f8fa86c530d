package bk2010.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sector read from a mounted image and written back word by word, as a program does it
 * through the data register 0177132.
 */
class FloppyDiskTest {

	@Test
	void aSectorWrittenBackUnchangedLeavesTheImageUnchanged(@TempDir Path dir) throws IOException {
		byte[] image = new byte[819200];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (0x5a + 3 * i);
		Path file = dir.resolve("a.img");
		Files.write(file, image);
		FloppyDisk disk = new FloppyDisk(3000000);
		assertTrue(disk.mountImage(file.toFile(), false));

		// the head reaches the first data word of sector 1
		disk.cycles(FloppyDisk.TF_1STDATA * disk.cyclesPerWord);
		int[] words = new int[256];
		for (int i = 0; i < 256; i++) {
			words[i] = disk.getData(0);
			disk.cycles(disk.cyclesPerWord);
		}
		assertEquals(0x5a5d, words[0]);

		// one turn later, the word before the data
		disk.cycles((FloppyDisk.TF_TRACKLENGTH - 257) * disk.cyclesPerWord);
		for (int i = 0; i < 256; i++) {
			disk.deferredWrite(0, words[i]);
			disk.cycles(disk.cyclesPerWord);
		}
		disk.cycles(2 * disk.cyclesPerWord); // the CRC, then the write ends
		disk.flush();
		assertArrayEquals(image, Files.readAllBytes(file));
		disk.unmountImage();
	}
}
