/*
 * Holds DES-encrypted, Base64-encoded text and decrypts it on demand, reaching the decryptor
 * through a call site built by a bootstrap method in the style of an invokedynamic link. The
 * static initializer sizes the two arrays, fills the ciphertext array, then resolves siteName by
 * linking the call site and invoking it with index 0 and a key seed. Ciphertexts sit in cache4 and
 * their decrypted strings are cached in cache3 at the same index. Linking results, or the
 * LinkageError that blocked them, are memoized in CallSiteLinkage cells so later calls replay the
 * first stored outcome.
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

public class ObfuscatedStrings {

    /**
     * Set last in the static initializer, so it records the time after siteName has been resolved.
     */
    public static final long startTime;

    private static long n;
    private static int cache;
    private static int cache2;
    private static int cache6;
    private static int siteIndex;
    private static long n2;

    private static String[] cache3;

    public static final int hashShift;
    public static final int flagMask;
    public static final String siteName;

    private static String[] cache4;
    private static int cache5;
    /**
     * Reversing Integer.MIN_VALUE moves its top bit to bit 0, giving 1, so cache3 has a single
     * slot; as a field initializer it runs before the static block allocates cache3.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);

    static {
        // Also 1, so cache4 has one slot, matching the single index 0 used below.
        cache = Integer.reverse(Integer.MIN_VALUE);
        cache2 = Integer.reverse(1073741824);
        // Shift distances are taken mod 32, so this rotates 0x06000000 left by 8 and yields 6.
        cache6 = 100663296 << -248 | 100663296 >>> 248;
        siteIndex = Integer.reverse(0);
        // ~2 + 1 is -2, so this ORs -1 << 30 with -1 >>> 2 and gives -1, an all-ones mask;
        // siteIndex & cache5 is therefore 0.
        cache5 = -1 << ~2 + 1 | -1 >>> 2;
        n2 = Long.reverse(-3128903848015014922L);
        cache3 = new String[cacheSize];
        cache4 = new String[cache];
        // Must run after cache4 is allocated and before resolveSiteName, which reads cache4[0]
        // through a().
        initEncryptedStrings();
        hashShift = cache2;
        flagMask = cache6;
        // Links the call site and invokes a(0, n2); any failure here propagates out of class
        // initialization.
        siteName = resolveSiteName(siteIndex & cache5, n2);
        startTime = System.currentTimeMillis();
    }

    private static void initEncryptedStrings() {
        try {
            int i = 0;
            // Stores the seed in the static field; the local n below shadows it with the
            // XOR-derived key.
            n = 8055371026112432441L;
            long n = ObfuscatedStrings.n ^ 0xc8b149acf879c39aL;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // DES key: the eight bytes of the derived long, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (n >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (n << j * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, instance2.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The counter is read before it is incremented, so the first pass takes case 0 and the
            // i < 1 test ends the loop after that one pass.
            do {
                switch (i++) {
                    case 0:
                        cache4[0] = StringUnscrambler.decrypt("", (byte) 126, 69);
                        break;
                    case 1:
                        cache4[0] = StringCipherC2.decrypt("", (byte) 126, 66);
                        break;
                    case 2:
                        cache4[0] = StringCipherB2.decrypt("", (byte) 126, 66);
                        break;
                    case 4:
                        cache4[0] = StringDecryptorD.decode("", (byte) 126, 65);
                        break;
                    default:
                        break;
                }
            } while (i < 1);
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it, whether it is checked or not.
            throw rethrowUnchecked(t);
        }
    }

    // Named "a" because the bootstrap method looks it up by that name
    private static String a(int n, long n2)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same XOR pattern as the initializer's key with 18L folded in, so the key depends on the
        // caller's n2.
        long n3 = n2 ^ 18L ^ 0xc8b149acf879c39aL;
        // Lazy per-index cache: decryption happens on the first call for index n, and later calls
        // return the stored string.
        if (ObfuscatedStrings.cache3[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Algorithm lookup failures become an unchecked RuntimeException, since the
                // declared exceptions do not cover them.
                throw new RuntimeException(StringDecoderI.decode("", (byte) 104, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (n3 >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (n3 << j * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            instance.init(2, instance2.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext at index n, decrypts it, and reads the plaintext as
            // UTF-8.
            ObfuscatedStrings.cache3[n] = new String(instance.doFinal(Base64.getDecoder().decode(ObfuscatedStrings.cache4[n])), StandardCharsets.UTF_8);
        }
        return ObfuscatedStrings.cache3[n];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, final String s,
                                            final MethodType methodType) {
        try {
            // Wraps the decryptor handle in a MutableCallSite, with asType adapting it to the
            // requested type so that site() finds the target type equal to it.
            return new MutableCallSite(lookup.findStatic(ObfuscatedStrings.class, new String(new byte[]{(byte) 97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.decrypt("", (byte) 101, 66), ObfuscatedStrings.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception ex) {
            // The message carries the requested call-site name and type.
            throw new RuntimeException(StringCipherB2.decode("", (byte) 101, 65) + s + MessageDecoder.decode("", (byte) 101, 70) + methodType.toString(), ex);
        }
    }

    /**
     * T is inferred as an unchecked type at call sites, so checked exceptions escape without a
     * throws clause; the RuntimeException return type lets callers write throw so the compiler
     * treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String resolveSiteName(final int n, final long n2) {
        // Cell 0 memoizes the linked call site, or the LinkageError that stopped linking, so later
        // calls reuse the first stored outcome.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // Calls the bootstrap with a lookup, a name and decryptType(), the same argument
                // order a bootstrap method receives.
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageFailure) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageFailure);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which the String cast and
            // the int and long arguments supply.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle resolveHandle() {
        // Cell 1 memoizes the bootstrap handle the same way; reflective failures are converted to
        // LinkageErrors first so they can be stored.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError linkageFailure) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageFailure);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static final class CallSiteLinkage {
        /**
         * Index 0 holds the call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        /**
         * Carries the resolved value, and error carries the LinkageError met while resolving;
         * get() replays that error.
         */
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        }

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null means the first stored result wins; a thread that loses the
            // race gets the winner's entry from the read below.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on every access, so a failed link stays failed.
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // The bootstrap must return a CallSite whose target type equals the requested type
                // passed in array[2].
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The bootstrap handle must take a Lookup first and at least one more parameter.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking an identity handle for the class in array[2] converts the bootstrap's
                // result to that type, so a mismatched result fails and is wrapped below.
                return MethodHandles.identity((Class) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // matching error, defaulting to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the underlying cause, or the reflective exception itself when it has none.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used when the stored call site fails on
         * invocation.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
