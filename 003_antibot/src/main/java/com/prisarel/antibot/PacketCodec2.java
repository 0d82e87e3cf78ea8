/*
 * Encodes and decodes length-prefixed values on Netty ByteBufs: VarInts carrying 7 bits per byte,
 * UTF-8 strings with a VarInt byte count where -1 marks null, string arrays and byte arrays, each
 * bounded by a limit. Each of these methods moves its length through writeVarInt or readVarInt.
 * The writers and the array readers throw DecoderException on a limit breach, while readString
 * returns null instead. Error format text comes from six message methods that lazily link and
 * cache, in Linkage cells, a call site of type (int, long) -> String; a(int, long) has that shape
 * and decrypts a Base64 slot of encryptedStrings into stringCache. The static block must fill
 * encryptedStrings before any message is requested, including the prebuilt exception readVarInt
 * throws.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Has only static members, so callers use it without an instance and the lookup tables below are
 * shared by every thread.
 */
public class PacketCodec2 {

    /**
     * Limits, message-slot numbers, loop starts and bit masks used by the methods below; each is
     * assigned once in the static block.
     */
    private static final int MAX_STRING_LENGTH;
    private static final int STRING_SITE_SEED;
    private static final long STRING_KEY_A;
    private static final long STRING_KEY_B;
    private static final int STRING_ERR_ARGS;
    private static final int STRING_ERR_INDEX_A;
    private static final int STRING_ERR_INDEX_B;
    private static final int NULL_LENGTH;
    private static final int MAX_READ_STRING_LENGTH;
    private static final int MAX_STRING_ARRAY_LENGTH;
    private static final int ARRAY_SITE_SEED;
    private static final int ARRAY_SITE_MASK;
    private static final long ARRAY_SITE_KEY;
    private static final int ARRAY_ERR_ARGS;
    private static final int ARRAY_ERR_INDEX;
    private static final int WRITE_LOOP_START;
    private static final int MAX_READ_ARRAY_LENGTH;
    private static final int READ_SITE_SEED;
    private static final int READ_SITE_MASK;
    private static final long READ_SITE_KEY;
    private static final int READ_ERR_ARGS;
    private static final int READ_ERR_INDEX;
    private static final int READ_LOOP_START;
    private static final int MAX_BYTE_ARRAY_LENGTH;
    private static final int BYTE_SITE_SEED;
    private static final long BYTE_SITE_KEY_A;
    private static final long BYTE_SITE_KEY_B;
    private static final int BYTE_ERR_ARGS;
    private static final int BYTE_ERR_INDEX;
    private static final int MAX_BYTE_READ_LENGTH;
    private static final int BYTE_READ_SITE_SEED_A;
    private static final int BYTE_READ_SITE_SEED_B;
    private static final long BYTE_READ_SITE_KEY;
    private static final int BYTE_READ_ERR_ARGS;
    private static final int BYTE_READ_ERR_INDEX;
    private static final int VARINT_INIT;
    private static final int VARINT_MAX_BYTES;
    private static final int VARINT_LOOP_START;
    private static final int VARINT_DATA_MASK;
    private static final int VARINT_SHIFT_STEP;
    private static final int VARINT_CONT_MASK;
    private static final int VARINT_CONT_VALUE;
    private static final int ONE_BYTE_LIMIT_MASK;
    private static final int TWO_BYTE_LIMIT_MASK;
    private static final int TWO_BYTE_DATA_MASK;
    private static final int TWO_BYTE_CONT;
    private static final int TWO_BYTE_SHIFT;
    private static final int TWO_BYTE_HIGH_SHIFT;
    private static final int WIDE_ONE_BYTE_LIMIT_MASK;
    private static final int WIDE_TWO_BYTE_LIMIT_MASK;
    private static final int WIDE_TWO_BYTE_DATA_MASK;
    private static final int WIDE_TWO_BYTE_CONT;
    private static final int WIDE_TWO_BYTE_SHIFT;
    private static final int WIDE_TWO_BYTE_HIGH_SHIFT;
    private static final int THREE_BYTE_LIMIT_MASK;
    private static final int THREE_BYTE_MASK_1;
    private static final int THREE_BYTE_CONT_1;
    private static final int THREE_BYTE_SHIFT_1;
    private static final int THREE_BYTE_RSHIFT_2;
    private static final int THREE_BYTE_MASK_2;
    private static final int THREE_BYTE_CONT_2;
    private static final int THREE_BYTE_SHIFT_2;
    private static final int THREE_BYTE_RSHIFT_3;
    private static final int FOUR_BYTE_LIMIT_MASK;
    private static final int FOUR_BYTE_MASK_1;
    private static final int FOUR_BYTE_CONT_1;
    private static final int FOUR_BYTE_SHIFT_1;
    private static final int FOUR_BYTE_RSHIFT_2;
    private static final int FOUR_BYTE_MASK_2;
    private static final int FOUR_BYTE_CONT_2;
    private static final int FOUR_BYTE_SHIFT_2;
    private static final int FOUR_BYTE_RSHIFT_3;
    private static final int FOUR_BYTE_MASK_3;
    private static final int FOUR_BYTE_CONT_3;
    private static final int FOUR_BYTE_SHIFT_3;
    private static final int FOUR_BYTE_RSHIFT_4;
    private static final int FIVE_BYTE_MASK_1;
    private static final int FIVE_BYTE_CONT_1;
    private static final int FIVE_BYTE_SHIFT_1;
    private static final int FIVE_BYTE_RSHIFT_2;
    private static final int FIVE_BYTE_MASK_2;
    private static final int FIVE_BYTE_CONT_2;
    private static final int FIVE_BYTE_SHIFT_2;
    private static final int FIVE_BYTE_RSHIFT_3;
    private static final int FIVE_BYTE_MASK_3;
    private static final int FIVE_BYTE_CONT_3;
    private static final int FIVE_BYTE_SHIFT_3;
    private static final int FIVE_BYTE_RSHIFT_4;
    private static final int FIVE_BYTE_MASK_4;
    private static final int FIVE_BYTE_CONT_4;
    private static final int FIVE_BYTE_RSHIFT_5;
    private static final int STRING_CACHE_SIZE;
    private static final int ENCRYPTED_STRING_COUNT;
    private static final int SITE0_SEED;
    private static final long SITE0_KEY;
    /**
     * Decrypted message text per slot, filled on first use by a; a null entry means that slot has
     * not been decrypted yet.
     */
    private static final String[] stringCache;
    /**
     * Base64 ciphertext per slot, filled by loadEncryptedStrings during class initialization and
     * read by a.
     */
    private static final String[] encryptedStrings;
    /**
     * One instance is thrown by every failing readVarInt call, so its stack trace is the one
     * captured when the class initialized, not at the failing read.
     */
    private static final DecoderException CORRUPTED_VARINT;
    private static long initKey;

