package Com.IxreNia.Security;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * 表示支持国密算法SMS4解密和加密{@link IoSession}传输数据的<b>Decoder</b>和<b>Encoder</b>工厂。<br>
 * 可直传已实现好的{@link SM4TextEncoderAdapter}和{@link SM4TextCumulativeDecoder}的<b>Encoder</b>
 * 和<b>Decoder</b>也可直接使用之前实现过的其他<b>Encoder</b>和<b>Decoder</b>。
 */
public interface SMProtocolCodecFactory extends ProtocolCodecFactory {
    /**
     * 设置Encoder的密钥。
     *
     * @param session IoSession。
     * @param key 密钥。
     */
    public void setEncoderKey(IoSession session, Object key);

    /**
     * 设置Decoder的密钥。
     *
     * @param session IoSession。
     * @param key 密钥。
     */
    public void setDecoderKey(IoSession session, Object key);

    /**
     * 获取Encoder的密钥。
     *
     * @param session IoSession。
     * @return Encoder的密钥。
     */
    public Object getEncoderKey(IoSession session);

    /**
     * 获取Decoder的密钥。
     *
     * @param session IoSession。
     * @return Decoder的密钥。
     */
    public Object getDecoderKey(IoSession session);

    /**
     * 获取Encoder的字符编码。
     *
     * @return Encoder的字符编码。
     */
    public Charset getEncoderCharset();

    /**
     * 获取Decoder的字符编码。
     *
     * @return Decoder的字符编码。
     */
    public Charset getDecoderCharset();
}
