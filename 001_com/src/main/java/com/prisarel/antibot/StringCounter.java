/*
 * Keeps a fixed-size ring of TimedCounter entries, newest first, and counts repeats when the same
 * name is pushed twice in a row. push writes at writeIndex and wraps to slot 0, while getEntry,
 * getEntries and size read the ring back relative to writeIndex; all four synchronize on the
 * instance. The static fields hold small integers that the static initializer computes from bit
 * expressions, and these drive the indexing. The exception messages in getEntry come from a pool
 * of Base64 strings, decrypted on demand through lazily linked method handles whose links are
 * cached in CallSiteLinker slots.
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
 * Storage class for TimedCounters
 */
public class StringCounter {

    /**
     * Step added to writeIndex on each new entry: 1024>>>10 is 1 and 1024<<22 overflows to 0, so
     * the initializer sets it to 1.
     */
    private static int writeStep;
    private static int indexMask;
    /**
     * 8388608 is 2^23, and the shift counts reduce mod 32 to 23 and 9, so this is 1|0 = 1; push
     * peeks at the slot one before writeIndex.
     */
    private static int peekOffset = 8388608 >>> 55 | 8388608 << ~55 + 1;
    /**
     * Evaluates to 0, so push returns false when it only counts a repeat.
     */
    private static int returnFlag = (0 >>> 176 | 0 << ~176 + 1) & ~0;
    private static int startIndex;
    private static int baseSize;
    private static int encryptedCount;
    private static int decryptedCount;
    private static int indexOffset;
    private static int ioOffset;
    private static int zeroIndex;
    private static int negIndexHint;
    /**
     * Slot for the next new entry; the newest entry is at writeIndex-1, and 0 means the newest is
     * in the last slot or the ring is empty.
     */
    private volatile int writeIndex;
    private static int added;
    private static int wrapIndex;
    private static int entryKind;
    private static int tailOffset;
    private static int headIndex;
    private static int emptySize;
    private static int sizeOffset;
    private static int sizeBits;
    private static int capacity;
    /**
     * Ring storage, sized to capacity once in the constructor and never resized; slots fill from 0
     * upward before the first wrap.
     */
    private final TimedCounter[] entries;
    private static long timeSeed;
    private static long seedLong;
    private static long keyLong;
    private static long hashLong;
    private static long keyBits;
    /**
     * Base64 ciphertext per string id; decryptedStrings caches the plain text for the same id.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    static {
        // Shift counts in these expressions are taken mod 32, e.g. 65536>>>16 gives 1, and
        // Integer.reverse mirrors bits, so reverse(MIN_VALUE) is 1 and reverse(1073741824) is 2.
        writeStep = 1024 >>> 106 | 1024 << -106;
        wrapIndex = Integer.reverse(0);
        entryKind = 65536 >>> 80 | 65536 << ~80 + 1;
        added = Integer.reverse(Integer.MIN_VALUE);
        ioOffset = 0 >>> 14 | 0 << ~14 + 1;
        indexMask = Integer.reverse(-1);
        seedLong = Long.reverse(3036226813601365917L);
        negIndexHint = Integer.reverse(Integer.MIN_VALUE);
        keyLong = Long.reverse(3036226813601365917L);
        sizeBits = Integer.reverse(1073741824);
        hashLong = Long.reverse(3036226813601365917L);
        indexOffset = (3 >>> 128 | 3 << ~128 + 1) & ~0;
        timeSeed = Long.reverse(3036226813601365917L);
        sizeOffset = Integer.reverse(Integer.MIN_VALUE);
        headIndex = (0 >>> 254 | 0 << ~254 + 1) & ~0;
        emptySize = (0 >>> 11 | 0 << ~11 + 1) & ~0;
        tailOffset = (16777216 >>> 216 | 16777216 << ~216 + 1) & ~0;
        baseSize = Integer.reverse(0);
        startIndex = Integer.reverse(0);
        zeroIndex = Integer.reverse(0);
        // 1342177280 has bits 30 and 28 set, which reverse to bits 1 and 3, so each ring has 10
        // slots.
        capacity = Integer.reverse(1342177280);
        decryptedCount = (8192 >>> 235 | 8192 << ~235 + 1) & ~0;
        encryptedCount = Integer.reverse(536870912);
        // Both arrays must exist before initStrings runs, because it writes ids 0 to 3 into
        // encryptedStrings; each array has 4 slots.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Links a MutableCallSite to a static method of this class, found by name and descriptor and
     * adapted with asType to the requested type; any lookup failure becomes a RuntimeException
     * naming the site and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    StringCounter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorStrings.decode("", (byte) 32, 68), StringCounter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureStrings.decode("", (byte) 32, 68) + name
                    + LinkTypeStrings.unmask("", (byte) 32, 70) + type.toString(), e);
        }
    }

    /**
     * Each instance owns its own all-null array; writeIndex starts at 0, so the first push writes
     * slot 0.
     */
    public StringCounter() {
        entries = new TimedCounter[capacity];
    }

