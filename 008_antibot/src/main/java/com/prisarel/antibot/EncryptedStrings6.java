/*
 * Decrypts strings held in encryptedStrings on demand and caches each result by index in
 * decryptedCache. During class initialization loadStrings fills the encrypted table, and then
 * label is produced through linkedDecrypt. linkedDecrypt gets a call site from the bootstrap
 * handle and invokes its target with an index and a long key. createCallSite has the matching
 * bootstrap signature and wraps method a, adapted to the requested type, in a MutableCallSite.
 * CallSiteLinkage keeps each linked object, or the LinkageError from linking it, in a shared
 * two-slot atomic array, where the first stored result per slot is kept.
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

public class EncryptedStrings6 {

    /**
     * Int shift distances use only their low five bits, so shifting by 132 acts as shifting by 4;
     * the result sizes decryptedCache.
     */
    private static int cacheSize = 16 >>> 132 | 16 << ~132 + 1;

    private static int stringCount = 32 >>> 5 | 32 << -5;

    private static int bitMask = 67108864 >>> 218 | 67108864 << -218;

    private static int seed = Integer.reverse(0);

    private static long tick = Long.reverse(-8344542267277776486L);

    private static int flagMask = (1610612736 >>> 60 | 1610612736 << -60) & ~0;

    private static long timestamp;

    /**
     * A filled slot is returned by a without decrypting again.
     */
    private static String[] decryptedCache = new String[cacheSize];

    private static String[] encryptedStrings = new String[stringCount];

    static {
        // Fills encryptedStrings before anything is decrypted
        loadStrings();
    }

    /**
     * This is not a compile-time constant, because bitMask is not final; it takes bitMask's value
     * when this initializer runs.
     */
    public static final int limit = bitMask;

    public static final String label;

    static {
        // Static initializers run in textual order, so this call sees encryptedStrings already
        // loaded and seed and tick already assigned; above the loadStrings block it would read a
        // table of nulls.
        label = linkedDecrypt(seed, tick);
    }

    private static int pieceCount = flagMask;

    public static final long startTime = System.currentTimeMillis();

    /**
     * Decrypts entry index with a key derived from key and memoizes the text; once a slot is
     * filled, later calls return it whatever key they pass. An index outside decryptedCache throws
     * ArrayIndexOutOfBoundsException before any work is done.
     */
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // Mixing with two fixed constants means the same caller key always yields the same DES key
        // bytes.
        long xorKey = key ^ 0x13L ^ 0x9b3eef8be7371e7fL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either JCA object is rethrown as an unchecked
                // RuntimeException.
                throw new RuntimeException(ChatStrings.D("", (byte) 1, 68));
            }
            // DES key bytes are the mixed key, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (xorKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counting from
                // the top; for i = 1 it keeps bits 55 to 48.
                keyBytes[i] = (byte) (int) (xorKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The Base64 entry is decoded first; doFinal throws BadPaddingException or
            // IllegalBlockSizeException, both declared here, when the key and data do not match.
            String decrypted = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
            decryptedCache[index] = decrypted;
        }
        return decryptedCache[index];
    }

    /**
     * Looks up static method a by a descriptor string, adapts it with asType to methodType and
     * wraps it in a MutableCallSite; methodName is used only in the failure message.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup,
            String methodName,
            MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    EncryptedStrings6.class,
                    new String(new byte[] {
                            'a'
                    }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            CodeDecoder.D("", (byte) 21, 68),
                            EncryptedStrings6.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or asType failure becomes a RuntimeException naming the requested name
            // and type, with the cause attached.
            throw new RuntimeException(
                    Decoder2.F("", (byte) 21, 70)
                            + methodName
                            + CodeDecoder.F("", (byte) 21, 70)
                            + methodType.toString(),
                    e);
        }
    }

    /**
     * Links cell 0 on first use and reuses it afterwards; a LinkageError from linking is stored,
     * so every later call rethrows that error instead of retrying.
     */
    private static String linkedDecrypt(int index, long key) {
        CallSiteLinkage target = CallSiteLinkage.cells.get(0);
        if (target == null) {
            try {
                // keep may lose a race to another thread, and it returns whichever value was
                // stored first.
                target = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError e) {
                target = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which is why the result is cast
            // to String at the call; site has already checked the target against decryptType.
            return (String) ((CallSite) target.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows t unchanged, so checked exceptions from decryption escape without a
            // throws clause.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap once into cell 1; reflective failures are turned into the matching
     * LinkageError, so they are cached and rethrown like linking errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage target = CallSiteLinkage.cells.get(1);
        if (target == null) {
            try {
                target = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                EncryptedStrings6.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                target = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                target = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) target.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape that the bootstrap lookup requires.
     */
    private static MethodType bootstrapType() {
        Class[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The (int, long)String type that linkedDecrypt passes to the bootstrap and later invokes
     * exactly.
     */
    private static MethodType decryptType() {
        Class[] p = { int.class, long.class };
        return MethodType.methodType(String.class, p);
    }

    private static final class CallSiteLinkage {

        /**
         * Slot 0 holds the decryption call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only while the slot is still null, so the first result wins and
            // later ones are discarded.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(index);
        }

        /**
         * A stored error is thrown on every call and is never cleared.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through unchanged, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, then passes the bootstrap result
         * through an identity handle of class args[2], which checks or converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to their Error counterparts, and anything else maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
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

                ((LinkageError) ex).initCause(e.getCause() == null ? e : e.getCause());
                return (LinkageError) ex;
            }
        }

        /**
         * The cast to T is erased, so t leaves as it is, checked or not. The RuntimeException
         * return type only lets callers write throw pass(t); nothing is ever returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
