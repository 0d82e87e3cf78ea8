/*
 * Reads and writes length-prefixed data on Netty ByteBufs: variable-length ints, byte arrays and
 * arrays of nullable strings, with each length checked against a limit held in a static field.
 * Every limit, mask and shift count is a static int or long set once in the static initializer.
 * That initializer also builds a DES key and cipher, fills encryptedStrings, and then creates the
 * shared exception that readVarInt throws. Error texts come from the linkedString methods. The
 * first call to each one binds a MutableCallSite through the bootstrap method c and caches the
 * outcome, success or failure, in a CallSiteLinker cell. Later calls reuse that cell.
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
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every member, including the nested CallSiteLinker, is static, so callers use the methods
 * directly without an instance.
 */
public class ByteBufCodec5 {
    // Constant pool, filled in the static initializer.
    private static int varIntFullFiveByteThirdContinueBit;
    private static int zeroOffset;
    private static int varIntFullThreeByteFirstSegmentMask;
    private static int varInt2ByteLimit;
    private static int varIntFullFiveByteSecondSourceShift;
    private static int lengthCheckSite;
    private static int stringCheckSecondIndex;
    private static int varIntFullFourByteTailShift;
    private static int varIntFullFourByteSecondContinueBit;
    private static int varIntFullThreeByteFirstShift;
    private static int varIntShiftBits;
    /**
     * Allocated in the static initializer with decryptedStringCount slots.
     */
    private static String[] decryptedStrings;
    private static int byteArrayFormatIndex;
    private static int varIntFullFiveByteThirdShift;
    private static int stringCheckArgCount;
    private static int maxByteArrayLimit;
    private static int zeroIndex2;
    private static int errorSiteCode;
    /**
     * Allocated with encryptedStringCount slots before decryptStrings runs, because decryptStrings
     * stores straight into indexes 0 through 5. With fewer than six slots the initializer would
     * throw ArrayIndexOutOfBoundsException and the class would fail to load.
     */
    private static String[] encryptedStrings;
    private static int writeShortMask;
    private static int stringCheckFirstIndex;
    private static int varIntFullThreeByteTailShift;
    private static int varIntFullThreeByteSecondContinueBit;
    private static int varIntFullThreeByteSecondShift;
    private static int varIntFullThreeByteMask;
    private static int varIntFullFourByteThirdSegmentMask;
    private static int varIntFullThreeByteSecondSourceShift;
    private static int varIntFullFiveByteThirdSegmentMask;
    private static long errorSiteKeyB;
    private static int stringArrayWriteStart;
    private static int varIntFullFiveByteSecondSegmentMask;
    private static int varIntFullFourByteThirdShift;
    private static int maxStringArrayLength;
    private static int varIntFullTwoByteSegmentMask;
    private static int varIntFullThreeByteSecondSegmentMask;
    /**
     * Assigned inside decryptStrings, where it is XORed with a fixed long to give the eight key
     * bytes.
     */
    private static long seed;
    private static int varIntFullFourByteMask;
    private static int varIntFullFiveByteFourthSourceShift;
    private static int varIntFullFiveByteSecondShift;
    private static int varIntFullTwoByteMask;
    private static int stringCheckMask;
    private static int varIntShiftShort;
    private static int varIntFullTwoByteTailShift;
    private static int varIntContinueValue;
    private static int varIntFullFourByteThirdContinueBit;
    private static int varIntFullFourByteFirstContinueBit;
    private static int maxStringLength;
    private static int varIntContinueMask;
    private static int varIntFullFiveByteFourthSegmentMask;
    private static int stringCheckSiteMask;
    private static int varIntFullFiveByteFirstContinueBit;
    private static long lengthCheckKey;
    private static int varIntFullFourByteThirdSourceShift;
    private static int varIntSeed;
    private static int encryptedStringCount;
    private static int lengthCheckArgCount;
    private static int writeShortShiftA;
    private static int varIntFullFourByteSecondSourceShift;
    private static int stringCheckSite;
    private static long longKeyC;
    private static int varIntFullFourByteSecondSegmentMask;
    private static int lengthCheckIndex;
    private static long longKeyD;
    private static int writeLimitB;
    private static int varIntFullFourByteSecondShift;
    private static int varIntFullFiveByteFirstShift;
    private static int formatArgCount;
    private static int varIntFullFourByteFirstShift;
    private static int varIntFullTwoByteShift;
    private static long decryptKeyC;
    private static int formatArgCount2;
    private static int maxIntLimit2;
    private static int varIntFullFiveByteTailShift;
    private static int lengthCheckLimit;
    private static int stringArrayFormatIndex;
    private static long errorSiteKeyA;
    private static int decryptedStringCount;
    private static int varIntFullOneByteMask;
    private static int maxStringTooLong;
    private static int maxMaskB;
    private static int varInt1ByteLimit;
    private static int varIntFullFourByteFirstSegmentMask;
    private static int formatArgCount3;
    private static int varIntFullFiveByteSecondContinueBit;
    private static int varIntFullFiveByteFourthContinueBit;
    private static int varIntFullThreeByteFirstContinueBit;
    private static int writeShortMaskB;
    private static long stringCheckKey;
    private static int defaultStringLimit;
    private static int fullMask;
    private static int varIntMaxBytes;
    private static int varIntStartIndex;
    private static int varIntValueMask;
    private static int varIntFullTwoByteContinueBit;
    private static int varIntFullFiveByteFirstSegmentMask;
    private static int varIntFullFiveByteThirdSourceShift;
    private static int decryptSiteLength;
    /**
     * Created once in the static initializer and reused by every failing readVarInt call, so all
     * such failures throw this same instance.
     */
    private static final DecoderException tooLongVarIntException;

