/*
 * Encodes each outgoing message as one datagram. The text from the message's toString() is turned
 * into bytes with the configured charset, encrypted with SM4 when the session carries a secret
 * key, and written as a single IoBuffer with no length header. getEncryptor builds the SM4
 * encryptor from the key attribute on first use and caches it in a second session attribute.
 * setSecretKey drops that cache so the next encode uses the new key, and dispose closes the
 * encryptor and clears both attributes.
 */
package Com.IxreNia.Security;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 实现使用SM4加密UDP数据协议编码器。
 */
public class SM4TextDatagramEncoderAdapter implements ProtocolEncoder {
    /**
     * Keys are scoped to this class, so the decoder's secret key is separate and must be set on
     * its own.
     */
    private static final AttributeKey KEY_ENCRYPTOR = new AttributeKey(SM4TextDatagramEncoderAdapter.class, "Encryptor");
    private static final AttributeKey KEY_SECRETKEY = new AttributeKey(SM4TextDatagramEncoderAdapter.class, "SecretKey");

    protected final CipherMode mMode;
    protected final PaddingMode mPadding;
    protected final Charset mCharset;

    /**
     * 构造函数。
     */
    public SM4TextDatagramEncoderAdapter() {
        // Defaults are the same as the decoder's: OFB mode, PKCS7 padding and UTF-8 text.
        this(CipherMode.OFB, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * 构造函数。
     *
     * @param mode SMS4密码模式。
     */
    public SM4TextDatagramEncoderAdapter(CipherMode mode) {
        this(mode, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * 构造函数。
     *
     * @param mode SMS4密码模式。
     * @param padding 填补数据时所使用的方式。
     */
    public SM4TextDatagramEncoderAdapter(CipherMode mode, PaddingMode padding) {
        this(mode, padding, Charset.forName("UTF-8"));
    }

    /**
     * 构造函数。
     *
     * @param mode SMS4密码模式。
     * @param padding 填补数据时所使用的方式。
     * @param charset 默认字符编码。
     */
    public SM4TextDatagramEncoderAdapter(CipherMode mode, PaddingMode padding, Charset charset) {
        // Modes numbered above PCBC are rejected here, before any session uses the encoder.
        if (mode.getValue() > CipherMode.PCBC.getValue()) {
            throw new IllegalArgumentException("Unsupported cipher mode!");
        }
        this.mMode = mode;
        this.mPadding = padding;
        this.mCharset = charset;
    }

    /**
     * 编码数据。
     *
     * @param session IoSession。
     * @param message 数据内容。
     * @param out 输出流。
     */
    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // Any object is accepted and its toString() is what gets sent, so a null message throws
        // here.
        byte[] Source = message.toString().getBytes(this.mCharset);
        Object SecretKey = session.getAttribute(KEY_SECRETKEY);
        // A null key or an empty String key sends the plain bytes; a byte[] key of any length is
        // used for encryption.
        if ((SecretKey == null) || ((SecretKey instanceof String) && (Utils.IsNullOrEmpty((String) SecretKey)))) {
            // 未提供密钥则不进行加密。
            IoBuffer Buffer = IoBuffer.allocate(Source.length);
            Buffer.put(Source);
            // flip sets the limit to the bytes just put and the position to zero, so out receives
            // exactly those bytes.
            Buffer.flip();
            out.write(Buffer);
        } else {
            SM4 Encryptor = getEncryptor(session, SecretKey);
            // Cipher.length, not Source.length, sizes the buffer, since the padding mode can make
            // the output length differ from the input.
            byte[] Cipher = Encryptor.TransformFinalBlock(Source, 0, Source.length);
            IoBuffer Buffer = IoBuffer.allocate(Cipher.length);
            Buffer.put(Cipher);
            Buffer.flip();
            out.write(Buffer);
        }
        // Flushing after every encode, on both paths, hands each message on at once as its own
        // buffer.
        out.flush();
    }

    /**
     * 尝试关闭SM4加密器。
     *
     * @param session IoSession。
     */
    @Override
    public void dispose(IoSession session) throws Exception {
        // Closes the cached encryptor if any, then removes both attributes so the session keeps no
        // key or encryptor.
        SM4 Encryptor = (SM4) session.getAttribute(KEY_ENCRYPTOR);
        if (Encryptor != null) {
            Encryptor.close();
        }
        session.removeAttribute(KEY_ENCRYPTOR);
        session.removeAttribute(KEY_SECRETKEY);
    }

    /**
     * 尝试获取SM4加密器。
     *
     * @param session IoSession。
     * @param SecretKey 密钥密码。
     * @throws IOException 当初始化SM4加密器时发生异常。
     * @throws IllegalArgumentException 当指定的密码类型不支持时。
     */
    private SM4 getEncryptor(IoSession session, Object SecretKey) throws IOException {
        // The cached encryptor is reused; a new one is built only on first use or after
        // setSecretKey removed it.
        SM4 Encryptor = (SM4) session.getAttribute(KEY_ENCRYPTOR);
        if (Encryptor == null) {
            Encryptor = new SM4(CipherDirection.Encryption, this.mMode, this.mPadding);
            if (SecretKey instanceof String) {
                // A String key is UTF-8 encoded whatever mCharset is, stretched by SM3.KDF to 32
                // bytes, and split into bytes 0 to 15 and 16 to 31 for Initialize.
                byte[] DerivedVector = SM3.KDF(((String) SecretKey).getBytes("UTF-8"), 32);
                Encryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
            } else if (SecretKey instanceof byte[]) {
                // Only a 32-byte array is split as is; any other length is run through SM3.KDF
                // first to get 32 bytes.
                if (((byte[]) SecretKey).length == 32) {
                    Encryptor.Initialize(Arrays.copyOfRange(((byte[]) SecretKey), 0, 16), Arrays.copyOfRange(((byte[]) SecretKey), 16, 32));
                } else {
                    byte[] DerivedVector = SM3.KDF((byte[]) SecretKey, 32);
                    Encryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
                }
            } else {
                // Nothing is cached on this path, so every later encode with this key type throws
                // again.
                throw new IllegalArgumentException("Incorrect SecretKey Type!");
            }
            session.setAttribute(KEY_ENCRYPTOR, Encryptor);
        }
        return Encryptor;
    }

    /**
     * 获取当前编码器的字符编码。
     *
     * @return 当前编码器的字符编码。
     */
    public Charset getCharset() {
        return this.mCharset;
    }

    /**
     * 使用IoSession设置SecretKey{@link String}或byte[]。
     *
     * @param session IoSession。
     * @param value SecretKey{@link String}或byte[].
     */
    public static void setSecretKey(IoSession session, Object value) {
        // The next encode rebuilds the encryptor from this value; setting null sends plain text
        // from then on.
        session.setAttribute(KEY_SECRETKEY, value);
        session.removeAttribute(KEY_ENCRYPTOR);
    }

    /**
     * 使用IoSession获取SecretKey{@link String}或byte[]。
     *
     * @param session IoSession。
     * @return SecretKey{@link String}或byte[]。
     */
    public static Object getSecretKey(final IoSession session) {
        return session.getAttribute(KEY_SECRETKEY);
    }
}
