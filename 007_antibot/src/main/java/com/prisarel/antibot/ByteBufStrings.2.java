/*
 * Encodes and decodes length-prefixed data on Netty ByteBufs: variable-length integers in 7-bit
 * groups with a continuation bit, UTF-8 strings and byte arrays prefixed by such a varint, and
 * string arrays prefixed by their count. Writers throw on oversized input, while readString
 * returns null for a bad length instead of throwing. Error texts come from resolveString, which
 * links a cached MutableCallSite to a(int, long). That method decrypts and caches Base64 entries
 * that initEncryptedStrings fills during static initialization, so the static block must run its
 * steps in the order shown.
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
 * Helper class to read and write variable length integers, strings and arrays
 */
public class ByteBufStrings {

    // varint max length
    private static final int varIntMaxBytes = 5;

    /**
     * One shared instance, built in the static block, is thrown by every readVarInt failure, so
     * its stack trace shows class initialization rather than the failing read.
     */
    private static final DecoderException varIntTooLongError;

    // default max string length
    private static final int defaultMaxStringLength = Integer.reverse(-131072);

    // bits above the 14 that fit into two varint bytes
    private static final int twoByteMask = Integer.reverse(262143);
    /**
     * Integer.reverse of -1 is -1, so a null string is written as a five-byte varint that
     * readString reads back as a negative length and turns into null.
     */
    private static final int nullLengthMarker = Integer.reverse(-1);
    /**
     * Assigned in initEncryptedStrings just before the key bits are derived from it.
     */
    private static long cipherKeySeed;
    private static final int maxStringArrayLength = 127;
    private static final int maxArrayLength = 127;
    /**
     * Equals Short.MAX_VALUE, the same bound readString(ByteBuf) applies by default.
     */
    private static final int maxByteArrayLength = 32767;
    /**
     * Indexed like encryptedStrings; an entry stays null until a(int, long) first decrypts it and
     * is returned from here afterwards.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    /**
     * The limit is checked against value.length(), which counts UTF-16 units, while the prefix is
     * the UTF-8 byte count, so a string within maxLength can still encode to more than maxLength
     * bytes. Exceeding it throws a DecoderException even though this is a write.
     */
    public static void writeString(ByteBuf buf, @Nullable String value, int maxLength) {
        if (value != null) {
            if (value.length() > maxLength) {
                throw new DecoderException(String.format(
                        resolveString(0, Long.reverse(2590751896758343592L), 2), maxLength, value.length()));
            }

            // convert to utf8
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        } else {
            // null string
            writeVarInt(buf, nullLengthMarker);
        }
    }

    public static void writeString(ByteBuf buf, @Nullable String value) {
        writeString(buf, value, defaultMaxStringLength);
    }

    /**
     * Values up to 127 take one byte; values clear of twoByteMask are packed into one short;
     * anything else, including every negative value, goes through writeVarIntFull.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        // Optimized for one-byte case
        if ((value & ~0x7F) == 0) {
            buf.writeByte(value);
        } else {
            if ((value & twoByteMask) == 0) {
                // Same two-byte packing as in writeVarIntFull: low seven bits plus continuation
                // bit in the high byte, the remaining bits in the low byte.
                buf.writeShort(((value & 0x7F) | 0x80) << 8 | (value >>> 7));
            } else {
                writeVarIntFull(buf, value);
            }
        }
    }

    public static void writeByteArray(ByteBuf buf, byte[] value) {
        if (value.length > maxByteArrayLength) {
            throw new DecoderException(String.format(resolveString(3,
                    Long.reverse(-3894431566655170648L) ^ Long.reverse(-1585267068834414592L), 4), value.length));
        }

        writeVarInt(buf, value.length);
        buf.writeBytes(value);
    }

    /**
     * Only the upper bound is checked before allocating; the copy then fails inside Netty if fewer
     * than length bytes are readable.
     */
    public static byte[] readByteArray(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > maxByteArrayLength) {
            throw new DecoderException(String.format(resolveString(4,
                    Long.reverse(-3894431566655170648L) ^ Long.reverse(-1585267068834414592L), 3), length));
        }

        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    /**
     * Elements use readString's default limit of 32767, so an entry that is null, too long or cut
     * short comes back as null in the array instead of failing the whole read.
     */
    public static String[] readStringArray(ByteBuf buf) {
        int length = readVarInt(buf);
        if (length > maxArrayLength) {
            throw new DecoderException(String.format(resolveString(2,
                    Long.reverse(-3894431566655170648L) ^ Long.reverse(-1585267068834414592L), 5), length));
        }

        String[] array = new String[length];
        for (int i = 0; i < length; i++) {
            array[i] = readString(buf);
        }

        return array;
    }

