/*
 * Formats byte counts, dates, date-times and times as text, taking every separator, unit suffix,
 * the number pattern and the fixed locale from an encrypted string table rather than from
 * literals. The static initializer fills that table through loadEncryptedStrings, then resolves
 * the pattern, suffixes and locale through the stringSite methods, so it must finish before any
 * formatter can run. Each stringSite method lazily links a MutableCallSite whose target is the
 * decrypting method a, and caches the site, or its linkage failure, in its own slot of
 * CallSiteCache.cells. The method a turns an index and key into plaintext with DES and keeps the
 * result in decryptedStrings, so each entry is decrypted on first use and then served from that
 * cache.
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

/**
 * All state is static and is set up once in the static initializer; the public formatters only
 * read it, apart from the lazily filled string and call-site caches.
 */
public class NumberFormatUtil {
    /**
     * Base64 ciphertexts indexed by string number, filled by loadEncryptedStrings; a decodes and
     * decrypts one entry on demand using the index it is given.
     */
    private static String[] encryptedStrings;
    private static long firstSuffixKey;
    private static int fixedHourSuffixIndex;
    private static int timeMinuteSuffixIndex;
    private static long localeCountryKey;
    private static int fourthSuffixSlot;
    private static int defaultDaySuffixIndex;
    private static long localeLanguageKey;
    private static int thirdSuffixSlot;
    private static int fixedMinuteSuffixIndex;
    private static int timeHourSuffixIndex;
    private static int defaultDateDaySuffixIndexMask;
    private static int defaultMinuteSuffixIndexMask;
    private static long thirdSuffixKey;
    private static long fifthSuffixKey;
    private static int secondSuffixIndexMask;
    private static long fixedDateMonthSuffixKey;
    private static int fixedDateDaySuffixIndex;
    private static long localeTagKey;
    /**
     * Base-10 logarithm of the scaling base; dividing log10(size) by it gives the logarithm of
     * size in that base, which formatSize truncates to pick a unit.
     */
    private static final double log10Ratio;
    private static int fixedHourSuffixIndexMask;
    private static double log10Base;
    /**
     * Bit-reversed key for the number pattern, XORed with decimalPatternKeyMask to form the key
     * passed to a.
     */
    private static long decimalPatternKey;
    private static long defaultHourSuffixKeyMask;
    private static int localeTagIndex;
    private static long defaultDateMonthSuffixKeyMask;
    private static long stringKeySeed;
    private static long fixedMonthSuffixKey;
    /**
     * Holds the scaling base raised to each power from 0 up, one entry per unit suffix, so a
     * single unit index selects both the divisor and the suffix.
     */
    private static final double[] unitDivisors;
    private static long timeHourSuffixKey;
    private static int secondSuffixSlot;
    private static int stringCacheSize;
    private static long fixedYearSuffixKey;
    private static long fixedDateDaySuffixKeyMask;
    private static long fixedDaySuffixKey;
    private static long defaultDateMonthSuffixKey;
    private static int zeroSizeIndexMask;
    private static long defaultDaySuffixKeyMask;
    private static int firstPower;
    private static double divisorBase;
    private static long defaultDaySuffixKey;
    private static long fixedMinuteSuffixKeyMask;
    /**
     * Plaintext cache that runs parallel to encryptedStrings by index; a null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int suffixCount;
    private static long timeMinuteSuffixKey;
    private static int thirdSuffixIndex;
    /**
     * Shared formatter for scaled sizes; its pattern is itself one of the decrypted strings.
     */
    private static final DecimalFormat decimalFormat;
    private static int defaultDateDaySuffixIndex;
    private static final String localeTag;
    private static int fixedMonthSuffixIndex;
    private static long fixedDateMonthSuffixKeyMask;
    private static long fixedDateDaySuffixKey;
    private static long fixedMonthSuffixKeyMask;
    private static long defaultMonthSuffixKey;
    /**
     * Locale handed to DateTimeParts when a caller asks for the fixed locale instead of the JVM
     * default.
     */
    private static final Locale formatLocale;
    private static int localeLanguageIndex;
    private static int fixedDateMonthSuffixIndex;
    private static int defaultMonthSuffixIndexMask;
    private static long defaultYearSuffixKey;
    private static long secondSuffixKey;
    private static int defaultHourSuffixIndex;
    private static int fourthSuffixIndex;
    private static long fixedHourSuffixKey;
    private static long firstSuffixKeyMask;
    private static int firstSuffixSlot;
    private static int defaultMinuteSuffixIndex;
    /**
     * Index of the text placed between the formatted number and its unit suffix in formatSize.
     */
    private static int unitSeparatorIndex;
    private static long defaultMinuteSuffixKey;
    private static int defaultDateMonthSuffixIndex;
    /**
     * Index of the DecimalFormat pattern string.
     */
    private static int decimalPatternIndex;
    private static int defaultYearSuffixIndex;
    private static long zeroSizeKey;
    private static int fifthSuffixIndex;
    private static long decimalPatternKeyMask;
    private static long fixedYearSuffixKeyMask;
    private static int fifthSuffixSlot;
    private static int secondSuffixIndex;
    private static int firstSuffixIndex;
    private static int unitSeparatorIndexMask;
    private static long timeHourSuffixKeyMask;
    private static int fixedYearSuffixIndex;
    private static long defaultDateDaySuffixKey;
    /**
     * Key for the unit separator entry, applied with unitSeparatorIndexMask in formatSize.
     */
    private static long unitSeparatorKey;
    private static long fifthSuffixKeyMask;
    /**
     * Unit names in increasing order of size, parallel to unitDivisors.
     */
    private static final String[] unitSuffixes;
    private static int defaultMonthSuffixIndex;
    /**
     * The form x >>> n | x << ~n + 1 is a rotate right by n: ~n + 1 equals -n, and int shifts use
     * only the low five bits of the distance. The trailing & ~0 keeps every bit, so it changes
     * nothing.
     */
    private static int zeroSizeIndex = (0 >>> 243 | 0 << ~243 + 1) & ~0;
    private static int localeCountryIndex;
    private static int localeTagIndexMask;
    private static int thirdSuffixIndexMask;
    private static int encryptedStringCount;
    private static long fixedMinuteSuffixKey;
    private static int fixedDaySuffixIndex;
    private static long defaultHourSuffixKey;
    private static long fourthSuffixKey;