    /**
     * Gets the TimedCounter at the given index.
     * @param index The index of entry to get. The first (newest) entry is 0
     */
    public synchronized TimedCounter getEntry(int index) {
        // Messages come from pooled strings through the stringSite methods and are only built when
        // the index is rejected.
        if (index < 0) throw new ArrayIndexOutOfBoundsException(stringSite0(ioOffset & indexMask, seedLong) + index);
        else if (index > entries.length) throw new ArrayIndexOutOfBoundsException(stringSite1(negIndexHint, keyLong) + index + stringSite2(sizeBits, hashLong) + entries.length + stringSite3(indexOffset, timeSeed));
        // With writeIndex 3, index 0 maps to slot 2 (newest) and index 4 maps to -2, which the
        // next line turns into slot 8 of a 10-slot ring.
        int arrIndex = writeIndex - sizeOffset - index;
        return arrIndex >= 0 ? entries[arrIndex] : entries[entries.length + arrIndex];
    }

    // Decrypts the pooled string at the given index once and caches it
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is the caller's seed mixed with two fixed constants, so each id
        // decrypts only with its matching seed.
        final long _seed = seed ^ 0x58L ^ 0x572bad4bf95df260L;
        if (decryptedStrings[id] == null) {
            Cipher decryptor = null;
            SecretKeyFactory factory = null;

            try {
                decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureStrings.restore("", (byte) 87, 67));
            }

            // Splits the 64-bit value into 8 bytes, most significant first, as DESKeySpec reads
            // its key from the first 8 bytes.
            final byte[] restored = new byte[] { (byte)(_seed >>> 56 & 0xFF), (byte)(_seed >> 48 & 0xFF), (byte)(_seed >> 40 & 0xFF), (byte)(_seed >> 32 & 0xFF), (byte)(_seed >> 24 & 0xFF), (byte)(_seed >> 16 & 0xFF), (byte)(_seed >> 8 & 0xFF), (byte)(_seed & 0xFF) };

            final java.security.spec.KeySpec keySpec = new DESKeySpec(restored);
            // A zero IV is used, matching how initStrings sets up its own cipher.
            decryptor.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

