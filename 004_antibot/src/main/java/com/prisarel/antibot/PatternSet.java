/*
 * PatternSet keeps a fixed-size ring of TimedCounter records, and a label repeated back to back is
 * folded into one record by bumping its count. record writes at writeIndex and wraps to the start
 * when it runs past the array. entryAt, toArray and size read the ring back with the newest entry
 * at index 0. Every instance method synchronizes on the set, so the ring and writeIndex change
 * under one lock. Text for out-of-range messages is stored encrypted and reached through call
 * sites that the linkedText methods link lazily via bootstrapStatic, whose target is the
 * decrypting method a.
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

public class PatternSet {

    /**
     * Cache of decrypted text, filled on demand by a; a slot stays null until its first lookup.
     */
    private static String[] decodedStrings;
    /**
     * Number of slots in each ring, read when a PatternSet is constructed to size entries.
     */
    private static int capacity = (5242880 >>> 243 | 5242880 << ~243 + 1) & ~0;
    /**
     * Amount record adds to writeIndex after each new entry.
     */
    private static int indexStep = 134217728 >>> 155 | 134217728 << -155;
    private static int textIdB = (2 >>> 161 | 2 << -161) & ~0;
    /**
     * Slot that record restarts from once writeIndex has run past the end of the array.
     */
    private static int wrapIndex = (0 >>> 249 | 0 << -249) & ~0;
    /**
     * Base64 ciphertext per text id, filled once by loadEncodedStrings from the static
     * initializer.
     */
    private static String[] encodedStrings;
    private static int decodedNames = Integer.reverse(1073741824);
    private static int packedIntA = Integer.reverse(Integer.MIN_VALUE);
    private static int packedIntB = Integer.reverse(0);
    /**
     * Starting count given to each new TimedCounter created by record.
     */
    private static int initialCount = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Each Low/High pair is combined with XOR into the long argument passed to linkedTextC and
     * linkedTextD.
     */
    private static long keyLowA = Long.reverse(-8646911284551352320L);
    private static long keyHighA = Long.reverse(-5857825085776825516L);
    private static long keyLowB = Long.reverse(-8646911284551352320L);
    private static long keyHighB = Long.reverse(-5857825085776825516L);
    /**
     * Set in loadEncodedStrings and used there only to derive the key for its cipher.
     */
    private static long seedKey;
    private static long textKeyA = Long.reverse(2789086198774526804L);
    private static long textKeyB = Long.reverse(2789086198774526804L);
    private static int textMaskB = -1 >>> 69 | -1 << ~69 + 1;
    /**
     * Subtracted from the array length in size to reach the last slot; a non-null value there
     * means every slot holds an entry.
     */
    private static int lastSlotOffset;
    private static int emptySize;
    private static int insertFlag = 262144 >>> 210 | 262144 << -210;
    /**
     * Offset between writeIndex and the newest entry, used by entryAt.
     */
    private static int readOffset;
    private static int scanStart;
    private static int decodedSlotCount;
    private static int textIdD = 402653184 >>> 219 | 402653184 << ~219 + 1;
    private static int textMaskA = -1 >>> 142 | -1 << ~142 + 1;
    private static int startIndex = (0 >>> 150 | 0 << ~150 + 1) & ~0;
    private static int encodedSlotCount;
    private static int firstSlot;
    private static int countStart;
    private static int copyStart;

    static {
        readOffset = Integer.reverse(Integer.MIN_VALUE);
        emptySize = Integer.reverse(0);
        lastSlotOffset = Integer.reverse(Integer.MIN_VALUE);
        countStart = Integer.reverse(0);
        scanStart = 0 >>> 178 | 0 << -178;
        copyStart = Integer.reverse(0);
        encodedSlotCount = Integer.reverse(536870912);
        firstSlot = Integer.reverse(0);
        decodedSlotCount = Integer.reverse(536870912);
        // Both tables use the same count so a text id indexes each alike, and they must exist
        // before loadEncodedStrings stores into encodedStrings.
        decodedStrings = new String[decodedSlotCount];
        encodedStrings = new String[encodedSlotCount];
        loadEncodedStrings();
    }

    /**
     * Slot the next new record goes to.
     */
    private volatile int  writeIndex;
    /**
     * Slots fill from the front until the first wrap, so before then a null slot marks the end of
     * the filled prefix.
     */
    private final TimedCounter[] entries = new TimedCounter[PatternSet.capacity];

    /**
     * Relies on in-order filling: empty when firstSlot is null, full once the last slot is set,
     * otherwise the length of the non-null run from scanStart. For a ring of 8 holding 3 entries,
     * the scan counts the first three slots and stops at the fourth.
     */
    public synchronized int size() {
        if (this.entries[firstSlot] == null) {
            return emptySize;
        }
        if (this.entries[this.entries.length - lastSlotOffset] != null) {
            return this.entries.length;
        }
        int count = PatternSet.countStart;
        TimedCounter[] array = this.entries;
        int length = array.length;
        int i = scanStart;
        while (i < length && array[i] != null) {
            ++count;
            ++i;
        }
        return count;
    }

    public synchronized TimedCounter[] toArray() {
        // Size is read once and the lock is held across the loop, so record cannot change the ring
        // during the copy.
        int size = this.size();
        TimedCounter[] array = new TimedCounter[size];
        for (int i = copyStart; i < size; ++i) {
            // Copies in entryAt order, so the array runs from newest to oldest rather than in slot
            // order.
            array[i] = this.entryAt(i);
        }
        return array;
    }

    /**
     * Maps a logical index, counted back from the newest entry, to a physical slot. If readOffset
     * were 1: writeIndex 5 with index 0 gives slot 4 and index 2 gives slot 2; writeIndex 1 with
     * index 3 gives i = -3, so the slot becomes length - 3 at the tail.
     */
    public synchronized TimedCounter entryAt(int index) {
        if (index < 0) {
            // The message is decrypted text from linkedTextA followed by the offending index.
            throw new ArrayIndexOutOfBoundsException(linkedTextA(startIndex & textMaskA, textKeyA) + index);
        }
        if (index > this.entries.length) {
            // The message joins three decrypted fragments with the index and the array length.
            throw new ArrayIndexOutOfBoundsException(linkedTextB(textIdB & textMaskB, textKeyB) + index + linkedTextC(decodedNames, keyHighA ^ keyLowA) + this.entries.length + linkedTextD(textIdD, keyHighB ^ keyLowB));
        }
        // A negative i means the entry lies before the wrap point, so adding the length brings it
        // back into range.
        int i = this.writeIndex - readOffset - index;
        return i >= 0 ? this.entries[i] : this.entries[this.entries.length + i];
    }

    // Looked up by its name "a" in bootstrapStatic, so the name must stay.
    private static String a(int index, long encryptedParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XOR-ed with fixed masks to get the key material; loadEncodedStrings
        // derives its key with the same mask.
        long paramLong = encryptedParam ^ 0x11L ^ 0xF1583578A98F7202L;
        // Each id is decrypted at most once; later calls return the cached string.
        if (PatternSet.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure obtaining the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(StringDecryptorF.cipherErrorText("", (byte) 116, 66));
            }
            // Splits paramLong into 8 big-endian bytes: shifting left by i*8 and then right by 56
            // isolates byte i from the top. For 0x0102030405060708 the key is 01 02 03 04 05 06 07
            // 08.
            byte[] key = new byte[8];
            key[0] = (byte) (paramLong >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (paramLong << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption and the plaintext is read as
            // UTF-8.
            PatternSet.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(PatternSet.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return PatternSet.decodedStrings[index];
    }

    /**
     * Builds a cipher keyed from seedKey the same way a builds its key, then fills encodedStrings
     * from helper classes.
     */
    private static void loadEncodedStrings() {
        try {
            PatternSet.seedKey = 3084516849678495093L;
            long paramLong = PatternSet.seedKey ^ 0xF1583578A98F7202L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (paramLong >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (paramLong << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int j = 1;
            for (int k = 0; k < j; k++) {
                switch (k) {
                    case 0: {
                        PatternSet.encodedStrings[0] = StringDecoderC2.encodedText("", (byte) 93, 69);
                        PatternSet.encodedStrings[1] = StringDecoderE.encodedText("", (byte) 93, 66);
                        PatternSet.encodedStrings[2] = StringDecoder9.encodedText("", (byte) 93, 67);
                        PatternSet.encodedStrings[3] = StringDecoderG.encodedText("", (byte) 93, 66);
                        break;
                    }
                    case 2: {
                        PatternSet.encodedStrings[0] = StringDecoderG.spareEncodedText("", (byte) 93, 68);
                        break;
                    }
                    case 1: {
                        PatternSet.encodedStrings[0] = DescriptorDecryptor.encodedText("", (byte) 93, 66);
                        PatternSet.encodedStrings[1] = StringDecoderC.encodedText("", (byte) 93, 65);
                        PatternSet.encodedStrings[2] = StringDecoderQ.encodedText("", (byte) 93, 69);
                        PatternSet.encodedStrings[3] = StringDecryptorB.encodedText("", (byte) 93, 70);
                        break;
                    }
                    case 4: {
                        PatternSet.encodedStrings[0] = ErrorMessages.encodedText("", (byte) 93, 67);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable leaves unchanged through rethrow; since this runs from the static
            // initializer, class initialization fails with it.
            throw rethrow(t);
        }
    }

    /**
     * Adds entry as the newest record unless it equals the label of the current newest, which is
     * then incremented instead. The two outcomes return different flags, packedIntB and insertFlag
     * tested for non-zero, so callers can tell a repeat from a new record.
     */
    public synchronized boolean record(String entry) {
        // When writeIndex is 0 the newest entry sits at the end of the array, so the length stands
        // in for writeIndex before subtracting; on an empty ring that slot is null and the code
        // falls through to insert.
        TimedCounter last = this.entries[(this.writeIndex == 0 ? this.entries.length : this.writeIndex) - packedIntA];
        // Only the immediately preceding label is compared; a label separated by another entry
        // gets a new record.
        if (last != null && last.getLabel().equals(entry)) {
            last.increment();
            return packedIntB != 0;
        }
        int i = this.writeIndex;
        // writeIndex advances before the range check; if the old value was already past the end,
        // the write goes to wrapIndex, overwriting the oldest entry, and writeIndex moves one step
        // past it.
        this.writeIndex = i + indexStep;
        int idx = i;
        if (idx >= this.entries.length) {
            idx = wrapIndex;
            this.writeIndex = idx + indexStep;
        }
        // The new record is stamped with the current time in epoch milliseconds.
        this.entries[idx] = new TimedCounter(Instant.now().toEpochMilli(), entry, initialCount);
        return insertFlag != 0;
    }

    /**
     * Bootstrap for the linkedText call sites: finds static a with a descriptor decoded at run
     * time, adapts it to the requested type and wraps it in a MutableCallSite. The name argument
     * only appears in error text.
     */
    private static Object bootstrapStatic(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PatternSet.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.descriptorText("", (byte) 91, 65), PatternSet.class.getClassLoader())).asType(methodType));
        } catch (Exception ex2) {
            // Lookup or adaptation failures are wrapped with the requested site name and type.
            throw new RuntimeException(DescriptorDecoder.linkErrorPrefix("", (byte) 91, 69) + s + StringDecoderI.linkErrorSeparator("", (byte) 91, 70) + methodType.toString(), ex2);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape undeclared; the RuntimeException
     * return type lets callers write throw rethrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On first use, links a call site into cell 0 and then invokes its target with (n, n2). A
     * LinkageError is stored instead, so later calls throw the same error rather than retry.
     */
    private static String linkedTextA(final int n, final long n2) {
        CallSiteLinkage cell2 = CallSiteLinkage.cells.get(0);
        if (cell2 == null) {
            try {
                cell2 = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), linkedTextType()), null);
            } catch (LinkageError failure) {
                cell2 = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the site's type to be exactly (int, long)String, which site
            // verified against linkedTextType while linking.
            return (String) ((CallSite) cell2.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            // Throwables from the target propagate unchanged through pass.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1, shared by all four linkedText methods;
     * reflective failures become the matching LinkageError.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PatternSet.class, new String(new byte[0], StandardCharsets.UTF_8), linkHandleType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(1, null, e2);
            }
        }
        // get rethrows a stored error, so a failed lookup fails every caller alike.
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape of bootstrapStatic.
     */
    private static MethodType linkHandleType() {
        final Class[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int, long)String, the shape of a.
     */
    private static MethodType linkedTextType() {
        final Class[] parameterTypes = new Class[2];
        parameterTypes[0] = Integer.TYPE;
        parameterTypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as linkedTextA, using cell 2.
     */
    private static String linkedTextB(final int n, final long n2) {
        CallSiteLinkage cell2 = CallSiteLinkage.cells.get(2);
        if (cell2 == null) {
            try {
                cell2 = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), linkedTextType()), null);
            } catch (LinkageError failure) {
                cell2 = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell2.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as linkedTextA, using cell 3.
     */
    private static String linkedTextC(final int n, final long n2) {
        CallSiteLinkage cell2 = CallSiteLinkage.cells.get(3);
        if (cell2 == null) {
            try {
                cell2 = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), linkedTextType()), null);
            } catch (LinkageError failure) {
                cell2 = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell2.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as linkedTextA, using cell 4.
     */
    private static String linkedTextD(final int n, final long n2) {
        CallSiteLinkage cell2 = CallSiteLinkage.cells.get(4);
        if (cell2 == null) {
            try {
                cell2 = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), linkedTextType()), null);
            } catch (LinkageError failure) {
                cell2 = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell2.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds the outcome of one link step, either a value or the LinkageError that stopped it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            // Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites of
            // linkedTextA to D.
            cells = new AtomicReferenceArray<>(5);
        }

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet keeps the first result stored; a thread that loses the race discards
            // its own and returns the winner's, so all threads see one outcome per slot.
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals the type at array[2]. Errors pass through unchanged and other failures become
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle taking a Lookup first and at least two arguments, invokes it, and
         * passes the result through an identity handle for the class at array[2], which casts it
         * to that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a JVM link would raise, defaulting to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError obj = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                obj = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                obj = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                obj = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the original cause, or the exception itself when it has none, so the trace
            // survives.
            obj.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return obj;
        }

        /**
         * The same unchecked rethrow as PatternSet.rethrow, for use inside this nested class.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
