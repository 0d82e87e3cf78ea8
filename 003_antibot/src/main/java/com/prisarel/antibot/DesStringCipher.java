/*
 * Holds a table of Base64 text that is decrypted on demand with a DES key and kept in a one-entry
 * cache, and exposes one decrypted value and two counts as constants. During class initialization
 * the static block sizes both arrays and fills entry 0 through init(). Only after that does
 * DECODED_SALT call decryptLinked, which reaches a(int, long) through a MutableCallSite built by
 * the bootstrap method c. CallSiteLinkage keeps the bootstrap handle and the call site in a
 * two-slot atomic array, so each is resolved once and any linkage error is replayed on later
 * calls.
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

public class DesStringCipher {

    /**
     * Integer.reverse moves bit 31 to bit 0, so plainSize is 1. It is declared above the static
     * block, so it is already set when plainCache is allocated there.
     */
    private static int plainSize = Integer.reverse(Integer.MIN_VALUE);
    private static String[] plainCache;

    /**
     * Set to 1 in the static block, the same size as plainCache, so encodedTexts and plainCache
     * share indexes.
     */
    private static int encSize;
    private static String[] encodedTexts;
    private static long keyMaterial;

    private static int keyCountBits;
    private static int ivCountBits;
    private static int indexPart;
    private static int indexMask;
    private static long seed;

    static {
        encSize = Integer.reverse(Integer.MIN_VALUE);

        // 1610612736 is 0x60000000, with bits 29 and 30 set; reversing moves them to bits 2 and 1,
        // which gives 6.
        keyCountBits = Integer.reverse(1610612736);
        // Shift counts are masked to five bits: 145 & 31 = 17 and -145 & 31 = 15. So 2^18 >>> 17 =
        // 2, while 2^18 << 15 overflows to 0, giving 2.
        ivCountBits = (262144 >>> 145 | 262144 << ~145 + 1) & ~0;

        // indexPart is 0 and indexMask is -1, so the index passed for DECODED_SALT is 0 & -1 = 0,
        // the only slot the arrays have.
        indexPart = Integer.reverse(0);
        indexMask = Integer.reverse(-1);
        seed = Long.reverse(8922295037797744472L);

        // Both arrays must exist before init() writes encodedTexts[0] and before DECODED_SALT
        // reads it.
        plainCache = new String[plainSize];
        encodedTexts = new String[encSize];

        init();
    }

    public static final int KEY_COUNT = keyCountBits;
    public static final int IV_COUNT = ivCountBits;

    /**
     * Runs after the static block, because static initializers run in textual order; an exception
     * from decryption aborts class initialization.
     */
    public static final String DECODED_SALT = DesStringCipher.decryptLinked(indexPart & indexMask, seed);

    /**
     * Records the time the class was initialized, not the time the field is first read.
     */
    public static final long startTime = System.currentTimeMillis();

    // Calls a(int, long) through a lazily bootstrapped call site.
    private static String decryptLinked(int index, long key) {
        // Slot 0 holds the CallSite; null means no thread has linked it yet.
        CallSiteLinkage linked = CallSiteLinkage.constants.get(0);
        if (linked == null) {
            try {
                // site() passes the bootstrap handle, a lookup, a name and decryptType() to c,
                // then checks the target type; keep() returns whichever holder was stored first.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // The error is cached, so later calls rethrow it instead of bootstrapping again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String; the int and long arguments and the
            // String cast supply that, and site() already checked that the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it, including checked exceptions
            // from a().
            throw CallSiteLinkage.pass(t);
        }
    }

    // Resolves (once) the handle of the bootstrap method c.
    private static MethodHandle handle() {
        // Slot 1 caches the bootstrap handle, separate from the call site in slot 0.
        CallSiteLinkage linked = CallSiteLinkage.constants.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(DesStringCipher.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached like other linkage errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Immutable holder of either a resolved value or the LinkageError raised while resolving it.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> constants = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // Stores only while the slot is still null, so when threads race, the first holder
            // wins, every caller gets that one, and the losers' values are dropped.
            constants.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return constants.get(slot);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name and type in that order; args[2] is the MethodType the call site
         * must have.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause when there is one; otherwise it picks a subtype by
         * exception kind, defaulting to IncompatibleClassChangeError, so a NoSuchMethodException
         * becomes a NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ex = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the underlying cause when present, else the reflective exception
            // itself.
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        /**
         * T is inferred as an unchecked type at the call site, so checked throwables are thrown
         * without being declared. The method never returns; its return type lets callers write
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    private static void init() {
        try {
            keyMaterial = 1944522189721717758L;

            long k = keyMaterial ^ 0xA900E5319DD4717EL;
            Cipher dc = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (35 + 34),
                    (byte) (3 + 80), 47, (byte) (51 + 16), (byte) (18 + 48), (byte) (5 + 62), (byte) (39 + 8),
                    (byte) (18 + 62), (byte) (69 + 6), (byte) (26 + 41), (byte) (29 + 54), 53, (byte) (16 + 64),
                    (byte) (77 + 20), (byte) (95 + 5), (byte) (8 + 92), (byte) (83 + 22), (byte) (92 + 18),
                    (byte) (18 + 85)}, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (9 + 59), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            dc.init(2, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int n = 0; n < 1; ++n) {
                switch (n) {
                    case 0: {
                        // Stores FirstEntryDecoder's result as the Base64 text that a() later
                        // decodes and decrypts for index 0.
                        DesStringCipher.encodedTexts[0] = FirstEntryDecoder.decode("\u01cf\u01bf\u019d\u01ce\u01db\u01d5\u01ce\u01e2\u01d6\u01a7\u01e4\u01af",
                                (byte) 116, 66);
                        break;
                    }
                    case 1: {
                        DesStringCipher.encodedTexts[0] = SecondEntryDecoder.decode("\u0198\u01cf\u01ab\u01bb\u01cc\u01b6\u01c5\u019e\u01df\u01c4\u01eb\u01e3\u01bb\u01ca\u01ef\u01b8\u01aa\u01e4\u01ad\u01c3\u01ef\u01cd\u01ba\u01bb",
                                (byte) 116, 65);
                        break;
                    }
                    case 2: {
                        DesStringCipher.encodedTexts[0] = ThirdEntryDecoder.decode("\u0546\u0585\u0565\u0579\u054b\u0564\u054d\u0551\u054f\u0581\u058e\u0559",
                                (byte) 116, 67);
                        break;
                    }
                    case 4: {
                        DesStringCipher.encodedTexts[0] = FifthEntryDecoder.decode("\u01d1\u01c2\u01b6\u01ac\u01d2\u01e3\u019e\u01e7\u01a7\u019b\u01e5\u01c5\u01be\u01da\u01aa\u01ca\u01ec\u01e3\u01d1\u01f2\u01a6\u01bd\u01ba\u01bb",
                                (byte) 116, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Lets any exception escape the static block unchanged, which aborts class
            // initialization.
            throw rethrow(throwable);
        }
    }

    // Decrypts (and caches) the encoded text at the given index with a DES key derived from l.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's l XORed with two fixed constants, so the same l always gives the
        // same key.
        long keyValue = l ^ 0x0000000000000020L ^ 0xA900E5319DD4717EL;
        // Decrypts only on the first request for an index and returns the cached string
        // afterwards; n must be 0 because both arrays have length 1.
        if (plainCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (40 + 29), (byte) (53 + 30),
                        (byte) (27 + 20), (byte) (54 + 13), (byte) (30 + 36), (byte) (17 + 50), (byte) (30 + 17),
                        (byte) (28 + 52), (byte) (52 + 23), (byte) (32 + 35), (byte) (45 + 38), (byte) (47 + 6), 80,
                        (byte) (42 + 55), (byte) (85 + 15), (byte) (61 + 39), 105, (byte) (41 + 69), (byte) (76 + 27)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7), (byte) (55 + 14), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(ErrorMessageDecoder.decodeMessage("\u00ee\u00fb\u00fa\u00bd\u00fd\u00f9\u00f4\u00fd\u0108\u00f7\u00c4\u00f7\u0105\u010c\u0102\u00fc\u010a\u0110\u00cc\u0467\u0452\u0434\u0466\u0445\u043e\u046d\u0466\u0439\u0464",
                        (byte) 6, 66));
            }
            // Packs keyValue big-endian: each k[i] shifts byte i to the top and back down, so
            // 0x0102030405060708L gives {1, 2, ..., 8}.
            byte[] k = new byte[8];
            k[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                k[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // Base64-decodes, decrypts and reads the result as UTF-8. A wrong key or corrupt text
            // throws BadPaddingException, which reaches decryptLinked's caller unwrapped.
            DesStringCipher.plainCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(DesStringCipher.encodedTexts[n])), StandardCharsets.UTF_8);
        }
        return DesStringCipher.plainCache[n];
    }

    // Bootstrap method: binds the call site to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Found by handle() and invoked by site(). It returns a MutableCallSite targeting a,
        // adapted with asType to the requested type, which for decryptLinked is (int, long)String.
        try {
            return new MutableCallSite(lookup.findStatic(DesStringCipher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u04fe\u0520\u0522\u0502\u0526\u0545\u053d\u0553\u053f\u050e\u054c\u0542\u0550\u054a\u0513\u0538\u055a\u0559\u0551\u0557\u0551\u0526",
                    (byte) 26, 69), DesStringCipher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, and e is kept as the cause.
            throw new RuntimeException(BootstrapMessageDecoder.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u048f\u047a\u045c\u048e\u046d\u0466\u0495\u048e\u0461\u048c\u010a",
                    (byte) 26, 66) + name + ErrorMessageDecoder.decode("\u0510", (byte) 26, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Same unchecked rethrow as pass, used by init() so that checked exceptions escape the static
     * block.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * (Lookup, String, MethodType)Object, which must match c exactly for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Used both as the call-site type handed to c and as the type site() checks the target
     * against.
     */
    private static MethodType decryptType() {
        Class<?>[] params = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

}
