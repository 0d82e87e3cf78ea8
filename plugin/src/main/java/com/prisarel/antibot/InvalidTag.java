/*
 * A Netty ByteBuf codec that holds either a Deflater or an Inflater and moves data between buffers
 * through one shared scratch array. init must run first. It creates the codec, and release ends
 * it. inflate and deflate copy every readable input byte, run the codec to the end, then reset it
 * for the next call. The error messages for a missing codec come from an encrypted string table
 * built in the static initializer. They are fetched through lazily linked method handles whose
 * results, or link failures, are cached in CallSiteLinkage cells.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class InvalidTag {
    static String[] encryptedStrings;
    static int deflateMessageIndex;
    /**
     * Scratch output array shared by inflate and deflate, so one instance must not run both at
     * once; each loop writes from it into out before the next codec call overwrites it.
     */
    final byte[] value = new byte[InvalidTag.bufferSize];
    static int decryptedCount;
    static long keySeed;
    static String[] decryptedStrings;
    static long inflateMessageKey;
    Inflater inflater;
    Deflater deflater;
    static int inflateMessageIndex;
    static int inflateOffset;
    static long deflateMessageKey;
    static int encryptedCount;
    static long inflateMessageMask;
    static int deflateOffset;
    /**
     * A 32-bit rotate right by 6 of 524288: the right shift gives 8192 and the left shift by 26
     * drops every set bit, so the buffer is 8192 bytes.
     */
    static int bufferSize = (524288 >>> 6 | 524288 << ~6 + 1) & ~0;

    static {
        inflateMessageIndex = Integer.reverse(0);
        inflateMessageKey = Long.reverse(2533398401784142585L);
        inflateMessageMask = Long.reverse(-4035225266123964416L);
        inflateOffset = Integer.reverse(0);
        deflateMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        deflateMessageKey = Long.reverse(-1501826864339821831L);
        deflateOffset = 0 >>> 129 | 0 << -129;
        // Rotating 16384 by 205 (205 mod 32 = 13) leaves 2, and encryptedCount reverses bit 30 to
        // bit 1, also 2; the two string tables each hold two slots.
        decryptedCount = 16384 >>> 205 | 16384 << ~205 + 1;
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because initStrings writes into
        // encryptedStrings.
        initStrings();
    }

    /**
     * Generic erasure turns the cast into a no-op, so any Throwable, checked or not, leaves
     * unwrapped. The declared return type lets callers write throw rethrow(...) so the compiler
     * sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    public void inflate(final ByteBuf in, final ByteBuf out) {
        try {
            if (inflater == null) {
                // inflateMessageIndex is 0, so this asks the string table for slot 0, with the key
                // built by XORing two stored longs.
                throw new IllegalStateException(callSiteInflate(
                        inflateMessageIndex, inflateMessageKey ^ inflateMessageMask));
            }
            // Drains every readable byte from in, so the whole input must be one complete
            // compressed block for this call.
            final byte[] compressed = new byte[in.readableBytes()];
            in.readBytes(compressed);
            inflater.setInput(compressed);
            // Stops when the stream ends or all input is consumed; each pass writes only the count
            // inflate reported, starting at inflateOffset, which is 0.
            while (!inflater.finished() && inflater.getTotalIn() < compressed.length) {
                final int read = inflater.inflate(value);
                out.writeBytes(value, inflateOffset, read);
            }
            // Reset clears the stream state so the next call starts a fresh stream rather than
            // continuing this one.
            inflater.reset();
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index.
    private static String a(int encodedStringIndex, final long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The caller's key is XORed with 0x13 and then with the same constant initStrings uses,
        // giving the 64-bit DES key material.
        long k = key ^ 0x13L;
        k ^= 0xcb71583b0719a317L;
        // Each slot is decrypted at most once per non-null check; later calls return the cached
        // plain string.
        if (decryptedStrings[encodedStringIndex] == null) {
            Cipher cipher = null;
            SecretKeyFactory skf = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception ignored) {
                throw new RuntimeException(
                        CipherErrorDecoder.decode("",
                                (byte) 55, 69));
            }
            final byte[] keyBytes = new byte[8];
            // Splits k into big-endian bytes: byte i is k shifted left by 8*i with its top 8 bits
            // kept, so 0x0102030405060708 yields 01 through 08.
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            // An all-zero 8-byte IV is used, so the result depends only on the key and the Base64
            // ciphertext in the slot.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[encodedStringIndex] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[encodedStringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[encodedStringIndex];
    }

    static void initStrings() {
        Cipher cipher = null;
        SecretKeyFactory skf = null;
        try {
            keySeed = -6963894190831954748L;
            final long k = keySeed ^ 0xcb71583b0719a317L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (k << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop body runs once, for i == 0, which fills both table slots.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = Decoder2.decode("", (byte) 122, 66);
                        encryptedStrings[1] = DecryptorA.decode("", (byte) 122, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = DecryptorA.decodeAlternate("", (byte) 122, 70);
                        encryptedStrings[1] = Decoder14.decode("", (byte) 122, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = BitDecoder.decode("", (byte) 122, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = Decoder6.decode("", (byte) 122, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Frees the native zlib memory of whichever codecs exist; the fields keep their references
     * afterwards.
     */
    public void release() {
        if (deflater != null) {
            deflater.end();
        }

        if (inflater != null) {
            inflater.end();
        }
    }

    public void deflate(final ByteBuf in, final ByteBuf out) {
        // deflateMessageIndex is Integer.reverse(MIN_VALUE), which is 1, so the message comes from
        // table slot 1.
        if (deflater == null) {
            throw new IllegalStateException(callSiteDeflate(deflateMessageIndex, deflateMessageKey));
        }

        final byte[] uncompressed = new byte[in.readableBytes()];
        in.readBytes(uncompressed);
        deflater.setInput(uncompressed);
        // finish() marks the input as complete, so each call emits one whole compressed stream
        // with its trailer.
        deflater.finish();

        // deflate may need several passes when output exceeds the scratch array; each pass appends
        // only the bytes it produced.
        while (!deflater.finished()) {
            final int written = deflater.deflate(value);
            out.writeBytes(value, deflateOffset, written);
        }

        deflater.reset();
    }

    /**
     * Resolves a static method of this class from a decoded descriptor and adapts it with asType
     * to the requested type, wrapping it in a MutableCallSite. On failure, name and type go into
     * the message so the failing link can be identified.
     */
    static Object bootstrap(final MethodHandles.Lookup caller, final String name,
                            final MethodType type) {
        try {
            return new MutableCallSite(caller
                    .findStatic(InvalidTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                                    (byte) 2, 65), InvalidTag.class.getClassLoader()))
                    .asType(type));
        } catch (final Exception thrown) {
            throw new RuntimeException(LinkErrorDecoder.decode("", (byte) 2, 65) + name
                    + TypeErrorDecoder.decode("", (byte) 2, 70) + type.toString(), thrown);
        }
    }

    public void init(final boolean wrapper, final int compressionLevel) {
        // Ending any previous codecs first avoids leaking their native resources when init is
        // called again.
        release();
        if (wrapper) {
            deflater = new Deflater(compressionLevel);
        } else {
            inflater = new Inflater();
        }
    }

    // Links lazily to the string decryption method and returns the decrypted message.
    private static String callSiteInflate(int fragment, long cipher) {
        // Cell 0 caches the call site for this method, so linking happens once and later calls
        // reuse it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

        if (linked == null) {
            try {
                MethodHandle bootstrap = handle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                // The bootstrap handle is invoked with lookup, name and the (int, long) to String
                // type. site checks that the result is a CallSite of exactly that type.
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrap, lookup, name, stringType()), null);
            } catch (LinkageError error) {
                // A link failure is stored too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String signature, which matches
            // stringType and the types of fragment and cipher.
            return ((String) ((CallSite) linked.get())
                    .getTarget().invokeExact(fragment, cipher));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle handle() {
        // Cell 1 caches the bootstrap method handle shared by both call sites; reflective failures
        // are turned into LinkageErrors before they are stored.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(InvalidTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];

        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;

        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[2];

        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as callSiteInflate but cached in cell 2, so the two messages keep separate call
     * sites.
     */
    private static String callSiteDeflate(int fragment, long cipher) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrap, lookup, name, stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return ((String) ((CallSite) linked.get())
                    .getTarget().invokeExact(fragment, cipher));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Three cells: 0 and 2 for the two call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when threads race, and the return value
         * rereads the cell, so every caller ends up with the same winner.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Holds either a value or an error; a stored error is thrown on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type in that order, so arguments[2] is the
                // expected MethodType.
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
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle identity = MethodHandles
                            .identity((Class<?>) arguments[2]);
                    Object result = identity
                            .invoke(bootstrap.invokeWithArguments(arguments));
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the exception type picks the
            // error subclass, with IncompatibleClassChangeError as the fallback.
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
            // The original exception, or its cause when one exists, becomes the cause so the
            // reflective detail stays in the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as InvalidTag.rethrow, so errors from the linked target reach
         * callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
