/*
 * Reads and writes var-ints, UTF-8 strings, string arrays and byte arrays on Netty ByteBufs, using
 * masks, shifts and limits that the static initializer computes once into static fields. Each
 * string or array is written as a var-int length followed by its payload. The readers reverse
 * this, either throwing DecoderException when a declared count is over its limit or, for strings,
 * returning null. The exception messages come from a lazily linked chain: a stringSite method
 * caches a call site built by bootstrap whose target is a, which decrypts a Base64 table entry
 * filled by initDecryptTables and caches the plaintext. Because a reads those tables, the static
 * initializer must fill them before it builds the shared exception.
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
 * All members are static, so the tables and cached call sites below are shared by every caller of
 * the class.
 */
public class ByteBufCodec2 {

    /**
     * Preallocated and reused by readVarInt for every malformed or truncated var-int, so its
     * message and stack trace are fixed at class initialization, not at the failing read.
     */
    private static final DecoderException context;
    private static int defaultMaxStringLength;
    private static int zeroValue;
    private static int packetStringLimit;
    /**
     * Assigned only inside initDecryptTables, which XORs it with the same constant that a applies
     * to its key argument.
     */
    private static long decryptKey;
    /**
     * Base64 ciphertexts, indexed in parallel with decryptedStrings; an entry of decryptedStrings
     * stays null until a decrypts the matching entry here and caches it.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    /**
     * Sizes of the two tables above; the static initializer assigns them before it allocates the
     * arrays.
     */
    private static int encryptedStringCount;
    private static int decryptedStringCount;
    private static int rotationC;
    /**
     * These are XORed in pairs to form the long key passed with each message index, and several
     * pairs are built from the same two constants.
     */
    private static long keyMaskA;
    private static long keyMaskB;
    private static long keyMaskC;
    private static long keyMaskD;
    private static long keyMaskE;
    private static long keyMaskF;
    private static long keyMaskG;
    private static long keyMaskH;
    private static long keyMaskJ;

    /**
     * Var-int layout used by readVarInt: the byte cap, the payload bits per byte, the continuation
     * test, the payload mask and the accumulator's start value.
     */
    private static int maxVarIntBytes;
    private static int varIntBitsPerByte;
    private static int varIntContinueBit;
    private static int varIntContinueValue;
    private static int varIntValueMask;
    private static int varIntAccumulator;
    /**
     * Count limits that writeByteArray and writeStringArray check before they write anything.
     */
    private static int arrayLengthMax;
    private static int stringArrayLengthMax;

    /**
     * Loop start indices for readVarInt, writeStringArray and readStringArray; nullLengthMarker is
     * the length writeStringLimited emits for a null string.
     */
    private static int loopStartA;
    private static int indexZero;
    private static int zeroIndexC;
    private static int nullLengthMarker;

    /**
     * ANDed together to form the table index that writeByteArray passes to stringSite2.
     */
    private static int maxStringLengthBase;
    private static int maxStringLengthA;

    /**
     * Argument slots for the writeStringLimited message: the limit goes into errorArgIndexA and
     * the actual length into errorArgIndexB of an array sized by stringFormatArgCount.
     */
    private static int errorArgIndexA;
    private static int errorArgIndexB;
    private static int stringFormatArgCount;

    /**
     * Message index, mask, key and argument slot for the error that writeStringArray throws.
     */
    private static int stringArrayMessageIndex;
    private static int stringArrayMessageIndexMask;
    private static long stringArrayMessageKey;
    private static int stringArrayFormatArgCount;
    private static int stringArrayFormatArgIndex;

    private static int stringArrayReadMessageIndex;
    private static int stringArrayReadFormatArgCount;
    private static int stringArrayReadFormatArgIndex;

    private static int byteArrayFormatArgCount;
    private static int byteArrayFormatArgIndex;

    private static int byteArrayReadMessageIndex;
    private static int byteArrayReadFormatArgCount;
    private static int byteArrayReadFormatArgIndex;

