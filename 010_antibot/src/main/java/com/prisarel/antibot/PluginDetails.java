/*
 * Pairs a key name and a value name with an arbitrary value, hands the value back through provide,
 * and prints all three in toString between four fixed text pieces. Those pieces start as encoded
 * entries that the static initializer loads into encryptedStrings. On first use, a turns each one
 * into text, using a DES key derived from its long argument, and caches the result in
 * decryptedStrings. toString reaches a only through call sites. Each callSite method links its own
 * CallSiteCache cell on its first call, using a shared bootstrap handle, and then invokes the
 * linked target with an int index and a long key.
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

import lombok.Getter;

/**
 * @see ValueProvider
 */
@Getter
public class PluginDetails implements ValueProvider {

    /**
     * The int and long constants from here to maskL are used only in toString, where they are
     * combined into the index and key arguments for each call site.
     */
    private static final int maskA = Integer.reverse(0);

    private static final int maskB = -1 >>> 118 | -1 << ~118 + 1;

    private static final long seedD = Long.reverse(5590249714851055807L);

    private static final int seedE = Integer.reverse(Integer.MIN_VALUE);

    private static final long seedF = Long.reverse(5590249714851055807L);

    private static final int seedG = Integer.reverse(1073741824);

    private static final long seedH = Long.reverse(4725558586395920575L);

    private static final long cooldown = Long.reverse(864691128455135232L);

    private static final int maskJ = (-1073741824 >>> 254 | -1073741824 << -254) & ~0;

    private static final long seedK = Long.reverse(4725558586395920575L);

    private static final long maskL = Long.reverse(864691128455135232L);

    /**
     * Both arrays take their sizes from these values and must have room for indices 0 to 3, which
     * initStrings writes.
     */
    private static final int decryptedSize = Integer.reverse(536870912);

    private static final int encryptedSize = Integer.reverse(536870912);

    /**
     * Written and read only inside initStrings.
     */
    private static long cipherKey;

    /**
     * Filled lazily by a. A null slot means that index has not been decrypted yet.
     */
    private static final String[] decryptedStrings = new String[decryptedSize];

    /**
     * Filled by the static initializer before any call to a. Each entry is Base64 text that a
     * decodes before decrypting.
     */
    private static final String[] encryptedStrings = new String[encryptedSize];

    private final Object value;

    private final String keyName;

    private final String valueName;

    static {
        initStrings();
    }