    static {
        // Integer.reverse(-1) is still -1, with all bits set, so every mask field built this way
        // leaves an index unchanged when ANDed with it.
        zeroSizeIndexMask = Integer.reverse(-1);
        // Long.reverse flips the bit order of the literal, so the key actually used is the
        // reversal of the written number, computed once at class initialization.
        zeroSizeKey = Long.reverse(6272893090033985037L);
        // Same rotate-right form as zeroSizeIndex; a distance of 89 acts as 89 & 31 once Java
        // masks the shift count.
        unitSeparatorIndex = (33554432 >>> 89 | 33554432 << ~89 + 1) & ~0;
        unitSeparatorIndexMask = Integer.reverse(-1);
        unitSeparatorKey = Long.reverse(6272893090033985037L);
        // Rotation written with -16 as the left shift instead of ~16 + 1; both give the same
        // distance.
        fixedDaySuffixIndex = 131072 >>> 16 | 131072 << -16;
        fixedDaySuffixKey = Long.reverse(6272893090033985037L);
        fixedMonthSuffixIndex = (1610612736 >>> 253 | 1610612736 << ~253 + 1) & ~0;
        fixedMonthSuffixKey = Long.reverse(8290505723095967245L);
        // Many entries pass key ^ keyMask to their string site, so the key that reaches a is the
        // XOR of two reversed longs, not either one alone.
        fixedMonthSuffixKeyMask = Long.reverse(2594073385365405696L);
        fixedYearSuffixIndex = (16 >>> 66 | 16 << ~66 + 1) & ~0;
        fixedYearSuffixKey = Long.reverse(8290505723095967245L);
        fixedYearSuffixKeyMask = Long.reverse(2594073385365405696L);
        fixedHourSuffixIndex = (10485760 >>> 117 | 10485760 << ~117 + 1) & ~0;
        fixedHourSuffixIndexMask = Integer.reverse(-1);
        fixedHourSuffixKey = Long.reverse(6272893090033985037L);
        // Integer.reverse on a literal is a second way these indices are produced, by bit reversal
        // rather than rotation.
        fixedMinuteSuffixIndex = Integer.reverse(1610612736);
        fixedMinuteSuffixKey = Long.reverse(8290505723095967245L);
        fixedMinuteSuffixKeyMask = Long.reverse(2594073385365405696L);
        defaultMonthSuffixIndex = (57344 >>> 173 | 57344 << -173) & ~0;
        defaultMonthSuffixIndexMask = Integer.reverse(-1);
        defaultMonthSuffixKey = Long.reverse(6272893090033985037L);
        defaultDaySuffixIndex = 131072 >>> 78 | 131072 << ~78 + 1;
        defaultDaySuffixKey = Long.reverse(8290505723095967245L);
        defaultDaySuffixKeyMask = Long.reverse(2594073385365405696L);
        defaultYearSuffixIndex = 603979776 >>> 26 | 603979776 << ~26 + 1;
        defaultYearSuffixKey = Long.reverse(6272893090033985037L);
        defaultHourSuffixIndex = Integer.reverse(1342177280);
        defaultHourSuffixKey = Long.reverse(8290505723095967245L);
        defaultHourSuffixKeyMask = Long.reverse(2594073385365405696L);
        defaultMinuteSuffixIndex = Integer.reverse(-805306368);
        // A rotation of -1 is still -1, so this mask also keeps every bit of the index.
        defaultMinuteSuffixIndexMask = -1 >>> 125 | -1 << -125;
        defaultMinuteSuffixKey = Long.reverse(6272893090033985037L);
        fixedDateDaySuffixIndex = Integer.reverse(805306368);
        fixedDateDaySuffixKey = Long.reverse(8290505723095967245L);
        fixedDateDaySuffixKeyMask = Long.reverse(2594073385365405696L);
        fixedDateMonthSuffixIndex = (104 >>> 195 | 104 << -195) & ~0;
        fixedDateMonthSuffixKey = Long.reverse(8290505723095967245L);
        fixedDateMonthSuffixKeyMask = Long.reverse(2594073385365405696L);
        defaultDateMonthSuffixIndex = 28 >>> 129 | 28 << -129;
        defaultDateMonthSuffixKey = Long.reverse(8290505723095967245L);
        defaultDateMonthSuffixKeyMask = Long.reverse(2594073385365405696L);
        defaultDateDaySuffixIndex = 480 >>> 229 | 480 << -229;
        defaultDateDaySuffixIndexMask = Integer.reverse(-1);
        defaultDateDaySuffixKey = Long.reverse(6272893090033985037L);
        timeHourSuffixIndex = Integer.reverse(134217728);
        timeHourSuffixKey = Long.reverse(8290505723095967245L);
        timeHourSuffixKeyMask = Long.reverse(2594073385365405696L);
        timeMinuteSuffixIndex = Integer.reverse(-2013265920);
        timeMinuteSuffixKey = Long.reverse(6272893090033985037L);
        // Length of the plaintext cache; each index passed to a must be below it as well as below
        // encryptedStringCount.
        stringCacheSize = (28311552 >>> 180 | 28311552 << -180) & ~0;
        // Length of the ciphertext table; loadEncryptedStrings writes indices 0 through 26 in its
        // first case, so it must be at least 27.
        encryptedStringCount = Integer.reverse(-671088640);
        localeTagIndex = (4608 >>> 232 | 4608 << ~232 + 1) & ~0;
        localeTagIndexMask = Integer.reverse(-1);
        localeTagKey = Long.reverse(6272893090033985037L);
        decimalPatternIndex = -1744830464 >>> 155 | -1744830464 << ~155 + 1;
        decimalPatternKey = Long.reverse(8290505723095967245L);
        decimalPatternKeyMask = Long.reverse(2594073385365405696L);
        // Length of the suffix array, and through it of unitDivisors; the five slot fields below
        // must name distinct positions inside it for every suffix to be kept.
        suffixCount = (1073741825 >>> 158 | 1073741825 << -158) & ~0;
        firstSuffixSlot = 0 >>> 204 | 0 << -204;
        firstSuffixIndex = Integer.reverse(671088640);
        firstSuffixKey = Long.reverse(8290505723095967245L);
        firstSuffixKeyMask = Long.reverse(2594073385365405696L);
        secondSuffixSlot = Integer.reverse(Integer.MIN_VALUE);
        secondSuffixIndex = (84 >>> 34 | 84 << ~34 + 1) & ~0;
        secondSuffixIndexMask = Integer.reverse(-1);
        secondSuffixKey = Long.reverse(6272893090033985037L);
        thirdSuffixSlot = 536870912 >>> 60 | 536870912 << ~60 + 1;
        thirdSuffixIndex = Integer.reverse(1744830464);
        thirdSuffixIndexMask = Integer.reverse(-1);
        thirdSuffixKey = Long.reverse(6272893090033985037L);
        fourthSuffixSlot = Integer.reverse(-1073741824);
        fourthSuffixIndex = Integer.reverse(-402653184);
        fourthSuffixKey = Long.reverse(6272893090033985037L);
        fifthSuffixSlot = Integer.reverse(536870912);
        fifthSuffixIndex = (12288 >>> 41 | 12288 << ~41 + 1) & ~0;
        fifthSuffixKey = Long.reverse(8290505723095967245L);
        fifthSuffixKeyMask = Long.reverse(2594073385365405696L);
        // log10Base and divisorBase come from the same expression, so log10Ratio and unitDivisors
        // share one base and formatSize's unit index always matches its divisor.
        log10Base = Double.longBitsToDouble(Long.reverse(2306L));
        localeLanguageIndex = (-2147483636 >>> 95 | -2147483636 << -95) & ~0;
        localeLanguageKey = Long.reverse(6272893090033985037L);
        localeCountryIndex = 212992 >>> 77 | 212992 << ~77 + 1;
        localeCountryKey = Long.reverse(6272893090033985037L);
        // Starting power for the divisor loop, built in the same rotate form as the indices.
        firstPower = (0 >>> 216 | 0 << -216) & ~0;
        divisorBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before loadEncryptedStrings and before any string-site call,
        // because a reads encryptedStrings and writes decryptedStrings.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // Must run before the first stringSite call below; otherwise a would Base64-decode a null
        // table entry.
        loadEncryptedStrings();
        // Stored in a final field but not read by any method in this class.
        localeTag = stringSite0(localeTagIndex & localeTagIndexMask, localeTagKey);
        // The pattern key is the XOR of a key and its mask, like the fixed-format separators.
        decimalFormat = new DecimalFormat(stringSite1(decimalPatternIndex, decimalPatternKey ^ decimalPatternKeyMask));
        // Built locally and published to the final field only after all five slots are written.
        String[] suffixes = new String[suffixCount];
        suffixes[firstSuffixSlot] = stringSite2(firstSuffixIndex, firstSuffixKey ^ firstSuffixKeyMask);
        suffixes[secondSuffixSlot] = stringSite3(secondSuffixIndex & secondSuffixIndexMask, secondSuffixKey);
        suffixes[thirdSuffixSlot] = stringSite4(thirdSuffixIndex & thirdSuffixIndexMask, thirdSuffixKey);
        suffixes[fourthSuffixSlot] = stringSite5(fourthSuffixIndex, fourthSuffixKey);
        // The last suffix is read, so a failure in any site here aborts class initialization
        // before unitSuffixes is set.
        suffixes[fifthSuffixSlot] = stringSite6(fifthSuffixIndex, fifthSuffixKey ^ fifthSuffixKeyMask);
        unitSuffixes = suffixes;
        // Computed after the arrays because only formatSize reads it; the order among these final
        // fields does not matter as long as all are set before first use.
        log10Ratio = Math.log10(log10Base);
        // Language and country come from two separate decrypted strings, and the Locale is built
        // once and reused for every fixed-locale conversion.
        formatLocale = new Locale(stringSite7(localeLanguageIndex, localeLanguageKey), stringSite8(localeCountryIndex, localeCountryKey));
        // Sized from unitSuffixes, not suffixCount directly, so the two arrays cannot drift apart
        // in length.
        unitDivisors = new double[unitSuffixes.length];
        // Each entry is divisorBase raised to its index; with base b, index 0 holds 1.0, index 1
        // holds b and index 2 holds b*b.
        for (int power = firstPower; power < unitDivisors.length; power++) {
            unitDivisors[power] = Math.pow(divisorBase, power);
        }
    }

