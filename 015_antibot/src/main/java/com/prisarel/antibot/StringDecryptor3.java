/*
 * Keeps two parallel string tables: an encoded one, and a cache of decrypted text that a fills on
 * demand. Strings are reached only through lazily linked call sites. The static block sizes both
 * tables, fills the encoded one through helper methods and only then resolves tag. Each callSiteN
 * method links a MutableCallSite through the bootstrap c on first use and stores it, or its
 * linkage error, in its own CallSiteCache cell. After that it only invokes the site's target with
 * an index and a salt; formatCount picks one such site per range of its count.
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

public class StringDecryptor3 {
    /**
     * Resolved last in the static block, after both tables are allocated and filled.
     */
    private static final String tag;
    /**
     * Indexed like encodedStrings; a null slot means that entry has not been decrypted yet, so a
     * decrypts each slot once and then serves the cached text.
     */
    private static String[] decodedStrings;
    /**
     * Base64 text per slot, filled once by initEncodedStrings and read as ISO-8859-1 bytes in a.
     */
    private static String[] encodedStrings;

    /**
     * Each seedA/seedB pair is XORed at its call into the salt passed next to the matching base
     * value.
     */
    private static long tagSeedA;
    private static long tagSeedB;
    private static int tagBase;

    /**
     * The limits are tested in formatCount in the order small, medium, large, huge, so each branch
     * covers counts from the previous limit up to, but not including, its own.
     */
    private static long hugeLimit;
    private static int hugeBase;
    private static long hugeSeedA;
    private static long hugeSeedB;

    private static long maxSeedA;
    private static long maxSeedB;
    private static int maxBase;

    private static int zeroValue = Integer.reverse(0);
    private static int negativeMask;
    private static long zeroKey;
    private static int zeroIndex;

    private static long largeLimit;
    private static int largeBase;
    private static int largeMask;
    private static long largeSeed;

    /**
     * stringCount sizes decodedStrings and cipherCount sizes encodedStrings; a reads the same
     * index from both, so every index used must fit in each.
     */
    private static int stringCount;
    private static int cipherCount;
    private static long cipherKeySeed;

    private static long mediumLimit;
    private static int mediumBase;
    private static long mediumSeedA;
    private static long mediumSeedB;

    private static long smallLimit;
    private static int smallBase;
    private static long smallSeedA;
    private static long smallSeedB;

    static {
        mediumSeedA = Long.reverse(8563632702061874868L);
        smallSeedB = Long.reverse(576460752303423488L);
        // Shifting by 172 and by -172 is a 32-bit rotate, since int shift counts keep only their
        // low five bits; this is 20480 rotated right by 12, which is 5 because its low 12 bits are
        // zero.
        maxBase = 20480 >>> 172 | 20480 << -172;
        cipherCount = (-2147483645 >>> 95 | -2147483645 << -95) & ~0;
        hugeSeedB = Long.reverse(576460752303423488L);
        smallLimit = Long.reverse(3422735716801576960L);
        smallSeedA = Long.reverse(8563632702061874868L);
        mediumSeedB = Long.reverse(576460752303423488L);
        largeSeed = Long.reverse(9140093454365298356L);
        maxSeedB = Long.reverse(576460752303423488L);
        tagSeedB = Long.reverse(576460752303423488L);
        zeroIndex = (0 >>> 64 | 0 << -64) & ~0;
        tagBase = Integer.reverse(1610612736);
        largeLimit = Long.reverse(7309342195222315008L);
        maxSeedA = Long.reverse(8563632702061874868L);
        mediumBase = Integer.reverse(1073741824);
        largeMask = Integer.reverse(-1);
        smallBase = Integer.reverse(Integer.MIN_VALUE);
        hugeBase = (65536 >>> 78 | 65536 << -78) & ~0;
        largeBase = Integer.reverse(-1073741824);
        hugeLimit = Long.reverse(3654671097611157504L);
        tagSeedA = Long.reverse(8563632702061874868L);
        hugeSeedA = Long.reverse(8563632702061874868L);
        // Another rotate: 229 masks to 5 and ~229 + 1 is -229, which masks to 27, so 224 >>> 5
        // gives 7 and 224 << 27 loses every set bit. cipherCount likewise rotates 0x80000003 left
        // by one, giving 6 | 1 = 7, which matches the seven slots filled in case 0.
        stringCount = 224 >>> 229 | 224 << ~229 + 1;
        negativeMask = Integer.reverse(-1);
        zeroKey = Long.reverse(9140093454365298356L);
        mediumLimit = Long.reverse(4296434044511453184L);
        // Both tables must exist before initEncodedStrings writes to them and before tag is
        // resolved, so these assignments stay ahead of both calls.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[cipherCount];
        initEncodedStrings();
        // Any exception thrown here fails class initialization, so no method of the class can be
        // used afterwards.
        tag = callSite0(tagBase, tagSeedA ^ tagSeedB);
    }

    /**
     * Adds every element into a long, so many large int counters cannot overflow the total; an
     * empty array gives 0. zeroIndex is a rotate of 0, so the loop starts at 0. Each get is
     * atomic, but the loop is not a snapshot, so a counter changed mid-loop may be counted before
     * or after the change.
     */
    public static long sumCounts(AtomicIntegerArray atomicIntegerArray) {
        long sum = 0L;
        for (int i = zeroIndex; i < atomicIntegerArray.length(); i++) {
            sum += atomicIntegerArray.get(i);
        }
        return sum;
    }

    /**
     * Chooses a lead string by the range bots falls in, then appends the count. Non-positive
     * counts get the string alone and counts below smallLimit get the raw decimal. Larger counts
     * get TextFormatter2.formatLong text after a lead that depends on which limit they fall under.
     */
    public static String formatCount(long bots) {
        if (bots <= 0L) {
            // zeroValue is Integer.reverse(0), which is 0, so the index passed here is 0 whatever
            // negativeMask holds.
            return callSite1(zeroValue & negativeMask, zeroKey);
        } else if (bots < smallLimit) {
            // Concatenating a long appends its plain decimal digits, e.g. 42 adds "42" after the
            // lead string.
            return callSite2(smallBase, smallSeedA ^ smallSeedB) + bots;
        } else {
            // Computed once for the four remaining ranges, so formatLong runs for every count at
            // or above smallLimit.
            String formatted = TextFormatter2.formatLong(bots);
            if (bots < mediumLimit) {
                return callSite3(mediumBase, mediumSeedA ^ mediumSeedB) + formatted;
            } else if (bots < largeLimit) {
                return callSite4(largeBase & largeMask, largeSeed) + formatted;
            } else {
                // Counts at or above hugeLimit take the callSite6 lead, which covers the top range
                // up to Long.MAX_VALUE.
                return bots < hugeLimit ? callSite5(hugeBase, hugeSeedA ^ hugeSeedB) + formatted : callSite6(maxBase, maxSeedA ^ maxSeedB) + formatted;
            }
        }
    }

    /**
     * Fills encodedStrings through per-slot helper calls, each given the text, the byte 114 and a
     * second int. Any failure, checked or not, is rethrown with its own type, so class
     * initialization fails instead of leaving slots empty.
     */
    private static void initEncodedStrings() {
        try {
            cipherKeySeed = 3274269281407474542L;
            // The key is the stored seed XORed with a mixing constant; a uses the same constant
            // with its salt in place of the seed.
            long roundKey = cipherKeySeed ^ 0x3B6644F7C437DBF5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (36 + 33),
                    (byte) (19 + 64), (byte) (3 + 44), 67, (byte) (38 + 28), (byte) (25 + 42), (byte) (2 + 45),
                    (byte) (51 + 29), (byte) (27 + 48), 67, (byte) (18 + 65), (byte) (32 + 21), (byte) (37 + 43),
                    (byte) (77 + 20), (byte) (64 + 36), (byte) (72 + 28), (byte) (61 + 44), (byte) (70 + 40),
                    (byte) (92 + 11)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (4 + 79)},
                    StandardCharsets.UTF_8));
            // DES key built from the 8 bytes of the round key, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (roundKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the i higher bytes and >>> 56 keeps the next one; for
                // 0x0102030405060708L, i = 1 gives 0x02 and i = 7 gives 0x08.
                keyBytes[i] = (byte) (roundKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a new 8-byte array, the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first table is ever filled; the other cases are not reached
            int rounds = 1;
            for (int index = 0; index < rounds; index++) {
                switch (index) {
                    case 0: {
                        // Each helper result lands in the matching slot, 0 to 6, which a later
                        // reads as Base64 text.
                        encodedStrings[0] = StringCipherF.reveal("\u0572\u057a\u0588\u059c\u059c\u05a2\u05ab\u0598\u05a4\u05ad\u05ab\u0576",
                                (byte) 114, 70);
                        encodedStrings[1] = StringDecoder4.unmask("\u05a1\u0585\u055b\u05ab\u0569\u0578\u0597\u05a8\u056c\u056d\u058d\u0576",
                                (byte) 114, 69);
                        encodedStrings[2] = StringDecoder5.decode("\u01ca\u01a6\u01b3\u019b\u01be\u01ce\u01d0\u01b3\u01b8\u01b2\u01dc\u01ab",
                                (byte) 114, 65);
                        encodedStrings[3] = StringDecoder6.decipher("\u053e\u0572\u055d\u0566\u057a\u0554\u0554\u0585\u0546\u055f\u058c\u0553",
                                (byte) 114, 67);
                        encodedStrings[4] = StringDecoder7.decode("\u01d2\u01c5\u01bc\u01be\u019c\u01cf\u01af\u01ab\u01e2\u01a3\u01b2\u01ab",
                                (byte) 114, 65);
                        encodedStrings[5] = StringDecoder8.unmask("\u0584\u0564\u0593\u059d\u059e\u0567\u0581\u0588\u05ad\u056c\u0591\u0576",
                                (byte) 114, 69);
                        encodedStrings[6] = StringDecoder9.reveal("\u0572\u057a\u0588\u059c\u059c\u05a2\u05ab\u0598\u05a4\u05ad\u05ab\u0576",
                                (byte) 114, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder10.decipher("\u0553\u0554\u0571\u0539\u0563\u0581\u055b\u0555\u0581\u055c\u0549\u058f\u0565\u055f\u056e\u057c\u0564\u0570\u0571\u054e\u0594\u0571\u055e\u055f",
                                (byte) 114, 67);
                        encodedStrings[1] = StringDecoder11.decipher("\u0576\u0544\u057b\u0542\u0584\u0541\u057a\u0556\u054b\u0544\u0588\u0553",
                                (byte) 114, 67);
                        encodedStrings[2] = StringDecoder12.decipher("\u0542\u054e\u0552\u0576\u0579\u057d\u056a\u0564\u057f\u0576\u056e\u0553",
                                (byte) 114, 67);
                        encodedStrings[3] = StringDecoder13.decrypt("\u0196\u019d\u019c\u01a7\u01bd\u01d3\u01ce\u01d1\u01b4\u01c6\u01a5\u01ab",
                                (byte) 114, 66);
                        encodedStrings[4] = StringDecoder2.decode("\u01ca\u01d2\u01ab\u01bc\u01a0\u01b1\u01ac\u01cc\u019a\u01bb\u01d8\u01ab",
                                (byte) 114, 65);
                        encodedStrings[5] = StringDecoder14.decode("\u01b6\u01d4\u01bd\u01d6\u01dc\u01e2\u01b5\u01d6\u01c5\u01b5\u01e0\u01ab",
                                (byte) 114, 65);
                        encodedStrings[6] = KeyStrings.reveal("\u0594\u05a2\u05a5\u05a9\u05a9\u0589\u057c\u05ab\u0587\u0567\u0579\u0576",
                                (byte) 114, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder10.reveal("\u0586\u0587\u05a7\u05a0\u05a7\u0576\u0585\u059d\u058d\u058c\u058e\u0570\u0590\u0592\u05a7\u0596\u05a3\u0585\u0571\u0592\u05aa\u05ba\u0581\u0582",
                                (byte) 114, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoder13.unscramble("\u0580\u056d\u053f\u057a\u0568\u0558\u0566\u0546\u0565\u0567\u0547\u0561\u054f\u054b\u0551\u0587\u054e\u058b\u0587\u054d\u0576\u0574\u0569\u0587\u058a\u0567\u058d\u0591\u0581\u055f\u0583\u056c",
                                (byte) 114, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable key) {
            // rethrow is declared to return RuntimeException so this line compiles as a throw, but
            // it never returns; the original Throwable propagates unchanged.
            throw StringDecryptor3.rethrow(key);
        }
    }

    // Bootstrap method of the call sites below, looked up by name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // Finds a static method of this class by a name and a descriptor built at runtime, then
        // adapts it with asType to the requested site type. If the types cannot be converted,
        // asType throws WrongMethodTypeException, which the catch below wraps.
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder3.decrypt("\u00ff\u0121\u0123\u0103\u0127\u0146\u013e\u0154\u0140\u010f\u014d\u0143\u0151\u014b\u0114\u0139\u015b\u015a\u0152\u0158\u0152\u0127", (byte) 44, 66), StringDecryptor3.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The site name in string is used only here, in the error text along with the
            // requested type.
            throw new RuntimeException(StringDecoder2.unscramble("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u0808\u0815\u0802\u0814\u0810\u080b\u0813\u0814\u07e7\u080f\u0810\u07ea\u07eb\u0801\u0494", (byte) 44, 68) + string + KeyStrings.decode("\u0111", (byte) 44, 65) + methodType.toString(), exception);
        }
    }

    /**
     * Returns the string at index, decrypting it on first request with a DES key derived from salt
     * and caching the result. Later calls with the same index return the cached text even if salt
     * differs.
     */
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long roundKey;
        // The byte layout is the same as in initEncodedStrings, but the key also mixes in salt and
        // 16L, so each caller's salt gives its own key.
        roundKey = salt ^ 16L ^ 0x3B6644F7C437DBF5L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (30 + 39),
                        (byte) (44 + 39), (byte) (43 + 4), (byte) (17 + 50), (byte) (4 + 62), (byte) (34 + 33),
                        (byte) (12 + 35), (byte) (36 + 44), 75, (byte) (10 + 57), (byte) (33 + 50), (byte) (12 + 41),
                        (byte) (49 + 31), (byte) (32 + 65), (byte) (43 + 57), 100, (byte) (57 + 48), (byte) (93 + 17),
                        (byte) (72 + 31)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (48 + 20), (byte) (27 + 42), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing algorithm becomes an unchecked exception here; the checked exceptions
                // the method declares come from key setup and decryption below.
                throw new RuntimeException(StringCipherF.decode("\u0148\u0155\u0154\u0117\u0157\u0153\u014e\u0157\u0162\u0151\u011e\u0151\u015f\u0166\u015c\u0156\u0164\u016a\u0126\u04b4\u04c1\u04ae\u04c0\u04bc\u04b7\u04bf\u04c0\u0493\u04bb\u04bc\u0496\u0497\u04ad", (byte) 51, 65));
            }
            byte[] localKeyBytes = new byte[8];
            localKeyBytes[0] = (byte)(roundKey >>> 56);
            int i = 1;
            while (i < 8) {
                localKeyBytes[i] = (byte)(roundKey << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec keySpec = new DESKeySpec(localKeyBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // ISO-8859-1 turns each char below 256 into one byte, which covers the Base64
            // alphabet; the decoded bytes are decrypted and the result read as UTF-8.
            byte[] bytes = encodedStrings[index].getBytes(StandardCharsets.ISO_8859_1);
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(bytes)), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Generic sneaky throw: T is inferred as RuntimeException at the call, so checked exceptions
     * leave without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Cell 0 holds this site. On first use the bootstrap builds it, and if linking fails the
     * LinkageError is stored instead, so every later call rethrows that error from get() without
     * retrying.
     */
    private static String callSite0(int small, long fixed) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // If two threads race here, keep stores only the first entry and both continue
                // with it.
                cache = CallSiteCache.keep(0, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", StringDecryptor3.siteType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String at the call, which the int and long
            // parameters and the String cast provide.
            return (String)((CallSite) cache.get()).getTarget().invokeExact(small, fixed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Looks up c once and stores the handle, or the mapped failure, in cell 1; a stored failure is
     * thrown by get() on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle methodHandle;
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // The lookup succeeds only while c keeps the signature that bootstrapType
                // describes.
                MethodHandle mh = MethodHandles.lookup().findStatic(StringDecryptor3.class, "c", StringDecryptor3.bootstrapType());
                cache = CallSiteCache.keep(1, mh, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        methodHandle = (MethodHandle) cache.get();
        return methodHandle;
    }

    /**
     * Shape of every bootstrap call here: lookup, site name and site type in, call site out as
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    /**
     * The type that every callSite method invokes exactly and that site() checks against the built
     * target.
     */
    private static MethodType siteType() {
        Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    /**
     * Same lazy pattern as callSite0, with its own cell 2; cells 3 to 7 serve callSite2 to
     * callSite6.
     */
    private static String callSite1(int small, long fixed) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", StringDecryptor3.siteType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(small, fixed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String callSite2(int small, long fixed) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", StringDecryptor3.siteType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(small, fixed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String callSite3(int small, long fixed) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", StringDecryptor3.siteType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(small, fixed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String callSite4(int small, long fixed) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", StringDecryptor3.siteType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(small, fixed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String callSite5(int small, long fixed) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", StringDecryptor3.siteType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(small, fixed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String callSite6(int small, long fixed) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", StringDecryptor3.siteType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(small, fixed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * One immutable entry per cell, holding either a linked value or the LinkageError that linking
     * raised; once set, a cell is never replaced.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, and the re-read returns whichever entry
         * won, so a caller may get another thread's value or error rather than its own.
         */
        static CallSiteCache keep(int cell, Object callSite, LinkageError failure) {
            cells.compareAndSet(cell, null, new CallSiteCache(callSite, failure));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every call, so a site that failed to link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, and rejects a result that is not a
         * CallSite or whose target type differs from args[2]. Errors pass through as they are; any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object bootstrapped = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapped);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is reused as it is; otherwise the default IncompatibleClassChangeError is replaced by
         * the error for illegal access, a missing method or a missing field.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError failure;
            if (error.getCause() instanceof LinkageError) {
                failure = (LinkageError)error.getCause();
            } else {
                failure = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(error.getMessage());
                }
                // The new error records the original cause, or the exception itself when it has
                // none, so its stack trace reaches the lookup failure.
                failure.initCause(error.getCause() == null ? error : error.getCause());
            }
            return failure;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used for failures from invoking a site's
         * target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

        static {
            // Eight cells: 0 and 2 to 7 for the seven call sites, and 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<>(8);
        }
    }

}
