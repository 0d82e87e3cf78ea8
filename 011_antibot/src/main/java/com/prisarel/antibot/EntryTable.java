/*
 * Keeps a fixed-size circular log of named, time-stamped entries and builds its exception-message
 * strings at run time through call sites that are linked lazily. register writes at the cursor,
 * but folds a repeat of the most recently written name into that entry's count instead of taking a
 * new slot. size, entryAt and snapshot read the ring back by position relative to the cursor. The
 * four public methods synchronize on the instance, so cursor and entries always change together.
 * Statically, literals are decrypted with DES on first request and cached, and the Linkage cells
 * hold one resolved handle, call site or linkage error each, so each message piece is linked once.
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

public class EntryTable {
    /**
     * Ring storage where a null slot has never been written. Before the first wrap, slots fill
     * contiguously from the start, and size depends on that.
     */
    private final TimedEntry[] entries = new TimedEntry[maxEntries];
    /**
     * Index of the next slot register will write. After the last slot is written it can equal
     * entries.length, and the wrap is applied on the following register call.
     */
    private volatile int cursor;

    /**
     * Seed for the DES key built in initLiterals.
     */
    private static long cipherKeySeed;
    /**
     * Per-index cache of decrypted strings filled by a(), where null means not yet decrypted. It
     * is sized independently of literalTable, so an index must be valid in both.
     */
    private static String[] decryptCache = new String[EntryTable.defaultCount];
    /**
     * Base64 ciphertexts that a() decrypts by index.
     */
    private static String[] literalTable = new String[EntryTable.literalCount];

    static {
        // Runs during class initialization, so literalTable is filled before bootstrap can route
        // any call to a().
        initLiterals();
    }

    private static void initLiterals() {
        try {
            cipherKeySeed = 6567572311093040462L;
            // The seed is XORed with a fixed mask, and the resulting long is split big-endian into
            // the eight DES key bytes.
            long l = cipherKeySeed ^ 0xCA1D8BB2F8B4C0CDL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 discards the i higher bytes, and the unsigned shift by 56
                // keeps the next one. For i = 1 this yields the second-highest byte of l.
                k[i] = (byte) ((l << i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        // Each slot is filled by a decoder that receives the same byte argument
                        // and a per-slot int.
                        literalTable[0x0] = StringDecoderB3.decode("", (byte) 76, 70);
                        literalTable[0x1] = StringDecoderE2.decode("", (byte) 76, 67);
                        literalTable[0x2] = CipherStringDecoder.decode("", (byte) 76, 66);
                        literalTable[0x3] = ErrorMessageDecoder.decode("", (byte) 76, 70);
                        continue;
                    }
                    case 1: {
                        literalTable[0x0] = StringDecoderC2.decode("", (byte) 76, 70);
                        literalTable[0x1] = StringDecoder6.decode("", (byte) 76, 68);
                        literalTable[0x2] = ErrorMessageDecoder.decodeVariant("", (byte) 76, 67);
                        literalTable[0x3] = StringDecoderC4.decode("", (byte) 76, 68);
                        continue;
                    }
                    case 2: {
                        literalTable[0x0] = StringDecoderC3.decode("", (byte) 76, 69);
                        continue;
                    }
                    case 4: {
                        literalTable[0x0] = ConfigStringDecoder.decode("", (byte) 76, 66);
                    }
                }
            }
        } catch (Throwable $ex) {
            // Throws the caught Throwable as is, checked or not. The JVM then wraps a non-Error in
            // ExceptionInInitializerError because it escapes class initialization.
            throw rethrow($ex);
        }
    }

    // Looked up by name from bootstrap to resolve the encrypted literals
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined with 8 and the same mask used in initLiterals before being
        // split into key bytes the same way.
        long l = key ^ 8L ^ 0xCA1D8BB2F8B4C0CDL;
        // This check is not synchronized, so two threads may both decrypt the same index.
        // Decryption is deterministic, so both store the same string.
        if (decryptCache[i] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringDecoder.decode("", (byte) 11, 66));
            }
            byte[] k = new byte[8];
            k[0] = (byte) (l >>> 56);
            for (int j = 1; j < 8; j++) {
                k[j] = (byte) ((l << j * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The literal is Base64-decoded, DES-decrypted, and then read as UTF-8.
            decryptCache[i] = new String(c.doFinal(Base64.getDecoder().decode(literalTable[i])), StandardCharsets.UTF_8);
        }
        return decryptCache[i];
    }

    /**
     * Finds a static method of this class whose name and descriptor are built at run time. It
     * adapts that method with asType to the requested site type and wraps it in a MutableCallSite.
     * Any lookup failure becomes a RuntimeException whose message carries the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EntryTable.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 102, 67), EntryTable.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefixDecoder.decode("", (byte) 102, 70) + name
                    + LinkErrorInfixDecoder.decode("", (byte) 102, 66) + type.toString(), e);
        }
    }

    /**
     * Copies size() entries in entryAt order. The nested calls re-enter the same monitor, so the
     * copy is consistent with a single cursor value.
     */
    public synchronized TimedEntry[] snapshot() {
        int size = size();
        TimedEntry[] copy = new TimedEntry[size];
        for (int i = loopStartY; i < size; i++) {
            copy[i] = entryAt(i);
        }
        return copy;
    }

    /**
     * There are two fast paths. An empty first slot means nothing has been written, and a filled
     * final slot means the ring has filled at least once, so every slot counts. Otherwise the
     * method counts the leading run of non-null slots, which is valid only because slots fill
     * contiguously before the first wrap.
     */
    public synchronized int size() {
        if (entries[zeroIndex] == null) {
            return emptyCount;
        } else if (entries[entries.length - timeOffsetV] != null) {
            return entries.length;
        }
        int baseSize = EntryTable.baseCount;
        TimedEntry[] entryTable = entries;
        int count = loopStartX;
        int length = entryTable.length;
        while ((count < length) && (entryTable[count] != null)) {
            baseSize++;
            count++;
        }
        return baseSize;
    }

    public synchronized boolean register(String name) {
        // Peeks at the slot just behind the cursor. A cursor of 0 is treated as entries.length, so
        // the peek wraps to the final slot. For a ring of length L, this reads slot L - indexBias.
        TimedEntry last = entries[(cursor == 0 ? entries.length : cursor) - indexBias];
        // When the name repeats the newest entry, its count is incremented in place, so a burst of
        // the same name occupies one slot.
        if (last != null && last.getName().equals(name)) {
            last.incrementCount();
            return falseFlag != 0;
        }
        // The cursor is post-incremented. If the claimed index is already past the end, the write
        // moves to cursorReset and the cursor restarts after it. For example, once the last slot
        // is written the cursor equals the length, and the next new name lands at cursorReset.
        int i = cursor;
        cursor = i + cursorStep;
        if (i >= entries.length) {
            i = cursorReset;
            cursor = i + cursorStep;
        }
        // The new entry is stamped with the current epoch milliseconds.
        entries[i] = new TimedEntry(Instant.now().toEpochMilli(), name, emptyFlag);
        return trueFlag != 0;
    }

    public synchronized TimedEntry entryAt(int pos) {
        if (pos < 0) {
            // The message pieces come from the lazily linked call sites, so the first failure also
            // links the corresponding site.
            throw new ArrayIndexOutOfBoundsException(linkString0(errCodeG, errKeyH ^ errCodeI) + pos);
        }

        if (pos > entries.length) {
            throw new ArrayIndexOutOfBoundsException(linkString1(errCodeJ, errKeyK ^ errMaskL) + pos + linkString2(indexOffsetM & indexMaskN, errSeedO) + entries.length + linkString3(errIndexP, keyLimitQ ^ maskR));
        }

        // The physical slot is found by stepping pos slots back from cursor minus cursorShift. A
        // negative result wraps by adding the ring length. For example, with cursor 2, a result of
        // -1 maps to slot length - 1.
        int i = (cursor - cursorShift) - pos;
        if (i >= 0) {
            return entries[i];
        }
        return entries[i + entries.length];
    }

    /**
     * T is inferred as an unchecked type at call sites, so a checked Throwable escapes without a
     * throws clause. The return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * A write-once cell that holds either a resolved value or the LinkageError from resolving it.
     * The five shared cells serve bootstrapHandle (cell 1) and the four linkString methods (cells
     * 0, 2, 3 and 4).
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Storing only over null makes the first result win. Re-reading the cell returns that
            // winner even when this thread lost the race, so every thread uses the same linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is rethrown on every use, so a failed link fails the same way
                // each time without retrying.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle and requires a CallSite whose target type equals arguments[2],
         * the requested site type. Errors pass through unchanged, and any other Throwable is
         * wrapped in BootstrapMethodError.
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires the bootstrap handle to take a Lookup first and at least two parameters. It
         * then passes the handle's result through an identity handle for the class in
         * arguments[2], which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned directly. Otherwise the
         * reflective exception is mapped to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError, and the original cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Links cell 0 once and then calls the site's target. invokeExact needs the static argument
     * types to be exactly int and long with a String result, and this method's parameters and cast
     * guarantee that.
     */
    private static String linkString0(int selector, long codeLow) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, codeLow);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Resolves the bootstrap handle once, in cell 1. Reflective failures are stored as the
     * equivalent LinkageError, so later calls rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(EntryTable.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class[] types = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Follows the same pattern as linkString0, backed by cell 2.
     */
    private static String linkString1(int selector, long codeLow) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, codeLow);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Follows the same pattern as linkString0, backed by cell 3.
     */
    private static String linkString2(int selector, long codeLow) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, codeLow);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Follows the same pattern as linkString0, backed by cell 4.
     */
    private static String linkString3(int selector, long codeLow) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(selector, codeLow);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Values built with Integer.reverse or Long.reverse are not compile-time constants. They are
     * assigned only when class initialization reaches this point, which is after the static block,
     * so only code that runs after initialization reads them.
     */
    private static final int trueFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int falseFlag = (0 >>> 52 | 0 << ~52 + 1) & 0xFFFFFFFF;
    private static final int loopStartX = (0 >>> 226 | 0 << ~226 + 1);
    private static final long errCodeI = Long.reverse(1152921504606846976L);
    /**
     * Expressions that use only literals and operators, such as this one, defaultCount and
     * maxEntries, are compile-time constants. They are inlined, so the arrays declared above get
     * their intended lengths even though these declarations appear later in the source.
     */
    private static final int literalCount = (524288 >>> 49 | 524288 << -49);
    private static final int indexMaskN = (-1 >>> 229 | -1 << ~229 + 1) & 0xFFFFFFFF;
    private static final int loopStartY = (0 >>> 145 | 0 << ~145 + 1);
    private static final int timeOffsetV = (64 >>> 38 | 64 << ~38 + 1) & 0xFFFFFFFF;
    private static final int errCodeJ = Integer.reverse(Integer.MIN_VALUE);
    private static final int baseCount = (0 >>> 18 | 0 << -18);
    private static final int defaultCount = (16 >>> 34 | 16 << ~34 + 1);
    private static final int indexBias = Integer.reverse(Integer.MIN_VALUE);
    private static final int zeroIndex = Integer.reverse(0);
    private static final int emptyCount = (0 >>> 186 | 0 << -186);
    private static final int errCodeG = Integer.reverse(0);
    private static final int cursorShift = (16777216 >>> 216 | 16777216 << -216) & 0xFFFFFFFF;
    private static final int indexOffsetM = (268435456 >>> 187 | 268435456 << -187) & 0xFFFFFFFF;
    private static final int errIndexP = ((384 >>> 231 | 384 << -231));
    private static final int emptyFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int cursorStep = (67108864 >>> 26 | 67108864 << -26);
    private static final int cursorReset = Integer.reverse(0);
    /**
     * Sets the length of the entries ring used by every index calculation above.
     */
    private static final int maxEntries = (160 >>> 68 | 160 << ~68 + 1);
    private static final long keyLimitQ = Long.reverse(8262459304841127130L);
    private static final long errKeyK = Long.reverse(8262459304841127130L);
    private static final long errMaskL = Long.reverse(1152921504606846976L);
    private static final long errKeyH = Long.reverse(8262459304841127130L);
    private static final long maskR = Long.reverse(1152921504606846976L);
    private static final long errSeedO = Long.reverse(7109537800234280154L);
}