    static {
        // Each value here comes either from Integer.reverse or Long.reverse, or from a
        // rotate-right written as x >>> n | x << -n. The form ~n + 1 equals -n, so it is the same
        // rotation. Java masks int shift distances to their low five bits, so distances above 31
        // wrap around, and a trailing & ~0 leaves the value unchanged.
        maxStringLength = Integer.reverse(-131072);
        stringCheckSite = Integer.reverse(0);
        stringCheckSiteMask = Integer.reverse(-1);
        stringCheckKey = Long.reverse(-4456493743556242766L);
        stringCheckArgCount = 1048576 >>> 19 | 1048576 << ~19 + 1;
        stringCheckFirstIndex = Integer.reverse(0);
        stringCheckSecondIndex = (32 >>> 165 | 32 << ~165 + 1) & ~0;
        stringCheckMask = Integer.reverse(-1);
        defaultStringLimit = Integer.reverse(-131072);
        maxStringArrayLength = 254 >>> 161 | 254 << ~161 + 1;
        maxIntLimit2 = 8388608 >>> 215 | 8388608 << -215;
        maxMaskB = Integer.reverse(-1);
        longKeyD = Long.reverse(-4456493743556242766L);
        formatArgCount3 = 131072 >>> 145 | 131072 << -145;
        stringArrayFormatIndex = Integer.reverse(0);
        stringArrayWriteStart = Integer.reverse(0);
        maxStringTooLong = Integer.reverse(-33554432);
        writeLimitB = Integer.reverse(1073741824);
        fullMask = Integer.reverse(-1);
        errorSiteKeyB = Long.reverse(-4456493743556242766L);
        formatArgCount2 = (4 >>> 194 | 4 << ~194 + 1) & ~0;
        zeroIndex2 = (0 >>> 0 | 0 << -0) & ~0;
        zeroOffset = (0 >>> 54 | 0 << ~54 + 1) & ~0;
        lengthCheckLimit = Integer.reverse(-131072);
        lengthCheckSite = Integer.reverse(-1073741824);
        lengthCheckKey = Long.reverse(-4456493743556242766L);
        lengthCheckArgCount = Integer.reverse(Integer.MIN_VALUE);
        lengthCheckIndex = Integer.reverse(0);
        maxByteArrayLimit = Integer.reverse(-131072);
        errorSiteCode = Integer.reverse(536870912);
        errorSiteKeyA = Long.reverse(-3880032991252819278L);
        longKeyC = Long.reverse(576460752303423488L);
        formatArgCount = (65536 >>> 112 | 65536 << -112) & ~0;
        byteArrayFormatIndex = Integer.reverse(0);
        varIntSeed = 0 >>> 31 | 0 << ~31 + 1;
        varIntMaxBytes = Integer.reverse(-1610612736);
        varIntStartIndex = Integer.reverse(0);
        varIntValueMask = Integer.reverse(-33554432);
        varIntShiftBits = Integer.reverse(-536870912);
        varIntContinueMask = Integer.reverse(16777216);
        varIntContinueValue = Integer.reverse(16777216);
        varInt1ByteLimit = Integer.reverse(33554431);
        varInt2ByteLimit = Integer.reverse(262143);
        varIntShiftShort = Integer.reverse(-33554432);
        writeShortMask = Integer.reverse(16777216);
        writeShortShiftA = Integer.reverse(268435456);
        writeShortMaskB = Integer.reverse(-536870912);
        varIntFullOneByteMask = Integer.reverse(33554431);
        varIntFullTwoByteMask = Integer.reverse(262143);
        varIntFullTwoByteSegmentMask = 508 >>> 34 | 508 << ~34 + 1;
        varIntFullTwoByteContinueBit = Integer.reverse(16777216);
        varIntFullTwoByteShift = (4 >>> 255 | 4 << -255) & ~0;
        varIntFullTwoByteTailShift = Integer.reverse(-536870912);
        varIntFullThreeByteMask = (536608768 >>> 125 | 536608768 << ~125 + 1) & ~0;
        varIntFullThreeByteFirstSegmentMask = (16256 >>> 71 | 16256 << -71) & ~0;
        varIntFullThreeByteFirstContinueBit = 134217728 >>> 180 | 134217728 << ~180 + 1;
        varIntFullThreeByteFirstShift = 32768 >>> 75 | 32768 << ~75 + 1;
        varIntFullThreeByteSecondSourceShift = 3670016 >>> 179 | 3670016 << -179;
        varIntFullThreeByteSecondSegmentMask = Integer.reverse(-33554432);
        varIntFullThreeByteSecondContinueBit = 4194304 >>> 239 | 4194304 << ~239 + 1;
        varIntFullThreeByteSecondShift = 512 >>> 134 | 512 << ~134 + 1;
        varIntFullThreeByteTailShift = Integer.reverse(1879048192);
        varIntFullFourByteMask = Integer.reverse(15);
        varIntFullFourByteFirstSegmentMask = 1040384 >>> 109 | 1040384 << ~109 + 1;
        varIntFullFourByteFirstContinueBit = (256 >>> 97 | 256 << ~97 + 1) & ~0;
        varIntFullFourByteFirstShift = 805306368 >>> 153 | 805306368 << ~153 + 1;
        varIntFullFourByteSecondSourceShift = Integer.reverse(-536870912);
        varIntFullFourByteSecondSegmentMask = Integer.reverse(-33554432);
        varIntFullFourByteSecondContinueBit = Integer.reverse(16777216);
        varIntFullFourByteSecondShift = Integer.reverse(134217728);
        varIntFullFourByteThirdSourceShift = Integer.reverse(1879048192);
        varIntFullFourByteThirdSegmentMask = 8323072 >>> 16 | 8323072 << -16;
        varIntFullFourByteThirdContinueBit = Integer.reverse(16777216);
        varIntFullFourByteThirdShift = 8 >>> 0 | 8 << -0;
        varIntFullFourByteTailShift = Integer.reverse(-1476395008);
        varIntFullFiveByteFirstSegmentMask = Integer.reverse(-33554432);
        varIntFullFiveByteFirstContinueBit = (4194304 >>> 143 | 4194304 << -143) & ~0;
        varIntFullFiveByteFirstShift = (384 >>> 132 | 384 << -132) & ~0;
        varIntFullFiveByteSecondSourceShift = Integer.reverse(-536870912);
        varIntFullFiveByteSecondSegmentMask = (1016 >>> 195 | 1016 << ~195 + 1) & ~0;
        varIntFullFiveByteSecondContinueBit = Integer.reverse(16777216);
        varIntFullFiveByteSecondShift = 536870912 >>> 121 | 536870912 << ~121 + 1;
        varIntFullFiveByteThirdSourceShift = Integer.reverse(1879048192);
        varIntFullFiveByteThirdSegmentMask = 508 >>> 34 | 508 << -34;
        varIntFullFiveByteThirdContinueBit = Integer.reverse(16777216);
        varIntFullFiveByteThirdShift = 536870912 >>> 186 | 536870912 << -186;
        varIntFullFiveByteFourthSourceShift = (1376256 >>> 112 | 1376256 << -112) & ~0;
        varIntFullFiveByteFourthSegmentMask = Integer.reverse(-33554432);
        varIntFullFiveByteFourthContinueBit = Integer.reverse(16777216);
        varIntFullFiveByteTailShift = Integer.reverse(939524096);
        decryptedStringCount = Integer.reverse(1610612736);
        encryptedStringCount = Integer.reverse(1610612736);
        decryptSiteLength = (-2147483646 >>> 31 | -2147483646 << ~31 + 1) & ~0;
        decryptKeyC = Long.reverse(-4456493743556242766L);
        // Both tables must exist before decryptStrings is called, since it writes into
        // encryptedStrings by index.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // A security failure becomes ExceptionInInitializerError, so the class fails to initialize
        // and any later use of it throws NoClassDefFoundError instead.
        try {
            decryptStrings();
        } catch (GeneralSecurityException exception) {
            throw new ExceptionInInitializerError(exception);
        }
        // Assigned last because the field is final and needs its message. Calling linkedString0
        // here links cell 0 during class initialization, so a linking failure also aborts loading
        // the class.
        tooLongVarIntException = new CorruptedFrameException(linkedString0(decryptSiteLength, decryptKeyC));
    }