    /**
     * Upper bounds that readByteArray and readStringArray check on a decoded count.
     */
    private static int arrayLengthHigh;
    private static int stringArrayLengthHigh;

    /**
     * Used by the fast paths in writeVarInt: the two masks decide whether the value takes one or
     * two bytes, and the rest build the short for the two-byte case.
     */
    private static int singleByteMask;
    private static int doubleByteMask;
    private static int doubleByteLowMask;
    private static int doubleByteLowFlag;
    private static int doubleByteLowShift;
    private static int doubleByteHighShift;

    /**
     * The same scheme for writeVarIntWide, with a mask, a flag and shifts for each output byte of
     * the three-, four- and five-byte forms.
     */
    private static int wideOneByteMask;
    private static int wideTwoByteMask;
    private static int wideTwoByteFirstMask;
    private static int wideTwoByteFirstFlag;
    private static int wideTwoByteFirstShift;
    private static int wideTwoByteSecondSourceShift;
    private static int wideThreeByteMask;
    private static int wideThreeByteFirstMask;
    private static int wideThreeByteFirstFlag;
    private static int wideThreeByteFirstShift;
    private static int wideThreeByteSecondSourceShift;
    private static int wideThreeByteSecondMask;
    private static int wideThreeByteSecondFlag;
    private static int wideThreeByteSecondShift;
    private static int wideThreeByteThirdSourceShift;
    private static int wideFourByteMask;
    private static int wideFourByteFirstMask;
    private static int wideFourByteFirstFlag;
    private static int wideFourByteFirstShift;
    private static int wideFourByteSecondSourceShift;
    private static int wideFourByteSecondMask;
    private static int wideFourByteSecondFlag;
    private static int wideFourByteSecondShift;
    private static int wideFourByteThirdSourceShift;
    private static int wideFourByteThirdMask;
    private static int wideFourByteThirdFlag;
    private static int wideFourByteThirdShift;
    private static int wideFourByteFourthSourceShift;
    private static int wideFiveByteFirstMask;
    private static int wideFiveByteFirstFlag;
    private static int wideFiveByteFirstShift;
    private static int wideFiveByteSecondSourceShift;
    private static int wideFiveByteSecondMask;
    private static int wideFiveByteSecondFlag;
    private static int wideFiveByteSecondShift;
    private static int wideFiveByteThirdSourceShift;
    private static int wideFiveByteThirdMask;
    private static int wideFiveByteThirdFlag;
    private static int wideFiveByteThirdShift;
    private static int wideFiveByteFourthSourceShift;
    private static int wideFiveByteFourthMask;
    private static int wideFiveByteFourthFlag;
    private static int wideFiveByteFifthShift;
    static {
        // The order of steps matters: each constant is assigned before the tables are sized, the
        // tables are allocated before initDecryptTables fills them, and context comes last because
        // its message goes through stringSite0 and so through a.
        defaultMaxStringLength = Integer.reverse(-131072);
        zeroValue = Integer.reverse(0);
        keyMaskJ = Long.reverse(-1386349574889667016L);
        keyMaskC = Long.reverse(-4179340454199820288L);
        stringFormatArgCount = 524288 >>> 178 | 524288 << -178;
        errorArgIndexA = 0 >>> 82 | 0 << -82;
        errorArgIndexB = Integer.reverse(Integer.MIN_VALUE);
        nullLengthMarker = Integer.reverse(-1);
        packetStringLimit = (4194176 >>> 71 | 4194176 << ~71 + 1) & ~0;
        stringArrayLengthMax = Integer.reverse(-33554432);
        stringArrayMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        stringArrayMessageIndexMask = (-1 >>> 88 | -1 << -88) & ~0;
        stringArrayMessageKey = Long.reverse(3081221255461865016L);
        stringArrayFormatArgCount = Integer.reverse(Integer.MIN_VALUE);
        stringArrayFormatArgIndex = Integer.reverse(0);
        indexZero = (0 >>> 198 | 0 << -198) & ~0;
        stringArrayLengthHigh = Integer.reverse(-33554432);
        stringArrayReadMessageIndex = Integer.reverse(1073741824);
        keyMaskH = Long.reverse(-1386349574889667016L);
        keyMaskG = Long.reverse(-4179340454199820288L);
        stringArrayReadFormatArgCount = Integer.reverse(Integer.MIN_VALUE);
        stringArrayReadFormatArgIndex = Integer.reverse(0);
        zeroIndexC = 0 >>> 40 | 0 << ~40 + 1;
        arrayLengthMax = Integer.reverse(-131072);
        maxStringLengthBase = -2147483647 >>> 223 | -2147483647 << ~223 + 1;
        maxStringLengthA = -1 >>> 245 | -1 << -245;
        keyMaskF = Long.reverse(3081221255461865016L);
        byteArrayFormatArgCount = Integer.reverse(Integer.MIN_VALUE);
        byteArrayFormatArgIndex = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        arrayLengthHigh = -2097137 >>> 53 | -2097137 << -53;
        byteArrayReadMessageIndex = Integer.reverse(536870912);
        keyMaskE = Long.reverse(-1386349574889667016L);
        keyMaskD = Long.reverse(-4179340454199820288L);
        byteArrayReadFormatArgCount = (8 >>> 3 | 8 << ~3 + 1) & ~0;
        byteArrayReadFormatArgIndex = Integer.reverse(0);
        varIntAccumulator = Integer.reverse(0);
        maxVarIntBytes = Integer.reverse(-1610612736);
        loopStartA = Integer.reverse(0);
        varIntValueMask = Integer.reverse(-33554432);
        varIntBitsPerByte = 3584 >>> 201 | 3584 << -201;
        varIntContinueBit = Integer.reverse(16777216);
        varIntContinueValue = (8192 >>> 134 | 8192 << ~134 + 1) & ~0;
        singleByteMask = Integer.reverse(33554431);
        doubleByteMask = (2147475456 >>> 159 | 2147475456 << ~159 + 1) & ~0;
        doubleByteLowMask = Integer.reverse(-33554432);
        doubleByteLowFlag = Integer.reverse(16777216);
        doubleByteLowShift = (33554432 >>> 54 | 33554432 << -54) & ~0;
        doubleByteHighShift = Integer.reverse(-536870912);
        wideOneByteMask = -130049 >>> 74 | -130049 << ~74 + 1;
        wideTwoByteMask = Integer.reverse(262143);
        wideTwoByteFirstMask = Integer.reverse(-33554432);
        wideTwoByteFirstFlag = 2097152 >>> 46 | 2097152 << ~46 + 1;
        wideTwoByteFirstShift = Integer.reverse(268435456);
        wideTwoByteSecondSourceShift = (-2147483645 >>> 127 | -2147483645 << ~127 + 1) & ~0;
        wideThreeByteMask = Integer.reverse(2047);
        wideThreeByteFirstMask = (1016 >>> 99 | 1016 << ~99 + 1) & ~0;
        wideThreeByteFirstFlag = Integer.reverse(16777216);
        wideThreeByteFirstShift = (1073741824 >>> 154 | 1073741824 << -154) & ~0;
        wideThreeByteSecondSourceShift = Integer.reverse(-536870912);
        wideThreeByteSecondMask = Integer.reverse(-33554432);
        wideThreeByteSecondFlag = (128 >>> 64 | 128 << -64) & ~0;
        wideThreeByteSecondShift = Integer.reverse(268435456);
        wideThreeByteThirdSourceShift = Integer.reverse(1879048192);
        wideFourByteMask = (125829120 >>> 123 | 125829120 << -123) & ~0;
        wideFourByteFirstMask = Integer.reverse(-33554432);
        wideFourByteFirstFlag = Integer.reverse(16777216);
        wideFourByteFirstShift = Integer.reverse(402653184);
        wideFourByteSecondSourceShift = Integer.reverse(-536870912);
        wideFourByteSecondMask = (1040384 >>> 45 | 1040384 << ~45 + 1) & ~0;
        wideFourByteSecondFlag = 131072 >>> 234 | 131072 << -234;
        wideFourByteSecondShift = (16 >>> 96 | 16 << ~96 + 1) & ~0;
        wideFourByteThirdSourceShift = 448 >>> 69 | 448 << -69;
        wideFourByteThirdMask = (-33554432 >>> 217 | -33554432 << ~217 + 1) & ~0;
        wideFourByteThirdFlag = Integer.reverse(16777216);
        wideFourByteThirdShift = Integer.reverse(268435456);
        wideFourByteFourthSourceShift = (1344 >>> 198 | 1344 << ~198 + 1) & ~0;
        wideFiveByteFirstMask = -1073741793 >>> 190 | -1073741793 << -190;
        wideFiveByteFirstFlag = (1048576 >>> 13 | 1048576 << -13) & ~0;
        wideFiveByteFirstShift = 49152 >>> 139 | 49152 << ~139 + 1;
        wideFiveByteSecondSourceShift = (3584 >>> 169 | 3584 << ~169 + 1) & ~0;
        wideFiveByteSecondMask = Integer.reverse(-33554432);
        wideFiveByteSecondFlag = Integer.reverse(16777216);
        wideFiveByteSecondShift = Integer.reverse(134217728);
        wideFiveByteThirdSourceShift = 1835008 >>> 209 | 1835008 << -209;
        wideFiveByteThirdMask = Integer.reverse(-33554432);
        wideFiveByteThirdFlag = Integer.reverse(16777216);
        wideFiveByteThirdShift = (4096 >>> 169 | 4096 << ~169 + 1) & ~0;
        wideFiveByteFourthSourceShift = (43008 >>> 139 | 43008 << ~139 + 1) & ~0;
        wideFiveByteFourthMask = 532676608 >>> 214 | 532676608 << -214;
        wideFiveByteFourthFlag = Integer.reverse(16777216);
        wideFiveByteFifthShift = 1792 >>> 6 | 1792 << -6;
        decryptedStringCount = Integer.reverse(1610612736);
        encryptedStringCount = Integer.reverse(1610612736);
        rotationC = 1342177280 >>> 220 | 1342177280 << ~220 + 1;
        keyMaskA = Long.reverse(-1386349574889667016L);
        keyMaskB = Long.reverse(-4179340454199820288L);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initDecryptTables();
        context = new CorruptedFrameException(stringSite0(rotationC, keyMaskA ^ keyMaskB));
    }

