package Com.IxreNia.Security;

/**
 * The padding mode
 */
public enum PaddingMode {
    /**
     * No padding, the data must be whole blocks
     */
    None,
    /**
     * Each padding byte has the count of padding bytes
     */
    PKCS7,
    /**
     * Pad with zero
     */
    Zeros,
    /**
     * Pad with zero, the last byte has the count of padding bytes
     */
    ANSIX923,
    /**
     * Pad with any value, the last byte has the count of padding bytes
     */
    ISO10126,
    /**
     * The first padding byte is 0x80, the rest are zero
     */
    ISO7816
}
