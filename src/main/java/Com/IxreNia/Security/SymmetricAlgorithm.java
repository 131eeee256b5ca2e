package Com.IxreNia.Security;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Symmetric Cipher
 */
public abstract class SymmetricAlgorithm implements Closeable {
    /**
     * The cipher working mode
     */
    public final CipherMode mMode;

    /**
     * The padding mode
     */
    public final PaddingMode mPadding;

    /**
     * The cipher direction
     */
    public final CipherDirection mDirection;

    /**
     * The cipher block size in bytes
     */
    public final int mBlockSizeInBytes;

    /**
     * Create symmetric algorithm
     * @param direction   The cipher direction
     * @param mode        The cipher mode
     * @param padding     The padding mode
     * @param blockSizeInBytes The block size in bytes
     */
    public SymmetricAlgorithm(final CipherDirection direction,
                              final CipherMode mode,
                              final PaddingMode padding,
                              final int blockSizeInBytes){
        mDirection = direction;
        mMode = mode;
        mPadding = padding;
        mBlockSizeInBytes = blockSizeInBytes;

        // Both buffers are two blocks wide because the stealing modes hold back more than a block
        // until the final call. With a 16-byte block each buffer is 32 bytes.
        mInputBuffer = new byte[mBlockSizeInBytes << 1];
        mOutputBuffer = new byte[mBlockSizeInBytes << 1];
        // ECB modes chain nothing and keep no vectors. Every other mode gets the stored vector and
        // a working copy that is reset for each message.
        if (!(CipherMode.ECB.equals(mMode) || CipherMode.ECBCTS.equals(mMode))) {
            mInnerIV = new byte[mBlockSizeInBytes];
            mLiveIV = new byte[mBlockSizeInBytes];
        }
        else {
            mInnerIV = mLiveIV = null;
        }
    }

    /**
     * Create symmetric algorithm
     * @param direction The cipher direction
     * @param mode      The cipher mode
     * @param padding   The padding mode
     */
    public SymmetricAlgorithm(final CipherDirection direction,
                              final CipherMode mode,
                              final PaddingMode padding){
        this(direction, mode, padding, 16);
    }

    /**
     * Create symmetric algorithm
     * @param direction The cipher direction
     * @param mode      The cipher mode
     */
    public SymmetricAlgorithm(final CipherDirection direction,
                              final CipherMode mode){
        this(direction, mode, PaddingMode.PKCS7, 16);
    }

    /**
     * Create symmetric algorithm
     * @param direction The cipher direction
     */
    public SymmetricAlgorithm(final CipherDirection direction){
        // The defaults are CBC with PKCS7 padding and a 16-byte block.
        this(direction, CipherMode.CBC, PaddingMode.PKCS7, 16);
    }

    /**
     * Initialize for inner AES, TDes etc
     * @param key The key data
     * @param iv  The initialize vector
     */
    public boolean Initialize(final byte[] key, final byte[] iv) {
        // CTR mode must be initialized with a vector provider
        if (mMode == CipherMode.CTR)
            return false;

        if (mMode == CipherMode.ECB || mMode == CipherMode.ECBCTS) {
            // Nothing to do when ECB mode
        } else {
            // The vector must be exactly one block long. On failure this returns before the key is
            // set and leaves mIsReady as it was.
            if (iv == null || iv.length != mBlockSizeInBytes)
                return false;

            System.arraycopy(iv, 0, mInnerIV, 0, mBlockSizeInBytes);
        }

        // CFB and OFB always use the encrypt key
        if (mDirection.equals(CipherDirection.Encryption) ||
            mMode.equals(CipherMode.CFB) ||
            mMode.equals(CipherMode.OFB)) {
            // CFB and OFB never run the block cipher backwards, so their decryption also sets the
            // encrypt key.
            if (!SetEncryptKey(key))
                return false;
        } else {
            if (!SetDecryptKey(key))
                return false;
        }

        // Initialized
        mIsHomeBlock = true;
        // Setting mIsHomeBlock makes the next TransformBlock copy mInnerIV into mLiveIV and clear
        // any buffered bytes.
        mIsReady = true;
        return true;
    }

