/*
 * Builds display text for a long value from prefixes that are kept as Base64 cipher text and
 * decrypted on demand. The static initializer restores indices and keys from their stored forms,
 * fills the encoded table and then decrypts one entry into fieldText. formatValue picks a branch
 * by comparing the value against stored limits and calls one *Site method. Each *Site method links
 * a call site once through the bootstrap c, caches that outcome in a Linkage cell, and then
 * invokes a(int, long), which decrypts the indexed entry with a key derived from the given long
 * and caches the plain text. sumCounts is a plain sum over an AtomicIntegerArray.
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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor5 {
    /**
     * Used only in formatValue, where it is XORed with highKey to form the key passed to highSite.
     */
    private static long highKeyMask;
    private static long midLimit;
    private static long fieldKey;
    /**
     * Cipher text in Base64, one entry per index from 0 to 6; initStrings fills it once and a()
     * reads it.
     */
    private static String[] encodedStrings;
    private static long keySeed;
    /**
     * Lazy cache that runs parallel to encodedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    private static long topKey;
    private static long highKey;
    private static int midIndex;
    private static int midIndexMask;
    private static long midKey;
    private static long lowKey;
    private static int lowIndex;
    private static int lowIndexMask;
    private static int fieldIndexMask;
    private static int highIndex;
    private static int rawIndexMask;
    private static int topIndex;
    private static int fieldIndex;
    private static long highLimit;
    private static int sumStart;
    private static long rawKey;
    private static long lowLimit;
    private static long rawLimit;
    private static int rawIndex;
    private static long zeroKey;
    private static int cacheSize;
    private static final String fieldText;
    private static int tableSize;
    /**
     * Reversing zero gives zero, so the zero branch reads entry 0; this is set at declaration,
     * before the static block runs.
     */
    private static int zeroIndex = Integer.reverse(0);

    // Indices, keys and limits are stored bit-reversed or rotated.
    static {
        // Several keys are restored from the same stored constant and so are equal; highKey alone
        // differs and is XORed again in formatValue.
        zeroKey = Long.reverse(-8827894484571805915L);
        rawLimit = Long.reverse(3422735716801576960L);
        // Reversing the top bit gives 1, so rawIndex is 1; the masks restore to -1 with all bits
        // set, which leaves an index unchanged under &.
        rawIndex = Integer.reverse(Integer.MIN_VALUE);
        rawIndexMask = Integer.reverse(-1);
        rawKey = Long.reverse(-8827894484571805915L);
        lowLimit = Long.reverse(4296434044511453184L);
        // Bit 30 reversed becomes bit 1, so lowIndex is 2; highIndex below restores to 4 in the
        // same way.
        lowIndex = Integer.reverse(1073741824);
        lowIndexMask = Integer.reverse(-1);
        lowKey = Long.reverse(-8827894484571805915L);
        midLimit = Long.reverse(7309342195222315008L);
        // Shift distances are taken mod 32, so this is a right rotation by 27: bits 27 and 28 of
        // 402653184 wrap to bits 0 and 1, which gives midIndex 3.
        midIndex = 402653184 >>> 219 | 402653184 << -219;
        midIndexMask = -1 >>> 54 | -1 << ~54 + 1;
        midKey = Long.reverse(-8827894484571805915L);
        highLimit = Long.reverse(3654671097611157504L);
        highIndex = Integer.reverse(536870912);
        highKey = Long.reverse(3277781313800087333L);
        highKeyMask = Long.reverse(-6341068275337658368L);
        // Both shifts are by 0 mod 32, so topIndex stays 5.
        topIndex = 5 >>> 32 | 5 << -32;
        topKey = Long.reverse(-8827894484571805915L);
        // sumStart restores to 0, so sumCounts covers the whole array.
        sumStart = (0 >>> 144 | 0 << ~144 + 1) & ~0;
        // Rotating 469762048 right by 26 moves its three set bits to positions 0 to 2, which gives
        // 7. tableSize restores to 7 by a right rotation of 19, and fieldIndex restores to 6, so
        // the seven entries use indices 0 to 6.
        cacheSize = 469762048 >>> 122 | 469762048 << -122;
        tableSize = 3670016 >>> 147 | 3670016 << ~147 + 1;
        fieldIndex = (49152 >>> 237 | 49152 << ~237 + 1) & ~0;
        fieldIndexMask = Integer.reverse(-1);
        fieldKey = Long.reverse(-8827894484571805915L);
        // Both arrays must exist before initStrings writes the table and before fieldSite reaches
        // a(), so these steps cannot move below those calls.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[tableSize];
        initStrings();
        // Runs last because it decrypts entry 6 through the full linking path, and that path needs
        // the table filled.
        fieldText = fieldSite(fieldIndex & fieldIndexMask, fieldKey);
    }

    /**
     * Adds each element into a long, so totals past Integer.MAX_VALUE do not wrap; an empty array
     * yields 0.
     */
    public static long sumCounts(AtomicIntegerArray array) {
        long sum = 0L;
        for (int i = sumStart; i < array.length(); i++) {
            sum += array.get(i);
        }
        return sum;
    }

    /**
     * The checks run in order and the first match wins, so each later branch only sees values at
     * or above the earlier limits. Zero and negative values get entry 0 alone. Values under
     * rawLimit get entry 1 followed by the plain decimal, so 42 appends "42". Larger values get
     * the TextFormatter.format2 text after a prefix chosen by the next limit.
     */
    public static String formatValue(long value) {
        if (value <= 0L) {
            return zeroSite(zeroIndex, zeroKey);
        }

        if (value < rawLimit) {
            return rawSite(rawIndex & rawIndexMask, rawKey) + value;
        }

        // Computed once here and shared by the three remaining branches.
        String str = TextFormatter.format2(value);

        if (value < lowLimit) {
            return lowSite(lowIndex & lowIndexMask, lowKey) + str;
        }

        if (value < midLimit) {
            return midSite(midIndex & midIndexMask, midKey) + str;
        }

        if (value < highLimit) {
            // Only this site gets its key formed by an XOR, so changing highKey or highKeyMask
            // alone changes the key that reaches a().
            return highSite(highIndex, highKey ^ highKeyMask) + str;
        }

        return topSite(topIndex, topKey) + str;
    }

    // Bootstrap for the decrypting call sites; binds them to a(int, long).
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        // Finds a static method of this class and adapts it with asType to the requested type, so
        // the site's target matches decryptType exactly. The name argument appears only in the
        // error message, so the site methods shown all bind to the same target. Any lookup failure
        // becomes a RuntimeException that names the requested name and type.
        try {
            return new MutableCallSite(caller.findStatic(StringDecryptor5.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u04be\u04e0\u04e2\u04c2\u04e6\u0505\u04fd\u0513\u04ff\u04ce\u050c\u0502\u0510\u050a\u04d3\u04f8\u051a\u0519\u0511\u0517\u0511\u04e6",
                    (byte) 75, 67), StringDecryptor5.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.unpack("\u0178\u0185\u0184\u0147\u0187\u0183\u017e\u0187\u0192\u0181\u014e\u0181\u018f\u0196\u018c\u0186\u0194\u019a\u0156\u04e4\u04f1\u04de\u04f0\u04ec\u04e7\u04ef\u04f0\u04c3\u04eb\u04ec\u04c6\u04c7\u04dd\u0170",
                    (byte) 75, 66) + name
                    + SeparatorDecoder.decode("\u04d0", (byte) 75, 67)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            keySeed = -6564578988723749196L;
            long key = keySeed ^ 0x7727addbcfab38c3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (44 + 25),
                    (byte) (3 + 80), (byte) (24 + 23), (byte) (41 + 26), (byte) (2 + 64), 67, (byte) (44 + 3),
                    (byte) (61 + 19), (byte) (27 + 48), (byte) (55 + 12), (byte) (58 + 25), (byte) (19 + 34),
                    (byte) (57 + 23), (byte) (51 + 46), 100, (byte) (54 + 46), (byte) (11 + 94), (byte) (45 + 65),
                    (byte) (93 + 10)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (60 + 9), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian. Byte 0 is the top 8 bits. For i = 1 the left shift by 8
            // drops the top byte, so >>> 56 keeps the next byte, and so on down to the lowest byte
            // at i = 7.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs only for i = 0, so case 0 supplies all seven entries.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EntryDecoder.unscramble("\u0529\u051c\u0535\u0520\u054a\u0537\u0548\u0543\u0526\u053c\u0546\u0519",
                                (byte) 21, 69);
                        encodedStrings[1] = SlotDecoder.unscramble("\u0522\u0504\u0537\u0518\u054c\u054b\u0518\u051f\u0541\u0545\u053e\u0519",
                                (byte) 21, 69);
                        encodedStrings[2] = RowDecoder.unmask("\u0515\u0527\u0525\u051b\u0519\u053d\u054e\u0522\u051f\u052b\u050b\u0519",
                                (byte) 21, 70);
                        encodedStrings[3] = CellDecoder.unmask("\u0508\u051c\u0534\u052d\u052c\u0517\u0528\u0528\u050a\u0524\u0534\u0519",
                                (byte) 21, 70);
                        encodedStrings[4] = FieldDecoder.decode("\u044b\u045d\u0460\u0460\u0440\u0446\u0469\u045f\u043f\u0442\u043f\u043c",
                                (byte) 21, 67);
                        encodedStrings[5] = ValueDecoder.decode("\u044a\u045d\u046c\u0427\u043f\u0468\u043f\u0474\u045f\u0460\u044f\u043c",
                                (byte) 21, 67);
                        encodedStrings[6] = RowDecoder.decipher("\u044c\u043f\u0458\u0443\u046d\u045a\u046b\u0466\u0449\u045f\u0469\u043c",
                                (byte) 21, 68);
                        break;

                    case 1:
                        encodedStrings[0] = RecordDecoder.unmask("\u052b\u053f\u0516\u0547\u051a\u0525\u0530\u0550\u0526\u0552\u050f\u0519",
                                (byte) 21, 70);
                        encodedStrings[1] = ColumnDecoder.decipher("\u0457\u0469\u042d\u042e\u042f\u046c\u044d\u0463\u0473\u0432\u0432\u043c",
                                (byte) 21, 68);
                        encodedStrings[2] = EntryDecoder.decode("\u0429\u045b\u044f\u046c\u044c\u045f\u0468\u0464\u045f\u0434\u0461\u043c",
                                (byte) 21, 67);
                        encodedStrings[3] = BlockDecoder.unmask("\u0517\u0503\u0521\u0521\u052d\u0550\u0550\u052a\u0525\u0532\u053e\u0519",
                                (byte) 21, 70);
                        encodedStrings[4] = ChunkDecoder.decipher("\u042b\u0469\u044b\u0428\u0427\u046e\u043b\u042b\u0454\u0449\u0443\u043c",
                                (byte) 21, 68);
                        encodedStrings[5] = ValueDecoder.decipher("\u0449\u0427\u0437\u0469\u0449\u0442\u046e\u045e\u0432\u046c\u0475\u043c",
                                (byte) 21, 68);
                        encodedStrings[6] = BlockDecoder.decode("\u045a\u042d\u043b\u0471\u0470\u042f\u0449\u0447\u0434\u044b\u0431\u0456\u0462\u0434\u045a\u043b\u044e\u0451\u0431\u0461\u047e\u0470\u0447\u0448",
                                (byte) 21, 67);
                        break;

                    case 2:
                        encodedStrings[0] = SegmentDecoder.decode("\u0457\u045d\u046d\u0439\u043b\u0445\u043d\u0466\u0465\u0467\u0462\u042a\u046c\u0449\u0478\u0473\u047a\u047b\u043d\u0460\u044e\u0470\u0447\u0448",
                                (byte) 21, 67);
                        break;

                    case 4:
                        encodedStrings[0] = DescriptorDecoder.unmask("\u0541\u054b\u0525\u0529\u0537\u052c\u0526\u0526\u052c\u053f\u0535\u052a\u052a\u0546\u0553\u0551\u0512\u0546\u0533\u0546\u0553\u0515\u0554\u0529\u051b\u0552\u052c\u0535\u0518\u0548\u053f\u0528",
                                (byte) 21, 70);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Propagates the original throwable without wrapping, so the failure surfaces from
            // class initialization.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the table entry at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The given key is XORed with 0x15 and a fixed constant before its bytes are taken, so
        // callers pass the stored form rather than the key bytes themselves.
        long n = key ^ 0x15L ^ 0x7727addbcfab38c3L;
        // Only the first call for an index decrypts; later calls return the cached text and ignore
        // the key they pass. An index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (4 + 64), 69, (byte) (60 + 23),
                        (byte) (31 + 16), (byte) (53 + 14), (byte) (23 + 43), (byte) (5 + 62), (byte) (10 + 37),
                        (byte) (12 + 68), (byte) (32 + 43), (byte) (31 + 36), (byte) (40 + 43), (byte) (2 + 51),
                        (byte) (39 + 41), (byte) (63 + 34), (byte) (73 + 27), (byte) (39 + 61), (byte) (63 + 42), 110,
                        (byte) (51 + 52)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (53 + 15), 69, (byte) (49 + 34)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.unmask("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08cf\u08dc\u08c9\u08db\u08d7\u08d2\u08da\u08db\u08ae\u08d6\u08d7\u08b1\u08b2\u08c8",
                        (byte) 68, 70));
            }

            byte[] keyBytes = new byte[8];
            // Uses the same big-endian split as initStrings, so byte 0 holds the top 8 bits of n.
            keyBytes[0] = (byte) (n >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (n << 8 * i >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Decodes the Base64 entry, decrypts it and reads the result as UTF-8 before caching
            // it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The type parameter is erased, so the cast is never checked and any throwable, checked ones
     * included, leaves without being declared. The RuntimeException return type exists only so
     * callers can write throw rethrow(x); the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each *Site method links its call site once, then invokes it.
    private static String fieldSite(int index, long key) {
        // This site owns cell 0. Cell 1 holds the bootstrap handle and cells 2 to 7 serve the
        // other *Site methods, which matches the array size of 8.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact match with the target type, which takes (int, long) and
            // returns String. That is why the result is cast to String and the arguments keep
            // their declared types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the handle to c once and caches it in cell 1. Reflective failures are converted
        // to the matching LinkageError so they can be stored and rethrown like other link errors.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringDecryptor5.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the signature of c exactly, or findStatic fails.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Every call site must expose this type; Linkage.site compares the produced target against
        // it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String zeroSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Same pattern as fieldSite, using cell 2; the name argument differs from site to
                // site but c uses it only in its error message.
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String rawSite(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Uses cell 3; a failed link here is stored only in this cell and does not affect
                // the other sites.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String lowSite(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

    private static String midSite(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Uses cell 5, reached only for values between lowLimit and midLimit.
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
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

    private static String highSite(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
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

    private static String topSite(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Uses cell 7, the fallback for values at or above every earlier limit.
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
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
     * Holds either a linked object or the LinkageError raised while linking it, one holder per
     * cell.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored result win. A thread that loses the race
            // reads back and uses the winner, so every caller of a cell sees one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, not only on the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The arguments are (lookup, name, type), so arguments[2] is the requested
                // MethodType. A result that is not a CallSite, or whose target type differs, is
                // rejected.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first. The bootstrap result then
                // goes through an identity handle for the Class in arguments[2], which casts it to
                // that class.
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
            // A LinkageError cause is returned as it is. Otherwise the checks run in order and
            // each match replaces the default IncompatibleClassChangeError: IllegalAccessException
            // gives IllegalAccessError, NoSuchMethodException gives NoSuchMethodError and
            // NoSuchFieldException gives NoSuchFieldError.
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
            // The cause points at the underlying exception when there is one, and otherwise at the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like the outer rethrow, so the original throwable from the call site reaches the
         * caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
