/*
 * Builds a table of Base64 ciphertext entries at class load, then fills seven public string
 * constants by passing an index and a long key through lazily linked method-handle call sites. The
 * static block sets the index, key and mask fields, allocates the cache and table, fills the
 * table, then calls each resolve method in turn. Each resolve method links a MutableCallSite
 * through bootstrap once and keeps the result in a shared Linkage slot, then invokes the site's
 * target with its arguments. Method a decrypts one table entry with a DES key derived from the
 * long and caches the plaintext per index, so the arrays must exist before any label is resolved.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringTable {
    private static int secondLabelIndexMask;
    /**
     * Plaintext per table index, written lazily by a; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static long fourthLabelMask;
    /**
     * Base64 ciphertext slots written by initEncryptedTable; a reads a slot only when its cache
     * slot is still null.
     */
    private static String[] encryptedTable;
    private static long secondLabelKey;
    private static long sixthLabelMask;
    private static long fifthLabelMask;
    private static int seventhLabelIndexMask;
    /**
     * Static field initializers and static blocks run in textual order, so cacheSize, tableSize
     * and firstLabelIndex already hold their values when the static block below uses them.
     */
    private static int cacheSize = (56 >>> 35 | 56 << -35) & ~0;
    private static long sixthLabelKey;
    private static long firstLabelMask;
    private static int fifthLabelIndex;
    /**
     * Each public label is final and assigned exactly once in the static block, from the string
     * its resolve method returns.
     */
    public static final String tertiaryLabel;
    public static final String primaryLabel;
    private static int sixthLabelIndex;
    public static final String quaternaryLabel;
    private static long firstLabelKey;
    private static long thirdLabelKey;
    private static long seventhLabelKey;
    public static final String senaryLabel;
    private static int seventhLabelIndex;
    private static long fifthLabelKey;
    public static final String quinaryLabel;
    private static int thirdLabelIndex;
    public static final String septenaryLabel;
    private static int secondLabelIndex;
    /**
     * Set inside initEncryptedTable and XORed with a fixed long to form the key bits for the
     * cipher built there.
     */
    private static long keySeed;
    private static long fourthLabelKey;
    private static int tableSize = (112 >>> 4 | 112 << ~4 + 1) & ~0;
    private static int firstLabelIndex = (0 >>> 167 | 0 << -167) & ~0;
    private static int fourthLabelIndex;
    public static final String secondaryLabel;

    static {
        // Long.reverse flips bit order, so the stored literals are not the values used; several
        // keys are XORed with a matching mask at their resolve call.
        firstLabelKey = Long.reverse(7030217257121619655L);
        firstLabelMask = Long.reverse(-8935141660703064064L);
        secondLabelIndex = 33554432 >>> 185 | 33554432 << ~185 + 1;
        // Applied with & to secondLabelIndex when the second resolve method is called;
        // seventhLabelIndexMask plays the same part for the seventh.
        secondLabelIndexMask = (-1 >>> 64 | -1 << ~64 + 1) & ~0;
        secondLabelKey = Long.reverse(-1904924403581444409L);
        thirdLabelIndex = (134217728 >>> 250 | 134217728 << ~250 + 1) & ~0;
        thirdLabelKey = Long.reverse(-1904924403581444409L);
        fourthLabelIndex = Integer.reverse(-1073741824);
        fourthLabelKey = Long.reverse(7030217257121619655L);
        fourthLabelMask = Long.reverse(-8935141660703064064L);
        fifthLabelIndex = Integer.reverse(536870912);
        fifthLabelKey = Long.reverse(7030217257121619655L);
        fifthLabelMask = Long.reverse(-8935141660703064064L);
        sixthLabelIndex = Integer.reverse(-1610612736);
        sixthLabelKey = Long.reverse(7030217257121619655L);
        sixthLabelMask = Long.reverse(-8935141660703064064L);
        seventhLabelIndex = Integer.reverse(1610612736);
        seventhLabelIndexMask = -1 >>> 49 | -1 << -49;
        seventhLabelKey = Long.reverse(-1904924403581444409L);
        // Both arrays must be allocated before initEncryptedTable writes slots and before any
        // resolve call reaches a; moving these lines lower would throw NullPointerException during
        // class initialization.
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        initEncryptedTable();
        // The assignment order decides the order in which the Linkage cells are filled; the first
        // of these calls also fills cell 1 through bootstrapHandle.
        secondaryLabel = resolveFirstLabel(firstLabelIndex, firstLabelKey ^ firstLabelMask);
        primaryLabel = resolveSecondLabel(secondLabelIndex & secondLabelIndexMask, secondLabelKey);
        tertiaryLabel = resolveThirdLabel(thirdLabelIndex, thirdLabelKey);
        quaternaryLabel = resolveFourthLabel(fourthLabelIndex, fourthLabelKey ^ fourthLabelMask);
        quinaryLabel = resolveFifthLabel(fifthLabelIndex, fifthLabelKey ^ fifthLabelMask);
        septenaryLabel = resolveSixthLabel(sixthLabelIndex, sixthLabelKey ^ sixthLabelMask);
        senaryLabel = resolveSeventhLabel(seventhLabelIndex & seventhLabelIndexMask, seventhLabelKey);
    }

    private static void initEncryptedTable() {
        try {
            keySeed = -2055768982486906490L;
            long keyBits = keySeed ^ 0x18613abbdca49cdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                // Packs keyBits big-endian: shifting left by i*8 and then right by 56 keeps byte
                // i, so 0x0102030405060708L becomes bytes 01 through 08.
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes, matching the DES block
            // size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first layout of the table is loaded
            int layouts = 1;
            for (int layout = 0; layout < layouts; layout++) {
                switch (layout) {
                    case 0:
                        // Slots 0 through 6 are filled from helper methods, and each returns the
                        // Base64 text that a later decodes for that index.
                        encryptedTable[0] = StartupEntryText.firstEntry("",
                                (byte) 51, 69);
                        encryptedTable[1] = SecondEntryText.secondEntry("",
                                (byte) 51, 70);
                        encryptedTable[2] = StartupEntryText.thirdEntry("",
                                (byte) 51, 66);
                        encryptedTable[3] = SecondEntryText.fourthEntry("",
                                (byte) 51, 65);
                        encryptedTable[4] = FifthEntryText.fifthEntry("",
                                (byte) 51, 70);
                        encryptedTable[5] = SixthEntryText.sixthEntry("",
                                (byte) 51, 65);
                        encryptedTable[6] = SeventhEntryText.seventhEntry("",
                                (byte) 51, 69);
                        break;
                    case 1:
                        encryptedTable[0] = SpareFirstEntryText.spareFirstEntry("",
                                (byte) 51, 68);
                        encryptedTable[1] = SpareSecondEntryText.spareSecondEntry("",
                                (byte) 51, 66);
                        encryptedTable[2] = SpareThirdEntryText.spareThirdEntry("",
                                (byte) 51, 69);
                        encryptedTable[3] = SpareFirstEntryText.spareFirstEntry("",
                                (byte) 51, 68);
                        encryptedTable[4] = FifthEntryText.spareFifthEntry("",
                                (byte) 51, 69);
                        encryptedTable[5] = SpareSixthEntryText.spareSixthEntry("",
                                (byte) 51, 70);
                        encryptedTable[6] = SpareSeventhEntryText.spareSeventhEntry("",
                                (byte) 51, 67);
                        break;
                    case 2:
                        encryptedTable[0] = SpareEntryText.extraSpareEntry("",
                                (byte) 51, 66);
                        break;
                    case 4:
                        encryptedTable[0] = SeventhEntryText.lateSpareEntry("",
                                (byte) 51, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged, so checked crypto exceptions leave
            // the static initializer without being wrapped here; the JVM then reports class
            // initialization as failed.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the plaintext for one table index, decrypting it only on the first request. A later
     * call with the same index returns the cached string whatever key it passes. index must be in
     * range for both arrays, and the table slot must be non-null when the cache slot is empty, or
     * Base64 decoding fails.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants before it is split into DES key
        // bytes, using the same byte packing as initEncryptedTable.
        long keyBits = key ^ 0x21L ^ 0x18613abbdca49cdL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key-factory lookup becomes an unchecked RuntimeException.
                // Padding, key or block-size failures from decryption propagate as the checked
                // exceptions the method declares.
                throw new RuntimeException(CipherSetupMessage.message("",
                        (byte) 120, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Reverses the encoding chain: Base64 text to bytes, DES decryption, then UTF-8
            // decoding.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Binds the call site to the static method named by the byte array
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // findStatic resolves a static method of this class from the name bytes and a
            // descriptor string, and asType adapts its handle to the requested call-site type. The
            // name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(EncryptedStringTable.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptor.descriptor("",
                    (byte) 54, 67), EncryptedStringTable.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure becomes a RuntimeException whose message contains the
            // requested name and type.
            throw new RuntimeException(LinkFailureMessage.prefix("",
                    (byte) 54, 66) + name
                    + LinkFailureSeparator.separator("", (byte) 54, 67)
                    + type.toString(), e);
        }
    }

    /**
     * The generic throws clause lets a checked Throwable pass without wrapping. The
     * RuntimeException return type lets callers write throw rethrow(...), so the compiler treats
     * the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call builds a call site through the shared bootstrap handle with
     * labelType, and keeps either the site or the LinkageError. Later calls reuse that site or
     * throw that same error again.
     */
    private static String resolveFirstLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape; Linkage.site has already
            // checked that the target's type equals labelType, so this cast and argument list
            // match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle or its lookup failure, shared by all seven resolve
     * methods, so the lookup runs at most once per successful store.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(EncryptedStringTable.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError subtypes so they can be stored
                // and thrown again by Linkage.get.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature, (Lookup, String, MethodType)Object, which findStatic must
     * match exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape every label call site must have, and the type that Linkage.site
     * checks against.
     */
    private static MethodType labelType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works as resolveFirstLabel, with cell 2; the third through seventh resolve methods use cells
     * 3 to 7.
     */
    private static String resolveSecondLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveThirdLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveFourthLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveFifthLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSixthLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSeventhLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A write-once cell that holds either a linked value or the LinkageError that linking threw.
     * All eight slots of cells are used: the seven label sites plus the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first stored Linkage win. Reading the slot back
         * means a thread that lost a race returns the winner's value, so every caller sees one
         * outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, not only the first, so a failed link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType, which the resolve methods pass as labelType().
         * The ClassCastException and WrongMethodTypeException raised inside the try are caught
         * below and wrapped as BootstrapMethodError, while any Error passes through unchanged.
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
         * Requires a bootstrap taking at least two parameters, the first a Lookup. The result is
         * passed through an identity handle typed by the class at arguments[2], which converts it
         * to that type.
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
         * Returns the cause directly when it is already a LinkageError. Otherwise it starts from
         * IncompatibleClassChangeError, and the later instanceof checks replace it; for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
         * Same unchecked rethrow as the outer rethrow, so a Throwable from invokeExact reaches the
         * resolve method's caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
