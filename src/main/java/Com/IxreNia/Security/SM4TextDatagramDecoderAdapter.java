/*
 * Decodes each incoming datagram as one text message. All remaining bytes are read, decrypted with
 * SM4 when the session carries a secret key, and passed on as a String in the configured charset.
 * The key is kept in a session attribute set through setSecretKey, and getDecryptor caches the SM4
 * decryptor built from it in a second attribute, so it is built once per key. setSecretKey drops
 * that cached decryptor so the next decode rebuilds it with the new key, and dispose closes the
 * decryptor and clears both attributes.
 */
package Com.IxreNia.Security;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 实现使用SM4解密UDP数据协议解码器。
 */
public class SM4TextDatagramDecoderAdapter implements ProtocolDecoder {
    /**
     * Both attribute keys are scoped to this class, so the encoder classes, which build their keys
     * from their own class, do not share this decoder's secret key or decryptor; each side needs
     * its own setSecretKey call.
     */
    private static final AttributeKey KEY_DECRYPTOR = new AttributeKey(SM4TextDatagramDecoderAdapter.class, "Decryptor");
    private static final AttributeKey KEY_SECRETKEY = new AttributeKey(SM4TextDatagramDecoderAdapter.class, "SecretKey");

    protected final CipherMode mMode;
    protected final PaddingMode mPadding;
    protected final Charset mCharset;

    /**
     * 构造函数。
     */
    public SM4TextDatagramDecoderAdapter() {
        this(CipherMode.OFB, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * 构造函数。
     *
     * @param mode SMS4密码模式。
     */
    public SM4TextDatagramDecoderAdapter(CipherMode mode) {
        this(mode, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * 构造函数。
     *
     * @param mode SMS4密码模式。
     * @param padding 填补数据时所使用的方式。
     */
    public SM4TextDatagramDecoderAdapter(CipherMode mode, PaddingMode padding) {
        this(mode, padding, Charset.forName("UTF-8"));
    }

    /**
     * 构造函数。
     *
     * @param mode SMS4密码模式。
     * @param padding 填补数据时所使用的方式。
     * @param charset 默认字符编码。
     */
    public SM4TextDatagramDecoderAdapter(CipherMode mode, PaddingMode padding, Charset charset) {
        // Any mode whose numeric value is above PCBC's is rejected, so an unsupported mode fails
        // when the decoder is built rather than on the first datagram.
        if (mode.getValue() > CipherMode.PCBC.getValue()) {
            throw new IllegalArgumentException("Unsupported cipher mode!");
        }
        this.mMode = mode;
        this.mPadding = padding;
        this.mCharset = charset;
    }

    /**
     * 解码数据。
     * 
     * @param session IoSession。
     * @param in IoBuffer。
     * @param out ProtocolDecoderOutput。
     */
    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // The whole remaining buffer is taken as one message; an empty buffer writes nothing to
        // out.
        int size = in.remaining();
        if (size > 0) {
            byte[] Source = new byte[size];
            in.get(Source);
            Object SecretKey = session.getAttribute(KEY_SECRETKEY);
            // A null key or an empty String key means the bytes are only charset-decoded; a byte[]
            // key of any length goes on to decryption.
            if ((SecretKey == null) || ((SecretKey instanceof String) && (Utils.IsNullOrEmpty((String) SecretKey)))) {
                // 未提供密钥则不进行解密。
                out.write(new String(Source, this.mCharset));
            } else {
                SM4 Decryptor = getDecryptor(session, SecretKey);
                // The whole datagram goes through TransformFinalBlock in one call, and the result
                // is decoded with mCharset, not with the UTF-8 used to turn String keys into
                // bytes.
                out.write(new String(Decryptor.TransformFinalBlock(Source, 0, Source.length), this.mCharset));
            }
        }
    }

    /**
     * 完成解码数据。
     *
     * @param session IoSession。
     * @param out ProtocolDecoderOutput。
     */
    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
    }

    /**
     * 尝试关闭SM4解码器。
     * 
     * @param session IoSession。
     */
    @Override
    public void dispose(IoSession session) throws Exception {
        // Closes the cached decryptor if one was built, then removes both attributes so no key or
        // decryptor stays on the session.
        SM4 Decryptor = (SM4) session.getAttribute(KEY_DECRYPTOR);
        if (Decryptor != null) {
            Decryptor.close();
        }
        session.removeAttribute(KEY_DECRYPTOR);
        session.removeAttribute(KEY_SECRETKEY);
    }

    /**
     * 尝试获取SM4解码器。
     *
     * @param session IoSession。
     * @param SecretKey 密钥密码。
     * @throws IOException 当初始化SM4解密器时发生异常。
     * @throws IllegalArgumentException 当指定的密码类型不支持时。
     */
    private SM4 getDecryptor(IoSession session, Object SecretKey) throws IOException {
        // The cached decryptor is reused; a new one is built only on first use or after
        // setSecretKey has removed it.
        SM4 Decryptor = (SM4) session.getAttribute(KEY_DECRYPTOR);
        if (Decryptor == null) {
            Decryptor = new SM4(CipherDirection.Decryption, this.mMode, this.mPadding);
            if (SecretKey instanceof String) {
                // A String key is encoded as UTF-8 whatever mCharset is, then stretched by SM3.KDF
                // to 32 bytes; bytes 0 to 15 and 16 to 31 become the two arguments to Initialize.
                byte[] DerivedVector = SM3.KDF(((String) SecretKey).getBytes("UTF-8"), 32);
                Decryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
            } else if (SecretKey instanceof byte[]) {
                // A 32-byte array is split directly into halves 0 to 15 and 16 to 31; any other
                // length, such as 16 or 20, is first run through SM3.KDF to get 32 bytes.
                if (((byte[]) SecretKey).length == 32) {
                    Decryptor.Initialize(Arrays.copyOfRange(((byte[]) SecretKey), 0, 16), Arrays.copyOfRange(((byte[]) SecretKey), 16, 32));
                } else {
                    byte[] DerivedVector = SM3.KDF((byte[]) SecretKey, 32);
                    Decryptor.Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
                }
            } else {
                // Any other key type throws before anything is cached, so every later decode with
                // the same key throws again.
                throw new IllegalArgumentException("Incorrect SecretKey Type!");
            }
            session.setAttribute(KEY_DECRYPTOR, Decryptor);
        }
        return Decryptor;
    }

    /**
     * 获取当前解码器的字符编码。
     *
     * @return 当前解码器的字符编码。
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
        // Removing the cached decryptor makes the next decode rebuild it from this value; setting
        // null turns decryption off.
        session.setAttribute(KEY_SECRETKEY, value);
        session.removeAttribute(KEY_DECRYPTOR);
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