            // Decoding happens only on the first call for an id; later calls return the cached
            // text and ignore the seed.
            decryptedStrings[id] = new String(decryptor.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    private static void initStrings() {
        try {
            keyBits = -5044704128159497204L;
            long tmpKey = keyBits;
            // Derived the same way as in a(), so the key bytes come from keyBits XOR the shared
            // constant.
            final long encSeed = tmpKey ^ 0x572bad4bf95df260L;
            Cipher decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            final byte[] restored2 = new byte[] { (byte)(encSeed >>> 56 & 0xFF), (byte)(encSeed >> 48 & 0xFF), (byte)(encSeed >> 40 & 0xFF), (byte)(encSeed >> 32 & 0xFF), (byte)(encSeed >> 24 & 0xFF), (byte)(encSeed >> 16 & 0xFF), (byte)(encSeed >> 8 & 0xFF), (byte)(encSeed & 0xFF) };

            final java.security.spec.KeySpec keySpec2 = new DESKeySpec(restored2);
            decryptor.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec2), new IvParameterSpec(new byte[8]));

            // The loop runs only with i = 0, so case 0 fills ids 0 to 3.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = FirstPoolStrings.decode("", (byte) 26, 68);
                        encryptedStrings[1] = SecondPoolStrings.expand("", (byte) 26, 69);
                        encryptedStrings[2] = ThirdPoolStrings.expand("", (byte) 26, 69);
                        encryptedStrings[3] = FourthPoolStrings.decode("", (byte) 26, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = AltFirstPoolStrings.expand("", (byte) 26, 69);
                        encryptedStrings[1] = AltSecondPoolStrings.restore("", (byte) 26, 67);
                        encryptedStrings[2] = FirstPoolStrings.restore("", (byte) 26, 67);
                        encryptedStrings[3] = AltFourthPoolStrings.unmask("", (byte) 26, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = SecondPoolStrings.unpack("", (byte) 26, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = SparePoolStrings.unpack("", (byte) 26, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Throws the original Throwable unchanged, checked or not; from the static initializer
            // it surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Get an array of all entries in the array. The first (newest) entry is 0
     */
    public synchronized TimedCounter[] getEntries() {
        // The array is sized from size() first, then filled newest-first through getEntry, so the
        // result is a snapshot taken under the lock.
        int size = size();
        TimedCounter[] entries = new TimedCounter[size];
        for (int i = zeroIndex; i < size; i++) entries[i] = getEntry(i);
        return entries;
    }

    /**
     * Adds a new entry.
     * Returns true if an entry was added, and false if the entry was of the same name as the previous one.
     * @param name The name of the entry
     */
    public synchronized boolean push(String name) {
        // Reads the newest entry; when writeIndex is 0 it reads the last slot, which is null on an
        // empty ring, so the else branch runs.
        TimedCounter latest = entries[(writeIndex == 0 ? entries.length : writeIndex) - peekOffset];
        // Only a repeat of the newest name is merged; a name seen earlier but not last creates a
        // new entry.
        if (latest != null && latest.getName().equals(name)) {
            latest.incrementAttempts();
            return returnFlag != 0;
        } else {
            int i = writeIndex;
            writeIndex+=writeStep;
            // After slot 9 of a 10-slot ring is written, writeIndex is 10; the next new entry goes
            // to slot 0 and writeIndex becomes 1, overwriting the oldest entry.
            if (i >= entries.length) {
                i = wrapIndex;
                writeIndex = i + writeStep;
            }
            // entryKind evaluates to 1 and is passed as the third constructor argument.
            entries[i] = new TimedCounter(Instant.now().toEpochMilli(), name, entryKind);
            // added is 1, so this returns true.
            return added != 0;
        }
    }

    /**
     * Returns the number of entries in this array.
     */
    public synchronized int size() {
        // Because slots fill in order from 0, an empty slot 0 means nothing was pushed, and a
        // filled last slot means the ring is full.
        if (entries[headIndex] == null) return emptySize;
        else if (entries[entries.length - tailOffset] != null) return entries.length;
        else {
            int size = baseSize;
            TimedCounter[] entries = this.entries;
            // Before the first wrap the filled slots form a prefix, so counting stops at the first
            // null.
            for (int i = startIndex, len = entries.length;i < len;i++) if (entries[i] != null) size++; else break;
            return size;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links call-site slot 0 on first use and reuses it afterwards; a LinkageError is cached too,
     * so every later call rethrows it.
     */
    private static String stringSite0(int keyInt, long keyLng) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            Object link;
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinker.keep(0, null, err);
            }
            linker = (CallSiteLinker) link;
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String, which
            // CallSiteLinker.site checks before the site is stored.
            return (java.lang.String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(keyInt, keyLng);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method with the (Lookup, String, MethodType) to
     * Object signature that the call sites need.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            Object link;
            try {
                MethodType mt = MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
                MethodHandle raw = MethodHandles.lookup().findStatic(StringCounter.class, "", mt);
                link = CallSiteLinker.keep(1, raw, null);
            } catch (ReflectiveOperationException origin) {
                // A reflective lookup failure is stored as the matching LinkageError, so later
                // calls fail the same way without another lookup.
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(origin));
            } catch (LinkageError err) {
                link = CallSiteLinker.keep(1, null, err);
            }
            linker = (CallSiteLinker) link;
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Same lazy linking as stringSite0, using slot 2.
     */
    private static String stringSite1(int keyInt, long keyLng) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            Object link;
            try {
                link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinker.keep(2, null, err);
            }
            linker = (CallSiteLinker) link;
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(keyInt, keyLng);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    /**
     * Same lazy linking as stringSite0, using slot 3.
     */
    private static String stringSite2(int keyInt, long keyLng) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            Object link;
            try {
                link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinker.keep(3, null, err);
            }
            linker = (CallSiteLinker) link;
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(keyInt, keyLng);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    /**
     * Same lazy linking as stringSite0, using slot 4.
     */
    private static String stringSite3(int keyInt, long keyLng) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            Object link;
            try {
                link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallSiteLinker.keep(4, null, err);
            }
            linker = (CallSiteLinker) link;
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(keyInt, keyLng);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so each link is
     * attempted once per slot.
     */
    private static final class CallSiteLinker {
        /**
         * Five slots: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when threads race, and every caller gets
            // back whatever is in the slot.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is rethrown on every access rather than retrying the link.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object ... arguments) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals arguments[2], the
                // requested MethodType; otherwise linking fails.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object ... arguments) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException origin) {
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // it is.
            if (origin.getCause() instanceof LinkageError) return (LinkageError)origin.getCause();
            LinkageError replacement = new IncompatibleClassChangeError(origin.getMessage());
            if (origin instanceof IllegalAccessException) replacement = new IllegalAccessError(origin.getMessage());
            if (origin instanceof NoSuchMethodException) replacement = new NoSuchMethodError(origin.getMessage());
            if (origin instanceof NoSuchFieldException) replacement = new NoSuchFieldError(origin.getMessage());
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            replacement.initCause(origin.getCause() == null ? origin : origin.getCause());
            return replacement;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
