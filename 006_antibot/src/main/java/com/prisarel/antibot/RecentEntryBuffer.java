/*
 * Keeps a fixed-size ring of RecentEntry records in which a name equal to the newest entry's name
 * bumps that entry's counter instead of taking a new slot, and newest-first reads are served by
 * counting back from the write index. All instance state (entries and writeIndex) is touched only
 * inside synchronized methods, so offer, size, entryAt and snapshot see a consistent ring. The
 * static initializer sets the numeric constants first and only then fills the Base64 ciphertext
 * pool, because the loader writes into arrays sized just before it. Text for the bounds errors in
 * entryAt is produced through lazily linked call sites: each site$N method links once through the
 * bootstrap method, caches the outcome in Linkage$, and then calls a method that DES-decrypts a
 * pooled string and caches the plaintext.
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
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instance methods are synchronized on the buffer, while the static fields hold constants and the
 * string pools shared by every instance.
 */
public class RecentEntryBuffer {
    private static long overflowSuffixTextMask;
    private static long keySeed;
    private static int initialCount;
    private static int wrapIndex;
    private static String[] decodedStrings;
    private static int repeatedResult;
    /**
     * Subtracted from writeIndex, or from the array length when writeIndex is 0, to find the slot
     * that offer compares the new name against.
     */
    private static int previousSlotOffset = (262144 >>> 146 | 262144 << -146) & ~0;
    private static int scanStart;
    private static int decodedCount;
    private static long overflowIndexTextMask;
    private static int capacity;
    private static int overflowSuffixTextId;
    private static int emptySize;
    private static int negativeIndexTextId;
    private static long overflowIndexTextKey;
    private static int newestOffset;
    private static int firstSlot;
    private static long negativeIndexTextMask;
    private static long overflowSuffixTextKey;
    private static int storedResult;
    private static int overflowLengthTextId;
    private static int encodedCount;
    private static long negativeIndexTextKey;
    private static long overflowLengthTextMask;
    private static int writeStep;
    private static int lastSlotOffset;
    private static int overflowIndexTextId;
    private static int snapshotStart;
    private static String[] encodedStrings;
    /**
     * Sized from the static capacity, which the static initializer has set before any instance can
     * be constructed.
     */
    private final RecentEntry[] entries = new RecentEntry[RecentEntryBuffer.capacity];
    private static int countStart;
    private static long overflowLengthTextKey;
    /**
     * Index of the next slot to write; between calls it can equal entries.length, and offer
     * redirects that write back to wrapIndex.
     */
    private volatile int writeIndex;

