package com.fenvilia.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Utility for BXL.
 */
public final class BXLUtility {

    /**
     * Check that the specified range is valid for an array of the specified length.
     * @param start The start index, inclusive.
     * @param end The end index, exclusive.
     * @param length The length of the array.
     */
    private static void rangeCheck(int start, int end, int length) {
        if (start > end) {
            throw new IllegalArgumentException();
        }
        if (start < 0 || end > length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Copy the specified array and return the new array.
     * @param original The array to be copied.
     * @param start The index of the first element of the original 
     *              array to be copied.
     * @param end The index after the last element of the original 
     *            array to be copied. The length of the new array 
     *            will be "to - from". You can specify 'original.length'.
     * @return The new array.
     */
    public static byte[] copyOfRange(byte[] original, int start, int end) {
        // Unlike rangeCheck, end is not checked against original.length, so positions past the
        // source end stay zero. E.g. length 4, start 2, end 6 gives 4 bytes, the last two zero.
        if (start > end) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        // start equal to original.length is allowed and yields an all-zero array of end - start
        // bytes.
        if (start < 0 || start > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int resultLength = end - start;
        // Copies only what the source holds; the rest of result keeps Java's zero default.
        int copyLength = Math.min(resultLength, originalLength - start);
        byte result[] = new byte[resultLength];
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }

    /**
     * Return true if the two specified arrays contain 
     * the same content.
     * @param a One array to be tested for equality.
     * @param b The other array to be tested for equality.
     * @return true if the two arrays are equal.
     */
    public static boolean equals(byte[] a, byte[] b) {
        boolean result = false;
        // Covers both arrays being null, which counts as equal; exactly one null falls through to
        // false.
        if (a == b) {
            result = true;
        } else if ((a != null) && (b != null) && (a.length == b.length)) {
            result = true;
            for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Return true if the content of the two specified arrays 
     * from beginning to length are equal.
     * @param a One array to be tested for equality.
     * @param b The other array to be tested for equality.
     * @param len The length to test equality.
     * @return true if the contents of the two arrays from beginning to length are equal.
     */
    public static boolean equals(byte[] a, byte[] b, int len) {
        boolean result = false;
        // The same reference returns true without checking len against the length.
        if (a == b) {
            result = true;
        } else if ((a != null) && (b != null)
                && (a.length >= len) && (b.length >= len)) {
            result = true;
            for (int i = 0; i < len; i++) {
                if (a[i] != b[i]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Convert the specified hex string to byte array.
     * @param s hex string.
     * @return byte array.
     */
    public static byte[] hexStringToByteArray(String s) {
        // Input must be an even count of hex digits with no separators; an odd length throws
        // StringIndexOutOfBoundsException on the last charAt. E.g. "0aFF" gives {0x0A,
        // (byte)0xFF}.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Search the specified byte array for the specified value using 
     * the linear search algorithm.
     * @param array to be searched.
     * @param value to search for.
     * @return the index of value within array, or -1 if not present. 
     *         If the value occurs more than once, the lowest index is returned.
     */
    public static int linearSearch(byte[] array, byte value) {
        return linearSearch(array, 0, array.length, value);
    }

    /**
     * Search the specified byte array for the specified value using 
     * the linear search algorithm.
     * @param array to be searched.
     * @param start the start index, inclusive.
     * @param end the end index, exclusive.
     * @param value to search for.
     * @return the index of value within array, or -1 if not present. 
     *         If the value occurs more than once, the lowest index is returned.
     */
    public static int linearSearch(byte[] array, int start, int end, byte value) {
        if (array.length < 0) {
            throw new IllegalArgumentException();
        }
        if ((start < 0) || (end > array.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // There is no start > end check here: such a range runs no iterations and returns -1.
        for (int i = start; i < end; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Search the specified byte array for the specified value using 
     * the linear search algorithm.
     * @param array to be searched.
     * @param start the start index, inclusive.
     * @param end the end index, exclusive.
     * @param value to search for.
     * @return the index of value within array, or the bitwise complement 
     *         of end if not present. 
     *         If the value occurs more than once, the lowest index is returned.
     */
    public static int linearSearch(byte[] array, int start, int end, byte[] value) {
        int length = array.length;
        if (start > end) {
            throw new IllegalArgumentException();
        }
        if ((start < 0) || (end > length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // Only windows that end within the range are compared, so copyOfRange never pads them.
        // An empty value matches at start.
        for (int i = start; i <= end - value.length; i++) {
            byte[] bytes = copyOfRange(array, i, i+value.length);
            if (Arrays.equals(bytes, value)) {
                return i;
            }
        }
        // The bitwise complement keeps a miss negative and distinct from any index: end 10 returns
        // -11, and callers recover end as ~result.
        return ~end;
    }

    /**
     * Search the specified byte array for the specified value using 
     * the linear search algorithm.
     * @param array to be searched.
     * @param value to search for.
     * @return the index of value within array, or the bitwise complement 
     *         of the array length if not present. 
     *         If the value occurs more than once, the lowest index is returned.
     */
    public static int linearSearch(byte[] array, byte[] value) {
        return linearSearch(array, 0, array.length, value);
    }

    /**
     * Save the log information to SDCard.
     * @param msg to save.
     */
    public static void saveBinary(String msg) {
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk" + System.currentTimeMillis() + ".bin";
        File file = new File(fileName);
        boolean appendFlag = false;
        if (file.exists()) {
            appendFlag = true;
        }
        // IOExceptions are swallowed, so the caller gets no sign of a failed write.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, appendFlag)) {
            // msg must be whitespace-separated hex, as stringToBytes expects.
            byte[] data = BXLUtility.stringToBytes(msg);
            fileOutputStream.write(data);
        } catch (IOException e) {
            // do nothing.
        }
    }

    /**
     * Save the log information to SDCard.
     * @param src data to save.
     */
    public static void saveBinary(byte[] src) {
        // The name is fixed, so every call appends to the same file once it exists.
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk.bin";
        File file = new File(fileName);
        boolean appendFlag = false;
        if (file.exists()) {
            appendFlag = true;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, appendFlag)) {
            fileOutputStream.write(src);
        } catch (IOException e) {
            // do nothing.
        }
    }
    
    /**
     * Save the log information to SDCard.
     * @param src data to save.
     */
    public static void saveIPforDebug(byte[] src) {
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk_ip.bin";
        File file = new File(fileName);
        
        // Opened without the append flag, so each call replaces the file's contents.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(src);
        } catch (IOException e) {
            // do nothing.
        }
    }

    /**
     * Convert the specified string to byte array.
     * @param s string.
     * @return byte array.
     */
    public static byte[] stringToBytes(String s) {
        // Each token must be one hex byte, 00 to ff, as toHexString writes them.
        ByteBuffer bb = ByteBuffer.allocate(s.length() / 2);
        String[] sarray = s.split("\\s+");
        for (String s2 : sarray) {
            bb.put((byte) Integer.parseInt(s2, 16));
        }
        // Trims to the bytes actually written, because the buffer's backing array can be longer.
        return copyOfRange(bb.array(), 0, bb.position());
    }

    /**
     * Convert the specified byte array to string.
     * @param data to convert.
     * @return string.
     */
    public static String toHexString(byte[] data) {
        String result = null;
        if (data != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                // The mask stops sign extension: (byte)0xF0 would otherwise print as fffffff0.
                String hex = Integer.toHexString(data[i] & 0xFF);
                // Pads single digits so every byte takes two characters: 0x0A becomes 0a.
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
                // Bytes are separated by a space with none trailing: {0x01, (byte)0xAB} gives "01
                // ab". Null input returns null, and an empty array returns an empty string.
                if (i < data.length - 1) {
                    sb.append(" ");
                }
            }
            result = sb.toString();
        }
        return result;
    }
}
