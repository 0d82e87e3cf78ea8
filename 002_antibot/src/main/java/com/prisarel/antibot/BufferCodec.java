/*
 * Encodes and decodes length-prefixed values on Netty buffers: variable-length integers, UTF-8
 * strings, byte arrays and a packet body written through a DataOutputStream. The masks, shifts and
 * limits used by the integer code live in static fields filled once by the static initializer.
 * Error message text is fetched lazily: each failing path calls a stringSite method, which links a
 * cached MutableCallSite (through bootstrapHandle and bootstrap) to the static method a. Method a
 * decodes an entry of encryptedStrings with a cipher keyed from the long it is passed, and caches
 * the result in decryptedStrings. The static initializer must finish filling both tables before
 * any message is requested.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.tag.Packet;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
import java.io.IOException;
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
 * Holds only static members; all codec methods take the buffer as their first argument and move
 * its reader or writer index.
 */
public abstract class BufferCodec {
    /**
     * Cache of decoded message texts, indexed like encryptedStrings; a null slot means that entry
     * has not been decoded yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text of the cipher output for each message, filled by initStringTables during class
     * initialization.
     */
    private static String[] encryptedStrings;

    /**
     * The following ints and longs act as the bit masks, shift widths, byte limits, message
     * indexes and message keys for the methods below; all are assigned in the static block rather
     * than written as literals.
     */
    private static long varIntMessageKey;
    private static int mediumSecondOffset;
    private static int wideShortContinueBit;
    private static int fiveFourthMask;
    private static int fiveThirdShift;
    private static int fiveFirstMask;
    private static int intThirdOffset;
    private static int writeStringArgCount;
    private static int shortContinueBit;
    private static int intFourthOffset;
    private static int wideTwoByteLimitMask;
    private static int nbtMessageIdMask;
    private static int mediumThirdOffset;
    private static int wideShortLowShift;
    private static int varIntMessageIdBits;
    private static int intFirstShift;
    private static int threeByteLimitMask;
    private static int fiveThirdOffset;
    private static int byteArrayArgCount;
    private static int mediumSecondShift;
    private static int fiveLastOffset;
    private static int mediumFirstContinueBit;
    private static int readStringMaxIndex;
    private static int fiveSecondOffset;
    private static long byteArrayMessageKey;
    private static long stringKeySeed;
    private static int fiveFourthContinueBit;
    private static int mediumSecondContinueBit;
    private static int fiveFourthOffset;
    private static int byteArrayLengthIndex;
    private static int maxByteArrayLength;
    private static int varIntInitial;
    private static int byteArrayMessageId;
    private static int limitedVarIntStart;
    private static int readStringArgCount;
    private static int encryptedStringCount;
    private static int wideShortLowMask;
    private static int limitedVarIntFailure;
    private static int writeStringMessageId;
    private static int wideOneByteLimitMask;
    private static long writeStringMessageKeyA;
    private static int fiveFirstContinueBit;
    private static int fiveFirstShift;
    private static int wideShortHighShift;
    private static int limitedVarIntContinueMask;
    private static int intFirstMask;
    private static int intThirdMask;
    /**
     * Initialized at declaration, so it is set before the static block runs, in textual order.
     */
    private static int readStringMessageId = 0 >>> 134 | 0 << -134;
    private static int limitedVarIntShiftStep;
    private static int decryptedStringCount;
    private static int fiveThirdMask;
    private static int limitedVarIntInitial;
    private static int writeStringLengthIndex;
    private static int varIntContinueMask;
    private static int mediumFirstShift;
    private static int intSecondMask;
    private static long readStringMessageKey = Long.reverse(-7667193605534939911L);
    private static int intSecondShift;
    private static int mediumFirstMask;
    private static int varIntShiftStep;
    private static int readStringLengthIndex;
    private static int fiveSecondShift;
    private static int shortHighShift;
    private static int intFirstContinueBit;
    private static int intSecondOffset;
    private static int fiveSecondContinueBit;
    private static int limitedVarIntContinueBit;
    private static int oneByteLimitMask;
    private static int intSecondContinueBit;
    private static int twoByteLimitMask;
    private static long writeStringMessageKeyB;
    private static int maxWriteStringLength;
    private static int varIntValueMask;
    private static int varIntStart;
    private static long nbtMessageKey;
    private static int shortLowMask;
    private static int limitedVarIntValueMask;
    private static int intThirdContinueBit;
    private static int nbtMessageIdBits;
    private static int intThirdShift;
    private static int varIntMaxBytes;
    private static int varIntMessageIdMask;
    private static int mediumSecondMask;
    private static int varIntContinueBit;
    private static int fiveSecondMask;
    private static int fiveThirdContinueBit;
    private static int shortLowShift;
    private static int fourByteLimitMask;

