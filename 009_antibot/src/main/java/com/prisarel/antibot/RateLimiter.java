/*
 * Counts events in two atomic counters and turns each count into a report string by appending a
 * text suffix decrypted from Base64 with a DES key spec. Callers add to the counters, then
 * flushReports reads and resets both counters and stores new reports for the getters. The suffixes
 * come from a static table filled by the static initializer. Decryption goes through a method
 * handle call site that is linked lazily and kept in the Linkage cells, and each decrypted suffix
 * is cached after its first use.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RateLimiter {
    private static long keySeed;
    private static long primaryKey;
    private static int decryptedCacheSize;
    private static long secondaryKey;
    private static int indexMask;
    private String secondaryReport;
    private final AtomicLong primaryCounter = new AtomicLong();
    private final AtomicLong secondaryCounter = new AtomicLong();
    private String primaryReport;
    private static int encryptedStringCount;
    private static int secondaryIndex;
    private static String[] encryptedStrings;
    private static int indexBase = Integer.reverse(0);
    private static String[] decryptedStrings;
    /**
     * Shared adder passed to the atomic accumulate calls; it is assigned last in the static block.
     */
    private static final LongBinaryOperator sum;

    static {
        // Integer.reverse(-1) is -1 and indexBase is reverse(0) = 0, so the primary suffix index 0
        // & -1 is 0; reverse(MIN_VALUE) is 1, giving the secondary index.
        indexMask = Integer.reverse(-1);
        primaryKey = Long.reverse(3572454272852186556L);
        secondaryIndex = Integer.reverse(Integer.MIN_VALUE);
        secondaryKey = Long.reverse(3572454272852186556L);
        // reverse(1 << 30) moves bit 30 to bit 1, so the cache holds 2 entries.
        decryptedCacheSize = Integer.reverse(1073741824);
        // Shift distances are taken mod 32: >>> 221 is >>> 29, giving 2, and << -221 is << 3,
        // which pushes bit 30 out, giving 0; so this table also has 2 slots, matching the cache.
        encryptedStringCount = (1073741824 >>> 221 | 1073741824 << -221) & ~0;
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // Must run after both arrays exist, since it writes into encryptedStrings.
        initEncryptionKey();
        sum = Long::sum;
    }

    public AtomicLong getPrimaryCounter() {
        return primaryCounter;
    }

    public String getPrimaryReport() {
        return primaryReport;
    }

    public void addPrimary(long toAdd) {
        // A zero amount skips the atomic update, as it would not change the count.
        if (toAdd != 0L) {
            primaryCounter.accumulateAndGet(toAdd, sum);
        }
    }

    // Bootstrap that links call sites to the string decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found static method to the type the call site requests; on failure
            // the message carries the call site name and type.
            return new MutableCallSite(lookup.findStatic(RateLimiter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decode("",
                    (byte) 65, 65), RateLimiter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessageSource.decode("",
                    (byte) 65, 67) + name
                    + TextSource.decodeSeparator("", (byte) 65, 68)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with two fixed constants; the eight bytes of the result become
        // the key.
        long key = seed ^ 0x74L ^ 0x4d663cc153b97072L;
        // A null slot means this index has not been decrypted yet; the cache has 2 slots, so
        // indexes 0 and 1 are the valid ones.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessageSource.decode("",
                        (byte) 126, 69));
            }
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: byte i is (key << 8i) >>> 56, so for key
            // 0x0102030405060708 byte 0 is 0x01 and byte 7 is 0x08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before decryption, and the
            // plaintext is read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public void flushReports() {
        // getAndSet(0) reads and clears in one atomic step, so an add that lands during the flush
        // counts toward the next report instead of being lost.
        primaryReport = StringDecryptor.format(primaryCounter.getAndSet(0L))
                + decryptPrimarySuffix(indexBase & indexMask, primaryKey);
        secondaryReport = StringDecryptor.format(secondaryCounter.getAndSet(0L))
                + decryptSecondarySuffix(secondaryIndex, secondaryKey);
    }

    public AtomicLong getSecondaryCounter() {
        return secondaryCounter;
    }

    public void addSecondary(long toAdd) {
        if (toAdd != 0L) {
            secondaryCounter.getAndAccumulate(toAdd, sum);
        }
    }

    /**
     * Stores keySeed and fills encryptedStrings from the source classes; any failure escapes the
     * static initializer through rethrow.
     */
    private static void initEncryptionKey() {
        try {
            keySeed = 4443493328987081208L;
            long key = keySeed ^ 0x4d663cc153b97072L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] encryptionKey = new byte[8];
            encryptionKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                encryptionKey[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(encryptionKey)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // The index selects which source classes supply the table entries, which a later
            // decrypts.
            for (int decryptedIndex = 0; decryptedIndex < count; decryptedIndex++) {
                switch (decryptedIndex) {
                    case 0:
                        encryptedStrings[0] = EntrySource.decode("",
                                (byte) 46, 66);
                        encryptedStrings[1] = SuffixSource.decode("",
                                (byte) 46, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateSource.decodeFirst("",
                                (byte) 46, 70);
                        encryptedStrings[1] = AlternateSuffixSource.decode("",
                                (byte) 46, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = AlternateSource.decodeSecond("",
                                (byte) 46, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = TextSource.decodeEntry("",
                                (byte) 46, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original throwable unchanged, checked or not, so class
            // initialisation fails with the real cause.
            throw rethrow(thrown);
        }
    }

    public String getSecondaryReport() {
        return secondaryReport;
    }

    /**
     * The unchecked cast to T lets a checked throwable leave without being declared or wrapped;
     * the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site on first use and invokes it
    private static String decryptPrimarySuffix(int index, long seed) {
        // Cell 0 holds this site's CallSite or the LinkageError from linking it; a stored error is
        // rethrown by get on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep publishes with compareAndSet, so if two threads link at once both use
                // whichever result was stored first.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static type (int, long)String exactly, which site already
            // checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap; both suffix methods share it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(RateLimiter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so that, like
                // link errors, they are cached and rethrown by get.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Links the call site on first use and invokes it
    private static String decryptSecondarySuffix(int index, long seed) {
        // Works like decryptPrimarySuffix but uses cell 2, so each suffix has its own call site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one linking result per cell, either a value or an error; cells 0 and 2 are the two
     * call sites and cell 1 is the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            // Reads the cell back rather than returning the new object, since another thread may
            // have won the compareAndSet.
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type, matching bootstrap's parameters;
                // arguments[2] is the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then casts its result to the class in arguments[2] through an identity
         * handle; failures are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is.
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
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used for throwables from invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