    /**
     * Reads a varint length, then exactly that many bytes into a new array. If fewer than len
     * bytes remain, Netty's readBytes throws IndexOutOfBoundsException, and the length prefix has
     * already been consumed by then.
     */
    public static byte[] readByteArray(ByteBuf buf) {
        int len = readVarInt(buf);
        // The limit is checked before the array is allocated, so an oversized prefix is rejected
        // without reserving memory. The message is a format string from linkedString1 filled with
        // the rejected length.
        if (len > maxByteArrayLimit) {
            throw new DecoderException(String.format(linkedString1(errorSiteCode, errorSiteKeyA ^ longKeyC), len));
        }
        byte[] byteArray = new byte[len];
        buf.readBytes(byteArray);
        return byteArray;
    }

    /**
     * Reads a varint count, rejects counts above maxStringTooLong, then reads that many strings in
     * wire order through readNullableString, so elements may come back null. The array is
     * allocated at the full count before any string is read.
     */
    public static String[] readStringArray(ByteBuf buf) {
        int len = readVarInt(buf);
        if (len > maxStringTooLong) {
            throw new DecoderException(String.format(linkedString2(writeLimitB & fullMask, errorSiteKeyB), len));
        }
        String[] stringArray = new String[len];
        // zeroOffset is a rotation of zero and therefore 0, so every slot from the first to len -
        // 1 is filled.
        for (int i = zeroOffset; i < len; i++) {
            stringArray[i] = readNullableString(buf);
        }
        return stringArray;
    }