    /**
     * With fixedLocale true the parts run day, month, year, hour, minute, second; with false the
     * month comes before the day. Each separator comes from its own string site with its own index
     * and key, so changing one separator means changing its table entry and index-key pair, not
     * this method.
     */
    public static String formatDateTime(DateTimeParts parts, boolean fixedLocale) {
        return fixedLocale ? parts.getDay() + stringSite9(fixedDaySuffixIndex, fixedDaySuffixKey)
                + parts.getMonth() + stringSite10(fixedMonthSuffixIndex, fixedMonthSuffixKey ^ fixedMonthSuffixKeyMask)
                + parts.getYear() + stringSite11(fixedYearSuffixIndex, fixedYearSuffixKey ^ fixedYearSuffixKeyMask)
                + parts.getHour() + stringSite12(fixedHourSuffixIndex & fixedHourSuffixIndexMask, fixedHourSuffixKey)
                + parts.getMinute() + stringSite13(fixedMinuteSuffixIndex, fixedMinuteSuffixKey ^ fixedMinuteSuffixKeyMask)
                + parts.getSecond()
                : parts.getMonth() + stringSite14(defaultMonthSuffixIndex & defaultMonthSuffixIndexMask, defaultMonthSuffixKey)
                + parts.getDay()
                + stringSite15(defaultDaySuffixIndex, defaultDaySuffixKey ^ defaultDaySuffixKeyMask)
                + parts.getYear() + stringSite16(defaultYearSuffixIndex, defaultYearSuffixKey)
                + parts.getHour() + stringSite17(defaultHourSuffixIndex, defaultHourSuffixKey ^ defaultHourSuffixKeyMask)
                + parts.getMinute() + stringSite18(defaultMinuteSuffixIndex & defaultMinuteSuffixIndexMask, defaultMinuteSuffixKey)
                + parts.getSecond();
    }

