/*
 * Turns a positive byte count into a scaled number followed by a unit suffix, and joins the week,
 * month, year, day, hour and minute text of a DurationFormatter with separators in three layouts.
 * Every fixed string it needs is fetched through a decodeText method: separators, the number
 * pattern, unit suffixes and locale parts. Each such method links a call site once, caches that
 * link in CallSiteLinkage.cells and invokes its target with an index and a key. The static
 * initializer must create decodedStrings and encodedStrings and run initEncodedStrings before its
 * first decodeText call. Method a decrypts one encodedStrings entry per index and keeps the
 * plaintext in decodedStrings.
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
 * Holds only static state and static methods; its initializer builds the number format, the suffix
 * and divisor tables and the fixed locale once, before any public method can run.
 */
public class SizeFormatter {
    /**
     * Naming scheme for the fields below: each Index field selects an entry of encodedStrings and
     * decodedStrings, each plain Mask field is ANDed onto an index, and each KeyMask field is
     * XORed onto the matching Key before both reach a decodeText method.
     */
    private static int compactWeekMonthGapIndex;
    private static long compactMonthYearGapKey;
    private static long fullHourMinuteGapKey;
    private static long swappedDayMinuteGapKey;
    private static int swappedHourDayGapIndex;
    private static int thirdUnitMask;
    private static int firstUnitIndex;
    private static long localeCountryKeyMask;
    /**
     * Length of decodedStrings; every index handed to a must be below both this and encodedCount,
     * or the array access throws.
     */
    private static int decodedCacheSize;
    private static long swappedMinuteWeekGapKey;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; a reads the entry at its index only while
     * the matching decodedStrings slot is still null.
     */
    private static String[] encodedStrings;
    private static long secondUnitKey;
    private static long firstUnitKey;
    private static int firstUnitSlot;
    private static long fullDayHourGapKey;
    private static int encodedCount;
    private static final String separatorText;
    /**
     * Built once from a decoded pattern and shared by every formatBytes call to render the scaled
     * value.
     */
    private static final DecimalFormat sizeFormat;
    private static long swappedDayMinuteGapKeyMask;
    private static long separatorTextKey;
    private static long fullWeekMonthGapKey;
    /**
     * Integer.reverse of 0 is 0, so the label for non-positive sizes is read from index 0 of the
     * string tables.
     */
    private static int zeroLabelIndex = Integer.reverse(0);
    /**
     * log10 of binaryBase; dividing log10(bytes) by it gives the logarithm of bytes in that base,
     * which formatBytes truncates to a unit index.
     */
    private static final double logOfBase;
    /**
     * Int shift distances are taken modulo 32, so x >>> n | x << -n rotates x right by n; rotating
     * all ones leaves all ones, so this mask keeps zeroLabelIndex unchanged.
     */
    private static int zeroLabelMask = -1 >>> 120 | -1 << -120;
    private static int fifthUnitSlot;
    private static double powerBase;
    private static long fourthUnitKeyMask;
    private static int fieldsDayMinuteGapIndex;
    private static long fullMinuteWeekGapKeyMask;
    private static long swappedHourDayGapKey;
    private static int swappedWeekMonthGapIndex;
    private static long fullMinuteWeekGapKey;
    /**
     * Built from two decoded parts; createFormatter uses it in place of the default locale when
     * fixed is true.
     */
    private static final Locale fixedLocale;
    private static long fourthUnitKey;
    private static long thirdUnitKey;
    private static int secondUnitIndex;
    private static int thirdUnitSlot;
    private static int sizePatternMask;
    private static int swappedMinuteWeekGapIndex;
    private static long sizePatternKey;
    private static int fourthUnitIndex;
    private static int thirdUnitIndex;
    private static int swappedDayMinuteGapIndex;
    private static int fourthUnitSlot;
    private static int fifthUnitIndex;
    /**
     * One suffix per power of the base, index 0 being the undivided value; its length also decides
     * how many divisors are computed.
     */
    private static final String[] unitSuffixes;
    private static int firstDivisorIndex;
    private static int separatorTextIndex;
    private static long fullHourMinuteGapKeyMask;
    private static int fifthUnitMask;
    /**
     * unitDivisors[i] is powerBase raised to i, so index 0 holds 1.0 and sizes below one base unit
     * are shown unscaled.
     */
    private static final double[] unitDivisors;
    private static double binaryBase;
    private static int fullWeekMonthGapIndex;
    private static long numberUnitGapKey;
    private static long fieldsDayMinuteGapKey;
    private static long firstUnitKeyMask;
    private static long fieldsHourMinuteGapKey;
    private static int fullHourMinuteGapIndex;
    private static int fieldsDayHourGapMask;
    private static long fieldsHourDayGapKey;
    private static long swappedMonthYearGapKey;
    private static int compactWeekMonthGapMask;
    private static int fullMonthYearGapIndex;
    private static int fullMinuteWeekGapIndex;
    private static long fullDayHourGapKeyMask;
    private static int localeCountryIndex;
    private static int fieldsHourDayGapMask;
    /**
     * Plaintext cache indexed like encodedStrings and filled lazily by a; a null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long fullMonthYearGapKeyMask;
    private static long zeroLabelKey = Long.reverse(-1573082630451305533L);
    /**
     * Set in initEncodedStrings and XORed there with the same constant that a also folds into its
     * own key.
     */
    private static long desKeySeed;
    private static int sizePatternIndex;
    private static int fieldsHourDayGapIndex;
    private static long localeLanguageKey;
    private static int secondUnitSlot;
    private static long compactMonthYearGapKeyMask;
    private static long fullMonthYearGapKey;
    /**
     * Index of the separator placed between the number and the suffix in formatBytes; it is passed
     * without a mask.
     */
    private static int numberUnitGapIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int fieldsHourMinuteGapMask;
    private static long fieldsDayHourGapKey;
    private static long swappedWeekMonthGapKey;
    private static int fieldsDayHourGapIndex;
    private static int compactMonthYearGapIndex;
    /**
     * Length of the suffix array; the five slot fields must be distinct indexes below it,
     * otherwise a slot stays null or the store throws.
     */
    private static int unitCount;
    private static long compactWeekMonthGapKey;
    private static long fullWeekMonthGapKeyMask;
    private static int localeLanguageIndex;
    private static int fieldsHourMinuteGapIndex;
    private static int fullDayHourGapIndex;
    private static long fifthUnitKey;
    private static int secondUnitMask;
    private static long localeCountryKey;
    private static int swappedMonthYearGapIndex;
    private static long swappedMinuteWeekGapKeyMask;

