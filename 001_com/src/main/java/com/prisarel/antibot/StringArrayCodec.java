/*
 * Reads and writes length-prefixed network values on Netty buffers: variable-length integers,
 * UTF-8 strings, byte arrays and string arrays, each capped by a size limit. Write paths check
 * limits before writing; read paths check limits after reading the length prefix. Error messages
 * come from encrypted format strings, which are decrypted on first use. Each decodeSite method
 * links a call site through the bootstrap method, and that site runs method a. Method a decrypts
 * one entry of encryptedStrings and caches it in decodedStringCache. The static initializer must
 * fill encryptedStrings before any message can be decoded.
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

public class StringArrayCodec {
    /**
     * Holds plaintext results of method a, using the same indexes as encryptedStrings; a null slot
     * means that entry has not been decrypted yet.
     */
    private static String[] decodedStringCache;
    /**
     * Holds Base64 ciphertexts that initEncryptedStrings fills; method a reads them by index.
     */
    private static String[] encryptedStrings;
    /**
     * A single instance created once in the static initializer and thrown by every failing
     * readVarInt call, so its stack trace always points at class initialization rather than at the
     * failing read.
     */
    private static final DecoderException varIntTooLongError;
    /**
     * Assigned inside initEncryptedStrings rather than here; it is XORed with a fixed mask to get
     * the 64-bit DES key material.
     */
    private static long keySeed;
    /**
     * Set at its declaration, so it is ready before the static block runs; writeString XORs it
     * with formatSiteKeyMask to get the key for its error message.
     */
    private static long formatSiteSeed = Long.reverse(-3442044979389564889L);
    private static int formatSiteOffset;
    private static long formatSiteKeyMask;
    private static int formatArgCount;
    private static int formatLimitArgIndex;
    private static int lengthArgIndex;
    private static int nullLengthMarker;
    private static int defaultReadLimit;
    private static int defaultStringLimit;
    private static int maxStringArrayCount;
    private static long stringArraySiteSeed;
    private static int stringArraySiteKey;
    private static int stringArrayErrorArgCount;
    private static int stringArrayStartIndex;
    private static int arrayCountArgIndex;
    private static int stringArrayErrorSiteKey;
    private static long decodedArraySiteSeed;
    private static long decodedArrayKey;
    private static int decodedArrayErrorArgIndex;
    private static int decodedArrayErrorArgCount;
    private static int decodedArrayStartIndex;
    private static int maxDecodedArrayLength;
    private static long byteArraySiteSeed;
    private static int byteArraySiteKey;
    private static int byteArrayErrorArgCount;
    private static int byteArrayArgIndex;
    private static int maxByteArrayLength;
    private static long arrayLengthSiteSeed;
    private static int arrayLengthSiteKey;
    private static int arrayLengthSiteMask;
    private static int arrayErrorArgCount;
    private static int arrayLengthArgIndex;
    private static int maxArrayLength;
    private static int varIntSeed;
    private static int maxVarIntBytes;
    private static int varIntStartIndex;
    private static int varIntDataMask;
    private static int varIntBitsPerByte;
    private static int varIntContinueBit;
    private static int varIntContinueValue;
    private static int smallOneByteMask;
    private static int smallTwoByteMask;
    private static int twoByteLowMask;
    private static int twoByteMarker;
    private static int twoByteShift;
    private static int twoByteHighShift;
    private static int unsignedOneByteMask;
    private static int unsignedTwoByteMask;
    private static int twoByteDataMask;
    private static int continuationBit;
    private static int shortShift;
    private static int shortHighShift;
    private static int unsignedThreeByteMask;
    private static int mediumDataMask;
    private static int mediumMarkerBit;
    private static int mediumShift;
    private static int mediumMidShift;
    private static int mediumMidMask;
    private static int mediumMidMarker;
    private static int mediumOuterShift;
    private static int mediumLowShift;
    private static int unsignedFourByteMask;
    private static int intDataMask;
    private static int intHighMarker;
    private static int intHighShift;
    private static int intFirstShift;
    private static int intSecondMask;
    private static int intSecondMarker;
    private static int intMidShift;
    private static int intLowerShift;
    private static int intLowerMask;
    private static int intLowMarker;
    private static int intUpperShift;
    private static int intUpperMostShift;
    private static int fourByteFirstMask;
    private static int fourByteFirstMarker;
    private static int fourByteTopShift;
    private static int fourByteSecondShift;
    private static int fourByteSecondMask;
    private static int fourByteSecondMarker;
    private static int fourByteHighShift;
    private static int intThirdShift;
    private static int fourByteThirdMask;
    private static int fourByteThirdMarker;
    private static int fourByteShift8;
    private static int fourByteLowestShift;
    private static int fourByteLowestMask;
    private static int fourByteLowestMarker;
    private static int intTopShift;
    private static int decodedStringCacheSize;
    private static int encryptedStringCount;
    private static int frameErrorSiteKey;
    private static int allBitsMask;
    private static long frameErrorSiteSeed;

    static {
        // Each expression of the form x >>> n | x << -n (or << ~n + 1, which equals -n) rotates x
        // right by n mod 32 bits; "& ~0" leaves the value unchanged. The Integer.reverse and
        // Long.reverse calls reverse bit order.
        formatSiteOffset = 0 >>> 186 | 0 << -186;
        stringArraySiteSeed = Long.reverse(-1568547534403438553L);
        stringArraySiteKey = 134217728 >>> 59 | 134217728 << -59;
        stringArrayErrorSiteKey = Integer.reverse(1073741824);
        stringArrayErrorArgCount = Integer.reverse(Integer.MIN_VALUE);
        stringArrayStartIndex = Integer.reverse(0);
        arrayCountArgIndex = Integer.reverse(0);
        maxStringArrayCount = Integer.reverse(-33554432);
        formatSiteKeyMask = Long.reverse(4179340454199820288L);
        formatArgCount = Integer.reverse(1073741824);
        formatLimitArgIndex = (0 >>> 210 | 0 << -210) & ~0;
        lengthArgIndex = 2097152 >>> 85 | 2097152 << ~85 + 1;
        nullLengthMarker = Integer.reverse(-1);
        defaultReadLimit = 32767 >>> 128 | 32767 << -128;
        defaultStringLimit = Integer.reverse(-131072);
        decodedArraySiteSeed = Long.reverse(-3442044979389564889L);
        decodedArrayKey = Long.reverse(4179340454199820288L);
        decodedArrayErrorArgIndex = Integer.reverse(0);
        decodedArrayErrorArgCount = Integer.reverse(Integer.MIN_VALUE);
        decodedArrayStartIndex = Integer.reverse(0);
        maxDecodedArrayLength = (130048 >>> 42 | 130048 << ~42 + 1) & ~0;
        byteArraySiteSeed = Long.reverse(-1568547534403438553L);
        byteArraySiteKey = (-1073741824 >>> 94 | -1073741824 << -94) & ~0;
        byteArrayErrorArgCount = 16777216 >>> 24 | 16777216 << ~24 + 1;
        byteArrayArgIndex = 0 >>> 40 | 0 << ~40 + 1;
        maxByteArrayLength = Integer.reverse(-131072);
        arrayLengthSiteSeed = Long.reverse(-1568547534403438553L);
        arrayLengthSiteKey = Integer.reverse(536870912);
        arrayLengthSiteMask = (-1 >>> 190 | -1 << -190) & ~0;
        arrayErrorArgCount = (512 >>> 169 | 512 << -169) & ~0;
        arrayLengthArgIndex = Integer.reverse(0);
        maxArrayLength = Integer.reverse(-131072);
        varIntSeed = 0 >>> 181 | 0 << -181;
        maxVarIntBytes = Integer.reverse(-1610612736);
        varIntStartIndex = Integer.reverse(0);
        varIntDataMask = Integer.reverse(-33554432);
        varIntBitsPerByte = Integer.reverse(-536870912);
        varIntContinueBit = Integer.reverse(16777216);
        varIntContinueValue = Integer.reverse(16777216);
        smallOneByteMask = -532676609 >>> 118 | -532676609 << ~118 + 1;
        smallTwoByteMask = (-33552385 >>> 75 | -33552385 << -75) & ~0;
        twoByteLowMask = 2032 >>> 132 | 2032 << ~132 + 1;
        twoByteMarker = Integer.reverse(16777216);
        twoByteShift = 2 >>> 62 | 2 << ~62 + 1;
        twoByteHighShift = -536870912 >>> 29 | -536870912 << ~29 + 1;
        unsignedOneByteMask = -1040385 >>> 141 | -1040385 << -141;
        unsignedTwoByteMask = Integer.reverse(262143);
        twoByteDataMask = Integer.reverse(-33554432);
        continuationBit = 4096 >>> 165 | 4096 << ~165 + 1;
        shortShift = Integer.reverse(268435456);
        shortHighShift = Integer.reverse(-536870912);
        unsignedThreeByteMask = (1048064 >>> 52 | 1048064 << -52) & ~0;
        mediumDataMask = Integer.reverse(-33554432);
        mediumMarkerBit = (2048 >>> 196 | 2048 << -196) & ~0;
        mediumShift = Integer.reverse(134217728);
        mediumMidShift = (29360128 >>> 182 | 29360128 << ~182 + 1) & ~0;
        mediumMidMask = -33554432 >>> 57 | -33554432 << ~57 + 1;
        mediumMidMarker = 128 >>> 192 | 128 << ~192 + 1;
        mediumOuterShift = Integer.reverse(268435456);
        mediumLowShift = (57344 >>> 108 | 57344 << ~108 + 1) & ~0;
        unsignedFourByteMask = 61440 >>> 144 | 61440 << ~144 + 1;
        intDataMask = 127 >>> 32 | 127 << -32;
        intHighMarker = (1 >>> 57 | 1 << -57) & ~0;
        intHighShift = (1572864 >>> 176 | 1572864 << -176) & ~0;
        intFirstShift = Integer.reverse(-536870912);
        intSecondMask = Integer.reverse(-33554432);
        intSecondMarker = Integer.reverse(16777216);
        intMidShift = 128 >>> 35 | 128 << -35;
        intLowerShift = (7168 >>> 137 | 7168 << -137) & ~0;
        intLowerMask = Integer.reverse(-33554432);
        intLowMarker = (131072 >>> 170 | 131072 << -170) & ~0;
        intUpperShift = Integer.reverse(268435456);
        intUpperMostShift = (86016 >>> 44 | 86016 << -44) & ~0;
        fourByteFirstMask = Integer.reverse(-33554432);
        fourByteFirstMarker = (128 >>> 96 | 128 << -96) & ~0;
        fourByteTopShift = 768 >>> 133 | 768 << ~133 + 1;
        fourByteSecondShift = Integer.reverse(-536870912);
        fourByteSecondMask = Integer.reverse(-33554432);
        fourByteSecondMarker = (65536 >>> 41 | 65536 << ~41 + 1) & ~0;
        fourByteHighShift = (67108864 >>> 214 | 67108864 << -214) & ~0;
        intThirdShift = (57344 >>> 172 | 57344 << ~172 + 1) & ~0;
        fourByteThirdMask = Integer.reverse(-33554432);
        fourByteThirdMarker = 32 >>> 190 | 32 << -190;
        fourByteShift8 = 4194304 >>> 83 | 4194304 << ~83 + 1;
        fourByteLowestShift = 86016 >>> 172 | 86016 << ~172 + 1;
        fourByteLowestMask = Integer.reverse(-33554432);
        fourByteLowestMarker = Integer.reverse(16777216);
        intTopShift = 14 >>> 95 | 14 << -95;
        decodedStringCacheSize = Integer.reverse(1610612736);
        encryptedStringCount = Integer.reverse(1610612736);
        frameErrorSiteKey = Integer.reverse(-1610612736);
        allBitsMask = Integer.reverse(-1);
        frameErrorSiteSeed = Long.reverse(-1568547534403438553L);
        // Both arrays must exist before initEncryptedStrings stores into encryptedStrings, and
        // before method a reads or fills decodedStringCache.
        decodedStringCache = new String[decodedStringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
        // This must come last, because decodeSite0 ends in method a, which needs the filled
        // encryptedStrings and the allocated cache.
        varIntTooLongError = new CorruptedFrameException(decodeSite0(frameErrorSiteKey & allBitsMask, frameErrorSiteSeed));
    }

    // Bootstrap for the string call sites: binds them to the decrypting method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static target by name and descriptor, then asType adapts its handle to the
        // type requested by the call site; site() later checks that this type matches.
        try {
            return new MutableCallSite(lookup.findStatic(StringArrayCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedTextD.buildText("", (byte) 41, 70),
                            StringArrayCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped together with the requested name and
            // type, which makes a broken link easier to identify.
            throw new RuntimeException(EncodedTextH.buildText("", (byte) 41, 70) + name
                    + BootstrapErrorText.decodeText("", (byte) 41, 68) + type.toString(), e);
        }
    }

    public static @Nullable String readString(ByteBuf buf, int maxLength) {
        // The length prefix counts encoded bytes, not characters, so maxLength limits the UTF-8
        // byte count here.
        int len = readVarInt(buf);
        // Rejects a negative length, a length over the limit, or a length that exceeds the bytes
        // present; each case yields null rather than an exception.
        if (len < 0 || len > maxLength || buf.readableBytes() < len) {
            // Only a positive length that is fully readable gets skipped, so an oversized but
            // complete payload is consumed and the next field stays aligned. A truncated payload
            // is left in place.
            if (len > 0
                    && buf.isReadable(len)) {
                buf.skipBytes(len);
            }
            return null;
        }
        // The checks above guarantee 0 <= len <= readableBytes, so this read cannot run past the
        // buffer.
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        // Fast path: when no bit outside smallOneByteMask is set, the value fits in a single
        // encoded byte.
        if ((value & smallOneByteMask) == 0) {
            buf.writeByte(value);
            return;
        }
        if ((value & smallTwoByteMask) == 0) {
            // ByteBuf.writeShort writes the high byte first, so the low data group plus its
            // marker, shifted up by twoByteShift, goes on the wire before the remaining high bits.
            buf.writeShort(((value & twoByteLowMask) | twoByteMarker) << twoByteShift | value >>> twoByteHighShift);
            return;
        }
        // Values too large for the two fast paths go through the full size cascade.
        writeVarIntFull(buf, value);
    }

    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        // The limit is checked before anything is written, so a rejected array leaves the buffer
        // untouched.
        if (bytes.length > maxByteArrayLength) {
            // The format comes from decryption; args has byteArrayErrorArgCount slots, and only
            // byteArrayArgIndex is filled, with the actual length.
            String format = decodeSite1(byteArraySiteKey, byteArraySiteSeed);
            Object[] args = new Object[byteArrayErrorArgCount];
            args[byteArrayArgIndex] = bytes.length;
            throw new DecoderException(String.format(format, args));
        }
        // The length prefix is the array's byte count, which readByteArray reads back.
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -2009017270530548725L;
            // The XOR mask here is the same one method a uses in its own key derivation.
            long key = keySeed ^ 0x62f0ccb379ea45feL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 big-endian bytes. For i = 2, key << 16 drops the top
            // two bytes, and >>> 56 then moves the third-highest byte into the low 8 bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i*8 >>> 56);
            }
            // Decrypt mode with a DES key and an all-zero 8-byte IV; this init throws the checked
            // key exceptions that the catch below passes on.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With the bound set to 1, the loop body runs once, with i2 = 0, and fills entries 0
            // through 5.
            int i = 1;
            for (int i2 = 0; i2 < i; ++i2) {
                switch (i2) {
                    case 0: {
                        encryptedStrings[0] = MessageBundleFour.loadText("", (byte)77, 66);
                        encryptedStrings[1] = ButtonText.loadText("", (byte)77, 66);
                        encryptedStrings[2] = EncodedTextH.decodeText("", (byte)77, 68);
                        encryptedStrings[3] = ReasonMessages.fetchText("", (byte)77, 67);
                        encryptedStrings[4] = DescriptorStrings.buildText("", (byte)77, 70);
                        encryptedStrings[5] = ProtocolStrings.readText("", (byte)77, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = EncodedTextP.loadText("", (byte)77, 66);
                        encryptedStrings[1] = CipherMessages.readText("", (byte)77, 65);
                        encryptedStrings[2] = EncodedTextH.resolveText("", (byte)77, 69);
                        encryptedStrings[3] = ButtonText.resolveText("", (byte)77, 69);
                        encryptedStrings[4] = EncodedTextJ.loadText("", (byte)77, 66);
                        encryptedStrings[5] = DescriptorStrings.readText("", (byte)77, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = CaptionText.loadText("", (byte)77, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = DetailText.buildText("", (byte)77, 70);
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged, so any failure surfaces from class
            // initialization without being wrapped here.
            throw rethrow(thrown);
        }
    }

    public static void writeString(ByteBuf buf, @Nullable String value) {
        // Uses defaultStringLimit, which is checked against the string's char count before
        // encoding.
        writeString(buf, value, defaultStringLimit);
    }

    public static @Nullable String readDefaultString(ByteBuf buf) {
        // Uses defaultReadLimit, which is checked against the encoded byte count; readStringArray
        // reads each element through here.
        return readString(buf, defaultReadLimit);
    }

    // Decrypts and caches the string at the given index; reached by name through the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-site key is XORed with two fixed masks, so each call site passes its own key and
        // index.
        long derivedKey = key ^ 0x5cL ^ 0x62f0ccb379ea45feL;
        // Only the first call for an index decrypts; later calls return the cached string. There
        // is no locking, so concurrent first calls may each decrypt and store the same result.
        if (decodedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedTextD.buildText("", (byte)35, 70));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initEncryptedStrings: byte k is the k-th most
            // significant byte of derivedKey.
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the plaintext as UTF-8.
            // An index outside the arrays throws ArrayIndexOutOfBoundsException here.
            decodedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStringCache[index];
    }

    public static void writeString(ByteBuf buf, @Nullable String value, int maxLength) {
        // A null value is written as the nullLengthMarker length with no payload bytes.
        if (value == null) {
            writeVarInt(buf, nullLengthMarker);
            return;
        }
        // This limit counts UTF-16 chars before encoding, while readString limits encoded bytes.
        // For example, 10 two-byte characters pass a limit of 10 here but encode to 20 bytes.
        if (value.length() > maxLength) {
            // The decrypted format receives two arguments: the limit at formatLimitArgIndex and
            // the actual char count at lengthArgIndex.
            String format = decodeSite2(formatSiteOffset, formatSiteSeed ^ formatSiteKeyMask);
            Object[] args = new Object[formatArgCount];
            args[formatLimitArgIndex] = maxLength;
            args[lengthArgIndex] = value.length();
            throw new DecoderException(String.format(format, args));
        }
        // The prefix is the UTF-8 byte count, not value.length(), so readString can read exactly
        // this many bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static byte[] readByteArray(ByteBuf buf) {
        int length = readVarInt(buf);
        // Only the upper bound is checked. A negative length makes the allocation below throw
        // NegativeArraySizeException.
        if (length > maxArrayLength) {
            String format = decodeSite3(arrayLengthSiteKey & arrayLengthSiteMask, arrayLengthSiteSeed);
            Object[] args = new Object[arrayErrorArgCount];
            args[arrayLengthArgIndex] = length;
            throw new DecoderException(String.format(format, args));
        }
        byte[] bytes = new byte[length];
        // Netty throws IndexOutOfBoundsException if fewer than length bytes are readable; bytes
        // consumed for the prefix stay consumed.
        buf.readBytes(bytes);
        return bytes;
    }

    public static void writeStringArray(ByteBuf buf, String[] values) {
        // The element count is limited before anything is written; elements are then limited only
        // by writeString's default limit.
        if (values.length > maxStringArrayCount) {
            String format = decodeSite4(stringArraySiteKey, stringArraySiteSeed);
            Object[] args = new Object[stringArrayErrorArgCount];
            args[arrayCountArgIndex] = values.length;
            throw new DecoderException(String.format(format, args));
        }
        writeVarInt(buf, values.length);
        String[] stringArray = values;
        // Each element, null included, goes through writeString with the default limit, so one
        // oversized element throws after earlier elements are already written.
        for (int i = stringArrayStartIndex, n = stringArray.length; i < n; ++i) {
            String string = stringArray[i];
            StringArrayCodec.writeString(buf, string);
        }
    }

    public static int readVarInt(ByteBuf buf) {
        // The result starts from varIntSeed, and each byte ORs its data bits into a new slot,
        // group i landing at i times varIntBitsPerByte.
        int value = varIntSeed;
        // Caps the loop at maxVarIntBytes and at the bytes actually present. With zero readable
        // bytes the loop never runs and the error below is thrown at once.
        int readableBytes = Math.min(maxVarIntBytes, buf.readableBytes());
        for (int i = varIntStartIndex; i < readableBytes; ++i) {
            byte currentByte = buf.readByte();
            value |= (currentByte & varIntDataMask) << i * varIntBitsPerByte;
            // A byte whose continuation test differs from varIntContinueValue ends the number;
            // otherwise the next byte is read.
            if ((currentByte & varIntContinueBit) != varIntContinueValue) {
                return value;
            }
        }
        // Reached when all allowed bytes carried the continuation flag or the buffer ran out;
        // bytes read so far are not restored.
        throw varIntTooLongError;
    }

    public static String[] readStringArray(ByteBuf buf) {
        int length = readVarInt(buf);
        // Only the upper bound is checked; a negative count throws NegativeArraySizeException at
        // the allocation below.
        if (length > maxDecodedArrayLength) {
            String format = decodeSite5(stringArrayErrorSiteKey, decodedArraySiteSeed ^ decodedArrayKey);
            Object[] args = new Object[decodedArrayErrorArgCount];
            args[decodedArrayErrorArgIndex] = length;
            throw new DecoderException(String.format(format, args));
        }
        String[] result = new String[length];
        for (int i = decodedArrayStartIndex; i < length; ++i) {
            // Elements come from readDefaultString, so an element whose length fails its checks
            // becomes null in the result instead of aborting the read.
            result[i] = StringArrayCodec.readDefaultString(buf);
        }
        return result;
    }

    /**
     * Tries size tiers from smallest to largest. Each mask test asks whether any bit outside that
     * tier's range is set, and the first tier that fits writes the value.
     */
    private static void writeVarIntFull(ByteBuf buf, int value) {
        if ((value & unsignedOneByteMask) == 0) {
            buf.writeByte(value);
        } else if ((value & unsignedTwoByteMask) == 0) {
            // Two bytes: the low data group with its continuation flag goes first, and the shifted
            // high bits form the second byte.
            buf.writeShort(((value & twoByteDataMask) | continuationBit) << shortShift | value >>> shortHighShift);
        } else if ((value & unsignedThreeByteMask) == 0) {
            // Three bytes via writeMedium: the low group with its marker, then the middle group
            // with its marker, then the top bits, packed so the first group written is the lowest.
            buf.writeMedium((value & mediumDataMask | mediumMarkerBit) << mediumShift | ((value >>> mediumMidShift & mediumMidMask) | mediumMidMarker) << mediumOuterShift | value >>> mediumLowShift);
        } else if ((value & unsignedFourByteMask) == 0) {
            // Four bytes via writeInt: three marked groups followed by the remaining high bits,
            // laid out with the same low-group-first order.
            buf.writeInt((value & intDataMask | intHighMarker) << intHighShift | ((value >>> intFirstShift & intSecondMask) | intSecondMarker) << intMidShift | ((value >>> intLowerShift & intLowerMask) | intLowMarker) << intUpperShift | value >>> intUpperMostShift);
        } else {
            // Values outside all smaller tiers take four marked bytes here, and the final byte
            // below carries the remaining top bits.
            buf.writeInt((value & fourByteFirstMask | fourByteFirstMarker) << fourByteTopShift | ((value >>> fourByteSecondShift & fourByteSecondMask) | fourByteSecondMarker) << fourByteHighShift | ((value >>> intThirdShift & fourByteThirdMask) | fourByteThirdMarker) << fourByteShift8 | (value >>> fourByteLowestShift & fourByteLowestMask | fourByteLowestMarker));
            buf.writeByte(value >>> intTopShift);
        }
    }

    /**
     * Because the unchecked cast to T is erased, any Throwable, including a checked one, leaves
     * this method unchanged without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decodeSite method lazily links its own call site (cell) and invokes it.
    private static String decodeSite0(int index, long key) {
        // Cell 0 belongs to this site; cell 1 holds the bootstrap handle, and the other decodeSite
        // methods use cells 2 to 6.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored instead of the call site, so every later call rethrows
                // that same error from linked.get().
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String;
            // siteType() supplies that type and site() checks it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors from the target, such as cipher failures in method a, pass through without
            // being wrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap method once and caches its handle in cell 1; later calls and
     * all call sites reuse it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringArrayCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into LinkageErrors so that they can be
                // cached and rethrown like other link failures.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's parameters: lookup, name and requested type, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact call type shared by every decodeSite method and by method a's adapted handle.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linkage pattern as decodeSite0, using cell 2; writeByteArray uses this site for its
     * error message.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 3; the two-argument writeString error message comes from this site.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4; readByteArray's length error message comes from this site.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5; writeStringArray's count error message comes from this site.
     */
    private static String decodeSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6; readStringArray's length error message comes from this site.
     */
    private static String decodeSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so that success and failure
     * are both remembered per cell.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots: cell 0 and cells 2 to 6 hold call sites, and cell 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to store a result wins; a losing
            // thread gets the winner's entry from cells.get, so all callers share one result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every access rather than retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // args are passed as lookup, name and type, in that order, so args[2] is the
                // requested MethodType.
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested type; otherwise
                // invokeExact would fail later with a less direct error.
                if (!((CallSite)linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error ref) {
                throw ref;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first; otherwise
                // BootstrapMethodError is thrown before invoking.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap, then passes its result through an identity handle for the
                // class in args[2], which converts the result to that type or fails.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ref) {
                throw ref;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it with
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the reflective
            // exception's type.
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original's own cause when one exists, otherwise the reflective
            // exception itself, so the underlying failure is kept.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow method; call sites write "throw pass(t)" so
         * the compiler sees that the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
