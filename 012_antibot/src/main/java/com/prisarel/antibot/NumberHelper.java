/*
 * Parses numbers from text with a fallback default, formats byte counts as a scaled number plus
 * unit, computes a scaled ratio and tests characters against a fixed character set. Its text
 * constants (number pattern, unit names, separator, zero text, character set) are Base64
 * ciphertexts that initStrings loads and that are decrypted with a key built through a DESKeySpec.
 * Each constant is reached through a lazily linked call site whose result or linkage error is
 * stored once per slot in CallSiteCache's shared atomic array. The static block must run in order:
 * allocate the arrays, load ciphertexts, decrypt the constants, then build units and powers, which
 * formatSize reads.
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
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NumberHelper {
    /**
     * log10 of the size base; dividing log10(n) by it gives the base-b logarithm of n, which
     * formatSize truncates to a unit index.
     */
    private static final double logScale;

    private static int offsetAf;

    private static long keyI;

    private static long keyS;

    private static long keyAk;

    private static int maskAd;

    private static int maskZ;

    private static int maskO;

    private static long bitsB;

    private static long bitsAe;

    private static int charThreshold;

    private static int maskAi;

    private static int zeroY;

    private static long keyAl;

    private static long keyAo;

    private static long keyT;

    private static long keyV;

    private static long keyK2;

    private static long bitsAh;

    private static long keyAa;

    private static long keyH;

    private static int flagE;

    private static int offsetU;

    private static int encryptedCount;

    private static double ratioFactor;

    private static int sizeX;

    /**
     * Pattern for the scaled size, built during static initialization from a decrypted pattern
     * string.
     */
    private static final DecimalFormat sizeFormat;

    private static int sizeM;

    private static final String suffixBn;

    private static int sentinelG;

    private static int startIndex;

    private static long keyW;

    private static long keyAb;

    private static int maskAc;

    private static final String prefixBm;

    private static int offsetAg;

    private static int maskAj;

    private static int offsetR;

    private static int maskAm;

    /**
     * One suffix per power of the base; its length also sets the length of powers and the largest
     * exponent formatSize can index.
     */
    private static final String[] units;

    private static double powerBase;

    private static long keyP;

    private static long keyQ;

    private static long keyAp;

    /**
     * Assigned at the start of initStrings and XORed with a fixed constant there to form the eight
     * key bytes.
     */
    private static long seedC2;

    /**
     * Both shifted operands are zero, so this is zero whatever the shift distances; isSymbolChar
     * passes it as the string slot.
     */
    private static int charIndex = 0 >>> 195 | 0 << ~195 + 1;

    private static int flagD;

    /**
     * Parallel to encryptedStrings; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedCache;

    private static double logBase;

    /**
     * Base64 ciphertexts filled by initStrings; it must be allocated before initStrings runs.
     */
    private static String[] encryptedStrings;

    private static int offsetAn;

    private static int flagJ;

    private static long keyL;

    /**
     * powers[p] is powerBase raised to p, the divisor that turns a byte count into units[p].
     */
    private static final double[] powers;

    /**
     * Returns def for null or any text Double.valueOf rejects; that method trims whitespace and
     * accepts "NaN", "Infinity" and suffixes such as "2.5d", so " 2.5 " gives 2.5 while "abc"
     * gives def.
     */
    public static Double parseDouble(String line, Double def) {
        if (line == null) {
            return def;
        } else {
            try {
                return Double.valueOf(line);
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
    }

    /**
     * Short.valueOf accepts only -32768 to 32767 without surrounding spaces, so "40000" or " 7"
     * raise NumberFormatException and return def.
     */
    public static Short parseShort(String line, Short def) {
        if (line == null) {
            return def;
        } else {
            try {
                return Short.valueOf(line);
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
    }

    /**
     * A type suffix is not accepted: "12L" returns def, while "+12" and "-12" parse.
     */
    public static Long parseLong(String line, Long def) {
        if (line == null) {
            return def;
        } else {
            try {
                return Long.valueOf(line);
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
    }

    /**
     * The single-argument forms pass a null default, so callers get null for both missing and
     * malformed text.
     */
    @Nullable
    public static Double parseDouble(String line) {
        return parseDouble(line, (Double) null);
    }

    @Nullable
    public static Short parseShort(String line) {
        return parseShort(line, (Short) null);
    }

    @Nullable
    public static Long parseLong(String line) {
        return parseLong(line, (Long) null);
    }

    @Nullable
    public static Integer parseInteger(String i) {
        return parseInteger(i, (Integer) null);
    }

    /**
     * Integer.valueOf does not trim, so "42" gives 42 while " 42" and "4.2" both fall back to def.
     */
    public static Integer parseInteger(String i, Integer def) {
        if (i == null) {
            return def;
        } else {
            try {
                return Integer.valueOf(i);
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
    }

    public static String formatSize(long sizeInBytes) {
        // Zero and negative counts get a fixed text; without this branch log10 would yield
        // -Infinity or NaN for them.
        if (sizeInBytes <= 0L) {
            return decryptZeroText(sentinelG, keyH ^ keyI);
        } else {
            // The int cast drops the fraction: if log10(n)/logScale is 2.7, exponent is 2 and size
            // becomes n divided by powers[2], a value from 1 up to just under the base.
            int exponent = (int) (Math.log10((double) sizeInBytes) / logScale);
            double size = (double) sizeInBytes / powers[exponent];
            // The formatted number, a separator and the matching unit are joined in that order.
            return sizeFormat.format(size) + decryptSeparator(flagJ, keyK2 ^ keyL) + units[exponent];
        }
    }

    /**
     * value is promoted to double by the multiplication, so large longs do not overflow, and a
     * total of zero yields infinity or NaN rather than an exception.
     */
    public static double ratio(long value, long total) {
        return value * ratioFactor / total;
    }

    public static boolean isSymbolChar(char c) {
        // The decrypted set is fetched on each call; its result comes from the low bit of flagD
        // when c's index exceeds charThreshold and from the low bit of flagE otherwise.
        return decryptSymbols(charIndex, bitsB).indexOf(c) > charThreshold ? (flagD & 1) != 0 : (flagE & 1) != 0;
    }

    // Links each call site to the string decryption method found by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the looked-up method to the call site's (int, long) String type, so the
        // exact invocations in the decrypt methods match.
        try {
            return new MutableCallSite(lookup
                    .findStatic(NumberHelper.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ErrorMessageDecoder2.unscramble("", (byte) 26, 68),
                                    NumberHelper.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // name and type, with the original as cause.
            throw new RuntimeException(
                    StringCipherA.decrypt("", (byte) 26, 66) + name +
                            StringCipherH.decode("", (byte) 26, 65) + type.toString(), e);
        }
    }

    private static void initStrings() {
        seedC2 = 4622773718596426305L;
        Cipher c;
        SecretKeyFactory skf;
        try {
            c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes depend on both seedC2 and this constant, so changing either changes
            // every decryption.
            long key = seedC2 ^ 0xD5A37FE84BD342C3L;
            // Bytes are taken big-endian: for key 0x0102030405060708 the array becomes 01, 02, 03,
            // 04, 05, 06, 07, 08, each later byte shifted to the top and then down by 56.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // With passes at 1 the loop runs once with pass 0, whose case fills slots 0 through 10
            // and then falls through to the shared break.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = MessageCipher.reveal("", (byte) 57, 70);
                        encryptedStrings[1] = StringCipherI.reveal("", (byte) 57, 70);
                        encryptedStrings[2] = MethodDescriptorDecoder.unscramble("", (byte) 57, 68);
                        encryptedStrings[3] = StringDecoderG.unscramble("", (byte) 57, 68);
                        encryptedStrings[4] = StringCipherA.unmask("", (byte) 57, 69);
                        encryptedStrings[5] = StringDecryptorD.unscramble("", (byte) 57, 68);
                        encryptedStrings[6] = StringCipherL.decrypt("", (byte) 57, 66);
                        encryptedStrings[7] = StringCipherB3.decryptStringA("", (byte) 57, 69);
                        encryptedStrings[8] = MessageDecoder.reveal("", (byte) 57, 70);
                        encryptedStrings[9] = ErrorMessageDecoder2.unmask("", (byte) 57, 69);
                        encryptedStrings[10] = MethodDescriptorDecoder.unmask("", (byte) 57, 69);
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    default:
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decode("", (byte) 57, 65);
                        encryptedStrings[1] = ErrorMessageDecoder1.unscramble("", (byte) 57, 68);
                        encryptedStrings[2] = ErrorTextDecoder.decrypt("", (byte) 57, 66);
                        encryptedStrings[3] = ChatTextDecoder.reveal("", (byte) 57, 70);
                        encryptedStrings[4] = MessageCipher.decode("", (byte) 57, 65);
                        encryptedStrings[5] = StringDecryptorL.unscramble("", (byte) 57, 68);
                        encryptedStrings[6] = MenuTextDecoder.unscramble("", (byte) 57, 68);
                        encryptedStrings[7] = StringDecryptorD.decipher("", (byte) 57, 67);
                        encryptedStrings[8] = TextCipher.reveal("", (byte) 57, 70);
                        encryptedStrings[9] = StringCipherL.unmask("", (byte) 57, 69);
                        encryptedStrings[10] = MessageCipher.decrypt("", (byte) 57, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherD.unmask("", (byte) 57, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherF.unscramble("", (byte) 57, 68);
                }
            }
        } catch (Throwable exc) {
            // Rethrows the original throwable unwrapped; during class initialization the JVM then
            // reports it as the failure of this class.
            throw sneakyThrow(exc);
        }
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(final int index, final long outerKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants, so call sites pass already-combined
        // key values.
        long key = outerKey ^ 0x37L ^ 0xD5A37FE84BD342C3L;
        // Each index is decrypted at most once; later calls return the cached string without
        // touching the cipher.
        if (decryptedCache[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorL.unmask("", (byte) 91, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Decrypts Base64-decoded ciphertext in decrypt mode with a zero IV and reads the
            // plaintext as UTF-8.
            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Erasure turns the cast into a no-op, so a checked exception is thrown without being
     * declared; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0 and supplies prefixBm.
     */
    private static String decryptPrefix(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        // Racing threads may both link, but keep stores only the first result and returns it to
        // both.
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached, so every later call rethrows the same error instead
                // of retrying.
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String type; the cast and primitive
            // arguments produce it, and any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every decrypt method, so it is looked up at most
     * once per winning thread.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NumberHelper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // cached like other link errors.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        // get throws the cached error if lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type parameters match the bootstrap method above.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        // Matches the (int, long) arguments every decrypt method passes and the String it casts
        // back.
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2 and supplies suffixBn.
     */
    private static String decryptSuffix(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3 and supplies the DecimalFormat pattern.
     */
    private static String decryptPattern(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 4; the result fills units[zeroY].
     */
    private static String decryptUnit0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 5; the result fills units[maskAc].
     */
    private static String decryptUnit1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 6; the result fills units[offsetAf].
     */
    private static String decryptUnit2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 7; the result fills units[maskAi].
     */
    private static String decryptUnit3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 8; the result fills units[maskAm].
     */
    private static String decryptUnit4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 9 and supplies formatSize's text for non-positive counts.
     */
    private static String decryptZeroText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 10 and supplies the separator between number and unit.
     */
    private static String decryptSeparator(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 11 and supplies the character set isSymbolChar searches.
     */
    private static String decryptSymbols(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        // Constants are rebuilt by reversing the bit order of literals; they matter only in how
        // the code below uses them.
        bitsB = Long.reverse(7951615015610934274L);
        charThreshold = Integer.reverse(-1);
        flagD = Integer.reverse(-2147483648);
        flagE = Integer.reverse(0);
        ratioFactor = Double.longBitsToDouble(Long.reverse(39426L));
        sentinelG = Integer.reverse(-2147483648);
        // Several key pairs share these two literals, so their XOR yields the same combined key at
        // each call.
        keyH = Long.reverse(-9053977177340058622L);
        keyI = Long.reverse(-1441151880758558720L);
        flagJ = Integer.reverse(1073741824);
        keyK2 = Long.reverse(-9053977177340058622L);
        keyL = Long.reverse(-1441151880758558720L);
        // x >>> d | x << (32 - d) rotates right; Java keeps only the low five bits of an int shift
        // distance, so 116 rotates by 20.
        sizeM = 11534336 >>> 116 | 11534336 << (32 - 116);
        encryptedCount = 369098752 >>> 25 | 369098752 << (32 - 25);
        maskO = Integer.reverse(-1073741824);
        keyP = Long.reverse(-9053977177340058622L);
        keyQ = Long.reverse(-1441151880758558720L);
        offsetR = 4096 >>> 138 | 4096 << (32 - 138);
        keyS = Long.reverse(-9053977177340058622L);
        keyT = Long.reverse(-1441151880758558720L);
        offsetU = 1280 >>> 168 | 1280 << (32 - 168);
        keyV = Long.reverse(-9053977177340058622L);
        keyW = Long.reverse(-1441151880758558720L);
        sizeX = Integer.reverse(-1610612736);
        zeroY = Integer.reverse(0);
        maskZ = Integer.reverse(1610612736);
        keyAa = Long.reverse(-9053977177340058622L);
        keyAb = Long.reverse(-1441151880758558720L);
        maskAc = Integer.reverse(-2147483648);
        maskAd = Integer.reverse(-536870912);
        bitsAe = Long.reverse(7951615015610934274L);
        offsetAf = Integer.reverse(1073741824);
        offsetAg = 268435456 >>> 185 | 268435456 << (32 - 185);
        bitsAh = Long.reverse(7951615015610934274L);
        maskAi = Integer.reverse(-1073741824);
        maskAj = 72 >>> 131 | 72 << (32 - 131);
        keyAk = Long.reverse(-9053977177340058622L);
        keyAl = Long.reverse(-1441151880758558720L);
        maskAm = Integer.reverse(536870912);
        offsetAn = 10240 >>> 42 | 10240 << (32 - 42);
        keyAo = Long.reverse(-9053977177340058622L);
        keyAp = Long.reverse(-1441151880758558720L);
        // logBase and powerBase come from the same bit pattern, so the exponent formatSize
        // computes and the powers it divides by use one base.
        logBase = Double.longBitsToDouble(Long.reverse(2306L));
        startIndex = 0 >>> 240 | 0 << (32 - 240);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before initStrings fills ciphertexts and before any decryption
        // writes the cache.
        decryptedCache = new String[sizeM];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // These fields are assigned only after initStrings, since decryption reads
        // encryptedStrings.
        prefixBm = decryptPrefix(maskO, keyP ^ keyQ);
        suffixBn = decryptSuffix(offsetR, keyS ^ keyT);
        sizeFormat = new DecimalFormat(decryptPattern(offsetU, keyV ^ keyW));
        // sizeX sets the unit count, and each decrypted unit goes to its own index.
        String[] u = new String[sizeX];
        u[zeroY] = decryptUnit0(maskZ, keyAa ^ keyAb);
        u[maskAc] = decryptUnit1(maskAd, bitsAe);
        u[offsetAf] = decryptUnit2(offsetAg, bitsAh);
        u[maskAi] = decryptUnit3(maskAj, keyAk ^ keyAl);
        u[maskAm] = decryptUnit4(offsetAn, keyAo ^ keyAp);
        units = u;
        logScale = Math.log10(logBase);
        // Sized from units so every exponent with a unit also has a divisor; the loop fills each
        // slot from startIndex, which is zero.
        powers = new double[units.length];
        int p = startIndex;

        while (p < units.length) {
            powers[p] = Math.pow(powerBase, p);
            ++p;
        }

    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so one slot records success
     * or failure once.
     */
    private static final class CallSiteCache {
        /**
         * Twelve slots: 0 and 2 through 11 hold call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot; later callers read back
            // that winner instead of their own.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the same cached error object on every access.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] is the MethodType the
                // target must match.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged, while other throwables are wrapped in
                // BootstrapMethodError as linkage would report them.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a Lookup first parameter and at least two parameters; the identity
                // handle for arguments[2] casts the bootstrap result to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type chooses a
            // subclass, defaulting to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // The error keeps the underlying cause, or the reflective exception itself when
                // there is none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Like sneakyThrow, this throws any throwable unchecked and never returns.
            throw (T) thrown;
        }
    }
}