    /**
     * Initialize for inner AES, TDes etc
     * @param key            The key data
     * @param vectorProvider The initialize vector provider
     */
    public boolean Initialize(final byte[] key, final IVectorProvider vectorProvider) {
        // Only CTR mode uses a vector provider
        if (mMode != CipherMode.CTR || vectorProvider == null)
            return false;

        // CTR only ever encrypts counter blocks, so the encrypt key serves both directions.
        if (!SetEncryptKey(key))
            return false;

        mVectorProvider = vectorProvider;

        // Initialized
        mIsHomeBlock = true;
        mIsReady = true;
        return true;
    }

    /**
     * Get the standard algorithm string name
     * @return The string name
     */
    public abstract String getAlgorithmName();
    /**
     * Set the encrypt key for inner AES, TDes etc
     * @param key The key data
     * @return If succeed, return true, otherwise, false
     */
    protected abstract boolean SetEncryptKey(final byte[] key);

    /**
     * Set the decrypt key for inner AES, TDes etc
     * @param key The key data
     * @return If succeed, return true, otherwise, false
     */
    protected abstract boolean SetDecryptKey(final byte[] key);

    /**
     * Get the key data
     * @return Return the key data
     */
    public abstract byte[] getKey();

    /**
     * Get the key size, in bytes
     * @return The key size, 1 byte == 8 bits
     */
    public abstract int getKeySizeInBytes();

    /**
     * Get the key size, in bits
     * @return The key size, 1 byte == 8 bits
     */
    public abstract int getKeySize();

    /**
     * Transform block
     * @param input  The input block data
     * @param offset The block offset in input
     * @param output The output block data
     * @throws IOException The cipher exception
     */
    protected void Transform(final byte[] input, int offset, final byte[] output) throws IOException {
        // Transforms exactly one block from input at offset into output[0..block). mLiveIV carries
        // the chaining state between calls, so blocks must arrive in message order.
        switch (mMode) {
            case ECB:
            case ECBCTS:
                TransformCore(mDirection, input, offset, output);
                break;
            case CBC:
            case CBCCTS:
                // The plaintext is xored into mLiveIV in place and that block is encrypted. The
                // ciphertext then becomes the next vector.
                if (mDirection.equals(CipherDirection.Encryption)) {
                    // Xor
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        mLiveIV[i] ^= input[offset++];

                    // Encrypt
                    TransformCore(CipherDirection.Encryption, mLiveIV, 0, output);

                    // Copy to IV
                    System.arraycopy(output, 0, mLiveIV, 0, mBlockSizeInBytes);
                } else {
                    // Decrypt
                    TransformCore(CipherDirection.Decryption, input, offset, output);

                    // Xor IV
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        output[i] ^= mLiveIV[i];

                    // Copy to IV
                    System.arraycopy(input, offset, mLiveIV, 0, mBlockSizeInBytes);
                }
                break;
            case CFB:
                // Both directions run the block cipher forward; the keystream block is E(mLiveIV).
                TransformCore(CipherDirection.Encryption, mLiveIV, 0, output);

                if (mDirection.equals(CipherDirection.Encryption)) {
                    // Xor
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        output[i] ^= input[offset++];

                    // Copy to IV
                    System.arraycopy(output, 0, mLiveIV, 0, mBlockSizeInBytes);
                }
                else {
                    // Copy to inner IV
                    System.arraycopy(input, offset, mLiveIV, 0, mBlockSizeInBytes);

                    // Xor IV
                    for(int i = 0; i < mBlockSizeInBytes; ++i)
                        output[i] ^= input[offset++];
                }
                break;
            case OFB:
                // The block is encrypted in place, so the keystream becomes the next vector and
                // both directions are identical.
                TransformCore(CipherDirection.Encryption, mLiveIV, 0, mLiveIV);

                // Xor IV
                for(int i = 0; i < mBlockSizeInBytes; ++i)
                    output[i] = (byte)(input[offset++] ^ mLiveIV[i]);
                break;
            case PCBC:
                if (mDirection.equals(CipherDirection.Encryption)) {
                    // Xor IV
                    for(int i = 0; i < mBlockSizeInBytes; ++i)
                        mLiveIV[i] ^= input[offset++];

                    // Encrypt
                    TransformCore(CipherDirection.Encryption, mLiveIV, 0, output);

                    // Generate new IV
                    offset -= mBlockSizeInBytes;
                    for(int i = 0; i < mBlockSizeInBytes; ++i)
                        mLiveIV[i] = (byte)(input[offset++] ^ output[i]);
                } else {
                    // Decrypt
                    TransformCore(CipherDirection.Decryption, input, offset, output);

                    // Xor IV
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        output[i] ^= mLiveIV[i];

                    // Generate new IV
                    for(int i = 0; i < mBlockSizeInBytes; ++i)
                        mLiveIV[i] = (byte)(input[offset++] ^ output[i]);
                }
                break;
            case CTR:
                // The provider fills mLiveIV with the counter block for this ordinal. mOrdinal
                // counts blocks from zero for each message.
                mVectorProvider.GetVector(mOrdinal++, mLiveIV);
                TransformCore(CipherDirection.Encryption, mLiveIV, 0, output);

                // Xor IV
                for (int i = 0; i < mBlockSizeInBytes; ++i)
                    output[i] ^= input[offset++];
                break;
        }
    }

