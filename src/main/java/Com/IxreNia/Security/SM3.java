package Com.IxreNia.Security;

import java.nio.ByteOrder;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 hash algorithm (GB/T 32905)
 */
public final class SM3 {
    private SM3() {
    }

    /**
     * The key derivation function of SM2 (GB/T 32918)
     * @param z         The shared data
     * @param keyLength The key length in bytes
     * @return The derived key data
     */
    public static byte[] KDF(final byte[] z, final int keyLength) {
        SM3Digest digest = new SM3Digest();
        byte[] key = new byte[keyLength];
        byte[] hash = new byte[digest.getDigestSize()];
        for (int offset = 0, ct = 1; offset < keyLength; offset += hash.length, ++ct) {
            // Hash(Z || ct), ct is 32 bits big endian
            digest.update(z, 0, z.length);
            digest.update(Utils.GetBytes(ct, ByteOrder.BIG_ENDIAN), 0, Integer.BYTES);
            digest.doFinal(hash, 0);
            System.arraycopy(hash, 0, key, offset, Math.min(hash.length, keyLength - offset));
        }
        return key;
    }
}
