/*
 * Parses text into boxed numbers, returning null or a caller-supplied default when the input is
 * null or not a number, and also offers a ratio helper and a character-membership test. The
 * membership string and a second constant are not stored as plain text. The static block fills
 * encryptedTable with Base64 text, and a(int, long) decrypts one entry with a key derived from a
 * long and caches it in decodedCache. Callers reach a through call sites that are created lazily
 * by the bootstrap c and memoized in CallSiteLinkage.cells, so the table must be filled before the
 * first decode.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NumberParser {

    /**
     * Evaluates to 0, because every shift of 0 is 0; it is the table slot isInKeySet asks a to
     * decrypt.
     */
    private static int siteKeyA = (0 >>> 186 | 0 << ~186 + 1) & ~0;
    /**
     * XORed with keyD to form the key argument for slot 0; keyL and keyM repeat the same literals
     * for slot 1.
     */
    private static long keyB = Long.reverse(-8561419915632406852L);
    private static long keyD = Long.reverse(-4323455642275676160L);
    /**
     * Integer.reverse(-1) is -1, so isInKeySet tests indexOf > -1, meaning the character occurs.
     */
    private static int indexThreshold = Integer.reverse(-1);
    /**
     * Reversing Integer.MIN_VALUE moves its single top bit to bit 0, giving 1; falseFlag reverses
     * 0 and stays 0, so isInKeySet's ternary yields true or false.
     */
    private static int trueFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int falseFlag = Integer.reverse(0);
    private static final String decodedConstant;

    /**
     * One decrypted string per slot, null until a first decodes that slot.
     */
    private static String[] decodedCache;
    private static String[] encryptedTable;

    private static double scaleFactor = Double.longBitsToDouble(Long.reverse(39426L));

    /**
     * Evaluates to 2: 2 >>> 0 is 2, ~0 + 1 is 0 so 2 << 0 is 2, and 2 | 2 is 2.
     */
    private static int cacheSize = (2 >>> 0 | 2 << ~0 + 1) & ~0;
    /**
     * Evaluates to 2: 4096 >>> 11 is 2, and an int shift uses only the low five bits, so << -11
     * shifts by 21 and 2^12 << 21 overflows to 0; 2 | 0 is 2, so both arrays hold slots 0 and 1.
     */
    private static int tableSize = 4096 >>> 11 | 4096 << -11;

    private static long desKeySeed;
    /**
     * Reverses to 1, the slot decodeConstant decrypts.
     */
    private static int siteIndexKey = Integer.reverse(Integer.MIN_VALUE);

    private static long keyL = Long.reverse(-8561419915632406852L);
    private static long keyM = Long.reverse(-4323455642275676160L);

    static {
        decodedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        // Any failure here, checked crypto exceptions included, escapes through rethrowUnchecked
        // and fails class initialization.
        initEncryptedTables();
        // Must run after the tables are filled, because a decrypts from encryptedTable.
        decodedConstant = decodeConstant(siteIndexKey, keyL ^ keyM);
    }

    /**
     * Returns null instead of throwing when the text is null or not a short; for example, "40000"
     * exceeds Short.MAX_VALUE and gives null.
     */
    @Nullable
    public static Short parseShort(String input) {
        return parseShortOrDefault(input, null);
    }

    /**
     * value is promoted to double and multiplied before the division, so a large long loses
     * precision but does not overflow; max of 0 gives infinity or NaN, not an exception.
     */
    public static double scaleRatio(long value, long max) {
        return value * scaleFactor / max;
    }

    /**
     * Integer.valueOf rejects surrounding spaces, so " 7" gives null.
     */
    @Nullable
    public static Integer parseInt(String input) {
        return parseIntOrDefault(input, null);
    }

    @Nullable
    public static Double parseDouble(String input) {
        // Double.valueOf trims leading and trailing whitespace, so " 7 " gives 7.0, unlike the
        // integer parsers.
        return parseDoubleOrDefault(input, null);
    }

    /**
     * A null input and a NumberFormatException (blank, non-numeric or out-of-range text) both
     * return defaultValue, which may itself be null.
     */
    public static Short parseShortOrDefault(String input, Short defaultValue) {
        if (input == null) {
            return defaultValue;
        }
        try {
            return Short.valueOf(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Long parseLongOrDefault(String input, Long defaultValue) {
        if (input == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // Target of the call sites made by c (looked up there by name): decrypts and caches one entry of encryptedTable.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, the second shared with
        // initEncryptedTables, before key bytes are derived.
        key = key ^ 0x23L ^ 0x4DC1E3D03D5C71feL;
        // Decrypts only on the first use of a slot. Two threads racing here both decrypt and store
        // the same text.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                // The cipher and key factory are chosen by names assembled from byte arrays; a
                // lookup failure becomes a RuntimeException with a decoded message.
                cipher = Cipher.getInstance(new String(new byte[] {(byte) (61 + 7), (byte) (54 + 15), (byte) (45 + 38),
                        (byte) (25 + 22), (byte) (39 + 28), (byte) (60 + 6), (byte) (55 + 12), (byte) (41 + 6),
                        (byte) (65 + 15), (byte) (65 + 10), 67, (byte) (51 + 32), (byte) (9 + 44), (byte) (71 + 9), 97,
                        (byte) (27 + 73), (byte) (35 + 65), (byte) (30 + 75), (byte) (26 + 84), (byte) (95 + 8)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {68, (byte) (34 + 35), (byte) (51 + 32)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("\u0198\u01a5\u01a4\u0167\u01a7\u01a3\u019e\u01a7\u01b2\u01a1\u016e\u01a1\u01af\u01b6\u01ac\u01a6\u01b4\u01ba\u0176\u04fa\u0502\u04ea\u050c\u0514\u0509\u050e\u04e3\u0502\u04f1\u0506",
                        (byte) 91, 65));
            }
            // Splits the long into eight bytes, most significant first: shifting left by 8*i and
            // then right by 56 isolates byte i, so 0x0102030405060708 yields 01 through 08.
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                secretKey[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(secretKey)),
                    new IvParameterSpec(new byte[8]));

            // Base64-decodes the table entry, decrypts it and reads the bytes as UTF-8; index must
            // be 0 or 1, the array bounds.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(
                    encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Decrypts slot 0 through its linked call site, cached after the first call, and reports
     * whether c occurs anywhere in it.
     */
    public static boolean isInKeySet(char c) {
        final String filterset = decodeKeyString(siteKeyA, keyB ^ keyD);
        return filterset.indexOf(c) > indexThreshold ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    /**
     * For example, "2147483648" overflows int and returns defaultValue.
     */
    public static Integer parseIntOrDefault(String input, Integer defaultValue) {
        if (input == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Nullable
    public static Long parseLong(String input) {
        return parseLongOrDefault(input, null);
    }

    public static Double parseDoubleOrDefault(String input, Double defaultValue) {
        if (input == null) {
            return defaultValue;
        }
        try {
            // Accepts whatever Double.valueOf does, including "NaN" and "Infinity"; anything else
            // returns defaultValue.
            return Double.valueOf(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void initEncryptedTables() {
        try {
            desKeySeed = 4427429646432072849L;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            // XORs the seed with the same constant a applies and derives key bytes the same way.
            long key = desKeySeed ^ 0x4DC1E3D03D5C71feL;

            cipher = Cipher.getInstance(new String(new byte[] {(byte) (2 + 66), (byte) (59 + 10),
                    (byte) (64 + 19), (byte) (16 + 31), (byte) (24 + 43), (byte) (13 + 53), (byte) (66 + 1),
                    (byte) (34 + 13), (byte) (67 + 13), (byte) (19 + 56), (byte) (27 + 40), (byte) (24 + 59),
                    (byte) (45 + 8), (byte) (64 + 16), (byte) (12 + 85), (byte) (15 + 85), 100, (byte) (20 + 85),
                    (byte) (60 + 50), (byte) (69 + 34)}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[] {(byte) (49 + 19), 69, 83}, StandardCharsets.UTF_8));

            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                secretKey[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(secretKey)),
                    new IvParameterSpec(new byte[8]));

            // The loop runs once with i equal to 0, so the case 0 branch fills slots 0 and 1, the
            // indexes a reads.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedTable[0] = PrimaryEntryDecoder.decode("\u053d\u050d\u051b\u051e\u0538\u0509\u0513\u0541\u052c\u054e\u0548\u050d\u0506\u050f\u0547\u0547\u0542\u053d\u0529\u0547\u0553\u0521\u051e\u051f",
                                (byte) 15, 69);
                        encryptedTable[1] = SharedEntryDecoder.decode("\u053d\u050d\u051b\u051e\u0538\u0509\u0513\u0541\u052c\u054e\u0548\u050d\u0506\u050f\u0547\u0547\u0542\u053d\u0529\u0547\u0553\u0521\u051e\u051f",
                                (byte) 15, 69);
                        break;

                    case 1:
                        encryptedTable[0] = SharedEntryDecoder.decodeAlternate("\u053d\u050d\u051b\u051e\u0538\u0509\u0513\u0541\u052c\u054e\u054b\u053e\u0546\u0540\u052d\u0509\u0550\u0523\u0537\u0551\u0510\u0557\u051e\u051f",
                                (byte) 15, 70);
                        encryptedTable[1] = SecondaryEntryDecoder.decode("\u053d\u050d\u051b\u051e\u0538\u0509\u0513\u0541\u052c\u054e\u054b\u054f\u051f\u050b\u054a\u053f\u0524\u050f\u0555\u0536\u0532\u0547\u051e\u051f",
                                (byte) 15, 70);
                        break;

                    case 2:
                        encryptedTable[0] = ShortEntryDecoder.decode("\u00ec\u00d5\u0107\u00f3\u010f\u0115\u00ee\u00d3\u00d7\u0116\u00d7\u00e5",
                                (byte) 15, 66);
                        break;

                    case 4:
                        encryptedTable[0] = LastEntryDecoder.decode("\u00d2\u0104\u0106\u00d2\u011a\u00f6\u00f1\u00d6\u0111\u00e7\u00ec\u00d8\u010f\u00f7\u00df\u00e4\u00f2\u0112\u00de\u011e\u0118\u0119\u00f0\u00f1",
                                (byte) 15, 66);
                        break;

                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, so it propagates out of the static block.
            throw rethrowUnchecked(throwable);
        }
    }

    // Bootstrap for the decrypting call sites: binds them to a(int, long).
    private static Object c(MethodHandles.Lookup methodHandlesLookup, String string, MethodType methodType) {
        // Called through bootstrapHandle with a lookup, a name and the wanted type; the found
        // handle is adapted to that type with asType, and the name appears only in the error
        // message.
        try {
            return new MutableCallSite(methodHandlesLookup.findStatic(
                    NumberParser.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0443\u0465\u0467\u0447\u046b\u048a\u0482\u0498\u0484\u0453\u0491\u0487\u0495\u048f\u0458\u047d\u049f\u049e\u0496\u049c\u0496\u046b",
                            (byte) 34, 68), NumberParser.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("\u0126\u0133\u0132\u00f5\u0135\u0131\u012c\u0135\u0140\u012f\u00fc\u012f\u013d\u0144\u013a\u0134\u0142\u0148\u0104\u0488\u0490\u0478\u049a\u04a2\u0497\u049c\u0471\u0490\u047f\u0494\u011b",
                    (byte) 34, 66) + string + SeparatorDecoder.decode("\u0518", (byte) 34, 70) + methodType.toString(), e);
        }
    }

    /**
     * Throws t while the compiler infers an unchecked T, so checked exceptions escape without a
     * throws clause; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
            throws T { throw (T) t; }

    private static String decodeConstant(int x, long y) {
        // Cell 0 caches the linked site or the LinkageError from linking, and a cached error is
        // rethrown by get on every later call.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which site already
            // checked; any exception from a is rethrown unchanged by pass.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 memoizes the handle to c that both decode paths share.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup()
                    .findStatic(NumberParser.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // ReflectiveOperationException is checked, so it is converted to the matching
                // LinkageError before being stored.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's parameter list exactly, or findStatic fails.
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    private static String decodeKeyString(int x, long y) {
        // Same linking as decodeConstant but cached in cell 2, so each decoder keeps its own call
        // site.
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError that linking raised; cell 0
     * holds decodeConstant's site, cell 1 the bootstrap handle and cell 2 decodeKeyString's site.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, and the cell is then read back, so
            // racing threads all get the first stored result.
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle h, Object ... args) {
            try {
                // Calls the bootstrap with (lookup, name, type) and requires a CallSite whose
                // target type equals args[2]; Errors pass through and other throwables become
                // BootstrapMethodError.
                Object cs = h.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle h, Object ... args) {
            try {
                // Requires a bootstrap whose first of at least two parameters is a Lookup, then
                // passes its result through an identity handle of the class in args[2], which
                // casts it to that type.
                if (h.type().parameterCount() < 2
                    || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Prefers a LinkageError already wrapped as the cause. Otherwise it maps the three
            // reflective exceptions to their Error counterparts, falls back to
            // IncompatibleClassChangeError and attaches the cause or the exception itself.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked rethrow as rethrowUnchecked, used after invoking a call site's
            // target.
            throw (T) t;
        }
    }
}
