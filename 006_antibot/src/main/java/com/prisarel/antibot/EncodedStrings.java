/*
 * Builds size labels by putting a prefix in front of a number, where every prefix string is
 * decrypted at run time instead of being stored as plain text. The static initializer fills
 * encodedTable and then decrypts suffix, so every table slot exists before any decryption runs.
 * Each linkedDecryptN method links a call site once, caches it in its own CallSiteLinker cell, and
 * then invokes its target with an index and seed. Method a decrypts a Base64 DES/CBC entry once
 * per index and keeps the result in decodedCache. sumCounts is a separate helper that totals an
 * atomic counter array.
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

public class EncodedStrings {

    private static final String suffix;

    /**
     * Returns a prefix alone for sizes of zero or less. Otherwise it tests size against byteLimit,
     * kbLimit, mbLimit and gbLimit in that order, and the first limit that size is below picks the
     * prefix. A size at or above gbLimit gets the last prefix. Every index and seed is put back
     * together from two fields at call time, so changing either field of a pair changes which
     * string is decrypted.
     */
    public static String formatSize(long size) {
        if (size <= 0) return linkedDecrypt1(zeroOffset & zeroMask, zeroSizeSeed);
        // In this branch the raw long is appended through string concatenation. Later branches
        // append the text from IntFormatter.formatLong, so only this range skips that formatter.
        if (size < byteLimit) return linkedDecrypt2(byteIndexA & byteIndexB, byteSeed) + size;
        String num = IntFormatter.formatLong(size);
        if (size < kbLimit) return linkedDecrypt3(kbIndex, kbSeed ^ kbMask) + num;
        if (size < mbLimit) return linkedDecrypt4(mbIndex, mbSeedA ^ mbSeedB) + num;
        if (size < gbLimit) return linkedDecrypt5(gbOffset & gbUnit, gbSeed) + num;
        return linkedDecrypt6(tbIndex, tbSeedA ^ tbSeedB) + num;
    }

    /**
     * These static fields are initialized in textual order before the static block below runs.
     * Moving the block above them would make it read default zeros and null arrays.
     */
    private static int zeroOffset = 0 >>> 169 | 0 << ~169 + 1;
    private static int zeroMask = Integer.reverse(-1);
    private static long zeroSizeSeed = Long.reverse(-7301198638569742549L);

    private static int byteIndexA = Integer.reverse(Integer.MIN_VALUE);
    private static int byteIndexB = Integer.reverse(-1);
    private static long byteSeed = Long.reverse(-7301198638569742549L);
    private static long byteLimit = Long.reverse(3422735716801576960L);

    private static int kbIndex = Integer.reverse(0x40000000);
    private static long kbMask = Long.reverse(-8646911284551352320L);
    private static long kbSeed = Long.reverse(1345712645981609771L);
    private static long kbLimit = Long.reverse(4296434044511453184L);

    private static int mbIndex = 393216 >>> 177 | 393216 << -177;
    private static long mbSeedA = Long.reverse(1345712645981609771L);
    private static long mbSeedB = Long.reverse(-8646911284551352320L);
    private static long mbLimit = Long.reverse(7309342195222315008L);

    private static int gbOffset = (262144 >>> 48 | 262144 << -48) & ~0;
    private static int gbUnit = Integer.reverse(-1);
    private static long gbSeed = Long.reverse(-7301198638569742549L);
    private static long gbLimit = Long.reverse(3654671097611157504L);

    private static int tbIndex = (2621440 >>> 51 | 2621440 << -51) & ~0;
    private static long tbSeedA = Long.reverse(1345712645981609771L);
    private static long tbSeedB = Long.reverse(-8646911284551352320L);

    private static int loopStart = (0 >>> 126 | 0 << ~126 + 1) & ~0;

    private static int arraySize = Integer.reverse(-536870912);
    private static int tableSize = (117440512 >>> 24 | 117440512 << -24) & ~0;
    private static int paddingIndex = (196608 >>> 239 | 196608 << ~239 + 1) & ~0;
    private static int maskIndex = -1 >>> 48 | -1 << -48;
    private static long decodeSeed = Long.reverse(-7301198638569742549L);

    /**
     * arraySize and tableSize must be declared above these arrays because their initializers read
     * them. A later declaration would still be zero here and would give empty arrays.
     */
    private static String[] decodedCache = new String[arraySize];
    private static String[] encodedTable = new String[tableSize];

    private static long keySeed;

    static {
        // Must run before the decryption on the next line, because method a reads encodedTable[i]
        // and would fail on a null slot.
        initEncodedTable();

        suffix = linkedDecrypt0(paddingIndex & maskIndex, decodeSeed);
    }

    /**
     * Adds every element from loopStart to the end into a long, so the total of many int counters
     * cannot overflow int. If loopStart is not below arr.length(), the loop never runs and the
     * method returns 0.
     */
    public static long sumCounts(AtomicIntegerArray arr) {
        long s = 0;
        for (int i = loopStart; i < arr.length(); i++) s += arr.get(i);
        return s;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the cast to the erased type
     * variable is not checked at run time. The RuntimeException return type lets callers write
     * throw rethrow(t) so the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Each linkedDecrypt method owns a fixed cell in CallSiteLinker.cells: this one uses 0, the
     * others use 2 to 7, and bootstrapHandle uses 1. Two methods sharing a cell would get each
     * other's call site.
     */
    private static String linkedDecrypt0(int index, long seed) {
        int cell = 0;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                // The site is built from the bootstrap handle, a lookup on this class, a name and
                // decryptType(). A LinkageError is stored in the cell, so later calls rethrow it
                // instead of trying to link again.
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to match (int, long)String exactly, which
            // the primitive arguments and the String cast provide. Changing either one throws
            // WrongMethodTypeException. Anything thrown, including a stored LinkageError from
            // get(), is passed up unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves and caches in cell 1 a static method of this class with bootstrapType's signature.
     * A ReflectiveOperationException is turned into a matching LinkageError first, so the cell
     * only ever holds an Error.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, MethodHandles.lookup().findStatic(EncodedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(cell, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object. This is the argument shape that
     * CallSiteLinker.site passes to the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type that every call site target must have. site compares against it
     * and invokeExact relies on it.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedDecrypt1(int index, long seed) {
        int cell = 2;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecrypt2(int index, long seed) {
        int cell = 3;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecrypt3(int index, long seed) {
        int cell = 4;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecrypt4(int index, long seed) {
        int cell = 5;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecrypt5(int index, long seed) {
        int cell = 6;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecrypt6(int index, long seed) {
        int cell = 7;
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, never replaced once
     * set.
     */
    private static final class CallSiteLinker {
        /**
         * One slot per cell index 0 to 7. A null slot means the cell has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores the entry when the slot is still null, so when threads race,
         * the first entry wins. Reading the slot back makes every thread use that same entry, even
         * if its own was thrown away.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link is reported again and again
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] must be the requested MethodType. The result is accepted only if it is a
         * CallSite whose target has exactly that type. Errors pass through as they are, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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
         * Accepts only a bootstrap whose first parameter is Lookup and that has at least two
         * parameters. Its result goes through an identity handle for the class in arguments[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses the cause when it is already a LinkageError. Otherwise it starts with
         * IncompatibleClassChangeError and swaps in the Error that matches the exception's type.
         * The three exception types do not overlap, so at most one swap happens.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // The underlying cause is attached when there is one, and otherwise the reflective
                // exception itself, so the original stack trace is kept.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked throw as rethrow, kept inside the nested class for the linked methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's seed by two XOR steps. Callers must pass a seed that
        // gives the key the matching entry was encrypted with.
        long seed2 = seed ^ 0x11L;
        long k = seed2 ^ 0xCA8E32DCF6D350B1L;
        // A cached result skips all cipher work, so each index is decrypted at most once while its
        // cached value stays set.
        if (decodedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderEight.decipher("",
                        (byte) 108, 67));
            }
            // key bytes are the seed in big-endian order
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            // Each step shifts the wanted byte to the top and then down to the lowest eight bits.
            // For example, with i2 = 1, k << 8 >>> 56 keeps bits 55 to 48.
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (k << (i2 * 8) >>> 56);
            }
            // DESKeySpec reads the eight key bytes. The IV is eight bytes because DES works on
            // 8-byte blocks.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8. Bad padding or a
            // wrong key throws from doFinal, and nothing is cached in that case.
            decodedCache[i] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encodedTable[i])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[i];
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class, found by name and
     * descriptor. asType adapts the target to the requested type so site's type check passes.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String marker, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncodedStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings12.unscramble("",
                            (byte) 95, 69), EncodedStrings.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // On failure, the message includes the marker name and the requested type, and the
            // original exception is kept as the cause.
            throw new RuntimeException(EncodedStrings09.decrypt("",
                    (byte) 95, 66) + marker +
                    CipherStringsSix.decrypt("", (byte) 95, 66) +
                    type.toString(), e);
        }
    }

    private static void initEncodedTable() {
        try {
            keySeed = -3100659548244462264L;
            // Uses the same key derivation as method a, but from keySeed and with a single XOR
            // step.
            long k = (keySeed ^ 0xCA8E32DCF6D350B1L);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // tables is 1, so the loop runs once with table 0 and only case 0 runs. It writes
            // slots 0 to 6, so encodedTable must hold at least seven entries.
            for (int table = 0, tables = 1; table < tables; table++) {
                switch (table) {
                    case 0:
                        encodedTable[0] = CipherStringsSeven.decipher("",
                                (byte) 112, 67);
                        encodedTable[1] = DecoderTwo.decrypt("",
                                (byte) 112, 66);
                        encodedTable[2] = EncodedStrings12.decipher("",
                                (byte) 112, 67);
                        encodedTable[3] = Decoder.decode("",
                                (byte) 112, 65);
                        encodedTable[4] = EncodedStrings10.unmask("",
                                (byte) 112, 68);
                        encodedTable[5] = DecoderNine.reveal("",
                                (byte) 112, 70);
                        encodedTable[6] = EncodedStrings09.decode("",
                                (byte) 112, 65);
                        break;
                    case 1:
                        encodedTable[0] = DecoderSix.decrypt("",
                                (byte) 112, 66);
                        encodedTable[1] = BootstrapMessageText.decode("",
                                (byte) 112, 65);
                        encodedTable[2] = DecoderOne.decrypt("",
                                (byte) 112, 66);
                        encodedTable[3] = EncodedStrings05.decrypt("",
                                (byte) 112, 66);
                        encodedTable[4] = MessageStringsH.unmask("",
                                (byte) 112, 68);
                        encodedTable[5] = DecoderOne.decode("",
                                (byte) 112, 65);
                        encodedTable[6] = BootstrapMessageText.decode("",
                                (byte) 112, 65);
                        break;
                    case 2:
                        encodedTable[0] = CipherStringsNine.decipher("",
                                (byte) 112, 67);
                        break;
                    case 4:
                        encodedTable[0] = MessageStringsJ.decipher("",
                                (byte) 112, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            // The Throwable is rethrown unchanged. Because this runs during static initialization,
            // a non-Error exception reaches callers as an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }
}
