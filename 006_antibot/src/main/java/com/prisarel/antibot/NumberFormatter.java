/*
 * Formats byte counts as a scaled number plus a unit name, and joins the parts of an
 * ElapsedTimeFormatter with separator texts in several fixed orders. Each literal text comes from
 * a helper that links a call site once into the Linkage table; the linked method a then decrypts a
 * Base64 entry of encodedStrings and caches the result in decodedCache. The static initializer
 * must run in order: allocate both string arrays, fill encodedStrings, fetch the pattern, unit
 * names and locale texts, then size the power table from units.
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NumberFormatter {
    /**
     * The static fields come in groups, one group per text. An Index picks the entry in
     * encodedStrings and decodedCache, and a Key is passed as the key argument. Some groups add an
     * IndexMask, which is ANDed with the index, or a KeyMask, which is XORed with the key before
     * the call. Slot fields instead choose a position in the units array.
     */
    private static long unitSeparatorKeyMask;
    private static long partsSecondSeparatorKeyMask;
    /**
     * Base64 ciphertexts, indexed like decodedCache. initStrings fills this array and a reads it,
     * so it must be filled before the first text lookup.
     */
    private static String[] encodedStrings;
    private static int fullSwappedSecondSeparatorIndex;
    private static int kiloUnitIndex;
    private static int fullFirstSeparatorIndex;
    private static long teraUnitKey;
    private static int partsSecondSeparatorIndex;
    private static long fullFirstSeparatorKeyMask;
    private static long partsSwappedSecondSeparatorKey;
    private static int encodedStringCount;
    private static final String cipherKey;
    private static long fullSecondSeparatorKeyMask;
    private static double unitBase;
    private static int decodedCacheSize;
    /**
     * Unit names indexed by digit group in formatBytes. Its length also sets the size of
     * unitPowers.
     */
    private static final String[] units;
    private static int fullSwappedThirdSeparatorIndexMask;
    private static int byteUnitIndexMask;
    private static long kiloUnitKey;
    private static long teraUnitKeyMask;
    private static long localeLanguageKey;
    private static int shortFirstSeparatorIndex;
    private static int shortFirstSeparatorIndexMask;
    private static long fullFifthSeparatorKey;
    private static long partsSecondSeparatorKey;
    private static int partsSwappedSecondSeparatorIndex;
    private static int fullSwappedThirdSeparatorIndex;
    private static long fullSwappedFourthSeparatorKey;
    private static long shortSecondSeparatorKey;
    private static int fullSwappedFirstSeparatorIndex;
    private static int kiloUnitSlot;
    private static int gigaUnitIndex;
    private static long fullThirdSeparatorKey;
    private static int decimalPatternIndexMask;
    private static long fullSwappedFourthSeparatorKeyMask;
    private static long fullFourthSeparatorKey;
    private static long cipherKeyTextKey;
    private static long zeroBytesKey;
    private static long partsFirstSeparatorKey;
    private static long fullSwappedSecondSeparatorKey;
    private static int fullSwappedFourthSeparatorIndex;
    private static double powerBase;
    private static long kiloUnitKeyMask;
    private static long shortFirstSeparatorKey;
    private static long megaUnitKey;
    private static int cipherKeyTextIndex;
    private static int gigaUnitSlot;
    private static long decimalPatternKey;
    private static int localeLanguageIndex;
    private static long partsSwappedSecondSeparatorKeyMask;
    /**
     * Base-10 logarithm of unitBase. Dividing log10(bytes) by it gives the logarithm of bytes in
     * base unitBase.
     */
    private static final double log1024;
    private static int megaUnitIndexMask;
    private static int fullSecondSeparatorIndex;
    private static long shortSecondSeparatorKeyMask;
    private static int fullFourthSeparatorIndex;
    private static long partsSwappedFirstSeparatorKeyMask;
    private static int firstPower;
    private static long gigaUnitKey;
    private static long fullSwappedThirdSeparatorKey;
    private static int fullThirdSeparatorIndex;
    /**
     * Decrypted strings by index. A null entry means that index has not been decrypted yet.
     */
    private static String[] decodedCache;
    private static long partsSwappedFirstSeparatorKey;
    private static int teraUnitSlot;
    private static int partsFirstSeparatorIndex;
    private static long unitSeparatorKey;
    private static int shortSecondSeparatorIndex;
    private static long partsFirstSeparatorKeyMask;
    /**
     * unitPowers[p] holds powerBase raised to p, with one entry per unit name.
     */
    private static final double[] unitPowers;
    private static int fullSwappedFifthSeparatorIndexMask;
    private static long byteUnitKey;
    private static int megaUnitIndex;
    private static long localeLanguageKeyMask;
    private static int byteUnitIndex;
    /**
     * Fixed locale built from two decrypted texts during class initialization. It is final, so it
     * never changes afterwards.
     */
    private static final Locale formatLocale;
    private static int partsSwappedFirstSeparatorIndex;
    private static int unitCount;
    private static int teraUnitIndex;
    private static int decimalPatternIndex;
    private static long fullSecondSeparatorKey;
    private static long fullFirstSeparatorKey;
    private static int fullSwappedFifthSeparatorIndex;
    private static int localeCountryIndex;
    private static int fullFifthSeparatorIndex;
    private static int fullThirdSeparatorIndexMask;
    private static int unitSeparatorIndex;
    private static long fullSwappedFifthSeparatorKey;
    private static int megaUnitSlot;
    private static int fullSwappedSecondSeparatorIndexMask;
    private static int byteUnitSlot;
    /**
     * Written by initStrings and XORed there with the same 64-bit constant that a also XORs in.
     */
    private static long keySeed;
    private static long fullSwappedFirstSeparatorKey;
    /**
     * Integer.reverse mirrors all 32 bits, so reversing 0 keeps 0 and reversing -1 keeps -1.
     */
    private static int zeroBytesIndex = Integer.reverse(0);
    private static long localeCountryKey;
    /**
     * An all-ones mask, so zeroBytesIndex & zeroBytesIndexMask equals zeroBytesIndex.
     */
    private static int zeroBytesIndexMask = Integer.reverse(-1);
    /**
     * Number format whose pattern is itself a decrypted text. formatBytes applies it to the scaled
     * value.
     */
    private static final DecimalFormat sizeFormat;

    static {
        // Long.reverse mirrors all 64 bits of the literal. Bit reversal distributes over XOR, so a
        // Key XORed with its KeyMask equals Long.reverse of the XOR of the two literals.
        zeroBytesKey = Long.reverse(-8465777070330640534L);
        // x >>> n | x << ~n + 1 rotates x right by n bits. ~n + 1 equals -n in two's complement,
        // and Java uses only the low 5 bits of an int shift distance, so 78 acts as 14. The
        // trailing & ~0 ANDs with all ones and changes nothing.
        unitSeparatorIndex = (16384 >>> 78 | 16384 << ~78 + 1) & ~0;
        unitSeparatorKey = Long.reverse(469364590372423530L);
        unitSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        fullFirstSeparatorIndex = (32768 >>> 78 | 32768 << ~78 + 1) & ~0;
        fullFirstSeparatorKey = Long.reverse(469364590372423530L);
        fullFirstSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        fullSecondSeparatorIndex = Integer.reverse(-1073741824);
        fullSecondSeparatorKey = Long.reverse(469364590372423530L);
        fullSecondSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        fullThirdSeparatorIndex = Integer.reverse(536870912);
        // Rotating -1 by any distance leaves every bit set, so this mask is -1. Every IndexMask
        // here is built from -1 by rotation or Integer.reverse, so ANDing an index with one leaves
        // the index unchanged.
        fullThirdSeparatorIndexMask = -1 >>> 78 | -1 << -78;
        fullThirdSeparatorKey = Long.reverse(-8465777070330640534L);
        fullFourthSeparatorIndex = Integer.reverse(-1610612736);
        fullFourthSeparatorKey = Long.reverse(-8465777070330640534L);
        fullFifthSeparatorIndex = Integer.reverse(1610612736);
        fullFifthSeparatorKey = Long.reverse(-8465777070330640534L);
        fullSwappedFirstSeparatorIndex = Integer.reverse(-536870912);
        fullSwappedFirstSeparatorKey = Long.reverse(-8465777070330640534L);
        fullSwappedSecondSeparatorIndex = Integer.reverse(268435456);
        fullSwappedSecondSeparatorIndexMask = -1 >>> 17 | -1 << ~17 + 1;
        fullSwappedSecondSeparatorKey = Long.reverse(-8465777070330640534L);
        fullSwappedThirdSeparatorIndex = Integer.reverse(-1879048192);
        fullSwappedThirdSeparatorIndexMask = Integer.reverse(-1);
        fullSwappedThirdSeparatorKey = Long.reverse(-8465777070330640534L);
        // Shift distance 221 is taken modulo 32 and acts as 29, and ~221 + 1 is -221, which gives
        // the matching left shift.
        fullSwappedFourthSeparatorIndex = 1073741825 >>> 221 | 1073741825 << ~221 + 1;
        fullSwappedFourthSeparatorKey = Long.reverse(469364590372423530L);
        fullSwappedFourthSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        fullSwappedFifthSeparatorIndex = Integer.reverse(-805306368);
        fullSwappedFifthSeparatorIndexMask = -1 >>> 144 | -1 << -144;
        fullSwappedFifthSeparatorKey = Long.reverse(-8465777070330640534L);
        // The negative distance -243 is also reduced to its low 5 bits, and it pairs with >>> 243
        // to form a rotation.
        partsFirstSeparatorIndex = 6291456 >>> 243 | 6291456 << -243;
        partsFirstSeparatorKey = Long.reverse(469364590372423530L);
        partsFirstSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        partsSecondSeparatorIndex = Integer.reverse(-1342177280);
        partsSecondSeparatorKey = Long.reverse(469364590372423530L);
        partsSecondSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        partsSwappedFirstSeparatorIndex = Integer.reverse(1879048192);
        partsSwappedFirstSeparatorKey = Long.reverse(469364590372423530L);
        partsSwappedFirstSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        partsSwappedSecondSeparatorIndex = 251658240 >>> 216 | 251658240 << ~216 + 1;
        partsSwappedSecondSeparatorKey = Long.reverse(469364590372423530L);
        partsSwappedSecondSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        shortFirstSeparatorIndex = (128 >>> 35 | 128 << ~35 + 1) & ~0;
        shortFirstSeparatorIndexMask = -1 >>> 77 | -1 << ~77 + 1;
        shortFirstSeparatorKey = Long.reverse(-8465777070330640534L);
        shortSecondSeparatorIndex = 139264 >>> 45 | 139264 << -45;
        shortSecondSeparatorKey = Long.reverse(469364590372423530L);
        shortSecondSeparatorKeyMask = Long.reverse(-8358680908399640576L);
        // Both array lengths must exceed every index handed to a. Case 0 of initStrings writes
        // positions 0 through 26, so encodedStringCount must be at least 27.
        decodedCacheSize = (-1342177279 >>> 220 | -1342177279 << -220) & ~0;
        encodedStringCount = Integer.reverse(-671088640);
        cipherKeyTextIndex = (36864 >>> 235 | 36864 << -235) & ~0;
        cipherKeyTextKey = Long.reverse(-8465777070330640534L);
        decimalPatternIndex = Integer.reverse(-939524096);
        decimalPatternIndexMask = Integer.reverse(-1);
        decimalPatternKey = Long.reverse(-8465777070330640534L);
        unitCount = (10485760 >>> 181 | 10485760 << -181) & ~0;
        // Rotating 0 gives 0, so the byte unit sits at slot 0. That is the entry formatBytes picks
        // for digit group 0.
        byteUnitSlot = 0 >>> 131 | 0 << -131;
        byteUnitIndex = 20 >>> 64 | 20 << ~64 + 1;
        byteUnitIndexMask = -1 >>> 16 | -1 << -16;
        byteUnitKey = Long.reverse(-8465777070330640534L);
        kiloUnitSlot = Integer.reverse(Integer.MIN_VALUE);
        kiloUnitIndex = Integer.reverse(-1476395008);
        kiloUnitKey = Long.reverse(469364590372423530L);
        kiloUnitKeyMask = Long.reverse(-8358680908399640576L);
        megaUnitSlot = 128 >>> 102 | 128 << ~102 + 1;
        megaUnitIndex = 23068672 >>> 84 | 23068672 << -84;
        megaUnitIndexMask = Integer.reverse(-1);
        megaUnitKey = Long.reverse(-8465777070330640534L);
        gigaUnitSlot = 12288 >>> 140 | 12288 << -140;
        gigaUnitIndex = 1472 >>> 166 | 1472 << ~166 + 1;
        gigaUnitKey = Long.reverse(-8465777070330640534L);
        teraUnitSlot = 2 >>> 127 | 2 << ~127 + 1;
        teraUnitIndex = (50331648 >>> 117 | 50331648 << ~117 + 1) & ~0;
        teraUnitKey = Long.reverse(469364590372423530L);
        teraUnitKeyMask = Long.reverse(-8358680908399640576L);
        // The reversed long is read as the bit pattern of an IEEE 754 double. powerBase below uses
        // the same expression, so the logarithm base and the power table agree.
        unitBase = Double.longBitsToDouble(Long.reverse(2306L));
        localeLanguageIndex = Integer.reverse(-1744830464);
        localeLanguageKey = Long.reverse(469364590372423530L);
        localeLanguageKeyMask = Long.reverse(-8358680908399640576L);
        localeCountryIndex = Integer.reverse(1476395008);
        localeCountryKey = Long.reverse(-8465777070330640534L);
        // Reversing 0 gives 0, so the power table starts at exponent 0 and unitPowers[0] is 1.
        firstPower = Integer.reverse(0);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before initStrings writes into encodedStrings and before any text
        // call reads decodedCache.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedStringCount];
        // This must precede the first text lookup below, because a decrypts entries of
        // encodedStrings.
        initStrings();
        cipherKey = cipherKeyText(cipherKeyTextIndex, cipherKeyTextKey);
        // The pattern string passed to DecimalFormat is itself fetched through cell 2.
        sizeFormat = new DecimalFormat(decimalPatternText(decimalPatternIndex & decimalPatternIndexMask, decimalPatternKey));
        // Each unit name goes to its Slot. Any position not assigned stays null, and unitCount
        // limits how many digit groups formatBytes can name.
        String[] unitNames = new String[unitCount];
        unitNames[byteUnitSlot] = byteUnitText(byteUnitIndex & byteUnitIndexMask, byteUnitKey);
        unitNames[kiloUnitSlot] = kiloUnitText(kiloUnitIndex, kiloUnitKey ^ kiloUnitKeyMask);
        unitNames[megaUnitSlot] = megaUnitText(megaUnitIndex & megaUnitIndexMask, megaUnitKey);
        unitNames[gigaUnitSlot] = gigaUnitText(gigaUnitIndex, gigaUnitKey);
        unitNames[teraUnitSlot] = teraUnitText(teraUnitIndex, teraUnitKey ^ teraUnitKeyMask);
        units = unitNames;
        // Computed once, so formatBytes divides by a stored logarithm instead of recomputing it.
        log1024 = Math.log10(unitBase);
        formatLocale = new Locale(localeLanguageText(localeLanguageIndex, localeLanguageKey ^ localeLanguageKeyMask),
                localeCountryText(localeCountryIndex, localeCountryKey));
        // Sized from units so each unit name has a matching divisor. This line must follow the
        // units assignment.
        unitPowers = new double[units.length];
        for (int power = firstPower; power < unitPowers.length; power++) {
            // Worked example: with base B the table holds 1, B, B squared, and so on up to B
            // raised to units.length - 1.
            unitPowers[power] = Math.pow(powerBase, power);
        }
    }

    /**
     * Joins three time parts with two separators. When arrays is true the order is fourth, fifth,
     * sixth pattern, with separators from cells 10 and 11. When false the fourth and fifth swap,
     * and cells 12 and 13 supply the separators.
     */
    public static String formatParts(ElapsedTimeFormatter format, boolean arrays) {
        return arrays ?
            format.getFourthPattern() + partsFirstSeparatorText(partsFirstSeparatorIndex, partsFirstSeparatorKey ^ partsFirstSeparatorKeyMask) +
            format.getFifthPattern() + partsSecondSeparatorText(partsSecondSeparatorIndex, partsSecondSeparatorKey ^ partsSecondSeparatorKeyMask) +
            format.getSixthPattern() :
            format.getFifthPattern() + partsSwappedFirstSeparatorText(partsSwappedFirstSeparatorIndex, partsSwappedFirstSeparatorKey ^ partsSwappedFirstSeparatorKeyMask) +
            format.getFourthPattern() + partsSwappedSecondSeparatorText(partsSwappedSecondSeparatorIndex, partsSwappedSecondSeparatorKey ^ partsSwappedSecondSeparatorKeyMask) +
            format.getSixthPattern();
    }

    /**
     * Joins the third, second and first patterns in that order, with separators from cells 14 and
     * 15. Unlike formatParts and formatFull, it has no flag and no alternate order.
     */
    public static String formatShort(ElapsedTimeFormatter format) {
        return format.getThirdPattern() + shortFirstSeparatorText(shortFirstSeparatorIndex & shortFirstSeparatorIndexMask, shortFirstSeparatorKey) +
            format.getSecondPattern() + shortSecondSeparatorText(shortSecondSeparatorIndex, shortSecondSeparatorKey ^ shortSecondSeparatorKeyMask) +
            format.getFirstPattern();
    }

    // Bootstrap that links each string call site to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method by name, with a descriptor parsed under this class's
            // loader. asType then adapts it to the type the call site requests. A MutableCallSite
            // lets the target be replaced later.
            return new MutableCallSite(lookup.findStatic(NumberFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTexts.expand("", (byte) 7, 69),
                            NumberFormatter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the site's name and
            // type appended to a fixed text and the original kept as the cause.
            throw new RuntimeException(LinkFailureTexts.restore("", (byte) 7, 68) + name
                    + LinkDetailTexts.restore("", (byte) 7, 68) + type.toString(), e);
        }
    }

    /**
     * One flag picks both the locale in newLocalizedLabels and the pattern order in formatFull.
     * Through this method, the fixed locale always comes with the first order and the default
     * locale with the swapped one.
     */
    public static String formatValue(long value, boolean arrays) {
        return formatFull(newLocalizedLabels(value, arrays), arrays);
    }

    // Fills the encrypted string table; the loop only reaches the first case
    private static void initStrings() {
        try {
            // The seed XORed with the shared constant gives the 64-bit value that is split into
            // key bytes below.
            keySeed = 6260516910373388640L;
            long desKey = keySeed ^ 0xfb61cea4ce6373e1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the key big-endian: byte i takes bits 63-8i down to 56-8i. Worked example:
            // desKey 0x0102030405060708 gives the bytes 01, 02, 03 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key spec reads the eight bytes just built.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Case 0 writes positions 0 through 26 in order, so each index in that
                        // range that a later reads has an entry. The stored values come from calls
                        // on other classes with fixed arguments.
                        encodedStrings[0] = TextVault.restore("", (byte) 24, 68);
                        encodedStrings[1] = DescriptorTexts.unwrap("", (byte) 24, 66);
                        encodedStrings[2] = TextLedger.unwrap("", (byte) 24, 66);
                        encodedStrings[3] = TextArchive.resolve("", (byte) 24, 70);
                        encodedStrings[4] = TextArchive.unwrap("", (byte) 24, 66);
                        encodedStrings[5] = TextCatalog.unwrap("", (byte) 24, 66);
                        encodedStrings[6] = TextRegistry.resolve("", (byte) 24, 70);
                        encodedStrings[7] = TextStore.decode("", (byte) 24, 65);
                        encodedStrings[8] = TextBundle.unwrap("", (byte) 24, 66);
                        encodedStrings[9] = TextLedger.reveal("", (byte) 24, 67);
                        encodedStrings[10] = TextDepot.resolve("", (byte) 24, 70);
                        encodedStrings[11] = TextDigest.restore("", (byte) 24, 68);
                        encodedStrings[12] = TextReserve.unwrap("", (byte) 24, 66);
                        encodedStrings[13] = TextReserve.restore("", (byte) 24, 68);
                        encodedStrings[14] = TextStore.expand("", (byte) 24, 69);
                        encodedStrings[15] = TextReserve.reveal("", (byte) 24, 67);
                        encodedStrings[16] = TextVault.resolve("", (byte) 24, 70);
                        encodedStrings[17] = TextRecord.resolve("", (byte) 24, 70);
                        encodedStrings[18] = LinkFailureTexts.restore("", (byte) 24, 68);
                        encodedStrings[19] = TextLedger.decode("", (byte) 24, 65);
                        encodedStrings[20] = TextRegistry.reveal("", (byte) 24, 67);
                        encodedStrings[21] = TextCollection.resolve("", (byte) 24, 70);
                        encodedStrings[22] = TextLedger.restore("", (byte) 24, 68);
                        encodedStrings[23] = TextRecord.unwrap("", (byte) 24, 66);
                        encodedStrings[24] = TextCatalog.resolve("", (byte) 24, 70);
                        encodedStrings[25] = TextManifest.expand("", (byte) 24, 69);
                        encodedStrings[26] = TextManifest.decode("", (byte) 24, 65);
                        break;
                    case 1:
                        encodedStrings[0] = TextStore.restore("", (byte) 24, 68);
                        encodedStrings[1] = TextRoster.resolve("", (byte) 24, 70);
                        encodedStrings[2] = TextArchive.resolve("", (byte) 24, 70);
                        encodedStrings[3] = TextBundle.decode("", (byte) 24, 65);
                        encodedStrings[4] = TextCodex.resolve("", (byte) 24, 70);
                        encodedStrings[5] = TextCatalog.expand("", (byte) 24, 69);
                        encodedStrings[6] = TextSheet.unwrap("", (byte) 24, 66);
                        encodedStrings[7] = TextCatalog.reveal("", (byte) 24, 67);
                        encodedStrings[8] = TextCollection.restore("", (byte) 24, 68);
                        encodedStrings[9] = TextCodex.unwrap("", (byte) 24, 66);
                        encodedStrings[10] = TextCollection.expand("", (byte) 24, 69);
                        encodedStrings[11] = TextCatalog.decode("", (byte) 24, 65);
                        encodedStrings[12] = TextCollection.restore("", (byte) 24, 68);
                        encodedStrings[13] = TextCorpus.unwrap("", (byte) 24, 66);
                        encodedStrings[14] = TextPool.resolve("", (byte) 24, 70);
                        encodedStrings[15] = LinkDetailTexts.decode("", (byte) 24, 65);
                        encodedStrings[16] = TextCodex.decode("", (byte) 24, 65);
                        encodedStrings[17] = TextJournal.restore("", (byte) 24, 68);
                        encodedStrings[18] = TextLedger.decode("", (byte) 24, 65);
                        encodedStrings[19] = TextPool.decode("", (byte) 24, 65);
                        encodedStrings[20] = TextLog.unwrap("", (byte) 24, 66);
                        encodedStrings[21] = TextPool.expand("", (byte) 24, 69);
                        encodedStrings[22] = TextManifest.restore("", (byte) 24, 68);
                        encodedStrings[23] = TextSheet.unwrap("", (byte) 24, 66);
                        encodedStrings[24] = TextPool.reveal("", (byte) 24, 67);
                        encodedStrings[25] = TextRoster.expand("", (byte) 24, 69);
                        encodedStrings[26] = TextRegistry.unwrap("", (byte) 24, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TextRoster.restore("", (byte) 24, 68);
                        break;
                    case 4:
                        encodedStrings[0] = TextReserve.unwrap("", (byte) 24, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unwrapped, whether checked or not. From the
            // static initializer this makes class initialization fail, and the JVM wraps any
            // non-Error in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Locale.getDefault is read on every call, so a change to the default locale affects later
     * calls. The true branch always uses the same final formatLocale.
     */
    public static ElapsedTimeFormatter newLocalizedLabels(long millis, boolean unicode) {
        return new ElapsedTimeFormatter(millis, unicode ? formatLocale : Locale.getDefault());
    }

    /**
     * Scales a positive count by the largest power of the base that does not exceed it, then
     * appends the unit name for that power. Worked example: with a base B greater than 3 and bytes
     * = 3 times B squared, the log quotient is 2 plus the base-B log of 3, which truncates to 2.
     * value is then 3, and the result is the formatted 3, the separator text, then units[2].
     */
    public static String formatBytes(long bytes) {
        // Non-positive counts return a fixed text before any logarithm. log10(0) is negative
        // infinity, which would cast to Integer.MIN_VALUE, and log10 of a negative number is NaN.
        if (bytes <= 0L) {
            return zeroBytesText(zeroBytesIndex & zeroBytesIndexMask, zeroBytesKey);
        }
        // For bytes of at least 1 the quotient is non-negative, so the int cast floors it. The
        // result indexes both unitPowers and units, so it must stay below units.length.
        int digitGroups = (int) (Math.log10(bytes) / log1024);
        // This divides by the same power the index came from, so the value lies between 1 and the
        // base for counts within the table.
        double value = bytes / unitPowers[digitGroups];
        return sizeFormat.format(value) + unitSeparatorText(unitSeparatorIndex, unitSeparatorKey ^ unitSeparatorKeyMask)
            + units[digitGroups];
    }

    /**
     * Builds the longest form from all six patterns. When unicode is true the order is fourth,
     * fifth, sixth, third, second, first, with separators from cells 18 to 22. When false only the
     * first two swap, to fifth then fourth, and cells 23 to 27 supply the separators.
     */
    public static String formatFull(ElapsedTimeFormatter format, boolean unicode) {
        if (unicode) {
            return format.getFourthPattern() + fullFirstSeparatorText(fullFirstSeparatorIndex, fullFirstSeparatorKey ^ fullFirstSeparatorKeyMask) +
                format.getFifthPattern() + fullSecondSeparatorText(fullSecondSeparatorIndex, fullSecondSeparatorKey ^ fullSecondSeparatorKeyMask) +
                format.getSixthPattern() + fullThirdSeparatorText(fullThirdSeparatorIndex & fullThirdSeparatorIndexMask, fullThirdSeparatorKey) +
                format.getThirdPattern() + fullFourthSeparatorText(fullFourthSeparatorIndex, fullFourthSeparatorKey) +
                format.getSecondPattern() + fullFifthSeparatorText(fullFifthSeparatorIndex, fullFifthSeparatorKey) +
                format.getFirstPattern();
        } else {
            // The swapped order passes most indices through all-ones masks and XORs only the
            // fourth separator's key with a mask. Each of the five separators still comes from its
            // own cell.
            return format.getFifthPattern() + fullSwappedFirstSeparatorText(fullSwappedFirstSeparatorIndex, fullSwappedFirstSeparatorKey) +
                format.getFourthPattern() + fullSwappedSecondSeparatorText(fullSwappedSecondSeparatorIndex & fullSwappedSecondSeparatorIndexMask, fullSwappedSecondSeparatorKey) +
                format.getSixthPattern() + fullSwappedThirdSeparatorText(fullSwappedThirdSeparatorIndex & fullSwappedThirdSeparatorIndexMask, fullSwappedThirdSeparatorKey) +
                format.getThirdPattern() + fullSwappedFourthSeparatorText(fullSwappedFourthSeparatorIndex, fullSwappedFourthSeparatorKey ^ fullSwappedFourthSeparatorKeyMask) +
                format.getSecondPattern() + fullSwappedFifthSeparatorText(fullSwappedFifthSeparatorIndex & fullSwappedFifthSeparatorIndexMask, fullSwappedFifthSeparatorKey) +
                format.getFirstPattern();
        }
    }

    // Decrypts the encoded string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument, not the index, decides the DES key: it is XORed with 0x31 and the
        // shared 64-bit constant.
        long desKey = key ^ 0x31L ^ 0xfb61cea4ce6373e1L;
        // Decryption runs only on the first request for an index. Later calls return the cached
        // string even if they pass a different key.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, the failure becomes an
                // unchecked exception with a fixed message.
                throw new RuntimeException(TextReserve.resolve("", (byte) 39, 70));
            }
            // Uses the same big-endian byte split as initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // A padding or block-size failure propagates as a checked exception from this method.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * The cast to the type variable T is unchecked and erased, so the Throwable is thrown as it is
     * while the compiler treats it as T. The RuntimeException return type lets callers write throw
     * rethrow(x), so control flow visibly ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each text helper owns one Linkage cell, and this one uses cell 0. The first call links a
     * call site through Linkage.site and stores it. A LinkageError is stored instead on failure,
     * so the same error is thrown on every later call.
     */
    private static String cipherKeyText(int index, long key) {
        // The cell is read without a lock. Two threads may both link, but keep stores only the
        // first result and both use it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String, a type site
            // checked when linking. Any Throwable from the target, including a's checked crypto
            // exceptions, is rethrown unchanged by pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the handle of a static method with the shape from bootstrapType. A
     * ReflectiveOperationException is turned by failure into the matching LinkageError and stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(NumberFormatter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error instead of returning when the lookup failed, so every text
        // helper that needs this handle fails the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * The shape is (Lookup, String, MethodType) to Object, matching bootstrap's parameters and the
     * three arguments that site passes on.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The shape is (int, long) to String, shared by each text helper's index and key, by a, and by
     * the type check in site.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same link-once pattern as cipherKeyText, on cell 2. Called once, for the DecimalFormat
     * pattern.
     */
    private static String decimalPatternText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 3. Called once from the static initializer for the unit at byteUnitSlot, with its index
     * ANDed with an all-ones mask.
     */
    private static String byteUnitText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 4. Its key arrives already XORed with kiloUnitKeyMask.
     */
    private static String kiloUnitText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 5, for the unit name stored at megaUnitSlot.
     */
    private static String megaUnitText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 6. gigaUnitIndex and gigaUnitKey are passed without any mask.
     */
    private static String gigaUnitText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 7. The last of the five unit-name assignments in the static initializer.
     */
    private static String teraUnitText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
     * Cell 8. Its result is the language argument of the Locale constructor for formatLocale.
     */
    private static String localeLanguageText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9. Supplies the country argument of formatLocale.
     */
    private static String localeCountryText(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10. The text between the fourth and fifth patterns in formatParts when arrays is true.
     */
    private static String partsFirstSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11. The text between the fifth and sixth patterns in that same order.
     */
    private static String partsSecondSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12. Placed after the fifth pattern when the flag of formatParts is false.
     */
    private static String partsSwappedFirstSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13. Placed after the fourth pattern and before the sixth in the swapped order.
     */
    private static String partsSwappedSecondSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14. Placed between the third and second patterns in formatShort.
     */
    private static String shortFirstSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15. Placed between the second and first patterns in formatShort.
     */
    private static String shortSecondSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16. This text is the whole result of formatBytes for counts of zero or less.
     */
    private static String zeroBytesText(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17. The text between the formatted number and the unit name in formatBytes.
     */
    private static String unitSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cells 18 to 22 serve the unicode order of formatFull, one for each gap between consecutive
     * patterns. This one follows the fourth pattern.
     */
    private static String fullFirstSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19. Placed between the fifth and sixth patterns.
     */
    private static String fullSecondSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20. Placed between the sixth and third patterns.
     */
    private static String fullThirdSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21. Placed between the third and second patterns.
     */
    private static String fullFourthSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 22. Placed between the second and first patterns, closing the unicode order.
     */
    private static String fullFifthSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23 begins the five separators of the swapped formatFull order and follows the fifth
     * pattern.
     */
    private static String fullSwappedFirstSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 24. Placed between the fourth and sixth patterns.
     */
    private static String fullSwappedSecondSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25. Placed between the sixth and third patterns.
     */
    private static String fullSwappedThirdSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26. Placed between the third and second patterns, and its key is XORed with a mask.
     */
    private static String fullSwappedFourthSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27, the last of the 28 cells. Placed between the second and first patterns.
     */
    private static String fullSwappedFifthSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each linked call site, or the error raised while linking it
    private static final class Linkage {
        /**
         * There are 28 cells: 0 and 2 to 27 for text helpers, and 1 for the bootstrap handle. The
         * atomic array makes a stored Linkage visible to other threads.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(28);
        /**
         * The callers store either a value with a null error, or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so the first stored result wins. A
            // racing thread's own result is discarded, and reading the cell back returns the
            // winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, then checks that the result is a CallSite
         * whose target type equals arguments[2]. Errors pass through unchanged. Any other
         * Throwable, including the two check exceptions, is wrapped in BootstrapMethodError, a
         * LinkageError that the text helpers catch and store.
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
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned
         * directly. Otherwise the default IncompatibleClassChangeError is replaced by the error
         * matching the exception class. The three classes are disjoint, so at most one branch
         * fires.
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
            // The cause is the original's cause if it has one, else the original itself, so the
            // first real failure stays reachable.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow. The text helpers use it so a's checked exceptions
         * leave them without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
