/*
 * Reads and writes length-prefixed byte arrays, strings and string arrays on Netty ByteBufs,
 * storing every length as a variable-length integer made of bit groups that each carry a
 * continuation flag. Each length passes through writeVarInt or readVarInt. The array methods and
 * writeString check it against a limit held in a static field and throw a DecoderException built
 * from a format string fetched by index and key, while readString returns null instead. Those
 * texts come from a table of Base64 DES ciphertexts that are decrypted on first use and cached,
 * reached through lazily linked call sites whose results are stored in LinkageCell slots. The
 * static block must run in its written order: masks and limits first, then the string tables, then
 * the shared read exception.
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

public class ByteBufCodec {
    private static int fiveByteThirdBits;
    private static int maxWriteStringArrayLength;
    private static int maxReadByteArrayLength;
    /**
     * Cache of decrypted texts, indexed like encodedStrings; an entry stays null until a(int,
     * long) decrypts it.
     */
    private static String[] decodedStrings;
    private static int fiveByteThirdContinue;
    private static int fiveByteFourthOffset;
    private static int fiveByteFirstShift;
    private static int readByteArrayArgCount;
    private static int writeStringArrayArgCount;
    private static int readStringArrayLengthArg;
    private static int wideTwoByteFirstContinue;
    private static int threeByteThirdOffset;
    private static long writeStringArrayKey;
    private static long readStringArrayKeyMask;
    private static int fourByteMask;
    private static int fiveByteFirstContinue;
    private static int maxReadStringLength;
    private static int wideOneByteMask;
    private static int wideTwoByteFirstBits;
    private static long readStringArrayKey;
    /**
     * Built once and thrown by every failing readVarInt call, so all such failures share one
     * instance and one stack trace.
     */
    private static final DecoderException varIntTooLongError;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; an entry is read only when its
     * decodedStrings slot is still null.
     */
    private static String[] encodedStrings;
    private static int threeByteFirstContinue;
    private static int readStringArrayStartIndex;
    private static int readByteArrayMessageIndex;
    private static int varIntValueBits;
    private static int fiveByteFifthOffset;
    private static int fourByteThirdOffset;
    private static long decryptKeyBlock;
    private static int fiveByteSecondShift;
    private static int fiveByteSecondOffset;
    private static long varIntMessageKey;
    private static int writeStringArrayIndexMask;
    private static int fiveByteFirstBits;
    private static long writeStringKey;
    private static int twoByteMask;
    private static int fiveByteThirdOffset;
    private static int fiveByteFourthContinue;
    private static int fourByteThirdBits;
    private static int nullStringLength;
    private static int varIntContinueMask;
    private static int varIntMaxBytes;
    private static int writeStringMessageIndex;
    private static int threeByteMask;
    private static long writeByteArrayKeyMask;
    private static int fourByteFirstShift;
    private static int twoByteSecondOffset;
    private static int maxReadStringArrayLength;
    private static int threeByteSecondShift;
    private static long readByteArrayKey;
    private static int readByteArrayLengthArg;
    private static int threeByteSecondBits;
    private static int wideTwoByteSecondOffset;
    private static int maxWriteByteArrayLength;
    private static int fourByteFirstBits;
    private static int writeStringArgCount;
    private static long writeStringKeyMask;
    private static int varIntShift;
    private static int wideTwoByteFirstShift;
    private static int fourByteSecondShift;
    private static int threeByteFirstShift;
    private static int writeStringLengthArg;
    private static int twoByteFirstShift;
    private static int twoByteFirstBits;
    private static int fourByteFirstContinue;
    private static int fourByteThirdShift;
    private static int fourByteFourthOffset;
    private static int threeByteSecondOffset;
    private static int fourByteSecondBits;
    private static int decodedStringCount;
    private static int oneByteMask;
    private static int readStringArrayArgCount;
    private static int wideTwoByteMask;
    private static int writeByteArrayArgCount;
    private static int twoByteFirstContinue;
    private static int fourByteSecondContinue;
    private static int fiveByteSecondContinue;
    private static int fourByteThirdContinue;
    private static int writeStringMaxArg;
    private static int writeStringArrayLengthArg;
    private static int readStringArrayMessageIndex;
    private static int threeByteSecondContinue;
    private static int fiveByteFourthBits;
    private static int fiveByteSecondBits;
    private static int writeStringArrayMessageIndex;
    private static int fiveByteThirdShift;
    private static int varIntStartValue;
    private static int writeByteArrayLengthArg;
    private static long writeByteArrayKey;
    private static int varIntContinuation;
    private static int threeByteFirstBits;
    private static int varIntStartIndex;
    private static int writeByteArrayMessageIndex;
    private static int writeStringArrayStartIndex;
    private static int varIntMessageIndex;
    private static int encodedStringCount;
    /**
     * Limit used by the two-argument writeString; this field is set at its declaration, which runs
     * before the static block because static initializers run in textual order.
     */
    private static int defaultStringMaxLength = Integer.reverse(-131072);
    private static long readByteArrayKeyMask;
    private static int fourByteSecondOffset;

    static {
        // The masks, shifts, limits and argument slots are computed here instead of written as
        // literals, so their values exist only after this block has run, and every codec method
        // assumes it has finished.
        writeStringMessageIndex = Integer.reverse(0);
        writeStringKey = Long.reverse(-4318542925215307573L);
        writeStringKeyMask = Long.reverse(5044031582654955520L);
        writeStringArgCount = Integer.reverse(1073741824);
        writeStringMaxArg = 0 >>> 87 | 0 << ~87 + 1;
        writeStringLengthArg = 8 >>> 35 | 8 << ~35 + 1;
        nullStringLength = Integer.reverse(-1);
        maxReadStringLength = (16776704 >>> 169 | 16776704 << -169) & ~0;
        maxWriteStringArrayLength = 130048 >>> 170 | 130048 << -170;
        writeStringArrayMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        writeStringArrayIndexMask = Integer.reverse(-1);
        writeStringArrayKey = Long.reverse(-9074344131718551349L);
        writeStringArrayArgCount = Integer.reverse(Integer.MIN_VALUE);
        writeStringArrayLengthArg = 0 >>> 70 | 0 << -70;
        writeStringArrayStartIndex = 0 >>> 2 | 0 << ~2 + 1;
        maxReadStringArrayLength = (2032 >>> 228 | 2032 << ~228 + 1) & ~0;
        readStringArrayMessageIndex = (64 >>> 165 | 64 << ~165 + 1) & ~0;
        readStringArrayKey = Long.reverse(-4318542925215307573L);
        readStringArrayKeyMask = Long.reverse(5044031582654955520L);
        readStringArrayArgCount = (4 >>> 226 | 4 << ~226 + 1) & ~0;
        readStringArrayLengthArg = 0 >>> 97 | 0 << -97;
        readStringArrayStartIndex = (0 >>> 48 | 0 << ~48 + 1) & ~0;
        maxWriteByteArrayLength = Integer.reverse(-131072);
        writeByteArrayMessageIndex = (100663296 >>> 249 | 100663296 << -249) & ~0;
        writeByteArrayKey = Long.reverse(-4318542925215307573L);
        writeByteArrayKeyMask = Long.reverse(5044031582654955520L);
        writeByteArrayArgCount = Integer.reverse(Integer.MIN_VALUE);
        writeByteArrayLengthArg = Integer.reverse(0);
        maxReadByteArrayLength = Integer.reverse(-131072);
        readByteArrayMessageIndex = Integer.reverse(536870912);
        readByteArrayKey = Long.reverse(-4318542925215307573L);
        readByteArrayKeyMask = Long.reverse(5044031582654955520L);
        readByteArrayArgCount = (32768 >>> 111 | 32768 << -111) & ~0;
        readByteArrayLengthArg = Integer.reverse(0);
        varIntStartValue = 0 >>> 175 | 0 << -175;
        varIntMaxBytes = (320 >>> 70 | 320 << ~70 + 1) & ~0;
        varIntStartIndex = Integer.reverse(0);
        varIntValueBits = (66584576 >>> 179 | 66584576 << ~179 + 1) & ~0;
        varIntShift = (448 >>> 134 | 448 << ~134 + 1) & ~0;
        varIntContinueMask = 268435456 >>> 213 | 268435456 << -213;
        varIntContinuation = 128 >>> 224 | 128 << ~224 + 1;
        oneByteMask = (-520193 >>> 204 | -520193 << -204) & ~0;
        twoByteMask = Integer.reverse(262143);
        twoByteFirstBits = Integer.reverse(-33554432);
        twoByteFirstContinue = Integer.reverse(16777216);
        twoByteFirstShift = Integer.reverse(268435456);
        twoByteSecondOffset = Integer.reverse(-536870912);
        wideOneByteMask = Integer.reverse(33554431);
        wideTwoByteMask = Integer.reverse(262143);
        wideTwoByteFirstBits = Integer.reverse(-33554432);
        wideTwoByteFirstContinue = (1024 >>> 131 | 1024 << -131) & ~0;
        wideTwoByteFirstShift = 256 >>> 69 | 256 << -69;
        wideTwoByteSecondOffset = Integer.reverse(-536870912);
        threeByteMask = Integer.reverse(2047);
        threeByteFirstBits = (133169152 >>> 148 | 133169152 << ~148 + 1) & ~0;
        threeByteFirstContinue = Integer.reverse(16777216);
        threeByteFirstShift = Integer.reverse(134217728);
        threeByteSecondOffset = (7168 >>> 10 | 7168 << ~10 + 1) & ~0;
        threeByteSecondBits = Integer.reverse(-33554432);
        threeByteSecondContinue = (65536 >>> 73 | 65536 << -73) & ~0;
        threeByteSecondShift = 512 >>> 198 | 512 << ~198 + 1;
        threeByteThirdOffset = Integer.reverse(1879048192);
        fourByteMask = Integer.reverse(15);
        fourByteFirstBits = -67108863 >>> 26 | -67108863 << -26;
        fourByteFirstContinue = 8388608 >>> 208 | 8388608 << -208;
        fourByteFirstShift = (49152 >>> 203 | 49152 << ~203 + 1) & ~0;
        fourByteSecondOffset = (28 >>> 162 | 28 << -162) & ~0;
        fourByteSecondBits = 520192 >>> 204 | 520192 << -204;
        fourByteSecondContinue = (64 >>> 63 | 64 << -63) & ~0;
        fourByteSecondShift = 2048 >>> 231 | 2048 << -231;
        fourByteThirdOffset = 917504 >>> 112 | 917504 << ~112 + 1;
        fourByteThirdBits = 508 >>> 162 | 508 << -162;
        fourByteThirdContinue = Integer.reverse(16777216);
        fourByteThirdShift = 16384 >>> 11 | 16384 << ~11 + 1;
        fourByteFourthOffset = Integer.reverse(-1476395008);
        fiveByteFirstBits = Integer.reverse(-33554432);
        fiveByteFirstContinue = Integer.reverse(16777216);
        fiveByteFirstShift = Integer.reverse(402653184);
        fiveByteSecondOffset = (1792 >>> 200 | 1792 << -200) & ~0;
        fiveByteSecondBits = Integer.reverse(-33554432);
        fiveByteSecondContinue = Integer.reverse(16777216);
        fiveByteSecondShift = Integer.reverse(134217728);
        fiveByteThirdOffset = Integer.reverse(1879048192);
        fiveByteThirdBits = Integer.reverse(-33554432);
        fiveByteThirdContinue = Integer.reverse(16777216);
        fiveByteThirdShift = (2 >>> 30 | 2 << -30) & ~0;
        fiveByteFourthOffset = Integer.reverse(-1476395008);
        fiveByteFourthBits = -2147483585 >>> 159 | -2147483585 << ~159 + 1;
        fiveByteFourthContinue = (4 >>> 187 | 4 << ~187 + 1) & ~0;
        fiveByteFifthOffset = 58720256 >>> 21 | 58720256 << ~21 + 1;
        decodedStringCount = Integer.reverse(1610612736);
        encodedStringCount = 402653184 >>> 90 | 402653184 << -90;
        varIntMessageIndex = (163840 >>> 111 | 163840 << ~111 + 1) & ~0;
        varIntMessageKey = Long.reverse(-9074344131718551349L);
        // Both tables must exist before initEncodedStrings writes into encodedStrings and before
        // any decryption stores into decodedStrings; moving these lines lower would leave those
        // writes hitting null arrays.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
        // Created last because its message is fetched through varIntErrorMessage, which needs the
        // string tables and the linkage fields above already in place.
        varIntTooLongError = new CorruptedFrameException(varIntErrorMessage(varIntMessageIndex, varIntMessageKey));
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initEncodedStrings() {
        try {
            decryptKeyBlock = -3235903639097800669L;
            // The stored block is mixed with a fixed constant to give the 64-bit key that the
            // eight key bytes are cut from.
            long key = decryptKeyBlock ^ 0x532bec1d4e1ba68cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are taken high-order first: byte 0 holds bits 63 to 56, and byte i is
            // found by shifting left i*8 bits and keeping the top 8, so a key of
            // 0x0102030405060708 gives the bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // The six entries are filled in table order, and each index later becomes
                        // the first argument passed to a(int, long).
                        encodedStrings[0] = FirstEntryText.text("",
                                (byte) 21, 69);
                        encodedStrings[1] = SecondEntryText.text("",
                                (byte) 21, 69);
                        encodedStrings[2] = ThirdEntryText.text("",
                                (byte) 21, 67);
                        encodedStrings[3] = FourthEntryText.text("",
                                (byte) 21, 67);
                        encodedStrings[4] = FifthEntryText.text("",
                                (byte) 21, 70);
                        encodedStrings[5] = SixthEntryText.text("",
                                (byte) 21, 67);
                        break;
                    case 1:
                        encodedStrings[0] = AltFirstEntryText.text("",
                                (byte) 21, 70);
                        encodedStrings[1] = AltSecondEntryText.text("",
                                (byte) 21, 69);
                        encodedStrings[2] = DescriptorText.text("",
                                (byte) 21, 68);
                        encodedStrings[3] = FourthEntryText.text("",
                                (byte) 21, 67);
                        encodedStrings[4] = AltFifthEntryText.text("",
                                (byte) 21, 67);
                        encodedStrings[5] = AltSixthEntryText.text("",
                                (byte) 21, 65);
                        break;
                    case 2:
                        encodedStrings[0] = LateFirstEntryText.text("",
                                (byte) 21, 67);
                        break;
                    case 4:
                        encodedStrings[0] = SpareFirstEntryText.text("",
                                (byte) 21, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The length is checked before anything is written, so an oversized array leaves the buffer
     * untouched; otherwise a length prefix is written, followed by the raw bytes.
     */
    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        if (bytes.length > maxWriteByteArrayLength) {
            String format = writeByteArrayErrorFormat(writeByteArrayMessageIndex, writeByteArrayKey ^ writeByteArrayKeyMask);
            Object[] args = new Object[writeByteArrayArgCount];
            // The format arguments live in an array sized by writeByteArrayArgCount, with the
            // actual length placed in the slot writeByteArrayLengthArg names.
            args[writeByteArrayLengthArg] = bytes.length;
            throw new DecoderException(String.format(format, args));
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * Tests the value against masks from narrowest to widest and takes the first that leaves no
     * bits outside, so small values cost one writeByte and larger ones are handed to
     * writeWideVarInt.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        if ((value & oneByteMask) == 0) {
            buf.writeByte(value);
        } else if ((value & twoByteMask) == 0) {
            // The low group is masked, given its continuation flag and shifted up to become the
            // first, high-order byte of the big-endian short, and the remaining bits are shifted
            // down with >>> into the second byte.
            buf.writeShort((value & twoByteFirstBits | twoByteFirstContinue) << twoByteFirstShift | value >>> twoByteSecondOffset);
        } else {
            writeWideVarInt(buf, value);
        }
    }

    /**
     * The prefix is checked against maxReadByteArrayLength before allocating, so an oversized
     * prefix never allocates; if fewer bytes remain than the prefix claims, Netty's readBytes
     * throws IndexOutOfBoundsException.
     */
    public static byte[] readByteArray(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > maxReadByteArrayLength) {
            String format = readByteArrayErrorFormat(readByteArrayMessageIndex, readByteArrayKey ^ readByteArrayKeyMask);
            Object[] args = new Object[readByteArrayArgCount];
            args[readByteArrayLengthArg] = length;
            throw new DecoderException(String.format(format, args));
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    /**
     * Delegates with maxReadStringLength, a limit compared against the byte-count prefix rather
     * than against characters.
     */
    @Nullable
    public static String readString(ByteBuf buf) {
        return readString(buf, maxReadStringLength);
    }

    // Writes a VarInt of any size, choosing the smallest write that holds all its bytes.
    private static void writeWideVarInt(ByteBuf buf, int value) {
        if ((value & wideOneByteMask) == 0) {
            buf.writeByte(value);
        } else if ((value & wideTwoByteMask) == 0) {
            // Same layout as the two-byte case in writeVarInt, using the wide masks so the
            // selection can keep going to longer forms.
            buf.writeShort((value & wideTwoByteFirstBits | wideTwoByteFirstContinue) << wideTwoByteFirstShift | value >>> wideTwoByteSecondOffset);
        } else if ((value & threeByteMask) == 0) {
            // Three groups fill a 24-bit big-endian writeMedium: the first group with its flag in
            // the top byte, the second group with its flag in the middle, and the remaining bits
            // in the low byte.
            buf.writeMedium((value & threeByteFirstBits | threeByteFirstContinue) << threeByteFirstShift
                    | (value >>> threeByteSecondOffset & threeByteSecondBits | threeByteSecondContinue) << threeByteSecondShift
                    | value >>> threeByteThirdOffset);
        } else if ((value & fourByteMask) == 0) {
            // Four groups fill one big-endian int; every group except the last is ORed with its
            // continuation flag before it is shifted into place.
            buf.writeInt((value & fourByteFirstBits | fourByteFirstContinue) << fourByteFirstShift
                    | (value >>> fourByteSecondOffset & fourByteSecondBits | fourByteSecondContinue) << fourByteSecondShift
                    | (value >>> fourByteThirdOffset & fourByteThirdBits | fourByteThirdContinue) << fourByteThirdShift
                    | value >>> fourByteFourthOffset);
        } else {
            // Five groups do not fit one int, so the first four, each flagged, go out as one
            // writeInt and the remaining high bits follow as a single writeByte with no flag ORed
            // in, which ends the sequence.
            buf.writeInt((value & fiveByteFirstBits | fiveByteFirstContinue) << fiveByteFirstShift
                    | (value >>> fiveByteSecondOffset & fiveByteSecondBits | fiveByteSecondContinue) << fiveByteSecondShift
                    | (value >>> fiveByteThirdOffset & fiveByteThirdBits | fiveByteThirdContinue) << fiveByteThirdShift
                    | (value >>> fiveByteFourthOffset & fiveByteFourthBits | fiveByteFourthContinue));
            buf.writeByte(value >>> fiveByteFifthOffset);
        }
    }

    public static void writeString(ByteBuf buf, @Nullable String value) {
        // Null is accepted here and encoded by the three-argument form as a bare prefix.
        writeString(buf, value, defaultStringMaxLength);
    }

    /**
     * Looks up a static method of this class by a fixed name and a descriptor taken from
     * DescriptorText, adapts it with asType to the type the call site asks for, and wraps it in a
     * MutableCallSite; any lookup or conversion failure becomes a RuntimeException whose message
     * includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ByteBufCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.text("",
                    (byte) 40, 68), ByteBufCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.text("",
                    (byte) 40, 66) + name + AltFifthEntryText.messageText("", (byte) 40, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts an entry of the string table once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants before it is cut into DES key bytes,
        // so callers pass the value before this mixing.
        long cipherKey = key ^ 0x62L ^ 0x532bec1d4e1ba68cL;
        // There is no lock here, so two threads may both decrypt the same entry; each stores the
        // string it produced, and later calls read the cache.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FirstEntryText.failureMessage("",
                        (byte) 18, 65));
            }
            byte[] keyBytes = new byte[8];
            // Same high-order-first split of the 64-bit key into eight bytes as in
            // initEncodedStrings.
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and decoded as UTF-8; index must lie within
            // both tables or an ArrayIndexOutOfBoundsException is thrown.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Builds the value low-order group first: the value bits of byte number index are shifted left
     * by index*varIntShift and ORed in, and the first byte whose continuation check fails ends the
     * read.
     */
    public static int readVarInt(ByteBuf buf) {
        int value = varIntStartValue;
        // The loop is capped by both the format's maximum byte count and the readable bytes, so
        // readByte never runs past the end of the buffer.
        int limit = Math.min(varIntMaxBytes, buf.readableBytes());
        for (int index = varIntStartIndex; index < limit; index++) {
            byte readByte = buf.readByte();
            value |= (readByte & varIntValueBits) << index * varIntShift;
            if ((readByte & varIntContinueMask) != varIntContinuation) {
                return value;
            }
        }
        // Reached when no terminating byte appears within the cap; bytes already read stay
        // consumed, so with a cap of 3 but only 2 readable bytes, both carrying the flag, both are
        // consumed before this throws.
        throw varIntTooLongError;
    }

    /**
     * Rejects an oversized count before allocating, then reads each element with the default
     * string limit; an element that readString rejects is stored as null, so the result may hold
     * nulls.
     */
    public static String[] readStringArray(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > maxReadStringArrayLength) {
            String format = readStringArrayErrorFormat(readStringArrayMessageIndex, readStringArrayKey ^ readStringArrayKeyMask);
            Object[] args = new Object[readStringArrayArgCount];
            args[readStringArrayLengthArg] = length;
            throw new DecoderException(String.format(format, args));
        }
        String[] strings = new String[length];
        for (int index = readStringArrayStartIndex; index < length; index++) {
            strings[index] = readString(buf);
        }
        return strings;
    }

    @Nullable
    public static String readString(ByteBuf buf, int maxLength) {
        int length = readVarInt(buf);
        // A string is returned only when the prefix is non-negative, within maxLength and fully
        // readable; a prefix of 0 passes all three and yields an empty string.
        if (length >= 0 && length <= maxLength && buf.readableBytes() >= length) {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        // For a rejected but positive length whose bytes are all present, the body is skipped so
        // the next field starts in the right place; with a prefix of 10, maxLength 5 and 12
        // readable bytes, 10 are skipped, null is returned and 2 remain, while a short buffer or a
        // negative prefix consumes nothing beyond the prefix.
        if (length > 0 && buf.isReadable(length)) {
            buf.skipBytes(length);
        }
        return null;
    }

    public static void writeString(ByteBuf buf, @Nullable String value, int maxLength) {
        if (value != null) {
            // The limit is checked against the character count, but the prefix written below
            // counts UTF-8 bytes, so a three-character string of two-byte characters gets a prefix
            // of 6.
            if (value.length() > maxLength) {
                String format = writeStringErrorFormat(writeStringMessageIndex, writeStringKey ^ writeStringKeyMask);
                Object[] args = new Object[writeStringArgCount];
                // The limit and the actual character count fill the argument slots that
                // writeStringMaxArg and writeStringLengthArg name, in an array sized by
                // writeStringArgCount.
                args[writeStringMaxArg] = maxLength;
                args[writeStringLengthArg] = value.length();
                throw new DecoderException(String.format(format, args));
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        } else {
            // Null is written as the nullStringLength prefix alone, with no body bytes.
            writeVarInt(buf, nullStringLength);
        }
    }

    /**
     * Writes the element count, then each element through writeString with the default limit, so
     * null elements are allowed and an element that is too long throws after earlier elements have
     * already been written.
     */
    public static void writeStringArray(ByteBuf buf, String[] strings) {
        if (strings.length > maxWriteStringArrayLength) {
            // Unlike the other callers, this one masks the index and passes its key without mixing
            // in a second value.
            String format = writeStringArrayErrorFormat(writeStringArrayMessageIndex & writeStringArrayIndexMask, writeStringArrayKey);
            Object[] args = new Object[writeStringArrayArgCount];
            args[writeStringArrayLengthArg] = strings.length;
            throw new DecoderException(String.format(format, args));
        }
        writeVarInt(buf, strings.length);
        String[] elements = strings;
        int length = elements.length;
        for (int index = writeStringArrayStartIndex; index < length; index++) {
            writeString(buf, elements[index]);
        }
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked or not, is rethrown
     * unwrapped; it never returns, and the return type only lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The following methods call the string decoder through lazily linked call sites.
    private static String varIntErrorMessage(int index, long key) {
        // Slot 0 of LinkageCell.cells holds this method's call site; on first use it is linked
        // through bootstrapHandle with a lookup, a name and decodeType, and a LinkageError is
        // stored as well, so later calls rethrow it instead of retrying.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target's type to match exactly, which the String cast and the
            // (int, long) arguments provide, since link has already checked the target against
            // decodeType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws is passed on unwrapped, checked exceptions included.
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle of a static method of type bootstrapType; a reflective failure
        // is turned into the matching LinkageError by failure and cached so it is rethrown on
        // every later call.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(ByteBufCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter and return types of bootstrap, the shape findStatic needs to
        // resolve it.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // Matches the (int, long) to String signature of a(int, long), which is also the type link
        // checks the call site's target against.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String writeByteArrayErrorFormat(int index, long key) {
        // Same linking and invocation as varIntErrorMessage, but in slot 2; each error-text method
        // owns one slot, so each links and caches its own call site.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String readByteArrayErrorFormat(int index, long key) {
        // Slot 3, used only for the readByteArray error text.
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String readStringArrayErrorFormat(int index, long key) {
        // Slot 4, used only for the readStringArray error text.
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String writeStringErrorFormat(int index, long key) {
        // Slot 5, used only for the writeString error text.
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String writeStringArrayErrorFormat(int index, long key) {
        // Slot 6, the last of the seven slots that cells holds.
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, never both filled
     * by keep; the seven cells are slots 0 to 6, one for each linking method above.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(7);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int n, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, and the slot is read again afterwards,
            // so threads that race on first use all get back the first stored cell, whether it
            // holds a success or a failure.
            cells.compareAndSet(n, null, new LinkageCell(value, error));
            return cells.get(n);
        }

        Object get() {
            // A stored error is thrown again on every call, so a failed link stays failed for the
            // life of the class.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * The constants are passed as lookup, name and requested type, so constants[2] is the
         * MethodType the call site's target must equal; Errors pass through as they are and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object ... constants) {
            try {
                Object winningCaller = bootstrap.invokeWithArguments(constants);
                if (!(winningCaller instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)winningCaller).getTarget().type().equals(constants[2])) throw new WrongMethodTypeException();
                return winningCaller;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constantValue(MethodHandle bootstrap, Object ... constants) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)constants[2]).invoke(bootstrap.invokeWithArguments(constants));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the default
         * IncompatibleClassChangeError is replaced by the error matching the reflective
         * exception's kind, and its cause is set to the original cause or, if there is none, to
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used to pass on whatever an invoked target
         * throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