    /**
     * Inner aes, 3DES transform
     * @param direction The cipher direction.
     * @param input  The input data.
     * @param offset The offset for data to be taken.
     * @param output The output data.
     */
    protected abstract void TransformCore(final CipherDirection direction,
                                          final byte[] input,
                                          int offset,
                                          final byte[] output);

    /**
     * Transform tail partial block when ECBCTS, CBCCTS, CFB, OFB and CTR
     * @throws IOException Crypt exception
     */
    protected void TransformTail() throws IOException {
        switch (mMode) {
            case ECBCTS:
            {
                // mRemainderBytes holds one full block plus the partial one; remainderBytes is the
                // partial part. Example: block 16 with 21 bytes buffered gives 5.
                int remainderBytes = mRemainderBytes - mBlockSizeInBytes;
                // Bytes remainderBytes up to the block size of this first result stay in
                // mOutputBuffer and are stolen as padding for the short block. Its first
                // remainderBytes bytes move to the tail and become the truncated last output
                // block.
                TransformCore(mDirection, mInputBuffer, 0, mOutputBuffer);

                // Swap Cn-1 and Pn
                System.arraycopy(mOutputBuffer, 0, mOutputBuffer, mBlockSizeInBytes, remainderBytes);

                // Append rest Pn as head of Cn
                System.arraycopy(mInputBuffer, mBlockSizeInBytes, mOutputBuffer, 0, remainderBytes);

                // Transform
                TransformCore(mDirection, mOutputBuffer, 0, mOutputBuffer);
                break;
            }
            case CBCCTS: {
                // The output is mRemainderBytes long: the final full block first, then the
                // truncated block taken from the first transform.
                int remainderBytes = mRemainderBytes - mBlockSizeInBytes;
                if (mDirection.equals(CipherDirection.Encryption)) {
                    // Xor
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        mLiveIV[i] ^= mInputBuffer[i];

                    TransformCore(CipherDirection.Encryption, mLiveIV, 0, mOutputBuffer);

                    // Swap Cn-1 and Pn
                    System.arraycopy(mOutputBuffer, 0, mOutputBuffer, mBlockSizeInBytes, remainderBytes);

                    // Append rest Pn as head of Cn(left align)
                    System.arraycopy(mInputBuffer, mBlockSizeInBytes, mLiveIV, 0, remainderBytes);

                    // Padding with zero
                    Arrays.fill(mLiveIV, remainderBytes, mBlockSizeInBytes, (byte) 0);

                    // Last block as IV
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        mOutputBuffer[i] ^= mLiveIV[i];

                    // Encrypt
                    TransformCore(CipherDirection.Encryption, mOutputBuffer, 0, mOutputBuffer);
                } else {
                    // Decrypt Cn-1
                    TransformCore(CipherDirection.Decryption, mInputBuffer, 0, mOutputBuffer);

                    // Get the last P
                    int index = mBlockSizeInBytes;
                    // Decrypting Cn-1 yields the zero-padded last block xored with Cn. Xoring with
                    // the short Cn recovers Pn in its head, and its tail holds the stolen
                    // ciphertext bytes.
                    for(int i = 0; i < remainderBytes; ++i) {
                        mOutputBuffer[i] ^=  mInputBuffer[index++];
                    }

                    // Swap Cn-1 and Pn
                    System.arraycopy(mOutputBuffer, 0, mOutputBuffer, mBlockSizeInBytes, remainderBytes);

                    // Append rest Pn as head of Cn
                    System.arraycopy(mInputBuffer, mBlockSizeInBytes, mOutputBuffer, 0, remainderBytes);

                    // Decrypt
                    TransformCore(CipherDirection.Decryption, mOutputBuffer, 0, mOutputBuffer);

                    // Xor
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        mOutputBuffer[i] ^= mLiveIV[i];
                }
                break;
            }
            case CFB:
            case OFB:
            case CTR: {
                // CTR uses mOrdinal without incrementing, as this is the last counter block of the
                // message.
                if (mMode.equals(CipherMode.CTR))
                    mVectorProvider.GetVector(mOrdinal, mLiveIV);

                TransformCore(CipherDirection.Encryption, mLiveIV, 0, mOutputBuffer);

                // Partial encrypt last part
                for (int i = 0; i < mRemainderBytes; ++i)
                    mOutputBuffer[i] ^= mInputBuffer[i];
                break;
            }
        }
    }

