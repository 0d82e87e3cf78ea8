/*
 * Holds an immutable prefix and suffix and renders them between fixed text fragments that are
 * stored encrypted and decrypted only when first needed. Static initialisation works out the table
 * sizes and indices, creates two five-slot string tables and has initTables fill the encrypted one
 * with Base64 text. Each fragment is fetched through its own stringSite method. That method lazily
 * builds a MutableCallSite by invoking bootstrap method c through a cached handle, and c binds the
 * site to a. a derives an 8-byte key from its long argument, decrypts the table slot named by its
 * int argument and caches the plain text. Call sites, the bootstrap handle and any linkage error
 * are cached once per slot in CallSiteCache, so later calls skip linking.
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

import lombok.Getter;

public class Attribute {
    private static long hashA;
    @Getter private final String suffix;
    private static long seedB;
    private static long seedE;
    private static int flagD;
    private static int lengthI;
    private static int startIndex;
    private static long keyK;
    private static int keyL;
    private static int cacheSize;
    private static int tableSize;
    @Getter private final String prefix;
    private static int countF;
    private static long seedC;
    private static long seedH;
    private static int maskM;
    private static int maskJ;
    /**
     * Plain-text cache indexed like encryptedStrings; a slot stays null until a() decrypts it, and
     * a() returns the cached entry from then on.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher text written by initTables, read by a() only on the first call for each index.
     */
    private static String[] encryptedStrings;
    private static int stepSize;
    private static long keyN;
    static {
        // Each int here is a fixed bit reversal or rotation of a literal. Traced: startIndex 0,
        // stepSize 1 (1 shifted by 32 and by -32 is 1 both ways), flagD -1, countF 2 (2^28 rotated
        // right by 123 mod 32 = 27), lengthI 3, maskJ -1, keyL 4 (bit 29 reversed to bit 2) and
        // maskM -1. The stringSite calls therefore use indices 0 to 4.
        startIndex = Integer.reverse(0);
        seedB = Long.reverse(-3270139407404814840L);
        stepSize = (1 >>> 32 | 1 << ~32 + 1) & ~0;
        flagD = Integer.reverse(-1);
        seedE = Long.reverse(-3270139407404814840L);
        countF = 268435456 >>> 123 | 268435456 << ~123 + 1;
        hashA = Long.reverse(1918007363325996552L);
        seedH = Long.reverse(-4035225266123964416L);
        lengthI = (192 >>> 166 | 192 << -166) & ~0;
        maskJ = (-1 >>> 217 | -1 << -217) & ~0;
        keyK = Long.reverse(-3270139407404814840L);
        keyL = Integer.reverse(536870912);
        maskM = -1 >>> 1 | -1 << -1;
        keyN = Long.reverse(-3270139407404814840L);
        // cacheSize traces to 5: 0x50000000 shifted right by 188 mod 32 = 28 gives 5, and the left
        // shift by 4 overflows to 0; tableSize also reverses to 5 (bits 31 and 29 become bits 0
        // and 2).
        cacheSize = (1342177280 >>> 188 | 1342177280 << ~188 + 1) & ~0;
        tableSize = Integer.reverse(-1610612736);
        Attribute.decryptedStrings = new String[cacheSize];
        Attribute.encryptedStrings = new String[tableSize];
        // Must run after both arrays exist, since initTables writes straight into
        // encryptedStrings.
        Attribute.initTables();
    }

    public Attribute(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    // Resolved by name from the bootstrap method c, so the name must stay "a".
    private static String a(int key1, long key2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key source is key2 mixed with two constants. Because the cache is keyed by key1
        // alone, key2 only matters on the first call for each index; later calls return the cached
        // text whatever key2 is.
        long magick = ((key2 ^ 19) ^ 0x7f54c69ebdf250bL);

        // No lock guards this check, so two threads can both decrypt the same slot and both write
        // it.
        if (decryptedStrings[key1] == null) {
            Cipher decipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key factory are looked up by names built from these byte arrays
                // on every first-time decryption; any lookup failure becomes a RuntimeException
                // with an encoded message.
                byte[] cipherInstance = new byte[]{68, (byte) (17 + 52), (byte) (18 + 65),
                        (byte) (25 + 22), (byte) (14 + 53), (byte) (44 + 22), (byte) (66 + 1), (byte) (35 + 12),
                        (byte) (39 + 41), (byte) (32 + 43), (byte) (40 + 27), (byte) (14 + 69), (byte) (7 + 46), 80,
                        (byte) (76 + 21), (byte) (76 + 24), (byte) (76 + 24), (byte) (66 + 39), (byte) (55 + 55),
                        (byte) (45 + 58)};

                byte[] factoryInstance = new byte[]{68, 69, (byte) (2 + 81)};

                String cipherAlgorithm = new String(cipherInstance, StandardCharsets.UTF_8);
                decipher = Cipher.getInstance(cipherAlgorithm);

                String keyDerivation = new String(factoryInstance, StandardCharsets.UTF_8);
                keyFactory = SecretKeyFactory.getInstance(keyDerivation);
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings04.decodeMessage("\u00e8\u00f5\u00f4\u00b7\u00f7\u00f3\u00ee\u00f7\u0102\u00f1\u00be\u00f1\u00ff\u0106\u00fc\u00f6\u0104\u010a\u00c6\u0461\u0454\u0435\u0458\u045d\u0457\u0455\u0445\u0457\u0453\u0458", (byte) 3, 65));
            }

            byte[] keySpecData = new byte[8];
            keySpecData[0] = (byte) (int) (magick >>> 56);
            // Byte 0 is the top byte of magick; for i >= 1, shifting left by i*8 then right by 56
            // isolates byte i, so i = 1 takes bits 55 to 48, giving the eight bytes most
            // significant first.
            for (int i = 1; i < 8; ++i) {
                keySpecData[i] = (byte) (int) (magick << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keySpecData);
            // The IV is eight zero bytes for every index.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            decipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), iv);

            // Base64 decode, decrypt, then UTF-8 decode; if the Base64 text or padding is bad, the
            // exception leaves the slot null, so a later call tries again.
            decryptedStrings[key1] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key1])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[key1];
    }

    // Bootstrap method, resolved by name from bootstrapHandle, so the name must stay "c".
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // methodName is used only in the error message; every call site gets a new MutableCallSite
        // bound to a and adapted by asType to the requested type, which is what lets createSite's
        // exact type check pass.
        try {
            byte[] decrypt = new byte[]{97};
            String s = new String(decrypt, StandardCharsets.UTF_8);
            // The descriptor is decoded at run time and resolved with this class's loader;
            // findStatic succeeds only if it names a's exact (int, long) to String signature.
            MethodType targetType = MethodType.fromMethodDescriptorString(MethodDescriptors.decode("\u0518\u053a\u053c\u051c\u0540\u055f\u0557\u056d\u0559\u0528\u0566\u055c\u056a\u0564\u052d\u0552\u0574\u0573\u056b\u0571\u056b\u0540", (byte) 105, 68), Attribute.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(Attribute.class, s, targetType).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the site name and requested type
            // added to the message.
            throw new RuntimeException(DecoderTwo.decodeMessage("\u01b4\u01c1\u01c0\u0183\u01c3\u01bf\u01ba\u01c3\u01ce\u01bd\u018a\u01bd\u01cb\u01d2\u01c8\u01c2\u01d0\u01d6\u0192\u052d\u0520\u0501\u0524\u0529\u0523\u0521\u0511\u0523\u051f\u0524\u01a9", (byte) 105, 65) + methodName + DecoderSeven.decodeMessage("\u055f", (byte) 105, 70) + methodType.toString(), e);
        }
    }

    /**
     * Arguments arrive as (suffix, prefix) while the constructor takes (prefix, suffix). Every
     * occurrence of fragment 0 (stringSite3, index 0) in prefix is replaced by fragment 1
     * (stringSite4, index 1); a null prefix throws NullPointerException.
     */
    public static Attribute create(String suffix, String prefix) {
        String prefix2 = prefix.replace(stringSite3(startIndex, seedB), stringSite4(stepSize & flagD, seedE));
        return new Attribute(prefix2, suffix);
    }

    private static void initTables() {
        try {
            seedC = 1185719898102593880L;

            // Derives the key bytes the same way a() does, starting from the fixed seedC instead
            // of a caller-supplied long.
            long masterSeed = seedC ^ 0x7f54c69ebdf250bL;
            byte[] cipherInstance = new byte[]{(byte) (40 + 28), (byte) (65 + 4),
                    (byte) (71 + 12), (byte) (46 + 1), (byte) (25 + 42), (byte) (55 + 11), 67, (byte) (29 + 18),
                    (byte) (19 + 61), (byte) (35 + 40), (byte) (59 + 8), (byte) (71 + 12), (byte) (41 + 12),
                    (byte) (31 + 49), (byte) (90 + 7), 100, (byte) (64 + 36), (byte) (26 + 79), (byte) (108 + 2),
                    (byte) (9 + 94)};

            byte[] factoryInstance = new byte[]{(byte) (10 + 58), 69, 83};

            String cipherAlgorithm = new String(cipherInstance, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);

            String keyDerivation = new String(factoryInstance, StandardCharsets.UTF_8);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyDerivation);

            byte[] keySpecData = new byte[8];
            keySpecData[0] = (byte) (int) (masterSeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keySpecData[i] = (byte) (int) (masterSeed << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keySpecData);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), iv);

            // The bound `0 < 1 ? 1 : 2` evaluates to 1, so the loop runs once with vmIndex 0 and
            // case 0 fills slots 0 to 4.
            for(int vmIndex = 0; vmIndex < (0 < 1 ? 1 : 2); ++vmIndex) {
                switch (vmIndex) {
                    case 0:
                        // Each decoder turns escaped text into the Base64 string that a() later
                        // decodes; the slot numbers must stay aligned with the indices the
                        // stringSite calls pass.
                        Attribute.encryptedStrings[0] = DecoderEight.decode("\u0133\u012e\u0159\u012a\u0159\u015a\u013a\u0123\u011c\u015c\u0156\u012d", (byte) 51, 65);
                        Attribute.encryptedStrings[1] = DecoderSeven.decode("\u012f\u0153\u015d\u012e\u0119\u0123\u0157\u0121\u0164\u011f\u0148\u012d", (byte) 51, 66);
                        Attribute.encryptedStrings[2] = DescriptorDecoder.decode("\u04a7\u049f\u04b7\u04c1\u0497\u04ac\u04a3\u04c3\u04bc\u04c0\u04a9\u04c1\u04d4\u04d3\u04c5\u0491\u0496\u04d1\u04a3\u0492\u04b3\u04a7\u04be\u04d3\u04d5\u04da\u04d7\u04d8\u04e2\u04c2\u04b3\u04b0", (byte) 51, 68);
                        Attribute.encryptedStrings[3] = EncodedStrings04.decode("\u047e\u04be\u04bc\u04bf\u0485\u0488\u0497\u04c7\u04be\u04d0\u04a1\u049a\u04a1\u04d4\u04a9\u04d6\u04b0\u048f\u04a8\u04b4\u04c6\u0496\u04b1\u04db\u0496\u049b\u049f\u04c2\u0499\u04cc\u04b2\u04b4", (byte) 51, 67);
                        Attribute.encryptedStrings[4] = DecoderSix.decode("\u0159\u0150\u0119\u011b\u011e\u0120\u013e\u011c\u0167\u0162\u0134\u012d", (byte) 51, 65);
                        break;
                    case 1:
                        Attribute.encryptedStrings[0] = BootstrapMessageText.decode("\u0522\u051f\u056b\u0549\u0527\u053d\u055c\u0545\u053c\u0523\u0560\u0537", (byte) 51, 70);
                        Attribute.encryptedStrings[1] = DecoderTwo.decode("\u013c\u011a\u013c\u011a\u013b\u012c\u011c\u0139\u014e\u0153\u013c\u012d", (byte) 51, 66);
                        Attribute.encryptedStrings[2] = CipherStringsOne.decode("\u0548\u0540\u0558\u0562\u0538\u054d\u0544\u0564\u055d\u0561\u054a\u0562\u0575\u0574\u0566\u0532\u0537\u0572\u0544\u0533\u0554\u0553\u055c\u057a\u055c\u0561\u057f\u0540\u0543\u0578\u0582\u0584", (byte) 51, 69);
                        Attribute.encryptedStrings[3] = DescriptorDecoder.decodeTable("\u047e\u04be\u04bc\u04bf\u0485\u0488\u0497\u04c7\u04be\u04d0\u04a1\u049a\u04a1\u04d4\u04a9\u04d6\u04b0\u048f\u04a8\u04b4\u04c6\u0496\u04db\u04b0\u04ab\u04cf\u04ab\u04aa\u04b3\u04bb\u04b6\u04a4", (byte) 51, 67);
                        Attribute.encryptedStrings[4] = DecoderFour.decode("\u0498\u049c\u04b4\u04b4\u04c1\u0497\u04a6\u04b9\u0497\u0498\u048c\u0496", (byte) 51, 68);
                        break;
                    case 2:
                        Attribute.encryptedStrings[0] = CipherStringsFour.decode("\u011c\u014b\u0152\u0135\u0143\u015f\u0145\u015c\u0134\u015e\u015c\u013e\u013e\u013a\u011e\u015b\u015e\u016b\u0147\u013a\u0147\u013b\u0138\u0139", (byte) 51, 65);
                        break;
                    default:
                        continue;
                    case 4:
                        Attribute.encryptedStrings[0] =
                                DecoderThree.decode("\u04a1\u04a5\u04b9\u049d\u048a\u04c5\u0495\u04c2\u048c\u049e\u0488\u0496", (byte) 51, 67);
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes the static initialiser unwrapped, which makes
            // class initialisation fail.
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        // Builds fragment 2, prefix, fragment 3, suffix, fragment 4; the first site's key is hashA
        // ^ seedH, and the other indices trace to 3 (lengthI & maskJ) and 4 (keyL & maskM).
        return stringSite0(countF, (hashA ^ seedH)) + this.getPrefix() + stringSite1(lengthI & maskJ, keyK) + this.getSuffix() + stringSite2(keyL & maskM, keyN);
    }

    /**
     * Throws x unchanged. T is inferred as RuntimeException at each call, so checked exceptions
     * need no throws clause, and the RuntimeException return type lets callers write throw
     * rethrow(x) so the compiler sees the statement end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Uses cell 0. The first call links a call site through the bootstrap handle, or stores the
     * LinkageError so that every later call rethrows it. The target is then run with invokeExact,
     * which needs the exact (int, long) to String type from stringSiteType.
     */
    private static String stringSite0(int index, long encryptedKey) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {

                java.lang.invoke.MethodHandle bsmHandle = bootstrapHandle();
                // The key reaches c only as methodName, which c uses just in its error message.
                String key = "\u3e80";
                java.lang.invoke.MethodType callSiteType = stringSiteType();
                Object callSite = CallSiteCache.createSite(bsmHandle, MethodHandles.lookup(), key, callSiteType);

                // store only sets an empty cell, so if two threads link at once both go on with
                // whichever entry was stored first.
                cache = CallSiteCache.store(0, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, encryptedKey);
        } catch (Throwable throwable) {
            // Throws whatever the target threw without wrapping it.
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 1 holds one handle to c shared by all five sites. A failed lookup is converted to a
     * LinkageError and cached, so it is thrown again on every later call instead of retried.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache != null) {
            return (java.lang.invoke.MethodHandle) cache.get();
        }

        try {

            java.lang.invoke.MethodType bsmSignature = bootstrapType();

            java.lang.invoke.MethodHandle bsmHandle = MethodHandles.lookup().findStatic(
                    Attribute.class,
                    "c",
                    bsmSignature
            );

            cache = CallSiteCache.store(1, bsmHandle, null);
        } catch (ReflectiveOperationException error) {
            cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
        } catch (LinkageError error) {
            cache = CallSiteCache.store(1, null, error);
        }

        return (java.lang.invoke.MethodHandle) cache.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, matching c's parameters so findStatic can
     * resolve it.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    /**
     * (int, long) returning String, matching a() and the invokeExact calls, which fail with
     * WrongMethodTypeException on any mismatch.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same linking as stringSite0, cached in cell 2.
     */
    private static String stringSite1(int index, long encryptedKey) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {

                java.lang.invoke.MethodHandle bsmHandle = bootstrapHandle();
                String key = "\u3e83";
                java.lang.invoke.MethodType callSiteType = stringSiteType();
                Object callSite = CallSiteCache.createSite(bsmHandle, MethodHandles.lookup(), key, callSiteType);

                cache = CallSiteCache.store(2, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, encryptedKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Same linking as stringSite0, cached in cell 3.
     */
    private static String stringSite2(int index, long encryptedKey) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {

                java.lang.invoke.MethodHandle bsmHandle = bootstrapHandle();
                String key = "\u3e86";
                java.lang.invoke.MethodType callSiteType = stringSiteType();
                Object callSite = CallSiteCache.createSite(bsmHandle, MethodHandles.lookup(), key, callSiteType);

                cache = CallSiteCache.store(3, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, encryptedKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Same linking, cached in cell 4; its key repeats stringSite0's, which only matters for error
     * messages.
     */
    private static String stringSite3(int index, long encryptedKey) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {

                java.lang.invoke.MethodHandle bsmHandle = bootstrapHandle();
                String key = "\u3e80";
                java.lang.invoke.MethodType callSiteType = stringSiteType();
                Object callSite = CallSiteCache.createSite(bsmHandle, MethodHandles.lookup(), key, callSiteType);

                cache = CallSiteCache.store(4, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, encryptedKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Same linking, cached in cell 5; its key repeats stringSite1's, which only matters for error
     * messages.
     */
    private static String stringSite4(int index, long encryptedKey) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {

                java.lang.invoke.MethodHandle bsmHandle = bootstrapHandle();
                String key = "\u3e83";
                java.lang.invoke.MethodType callSiteType = stringSiteType();
                Object callSite = CallSiteCache.createSite(bsmHandle, MethodHandles.lookup(), key, callSiteType);

                cache = CallSiteCache.store(5, callSite, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, encryptedKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Each of the six cells is written at most once: cells 0 and 2 to 5 hold call sites, cell 1
     * the bootstrap handle, and any cell may instead hold the LinkageError its linking raised.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only while the cell is null, so the first stored entry wins
            // and later entries are dropped; reading the cell back returns that winner.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every access rather than retried.
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2] exactly. Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(java.lang.invoke.MethodHandle bsm, Object ... args) {
            try {
                Object callSite = bsm.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(java.lang.invoke.MethodHandle bsm, Object ... args) {
            try {
                // Requires at least two bootstrap parameters with Lookup first. The bootstrap
                // result is then cast to the class in args[2] through an identity handle, so a
                // value of the wrong type raises ClassCastException, which is wrapped as
                // BootstrapMethodError.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the default
            // IncompatibleClassChangeError is replaced by a later matching check, e.g.
            // NoSuchMethodException gives NoSuchMethodError. The new error's cause is the original
            // cause, or the exception itself when it has none.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use by the call-site helpers.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
