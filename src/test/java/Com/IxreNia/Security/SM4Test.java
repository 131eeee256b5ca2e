/*
 * Checks the SM4 cipher against the standard's single-block answer and against fixed ciphertexts
 * for CBC, CFB, OFB and CTR, then round trips other modes and paddings. roundTrip decrypts in two
 * uneven parts through both the array and List<Byte> forms of TransformBlock and
 * TransformFinalBlock, reusing one decryptor, which relies on each final call leaving it ready for
 * a new message. Other tests cover an empty or null final chunk, bad or missing padding, too short
 * input, use before Initialize and rejected IVs, then SM3.KDF's output for a fixed input.
 */
package Com.IxreNia.Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SM4Test {
    /**
     * KEY and IV are 16 bytes each, one SM4 block; TEXT is 45 bytes, two whole blocks and 13 more.
     */
    static final byte[] KEY = hex("0123456789abcdeffedcba9876543210");
    static final byte[] IV = hex("000102030405060708090a0b0c0d0e0f");
    static final byte[] TEXT = "The quick brown fox jumps over the lazy dog!!".getBytes(StandardCharsets.UTF_8);

    /**
     * Two hex digits make one byte; an odd trailing character is dropped because the length is
     * halved with integer division.
     */
    static byte[] hex(String value) {
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    static SM4 cipher(CipherDirection direction, CipherMode mode, PaddingMode padding) {
        SM4 sm4 = new SM4(direction, mode, padding);
        assertTrue(sm4.Initialize(KEY, IV));
        return sm4;
    }

    /** Encrypts, then decrypts with the data fed in two parts, through both the byte[] and the List forms. */
    static byte[] roundTrip(CipherMode mode, PaddingMode padding, byte[] plain) throws IOException {
        // Each direction gets a fresh cipher from the same KEY and IV.
        byte[] encrypted = cipher(CipherDirection.Encryption, mode, padding).TransformFinalBlock(plain, 0, plain.length);
        SM4 decryptor = cipher(CipherDirection.Decryption, mode, padding);
        // For a 48-byte ciphertext half is 27, inside the second block, so TransformBlock must
        // keep the partial block for the final call.
        int half = encrypted.length / 2 + 3;
        // The whole ciphertext length is an upper bound for what the first part can produce; count
        // says how much it did.
        byte[] head = new byte[encrypted.length];
        int count = decryptor.TransformBlock(encrypted, 0, half, head, 0);
        byte[] tail = decryptor.TransformFinalBlock(encrypted, half, encrypted.length - half);
        byte[] decrypted = ByteBuffer.allocate(count + tail.length).put(head, 0, count).put(tail).array();
        assertArrayEquals(mode + " " + padding, plain, decrypted);

        List<Byte> list = new ArrayList<>();
        // The same decryptor is reused, so its earlier final call must have cleared its state.
        decryptor.TransformBlock(encrypted, 0, half, list);
        assertTrue(decryptor.TransformFinalBlock(encrypted, half, encrypted.length - half, list));
        byte[] listed = new byte[list.size()];
        for (int i = 0; i < listed.length; ++i)
            listed[i] = list.get(i);
        assertArrayEquals(mode + " " + padding + " list", plain, listed);
        return encrypted;
    }

    /**
     * The plaintext is KEY itself, one whole block, so ECB without padding suits it.
     */
    @Test
    public void knownAnswerOfTheStandard() throws IOException {
        SM4 sm4 = cipher(CipherDirection.Encryption, CipherMode.ECB, PaddingMode.None);
        assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), sm4.TransformFinalBlock(KEY, 0, KEY.length));
    }

    @Test
    public void modesGiveTheCiphertextOfOpenSsl() throws IOException {
        assertArrayEquals(hex("b6556613480f80c2a4c4beadbdc795ced203d6945466924b4faa7bf47bfb4034d1df877b4bc9b77ab456147a3a5b3d8d"),
                roundTrip(CipherMode.CBC, PaddingMode.PKCS7, TEXT));
        assertArrayEquals(hex("52f0f9414cd301ce41ad95f08edf974aebdab6ed9ce21b3172640c3512ebed77dc634ef8e55749e62a86e5beee"),
                roundTrip(CipherMode.CFB, PaddingMode.PKCS7, TEXT));
        assertArrayEquals(hex("52f0f9414cd301ce41ad95f08edf974a95803a6cddf6370d127f83e2b851c8543322b824ee737e085481630705"),
                roundTrip(CipherMode.OFB, PaddingMode.PKCS7, TEXT));

        // Copies IV and adds ordinal to it as a big-endian number from the last byte, stopping
        // once the carry is zero: with the IV's last two bytes 0x0e and 0x0f, ordinal 0x1F1 gives
        // 0x1F1 + 0x0f = 0x200, so the last byte becomes 0x00 and 2 carries into the byte before,
        // which becomes 0x10; ordinal 0 leaves IV as is.
        IVectorProvider counter = (ordinal, vector) -> {
            System.arraycopy(IV, 0, vector, 0, IV.length);
            for (int i = vector.length - 1, carry = ordinal; i >= 0 && carry != 0; --i, carry >>>= 8) {
                carry += vector[i] & 0xff;
                vector[i] = (byte) carry;
            }
        };
        // CTR takes the provider through the Initialize overload; handing it an IV array is
        // rejected further down.
        SM4 encryptor = new SM4(CipherDirection.Encryption, CipherMode.CTR, PaddingMode.PKCS7);
        assertTrue(encryptor.Initialize(KEY, counter));
        byte[] encrypted = encryptor.TransformFinalBlock(TEXT, 0, TEXT.length);
        assertArrayEquals(hex("52f0f9414cd301ce41ad95f08edf974a0968756b2ad69171a9b17c93e4728d6e74bf728cab558e4e66821eefd2"), encrypted);
        SM4 decryptor = new SM4(CipherDirection.Decryption, CipherMode.CTR, PaddingMode.PKCS7);
        assertTrue(decryptor.Initialize(KEY, counter));
        assertArrayEquals(TEXT, decryptor.TransformFinalBlock(encrypted, 0, encrypted.length));
    }

    @Test
    public void modesAndPaddingsRoundTrip() throws IOException {
        // Ciphertext stealing needs no padding and keeps the 45-byte length.
        assertEquals(TEXT.length, roundTrip(CipherMode.ECBCTS, PaddingMode.None, TEXT).length);
        assertEquals(TEXT.length, roundTrip(CipherMode.CBCCTS, PaddingMode.None, TEXT).length);
        roundTrip(CipherMode.PCBC, PaddingMode.PKCS7, TEXT);
        for (PaddingMode padding : PaddingMode.values())
            if (padding != PaddingMode.None)
                roundTrip(CipherMode.CBC, padding, TEXT);
        // KEY is exactly one block, so None has nothing to pad.
        roundTrip(CipherMode.CBC, PaddingMode.None, KEY);
    }

    @Test
    public void finalBlockMayBeEmpty() throws IOException {
        // Feeding all of TEXT to TransformBlock and then an empty final chunk must give the same
        // bytes as one TransformFinalBlock.
        byte[] whole = cipher(CipherDirection.Encryption, CipherMode.CBC, PaddingMode.PKCS7).TransformFinalBlock(TEXT, 0, TEXT.length);
        SM4 sm4 = cipher(CipherDirection.Encryption, CipherMode.CBC, PaddingMode.PKCS7);
        byte[] head = new byte[whole.length];
        int count = sm4.TransformBlock(TEXT, 0, TEXT.length, head, 0);
        // Offset TEXT.length with count 0 is still inside the array.
        byte[] tail = sm4.TransformFinalBlock(TEXT, TEXT.length, 0);
        assertArrayEquals(whole, ByteBuffer.allocate(count + tail.length).put(head, 0, count).put(tail).array());

        // An empty message after another is one block of padding, in both forms
        byte[] padding = sm4.TransformFinalBlock(new byte[0], 0, 0);
        assertArrayEquals(new byte[0], cipher(CipherDirection.Decryption, CipherMode.CBC, PaddingMode.PKCS7)
                .TransformFinalBlock(padding, 0, padding.length));
        List<Byte> expected = new ArrayList<>();
        for (byte value : padding)
            expected.add(value);
        List<Byte> list = new ArrayList<>();
        assertTrue(sm4.TransformFinalBlock(new byte[0], 0, 0, list));
        assertEquals(expected, list);
        // A null chunk too is an empty message
        list.clear();
        assertTrue(sm4.TransformFinalBlock(null, 0, 0, list));
        assertEquals(expected, list);
    }

    @Test
    public void errorsAreReported() throws IOException {
        // One ECB block is not a message padded by PKCS7 or ISO7816, and the test requires its CBC
        // decryption to throw for both.
        byte[] garbage = cipher(CipherDirection.Encryption, CipherMode.ECB, PaddingMode.None).TransformFinalBlock(KEY, 0, KEY.length);
        for (PaddingMode padding : new PaddingMode[] { PaddingMode.PKCS7, PaddingMode.ISO7816 }) {
            SM4 decryptor = cipher(CipherDirection.Decryption, CipherMode.CBC, padding);
            try {
                decryptor.TransformFinalBlock(garbage, 0, garbage.length);
                fail(padding + " accepted a bad padding");
            } catch (IOException expected) {
            }
            // The next message starts afresh
            byte[] encrypted = cipher(CipherDirection.Encryption, CipherMode.CBC, padding).TransformFinalBlock(TEXT, 0, TEXT.length);
            assertArrayEquals(TEXT, decryptor.TransformFinalBlock(encrypted, 0, encrypted.length));
            // The List form reports the same bad padding by returning false instead of throwing.
            assertFalse(cipher(CipherDirection.Decryption, CipherMode.CBC, padding)
                    .TransformFinalBlock(garbage, 0, garbage.length, new ArrayList<>()));
            // Empty ciphertext has no padding
            try {
                decryptor.TransformFinalBlock(new byte[0], 0, 0);
                fail(padding + " accepted empty ciphertext");
            } catch (IOException expected) {
            }
            assertFalse(decryptor.TransformFinalBlock(new byte[0], 0, 0, new ArrayList<>()));
        }
        try {
            // 45 bytes are not whole blocks, so no padding must fail.
            cipher(CipherDirection.Encryption, CipherMode.CBC, PaddingMode.None).TransformFinalBlock(TEXT, 0, TEXT.length);
            fail("a partial block was encrypted without padding");
        } catch (IOException expected) {
        }
        try {
            // CBC with ciphertext stealing must refuse a message of a single block.
            cipher(CipherDirection.Encryption, CipherMode.CBCCTS, PaddingMode.None).TransformFinalBlock(KEY, 0, KEY.length);
            fail("ciphertext stealing took one block");
        } catch (IOException expected) {
        }
        try {
            // Without Initialize there is no key, and the transform throws
            // UnsupportedOperationException rather than IOException.
            new SM4(CipherDirection.Encryption, CipherMode.CBC, PaddingMode.PKCS7).TransformFinalBlock(TEXT, 0, TEXT.length);
            fail("transformed before Initialize");
        } catch (UnsupportedOperationException expected) {
        }
        assertFalse(new SM4(CipherDirection.Encryption, CipherMode.CTR, PaddingMode.None).Initialize(KEY, IV));
        // An 8-byte IV is refused because the block size is 16.
        assertFalse(new SM4(CipherDirection.Encryption, CipherMode.CBC, PaddingMode.None).Initialize(KEY, new byte[8]));
    }

    @Test
    public void kdfDerivesTheKeyOfSm2() {
        // 32 bytes are one SM3 digest, so KDF makes one pass with counter 1.
        assertArrayEquals(hex("7ff3a5930a2f05791c3353784b66c8d11b03119a9e8ad96d2c55df3ece09e983"),
                SM3.KDF("secret".getBytes(StandardCharsets.UTF_8), 32));
    }
}