    /**
     * Uses packetStringLimit as the byte limit, so an oversized or truncated string comes back as
     * null instead of throwing, and readStringArray gets that behaviour for each element.
     */
    @Nullable
    public static String readString(ByteBuf byteBuf) {
        return readStringLimited(byteBuf, packetStringLimit);
    }

    /**
     * Handles the one-byte and two-byte cases inline and leaves longer values to writeVarIntWide.
     * In the two-byte case, the masked part of value with its flag is shifted up and value's
     * remaining bits fill the low byte. Because writeShort on a default big-endian buffer writes
     * the high byte first, the flagged byte leaves first, and readVarInt places it at bit offset
     * 0.
     */
    public static void writeVarInt(ByteBuf byteBuf, int value) {
        if ((value & singleByteMask) == 0) {
            byteBuf.writeByte(value);
        } else if ((value & doubleByteMask) == 0) {
            byteBuf.writeShort((value & doubleByteLowMask | doubleByteLowFlag) << doubleByteLowShift | value >>> doubleByteHighShift);
        } else {
            writeVarIntWide(byteBuf, value);
        }
    }

    /**
     * Throws before writing anything when there are too many elements, so a failed call leaves the
     * buffer as it was. Otherwise it writes the count, then each element through writeString, so
     * null elements are accepted and each non-null one is checked against defaultMaxStringLength
     * characters.
     */
    public static void writeStringArray(ByteBuf byteBuf, String[] values) {
        if (values.length > stringArrayLengthMax) {
            // The table index is masked before the lookup, and the array length goes into slot
            // stringArrayFormatArgIndex of the format arguments.
            String message = stringSite1(stringArrayMessageIndex & stringArrayMessageIndexMask, stringArrayMessageKey);
            Object[] args = new Object[stringArrayFormatArgCount];
            args[stringArrayFormatArgIndex] = values.length;
            throw new DecoderException(String.format(message, args));
        } else {
            writeVarInt(byteBuf, values.length);
            String[] copy = values;
            int length = copy.length;

            for (int index = indexZero; index < length; index++) {
                writeString(byteBuf, copy[index]);
            }
        }
    }