    static {
        // Every key here comes from Long.reverse of a literal and every index from Integer.reverse
        // or a rotation, so stored values differ from the literals; keys that have a KeyMask
        // partner are only combined with it by XOR at the call.
        numberUnitGapKey = Long.reverse(-1573082630451305533L);
        // ~32 + 1 equals -32, and both 32 and -32 act as shift 0 on an int, so each half is 2 and
        // the OR gives 2; the trailing & ~0 ANDs with all ones and changes nothing.
        fullDayHourGapIndex = (2 >>> 32 | 2 << ~32 + 1) & ~0;
        fullDayHourGapKey = Long.reverse(4623870456810496963L);
        fullDayHourGapKeyMask = Long.reverse(-6196953087261802496L);
        // 49152 is 3 times 2 to the 14th, so rotating it right by 14 moves no set bit past the end
        // and yields 3.
        fullHourMinuteGapIndex = (49152 >>> 14 | 49152 << ~14 + 1) & ~0;
        fullHourMinuteGapKey = Long.reverse(4623870456810496963L);
        fullHourMinuteGapKeyMask = Long.reverse(-6196953087261802496L);
        fullMinuteWeekGapIndex = Integer.reverse(536870912);
        fullMinuteWeekGapKey = Long.reverse(4623870456810496963L);
        fullMinuteWeekGapKeyMask = Long.reverse(-6196953087261802496L);
        fullWeekMonthGapIndex = (1342177280 >>> 60 | 1342177280 << ~60 + 1) & ~0;
        fullWeekMonthGapKey = Long.reverse(4623870456810496963L);
        fullWeekMonthGapKeyMask = Long.reverse(-6196953087261802496L);
        fullMonthYearGapIndex = Integer.reverse(1610612736);
        fullMonthYearGapKey = Long.reverse(4623870456810496963L);
        fullMonthYearGapKeyMask = Long.reverse(-6196953087261802496L);
        swappedHourDayGapIndex = Integer.reverse(-536870912);
        swappedHourDayGapKey = Long.reverse(-1573082630451305533L);
        swappedDayMinuteGapIndex = Integer.reverse(268435456);
        swappedDayMinuteGapKey = Long.reverse(4623870456810496963L);
        swappedDayMinuteGapKeyMask = Long.reverse(-6196953087261802496L);
        swappedMinuteWeekGapIndex = Integer.reverse(-1879048192);
        swappedMinuteWeekGapKey = Long.reverse(4623870456810496963L);
        swappedMinuteWeekGapKeyMask = Long.reverse(-6196953087261802496L);
        swappedWeekMonthGapIndex = Integer.reverse(1342177280);
        swappedWeekMonthGapKey = Long.reverse(-1573082630451305533L);
        swappedMonthYearGapIndex = (-2147483643 >>> 127 | -2147483643 << ~127 + 1) & ~0;
        swappedMonthYearGapKey = Long.reverse(-1573082630451305533L);
        fieldsDayHourGapIndex = (12288 >>> 170 | 12288 << ~170 + 1) & ~0;
        fieldsDayHourGapMask = Integer.reverse(-1);
        fieldsDayHourGapKey = Long.reverse(-1573082630451305533L);
        fieldsHourMinuteGapIndex = Integer.reverse(-1342177280);
        fieldsHourMinuteGapMask = -1 >>> 221 | -1 << ~221 + 1;
        fieldsHourMinuteGapKey = Long.reverse(-1573082630451305533L);
        fieldsHourDayGapIndex = (1879048192 >>> 155 | 1879048192 << -155) & ~0;
        fieldsHourDayGapMask = Integer.reverse(-1);
        fieldsHourDayGapKey = Long.reverse(-1573082630451305533L);
        fieldsDayMinuteGapIndex = Integer.reverse(-268435456);
        fieldsDayMinuteGapKey = Long.reverse(-1573082630451305533L);
        // 512 shifted right by 5 is 16, and 512 shifted left by 27 overflows to 0, so the rotation
        // gives 16.
        compactWeekMonthGapIndex = 512 >>> 5 | 512 << ~5 + 1;
        compactWeekMonthGapMask = Integer.reverse(-1);
        compactWeekMonthGapKey = Long.reverse(-1573082630451305533L);
        compactMonthYearGapIndex = Integer.reverse(-2013265920);
        compactMonthYearGapKey = Long.reverse(4623870456810496963L);
        compactMonthYearGapKeyMask = Long.reverse(-6196953087261802496L);
        // 221184 is 27 times 2 to the 13th and shift 77 acts as 13, so this is 27; the reversed
        // literal for encodedCount also gives 27, matching the slots 0 to 26 that
        // initEncodedStrings fills.
        decodedCacheSize = 221184 >>> 77 | 221184 << ~77 + 1;
        encodedCount = Integer.reverse(-671088640);
        separatorTextIndex = (72 >>> 194 | 72 << -194) & ~0;
        separatorTextKey = Long.reverse(-1573082630451305533L);
        sizePatternIndex = -2147483639 >>> 223 | -2147483639 << -223;
        sizePatternMask = (-1 >>> 243 | -1 << ~243 + 1) & ~0;
        sizePatternKey = Long.reverse(-1573082630451305533L);
        unitCount = Integer.reverse(-1610612736);
        firstUnitSlot = Integer.reverse(0);
        firstUnitIndex = Integer.reverse(671088640);
        firstUnitKey = Long.reverse(4623870456810496963L);
        firstUnitKeyMask = Long.reverse(-6196953087261802496L);
        secondUnitSlot = Integer.reverse(Integer.MIN_VALUE);
        secondUnitIndex = Integer.reverse(-1476395008);
        secondUnitMask = (-1 >>> 85 | -1 << -85) & ~0;
        secondUnitKey = Long.reverse(-1573082630451305533L);
        thirdUnitSlot = 524288 >>> 114 | 524288 << ~114 + 1;
        thirdUnitIndex = (1441792 >>> 240 | 1441792 << ~240 + 1) & ~0;
        thirdUnitMask = Integer.reverse(-1);
        thirdUnitKey = Long.reverse(-1573082630451305533L);
        fourthUnitSlot = (3 >>> 160 | 3 << -160) & ~0;
        fourthUnitIndex = Integer.reverse(-402653184);
        fourthUnitKey = Long.reverse(4623870456810496963L);
        fourthUnitKeyMask = Long.reverse(-6196953087261802496L);
        fifthUnitSlot = (268435456 >>> 122 | 268435456 << -122) & ~0;
        fifthUnitIndex = Integer.reverse(402653184);
        fifthUnitMask = -1 >>> 116 | -1 << -116;
        fifthUnitKey = Long.reverse(-1573082630451305533L);
        // binaryBase and powerBase come from the same reversed bit pattern, so logOfBase and
        // unitDivisors describe one base; changing either alone would pair a unit index with the
        // wrong divisor.
        binaryBase = Double.longBitsToDouble(Long.reverse(2306L));
        localeLanguageIndex = (3200 >>> 39 | 3200 << -39) & ~0;
        localeLanguageKey = Long.reverse(-1573082630451305533L);
        localeCountryIndex = (1703936 >>> 240 | 1703936 << ~240 + 1) & ~0;
        localeCountryKey = Long.reverse(4623870456810496963L);
        localeCountryKeyMask = Long.reverse(-6196953087261802496L);
        firstDivisorIndex = Integer.reverse(0);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before initEncodedStrings and before the first decode below,
        // since both index into them.
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        // Must run before any decodeText call, because a reads its ciphertext from encodedStrings.
        initEncodedStrings();
        // Linked through cell 0, the first of the per-method cells, with an unmasked index.
        separatorText = decodeText0(separatorTextIndex, separatorTextKey);
        // The decoded text is a DecimalFormat pattern; a pattern DecimalFormat rejects would throw
        // IllegalArgumentException and fail class initialization.
        sizeFormat = new DecimalFormat(decodeText1(sizePatternIndex & sizePatternMask, sizePatternKey));
        // Each slot field places one decoded suffix; formatBytes uses a single index into both
        // unitSuffixes and unitDivisors, so suffixes must be ordered by power of the base.
        String[] array = new String[unitCount];
        array[firstUnitSlot] = decodeText2(firstUnitIndex, firstUnitKey ^ firstUnitKeyMask);
        array[secondUnitSlot] = decodeText3(secondUnitIndex & secondUnitMask, secondUnitKey);
        array[thirdUnitSlot] = decodeText4(thirdUnitIndex & thirdUnitMask, thirdUnitKey);
        array[fourthUnitSlot] = decodeText5(fourthUnitIndex, fourthUnitKey ^ fourthUnitKeyMask);
        array[fifthUnitSlot] = decodeText6(fifthUnitIndex & fifthUnitMask, fifthUnitKey);
        unitSuffixes = array;
        // Computed once here so formatBytes divides by a stored value instead of taking a second
        // logarithm each call.
        logOfBase = Math.log10(binaryBase);
        // Language and country are decoded separately and passed to the two-argument Locale
        // constructor.
        fixedLocale = new Locale(decodeText7(localeLanguageIndex, localeLanguageKey), decodeText8(localeCountryIndex, localeCountryKey ^ localeCountryKeyMask));
        // Sized from unitSuffixes so every suffix index has a matching divisor.
        unitDivisors = new double[unitSuffixes.length];
        // firstDivisorIndex is Integer.reverse(0), which is 0, so every slot from the undivided
        // unit upward is filled.
        for (int i = firstDivisorIndex; i < unitDivisors.length; i++) {
            unitDivisors[i] = Math.pow(powerBase, i);
        }
    }