    /**
     * Transform input data block but not include final block
     * @param input       The source data
     * @param offset      The offset index of source data
     * @param count       Total bytes to be transformed
     * @param output      The transformed data that will be output
     * @throws IOException The cipher exception
     */
    public void TransformBlock(final byte[] input,
                               int offset,
                               int count,
                               final List<Byte> output) throws IOException {
        if (!mIsReady)
            throw new UnsupportedOperationException();

        // Normal block
        if (count < 0 || (input == null && count > 0))
            return;

        // Prepare for the first(home) block
        if (mIsHomeBlock) {
            // Starting a message discards any buffered bytes and restarts the chaining from the
            // stored vector or counter zero.
            mRemainderBytes = 0;
            if (mMode.equals(CipherMode.CTR))
                mOrdinal = 0;
            else if (!mMode.equals(CipherMode.ECB) && !mMode.equals(CipherMode.ECBCTS))
                System.arraycopy(mInnerIV, 0, mLiveIV, 0, mBlockSizeInBytes);

            mIsHomeBlock = false;
        }

        // Append partial block
        int fillBytes = mBlockSizeInBytes - mRemainderBytes;
        // A buffered partial block is completed only when enough input arrives. Non-stealing modes
        // need fillBytes more bytes. Stealing modes need more than a block plus fillBytes, so a
        // full block plus at least one byte is still held back afterwards. Example: block 16 with
        // 10 bytes buffered gives fillBytes 6; CBC needs count >= 6, CBCCTS needs count > 22.
        if (mRemainderBytes != 0 &&
                ((mMode.getValue() < CipherMode.ECBCTS.getValue() &&
                        count >= fillBytes) || (mMode.getValue() >= CipherMode.ECBCTS.getValue() &&
                        count > mBlockSizeInBytes + fillBytes))) {
            // In stealing modes mRemainderBytes can exceed a block, which makes fillBytes zero or
            // negative. The first block is then already complete in the buffer and nothing is
            // copied.
            if (fillBytes > 0)
                System.arraycopy(input, offset, mInputBuffer, mRemainderBytes, fillBytes);

            Transform(mInputBuffer, 0, mOutputBuffer);
            for (int i = 0; i < mBlockSizeInBytes; ++i)
                output.add(mOutputBuffer[i]);

            // More than a block was buffered, so the bytes after the first block are still pending
            // in the second half of mInputBuffer.
            if (mRemainderBytes > mBlockSizeInBytes) {
                mRemainderBytes -= mBlockSizeInBytes;
                // The second buffered block is transformed only if the input can complete it and
                // still leave more than a block. Otherwise the leftover is moved to the front to
                // become the new partial block.
                if (count + mRemainderBytes > mBlockSizeInBytes << 1) {
                    fillBytes = mBlockSizeInBytes - mRemainderBytes;
                    System.arraycopy(input, offset, mInputBuffer, mBlockSizeInBytes + mRemainderBytes, fillBytes);

                    Transform(mInputBuffer, mBlockSizeInBytes, mOutputBuffer);
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        output.add(mOutputBuffer[i]);
                } else {
                    // Swap tail part partial block to head
                    System.arraycopy(mInputBuffer, mBlockSizeInBytes, mInputBuffer, 0,
                            mRemainderBytes);
                }
            }

            // A negative fillBytes here means input was not consumed and the leftover stays
            // buffered. Offset, count and mRemainderBytes are then left unchanged.
            if (fillBytes >= 0) {
                offset += fillBytes;
                count -= fillBytes;
                mRemainderBytes = 0;
            }
        }

        // Now no partial block data
        while ((mMode.getValue() < CipherMode.ECBCTS.getValue() && count >= mBlockSizeInBytes) ||
                (mMode.getValue() >= CipherMode.ECBCTS.getValue() && count > mBlockSizeInBytes << 1)) {
            // ECBCTS&CBCCTS End with a partial block of 1 to BlockSize bytes inclusive
            Transform(input, offset, mOutputBuffer);
            for (int i = 0; i < mBlockSizeInBytes; ++i)
                output.add(mOutputBuffer[i]);

            offset += mBlockSizeInBytes;
            count -= mBlockSizeInBytes;
        }

        // Add to partial block
        if (count > 0) {
            // This always fits, because whatever remains is below the buffer's two-block size.
            System.arraycopy(input, offset, mInputBuffer, mRemainderBytes, count);
            mRemainderBytes += count;
        }
    }

