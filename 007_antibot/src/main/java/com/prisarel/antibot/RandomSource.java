/*
 * Supplies random numbers from a shared Random and random strings from a shared SecureRandom, and
 * builds the text of its own exception messages at run time. Class loading sizes two three-slot
 * string tables, fills the ciphertext table through initStrings, and only then creates the two
 * generators. Message text is fetched through call sites that are linked lazily, with each outcome
 * kept in CallSiteLinkage.cells. Their bootstrap looks up a static method of this class, and a
 * decrypts one table entry on first use. randomRange checks its bounds before delegating to
 * nextInt, and randomString delegates to randomChars.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomSource {

    /**
     * Shared, unseeded Random behind nextInt, randomRange and getRandom; it is assigned last in
     * the static block, so initStrings cannot use it.
     */
    private static final Random random;
    private static int zero = Integer.reverse(0);
    private static long salt;
    /**
     * Base64 ciphertext for each message index, written by initStrings and read by a.
     */
    private static String[] encryptedStrings;
    /**
     * Used only by randomChars, so string output draws from SecureRandom while numeric output uses
     * random.
     */
    private static final SecureRandom secureRandom;
    private static long messageSeed;
    private static int encryptedCount;
    private static int zeroIndex;
    private static int bitsH;
    private static long bitsF;
    private static long desKey;
    private static int bitsE;
    private static int messageMask;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means the entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static int cacheSize;
    private static int maskB = Integer.reverse(0);
    private static long seedI;

    static {
        // The mask and seed fields set here become the arguments of callString0, callString1 and
        // callString2; callString1 receives bitsF ^ salt rather than either field alone.
        messageMask = Integer.reverse(-1);
        messageSeed = Long.reverse(-7918667544551975992L);
        bitsE = Integer.reverse(Integer.MIN_VALUE);
        bitsF = Long.reverse(-8206897920703687736L);
        salt = Long.reverse(2017612633061982208L);
        bitsH = Integer.reverse(1073741824);
        seedI = Long.reverse(-7918667544551975992L);
        zeroIndex = Integer.reverse(0);
        // Both sizes are rotations: 192 rotated right by 6 is 3, and 6144 rotated right by 139
        // (counted as 11) is also 3, so both tables hold three entries.
        cacheSize = (192 >>> 6 | 192 << ~6 + 1) & ~0;
        encryptedCount = 6144 >>> 139 | 6144 << ~139 + 1;
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
        // directly.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // An exception from initStrings aborts class initialisation before these are created, and
        // the class then cannot be used.
        random = new Random();
        secureRandom = new SecureRandom();
    }

    /*
     * Bootstrap for the string call sites: binds them to the static method named "a".
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is looked up by name and by a descriptor resolved against this class's
            // loader, then adapted with asType to the exact type the call site requests.
            return new MutableCallSite(lookup.findStatic(RandomSource.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptors.resolve("", (byte) 106, 70),
                            RandomSource.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message embeds
            // the requested name and type, with the original as cause.
            throw new RuntimeException(BootstrapErrorPrefix.decrypt("", (byte) 106, 66) + name
                    + BootstrapErrorInfix.resolve("", (byte) 106, 70) + type.toString(), e);
        }
    }

    /**
     * Passes the object's encryptedStrings field as the character pool and index as the length, so
     * the result is index characters picked at random from that text.
     */
    public static String decryptString(EncryptedStrings encrypted, int index) {
        return randomString(encrypted.encryptedStrings, index);
    }

    public static int nextInt(int max) {
        // A zero bound returns zero instead of reaching Random.nextInt, which rejects bounds that
        // are not positive; a negative bound still throws IllegalArgumentException from Random.
        return max == 0 ? zero : random.nextInt(max);
    }

    /*
     * Fills the encrypted string table. The DES decipher is set up with a key derived from desKey and a zero IV.
     */
    private static void initStrings() {
        try {
            desKey = 1425680778468841585L;
            // The key material is desKey XORed with a fixed mask; a builds its key the same way
            // from the seed it receives, with an extra XOR by 56.
            long seedValue = desKey ^ 0x265d26b79bbffe9cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The eight key bytes are the long in big-endian order: byte j is taken by shifting
            // left 8*j bits and then right 56, so for j = 1 the second-highest byte lands in the
            // low eight bits.
            keyBytes[0] = (byte) (seedValue >>> 56);
            for (int j = 1; j < keyBytes.length; ++j) {
                keyBytes[j] = (byte) (seedValue << j * 8 >>> 56);
            }
            byte[] initializationVector = new byte[8];
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec parameterSpec = new IvParameterSpec(initializationVector);
            cipher.init(2, secretKey, parameterSpec);
            // The loop advances assignmentStep from 0 while it is below i; step 0 writes slots 0
            // to 2 of encryptedStrings.
            byte i = 1;
            byte assignmentStep = 0;
            while (assignmentStep < i) {
                byte chunk = assignmentStep;
                switch (chunk) {
                    case 0: {
                        encryptedStrings[0] = EncodedStringsC.decode("", (byte)98, 67);
                        encryptedStrings[1] = EncodedStringTable7.decrypt("", (byte)98, 66);
                        encryptedStrings[2] = CipherTextStrings.decode("", (byte)98, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = DescriptorStrings.reveal("", (byte) 98, 69);
                        encryptedStrings[1] = EncodedStringTable4.reveal("", (byte)98, 69);
                        encryptedStrings[2] = EncodedStringTable4.unpack("", (byte)98, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedStringsA.reveal("", (byte)98, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA.reveal("", (byte)98, 69);
                        break;
                    }
                }
                ++assignmentStep;
            }
            return;
        } catch (Throwable throwable) {
            // Checked exceptions from cipher setup are rethrown unchanged without being declared,
            // and during class loading they surface as an initialisation error.
            throw sneakyThrow(throwable);
        }
    }

    /*
     * An empty cache slot is Base64-decoded, decrypted and cached. Populated cache slots are returned unchanged.
     */
    private static String a(int index, long seedValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // index must be 0 to 2, the size of both tables; any other value throws
        // ArrayIndexOutOfBoundsException before any cipher work.
        long keyValue = seedValue ^ 56L ^ 0x265d26b79bbffe9cL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory drops the original exception and
                // reports only a fixed message.
                throw new RuntimeException(StringDecoderA.unmask("", (byte) 29, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            byte[] initializationVector = new byte[8];
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec parameterSpec = new IvParameterSpec(initializationVector);
            cipher.init(2, secretKey, parameterSpec);
            // Mode 2 in init is Cipher.DECRYPT_MODE. A Base64 or padding failure throws before the
            // slot is written, so the slot stays null and the next call retries.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public static Random getRandom() {
        // Returns the shared instance itself, so callers that reseed or draw from it affect
        // nextInt and randomRange.
        return random;
    }

    public static int randomRange(int bound1, int bound2) {
        /*
         * When bound2 < bound1, the two values are swapped before nextInt(maximum - minimum) is called.
         * The returned range includes the lower bound and excludes the upper bound.
         */
        if (bound1 == bound2) {
            // The three rejections take their messages from call-site slots 0, 2 and 3, each built
            // from its own pair of static fields.
            throw new IllegalArgumentException(callString0((maskB & messageMask), messageSeed));
        }
        if (bound1 < 0) {
            throw new IllegalArgumentException(callString1(bitsE, (bitsF ^ salt)));
        }
        if (bound2 <= 0) {
            throw new IllegalArgumentException(callString2(bitsH, seedI));
        }
        int minimum = bound1;
        int maximum = bound2;
        while (minimum > maximum) {
            int temp = minimum;
            minimum = maximum;
            maximum = temp;
        }
        // Example: randomRange(7, 3) passes both checks, swaps to minimum 3 and maximum 7, and
        // returns 3 + nextInt(4), a value from 3 to 6. Equal bounds are rejected first, so nextInt
        // never receives zero here.
        return minimum + RandomSource.nextInt(maximum - minimum);
    }

    /**
     * Each of the length characters is drawn independently from the pool, so repeats are possible.
     * A length of zero or less gives an empty string, and an empty pool with a positive length
     * makes SecureRandom.nextInt throw IllegalArgumentException.
     */
    public static String randomChars(char[] characters, int length) {
        StringBuilder result = new StringBuilder();
        // zeroIndex holds Integer.reverse(0), which is 0, so counting starts at the first
        // position.
        for (int i = zeroIndex; i < length; ++i) {
            char randomChar = characters[secureRandom.nextInt((int)characters.length)];
            result.append(randomChar);
        }
        return result.toString();
    }

    public static String randomString(String characters, int length) {
        return RandomSource.randomChars(characters.toCharArray(), length);
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, escapes without a throws clause;
     * the RuntimeException return type only lets callers write throw, and the method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links call-site slot 0 on first use and keeps the outcome. A linkage failure is stored too,
     * so every later call rethrows the same error instead of retrying. invokeExact requires the
     * (int, long) to String shape from stringSiteType, which site has already checked against the
     * target.
     */
    private static String callString0(int mask, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // Exceptions thrown by the target reach the caller unwrapped through pass.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle lookupBootstrap() {
        // Slot 1 keeps the bootstrap handle shared by all three message sites; reflective failures
        // are converted by failure into the matching LinkageError before being stored.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RandomSource.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: lookup, name and type in, Object out.
        Class[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static MethodType stringSiteType() {
        // An (int, long) signature returning String, the shape of the mask and seed arguments
        // passed to the call sites.
        Class[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class[])clsArray);
    }

    /**
     * Same lazy linking and error caching as callString0, using cell slot 2.
     */
    private static String callString1(int mask, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy linking and error caching as callString0, using cell slot 3.
     */
    private static String callString2(int mask, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * One immutable outcome per slot, holding a linked value or the LinkageError that linking
     * raised; once stored, it is never replaced.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int slot, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first outcome stored in a slot; a thread that loses a
            // race gets the winner's entry back, so all callers share one result.
            cells.compareAndSet(slot, null, new CallSiteLinkage(object, linkageError));
            return cells.get(slot);
        }

        Object get() {
            // Rethrowing the stored error makes a failed link fail the same way on every use.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Arguments are lookup, name and type in that order; index 2 is the requested MethodType,
         * which the site's target must equal exactly.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class)objectArray[2]).invoke(object);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError already carried as cause. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falls back to
         * IncompatibleClassChangeError, and chains the cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError2;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError2 = new IllegalAccessError(reflectiveOperationException.getMessage());
                linkageError = linkageError2;
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
                linkageError = linkageError2;
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
                linkageError = linkageError2;
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used so the Throwable from invokeExact reaches
         * callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Four slots: 0, 2 and 3 for the message sites and 1 for the bootstrap handle.
            cells = new AtomicReferenceArray(4);
        }
    }
}
