/*
 * Reads and writes variable-length integers and length-prefixed UTF-8 strings on Netty ByteBufs,
 * using seven value bits per byte, low bits first, with the high bit marking that another byte
 * follows. Error texts are held as Base64 cipher texts that the static initializer loads into a
 * table. Each error path asks a per-message getter for its text. On first use, the getter links a
 * call site through a bootstrap method handle and caches the site, or the linkage error, in a
 * shared atomic cell array. The call site's target decrypts the indexed entry on first request and
 * caches the plain text.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class ByteBufCodec {

    /**
     * Set by loadEncodedStrings and mixed with a constant there to form the decryption key.
     */
    private static long keySeed;
    // Decrypted messages, filled on first use
    private static String[] decoded;
    // Base64 cipher texts of the messages
    private static String[] encoded;

    static {
        // Both tables must exist before loadEncodedStrings writes into them; the getters below use
        // message indexes 0, 1 and 2.
        decoded = new String[4];
        encoded = new String[4];
        try {
            loadEncodedStrings();
        } catch (GeneralSecurityException e) {
            // Turns any crypto setup failure into a failed class initialization, so later uses of
            // the class fail as well.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Writes values up to 14 bits inline and hands larger ones to writeVarIntFull; for example,
     * 300 becomes the bytes AC 02 through one writeShort.
     */
    public static void writeVarInt(ByteBuf output, int value) {
        // value & -128 is zero only for 0..127, so every negative value goes to writeVarIntFull
        // and its five-byte case.
        if ((value & -128) == 0) {
            output.writeByte(value);
        } else if ((value & -16384) == 0) {
            output.writeShort(
                    (((value & 127) | 128) << 8) | (value >>> 7));
        } else ByteBufCodec.writeVarIntFull(output, value);
    }

    /**
     * Packs each 7-bit group, lowest first, into one wide write, with 0x80 set on every byte
     * except the last; for example, 2^20 becomes 80 80 40 through writeMedium.
     */
    private static void writeVarIntFull(ByteBuf output, int value) {
        if ((value & -128) == 0) {
            output.writeByte(value);
        } else if ((value & -16384) == 0) {
            output.writeShort(
                    (((value & 127) | 128) << 8) | (value >>> 7));
        } else if ((value & -2097152) == 0) {
            output.writeMedium(
                    (((value & 127) | 128) << 16) | ((((value >>> 7) & 127) | 128) << 8) | (value >>> 14));
        } else if ((value & -268435456) == 0) {
            output.writeInt(
                    (((value & 127) | 128) << 24) | ((((value >>> 7) & 127) | 128) << 16) | ((((value >>> 14) & 127) | 128) << 8) | (value >>> 21));
        } else {
            // Values needing more than 28 bits, including all negatives, take five bytes; the last
            // byte holds value >>> 28, at most 15, so -1 becomes FF FF FF FF 0F.
            output.writeInt(
                    (((value & 127) | 128) << 24) | ((((value >>> 7) & 127) | 128) << 16) | ((((value >>> 14) & 127) | 128) << 8) | (((value >>> 21) & 127) | 128));
            output.writeByte(value >>> 28);
        }
    }

    // Call-site bootstrap: binds to the decrypting method below
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static target is found by a name and descriptor built at run time, then adapted
            // with asType to the requested type so the getters' invokeExact matches it.
            return new MutableCallSite(lookup.findStatic(ByteBufCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.descriptor("",
                    (byte) 86, 65), ByteBufCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message joins helper texts with the requested name and type and keeps the lookup
            // failure as its cause.
            throw new RuntimeException(LinkText.failurePrefix("",
                    (byte) 86, 70) + name + SeparatorText.separator("", (byte) 86, 65)
                    + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x2bL ^ 0x5bfe478d090c1427L;
        // There is no lock, so concurrent first calls may each decrypt and store the same slot;
        // later calls return the cached text.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached as a cause.
                throw new RuntimeException(CipherErrorText.message("",
                        (byte) 92, 65));
            }
            // Splits mixedKey into eight bytes, most significant first; mixedKey
            // 0x0102030405060708 gives the bytes 01 to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    public static @Nullable String readNullableString(ByteBuf input) {
        // The length is a single signed byte, so only 0..127 is accepted; on a null return the
        // length byte has already been consumed.
        byte len = input.readByte();
        if (len < 0 || input.readableBytes() < len) return null;

        byte[] bytes = new byte[len];
        input.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static int readVarInt(ByteBuf input) {
        int result = 0;
        // Five groups of 7 bits cover a 32-bit int, and capping at readableBytes keeps readByte
        // within the buffer; bytes AC 02 decode as 44 then 44 | 2 << 7 = 300.
        int maxBytes = Math.min(5, input.readableBytes());
        for (int i = 0; i < maxBytes; i++) {
            byte b = input.readByte();
            result |= (b & 127) << (i * 7);
            if ((b & 128) != 128) return result;
        }
        // Reached when the buffer is empty, runs out mid-number, or five bytes all carry the
        // continuation bit; the bytes read stay consumed.
        throw new CorruptedFrameException(readVarIntErrorMessage(1, Long.reverse(-8221851412545093964L)));
    }

    /**
     * Decodes like readVarInt with a caller-chosen byte limit and returns -1 instead of throwing
     * when no final byte is found.
     */
    public static int readVarIntBounded(ByteBuf input, int maxBytes) {
        int result = 0;
        maxBytes = Math.min(maxBytes, input.readableBytes());
        for (int i = 0; i < maxBytes; i++) {
            byte b = input.readByte();
            result |= (b & 127) << (i * 7);
            if ((b & 128) != 128) return result;
        }
        return -1;
    }

    public static void writeString(ByteBuf output, String value) {
        // The limit applies to UTF-16 chars, not encoded bytes; a char can take up to three UTF-8
        // bytes, so the written prefix may exceed 32767.
        if (value.length() > 32767) {
            throw new DecoderException(String.format(
                    writeStringErrorMessage(2, Long.reverse(6477897771192204980L) ^ Long.reverse(-3170534137668829184L)),
                    value.length()
            ));
        }

        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, which readString checks against its maxLength.
        ByteBufCodec.writeVarInt(output, bytes.length);
        output.writeBytes(bytes);
    }

    public static String readString(ByteBuf input, int maxLength) {
        int length = ByteBufCodec.readVarInt(input);
        // A negative length can come from a five-byte prefix; maxLength is compared with bytes,
        // not chars.
        if (length < 0 || length > maxLength) {
            throw new DecoderException(String.format(
                    readStringErrorMessage(0, Long.reverse(6477897771192204980L) ^ Long.reverse(-3170534137668829184L)),
                    maxLength, length
            ));
        }
        // Checking first reports a short frame as CorruptedFrameException and avoids allocating an
        // array of the claimed length.
        if (input.readableBytes() < length) {
            throw new CorruptedFrameException();
        }

        byte[] bytes = new byte[length];
        input.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void loadEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        keySeed = 3277825486486005658L;
        long key = keySeed ^ 0x5bfe478d090c1427L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int count = 1;
        // The pass with i = 0 fills all four slots from the text helper classes; the getters read
        // those slots by index.
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    encoded[0] = PrimaryText.cipherText("", (byte) 22, 67);
                    encoded[1] = SecondaryText.cipherText("", (byte) 22, 68);
                    encoded[2] = SecondaryText.nextCipherText("", (byte) 22, 69);
                    encoded[3] = LinkText.cipherText("", (byte) 22, 67);
                    break;
                case 1:
                    encoded[0] = AlternateText.cipherText("", (byte) 22, 68);
                    encoded[1] = AlternateSecondText.cipherText("", (byte) 22, 68);
                    encoded[2] = LinkText.cipherText("", (byte) 22, 67);
                    encoded[3] = AlternateLastText.cipherText("", (byte) 22, 70);
                    break;
                case 2:
                    encoded[0] = AlternateText.fallbackCipherText("", (byte) 22, 67);
                    break;
                case 4:
                    encoded[0] = SpareText.cipherText("", (byte) 22, 70);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uses cell 0 and links on the first call; a LinkageError is cached, so later calls rethrow it
     * instead of linking again.
     */
    private static String readVarIntErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) String, which Linkage.site checked against
            // messageType when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including checked crypto exceptions, unchanged
            // and undeclared.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The bootstrap handle lives in cell 1 and is shared by all three getters; reflective lookup
     * failures become LinkageErrors through Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ByteBufCodec.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and caching as readVarIntErrorMessage, using cell 2.
     */
    private static String writeStringErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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
     * Same linking and caching as readVarIntErrorMessage, using cell 3.
     */
    private static String readStringErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

    // Lazily links the message call sites once and caches the result or the failure
    private static final class Linkage {
        /**
         * Cells 0, 2 and 3 hold call sites for the three getters, and cell 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first stored result win when threads race, and every caller gets
         * back that winner.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so a link that failed once keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects arguments to be the lookup, name and requested MethodType, in that order.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The produced target must have exactly the requested type, otherwise invokeExact
                // in the getters could not match it.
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

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then passes its result through
         * identity on the class in arguments[2], which checks the result against that type.
         */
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
         * Returns the cause directly when it is already a LinkageError; otherwise it maps access,
         * method and field lookup failures to the matching error, with
         * IncompatibleClassChangeError for anything else.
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
            // Keeps the deepest known cause, falling back to the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Erasure makes the cast to T unchecked, so any throwable, checked or not, is rethrown as
         * is; the RuntimeException return type lets callers write throw Linkage.pass(...), though
         * it never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
