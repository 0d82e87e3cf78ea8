/*
 * Supplies random integers and random strings, and keeps a small table of Base64 ciphertext that a
 * private method decrypts into a per-index cache. The static initializer sizes both string arrays,
 * calls loadStrings to fill the ciphertext table, and only after that creates the Random and
 * SecureRandom instances. The exception messages in randomBetween come from message0, message1 and
 * message2. Each of these lazily links a MutableCallSite through a bootstrap handle held in
 * CallSiteCache and then invokes it with an index code and a combined key.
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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomUtil {
    /**
     * Base64 ciphertext entries, three slots, written by loadStrings and read by a.
     */
    static String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings. An entry stays null until a decrypts that
     * index for the first time.
     */
    static String[] decryptedCache;
    static long cipherKey;
    /**
     * Each of the three keyPart pairs (A/B, C/D, E/F) is built from the same two literals, so all
     * three message calls pass the same XOR result.
     */
    static long keyPartA = Long.reverse(-2888761711335795086L);
    static long keyPartB = Long.reverse(1008806316530991104L);
    static long keyPartC;
    static long keyPartD;
    static long keyPartE;
    static long keyPartF;
    /**
     * The static block sets errorTypeA to 2 and errorTypeB to 1, and errorTypeC is 0. These are
     * the index codes that message2, message1 and message0 receive.
     */
    static int errorTypeA;
    static int errorTypeB;
    /**
     * Shifting and rotating 0 leaves 0, so randomBelow returns 0 for n == 0.
     */
    static int zeroValue = (0 >>> 209 | 0 << ~209 + 1) & ~0;
    static int errorTypeC = Integer.reverse(0);
    /**
     * Start index of the loop in randomString. The static block sets it to 0, so the result has
     * exactly length characters.
     */
    static int firstIndex;
    /**
     * Both cacheSize and tableSize evaluate to 3 in the static block.
     */
    static int cacheSize;
    static int tableSize;
    static final SecureRandom secureRandom;
    static final Random random;

    /**
     * Returns the shared Random, not the SecureRandom that randomString uses.
     */
    public static Random getRandom() {
        return random;
    }

    /**
     * The result lies in [0, n). A zero bound gives 0 instead of an exception, while a negative
     * bound still makes Random.nextInt throw IllegalArgumentException.
     */
    public static int randomBelow(int n) {
        return n == 0 ? zeroValue : random.nextInt(n);
    }

    /**
     * The checks run in this order: equal bounds, a negative min, then a non-positive max.
     * Reversed bounds are swapped, and max stays exclusive. For example, randomBetween(5, 2)
     * passes every check, swaps to min 2 and max 5, and returns 2 + randomBelow(3), which is 2, 3
     * or 4.
     */
    public static int randomBetween(int min, int max) {
        if (min == max) {
            throw new IllegalArgumentException(message0(errorTypeC, keyPartA ^ keyPartB));
        }
        if (min < 0) {
            throw new IllegalArgumentException(message1(errorTypeB, keyPartC ^ keyPartD));
        }
        if (max <= 0) {
            throw new IllegalArgumentException(message2(errorTypeA, keyPartE ^ keyPartF));
        }
        if (min > max) {
            int temp = max;
            max = min;
            min = temp;
        }
        // After the checks both bounds are non-negative, so max - min cannot overflow.
        return min + RandomUtil.randomBelow(max - min);
    }

    /**
     * Uses the characters of the table's encryptedStrings field as the alphabet for a random
     * string of the given length. Nothing is decrypted here.
     */
    public static String decryptFromTable(EncryptedStringTable table, int length) {
        return RandomUtil.randomStringFrom(table.encryptedStrings, length);
    }

    // Looked up by the name "a" from the call site bootstrap; decrypts and caches one table entry.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes the fixed mask that was XORed into the caller's key before that key is used for
        // decryption.
        key ^= 0x70L ^ 0xABF287181F9079B1L;
        // Only the first call for an index decrypts. Later calls return the cached plaintext. idx
        // must be below cacheSize (3).
        if (decryptedCache[idx] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup failures are rethrown unchecked with a decoded message.
                throw new RuntimeException(Decoder4.decrypt("", (byte) 121, 68));
            }
            // Splits the long into 8 big-endian bytes. For i = 1, shifting left by 8 and then
            // right by 56 leaves the second-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is 8 zero bytes.
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and caches the result as UTF-8 text.
            decryptedCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    public static String randomStringFrom(String str, int length) {
        return RandomUtil.randomString(str.toCharArray(), length);
    }

    /**
     * Each character is drawn independently from s by SecureRandom. A length of 0 or less yields
     * an empty string, and an empty s makes nextInt throw.
     */
    public static String randomString(char[] s, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = firstIndex; i < length; i++) {
            builder.append(s[secureRandom.nextInt(s.length)]);
        }
        return builder.toString();
    }

    static {
        // 67108864 is 2^26. The unsigned right shift uses 58 & 31 = 26 and gives 1, and the left
        // shift uses -58 & 31 = 6, which pushes the bit out. The result is 1.
        errorTypeB = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
        keyPartC = Long.reverse(-2888761711335795086L);
        keyPartD = Long.reverse(1008806316530991104L);
        // Reversing the bits of 2^30 gives 2^1, which is 2.
        errorTypeA = Integer.reverse(1073741824);
        keyPartE = Long.reverse(-2888761711335795086L);
        keyPartF = Long.reverse(1008806316530991104L);
        firstIndex = Integer.reverse(0);
        // -1073741824 is 0xC0000000, and reversing its bits gives 3.
        cacheSize = Integer.reverse(-1073741824);
        // 6291456 is 0x600000. Shifting right by 181 & 31 = 21 gives 3, and shifting left by 11
        // overflows to 0, so the result is 3.
        tableSize = (6291456 >>> 181 | 6291456 << ~181 + 1) & ~0;
        // Both arrays must exist before loadStrings writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        loadStrings();
        // Random and SecureRandom are created after loadStrings, so loadStrings cannot use them.
        random = new Random();
        secureRandom = new SecureRandom();
    }

    /**
     * Fills encryptedStrings from decoded constants. Any failure escapes the static initializer
     * and prevents the class from loading.
     */
    static void loadStrings() {
        try {
            cipherKey = 5650092042163886059L;
            // Key derivation applies the same mask as a, so both methods build key bytes the same
            // way.
            long key = cipherKey ^ 0xABF287181F9079B1L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << 8 * i >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs once with i2 = 0, so the case 0 branch fills entries 0 to
            // 2.
            int count = 1;
            for (int i2 = 0; i2 < count; i2++) {
                switch (i2) {
                    case 4: {
                        RandomUtil.encryptedStrings[0] = MessageDecoderF.decryptText("", (byte) 41, 69);
                        break;
                    }
                    case 2: {
                        RandomUtil.encryptedStrings[0] = DescriptorDecoder.decrypt("", (byte) 41, 68);
                        break;
                    }
                    case 1: {
                        RandomUtil.encryptedStrings[0] = StringDecoder10.decode("", (byte) 41, 65);
                        RandomUtil.encryptedStrings[1] = CipherFailureFactory.decodeString("", (byte) 41, 67);
                        RandomUtil.encryptedStrings[2] = CountDecoder.decodeText("", (byte) 41, 66);
                        break;
                    }
                    case 0: {
                        RandomUtil.encryptedStrings[0] = Decoder10.decodeString("", (byte) 41, 67);
                        RandomUtil.encryptedStrings[1] = Decoder11.decrypt("", (byte) 41, 68);
                        RandomUtil.encryptedStrings[2] = ChainDecoder.decryptString("", (byte) 41, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged rather than wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The generic cast is erased at runtime, which lets a checked throwable propagate without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use. Every later call reuses the cached call site or rethrows the
     * cached linkage error.
     */
    private static String message0(int code, long placeholder) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(RandomUtil.bootstrapHandle(), MethodHandles.lookup(), "", RandomUtil.messageType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite)cache.get()).getTarget();
            // invokeExact needs the exact (int, long) String type that messageType supplies and
            // that site has already checked.
            return (String)target.invokeExact(code, placeholder);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Call site bootstrap: binds to the static method "a" with the decoded descriptor.
    static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType callSiteType) {
        // MutableCallSite wraps the static method a, adapted with asType to the requested
        // call-site type.
        try {
            return new MutableCallSite(caller.findStatic(RandomUtil.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder10.decryptString("", (byte) 87, 70), RandomUtil.class.getClassLoader())).asType(callSiteType));
        } catch (Exception ex) {
            // Reports the failing name and call-site type along with decoded text, and keeps the
            // cause.
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 87, 65) + name + CodeDecoder.decryptText("", (byte) 87, 69) + callSiteType.toString(), ex);
        }
    }

    /**
     * Looks up a static RandomUtil method of type bootstrapType and caches it in cell 1.
     * Reflective failures are turned into linkage errors by failure and cached, so later calls
     * rethrow the same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(RandomUtil.class, "", RandomUtil.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Type (Lookup, String, MethodType) returning Object, which is the shape of an invokedynamic
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Type (int, long) returning String, which matches the parameters of message0 to message2.
     */
    private static MethodType messageType() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same steps as message0, but it uses cell 2.
     */
    private static String message1(int code, long placeholder) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(RandomUtil.bootstrapHandle(), MethodHandles.lookup(), "", RandomUtil.messageType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite)cache.get()).getTarget();
            return (String)target.invokeExact(code, placeholder);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps as message0, but it uses cell 3.
     */
    private static String message2(int code, long placeholder) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(RandomUtil.bootstrapHandle(), MethodHandles.lookup(), "", RandomUtil.messageType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite)cache.get()).getTarget();
            return (String)target.invokeExact(code, placeholder);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Caches linkage results by slot: 0 for message0, 1 for the bootstrap handle, 2 for message1
     * and 3 for message2. Each slot holds either a value or the LinkageError that prevented it.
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
         * compareAndSet lets only the first stored result win when threads race. The cell's
         * current content is returned, which may be another thread's result.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a stored linkage failure on every access, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type. The result is rejected unless it is a
         * CallSite whose target type equals args[2]. Errors pass through, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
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
         * The bootstrap must take at least two parameters, the first being a Lookup.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through an identity handle of class args[2] checks
                // that the result fits that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped to the
         * matching Error type, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original exception's cause, or the exception itself when it has
            // none.
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        /**
         * Same erased cast as sneakyThrow, so callers can write throw pass(t) without declaring
         * checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
