package Com.IxreNia.Security;

/**
 * The initialize vector provider for CTR mode
 */
public interface IVectorProvider {
    /**
     * Get the counter block
     * @param ordinal The block number, from 0
     * @param vector  The vector to be filled with the counter block
     */
    void GetVector(int ordinal, byte[] vector);
}
