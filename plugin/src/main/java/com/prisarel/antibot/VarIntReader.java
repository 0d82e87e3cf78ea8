/*
 * Reads and writes length-prefixed values on a Netty ByteBuf: VarInts, UTF-8 strings, string
 * arrays and byte arrays, with each string or array preceded by a length written through
 * writeVarInt and read back through readVarInt. The limits, masks and shift counts these methods
 * test are static fields that the static initializer computes before any method runs. When a
 * length is over its limit, the error text comes from siteString0 to siteString5. Each of those
 * links a call site once through the handle from siteHandle and caches it in
 * CallSiteLinkage.cells. Separately, decryptStringTable fills encryptedStrings during class
 * initialization, and a decrypts single entries into decryptedStrings on demand.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

public class VarIntReader {

    /**
     * Cache filled lazily by a and index-aligned with encryptedStrings; a null entry means that
     * index has not been decrypted yet.
     */
    static String[] decryptedStrings;
    /**
     * Base64 text that a decodes and decrypts by index; decryptStringTable stores into it during
     * class initialization.
     */
    static String[] encryptedStrings;
    /**
     * One preallocated instance that readVarInt throws for every overlong or truncated VarInt, so
     * its stack trace points at class initialization rather than at the failing read.
     */
    static final DecoderException tooLongVarIntException;

    // Seed of the string table cipher key
    static long cipherKeySeed;

    // String table sizes
    static int decryptedStringCount;
    static int encryptedStringCount;

    // String limits
    static int maxStringLength = Integer.reverse(0xFFFE0000);
    /**
     * Byte limit that readString passes to readStringWithLimit.
     */
    static int defaultStringLimit;
    /**
     * Length marker that writeString writes in place of a null string; no bytes follow it.
     */
    static int nullStringLength;

    // writeString error message
    static int zeroKeyMask = Integer.reverse(0);
    /**
     * ANDed with zeroKeyMask to form the index that writeString passes to siteString1.
     */
    static int allBitsMask;
    static long writeStringSiteKey;
    /**
     * Size of the String.format argument array in writeString; the two index fields below must
     * stay below it, or the error path itself throws ArrayIndexOutOfBoundsException.
     */
    static int writeStringArgCount;
    static int writeStringMaxLengthIndex;
    static int writeStringLengthIndex;

    // writeStringArray limits and error message
    static int maxStringArrayLength;
    /**
     * Index, mask and key for siteString4 plus the argument layout of writeStringArray's message;
     * the same count-and-index rule as writeString applies.
     */
    static int writeArraySiteIndex;
    static int writeArraySiteMask;
    static long writeArraySiteKey;
    static int writeArrayArgCount;
    static int writeArrayLengthIndex;
    static int writeArrayStartIndex;

    // readStringArray limits and error message
    static int maxStringTooLong;
    /**
     * Index, mask and key for siteString3 and the argument layout of readStringArray's message.
     */
    static int readArraySiteIndex;
    static int readArraySiteMask;
    static long readArraySiteKey;
    static int readArrayArgCount;
    static int readArrayLengthIndex;
    /**
     * Start index of the readStringArray fill loop.
     */
    static int zeroOffset;

    // writeByteArray limits and error message
    static int maxByteArrayLength;
    /**
     * Index and key for siteString5 and the argument layout of writeByteArray's message.
     */
    static int writeByteArraySiteIndex;
    static long writeByteArraySiteKey;
    static int writeByteArrayArgCount;
    static int writeByteArrayLengthIndex;

    // readByteArray limits and error message
    static int maxByteArrayLimit;
    /**
     * readByteArray passes readByteArraySiteKey XOR readByteArraySiteKeyMask as the key, so
     * neither field alone is the key siteString2 receives.
     */
    static int readByteArraySiteIndex;
    static long readByteArraySiteKey;
    static long readByteArraySiteKeyMask;
    static int readByteArrayArgCount;
    static int readByteArrayLengthIndex;

    // VarInt loop constants
    static int varIntSeed;
    static int varIntMaxBytes;
    static int varIntStartIndex;
    static int varIntValueMask;
    static int varIntShiftBits;
    static int varIntContinueMask;
    static int varIntContinueValue;

    // VarInt writing (one and two bytes)
    static int writeOneByteMask;
    static int writeTwoByteMask;
    static int writeSegmentMask;
    static int writeContinueBit;
    static int writeShortShift;
    static int writeGroupShift;

    // VarInt writing (full range), two bytes
    static int fullOneByteMask;
    static int fullTwoByteMask;
    static int shortSegmentMask;
    static int shortContinueBit;
    static int shortFirstShift;
    static int shortGroupShift;

    // VarInt writing (full range), three bytes
    static int threeByteMask;
    static int mediumSegmentMask;
    static int mediumContinueBit;
    static int mediumFirstShift;
    static int mediumSecondGroupShift;
    static int mediumSecondSegmentMask;
    static int mediumSecondContinueBit;
    static int mediumSecondShift;
    static int mediumLastGroupShift;

    // VarInt writing (full range), four bytes
    static int fourByteMask;
    static int intSegmentMask;
    static int intContinueBit;
    static int intFirstShift;
    static int intSecondGroupShift;
    static int intSecondSegmentMask;
    static int intSecondContinueBit;
    static int intSecondShift;
    static int intThirdGroupShift;
    static int intThirdSegmentMask;
    static int intThirdContinueBit;
    static int intThirdShift;
    static int intLastGroupShift;

    // VarInt writing (full range), five bytes
    static int fiveSegmentMask;
    static int fiveContinueBit;
    static int fiveFirstShift;
    static int fiveSecondGroupShift;
    static int fiveSecondSegmentMask;
    static int fiveSecondContinueBit;
    static int fiveSecondShift;
    static int fiveThirdGroupShift;
    static int fiveThirdSegmentMask;
    static int fiveThirdContinueBit;
    static int fiveThirdShift;
    static int fiveFourthGroupShift;
    static int fiveFourthSegmentMask;
    static int fiveFourthContinueBit;
    static int fiveLastGroupShift;

    // Error message of a VarInt that is too big
    static int tooLongSiteIndex;
    static long tooLongSiteKey;

    static {
        // Each x >>> n | x << -n (where ~n + 1 equals -n) is a right rotation of x by n mod 32
        // bits, a trailing & ~0 leaves the value unchanged, and Integer.reverse and Long.reverse
        // flip the bit order; every constant here is built this way at class initialization.
        allBitsMask = Integer.reverse(-1);
        // The same long is reversed for writeStringSiteKey, writeArraySiteKey, readArraySiteKey,
        // writeByteArraySiteKey and tooLongSiteKey, so these keys are equal; only
        // readByteArraySiteKey differs.
        writeStringSiteKey = Long.reverse(-4456493743556242766L);
        writeStringArgCount = 1048576 >>> 19 | 1048576 << ~19 + 1;
        writeStringMaxLengthIndex = Integer.reverse(0);
        writeStringLengthIndex = (32 >>> 165 | 32 << ~165 + 1) & ~0;
        nullStringLength = Integer.reverse(-1);
        defaultStringLimit = Integer.reverse(-131072);
        maxStringArrayLength = 254 >>> 161 | 254 << ~161 + 1;
        writeArraySiteIndex = 8388608 >>> 215 | 8388608 << -215;
        writeArraySiteMask = Integer.reverse(-1);
        writeArraySiteKey = Long.reverse(-4456493743556242766L);
        writeArrayArgCount = 131072 >>> 145 | 131072 << -145;
        writeArrayLengthIndex = Integer.reverse(0);
        writeArrayStartIndex = Integer.reverse(0);
        maxStringTooLong = Integer.reverse(-33554432);
        readArraySiteIndex = Integer.reverse(1073741824);
        readArraySiteMask = Integer.reverse(-1);
        readArraySiteKey = Long.reverse(-4456493743556242766L);
        readArrayArgCount = (4 >>> 194 | 4 << ~194 + 1) & ~0;
        readArrayLengthIndex = (0 >>> 0 | 0 << -0) & ~0;
        zeroOffset = (0 >>> 54 | 0 << ~54 + 1) & ~0;
        maxByteArrayLength = Integer.reverse(-131072);
        writeByteArraySiteIndex = Integer.reverse(-1073741824);
        writeByteArraySiteKey = Long.reverse(-4456493743556242766L);
        writeByteArrayArgCount = Integer.reverse(Integer.MIN_VALUE);
        writeByteArrayLengthIndex = Integer.reverse(0);
        maxByteArrayLimit = Integer.reverse(-131072);
        readByteArraySiteIndex = Integer.reverse(536870912);
        readByteArraySiteKey = Long.reverse(-3880032991252819278L);
        readByteArraySiteKeyMask = Long.reverse(576460752303423488L);
        readByteArrayArgCount = (65536 >>> 112 | 65536 << -112) & ~0;
        readByteArrayLengthIndex = Integer.reverse(0);
        varIntSeed = 0 >>> 31 | 0 << ~31 + 1;
        varIntMaxBytes = Integer.reverse(-1610612736);
        varIntStartIndex = Integer.reverse(0);
        varIntValueMask = Integer.reverse(-33554432);
        varIntShiftBits = Integer.reverse(-536870912);
        varIntContinueMask = Integer.reverse(16777216);
        varIntContinueValue = Integer.reverse(16777216);
        writeOneByteMask = Integer.reverse(33554431);
        writeTwoByteMask = Integer.reverse(262143);
        writeSegmentMask = Integer.reverse(-33554432);
        writeContinueBit = Integer.reverse(16777216);
        writeShortShift = Integer.reverse(268435456);
        writeGroupShift = Integer.reverse(-536870912);
        fullOneByteMask = Integer.reverse(33554431);
        fullTwoByteMask = Integer.reverse(262143);
        shortSegmentMask = 508 >>> 34 | 508 << ~34 + 1;
        shortContinueBit = Integer.reverse(16777216);
        shortFirstShift = (4 >>> 255 | 4 << -255) & ~0;
        shortGroupShift = Integer.reverse(-536870912);
        threeByteMask = (536608768 >>> 125 | 536608768 << ~125 + 1) & ~0;
        mediumSegmentMask = (16256 >>> 71 | 16256 << -71) & ~0;
        mediumContinueBit = 134217728 >>> 180 | 134217728 << ~180 + 1;
        mediumFirstShift = 32768 >>> 75 | 32768 << ~75 + 1;
        mediumSecondGroupShift = 3670016 >>> 179 | 3670016 << -179;
        mediumSecondSegmentMask = Integer.reverse(-33554432);
        mediumSecondContinueBit = 4194304 >>> 239 | 4194304 << ~239 + 1;
        mediumSecondShift = 512 >>> 134 | 512 << ~134 + 1;
        mediumLastGroupShift = Integer.reverse(1879048192);
        fourByteMask = Integer.reverse(15);
        intSegmentMask = 1040384 >>> 109 | 1040384 << ~109 + 1;
        intContinueBit = (256 >>> 97 | 256 << ~97 + 1) & ~0;
        intFirstShift = 805306368 >>> 153 | 805306368 << ~153 + 1;
        intSecondGroupShift = Integer.reverse(-536870912);
        intSecondSegmentMask = Integer.reverse(-33554432);
        intSecondContinueBit = Integer.reverse(16777216);
        intSecondShift = Integer.reverse(134217728);
        intThirdGroupShift = Integer.reverse(1879048192);
        intThirdSegmentMask = 8323072 >>> 16 | 8323072 << -16;
        intThirdContinueBit = Integer.reverse(16777216);
        intThirdShift = 8 >>> 0 | 8 << -0;
        intLastGroupShift = Integer.reverse(-1476395008);
        fiveSegmentMask = Integer.reverse(-33554432);
        fiveContinueBit = (4194304 >>> 143 | 4194304 << -143) & ~0;
        fiveFirstShift = (384 >>> 132 | 384 << -132) & ~0;
        fiveSecondGroupShift = Integer.reverse(-536870912);
        fiveSecondSegmentMask = (1016 >>> 195 | 1016 << ~195 + 1) & ~0;
        fiveSecondContinueBit = Integer.reverse(16777216);
        fiveSecondShift = 536870912 >>> 121 | 536870912 << ~121 + 1;
        fiveThirdGroupShift = Integer.reverse(1879048192);
        fiveThirdSegmentMask = 508 >>> 34 | 508 << -34;
        fiveThirdContinueBit = Integer.reverse(16777216);
        fiveThirdShift = 536870912 >>> 186 | 536870912 << -186;
        fiveFourthGroupShift = (1376256 >>> 112 | 1376256 << -112) & ~0;
        fiveFourthSegmentMask = Integer.reverse(-33554432);
        fiveFourthContinueBit = Integer.reverse(16777216);
        fiveLastGroupShift = Integer.reverse(939524096);
        // Both counts come from the same expression, so the two tables have the same length, which
        // keeps a's index lookup aligned.
        decryptedStringCount = Integer.reverse(1610612736);
        encryptedStringCount = Integer.reverse(1610612736);
        tooLongSiteIndex = (-2147483646 >>> 31 | -2147483646 << ~31 + 1) & ~0;
        tooLongSiteKey = Long.reverse(-4456493743556242766L);
        // The tables must exist before decryptStringTable stores into encryptedStrings.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Any exception escaping here fails class initialization, and later uses of the class then
        // throw NoClassDefFoundError.
        decryptStringTable();
        // Built last because siteString0 needs the linkage machinery; the message is fixed once
        // for the shared instance.
        tooLongVarIntException = new CorruptedFrameException(siteString0(tooLongSiteIndex, tooLongSiteKey));
    }

    /**
     * Seven cells: indexes 0 and 2 to 6 hold the call sites of siteString0 to siteString5, and
     * index 1 holds the handle from siteHandle; each cell keeps either a value or a LinkageError.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win; a thread that loses the race drops
         * its own result and returns the stored one, so all threads share one cell value.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type), so args[2] must be the
         * MethodType the caller expects.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type, because the siteString methods
                // call it with invokeExact, which needs an exact match.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle that takes at least two parameters with a Lookup first, then passes
         * its result through identity of class args[2], so a result of the wrong class fails as a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Prefers a LinkageError already set as the cause; otherwise it maps the reflective
         * exception to the matching linkage error, and a later matching check replaces an earlier
         * one.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // Default for reflective failures with no specific mapping below.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is unchecked and erased, so any throwable, checked ones included, is
         * rethrown unchanged; the RuntimeException return type lets callers write throw at the
         * call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    /**
     * A null string writes only the nullStringLength marker. Otherwise the limit is checked
     * against s.length() in UTF-16 chars, while the prefix counts UTF-8 bytes: "é" passes with
     * maxLength 1 but writes length 2 and two bytes.
     */
    public static void writeString(final ByteBuf buf, @Nullable final String s, final int maxLength) {
        if (s == null) {
            VarIntReader.writeVarInt(buf, nullStringLength);
        } else {
            if (s.length() > maxLength) {
                // The message format comes from siteString1, and the maximum and the actual length
                // fill the argument slots.
                final String format = siteString1(zeroKeyMask & allBitsMask, writeStringSiteKey);
                final Object[] args = new Object[writeStringArgCount];
                args[writeStringMaxLengthIndex] = maxLength;
                args[writeStringLengthIndex] = s.length();
                // Thrown before anything is written, so the buffer is left unchanged.
                throw new DecoderException(String.format(format, args));
            }
            final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            VarIntReader.writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    }

    /**
     * Reads a VarInt length and then exactly that many bytes. A negative length passes the limit
     * check and then makes the array allocation throw NegativeArraySizeException. Fewer readable
     * bytes than the length makes Netty's readBytes throw IndexOutOfBoundsException.
     */
    public static byte[] readByteArray(final ByteBuf buf) {
        final int varInt = VarIntReader.readVarInt(buf);
        if (varInt > maxByteArrayLimit) {
            final String format = siteString2(readByteArraySiteIndex, readByteArraySiteKey ^ readByteArraySiteKeyMask);
            final Object[] args = new Object[readByteArrayArgCount];
            args[readByteArrayLengthIndex] = varInt;
            throw new DecoderException(String.format(format, args));
        }
        final byte[] bytes = new byte[varInt];
        buf.readBytes(bytes);
        return bytes;
    }

    /**
     * Tests run from the shortest encoding up, and the first mask whose bits are all clear in i
     * picks the length; values that fit neither fast path go to writeVarIntFull.
     */
    public static void writeVarInt(final ByteBuf buf, final int i) {
        if ((i & writeOneByteMask) == 0) {
            buf.writeByte(i);
        } else if ((i & writeTwoByteMask) == 0) {
            // Netty's writeShort is big-endian, so the first group, with its continuation bit set,
            // lands in the byte written first, and the remaining bits go in the second byte.
            buf.writeShort((i & writeSegmentMask | writeContinueBit) << writeShortShift | (i >>> writeGroupShift));
        } else {
            VarIntReader.writeVarIntFull(buf, i);
        }
    }

    /**
     * Same scheme extended to five bytes; each branch adds one 7-bit-style group, its continuation
     * bit and its shift, and groups are emitted lowest first through the big-endian writeMedium
     * and writeInt.
     */
    static void writeVarIntFull(final ByteBuf buf, int i) {
        if ((i & fullOneByteMask) == 0) {
            buf.writeByte(i);
        } else if ((i & fullTwoByteMask) == 0) {
            buf.writeShort((i & shortSegmentMask | shortContinueBit) << shortFirstShift | (i >>> shortGroupShift));
        } else if ((i & threeByteMask) == 0) {
            buf.writeMedium(((i & mediumSegmentMask | mediumContinueBit) << mediumFirstShift) | ((i >>> mediumSecondGroupShift & mediumSecondSegmentMask | mediumSecondContinueBit) << mediumSecondShift) | (i >>> mediumLastGroupShift));
        } else if ((i & fourByteMask) == 0) {
            buf.writeInt(((i & intSegmentMask | intContinueBit) << intFirstShift) | ((i >>> intSecondGroupShift & intSecondSegmentMask | intSecondContinueBit) << intSecondShift) | ((i >>> intThirdGroupShift & intThirdSegmentMask | intThirdContinueBit) << intThirdShift) | (i >>> intLastGroupShift));
        } else {
            // No five-byte write exists, so the first four groups go out as one int and the last
            // group is written after it as a single byte.
            buf.writeInt(((i & fiveSegmentMask | fiveContinueBit) << fiveFirstShift) | ((i >>> fiveSecondGroupShift & fiveSecondSegmentMask | fiveSecondContinueBit) << fiveSecondShift) | ((i >>> fiveThirdGroupShift & fiveThirdSegmentMask | fiveThirdContinueBit) << fiveThirdShift) | ((i >>> fiveFourthGroupShift & fiveFourthSegmentMask | fiveFourthContinueBit)));
            buf.writeByte(i >>> fiveLastGroupShift);
        }
    }

    /**
     * Derives an eight-byte DES key from cipherKeySeed and initializes a decryption cipher, then
     * stores the entries of encryptedStrings.
     */
    static void decryptStringTable() {
        try {
            // Assigned here rather than at its declaration, so the key seed is set each time this
            // method runs.
            cipherKeySeed = 5569310054481060947L;
            final long seed = cipherKeySeed ^ 0xA2EDB868BFD9B6BBL;
            final Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            // Key bytes are the seed in big-endian order. For byte k, shifting left by 8k drops
            // the k higher bytes and >>> 56 keeps the next one; k = 1 yields bits 55 to 48.
            final byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int ii = 1; ii < 8; ii++) {
                key[ii] = (byte) (seed << ii * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            // length is 1, so the switch runs once with i = 0.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0 -> {
                        // Fills indexes 0 to 5 of encryptedStrings, which a later decodes by
                        // index.
                        encryptedStrings[0] = StringDecoderN.C("", (byte) 122, 0x43);
                        encryptedStrings[1] = StringDecoderC.C("", (byte) 122, 0x43);
                        encryptedStrings[2] = StringDecoderDelta.A("", (byte) 122, 0x41);
                        encryptedStrings[3] = StringDecoderH.C("", (byte) 122, 0x43);
                        encryptedStrings[4] = StringDecoderD.E("", (byte) 122, 0x45);
                        encryptedStrings[5] = StringDecoderB2.A("", (byte) 122, 0x41);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringDecoderE2.C("", (byte) 122, 0x43);
                        encryptedStrings[1] = StringDecoderB3.B("", (byte) 122, 0x42);
                        encryptedStrings[2] = DescriptorDecoder.D("", (byte) 122, 0x44);
                        encryptedStrings[3] = DecoderZeta.B("", (byte) 122, 0x42);
                        encryptedStrings[4] = StringDecoderE2.E("", (byte) 122, 0x45);
                        encryptedStrings[5] = DecoderZeta.E("", (byte) 122, 0x45);
                    }
                    case 2 -> encryptedStrings[0] = StringDecoderDelta.A("", (byte) 122, 0x41);
                    case 4 -> encryptedStrings[0] = StringDecryptor8.C("", (byte) 122, 0x43);
                    default -> { }
                }
            }
        } catch (final Throwable throwable) {
            // rethrow keeps the original throwable type instead of wrapping it.
            throw rethrow(throwable);
        }
    }

    /**
     * Reads a string with the default byte limit; it can return null, as readStringWithLimit
     * describes.
     */
    @Nullable
    public static String readString(final ByteBuf buf) {
        return VarIntReader.readStringWithLimit(buf, defaultStringLimit);
    }

    /**
     * The count is checked only against its upper limit, so a negative count reaches the
     * allocation and throws NegativeArraySizeException.
     */
    public static String[] readStringArray(final ByteBuf buf) {
        final int varInt = readVarInt(buf);
        if (varInt > maxStringTooLong) {
            final String format = siteString3(readArraySiteIndex & readArraySiteMask, readArraySiteKey);
            final Object[] args = new Object[readArrayArgCount];
            args[readArrayLengthIndex] = varInt;
            throw new DecoderException(String.format(format, args));
        }
        final String[] array = new String[varInt];
        for (int i = VarIntReader.zeroOffset; i < varInt; ++i) {
            // readString returns null for a rejected entry, so the array can hold nulls while the
            // loop keeps reading the following entries.
            array[i] = readString(buf);
        }
        return array;
    }

    /**
     * The count is checked before anything is written, so the buffer is unchanged on failure;
     * entries go through writeNullableString, so null entries become the nullStringLength marker.
     */
    public static void writeStringArray(final ByteBuf buf, final String[] arr) {
        if (arr.length > maxStringArrayLength) {
            final String format = siteString4(writeArraySiteIndex & writeArraySiteMask, writeArraySiteKey);
            final Object[] args = new Object[writeArrayArgCount];
            args[writeArrayLengthIndex] = arr.length;
            throw new DecoderException(String.format(format, args));
        }
        VarIntReader.writeVarInt(buf, arr.length);
        for (int i = VarIntReader.writeArrayStartIndex; i < arr.length; i++) {
            writeNullableString(buf, arr[i]);
        }
    }

    /**
     * Checks the byte count against maxByteArrayLength before writing, then writes the VarInt
     * length followed by the raw bytes.
     */
    public static void writeByteArray(final ByteBuf buf, final byte[] arr) {
        if (arr.length > maxByteArrayLength) {
            final String format = siteString5(writeByteArraySiteIndex, writeByteArraySiteKey);
            final Object[] args = new Object[writeByteArrayArgCount];
            args[writeByteArrayLengthIndex] = arr.length;
            throw new DecoderException(String.format(format, args));
        }
        VarIntReader.writeVarInt(buf, arr.length);
        buf.writeBytes(arr);
    }

    /**
     * Returns null for a negative length, a length over maxLength (counted in bytes), or a length
     * beyond the readable bytes. A length of 0 returns an empty string.
     */
    @Nullable
    public static String readStringWithLimit(final ByteBuf buf, final int maxLength) {
        final int varInt = VarIntReader.readVarInt(buf);
        if (varInt < 0 || varInt > maxLength || buf.readableBytes() < varInt) {
            // Skips only when the whole payload is readable: with length maxLength + 1 and enough
            // bytes, they are skipped; with length -1, or more than is readable, nothing after the
            // prefix is consumed.
            if (varInt > 0 && buf.isReadable(varInt)) {
                buf.skipBytes(varInt);
            }
            return null;
        }
        final byte[] bytes = new byte[varInt];
        buf.readBytes(bytes);
        final String s = new String(bytes, StandardCharsets.UTF_8);
        return s;
    }

    public static int readVarInt(final ByteBuf buf) {
        int value = VarIntReader.varIntSeed;
        // Reads at most varIntMaxBytes and never more than is readable, so an empty buffer skips
        // the loop and throws at once.
        final int b = Math.min(varIntMaxBytes, buf.readableBytes());
        for (int i = VarIntReader.varIntStartIndex; i < b; ++i) {
            final byte b2 = buf.readByte();
            // Masks each byte's payload bits and places them at i * varIntShiftBits, so the first
            // byte holds the lowest group.
            value |= (b2 & varIntValueMask) << i * varIntShiftBits;
            // A byte whose continuation test fails ends the value; bytes read before a throw stay
            // consumed.
            if ((b2 & varIntContinueMask) != varIntContinueValue) {
                return value;
            }
        }
        throw VarIntReader.tooLongVarIntException;
    }

    /**
     * Writes the string, null included, with maxStringLength as its limit.
     */
    public static void writeNullableString(final ByteBuf buf, @Nullable final String string) {
        writeString(buf, string, maxStringLength);
    }

    // Resolved by name from the bootstrap method; decrypts and caches one string table entry.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is XORed with 0x10 and the same constant decryptStringTable uses
        // before the key bytes are derived.
        final long seed = key ^ 0x10L ^ 0xA2EDB868BFD9B6BBL;
        // Decrypts only on the first request for an index. The check and the store are
        // unsynchronized, so concurrent first calls may each decrypt and store the same text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderJ.A("", (byte)48, 0x41));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, reads the result as UTF-8 and caches it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            return decryptedStrings[index];
        }
        return decryptedStrings[index];
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape that bootstrapType describes. It adapts
     * the found handle to the requested type with asType and wraps it in a MutableCallSite; a
     * failure becomes a RuntimeException whose message includes the name and type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VarIntReader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB3.F("", (byte)18, 0x46), VarIntReader.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderH.B("", (byte)18, 0x42) + name + ConfigStrings.E("", (byte)18, 0x45) + type.toString(), e);
        }
    }

    /**
     * The erased cast lets checked throwables leave without being declared; callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 on first use and caches either the call site or its LinkageError. Used for the
     * message of tooLongVarIntException.
     */
    private static String siteString0(int i0, long l0) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(0);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(0, CallSiteLinkage.site(VarIntReader.siteHandle(), java.lang.invoke.MethodHandles.lookup(), "", VarIntReader.siteType()), null);
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String, which site
            // verified against siteType.
            return (String) ((java.lang.invoke.CallSite) holder.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 1 a static method of this class with the bootstrapType signature. Reflective
     * failures are converted through failure, so the cached error is always a LinkageError.
     */
    private static MethodHandle siteHandle() {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(1);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VarIntReader.class, "", VarIntReader.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                holder = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * Signature required of the method that siteHandle looks up: (Lookup, String, MethodType)
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type shared by all six siteString methods: (int, long) returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linkage pattern on cell 2; supplies writeString's message format.
     */
    private static String siteString1(int i0, long l0) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(2);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(2, CallSiteLinkage.site(VarIntReader.siteHandle(), java.lang.invoke.MethodHandles.lookup(), "", VarIntReader.siteType()), null);
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) holder.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 3; supplies readByteArray's message format.
     */
    private static String siteString2(int i0, long l0) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(3);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(3, CallSiteLinkage.site(VarIntReader.siteHandle(), java.lang.invoke.MethodHandles.lookup(), "", VarIntReader.siteType()), null);
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) holder.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 4; supplies readStringArray's message format.
     */
    private static String siteString3(int i0, long l0) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(4);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(4, CallSiteLinkage.site(VarIntReader.siteHandle(), java.lang.invoke.MethodHandles.lookup(), "", VarIntReader.siteType()), null);
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) holder.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 5; supplies writeStringArray's message format.
     */
    private static String siteString4(int i0, long l0) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(5);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(5, CallSiteLinkage.site(VarIntReader.siteHandle(), java.lang.invoke.MethodHandles.lookup(), "", VarIntReader.siteType()), null);
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) holder.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 6; supplies writeByteArray's message format.
     */
    private static String siteString5(int i0, long l0) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(6);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(6, CallSiteLinkage.site(VarIntReader.siteHandle(), java.lang.invoke.MethodHandles.lookup(), "", VarIntReader.siteType()), null);
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) holder.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

}