    /**
     * Picks the largest power of the base not above bytes, divides by it, formats the quotient and
     * appends the suffix for that power.
     */
    public static String formatBytes(long bytes) {
        // log10 is negative infinity at zero and NaN below it, so non-positive sizes return a
        // decoded label before reaching the index computation.
        if (bytes <= 0L) {
            return decodeText9(zeroLabelIndex & zeroLabelMask, zeroLabelKey);
        }
        // The int cast truncates, which is the floor for positive ratios: bytes between the base
        // squared and the base cubed give a ratio between 2 and 3, so unitIndex is 2; bytes must
        // stay below the base raised to unitSuffixes.length for the index to exist.
        int unitIndex = (int) (Math.log10(bytes) / logOfBase);
        // Continuing that case, scaled is bytes over the base squared, a value from 1 up to the
        // base.
        double scaled = bytes / unitDivisors[unitIndex];
        // The formatted number, a decoded separator and the suffix at the same unitIndex are
        // concatenated in that order.
        return sizeFormat.format(scaled) + decodeText10(numberUnitGapIndex, numberUnitGapKey) + unitSuffixes[unitIndex];
    }

    /**
     * Produces week text, a separator, month text, a second separator and year text; the two
     * separators use different string indexes and link through cells 12 and 13.
     */
    public static String formatCompact(DurationFormatter formatter) {
        return formatter.getWeekPattern() + decodeText11(compactWeekMonthGapIndex & compactWeekMonthGapMask, compactWeekMonthGapKey) + formatter.getMonthPattern() + decodeText12(compactMonthYearGapIndex, compactMonthYearGapKey ^ compactMonthYearGapKeyMask) + formatter.getYearPattern();
    }

