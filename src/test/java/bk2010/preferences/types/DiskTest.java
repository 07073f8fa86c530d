package bk2010.preferences.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The rule the disk change dialog rests on: it edits a copy, and Emulator remounts a drive only
 * when the result is not equal to the old Disk.
 */
class DiskTest {

    @Test
    void anEditedCopyDiffersAndLeavesTheOriginal() {
        Disk disk = new Disk("a.img");
        assertEquals(disk, disk.clone());
        assertEquals(disk.hashCode(), disk.clone().hashCode());

        Disk copy = disk.clone();
        copy.readOnly.setState(true);
        assertNotEquals(disk, copy);
        copy = disk.clone();
        copy.doMount.setState(false);
        assertNotEquals(disk, copy);
        copy = disk.clone();
        copy.imageFile = new File("b.img");
        assertNotEquals(disk, copy);

        assertTrue(disk.doMount.getState() && !disk.readOnly.getState());
        assertEquals(new File("a.img"), disk.imageFile);
    }
}