    /**
     * Transform final block
     * @param input       The source data
     * @param offset      The offset index of source data
     * @param count       Total bytes to be transformed
     * @param output      The transformed data that will be output
     * @return Return true if operates success, otherwise, return false if some errors occurred.
     * @throws IOException The cipher exception
     */
    public boolean TransformFinalBlock(final byte[] input,
                                       int offset,
                                       int count,
                                       final List<Byte> output) throws IOException {
        if (!mIsReady)
            throw new UnsupportedOperationException();

        // Transform all complete blocks
        TransformBlock(input, offset, count, output);

        boolean isOk = true;
        if (!mMode.equals(CipherMode.CFB) &&
                !mMode.equals(CipherMode.OFB) &&
                !mMode.equals(CipherMode.CTR) &&
                mMode.getValue() < CipherMode.ECBCTS.getValue()) {
            if (mDirection.equals(CipherDirection.Encryption)) {
                // Here mRemainderBytes is below a block, so fillBytes is 1 to the block size.
                // Aligned data gets a whole extra block; with block 16 all 16 pad bytes are 16.
                int fillBytes = mBlockSizeInBytes - mRemainderBytes;
                switch (mPadding) {
                    case PKCS7:
                        // pad with rest bytes have count of padding number
                        int index = mRemainderBytes;
                        for (int i = 0; i < fillBytes; ++i)
                            mInputBuffer[index++] = (byte)fillBytes;
                        break;
                    case ANSIX923:
                        // pad rest bytes with 0, and last byte has count of padding number
                        index = mRemainderBytes;
                        for (int i = 1; i < fillBytes; ++i)
                            mInputBuffer[index++] = 0;
                        mInputBuffer[mBlockSizeInBytes - 1] = (byte)fillBytes;
                        break;
                    // Only the last byte is written; the other pad bytes keep whatever
                    // mInputBuffer already held.
                    case ISO10126:
                        // pad rest bytes with any value, and last byte has count of padding number
                        mInputBuffer[mBlockSizeInBytes - 1] = (byte)fillBytes;
                        break;
                    case ISO7816:
                        // pack rest bytes with 0, and first byte as 0x80
                        mInputBuffer[mRemainderBytes] = (byte)0x80;
                        index = mRemainderBytes + 1;
                        for (int i = 1; i < fillBytes; ++i)
                            mInputBuffer[index++] = 0;
                        break;
                    case Zeros:
                        // pad with zero
                        index = mRemainderBytes;
                        for (int i = 0; i < fillBytes; ++i)
                            mInputBuffer[index++] = 0;
                        break;
                    // With None, leftover bytes are neither output nor encrypted, and the result
                    // is false.
                    case None:
                        if (mRemainderBytes != 0)
                            isOk = false;
                        break;
                }
                if (mPadding != PaddingMode.None) {
                    Transform(mInputBuffer, 0, mOutputBuffer);
                    // Output the last block
                    for (int i = 0; i < mBlockSizeInBytes; ++i)
                        output.add(mOutputBuffer[i]);
                }
            } else {
                // Decryption needs whole blocks, and padded modes need some output to strip.
                // isEmpty looks at the whole list, including anything the caller put there before.
                if (mRemainderBytes != 0 || (mPadding != PaddingMode.None && output.isEmpty()))
                    isOk = false;
                else {
                    switch (mPadding) {
                        case PKCS7:
                        case ANSIX923:
                        case ISO10126: {
                            int endIndex = output.size() - 1;
                            // The Byte is widened with sign extension, so pad values above 127 are
                            // negative and rejected by the range check below.
                            int remainderLength = output.get(endIndex);
                            // Only the last byte is checked; the other pad bytes are removed
                            // without being examined.
                            if (remainderLength < 1 || remainderLength > mBlockSizeInBytes)
                                isOk = false;
                            else
                            {
                                while (remainderLength-- > 0)
                                    output.remove(endIndex--);
                            }
                            break;
                        }
                        case ISO7816: {
                            int i = 0;
                            int endIndex = output.size() - 1;
                            // Each byte is removed before it is tested, so a failing byte is
                            // already gone from the list when false is returned.
                            for(; i < mBlockSizeInBytes; ++i) {
                                byte curByteValue = output.get(endIndex);
                                output.remove(endIndex--);
                                if (curByteValue == (byte)0x80)
                                    break;

                                if (curByteValue != 0) {
                                    isOk = false;
                                    break;
                                }
                            }

                            // Find the block size 0x00
                            if (i == mBlockSizeInBytes)
                                isOk = false;
                            break;
                        }
                        case Zeros: {
                            int i = 0;
                            int endIndex = output.size() - 1;
                            // Every trailing zero up to a block is removed, so plaintext that
                            // itself ends in zero bytes loses them too.
                            for(; i < mBlockSizeInBytes && output.get(endIndex) == 0; ++i)
                                output.remove(endIndex--);

                            // No zero padding found
                            if (i == 0)
                                isOk = false;
                            break;
                        }
                    }
                }
            }
        } else if (mMode.getValue() >= CipherMode.ECBCTS.getValue() && mRemainderBytes <= mBlockSizeInBytes)
            isOk = false;
        else if (mRemainderBytes > 0) {
            // Stream modes produce exactly the leftover bytes; stealing modes produce a full block
            // plus the partial one.
            TransformTail();

            // Output
            for (int i = 0; i < mRemainderBytes; ++i)
                output.add(mOutputBuffer[i]);
        }

        // Initialized
        mIsHomeBlock = true;
        return isOk;
    }

