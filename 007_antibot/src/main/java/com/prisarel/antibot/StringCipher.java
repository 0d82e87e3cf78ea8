/*
 * Produces text for byte-size values and sums counter arrays, with each fixed piece of text stored
 * encrypted and recovered only when first needed. The static initializer sizes the two string
 * arrays, fills the encrypted one through initStrings, and then decodes the label through
 * decodeSite0. Each decodeSite method lazily builds a MutableCallSite whose target takes an (int,
 * long) pair and returns a String, the same shape as a. Method a turns an index and key into
 * plaintext by Base64-decoding and DES-decrypting one entry, caching the result. Linked sites and
 * the bootstrap handle are kept in CallSiteLinkage's eight shared slots, and each slot is filled
 * at most once.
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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCipher {
    /**
     * Base64 ciphertext per index, filled by initStrings; a() reads the entry with the same index
     * as decryptedCache.
     */
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static long mediumLimit;
    private static long cipherKeyB;
    private static long hugeSeed;
    private static long zeroSeed;
    private static final String label;
    private static long hugePosLimit;
    private static int smallValueMask;
    /**
     * Each x >>> n | x << -n expression rotates the literal right by n modulo 32, and & ~0 keeps
     * every bit, so these fields are fixed constants.
     */
    private static int zeroMask = (0 >>> 123 | 0 << ~123 + 1) & ~0;
    private static int kiloMask;
    private static long hugeKey;
    private static int zeroShift = (-1 >>> 123 | -1 << -123) & ~0;
    private static long keySeed;
    private static long smallKey;
    private static long stringKeyB;
    /**
     * Plaintext per index; an entry stays null until a() decrypts it.
     */
    private static String[] decryptedCache;
    private static long hugeKeyB;
    private static long largeSeed;
    private static int hugeMask;
    private static int loopStart;
    private static int largeMask;
    private static long mediumKey;
    private static long mediumKeyB;
    private static long smallKeyB;
    private static long largeLimit;
    private static long hugeKeyHolder;
    private static long smallLimit;
    private static int overflowMask;
    private static int overflowShift;
    private static int labelIndex;

    static {
        // Long.reverse mirrors all 64 bits of a literal. smallKey, mediumKey, hugeKey and
        // cipherKeyB all get one literal, the ...KeyB fields and stringKeyB all get another, and
        // zeroSeed, largeSeed and hugeSeed share a third, so every XOR pair passed as keyMix comes
        // out equal.
        zeroSeed = Long.reverse(994127929919758592L);
        smallLimit = Long.reverse(3422735716801576960L);
        smallValueMask = (16777216 >>> 152 | 16777216 << -152) & ~0;
        smallKey = Long.reverse(8055772145636696320L);
        smallKeyB = Long.reverse(7061644215716937728L);
        mediumLimit = Long.reverse(4296434044511453184L);
        kiloMask = (67108864 >>> 185 | 67108864 << ~185 + 1) & ~0;
        mediumKey = Long.reverse(8055772145636696320L);
        mediumKeyB = Long.reverse(7061644215716937728L);
        largeLimit = Long.reverse(7309342195222315008L);
        largeMask = 768 >>> 168 | 768 << ~168 + 1;
        largeSeed = Long.reverse(994127929919758592L);
        hugePosLimit = Long.reverse(3654671097611157504L);
        hugeMask = 32768 >>> 237 | 32768 << -237;
        hugeKey = Long.reverse(8055772145636696320L);
        hugeKeyB = Long.reverse(7061644215716937728L);
        overflowMask = Integer.reverse(-1610612736);
        overflowShift = (-1 >>> 88 | -1 << -88) & ~0;
        hugeSeed = Long.reverse(994127929919758592L);
        loopStart = Integer.reverse(0);
        hugeKeyHolder = Integer.reverse(-536870912);
        encryptedCount = Integer.reverse(-536870912);
        labelIndex = Integer.reverse(1610612736);
        cipherKeyB = Long.reverse(8055772145636696320L);
        stringKeyB = Long.reverse(7061644215716937728L);
        // Both sizes come from the same Integer.reverse literal, so the arrays have equal length,
        // which must be at least seven because initStrings writes indexes 0 to 6.
        decryptedCache = new String[(int) hugeKeyHolder];
        encryptedStrings = new String[encryptedCount];
        // This has to run after both arrays exist and before label is decoded, because decoding
        // reads encryptedStrings and writes decryptedCache.
        initStrings();
        label = decodeSite0(labelIndex, cipherKeyB ^ stringKeyB);
    }

    // Looked up by name from the call site bootstrap, so the name must stay "a".
    private static String a(int in, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is mixed with two fixed constants, so callers pass a pre-mixed value
        // rather than the raw DES key.
        seed = seed ^ 0x46L ^ 0x9c069cf491dc1109L;
        String result = decryptedCache[in];

        // A miss decrypts once and stores the result, so each later call for that index returns
        // the cached String without touching the cipher.
        if (result == null) {
            Cipher dcipher;
            SecretKeyFactory skf;
            try {
                dcipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory becomes an unchecked exception, so
                // a() never reports a missing algorithm as a checked exception.
                throw new RuntimeException(EncodedStringTable2.unscramble("", (byte) 97, 68));
            }
            // The key bytes are the mixed seed in big-endian order: for seed 0x0102030405060708,
            // byte i is (seed << 8i) >>> 56, giving 01, 02, through 08.
            byte[] seedBytes = new byte[8];
            seedBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                seedBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            // The IV is eight zero bytes, the same for every entry, so each entry decrypts on its
            // own key and text alone.
            dcipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            // An index outside the arrays throws ArrayIndexOutOfBoundsException here, and bad
            // ciphertext or padding surfaces as the checked exceptions declared on a.
            decryptedCache[in] = new String(dcipher.doFinal(Base64.getDecoder().decode(encryptedStrings[in])), StandardCharsets.UTF_8);

            result = decryptedCache[in];
        }

        return result;
    }

    /**
     * Chooses a prefix by comparing v with the limits in order, so each later branch only sees
     * values at or above the earlier limits.
     */
    public static String formatSize(long v) {
        if (v <= 0) {
            // Zero and negative values return the decoded text alone, with no number attached.
            return decodeSite1(zeroMask & zeroShift, zeroSeed);
        }
        if (v < smallLimit) {
            // Below smallLimit the raw number is appended as it is, without going through
            // NumberFormatter.
            return decodeSite2(smallValueMask, smallKey ^ smallKeyB) + v;
        }
        // The formatted number is computed once and shared by all the remaining branches.
        String suffix = NumberFormatter.formatLong(v);
        if (v < mediumLimit) {
            return decodeSite3(kiloMask, mediumKey ^ mediumKeyB) + suffix;
        }
        if (v < largeLimit) {
            return decodeSite4(largeMask, largeSeed) + suffix;
        }
        if (v < hugePosLimit) {
            return decodeSite5(hugeMask, hugeKey ^ hugeKeyB) + suffix;
        }
        // Values at or above hugePosLimit, up to Long.MAX_VALUE, fall through to this last prefix.
        return decodeSite6(overflowMask & overflowShift, hugeSeed) + suffix;
    }

    /**
     * Totals every element from loopStart, which is Integer.reverse(0) and therefore 0; the sum is
     * kept as a long so many large counters can't overflow an int. Each get reads one element at a
     * time, so concurrent updates may land partway through the sum.
     */
    public static long sumCounts(AtomicIntegerArray counters) {
        long sum = 0;
        for (int i = loopStart; i < counters.length(); i++) {
            sum += counters.get(i);
        }
        return sum;
    }

    /**
     * Resolves a static method in this class by name and a descriptor taken from another table,
     * then adapts it with asType to the type the call site asks for.
     */
    private static Object bootstrapCallSite(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    StringCipher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringTable11.reveal("", (byte) 16, 70), StringCipher.class.getClassLoader())
            ).asType(type));
        } catch (Exception ROOT_CAUSE) {
            // Any lookup or adaptation failure is wrapped with the requested name and type in the
            // message and the original kept as the cause.
            throw new RuntimeException(ChannelIdentifierFactory.decode("", (byte) 16, 65) + name + CredentialTexts.deobfuscate("", (byte) 16, 69) + type.toString(), ROOT_CAUSE);
        }
    }

    /**
     * Fills encryptedStrings from the helper tables; decryption happens later, one entry at a
     * time, in a().
     */
    private static void initStrings() {
        try {
            keySeed = 37880596468061174L;
            long seed = keySeed ^ 0x9c069cf491dc1109L;
            Cipher dcipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] seedBytes = new byte[8];
            seedBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                seedBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            dcipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            // With n set to 1 the loop body runs only for i equal to 0.
            int n = 1;
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = ConnectionTexts.reveal("", (byte) 101, 70);
                        encryptedStrings[1] = StringCipherB.reveal("", (byte) 101, 70);
                        encryptedStrings[2] = EncodedStringsF.reveal("", (byte) 101, 70);
                        encryptedStrings[3] = EncodedStringTable2.decode("", (byte) 101, 65);
                        encryptedStrings[4] = EncodedStringsL.unmask("", (byte) 101, 67);
                        encryptedStrings[5] = EncodedStringsK.decrypt("", (byte) 101, 66);
                        encryptedStrings[6] = PoolTexts.unmask("", (byte) 101, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ChannelIdentifierFactory.unscramble("", (byte) 101, 68);
                        encryptedStrings[1] = PoolTexts.unmask("", (byte) 101, 67);
                        encryptedStrings[2] = EncodedStringTable5.decode("", (byte) 101, 65);
                        encryptedStrings[3] = StringDecoderI.reveal("", (byte) 101, 70);
                        encryptedStrings[4] = EncodedStringTable2.decrypt("", (byte) 101, 66);
                        encryptedStrings[5] = StringDecoderI.reveal("", (byte) 101, 70);
                        encryptedStrings[6] = PoolTexts.decrypt("", (byte) 101, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringsL.decode("", (byte) 101, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherI.decode("", (byte) 101, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown as it is, without wrapping, to the static
            // initializer.
            throw rethrowUnchecked(thrown);
        }
    }

    // Throws the given throwable without having to declare checked exceptions.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable passes unchanged even
        // when it is a checked exception.
        throw (T) thrown;
    }

    /**
     * Uses slot 0; on the first call it builds a call site from the bootstrap handle with the
     * (int, long) to String type and caches it, or caches the LinkageError so every later call
     * fails the same way.
     */
    private static String decodeSite0(int encryptedIndex, long keyMix) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(methodHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the argument and return types to match the target exactly; site()
            // has already checked the target type, so the cast to String and the int and long
            // arguments line up.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encryptedIndex, keyMix);
        } catch (Throwable t) {
            // Failures from the target propagate as they are, checked or not, through pass.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves a static method with the bootstrap signature once and keeps it in slot 1; a
     * reflective failure is turned into the matching LinkageError and cached so it can be
     * rethrown.
     */
    private static MethodHandle methodHandle0() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException rof) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(rof));
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Lookup, name and type in, Object out: the shape that CallSiteLinkage.site invokes with three
     * arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The call-site type shared by every decodeSite method, matching the (int, long) parameters
     * and String result of a.
     */
    private static MethodType intLongStringType() {
        Class<?>[] parameterTypes = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as decodeSite0 but cached in slot 2; decodeSite2 to decodeSite6 use slots 3 to 7, so
     * each site links on its own.
     */
    private static String decodeSite1(int encryptedIndex, long keyMix) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(methodHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encryptedIndex, keyMix);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite2(int encryptedIndex, long keyMix) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(methodHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encryptedIndex, keyMix);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite3(int encryptedIndex, long keyMix) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(methodHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encryptedIndex, keyMix);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite4(int encryptedIndex, long keyMix) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(methodHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encryptedIndex, keyMix);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite5(int encryptedIndex, long keyMix) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(methodHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encryptedIndex, keyMix);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite6(int encryptedIndex, long keyMix) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(methodHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinkage.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encryptedIndex, keyMix);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Caches one linked call site or method handle (or its linkage error) per slot.
    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap handle and slots 0 and 2 to 7 hold call sites, which fills
         * all eight cells.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever entry was stored first; returning the stored cell means
         * racing threads all use that same entry even when their own link attempt differed.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(index);
        }

        /**
         * A cached linkage error is rethrown on every access, so a slot that failed to link never
         * tries again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type, and accepts only a CallSite whose
         * target has exactly the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, so a site built for a different type is
                // rejected here rather than failing later in invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                // Errors pass through untouched; any other throwable is wrapped, so callers only
                // ever see a LinkageError.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then runs
         * it and passes the result through an identity handle for the class in args[2], which
         * casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the closest LinkageError: a cause that is already one is
         * returned as it is, otherwise IncompatibleClassChangeError is the default, replaced by
         * the matching error for access, method or field failures.
         */
        static LinkageError failure(ReflectiveOperationException rof) {
            if (rof.getCause() instanceof LinkageError) {
                return (LinkageError) rof.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(rof.getMessage());
            if (rof instanceof IllegalAccessException) {
                ret = new IllegalAccessError(rof.getMessage());
            }
            if (rof instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(rof.getMessage());
            }
            if (rof instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(rof.getMessage());
            }
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            ret.initCause((rof.getCause() == null) ? (Throwable) rof : rof.getCause());
            return ret;
        }

        /**
         * Like rethrowUnchecked, the erased cast lets a checked throwable leave a method that
         * declares none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
