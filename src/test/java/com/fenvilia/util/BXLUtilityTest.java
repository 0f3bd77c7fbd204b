/*
 * Robolectric tests for the static byte-array helpers in BXLUtility: copying ranges, comparing,
 * searching, hex conversion, and saving bytes to files. Most checks run on the shared DATA array
 * and assert either the returned value or the exception thrown. The save test writes into the
 * external storage directory and then reads the resulting files back to check whether each write
 * appended or replaced.
 */
package com.fenvilia.util;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BXLUtilityTest {

    /**
     * Shared input in which the byte 2 sits at indices 1 and 4 and the pair {2, 3} starts at both
     * 1 and 4, so a search limited to a sub-range can be told apart from one that finds the first
     * match.
     */
    private static final byte[] DATA = {1, 2, 3, 4, 2, 3};

    @Test
    public void copyOfRangeZeroPadsPastTheEndAndRefusesBadRanges() {
        assertArrayEquals(new byte[]{3, 4}, BXLUtility.copyOfRange(DATA, 2, 4));
        // Copying indices 4 to 8 reads 2 and 3 from the six bytes, and the two positions past the
        // end come back as zeros instead of throwing.
        assertArrayEquals(new byte[]{2, 3, 0, 0}, BXLUtility.copyOfRange(DATA, 4, 8));
        try {
            // An end below the start is refused with IllegalArgumentException.
            BXLUtility.copyOfRange(DATA, 3, 2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A start of 7 lies past the six-byte array and throws, whereas an end past the array
            // only pads with zeros.
            BXLUtility.copyOfRange(DATA, 7, 8);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void equalsComparesWholeArraysOrTheirStart() {
        assertTrue(BXLUtility.equals(new byte[]{1, 2}, new byte[]{1, 2}));
        assertFalse(BXLUtility.equals(new byte[]{1, 2}, new byte[]{1, 2, 3}));
        assertFalse(BXLUtility.equals(null, new byte[0]));
        // With a length, only that many leading bytes are compared: 1 and 2 match, but at a length
        // of 3 the 3 in DATA differs from 9.
        assertTrue(BXLUtility.equals(DATA, new byte[]{1, 2, 9}, 2));
        assertFalse(BXLUtility.equals(DATA, new byte[]{1, 2, 9}, 3));
        // A first array shorter than the length gives false rather than an exception.
        assertFalse(BXLUtility.equals(new byte[]{1}, DATA, 2));
    }

    @Test
    public void searchesFindTheLowestIndexInTheirRange() {
        assertEquals(1, BXLUtility.linearSearch(DATA, (byte) 2));
        assertEquals(4, BXLUtility.linearSearch(DATA, 2, 6, (byte) 2));
        // The range 2 to 4 covers only the bytes 3 and 4, so no 2 is found and -1 is returned.
        assertEquals(-1, BXLUtility.linearSearch(DATA, 2, 4, (byte) 2));
        assertEquals(4, BXLUtility.linearSearch(DATA, 2, 6, new byte[]{2, 3}));
        // A missing pattern returns the complement of 6, the array's length here, not the plain -1
        // of the single-byte search.
        assertEquals(~6, BXLUtility.linearSearch(DATA, new byte[]{3, 2}));
        try {
            // An end of 7 beyond the six bytes throws instead of being clamped.
            BXLUtility.linearSearch(DATA, 0, 7, (byte) 2);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void hexConversionsRoundTrip() {
        byte[] bytes = BXLUtility.hexStringToByteArray("0aFF10");
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x10}, bytes);
        // The output uses two lowercase hex digits per byte with single spaces between them, even
        // though the input mixed cases.
        assertEquals("0a ff 10", BXLUtility.toHexString(bytes));
        assertArrayEquals(bytes, BXLUtility.stringToBytes(BXLUtility.toHexString(bytes)));
        assertNull(BXLUtility.toHexString(null));
    }

    @Test
    public void savesGoToExternalStorage() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The directory has to exist in the test file system before the save helpers write into
        // it.
        root.mkdirs();
        BXLUtility.saveBinary(new byte[]{1, 2});
        BXLUtility.saveBinary(new byte[]{3});
        // saveBinary appends, so two calls leave 1, 2, 3 in the same file.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(root, "bxl_sdk.bin").toPath()));
        BXLUtility.saveIPforDebug(new byte[]{4});
        BXLUtility.saveIPforDebug(new byte[]{5});
        // saveIPforDebug replaces the file's contents, so only the last byte written remains.
        assertArrayEquals(new byte[]{5}, Files.readAllBytes(new File(root, "bxl_sdk_ip.bin").toPath()));
        BXLUtility.saveBinary("01 02");
        // The string overload writes to a file found only by its bxl_sdk1 prefix and stores the
        // hex text parsed into bytes.
        File[] logs = root.listFiles((dir, name) -> name.startsWith("bxl_sdk1"));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(logs[0].toPath()));
    }
}