    /**
     * Transform input data block but not include final block
     * @param inputBuffer      The source data
     * @param inputOffset      The offset index of source data
     * @param inputCount       Total bytes to be transformed
     * @param outputBuffer     The transformed data that will be output
     * @param outputOffset     The offset to outputBuffer
     * @return If succeed, return the output bytes number, otherwise, 0.
     * @throws IOException Some errors for IO, for example: data format error.
     */
    public int TransformBlock(final byte[] inputBuffer,
                              int inputOffset,
                              int inputCount,
                              final byte[] outputBuffer,
                              int outputOffset) throws IOException {
        if (!mIsReady)
            throw new UnsupportedOperationException();

        // Normal block
        if (inputBuffer == null || inputCount < 0 || inputOffset < 0 || (inputCount > 0 && inputOffset >= inputBuffer.length))
            return 0;

        // Prepare for the first(home) block
        if (mIsHomeBlock) {
            mRemainderBytes = 0;
            if (mMode.equals(CipherMode.CTR))
                mOrdinal = 0;
            else if (!mMode.equals(CipherMode.ECB) && !mMode.equals(CipherMode.ECBCTS))
                System.arraycopy(mInnerIV, 0, mLiveIV, 0, mBlockSizeInBytes);

            mIsHomeBlock = false;
        }

        // Record the base offset
        int nBaseOffset = outputOffset;

        // Append partial block
        int fillBytes = mBlockSizeInBytes - mRemainderBytes;
        if (mRemainderBytes != 0 &&
                ((mMode.getValue() < CipherMode.ECBCTS.getValue() &&
                        inputCount >= fillBytes) || (mMode.getValue() >= CipherMode.ECBCTS.getValue() &&
                        inputCount > mBlockSizeInBytes + fillBytes))) {
            if (fillBytes > 0)
                System.arraycopy(inputBuffer, inputOffset, mInputBuffer, mRemainderBytes, fillBytes);

            Transform(mInputBuffer, 0, mOutputBuffer);
            System.arraycopy(mOutputBuffer, 0, outputBuffer, outputOffset, mBlockSizeInBytes);
            outputOffset += mBlockSizeInBytes;

            if (mRemainderBytes > mBlockSizeInBytes) {
                mRemainderBytes -= mBlockSizeInBytes;
                if (inputCount + mRemainderBytes > mBlockSizeInBytes << 1) {
                    fillBytes = mBlockSizeInBytes - mRemainderBytes;
                    System.arraycopy(inputBuffer, inputOffset, mInputBuffer, mBlockSizeInBytes + mRemainderBytes, fillBytes);

                    Transform(mInputBuffer, mBlockSizeInBytes, mOutputBuffer);
                    System.arraycopy(mOutputBuffer, 0, outputBuffer, outputOffset, mBlockSizeInBytes);
                    outputOffset += mBlockSizeInBytes;
                } else {
                    // Swap tail part partial block to head
                    System.arraycopy(mInputBuffer, mBlockSizeInBytes, mInputBuffer, 0,
                            mRemainderBytes);
                }
            }

            if (fillBytes >= 0) {
                inputOffset += fillBytes;
                inputCount -= fillBytes;
                mRemainderBytes = 0;
            }
        }

        // Now no partial block data
        while ((mMode.getValue() < CipherMode.ECBCTS.getValue() && inputCount >= mBlockSizeInBytes) ||
                (mMode.getValue() >= CipherMode.ECBCTS.getValue() && inputCount > mBlockSizeInBytes << 1)) {
            // ECBCTS&CBCCTS End with a partial block of 1 to BlockSize bytes inclusive
            Transform(inputBuffer, inputOffset, mOutputBuffer);
            System.arraycopy(mOutputBuffer, 0, outputBuffer, outputOffset, mBlockSizeInBytes);
            outputOffset += mBlockSizeInBytes;

            inputOffset += mBlockSizeInBytes;
            inputCount -= mBlockSizeInBytes;
        }

        // Add to partial block
        if (inputCount > 0) {
            System.arraycopy(inputBuffer, inputOffset, mInputBuffer, mRemainderBytes, inputCount);
            mRemainderBytes += inputCount;
        }

        // Return the output number
        return outputOffset - nBaseOffset;
    }

