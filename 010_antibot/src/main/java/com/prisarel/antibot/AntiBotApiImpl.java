/*
 * Implements the plugin's public listener API, but each of its three listener methods throws
 * UnsupportedOperationException with a message string fetched at run time. The messages are held
 * Base64-encoded in a static table that the class initializer fills. a(index, key) turns one entry
 * into text by decrypting it with a DES key derived from a long, and caches the result per index.
 * Each message method reaches a() through its own MutableCallSite, which is built once by a
 * bootstrap handle and kept in a four-slot CallSiteCache array so that later calls skip linking.
 * Linking failures are cached too and rethrown on every later call.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes the final eventDispatcher field as its only argument.
 */
@RequiredArgsConstructor
public class AntiBotApiImpl implements nAntiBotAPI {

    private final AntiBotPlugin eventDispatcher;

    @Override
    public <T extends Event> void registerListener(EventHandler<T> listener) {
        // The index is 2 (siteMaskD evaluates to 2 and siteMaskC to -1), which selects the cached
        // message used as the exception text. The method throws on every call.
        throw new UnsupportedOperationException(decryptSiteD(siteMaskD & siteMaskC, seedB));
    }

    @Override
    public <T extends Event> void registerListenerForType(Class<T> eventType, EventHandler<T> handler) {
        // The index is 0 (Integer.reverse(0) is 0, and 0 AND -1 is 0).
        throw new UnsupportedOperationException(decryptSiteA(siteIndexA & siteMaskB, seedA));
    }

    @Override
    public <T extends Event> void unregisterListener(Class<T> eventType, EventHandler<T> handler) {
        // siteSeed evaluates to 1 (1024 >>> 10 is 1, and 1024 << 22 overflows to 0), so it is used
        // as the message index here.
        throw new UnsupportedOperationException(decryptSiteE(siteSeed, keyLow ^ keyHigh));
    }

    /**
     * Capacity of decryptedStrings, the per-index cache that a() fills lazily.
     */
    private static int decryptedCapacity;
    private static String[] decryptedStrings;
    /**
     * Size of encryptedStrings, which holds the Base64 ciphertext for each index.
     */
    private static int encryptedStringCount;
    private static String[] encryptedStrings;
    private static long cipherKey;
    private static final long keyLow = Long.reverse(8623625033127345566L);
    private static final long keyHigh = Long.reverse(-5620492334958379008L);
    private static int siteIndexA = Integer.reverse(0);
    private static int siteMaskB = Integer.reverse(-1);
    private static final long seedA = Long.reverse(-4202626705623827042L);
    private static int siteSeed = (1024 >>> 10 | 1024 << -10) & ~0;
    private static final long seedB = Long.reverse(-4202626705623827042L);
    private static int siteMaskC = -1 >>> 11 | -1 << ~11 + 1;;
    private static int siteMaskD = 134217728 >>> 90 | 134217728 << -90;

    static {
        {
            // Integer.reverse(0xC0000000) is 3, giving one cache slot for each message index from
            // 0 to 2.
            decryptedCapacity = Integer.reverse( -1073741824);;
            // Rotating 0x80000001 right by 191 (masked to 31) also gives 3, so both tables have
            // the same size.
            encryptedStringCount = (-2147483647 >>> 191 | -2147483647 << ~191 + 1) & ~0;;
            decryptedStrings = new String[decryptedCapacity];
            encryptedStrings = new String[encryptedStringCount];
            // This must run after both arrays exist. The field initializers above have already
            // run, because static initialization follows source order.
            initEncryptedStrings();
        }

    }

