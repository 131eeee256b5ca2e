package Com.IxreNia.Security;

import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * SM4数据报二进制编码适配器
 *
 */
public class SM4BinaryDatagramEncoderAdapter implements ProtocolEncoder {
    /**
     * These keys are scoped to this class, so the encoder's per-session key and cipher are
     * independent of the decoder's. Each direction must be given its own key.
     */
    private static final AttributeKey KEY_ENCRYPTOR = new AttributeKey(SM4BinaryDatagramEncoderAdapter.class, "Encryptor");
    private static final AttributeKey KEY_SECRETKEY = new AttributeKey(SM4BinaryDatagramEncoderAdapter.class, "SecretKey");

    protected final CipherMode mMode;
    protected final PaddingMode mPadding;

    /**
     * Default constructor SM4BinaryDatagramEncoderAdapter.
     */
    public SM4BinaryDatagramEncoderAdapter() {
        // With no arguments the adapter uses OFB mode with PKCS7 padding.
        this(CipherMode.OFB, PaddingMode.PKCS7);
    }

    /**
     * Constructor SM4BinaryDatagramEncoderAdapter.
     *
     * @param mode A value indicating SM4 cipher mode.
     */
    public SM4BinaryDatagramEncoderAdapter(CipherMode mode) {
        this(mode, PaddingMode.PKCS7);
    }

    /**
     * Constructor SM4BinaryDatagramEncoderAdapter.
     *
     * @param mode    A value indicating SM4 cipher mode.
     * @param padding A value indicating SM4 padding mode.
     */
    public SM4BinaryDatagramEncoderAdapter(CipherMode mode, PaddingMode padding) {
        // Modes valued above PCBC are refused at construction rather than on the first send.
        if (mode.getValue() > CipherMode.PCBC.getValue())
            throw new IllegalArgumentException("Unsupported cipher mode!");

        mMode = mode;
        mPadding = padding;
    }

    /*
     * (非 Javadoc)
     * <p>Title: encode</p>
     * <p>Description: 发送数据报时encode函数会被调用
     * message:刚输入未加密的字节数据报out: 空的，最终给底层NIO发送的字节数据报</p>
     */
    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // The message must be a byte array; anything else fails this cast.
        byte[] Source = (byte[]) message;

        Object SecretKey = session.getAttribute(KEY_SECRETKEY);
        // A null or empty string key sends the bytes unencrypted.
        if (SecretKey != null && !(SecretKey instanceof String && Utils.IsNullOrEmpty((String) SecretKey))) {
            SM4 Encryptor = getEncryptor(session, SecretKey);
            byte[] Cipher = Encryptor.TransformFinalBlock(Source, 0, Source.length);

            IoBuffer Buffer = IoBuffer.allocate(Cipher.length);
            Buffer.put(Cipher);
            // flip sets the limit to the bytes written and the position to zero, so the output
            // holds exactly the ciphertext.
            Buffer.flip();

            out.write(Buffer);
        } else {
            IoBuffer Buffer = IoBuffer.allocate(Source.length);
            Buffer.put(Source);
            Buffer.flip();

            out.write(Buffer);
        }
        // No length prefix is added, because each datagram carries one message. The written buffer
        // is pushed on at once.
        out.flush();
    }

    /*
     * (非 Javadoc)
     * <p>Title: dispose</p>
     * <p>Description: Releases all resources associated with this session.</p>
     *
     */
    @Override
    public void dispose(IoSession session) throws Exception {
        SM4 Encryptor = (SM4) session.getAttribute(KEY_ENCRYPTOR);
        if (Encryptor != null)
            Encryptor.close();

        session.removeAttribute(KEY_ENCRYPTOR);
        session.removeAttribute(KEY_SECRETKEY);
    }

    /**
     * Get the Encryptor of the session.
     *
     * @param session   The session instance.
     * @param SecretKey The secret key.
     * @return The Encryptor of the session.
     */
    private SM4 getEncryptor(IoSession session, Object SecretKey) throws IOException {
        // The per-session encryptor is created on first use and cached until the key changes.
        SM4 Encryptor = (SM4) session.getAttribute(KEY_ENCRYPTOR);

        if (Encryptor == null) {
            Encryptor = new SM4(CipherDirection.Encryption, mMode, mPadding);

            if (SecretKey instanceof String) {
                byte[] DerivedVector = SM3.KDF(((String) SecretKey).getBytes("UTF-8"), 32);
                Encryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
            } else if (SecretKey instanceof byte[]) {
                // A 32-byte array is split into two 16-byte halves as given. Every other length is
                // run through KDF to 32 bytes first.
                if (((byte[]) SecretKey).length == 32) {
                    Encryptor.Initialize(Arrays.copyOfRange((byte[]) SecretKey, 0, 16), Arrays.copyOfRange((byte[]) SecretKey, 16, 32));
                } else {
                    byte[] DerivedVector = SM3.KDF((byte[]) SecretKey, 32);
                    Encryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
                }
            } else {
                throw new IllegalArgumentException("Incorrect SecretKey Type!");
            }

            session.setAttribute(KEY_ENCRYPTOR, Encryptor);
        }

        return Encryptor;
    }

    /**
     * Sets the SM4 secret key of the session.
     *
     * @param session The session instance.
     * @param value   The SM4 secret key. Value can be string, byte[16], byte[32].
     */
    public static void setSecretKey(IoSession session, Object value) {
        session.setAttribute(KEY_SECRETKEY, value);
        // Clearing the cached encryptor forces the next encode to initialise from the new key.
        session.removeAttribute(KEY_ENCRYPTOR);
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