    static {
        MAX_STRING_LENGTH = Integer.reverse(-131072); // 32767
        // Slot number handed to stringLengthMessage by writeString, selecting entry 0 of the
        // message tables.
        STRING_SITE_SEED = 0 >>> 104 | 0 << -104; // 0
        // writeString XORs these two values to form the key argument passed along with slot 0.
        STRING_KEY_A = Long.reverse(4247279369947665568L);
        STRING_KEY_B = Long.reverse(8935141660703064064L);
        STRING_ERR_ARGS = Integer.reverse(1073741824); // 2
        STRING_ERR_INDEX_A = Integer.reverse(0); // 0
        STRING_ERR_INDEX_B = 128 >>> 135 | 128 << -135; // 1
        // writeString sends this for a null string; being negative, it takes the five-byte VarInt
        // form.
        NULL_LENGTH = (-1 >>> 224 | -1 << ~224 + 1) & ~0; // -1
        MAX_READ_STRING_LENGTH = (-16777089 >>> 24 | -16777089 << ~24 + 1) & ~0; // 32767
        // A count up to 127 passes the one-byte test in writeVarInt, so an accepted string-array
        // count takes exactly one prefix byte.
        MAX_STRING_ARRAY_LENGTH = Integer.reverse(-33554432); // 127
        // ANDed with ARRAY_SITE_MASK in writeStringArray: 1 & -1 = 1, giving message slot 1.
        ARRAY_SITE_SEED = Integer.reverse(Integer.MIN_VALUE); // 1
        ARRAY_SITE_MASK = (-1 >>> 165 | -1 << -165) & ~0; // -1
        ARRAY_SITE_KEY = Long.reverse(5111970498402800800L);
        ARRAY_ERR_ARGS = Integer.reverse(Integer.MIN_VALUE); // 1
        ARRAY_ERR_INDEX = (0 >>> 82 | 0 << -82) & ~0; // 0
        WRITE_LOOP_START = (0 >>> 177 | 0 << -177) & ~0; // 0
        MAX_READ_ARRAY_LENGTH = Integer.reverse(-33554432); // 127
        // ANDed with READ_SITE_MASK in readStringArray: 2 & -1 = 2, giving message slot 2.
        READ_SITE_SEED = (4096 >>> 139 | 4096 << -139) & ~0; // 2
        READ_SITE_MASK = (-1 >>> 66 | -1 << -66) & ~0; // -1
        READ_SITE_KEY = Long.reverse(5111970498402800800L);
        READ_ERR_ARGS = 16384 >>> 78 | 16384 << ~78 + 1; // 1
        READ_ERR_INDEX = 0 >>> 5 | 0 << ~5 + 1; // 0
        READ_LOOP_START = Integer.reverse(0); // 0
        MAX_BYTE_ARRAY_LENGTH = (-134216705 >>> 123 | -134216705 << -123) & ~0; // 32767
        // Slot 3, used by writeByteArray for its limit message.
        BYTE_SITE_SEED = Integer.reverse(-1073741824); // 3
        BYTE_SITE_KEY_A = Long.reverse(4247279369947665568L);
        BYTE_SITE_KEY_B = Long.reverse(8935141660703064064L);
        BYTE_ERR_ARGS = (64 >>> 70 | 64 << ~70 + 1) & ~0; // 1
        BYTE_ERR_INDEX = (0 >>> 255 | 0 << -255) & ~0; // 0
        MAX_BYTE_READ_LENGTH = Integer.reverse(-131072); // 32767
        // ANDed with BYTE_READ_SITE_SEED_B in readByteArray: 4 & -1 = 4, giving message slot 4.
        BYTE_READ_SITE_SEED_A = Integer.reverse(536870912); // 4
        BYTE_READ_SITE_SEED_B = -1 >>> 116 | -1 << ~116 + 1; // -1
        BYTE_READ_SITE_KEY = Long.reverse(5111970498402800800L);
        BYTE_READ_ERR_ARGS = 134217728 >>> 123 | 134217728 << ~123 + 1; // 1
        BYTE_READ_ERR_INDEX = Integer.reverse(0); // 0
        // VarInt decoding: 7 data bits per byte and 128 as the continuation flag; five bytes carry
        // 35 bits, enough for any 32-bit int.
        VARINT_INIT = Integer.reverse(0); // 0
        VARINT_MAX_BYTES = 41943040 >>> 55 | 41943040 << -55; // 5
        VARINT_LOOP_START = (0 >>> 150 | 0 << ~150 + 1) & ~0; // 0
        VARINT_DATA_MASK = Integer.reverse(-33554432); // 127
        VARINT_SHIFT_STEP = (28 >>> 66 | 28 << ~66 + 1) & ~0; // 7
        VARINT_CONT_MASK = (64 >>> 127 | 64 << -127) & ~0; // 128
        VARINT_CONT_VALUE = (16 >>> 189 | 16 << -189) & ~0; // 128
        // A value fits in one byte when value & -128 is zero, i.e. 0..127, and in two when value &
        // -16384 is zero, i.e. 0..16383; for example 100 takes one byte and 300 takes two.
        ONE_BYTE_LIMIT_MASK = Integer.reverse(33554431); // -128
        TWO_BYTE_LIMIT_MASK = Integer.reverse(262143); // -16384
        TWO_BYTE_DATA_MASK = 33292288 >>> 18 | 33292288 << -18; // 127
        TWO_BYTE_CONT = (8 >>> 92 | 8 << ~92 + 1) & ~0; // 128
        TWO_BYTE_SHIFT = 128 >>> 228 | 128 << ~228 + 1; // 8
        TWO_BYTE_HIGH_SHIFT = Integer.reverse(-536870912); // 7
        WIDE_ONE_BYTE_LIMIT_MASK = -509 >>> 194 | -509 << ~194 + 1; // -128
        WIDE_TWO_BYTE_LIMIT_MASK = Integer.reverse(262143); // -16384
        WIDE_TWO_BYTE_DATA_MASK = (33292288 >>> 114 | 33292288 << ~114 + 1) & ~0; // 127
        WIDE_TWO_BYTE_CONT = 65536 >>> 41 | 65536 << -41; // 128
        WIDE_TWO_BYTE_SHIFT = 8192 >>> 138 | 8192 << ~138 + 1; // 8
        WIDE_TWO_BYTE_HIGH_SHIFT = (14336 >>> 203 | 14336 << ~203 + 1) & ~0; // 7
        // -2097152 clears the low 21 bits, so a zero result means three bytes suffice; the
        // four-byte mask below clears the low 28 bits. A negative value has its sign bit set,
        // fails each test and takes five bytes.
        THREE_BYTE_LIMIT_MASK = -8388605 >>> 98 | -8388605 << ~98 + 1; // -2097152
        THREE_BYTE_MASK_1 = 254 >>> 1 | 254 << ~1 + 1; // 127
        THREE_BYTE_CONT_1 = (32 >>> 62 | 32 << -62) & ~0; // 128
        THREE_BYTE_SHIFT_1 = 8388608 >>> 243 | 8388608 << -243; // 16
        THREE_BYTE_RSHIFT_2 = (-1073741823 >>> 222 | -1073741823 << -222) & ~0; // 7
        THREE_BYTE_MASK_2 = 2130706432 >>> 56 | 2130706432 << ~56 + 1; // 127
        THREE_BYTE_CONT_2 = (1048576 >>> 173 | 1048576 << ~173 + 1) & ~0; // 128
        THREE_BYTE_SHIFT_2 = (1073741824 >>> 251 | 1073741824 << ~251 + 1) & ~0; // 8
        THREE_BYTE_RSHIFT_3 = Integer.reverse(1879048192); // 14
        FOUR_BYTE_LIMIT_MASK = Integer.reverse(15); // -268435456
        FOUR_BYTE_MASK_1 = -268435449 >>> 28 | -268435449 << ~28 + 1; // 127
        FOUR_BYTE_CONT_1 = (32 >>> 158 | 32 << -158) & ~0; // 128
        FOUR_BYTE_SHIFT_1 = 6291456 >>> 242 | 6291456 << -242; // 24
        FOUR_BYTE_RSHIFT_2 = (57344 >>> 77 | 57344 << -77) & ~0; // 7
        FOUR_BYTE_MASK_2 = Integer.reverse(-33554432); // 127
        FOUR_BYTE_CONT_2 = 33554432 >>> 146 | 33554432 << -146; // 128
        FOUR_BYTE_SHIFT_2 = 128 >>> 99 | 128 << -99; // 16
        FOUR_BYTE_RSHIFT_3 = Integer.reverse(1879048192); // 14
        FOUR_BYTE_MASK_3 = 127 >>> 64 | 127 << -64; // 127
        FOUR_BYTE_CONT_3 = 32768 >>> 8 | 32768 << -8; // 128
        FOUR_BYTE_SHIFT_3 = 67108864 >>> 23 | 67108864 << -23; // 8
        FOUR_BYTE_RSHIFT_4 = 84 >>> 98 | 84 << -98; // 21
        FIVE_BYTE_MASK_1 = Integer.reverse(-33554432); // 127
        FIVE_BYTE_CONT_1 = Integer.reverse(16777216); // 128
        FIVE_BYTE_SHIFT_1 = 805306368 >>> 57 | 805306368 << ~57 + 1; // 24
        FIVE_BYTE_RSHIFT_2 = (3670016 >>> 243 | 3670016 << ~243 + 1) & ~0; // 7
        FIVE_BYTE_MASK_2 = Integer.reverse(-33554432); // 127
        FIVE_BYTE_CONT_2 = Integer.reverse(16777216); // 128
        FIVE_BYTE_SHIFT_2 = (128 >>> 3 | 128 << ~3 + 1) & ~0; // 16
        FIVE_BYTE_RSHIFT_3 = Integer.reverse(1879048192); // 14
        FIVE_BYTE_MASK_3 = -33554432 >>> 25 | -33554432 << -25; // 127
        FIVE_BYTE_CONT_3 = (256 >>> 161 | 256 << ~161 + 1) & ~0; // 128
        FIVE_BYTE_SHIFT_3 = Integer.reverse(268435456); // 8
        FIVE_BYTE_RSHIFT_4 = Integer.reverse(-1476395008); // 21
        FIVE_BYTE_MASK_4 = (16646144 >>> 241 | 16646144 << ~241 + 1) & ~0; // 127
        FIVE_BYTE_CONT_4 = (131072 >>> 74 | 131072 << ~74 + 1) & ~0; // 128
        FIVE_BYTE_RSHIFT_5 = Integer.reverse(939524096); // 28
        // Both tables hold six slots, matching the slot numbers 0 through 5 that the six message
        // methods are called with.
        STRING_CACHE_SIZE = Integer.reverse(1610612736); // 6
        ENCRYPTED_STRING_COUNT = Integer.reverse(1610612736); // 6
        // Slot 5, used for the text of the shared corrupted-VarInt exception.
        SITE0_SEED = (1073741825 >>> 158 | 1073741825 << ~158 + 1) & ~0; // 5
        SITE0_KEY = Long.reverse(5111970498402800800L);
        stringCache = new String[STRING_CACHE_SIZE];
        encryptedStrings = new String[ENCRYPTED_STRING_COUNT];
        // Must run after both tables are allocated and before CORRUPTED_VARINT is built, because
        // building that message reads encryptedStrings through a.
        loadEncryptedStrings();
        // Built once here so readVarInt can throw it without allocating or decrypting anything at
        // failure time.
        CORRUPTED_VARINT = new CorruptedFrameException(corruptedVarIntMessage(SITE0_SEED, SITE0_KEY));
    }

