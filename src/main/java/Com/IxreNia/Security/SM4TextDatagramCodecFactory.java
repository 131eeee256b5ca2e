package Com.IxreNia.Security;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * SM4数据报字符串编解码器工厂类
 *
 */
public class SM4TextDatagramCodecFactory implements SMProtocolCodecFactory {
    /**
     * These two adapters are shared by all sessions. Each session's cipher and key sit in its own
     * attributes.
     */
    private final SM4TextDatagramEncoderAdapter mEncoder;
    private final SM4TextDatagramDecoderAdapter mDecoder;

    /**
     * Default constructor SM4TextDatagramCodecFactory.
     */
    public SM4TextDatagramCodecFactory() {
        // With no arguments the factory uses OFB, PKCS7 and UTF-8.
        this(CipherMode.OFB, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * Constructor SM4TextDatagramCodecFactory.
     *
     * @param mode A value indicating SM4 cipher mode.
     */
    public SM4TextDatagramCodecFactory(CipherMode mode) {
        this(mode, PaddingMode.PKCS7, Charset.forName("UTF-8"));
    }

    /**
     * Constructor SM4TextDatagramCodecFactory.
     *
     * @param mode    A value indicating SM4 cipher mode.
     * @param padding A value indicating SM4 padding mode.
     */
    public SM4TextDatagramCodecFactory(CipherMode mode, PaddingMode padding) {
        this(mode, padding, Charset.forName("UTF-8"));
    }

    /**
     * Constructor SM4TextDatagramCodecFactory.
     *
     * @param mode    A value indicating SM4 cipher mode.
     * @param padding A value indicating SM4 padding mode.
     * @param charset The character set.
     */
    public SM4TextDatagramCodecFactory(CipherMode mode, PaddingMode padding, Charset charset) {
        // The mode is checked before either adapter is constructed.
        if (mode.getValue() > CipherMode.PCBC.getValue())
            throw new IllegalArgumentException("Unsupported cipher mode!");

        mEncoder = new SM4TextDatagramEncoderAdapter(mode, padding, charset);
        mDecoder = new SM4TextDatagramDecoderAdapter(mode, padding, charset);
    }

    /*
     * (非 Javadoc)
     * <p>Title: getEncoder</p>
     * <p>Description: Gets the ProtocolEncoder.</p>
     *
     */
    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        // The same encoder is returned regardless of session.
        return mEncoder;
    }

    /*
     * (非 Javadoc)
     * <p>Title: getDecoder</p>
     * <p>Description: Gets the ProtocolDecoder.</p>
     *
     */
    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        // The same decoder is returned regardless of session.
        return mDecoder;
    }

    /*
     * (非 Javadoc)
     * <p>Title: setEncoderKey</p>
     * <p>Description: Sets the SM4 encoder secret key.</p>
     *
     */
    @Override
    public void setEncoderKey(IoSession session, Object value) {
        // Only the send direction changes. The decoder key must be set separately.
        SM4TextDatagramEncoderAdapter.setSecretKey(session, value);
    }

    /*
     * (非 Javadoc)
     * <p>Title: setDecoderKey</p>
     * <p>Description: Sets the SM4 decoder secret key.</p>
     *
     */
    @Override
    public void setDecoderKey(IoSession session, Object value) {
        // Only the receive direction changes. The encoder key is left as it was.
        SM4TextDatagramDecoderAdapter.setSecretKey(session, value);
    }

    /*
     * (非 Javadoc)
     * <p>Title: getEncoderKey</p>
     * <p>Description: Gets the SM4 encoder secret key.</p>
     *
     */
    @Override
    public Object getEncoderKey(IoSession session) {
        return SM4TextDatagramEncoderAdapter.getSecretKey(session);
    }

    /*
     * (非 Javadoc)
     * <p>Title: getDecoderKey</p>
     * <p>Description: Gets the SM4 decoder secret key.</p>
     *
     */
    @Override
    public Object getDecoderKey(IoSession session) {
        return SM4TextDatagramDecoderAdapter.getSecretKey(session);
    }

    /*
     * (非 Javadoc)
     * <p>Title: getEncoderCharset</p>
     * <p>Description: Gets the Encoder Charset.</p>
     *
     */
    @Override
    public Charset getEncoderCharset() {
        // The encoder and decoder charsets come from the same constructor argument, so they always
        // match.
        return mEncoder.getCharset();
    }

    /*
     * (非 Javadoc)
     * <p>Title: getDecoderCharset</p>
     * <p>Description: Gets the Decoder Charset.</p>
     *
     */
    @Override
    public Charset getDecoderCharset() {
        return mDecoder.getCharset();
    }

    /**
     * Sets the SM4 encoder secret key of the session.
     *
     * @param session The session instance.
     * @param value   The SM4 encoder secret key. Value can be string, byte[16], byte[32].
     */
    public static void setDirectEncoderKey(IoSession session, Object value) {
        // This has the same effect as setEncoderKey, callable without a factory instance.
        SM4TextDatagramEncoderAdapter.setSecretKey(session, value);
    }

    /**
     * Sets the SM4 decoder secret key of the session.
     *
     * @param session The session instance.
     * @param value   The SM4 decoder secret key. Value can be string, byte[16], byte[32].
     */
    public static void setDirectDecoderKey(IoSession session, Object value) {
        // This has the same effect as setDecoderKey, callable without a factory instance.
        SM4TextDatagramDecoderAdapter.setSecretKey(session, value);
    }

    /**
     * Gets the SM4 encoder secret key of the session.
     *
     * @param session The session instance.
     * @return The SM4 encoder secret key.
     */
    public static Object getDirectEncoderKey(IoSession session) {
        return SM4TextDatagramEncoderAdapter.getSecretKey(session);
    }

    /**
     * Gets the SM4 decoder secret key of the session.
     *
     * @param session The session instance.
     * @return The SM4 decoder secret key.
     */
    public static Object getDirectDecoderKey(IoSession session) {
        return SM4TextDatagramDecoderAdapter.getSecretKey(session);
    }
}
