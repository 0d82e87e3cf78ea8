/*
 * Wraps one string value as a PacketPayload, and its toString puts a prefix and a suffix around
 * that value. Both strings are fetched through lazily linked method-handle call sites. The nested
 * Linkage cache links each site once: a bootstrap handle is looked up and invoked to produce a
 * CallSite, and either the result or the LinkageError is kept in a fixed slot of an atomic array.
 * Each call-site target decrypts a Base64 entry of encodedStrings and caches the text in
 * decryptedStrings by index. Class initialization runs initStrings, which fills encodedStrings
 * before any call site can be reached.
 */
package com.prisarel.antibot;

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

public class BufferedPayload implements PacketPayload {

    // decryption
    private static long cipherKeySeed;
    private final static long offsetB = Long.reverse(2091473867939003629L);
    private final static long offsetD = Long.reverse(5406123193683688685L);
    private final static int indexA = Integer.reverse(0x00000000);
    private final static int codeSeed = Integer.reverse(0x80000000);
    private final static long seedE = Long.reverse(6196953087261802496L);
    private final static int decodedCount = Integer.reverse(0x40000000);
    private final static int encodedCount = 8 >>> 130 | 8 << -130;
    /**
     * Cache of decrypted texts, one slot per index. A null slot means that index has not been
     * decrypted yet.
     */
    private final static String[] decryptedStrings = new String[decodedCount];
    /**
     * Holds Base64 ciphertexts put in by initStrings. Method a reads it with the same index it
     * uses for decryptedStrings.
     */
    private final static String[] encodedStrings = new String[encodedCount];

    static {
        // Runs during class initialization, so encodedStrings is filled before toString can reach
        // a.
        initStrings();
    }

    /**
     * Returned as-is by text(). Only toString adds the surrounding strings.
     */
    private final String value;

    @Override
    public String text() {
        return value;
    }

    BufferedPayload(String value) {
        this.value = value;
    }

    /**
     * Links a call site by looking up the static method a, adapting it with asType to the type the
     * caller asked for, and wrapping it in a MutableCallSite. Any lookup or adaptation failure
     * becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(

                    BufferedPayload.class, new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC2.D("", (byte) '/', 68), BufferedPayload.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC3.F("", (byte) '/', 70) + name + StringDecoder13.D("", (byte) '/', 68) + type.toString(), e);
        }
    }

    // decryption; looked up by the name "a" from the call-site bootstrap
    private static String a(int index, final long k)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        byte[] key;

        // The working key is k combined by XOR with two fixed constants. The second constant is
        // the same one initStrings applies to cipherKeySeed.
        final long currentKey = k ^ (106L) ^ 0x85d655e9294f220aL;
        // Decryption runs only on the first request for an index. Later calls return the cached
        // text.
        if (decryptedStrings[index] == null) {

            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigStringDecoder.E("", (byte) 'O', 69));
            }
            // Splits the 64-bit key into 8 bytes, most significant first. Byte j is taken by
            // shifting left j*8 bits and then right 56 bits. For example, 0x0102030405060708 gives
            // the bytes 01, 02, up to 08.
            int firstByte = (int) (currentKey >>> 56);
            key = new byte[8];
            key[0] = (byte) firstByte;
            for (int j = 1; j < 8; j++) {
                final int value = (int) ((currentKey << j * 8) >>> 56);
                key[j] = (byte) value;
            }
            // Builds a DES key from the eight bytes and uses an eight-byte zero IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the plain bytes as UTF-8
            // before caching them.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public String toString() {
        // The two constant pairs select the entry index and the key value that each call site
        // passes on to a.
        return callSiteA(indexA, offsetB) + value + callSiteB(codeSeed, offsetD ^ seedE);
    }

    /**
     * Derives a key from cipherKeySeed with the same byte split that a uses, then fills
     * encodedStrings. Any failure, including checked crypto exceptions, leaves unchanged through
     * rethrow and surfaces as an error during class initialization.
     */
    private static void initStrings() {
        try {
            cipherKeySeed = -5243278639971802926L;
            long currentKey = cipherKeySeed ^ (0x85d655e9294f220aL);
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final int firstByte = (int) (currentKey >>> 56);
            final byte[] key = new byte[8];
            key[0] = (byte) firstByte;
            for (int j = 1; j < 8; j++) {
                final int value = (int) ((currentKey << j * 8) >>> 56);
                key[j] = (byte) value;
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            for (int bI = 0, bL = 1; bI < bL; bI++) {
                switch (bI) {
                    case 0:
                        // Each slot must end up holding Base64 text that a can decode.
                        encodedStrings[0] = StringDecoderC3.A("", (byte) '_', 65);
                        encodedStrings[1] = StringDecoderC3.D("", (byte) '_', 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.A("", (byte) '_', 65);
                        encodedStrings[1] = StringDecoderB2.F("", (byte) '_', 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderD3.B("", (byte) '_', 66);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorDecoder2.E("", (byte) '_', 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast to a type variable lets a checked Throwable leave a method that declares
     * none. It never returns normally; the RuntimeException return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links slot 0 on first use by building a CallSite of type (int, long) -> String through the
     * bootstrap handle. It caches either the site or the LinkageError, so later calls rethrow that
     * same error instead of linking again. The target is called with invokeExact, so the argument
     * types must match exactly. Any throwable passes through unchanged via Linkage.pass.
     */
    private static String callSiteA(int seed, long id0) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(seed, id0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap handle once into slot 1. Linkage.failure turns a
     * ReflectiveOperationException into the matching LinkageError, so every later call throws that
     * same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(BufferedPayload.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Signature of a bootstrap method: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Type every call site must have, (int, long) -> String, which matches the parameters of a.
     */
    private static MethodType decodeType() {
        Class<?>[] params = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Works like callSiteA but caches in slot 2, so the suffix in toString has its own call site.
     */
    private static String callSiteB(int seed, long id0) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(seed, id0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One cached outcome of a link step: either a value or the LinkageError that stopped it. cells
     * has three slots: 0 and 2 for the two call sites, and 1 for the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first writer wins. A thread that loses the race gets back the stored
            // result, so every caller of a slot sees the same outcome.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2]. Errors pass through unchanged. Any other
         * throwable is wrapped in BootstrapMethodError, including the ClassCastException and
         * WrongMethodTypeException raised here.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object expected = args[2];
                if (!((CallSite) result).getTarget().type().equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned directly. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError. The new
         * error's cause is the original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, so the call-site helpers can pass on anything
         * invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
