package Com.IxreNia.Security;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 block cipher (GB/T 32907)
 */
public class SM4 extends SymmetricAlgorithm {
    /**
     * The key size in bytes
     */
    private static final int KEY_SIZE_IN_BYTES = 16;

    /**
     * The inner block cipher, keyed for the direction of the last key set
     */
    private final SM4Engine mEngine = new SM4Engine();

    /**
     * The key data
     */
    private byte[] mKey = null;

    /**
     * Create SM4 cipher
     * @param direction The cipher direction
     * @param mode      The cipher mode
     * @param padding   The padding mode
     */
    public SM4(final CipherDirection direction,
               final CipherMode mode,
               final PaddingMode padding) {
        super(direction, mode, padding, 16);
    }

    @Override
    public String getAlgorithmName() {
        return "SM4";
    }

    @Override
    protected boolean SetEncryptKey(final byte[] key) {
        return SetKey(true, key);
    }

    @Override
    protected boolean SetDecryptKey(final byte[] key) {
        return SetKey(false, key);
    }

    /**
     * Set the key of the inner block cipher
     * @param forEncryption If the key is for encryption
     * @param key           The key data
     * @return If succeed, return true, otherwise, false
     */
    private boolean SetKey(final boolean forEncryption, final byte[] key) {
        if (key == null || key.length != KEY_SIZE_IN_BYTES)
            return false;

        mKey = key.clone();
        mEngine.init(forEncryption, new KeyParameter(mKey));
        return true;
    }

    @Override
    public byte[] getKey() {
        return mKey == null ? null : mKey.clone();
    }

    @Override
    public int getKeySizeInBytes() {
        return KEY_SIZE_IN_BYTES;
    }

    @Override
    public int getKeySize() {
        return KEY_SIZE_IN_BYTES << 3;
    }

    /**
     * The direction is the one the key was set for: SymmetricAlgorithm sets
     * the encrypt key whenever it transforms with Encryption only
     */
    @Override
    protected void TransformCore(final CipherDirection direction,
                                 final byte[] input,
                                 int offset,
                                 final byte[] output) {
        mEngine.processBlock(input, offset, output, 0);
    }
}
