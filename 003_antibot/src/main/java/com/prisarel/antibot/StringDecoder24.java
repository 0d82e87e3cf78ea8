/*
 * Supplies text for showing long values, putting one of several encrypted labels in front of a
 * number. Class initialization fills a seven-entry table of Base64 ciphertext through helper
 * decoders. Each label accessor links a MutableCallSite once through the bootstrap method c, whose
 * target is a; a derives an eight-byte DES key from a long, decrypts one table entry and caches
 * the plaintext. Linked sites, or the LinkageError from linking them, stay in Linkage.cells so
 * later calls reuse them. The static block must allocate both tables before loadStrings runs, and
 * must run loadStrings before prefix is decrypted.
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

public class StringDecoder24 {
    private static long keySeed;
    /**
     * Base64 ciphertext, indexed 0 to 6 by the index arguments passed to a; written only by
     * loadStrings.
     */
    private static String[] encodedStrings;
    private static long highLimit;
    /**
     * Plaintext cache parallel to encodedStrings; an entry stays null until a decrypts it.
     */
    private static String[] decodedStrings;
    private static int encodedCount;
    private static int lowIndex;
    private static long zeroSeedB;
    private static long highSeedB;
    private static int mid2Index;
    private static int prefixIndex;
    private static long midSeedB;
    private static long topSeed;
    private static final String prefix;
    private static long lowSeedB;
    private static long mid2Limit;
    private static long prefixSeedA;
    private static long lowLimit;
    private static int mid2Mask;
    private static int decodedCount;
    private static long midLimit;
    private static long mid2Seed;
    private static int topIndex;
    /**
     * Integer.reverse(0) is 0, so the zero label uses the first table entry.
     */
    private static int zeroIndex = Integer.reverse(0);
    private static int topMask;
    private static int midIndex;
    private static int startIndex;
    private static long highSeedA;
    private static long prefixSeedB;
    private static long midSeedA;
    /**
     * XORed with zeroSeedB to form the key argument; the low, mid, high and prefix pairs use the
     * same two constants, so their XORs are equal.
     */
    private static long zeroSeedA = Long.reverse(-543258009122136274L);
    private static int highIndex;
    private static long lowSeedA;

    static {
        zeroSeedB = Long.reverse(-4899916394579099648L);
        lowLimit = Long.reverse(3422735716801576960L);
        // A right rotation: 74 mod 32 is 10, so 1024 >>> 10 gives 1, and 1024 << 22 overflows to
        // 0; lowIndex is 1.
        lowIndex = 1024 >>> 74 | 1024 << ~74 + 1;
        lowSeedA = Long.reverse(-543258009122136274L);
        lowSeedB = Long.reverse(-4899916394579099648L);
        midLimit = Long.reverse(4296434044511453184L);
        // Rotating 2^23 right by 22 (54 mod 32) gives 2.
        midIndex = 8388608 >>> 54 | 8388608 << -54;
        midSeedA = Long.reverse(-543258009122136274L);
        midSeedB = Long.reverse(-4899916394579099648L);
        mid2Limit = Long.reverse(7309342195222315008L);
        // 402653184 is 3 * 2^27, and 219 mod 32 is 27, so the rotation gives 3.
        mid2Index = 402653184 >>> 219 | 402653184 << -219;
        // Rotating -1 leaves every bit set, so the mask keeps mid2Index unchanged.
        mid2Mask = -1 >>> 80 | -1 << -80;
        mid2Seed = Long.reverse(4933119137760386862L);
        highLimit = Long.reverse(3654671097611157504L);
        // Reversing the single bit 29 moves it to bit 2, so highIndex is 4.
        highIndex = Integer.reverse(536870912);
        highSeedA = Long.reverse(-543258009122136274L);
        highSeedB = Long.reverse(-4899916394579099648L);
        // 81920 is 5 * 2^14 and 110 mod 32 is 14, so this gives 5; & ~0 keeps every bit.
        topIndex = (81920 >>> 110 | 81920 << ~110 + 1) & ~0;
        topMask = Integer.reverse(-1);
        topSeed = Long.reverse(4933119137760386862L);
        // 0, so sum starts at the first element.
        startIndex = Integer.reverse(0);
        // 896 is 7 * 2^7 and 199 mod 32 is 7, giving 7 cache slots.
        decodedCount = (896 >>> 199 | 896 << ~199 + 1) & ~0;
        // Reversing 0xE0000000 sets bits 0 to 2, giving 7, so both tables have the same length.
        encodedCount = Integer.reverse(-536870912);
        // Reversing 0x60000000 gives 6, so prefix comes from the last table entry.
        prefixIndex = Integer.reverse(1610612736);
        prefixSeedA = Long.reverse(-543258009122136274L);
        prefixSeedB = Long.reverse(-4899916394579099648L);
        // Both arrays must exist before loadStrings writes into encodedStrings and a reads
        // decodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadStrings();
        // Runs a during class initialization, so a failure in decryption here stops the class from
        // loading.
        prefix = prefixString(prefixIndex, prefixSeedA ^ prefixSeedB);
    }

    // Fills the encoded string table; the cipher set up here is not used afterwards.
    private static void loadStrings() {
        try {
            keySeed = 8428987015272312351L;
            // XOR with the same constant that a mixes in, giving the value whose bytes become the
            // key.
            long key = keySeed ^ 0xa45392c78e09f1cfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (5 + 64), (byte) (38 + 45),
                    (byte) (40 + 7), (byte) (25 + 42), (byte) (64 + 2), (byte) (48 + 19), (byte) (24 + 23),
                    (byte) (33 + 47), (byte) (46 + 29), 67, (byte) (41 + 42), (byte) (12 + 41), (byte) (36 + 44),
                    (byte) (82 + 15), (byte) (75 + 25), (byte) (90 + 10), (byte) (14 + 91), (byte) (89 + 21),
                    (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (54 + 15),
                    (byte) (11 + 72)}, StandardCharsets.UTF_8));
            // Packs the long big-endian: for ix = 1 the shift by 8 moves bits 55..48 to the top,
            // and >>> 56 keeps just that byte.
            byte[] buf = new byte[8];
            buf[0] = (byte) (key >>> 56);
            int ix = 1;
            while (ix < 8) {
                buf[ix] = (byte) (key << ix * 8 >>> 56);
                ix++;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each entry is rebuilt by a helper decoder from a masked literal; the
                        // slot number is the index a later decrypts.
                        encodedStrings[0] = StringDecoder6.restore("\u051d\u053e\u0545\u053d\u0566\u0558\u0552\u056c\u0527\u055c\u0525\u0533",
                                (byte) 47, 69);
                        encodedStrings[1] = ConfigTextLookup.reveal("\u0484\u04b0\u0496\u0498\u047e\u048a\u048f\u047e\u0496\u0499\u04a5\u048a",
                                (byte) 47, 68);
                        encodedStrings[2] = StringDecoder1.unmask("\u055f\u051f\u0559\u055f\u0552\u0528\u0549\u0523\u0536\u0561\u0542\u0533",
                                (byte) 47, 70);
                        encodedStrings[3] = StringDecoderC2.reveal("\u04b1\u04a6\u04b2\u04a9\u0490\u048f\u048b\u04a0\u04c4\u049a\u04bf\u048a",
                                (byte) 47, 68);
                        encodedStrings[4] = StringDecoderC.unmask("\u0541\u0560\u053c\u0547\u0559\u0528\u0544\u0563\u0549\u0556\u0546\u0533",
                                (byte) 47, 70);
                        encodedStrings[5] = StringDecoderB5.decode("\u012d\u014c\u012d\u014c\u013a\u015c\u0124\u0136\u014f\u0155\u0117\u0125",
                                (byte) 47, 65);
                        encodedStrings[6] = StringDecoderC2.decode("\u010f\u0130\u0137\u012f\u0158\u014a\u0144\u015e\u0119\u014e\u0117\u0125",
                                (byte) 47, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder72.decode("\u014a\u0148\u0127\u0114\u012b\u0138\u0153\u013e\u015f\u011a\u0151\u0160\u0156\u0152\u0116\u0143\u0139\u0163\u015c\u0167\u0165\u0159\u0130\u0131",
                                (byte) 47, 65);
                        encodedStrings[1] = StringDecoderA2.unscramble("\u0154\u0130\u0118\u014c\u011a\u0116\u0133\u0130\u0154\u0158\u014a\u0125",
                                (byte) 47, 66);
                        encodedStrings[2] = StringDecoderI.unmask("\u054c\u0535\u0544\u0539\u0559\u0548\u051c\u0523\u053f\u0536\u0529\u0533",
                                (byte) 47, 70);
                        encodedStrings[3] = StringDecoder3.restore("\u054f\u0555\u055a\u0546\u0566\u0534\u0527\u053b\u056d\u054a\u0568\u0533",
                                (byte) 47, 69);
                        encodedStrings[4] = StringDecoderC2.decode("\u0111\u0110\u0158\u0133\u0125\u0112\u0157\u015a\u0151\u0140\u011f\u0125",
                                (byte) 47, 65);
                        encodedStrings[5] = StringDecoderB2.decode("\u014d\u013f\u0120\u0137\u012d\u012f\u0128\u0153\u012c\u0128\u0134\u0125",
                                (byte) 47, 65);
                        encodedStrings[6] = StringDecoderK.decode("\u0145\u012c\u0125\u012c\u0118\u012a\u014f\u0138\u0129\u014e\u012a\u0140\u012b\u0138\u0155\u0145\u0165\u0133\u0144\u0120\u012a\u0133\u0130\u0131",
                                (byte) 47, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder6.decode("\u0132\u0116\u0111\u0145\u0122\u011b\u0125\u015e\u0132\u014d\u0153\u0113\u013c\u0150\u0163\u0135\u012e\u0124\u0139\u013c\u0129\u0143\u0130\u0131",
                                (byte) 47, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder8.reveal("\u04b8\u047b\u04b0\u047a\u04aa\u0479\u049a\u04aa\u0492\u04b2\u04a5\u047d\u0485\u0480\u049c\u049b\u047d\u0499\u04c0\u048c\u048e\u0498\u0495\u0496",
                                (byte) 47, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped; from a static initializer a checked
            // exception still surfaces as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds every element from startIndex onward into a long, so int elements can't overflow the
     * total; an empty array gives 0.
     */
    public static long sum(AtomicIntegerArray numbers) {
        long sum = 0L;
        for (int i = startIndex; i < numbers.length(); i++) {
            sum += numbers.get(i);
        }
        return sum;
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string.
    private static String a(int i, long x) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants; callers pass the XOR of a seed pair,
        // so every label in a pair group gets the same DES key.
        long seed = x ^ 0x3dL ^ 0xa45392c78e09f1cfL;
        // Decrypts only on the first request for an index; later calls return the cached string,
        // and an index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (42 + 27),
                        (byte) (67 + 16), (byte) (14 + 33), (byte) (66 + 1), (byte) (48 + 18), (byte) (45 + 22),
                        (byte) (7 + 40), (byte) (8 + 72), (byte) (6 + 69), (byte) (49 + 18), (byte) (7 + 76),
                        (byte) (4 + 49), (byte) (58 + 22), (byte) (34 + 63), (byte) (27 + 73), 100, (byte) (92 + 13),
                        (byte) (40 + 70), 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (11 + 57), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory turns into an unchecked failure, so callers
                // never get a partial cache entry.
                throw new RuntimeException(ExceptionMessageDecoder.decode("\u0150\u015d\u015c\u011f\u015f\u015b\u0156\u015f\u016a\u0159\u0126\u0159\u0167\u016e\u0164\u015e\u016c\u0172\u012e\u04a0\u04c4\u04b6\u04c8\u04a7\u04c8\u04ce\u04b9\u04c9\u04cd\u04b0\u04bf\u04cb\u04a1\u04d3",
                        (byte) 55, 65));
            }
            // Same big-endian byte split as in loadStrings, applied to the mixed seed.
            byte[] buf = new byte[8];
            buf[0] = (byte) (seed >>> 56);
            int ix = 1;
            while (ix < 8) {
                buf[ix] = (byte) (seed << ix * 8 >>> 56);
                ix++;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));
            // Base64 decoding comes before decryption and UTF-8 decoding after; bad padding or a
            // bad block size escapes as the declared checked exceptions.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    /**
     * Picks a label by magnitude, taking the first range that fits: n <= 0 returns the zero label
     * alone, values under lowLimit append n in plain decimal, and larger ones append
     * TextFormatter's rendering behind a label chosen by the ascending checks.
     */
    public static String formatLong(long n) {
        if (n <= 0L) {
            return zeroString(zeroIndex, zeroSeedA ^ zeroSeedB);
        }
        if (n < lowLimit) {
            return lowString(lowIndex, lowSeedA ^ lowSeedB) + n;
        }
        // Formatted once here and shared by the four remaining branches.
        String formatted = TextFormatter.formatLong(n);
        if (n < midLimit) {
            return midString(midIndex, midSeedA ^ midSeedB) + formatted;
        }
        if (n < mid2Limit) {
            // mid2 and top pass their seed directly instead of an XOR pair, and their index is
            // masked with an all-ones mask.
            return mid2String(mid2Index & mid2Mask, mid2Seed) + formatted;
        }
        if (n < highLimit) {
            return highString(highIndex, highSeedA ^ highSeedB) + formatted;
        }
        return topString(topIndex & topMask, topSeed) + formatted;
    }

    // Bootstrap method: binds each call site to the string decryption method.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the looked-up (int, long) to String handle to the call site's type; a
            // mismatch raises WrongMethodTypeException, which becomes the RuntimeException below.
            return new MutableCallSite(lookup.findStatic(StringDecoder24.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.reveal("\u0422\u0444\u0446\u0426\u044a\u0469\u0461\u0477\u0463\u0432\u0470\u0466\u0474\u046e\u0437\u045c\u047e\u047d\u0475\u047b\u0475\u044a",
                    (byte) 23, 68), StringDecoder24.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The site name and type are used only in this message, so all sites bind to the same
            // target whatever their name.
            throw new RuntimeException(StringDecoderC2.decipher("\u045d\u046a\u0469\u042c\u046c\u0468\u0463\u046c\u0477\u0466\u0433\u0466\u0474\u047b\u0471\u046b\u0479\u047f\u043b\u07ad\u07d1\u07c3\u07d5\u07b4\u07d5\u07db\u07c6\u07d6\u07da\u07bd\u07cc\u07d8\u07ae\u07e0\u0456",
                    (byte) 23, 67) + name + StringDecoder3.reveal("\u0434", (byte) 23, 68)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String prefixString(int index, long key) {
        // Cell 0 belongs to this accessor alone; once filled it is reused, whether it holds a site
        // or an error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError during linking is cached in the cell so each later call rethrows
                // it instead of retrying.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is why the result is
            // cast to String right at the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, such as decryption exceptions, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method c once and caches the handle in cell 1 for every accessor.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringDecoder24.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted into the matching LinkageError so it can be
                // cached like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature; findStatic needs the exact types, Object return included.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type every accessor links and invokes with; Linkage.site checks the target
     * against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String zeroString(int index, long key) {
        // Same pattern as prefixString, using cell 2; the site name matches prefix's but the cell
        // is separate.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String lowString(int index, long key) {
        // Cell 3; the lowLimit branch of formatLong uses this label.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

    private static String midString(int index, long key) {
        // Cell 4, for values from lowLimit up to midLimit.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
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

    private static String mid2String(int index, long key) {
        // Cell 5, for values from midLimit up to mid2Limit.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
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

    private static String highString(int index, long key) {
        // Cell 6, for values from mid2Limit up to highLimit.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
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

    private static String topString(int index, long key) {
        // Cell 7, for every value at or above highLimit.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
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

    // Caches each linked call site or the error its linking produced.
    private static final class Linkage {
        /**
         * Eight slots: 0 and 2 to 7 for the label accessors, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, and the re-read returns that
            // winner, so racing threads all use one linkage result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached linking failure is thrown again on every use, not only on the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are the lookup, the site name and the MethodType, so arguments[2] is the type
         * the target must have.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested type, before it
                // can be cached.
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
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then casts its result through an identity handle for the class given as
         * arguments[2].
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
         * A LinkageError cause is returned as is; otherwise the error type follows the exception
         * type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific reflective exceptions.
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
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so the target's own exceptions reach the
         * accessor's caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