    /**
     * The flag only chooses between fixedLocale and the JVM default locale; millis is passed on
     * unchanged.
     */
    public static DurationFormatter createFormatter(long millis, boolean fixed) {
        return new DurationFormatter(millis, fixed ? fixedLocale : Locale.getDefault());
    }

    /**
     * Has the bootstrap argument shape: finds a static method of this class by a fixed name, with
     * a type parsed from a method descriptor using this class's loader, adapts it with asType to
     * the requested type, and wraps it in a MutableCallSite.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        try {
            return new MutableCallSite(lookup.findStatic(SizeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.unlock("", (byte) 34, 70), SizeFormatter.class.getClassLoader())).asType(callSiteType));
        } catch (Exception e) {
            // Lookup, descriptor parsing and adaptation failures all land here; the message
            // carries the requested name and type, and the original exception is kept as cause.
            throw new RuntimeException(StringDecoder22.unwrap("", (byte) 34, 65) + name + StringDecoderC3.unlock("", (byte) 34, 70) + callSiteType.toString(), e);
        }
    }

    // Resolved by name from createCallSite; decrypts and caches the string at the given index.
    private static String a(int i, long bits) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is bits XORed with two constants, the second shared with initEncodedStrings; it
        // is computed before the cache check even though only a miss uses it.
        long keyHalf0 = bits ^ 0x55L ^ 0x25a30749a30a630aL;
        // Only a null slot leads to decryption, so each index is decrypted once and later calls
        // return the cached string; two threads missing at once would each decrypt and store
        // identical text.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderB.unseal("", (byte) 40, 69));
            }
            // Unpacks the long big-endian into eight key bytes: raw[0] is the top byte, and for
            // index k the left shift by 8k moves byte k to the top before >>> 56 takes it, so
            // 0x0102030405060708L yields bytes 01 through 08.
            byte[] raw = new byte[8];
            raw[0] = (byte) (keyHalf0 >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                raw[byteIndex] = (byte) (keyHalf0 << byteIndex * 8 >>> 56);
            }
            // DESKeySpec takes the first eight bytes of raw as key material.
            DESKeySpec symmetricKeySpec = new DESKeySpec(raw);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a new array of eight zero bytes, so each
            // entry decrypts independently of the others.
            cipher.init(2, factory.generateSecret(symmetricKeySpec), new IvParameterSpec(new byte[8]));
            // Each stored entry is Base64 text; decoding yields the ciphertext bytes, and a
            // malformed entry throws IllegalArgumentException.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedStrings[i]);
            // doFinal reports a mismatched ciphertext with the BadPaddingException or
            // IllegalBlockSizeException that this method declares; the plaintext is read as UTF-8
            // before it is cached.
            decodedStrings[i] = new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    /**
     * Called once from the static initializer to fill encodedStrings; any Throwable leaves through
     * rethrow unchanged, so a failure here aborts class initialization.
     */
    private static void initEncodedStrings() {
        try {
            // desKeySeed XOR the shared constant forms the key, which is unpacked big-endian into
            // eight bytes exactly as in a.
            desKeySeed = -4339436470582193150L;
            long initDesKey = desKeySeed ^ 0x25a30749a30a630aL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (initDesKey >>> 56);
            for (int m = 1; m < 8; ++m) {
                desKeyBytes[m] = (byte) (initDesKey << m * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(desKeyBytes);
            desCipher.init(2, desKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // With length 1 the loop body runs once, with i equal to 0, so the case 0 block fills
            // slots 0 to 26, the full encodedCount.
            int length = 1;
            for (int i = 0; i < length; ++i) {
                switch (i) {
                    case 0: {
                        // Each call returns one ciphertext; the slot it lands in is the index that
                        // the decodeText callers later pass on to a.
                        encodedStrings[0] = CipherVault.unseal("", (byte) 17, 69);
                        encodedStrings[1] = CipherLedger.unscramble("", (byte) 17, 68);
                        encodedStrings[2] = CipherArchive.unpack("", (byte) 17, 66);
                        encodedStrings[3] = CipherRegistry.unwrap("", (byte) 17, 65);
                        encodedStrings[4] = CipherCatalog.unscramble("", (byte) 17, 68);
                        encodedStrings[5] = CipherDepot.unwrap("", (byte) 17, 65);
                        encodedStrings[6] = CipherBundle.unwrap("", (byte) 17, 65);
                        encodedStrings[7] = CipherStash.unseal("", (byte) 17, 69);
                        encodedStrings[8] = CipherDepot.unlock("", (byte) 17, 70);
                        encodedStrings[9] = CipherArchive.unseal("", (byte) 17, 69);
                        encodedStrings[10] = CipherReserve.unseal("", (byte) 17, 69);
                        encodedStrings[11] = StringDecoderC3.unmask("", (byte) 17, 67);
                        encodedStrings[12] = CipherLocker.unscramble("", (byte) 17, 68);
                        encodedStrings[13] = CipherChest.unmask("", (byte) 17, 67);
                        encodedStrings[14] = CipherVault.unlock("", (byte) 17, 70);
                        encodedStrings[15] = CipherChest.unscramble("", (byte) 17, 68);
                        encodedStrings[16] = CipherLocker.unlock("", (byte) 17, 70);
                        encodedStrings[17] = CipherLedger.unseal("", (byte) 17, 69);
                        encodedStrings[18] = CipherBundle.unpack("", (byte) 17, 66);
                        encodedStrings[19] = CipherLedger.unwrap("", (byte) 17, 65);
                        encodedStrings[20] = CipherFolio.unseal("", (byte) 17, 69);
                        encodedStrings[21] = StringDecoderB.unlock("", (byte) 17, 70);
                        encodedStrings[22] = StringDecoderA.unmask("", (byte) 17, 67);
                        encodedStrings[23] = CipherCodex.unmask("", (byte) 17, 67);
                        encodedStrings[24] = CipherReserve.unpack("", (byte) 17, 66);
                        encodedStrings[25] = CipherScroll.unwrap("", (byte) 17, 65);
                        encodedStrings[26] = CipherLedger.unpack("", (byte) 17, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherTablet.unscramble("", (byte) 17, 68);
                        encodedStrings[1] = CipherLedger.unscramble("", (byte) 17, 68);
                        encodedStrings[2] = CipherLocker.unscramble("", (byte) 17, 68);
                        encodedStrings[3] = CipherIndex.unmask("", (byte) 17, 67);
                        encodedStrings[4] = CipherArchive.unpack("", (byte) 17, 66);
                        encodedStrings[5] = CipherRoster.unwrap("", (byte) 17, 65);
                        encodedStrings[6] = CipherDepot.unmask("", (byte) 17, 67);
                        encodedStrings[7] = StringDecoder22.unlock("", (byte) 17, 70);
                        encodedStrings[8] = CipherSatchel.unwrap("", (byte) 17, 65);
                        encodedStrings[9] = StringDecoderC3.unmask("", (byte) 17, 67);
                        encodedStrings[10] = CipherAlmanac.unwrap("", (byte) 17, 65);
                        encodedStrings[11] = CipherArchive.unmask("", (byte) 17, 67);
                        encodedStrings[12] = CipherCatalog.unseal("", (byte) 17, 69);
                        encodedStrings[13] = CipherManifest.unlock("", (byte) 17, 70);
                        encodedStrings[14] = CipherBundle.unmask("", (byte) 17, 67);
                        encodedStrings[15] = CipherReserve.unlock("", (byte) 17, 70);
                        encodedStrings[16] = StringDecoderC3.unmask("", (byte) 17, 67);
                        encodedStrings[17] = CipherSatchel.unpack("", (byte) 17, 66);
                        encodedStrings[18] = CipherManifest.unpack("", (byte) 17, 66);
                        encodedStrings[19] = CipherInventory.unseal("", (byte) 17, 69);
                        encodedStrings[20] = CipherArchive.unpack("", (byte) 17, 66);
                        encodedStrings[21] = CipherRepository.unscramble("", (byte) 17, 68);
                        encodedStrings[22] = CipherInventory.unwrap("", (byte) 17, 65);
                        encodedStrings[23] = StringDecoderB.unmask("", (byte) 17, 67);
                        encodedStrings[24] = CipherStash.unseal("", (byte) 17, 69);
                        encodedStrings[25] = StringDecoderB.unpack("", (byte) 17, 66);
                        encodedStrings[26] = CipherAtlas.unmask("", (byte) 17, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherRegistry.unlock("", (byte) 17, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherArchive.unmask("", (byte) 17, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow's return type lets this be written as a throw statement while the original
            // Throwable propagates as it is.
            throw rethrow(throwable);
        }
    }

    /**
     * alt true gives day, separator, hour, separator, minute; false gives hour, separator, day,
     * separator, minute. Each branch uses its own two separator indexes, through cells 14 and 15
     * or 16 and 17.
     */
    public static String formatFields(DurationFormatter formatter, boolean alt) {
        return alt ? formatter.getDayPattern() + decodeText13(fieldsDayHourGapIndex & fieldsDayHourGapMask, fieldsDayHourGapKey) + formatter.getHourPattern() + decodeText14(fieldsHourMinuteGapIndex & fieldsHourMinuteGapMask, fieldsHourMinuteGapKey) + formatter.getMinutePattern() : formatter.getHourPattern() + decodeText15(fieldsHourDayGapIndex & fieldsHourDayGapMask, fieldsHourDayGapKey) + formatter.getDayPattern() + decodeText16(fieldsDayMinuteGapIndex, fieldsDayMinuteGapKey) + formatter.getMinutePattern();
    }

    /**
     * One flag chooses both the fixed locale and the day-first layout, so fixed output starts with
     * the day and default-locale output starts with the hour.
     */
    public static String formatLocalized(long millis, boolean fixed) {
        return formatFull(SizeFormatter.createFormatter(millis, fixed), fixed);
    }

    /**
     * alt true yields day, hour, minute, week, month, year; false swaps the first two into hour,
     * day. Each of the ten gaps decodes from its own index through its own cell, 18 to 22 for the
     * first layout and 23 to 27 for the second.
     */
    public static String formatFull(DurationFormatter formatter, boolean alt) {
        return alt ? formatter.getDayPattern() + decodeText17(fullDayHourGapIndex, fullDayHourGapKey ^ fullDayHourGapKeyMask) + formatter.getHourPattern() + decodeText18(fullHourMinuteGapIndex, fullHourMinuteGapKey ^ fullHourMinuteGapKeyMask) + formatter.getMinutePattern() + decodeText19(fullMinuteWeekGapIndex, fullMinuteWeekGapKey ^ fullMinuteWeekGapKeyMask) + formatter.getWeekPattern() + decodeText20(fullWeekMonthGapIndex, fullWeekMonthGapKey ^ fullWeekMonthGapKeyMask) + formatter.getMonthPattern() + decodeText21(fullMonthYearGapIndex, fullMonthYearGapKey ^ fullMonthYearGapKeyMask) + formatter.getYearPattern() : formatter.getHourPattern() + decodeText22(swappedHourDayGapIndex, swappedHourDayGapKey) + formatter.getDayPattern() + decodeText23(swappedDayMinuteGapIndex, swappedDayMinuteGapKey ^ swappedDayMinuteGapKeyMask) + formatter.getMinutePattern() + decodeText24(swappedMinuteWeekGapIndex, swappedMinuteWeekGapKey ^ swappedMinuteWeekGapKeyMask) + formatter.getWeekPattern() + decodeText25(swappedWeekMonthGapIndex, swappedWeekMonthGapKey) + formatter.getMonthPattern() + decodeText26(swappedMonthYearGapIndex, swappedMonthYearGapKey) + formatter.getYearPattern();
    }

    /**
     * The cast to T is erased, so the throw keeps the original object and type, including checked
     * exceptions the caller never declares; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links a call site the first time it runs, caches the link or its error in cell 0, and from
     * then on invokes the cached site's current target with the index and key.
     */
    private static String decodeText0(int key1, long key2) {
        // A null cell means no link result has been stored yet; once stored, the cell is never
        // cleared.
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(0);
        if (cachedLinkage == null) {
            try {
                // site calls the bootstrap with this class's lookup, an empty name and the (int,
                // long) to String type, and rejects a result whose target type differs.
                cachedLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                // A LinkageError is cached like a success, so later calls rethrow the same error
                // from get instead of linking again.
                cachedLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call shape to match the target type exactly, which the String
            // cast and the int and long arguments provide; the target is read from the site on
            // every call.
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            // Whatever the target throws, checked or not, propagates unchanged through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Shared by every decodeText method and cached in cell 1, a cell that none of them uses for
     * its own link.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(1);
        if (cachedLinkage == null) {
            try {
                // Looks up a static method of this class with the bootstrapType shape, the same
                // parameter and return types as createCallSite.
                cachedLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SizeFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are mapped to a LinkageError by failure, so a cell only ever
                // holds a value or a LinkageError.
                cachedLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        // Returns the cached handle, or throws the cached error on this and every later call.
        return (MethodHandle) cachedLinkage.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the argument list of an invokedynamic
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int, long) returning String; both the type check in site and every invokeExact call rely on
     * this exact shape.
     */
    private static MethodType decodeType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same linking steps as decodeText0, keyed to cell 2; the static initializer uses it to decode
     * the DecimalFormat pattern.
     */
    private static String decodeText1(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(2);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3; decodes the suffix placed at firstUnitSlot, with its key formed by XOR with
     * firstUnitKeyMask.
     */
    private static String decodeText2(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(3);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4; decodes the suffix at secondUnitSlot from a masked index.
     */
    private static String decodeText3(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(4);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5; decodes the suffix at thirdUnitSlot from a masked index.
     */
    private static String decodeText4(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(5);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 6; decodes the suffix at fourthUnitSlot, with its key XORed with fourthUnitKeyMask.
     */
    private static String decodeText5(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(6);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 7; decodes the suffix at fifthUnitSlot from a masked index.
     */
    private static String decodeText6(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(7);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 8; decodes the language part of fixedLocale during static initialization.
     */
    private static String decodeText7(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(8);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 9; decodes the country part of fixedLocale, with its key XORed with
     * localeCountryKeyMask.
     */
    private static String decodeText8(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(9);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 10; decodes the label formatBytes returns for zero or negative sizes, run on each such
     * call but decrypted only once.
     */
    private static String decodeText9(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(10);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 11; decodes the gap between number and suffix on every formatBytes call with a positive
     * size.
     */
    private static String decodeText10(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(11);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 12; decodes the gap between week and month text in formatCompact.
     */
    private static String decodeText11(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(12);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 13; decodes the gap between month and year text in formatCompact, with its key XORed
     * with its KeyMask.
     */
    private static String decodeText12(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(13);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 14; decodes the day-to-hour gap of the day-first formatFields layout.
     */
    private static String decodeText13(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(14);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 15; decodes the hour-to-minute gap of the day-first formatFields layout.
     */
    private static String decodeText14(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(15);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 16; decodes the hour-to-day gap of the hour-first formatFields layout.
     */
    private static String decodeText15(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(16);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 17; decodes the day-to-minute gap of the hour-first formatFields layout, from an
     * unmasked index.
     */
    private static String decodeText16(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(17);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 18; decodes the day-to-hour gap of the day-first formatFull layout.
     */
    private static String decodeText17(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(18);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 19; decodes the hour-to-minute gap of the day-first formatFull layout.
     */
    private static String decodeText18(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(19);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 20; decodes the minute-to-week gap of the day-first formatFull layout.
     */
    private static String decodeText19(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(20);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 21; decodes the week-to-month gap of the day-first formatFull layout.
     */
    private static String decodeText20(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(21);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 22; decodes the month-to-year gap of the day-first formatFull layout.
     */
    private static String decodeText21(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(22);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 23; decodes the hour-to-day gap of the hour-first formatFull layout, with an unmasked
     * key.
     */
    private static String decodeText22(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(23);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 24; decodes the day-to-minute gap of the hour-first formatFull layout.
     */
    private static String decodeText23(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(24);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(24, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 25; decodes the minute-to-week gap of the hour-first formatFull layout.
     */
    private static String decodeText24(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(25);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(25, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 26; decodes the week-to-month gap of the hour-first formatFull layout.
     */
    private static String decodeText25(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(26);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(26, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 27, the last of the 28 cells; decodes the month-to-year gap of the hour-first
     * formatFull layout.
     */
    private static String decodeText26(int key1, long key2) {
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(27);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                cachedLinkage = CallSiteLinkage.keep(27, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Immutable record of one link attempt: either a value or the LinkageError raised while
     * producing it, stored once per slot of cells.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<SizeFormatter.CallSiteLinkage> cells;
        final LinkageError error;
        final Object value;

        static {
            // 28 slots: cell 0 and cells 2 to 27 for the decodeText methods, cell 1 for
            // bootstrapHandle.
            cells = new AtomicReferenceArray<>(28);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored
         * result wins and every caller gets that winner from cells.get, even one whose own attempt
         * produced a different object.
         */
        static SizeFormatter.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new SizeFormatter.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * An error holder throws its stored error on every call; otherwise the stored value is
         * returned as it is.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with args laid out as lookup, name, type, and accepts only a CallSite
         * whose target type equals that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, third after the lookup and the name.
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

        /**
         * Requires at least two bootstrap parameters with a Lookup first, invokes the bootstrap,
         * then passes the result through an identity handle of the class in args[2], which casts
         * or unboxes it; a ClassCastException there is wrapped as BootstrapMethodError.
         */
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
         * A LinkageError cause is returned as it is; otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError when the exception has the matching type.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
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
            // The new error's cause is the exception's own cause when one exists, otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same erased-cast step as rethrow: the throwable leaves unchanged, whether checked or
         * not, and the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
