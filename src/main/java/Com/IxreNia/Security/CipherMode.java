package Com.IxreNia.Security;

/**
 * The cipher working mode
 */
public enum CipherMode {
    /**
     * Electronic codebook
     */
    ECB(0),
    /**
     * Cipher block chaining
     */
    CBC(1),
    /**
     * Cipher feedback
     */
    CFB(2),
    /**
     * Output feedback
     */
    OFB(3),
    /**
     * Propagating cipher block chaining
     */
    PCBC(4),
    /**
     * Counter, initialized with a vector provider
     */
    CTR(5),
    /**
     * Electronic codebook with ciphertext stealing
     */
    ECBCTS(6),
    /**
     * Cipher block chaining with ciphertext stealing
     */
    CBCCTS(7);

    /**
     * The mode value
     */
    private final int mValue;

    /**
     * Create cipher mode
     * @param value The mode value
     */
    CipherMode(final int value) {
        mValue = value;
    }

    /**
     * Get the mode value
     * @return The mode value
     */
    public int getValue() {
        return mValue;
    }
}