    /**
     * The count is checked before anything is written, so a rejected array leaves buf untouched.
     * This path throws DecoderException even though it is encoding. A null array throws
     * NullPointerException at string.length.
     */
    public static void writeStringArray(ByteBuf buf, String[] string) {
        if (string.length > maxStringArrayLength) {
            throw new DecoderException(String.format(linkedString3(maxIntLimit2 & maxMaskB, longKeyD), string.length));
        }
        // The count goes out first so that readStringArray on the other side knows how many
        // elements follow. Each element is then written in order, and null elements are passed to
        // writeNullableString unchanged.
        writeVarInt(buf, string.length);
        for (@Nullable String s : string) {
            writeNullableString(buf, s);
        }
    }

    /**
     * Builds the result little-end first: byte i contributes its masked value bits shifted left by
     * i * varIntShiftBits. The method stops at the first byte whose continuation bits do not equal
     * varIntContinueValue. varIntSeed is a rotation of zero and so is 0. For example, a first byte
     * b that ends the loop yields (b & varIntValueMask) after consuming exactly one byte.
     */
    public static int readVarInt(ByteBuf buf) {
        int out = varIntSeed;
        // Capping at readableBytes means readByte never runs past the buffer. As a result, a
        // truncated value and one longer than varIntMaxBytes both end at the same throw below.
        int bytes = Math.min(varIntMaxBytes, buf.readableBytes());
        for (int i = varIntStartIndex; i < bytes; i++) {
            byte in = buf.readByte();
            // in is a signed byte promoted to int with sign extension before masking, so
            // varIntValueMask alone decides which bits survive into out.
            out |= (in & varIntValueMask) << (i * varIntShiftBits);
            if ((in & varIntContinueMask) != varIntContinueValue) {
                return out;
            }
        }
        // The bytes already read stay consumed, because the reader index is not restored before
        // throwing.
        throw tooLongVarIntException;
    }

    /**
     * Delegates with defaultStringLimit as the length cap handed to readStringWithLimit.
     */
    public static @Nullable String readNullableString(ByteBuf buf) {
        return readStringWithLimit(buf, defaultStringLimit);
    }

    /**
     * Picks the shortest encoding by testing which bits of value are set. If no bit of
     * varInt1ByteLimit is set, one byte is written. If no bit of varInt2ByteLimit is set, two
     * bytes are written. Anything else goes to writeVarIntFull.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        if ((value & varInt1ByteLimit) == 0) {
            // Netty's writeByte keeps only the low eight bits of the int.
            buf.writeByte(value);
        } else if ((value & varInt2ByteLimit) == 0) {
            // writeShort is big-endian, so the high half of the short goes out first. That half is
            // the masked low segment ORed with writeShortMask and shifted up by writeShortShiftA.
            // The second byte comes from value >>> writeShortMaskB.
            buf.writeShort(((value & varIntShiftShort) | writeShortMask) << writeShortShiftA | (value >>> writeShortMaskB));
        } else {
            writeVarIntFull(buf, value);
        }
    }

    /**
     * Passes maxStringLength as the cap; value may be null, and writeString receives it as is.
     */
    public static void writeNullableString(ByteBuf buf, @Nullable String value) {
        writeString(buf, value, maxStringLength);
    }