    /**
     * Uses the same flag for both the locale chosen in toDateTimeParts and the field order chosen
     * in the overload, so the two always agree.
     */
    public static String formatDateTime(long time, boolean fixedLocale) {
        return formatDateTime(toDateTimeParts(time, fixedLocale), fixedLocale);
    }

    /**
     * Date-only counterpart of formatDateTime with the same day-first or month-first choice, using
     * four separate separator sites.
     */
    public static String formatDate(DateTimeParts parts, boolean fixedLocale) {
        return fixedLocale ? parts.getDay() + stringSite19(fixedDateDaySuffixIndex, fixedDateDaySuffixKey ^ fixedDateDaySuffixKeyMask)
                + parts.getMonth() + stringSite20(fixedDateMonthSuffixIndex, fixedDateMonthSuffixKey ^ fixedDateMonthSuffixKeyMask)
                + parts.getYear()
                : parts.getMonth() + stringSite21(defaultDateMonthSuffixIndex, defaultDateMonthSuffixKey ^ defaultDateMonthSuffixKeyMask)
                + parts.getDay() + stringSite22(defaultDateDaySuffixIndex & defaultDateDaySuffixIndexMask, defaultDateDaySuffixKey)
                + parts.getYear();
    }

    // Bootstrap for the string call sites: links them to the decrypting method "a".
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class from a descriptor string and adapts it with
        // asType to the type the caller asked for. A MutableCallSite is returned so
        // CallSiteCache.site can check its target type against that requested type.
        try {
            return new MutableCallSite(lookup.findStatic(NumberFormatUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(FixedDateMonthSuffixSource.thirdPart("",
                    (byte) 48, 67), NumberFormatUtil.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(DefaultYearSuffixSource.sixthPart("",
                    (byte) 48, 70) + name
                    + FixedDaySuffixSource.sixthPart("", (byte) 48, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is XORed with two constants before use, while loadEncryptedStrings XORs
        // its seed with only the second, so keys passed here are not interchangeable with that
        // seed.
        long keyBits = key ^ 0x24L ^ 0x8f213ca7eac04f6fL;
        // Only the first call for an index decrypts; later calls return the cached string. Two
        // threads making the first call together may both decrypt and both store the same result.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is replaced by a RuntimeException
                // without the original cause attached.
                throw new RuntimeException(FixedHourSuffixSource.thirdPart("",
                        (byte) 42, 67));
            }
            // Splits the 64-bit key into eight bytes, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int position = 1; position < 8; position++) {
                // Shifting left by 8 × position drops the higher bytes, and >>> 56 brings byte
                // number position down to the low end. For example, keyBits 0x0102030405060708 at
                // position 3 yields 0x04, giving bytes 01 through 08 in order.
                keyBytes[position] = (byte) (int) (keyBits << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first eight bytes of keyBytes as
            // the DES key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a wrong
            // key typically surfaces as BadPaddingException, which reaches the string site
            // unchanged.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Scales the value by powers of 1024 and appends the matching unit suffix.
    public static String formatSize(long size) {
        // Zero and negative sizes return a fixed string before any logarithm is taken, since
        // log10(0) is -Infinity and log10 of a negative number is NaN.
        if (size <= 0L) {
            return stringSite23(zeroSizeIndex & zeroSizeIndexMask, zeroSizeKey);
        }
        // The unit is the logarithm of size in the shared base, truncated toward zero. For
        // example, size 1 gives log10 of 0 and unit 0, and a size just above b squared gives unit
        // 2. The result indexes both unitDivisors and unitSuffixes, so it has to stay below their
        // shared length.
        int unit = (int) (Math.log10(size) / log10Ratio);
        // Dividing by the base raised to the unit leaves a value of at least 1 and below the base,
        // apart from floating-point rounding near exact powers.
        double scaled = size / unitDivisors[unit];
        // Number, separator and suffix are joined in that order; the DecimalFormat pattern decides
        // the number of digits shown.
        return decimalFormat.format(scaled) + stringSite24(unitSeparatorIndex & unitSeparatorIndexMask, unitSeparatorKey) + unitSuffixes[unit];
    }

    /**
     * Time-only formatter with two separator sites; unlike the date formatters it has no locale or
     * order choice.
     */
    public static String formatTime(DateTimeParts parts) {
        return parts.getHour() + stringSite25(timeHourSuffixIndex, timeHourSuffixKey ^ timeHourSuffixKeyMask)
                + parts.getMinute() + stringSite26(timeMinuteSuffixIndex, timeMinuteSuffixKey)
                + parts.getSecond();
    }

    /**
     * Runs once from the static initializer and fills encryptedStrings from the source classes'
     * fragments.
     */
    private static void loadEncryptedStrings() {
        try {
            stringKeySeed = -5735793043234901810L;
            // Same key derivation as in a, but with only one XOR constant applied to the seed.
            long keyBits = stringKeySeed ^ 0x8f213ca7eac04f6fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in a.
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (keyBits << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first table is loaded.
            int tableCount = 1;
            // The switch writes each table slot from a source-class method call; with tableCount
            // set to 1 only case 0 executes.
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    // Writes indices 0 through 26, which fixes the minimum size of
                    // encryptedStrings noted at encryptedStringCount.
                    case 0:
                        encryptedStrings[0] = ZeroSizeSource.fourthPart("",
                                (byte) 0, 68);
                        encryptedStrings[1] = UnitSeparatorSource.thirdPart("",
                                (byte) 0, 67);
                        encryptedStrings[2] = FixedDaySuffixSource.thirdPart("",
                                (byte) 0, 67);
                        encryptedStrings[3] = FixedDaySuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[4] = FixedYearSuffixSource.thirdPart("",
                                (byte) 0, 67);
                        encryptedStrings[5] = FixedHourSuffixSource.thirdPart("",
                                (byte) 0, 67);
                        encryptedStrings[6] = FixedMinuteSuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[7] = DefaultMonthSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[8] = DefaultDaySuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[9] = DefaultYearSuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[10] = DefaultDaySuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[11] = DefaultMinuteSuffixSource.thirdPart("",
                                (byte) 0, 67);
                        encryptedStrings[12] = FixedYearSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[13] = FixedDateMonthSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[14] = DefaultDateMonthSuffixSource.fourthPart("",
                                (byte) 0, 68);
                        encryptedStrings[15] = DefaultDateDaySuffixSource.sixthPart("",
                                (byte) 0, 70);
                        encryptedStrings[16] = TimeHourSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[17] = TimeMinuteSuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[18] = DefaultDateDaySuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[19] = DecimalPatternSource.sixthPart("",
                                (byte) 0, 70);
                        encryptedStrings[20] = TimeHourSuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[21] = FixedDateMonthSuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[22] = TimeHourSuffixSource.fourthPart("",
                                (byte) 0, 68);
                        encryptedStrings[23] = DefaultDaySuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[24] = DefaultDateMonthSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[25] = LocaleLanguageSource.sixthPart("",
                                (byte) 0, 70);
                        encryptedStrings[26] = FixedYearSuffixSource.thirdPart("",
                                (byte) 0, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = LocaleLanguageSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[1] = SecondaryUnitSeparatorSource.thirdPart("",
                                (byte) 0, 67);
                        encryptedStrings[2] = ZeroSizeSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[3] = LocaleLanguageSource.fourthPart("",
                                (byte) 0, 68);
                        encryptedStrings[4] = SecondaryFixedYearSuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[5] = DefaultMinuteSuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[6] = SecondaryFixedMinuteSuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[7] = FixedMinuteSuffixSource.sixthPart("",
                                (byte) 0, 70);
                        encryptedStrings[8] = SecondaryDefaultDaySuffixSource.fourthPart("",
                                (byte) 0, 68);
                        encryptedStrings[9] = SecondaryDefaultYearSuffixSource.fourthPart("",
                                (byte) 0, 68);
                        encryptedStrings[10] = SecondaryDefaultHourSuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[11] = UnitSeparatorSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[12] = TimeHourSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[13] = SecondaryFixedDateMonthSuffixSource.thirdPart("",
                                (byte) 0, 67);
                        encryptedStrings[14] = SecondaryFixedDateMonthSuffixSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[15] = UnitSeparatorSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[16] = TimeHourSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[17] = SecondaryTimeMinuteSuffixSource.sixthPart("",
                                (byte) 0, 70);
                        encryptedStrings[18] = TimeMinuteSuffixSource.sixthPart("",
                                (byte) 0, 70);
                        encryptedStrings[19] = DefaultMonthSuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[20] = DecimalPatternSource.fourthPart("",
                                (byte) 0, 68);
                        encryptedStrings[21] = SecondaryFixedDateMonthSuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[22] = TimeMinuteSuffixSource.secondPart("",
                                (byte) 0, 66);
                        encryptedStrings[23] = UnitSeparatorSource.firstPart("",
                                (byte) 0, 65);
                        encryptedStrings[24] = TimeMinuteSuffixSource.sixthPart("",
                                (byte) 0, 70);
                        encryptedStrings[25] = FixedDaySuffixSource.fifthPart("",
                                (byte) 0, 69);
                        encryptedStrings[26] = FixedMinuteSuffixSource.fourthPart("",
                                (byte) 0, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = TertiaryZeroSizeSource.thirdPart("",
                                (byte) 0, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = FixedHourSuffixSource.sixthPart("",
                                (byte) 0, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, including checked crypto exceptions, is rethrown as is; thrown from
            // class initialization, a non-Error becomes ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Chooses formatLocale for the fixed case and the JVM default locale otherwise; DateTimeParts
     * does the actual splitting of the time value.
     */
    public static DateTimeParts toDateTimeParts(long time, boolean fixedLocale) {
        return new DateTimeParts(time, fixedLocale ? formatLocale : Locale.getDefault());
    }

    /**
     * The cast to T is erased at run time, so any throwable, checked or not, escapes without being
     * declared. Returning RuntimeException lets callers write throw rethrow(x), so the compiler
     * sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Yields the locale tag string and uses cache cell 0. On first use it links a call site
     * through bootstrapHandle; a LinkageError is stored so every later call rethrows it instead of
     * retrying. CallSiteCache.keep returns whichever entry was stored first if two threads link at
     * once.
     */
    private static String stringSite0(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        try {
            // invokeExact needs the exact type (int, long)String; the int and long arguments and
            // the String cast match stringSiteType, otherwise a WrongMethodTypeException would be
            // thrown.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            // Passes on any throwable from a, including its checked crypto exceptions, unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle, shared by all 27 string sites, so it is looked up at most
     * once unless racing threads both look it up.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(NumberFormatUtil.class, "", bootstrapType()),
                        null);
            } catch(ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError so they
                // can be cached and rethrown like other link errors.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        // Throws the cached error if the lookup failed, so every site that needs the handle fails
        // the same way.
        return (MethodHandle) cached.get();
    }

    /**
     * Bootstrap signature: lookup, name and requested type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type of every string site target: an int index and a long key producing the plaintext.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Yields the DecimalFormat pattern and uses cell 2; from here on, stringSiteN uses cell N + 1
     * because cell 1 belongs to bootstrapHandle.
     */
    private static String stringSite1(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * First unit suffix, cell 3.
     */
    private static String stringSite2(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Second unit suffix, cell 4.
     */
    private static String stringSite3(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Third unit suffix, cell 5.
     */
    private static String stringSite4(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Fourth unit suffix, cell 6.
     */
    private static String stringSite5(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(6,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Fifth unit suffix, cell 7.
     */
    private static String stringSite6(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(7, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Language part of formatLocale, cell 8.
     */
    private static String stringSite7(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(8,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(8, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Country part of formatLocale, cell 9.
     */
    private static String stringSite8(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(9,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(9, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the day in the fixed date-time order, cell 10.
     */
    private static String stringSite9(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(10,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(10, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the month in the fixed date-time order, cell 11.
     */
    private static String stringSite10(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(11);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(11,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(11, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the year in the fixed date-time order, cell 12.
     */
    private static String stringSite11(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(12);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(12,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(12, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the hour in the fixed date-time order, cell 13.
     */
    private static String stringSite12(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(13);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(13,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(13, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the minute in the fixed date-time order, cell 14.
     */
    private static String stringSite13(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(14);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(14,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(14, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the month in the default date-time order, cell 15.
     */
    private static String stringSite14(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(15);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(15,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(15, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the day in the default date-time order, cell 16.
     */
    private static String stringSite15(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(16);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(16,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(16, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the year in the default date-time order, cell 17.
     */
    private static String stringSite16(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(17);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(17,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(17, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the hour in the default date-time order, cell 18.
     */
    private static String stringSite17(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(18);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(18,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(18, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the minute in the default date-time order, cell 19.
     */
    private static String stringSite18(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(19);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(19,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(19, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the day in the fixed date order, cell 20.
     */
    private static String stringSite19(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(20);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(20,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(20, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the month in the fixed date order, cell 21.
     */
    private static String stringSite20(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(21);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(21,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(21, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the month in the default date order, cell 22.
     */
    private static String stringSite21(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(22);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(22,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(22, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the day in the default date order, cell 23.
     */
    private static String stringSite22(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(23);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(23,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(23, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Text returned by formatSize for sizes at or below zero, cell 24.
     */
    private static String stringSite23(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(24);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(24,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(24, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Text between the number and the unit in formatSize, cell 25.
     */
    private static String stringSite24(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(25);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(25,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(25, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the hour in formatTime, cell 26.
     */
    private static String stringSite25(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(26);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(26,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(26, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Separator after the minute in formatTime, cell 27, the last of the 28 cells.
     */
    private static String stringSite26(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(27);
        if(cached == null)
            try {
                cached = CallSiteCache.keep(27,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch(LinkageError error) {
                cached = CallSiteCache.keep(27, null, error);
            }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch(Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Immutable entry that holds either a linked value or the LinkageError met while linking. Cell
     * 0 is stringSite0, cell 1 the bootstrap handle, and cells 2 to 27 stringSite1 to
     * stringSite26.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(28);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first entry stored in a cell wins; re-reading the cell returns that winner,
            // so racing threads end up using the same call site or error.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if(this.error != null)
                throw this.error;
            else
                return this.value;
        }

        /**
         * arguments holds the lookup, the name and the requested MethodType, in that order, so
         * arguments[2] is the type the new target must match.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result or a target whose type differs from the requested type is
                // rejected before the site is cached.
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                else if(!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                else
                    return made;
            } catch(Error error) {
                // Errors, including the checks' own LinkageErrors, pass through unchanged; other
                // throwables are wrapped in BootstrapMethodError.
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Calls a bootstrap whose first parameter is a Lookup and passes its result through an
         * identity handle for the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                else
                    throw new BootstrapMethodError();
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException)
                    error = new IllegalAccessError(thrown.getMessage());

                if(thrown instanceof NoSuchMethodException)
                    error = new NoSuchMethodError(thrown.getMessage());

                if(thrown instanceof NoSuchFieldException)
                    error = new NoSuchFieldError(thrown.getMessage());

                // The new error's cause is the original cause when present, else the reflective
                // exception itself.
                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, used by every string site so checked
         * exceptions from a reach the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