    public PluginDetails(final String keyName, final String valueName, final Object value) {
        this.keyName = keyName;
        this.valueName = valueName;
        this.value = value;
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" in bootstrapCallSite.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, so each index needs the key that matches
        // its stored entry, or the text cannot be recovered.
        final long k = key ^ 0x30L ^ 0xfb0e9f738af1781aL;
        // No lock guards this check, so concurrent first calls may each decrypt the same index.
        // They compute the same text, so the last store keeps the same result.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e1) {
                // A missing cipher or key factory becomes an unchecked exception, so the declared
                // checked exceptions cover only key and decryption errors.
                throw new RuntimeException(MethodDescriptorDecoder.decodeData("", (byte) 26, 68));
            }
            // Splits k into bytes, most significant first. Byte i is (k << 8i) >>> 56, so k =
            // 0x0102030405060708 gives bytes 0x01 through 0x08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded first, then decrypted, and the plain bytes are read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Links a requested name and type to a static method of this class, found by a fixed name and
     * descriptor. The method is adapted with asType to the caller's type and wrapped in a
     * MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose message
     * includes the requested name and type.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite((lookup.findStatic(PluginDetails.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ExceptionMessages.decodeDescriptor("", (byte) 98, 67), PluginDetails.class.getClassLoader())).asType(type)));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.decodeText("", (byte) 98, 70) + name + ErrorMessageDecoder.decodeString("", (byte) 98, 65) + type.toString(), e);
        }
    }

    /**
     * Runs from the static initializer and must fill encryptedStrings before a reads it. Any
     * failure, checked or not, leaves through rethrow unchanged, which makes class initialization
     * fail.
     */
    private static void initStrings() {
        try {
            cipherKey = -211468165158196862L;
            final long k = cipherKey ^ 0xfb0e9f738af1781aL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int limit = 1;
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder01.decodeText("", (byte) 21, 70);
                        encryptedStrings[1] = DescriptorDecoder2.decodeText("", (byte) 21, 70);
                        encryptedStrings[2] = StringDecoderB.decodeText("", (byte) 21, 70);
                        encryptedStrings[3] = StringDecoder10.decodeData("", (byte) 21, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder15.decodeText("", (byte) 21, 70);
                        encryptedStrings[1] = ExceptionMessages.decodeString("", (byte) 21, 65);
                        encryptedStrings[2] = MessageStrings.decodeString("", (byte) 21, 65);
                        encryptedStrings[3] = MethodDescriptorDecoder.decodeString("", (byte) 21, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB.decodeString("", (byte) 21, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MethodDescriptorDecoder.decodeData("", (byte) 21, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cast is unchecked. Because of erasure, a wrong T shows up as a ClassCastException where
     * the caller uses the result, not here.
     */
    @Override
    public <T> T provide() {
        return (T) value;
    }

    /**
     * Each callSite call passes an index and a key built from the constants above and returns one
     * text piece. The first call of each method also links its call site.
     */
    @Override
    public String toString() {
        return callSite0(maskA & maskB, seedD) + getKeyName() + callSite1(seedE, seedF) + getValueName() + callSite2(seedG, seedH ^ cooldown) + getValue() + callSite3(maskJ, seedK ^ maskL);
    }

    /**
     * T is inferred as RuntimeException, so checked throwables escape without being declared. The
     * RuntimeException return type only lets callers write throw rethrow(e), so the compiler sees
     * that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site's linking outcome. A LinkageError during linking is cached, so every
     * later call rethrows it. invokeExact needs the exact (int, long) String shape, which the
     * parameter types and the String cast supply.
     */
    private static String callSite0(final int first, final long second) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(PluginDetails.callSiteHandle(), MethodHandles.lookup(), "", PluginDetails.stringType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all four call sites: a static method of this
     * class with the bootstrapType shape. failure turns reflective errors into a LinkageError,
     * which is cached like any other linking error.
     */
    private static MethodHandle callSiteHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginDetails.class, "", PluginDetails.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches bootstrapCallSite: parameters Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The shape that every call site is linked to and invoked with, matching a(int, long).
     */
    private static MethodType stringType() {
        final Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same steps as callSite0 but with cell 2, so this site is linked and cached on its own.
     */
    private static String callSite1(final int first, final long second) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(PluginDetails.callSiteHandle(), MethodHandles.lookup(), "", PluginDetails.stringType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Same steps as callSite0, using cell 3.
     */
    private static String callSite2(final int first, final long second) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(PluginDetails.callSiteHandle(), MethodHandles.lookup(), "", PluginDetails.stringType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Same steps as callSite0, using cell 4.
     */
    private static String callSite3(final int first, final long second) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(PluginDetails.callSiteHandle(), MethodHandles.lookup(), "", PluginDetails.stringType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Holds one linking outcome, either a value or the LinkageError that prevented it. Cells 0 and
     * 2 to 4 serve the call sites and cell 1 the bootstrap handle.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first outcome stored. A thread that loses the race
            // returns the winner's entry, so every thread sees the same call site or the same
            // error.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, in that order, and the result must be a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError, as failed invokedynamic linking is
         * reported.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object targetValue = bootstrap.invokeWithArguments(arguments);
                if (!(targetValue instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) targetValue).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return targetValue;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is
         * then passed through an identity handle for the class at arguments[2], which converts the
         * result to that type or throws.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, and
         * anything else maps to IncompatibleClassChangeError. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Works like rethrow, so the Throwable from invokeExact leaves the callSite methods
         * without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