    /**
     * Builds a Cipher and a SecretKeyFactory from algorithm names assembled from byte arrays. It
     * derives an 8-byte DES key from seed, initializes the cipher for decryption, then fills
     * encryptedStrings through static decode calls. The declared checked exceptions all extend
     * GeneralSecurityException, which the initializer catches.
     */
    private static void decryptStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        seed = 5569310054481060947L;
        // The key material is this XOR rather than seed itself, so changing either constant
        // changes every key byte.
        long adjusted = seed ^ 0xa2edb868bfd9b6bbL;
        String instance = new String(new byte[]{(byte) (66 + 2), 69, (byte) (4 + 79), (byte) (23 + 24), (byte) (14 + 53), (byte) (29 + 37), (byte) (7 + 60), 47, (byte) (58 + 22), (byte) (12 + 63), (byte) (21 + 46), (byte) (44 + 39), (byte) (27 + 26), (byte) (9 + 71), (byte) (95 + 2), (byte) (95 + 5), (byte) (95 + 5), (byte) (49 + 56), (byte) (71 + 39), (byte) (9 + 94)}, StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(instance);
        String skFactory = new String(new byte[]{68, (byte) (62 + 7), 83}, StandardCharsets.UTF_8);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(skFactory);
        byte[] keyBytes = new byte[8];
        // The key bytes come out in big-endian order. For i = 1, shifting left by 8 drops the top
        // byte, and >>> 56 then leaves bits 55 to 48 of adjusted.
        keyBytes[0] = (byte) (adjusted >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (adjusted << i * 8 >>> 56);
        }
        // DESKeySpec reads the first eight bytes of keyBytes and would throw InvalidKeyException
        // if the array were shorter.
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        javax.crypto.SecretKey secretKey = keyFactory.generateSecret(keySpec);
        // The IV is eight zero bytes, so the cipher state depends only on the key.
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
        // An unsuitable key or IV throws here, and the exception travels out of the initializer
        // wrapped in ExceptionInInitializerError.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        // termIndex bounds the step counter that drives the switch; each step runs one case and
        // ignores values without a case.
        int termIndex = 1;
        for (int step = 0; step < termIndex; step++) {
            switch (step) {
                case 0 -> {
                    // Each entry comes from a different helper's static decode, given the same
                    // byte argument and a small int. Entries are stored by fixed index, so a later
                    // assignment to the same index would replace an earlier one.
                    encryptedStrings[0] = StringDecoderB3.decode("\u01a0\u01a0\u01ae\u01d0\u01af\u0192\u01a5\u01a7\u01a5\u0196\u01b5\u01b7\u019c\u01b2\u01da\u01ce\u01c1\u01cf\u01c7\u01c7\u01bf\u01a3\u01a8\u01e4\u01b5\u01e4\u01b7\u01bc\u01a2\u01e9\u01ee\u01cf\u01e9\u01b2\u01f7\u01c5\u01f8\u01ec\u01e4\u01b3\u01d8\u01c7\u01db\u01f6\u01c8\u01d9\u01f0\u01fb\u01df\u01dc\u0201\u01ef\u01ff\u0209\u01fa\u01f5\u01eb\u01cb\u01f9\u01e1\u0208\u0203\u01cc\u01df\u01fc\u01e9\u01f6\u020b\u01e6\u0218\u01ed\u020b\u01fa\u01f6\u01d5\u01e3", (byte) 110, 66);
                    encryptedStrings[1] = StringDecoderJ2.decode("\u01a0\u01a0\u01ae\u01d0\u01af\u0192\u01a5\u01a7\u01a5\u0196\u01b3\u01ce\u01da\u01b4\u019c\u01a2\u01a0\u01ae\u01dd\u01a5\u01bf\u01a2\u01a5\u01e8\u01cb\u01cb\u01dd\u01c1\u01c8\u01b9\u01a4\u01b3\u01a6\u01e8\u01b6\u01d5\u01e5\u01e8\u01cc\u01fc\u01db\u01d6\u01d3\u01f8\u01fa\u01ba\u01c1\u01e0\u01c1\u01c0\u01bf\u01e5\u01df\u01f6\u01d6\u01f9\u01f8\u01d8\u0200\u01db\u01fc\u01fc\u01cc\u01cc\u01fd\u01d1\u0203\u0212\u01d4\u0201\u01f1\u01ee\u01f1\u01e9\u01f1\u01f9\u01dc\u01dd\u01f2\u01f1\u0205\u020f\u0217\u0222\u021c\u0224\u01fa\u0202\u01ff\u0220\u01fa\u021e\u0200\u0211\u020a\u0232", (byte) 110, 66);
                    encryptedStrings[2] = StringDecoderN2.decode("\u0190\u01b3\u0195\u01d6\u0196\u01a2\u01cc\u01d4\u01c4\u01bd\u01d1\u0197\u01bb\u01aa\u019c\u01b1\u01e5\u01a0\u01be\u01bc\u01a0\u01dc\u019c\u01b8\u01ba\u01dd\u01d8\u01cf\u01e5\u01ab\u01ab\u01c0\u01e7\u01dd\u01de\u01d6\u01f4\u01c4\u01cd\u01d1\u01bc\u01b3\u01bb\u01f3\u01b8\u01d3\u01c2\u01fd\u01d1\u01cd\u01f8\u0205\u01d2\u01de\u01e9\u0209\u01fa\u01c8\u01e6\u01c1\u01ec\u01cb\u01e8\u01d1\u0202\u01fe\u0200\u01e7\u01f0\u01f7\u01ee\u01da\u01e4\u020f\u021a\u0211\u0213\u0218\u01de\u0224\u01fc\u0205\u01fb\u0201\u0229\u021d\u01e6\u020c\u01f8\u01e9\u0218\u022f\u022a\u0212\u01f1\u0226", (byte) 110, 65);
                    encryptedStrings[3] = MessageDecoderF.decode("\u0544\u0544\u0552\u0574\u0553\u0536\u0549\u054b\u0549\u053a\u0557\u0572\u057e\u0558\u0540\u0546\u0544\u0552\u0581\u0549\u0563\u0546\u0549\u058c\u056f\u056f\u0581\u0565\u056c\u055d\u0548\u0557\u054a\u058c\u055a\u0579\u0589\u058c\u0570\u05a0\u057f\u057a\u0578\u058f\u059e\u0598\u05a2\u05a0\u05a6\u057d\u0588\u0576\u059b\u0578\u059b\u057e\u059a\u058c\u0593\u0581\u058a\u05b5\u05aa\u05ad\u05b7\u058d\u0598\u05ab\u05a7\u0599\u05b9\u05ad\u0577\u05b0\u059c\u058c\u057a\u05b5\u05b2\u05c2\u05b3\u0584\u05b8\u059c\u05ca\u05a1\u0585\u058a\u05c4\u05b9\u05ca\u05be\u05c9\u05cf\u0591\u05c1", (byte) 110, 68);
                    encryptedStrings[4] = StringDecoderE3.decode("\u0190\u01b3\u0195\u01d6\u0196\u01a2\u01cc\u01d4\u01c4\u01bd\u01d1\u0197\u01bb\u01aa\u019c\u01b1\u01e5\u01a0\u01be\u01bc\u01a0\u01dc\u019c\u01b8\u01ba\u01dd\u01d8\u01cf\u01e5\u01ab\u01ab\u01c0\u01e7\u01dd\u01de\u01d6\u01f4\u01c4\u01cd\u01d1\u01bc\u01b3\u01bb\u01f3\u01b8\u01d3\u01c2\u01fd\u01d1\u01cd\u01f8\u0205\u01d2\u01de\u01e9\u0209\u01fa\u01c8\u01e6\u01c1\u01ec\u01cb\u01e8\u01d1\u0202\u01fe\u0200\u01e7\u01f0\u01f7\u01ee\u01da\u01e4\u020f\u021a\u01ea\u0211\u01d3\u01e0\u0212\u0225\u0213\u01e6\u01f9\u0219\u0204\u021a\u022c\u01fd\u01fe\u021f\u01e8\u0203\u01fc\u0206\u01e5", (byte) 110, 66);
                    encryptedStrings[5] = DescriptorDecoder.decode("\u05a3\u0573\u0577\u0590\u0579\u05a9\u0592\u0562\u05a2\u05ab\u0596\u0566\u056e\u0589\u0586\u05a0\u05b2\u0593\u0596\u0594\u0572\u056a\u058c\u05b6\u0593\u05b5\u05b1\u059f\u05bb\u05bd\u05b4\u0593", (byte) 110, 70);
                }
                case 1 -> {
                    encryptedStrings[0] = StringDecoderF.decode("\u056f\u056f\u057d\u059f\u057e\u0561\u0574\u0576\u0574\u0565\u0584\u0586\u056b\u0581\u05a9\u059d\u0590\u059e\u0596\u0596\u058e\u0572\u0577\u05b3\u0584\u05b3\u0586\u058b\u0571\u05b8\u05bd\u059e\u05b8\u0581\u05c6\u0594\u05c7\u05bb\u05b3\u0582\u05a7\u0596\u05aa\u05c5\u0597\u05a8\u05bf\u05ca\u05ae\u05ab\u05d0\u05be\u05ce\u05d8\u05c9\u05c4\u05ba\u059a\u05c8\u05b0\u05d7\u05d2\u059b\u05ae\u05ac\u059e\u05d1\u05a1\u05c6\u05b2\u05c3\u05c3\u05de\u05b6\u05b9\u05b2", (byte) 110, 70);
                    encryptedStrings[1] = StringDecoderDelta.decode("\u0544\u0544\u0552\u0574\u0553\u0536\u0549\u054b\u0549\u053a\u0557\u0572\u057e\u0558\u0540\u0546\u0544\u0552\u0581\u0549\u0563\u0546\u0549\u058c\u056f\u056f\u0581\u0565\u056c\u055d\u0548\u0557\u054a\u058c\u055a\u0579\u0589\u058c\u0570\u05a0\u057f\u057a\u0577\u059c\u059e\u055e\u0565\u0584\u0565\u0564\u0563\u0589\u0583\u059a\u057a\u059d\u059c\u057c\u05a4\u057f\u05a0\u05a0\u0570\u0570\u05a1\u0575\u05a7\u05b6\u0578\u05a5\u0595\u0592\u0595\u058d\u0595\u059d\u0580\u0581\u0596\u0595\u05a9\u05b3\u05bb\u05c6\u05c0\u05c2\u05a3\u058d\u05c3\u0588\u058c\u0592\u05bf\u05b5\u0588\u05d1", (byte) 110, 67);
                    encryptedStrings[2] = CodeDecoder.decode("\u0534\u0557\u0539\u057a\u053a\u0546\u0570\u0578\u0568\u0561\u0575\u053b\u055f\u054e\u0540\u0555\u0589\u0544\u0562\u0560\u0544\u0580\u0540\u055c\u055e\u0581\u057c\u0573\u0589\u054f\u054f\u0564\u058b\u0581\u0582\u057a\u0598\u0568\u0571\u0575\u0560\u0557\u055f\u0597\u055c\u0577\u0566\u05a1\u0575\u0571\u059c\u05a9\u0576\u0582\u058d\u05ad\u059e\u056c\u058a\u0565\u0590\u056f\u058c\u0575\u05a6\u05a2\u05a4\u058b\u0594\u059b\u0592\u057e\u0588\u05b3\u05be\u05b5\u05b7\u05bc\u0582\u05c8\u05a0\u05a9\u059f\u05a5\u05cd\u05c7\u05a6\u058c\u0586\u05cb\u05bd\u05c9\u0590\u058e\u0595\u05b5", (byte) 110, 68);
                    encryptedStrings[3] = StringDecoderE2.decode("\u056f\u056f\u057d\u059f\u057e\u0561\u0574\u0576\u0574\u0565\u0582\u059d\u05a9\u0583\u056b\u0571\u056f\u057d\u05ac\u0574\u058e\u0571\u0574\u05b7\u059a\u059a\u05ac\u0590\u0597\u0588\u0573\u0582\u0575\u05b7\u0585\u05a4\u05b4\u05b7\u059b\u05cb\u05aa\u05a5\u05a3\u05ba\u05c9\u05c3\u05cd\u05cb\u05d1\u05a8\u05b3\u05a1\u05c6\u05a3\u05c6\u05a9\u05c5\u05b7\u05be\u05ac\u05b5\u05e0\u05d5\u05d8\u05e2\u05b8\u05c3\u05d6\u05d2\u05c4\u05e4\u05d8\u05a2\u05db\u05c7\u05b7\u05a5\u05e0\u05dd\u05ed\u05de\u05af\u05e3\u05c7\u05f5\u05c1\u05f8\u05d6\u05eb\u05db\u05f1\u05ff\u05ce\u05fa\u05ee\u05bf", (byte) 110, 69);
                    encryptedStrings[4] = SecondaryStringDecoder.decode("\u0190\u01b3\u0195\u01d6\u0196\u01a2\u01cc\u01d4\u01c4\u01bd\u01d1\u0197\u01bb\u01aa\u019c\u01b1\u01e5\u01a0\u01be\u01bc\u01a0\u01dc\u019c\u01b8\u01ba\u01dd\u01d8\u01cf\u01e5\u01ab\u01ab\u01c0\u01e7\u01dd\u01de\u01d6\u01f4\u01c4\u01cd\u01d1\u01bc\u01b3\u01bb\u01f3\u01b8\u01d3\u01c2\u01fd\u01d1\u01cd\u01f8\u0205\u01d2\u01de\u01e9\u0209\u01fa\u01c8\u01e6\u01c1\u01ec\u01cb\u01e8\u01d1\u0202\u01fe\u0200\u01e7\u01f0\u01f7\u01ee\u01da\u01e4\u020f\u021a\u01ea\u0211\u01d3\u01e0\u0212\u0225\u0213\u01e6\u01f9\u0219\u0211\u0222\u01fd\u021f\u020b\u0217\u01fd\u0226\u020c\u0201\u0207", (byte) 110, 65);
                    encryptedStrings[5] = ErrorMessages.decode("\u0578\u0548\u054c\u0565\u054e\u057e\u0567\u0537\u0577\u0580\u056b\u053b\u0543\u055e\u055b\u0575\u0587\u0568\u056b\u0569\u0547\u0543\u0583\u054a\u055c\u0560\u0584\u0588\u056b\u0563\u0552\u056b", (byte) 110, 67);
                }
                case 2 -> {
                    encryptedStrings[0] = StringDecoderA2.decode("\u0593\u0582\u0585\u0598\u0591\u0590\u05a1\u05a9\u055d\u0575\u057c\u058b\u05a7\u058b\u05a6\u0587\u05a3\u057d\u05a2\u05aa\u05ab\u05b6\u057d\u057e", (byte) 110, 69);
                }
                case 4 -> {
                    encryptedStrings[0] = StringDecoderJ2.decode("\u01c6\u01a6\u01c8\u01aa\u01a2\u0198\u01b8\u01ae\u0193\u01ca\u0194\u01a7\u01af\u01bb\u01d9\u01ae\u01c5\u01c2\u01d4\u01b7\u01b5\u01c1\u01ae\u01af", (byte) 110, 66);
                }
                default -> {
                }
            }
        }
    }

