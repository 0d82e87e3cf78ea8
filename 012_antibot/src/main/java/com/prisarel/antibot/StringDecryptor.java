/*
 * Keeps a table of encrypted strings that are decrypted on first use with a key built from a long
 * seed through DESKeySpec, then cached per index. The class also provides random-string and
 * bounded-random helpers. The static initializer sets the seeds and counters, sizes both arrays,
 * fills encodedStrings, and only then creates the Random and SecureRandom the helpers use.
 * randomBetween gets its error messages through linkedCall methods. Each of these builds a
 * MutableCallSite via bootstrap that targets a(int,long), and caches either the site or its
 * linkage error in a CallSiteLinkage cell.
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

public class StringDecryptor {

    /**
     * Length of decodedCache, so valid indexes for a are 0 to limitL - 1.
     */
    private static int limitL;
    private static long nameSeed;
    private static int upperBound;

    private static long tagSeed;
    private static int bitMask;
    private static int signBit;
    private static long valueSeed;
    private static long keySeed;

    private static int zero;
    private static final SecureRandom secureRandom;
    private static int flagMask;
    /**
     * Length of encodedStrings, fixed before loadEncodedStrings writes into it.
     */
    private static int stringCount;
    private static int emptyMessageCode;
    /**
     * First loop index in randomString, so the output length is length minus startIndex.
     */
    private static int startIndex;
    private static String[] encodedStrings;
    private static String[] decodedCache;
    private static final Random random;

    /**
     * Converts the alphabet to a char array and delegates, so a null alphabet throws
     * NullPointerException here.
     */
    public static String randomString(String chars, int length) {
        return randomString(chars.toCharArray(), length);
    }

    /**
     * Draws characters from the colorCodeB field of the given object.
     */
    public static String randomString(EncodedStrings o, int length) {
        return randomString(o.colorCodeB, length);
    }

    // Looked up by the name "a" from the bootstrap method; decrypts and caches entry idx.
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two constants to give the 64-bit value whose bytes form the key;
        // the constant 0x2d1bf342310bf9ffL is also mixed in by loadEncodedStrings.
        long l = seed ^ 82L ^ 0x2d1bf342310bf9ffL;
        // Only the first request for an index decrypts; later requests return the cached string.
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any lookup failure becomes a RuntimeException with a decoded message, and the
                // original exception is not attached.
                throw new RuntimeException(MenuTextDecoder.decodeMessage("", (byte)0x74, 69));
            }
            // Key bytes are the derived long in big-endian order.
            byte[] bytes = new byte[8];
            // Example: for l = 0x0102030405060708L the key bytes come out as 01 through 08 in that
            // order.
            bytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i * 8 moves byte i to the top, and >>> 56 brings it down; with
                // the example l and i = 1 this yields 0x02.
                bytes[i] = (byte) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; an idx outside either
            // array throws ArrayIndexOutOfBoundsException.
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }

    private static void loadEncodedStrings() {
        try {
        // The key seed is fixed here and XORed with the same constant used in a, so both methods
        // derive the key the same way.
        keySeed = 8320874695201474431L;
        long l = keySeed ^ 0x2d1bf342310bf9ffL;
        Cipher cipher = null;
        SecretKeyFactory secretKeyFactory = null;

            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] bytes = new byte[8];
        bytes[0] = (byte) (l >>> 56);
        for (int i = 1; i < 8; ++i) {
            bytes[i] = (byte) (l << i * 8 >>> 56);
        }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
        // With iter at 1, the loop runs once with iteration 0, and case 0 fills slots 0 to 2,
        // which stringCount must cover.
        int iter = 1;
        for (int iteration = 0; iteration < iter; ++iteration) {
            switch (iteration) {
                case 0:
                    encodedStrings[0] = ConstantDecoder.decodeEntry("", (byte) 8, 68);
                    encodedStrings[1] = StringCipherB.decodeEntry("", (byte) 8, 70);
                    encodedStrings[2] = StringCipherG2.decodeEntry("", (byte) 8, 70);
                    break;
                case 1:
                    encodedStrings[0] = MessageCipher.decodeEntry("", (byte) 8, 65);
                    encodedStrings[1] = StringCipherF.decodeEntry("", (byte) 8, 70);
                    encodedStrings[2] = StringCipherB3.decodeEntry("", (byte) 8, 70);
                    break;
                case 2:
                    encodedStrings[0] = MenuTextDecoder.decodeEntry("", (byte) 8, 67);
                    break;
                case 4:
                    encodedStrings[0] = StringCipherI.decodeEntry("", (byte) 8, 66);
                    break;
                default:
                    break;
            }
        }
        } catch (Throwable throwable) {
            // Passes the original throwable on unwrapped, so checked cipher exceptions escape the
            // static initializer as they are.
            throw StringDecryptor.rethrow(throwable);
        }
    }

    public static String randomString(char[] chars, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        // A length at or below startIndex returns an empty string; an empty alphabet makes
        // SecureRandom.nextInt(0) throw IllegalArgumentException.
        for (int i = startIndex; i < length; ++i) {
            stringBuilder.append(chars[secureRandom.nextInt(chars.length)]);
        }
        return stringBuilder.toString();
    }

    public static int nextBounded(int nextInt) {
        // Random.nextInt rejects a bound of 0, so 0 is answered with zero instead; negative bounds
        // still reach nextInt and throw.
        return nextInt == 0 ? zero : random.nextInt(nextInt);
    }

    /**
     * The bounds may be given in either order and are swapped before use. The result lies from the
     * smaller value up to but not including the larger. Example: (5, 2) becomes (2, 5), giving 2 +
     * nextBounded(3), which is 2, 3 or 4.
     */
    public static int randomBetween(int lower, int higher) {
        if (lower == higher) {
            // The message indexes work out to 0 here, 1 and 2 below (signBit & flagMask is 1 & -1,
            // bitMask & upperBound is 2 & -1), matching the three cache slots.
            throw new IllegalArgumentException(linkedCall0(emptyMessageCode, tagSeed));
        }
        if (lower < 0) {
            throw new IllegalArgumentException(linkedCall1(signBit & flagMask, nameSeed));
        }
        if (higher <= 0) {
            throw new IllegalArgumentException(linkedCall2(bitMask & upperBound, valueSeed));
        }
        if (lower > higher) {
            int tmp = higher;
            higher = lower;
            lower = tmp;
        }
        // Both bounds are non-negative at this point, so higher - lower cannot overflow.
        return lower + StringDecryptor.nextBounded(higher - lower);
    }

    /**
     * Finds the static method a in this class, adapts it with asType to the requested call type
     * and wraps it in a MutableCallSite. Failures are reported with the requested name and type in
     * the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorL.decodeDescriptor("", (byte)61, 70), StringDecryptor.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringCipherA2.decodeMessage("", (byte)61, 70) + name + StringCipherA.decodeMessage("", (byte)61, 66) + type.toString(), exception);
        }
    }

    public static Random getRandom() {
        return random;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    // Links call site 0 lazily through the bootstrap method and invokes it.
    private static String linkedCall0(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site
            // checked when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of bootstrapType once and caches the handle, or the error, in cell
     * 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so that get can
                // throw them unchecked.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkedCall0 but cached in cell 2.
     */
    private static String linkedCall1(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same as linkedCall0 but cached in cell 3.
     */
    private static String linkedCall2(int code, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Order matters here: the counters and seeds are set before the arrays are sized and
        // filled, and the random generators are created after loading.
        zero = 0 >>> 83 | 0 << -83;
        tagSeed = Long.reverse(-5412587670654837042L);
        signBit = Integer.reverse(Integer.MIN_VALUE);
        flagMask = (-1 >>> 183 | -1 << ~183 + 1) & ~0;
        nameSeed = Long.reverse(-5412587670654837042L);
        bitMask = 32 >>> 132 | 32 << -132;
        upperBound = -1 >>> 220 | -1 << ~220 + 1;
        valueSeed = Long.reverse(-5412587670654837042L);
        emptyMessageCode = Integer.reverse(0);
        startIndex = 0 >>> 81 | 0 << -81;
        limitL = 48 >>> 68 | 48 << ~68 + 1;
        // 786432 is 3 shifted left by 18; rotating right by 18 (50 & 31) leaves 3, and the left
        // part overflows to 0, so three strings are held. limitL likewise works out to 3.
        stringCount = 786432 >>> 50 | 786432 << -50;
        decodedCache = new String[limitL];
        encodedStrings = new String[stringCount];
        loadEncodedStrings();
        random = new Random();
        secureRandom = new SecureRandom();
    }

    // Holds a linked value or the linkage error for each call-site cell.
    private static final class CallSiteLinkage {
        /**
         * Four cells in total: three call sites and the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // Only the first stored entry survives, and re-reading the cell lets a racing thread
            // use the winner's entry.
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals args[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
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
         * Rejects bootstrap handles with fewer than two parameters or a first parameter other than
         * Lookup. It passes the result through identity on the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError; otherwise picks an error by
         * exception type. Example: a NoSuchMethodException without a cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any throwable leave unchanged from methods that declare no
         * checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
