package Com.IxreNia.Security;

/**
 * The cipher direction
 */
public enum CipherDirection {
    /**
     * Encrypt the data
     */
    Encryption,
    /**
     * Decrypt the data
     */
    Decryption
}