    // Links the string call sites to the decryption method below.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // Finds the target static method by name and by a descriptor string resolved through this
        // class's loader, adapts it with asType to the requested type, and wraps it in a
        // MutableCallSite. CallSiteCell.call rejects a site whose target type differs, so the
        // adaptation is needed.
        try {
            return new MutableCallSite(caller.findStatic(ByteBufCodec2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapStrings.readEntry("", (byte) 78, 70), ByteBufCodec2.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Any failure in lookup or adaptation is rethrown with the requested name and type in
            // the message and the original exception as its cause.
            throw new RuntimeException(LinkErrorStrings.readSegment("", (byte) 78, 69) + name + LinkErrorSeparatorStrings.readText("", (byte) 78, 66) + type.toString(), exception);
        }
    }

    /**
     * Returns null when the declared length is negative, above maxLength or longer than what is
     * readable. For example, a length of 10 with maxLength 5 and 12 readable bytes returns null
     * and skips the 10 bytes, so the reader stays aligned on the next field. The same length with
     * only 4 readable bytes returns null and skips nothing. A length of 0 yields an empty string.
     * The limit counts bytes, not characters.
     */
    @Nullable
    public static String readStringLimited(ByteBuf byteBuf, int maxLength) {
        int length = readVarInt(byteBuf);
        if (length >= 0 && length <= maxLength && byteBuf.readableBytes() >= length) {
            byte[] bytes = new byte[length];
            byteBuf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } else {
            // Skipping only when the whole payload is present keeps skipBytes from throwing
            // IndexOutOfBoundsException on a truncated buffer.
            if (length > 0 && byteBuf.isReadable(length)) {
                byteBuf.skipBytes(length);
            }

            return null;
        }
    }

    /**
     * Checks the count against arrayLengthMax before writing, so an oversized array leaves the
     * buffer untouched; otherwise it writes the var-int length and then the raw bytes.
     */
    public static void writeByteArray(ByteBuf byteBuf, byte[] values) {
        if (values.length > arrayLengthMax) {
            String message = stringSite2(maxStringLengthBase & maxStringLengthA, keyMaskF);
            Object[] args = new Object[byteArrayFormatArgCount];
            args[byteArrayFormatArgIndex] = values.length;
            throw new DecoderException(String.format(message, args));
        } else {
            writeVarInt(byteBuf, values.length);
            byteBuf.writeBytes(values);
        }
    }

    // Looked up by name from the bootstrap method, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs run on every call, so a call site must pass the value that these two steps
        // turn into the cipher key.
        key ^= 99L;
        key = key ^ 0xcd7a57164b452b65L;
        // Decryption runs only the first time an index is requested; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory desFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherErrorStrings.readBlock("", (byte) 67, 68));
            }
            // Splits the 64-bit key into eight bytes, most significant first. Byte i is shifted to
            // the top and then down by 56; for i = 1, key << 8 >>> 56 keeps bits 55 to 48.
            byte[] keybuf = new byte[8];
            keybuf[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keybuf[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key bytes reach the factory through
            // DESKeySpec.
            cipher.init(2, desFactory.generateSecret(new DESKeySpec(keybuf)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Reads the var-int count and throws DecoderException when it exceeds stringArrayLengthHigh.
     * It then reads that many elements through readString, so an element that fails its limit
     * comes back as null instead of stopping the array.
     */
    public static String[] readStringArray(ByteBuf byteBuf) {
        int length = readVarInt(byteBuf);
        if (length > stringArrayLengthHigh) {
            String message = stringSite3(stringArrayReadMessageIndex, keyMaskH ^ keyMaskG);
            Object[] args = new Object[stringArrayReadFormatArgCount];
            args[stringArrayReadFormatArgIndex] = length;
            throw new DecoderException(String.format(message, args));
        } else {
            String[] values = new String[length];

            for (int index = zeroIndexC; index < length; index++) {
                values[index] = readString(byteBuf);
            }

            return values;
        }
    }

    /**
     * Gathers payload bits from each byte, placing byte n at bit offset n times varIntBitsPerByte,
     * and returns at the first byte whose continuation test fails. The loop bound is the smaller
     * of maxVarIntBytes and the readable count, so it never reads past the buffer. If the loop
     * ends without a final byte, it throws the shared context exception, and the bytes already
     * read stay consumed. An empty buffer gives a bound of 0 and throws at once.
     */
    public static int readVarInt(ByteBuf byteBuf) {
        int value = varIntAccumulator;
        int limit = Math.min(maxVarIntBytes, byteBuf.readableBytes());

        for (int position = loopStartA; position < limit; position++) {
            byte current = byteBuf.readByte();
            // The byte is sign-extended when it widens to int, so only the bits kept by
            // varIntValueMask reach the result.
            value |= (current & varIntValueMask) << position * varIntBitsPerByte;
            if ((current & varIntContinueBit) != varIntContinueValue) {
                return value;
            }
        }

        throw context;
    }

    /**
     * The limit is compared with value.length(), a count of UTF-16 units, while the prefix written
     * is the UTF-8 byte count. That count can be larger, for example three bytes for each
     * character from U+0800 to U+FFFF.
     */
    public static void writeStringLimited(ByteBuf byteBuf, @Nullable String value, int maxLength) {
        if (value != null) {
            if (value.length() > maxLength) {
                // The format arguments get the limit and the actual character count in their two
                // slots.
                String message = stringSite4(zeroValue, keyMaskJ ^ keyMaskC);
                Object[] args = new Object[stringFormatArgCount];
                args[errorArgIndexA] = maxLength;
                args[errorArgIndexB] = value.length();
                throw new DecoderException(String.format(message, args));
            }

            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(byteBuf, bytes.length);
            byteBuf.writeBytes(bytes);
        } else {
            // A null value is written only as the nullLengthMarker var-int, with no payload bytes
            // after it.
            writeVarInt(byteBuf, nullLengthMarker);
        }
    }

    /**
     * Throws DecoderException for a count over arrayLengthHigh. Otherwise ByteBuf.readBytes fills
     * the whole array and throws IndexOutOfBoundsException if fewer bytes remain, so unlike
     * readStringLimited it has no null fallback.
     */
    public static byte[] readByteArray(ByteBuf byteBuf) {
        int length = readVarInt(byteBuf);
        if (length > arrayLengthHigh) {
            String message = stringSite5(byteArrayReadMessageIndex, keyMaskE ^ keyMaskD);
            Object[] args = new Object[byteArrayReadFormatArgCount];
            args[byteArrayReadFormatArgIndex] = length;
            throw new DecoderException(String.format(message, args));
        } else {
            byte[] bytes = new byte[length];
            byteBuf.readBytes(bytes);
            return bytes;
        }
    }

    // Writes the value as one to five var-int bytes, packing up to four of them into a single write.
    private static void writeVarIntWide(ByteBuf byteBuf, int value) {
        if ((value & wideOneByteMask) == 0) {
            byteBuf.writeByte(value);
        } else if ((value & wideTwoByteMask) == 0) {
            byteBuf.writeShort((value & wideTwoByteFirstMask | wideTwoByteFirstFlag) << wideTwoByteFirstShift | value >>> wideTwoByteSecondSourceShift);
        } else if ((value & wideThreeByteMask) == 0) {
            // writeMedium writes three bytes, most significant first, so the byte shifted highest
            // is the first byte encoded.
            byteBuf.writeMedium((value & wideThreeByteFirstMask | wideThreeByteFirstFlag) << wideThreeByteFirstShift | (value >>> wideThreeByteSecondSourceShift & wideThreeByteSecondMask | wideThreeByteSecondFlag) << wideThreeByteSecondShift | value >>> wideThreeByteThirdSourceShift);
        } else if ((value & wideFourByteMask) == 0) {
            // Four bytes go out through one big-endian writeInt, again with the first encoded byte
            // in the top position.
            byteBuf.writeInt((value & wideFourByteFirstMask | wideFourByteFirstFlag) << wideFourByteFirstShift | (value >>> wideFourByteSecondSourceShift & wideFourByteSecondMask | wideFourByteSecondFlag) << wideFourByteSecondShift | (value >>> wideFourByteThirdSourceShift & wideFourByteThirdMask | wideFourByteThirdFlag) << wideFourByteThirdShift | value >>> wideFourByteFourthSourceShift);
        } else {
            // A five-byte encoding fits no single primitive write, so the first four bytes go out
            // through writeInt and the last through writeByte.
            byteBuf.writeInt((value & wideFiveByteFirstMask | wideFiveByteFirstFlag) << wideFiveByteFirstShift | (value >>> wideFiveByteSecondSourceShift & wideFiveByteSecondMask | wideFiveByteSecondFlag) << wideFiveByteSecondShift | (value >>> wideFiveByteThirdSourceShift & wideFiveByteThirdMask | wideFiveByteThirdFlag) << wideFiveByteThirdShift | (value >>> wideFiveByteFourthSourceShift & wideFiveByteFourthMask | wideFiveByteFourthFlag));
            byteBuf.writeByte(value >>> wideFiveByteFifthShift);
        }
    }

    /**
     * Checks the string against defaultMaxStringLength characters; null is accepted and written as
     * the null marker.
     */
    public static void writeString(ByteBuf byteBuf, @Nullable String value) {
        writeStringLimited(byteBuf, value, defaultMaxStringLength);
    }

    /**
     * Runs once, during class initialization, and must finish before any stringSite method reaches
     * a. The loop runs only with caseIndex 0, so only that case stores entries, in slots 0 through
     * 5.
     */
    private static void initDecryptTables() {
        try {
            decryptKey = 2044647854836630327L;
            // Uses the same XOR constant that a applies to its key.
            long key = decryptKey ^ 0xcd7a57164b452b65L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keybuf = new byte[8];
            keybuf[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keybuf[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, desFactory.generateSecret(new DESKeySpec(keybuf)), new IvParameterSpec(new byte[8]));

            int limit = 1;
            for (int caseIndex = 0; caseIndex < limit; ++caseIndex) {
                switch (caseIndex) {
                    case 0: {
                        encryptedStrings[0] = EncodedTextHead.readChunk("", (byte) 103, 67);
                        encryptedStrings[1] = BootstrapStrings.readChunk("", (byte) 103, 67);
                        encryptedStrings[2] = EncodedTextBody.readEntry("", (byte) 103, 70);
                        encryptedStrings[3] = EncodedTextBody.readSegment("", (byte) 103, 69);
                        encryptedStrings[4] = EncodedTextTail.readBlock("", (byte) 103, 68);
                        encryptedStrings[5] = CipherErrorStrings.readText("", (byte) 103, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = SpareTextHead.readText("", (byte) 103, 66);
                        encryptedStrings[1] = SpareTextSecond.readSegment("", (byte) 103, 69);
                        encryptedStrings[2] = SpareTextThird.readBlock("", (byte) 103, 68);
                        encryptedStrings[3] = SpareTextFourth.readSegment("", (byte) 103, 69);
                        encryptedStrings[4] = SpareTextFifth.readChunk("", (byte) 103, 67);
                        encryptedStrings[5] = SpareTextSixth.readText("", (byte) 103, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = FallbackText.readSegment("", (byte) 103, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = BootstrapStrings.readText("", (byte) 103, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through the static initializer and stops class
            // initialization.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Throws its argument unchanged. At the call site T is inferred as RuntimeException, so a
     * checked exception escapes without a throws clause. The method never returns; its return type
     * only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 0 of CallSiteCell.cells on first use by running the bootstrap handle, then calls
     * the site's target with invokeExact. invokeExact needs the static types of the call, (int,
     * long) returning String through the cast, to equal the target type exactly, which is why
     * stringSiteType is used for linking. A LinkageError from linking is stored in the slot, so
     * later calls rethrow it instead of retrying.
     */
    private static String stringSite0(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.set(0, CallSiteCell.call(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.set(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.getCallSite()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.throwInvoke(thrown);
        }
    }

    /**
     * Caches in slot 1 the bootstrap handle that every stringSite method uses. A reflective
     * failure is turned into the matching LinkageError and cached, so later calls fail the same
     * way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.set(1, MethodHandles.lookup().findStatic(ByteBufCodec2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.set(1, null, CallSiteCell.initializeCallSiteError(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.set(1, null, error);
            }
        }

        return (MethodHandle) cell.getCallSite();
    }

    /**
     * Matches bootstrap's signature, (Lookup, String, MethodType) returning Object, because
     * findStatic needs the exact type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that each string call site is linked with and that
     * CallSiteCell.call checks the target against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringSite0, with its own slot 2, so this site links and caches on its own.
     */
    private static String stringSite1(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.set(2, CallSiteCell.call(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.set(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.getCallSite()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.throwInvoke(thrown);
        }
    }

    /**
     * Same pattern again, using slot 3.
     */
    private static String stringSite2(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.set(3, CallSiteCell.call(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.set(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.getCallSite()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.throwInvoke(thrown);
        }
    }

    /**
     * Same pattern, using slot 4.
     */
    private static String stringSite3(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.set(4, CallSiteCell.call(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.set(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.getCallSite()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.throwInvoke(thrown);
        }
    }

    /**
     * Same pattern, using slot 5.
     */
    private static String stringSite4(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.set(5, CallSiteCell.call(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.set(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.getCallSite()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.throwInvoke(thrown);
        }
    }

    /**
     * Same pattern, using slot 6, the last of the seven slots.
     */
    private static String stringSite5(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.set(6, CallSiteCell.call(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.set(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.getCallSite()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.throwInvoke(thrown);
        }
    }

    /**
     * Holds, for one of the seven slots in cells, either the linked object or the LinkageError
     * raised while linking it; slot 1 holds the bootstrap handle and slots 0 and 2 to 6 hold call
     * sites.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object callSite;
        final LinkageError error;

        CallSiteCell(Object callSite, LinkageError error) {
            this.callSite = callSite;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever cell was stored first, and the method returns what is
         * actually in the slot, so threads that race to link the same site all use one result.
         */
        static CallSiteCell set(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each access, so a link that failed is never tried again.
         */
        Object getCallSite() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.callSite;
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals the requested type in arguments[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object call(MethodHandle boot, Object... arguments) {
            try {
                Object made = boot.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in arguments[2], which casts
         * it to that class.
         */
        static Object fetch(MethodHandle boot, Object... arguments) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(boot.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError that a failed JVM link would raise. That
         * is the cause itself if it is one; otherwise IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by exception type, and IncompatibleClassChangeError for any other type.
         * The new error's cause is the original cause when there is one, else the exception
         * itself.
         */
        static LinkageError initializeCallSiteError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked; it passes on anything the linked target
         * throws, checked exceptions included.
         */
        static <T extends Throwable> RuntimeException throwInvoke(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