    /**
     * Reads a VarInt count and then that many bytes; a count above 32767 throws DecoderException
     * carrying the count.
     */
    public static byte[] readByteArray(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > MAX_BYTE_READ_LENGTH) {
            // Message slot 4 supplies the format; it takes one argument, the offending length.
            String format = byteArrayReadLimitMessage(BYTE_READ_SITE_SEED_A & BYTE_READ_SITE_SEED_B, BYTE_READ_SITE_KEY);
            Object[] args = new Object[BYTE_READ_ERR_ARGS];
            args[BYTE_READ_ERR_INDEX] = length;
            throw new DecoderException(String.format(format, args));
        }
        // A negative count passes the limit check and makes this allocation throw
        // NegativeArraySizeException.
        byte[] bytes = new byte[length];
        // Netty throws IndexOutOfBoundsException here when fewer bytes are readable than the array
        // length, leaving nothing read into it.
        buf.readBytes(bytes);
        return bytes;
    }

    /**
     * The limit counts UTF-16 chars from s.length(), while readString's limit counts UTF-8 bytes;
     * for example "é" is one char but two bytes.
     */
    public static void writeString(ByteBuf buf, @Nullable String s, int maxLength) {
        if (s != null) {
            if (s.length() > maxLength) {
                // Message slot 0 supplies the format, which takes two arguments.
                String format = stringLengthMessage(STRING_SITE_SEED, STRING_KEY_A ^ STRING_KEY_B);
                Object[] args = new Object[STRING_ERR_ARGS];
                // Arguments go in this order: the limit first, then the actual char count.
                args[STRING_ERR_INDEX_A] = maxLength;
                args[STRING_ERR_INDEX_B] = s.length();
                throw new DecoderException(String.format(format, args));
            }
            // The string is encoded before the prefix is written because the prefix is the encoded
            // byte count, not the char count.
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        } else {
            // a null string is written as length -1
            writeVarInt(buf, NULL_LENGTH);
        }
    }

    // writes VarInts that need three or more bytes, or falls back to the shorter forms
    private static void writeVarIntWide(ByteBuf buf, int value) {
        if ((value & WIDE_ONE_BYTE_LIMIT_MASK) == 0) {
            buf.writeByte(value);
        } else if ((value & WIDE_TWO_BYTE_LIMIT_MASK) == 0) {
            buf.writeShort((value & WIDE_TWO_BYTE_DATA_MASK | WIDE_TWO_BYTE_CONT) << WIDE_TWO_BYTE_SHIFT
                    | value >>> WIDE_TWO_BYTE_HIGH_SHIFT);
        } else if ((value & THREE_BYTE_LIMIT_MASK) == 0) {
            // Three-byte form, low group first: for 20000 the groups are 32, 28 and 1, giving
            // medium 0xA09C01, written big-endian as A0 9C 01, and 32 + 28*128 + 1*16384 = 20000.
            buf.writeMedium((value & THREE_BYTE_MASK_1 | THREE_BYTE_CONT_1) << THREE_BYTE_SHIFT_1
                    | (value >>> THREE_BYTE_RSHIFT_2 & THREE_BYTE_MASK_2 | THREE_BYTE_CONT_2) << THREE_BYTE_SHIFT_2
                    | value >>> THREE_BYTE_RSHIFT_3);
        } else if ((value & FOUR_BYTE_LIMIT_MASK) == 0) {
            // Four-byte form: the low three 7-bit groups take bits 24, 16 and 8 with their
            // continuation flags, and value >>> 21 fills the last byte unflagged.
            buf.writeInt((value & FOUR_BYTE_MASK_1 | FOUR_BYTE_CONT_1) << FOUR_BYTE_SHIFT_1
                    | (value >>> FOUR_BYTE_RSHIFT_2 & FOUR_BYTE_MASK_2 | FOUR_BYTE_CONT_2) << FOUR_BYTE_SHIFT_2
                    | (value >>> FOUR_BYTE_RSHIFT_3 & FOUR_BYTE_MASK_3 | FOUR_BYTE_CONT_3) << FOUR_BYTE_SHIFT_3
                    | value >>> FOUR_BYTE_RSHIFT_4);
        } else {
            // Five-byte form: this int carries the low four groups, each flagged as continuing, so
            // that the next byte completes the VarInt.
            buf.writeInt((value & FIVE_BYTE_MASK_1 | FIVE_BYTE_CONT_1) << FIVE_BYTE_SHIFT_1
                    | (value >>> FIVE_BYTE_RSHIFT_2 & FIVE_BYTE_MASK_2 | FIVE_BYTE_CONT_2) << FIVE_BYTE_SHIFT_2
                    | (value >>> FIVE_BYTE_RSHIFT_3 & FIVE_BYTE_MASK_3 | FIVE_BYTE_CONT_3) << FIVE_BYTE_SHIFT_3
                    | (value >>> FIVE_BYTE_RSHIFT_4 & FIVE_BYTE_MASK_4 | FIVE_BYTE_CONT_4));
            // Last byte holds the top 4 bits with no flag; for -1 the whole encoding is FF FF FF
            // FF 0F.
            buf.writeByte(value >>> FIVE_BYTE_RSHIFT_5);
        }
    }

    /**
     * Writes a VarInt count followed by each element through writeString with the default limit,
     * so a null element becomes the -1 marker; more than 127 elements throws before anything is
     * written.
     */
    public static void writeStringArray(ByteBuf buf, String[] strings) {
        if (strings.length > MAX_STRING_ARRAY_LENGTH) {
            // Message slot 1 supplies the format, with the array length as its one argument.
            String format = stringArrayWriteLimitMessage(ARRAY_SITE_SEED & ARRAY_SITE_MASK, ARRAY_SITE_KEY);
            Object[] args = new Object[ARRAY_ERR_ARGS];
            args[ARRAY_ERR_INDEX] = strings.length;
            throw new DecoderException(String.format(format, args));
        }
        writeVarInt(buf, strings.length);
        String[] values = strings;
        int length = values.length;
        for (int index = WRITE_LOOP_START; index < length; index++) {
            writeString(buf, values[index]);
        }
    }

    /**
     * Uses 32767 as the byte limit; returns null for the -1 marker or for a length that fails the
     * checks in readString(buf, maxLength).
     */
    @Nullable
    public static String readString(ByteBuf buf) {
        return readString(buf, MAX_READ_STRING_LENGTH);
    }

    /**
     * Writes a VarInt length then the raw bytes; more than 32767 bytes throws DecoderException
     * before anything is written, using message slot 3.
     */
    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        if (bytes.length > MAX_BYTE_ARRAY_LENGTH) {
            String format = byteArrayWriteLimitMessage(BYTE_SITE_SEED, BYTE_SITE_KEY_A ^ BYTE_SITE_KEY_B);
            Object[] args = new Object[BYTE_ERR_ARGS];
            args[BYTE_ERR_INDEX] = bytes.length;
            throw new DecoderException(String.format(format, args));
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * Reads a VarInt byte count and decodes that many bytes as UTF-8, returning null when the
     * count is negative, above maxLength or not yet fully readable.
     */
    @Nullable
    public static String readString(ByteBuf buf, int maxLength) {
        int length = readVarInt(buf);
        // A zero count passes and yields a zero-length string; -1, as written for null, fails the
        // first test and skips nothing.
        if (length >= 0 && length <= maxLength && buf.readableBytes() >= length) {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        // skip oversized or incomplete strings when their bytes are available
        if (length > 0 && buf.isReadable(length)) {
            // For example, a count of 10 with only 4 readable bytes skips nothing and returns
            // null, leaving the reader index just past the prefix.
            buf.skipBytes(length);
        }
        return null;
    }

    /**
     * Writes value as a little-endian base-128 VarInt, handling one and two bytes here and passing
     * longer or negative values on.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        if ((value & ONE_BYTE_LIMIT_MASK) == 0) {
            buf.writeByte(value);
        } else if ((value & TWO_BYTE_LIMIT_MASK) == 0) {
            // For 300: 300 & 127 = 44, | 128 = 172 (0xAC), shifted up 8, OR 300 >>> 7 = 2, so the
            // short 0xAC02 goes out big-endian as AC 02.
            buf.writeShort((value & TWO_BYTE_DATA_MASK | TWO_BYTE_CONT) << TWO_BYTE_SHIFT | value >>> TWO_BYTE_HIGH_SHIFT);
        } else {
            writeVarIntWide(buf, value);
        }
    }

    /**
     * Run once from the static block to fill the six encryptedStrings slots; any failure is
     * rethrown unchanged.
     */
    private static void loadEncryptedStrings() {
        try {
            initKey = 372331877358014300L;
            long key = initKey ^ 0xa1b889df044b734bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 big-endian bytes: byte i is (key << 8i) >>> 56, so for
            // 0x0102030405060708 byte 1 is 0x02.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key bytes go through DESKeySpec.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With parts set to 1 the loop runs once, taking case 0, which fills slots 0 through
            // 5.
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encryptedStrings[0] = StringVault.unwrap("",
                                (byte) 44, 70);
                        encryptedStrings[1] = StringLedger.decode("",
                                (byte) 44, 65);
                        encryptedStrings[2] = StringStore.unmask("",
                                (byte) 44, 66);
                        encryptedStrings[3] = StringPool.unscramble("",
                                (byte) 44, 67);
                        encryptedStrings[4] = StringShelf.reveal("",
                                (byte) 44, 68);
                        encryptedStrings[5] = StringCrate.unwrap("",
                                (byte) 44, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringChest.unscramble("",
                                (byte) 44, 67);
                        encryptedStrings[1] = StringDepot.unmask("",
                                (byte) 44, 66);
                        encryptedStrings[2] = StringArchive.restore("",
                                (byte) 44, 69);
                        encryptedStrings[3] = StringPool.reveal("",
                                (byte) 44, 68);
                        encryptedStrings[4] = StringBundle.restore("",
                                (byte) 44, 69);
                        encryptedStrings[5] = StringStore.unscramble("",
                                (byte) 44, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringRecord.unwrap("",
                                (byte) 44, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringTable.reveal("",
                                (byte) 44, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping; since this runs in the static
            // initializer, a non-Error failure reaches callers as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // bootstrap that links call sites to the string decryptor a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite whose target is a static method of this class, adapted by
        // asType to the type the call site asks for; any failure becomes a RuntimeException naming
        // the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(PacketCodec2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringLibrary.decode("",
                    (byte) 106, 65), PacketCodec2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringRegistry.restore("",
                    (byte) 106, 69) + name + StringCatalog.unmask("", (byte) 106, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Reads a VarInt count then that many strings with the default limit, so elements can be null;
     * a count above 127 throws using message slot 2.
     */
    public static String[] readStringArray(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > MAX_READ_ARRAY_LENGTH) {
            String format = stringArrayReadLimitMessage(READ_SITE_SEED & READ_SITE_MASK, READ_SITE_KEY);
            Object[] args = new Object[READ_ERR_ARGS];
            args[READ_ERR_INDEX] = length;
            throw new DecoderException(String.format(format, args));
        }
        // A negative count passes the limit check and makes this allocation throw
        // NegativeArraySizeException.
        String[] strings = new String[length];
        for (int index = READ_LOOP_START; index < length; index++) {
            strings[index] = readString(buf);
        }
        return strings;
    }

    // decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with fixed values; the result keys the cipher for this slot only.
        long derivedKey = key ^ 0x3eL ^ 0xa1b889df044b734bL;
        // Decryption happens on the first request for a slot; later calls return the cached text.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException.
                throw new RuntimeException(StringStore.unwrap("",
                        (byte) 24, 70));
            }
            // Same big-endian split of the 64-bit key into 8 bytes as loadEncryptedStrings uses.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8 before
            // caching it.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Decodes a little-endian base-128 VarInt: for AC 02, the first byte adds 44 and continues,
     * the second adds 2 << 7 = 256 and stops, returning 300.
     */
    public static int readVarInt(ByteBuf buf) {
        int value = VARINT_INIT;
        // Caps the loop at five bytes or at what is readable, whichever is smaller, so it never
        // reads past the buffer.
        int maxBytes = Math.min(VARINT_MAX_BYTES, buf.readableBytes());
        for (int index = VARINT_LOOP_START; index < maxBytes; index++) {
            byte read = buf.readByte();
            // For the fifth byte the shift is 28, so only its low 4 bits fit in the int and higher
            // bits are dropped.
            value |= (read & VARINT_DATA_MASK) << index * VARINT_SHIFT_STEP;
            if ((read & VARINT_CONT_MASK) != VARINT_CONT_VALUE) {
                return value;
            }
        }
        // Reached when five flagged bytes appear, when the buffer runs out mid-VarInt, or at once
        // on an empty buffer; bytes already read stay consumed.
        throw CORRUPTED_VARINT;
    }

    /**
     * Uses 32767 as the char limit.
     */
    public static void writeString(ByteBuf buf, @Nullable String s) {
        writeString(buf, s, MAX_STRING_LENGTH);
    }

    /**
     * The unchecked cast lets a checked throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw, as this method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and calls its target with the given slot and key, returning the
     * decrypted text.
     */
    private static String corruptedVarIntMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap handle with a lookup, a name and siteType(), and keeps the
                // verified call site in cell 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // Stores the linkage failure so later calls rethrow the same error instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String type that Linkage.site checked
            // when the site was made.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes any throwable through unchanged, checked ones included.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the handle to a static method with bootstrapType's signature; all six
     * message methods share it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketCodec2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError before being
                // stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a(int, long) returning String, the type each linked call site must have.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as corruptedVarIntMessage on cell 2; readByteArray calls it with slot
     * 4.
     */
    private static String byteArrayReadLimitMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern on cell 3; writeString calls it with slot 0.
     */
    private static String stringLengthMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern on cell 4; writeStringArray calls it with slot 1.
     */
    private static String stringArrayWriteLimitMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern on cell 5; writeByteArray calls it with slot 3.
     */
    private static String byteArrayWriteLimitMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern on cell 6; readStringArray calls it with slot 2.
     */
    private static String stringArrayReadLimitMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Cells 0 and 2 to 6 hold call sites for the message methods and cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Holds either the linked object or the error that linking produced, as keep is given one
         * or the other.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry; reading the cell back gives every racing
         * thread that same winner.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored error on each call, so a cell that failed to link keeps failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: its own LinkageError cause if it has one,
         * otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, or
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Keeps the original cause, or the exception itself when it has none, so the root
            // failure stays visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
