/*
 * Keeps a fixed-size ring buffer of recent joins by name, and folds a repeat of the newest name
 * into that entry's attempt count instead of using a new slot. recordJoin writes at the cursor and
 * wraps lazily. size, getEntry and getEntries read entries back newest first, and all of them
 * synchronize on the instance so a read sees a consistent buffer. The index error messages come
 * from Base64 text that is DES-decrypted on first use and cached. The decryptor is reached through
 * method-handle call sites that are linked once and kept, together with any linkage error, in a
 * shared atomic array.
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

public class RecentJoinLog {
    // Ring buffer of recent joins; cursor is the next slot to write.
    private final TimedAttempt[] entries = new TimedAttempt[RecentJoinLog.capacity];
    /**
     * Volatile so unsynchronized readers see the latest value; every write happens inside the
     * synchronized recordJoin.
     */
    private volatile int cursor;

    public synchronized boolean recordJoin(String name) {
        // Peeks at the slot just before the cursor, which holds the newest entry; when the cursor
        // is 0 the index is counted from the array length, so the peek wraps to the end. Before
        // the first write that slot is null and the name is simply added.
        TimedAttempt last = this.entries[(this.cursor == 0 ? this.entries.length : this.cursor) - stepBack];
        if (last != null && last.getName().equals(name)) {
            // A join by the same name as the newest entry only bumps its counter, so a run of
            // consecutive duplicates occupies one slot.
            last.incrementAttempts();
            return matchedResult != 0;
        }
        int current = this.cursor;
        // The cursor advances before the bounds check, so after the last slot is filled it equals
        // the array length. The wrap to wrapIndex happens only when the next new name arrives,
        // which keeps the newest-entry peek above valid in between.
        this.cursor = current + cursorStep;
        if (current >= this.entries.length) {
            current = wrapIndex;
            this.cursor = current + cursorStep;
        }
        // Each new entry is stamped with the current wall-clock time in epoch milliseconds.
        this.entries[current] = new TimedAttempt(Instant.now().toEpochMilli(), name, entryTag);
        return addedResult != 0;
    }

    private static int stepBack = Integer.reverse(Integer.MIN_VALUE);
    private static int matchedResult = (0 >>> 234 | 0 << ~234 + 1) & ~0;
    private static int cursorStep = Integer.reverse(Integer.MIN_VALUE);
    private static int wrapIndex = 0 >>> 106 | 0 << -106;
    private static int entryTag = 2048 >>> 43 | 2048 << -43;
    private static int addedResult = Integer.reverse(Integer.MIN_VALUE);

    /**
     * These are assigned in the static block below; capacity must be set there before any instance
     * exists, because the entries array is sized from it at construction.
     */
    private static int capacity;
    private static int firstSlot;
    private static int emptySize;
    private static int lastOffset;
    private static int countStart;
    private static int copyStart;
    private static int newestOffset;

    /**
     * Slot and key pairs passed to the four message helpers in getEntry; each A and B pair is
     * XORed together at the call.
     */
    private static int lowIndexSlot;
    private static long lowIndexKeyA;
    private static long lowIndexKeyB;
    private static int highIndexSlot;
    private static long highIndexKey;
    private static int lengthSlot;
    private static long lengthKeyA;
    private static long lengthKeyB;
    private static int closingSlot;
    private static long closingKey;

    /**
     * Decoder state: encodedStrings holds Base64 text filled by loadEncodedStrings, and
     * decodedStrings caches each plaintext under the same index.
     */
    private static long keySeed;
    private static int decodedCount;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        lowIndexSlot = Integer.reverse(0);
        lowIndexKeyA = Long.reverse(1477783042590602958L);
        lowIndexKeyB = Long.reverse(1585267068834414592L);
        highIndexSlot = 262144 >>> 242 | 262144 << ~242 + 1;
        highIndexKey = Long.reverse(180746349907900110L);
        lengthSlot = (32768 >>> 238 | 32768 << ~238 + 1) & ~0;
        lengthKeyA = Long.reverse(1477783042590602958L);
        lengthKeyB = Long.reverse(1585267068834414592L);
        closingSlot = Integer.reverse(-1073741824);
        closingKey = Long.reverse(180746349907900110L);
        newestOffset = Integer.reverse(Integer.MIN_VALUE);
        firstSlot = (0 >>> 6 | 0 << ~6 + 1) & ~0;
        emptySize = 0 >>> 170 | 0 << ~170 + 1;
        lastOffset = Integer.reverse(Integer.MIN_VALUE);
        countStart = Integer.reverse(0);
        copyStart = Integer.reverse(0);
        capacity = Integer.reverse(1342177280);
        decodedCount = 134217728 >>> 25 | 134217728 << ~25 + 1;
        encodedCount = Integer.reverse(536870912);
        // Both arrays are created before loadEncodedStrings runs, because it writes into
        // encodedStrings by index.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    /**
     * Builds a snapshot newest first by calling getEntry for each position below the current size;
     * the nested synchronized calls reuse the same monitor, so nothing can change mid-copy.
     */
    public synchronized TimedAttempt[] getEntries() {
        int size = size();
        TimedAttempt[] copy = new TimedAttempt[size];
        for (int i = copyStart; i < size; i++) {
            copy[i] = getEntry(i);
        }
        return copy;
    }

    public synchronized int size() {
        // An empty first slot means nothing has been written yet, because writes fill slots from
        // the start.
        if (this.entries[firstSlot] == null) {
            return emptySize;
        }

        // A filled slot near the end means the buffer has reached capacity at least once, so every
        // slot is in use.
        if (this.entries[this.entries.length - lastOffset] != null) {
            return this.entries.length;
        }

        // Before the first wrap the filled slots form a prefix, so counting up to the first null
        // gives the size.
        int size = countStart;
        for (TimedAttempt element : this.entries) {
            if (element == null) {
                break;
            }

            size++;
        }
        return size;
    }

    public synchronized TimedAttempt getEntry(int index) {
        if (index < 0) {
            // Both messages are built from decrypted text around the offending index and, for the
            // upper bound, the array length.
            throw new ArrayIndexOutOfBoundsException(lowIndexText(lowIndexSlot, lowIndexKeyA ^ lowIndexKeyB) + index);
        } else if (index > this.entries.length) {
            throw new ArrayIndexOutOfBoundsException(highIndexText(highIndexSlot, highIndexKey) + index
                    + lengthText(lengthSlot, lengthKeyA ^ lengthKeyB) + this.entries.length
                    + closingText(closingSlot, closingKey));
        }

        // Index 0 is the newest entry, and larger indexes go back in time; a negative position
        // wraps by adding the length. For example, with a length of 10, cursor minus newestOffset
        // equal to 1, and index 3, i is -2 and slot 8 is returned.
        int i = this.cursor - newestOffset - index;
        return (i >= 0) ? this.entries[i] : this.entries[this.entries.length + i];
    }

    /**
     * Fills encodedStrings once during class initialization; any failure is rethrown unchecked,
     * which makes class initialization fail.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = 8317776048360276264L;
            long keyBits = keySeed ^ 0x569ce2f4d3f3808bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits keyBits into eight bytes, most significant first; for instance
            // 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1, only the case 0 branch executes.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = TextVault.unwrap("",
                                (byte) 33, 69);
                        encodedStrings[1] = TextStore.unwrap("",
                                (byte) 33, 69);
                        encodedStrings[2] = TextPool.unmask("",
                                (byte) 33, 66);
                        encodedStrings[3] = TextBank.unscramble("",
                                (byte) 33, 67);
                        break;
                    case 1:
                        encodedStrings[0] = TextArchive.decode("",
                                (byte) 33, 65);
                        encodedStrings[1] = TextRegistry.unscramble("",
                                (byte) 33, 67);
                        encodedStrings[2] = TextArchive.restore("",
                                (byte) 33, 70);
                        encodedStrings[3] = TextVault.decode("",
                                (byte) 33, 65);
                        break;
                    case 2:
                        encodedStrings[0] = TextLedger.unwrap("",
                                (byte) 33, 69);
                        break;
                    case 4:
                        encodedStrings[0] = TextCatalog.unwrap("",
                                (byte) 33, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the encoded string at the given slot.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts lazily and memoizes: the first call for an index builds a DES key from the
        // adjusted key bits, Base64-decodes the stored text, decrypts it, reads it as UTF-8 and
        // caches it, and later calls return the cached string.
        long keyBits = key ^ 0x68L ^ 0x569ce2f4d3f3808bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDepot.decode("",
                        (byte) 57, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // This assumes loadEncodedStrings has already filled this index; the check and store
            // are not synchronized, so concurrent first calls may each decrypt the same value.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap that links the message call sites to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class with the descriptor-derived type, adapts it
            // to the requested type with asType, and wraps it in a MutableCallSite. Any lookup
            // failure becomes a RuntimeException whose message carries the requested name and
            // type.
            return new MutableCallSite(lookup.findStatic(RecentJoinLog.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextReserve.reveal("",
                    (byte) 121, 68), RecentJoinLog.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextVault.decode("",
                    (byte) 121, 65) + name + TextCatalog.restore("", (byte) 121, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, since the cast to T is erased.
     * The RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
     * sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lowIndexText(int slot, long key) {
        // Cell 0 belongs to this helper; the other message helpers use cells 2 to 4 and the
        // bootstrap handle uses cell 1, so each index must stay unique.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // On first use the call site is linked through the bootstrap handle, and any
                // LinkageError is stored so later calls rethrow the same error rather than
                // relinking.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long) to String type, which site verified
            // against decryptType when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1. A reflective failure is
     * converted to the matching LinkageError and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(RecentJoinLog.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature: lookup, name and requested type in, an Object call site
     * out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that every message call site must expose.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String highIndexText(int slot, long key) {
        // Same link-once pattern as lowIndexText, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lengthText(int slot, long key) {
        // Same link-once pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String closingText(int slot, long key) {
        // Same link-once pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error that linking raised.
    private static final class Linkage {
        /**
         * One cell per linked site or handle; the five indexes are fixed by the helper methods
         * above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to link wins; a losing thread drops
            // its own result and returns the stored one, so all callers share a single value or
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linking failure is rethrown on every access instead of retrying.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2]. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then runs the
         * result through an identity handle of the class in arguments[2], which casts it to that
         * type.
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
         * Maps a reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError, or returns its cause directly when that cause is already a
         * LinkageError.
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
            // The cause chain keeps the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so a Throwable from invokeExact reaches the
         * caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