    static {
        // Each value is computed from a literal by Integer.reverse, Long.reverse or a rotate
        // written as x >>> n | x << -n; a maintainer changing a limit must keep the resulting
        // value, not the expression shape.
        readStringArgCount = (8 >>> 34 | 8 << -34) & ~0;
        readStringMaxIndex = 0 >>> 184 | 0 << ~184 + 1;
        readStringLengthIndex = Integer.reverse(Integer.MIN_VALUE);
        limitedVarIntInitial = 0 >>> 237 | 0 << -237;
        limitedVarIntStart = Integer.reverse(0);
        limitedVarIntValueMask = Integer.reverse(-33554432);
        limitedVarIntShiftStep = (7 >>> 192 | 7 << -192) & ~0;
        limitedVarIntContinueMask = Integer.reverse(16777216);
        limitedVarIntContinueBit = Integer.reverse(16777216);
        limitedVarIntFailure = -1 >>> 39 | -1 << ~39 + 1;
        varIntInitial = 0 >>> 215 | 0 << ~215 + 1;
        varIntMaxBytes = 80 >>> 4 | 80 << ~4 + 1;
        varIntStart = Integer.reverse(0);
        varIntValueMask = Integer.reverse(-33554432);
        varIntShiftStep = (14336 >>> 43 | 14336 << ~43 + 1) & ~0;
        varIntContinueMask = Integer.reverse(16777216);
        varIntContinueBit = 32768 >>> 232 | 32768 << ~232 + 1;
        varIntMessageIdBits = (1073741824 >>> 62 | 1073741824 << -62) & ~0;
        varIntMessageIdMask = Integer.reverse(-1);
        varIntMessageKey = Long.reverse(-7667193605534939911L);
        maxWriteStringLength = Integer.reverse(-131072);
        writeStringMessageId = 16 >>> 195 | 16 << ~195 + 1;
        writeStringMessageKeyA = Long.reverse(-7090732853231516423L);
        writeStringMessageKeyB = Long.reverse(576460752303423488L);
        writeStringArgCount = Integer.reverse(Integer.MIN_VALUE);
        writeStringLengthIndex = Integer.reverse(0);
        oneByteLimitMask = Integer.reverse(33554431);
        twoByteLimitMask = Integer.reverse(262143);
        shortLowMask = Integer.reverse(-33554432);
        shortContinueBit = Integer.reverse(16777216);
        shortLowShift = (1 >>> 221 | 1 << -221) & ~0;
        shortHighShift = 14336 >>> 235 | 14336 << -235;
        wideOneByteLimitMask = Integer.reverse(33554431);
        wideTwoByteLimitMask = Integer.reverse(262143);
        wideShortLowMask = Integer.reverse(-33554432);
        wideShortContinueBit = Integer.reverse(16777216);
        wideShortLowShift = Integer.reverse(268435456);
        wideShortHighShift = Integer.reverse(-536870912);
        threeByteLimitMask = 134152192 >>> 155 | 134152192 << -155;
        mediumFirstMask = Integer.reverse(-33554432);
        mediumFirstContinueBit = (512 >>> 98 | 512 << ~98 + 1) & ~0;
        mediumFirstShift = 1024 >>> 6 | 1024 << ~6 + 1;
        mediumSecondOffset = 7340032 >>> 180 | 7340032 << -180;
        mediumSecondMask = Integer.reverse(-33554432);
        mediumSecondContinueBit = Integer.reverse(16777216);
        mediumSecondShift = Integer.reverse(268435456);
        mediumThirdOffset = -2147483645 >>> 30 | -2147483645 << -30;
        fourByteLimitMask = -2147483641 >>> 131 | -2147483641 << -131;
        intFirstMask = Integer.reverse(-33554432);
        intFirstContinueBit = Integer.reverse(16777216);
        intFirstShift = 96 >>> 194 | 96 << ~194 + 1;
        intSecondOffset = Integer.reverse(-536870912);
        intSecondMask = Integer.reverse(-33554432);
        intSecondContinueBit = 134217728 >>> 52 | 134217728 << ~52 + 1;
        intSecondShift = 1073741824 >>> 58 | 1073741824 << -58;
        intThirdOffset = Integer.reverse(1879048192);
        intThirdMask = Integer.reverse(-33554432);
        intThirdContinueBit = Integer.reverse(16777216);
        intThirdShift = Integer.reverse(268435456);
        intFourthOffset = (21504 >>> 106 | 21504 << -106) & ~0;
        fiveFirstMask = (66584576 >>> 83 | 66584576 << -83) & ~0;
        fiveFirstContinueBit = (2097152 >>> 174 | 2097152 << ~174 + 1) & ~0;
        fiveFirstShift = Integer.reverse(402653184);
        fiveSecondOffset = (-1073741823 >>> 158 | -1073741823 << -158) & ~0;
        fiveSecondMask = Integer.reverse(-33554432);
        fiveSecondContinueBit = (1024 >>> 99 | 1024 << ~99 + 1) & ~0;
        fiveSecondShift = Integer.reverse(134217728);
        fiveThirdOffset = 29360128 >>> 181 | 29360128 << ~181 + 1;
        fiveThirdMask = (1040384 >>> 13 | 1040384 << -13) & ~0;
        fiveThirdContinueBit = 2097152 >>> 110 | 2097152 << -110;
        fiveThirdShift = 16777216 >>> 117 | 16777216 << ~117 + 1;
        fiveFourthOffset = Integer.reverse(-1476395008);
        fiveFourthMask = Integer.reverse(-33554432);
        fiveFourthContinueBit = (512 >>> 98 | 512 << -98) & ~0;
        fiveLastOffset = (448 >>> 132 | 448 << -132) & ~0;
        maxByteArrayLength = Integer.reverse(-131072);
        byteArrayMessageId = Integer.reverse(-1073741824);
        byteArrayMessageKey = Long.reverse(-7667193605534939911L);
        byteArrayArgCount = Integer.reverse(Integer.MIN_VALUE);
        byteArrayLengthIndex = Integer.reverse(0);
        nbtMessageIdBits = 64 >>> 196 | 64 << ~196 + 1;
        nbtMessageIdMask = -1 >>> 70 | -1 << -70;
        nbtMessageKey = Long.reverse(-7667193605534939911L);
        decryptedStringCount = Integer.reverse(-1610612736);
        encryptedStringCount = Integer.reverse(-1610612736);
        // The arrays are sized from the counts set just above and must exist before
        // initStringTables writes into encryptedStrings, or it would fail with a
        // NullPointerException.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStringTables();
    }

