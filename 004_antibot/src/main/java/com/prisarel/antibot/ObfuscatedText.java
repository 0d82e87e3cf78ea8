/*
 * Wraps a string value whose toString surrounds it with a prefix text and a suffix text, both
 * fetched at run time. Each of the two fetches goes through a call site that is linked on first
 * use and cached in CallSiteLinker.cache, and that call site's target is the static method a. a
 * decrypts a Base64 entry from encryptedStrings with a DES key derived from a long and memoises
 * the plain text in decryptedStrings. The static initializer must size both arrays before
 * initStrings fills the ciphertext table, because a and initStrings index into them.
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

public class ObfuscatedText implements DecodedPacket {

    private final String value;

    ObfuscatedText(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // prefixIndex & defaultFlag is 0 & -1 = 0, so the prefix comes from index 0, and
        // suffixOffset is 1, so the suffix comes from index 1; both lie inside the two-slot
        // tables.
        return decryptPrefix(prefixIndex & defaultFlag, prefixSeed) + value + decryptSuffix(suffixOffset, suffixSeedA ^ suffixSeedB);
    }

    @Override
    public String getValue() {
        return this.value;
    }

    private static long keySeed;

    private static long suffixSeedA;

    private static int defaultFlag;

    /**
     * Integer.reverse(0) is 0.
     */
    private static int prefixIndex = Integer.reverse(0);

    private static int cacheSize;

    private static long suffixSeedB;

    private static long prefixSeed;

    private static int suffixOffset;

    private static String[] encryptedStrings;

    private static int stringCount;

    private static String[] decryptedStrings;

    // Looked up by name from the bootstrap method, so the name must stay "a"
    private static String a(int i, long key0)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The caller's long is XORed with two constants before it becomes the key, so callers pass
        // the key in that masked form.
        long lv = 99L;
        long lv2 = 0xc8f12a29e09c22eL;
        key0 ^= lv;
        key0 ^= lv2;
        // Decryption runs only while the slot is still null; later calls for the same index return
        // the cached text, and i must be 0 or 1 given the two-slot tables.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, the checked error is replaced
                // with an unchecked RuntimeException.
                throw new RuntimeException(BootstrapTextsB.decrypt("", (byte) 110,  67));
            }
            // Key bytes are taken from the long, most significant byte first
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (key0 >>> 56);
            for (int i2 = 1; i2 < 8; ++i2) {
                arrby[i2] = (byte) (key0 << i2 * 8 >>> 56);
            }
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), ivParameterSpec);
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static void initStrings() {
        try {
            // The key for the table is keySeed XORed with the same second constant that a applies.
            keySeed = 2037089677737124285L;
            long lv = keySeed ^ 0xc8f12a29e09c22eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (lv >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte) (lv << i * 8 >>> 56);
            }
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), ivParameterSpec);
            int count = 1;
            // count is 1, so the loop runs once and the case 0 branch fills both table slots.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = DescriptorText.decrypt("", (byte) 27, 67);
                        encryptedStrings[1] = CipherStringDecryptor.decrypt("", (byte) 27, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorTextsA.decode("", (byte) 27, 68);
                        encryptedStrings[1] = AccountTexts.decrypt("", (byte) 27, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedStrings09.decrypt("", (byte) 27, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = CaptchaTexts.decrypt("", (byte) 27, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure leaves the static initializer through rethrow, so class initialisation
            // fails rather than leaving an empty table.
            throw rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        defaultFlag = Integer.reverse(-1);
        prefixSeed = Long.reverse(8901158621607141944L);
        // Shift distances are masked to five bits: 82 becomes 18 and -82 becomes 14, so 262144 >>>
        // 18 is 1 and 262144 << 14 overflows to 0, giving 1.
        suffixOffset = 262144 >>> 82 | 262144 << -82;
        suffixSeedA = Long.reverse(-4789784245599165896L);
        suffixSeedB = Long.reverse(-4179340454199820288L);
        // Same pattern: 1024 >>> 9 is 2 and 1024 << 23 overflows to 0, so cacheSize is 2;
        // stringCount likewise works out to 256 >>> 7 = 2.
        cacheSize = 1024 >>> 9 | 1024 << ~9 + 1;
        stringCount = (256 >>> 199 | 256 << ~199 + 1) & ~0;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Must run after both arrays are allocated above, since initStrings writes into
        // encryptedStrings.
        initStrings();
    }

    /**
     * Finds a static method of this class whose type comes from a decoded descriptor, adapts it to
     * the requested call-site type with asType, and wraps it in a MutableCallSite. A failure
     * becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ObfuscatedText.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorDecoder.decodeDescriptor("", (byte) 124, 68),
                            ObfuscatedText.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextsA.decrypt("", (byte) 124, 70) + name + BootstrapTextsF.decrypt("", (byte) 124, 67) + type.toString(), e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. The shared
     * three-slot cache uses slot 0 for the prefix call site, slot 1 for the bootstrap handle and
     * slot 2 for the suffix call site.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final AtomicReferenceArray<CallSiteLinker> cache = new AtomicReferenceArray<CallSiteLinker>(3);

        static CallSiteLinker store(int index, Object newValue, LinkageError error) {
            // compareAndSet from null lets only the first writer fill a slot; racing threads then
            // all read back and share that one stored result.
            cache.compareAndSet(index, null, new CallSiteLinker(newValue, error));
            return cache.get(index);
        }

        Object get() {
            // A failed link is cached as its error, so every later use throws the same
            // LinkageError instead of retrying.
            if (error != null) throw error;
            return value;
        }

        static Object link(MethodHandle bootstrapMethod, Object... args) {
            try {
                // args is (Lookup, name, MethodType); the result must be a CallSite whose target
                // type equals args[2], otherwise ClassCastException or WrongMethodTypeException is
                // raised and then wrapped as BootstrapMethodError.
                Object linked = (Object) bootstrapMethod.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle of type args[2], which
                // casts it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError; if the failure is not illegal
         * access, missing method or missing field, it becomes IncompatibleClassChangeError. The
         * cause is the wrapped cause when present, otherwise the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException rVE) {
            if (rVE.getCause() instanceof LinkageError) {
                return (LinkageError) rVE.getCause();
            }

            LinkageError le = new IncompatibleClassChangeError(rVE.getMessage());
            if (rVE instanceof IllegalAccessException) {
                le = new IllegalAccessError(rVE.getMessage());
            }
            if (rVE instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(rVE.getMessage());
            }
            if (rVE instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(rVE.getMessage());
            }
            le.initCause(rVE.getCause() == null ? rVE : rVE.getCause());
            return le;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }
    /**
     * Resolves the bootstrap method handle once and caches it in slot 1; a lookup failure is
     * converted by failure and cached, so it is rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker link = CallSiteLinker.cache.get(1);
        if (link == null) {
            try {
                link = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(ObfuscatedText.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException rVE) {
                link = CallSiteLinker.store(1, null, CallSiteLinker.failure(rVE));
            } catch (LinkageError lE) {
                link = CallSiteLinker.store(1, null, lE);
            }
        }

        return (MethodHandle) link.get();
    }
    /**
     * Matches the (int, long) to String signature of a, which is what invokeExact below requires.
     */
    private static MethodType decryptType() {
        Class<?>[] ptypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }
    // Resolves the text through a lazily linked call site
    private static String decryptSuffix(int i, long c) {
        CallSiteLinker link = CallSiteLinker.cache.get(2);
        if (link == null) {
            try {
                link = CallSiteLinker.store(2, CallSiteLinker.link(bootstrapHandle(), (Object) MethodHandles.lookup(), "", (Object) ObfuscatedText.decryptType()), null);
            } catch (LinkageError lE) {
                link = CallSiteLinker.store(2, null, lE);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String; link has already
            // verified that it equals decryptType.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, c);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same as decryptSuffix but uses cache slot 0, so the prefix and suffix each keep their own
     * call site.
     */
    private static String decryptPrefix(int i, long c) {
        CallSiteLinker link = CallSiteLinker.cache.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.store(0, CallSiteLinker.link(bootstrapHandle(), (Object) MethodHandles.lookup(), "", (Object) ObfuscatedText.decryptType()), null);
            } catch (LinkageError lE) {
                link = CallSiteLinker.store(0, null, lE);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, c);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }
}
