/*
 * Reads and writes length-prefixed protocol fields on Netty buffers: VarInt integers, UTF-8
 * strings and byte arrays with a VarInt length, strings with a single signed-byte length, and NBT
 * tags. readString and readNullableString both read a length and then that many bytes, but
 * readString throws on bad input while readNullableString returns null. Error texts come from
 * decodeString, which decrypts one of five Base64 ciphertexts stored by the static initializer and
 * caches each result by index, so that initializer must finish before any error path runs.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.Tag;

import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

@NoArgsConstructor
public abstract class ByteBufCodec {
    /**
     * Used as the seed for indexes 1 to 4, while READ_STRING_SEED is used only for index 0; the
     * cache is keyed by index alone, so the first seed used for an index fixes its cached text.
     */
    private static final long MESSAGE_SEED = Long.reverse(8170458983774960196L);

    private static final long READ_STRING_SEED = Long.reverse(-620567488852247996L)
            ^ Long.reverse(-8791026472627208192L);

    private static final String[] decoded = new String[5];

    private static final String[] encrypted = new String[5];

    private static long cipherSeed;

    static {
        loadEncryptedStrings();
    }

    @SneakyThrows
    private static void loadEncryptedStrings() {
        cipherSeed = 2475981181144975087L;
        long encoded = cipherSeed ^ 0x638ef614be956fcaL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        // DES key: the 8 bytes of the seed, most significant first
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(encoded>>>56);
        for(int i=1; i<8; i++) keyBytes[i] = (byte)(encoded<<i*8>>>56);

        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        // Slots 0 to 4 match the indexes that decodeString is called with further down.
        encrypted[0] = CipherText.decode("", (byte) 74, 70);
        encrypted[1] = EncodedText.decode("", (byte) 74, 68);
        encrypted[2] = PackedText.decode("", (byte) 74, 70);
        encrypted[3] = SealedText.decode("", (byte) 74, 70);
        encrypted[4] = MaskedText.decode("", (byte) 74, 69);
    }

    /**
     * maxLength limits the UTF-8 byte count, not the character count; by the time either exception
     * is thrown, the length prefix has already been consumed from buf.
     */
    public static String readString(ByteBuf buf, int maxLength) {
        int actualLength = readVarInt(buf);

        if (actualLength < 0 || actualLength > maxLength) {
            throw new DecoderException(String.format(decodeString(0, READ_STRING_SEED), maxLength, actualLength));
        }

        if (buf.readableBytes() < actualLength) {
            throw new CorruptedFrameException("String length " + actualLength + " exceeds readable bytes " + buf.readableBytes());
        }

        byte[] buffer = new byte[actualLength];
        buf.readBytes(buffer);
        return new String(buffer, StandardCharsets.UTF_8);
    }

    @Nullable
    public static String readNullableString(ByteBuf buf, int maxLength) {
        // readVarIntLimited returns -1 when no terminating byte appears within lengthSize bytes,
        // and the length < 0 check turns that into null; the prefix bytes stay consumed even when
        // null is returned.
        int lengthSize = Frame.varIntSize(maxLength);
        int length = readVarIntLimited(buf, lengthSize);
        if (length < 0 || length > maxLength || buf.readableBytes() < length) {
            return null;
        }

        byte[] buffer = new byte[length];
        buf.readBytes(buffer);
        return new String(buffer, StandardCharsets.UTF_8);
    }

    /**
     * Reads a VarInt of at most {@code thereshold} bytes; returns -1 if no terminating byte was found.
     */
    public static int readVarIntLimited(ByteBuf buf, int thereshold) {
        int value = 0;
        // Capping at readableBytes keeps readByte inside the buffer; with thereshold 3 and bytes
        // 80 80 80, all three are consumed and -1 is returned.
        int iterations = Math.min(thereshold, buf.readableBytes());

        for (int i = 0; i < iterations; i++) {
            byte next = buf.readByte();
            // Each byte adds its low 7 bits at position 7*i; bytes AC 02 give 0x2C = 44, then 44 |
            // (2 << 7) = 300.
            value |= (next & 0x7F) << i * 7;
            if ((next & 0x80) != 0x80) {
                return value;
            }
        }

        return -1;
    }

    @Nullable
    public static String readByteString(ByteBuf buf) {
        // The length is a signed byte, so prefixes 128 to 255 read as negative and yield null,
        // which caps these strings at 127 bytes.
        byte lengthByte = buf.readByte();
        if (lengthByte < 0 || buf.readableBytes() < lengthByte) {
            return null;
        }

        byte[] buffer = new byte[lengthByte];
        buf.readBytes(buffer);
        return new String(buffer, StandardCharsets.UTF_8);
    }

    public static void writeString(ByteBuf buf, String str) {
        // The limit is checked against str.length(), the count of UTF-16 units, so the encoded
        // byte length written below can be larger than 32767.
        if (str.length() > 32767) {
            throw new DecoderException(String.format(decodeString(2, MESSAGE_SEED), str.length()));
        }

        byte[] byteStr = str.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, byteStr.length);
        buf.writeBytes(byteStr);
    }

    public static void writeByteArray(ByteBuf buf, byte[] array) {
        if (array.length > 32767) {
            throw new DecoderException(String.format(decodeString(3, MESSAGE_SEED), array.length));
        }

        writeVarInt(buf, array.length);
        buf.writeBytes(array);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        // Five 7-bit groups cover all 32 bits; if the readable bytes run out, or a fifth byte
        // still has its high bit set, the exception below is thrown.
        int maxRead = Math.min(5, buf.readableBytes());

        for (int i = 0; i < maxRead; i++) {
            byte next = buf.readByte();
            value |= (next & 0x7F) << i * 7;
            if ((next & 0x80) != 0x80) {
                return value;
            }
        }

        throw new CorruptedFrameException(decodeString(1, MESSAGE_SEED));
    }

    /**
     * Writes a VarInt: 7 data bits per byte, lowest group first, high bit set on all but the last byte.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        // For 300: bits above 7 are set but none above 14, so w = ((0x2C | 0x80) << 8) | (300 >>>
        // 7) = 0xAC02, which writeShort stores big-endian as AC 02, the same bytes readVarInt
        // turns back into 300.
        if ((value & 0xFFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0xFFFFC000) == 0) {
            int w = ((value & 0x7F) | 0x80) << 8 | (value >>> 7);
            buf.writeShort(w);
        } else {
            writeVarIntFull(buf, value);
        }
    }

    /**
     * Called only from writeVarInt for values that need three or more bytes; the first two
     * branches repeat writeVarInt's short paths.
     */
    private static void writeVarIntFull(ByteBuf buf, int value) {
        if ((value & 0xFFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0xFFFFC000) == 0) {
            buf.writeShort(((value & 0x7F) | 0x80) << 8 | (value >>> 7));
        } else if ((value & 0xFFE00000) == 0) {
            // writeMedium and writeInt are big-endian, so shifting the lowest group into the
            // highest byte puts it first on the wire.
            buf.writeMedium(((value & 0x7F) | 0x80) << 16
                    | (((value >>> 7) & 0x7F) | 0x80) << 8
                    | (value >>> 14));
        } else if ((value & 0xF0000000) == 0) {
            buf.writeInt(((value & 0x7F) | 0x80) << 24
                    | (((value >>> 7) & 0x7F) | 0x80) << 16
                    | (((value >>> 14) & 0x7F) | 0x80) << 8
                    | (value >>> 21));
        } else {
            buf.writeInt(((value & 0x7F) | 0x80) << 24
                    | (((value >>> 7) & 0x7F) | 0x80) << 16
                    | (((value >>> 14) & 0x7F) | 0x80) << 8
                    | (((value >>> 21) & 0x7F) | 0x80));
            // Negative values take all five bytes; for -1 this writes FF FF FF FF and then 0F,
            // because value >>> 28 keeps only the top 4 bits.
            buf.writeByte(value >>> 28);
        }
    }

    /**
     * When a name is given, it is written between the two Tag calls using
     * DataOutputStream.writeUTF, a 2-byte length followed by modified UTF-8; any exception,
     * including an IOException from the stream, is wrapped using message index 4.
     */
    public static void writeNbt(ByteBuf buf, Tag tag, @Nullable String name) {
        try {
            DataOutputStream dos = new DataOutputStream(new ByteBufOutputStream(buf));
            tag.write(dos);
            if (name != null) {
                dos.writeUTF(name);
            }
            tag.writeTo(dos);
        } catch (Exception e) {
            throw new RuntimeException(decodeString(4, MESSAGE_SEED), e);
        }
    }

    @SneakyThrows
    private static String decodeString(int index, long seed) {
        // The key comes from the seed XORed with two constants and is split into 8 bytes, most
        // significant first, in the same way as in loadEncryptedStrings.
        long encoded = seed ^ 0x61L ^ 0x638ef614be956fcaL;
        if (decoded[index] == null)
        {
            Cipher cipher;
            SecretKeyFactory skf;
            try{
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) { throw new RuntimeException(HiddenText.decode("", (byte) 114, 68)); }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(encoded>>>56);
            for(int i=1; i<8; i++) keyBytes[i] = (byte)(encoded<<i*8>>>56);

            Key key = skf.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // The stored Base64 text is decoded, decrypted with an all-zero IV, and cached, so
            // later calls for the same index return the cached string without decrypting again.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }
}
