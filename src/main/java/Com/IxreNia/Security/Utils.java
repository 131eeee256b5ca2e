package Com.IxreNia.Security;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utilities
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Check if the string is null or empty
     * @param value The string
     * @return If null or empty, return true, otherwise, false
     */
    public static boolean IsNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Get the bytes of an integer
     * @param value The integer
     * @param order The byte order
     * @return The 4 bytes of the integer
     */
    public static byte[] GetBytes(final int value, final ByteOrder order) {
        return ByteBuffer.allocate(Integer.BYTES).order(order).putInt(value).array();
    }

    /**
     * Get the integer from bytes
     * @param value      The bytes
     * @param startIndex The index of the first byte
     * @param order      The byte order
     * @return The integer
     */
    public static int ToInt32(final byte[] value, final int startIndex, final ByteOrder order) {
        return ByteBuffer.wrap(value, startIndex, Integer.BYTES).order(order).getInt();
    }
}
