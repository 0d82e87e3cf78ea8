/*
 * Supplies number labels and a header string whose text is stored as Base64 encrypted entries and
 * decrypted lazily. The static initializer fills encodedStrings, then resolves header through the
 * same path formatNumber uses. A link method builds or reuses a call site whose bootstrap c binds
 * the private method a. a derives a DES key from the seed, decrypts the entry at the given index
 * and caches the text in decodedStrings. CallSiteLinkage keeps one slot per link method, holding
 * the call site or the LinkageError its creation raised, so every later call in that slot reuses
 * the first stored outcome.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Obfuscated utility class with encrypted string decoding.
 */
@SuppressWarnings("unchecked")
public class StringDecryptor4 {

    /**
     * Resolves the header text: slot 0 caches the call site on first use, and invoking its target
     * runs a(key, seed), which returns the decrypted entry at index key.
     */
    private static String linkHeader(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored in the slot instead of a site, so each later call
                // rethrows the same error from get() rather than retrying the bootstrap.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (int, long) String shape of stringSiteType; the String
            // cast and the int and long arguments supply it, and changing either side raises
            // WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable error) {
            // pass rethrows the Throwable unchanged without declaring it, so checked exceptions
            // from a, such as BadPaddingException, reach the caller as they are.
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Finds the bootstrap method c once and keeps the handle in slot 1 for every link method;
     * failure turns a ReflectiveOperationException into the matching LinkageError so it is cached
     * like other link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                    StringDecryptor4.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Label for values of zero or below; same pattern as linkHeader but with its own slot 2, so
     * the two never share a cached site.
     */
    private static String linkZero(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkSmall(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Slot 4, for values that passed the smallLimit check but are below mediumLimit.
     */
    private static String linkMedium(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Slot 5, for values not caught by the earlier checks and below largeLimit.
     */
    private static String linkLarge(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Slot 6, for values not caught by the earlier checks and below hugeLimit.
     */
    private static String linkHuge(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Slot 7, the fallback label when no limit check in formatNumber matched.
     */
    private static String linkMax(int key, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    // Bootstrap for the string call sites; looked up by name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Any failure while resolving the target, including a bad descriptor, becomes a
        // RuntimeException naming the requested name and type; site then wraps it in a
        // BootstrapMethodError.
        try {
            // The target is resolved by name against this class with a descriptor produced at run
            // time; the name argument plays no part in the lookup and appears only in the error
            // message.
            MethodHandle handle = lookup.findStatic(StringDecryptor4.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                                                                           MethodType.fromMethodDescriptorString(StringDecoderB2.decrypt("\u00e5\u0107\u0109\u00e9\u010d\u012c\u0124\u013a\u0126\u00f5\u0133\u0129\u0137\u0131\u00fa\u011f\u0141\u0140\u0138\u013e\u0138\u010d", (byte) 31, 66), StringDecryptor4.class.getClassLoader()));
            // asType adapts the handle to the requested call-site type, which site later compares
            // with getTarget().type().
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Cipher10.decrypt("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u048c\u0499\u0486\u0498\u0494\u048f\u0497\u0498\u046b\u0493\u0494\u046e\u046f\u0485\u0118", (byte) 31, 66) + name +
                                                                               StringDecoderB2.decipher("\u044c", (byte) 31, 67) + type.toString(), e);
        }
    }

    /**
     * Each x >>> n | x << -n expression (~n + 1 equals -n) rotates x right by n mod 32, as Java
     * uses only the low five bits of an int shift distance; & ~0 leaves a value unchanged.
     */
    private static int xorKeyIndex = 96 >>> 36 | 96 << ~36 + 1;
    /**
     * Rotating or masking -1 keeps every bit set, so allBitsMask is -1 and ANDing a key with it
     * changes nothing.
     */
    private static int allBitsMask = (-1 >>> 217 | -1 << ~217 + 1) & ~0;
    /**
     * Long.reverse mirrors the bit order; the first five label keys and xorKey reverse the same
     * constant, so they hold the same seed.
     */
    private static long zeroLabelKey = Long.reverse(-2850089607270858240L);
    private static long smallLabelKey = Long.reverse(-2850089607270858240L);
    private static long mediumLabelKey = Long.reverse(-2850089607270858240L);
    private static long largeLabelKey = Long.reverse(-2850089607270858240L);
    private static long hugeLabelKey = Long.reverse(-2850089607270858240L);
    private static long maxLabelKey = Long.reverse(176329342322115072L);

    /**
     * Integer.reverse(-1) and the rotation of -1 below are both -1, so these masks leave the
     * indexes they are ANDed with unchanged.
     */
    private static int smallLabelMask = Integer.reverse(-1);
    private static int hugeLabelMask = -1 >>> 198 | -1 << -198;
    private static long maxLabelMask = Long.reverse(-2738188573441261568L);

    /**
     * Label indexes into the string tables; each must be below the table length or a throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int smallLabelIndex = (1024 >>> 138 | 1024 << -138) & ~0;
    private static int mediumLabelIndex = (134217728 >>> 186 | 134217728 << -186) & ~0;
    private static int largeLabelIndex = 192 >>> 38 | 192 << ~38 + 1;
    private static int hugeLabelIndex = 512 >>> 231 | 512 << ~231 + 1;
    private static int maxLabelIndex = Integer.reverse(-1610612736);

    /**
     * Thresholds for formatNumber; each is tested with a strict less-than only after the checks
     * before it failed.
     */
    private static long smallLimit = Long.reverse(3422735716801576960L);
    private static long mediumLimit = Long.reverse(4296434044511453184L);
    private static long largeLimit = Long.reverse(7309342195222315008L);
    private static long hugeLimit = Long.reverse(3654671097611157504L);

    private static long xorKey = Long.reverse(-2850089607270858240L);
    private static String[] encodedStrings;
    private static long keySeed;
    private static int zeroLabelIndex = 0 >>> 9 | 0 << -9;
    /**
     * Cache parallel to encodedStrings; a null slot means the entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static final String header;
    /**
     * Both lengths reverse the same constant, so the two arrays have equal length and an index
     * valid in one is valid in the other.
     */
    private static int stringCacheSize = Integer.reverse(-536870912);
    private static int encodedCount = Integer.reverse(-536870912);
    private static int iterationStart = (0 >>> 154 | 0 << ~154 + 1) & ~0;

    static {
        // Static fields above are initialized in textual order before this block, so sizes and
        // seeds are set; the arrays must exist before decodeEncryptedStrings writes into them, and
        // header comes last because a reads both arrays.
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[encodedCount];
        decodeEncryptedStrings();
        header = linkHeader(xorKeyIndex, xorKey);
    }

    /**
     * Adds each element from iterationStart, which evaluates to 0, into a long so large counts
     * cannot overflow the total; an empty array gives 0. Each read is atomic, but the total is not
     * a snapshot if other threads update meanwhile.
     */
    public static long sumCounts(AtomicIntegerArray array) {
        long sum = 0;
        for (int i = iterationStart; i < array.length(); i++) {
            sum += array.get(i);
        }
        return sum;
    }

    /**
     * Fills encodedStrings with the Base64 entries that a later decrypts, writing them in the
     * phase loop below.
     */
    private static void decodeEncryptedStrings() {
        try {
            keySeed = 18411469734301248L;
            long evaluatedKeySeed = keySeed;
            // The key material is the seed XORed with a fixed constant, the same constant a mixes
            // into its own key.
            long encKey = evaluatedKeySeed ^ 0xCCADE6A256BBC749L;
            Cipher decryptor = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), 69, (byte) (32 + 51),
                    (byte) (5 + 42), (byte) (35 + 32), (byte) (39 + 27), (byte) (46 + 21), (byte) (11 + 36),
                    (byte) (30 + 50), 75, (byte) (11 + 56), (byte) (68 + 15), (byte) (19 + 34), (byte) (66 + 14),
                    (byte) (32 + 65), (byte) (21 + 79), (byte) (14 + 86), (byte) (100 + 5), (byte) (99 + 11),
                    (byte) (81 + 22)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (20 + 49), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (encKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (encKey << (i * 8) >>> 56);
            }
            DESKeySpec desSpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(desSpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            decryptor.init(Cipher.DECRYPT_MODE, key, iv);
            int batchLimit = 1;
            for (int drainPhase = 0; drainPhase < batchLimit; drainPhase++) {
                switch (drainPhase) {
                    case 0: {
                        encodedStrings[0] = Cipher2.unscramble("\u047f\u0492\u04b5\u04bc\u04c2\u0491\u04cb\u049e\u049a\u04a7\u04a6\u0493", (byte) 50, 68);
                        encodedStrings[1] = Cipher6.decipher("\u048f\u04bd\u0483\u04a7\u04a3\u04a2\u04aa\u0489\u0499\u0483\u04a6\u0493", (byte) 50, 67);
                        encodedStrings[2] = ProtocolStrings.decrypt("\u0118\u0157\u014c\u011a\u0151\u014d\u0161\u015e\u012e\u015c\u0150\u012b", (byte) 50, 66);
                        encodedStrings[3] = Cipher17.decode("\u012c\u015b\u014b\u0129\u011f\u0159\u013e\u012c\u012d\u0163\u013a\u012b", (byte) 50, 65);
                        encodedStrings[4] = Cipher17.decrypt("\u014b\u0129\u0131\u0132\u015c\u012f\u0140\u012b\u0152\u013f\u0132\u012b", (byte) 50, 66);
                        encodedStrings[5] = StringDecoderF.decipher("\u04c3\u0495\u0484\u0483\u04b2\u04a5\u04c0\u0483\u04a5\u0483\u04ae\u0493", (byte) 50, 67);
                        encodedStrings[6] = ByteStringDecoder.decipher("\u047f\u0492\u04b5\u04bc\u04c2\u0491\u04cb\u049e\u049a\u04a7\u04a6\u0493", (byte) 50, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageKeys.decode("\u0156\u014f\u0114\u011d\u0117\u015b\u0135\u014b\u015b\u013e\u0154\u012b", (byte) 50, 65);
                        encodedStrings[1] = ChannelTextDecoder.decrypt("\u0156\u0151\u0119\u0136\u0137\u0130\u012d\u0135\u0154\u013b\u0142\u012b", (byte) 50, 66);
                        encodedStrings[2] = Cipher11.decipher("\u0481\u04a6\u04b5\u0482\u04a6\u04bd\u04ba\u049e\u04c4\u04a3\u04c0\u0493", (byte) 50, 67);
                        encodedStrings[3] = Cipher8.unscramble("\u048e\u049c\u0482\u047d\u049d\u0495\u04c0\u0494\u04c0\u04cb\u04ae\u0493", (byte) 50, 68);
                        encodedStrings[4] = Cipher20.reveal("\u0540\u0559\u0528\u0567\u0563\u055d\u0535\u0525\u0569\u052a\u0545\u0536", (byte) 50, 70);
                        encodedStrings[5] = Cipher10.decipher("\u04ac\u0491\u04c0\u047e\u0491\u04aa\u04a5\u0483\u0487\u04aa\u049e\u0493", (byte) 50, 67);
                        encodedStrings[6] = Cipher17.decode("\u0149\u012b\u014b\u0158\u0138\u013a\u0154\u0120\u0161\u0123\u0125\u012b", (byte) 50, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = Cipher1.unmask("\u053a\u053b\u0555\u0535\u0541\u0569\u0565\u053c\u052b\u0570\u0540\u0562\u0553\u052e\u0564\u0549\u0552\u054d\u0532\u0566\u0575\u056a\u0541\u0542", (byte) 50, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MessageKeys.decode("\u0124\u0145\u0132\u0137\u0120\u013d\u011c\u014c\u0137\u015a\u014f\u011f\u0134\u0121\u0160\u016a\u0163\u0142\u0160\u014a\u0166\u016f\u0136\u0137", (byte) 50, 65);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any failure, checked or not, leave the static initializer unchanged;
            // non-Error failures then surface as ExceptionInInitializerError and the class cannot
            // be used.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from c(); the name must stay "a"
    private static String a(int index, long seed) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {

        // The key material is the call-site seed XORed with 0x5B and a fixed constant; a different
        // seed gives a different key and so different or failing output.
        long encKey = seed ^ 0x5BL ^ 0xCCADE6A256BBC749L;
        // Only the first call for an index decrypts; later calls return the cached text. The check
        // is not synchronized, so concurrent first calls may each decrypt and store.
        if (decodedStrings[index] == null) {
            Cipher decryptor;
            SecretKeyFactory keyFactory;
            try {
                decryptor = Cipher.getInstance(new String(new byte[]{(byte) (65 + 3), (byte) (57 + 12), (byte) (54 + 29),
                        (byte) (17 + 30), (byte) (34 + 33), (byte) (33 + 33), (byte) (66 + 1), (byte) (44 + 3),
                        (byte) (6 + 74), (byte) (40 + 35), (byte) (40 + 27), (byte) (51 + 32), 53, (byte) (58 + 22),
                        (byte) (81 + 16), (byte) (31 + 69), 100, (byte) (86 + 19), (byte) (96 + 14), (byte) (46 + 57)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (14 + 69)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher13.decrypt("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u050a\u0517\u0504\u0516\u0512\u050d\u0515\u0516\u04e9\u0511\u0512\u04ec\u04ed\u0503", (byte) 94, 66));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: for an encKey of 0x0102030405060708 the top byte
            // gives keyBytes[0] = 1, and shifting left by 8 * i before the unsigned shift by 56
            // gives keyBytes[i] = i + 1.
            keyBytes[0] = (byte) (encKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (encKey << (i * 8) >>> 56);
            }
            DESKeySpec desSpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(desSpec);
            // new byte[8] is all zeros, so decryption uses a zero IV with the key built above.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            decryptor.init(Cipher.DECRYPT_MODE, key, iv);
            // Malformed Base64 throws IllegalArgumentException and a null entry throws
            // NullPointerException here, before decryption.
            byte[] encData = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] decData = decryptor.doFinal(encData);
            decodedStrings[index] = new String(decData, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Builds a label plus number: the first matching range picks the label, each fetched through
     * its own call-site slot and decrypted by a.
     */
    public static String formatNumber(long value) {
        // Zero and negative values return the label alone, with no number appended.
        if (value <= 0L) {
            int key = zeroLabelIndex & allBitsMask;
            return linkZero(key, zeroLabelKey);
        }
        // Below smallLimit the raw value is concatenated; larger values use the
        // ValueFormatter.formatLong text computed once for all remaining branches.
        if (value < smallLimit) {
            int key1 = smallLabelIndex & smallLabelMask;
            return linkSmall(key1, smallLabelKey) + value;
        }
        String num = ValueFormatter.formatLong(value);
        if (value < mediumLimit) {
            int key2 = mediumLabelIndex;
            return linkMedium(key2, mediumLabelKey) + num;
        }
        if (value < largeLimit) {
            int key3 = largeLabelIndex;
            return linkLarge(key3, largeLabelKey) + num;
        }
        if (value < hugeLimit) {
            int key4 = hugeLabelIndex & hugeLabelMask;
            return linkHuge(key4, hugeLabelKey) + num;
        }
        int key5 = maxLabelIndex;
        // Only the fallback label derives its seed at call time, by XORing maxLabelKey with
        // maxLabelMask; the other branches pass their keys directly.
        long decoded = maxLabelKey ^ maxLabelMask;
        return linkMax(key5, decoded) + num;
    }

    /**
     * The cast to T is unchecked, so the original Throwable is thrown unchanged while the compiler
     * sees no checked exception; the RuntimeException return type lets callers write throw
     * rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable cell holding either a linked value or the LinkageError that stopped linking; a
     * stored cell is never replaced.
     */
    private static final class CallSiteLinkage {
        /**
         * Eight slots: 0 for the header, 1 for the bootstrap handle and 2 to 7 for the
         * formatNumber labels.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored cell
         * wins and every caller gets that cell back, not necessarily the one it built.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a slot that failed once keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target has exactly the type given at args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                translated = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself, so the trace still leads to the failed lookup.
            translated.initCause(error.getCause() == null ? error : error.getCause());
            return translated;
        }

        /**
         * Same unchecked-cast rethrow as rethrow, used by the link methods to pass on whatever the
         * call-site target threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
