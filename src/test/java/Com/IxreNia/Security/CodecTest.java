/*
 * Exercises the SM4 codec factories and adapters on MINA codec sessions, comparing what they emit
 * against ciphers built directly in the test. The helpers form a pipeline: encodeText runs an
 * encoder and pulls its output from the session queue, bytes copies that buffer, body checks and
 * strips the length prefix, and cipher builds the matching OFB/PKCS7 SM4 to decrypt or re-encrypt
 * the result. Each test makes its own ProtocolCodecSession, sets encoder and decoder keys on it,
 * encodes, then decodes and inspects the decoder output queue in order.
 */
package Com.IxreNia.Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class CodecTest {
    /**
     * The two non-ASCII characters take three UTF-8 bytes each, so MESSAGE is 13 bytes while TEXT
     * has 9 chars.
     */
    static final String TEXT = "hello, 世界";
    static final byte[] MESSAGE = TEXT.getBytes(StandardCharsets.UTF_8);
    /** The key and IV that the codecs derive from the key "secret". */
    static final byte[] SECRET = SM3.KDF("secret".getBytes(StandardCharsets.UTF_8), 32);

    /** The cipher that a codec makes from a key of 32 bytes: key then IV. */
    static SM4 cipher(CipherDirection direction, byte[] keyAndIV) {
        // Bytes 0 to 15 become the key and bytes 16 to 31 the IV; assertTrue fails the test if
        // Initialize rejects either.
        SM4 sm4 = new SM4(direction, CipherMode.OFB, PaddingMode.PKCS7);
        assertTrue(sm4.Initialize(Arrays.copyOfRange(keyAndIV, 0, 16), Arrays.copyOfRange(keyAndIV, 16, 32)));
        return sm4;
    }

    /**
     * The queue hands back an Object that must be an IoBuffer; reading through duplicate() copies
     * the remaining bytes without moving the original buffer's position.
     */
    static byte[] bytes(Object buffer) {
        IoBuffer in = (IoBuffer) buffer;
        byte[] bytes = new byte[in.remaining()];
        in.duplicate().get(bytes);
        return bytes;
    }

    /**
     * poll returns the oldest queued item, so this yields the frame of this message only when
     * every earlier output was already polled, as each test does.
     */
    static byte[] encodeText(ProtocolCodecFactory factory, ProtocolCodecSession session, String message) throws Exception {
        factory.getEncoder(session).encode(session, message, session.getEncoderOutput());
        return bytes(session.getEncoderOutputQueue().poll());
    }

    /**
     * A frame must start with a 4-byte big-endian length equal to the bytes that follow: a 20-byte
     * frame must start with 16.
     */
    static byte[] body(byte[] frame) {
        assertEquals(frame.length - 4, Utils.ToInt32(frame, 0, ByteOrder.BIG_ENDIAN));
        return Arrays.copyOfRange(frame, 4, frame.length);
    }

    /**
     * Two frames decoded from one buffer must give two messages; a frame split after byte 7 gives
     * nothing until its second part arrives.
     */
    @Test
    public void textStreamFramesSplitAndJoined() throws Exception {
        SM4TextCodecFactory factory = new SM4TextCodecFactory();
        ProtocolCodecSession session = new ProtocolCodecSession();
        // A stream, as TCP, may split a frame
        session.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, IoSessionConfig.class, IoBuffer.class));
        factory.setEncoderKey(session, "secret");
        factory.setDecoderKey(session, "secret");
        byte[] first = encodeText(factory, session, TEXT);
        byte[] second = encodeText(factory, session, "second");
        // The body differs from the UTF-8 text, so the stream encoder did encrypt.
        assertFalse(Arrays.equals(MESSAGE, body(first)));

        // flip sets the limit to the bytes written and the position to 0, so the decoder sees both
        // frames.
        IoBuffer joined = IoBuffer.allocate(first.length + second.length).put(first).put(second).flip();
        factory.getDecoder(session).decode(session, joined, session.getDecoderOutput());
        factory.getDecoder(session).decode(session, IoBuffer.wrap(second, 0, 7), session.getDecoderOutput());
        // Byte 7 lies past the 4-byte prefix, so the decoder holds a partial body and the queue
        // still has only the two joined messages.
        assertEquals(2, session.getDecoderOutputQueue().size());
        factory.getDecoder(session).decode(session, IoBuffer.wrap(second, 7, second.length - 7), session.getDecoderOutput());
        // An empty message is a frame of the length alone
        byte[] empty = encodeText(factory, session, "");
        // Only the 4-byte prefix is sent, so no padding block reaches the wire.
        assertEquals(4, empty.length);
        factory.getDecoder(session).decode(session, IoBuffer.wrap(empty), session.getDecoderOutput());
        // The queue keeps arrival order: the joined pair, the reassembled split frame, then the
        // empty message.
        assertEquals(Arrays.asList(TEXT, "second", "second", ""), Arrays.asList(session.getDecoderOutputQueue().toArray()));
    }

    /**
     * A session with no key sends the plain UTF-8 body; setDirectEncoderKey takes 32 raw bytes as
     * key then IV without deriving them.
     */
    @Test
    public void textStreamKeys() throws Exception {
        SM4TextCodecFactory factory = new SM4TextCodecFactory();
        ProtocolCodecSession plain = new ProtocolCodecSession();
        assertArrayEquals(MESSAGE, body(encodeText(factory, plain, TEXT)));

        // KDF only serves here to make 32 arbitrary bytes; the first 16 act as key and the rest as
        // IV.
        byte[] keyAndIV = SM3.KDF(MESSAGE, 32);
        ProtocolCodecSession raw = new ProtocolCodecSession();
        SM4TextCodecFactory.setDirectEncoderKey(raw, keyAndIV);
        byte[] rawCipher = cipher(CipherDirection.Encryption, keyAndIV).TransformFinalBlock(MESSAGE, 0, MESSAGE.length);
        assertArrayEquals(rawCipher, body(encodeText(factory, raw, TEXT)));

        // A key set after messages went through replaces the old one
        ProtocolCodecSession session = new ProtocolCodecSession();
        factory.setEncoderKey(session, "secret");
        factory.setDecoderKey(session, "secret");
        // One message goes through under "secret" first, so the codecs have state before the key
        // changes.
        factory.getDecoder(session).decode(session, IoBuffer.wrap(encodeText(factory, session, TEXT)), session.getDecoderOutput());
        // The byte[] overload is taken too; the next body equals rawCipher, so the cipher restarts
        // from the new IV rather than continuing the old stream.
        factory.setEncoderKey(session, keyAndIV);
        factory.setDecoderKey(session, keyAndIV);
        byte[] frame = encodeText(factory, session, TEXT);
        assertArrayEquals(rawCipher, body(frame));
        factory.getDecoder(session).decode(session, IoBuffer.wrap(frame), session.getDecoderOutput());
        assertEquals(Arrays.asList(TEXT, TEXT), Arrays.asList(session.getDecoderOutputQueue().toArray()));

        ProtocolCodecSession wrong = new ProtocolCodecSession();
        // An Integer key is stored without complaint; the IllegalArgumentException appears only
        // when encoding.
        factory.setEncoderKey(wrong, 42);
        try {
            encodeText(factory, wrong, "hello");
            fail("a key of another type was taken");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // CTR needs a vector provider, and this constructor has none to give.
            new SM4TextCodecFactory(CipherMode.CTR);
            fail("CTR was taken without a vector provider");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * A datagram carries no length prefix: the whole datagram decrypts to MESSAGE with the cipher
     * built from SECRET.
     */
    @Test
    public void textDatagramIsTheBareCiphertext() throws Exception {
        SM4TextDatagramCodecFactory factory = new SM4TextDatagramCodecFactory();
        ProtocolCodecSession session = new ProtocolCodecSession();
        factory.setEncoderKey(session, "secret");
        factory.setDecoderKey(session, "secret");
        byte[] datagram = encodeText(factory, session, TEXT);
        assertArrayEquals(MESSAGE, cipher(CipherDirection.Decryption, SECRET).TransformFinalBlock(datagram, 0, datagram.length));

        factory.getDecoder(session).decode(session, IoBuffer.wrap(datagram), session.getDecoderOutput());
        assertEquals(TEXT, session.getDecoderOutputQueue().poll());
    }

    /**
     * The string "secret" given to the binary adapter yields the same key and IV as SECRET, since
     * the frame body decrypts with that cipher.
     */
    @Test
    public void binaryStreamFrameHoldsTheCiphertext() throws Exception {
        ProtocolCodecSession session = new ProtocolCodecSession();
        SM4BinaryEncoderAdapter.setSecretKey(session, "secret");
        new SM4BinaryEncoderAdapter().encode(session, MESSAGE, session.getEncoderOutput());
        byte[] body = body(bytes(session.getEncoderOutputQueue().poll()));
        assertArrayEquals(MESSAGE, cipher(CipherDirection.Decryption, SECRET).TransformFinalBlock(body, 0, body.length));
    }

    /**
     * A 3-byte key is taken by both datagram adapters, and the decoder hands back a byte[] rather
     * than a String.
     */
    @Test
    public void binaryDatagramRoundTrips() throws Exception {
        ProtocolCodecSession session = new ProtocolCodecSession();
        SM4BinaryDatagramEncoderAdapter.setSecretKey(session, new byte[] { 1, 2, 3 });
        SM4BinaryDatagramDecoderAdapter.setSecretKey(session, new byte[] { 1, 2, 3 });
        new SM4BinaryDatagramEncoderAdapter().encode(session, MESSAGE, session.getEncoderOutput());
        byte[] datagram = bytes(session.getEncoderOutputQueue().poll());
        assertFalse(Arrays.equals(MESSAGE, datagram));
        new SM4BinaryDatagramDecoderAdapter().decode(session, IoBuffer.wrap(datagram), session.getDecoderOutput());
        assertArrayEquals(MESSAGE, (byte[]) session.getDecoderOutputQueue().poll());
    }
}
