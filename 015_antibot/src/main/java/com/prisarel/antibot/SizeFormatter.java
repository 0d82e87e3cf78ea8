/*
 * Turns byte counts into short size strings scaled by a unit suffix, and renders ByteUnits values
 * as time, date or full date-time strings whose field order a boolean flag selects. Every
 * separator, suffix, number pattern, locale part and the zero-size text is fetched at run time. A
 * per-literal accessor links a call site once through Linkage and invokes its target with an index
 * and a key. Method a decrypts the Base64 entry at that index of encryptedStrings with DES and
 * caches the plaintext. The static initializer therefore allocates both arrays and fills the table
 * before it calls any accessor, then builds the suffix, divisor, pattern and locale constants from
 * the results.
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

public class SizeFormatter {
    private static long storedTextKeyMask;
    /**
     * Plaintext cache with the same indexing as encryptedStrings. A slot stays null until a
     * decrypts that index, and a filled slot is returned without building a cipher again.
     */
    private static String[] decryptedStrings;
    private static int sizeUnitIndex;
    private static int megaSuffixSlot;
    private static long localeLanguageKeyMask;
    /**
     * Resolved once in the static initializer through the call site in Linkage cell 0, then held
     * for the life of the class.
     */
    private static final String storedText;
    private static int monthFirstMonthDayIndex;
    private static long teraSuffixKey;
    private static int monthFirstMinuteSecondIndex;
    private static int monthFirstYearHourIndex;
    private static long monthFirstDayYearKey;
    private static int monthFirstHourMinuteIndex;
    private static int kiloSuffixIndex;
    private static int dayFirstMinuteSecondIndex;
    private static int decimalPatternIndex;
    private static double powerBase;
    private static long monthFirstHourMinuteKeyMask;
    private static int timeHourMinuteIndexMask;
    private static int dayFirstDayMonthIndexMask;
    /**
     * Evaluates to 0, because zero shifted in either direction is still zero. format passes it as
     * the table index for the zero-size text.
     */
    private static int zeroSizeIndex = 0 >>> 218 | 0 << ~218 + 1;
    /**
     * Built from a decrypted pattern in the static initializer and shared by every call to format,
     * which uses it to print the scaled value.
     */
    private static final DecimalFormat decimalFormat;
    private static int timeHourMinuteIndex;
    private static long monthFirstMinuteSecondKey;
    private static long timeHourMinuteKey;
    private static int dateMonthDayIndex;
    private static long dateDayYearKey;
    private static long dayFirstMonthYearKeyMask;
    private static long dateDayMonthKey;
    private static long monthFirstMonthDayKeyMask;
    private static long timeMinuteSecondKey;
    /**
     * Seed that loadEncryptedStrings sets itself before deriving its key. No other method shown
     * reads it.
     */
    private static long tableKeySeed;
    private static long dateMonthDayKey;
    private static int monthFirstDayYearIndexMask;
    private static int dayFirstMonthYearIndex;
    private static int gigaSuffixSlot;
    /**
     * Base-10 logarithm of the scaling base. format divides log10(b) by it to get the logarithm of
     * b in that base, then truncates the quotient to choose a unit.
     */
    private static final double logOfBase;
    private static int gigaSuffixIndex;
    private static int teraSuffixIndex;
    private static int monthFirstMinuteSecondIndexMask;
    private static long gigaSuffixKey;
    private static int suffixCount;
    private static long monthFirstYearHourKey;
    /**
     * Locale made from two decrypted parts, language and country. unitsOf hands it to ByteUnits
     * when its flag is true and uses the JVM default otherwise.
     */
    private static final Locale fixedLocale;
    private static long dayFirstDayMonthKey;
    private static long dayFirstMonthYearKey;
    private static long zeroSizeKeyMask;
    private static int teraSuffixSlot;
    private static int dateDayYearIndex;
    private static long decimalPatternKey;
    private static long megaSuffixKey;
    private static long megaSuffixKeyMask;
    private static long timeMinuteSecondKeyMask;
    private static int dayFirstYearHourIndex;
    private static long dayFirstHourMinuteKeyMask;
    private static long monthFirstHourMinuteKey;
    private static long kiloSuffixKey;
    /**
     * One suffix per unit exponent. Slot i labels a value divided by unitDivisors[i], and the
     * array length caps how far format can scale.
     */
    private static final String[] unitSuffixes;
    /**
     * Base64 ciphertexts stored by loadEncryptedStrings and read by a. The index an accessor
     * passes must be a slot of this table and of decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static long dayFirstMinuteSecondKey;
    private static long decimalPatternKeyMask;
    private static long sizeUnitKey;
    private static int firstPower;
    private static int monthFirstDayYearIndex;
    private static long dateDayMonthKeyMask;
    private static long zeroSizeKey = Long.reverse(-1087951412993123650L);
    private static long dayFirstYearHourKey;
    private static int encryptedCount;
    private static long localeLanguageKey;
    private static int localeCountryIndex;
    private static int kiloSuffixSlot;
    private static int dayFirstMinuteSecondIndexMask;
    private static long dayFirstHourMinuteKey;
    private static int byteSuffixSlot;
    private static int gigaSuffixIndexMask;
    private static long storedTextKey;
    private static long byteSuffixKey;
    private static int dateDayMonthIndex;
    private static int byteSuffixIndex;
    private static int localeLanguageIndex;
    /**
     * The scaling base raised to 0, 1, 2 and so on, one entry per suffix, so both arrays share one
     * index range.
     */
    private static final double[] unitDivisors;
    private static int dayFirstHourMinuteIndex;
    private static int dateMonthYearIndexMask;
    private static int megaSuffixIndex;
    private static long monthFirstMonthDayKey;
    private static int decryptedCacheSize;
    private static long localeCountryKey;
    private static long localeCountryKeyMask;
    private static int dayFirstDayMonthIndex;
    private static long byteSuffixKeyMask;
    private static long dateMonthYearKey;
    private static int timeMinuteSecondIndex;
    private static int storedTextIndex;
    private static int dateMonthYearIndex;
    private static long dayFirstYearHourKeyMask;
    private static double logBase;

    static {
        // Every index, key and mask is assigned before the table is loaded and before any accessor
        // runs below, because the accessors receive these fields as arguments. A literal call
        // moved above its own assignments would receive the field's default of zero instead.
        zeroSizeKeyMask = Long.reverse(-3458764513820540928L);
        sizeUnitIndex = (2048 >>> 203 | 2048 << ~203 + 1) & ~0;
        sizeUnitKey = Long.reverse(2370813100827417278L);
        dayFirstDayMonthIndex = (Integer.MIN_VALUE >>> 126 | Integer.MIN_VALUE << ~126 + 1) & ~0;
        dayFirstDayMonthIndexMask = -1 >>> 140 | -1 << -140;
        dayFirstDayMonthKey = Long.reverse(2370813100827417278L);
        dayFirstMonthYearIndex = Integer.reverse(-1073741824);
        dayFirstMonthYearKey = Long.reverse(-1087951412993123650L);
        dayFirstMonthYearKeyMask = Long.reverse(-3458764513820540928L);
        dayFirstYearHourIndex = Integer.reverse(536870912);
        dayFirstYearHourKey = Long.reverse(-1087951412993123650L);
        dayFirstYearHourKeyMask = Long.reverse(-3458764513820540928L);
        dayFirstHourMinuteIndex = Integer.reverse(-1610612736);
        dayFirstHourMinuteKey = Long.reverse(-1087951412993123650L);
        dayFirstHourMinuteKeyMask = Long.reverse(-3458764513820540928L);
        dayFirstMinuteSecondIndex = (201326592 >>> 153 | 201326592 << -153) & ~0;
        dayFirstMinuteSecondIndexMask = Integer.reverse(-1);
        dayFirstMinuteSecondKey = Long.reverse(2370813100827417278L);
        monthFirstMonthDayIndex = Integer.reverse(-536870912);
        monthFirstMonthDayKey = Long.reverse(-1087951412993123650L);
        monthFirstMonthDayKeyMask = Long.reverse(-3458764513820540928L);
        monthFirstDayYearIndex = (2 >>> 190 | 2 << -190) & ~0;
        monthFirstDayYearIndexMask = Integer.reverse(-1);
        monthFirstDayYearKey = Long.reverse(2370813100827417278L);
        monthFirstYearHourIndex = Integer.reverse(-1879048192);
        monthFirstYearHourKey = Long.reverse(2370813100827417278L);
        monthFirstHourMinuteIndex = Integer.reverse(1342177280);
        monthFirstHourMinuteKey = Long.reverse(-1087951412993123650L);
        monthFirstHourMinuteKeyMask = Long.reverse(-3458764513820540928L);
        monthFirstMinuteSecondIndex = Integer.reverse(-805306368);
        monthFirstMinuteSecondIndexMask = Integer.reverse(-1);
        monthFirstMinuteSecondKey = Long.reverse(2370813100827417278L);
        dateDayMonthIndex = Integer.reverse(805306368);
        dateDayMonthKey = Long.reverse(-1087951412993123650L);
        dateDayMonthKeyMask = Long.reverse(-3458764513820540928L);
        dateMonthYearIndex = Integer.reverse(-1342177280);
        dateMonthYearIndexMask = (-1 >>> 78 | -1 << -78) & ~0;
        dateMonthYearKey = Long.reverse(2370813100827417278L);
        dateMonthDayIndex = Integer.reverse(1879048192);
        dateMonthDayKey = Long.reverse(2370813100827417278L);
        dateDayYearIndex = Integer.reverse(-268435456);
        dateDayYearKey = Long.reverse(2370813100827417278L);
        timeHourMinuteIndex = 4096 >>> 136 | 4096 << ~136 + 1;
        timeHourMinuteIndexMask = Integer.reverse(-1);
        timeHourMinuteKey = Long.reverse(2370813100827417278L);
        timeMinuteSecondIndex = Integer.reverse(-2013265920);
        timeMinuteSecondKey = Long.reverse(-1087951412993123650L);
        timeMinuteSecondKeyMask = Long.reverse(-3458764513820540928L);
        // Length of the plaintext cache, so a can only cache indices below this value.
        decryptedCacheSize = (6912 >>> 200 | 6912 << ~200 + 1) & ~0;
        encryptedCount = Integer.reverse(-671088640);
        storedTextIndex = (1152 >>> 134 | 1152 << -134) & ~0;
        storedTextKey = Long.reverse(-1087951412993123650L);
        storedTextKeyMask = Long.reverse(-3458764513820540928L);
        decimalPatternIndex = Integer.reverse(-939524096);
        decimalPatternKey = Long.reverse(-1087951412993123650L);
        decimalPatternKeyMask = Long.reverse(-3458764513820540928L);
        suffixCount = Integer.reverse(-1610612736);
        // Evaluates to 0, so the byte suffix sits in the first slot. That slot pairs with the
        // divisor base^0, which is 1.
        byteSuffixSlot = 0 >>> 203 | 0 << -203;
        byteSuffixIndex = Integer.reverse(671088640);
        byteSuffixKey = Long.reverse(-1087951412993123650L);
        byteSuffixKeyMask = Long.reverse(-3458764513820540928L);
        kiloSuffixSlot = (4 >>> 34 | 4 << -34) & ~0;
        kiloSuffixIndex = 672 >>> 5 | 672 << -5;
        kiloSuffixKey = Long.reverse(2370813100827417278L);
        megaSuffixSlot = Integer.reverse(1073741824);
        megaSuffixIndex = 23068672 >>> 148 | 23068672 << -148;
        megaSuffixKey = Long.reverse(-1087951412993123650L);
        megaSuffixKeyMask = Long.reverse(-3458764513820540928L);
        gigaSuffixSlot = Integer.reverse(-1073741824);
        gigaSuffixIndex = Integer.reverse(-402653184);
        gigaSuffixIndexMask = (-1 >>> 56 | -1 << ~56 + 1) & ~0;
        gigaSuffixKey = Long.reverse(2370813100827417278L);
        teraSuffixSlot = Integer.reverse(536870912);
        teraSuffixIndex = 12288 >>> 105 | 12288 << ~105 + 1;
        teraSuffixKey = Long.reverse(2370813100827417278L);
        // logBase and powerBase are built from the same bit pattern. This keeps the unit that
        // format picks by logarithm consistent with the divisor it then divides by.
        logBase = Double.longBitsToDouble(Long.reverse(2306L));
        localeLanguageIndex = Integer.reverse(-1744830464);
        localeLanguageKey = Long.reverse(-1087951412993123650L);
        localeLanguageKeyMask = Long.reverse(-3458764513820540928L);
        localeCountryIndex = Integer.reverse(1476395008);
        localeCountryKey = Long.reverse(-1087951412993123650L);
        localeCountryKeyMask = Long.reverse(-3458764513820540928L);
        // Integer.reverse(0) is 0, so the divisor loop starts at index 0 and fills every slot of
        // unitDivisors.
        firstPower = Integer.reverse(0);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before loadEncryptedStrings writes the table and before any
        // accessor reaches a, which reads both.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        // Runs before the first literal accessor. Any failure inside is rethrown unchanged and
        // aborts class initialization, and later uses of the class then fail as well.
        loadEncryptedStrings();
        // Cell 0 accessor. The index and the key XOR mask become the arguments a receives through
        // the call site.
        storedText = storedTextLiteral(storedTextIndex, storedTextKey ^ storedTextKeyMask);
        // The pattern string comes from the call site in cell 2, and the DecimalFormat is
        // constructed once from it.
        decimalFormat = new DecimalFormat(decimalPatternLiteral(decimalPatternIndex, decimalPatternKey ^ decimalPatternKeyMask));
        // Filled slot by slot through five accessors. The finished array is assigned to
        // unitSuffixes only after all five are stored.
        String[] suffixes = new String[suffixCount];
        suffixes[byteSuffixSlot] = byteSuffixLiteral(byteSuffixIndex, byteSuffixKey ^ byteSuffixKeyMask);
        // The kilo, giga and tera keys are passed without a mask XOR, unlike the byte and mega
        // keys. The giga index is also ANDed with its mask first, so each literal's argument form
        // has to be kept as written.
        suffixes[kiloSuffixSlot] = kiloSuffixLiteral(kiloSuffixIndex, kiloSuffixKey);
        suffixes[megaSuffixSlot] = megaSuffixLiteral(megaSuffixIndex, megaSuffixKey ^ megaSuffixKeyMask);
        suffixes[gigaSuffixSlot] = gigaSuffixLiteral(gigaSuffixIndex & gigaSuffixIndexMask, gigaSuffixKey);
        suffixes[teraSuffixSlot] = teraSuffixLiteral(teraSuffixIndex, teraSuffixKey);
        unitSuffixes = suffixes;
        // Relies on logBase having been assigned above. Computed before that assignment it would
        // be log10 of 0.0, which is negative infinity.
        logOfBase = Math.log10(logBase);
        // Language and country come from the call sites in cells 8 and 9. The result is the locale
        // unitsOf chooses when its flag is true.
        fixedLocale = new Locale(localeLanguageLiteral(localeLanguageIndex, localeLanguageKey ^ localeLanguageKeyMask),
                localeCountryLiteral(localeCountryIndex, localeCountryKey ^ localeCountryKeyMask));
        // Sized from the finished suffix array, so each suffix has exactly one divisor and format
        // can index both arrays with the same i.
        unitDivisors = new double[unitSuffixes.length];
        // Powers of 1024, one per unit suffix
        for (int power = firstPower; power < unitDivisors.length; power++) {
            // At power 0 the divisor is 1, so counts that stay in the first unit are printed
            // unscaled.
            unitDivisors[power] = Math.pow(powerBase, power);
        }
    }

    public static String render(ByteUnits b) {

        // Joins b's hour, minute and second with the two time separators from cells 10 and 11. The
        // numbers come from the ByteUnits getters.
        return b.hour() + timeHourMinuteSeparator(timeHourMinuteIndex & timeHourMinuteIndexMask, timeHourMinuteKey) + b.minute()
                + timeMinuteSecondSeparator(timeMinuteSecondIndex, timeMinuteSecondKey ^ timeMinuteSecondKeyMask) + b.second();
    }

    // Decrypts the encrypted literal at the given index once and caches it; looked up by name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // Derives the DES key from the caller's seed by XOR with two constants. Because accessors
        // combine their key and mask before calling, the same arguments always give the same key.
        long key = seed ^ 0xbL ^ 0xc826f00f0e09b214L;
        // A cipher is built only on a cache miss. A later call that finds the slot filled returns
        // the stored string without decrypting.
        if (decryptedStrings[index] == null) {

            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {

                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {

                // Failure to obtain either the cipher or the key factory is reported as an
                // unchecked RuntimeException with a message from a helper and no cause attached.
                throw new RuntimeException(StringSourceAlfa.unscrambleText("", (byte) 126, 70));
            }
            // Splits the 64-bit key into eight bytes, most significant first. Byte i is the key
            // shifted left by 8*i bits and then right by 56. For key 0x0102030405060708 this gives
            // bytes 01 through 08 in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {

                keyBytes[byteIndex] = (byte) ((int) (key << byteIndex * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh 8-byte array, the DES block length.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry at index, decrypts it, reads the bytes as UTF-8 and
            // stores the text under the same index so the next call skips all of this.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings with the ciphertexts that a later decrypts, each produced by a
     * StringSource helper call. It must run after the table is allocated and before any literal
     * accessor.
     */
    private static void loadEncryptedStrings() {

        try {

            tableKeySeed = 9032133963053491983L;
            long key = tableKeySeed ^ 0xc826f00f0e09b214L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {

                keyBytes[byteIndex] = (byte) ((int) (key << byteIndex * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {

                switch (stage) {
                    case 0:
                        // A slot's position is the index that a later reads. Reordering these
                        // assignments would change the plaintext that every accessor receives.
                        encryptedStrings[0] = StringSourceBravo.unpackText("", (byte) 109, 68);
                        encryptedStrings[1] = StringSourceCharlie.unwrapText("", (byte) 109, 66);
                        encryptedStrings[2] = StringSourceDelta.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[3] = StringSourceEcho.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[4] = StringSourceFoxtrot.unshiftText("", (byte) 109, 67);
                        encryptedStrings[5] = StringSourceAlfa.unshiftText("", (byte) 109, 67);
                        encryptedStrings[6] = StringSourceGolf.unfoldText("", (byte) 109, 69);
                        encryptedStrings[7] = StringSourceHotel.unmaskText("", (byte) 109, 65);
                        encryptedStrings[8] = StringSourceIndia.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[9] = StringSourceJuliett.unshiftText("", (byte) 109, 67);
                        encryptedStrings[10] = StringSourceIndia.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[11] = StringSourceKilo.unshiftText("", (byte) 109, 67);
                        encryptedStrings[12] = StringSourceLima.unwrapText("", (byte) 109, 66);
                        encryptedStrings[13] = StringSourceFoxtrot.unshiftText("", (byte) 109, 67);
                        encryptedStrings[14] = StringSourceMike.unmaskText("", (byte) 109, 65);
                        encryptedStrings[15] = StringSourceAlfa.unshiftText("", (byte) 109, 67);
                        encryptedStrings[16] = StringSourceDelta.unshiftText("", (byte) 109, 67);
                        encryptedStrings[17] = StringSourceFoxtrot.unwrapText("", (byte) 109, 66);
                        encryptedStrings[18] = StringSourceLima.unpackText("", (byte) 109, 68);
                        encryptedStrings[19] = StringSourceKilo.unmaskText("", (byte) 109, 65);
                        encryptedStrings[20] = StringSourceGolf.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[21] = StringSourceNovember.unpackText("", (byte) 109, 68);
                        encryptedStrings[22] = StringSourceOscar.unmaskText("", (byte) 109, 65);
                        encryptedStrings[23] = StringSourceOscar.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[24] = StringSourcePapa.unmaskText("", (byte) 109, 65);
                        encryptedStrings[25] = StringSourceQuebec.unmaskText("", (byte) 109, 65);
                        encryptedStrings[26] = StringSourceQuebec.unpackText("", (byte) 109, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringSourceRomeo.unfoldText("", (byte) 109, 69);
                        encryptedStrings[1] = StringSourceSierra.unpackText("", (byte) 109, 68);
                        encryptedStrings[2] = StringSourceQuebec.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[3] = StringSourceDelta.unpackText("", (byte) 109, 68);
                        encryptedStrings[4] = StringSourcePapa.unshiftText("", (byte) 109, 67);
                        encryptedStrings[5] = StringSourceIndia.unshiftText("", (byte) 109, 67);
                        encryptedStrings[6] = StringSourceHotel.unfoldText("", (byte) 109, 69);
                        encryptedStrings[7] = StringSourceIndia.unmaskText("", (byte) 109, 65);
                        encryptedStrings[8] = StringSourceQuebec.unshiftText("", (byte) 109, 67);
                        encryptedStrings[9] = StringSourceQuebec.unmaskText("", (byte) 109, 65);
                        encryptedStrings[10] = StringSourceIndia.unfoldText("", (byte) 109, 69);
                        encryptedStrings[11] = StringSourceTango.unfoldText("", (byte) 109, 69);
                        encryptedStrings[12] = StringSourceGolf.unmaskText("", (byte) 109, 65);
                        encryptedStrings[13] = StringSourceUniform.unpackText("", (byte) 109, 68);
                        encryptedStrings[14] = StringSourceVictor.unpackText("", (byte) 109, 68);
                        encryptedStrings[15] = StringSourceJuliett.unwrapText("", (byte) 109, 66);
                        encryptedStrings[16] = StringSourceWhiskey.unscrambleText("", (byte) 109, 70);
                        encryptedStrings[17] = StringSourceNovember.unfoldText("", (byte) 109, 69);
                        encryptedStrings[18] = StringSourceXray.unwrapText("", (byte) 109, 66);
                        encryptedStrings[19] = StringSourceXray.unmaskText("", (byte) 109, 65);
                        encryptedStrings[20] = StringSourceTango.unmaskText("", (byte) 109, 65);
                        encryptedStrings[21] = StringSourceYankee.unpackText("", (byte) 109, 68);
                        encryptedStrings[22] = StringSourceLima.unmaskText("", (byte) 109, 65);
                        encryptedStrings[23] = StringSourceAlfa.unwrapText("", (byte) 109, 66);
                        encryptedStrings[24] = StringSourceFoxtrot.unpackText("", (byte) 109, 68);
                        encryptedStrings[25] = StringSourceLima.unpackText("", (byte) 109, 68);
                        encryptedStrings[26] = StringSourceLima.unscrambleText("", (byte) 109, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringSourceTango.unfoldText("", (byte) 109, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringSourceOscar.unshiftText("", (byte) 109, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow raises the caught Throwable as it is, checked or not. The static initializer
            // then fails with that original exception.
            throw rethrow(thrown);
        }
    }

    public static String render(ByteUnits b, boolean reverse) {

        // The flag picks the field order. True gives day, month, year with separators from cells
        // 12 and 13; false gives month, day, year with cells 14 and 15. Each order has its own
        // separator literals, so the outputs can differ in punctuation as well as order.
        return reverse ? b.day() + dateDayMonthSeparator(dateDayMonthIndex, dateDayMonthKey ^ dateDayMonthKeyMask) + b.month()
                + dateMonthYearSeparator(dateMonthYearIndex & dateMonthYearIndexMask, dateMonthYearKey) + b.year() :
                b.month() + dateMonthDaySeparator(dateMonthDayIndex, dateMonthDayKey) + b.day()
                        + dateDayYearSeparator(dateDayYearIndex, dateDayYearKey) + b.year();
    }

    public static ByteUnits unitsOf(long b, boolean reverse) {

        // Wraps the count in a ByteUnits together with a locale: the fixed locale when reverse is
        // true, otherwise the JVM default read at this call.
        return new ByteUnits(b, reverse ? fixedLocale : Locale.getDefault());
    }

    public static String formatBytes(long b, boolean reverse) {

        // One flag drives both the locale choice in unitsOf and the day-first or month-first order
        // in renderReversed. Through this method the fixed locale always comes with day-first
        // order.
        return renderReversed(unitsOf(b, reverse), reverse);
    }

    // Formats a byte count with base-1024 unit suffixes.
    public static String format(long b) {

        // Zero and negative counts both return the zero-size literal. This also keeps log10 away
        // from 0 and negative inputs, which would give negative infinity or NaN.
        if (b <= 0L) {
            return zeroSizeLiteral(zeroSizeIndex, zeroSizeKey ^ zeroSizeKeyMask);
        } else {
            // The integer part of log10(b) divided by log10(base), which is the logarithm of b in
            // that base, rounded toward zero. For b equal to three times the base squared this is
            // 2 plus a fraction, so i is 2.
            int i = (int) (Math.log10(b) / logOfBase);
            // Clamps i to the last suffix so very large counts stay within both arrays. For such
            // counts the scaled value can exceed the base instead of moving to a further unit.
            i = Math.min(i, unitSuffixes.length - 1);
            // Divides by base^i from the precomputed table. Continuing the example, three times
            // the base squared divided by the base squared gives 3.0 for the pattern to format.
            double l = b / unitDivisors[i];
            // Concatenates the formatted number, the separator from cell 17 and the unit suffix,
            // in that order.
            return decimalFormat.format(l) + sizeUnitSeparator(sizeUnitIndex, sizeUnitKey) + unitSuffixes[i];
        }
    }

    public static String renderReversed(ByteUnits b, boolean reverse) {

        // Builds a full date-time string. With the flag set the order is day, month, year, hour,
        // minute, second, using separator cells 18 to 22. Otherwise it is month, day, year, hour,
        // minute, second with cells 23 to 27. Each separator belongs between the two fields around
        // it, so changing the order means moving the separator calls too.
        return reverse ? b.day() + dayFirstDayMonthSeparator(dayFirstDayMonthIndex & dayFirstDayMonthIndexMask, dayFirstDayMonthKey)
                + b.month() + dayFirstMonthYearSeparator(dayFirstMonthYearIndex, dayFirstMonthYearKey ^ dayFirstMonthYearKeyMask)
                + b.year() + dayFirstYearHourSeparator(dayFirstYearHourIndex, dayFirstYearHourKey ^ dayFirstYearHourKeyMask)
                + b.hour() + dayFirstHourMinuteSeparator(dayFirstHourMinuteIndex, dayFirstHourMinuteKey ^ dayFirstHourMinuteKeyMask)
                + b.minute() + dayFirstMinuteSecondSeparator(dayFirstMinuteSecondIndex & dayFirstMinuteSecondIndexMask, dayFirstMinuteSecondKey)
                + b.second() :
                b.month() + monthFirstMonthDaySeparator(monthFirstMonthDayIndex, monthFirstMonthDayKey ^ monthFirstMonthDayKeyMask)
                        + b.day() + monthFirstDayYearSeparator(monthFirstDayYearIndex & monthFirstDayYearIndexMask, monthFirstDayYearKey)
                        + b.year() + monthFirstYearHourSeparator(monthFirstYearHourIndex, monthFirstYearHourKey)
                        + b.hour() + monthFirstHourMinuteSeparator(monthFirstHourMinuteIndex, monthFirstHourMinuteKey ^ monthFirstHourMinuteKeyMask)
                        + b.minute() + monthFirstMinuteSecondSeparator(monthFirstMinuteSecondIndex & monthFirstMinuteSecondIndexMask, monthFirstMinuteSecondKey)
                        + b.second();
    }

    // Bootstrap that links each literal call site to the decrypting method "a".
    private static Object bootstrapLiteral(MethodHandles.Lookup lookup, String name, MethodType type) {

        try {

            // Looks up a static method of this class whose name is built from a byte array and
            // whose type is parsed from a helper-produced descriptor with this class's loader. It
            // adapts that method to the requested type with asType and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(SizeFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringSourceQuebec.unmaskText("", (byte) 49, 65),
                            SizeFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {

            // Any lookup, parsing or adaptation failure becomes a RuntimeException whose message
            // includes the requested name and type, with the original exception as its cause.
            throw new RuntimeException(StringSourceCharlie.unpackText("", (byte) 49, 68) + name
                    + StringSourceDelta.unwrapText("", (byte) 49, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {

        // The unchecked cast to T lets any Throwable, checked ones included, pass up without being
        // declared or wrapped. The RuntimeException return type only lets callers write throw
        // rethrow(x); the method never returns normally.
        throw (T) thrown;
    }

    // Resolves an encrypted literal through its lazily linked call site.
    private static String storedTextLiteral(int index, long key) {
        // Cell 0 belongs to this accessor alone. A null cell means nothing has been linked or has
        // failed yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap handle with this class's lookup, an empty name and
                // literalType(), then stores the resulting call site. A concurrent caller that
                // loses the compareAndSet in keep receives the entry the winner stored.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored in place of the site, so every later call rethrows that
                // same error instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape. site() has already checked
            // that the target type equals literalType(), and the String cast supplies the matching
            // return type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from the target, including the checked crypto exceptions a declares,
            // passes up unwrapped through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap MethodHandle that every literal accessor hands to
        // Linkage.site. The reflective lookup therefore runs once for all 27 accessors.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(SizeFormatter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure converts a reflective exception to the matching LinkageError, so it is
                // cached and rethrown like any other linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws the cached error when the lookup failed and otherwise returns the handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType) to Object shape that the bootstrap lookup asks for.
        // bootstrapLiteral is declared with the same shape.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType literalType() {
        // The (int, long) to String shape that every accessor requests as the call-site type and
        // then invokes the target with.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decimalPatternLiteral(int index, long key) {
        // Same linking steps as storedTextLiteral, using cell 2. The caller's index and key pass
        // straight through to the target, which selects the table entry and derives the key.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String byteSuffixLiteral(int index, long key) {
        // Cell 3 holds the call site for the byte suffix accessor. A failed link stays cached here
        // and is rethrown on every call.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String kiloSuffixLiteral(int index, long key) {
        // Cell 4 serves the kilo suffix accessor. The static initializer passes this key without a
        // mask XOR.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String megaSuffixLiteral(int index, long key) {
        // Cell 5 serves the mega suffix accessor. It is linked on its first call during the static
        // initializer.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String gigaSuffixLiteral(int index, long key) {
        // Cell 6 serves the giga suffix accessor. Its index arrives already ANDed with
        // gigaSuffixIndexMask.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String teraSuffixLiteral(int index, long key) {
        // Cell 7 serves the tera suffix accessor, the last of the five suffix literals the
        // initializer stores.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String localeLanguageLiteral(int index, long key) {
        // Cell 8 serves the language part of fixedLocale. Its failure would abort class
        // initialization before the locale exists.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String localeCountryLiteral(int index, long key) {
        // Cell 9 serves the country part of fixedLocale and is linked right after cell 8 in the
        // same constructor call.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String timeHourMinuteSeparator(int index, long key) {
        // Cell 10 is the first call site not touched by the static initializer. It is linked on
        // the first render(ByteUnits) call.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String timeMinuteSecondSeparator(int index, long key) {
        // Cell 11 holds the separator between minute and second for render(ByteUnits).
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dateDayMonthSeparator(int index, long key) {
        // Cell 12 holds the separator after the day in the day-first branch of render(ByteUnits,
        // boolean).
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dateMonthYearSeparator(int index, long key) {
        // Cell 13 holds the separator after the month in that same day-first branch. Its index is
        // ANDed with a mask before the call.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dateMonthDaySeparator(int index, long key) {
        // Cell 14 serves the month-first branch of render(ByteUnits, boolean), separating month
        // from day.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dateDayYearSeparator(int index, long key) {
        // Cell 15 separates day from year in the month-first date branch.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String zeroSizeLiteral(int index, long key) {
        // Cell 16 is reached only from format's branch for zero and negative counts.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String sizeUnitSeparator(int index, long key) {
        // Cell 17 holds the text between the formatted number and the unit suffix in format.
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dayFirstDayMonthSeparator(int index, long key) {
        // Cells 18 to 22 serve renderReversed's day-first branch in field order. This one follows
        // the day.
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dayFirstMonthYearSeparator(int index, long key) {
        // Cell 19 follows the month in the day-first date-time string.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dayFirstYearHourSeparator(int index, long key) {
        // Cell 20 sits between the year and the hour in the day-first date-time string.
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dayFirstHourMinuteSeparator(int index, long key) {
        // Cell 21 separates hour from minute in the day-first date-time string.
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String dayFirstMinuteSecondSeparator(int index, long key) {
        // Cell 22 separates minute from second in the day-first date-time string. Its index is
        // ANDed with a mask first.
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String monthFirstMonthDaySeparator(int index, long key) {
        // Cells 23 to 27 serve renderReversed's month-first branch. This one follows the month.
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String monthFirstDayYearSeparator(int index, long key) {
        // Cell 24 follows the day in the month-first date-time string.
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String monthFirstYearHourSeparator(int index, long key) {
        // Cell 25 sits between the year and the hour in the month-first date-time string.
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String monthFirstHourMinuteSeparator(int index, long key) {
        // Cell 26 separates hour from minute in the month-first date-time string.
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    private static String monthFirstMinuteSecondSeparator(int index, long key) {
        // Cell 27, the highest cell in use, separates minute from second in the month-first
        // date-time string.
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", literalType()), null);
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

    // Holds each lazily linked call site or the linkage error it failed with.
    private static final class Linkage {
        /**
         * One slot per call-site accessor plus one for the bootstrap handle. 28 is the highest
         * cell in use, 27, plus one.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(28);
        /**
         * keep is always given either a value with a null error or a null value with an error, so
         * get can decide by the error field alone.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell succeeds. Returning cells.get instead of the
            // new object means a caller that lost a race uses the entry the winner stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is remembered, so every later get throws the identical LinkageError
            // object.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a result that is not a CallSite, and one whose target type differs from
                // arguments[2], the requested type passed third after the lookup and the name.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // When reflection wrapped a LinkageError, that error is returned as it is rather than
            // a new one being made.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and replaces it for three specific
            // reflective exception types. Any other subtype, such as ClassNotFoundException, keeps
            // the general error.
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
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as the outer rethrow. Callers write throw Linkage.pass(x) so
            // the compiler treats the catch block as ending there.
            throw (T) thrown;
        }
    }
}