    /**
     * Each element goes through writeString with defaultMaxStringLength, so null elements are
     * encoded with nullLengthMarker.
     */
    public static void writeStringArray(ByteBuf buf, String[] array) {
        if (array.length > maxStringArrayLength) {
            throw new DecoderException(String.format(
                    resolveString(1, Long.reverse(2590751896758343592L), 6), array.length));
        }

        writeVarInt(buf, array.length);
        for (String value : array) {
            writeString(buf, value);
        }
    }

    @Nullable
    public static String readString(ByteBuf buf) {
        return readString(buf, Short.MAX_VALUE);
    }

    @Nullable
    public static String readString(ByteBuf buf, int maxLength) {
        int length = readVarInt(buf);
        // A negative length (the null marker), one above maxLength, or one larger than what
        // remains all yield null. The bytes are skipped only when they are actually available, so
        // an oversized string is passed over, while on short data the reader stays just after the
        // prefix.
        if (length < 0 || length > maxLength || buf.readableBytes() < length) {
            if (length > 0 && buf.isReadable(length)) {
                buf.skipBytes(length);
            }
            return null;
        } else {
            // read bytes from buffer
            byte[] input = new byte[length];
            buf.readBytes(input);
            // convert bytes to string
            return new String(input, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads up to five bytes, never more than are readable, adding each byte's low seven bits at
     * position j*7 and stopping at the first byte with the high bit clear. Bytes AC 02 give 0x2C +
     * (2 << 7) = 300. An empty buffer, a truncated varint and five continuation bytes all end in
     * varIntTooLongError, with the bytes already read consumed.
     */
    public static int readVarInt(ByteBuf buf) {
        int i = 0;
        int maxRead = Math.min(varIntMaxBytes, buf.readableBytes());

        byte k;
        for(int j = 0; j < maxRead; ++j) {
            k = buf.readByte();
            // On the fifth byte the shift is 28, so only its low four bits land in the int; this
            // is how the five-byte form of -1 restores all 32 bits.
            i |= (k & 127) << j * 7;
            if ((k & 128) != 128) {
                return i;
            }
        }
        throw varIntTooLongError;
    }

    /**
     * Picks the shortest of five layouts by testing which high bits are zero; every byte but the
     * last carries seven bits, lowest group first, with 0x80 set.
     */
    private static void writeVarIntFull(ByteBuf buf, int value) {
        if ((value & ~0x7F) == 0) {
            buf.writeByte(value);
        } else if ((value & ~0x3FFF) == 0) {
            // For 300 (0x12C): (0x2C | 0x80) << 8 | (300 >>> 7) gives 0xAC02, written big-endian
            // as bytes AC 02.
            buf.writeShort(((value & 0x7F) | 0x80) << 8 | (value >>> 7));
        } else if ((value & ~0x1FFFFF) == 0) {
            // Three bytes through writeMedium, for values below 2^21.
            buf.writeMedium(((value & 0x7F) | 0x80) << 16 | (((value >>> 7) & 0x7F) | 0x80) << 8 | (value >>> 14));
        } else if ((value & 0xF0000000) == 0) {
            // The top four bits are zero here, so value >>> 21 fits in seven bits and needs no
            // mask.
            buf.writeInt(((value & 0x7F) | 0x80) << 24 | (((value >>> 7) & 0x7F) | 0x80) << 16 |
                    (((value >>> 14) & 0x7F) | 0x80) << 8 | (value >>> 21));
        } else {
            // The top four bits are set, which covers every negative int: four continuation bytes,
            // then value >>> 28 as a fifth byte. For -1 that is FF FF FF FF 0F.
            buf.writeInt(((value & 0x7F) | 0x80) << 24 | (((value >>> 7) & 0x7F) | 0x80) << 16 |
                    (((value >>> 14) & 0x7F) | 0x80) << 8 | ((value >>> 21) & 0x7F | 0x80));
            buf.writeByte(value >>> 28);
        }
    }

    // looked up by name from the call site bootstrap
    private static String a(int i, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key bits come from the caller's seed XORed with two constants; the entry is
        // decrypted only on its first request and cached after that.
        long keyBits = keySeed ^ 87L ^ 0x8b2573a2ad065e00l;
        if (decryptedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Any failure to obtain the cipher or key factory is replaced by a
                // RuntimeException whose message comes from StringDecoder8.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exc) {
                throw new RuntimeException(StringDecoder8.decrypt("", (byte) 50, 70));
            }
            byte[] key = new byte[8];
            // Splits keyBits into eight bytes, most significant first: 0x0102030405060708 gives 01
            // 02 03 04 05 06 07 08, since the loop shifts byte j to the top and keeps only it.
            key[0] = (byte) ((int) (keyBits >>> 56));
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) ((int) ((keyBits << (j * 8)) >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte zero IV; the entry is
            // Base64-decoded, decrypted and stored as a UTF-8 string.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    /**
     * Sets cipherKeySeed, builds a key the same way as a(int, long), and fills the six slots of
     * encryptedStrings. With steps equal to 1 the loop runs once and takes case 0. Any throwable
     * leaves through rethrow unchanged, which aborts class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeySeed = 1579302037744267155L;
            long keyBits = cipherKeySeed ^ 0x8b2573a2ad065e00l;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) ((int) (keyBits >>> 56));
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) ((int) ((keyBits << (j * 8)) >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = TextDecoderC.unscramble("", (byte) 97, 67);
                        encryptedStrings[1] = ChatMessageTable.decrypt("", (byte) 97, 70);
                        encryptedStrings[2] = ErrorMessageDecoder.unmask("", (byte) 97, 65);
                        encryptedStrings[3] = StringDecoder15.expand("", (byte) 97, 69);
                        encryptedStrings[4] = DescriptorDecoder3.decode("", (byte) 97, 66);
                        encryptedStrings[5] = LookupStringDecoder.resolve("", (byte) 97, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = LookupStringDecoder.unscramble("", (byte) 97, 67);
                        encryptedStrings[1] = StringDecoderC.decrypt("", (byte) 97, 70);
                        encryptedStrings[2] = StringDecoder5.decode("", (byte) 97, 66);
                        encryptedStrings[3] = StringDecoderD.expand("", (byte) 97, 69);
                        encryptedStrings[4] = StringDecoder17.decode("", (byte) 97, 66);
                        encryptedStrings[5] = StringDecoder.decrypt("", (byte) 97, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder11.decrypt("", (byte) 97, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder16.decode("", (byte) 97, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable cause) {
            throw rethrow(cause);
        }
    }

    static {
        // The arrays must exist before initEncryptedStrings writes into them, and
        // varIntTooLongError comes last because its message goes through resolveString, which
        // reads encryptedStrings.
        decryptedCache = new String[6];
        encryptedStrings = new String[6];
        initEncryptedStrings();
        varIntTooLongError = new CorruptedFrameException(resolveString(5, Long.reverse(2590751896758343592L), 0));
    }

    // bootstrap for the string call sites, links them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the static method found by findStatic, adapted to the site's requested type
            // with asType, in a MutableCallSite; any lookup failure becomes a RuntimeException
            // naming the site and its type.
            return new MutableCallSite(lookup
                    .findStatic(ByteBufStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType
                            .fromMethodDescriptorString(StringDecoder11.decode("", (byte) 44, 66), ByteBufStrings.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decrypt("", (byte) 44, 70) + name + ChatMessageTable.expand("", (byte) 44, 69) +
                    type.toString(), e);
        }
    }

    /**
     * Each call point in this class passes its own cell, and that cell caches one linked call
     * site. The first call in a cell runs the bootstrap handle; a LinkageError is stored instead,
     * so later calls in that cell rethrow it without retrying. invokeExact needs a target typed
     * exactly (int, long)String, which CallSiteLinkage.site has already checked.
     */
    private static String resolveString(int index, long keySeed, int cell) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(cell);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of this class's static bootstrap method of bootstrapType. A
     * reflective lookup failure is turned into the matching LinkageError by failure and stored, so
     * every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(1);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteBufStrings.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                entry = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class,
                MethodType.class});
    }

    /**
     * (int, long) to String, the shape of a(int, long) and of each resolveString invocation.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Holds one result per cell, either a linked value or the LinkageError from linking; cells has
     * seven slots, numbered 0 to 6.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry was stored first when threads race, and the
            // stored entry, not necessarily the new one, is returned.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through unchanged; any other
         * throwable becomes a BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, runs it, and
         * passes the result through an identity handle for class args[2], which checks it against
         * that class.
         */
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, defaults to
         * IncompatibleClassChangeError, and attaches the original cause or the exception itself.
         */
        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast to X lets any Throwable, checked or not, leave without a throws
         * clause; the RuntimeException return type only lets callers write throw pass(t).
         */
        private static <X extends Throwable> RuntimeException pass(Throwable t) throws X {
            throw (X) t;
        }
    }

    /**
     * Same rethrow technique as CallSiteLinkage.pass; initEncryptedStrings uses it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