    /**
     * Reads a variable-length integer of at most five bytes.
     */
    public static int readVarInt(final ByteBuf buf) {
        // Accumulates the value group by group: each byte contributes its masked bits shifted by i
        // times the shift step, so earlier bytes fill lower bits.
        int value = varIntInitial;
        // Capping the loop at the readable byte count means a truncated integer never reads past
        // the buffer; it falls through to the exception instead.
        int limit = Math.min(varIntMaxBytes, buf.readableBytes());
        for (int i = varIntStart; i < limit; i++) {
            final byte b = buf.readByte();
            value |= (b & varIntValueMask) << i * varIntShiftStep;
            // A byte without the continuation bit ends the integer; the bytes consumed so far stay
            // consumed.
            if ((b & varIntContinueMask) != varIntContinueBit) {
                return value;
            }
        }
        // Reached when the maximum byte count was used up, or the buffer ran out, without a
        // terminating byte.
        throw new CorruptedFrameException(stringSite4(varIntMessageIdBits & varIntMessageIdMask, varIntMessageKey));
    }

    /**
     * Reads a variable-length integer of at most {@code maxBytes} bytes, returning -1 when it does not end in time.
     */
    public static int readVarIntLimited(final ByteBuf buf, final int maxBytes) {
        int value = limitedVarIntInitial;
        // Same decoding as readVarInt, but the caller chooses the byte cap and a missing
        // terminator yields the failure value instead of an exception.
        int limit = Math.min(maxBytes, buf.readableBytes());
        for (int i = limitedVarIntStart; i < limit; i++) {
            final byte b = buf.readByte();
            value |= (b & limitedVarIntValueMask) << i * limitedVarIntShiftStep;
            if ((b & limitedVarIntContinueMask) != limitedVarIntContinueBit) {
                return value;
            }
        }
        return limitedVarIntFailure;
    }

