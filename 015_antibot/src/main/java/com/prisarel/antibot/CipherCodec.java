/*
 * Encrypts and decrypts Netty buffers with a javax.crypto Cipher, framing each message as a fresh
 * IV followed by the cipher output. encrypt draws a random IV, writes it to the target and then
 * writes the doFinal result through a scratch array kept in CodecWrapper.sharedBuffer; decrypt
 * reads the IV back off the front of the source and decrypts the rest into a new heap buffer. The
 * constructor gets its transformation and key algorithm names from decodeTransformation and
 * decodeAlgorithm, which link, through Linkage, a MutableCallSite built by bootstrap around the
 * static method a, which decrypts and caches entries of encryptedStrings. Each instance reuses one
 * Cipher and one IV array, so calls on the same instance must not overlap.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherCodec implements CodecDelegate {

    private static int writeOffset;
    private static long cipherSeed;
    private static String[] decryptedStrings;
    private static int algorithmMask;
    private static String[] encryptedStrings;
    private static long transformationSeed;
    private static long algorithmSeed;
    private static int encryptMode;
    private static int algorithmId;
    private static int inputOffset;
    private static int encryptInputOffset;
    private static int decryptMode;
    private static int encryptedStringCount;
    private static int transformationId;
    private static long keySeed;
    private static int stringCacheSize;
    private final SecretKeySpec key;
    private final Cipher cipher;
    private final SecureRandom random;
    private final byte[] iv;

    static {

        // Expressions of the form (x >>> n) | (x << -n) are right rotations, since int shifts use
        // only the low five bits of the count; for example 128 rotated right by 135 (that is, by
        // 7) gives algorithmId 1, and -1 rotated stays -1 for algorithmMask.
        transformationSeed = Long.reverse(-3429571629309903567L);
        transformationId = Integer.reverse(0);
        cipherSeed = Long.reverse(720575940379279360L);
        algorithmId = (128 >>> 135) | (128 << -135);
        algorithmMask = (-1 >>> 149) | (-1 << -149);
        algorithmSeed = Long.reverse(-2708995688930624207L);
        // Integer.reverse(MIN_VALUE) is 1, equal to Cipher.ENCRYPT_MODE, and 65536 rotated right
        // by 15 is 2, equal to Cipher.DECRYPT_MODE, which decryptMode receives.
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        writeOffset = (0 >>> 150) | (0 << -150);
        encryptInputOffset = Integer.reverse(0);
        decryptMode = (65536 >>> 47) | (65536 << -47);
        inputOffset = Integer.reverse(0);
        // Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2, so both string arrays have
        // two slots, matching indices 0 and 1 written in initStrings.
        stringCacheSize = Integer.reverse(1073741824);
        encryptedStringCount = Integer.reverse(1073741824);
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    /**
     * Sets keySeed, the value that a later mixes into its DES key, then fills encryptedStrings
     * through the helper decoders; any failure escapes through rethrow without being wrapped.
     */
    private static void initStrings() {
        try {
            CipherCodec.keySeed = -8305309615886834165L;
            long v = CipherCodec.keySeed ^ 0x476158628238c839L;
            Cipher cipher =
                    Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; i++) {
                // Byte i is the i-th most significant byte of v: shifting left by 8i brings it to
                // the top and >>> 56 drops the rest, so v = 0x0102030405060708 gives key bytes 01
                // through 08.
                keyBytes[i] = (byte) (v << (i * 8) >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int iterations = 1;
            for (int i = 0; i < iterations; i++) {
                switch (i) {
                    case 0:
                        CipherCodec.encryptedStrings[0] = DigestStringHelper.decrypt("", (byte) 27, 66);
                        CipherCodec.encryptedStrings[1] = StringDecoder23.decrypt("", (byte) 27, 66);
                        break;
                    case 1:
                        CipherCodec.encryptedStrings[0] =
                                StringDecryptorB.decode("", (byte) 27, 65);
                        CipherCodec.encryptedStrings[1] =
                                StringDecryptorB.decrypt("", (byte) 27, 66);
                        break;
                    case 2:
                        CipherCodec.encryptedStrings[0] = DigestStringHelper.unscramble("", (byte) 27, 68);
                        break;
                    case 4:
                        CipherCodec.encryptedStrings[0] =
                                StringDecoder10.reveal("", (byte) 27, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Resolved by name ("a") from bootstrap, so the name must stay.
    private static String a(
            int index, long enc)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit DES key input from the caller's value; the key bytes below are taken
        // big-endian, exactly as in initStrings.
        long x = enc ^ 80L ^ 0x476158628238c839L;
        // Each index is decrypted at most once while its slot stays filled; later calls return the
        // cached string and never touch the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher =
                        Cipher.getInstance(
                                new String(new byte[] {}, StandardCharsets.UTF_8));
                factory =
                        SecretKeyFactory.getInstance(
                                new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoder1.unscramble("", (byte) 24, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (x >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (x << (i * 8) >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, so it is decoded to raw bytes before doFinal and
            // the plaintext is read as UTF-8.
            decryptedStrings[index] =
                    new String(
                            cipher.doFinal(
                                    Base64.getDecoder().decode(encryptedStrings[index])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Expects the source to begin with exactly iv.length IV bytes as written by encrypt;
     * readBytes(iv) consumes them, so length counts only the cipher bytes.
     */
    @Override
    public ByteBuf decrypt(
            ByteBufAllocator alloc, ByteBuf source) {
        try {
            source.readBytes(iv);
            cipher.init(CipherCodec.decryptMode, key, new IvParameterSpec(iv));
            int length = source.readableBytes();
            byte[] data = CodecWrapper.copyReadable(source);
            // getOutputSize may overestimate, so the writer index is set from the byte count that
            // doFinal returns; writing straight into out.array() needs the backing array that a
            // heap buffer has. The caller owns the returned buffer.
            ByteBuf out = alloc.heapBuffer(cipher.getOutputSize(length));
            out.writerIndex(
                    cipher.doFinal(
                            data,
                            CipherCodec.inputOffset,
                            length,
                            out.array(),
                            out.arrayOffset()));
            return out;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * A new random IV for every message is written ahead of the cipher output so that decrypt can
     * read it back from the same position.
     */
    @Override
    public void encrypt(
            ByteBuf source, ByteBuf target) {
        try {
            random.nextBytes(iv);
            cipher.init(CipherCodec.encryptMode, key, new IvParameterSpec(iv));
            target.writeBytes(iv);
            int length = source.readableBytes();
            byte[] data = CodecWrapper.copyReadable(source);
            byte[] buf = (byte[]) CodecWrapper.sharedBuffer.get();
            int size = cipher.getOutputSize(length);
            // The shared scratch array only grows: if it holds 64 bytes and getOutputSize returns
            // 80, an 80-byte array replaces it and is stored back for later calls.
            if (buf.length < size) {
                buf = new byte[size];
                CodecWrapper.sharedBuffer.set(buf);
            }
            // Only the doFinal byte count is copied, so stale bytes left in the larger scratch
            // array from earlier messages never reach the target.
            target.writeBytes(
                    buf,
                    CipherCodec.writeOffset,
                    cipher.doFinal(data, CipherCodec.encryptInputOffset, length, buf));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * encoded holds the raw key bytes; ivLength fixes the size of the IV array, which is both the
     * number of bytes encrypt writes and the number decrypt reads, so both ends must agree on it.
     */
    public CipherCodec(
            SecureRandom random, byte[] encoded, int ivLength)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        cipher =
                Cipher.getInstance(
                        decodeTransformation(CipherCodec.transformationId, CipherCodec.transformationSeed ^ CipherCodec.cipherSeed));
        key =
                new SecretKeySpec(
                        encoded,
                        decodeAlgorithm((CipherCodec.algorithmId & CipherCodec.algorithmMask), CipherCodec.algorithmSeed));
        iv = new byte[ivLength];
    }

    /**
     * Looks up the static method a, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite; on a lookup failure the error message carries the requested name and type.
     */
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                                    CipherCodec.class,
                                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            StringDecoder22.deobfuscate("", (byte) 116, 67),
                                            CipherCodec.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoder16.deobfuscate("", (byte) 116, 67)
                            + name
                            + ExceptionMessages.unmask("", (byte) 116, 69)
                            + type.toString(),
                    e);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so t is thrown unchanged even when it is checked;
     * the RuntimeException return type lets callers write throw rethrow(t) so the compiler treats
     * the path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches the linked call site. invokeExact requires the exact (int, long) to String
     * type from decodeType, so changing the argument types or the String cast would raise
     * WrongMethodTypeException.
     */
    private static String decodeTransformation(int index, long key) {
        final Object site =
                Linkage.get(
                        0,
                        () -> {
                            return Linkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    decodeType());
                        });
        try {
            return (String) ((CallSite) site).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle; a reflective lookup failure becomes a LinkageError through
     * Linkage.failure, and get stores it so later calls throw that same error.
     */
    private static MethodHandle bootstrapHandle() {
        return (MethodHandle)
                Linkage.get(
                        1,
                        () -> {
                            try {
                                return MethodHandles.lookup()
                                        .findStatic(CipherCodec.class, "", bootstrapType());
                            } catch (ReflectiveOperationException exception) {
                                throw Linkage.failure(exception);
                            }
                        });
    }

    /**
     * Must match bootstrap's parameters (Lookup, String, MethodType) and its Object return, or
     * findStatic cannot resolve it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Uses its own cell 2, so its call site is linked and cached apart from the one in
     * decodeTransformation even though both are built the same way.
     */
    private static String decodeAlgorithm(int index, long key) {
        final Object site =
                Linkage.get(
                        2,
                        () -> {
                            return Linkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    decodeType());
                        });
        try {
            return (String) ((CallSite) site).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links call sites and method handles and caches the result or the linkage error.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Three cells, indexed 0 to 2 by decodeTransformation, bootstrapHandle and
         * decodeAlgorithm.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Two threads may both run the linker, but keep stores only the first result and both use
         * it. A LinkageError is cached and thrown again on every later call, while other
         * exceptions are not stored, so the next call tries linking again.
         */
        static Object get(int cell, java.util.concurrent.Callable<Object> linker) {
            Linkage linked = cells.get(cell);
            if (linked == null) {
                try {
                    linked = keep(cell, linker.call(), null);
                } catch (LinkageError error) {
                    linked = keep(cell, null, error);
                } catch (Exception exception) {
                    throw pass(exception);
                }
            }
            try {
                return linked.get();
            } catch (LinkageError error) {
                throw error;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw pass(thrown);
            }
        }

        /**
         * compareAndSet fills an empty cell only once, and the read after it returns whichever
         * entry won.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are the lookup, name and expected type, so arguments[2] is the MethodType that
         * the call site's target must match exactly; an Error passes through and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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
         * Requires a bootstrap taking at least two parameters with a Lookup first; the identity
         * handle for the class in arguments[2] converts the result to that type through invoke,
         * throwing if the conversion fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The last matching check wins, with IncompatibleClassChangeError as the default; a
         * NoSuchMethodException without a cause, for example, becomes a NoSuchMethodError whose
         * cause is that exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, so a checked throwable from linking or invocation
         * reaches callers unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