    /**
     * Transform last block and output data
     * @param inputBuffer      The source data
     * @param inputOffset      The offset index of source data
     * @param inputCount       Total bytes to be transformed
     * @return The transformed data
     * @throws IOException Some errors for IO, for example: data format error.
     */
    public byte[] TransformFinalBlock(final byte[] inputBuffer,
                                      int inputOffset,
                                      int inputCount) throws IOException {
        if (!mIsReady)
            throw new UnsupportedOperationException();

        // Normal block
        if (inputBuffer == null || inputCount < 0 || inputOffset < 0 || (inputCount > 0 && inputOffset >= inputBuffer.length))
            return null;

        // Output buffer
        byte[] outputBuffer = new byte[((mRemainderBytes + inputCount) / mBlockSizeInBytes + 1) * mBlockSizeInBytes];
        int outputOffset = TransformBlock(inputBuffer, inputOffset, inputCount,
                outputBuffer, 0);

        // Initialized, so the next message starts afresh even if this one fails
        mIsHomeBlock = true;
        if (!mMode.equals(CipherMode.CFB) &&
                !mMode.equals(CipherMode.OFB) &&
                !mMode.equals(CipherMode.CTR) &&
                mMode.getValue() < CipherMode.ECBCTS.getValue()) {
            if (mDirection.equals(CipherDirection.Encryption)) {
                int fillBytes = mBlockSizeInBytes - mRemainderBytes;
                switch (mPadding) {
                    case PKCS7:
                        // pad with rest bytes have count of padding number
                        int index = mRemainderBytes;
                        for (int i = 0; i < fillBytes; ++i)
                            mInputBuffer[index++] = (byte)fillBytes;
                        break;
                    case ANSIX923:
                        // pad rest bytes with 0, and last byte has count of padding number
                        index = mRemainderBytes;
                        for (int i = 1; i < fillBytes; ++i)
                            mInputBuffer[index++] = 0;
                        mInputBuffer[mBlockSizeInBytes - 1] = (byte)fillBytes;
                        break;
                    case ISO10126:
                        // pad rest bytes with any value, and last byte has count of padding number
                        mInputBuffer[mBlockSizeInBytes - 1] = (byte)fillBytes;
                        break;
                    case ISO7816:
                        // pack rest bytes with 0, and first byte as 0x80
                        mInputBuffer[mRemainderBytes] = (byte)0x80;
                        index = mRemainderBytes + 1;
                        for (int i = 1; i < fillBytes; ++i)
                            mInputBuffer[index++] = 0;
                        break;
                    case Zeros:
                        // pad with zero
                        index = mRemainderBytes;
                        for (int i = 0; i < fillBytes; ++i)
                            mInputBuffer[index++] = 0;
                        break;
                    case None:
                        // Leftover bytes with no padding are a format error in this overload.
                        if (mRemainderBytes != 0)
                            throw new IOException();
                        break;
                }
                if (mPadding != PaddingMode.None) {
                    Transform(mInputBuffer, 0, mOutputBuffer);
                    // Output the last block
                    System.arraycopy(mOutputBuffer, 0, outputBuffer, outputOffset, mBlockSizeInBytes);
                    outputOffset += mBlockSizeInBytes;
                }
            } else {
                // Decryption needs whole blocks, and padded modes need at least one block produced
                // by this call.
                if (mRemainderBytes != 0 || (mPadding != PaddingMode.None && outputOffset == 0))
                    throw new IOException();
                else {
                    switch (mPadding) {
                        case PKCS7:
                        case ANSIX923:
                        case ISO10126:
                        {
                            // The byte is sign-extended, so pad lengths above 127 come out
                            // negative and are rejected.
                            int remainderLength = outputBuffer[outputOffset - 1];
                            if (remainderLength < 1 || remainderLength > mBlockSizeInBytes)
                                throw new IOException();

                            // Only the length byte is checked; the pad bytes are dropped by moving
                            // the end back.
                            outputOffset -= remainderLength;
                            break;
                        }
                        case ISO7816: {
                            int i = 0;
                            for(; i < mBlockSizeInBytes; ++i) {
                                // The end moves back over every examined byte, so the 0x80 marker
                                // itself ends up excluded.
                                byte curByteValue = outputBuffer[--outputOffset];
                                if (curByteValue == (byte)0x80)
                                    break;

                                if (curByteValue != 0)
                                    throw new IOException();
                            }

                            // Find the block size 0x00
                            if (i == mBlockSizeInBytes)
                                throw new IOException();
                            break;
                        }
                        case Zeros: {
                            int i = 0;
                            for(; i < mBlockSizeInBytes; ++i)
                                if (outputBuffer[--outputOffset] != 0) {
                                    // The first non-zero byte belongs to the data, so the end is
                                    // moved forward again to keep it.
                                    ++outputOffset;
                                    break;
                                }

                            // No zero padding found
                            if (i == 0)
                                throw new IOException();
                            break;
                        }
                    }
                }
            }
        } else if (mMode.getValue() >= CipherMode.ECBCTS.getValue() && mRemainderBytes <= mBlockSizeInBytes)
            throw new IOException();
        else if (mRemainderBytes > 0) {
            TransformTail();

            // Output
            System.arraycopy(mOutputBuffer, 0, outputBuffer, outputOffset, mRemainderBytes);
            outputOffset += mRemainderBytes;
        }

        // Return the final block
        if (outputOffset < outputBuffer.length)
            return Arrays.copyOfRange(outputBuffer, 0, outputOffset);
        else
            return outputBuffer;
    }

