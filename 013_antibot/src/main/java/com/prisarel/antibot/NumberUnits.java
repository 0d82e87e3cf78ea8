/*
 * Formats byte counts as a scaled number plus a unit name, and timestamps as date and time text.
 * Every literal it uses is fetched from an encrypted string table by slot number and key: unit
 * names, separators, the number pattern and the locale parts. The static block derives all slot
 * numbers and keys, fills the table, then resolves the unit names, pattern and locale and
 * precomputes the scale powers. Each literal has its own accessor that links a call site on first
 * use and keeps it in a Linkage cell. The call site's target decrypts the slot with DES and caches
 * the text in keys, so the table must be filled before any accessor runs.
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

public class NumberUnits {

    // Decrypted strings, filled lazily by slot
    private static String[] keys;
    /**
     * Base64 ciphertext for each slot, filled by initEncryptedStrings; a reads it with the same
     * slot number it uses to cache into keys.
     */
    private static String[] encryptedStrings;
    /**
     * Set by initEncryptedStrings before it derives its own DES key from it.
     */
    private static long seed;

    /**
     * Length of keys, so every slot number passed to a must be below it; tableSize below is the
     * length of encryptedStrings.
     */
    private static int cacheSize;
    private static int tableSize;

    /**
     * Built once from the pattern slot; formatBytes uses it only for the scaled number that comes
     * before the separator and unit name.
     */
    private static final DecimalFormat DF;
    /**
     * Unit names by power: entry k names amounts already divided by SCALE_POWERS[k]. Its length
     * also fixes the length of SCALE_POWERS.
     */
    private static final String[] SIZE_UNITS;
    /**
     * Entry k is powerBase raised to k, so bytes divided by entry k gives the amount in unit k.
     */
    private static final double[] SCALE_POWERS;
    /**
     * Dividing log10(bytes) by this gives the logarithm of bytes to base scaleBase, which
     * formatBytes truncates to choose the unit.
     */
    private static final double LOG_SCALE;
    /**
     * Text of the prefix slot, resolved during class initialisation.
     */
    private static final String prefix;
    /**
     * Built from the language and country slots; createFormatter uses it only when a fixed locale
     * is requested.
     */
    private static final Locale locale;

    /**
     * Each index field names a table slot, and each key field is the number passed with it. Where
     * a long mask field exists, the call XORs the key with it; an int mask field is ANDed with the
     * index instead.
     */
    private static int zeroIndex = Integer.reverse(0);
    private static int zeroIndexMask;
    private static long zeroKey;
    private static int unitSeparatorIndex;
    private static long unitSeparatorKey;
    private static long unitSeparatorMask;

    // Slots and key parts of the separators in the date and time texts
    private static int dayFirstAfterDayIndex;
    private static long dayFirstAfterDayKey;
    private static long dayFirstAfterDayMask;
    private static int dayFirstAfterMonthIndex;
    private static long dayFirstAfterMonthKey;
    private static int dayFirstAfterYearIndex;
    private static long dayFirstAfterYearKey;
    private static int dayFirstAfterHourIndex;
    private static long dayFirstAfterHourKey;
    private static int dayFirstAfterMinuteIndex;
    private static long dayFirstAfterMinuteKey;
    private static long dayFirstAfterMinuteMask;
    private static int monthFirstAfterMonthIndex;
    private static long monthFirstAfterMonthKey;
    private static int monthFirstAfterDayIndex;
    private static long monthFirstAfterDayKey;
    private static long monthFirstAfterDayMask;
    private static int monthFirstAfterYearIndex;
    private static long monthFirstAfterYearKey;
    private static int monthFirstAfterHourIndex;
    private static long monthFirstAfterHourKey;
    private static long monthFirstAfterHourMask;
    private static int monthFirstAfterMinuteIndex;
    private static long monthFirstAfterMinuteKey;
    private static long monthFirstAfterMinuteMask;
    private static int shortDayFirstAfterDayIndex;
    private static long shortDayFirstAfterDayKey;
    private static long shortDayFirstAfterDayMask;
    private static int shortDayFirstAfterMonthIndex;
    private static long shortDayFirstAfterMonthKey;
    private static long shortDayFirstAfterMonthMask;
    private static int shortMonthFirstAfterMonthIndex;
    private static int shortMonthFirstAfterMonthIndexMask;
    private static long shortMonthFirstAfterMonthKey;
    private static int shortMonthFirstAfterDayIndex;
    private static long shortMonthFirstAfterDayKey;
    private static long shortMonthFirstAfterDayMask;
    private static int timeAfterHourIndex;
    private static long timeAfterHourKey;
    private static long timeAfterHourMask;
    private static int timeAfterMinuteIndex;
    private static long timeAfterMinuteKey;

    /**
     * Slot and key parts for the prefix and for the DecimalFormat pattern.
     */
    private static int prefixIndex;
    private static long prefixKey;
    private static int patternIndex;
    private static long patternKey;
    private static long patternMask;

    /**
     * unitCount is the length of the unit-name array; each xUnitPos is the array position filled
     * from the slot named by the matching xUnitIndex.
     */
    private static int unitCount;
    private static int firstUnitPos;
    private static int firstUnitIndex;
    private static long firstUnitKey;
    private static long firstUnitMask;
    private static int secondUnitPos;
    private static int secondUnitIndex;
    private static long secondUnitKey;
    private static long secondUnitMask;
    private static int thirdUnitPos;
    private static int thirdUnitIndex;
    private static long thirdUnitKey;
    private static int fourthUnitPos;
    private static int fourthUnitIndex;
    private static int fourthUnitIndexMask;
    private static long fourthUnitKey;
    private static int fifthUnitPos;
    private static int fifthUnitIndex;
    private static long fifthUnitKey;
    private static long fifthUnitMask;

    /**
     * scaleBase feeds LOG_SCALE and powerBase feeds SCALE_POWERS. Both are built from the same
     * bits in the static block, so the index formatBytes picks and the divisor it uses refer to
     * the same base.
     */
    private static double scaleBase;
    /**
     * Slot parts for the locale's language and country texts.
     */
    private static int languageIndex;
    private static long languageKey;
    private static long languageMask;
    private static int countryIndex;
    private static int countryIndexMask;
    private static long countryKey;
    /**
     * powerStart is the first exponent the static block fills in SCALE_POWERS.
     */
    private static int powerStart;
    private static double powerBase;

    static {
        // In Java, int shifts use only the low five bits of the distance, so x >>> n | x << -n
        // rotates x right by n mod 32. Here ~n + 1 equals -n and & ~0 keeps every bit.
        // Integer.reverse and Long.reverse mirror the bit order.
        zeroIndexMask = (-1 >>> 186 | -1 << -186) & ~0;
        zeroKey = Long.reverse(-8088151461097163034L);
        unitSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        unitSeparatorKey = Long.reverse(-6646999580338604314L);
        unitSeparatorMask = Long.reverse(3170534137668829184L);
        dayFirstAfterDayIndex = (256 >>> 39 | 256 << -39) & ~0;
        dayFirstAfterDayKey = Long.reverse(-6646999580338604314L);
        dayFirstAfterDayMask = Long.reverse(3170534137668829184L);
        dayFirstAfterMonthIndex = (3072 >>> 138 | 3072 << ~138 + 1) & ~0;
        dayFirstAfterMonthKey = Long.reverse(-8088151461097163034L);
        dayFirstAfterYearIndex = Integer.reverse(536870912);
        dayFirstAfterYearKey = Long.reverse(-8088151461097163034L);
        dayFirstAfterHourIndex = Integer.reverse(-1610612736);
        dayFirstAfterHourKey = Long.reverse(-8088151461097163034L);
        dayFirstAfterMinuteIndex = (96 >>> 132 | 96 << ~132 + 1) & ~0;
        dayFirstAfterMinuteKey = Long.reverse(-6646999580338604314L);
        dayFirstAfterMinuteMask = Long.reverse(3170534137668829184L);
        monthFirstAfterMonthIndex = Integer.reverse(-536870912);
        monthFirstAfterMonthKey = Long.reverse(-8088151461097163034L);
        monthFirstAfterDayIndex = (4096 >>> 201 | 4096 << ~201 + 1) & ~0;
        monthFirstAfterDayKey = Long.reverse(-6646999580338604314L);
        monthFirstAfterDayMask = Long.reverse(3170534137668829184L);
        monthFirstAfterYearIndex = Integer.reverse(-1879048192);
        monthFirstAfterYearKey = Long.reverse(-8088151461097163034L);
        monthFirstAfterHourIndex = Integer.reverse(1342177280);
        monthFirstAfterHourKey = Long.reverse(-6646999580338604314L);
        monthFirstAfterHourMask = Long.reverse(3170534137668829184L);
        monthFirstAfterMinuteIndex = (11264 >>> 106 | 11264 << ~106 + 1) & ~0;
        monthFirstAfterMinuteKey = Long.reverse(-6646999580338604314L);
        monthFirstAfterMinuteMask = Long.reverse(3170534137668829184L);
        shortDayFirstAfterDayIndex = Integer.reverse(805306368);
        shortDayFirstAfterDayKey = Long.reverse(-6646999580338604314L);
        shortDayFirstAfterDayMask = Long.reverse(3170534137668829184L);
        shortDayFirstAfterMonthIndex = Integer.reverse(-1342177280);
        shortDayFirstAfterMonthKey = Long.reverse(-6646999580338604314L);
        shortDayFirstAfterMonthMask = Long.reverse(3170534137668829184L);
        shortMonthFirstAfterMonthIndex = Integer.reverse(1879048192);
        shortMonthFirstAfterMonthIndexMask = -1 >>> 255 | -1 << ~255 + 1;
        shortMonthFirstAfterMonthKey = Long.reverse(-8088151461097163034L);
        shortMonthFirstAfterDayIndex = Integer.reverse(-268435456);
        shortMonthFirstAfterDayKey = Long.reverse(-6646999580338604314L);
        shortMonthFirstAfterDayMask = Long.reverse(3170534137668829184L);
        timeAfterHourIndex = Integer.reverse(134217728);
        timeAfterHourKey = Long.reverse(-6646999580338604314L);
        timeAfterHourMask = Long.reverse(3170534137668829184L);
        timeAfterMinuteIndex = Integer.reverse(-2013265920);
        timeAfterMinuteKey = Long.reverse(-8088151461097163034L);
        cacheSize = -2147483635 >>> 191 | -2147483635 << -191;
        tableSize = Integer.reverse(-671088640);
        prefixIndex = Integer.reverse(1207959552);
        prefixKey = Long.reverse(-8088151461097163034L);
        patternIndex = -1073741820 >>> 94 | -1073741820 << ~94 + 1;
        patternKey = Long.reverse(-6646999580338604314L);
        patternMask = Long.reverse(3170534137668829184L);
        unitCount = Integer.reverse(-1610612736);
        firstUnitPos = Integer.reverse(0);
        firstUnitIndex = Integer.reverse(671088640);
        firstUnitKey = Long.reverse(-6646999580338604314L);
        firstUnitMask = Long.reverse(3170534137668829184L);
        secondUnitPos = 2097152 >>> 245 | 2097152 << ~245 + 1;
        secondUnitIndex = Integer.reverse(-1476395008);
        secondUnitKey = Long.reverse(-6646999580338604314L);
        secondUnitMask = Long.reverse(3170534137668829184L);
        thirdUnitPos = (4096 >>> 75 | 4096 << ~75 + 1) & ~0;
        thirdUnitIndex = Integer.reverse(1744830464);
        thirdUnitKey = Long.reverse(-8088151461097163034L);
        fourthUnitPos = 1572864 >>> 115 | 1572864 << ~115 + 1;
        fourthUnitIndex = Integer.reverse(-402653184);
        fourthUnitIndexMask = Integer.reverse(-1);
        fourthUnitKey = Long.reverse(-8088151461097163034L);
        fifthUnitPos = 4 >>> 192 | 4 << ~192 + 1;
        fifthUnitIndex = Integer.reverse(402653184);
        fifthUnitKey = Long.reverse(-6646999580338604314L);
        fifthUnitMask = Long.reverse(3170534137668829184L);
        scaleBase = Double.longBitsToDouble(Long.reverse(2306L));
        languageIndex = Integer.reverse(-1744830464);
        languageKey = Long.reverse(-6646999580338604314L);
        languageMask = Long.reverse(3170534137668829184L);
        countryIndex = Integer.reverse(1476395008);
        countryIndexMask = Integer.reverse(-1);
        countryKey = Long.reverse(-8088151461097163034L);
        powerStart = Integer.reverse(0);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must be allocated, and the table filled, before the first accessor call on
        // the next lines, because a reads both arrays by slot; moving any accessor above this
        // breaks class initialisation.
        keys = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        initEncryptedStrings();
        prefix = prefixString(prefixIndex, prefixKey);
        // The pattern key is passed XORed with its mask, like every key that has a mask field;
        // unmasked keys go in as they are.
        DF = new DecimalFormat(patternString(patternIndex, patternKey ^ patternMask));
        // Unit names are gathered in a local array and assigned to SIZE_UNITS only once every
        // position is filled. Each position comes from its own slot, and the fourth index is ANDed
        // with its int mask first.
        String[] units = new String[unitCount];
        units[firstUnitPos] = firstUnitString(firstUnitIndex, firstUnitKey ^ firstUnitMask);
        units[secondUnitPos] = secondUnitString(secondUnitIndex, secondUnitKey ^ secondUnitMask);
        units[thirdUnitPos] = thirdUnitString(thirdUnitIndex, thirdUnitKey);
        units[fourthUnitPos] = fourthUnitString(fourthUnitIndex & fourthUnitIndexMask, fourthUnitKey);
        units[fifthUnitPos] = fifthUnitString(fifthUnitIndex, fifthUnitKey ^ fifthUnitMask);
        SIZE_UNITS = units;
        // LOG_SCALE must be ready before the first formatBytes call; all of it happens in this
        // block, so no caller sees it unset.
        LOG_SCALE = Math.log10(scaleBase);
        // The language text uses a key unmasked by XOR; the country text uses an index unmasked by
        // AND.
        locale = new Locale(languageString(languageIndex, languageKey ^ languageMask),
                countryString(countryIndex & countryIndexMask, countryKey));
        // Must follow SIZE_UNITS so there is one power per unit name. With powerStart 0 and a base
        // b, entries run 1, b, b², and so on.
        SCALE_POWERS = new double[SIZE_UNITS.length];
        for (int power = powerStart; power < SCALE_POWERS.length; power++) {
            SCALE_POWERS[power] = Math.pow(powerBase, power);
        }
    }

    // Decrypts the table entry of the given slot once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the slot key with two fixed constants to get the 64 bits that become the DES key
        // bytes.
        long desKey = key ^ 0x34L ^ 0xe4201d33e3b00f8dL;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // text from keys.
        if (keys[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The cipher and key factory are looked up by name. Any failure there becomes a
                // RuntimeException whose message comes from a helper class.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(AlphaStrings.first("", (byte) 55, 65));
            }
            // Key bytes are taken most significant first: bs[i] is the i-th byte from the top. For
            // example, 0x0102030405060708 gives bytes 1 through 8, and DESKeySpec uses those eight
            // bytes.
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes for every slot, so each
            // entry decrypts on its own without state from earlier ones.
            cipher.init(2, factory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // The slot's ciphertext is Base64-decoded, decrypted and read as UTF-8. Storing the
            // result is what lets the null check above skip the work next time.
            keys[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return keys[index];
    }

    // Links a string lookup to the decrypting method
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class whose descriptor comes from a helper class, then
        // adapts it with asType to the requested type. The result is wrapped in a MutableCallSite;
        // in this file the requested type is always stringType, and Linkage.site checks the target
        // against it.
        try {
            return new MutableCallSite(lookup.findStatic(NumberUnits.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BravoStrings.first("", (byte) 120, 65),
                            NumberUnits.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // name and type, with the original kept as cause.
            throw new RuntimeException(CharlieStrings.first("", (byte) 120, 65) + name
                    + DeltaStrings.fourth("", (byte) 120, 68) + type.toString(), e);
        }
    }

    /**
     * Hour, minute and second are joined with two separators, each from its own slot; the parts
     * are concatenated exactly as TimeFormatter returns them.
     */
    public static String formatUnitsAll(TimeFormatter tF) {
        return tF.getHour() + timeAfterHourString(timeAfterHourIndex, timeAfterHourKey ^ timeAfterHourMask)
                + tF.getMinute() + timeAfterMinuteString(timeAfterMinuteIndex, timeAfterMinuteKey)
                + tF.getSecond();
    }

    /**
     * With dayFirst, the order is day, month, year, hour, minute, second; otherwise month and day
     * swap places. Each separator has its own slot, so the two orders can differ in punctuation as
     * well as in order.
     */
    public static String formatUnitsDetailed(TimeFormatter tF, boolean dayFirst) {
        if (dayFirst) {
            return tF.getDay() + dayFirstAfterDayString(dayFirstAfterDayIndex, dayFirstAfterDayKey ^ dayFirstAfterDayMask)
                    + tF.getMonth() + dayFirstAfterMonthString(dayFirstAfterMonthIndex, dayFirstAfterMonthKey)
                    + tF.getYear() + dayFirstAfterYearString(dayFirstAfterYearIndex, dayFirstAfterYearKey)
                    + tF.getHour() + dayFirstAfterHourString(dayFirstAfterHourIndex, dayFirstAfterHourKey)
                    + tF.getMinute() + dayFirstAfterMinuteString(dayFirstAfterMinuteIndex, dayFirstAfterMinuteKey ^ dayFirstAfterMinuteMask)
                    + tF.getSecond();
        }
        return tF.getMonth() + monthFirstAfterMonthString(monthFirstAfterMonthIndex, monthFirstAfterMonthKey)
                + tF.getDay() + monthFirstAfterDayString(monthFirstAfterDayIndex, monthFirstAfterDayKey ^ monthFirstAfterDayMask)
                + tF.getYear() + monthFirstAfterYearString(monthFirstAfterYearIndex, monthFirstAfterYearKey)
                + tF.getHour() + monthFirstAfterHourString(monthFirstAfterHourIndex, monthFirstAfterHourKey ^ monthFirstAfterHourMask)
                + tF.getMinute() + monthFirstAfterMinuteString(monthFirstAfterMinuteIndex, monthFirstAfterMinuteKey ^ monthFirstAfterMinuteMask)
                + tF.getSecond();
    }

    /**
     * Date-only variant of formatUnitsDetailed: the same dayFirst ordering, no time part, and two
     * separators from their own slots.
     */
    public static String formatUnitsShort(TimeFormatter tF, boolean dayFirst) {
        if (dayFirst) {
            return tF.getDay() + shortDayFirstAfterDayString(shortDayFirstAfterDayIndex, shortDayFirstAfterDayKey ^ shortDayFirstAfterDayMask)
                    + tF.getMonth() + shortDayFirstAfterMonthString(shortDayFirstAfterMonthIndex, shortDayFirstAfterMonthKey ^ shortDayFirstAfterMonthMask)
                    + tF.getYear();
        }
        return tF.getMonth() + shortMonthFirstAfterMonthString(shortMonthFirstAfterMonthIndex & shortMonthFirstAfterMonthIndexMask, shortMonthFirstAfterMonthKey)
                + tF.getDay() + shortMonthFirstAfterDayString(shortMonthFirstAfterDayIndex, shortMonthFirstAfterDayKey ^ shortMonthFirstAfterDayMask)
                + tF.getYear();
    }

    /**
     * A true flag gives the class's fixed locale; false reads the JVM default locale at the moment
     * of the call.
     */
    public static TimeFormatter createFormatter(long timestamp, boolean fixedLocale) {
        return new TimeFormatter(timestamp, fixedLocale ? locale : Locale.getDefault());
    }

    /**
     * Picks the largest unit whose power does not exceed the count, scales the count by it and
     * joins the formatted number, a separator and the unit name.
     */
    public static String formatBytes(long bytes) {
        // log10 of zero is negative infinity and of a negative number NaN, so non-positive counts
        // return the zero slot's text before reaching the index computation.
        if (bytes <= 0L) return zeroString(zeroIndex & zeroIndexMask, zeroKey);
        // The int cast truncates toward zero, giving the floor of the logarithm for counts of at
        // least 1. For example, with a base of 1000, 2500 bytes gives 3.398 / 3 = 1.13, so index 1
        // and a value of 2.5.
        int unitIndex = (int) (Math.log10(bytes) / LOG_SCALE);
        double value = bytes / SCALE_POWERS[unitIndex];
        // The result is DF's text for the scaled value, then the separator slot's text, then the
        // unit name.
        return DF.format(value) + unitSeparatorString(unitSeparatorIndex, unitSeparatorKey ^ unitSeparatorMask)
                + SIZE_UNITS[unitIndex];
    }

    /**
     * Fills encryptedStrings with one Base64 ciphertext per slot taken from the helper classes. It
     * also sets seed and builds a DES cipher with the same key-byte order as a.
     */
    private static void initEncryptedStrings() {
        try {
            seed = 7452610667417732037L;
            long desKey = seed ^ 0xe4201d33e3b00f8dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // With passes set to 1, only pass 0 runs, and that case fills slots 0 through 26.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = EchoStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[1] = FoxtrotStrings.second("", (byte) 61, 66);
                        encryptedStrings[2] = GolfStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[3] = HotelStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[4] = IndiaStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[5] = JulietStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[6] = KiloStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[7] = LimaStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[8] = HotelStrings.third("", (byte) 61, 67);
                        encryptedStrings[9] = BravoStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[10] = MikeStrings.first("", (byte) 61, 65);
                        encryptedStrings[11] = NovemberStrings.first("", (byte) 61, 65);
                        encryptedStrings[12] = OscarStrings.third("", (byte) 61, 67);
                        encryptedStrings[13] = PapaStrings.third("", (byte) 61, 67);
                        encryptedStrings[14] = OscarStrings.first("", (byte) 61, 65);
                        encryptedStrings[15] = BravoStrings.second("", (byte) 61, 66);
                        encryptedStrings[16] = IndiaStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[17] = IndiaStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[18] = DeltaStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[19] = QuebecStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[20] = JulietStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[21] = CharlieStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[22] = RomeoStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[23] = BravoStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[24] = QuebecStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[25] = SierraStrings.third("", (byte) 61, 67);
                        encryptedStrings[26] = TangoStrings.third("", (byte) 61, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = LimaStrings.second("", (byte) 61, 66);
                        encryptedStrings[1] = KiloStrings.second("", (byte) 61, 66);
                        encryptedStrings[2] = UniformStrings.first("", (byte) 61, 65);
                        encryptedStrings[3] = UniformStrings.third("", (byte) 61, 67);
                        encryptedStrings[4] = LimaStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[5] = VictorStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[6] = AlphaStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[7] = RomeoStrings.third("", (byte) 61, 67);
                        encryptedStrings[8] = WhiskeyStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[9] = UniformStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[10] = JulietStrings.second("", (byte) 61, 66);
                        encryptedStrings[11] = TangoStrings.second("", (byte) 61, 66);
                        encryptedStrings[12] = WhiskeyStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[13] = OscarStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[14] = TangoStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[15] = PapaStrings.first("", (byte) 61, 65);
                        encryptedStrings[16] = CharlieStrings.first("", (byte) 61, 65);
                        encryptedStrings[17] = FoxtrotStrings.sixth("", (byte) 61, 70);
                        encryptedStrings[18] = MikeStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[19] = EchoStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[20] = SierraStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[21] = UniformStrings.third("", (byte) 61, 67);
                        encryptedStrings[22] = PapaStrings.second("", (byte) 61, 66);
                        encryptedStrings[23] = MikeStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[24] = TangoStrings.fourth("", (byte) 61, 68);
                        encryptedStrings[25] = XrayStrings.fifth("", (byte) 61, 69);
                        encryptedStrings[26] = YankeeStrings.fifth("", (byte) 61, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = QuebecStrings.first("", (byte) 61, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = AlphaStrings.fifth("", (byte) 61, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged through rethrow; because this runs in
            // the static block, class initialisation fails with it.
            throw rethrow(thrown);
        }
    }

    /**
     * The one flag both chooses the fixed locale in createFormatter and chooses the day-first
     * order in formatUnitsDetailed.
     */
    public static String formatLong(long timestamp, boolean dayFirst) {
        return formatUnitsDetailed(createFormatter(timestamp, dayFirst), dayFirst);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is, without
        // wrapping. The RuntimeException return type lets callers write throw rethrow(x) so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }

    /**
     * Uses cell 0. On first use, bootstrapHandle supplies the bootstrap, and Linkage.site calls it
     * with this class's lookup, an empty name and stringType to get a CallSite. keep stores that
     * once; a LinkageError raised while linking is stored instead, so every later call rethrows
     * the same error.
     */
    private static String prefixString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type to be exactly (int, long) returning
            // String, which is why the result is cast to String here. site has already checked
            // that the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws, including checked crypto exceptions from a, leaves
            // unchanged through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1 and resolves a static method of this class with bootstrapType. A reflective
     * failure is turned by Linkage.failure into the matching LinkageError and kept, so later calls
     * rethrow it without a second lookup.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(NumberUnits.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape of a bootstrap method: lookup, name and requested type in, an Object (the
     * CallSite) out, matching bootstrapCallSite's signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The shape shared by every string accessor and by a: an int slot and a long key in, a String
     * out.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as prefixString, on cell 2; the static block calls it once to build DF.
     */
    private static String patternString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same lazy linking on cell 3; called once from the static block for the name at firstUnitPos.
     */
    private static String firstUnitString(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same lazy linking on cell 4, for the unit name at secondUnitPos.
     */
    private static String secondUnitString(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same lazy linking on cell 5, for the unit name at thirdUnitPos.
     */
    private static String thirdUnitString(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same lazy linking on cell 6, for the unit name at fourthUnitPos.
     */
    private static String fourthUnitString(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same lazy linking on cell 7, for the unit name at fifthUnitPos.
     */
    private static String fifthUnitString(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 8; gives the language text of the fixed locale.
     */
    private static String languageString(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 9; gives the country text of the fixed locale.
     */
    private static String countryString(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 10; the separator after the hour in formatUnitsAll.
     */
    private static String timeAfterHourString(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 11; the separator after the minute in formatUnitsAll.
     */
    private static String timeAfterMinuteString(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cells 12 to 16 serve the day-first branch of formatUnitsDetailed, one per separator; this
     * one follows the day.
     */
    private static String dayFirstAfterDayString(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 13, the separator after the month in the day-first detailed text.
     */
    private static String dayFirstAfterMonthString(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 14, the separator after the year in the day-first detailed text.
     */
    private static String dayFirstAfterYearString(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 15, the separator after the hour in the day-first detailed text.
     */
    private static String dayFirstAfterHourString(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 16, the separator after the minute in the day-first detailed text.
     */
    private static String dayFirstAfterMinuteString(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cells 17 to 21 serve the month-first branch of formatUnitsDetailed; this one follows the
     * month.
     */
    private static String monthFirstAfterMonthString(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 18, the separator after the day in the month-first detailed text.
     */
    private static String monthFirstAfterDayString(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 19, the separator after the year in the month-first detailed text.
     */
    private static String monthFirstAfterYearString(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 20, the separator after the hour in the month-first detailed text.
     */
    private static String monthFirstAfterHourString(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 21, the separator after the minute in the month-first detailed text.
     */
    private static String monthFirstAfterMinuteString(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cells 22 and 23 serve the day-first branch of formatUnitsShort; this one follows the day.
     */
    private static String shortDayFirstAfterDayString(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 23, the separator after the month in the day-first short date.
     */
    private static String shortDayFirstAfterMonthString(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cells 24 and 25 serve the month-first branch of formatUnitsShort; this one follows the
     * month.
     */
    private static String shortMonthFirstAfterMonthString(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 25, the separator after the day in the month-first short date.
     */
    private static String shortMonthFirstAfterDayString(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 26; formatBytes returns this text for counts of zero or less.
     */
    private static String zeroString(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Cell 27; the text formatBytes puts between the number and the unit name.
     */
    private static String unitSeparatorString(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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

    // Lazily linked call sites; each cell keeps the linked value or the error raised while linking
    private static final class Linkage {
        /**
         * There are 28 cells: 0 for prefixString, 1 for bootstrapHandle, and 2 to 27 for the other
         * accessors. Each cell is used by exactly one method, so cells never clash.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(28);
        /**
         * The linked object: a CallSite for the string accessors, or a MethodHandle for
         * bootstrapHandle.
         */
        final Object value;
        /**
         * Set instead of value when linking failed; get rethrows it.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so when threads link the same cell at
         * once, the first stored result wins. Each caller returns whatever the cell then holds,
         * not necessarily the object it just built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so one failed link fails each later use the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and requested type, in the order bootstrapType declares. The
         * bootstrap must return a CallSite whose target type equals that requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checking the target type against arguments[2] at link time makes a mismatch fail
                // here rather than as a WrongMethodTypeException at each invokeExact.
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
         * parameters. The value it returns is passed through an identity handle of the class in
         * arguments[2], so a value that does not convert to that class fails and is wrapped like
         * in site.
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
         * Maps a reflective exception to the LinkageError the JVM would raise. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already given as the cause is returned directly rather than wrapped
            // again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the three checks below replace it for
            // access, method and field failures.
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
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself, so the original trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // As in rethrow, the erased cast rethrows the throwable unchanged, and the
            // RuntimeException return type lets callers write throw Linkage.pass(x).
            throw (T) thrown;
        }
    }
}
