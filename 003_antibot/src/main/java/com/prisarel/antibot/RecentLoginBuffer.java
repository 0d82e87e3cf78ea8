/*
 * Keeps a fixed ring of the most recent login names with their timestamps, folding an immediate
 * repeat of the last name into that entry instead of adding a new one. recordName writes, while
 * entryAt, size and toArray read with the newest entry first. All four synchronize on the
 * instance, so toArray's nested calls see one state. The static initializer computes the constants
 * that fix capacity, step and return values, then loads the string table that entryAt uses for its
 * out-of-range messages. Those messages come through call sites that are linked on first use and
 * cached per slot in CallSiteCell.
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

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class RecentLoginBuffer {

    /**
     * Capacity is sizeLimit, which the static initializer sets to Integer.reverse(1342177280),
     * i.e. 10; class initialization finishes before any instance exists, so the value is set by
     * the time this runs.
     */
    private final ConnectionAttempt[] entries = new ConnectionAttempt[sizeLimit];

    /**
     * Next slot to write, in the range 0 to length; it may equal length until the next new name
     * wraps it back to 0.
     */
    private volatile int writeIndex;

    public synchronized boolean recordName(final String name) {
        // Reads the slot just before writeIndex, wrapping to the last slot when writeIndex is 0
        // (sentinel is 1); on an empty buffer that slot is null, so the first name is always
        // added.
        ConnectionAttempt lastAttempt = entries[(writeIndex == 0 ? entries.length : writeIndex) - sentinel];
        if (lastAttempt != null && lastAttempt.getName().equals(name)) {
            // A run of one name occupies a single entry, but alternating names each take a new
            // slot because only the newest entry is compared.
            lastAttempt.advance();
            // touchResult is 0, so a repeated name returns false.
            return touchResult != 0;
        }

        int currentWriteIndex = writeIndex;
        writeIndex = currentWriteIndex + stepSize;
        
        // Wrapping is lazy: writeIndex may reach length after the last slot is filled, and only
        // the next new name moves it back. With capacity 10 and writeIndex 10, this write goes to
        // slot 0, overwriting the oldest entry, and leaves writeIndex at 1.
        if (currentWriteIndex >= entries.length) {
            currentWriteIndex = wrapIndex;
            writeIndex = currentWriteIndex + stepSize;
        }
        // initialSpan is 1, so a new entry starts at that count with the current epoch
        // milliseconds.
        entries[currentWriteIndex] = new ConnectionAttempt(Instant.now().toEpochMilli(), name, initialSpan);

        // addResult is 1, so a newly added name returns true.
        return addResult != 0;
    }

    /**
     * Index 0 is the newest entry, 1 the one before it, and so on around the ring.
     */
    public synchronized ConnectionAttempt entryAt(final int index) {
        // The exception messages are built from decrypted table text with the index and length
        // appended.
        if (index < 0)
            throw new ArrayIndexOutOfBoundsException(decryptSite0(zeroIndex, seedH) + index);
        
        int length = entries.length;
        if (index > length)
            throw new ArrayIndexOutOfBoundsException(decryptSite1(indexD & maskB, keyA) + index + decryptSite2(maskC, keyC ^ keyD) + length + decryptSite3(mask1, keyB));

        // entries are counted backwards from the most recently written slot
        int relativeIndex = (writeIndex - headOffset) - index;
        // Example: capacity 10, writeIndex 3 and index 5 give relative index -3, which is read
        // from slot 7.
        return (relativeIndex >= 0) ? entries[relativeIndex] : entries[length + relativeIndex];
    }

    /**
     * Relies on slots filling from 0 upward until the first wrap, after which no slot becomes null
     * again.
     */
    public synchronized int size() {
        // An empty slot 0 means nothing has been recorded yet (firstIndex and emptySize are both
        // 0).
        if (entries[firstIndex] == null) {
            return emptySize;
        } else if (entries[(entries.length - secondIndex)] != null) {
            return entries.length;
        }
        
        int i = baseSize;
        ConnectionAttempt[] localEntries = entries;
        int length = localEntries.length;
        // Otherwise the filled slots form a prefix, so counting stops at the first null.
        for (int j = scanStart; j < length; j++) {
            ConnectionAttempt entry = localEntries[j];
            if (entry == null) return i;
            i++;
        }
        return i;
    }

    /**
     * Holds the lock while the nested calls reenter it, so size and entries cannot change in the
     * middle of the copy.
     */
    public synchronized ConnectionAttempt[] toArray() {
        ConnectionAttempt[] attempts = new ConnectionAttempt[size()];
        for (int i = copyStart; i < attempts.length; ++i) {
            attempts[i] = entryAt(i);
        }
        return attempts;
    }

    /**
     * Set at declaration, before the static block runs; Integer.reverse(Integer.MIN_VALUE) is 1.
     */
    private static int sentinel = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroIndex;
    private static long seedH;
    private static int indexD;
    private static int maskB;
    private static long keyA;
    private static int maskC;
    private static long keyC;
    private static long keyD;
    private static int mask1;
    private static long keyB;
    private static int headOffset;
    private static int firstIndex;
    private static int secondIndex;
    private static int emptySize;
    private static int sizeLimit;
    private static int baseSize;
    private static int scanStart;
    private static int copyStart;
    private static int wrapIndex;
    private static int stepSize;
    private static int initialSpan;
    private static int addResult;
    /**
     * Evaluates to 0, because every shift here starts from 0.
     */
    private static int touchResult = 0 >>> 235 | 0 << ~235 + 1;
    private static int limitA;
    private static long xorKey;
    private static String decryptedCache[];
    private static int cacheSize;
    private static String[] encryptedStrings;

    /**
     * Decrypts the string table entry at the given index and caches the result.
     */
    private static String a(int index, long v) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The resulting long supplies the eight key bytes below.
        long weakKey = v ^ 0x69L ^ 0x9187208ef003daf1L;
        // Each table entry is decrypted once, and later calls return the cached text.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        CipherErrorText.resolve("", (byte) 103, 68));
            }

            // Splits the long into bytes, most significant first: byte i is (key << 8i) >>> 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (weakKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (weakKey << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init((int) 2, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Table entries are Base64 text; the decoded bytes are decrypted and read as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);

        }
        return decryptedCache[index];
    }

    /**
     * Fills encryptedStrings with the four Base64 entries that a() decrypts; passes is 1, so only
     * case 0 runs.
     */
    private static void initStrings() {
        try {
            xorKey = 3068750377585836045L;
            long dataVal = xorKey ^ 0x9187208ef003daf1L;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory k = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] data = new byte[8];
            data[0] = (byte) (dataVal >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) (dataVal << (i * 8) >>> 56);
            }
            c.init((int) 2, k.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int par = 0; par < passes; par++) {
                switch (par) {
                    case 0:
                        encryptedStrings[0] = CipherTextSource.unpack("", (byte) 44, 69);
                        encryptedStrings[1] = CipherTextStore.decode("", (byte) 44, 67);
                        encryptedStrings[2] = CipherTextTable.resolve("", (byte) 44, 68);
                        encryptedStrings[3] = CipherTextBank.unpack("", (byte) 44, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherTextVault.unpack("", (byte) 44, 69);
                        encryptedStrings[1] = CipherTextCache.reveal("", (byte) 44, 70);
                        encryptedStrings[2] = CipherErrorText.unpack("", (byte) 44, 69);
                        encryptedStrings[3] = CipherTextStore.resolve("", (byte) 44, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherTextTable.read("", (byte) 44, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherTextArchive.reveal("", (byte) 44, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchecked, so a problem here makes class initialization fail.
            throw rethrowUnchecked(thrown);
        }
    }

    static {
        // Java masks int shift counts to five bits, so -9 shifts left by 23, pushing 512's bit out
        // and leaving 512 >>> 9 = 1. The same pattern gives initialSpan 1 and cacheSize 4, while
        // wrapIndex is 0 and addResult is 1.
        stepSize = 512 >>> 9 | 512 << -9;
        wrapIndex = Integer.reverse(0);
        initialSpan = 512 >>> 105 | 512 << -105;
        addResult = Integer.reverse(Integer.MIN_VALUE);
        zeroIndex = (0 >>> 97 | 0 << -97) & ~0;
        seedH = Long.reverse(2738639397571684692L);
        indexD = Integer.reverse(Integer.MIN_VALUE);
        maskB = Integer.reverse(-1);
        keyA = Long.reverse(2738639397571684692L);
        maskC = Integer.reverse(1073741824);
        keyC = Long.reverse(-5764156698903811756L);
        keyD = Long.reverse(-7638104968020361216L);
        mask1 = Integer.reverse(-1073741824);
        keyB = Long.reverse(2738639397571684692L);
        headOffset = Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << -31;
        firstIndex = (0 >>> 27 | 0 << ~27 + 1) & ~0;
        emptySize = (0 >>> 103 | 0 << -103) & ~0;
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        baseSize = Integer.reverse(0);
        scanStart = Integer.reverse(0);
        copyStart = (0 >>> 75 | 0 << -75) & ~0;
        sizeLimit = Integer.reverse(1342177280);
        limitA = Integer.reverse(536870912);
        cacheSize = 1024 >>> 232 | 1024 << ~232 + 1;
        // Both arrays must exist before initStrings writes into encryptedStrings; limitA is 4 and
        // cacheSize is 4, matching the four entries filled.
        decryptedCache = new String[limitA];
        encryptedStrings = new String[cacheSize];
        initStrings();
    }

    /**
     * Links a decrypt site: it finds a static method of this class from a one-byte name and a
     * decoded descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Class<?> myClass = RecentLoginBuffer.class;
            MethodHandle original = lookup.findStatic(myClass,
                    new String(new byte[] { 0x61 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringDecoder2.resolve("", (byte) 118, 68),
                            myClass.getClassLoader()));
            // asType adapts the handle to the requested type so that the invokeExact calls in the
            // decryptSite methods match.
            return new MutableCallSite(original.asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type.
            throw new RuntimeException(EncodedStringDecoder.decode("", (byte) 118, 67) + name + StringDecoderB.reveal("", (byte) 118, 70) + type.toString(), e);
        }
    }

    /**
     * The generic cast is erased, so checked throwables pass through without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Stores one result per slot, either a value or the LinkageError raised while producing it.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored result win; a thread that loses the
            // race gets the stored result, so every caller sees the same outcome, failure
            // included.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link throws the same stored error on each later use and is not retried.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if ( ! (made instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType, and the site's target must match it
                // exactly.
                if ( ! ((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup; its
                // result is passed through the identity of the class in arguments[2], which casts
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is; otherwise the reflective exception type
            // selects the matching error, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // The chained cause is the original cause when there is one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by all four decrypt sites, resolved once with
     * bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(RecentLoginBuffer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(thrown));
            } catch (LinkageError found) {
                cell = CallSiteCell.keep(1, null, found);
            }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Uses slot 0; decryptSite1, 2 and 3 use slots 2, 3 and 4, each linking its own call site on
     * first use.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError found) {
                cell = CallSiteCell.keep(0, null, found);
            }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site() has
            // already checked against decryptType.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptSite1(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError found) {
                cell = CallSiteCell.keep(2, null, found);
            }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError found) {
                cell = CallSiteCell.keep(3, null, found);
            }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError found) {
                cell = CallSiteCell.keep(4, null, found);
            }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

}
