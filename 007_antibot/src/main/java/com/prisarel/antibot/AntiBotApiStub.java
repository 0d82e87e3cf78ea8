/*
 * Implements the listener API by refusing each call: registering, unregistering and removing a
 * listener each throw UnsupportedOperationException with a message fetched at throw time. The
 * messages sit in a table of Base64 DES ciphertext filled during class initialization and are
 * decrypted per index on first request, then cached. Each message getter resolves a call site once
 * through a bootstrap handle, stores it (or the linkage error) in a shared four-slot array, and
 * invokes its target with an int index and a long key.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

/**
 * Lombok builds a constructor over non-static fields only, so the generated constructor takes just
 * the final delegate.
 */
@AllArgsConstructor
public class AntiBotApiStub implements nAntiBotAPI {
    private static int shiftA = 0 >>> 193 | 0 << ~193 + 1;
    private static long keyB = Long.reverse(-681965902413548304L);
    private final AntiBotContext delegate;
    private static long cipherSeed;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, written by initStrings and read by a.
     */
    private static String[] encryptedStrings;
    private static int stringCount;
    private static int encodedCount;
    private static int maskE, maskF;
    private static long keyG, keyD, keyJ;
    private static long hashSeed;
    private static int maskH;

    static {
        keyD = Long.reverse(720575940379279360L);
        maskE = Integer.reverse(-2147483648);
        maskF = Integer.reverse(-1);
        keyG = Long.reverse(-249620338185980688L);
        maskH = (4 >>> 65 | 4 << -65) & ~0;
        hashSeed = Long.reverse(-681965902413548304L);
        keyJ = Long.reverse(720575940379279360L);
        stringCount = Integer.reverse(-1073741824);
        encodedCount = 98304 >>> 143 | 98304 << ~143 + 1;
        // The counts must be assigned before these allocations, and both arrays must exist before
        // initStrings writes into encryptedStrings, or the first store would hit a null array.
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encodedCount];
        initStrings();
    }

    @Override
    public <T extends Event> void registerListener(Class<T> eventType, EventHandler<T> handler) {
        // Both arguments are combined from static fields set in the static block, which has
        // finished by the time any instance method runs.
        throw new UnsupportedOperationException(linkDecrypt0(maskE & maskF, keyG));
    }

    @Override
    public <T extends Event> void unregisterListener(EventHandler<T> handler) {
        throw new UnsupportedOperationException(linkDecrypt1(maskH, hashSeed ^ keyJ));
    }

    /**
     * Finds a static method of this class with an (int, long) style descriptor and wraps it in a
     * MutableCallSite adapted by asType to the requested type; any lookup failure becomes a
     * RuntimeException carrying the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(AntiBotApiStub.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decodeDescriptor("", (byte) 119, 66), AntiBotApiStub.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 119, 68) + name + DescriptorDecoder2.decodeMessage("", (byte) 119, 70) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherSeed = 1093369480841826671L;
            // The long key is the seed XORed with a constant; method a applies the same constant,
            // so both derive keys the same way.
            long k = cipherSeed ^ 0xe6363f2c17fa4d4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // 8-byte DES key from the long, most significant byte first
            byte ab[] = new byte[8];
            // Byte j is taken from bits 63-8j down to 56-8j, so k = 0x0102030405060708 yields {1,
            // 2, 3, 4, 5, 6, 7, 8}.
            ab[0] = (byte) (int) (k >>> 8 >>> 48);
            for (int j = 1; j < 8; j++) {
                ab[j] = (byte) (int) (k << j * 8 >>> 8 >>> 48);
            }
            DESKeySpec spec = new DESKeySpec(ab);
            // Mode 2 is Cipher.DECRYPT_MODE, with a fixed eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            int tableCount = 1;
            // With tableCount at 1 the loop runs once with i = 0, filling slots 0 to 2.
            for (int i = 0; i < tableCount; i++) {
                switch (i) {
                    case 4: {
                        encryptedStrings[0] = CipherErrors.decode("", (byte) 117, 67);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = StringCipherI.decode("", (byte) 117, 67);
                        encryptedStrings[1] = EncodedStringTable2.decode("", (byte) 117, 65);
                        encryptedStrings[2] = StringDecoderA.decodeEntry("", (byte) 117, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = EncodedStringTable11.decode("", (byte) 117, 65);
                        encryptedStrings[1] = EncodedStringTable7.decode("", (byte) 117, 67);
                        encryptedStrings[2] = StringDecoderA.decodeNextEntry("", (byte) 117, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DescriptorDecoder2.decodeEntry("", (byte) 117, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves the static initializer unchanged in type, so
            // class loading fails with it.
            throw rethrow(t);
        }
    }

    // Looked up by the name "a" from the bootstrap method; decrypts and caches a table entry.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 80 and then the shared constant; a wrong key gives a
        // wrong DES key and doFinal fails on padding.
        long k = key;
        k ^= 80L;
        k ^= 0xe6363f2c17fa4d4L;
        // Decrypt-once cache: only a null slot triggers the cipher work, and an index outside
        // either array throws ArrayIndexOutOfBoundsException.
        if (decryptedStrings[i] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherB.decode("", (byte) 54, 70));
            }
            byte ab[] = new byte[8];
            ab[0] = (byte) (int) (k >>> 8 >>> 48);
            for (int j = 1; j < 8; j++) {
                ab[j] = (byte) (int) (k << j * 8 >>> 8 >>> 48);
            }
            DESKeySpec spec = new DESKeySpec(ab);
            cipher.init(2, keyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // Decodes Base64, decrypts, and reads the bytes as UTF-8 before storing, so later
            // calls skip straight to the return.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    // Rethrows any throwable without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public <T extends Event> void removeListener(Class<T> eventType, EventHandler<T> handler) {
        throw new UnsupportedOperationException(linkDecrypt2(shiftA, keyB ^ keyD));
    }

    /**
     * Holds the result of one lazy linkage step, either a value or the LinkageError it produced,
     * so a failure repeats on every later use instead of being retried.
     */
    private static final class CallLinkage {
        /**
         * Slots 0, 2 and 3 hold call sites for the three message getters; slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError e) {
            this.value = value;
            error = e;
        }

        /**
         * compareAndSet makes the first stored result win; a racing thread discards its own and
         * returns the stored one.
         */
        static CallLinkage keep(int i, Object value, LinkageError e) {
            cells.compareAndSet(i, null, new CallLinkage(value, e));
            return cells.get(i);
        }

        /**
         * Rethrows the same cached error object on each call rather than building a new one.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Arguments are expected as (lookup, name, type); the target type must equal arguments[2]
         * exactly, because callers use invokeExact, which throws on any mismatch.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object r = bootstrap.invokeWithArguments(arguments);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError; the later checks override the
         * default IncompatibleClassChangeError, and a cause that is already a LinkageError is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError e = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) e = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) e = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) e = new NoSuchFieldError(exception.getMessage());
            // Keeps the deepest known cause so the original reflective failure stays in the stack
            // trace.
            e.initCause(exception.getCause() == null ? exception : exception.getCause());
            return e;
        }

        /**
         * The cast is erased, so checked exceptions escape without a throws clause; returning
         * RuntimeException lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * On the first call links slot 0 through linkHandle, then invokes the cached site's target
     * with (int, long) returning String, matching linkStringType exactly.
     */
    private static String linkDecrypt0(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types to be exactly int and long and the
            // result cast to String, or WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method handle once and caches it in slot 1; reflective failures are
     * stored as LinkageErrors via failure.
     */
    private static MethodHandle linkHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotApiStub.class,
                                "", linkLookupType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error if resolution failed, so each message getter fails the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Type (Lookup, String, MethodType) returning Object, the usual shape of an invokedynamic
     * bootstrap method.
     */
    private static MethodType linkLookupType() {
        Class<?>[] p = new Class<?>[3];
        p[0] = MethodHandles.Lookup.class;
        p[1] = String.class;
        p[2] = MethodType.class;
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The (int, long) to String type every message getter's call site must have.
     */
    private static MethodType linkStringType() {
        Class<?>[] p = new Class<?>[2];
        p[0] = int.class;
        p[1] = long.class;
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same lazy-link-then-invoke sequence as linkDecrypt0, using slot 2.
     */
    private static String linkDecrypt1(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same lazy-link-then-invoke sequence as linkDecrypt0, using slot 3.
     */
    private static String linkDecrypt2(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}
