/*
 * Keeps a fixed-size circular buffer of LoginAttempt records for the plugin. When the newest
 * record has the same username, recordMessage raises that record's attempt count; otherwise it
 * writes a new record at the cursor and moves the cursor on. The methods size, entryAt and
 * snapshot read the buffer back relative to the cursor. All instance methods lock the instance.
 * The static initializer sets every constant and fills encodedStrings before any instance can
 * exist. The texts of entryAt's exceptions come from invokeDecrypt0 to invokeDecrypt3, which
 * lazily link call sites through bootstrap to a method that decrypts and caches entries of
 * encodedStrings.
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

// This class is used to store rolling usernames
public class StringFilter {
    private static int offset = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Base64 ciphertexts that a decrypts by index; filled by initStrings during static
     * initialization.
     */
    private static String[] encodedStrings;
    private static int indexStep;
    private static int cacheSize;
    private static long keyB;
    private static long keyA;
    private static int lastOffset;
    private static int countBase;
    private static int startIndex;
    private static int capacity;
    private static int duplicateResult = Integer.reverse(0);
    private static long cipherKey;
    private static long keyC;
    private static int zeroIndex;
    private static int seedInt;
    private static long seedLong;
    private static int cursorStep = 67108864 >>> 154 | 67108864 << -154;
    private static int wrapIndex = Integer.reverse(0);
    private static int emptySize;
    private static int addResult;
    /**
     * Per-index cache of decrypted texts, sized by cacheSize; a null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Sized from the static capacity, which the static initializer sets before any instance is
     * built; slots are filled and reused, never cleared.
     */
    private final LoginAttempt[] entries = new LoginAttempt[capacity];
    private static int seedIntB;
    private static int firstIndex;
    private static int initialFlag = (8 >>> 3 | 8 << -3) & ~0;
    private static long keyD;
    /**
     * Index of the next slot recordMessage will write; it always stays within the array after a
     * wrap.
     */
    private volatile int cursor;
    private static int seedIntC;
    private static long keyE;
    private static int siteIndex;
    private static int stringCount;

    /**
     * Builds a MutableCallSite for a static method of this class named by the single byte 'a',
     * using a descriptor produced by StringDecoderJ, adapted to the requested type;
     * CallSiteLinkage.site then checks the target's type against that request.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(StringFilter.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decode("", (byte) 29, 0x43), StringFilter.class.getClassLoader()))
                            .asType(type)
            );
        }
        catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original as its cause.
            throw new RuntimeException(StringDecoder12.decode("", (byte) 29, 0x45) + name + StringDecoder05.decode("", (byte) 29, 0x42) + type.toString(), e);
        }
    }

    /**
     * Counts filled slots without a stored counter; this relies on slots filling in order from the
     * start of the array and never being cleared.
     */
    public synchronized int size() {
        if (this.entries[firstIndex] == null)
            return emptySize;
        // A filled slot near the end means the buffer has wrapped at least once, so every slot
        // holds a record.
        if (this.entries[this.entries.length - lastOffset] != null)
            return this.entries.length;
        int count = countBase;
        LoginAttempt[] array = this.entries;
        int length = array.length;
        // Before the first wrap, filled slots form an unbroken run from the start, so the first
        // null ends the count.
        for (int index = startIndex; index < length && array[index] != null; ++index) {
            ++count;
        }
        return count;
    }

    /**
     * Reads the record that is index places back from the cursor, so 0 is the slot nearest the
     * write position.
     */
    public synchronized LoginAttempt entryAt(int index) {
        if (index < 0)
            throw new ArrayIndexOutOfBoundsException(invokeDecrypt0(seedInt, seedLong) + index);
        if (index > this.entries.length)
            throw new ArrayIndexOutOfBoundsException(invokeDecrypt1(siteIndex, keyA) + index + invokeDecrypt2(seedIntB, keyB ^ keyC) + this.entries.length + invokeDecrypt3(seedIntC, keyE ^ keyD));
        // A negative position wraps around: for example, with length 8 and cursor - indexStep -
        // index = -3, it reads entries[5].
        int position = this.cursor - indexStep - index;
        return position >= 0 ? this.entries[position] : this.entries[this.entries.length + position];
    }

    /**
     * Builds a decrypting cipher from a key derived from cipherKey, then fills encodedStrings by
     * part number; any failure is rethrown unchanged through rethrow.
     */
    private static void initStrings() {
        try {
            cipherKey = -144733486294235167L;
            long key = cipherKey ^ 0x588858996c044e01L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The 64-bit key is split into 8 bytes, most significant first; for example,
            // 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56 & 255L);
            for (int index = 1; index < keyBytes.length; ++index) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56 & 255L);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is 8 bytes to match the cipher's block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int part = 0; part < count; part++) {
                switch (part) {
                    case 0:
                        // Part 0 fills the first four slots of encodedStrings, which stringCount
                        // must leave room for.
                        encodedStrings[0] = StringDecoder10.decode("", (byte) 8, 0x45);
                        encodedStrings[0 + 1] = StringDecoder103.decode("", (byte) 8, 0x41);
                        encodedStrings[0 + 1 + 1] = StringDecoder7.decode("", (byte) 8, 0x46);
                        encodedStrings[0 + 1 + 0b1 + 1] = StringDecoder12.decodeVariant("", (byte) 8, 0x46);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder1.decode("", (byte) 8, 0x45);
                        encodedStrings[0 + 1] = StringDecoder.decode("", (byte) 8, 0x44);
                        encodedStrings[0 + 1 + 1] = StringDecoder10.decodeVariant("", (byte) 8, 0x42);
                        encodedStrings[0 + 1 + 0b1 + 1] = StringDecoder12.decodeOther("", (byte) 8, 0x43);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder01.decode("", (byte) 8, 0x44);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder9.decode("", (byte) 8, 0x44);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Declared as a return value so the catch block can end with throw and satisfy flow
            // analysis.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns duplicateResult != 0 when it merges into the newest record and addResult != 0 when
     * it adds a new one.
     */
    public synchronized boolean recordMessage(String username) {
        // The newest record sits just before the cursor; when the cursor is 0, the array length is
        // used as the base, so the lookup wraps to the slot near the end.
        LoginAttempt last = this.entries[(this.cursor == 0 ? this.entries.length : this.cursor) - offset];
        if (last != null && last.getUsername().equals(username)) {
            last.incrementAttempts();
            return duplicateResult != 0;
        } else {
            int slot;
            // The slot is read first, and then the cursor advances by cursorStep, so the write
            // goes to the old cursor position.
            this.cursor = (slot = this.cursor) + cursorStep;
            // Once the old position runs past the array, both the slot and the cursor reset to
            // wrapIndex, and the oldest records start to be overwritten.
            if (slot >= this.entries.length)
                this.cursor = slot = wrapIndex;
            // Each new record is stamped with the current wall-clock time in epoch milliseconds.
            this.entries[slot] = new LoginAttempt(Instant.now().toEpochMilli(), username, initialFlag);
            return addResult != 0;
        }
    }

    /**
     * Java monitors are reentrant, so the nested calls to size and entryAt run under the same
     * lock, and the copy cannot interleave with recordMessage.
     */
    public synchronized LoginAttempt[] snapshot() {
        int size = this.size();
        LoginAttempt[] result = new LoginAttempt[size];
        // The result runs from the slot nearest the cursor outward, in the order that entryAt's
        // indexing gives.
        for (int index = zeroIndex; index < size; index++)
            result[index] = this.entryAt(index);
        return result;
    }

    // Decrypts and caches an encoded string; resolved by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with a fixed value and then with the same mask initStrings
        // uses, and this yields the DES key for this lookup.
        seed ^= 0b1001111L;
        long key = seed ^ 0x588858996c044e01L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory is replaced by a RuntimeException
                // that does not carry the original cause.
                throw new RuntimeException(StringDecoder15.decode("", (byte) '0', 0x41));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56 & 255L);
            for (int position = 1; position < keyBytes.length; ++position) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56 & 255L);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    static {
        // The field initializers above this block run first, in textual order, and then these
        // assignments run; capacity must be set here before any instance allocates entries.
        addResult = Integer.reverse(Integer.MIN_VALUE);
        seedInt = 0 >>> 4 | 0 << ~4 + 1;
        seedLong = Long.reverse(8493835474357698495L);
        siteIndex = Integer.reverse(Integer.MIN_VALUE);
        keyA = Long.reverse(8493835474357698495L);
        seedIntB = Integer.reverse(1073741824);
        keyB = Long.reverse(-8655871906669150273L);
        keyC = Long.reverse(-1008806316530991104L);
        seedIntC = 50331648 >>> 120 | 50331648 << ~120 + 1;
        keyE = Long.reverse(-8655871906669150273L);
        keyD = Long.reverse(-1008806316530991104L);
        indexStep = Integer.reverse(Integer.MIN_VALUE);
        firstIndex = (0 >>> 81 | 0 << -81) & ~0;
        emptySize = 0 >>> 254 | 0 << ~254 + 1;
        lastOffset = Integer.reverse(Integer.MIN_VALUE);
        countBase = (0 >>> 49 | 0 << -49) & ~0;
        startIndex = (0 >>> 76 | 0 << ~76 + 1) & ~0;
        zeroIndex = Integer.reverse(0);
        capacity = Integer.reverse(1342177280);
        cacheSize = Integer.reverse(536870912);
        stringCount = Integer.reverse(536870912);
        // Both arrays must exist before initStrings writes into encodedStrings, or it would throw
        // a NullPointerException.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[stringCount];
        initStrings();
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, leaves here without
     * wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links lazily in cell 0 and keeps the first result; a LinkageError is stored too, so every
     * later call fails the same way instead of retrying.
     */
    private static String invokeDecrypt0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) returning String; site has already
            // checked that the call site's target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in cell 1, which all four invokeDecrypt methods share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(StringFilter.class, "", bootstrapType()),
                        null
                );
            }
            catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so that it
                // can be stored and thrown again.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature (Lookup, String, MethodType) returning Object that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type that each linked call site must expose, and the one invokeExact is called with.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linkage pattern as invokeDecrypt0, using cell 2.
     */
    private static String invokeDecrypt1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linkage pattern as invokeDecrypt0, using cell 3.
     */
    private static String invokeDecrypt2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linkage pattern as invokeDecrypt0, using cell 4.
     */
    private static String invokeDecrypt3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds a once-only result for each cell: either the linked object or the LinkageError raised
     * while linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 1 holds the bootstrap handle, and cells 0, 2, 3 and 4 hold the call sites for
         * invokeDecrypt0 to invokeDecrypt3.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first thread's result win; the value read back may come
            // from another thread, so all callers share one outcome.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call rather than cleared.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), so arguments[2] is the requested
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // Rejects a call site whose target type differs from the request, because
                // invokeExact would fail on it later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // An identity handle of the class in arguments[2] casts the bootstrap's result to
                // that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is reused; otherwise the exception type picks the
         * error, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // Keeps the deepest available cause so that the original reflective failure stays
            // visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same erasure-based rethrow as the outer class's rethrow, used when invoking a call
         * site's target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
