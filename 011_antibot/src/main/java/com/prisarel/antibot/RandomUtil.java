/*
 * Supplies random integers and random strings, and resolves the text of its argument errors at run
 * time. Range and integer helpers draw from one shared Random, and string helpers draw from one
 * shared SecureRandom. Message text is stored as cipher text in encryptedStrings by the static
 * initializer. The decrypt method a turns it into plain text on first use and caches it in
 * decryptedStrings. decodeSiteA, decodeSiteB and decodeSiteC reach that method through call sites
 * that bootstrap builds lazily and the Linkage cells keep.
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
     * Per-index cache of plain text. A slot stays null until that index is first decrypted.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher text written by initStrings and read by a with the same index it uses for
     * decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int firstFilter;
    private static int zeroFlag;
    private static long emptyArrayLength;
    private static long timeSeedB;
    private static int intSeedI;
    private static long seedJ;
    private static long seedD;
    private static long seedH;
    private static int listSizeHint;
    private static int intSeedN;
    private static int intSeedF;
    private static long seedG;
    private static int zero = Integer.reverse(0);
    private static long keySeed;
    private static final Random random;
    private static final SecureRandom secureRandom;

    static {
        firstFilter = (0 >>> 124 | 0 << ~124 + 1) & ~0;
        seedD = Long.reverse(1342552327779491435L);
        emptyArrayLength = Long.reverse(-7926335344172072960L);
        intSeedF = 64 >>> 166 | 64 << -166;
        seedG = Long.reverse(1342552327779491435L);
        seedH = Long.reverse(-7926335344172072960L);
        intSeedI = 1048576 >>> 211 | 1048576 << ~211 + 1;
        seedJ = Long.reverse(1342552327779491435L);
        timeSeedB = Long.reverse(-7926335344172072960L);
        zeroFlag = (0 >>> 167 | 0 << ~167 + 1) & ~0;
        listSizeHint = Integer.reverse(-1073741824);
        intSeedN = -1073741824 >>> 222 | -1073741824 << -222;
        // Both arrays must exist before initStrings runs, because it stores into encryptedStrings
        // at indexes 0 to 2.
        decryptedStrings = new String[listSizeHint];
        encryptedStrings = new String[intSeedN];
        initStrings();
        // If initStrings throws, class initialization fails with ExceptionInInitializerError and
        // these assignments never run.
        random = new Random();
        secureRandom = new SecureRandom();
    }

    /**
     * Returns a value from min inclusive to max exclusive. Equal bounds, a negative min or a
     * non-positive max throw IllegalArgumentException with a message resolved through a call site.
     * Example: min 5 and max 2 pass the checks and are swapped to 2 and 5, giving 2 + nextInt(3),
     * so 2, 3 or 4.
     */
    public static int randomInRange(int min, int max) {
        if (min == max) {
            throw new IllegalArgumentException(decodeSiteA(firstFilter, (seedD ^ emptyArrayLength)));
        }
        if (min < 0) {
            throw new IllegalArgumentException(decodeSiteB(intSeedF, (seedG ^ seedH)));
        }
        if (max <= 0) {
            throw new IllegalArgumentException(decodeSiteC(intSeedI, (seedJ ^ timeSeedB)));
        }
        if (min > max) {
            final int realMax = max;
            final int realMin = min;
            max = realMin;
            min = realMax;
        }

        // max - min is positive here because equal bounds were rejected and a reversed pair was
        // swapped. With both bounds non-negative, the subtraction cannot overflow.
        return min + nextInt(max - min);
    }

    /**
     * Draws from the firstFilter character array held by the source.
     */
    public static String randomString(FilterSource source, int count) {
        return randomString(source.firstFilter, count);
    }

    /**
     * Each of the count characters is picked independently with SecureRandom, so characters can
     * repeat. A count of zero or less yields an empty string, and an empty array throws
     * IllegalArgumentException once count is positive.
     */
    public static String randomString(char[] chars, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = zeroFlag; i < count; i++) {
            int randomNumber = secureRandom.nextInt(chars.length);
            builder.append(chars[randomNumber]);
        }
        return builder.toString();
    }

    /**
     * A bound of zero is short-circuited because Random.nextInt rejects it. A negative max still
     * reaches Random.nextInt and throws.
     */
    public static int nextInt(int max) {
        return max == 0 ? zero : random.nextInt(max);
    }

    // Looked up by name from bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed passed in by the call site is mixed with two constants to form the 64-bit key
        // for this index.
        long decryptionKey = seed ^ 0x49L ^ 0x4beddd0758dfe958L;
        // Decryption runs once per index, and later calls return the cached text. Two threads
        // racing on one index may both decrypt, but they store equal strings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(MessageTextG.decode("", (byte) 23, 69));
            }

            byte[] byteKey = new byte[8];
            // Splits the key into 8 bytes, most significant first. Shifting left by i*8 and then
            // right by 56 isolates byte i, so 0x0102030405060708 yields 01, 02 and so on up to 08.
            byteKey[0] = (byte)(int)(decryptionKey >>> 56);

            for(int i = 1; i < 8; ++i) {
                byteKey[i] = (byte)(int)(decryptionKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes its key from the 8 bytes just
            // built.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read back as UTF-8 before it is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Builds the call site used by the decodeSite methods. It finds a static method of this class
     * by a name and descriptor built at run time, adapts it with asType to the requested type and
     * wraps it in a MutableCallSite. Failures become a RuntimeException whose message carries the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(RandomUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("", (byte) 78, 67), RandomUtil.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(DescriptorDecoder.decodeMessage("", (byte) 78, 70) + name + ErrorMessages.decode("", (byte) 78, 69) + methodType.toString(), exception);
        }
    }

    private static void initStrings() {
        try {
            // The key is derived with the same constant as in a, and its 8 bytes are built in the
            // same most-significant-first order.
            keySeed = -2992125485318830776L;
            long seed = keySeed ^ 0x4beddd0758dfe958L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            key[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                key[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for(int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        // Fills the cipher text that a later decrypts for indexes 0 to 2.
                        encryptedStrings[0] = MessageTextV.decode("", (byte) 18, 70);
                        encryptedStrings[1] = LiteralDecoderFive.decode("", (byte) 18, 65);
                        encryptedStrings[2] = MessageTextQ.decode("", (byte) 18, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherDecoder.decode("", (byte) 18, 65);
                        encryptedStrings[1] = LiteralDecoderNine.decode("", (byte) 18, 70);
                        encryptedStrings[2] = LabelDecoder.decode("", (byte) 18, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 18, 67);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = ChannelDecoder.decode("", (byte) 18, 68);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked or not, without declaring it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Converts the string to a char array and delegates, so the string needs at least one
     * character when count is positive.
     */
    public static String randomString(String chars, int count) {
        return randomString(chars.toCharArray(), count);
    }

    /**
     * Exposes the Random that nextInt and randomInRange draw from, so callers share its sequence.
     */
    public static Random random() {
        return random;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links once and keeps the result in cell 0. A LinkageError from linking is stored as well, so
     * later calls rethrow it instead of retrying. Racing threads may each link, but keep hands all
     * of them the same stored entry.
     */
    private static String decodeSiteA(final int index, final long seed) {
        Object linked = RandomUtil.Linkage.cells.get(0);
        if (linked == null) {
            try {
                RandomUtil.Linkage created = RandomUtil.Linkage.keep(0, RandomUtil.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
                linked = created;
            } catch (LinkageError error) {
                linked = RandomUtil.Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // Linkage.site already checked against decodeSiteType. Anything the target throws is
            // passed out unchanged.
            return (String) ((CallSite) ((RandomUtil.Linkage) linked).get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw RandomUtil.Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by the three call sites. A failed lookup is turned
     * into a LinkageError by failure and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        RandomUtil.Linkage linked = RandomUtil.Linkage.cells.get(1);
        if (linked == null) {
            try {
                RandomUtil.Linkage created = RandomUtil.Linkage.keep(1, MethodHandles.lookup().findStatic(RandomUtil.class, "", bootstrapType()), null);
                linked = created;
            } catch (ReflectiveOperationException reflectiveError) {
                linked = RandomUtil.Linkage.keep(1, null, RandomUtil.Linkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linked = RandomUtil.Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard bootstrap shape of Lookup, String and MethodType returning Object,
     * which site passes as its three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every decode call site: an int index and a long seed in, a String out.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and invocation as decodeSiteA, kept in cell 2.
     */
    private static String decodeSiteB(final int index, final long seed) {
        Object linked = RandomUtil.Linkage.cells.get(2);
        if (linked == null) {
            try {
                RandomUtil.Linkage created = RandomUtil.Linkage.keep(2, RandomUtil.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
                linked = created;
            } catch (LinkageError error) {
                linked = RandomUtil.Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) ((RandomUtil.Linkage) linked).get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw RandomUtil.Linkage.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as decodeSiteA, kept in cell 3.
     */
    private static String decodeSiteC(final int index, final long seed) {
        Object linked = RandomUtil.Linkage.cells.get(3);
        if (linked == null) {
            try {
                RandomUtil.Linkage created = RandomUtil.Linkage.keep(3, RandomUtil.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
                linked = created;
            } catch (LinkageError error) {
                linked = RandomUtil.Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) ((RandomUtil.Linkage) linked).get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw RandomUtil.Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. cells has one slot for each
     * lazily linked item, at indexes 0 to 3.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<RandomUtil.Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static RandomUtil.Linkage keep(final int cell, final Object value, final LinkageError error) {
            RandomUtil.Linkage created = new RandomUtil.Linkage(value, error);
            // compareAndSet keeps the first entry stored. Returning the slot rather than created
            // gives every racing caller that same entry.
            cells.compareAndSet(cell, null, created);
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the cached error on each call, so a failed link fails the same way every
            // time.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Follows the JVM rules for linking an invokedynamic call site. The bootstrap result must
         * be a CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through, and anything else becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Links a constant instead of a call site. The bootstrap must take at least two parameters
         * with a Lookup first, and its result goes through identity of the class in arguments[2],
         * which converts it to that type or throws.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a matching LinkageError. A LinkageError cause is
         * reused as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their own error types, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause becomes the exception's own cause if it has one, otherwise the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
