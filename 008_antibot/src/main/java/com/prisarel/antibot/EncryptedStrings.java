/*
 * Holds Base64-encoded, DES-encrypted strings, decrypts them on demand and caches each plaintext,
 * and uses one of them to name a resource whose first line is parsed into an ActionType. Class
 * initialization builds the arrays and fills the encoded string before any method here runs.
 * Decryption goes through a hand-linked call site: decryptLinked gets a handle to bootstrap, runs
 * it to link a MutableCallSite to method a, and caches both in CallSiteLinkage slots so later
 * calls skip linking. Keys come from XOR-ing a long with a fixed mask and packing it big-endian
 * into eight DES key bytes.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings {

    /**
     * Integer.reverse of MIN_VALUE moves the lone sign bit to bit 0, giving 1, so one encoded
     * string is held.
     */
    static int stringCount = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Every shift term here starts from 0, so this and the other index fields below all evaluate
     * to 0.
     */
    static int readerCloseIndex = (0 >>> 60 | 0 << ~60 + 1) & ~0;
    static String[] encodedStrings;
    static int streamCatchIndex = (0 >>> 191 | 0 << ~191 + 1) & ~0;
    static String[] decodedCache;
    /**
     * Passed with index 0 when naming the resource; a XORs it with 0x39 and the shared mask before
     * use.
     */
    static long keyBits = Long.reverse(-291877186680292350L);
    static int streamCloseIndex = Integer.reverse(0);
    static int readerCatchIndex = 0 >>> 118 | 0 << ~118 + 1;
    /**
     * Set by initStrings; XOR-ed with the mask it gives the DES key built there.
     */
    static long seed;
    static int ResourceIndexFlag = (0 >>> 56 | 0 << -56) & ~0;
    /**
     * Shift counts are taken mod 32: 16384 >>> 14 gives 1, and << -14 shifts by 18, pushing bit 14
     * past bit 31 to 0, so the cache has one slot.
     */
    static int cacheSize = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
    static int streamNullIndex = 0 >>> 153 | 0 << ~153 + 1;

    static {
        // Both arrays must exist before initStrings writes encodedStrings[0] and before a reads
        // the cache.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[stringCount];
        initStrings();
    }

    @Nullable
    public static ActionType readResourceLine() {
        try {
            // Looks the resource up through the parent of this class's loader, by the name
            // decrypted for index 0.
            InputStream resource = EncryptedStrings.class.getClassLoader().getParent().getResourceAsStream(decryptLinked(ResourceIndexFlag, keyBits));
            // A missing resource yields null rather than an exception, so callers must handle a
            // null result.
            if (resource == null) {
                // The stream is null here, so the non-null test fails and close is skipped.
                if (Collections.singletonList(resource).get(streamNullIndex) != null) {
                    resource.close();
                }
                return null;
            }
            ActionType result;
            try {
                // Reads as UTF-8; for an empty resource readLine returns null, and that null is
                // what ActionType.parse receives.
                BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8));
                try {
                    result = ActionType.parse(reader.readLine());
                } catch (Throwable e) {
                    // On any failure the reader is closed, which also closes the wrapped stream,
                    // and the original throwable is rethrown.
                    if (Collections.singletonList(reader).get(readerCatchIndex) != null) {
                        reader.close();
                    }
                    throw e;
                }
                // With the index at 0 the singleton-list lookup returns the reader itself, so this
                // is a plain non-null check before closing.
                if (Collections.singletonList(reader).get(readerCloseIndex) != null) {
                    reader.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(resource).get(streamCatchIndex) != null) {
                    resource.close();
                }
                throw e;
            }
            // The result is returned only after both the reader and the stream close without
            // error.
            if (Collections.singletonList(resource).get(streamCloseIndex) != null) {
                resource.close();
            }
            return result;
        } catch (IOException ex) {
            // I/O errors from reading or closing reach callers as unchecked RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    static void initStrings() {
        try {
            seed = 4629286465787973606L;
            // Key is seed XOR mask; a applies the same mask, so both derive keys the same way.
            long key = seed ^ 0xb1c5cadcd97cdbbdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Packs the key big-endian: byte 0 is bits 63..56, and for byte i the left shift by
            // i*8 drops higher bytes before >>>56 keeps the next eight, so i=1 gives bits 55..48.
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            SecretKey skey = skf.generateSecret(new DESKeySpec(keyBytes));
            byte[] iv = new byte[8];
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV of zeros.
            cipher.init(2, skey, new IvParameterSpec(iv));
            // test is 1, so the loop runs once with index 0 and only case 0 fills
            // encodedStrings[0]; the other cases are never reached.
            int test = 1;
            for (int index = 0; index < test; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = Decoder5.decode("", (byte) 25, 70);
                        break;
                    case 2:
                        encodedStrings[0] = Decoder15.decode("", (byte) 25, 65);
                        break;
                    case 1:
                        encodedStrings[0] = Decoder6.decode("", (byte) 25, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ConfigStrings.decode("", (byte) 25, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets checked throwables leave this method unwrapped and undeclared.
            throw rethrow(e);
        }
    }

    // Looked up by name from bootstrap, so the name must stay "a".
    private static String a(int index, long headerKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is headerKey ^ 0x39 ^ mask, so it equals the key in initStrings only when
        // headerKey ^ 0x39 equals seed.
        long key = headerKey ^ 0x39L;
        key ^= 0xb1c5cadcd97cdbbdL;
        // Decrypts only on a cache miss; a cached entry is returned without touching the cipher.
        // The cache has one slot, so any index other than 0 throws ArrayIndexOutOfBoundsException.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoderH.decode("", (byte) 39, 70));
            }
            byte[] keyBytes = new byte[8];
            int j = 0;
            // Same big-endian key packing as in initStrings.
            keyBytes[j] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            SecretKey skey = skf.generateSecret(new DESKeySpec(keyBytes));
            byte[] iv = new byte[8];
            cipher.init(2, skey, new IvParameterSpec(iv));
            // The stored text is Base64; decoding gives the ciphertext, and the decrypted bytes
            // are read as UTF-8.
            byte[] decoded = Base64.getDecoder().decode(encodedStrings[index]);
            decodedCache[index] = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        byte gateMask = 15;
        try {
            // Resolves a static method of this class by name and by a descriptor loaded with this
            // class's loader; asType then adapts it to the requested type and throws if the two
            // are incompatible.
            MethodHandle handle = lookup.findStatic(EncryptedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder6.decodeDescriptor("", gateMask, 65), EncryptedStrings.class.getClassLoader()));
            // A MutableCallSite wraps the handle so its target can be replaced without relinking
            // callers.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the call site's name and type
            // appended and the original as cause.
            throw new RuntimeException(CipherMessageDecoder.decode("", gateMask, 66) + name + CountDecoder.decode("", gateMask, 70) + type.toString(), e);
        }
    }


    /**
     * T is inferred as RuntimeException at each call, so checked throwables pass undeclared; the
     * RuntimeException return type lets callers write throw rethrow(e) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    // Links the call site on first use and then invokes the decrypting target.
    private static String decryptLinked(int index, long headerKey) {

        // Slot 0 caches the linked call site or the LinkageError from linking, so a failed link
        // fails the same way on every later call.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // bootstrap receives this class's lookup, an empty name and the (int, long)String
                // type; site checks the linked target has exactly that type.
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly matching static types: int and long arguments and a String
            // cast on the result, as in decryptType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, headerKey);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, is rethrown as is.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap, or the error from finding it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(EncryptedStrings.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so get rethrows every
                // failure the same way.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameters and Object return, or findStatic fails.
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        // Matches a's (int, long)String signature, which site compares against the call site's
        // target type.
        Class<?>[] parameterTypes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static final class CallSiteLinkage {
        /**
         * Two slots: 0 holds the decrypt call site, 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        /**
         * Non-null when resolution failed; get then throws it instead of returning value.
         */
        final LinkageError error;


        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored when threads race; a loser drops its own
            // and returns the winner's.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A failed resolution throws the same error on every later call rather than
                // retrying.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args holds the lookup, the name and the requested MethodType, in that order.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] converts the bootstrap result to
                // that type, so a mismatched result fails and is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the error kind follows the
            // exception type, defaulting to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // Chains the original's cause when present, otherwise the original exception itself.
            result.initCause((error.getCause() == null) ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as the outer rethrow.
            throw (T) throwable;
        }
    }
}
