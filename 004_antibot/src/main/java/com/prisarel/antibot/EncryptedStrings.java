/*
 * Keeps a table of Base64 ciphertexts and decrypts them on demand, caching each result, through a
 * method that is reached by a call site this class builds itself. Static setup runs in source
 * order: the arrays are sized, initStrings fills encryptedStrings, and then decodedValue is
 * computed through linkSite. linkSite gets a bootstrap handle from linkHandle, runs it through
 * CallSiteCache.site to get a CallSite of type (int, long) String, and invokes its target.
 * CallSiteCache keeps one result or linkage error per slot, so linking is attempted only once.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings {

    /**
     * Read by the decodedValue initializer, which runs after this field is set because static
     * initializers run in source order.
     */
    private static int stringIndex = Integer.reverse(0);

    private static long stringSeed = Long.reverse(8625924471164828566L);
    /**
     * Has no initializer, so the value that initStrings writes here is not reset by a later field
     * initializer.
     */
    private static long cipherKey;

    /**
     * Builds a DES cipher the same way a() does and then fills encryptedStrings; the static block
     * calls it only after encryptedStrings has been allocated.
     */
    private static void initStrings() {
        try {
            cipherKey = 7628821642517327284L;
            long secretKey = cipherKey ^ 0x98AEC2EFEA2F2BFBL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            // Splits the long big-endian, so 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(secretKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(secretKey << i * 8 >>> 56);
            }

            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // With a count of 1, the loop runs only for index 0, so only case 0 runs.
            int stringCount = 1;
            for (int index = 0; index < stringCount; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = ReflectionUtil.decrypt("", (byte) 41, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC3.decode("", (byte) 41, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecryptor.decrypt("", (byte) 41, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB.decode("", (byte) 41, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the caught throwable unchanged, checked exceptions included, instead of
            // wrapping it.
            throw rethrow(throwable);
        }

    }

    /**
     * (x >>> n | x << -n) rotates x right by n, and Java takes int shift distances mod 32; the &
     * ~0 mask changes nothing.
     */
    private static int firstOffset = (134217728 >>> 91 | 134217728 << ~91 + 1) & ~0;

    private static int cacheLength = 33554432 >>> 249 | 33554432 << ~249 + 1;

    /**
     * Every index passed to a() must be below cacheLength, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] decryptedCache = new String[cacheLength];
    private static int maskValue = (-1073741824 >>> 125 | -1073741824 << -125) & ~0;

    private static int encryptedLength = Integer.reverse(Integer.MIN_VALUE);
    /**
     * These public copies are taken at class initialization, right after the private values above
     * are computed.
     */
    public static final int firstOffsetValue = firstOffset;
    public static final int maskValueCopy = maskValue;
    /**
     * Must hold at least one slot, because initStrings writes slot 0.
     */
    private static String[] encryptedStrings = new String[encryptedLength];

    static {
        // Must stay below the encryptedStrings allocation; if it moved above, initStrings would
        // find that array still null.
        initStrings();
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches one string
    private static String a(int index, long value) throws InvalidAlgorithmParameterException,
                                                          InvalidKeyException,
                                                          InvalidKeySpecException,
                                                          BadPaddingException,
                                                          IllegalBlockSizeException {
        // XORs the caller's value with two constants to get the 64-bit DES key material, which is
        // split into bytes the same way as in initStrings.
        long secretKey = value ^ 0x5AL ^ 0x98AEC2EFEA2F2BFBL;
        // A non-null slot is returned at once, so each index is decrypted at most once and the
        // later calls cost one array read.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorB.decrypt("", (byte) 123, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(secretKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(secretKey << i * 8 >>> 56);
            }
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // Decodes the Base64 entry, decrypts it and reads the plaintext as UTF-8. A bad key or
            // bad padding escapes as the checked exceptions declared above.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Computed when the class is initialized, so a linking or decryption failure here makes class
     * initialization fail.
     */
    public static final String decodedValue = linkSite(stringIndex, stringSeed);

    /**
     * The cast to T is unchecked, which lets any throwable leave without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Finds a static method of this class by name, using a descriptor decoded at runtime, and
     * adapts it with asType to the type the caller asked for. The result goes into a
     * MutableCallSite, so CallSiteCache.site can check its target type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(EncryptedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorB.decode("", (byte) 74, 70),
                            EncryptedStrings.class.getClassLoader()));
            handle = handle.asType(type);
            MutableCallSite callSite = new MutableCallSite(handle);
            return callSite;
        } catch (Exception e) {
            // Adds the requested name and type to the message and keeps the original exception as
            // the cause.
            throw new RuntimeException(StringDecoder10.decode("", (byte) 74, 70) + name + StringDecoderC3.decode("", (byte) 74, 70) + type.toString(), e);
        }
    }

    public static final long loadTime;

    static {
        // Runs after decodedValue, so it records a time after the first string has been linked and
        // decrypted.
        loadTime = System.currentTimeMillis();
    }

    /**
     * On its first call it builds the call site in slot 0. A LinkageError is stored there too, so
     * later calls rethrow that same error rather than retrying.
     */
    private static String linkSite(int index, long value) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            // invokeExact needs the static type (int, long) String to match the target exactly;
            // site() has already checked the target's type against siteType().
            return (String) site.getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class whose signature matches
     * handleType. Reflective lookup failures are turned into LinkageErrors so they can be stored
     * and rethrown.
     */
    private static MethodHandle linkHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup()
                        .findStatic(EncryptedStrings.class, "", handleType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType handleType() {
        Class<?>[] params = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        Class<?>[] params = {
                int.class,
                long.class,
        };
        return MethodType.methodType(String.class, params);
    }

    private static final class CallSiteCache {
        /**
         * Slot 0 holds the linked call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first entry for a slot be stored. The re-read returns that
         * stored entry, so threads that race here all get the same value or error.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Rethrows the stored error on every access, so a failed link keeps failing the same
            // way.
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the requested MethodType. The bootstrap must return a CallSite whose target
         * has exactly that type, or a ClassCastException or WrongMethodTypeException is raised and
         * wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and has at least two parameters. It
         * treats args[2] as the expected Class and passes the bootstrap's result through an
         * identity handle of that type, which casts it or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type)
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps the exception to the matching
         * error, where later checks override earlier ones and anything unmatched becomes
         * IncompatibleClassChangeError.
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
            // Chains the underlying cause when there is one and otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: it lets throwables cached or raised during linking leave linkSite
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
