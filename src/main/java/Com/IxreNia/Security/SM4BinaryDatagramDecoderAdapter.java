package Com.IxreNia.Security;

import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * SM4数据报二进制解码适配器
 *
 */

public class SM4BinaryDatagramDecoderAdapter implements ProtocolDecoder {
    /**
     * These keys are scoped to this class, so each session keeps its own decryptor and key,
     * separate from any encoder's.
     */
    private static final AttributeKey KEY_DECRYPTOR = new AttributeKey(SM4BinaryDatagramDecoderAdapter.class, "Decryptor");
    private static final AttributeKey KEY_SECRETKEY = new AttributeKey(SM4BinaryDatagramDecoderAdapter.class, "SecretKey");

    protected final CipherMode mMode;
    protected final PaddingMode mPadding;

    /**
     * Default constructor SM4BinaryDatagramDecoderAdapter.
     */
    public SM4BinaryDatagramDecoderAdapter() {
        // With no arguments the adapter uses OFB mode with PKCS7 padding.
        this(CipherMode.OFB, PaddingMode.PKCS7);
    }

    /**
     * Constructor SM4BinaryDatagramDecoderAdapter.
     *
     * @param mode A value indicating SM4 cipher mode.
     */
    public SM4BinaryDatagramDecoderAdapter(CipherMode mode) {
        this(mode, PaddingMode.PKCS7);
    }

    /**
     * Constructor SM4BinaryDatagramDecoderAdapter.
     *
     * @param mode    A value indicating SM4 cipher mode.
     * @param padding A value indicating SM4 padding mode.
     */
    public SM4BinaryDatagramDecoderAdapter(CipherMode mode, PaddingMode padding) {
        // Any mode whose value is above PCBC is rejected here, before a cipher is ever built.
        if (mode.getValue() > CipherMode.PCBC.getValue())
            throw new IllegalArgumentException("Unsupported cipher mode!");

        mMode = mode;
        mPadding = padding;
    }

    /*
     * (非 Javadoc)
     * <p>Title: decode</p>
     * <p>Description: 接收到对端数据报时decode函数会被调用
     * in:刚接收到的二进制数据报out:空的，给应用层传送的数据</p>
     *
     */
    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        int size = in.remaining();
        if (size > 0) {
            // Each datagram is one whole message, so all remaining bytes are taken and no length
            // prefix is read. An empty datagram writes nothing.
            byte[] Source = new byte[size];
            in.get(Source);

            Object SecretKey = session.getAttribute(KEY_SECRETKEY);
            // A missing key, or an empty string key, means bytes are passed up unencrypted.
            if (SecretKey != null && !(SecretKey instanceof String && Utils.IsNullOrEmpty((String) SecretKey))) {
                SM4 Decryptor = getDecryptor(session, SecretKey);
                out.write(Decryptor.TransformFinalBlock(Source, 0, Source.length));
            } else {
                out.write(Source);
            }
        }
    }

    /**
     * Nothing is buffered between calls, so there is nothing to emit when the session ends.
     */
    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
    }

    /*
     * (非 Javadoc)
     * <p>Title: dispose</p>
     * <p>Description: Releases all resources associated with this session.</p>
     *
     */
    @Override
    public void dispose(IoSession session) throws Exception {
        SM4 Decryptor = (SM4) session.getAttribute(KEY_DECRYPTOR);
        if (Decryptor != null)
            Decryptor.close();

        // Both attributes are removed, so a later decode on this session finds no key and passes
        // bytes through.
        session.removeAttribute(KEY_DECRYPTOR);
        session.removeAttribute(KEY_SECRETKEY);
    }

    /**
     * Get the decryptor of the session.
     *
     * @param session   The session instance.
     * @param SecretKey The secret key.
     * @return The decryptor of the session.
     */
    private SM4 getDecryptor(IoSession session, Object SecretKey) throws IOException {
        // The decryptor is built once per session and reused until setSecretKey clears it.
        SM4 Decryptor = (SM4) session.getAttribute(KEY_DECRYPTOR);

        if (Decryptor == null) {
            Decryptor = new SM4(CipherDirection.Decryption, mMode, mPadding);

            if (SecretKey instanceof String) {
                // String keys are always encoded as UTF-8 and derived to 32 bytes. The first 16
                // bytes and the last 16 bytes become the two Initialize arguments.
                byte[] DerivedVector = SM3.KDF(((String) SecretKey).getBytes("UTF-8"), 32);
                Decryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
            } else if (SecretKey instanceof byte[]) {
                // Only a 32-byte array is split directly. Any other length, including 16, goes
                // through KDF first.
                if (((byte[]) SecretKey).length == 32) {
                    Decryptor.Initialize(Arrays.copyOfRange((byte[]) SecretKey, 0, 16), Arrays.copyOfRange((byte[]) SecretKey, 16, 32));
                } else {
                    byte[] DerivedVector = SM3.KDF((byte[]) SecretKey, 32);
                    Decryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
                }
            } else {
                throw new IllegalArgumentException("Incorrect SecretKey Type!");
            }

            session.setAttribute(KEY_DECRYPTOR, Decryptor);
        }

        return Decryptor;
    }

    /**
     * Sets the SM4 secret key of the session.
     *
     * @param session The session instance.
     * @param value   The SM4 secret key. Value can be string, byte[16], byte[32].
     */
    public static void setSecretKey(IoSession session, Object value) {
        session.setAttribute(KEY_SECRETKEY, value);
        // Dropping the cached decryptor makes the next message build a new one from the new key.
        session.removeAttribute(KEY_DECRYPTOR);
    }

    /**
     * Gets the SM4 secret key of the session.
     *
     * @param session The session instance.
     * @return The SM4 secret key.
     */
    public static Object getSecretKey(IoSession session) {
        return session.getAttribute(KEY_SECRETKEY);
    }
}