    /**
     * The init vector data
     */
    protected byte[] mInnerIV = null;
    /**
     * Get the init vector data
     * @return Return the init vector data
     */
    public byte[] getIV(){
        // A copy is returned so callers cannot change the vector used for later messages.
        return mInnerIV == null ? null : mInnerIV.clone();
    }

    /**
     * The ctr mode vector provider
     */
    protected IVectorProvider mVectorProvider = null;
    /**
     * The context input buffer
     */
    protected final byte[] mInputBuffer;

    /**
     * The context output buffer
     */
    protected final byte[] mOutputBuffer;

    /**
     * The working vector updated while transforming
     */
    private final byte[] mLiveIV;

    /**
     * If the cipher is ready
     */
    protected boolean mIsReady = false;

    /**
     * If the blocking data is the home block
     */
    protected boolean mIsHomeBlock = true;

    /**
     * The partial block data length of mInputBuffer
     */
    protected int mRemainderBytes = 0;

    /**
     * The block counter for CTR mode
     */
    protected int mOrdinal = 0;

    /**
     * Release alloc data
     * @throws IOException The cipher exception
     */
    public void close() throws IOException {
        // Vectors and working buffers are zeroed. Key material held by subclasses and mIsReady are
        // not touched here.
        if (mInnerIV != null)
            Arrays.fill(mInnerIV, (byte)0);

        if (mLiveIV != null)
            Arrays.fill(mLiveIV, (byte)0);

        if (mInputBuffer != null)
            Arrays.fill(mInputBuffer, (byte)0);
        if (mOutputBuffer != null)
            Arrays.fill(mOutputBuffer, (byte)0);
    }
}