    static {
        repeatedResult = (0 >>> 153 | 0 << -153) & ~0;
        writeStep = Integer.reverse(Integer.MIN_VALUE);
        wrapIndex = Integer.reverse(0);
        initialCount = (2048 >>> 107 | 2048 << -107) & ~0;
        storedResult = Integer.reverse(Integer.MIN_VALUE);
        negativeIndexTextId = Integer.reverse(0);
        // Each key and mask pair is XORed together in entryAt to form the key argument passed to
        // the matching site$N call.
        negativeIndexTextKey = Long.reverse(8458908976294104691L);
        negativeIndexTextMask = Long.reverse(8646911284551352320L);
        overflowIndexTextId = 1 >>> 0 | 1 << -0;
        overflowIndexTextKey = Long.reverse(8458908976294104691L);
        overflowIndexTextMask = Long.reverse(8646911284551352320L);
        overflowLengthTextId = (8 >>> 98 | 8 << -98) & ~0;
        overflowLengthTextKey = Long.reverse(8458908976294104691L);
        overflowLengthTextMask = Long.reverse(8646911284551352320L);
        overflowSuffixTextId = 100663296 >>> 185 | 100663296 << -185;
        overflowSuffixTextKey = Long.reverse(8458908976294104691L);
        overflowSuffixTextMask = Long.reverse(8646911284551352320L);
        newestOffset = 4 >>> 34 | 4 << ~34 + 1;
        firstSlot = 0 >>> 100 | 0 << -100;
        emptySize = (0 >>> 69 | 0 << ~69 + 1) & ~0;
        lastSlotOffset = Integer.reverse(Integer.MIN_VALUE);
        countStart = Integer.reverse(0);
        scanStart = (0 >>> 31 | 0 << ~31 + 1) & ~0;
        snapshotStart = 0 >>> 37 | 0 << -37;
        capacity = (41943040 >>> 214 | 41943040 << ~214 + 1) & ~0;
        decodedCount = Integer.reverse(536870912);
        encodedCount = Integer.reverse(536870912);
        // Both arrays must exist before loadEncodedStrings runs, since it stores into
        // encodedStrings and decodedStrings later serves as the decrypt cache.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    /**
     * Offers a new entry to the buffer. If it matches the most recent entry, increments that entry's counter instead.
     *
     * @param name the name of the entry to offer
     * @return true if a new entry was stored, false if it matched the most recent entry
     */
    public synchronized boolean offer(String name) {
        // When writeIndex is 0 the array length is used as the base, so the lookup lands near the
        // end of the array instead of at a negative index.
        final RecentEntry lastEntry = entries[(writeIndex == 0 ? entries.length : writeIndex) - previousSlotOffset];
        // Only the newest entry is compared, so a name that repeats with other names in between is
        // stored again as a new entry.
        if (lastEntry != null && lastEntry.getName().equals(name)) {
            lastEntry.increment();
            // The result is derived from whether repeatedResult is nonzero, rather than from a
            // literal.
            return repeatedResult != 0;
        }
        // The index is advanced before the bounds check, so a write that would fall past the end
        // is redirected in the next step.
        int i = writeIndex;
        writeIndex += writeStep;
        // Example: with length 8, once writeIndex has reached 8 this write goes to wrapIndex and
        // writeIndex becomes wrapIndex plus writeStep, so the ring keeps overwriting its oldest
        // slots.
        if (i >= entries.length) {
            // wrap around to the start and continue after the slot written now
            i = wrapIndex;
            writeIndex = i + writeStep;
        }
        // Stamps the entry with the current epoch milliseconds and starts its counter at
        // initialCount.
        entries[i] = new RecentEntry(Instant.now().toEpochMilli(), name, initialCount);
        return storedResult != 0;
    }

    /**
     * Derives an 8-byte key from keySeed, prepares a decrypt cipher with a zero IV, and then
     * stores ciphertexts into encodedStrings by chunk number; with chunkCount at 1, the loop runs
     * chunk 0 only.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -3570797113729603922L;
            long key = keySeed ^ 0x5435070ab2832842L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Unpacks the long in big-endian order: byte i takes bits 63-8i down to 56-8i, so
            // 0x0102030405060708 becomes bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int chunkCount = 1;
            for (int chunk = 0; chunk < chunkCount; chunk++) {
                switch (chunk) {
                    case 0:
                        encodedStrings[0] = HeadFragments.decode("",
                                (byte) 73, 69);
                        encodedStrings[1] = SeedFragments.decode("",
                                (byte) 73, 67);
                        encodedStrings[2] = BodyFragments.decode("",
                                (byte) 73, 69);
                        encodedStrings[3] = TailFragments.decode("",
                                (byte) 73, 66);
                        break;
                    case 1:
                        encodedStrings[0] = PrefixFragments.decode("",
                                (byte) 73, 69);
                        encodedStrings[1] = InfixFragments.decode("",
                                (byte) 73, 68);
                        encodedStrings[2] = SuffixFragments.decode("",
                                (byte) 73, 65);
                        encodedStrings[3] = DescriptorFragments.decode("",
                                (byte) 73, 67);
                        break;
                    case 2:
                        encodedStrings[0] = SeedFragments.decodeAlternate("",
                                (byte) 73, 66);
                        break;
                    case 4:
                        encodedStrings[0] = SpareFragments.decode("",
                                (byte) 73, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked exceptions included; because this
            // runs from the static initializer, any failure here aborts class initialization.
            throw rethrow$(thrown);
        }
    }

    /**
     * Gets the number of filled slots in the buffer.
     *
     * @return the number of stored entries
     */
    public synchronized int size() {
        // An empty first slot means nothing has been written yet, since offer fills slots in order
        // starting from the front.
        if (entries[firstSlot] == null) {
            return emptySize;
        }
        // A filled last slot means the ring has wrapped at least once, so every slot holds an
        // entry, because shown code never clears a slot.
        if (entries[entries.length - lastSlotOffset] != null) {
            return entries.length;
        }
        int count = countStart;
        RecentEntry[] buffer = entries;
        int len = buffer.length;
        // Before the first wrap the filled slots form a contiguous prefix, so the first null marks
        // the count.
        for (int i = scanStart; i < len; i++) {
            if (buffer[i] == null) {
                return count;
            }
            count++;
        }
        return count;
    }

    // Decrypts the pooled string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to get the DES key actually used; the
        // plaintext is then cached per index, so later calls skip decryption.
        long derivedKey = key ^ 0x1eL ^ 0x5435070ab2832842L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decode("",
                        (byte) 34, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the pooled ciphertext, decrypts it, and reads the result as UTF-8
            // before caching it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap that binds the call sites to the string decryption method above.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RecentEntryBuffer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorFragments.decodeAlternate("",
                    (byte) 77, 66), RecentEntryBuffer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.decode("",
                    (byte) 77, 65) + name + LinkTypeText.decode("", (byte) 77, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Gets the entry at the specified position, counted back from the most recent one.
     *
     * @param position the position of the entry to get
     * @return the entry at the specified position
     */
    public synchronized RecentEntry entryAt(int position) {
        // Negative positions are rejected up front; the message is built from the decrypted text
        // followed by the position.
        if (position < 0) {
            throw new ArrayIndexOutOfBoundsException(site$0(negativeIndexTextId,
                    negativeIndexTextKey ^ negativeIndexTextMask) + position);
        }
        // Positions at or beyond the array length are rejected, and the message carries both the
        // position and the length.
        if (position >= entries.length) {
            throw new ArrayIndexOutOfBoundsException(site$1(overflowIndexTextId, overflowIndexTextKey ^ overflowIndexTextMask)
                    + position + site$2(overflowLengthTextId, overflowLengthTextKey ^ overflowLengthTextMask) + entries.length
                    + site$3(overflowSuffixTextId, overflowSuffixTextKey ^ overflowSuffixTextMask));
        }
        // Counts back from writeIndex and wraps negative results by adding the length; for
        // example, if writeIndex minus newestOffset is 2 and position is 4, i is -2 and the entry
        // returned is entries[length - 2].
        int i = writeIndex - newestOffset - position;
        return i >= 0 ? entries[i] : entries[entries.length + i];
    }

    /**
     * Creates a snapshot of the buffer, most recent entry first.
     *
     * @return a snapshot of the buffer
     */
    public synchronized RecentEntry[] snapshot() {
        // The size is computed once, so the array length matches the number of filled slots;
        // calling entryAt inside is fine because Java monitors are reentrant.
        int size = size();
        RecentEntry[] snapshot = new RecentEntry[size];
        for (int i = snapshotStart; i < size; i++) {
            snapshot[i] = entryAt(i);
        }
        return snapshot;
    }

    /**
     * The unchecked cast lets any throwable escape without a throws clause, and the declared
     * return type lets callers write throw rethrow$(...) so the compiler treats that path as
     * ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site cell 0 on first use and reuses it afterwards; a LinkageError is cached as
     * well, so every later call rethrows the same error. invokeExact needs the exact (int, long)
     * String type, which type$1 supplies.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once into cell 1, which all four site$N methods share; a
     * reflective lookup failure is converted to the matching LinkageError before it is cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(RecentEntryBuffer.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the decrypt target as seen by callers: (int, long) returning String.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as site$0, but it uses cell 2.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking pattern as site$0, but it uses cell 3.
     */
    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking pattern as site$0, but it uses cell 4.
     */
    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a failed link is
     * replayed and never retried.
     */
    private static final class Linkage$ {
        /**
         * Cells 0, 2, 3 and 4 hold the call sites used by the site$N methods, and cell 1 holds the
         * shared bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // A cell is written only while it is empty, and the result is read back afterwards, so
            // threads racing to link all end up with the first stored result even when theirs
            // differed.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a link failure stays sticky.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap, then checks that the result is a CallSite whose target type equals
         * the requested type in arguments[2]; Errors propagate as they are and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
         * Requires a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters, then passes its result through an identity handle for the class in
         * arguments[2], which converts it to that type.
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

        /**
         * A LinkageError found as the cause is returned directly; otherwise an
         * IncompatibleClassChangeError is replaced by the subtype that matches the exception type,
         * and the cause is set to the original cause or, if there is none, to the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works the same way as rethrow$: it rethrows the target's own exceptions unwrapped from
         * the invokeExact calls.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