    /**
     * Memoizes one linkage outcome per cell index: either the linked object or the LinkageError
     * raised while linking. Failures are therefore replayed, not retried. Cells 0, 2, 3 and 4
     * serve linkedString0 through linkedString3, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinker {
        /**
         * Five cells, matching indexes 0 through 4 used by the enclosing class; unset cells are
         * null.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first stored outcome permanent. A thread that loses a
         * race discards its own result and gets the winner's back, so every caller sees the same
         * CallSite or error.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown as the same instance on every call, so a failed link fails
         * identically forever.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), so args[2] must be the requested
         * MethodType. It accepts the result only if it is a CallSite whose target type equals that
         * MethodType. ClassCastException and WrongMethodTypeException are runtime exceptions, so
         * the catch below turns them into BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. It passes the
         * bootstrap's result through an identity handle for the class in args[2], and the inexact
         * invoke converts the result to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the default IncompatibleClassChangeError is replaced by the matching specific
         * subclass, and the new error's cause is the original cause, or e when that is null.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError translated = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) translated = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) translated = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) translated = new NoSuchFieldError(e.getMessage());
            translated.initCause(e.getCause() != null ? e.getCause() : e);
            return translated;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, escapes without a throws
         * clause. The RuntimeException return type only lets callers write throw pass(t), and the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Bootstrap method; bootstrapHandle() looks it up by the name "c".
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        // Resolves the target's name and descriptor, using this class's loader for the
        // descriptor's classes. It finds the static method in ByteBufCodec5 and adapts it with
        // asType to the requested type, so site's exact type check then passes. An inconvertible
        // type makes asType throw WrongMethodTypeException, which is caught below.
        try {
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType targetType = MethodType.fromMethodDescriptorString(StringDecoderJ2.decodeDescriptor("\u0501\u0523\u0525\u0505\u0529\u0548\u0540\u0556\u0542\u0511\u054f\u0545\u0553\u054d\u0516\u053b\u055d\u055c\u0554\u055a\u0554\u0529", (byte) 29, 70), ByteBufCodec5.class.getClassLoader());
            return new MutableCallSite(caller.findStatic(ByteBufCodec5.class, methodName, targetType).asType(type));
        } catch (Exception exception) {
            // The failure message appends the requested name and type. Because this is a
            // RuntimeException, site rewraps it as BootstrapMethodError.
            throw new RuntimeException(StringDecoder2.decode("\u046f\u047c\u047b\u043e\u047e\u047a\u0475\u047e\u0489\u0478\u0445\u0478\u0486\u048d\u0483\u047d\u048b\u0491\u044d\u07e0\u07bb\u07d7\u07ca\u07e1\u07ed\u07dc\u07e3\u07cd\u07d0\u0463", (byte) 29, 68) + name + StringDecoderJ2.decodeSeparator("\u0446", (byte) 29, 67) + type.toString(), exception);
        }
    }

    /**
     * On first use, links cell 0 through the bootstrap and caches either the CallSite or the
     * LinkageError. invokeExact requires the call's static types, (int, long) returning String
     * through the cast, to match stringSiteType exactly. Any throwable from the target is rethrown
     * unchanged through pass.
     */
    private static String linkedString0(int keySeed, long stringIndex) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // The literal and stringSiteType() become the bootstrap's name and type arguments;
                // a failure inside bootstrapHandle also surfaces here as a LinkageError.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linker.get();
            return (String) site.getTarget().invokeExact(keySeed, stringIndex);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Looks up the bootstrap method c once and caches the handle in cell 1. A
     * ReflectiveOperationException is translated by failure, so, for example, a missing c is
     * stored as NoSuchMethodError and rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ByteBufCodec5.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Must match c's declared signature, (Lookup, String, MethodType) returning Object, exactly,
     * because findStatic fails otherwise; changing c means changing this too.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[3];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Shared by all four linkedString methods. site compares each CallSite's target against it,
     * and invokeExact calls rely on it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] ptypes = new Class<?>[2];
        ptypes[0] = Integer.TYPE;
        ptypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same scheme as linkedString0 but in cell 2, so this method links and caches its own call
     * site independently.
     */
    private static String linkedString1(int keySeed, long stringIndex) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linker.get();
            return (String) site.getTarget().invokeExact(keySeed, stringIndex);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same scheme as linkedString0 but in cell 3; its caller passes writeLimitB & fullMask as the
     * int argument.
     */
    private static String linkedString2(int keySeed, long stringIndex) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linker.get();
            return (String) site.getTarget().invokeExact(keySeed, stringIndex);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same scheme as linkedString0 but in cell 4, the last of the five cells; writeStringArray
     * uses the result as its length-error format string.
     */
    private static String linkedString3(int keySeed, long stringIndex) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linker.get();
            return (String) site.getTarget().invokeExact(keySeed, stringIndex);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }
}