    public static String readString(final ByteBuf buf, final int maxLength) {
        // The length prefix is compared against maxLength before any allocation; for example
        // maxLength 16 with prefix 20 throws DecoderException, with the message formatted from
        // maxLength and the decoded length.
        final int length = readVarInt(buf);
        if (length > maxLength) {
            String message = stringSite0(readStringMessageId, readStringMessageKey);
            Object[] args = new Object[readStringArgCount];
            args[readStringMaxIndex] = maxLength;
            args[readStringLengthIndex] = length;
            throw new DecoderException(String.format(message, args));
        }
        final byte[] bytes = new byte[length];
        // If the buffer holds fewer than length bytes, Netty's readBytes throws
        // IndexOutOfBoundsException.
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeString(final ByteBuf buf, final String value) {
        // The limit is checked against value.length(), the UTF-16 char count, while the prefix
        // written below is the UTF-8 byte count, which can be larger for non-ASCII text.
        if (value.length() > maxWriteStringLength) {
            String message = stringSite2(writeStringMessageId, writeStringMessageKeyA ^ writeStringMessageKeyB);
            Object[] args = new Object[writeStringArgCount];
            args[writeStringLengthIndex] = value.length();
            throw new DecoderException(String.format(message, args));
        }
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix is the encoded byte length, so readString on the other side reads back
        // exactly these bytes.
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static void writeByteArray(final ByteBuf buf, final byte[] value) {
        // Arrays above the limit are rejected before anything is written, so the buffer's writer
        // index is left unchanged on failure.
        if (value.length > maxByteArrayLength) {
            String message = stringSite3(byteArrayMessageId, byteArrayMessageKey);
            Object[] args = new Object[byteArrayArgCount];
            args[byteArrayLengthIndex] = value.length;
            throw new DecoderException(String.format(message, args));
        }
        writeVarInt(buf, value.length);
        buf.writeBytes(value);
    }

    /**
     * Writes a variable-length integer, handling the one and two byte forms here.
     */
    public static void writeVarInt(final ByteBuf buf, final int value) {
        // Fast path for the two smallest encodings; every other value is handled by
        // writeVarIntFull, which repeats these two checks before its wider cases.
        if ((value & oneByteLimitMask) == 0) {
            buf.writeByte(value);
        } else if ((value & twoByteLimitMask) == 0) {
            // Both bytes are packed into one short: the first group with its continuation bit is
            // shifted into the high-order half, which writeShort emits first because Netty writes
            // big-endian, and the remaining bits fill the low half.
            buf.writeShort((value & shortLowMask | shortContinueBit) << shortLowShift | value >>> shortHighShift);
        } else {
            writeVarIntFull(buf, value);
        }
    }

    /**
     * Writes a variable-length integer in one to five bytes.
     */
    private static void writeVarIntFull(final ByteBuf buf, final int value) {
        // Picks the smallest encoding by testing which limit mask leaves no set bits, then emits
        // the bytes in order with writeByte, writeShort, writeMedium or writeInt.
        if ((value & wideOneByteLimitMask) == 0) {
            buf.writeByte(value);
        } else if ((value & wideTwoByteLimitMask) == 0) {
            buf.writeShort((value & wideShortLowMask | wideShortContinueBit) << wideShortLowShift
                    | value >>> wideShortHighShift);
        } else if ((value & threeByteLimitMask) == 0) {
            // Three-byte form: the first two groups carry continuation bits and are shifted into
            // the upper positions of the 24-bit value; writeMedium emits them most significant
            // first.
            buf.writeMedium((value & mediumFirstMask | mediumFirstContinueBit) << mediumFirstShift
                    | (value >>> mediumSecondOffset & mediumSecondMask | mediumSecondContinueBit) << mediumSecondShift
                    | value >>> mediumThirdOffset);
        } else if ((value & fourByteLimitMask) == 0) {
            // Four-byte form follows the same pattern with three flagged groups and a final
            // unflagged group in the lowest byte.
            buf.writeInt((value & intFirstMask | intFirstContinueBit) << intFirstShift
                    | (value >>> intSecondOffset & intSecondMask | intSecondContinueBit) << intSecondShift
                    | (value >>> intThirdOffset & intThirdMask | intThirdContinueBit) << intThirdShift
                    | value >>> intFourthOffset);
        } else {
            // No five-byte write exists, so the first four bytes go out as one int and the last
            // group is written separately below.
            buf.writeInt((value & fiveFirstMask | fiveFirstContinueBit) << fiveFirstShift
                    | (value >>> fiveSecondOffset & fiveSecondMask | fiveSecondContinueBit) << fiveSecondShift
                    | (value >>> fiveThirdOffset & fiveThirdMask | fiveThirdContinueBit) << fiveThirdShift
                    | (value >>> fiveFourthOffset & fiveFourthMask | fiveFourthContinueBit));
            buf.writeByte(value >>> fiveLastOffset);
        }
    }

    public static void writeNbtCompound(final ByteBuf buf, final Packet packet, @Nullable final String name) {
        try {
            // Wrapping the buffer lets DataOutputStream write straight at the buffer's writer
            // index.
            final DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
            // Order matters: packet.write comes first, then the optional name, then
            // packet.writeContents; a null name is simply omitted.
            packet.write(out);
            // writeUTF prefixes the name with a two-byte length and uses modified UTF-8.
            if (name != null) out.writeUTF(name);
            packet.writeContents(out);
        } catch (IOException x) {
            // IOException is checked, so it is wrapped in a RuntimeException whose message comes
            // from string site 1.
            throw new RuntimeException(stringSite1(nbtMessageIdBits & nbtMessageIdMask, nbtMessageKey), x);
        }
    }

    @Nullable
    public static String readShortString(final ByteBuf buf) {
        // The length is a signed byte, so prefixes above 127 read as negative and return null; the
        // length byte itself stays consumed.
        final byte length = buf.readByte();
        // Example: prefix 5 with only 3 readable bytes returns null and reads none of those 3.
        if (length < 0 || buf.readableBytes() < length) return null;
        final byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Nullable
    public static String readNullableString(final ByteBuf buf, final int maxBytes) {
        // The prefix is read with at most as many bytes as a varint for maxBytes needs, so an
        // over-long prefix fails fast with -1.
        final int length = readVarIntLimited(buf, EncodedPacket.varIntSize(maxBytes));
        // Returns null for a failed prefix, a length above maxBytes, or too few readable bytes;
        // bytes already consumed are not restored.
        if (length < 0 || length > maxBytes || buf.readableBytes() < length) return null;
        final byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * One-time linkage cache: six slots, each holding either a linked object or the LinkageError
     * raised while linking it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored; a thread that loses the race reads
            // back the winner's entry, so all callers share one outcome.
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed linkage is never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap method for a dynamic constant and passes the result through an identity
         * handle of the expected type. Errors are rethrown as they are, anything else is wrapped
         * in a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least one more argument; otherwise
                // linkage fails before the bootstrap runs.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is taken as the expected Class, and passing the result through an
                // identity handle of that class checks its type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a bootstrap method and checks that it returns a call site whose target type equals the
         * expected method type. Errors are rethrown as they are, anything else is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is taken as the expected MethodType; a non-CallSite result or a target
                // of another type fails here.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) made;
                if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException caught) {
            // A LinkageError already carried as the cause is returned unchanged, keeping the
            // original error.
            if (caught.getCause() instanceof LinkageError) return (LinkageError) caught.getCause();
            // Otherwise each reflective exception maps to the matching LinkageError subtype,
            // defaulting to IncompatibleClassChangeError, with the original cause attached.
            LinkageError error = new IncompatibleClassChangeError(caught.getMessage());
            if (caught instanceof IllegalAccessException) error = new IllegalAccessError(caught.getMessage());
            if (caught instanceof NoSuchMethodException) error = new NoSuchMethodError(caught.getMessage());
            if (caught instanceof NoSuchFieldException) error = new NoSuchFieldError(caught.getMessage());
            error.initCause(caught.getCause() == null ? caught : caught.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked or not, without declaring it, because the cast to T is
         * erased at runtime.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Bootstrap for the string call sites: links them to the decryption method {@code a}.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method handle is adapted with asType to the requested type, so a
            // stringSite's invokeExact with (int, long) returning String can call it.
            return new MutableCallSite(lookup.findStatic(BufferCodec.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decrypt("", (byte) 90, 66),
                            BufferCodec.class.getClassLoader())).asType(type));
        } catch (Exception x) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message includes
            // the call-site name and requested type.
            throw new RuntimeException(BootstrapErrorText.decrypt("", (byte) 90, 66) + name
                    + BootstrapTypeText.unmask("", (byte) 90, 68) + type.toString(), x);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key each caller passes is combined by XOR with two fixed values to form the 64-bit
        // cipher key.
        final long actualKey = key ^ 0x10L ^ 0x1b91bcbc7df618abL;
        // Decoding happens once per index; later calls return the cached text without touching the
        // cipher.
        if (decryptedStrings[index] == null) {
            Cipher des;
            SecretKeyFactory factory;
            try {
                des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception x) {
                throw new RuntimeException(StringDecoderF2.restore("", (byte) 21, 70));
            }
            // The key bytes are taken most significant first: for a key 0x0102030405060708, step j
            // shifts left by 8j and keeps the top byte, giving 01, 02, up to 08.
            byte[] keybytes = new byte[8];
            keybytes[0] = (byte) (actualKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keybytes[j] = (byte) (actualKey << (j * 8) >>> 56);
            }
            // The IV is all zero bytes, so the same key and input always decode to the same text.
            des.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keybytes)), new IvParameterSpec(new byte[8]));
            // The stored table entry is Base64-decoded, decrypted, and the plaintext read as
            // UTF-8.
            decryptedStrings[index] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStringTables() {
        try {
            // Sets up the cipher the same way method a does, then fills encryptedStrings round by
            // round through the switch below.
            stringKeySeed = -6980139946068338247L;
            long actualKey = stringKeySeed ^ 0x1b91bcbc7df618abL;
            Cipher des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keybytes = new byte[8];
            keybytes[0] = (byte) (actualKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keybytes[j] = (byte) (actualKey << (j * 8) >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keybytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int iterCol13 = 0; iterCol13 < rounds; iterCol13++) {
                switch (iterCol13) {
                    case 0:
                        encryptedStrings[0] = StringDecoder4.restore("", (byte) 13, 70);
                        encryptedStrings[1] = StringDecoder4.unscramble("", (byte) 13, 67);
                        encryptedStrings[2] = StringDecoderB.unscramble("", (byte) 13, 67);
                        encryptedStrings[3] = ChatStrings.unmask("", (byte) 13, 68);
                        encryptedStrings[4] = StringDecoderK.decode("", (byte) 13, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = BlockDecoder.reveal("", (byte) 13, 69);
                        encryptedStrings[1] = MessageDecoder.decode("", (byte) 13, 65);
                        encryptedStrings[2] = StringDecoderD3.reveal("", (byte) 13, 69);
                        encryptedStrings[3] = MessageDecoder.decode("", (byte) 13, 65);
                        encryptedStrings[4] = StringDecoderF.decode("", (byte) 13, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderH.restore("", (byte) 13, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder1.unmask("", (byte) 13, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrowing undeclared lets any failure, checked or not, propagate out of the static
            // initializer.
            throw rethrow(undeclared);
        }
    }

    /**
     * Same undeclared-throw technique as CallSiteLinkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int key, long midKey) {
        // Slot 0 caches this site's CallSite; the first call links it through bootstrapHandle and
        // site, and any LinkageError is cached instead.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long) String signature, matching
            // stringSiteType; the cast to String is part of that signature.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                    midKey);
        } catch (Throwable t) {
            // Errors from the linked method, such as cipher exceptions from a, reach the caller
            // unchanged through pass.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle shared by all five string sites, so it is
        // looked up once.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BufferCodec.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException caught) {
                // Reflective exceptions are converted by failure and stored, so later calls
                // rethrow the same LinkageError.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(caught));
            } catch (LinkageError caught) {
                cell = CallSiteLinkage.keep(1, null, caught);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap: Lookup, name and MethodType, returning Object.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class });
    }

    private static MethodType stringSiteType() {
        // Matches the signature of a, (int, long) returning String, and the invokeExact calls in
        // the string sites.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String stringSite1(int key, long midKey) {
        // Same linking pattern as stringSite0, cached in slot 2; used by writeNbtCompound.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                    midKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite2(int key, long midKey) {
        // Slot 3, same pattern; used for the writeString length error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                    midKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite3(int key, long midKey) {
        // Slot 4, same pattern; used for the writeByteArray length error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                    midKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite4(int key, long midKey) {
        // Slot 5, same pattern; used for the readVarInt error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key,
                    midKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
