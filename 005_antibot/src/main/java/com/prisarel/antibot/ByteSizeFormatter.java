/*
 * Turns a byte count into text by picking one of several ranges and putting a decrypted label in
 * front of either the raw count or the result of MessageFormatter.format. Labels are stored as
 * Base64 DES ciphertext in a static table, decrypted on first use and cached per index. Each label
 * lookup goes through its own decodeSite method. That method links a MutableCallSite once through
 * bootstrapCallSite and keeps it, or the linkage error, in CallSiteLinkage's shared atomic array
 * so later calls reuse it. The two static blocks must run in order, because the second one reads
 * the sizes and keys the first one sets.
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

import lombok.SneakyThrows;

public class ByteSizeFormatter {

    /**
     * Decrypted once during class initialization from table slot 6, so any failure in that lookup
     * fails the class's initialization.
     */
    private static final String defaultLabel;

    private static int zeroIndex;

    /**
     * Sums as long from zeroIndex onward, so large totals do not wrap as an int sum would; for
     * example, two elements of Integer.MAX_VALUE give 4294967294, and an empty array gives 0.
     */
    public static long sumArray(AtomicIntegerArray arr) {
        long sum = 0;

        for (int i = zeroIndex; i < arr.length(); i++) {
            sum += arr.get(i);
        }

        return sum;
    }

    /**
     * cacheSize and tableSize are both 7, and every index passed to a must stay below them; the
     * indexes used are 0 to 6.
     */
    private static int cacheSize;

    private static int tableSize;

    /**
     * Holds each plain-text label, null until a decrypts it; there is no lock, so two racing
     * threads may both decrypt the same slot.
     */
    private static String[] decodedCache;

    /**
     * Holds the Base64 ciphertext for each index, filled by initStrings before any label is
     * decoded.
     */
    private static String[] encodedStrings;

    private static int teraSelectorKey;

    private static long teraLabelSeed;

    private static int gigaSelectorKey;

    private static long gigaLabelSeed;

    private static long megaLabelSeed;

    private static int megaSelectorKey;

    private static long kiloLabelSeed;

    /**
     * Is -1, so megaSelectorKey & byteUnitKey stays 4.
     */
    private static int byteUnitKey;

    /**
     * Is -1, so gigaSelectorKey & gigaUnitKey keeps gigaSelectorKey unchanged (3 & -1 = 3).
     */
    private static int gigaUnitKey;

    private static long megaThreshold;

    private static long teraThreshold;

    private static long gigaThreshold;

    private static int kiloUnitKey;

    private static int kiloKeyBase;

    private static long kiloLabelKey;

    private static long kiloSeed;

    private static long kiloThreshold;

    private static int bootstrapKey;

    private static long zeroLabelSeed;

    private static long zeroLabelSeedB;

    private static long cipherKey;

    private static long cipherSeed;

    private static long cipherSeedB;

    private static int zeroLabelIndex;

    /**
     * Checks its ranges in a fixed order: megaThreshold, kiloThreshold, teraThreshold,
     * gigaThreshold. Each branch therefore only sees values at or above every earlier bound, and
     * the label index rises from 0 to 5 along the way.
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0L) {
            // Zero and negative counts return the label alone. Its seed is the XOR of two fields,
            // and a mixes that seed further into the DES key.
            return decodeSite1(zeroLabelIndex, zeroLabelSeed ^ zeroLabelSeedB);
        } else if (bytes < megaThreshold) {
            // Below the first bound, the raw count is appended without formatting.
            return decodeSite2(kiloKeyBase, kiloSeed) + bytes;
        }

        // Formatting happens only once the value has passed the first two checks, so small values
        // never reach MessageFormatter.
        String formattedSize = MessageFormatter.format(bytes);

        if (bytes < kiloThreshold) {
            return decodeSite3(kiloUnitKey, kiloLabelKey ^ kiloLabelSeed) + formattedSize;
        } else if (bytes < teraThreshold) {
            // The index works out to 3 & -1 = 3.
            return decodeSite4((gigaSelectorKey & gigaUnitKey), gigaLabelSeed) + formattedSize;
        } else if (bytes < gigaThreshold) {
            // The index works out to 4 & -1 = 4.
            return decodeSite5((megaSelectorKey & byteUnitKey), megaLabelSeed) + formattedSize;
        } else {
            // Everything from gigaThreshold up, including Long.MAX_VALUE, ends here with label
            // index 5.
            return decodeSite6(teraSelectorKey, teraLabelSeed) + formattedSize;
        }
    }

    static {
        // Runs before the second static block, which needs cacheSize, tableSize and bootstrapKey
        // from here.
        megaThreshold = Long.reverse(3422735716801576960L);
        kiloSeed = Long.reverse(-9170776087001196673L);
        kiloThreshold = Long.reverse(4296434044511453184L);
        byteUnitKey = -1;
        teraThreshold = Long.reverse(7309342195222315008L);
        zeroLabelIndex = 0;
        kiloUnitKey = 2;
        kiloLabelSeed = Long.reverse(8214565720323784704L);
        kiloLabelKey = Long.reverse(-956210366677411969L);
        teraSelectorKey = 5;
        teraLabelSeed = Long.reverse(-9170776087001196673L);
        gigaSelectorKey = 3;
        gigaUnitKey = -1;
        gigaLabelSeed = Long.reverse(-9170776087001196673L);
        gigaThreshold = Long.reverse(3654671097611157504L);
        megaSelectorKey = 4;
        megaLabelSeed = Long.reverse(-9170776087001196673L);
        bootstrapKey = 6;
        zeroLabelSeed = Long.reverse(-956210366677411969L);
        zeroLabelSeedB = Long.reverse(8214565720323784704L);
        kiloKeyBase = 1;
        zeroIndex = 0;
        cacheSize = 7;
        tableSize = 7;
    }

    static {
        cipherSeed = Long.reverse(-956210366677411969L);
        cipherSeedB = Long.reverse(8214565720323784704L);
        cipherKey = -78349157448065713L;
        // Both arrays must exist before initStrings writes into one and the first decode reads
        // both.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[tableSize];
        initStrings();
        // This is the first decode, so it also links cell 0 and the shared bootstrap handle in
        // cell 1.
        defaultLabel = decodeSite0(bootstrapKey, cipherSeed ^ cipherSeedB);
    }

    /**
     * Finds a static method of this class by name and by a descriptor from StringDecoder15, adapts
     * it to the requested type, and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ByteSizeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder15.unscramble("", (byte) 103, 69), ByteSizeFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE2.unmask("", (byte) 103, 67) + name + StringDecoder04.decode("", (byte) 103, 65) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed constants to give the 64-bit value whose bytes become
        // the DES key.
        long key = seed ^ 0x4eL ^ 0xa1d423026bd4caccL;

        // Decrypts only on a cache miss, so each index is decrypted once and then served from
        // decodedCache.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderSeven.decode("", (byte) 97, 65));
            }

            // The key bytes come out big-endian: byte i is the key shifted left by 8i with the top
            // byte kept, so 0x0102030405060708 gives bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Uses an all-zero eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    /**
     * SneakyThrows lets the checked crypto exceptions escape undeclared; thrown here during static
     * initialization, they fail class loading.
     */
    @SneakyThrows
    private static void initStrings() {
        long key = cipherKey ^ 0xa1d423026bd4caccL;

        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }

        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        int count = 1;
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    // Each slot's text comes from a helper in another class, and the slot numbers
                    // must match the indexes formatBytes and the static block pass to a.
                    encodedStrings[0] = StringDecoder04.decrypt("", (byte) 44, 66);
                    encodedStrings[1] = MessageDecoder.unscramble("", (byte) 44, 69);
                    encodedStrings[2] = StringDecoder152.reveal("", (byte) 44, 68);
                    encodedStrings[3] = StringDecoderE.decode("", (byte) 44, 65);
                    encodedStrings[4] = StringDecoderC.unmask("", (byte) 44, 67);
                    encodedStrings[5] = StringDecoderC3.unmask("", (byte) 44, 67);
                    encodedStrings[6] = StringDecoderC3.unscramble("", (byte) 44, 69);
                    break;
                case 1:
                    encodedStrings[0] = StringDecoderH.reveal("", (byte) 44, 68);
                    encodedStrings[1] = CipherErrorMessages.decode("", (byte) 44, 65);
                    encodedStrings[2] = StringDecoder12.decrypt("", (byte) 44, 66);
                    encodedStrings[3] = StringDecoder26.decrypt("", (byte) 44, 66);
                    encodedStrings[4] = ErrorMessages.restore("", (byte) 44, 70);
                    encodedStrings[5] = ErrorMessages.unmask("", (byte) 44, 67);
                    encodedStrings[6] = CipherMessages.restore("", (byte) 44, 70);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderA2.unscramble("", (byte) 44, 69);
                    break;
                case 4:
                    encodedStrings[0] = ErrorMessages.decrypt("", (byte) 44, 66);
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * On the first call, this links a call site through bootstrapHandle and stores either the site
     * or the LinkageError in cell 0. Every later call reuses that entry, so a failed link throws
     * the same error again. invokeExact needs the exact (int, long) to String type, which
     * decodeType supplies.
     */
    private static String decodeSite0(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Rethrows any Throwable unchanged, checked crypto exceptions included, without
            // wrapping it.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that every decodeSite method shares. A
     * ReflectiveOperationException is turned into a matching LinkageError through failure before
     * it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteSizeFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Matches bootstrapCallSite's parameters (Lookup, String, MethodType) and its Object return.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, arguments);
    }

    /**
     * Matches a's signature, which is what invokeExact in the decodeSite methods requires.
     */
    private static MethodType decodeType() {
        Class<?>[] arguments = {Integer.TYPE, Long.TYPE};

        return MethodType.methodType(String.class, arguments);
    }

    /**
     * Same as decodeSite0 but with cell 2; decodeSite2 to decodeSite6 use cells 3 to 7, one cell
     * per call site.
     */
    private static String decodeSite1(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite2(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite3(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite4(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite5(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite6(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, so a failure is
     * remembered instead of retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Has eight cells: cell 0 and cells 2 to 7 hold call sites, and cell 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first stored entry win; a thread that loses the race gets the
         * winner's entry, so every caller sees the same site or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type. It then checks that the result is a
         * CallSite whose target type equals args[2]. Errors pass through, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
         * result through an identity handle of type args[2], which fails if the result is not that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it maps the exception by type, for
         * example NoSuchMethodException to NoSuchMethodError; anything unlisted becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * The cast to T is erased, so the throwable is rethrown as it is; the RuntimeException
         * return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