    private static void initEncryptedStrings() {
        {
            try {
                cipherKey = 8772200535259526638L;;
                // The same mask is applied again in a(), so both places derive their key bytes the
                // same way.
                long longK = cipherKey ^ 0xf8aa0627d65f2fdeL;
                Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                // Splits longK into eight big-endian bytes, where byte i holds bits 63-8i down to
                // 56-8i. For example, 0x0102030405060708L gives 1, 2, …, 8.
                byte[] byteK = new byte[8];
                byteK[0] = (byte) (int) (longK >>> 56);
                for (int i = 1; i < 8; i++) {
                    byteK[i] = (byte) (int) (longK << (i * 8) >>> 56);
                }
                SecretKey key = kf.generateSecret(new DESKeySpec(byteK));
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
                int betaOrElseGamma = 1;
                // With a bound of 1, only case 0 runs, and it fills indices 0 to 2.
                for (int run = 0; run < betaOrElseGamma; run++) {
                    switch (run) {
                        case 0:
                            {
                                encryptedStrings[0] = StringDecoder15.decode("", (byte) 35, 65);;
                                encryptedStrings[1] = StringDecoder15.decodeAlternate("", (byte) 35, 66);;
                                encryptedStrings[2] = StringDecoderA.decode("", (byte) 35, 67);;
                                break;
                            }
                        case 1:
                            {
                                encryptedStrings[0] = MessageDecoder.decode("", (byte) 35, 70);;
                                encryptedStrings[1] = StringDecoderD.decode("", (byte) 35, 66);;
                                encryptedStrings[2] = CipherErrorMessages.decode("", (byte) 35, 67);;
                                break;
                            }
                        case 2:
                            {
                                encryptedStrings[0] = StringDecoder10.decode("", (byte) 35, 67);;
                                break;
                            }
                        case 4:
                            {
                                encryptedStrings[0] = StringTableG.decode("", (byte) 35, 69);;
                                break;
                            }
                    }
                }
            } catch (Throwable thrown) {
                // Any failure escapes unchecked, so class initialization fails with
                // ExceptionInInitializerError, or with the original Error if one was thrown.
                throw sneakyThrow(thrown);
            }
        }
    }

    // Looked up by this exact name from bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        {
            // The key is XORed with 77 and with the mask from initEncryptedStrings before it is
            // split into DES key bytes.
            long longK = key ^ 77L ^ 0xf8aa0627d65f2fdeL;;
            // Decryption happens only while the slot is empty, and later calls return the cached
            // String. Concurrent first calls may both decrypt, but with the same inputs they
            // produce the same text.
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory kf;
                try {
                    cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // A provider lookup failure becomes an unchecked RuntimeException with a
                    // decoded message.
                    throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 90, 69));
                }
                byte[] byteK = new byte[8];
                byteK[0] = (byte) (int) (longK >>> 56);
                for (int i = 1; i < 8; i++) {
                    byteK[i] = (byte) (int) (longK << (i * 8) >>> 56);
                }
                SecretKey secretKey = kf.generateSecret(new DESKeySpec(byteK));
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
                // The Base64 text is decoded, decrypted, and read as UTF-8 before it is cached.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            }
            return decryptedStrings[index];
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each slot holds either one linked value or one LinkageError. Slot 1 holds the bootstrap
     * handle, and slots 0, 2 and 3 hold the call sites for decryptSiteD, decryptSiteA and
     * decryptSiteE.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty slot, and the slot is then re-read.
         * Racing threads therefore all use the first stored entry, and a later failure never
         * replaces a success.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every use, so linking is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and rejects a result that is not a
         * CallSite, or whose target type differs from args[2]. Errors pass through unchanged, and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite == false) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(args[2]) == false) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap that has at least two parameters and a Lookup as its first. The
         * result passes through an identity handle of type args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, and returns a
         * LinkageError cause unchanged. Otherwise it attaches the cause, or the exception itself
         * when there is no cause.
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
         * Uses the same unchecked rethrow as sneakyThrow, so the Throwable from invokeExact can
         * leave the String-returning callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Builds a MutableCallSite whose target is a static method of type decryptType adapted to
     * siteType. Any lookup failure becomes a RuntimeException that names the site and its type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String siteName, MethodType siteType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotApiImpl.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("", (byte) 42, 67), AntiBotApiImpl.class.getClassLoader())).asType(siteType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder08.decode("", (byte) 42, 65) + siteName + StringDecoderA2.decode("", (byte) 42, 65) + siteType.toString(), e);
        }
    }

    /**
     * Resolves the bootstrap method handle once into slot 1 and returns it, or rethrows the stored
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotApiImpl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * The resulting type is (Lookup, String, MethodType) -> Object, which is the shape of
     * bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapParameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, bootstrapParameters);
    }

    /**
     * The resulting type is (int, long) -> String, which matches a(int, long), so the call sites'
     * targets accept the exact invocations below.
     */
    private static MethodType decryptType() {
        Class<?>[] decryptParameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, decryptParameters);
    }

    /**
     * Links slot 2 on first use, then invokes the site's current target. decryptSiteD and
     * decryptSiteE differ from this method only in their slot.
     */
    private static String decryptSiteA(int source, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the String cast and the int and long arguments to match
            // decryptType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(source, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Uses slot 0 and serves registerListener.
     */
    private static String decryptSiteD(int source, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(source, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Uses slot 3 and serves unregisterListener.
     */
    private static String decryptSiteE(int source, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(source, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

}
