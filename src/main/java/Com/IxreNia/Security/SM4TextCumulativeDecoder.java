package Com.IxreNia.Security;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * SM4字符串累积解码器
 *
 */
public class SM4TextCumulativeDecoder extends CumulativeProtocolDecoder {
    /**
     * Keys are scoped to this class, so the decryptor and key are kept per session and apart from
     * the encoder's.
     */
    private static final AttributeKey KEY_DECRYPTOR = new AttributeKey(SM4TextCumulativeDecoder.class, "Decryptor");
    private static final AttributeKey KEY_SECRETKEY = new AttributeKey(SM4TextCumulativeDecoder.class, "SecretKey");

    protected final CipherMode mMode;
    protected final PaddingMode mPadding;
    protected final Charset mCharset;

    /**
     * Default constructor SM4TextCumulativeDecoder.
     */
    public SM4TextCumulativeDecoder() {
        // With no arguments the decoder uses OFB, PKCS7 and UTF-8.
        this(CipherMode.OFB, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * Constructor SM4TextCumulativeDecoder.
     *
     * @param mode A value indicating SM4 cipher mode.
     */
    public SM4TextCumulativeDecoder(CipherMode mode) {
        this(mode, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * Constructor SM4TextCumulativeDecoder.
     *
     * @param mode    A value indicating SM4 cipher mode.
     * @param padding A value indicating SM4 padding mode.
     */
    public SM4TextCumulativeDecoder(CipherMode mode, PaddingMode padding) {
        this(mode, padding, Charset.forName("UTF-8"));
    }

    /**
     * Constructor SM4TextCumulativeDecoder.
     *
     * @param mode    A value indicating SM4 cipher mode.
     * @param padding A value indicating SM4 padding mode.
     * @param charset The character set.
     */
    public SM4TextCumulativeDecoder(CipherMode mode, PaddingMode padding, Charset charset) {
        // Modes valued above PCBC are rejected at construction.
        if (mode.getValue() > CipherMode.PCBC.getValue())
            throw new IllegalArgumentException("Unsupported cipher mode!");

        mMode = mode;
        mPadding = padding;
        mCharset = charset;
    }

    /*
     * (非 Javadoc)
     * <p>Title: doDecode</p>
     * <p>Description: 接收到数据时doDecode函数会被调用，每条消息前有4字节大端长度
     * in:刚接收到的加密字节数据out:空的，给应用层提供的字符串数据</p>
     *
     */
    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Fewer than 4 bytes cannot hold the length prefix. Returning false leaves them with the
        // base class until more data arrives.
        if (in.remaining() >= Integer.BYTES) {
            // The mark is set before the prefix is read, so reset can rewind to it when the body
            // is incomplete.
            in.mark();

            byte[] sizeByteArray = new byte[Integer.BYTES];
            in.get(sizeByteArray);

            // The prefix is big-endian: bytes 00 00 01 00 mean a 256-byte body.
            int size = Utils.ToInt32(sizeByteArray, 0, ByteOrder.BIG_ENDIAN);
            if (in.remaining() >= size) {
                byte[] Source = new byte[size];
                in.get(Source);

                Object SecretKey = session.getAttribute(KEY_SECRETKEY);
                // A null or empty string key means the body is read as plain text.
                if (SecretKey != null && !(SecretKey instanceof String && Utils.IsNullOrEmpty((String) SecretKey))) {
                    SM4 Decryptor = getDecryptor(session, SecretKey);
                    // Decrypted bytes become a string in the decoder's charset. A string key, by
                    // contrast, is always encoded as UTF-8.
                    out.write(new String(Decryptor.TransformFinalBlock(Source, 0, Source.length), mCharset));
                } else {
                    out.write(new String(Source, mCharset));
                }

                // True makes the base class call again for the next frame already buffered, so a
                // buffer holding two whole frames yields two strings from one receive.
                return in.hasRemaining();
            } else {
                // This rewinds to the prefix so the whole frame is read again once its body has
                // arrived.
                in.reset();
            }
        }

        return false;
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

        session.removeAttribute(KEY_DECRYPTOR);
        session.removeAttribute(KEY_SECRETKEY);

        // The base class releases its accumulated buffer for this session.
        super.dispose(session);
    }

    /**
     * Get the decryptor of the session.
     *
     * @param session   The session instance.
     * @param SecretKey The secret key.
     * @return The decryptor of the session.
     */
    private SM4 getDecryptor(IoSession session, Object SecretKey) throws IOException {
        // The decryptor is created on first use and kept until the key is replaced.
        SM4 Decryptor = (SM4) session.getAttribute(KEY_DECRYPTOR);

        if (Decryptor == null) {
            Decryptor = new SM4(CipherDirection.Decryption, mMode, mPadding);

            if (SecretKey instanceof String) {
                byte[] DerivedVector = SM3.KDF(((String) SecretKey).getBytes("UTF-8"), 32);
                Decryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
            } else if (SecretKey instanceof byte[]) {
                // Only a 32-byte array is split directly into two 16-byte halves. Other lengths go
                // through KDF to 32 bytes.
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
     * Gets the character set of the decoder.
     *
     * @return The character set of the decoder.
     */
    public Charset getCharset() {
        return mCharset;
    }

    /**
     * Sets the SM4 secret key of the session.
     *
     * @param session The session instance.
     * @param value   The SM4 secret key. Value can be string, byte[16], byte[32].
     */
    public static void setSecretKey(IoSession session, Object value) {
        session.setAttribute(KEY_SECRETKEY, value);
        // Clearing the cached decryptor makes the next frame initialise from the new key.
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
