/*
 * Formats byte counts as a scaled number followed by a unit name, and turns the fields of a
 * TimeFormatter into time, date or date-and-time text in either of two field orders. Every piece
 * of literal text it emits is held as Base64 ciphertext in encodedStrings: unit names, separators,
 * the number pattern and the parts of its locale. That ciphertext becomes plain text only through
 * a(), which decrypts with DES on first use and caches the result in decodedStrings. Callers reach
 * a() through the decodeX methods. Each one links a call site once, keeps that linkage in its own
 * CallSiteLinkageCache slot, then invokes it with a stored index and key. The static block must
 * fill encodedStrings before any decodeX call, and it builds the unit tables and locale that the
 * public formatting methods read.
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
 * All members are static, so the class acts as a set of formatting helpers whose shared tables are
 * ready once class initialization finishes.
 */
public class SizeFormatter {

    /**
     * Unit names by scale step: index k names the unit whose divisor is powersOfBase[k]. Both
     * arrays have unitCount entries, so one index selects both the divisor and the name.
     */
    private static final String[] unitNames;
    private static final String prefix;
    /**
     * Built once at class load from a decoded pattern; formatBytes applies it to the scaled value
     * before the separator and unit name are appended.
     */
    private static final DecimalFormat decimalFormat;
    /**
     * log10 of baseValue. Dividing log10(bytes) by it gives the logarithm of bytes in that base,
     * and the floor of that picks the unit index in formatBytes.
     */
    private static final double logBase;
    private static final Locale locale;
    /**
     * powersOfBase[i] holds base raised to i, precomputed so that formatBytes divides by a table
     * entry instead of calling Math.pow on every call.
     */
    private static final double[] powersOfBase;
    /**
     * Plain-text cache parallel to encodedStrings; a null entry means the string at that index has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts written by loadEncodedStrings; a() decrypts the entry at whatever index a
     * decodeX method passes it.
     */
    private static String[] encodedStrings;
    /**
     * Set in loadEncodedStrings and XORed with the same constant that a() also XORs in, giving the
     * key bytes for the cipher built there.
     */
    private static long keySeed;

    /**
     * Each piece of output has an index into encodedStrings and a long key that is handed to a().
     * The reverse and shift expressions only compute these constants. Static fields initialize in
     * textual order, so all of them are set before the static block below reads them; moving that
     * block above these declarations would make it read zeros.
     */
    private static int zeroSizeIndex = Integer.reverse(0);
    private static long zeroSizeKey = Long.reverse(5735448317118064264L);
    /**
     * x >>> n | x << ~n + 1 is Integer.rotateRight(x, n), because ~n + 1 equals -n and int shifts
     * use only the low five bits of the count. The same rotation form recurs in many index fields
     * below.
     */
    private static int sizeSeparatorIndex = Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << ~255 + 1;
    /**
     * The key is split over two fields: the call site XORs sizeSeparatorKey with
     * sizeSeparatorKeyMask, so neither field alone is the value passed to a().
     */
    private static long sizeSeparatorKey = Long.reverse(-6081997105102117240L);
    private static long sizeSeparatorKeyMask = Long.reverse(-2017612633061982208L);
    /**
     * Separators for the day-first branch of formatUnits, one index and key per gap between
     * fields. Keys that have a Mask companion are combined by XOR at the call site.
     */
    private static int dayLeadingFirstSeparatorIndex = Integer.reverse(1073741824);
    private static long dayLeadingFirstSeparatorKey = Long.reverse(5735448317118064264L);
    private static int dayLeadingSecondSeparatorIndex = Integer.reverse(-1073741824);
    private static long dayLeadingSecondSeparatorKey = Long.reverse(5735448317118064264L);
    private static int dayLeadingThirdSeparatorIndex = Integer.reverse(536870912);
    private static long dayLeadingThirdSeparatorKey = Long.reverse(-6081997105102117240L);
    private static long dayLeadingThirdSeparatorKeyMask = Long.reverse(-2017612633061982208L);
    private static int dayLeadingFourthSeparatorIndex = -1610612736 >>> 29 | -1610612736 << ~29 + 1;
    private static long dayLeadingFourthSeparatorKey = Long.reverse(5735448317118064264L);
    private static int dayLeadingFifthSeparatorIndex = Integer.reverse(1610612736);
    private static long dayLeadingFifthSeparatorKey = Long.reverse(-6081997105102117240L);
    private static long dayLeadingFifthSeparatorKeyMask = Long.reverse(-2017612633061982208L);
    /**
     * Shift counts above 31 still work, because only count & 31 is used; with -70 on the left
     * shift and 70 on the right, the pair forms a right rotation by 70 mod 32.
     */
    private static int monthLeadingFirstSeparatorIndex = 448 >>> 70 | 448 << -70;
    private static long monthLeadingFirstSeparatorKey = Long.reverse(5735448317118064264L);
    /**
     * ANDing with ~0, which is all one bits, leaves the rotated value unchanged.
     */
    private static int monthLeadingSecondSeparatorIndex = (131072 >>> 174 | 131072 << ~174 + 1) & ~0;
    /**
     * Integer.reverse(-1) is still all one bits, so ANDing this mask with the index at the call
     * site keeps the index as it is.
     */
    private static int monthLeadingSecondSeparatorIndexMask = Integer.reverse(-1);
    private static long monthLeadingSecondSeparatorKey = Long.reverse(5735448317118064264L);
    private static int monthLeadingThirdSeparatorIndex = Integer.reverse(-1879048192);
    /**
     * Rotating -1 by any amount gives -1, so this mask, like the one above, leaves the index
     * unchanged when ANDed in.
     */
    private static int monthLeadingThirdSeparatorIndexMask = (-1 >>> 251 | -1 << ~251 + 1) & ~0;
    private static long monthLeadingThirdSeparatorKey = Long.reverse(5735448317118064264L);
    private static int monthLeadingFourthSeparatorIndex = 5 >>> 159 | 5 << -159;
    private static long monthLeadingFourthSeparatorKey = Long.reverse(5735448317118064264L);
    private static int monthLeadingFifthSeparatorIndex = Integer.reverse(-805306368);
    private static long monthLeadingFifthSeparatorKey = Long.reverse(-6081997105102117240L);
    private static long monthLeadingFifthSeparatorKeyMask = Long.reverse(-2017612633061982208L);
    /**
     * Separators for formatUnitsShort. Two serve the day-first order and two the month-first
     * order, each decoded through its own cache slot.
     */
    private static int shortDayLeadingFirstSeparatorIndex = Integer.reverse(805306368);
    private static int shortDayLeadingFirstSeparatorIndexMask = Integer.reverse(-1);
    private static long shortDayLeadingFirstSeparatorKey = Long.reverse(5735448317118064264L);
    private static int shortDayLeadingSecondSeparatorIndex = Integer.reverse(-1342177280);
    private static long shortDayLeadingSecondSeparatorKey = Long.reverse(5735448317118064264L);
    private static int shortMonthLeadingFirstSeparatorIndex = 917504 >>> 208 | 917504 << ~208 + 1;
    private static long shortMonthLeadingFirstSeparatorKey = Long.reverse(5735448317118064264L);
    private static int shortMonthLeadingSecondSeparatorIndex = Integer.reverse(-268435456);
    private static long shortMonthLeadingSecondSeparatorKey = Long.reverse(5735448317118064264L);
    /**
     * The two separators that formatTime places between hour and minute and between minute and
     * second.
     */
    private static int timeFirstSeparatorIndex = (1073741824 >>> 186 | 1073741824 << -186) & ~0;
    private static long timeFirstSeparatorKey = Long.reverse(-6081997105102117240L);
    private static long timeFirstSeparatorKeyMask = Long.reverse(-2017612633061982208L);
    private static int timeSecondSeparatorIndex = 8704 >>> 9 | 8704 << -9;
    private static long timeSecondSeparatorKey = Long.reverse(5735448317118064264L);
    /**
     * Lengths of decodedStrings and encodedStrings. Both arrays are indexed by the same index
     * values, so every index field must stay below both counts; loadEncodedStrings writes
     * positions 0 through 26.
     */
    private static int decodedCount = (216 >>> 195 | 216 << ~195 + 1) & ~0;
    private static int encodedCount = Integer.reverse(-671088640);
    /**
     * Index, mask and key for the prefix. The index is ANDed with prefixIndexMask before use, and
     * the key is passed as stored.
     */
    private static int prefixIndex = Integer.reverse(1207959552);
    private static int prefixIndexMask = -1 >>> 199 | -1 << -199;
    private static long prefixKey = Long.reverse(5735448317118064264L);
    /**
     * Index and split key for the DecimalFormat pattern, decoded in the static block before any
     * unit name.
     */
    private static int numberPatternIndex = Integer.reverse(-939524096);
    private static long numberPatternKey = Long.reverse(-6081997105102117240L);
    private static long numberPatternKeyMask = Long.reverse(-2017612633061982208L);
    /**
     * unitCount sizes the names array, and through it unitNames and powersOfBase. Each Slot field
     * is the position in names that its decoded unit fills, while the Index and Key fields pick
     * which ciphertext is decrypted.
     */
    private static int unitCount = 163840 >>> 207 | 163840 << -207;
    /**
     * Integer.reverse(0) is 0, so the first unit goes into slot 0.
     */
    private static int firstUnitSlot = Integer.reverse(0);
    private static int firstUnitIndex = (1310720 >>> 176 | 1310720 << ~176 + 1) & ~0;
    private static long firstUnitKey = Long.reverse(5735448317118064264L);
    private static int secondUnitSlot = Integer.reverse(Integer.MIN_VALUE);
    private static int secondUnitIndex = Integer.reverse(-1476395008);
    private static long secondUnitKey = Long.reverse(-6081997105102117240L);
    private static long secondUnitKeyMask = Long.reverse(-2017612633061982208L);
    private static int thirdUnitSlot = (1048576 >>> 211 | 1048576 << -211) & ~0;
    private static int thirdUnitIndex = (23068672 >>> 116 | 23068672 << ~116 + 1) & ~0;
    private static long thirdUnitKey = Long.reverse(5735448317118064264L);
    private static int fourthUnitSlot = 1536 >>> 201 | 1536 << ~201 + 1;
    private static int fourthUnitIndex = Integer.reverse(-402653184);
    private static long fourthUnitKey = Long.reverse(-6081997105102117240L);
    private static long fourthUnitKeyMask = Long.reverse(-2017612633061982208L);
    private static int fifthUnitSlot = Integer.reverse(536870912);
    private static int fifthUnitIndex = Integer.reverse(402653184);
    private static long fifthUnitKey = Long.reverse(-6081997105102117240L);
    private static long fifthUnitKeyMask = Long.reverse(-2017612633061982208L);
    /**
     * baseValue and base come from the same bit pattern, so logBase and powersOfBase use one base.
     * If only one of them changed, formatBytes would choose an index in one base and divide by a
     * power of another.
     */
    private static double baseValue = Double.longBitsToDouble(Long.reverse(2306L));
    /**
     * Language part of the fixed locale that createUnitFormatter uses when useLocale is true;
     * countryIndex and countryKey below give the country part.
     */
    private static int languageIndex = (419430400 >>> 88 | 419430400 << ~88 + 1) & ~0;
    private static long languageKey = Long.reverse(-6081997105102117240L);
    private static long languageKeyMask = Long.reverse(-2017612633061982208L);
    private static int countryIndex = Integer.reverse(1476395008);
    private static long countryKey = Long.reverse(5735448317118064264L);
    /**
     * Start of the powersOfBase loop. Integer.reverse(0) is 0, so every entry from index 0 up is
     * filled.
     */
    private static int guard = Integer.reverse(0);
    private static double base = Double.longBitsToDouble(Long.reverse(2306L));

    static {
        // Both caches must exist before loadEncodedStrings writes ciphertexts into one of them and
        // before any decode call reads or fills the other.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // a() decrypts encodedStrings[index], so the ciphertexts must be in place before any
        // decodeX call below runs.
        loadEncodedStrings();
        // Decoded through cache slot 0. The index is masked first, and the key goes to a()
        // unchanged.
        prefix = decodePrefix(prefixIndex & prefixIndexMask, prefixKey);
        // The two key halves are joined by XOR. The decoded text is used as the DecimalFormat
        // pattern, so text that is not a valid pattern would make class initialization fail here.
        decimalFormat = new DecimalFormat(decodeNumberPattern(numberPatternIndex, numberPatternKey ^ numberPatternKeyMask));
        // Names are gathered in a local array and assigned to the final field only after all five
        // slots are filled. Each call also links its own cache slot, 3 through 7.
        String[] names = new String[unitCount];
        names[firstUnitSlot] = decodeFirstUnit(firstUnitIndex, firstUnitKey);
        names[secondUnitSlot] = decodeSecondUnit(secondUnitIndex, secondUnitKey ^ secondUnitKeyMask);
        names[thirdUnitSlot] = decodeThirdUnit(thirdUnitIndex, thirdUnitKey);
        names[fourthUnitSlot] = decodeFourthUnit(fourthUnitIndex, fourthUnitKey ^ fourthUnitKeyMask);
        names[fifthUnitSlot] = decodeFifthUnit(fifthUnitIndex, fifthUnitKey ^ fifthUnitKeyMask);
        unitNames = names;
        // Computed after the unit names but independent of them; formatBytes divides log10(bytes)
        // by this value to get the unit step.
        logBase = Math.log10(baseValue);
        // Language and country come from slots 8 and 9. This locale is used only when a caller
        // passes useLocale true to createUnitFormatter or formatSize.
        locale = new Locale(decodeLanguage(languageIndex, languageKey ^ languageKeyMask),
                decodeCountry(countryIndex, countryKey));
        // Sized from unitNames so that each unit index has a matching divisor.
        powersOfBase = new double[unitNames.length];
        for (int i = guard; i < powersOfBase.length; i++) {
            powersOfBase[i] = Math.pow(base, i);
        }
    }

    /**
     * Bootstrap for the decode call sites. It looks up a static method of this class whose name is
     * built from bytes and whose descriptor a helper decodes, adapts it with asType to the type
     * the site requests, and wraps it in a MutableCallSite. Any lookup or adaptation failure
     * becomes a RuntimeException.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(SizeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderF.decode("", (byte) 5, 65), SizeFormatter.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The message joins helper text with the requested name and the type's toString, so
            // the failing site can be identified from the message.
            throw new RuntimeException(StringDecoderB.StringDecoder1("", (byte) 5, 66) + methodName + StringDecoderC4.unpack("", (byte) 5, 66) + methodType.toString(), e);
        }
    }

    /**
     * Joins hour, minute and second from the TimeFormatter with two decoded separators (slots 10
     * and 11). The numbers are appended exactly as the getters return them.
     */
    public static String formatTime(TimeFormatter timeFormatter) {
        return timeFormatter.getHour() + decodeTimeFirstSeparator(timeFirstSeparatorIndex, timeFirstSeparatorKey ^ timeFirstSeparatorKeyMask)
                + timeFormatter.getMinute() + decodeTimeSecondSeparator(timeSecondSeparatorIndex, timeSecondSeparatorKey)
                + timeFormatter.getSecond();
    }

    // Resolved by name from the bootstrap method; decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two fixed constants, and the eight bytes of the result,
        // most significant first, become the DES key.
        long keyBits = key ^ 0x27L ^ 0xf9215d86db5952c5L;
        // The key only matters on the first call for an index; once the entry is cached, the key
        // argument is ignored.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and SecretKeyFactory are obtained for each decryption. A lookup
                // failure is replaced by a RuntimeException with a decoded message, and the
                // original exception is not attached.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB2.unscramble("", (byte) 125, 69));
            }
            // The key comes from processCipherKey, and the IV is a fixed eight-byte array, so the
            // same index and key always decrypt the same ciphertext the same way.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(processCipherKey(keyBits))),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8. Checked exceptions
            // from init and doFinal propagate out of this method, and the decodeX methods rethrow
            // them without wrapping.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Splits a long into eight bytes, most significant first; for example, 0x0102030405060708L
     * gives {1, 2, 3, 4, 5, 6, 7, 8}.
     */
    private static byte[] processCipherKey(long xorValue) {
        byte[] keyBytes = new byte[8];

        // The top byte needs only the unsigned shift down by 56.
        keyBytes[0] = (byte)(int)(xorValue >>> 56);

        for(int i = 1; i < 8; ++i) {
            // Shifting left by i*8 drops the i higher bytes, then >>> 56 brings byte i to the low
            // position. For i = 1 and the example above, the left shift leaves 0x0203040506070800,
            // and the right shift yields 2.
            keyBytes[i] = (byte)(int)(xorValue << i * 8 >>> 56);
        }

        return keyBytes;
    }

    /**
     * Converts value into a TimeFormatter and renders it with formatUnits. The single flag picks
     * both the locale (fixed when true, default when false) and the field order (day first when
     * true, month first when false).
     */
    public static String formatSize(long value, boolean useLocale) {
        TimeFormatter infoHolder = createUnitFormatter(value, useLocale);
        return formatUnits(infoHolder, useLocale);
    }

    /**
     * Runs once, from the static block, and fills encodedStrings with ciphertexts from helper
     * lookups before any decryption is attempted.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = 1253397672571050453L;
            // Built from keySeed and the same constant that a() XORs in; the cipher initialized
            // below uses these key bytes.
            long keyBits = keySeed ^ 0xf9215d86db5952c5L;
            // A failure to obtain the cipher or key factory here is caught at the end of the
            // method and rethrown unchanged.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(processCipherKey(keyBits))),
                    new IvParameterSpec(new byte[8]));
            // Only the first round runs; the other cases are never reached.
            int rounds = 1;
            // With rounds fixed at 1, round takes only the value 0.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each entry comes from a helper call with the same byte argument and a
                        // small selector value; positions 0 through 26 are written, in order.
                        encodedStrings[0] = StringVault.unscramble("", (byte) 82, 69);
                        encodedStrings[1] = StringPool.reveal("", (byte) 82, 70);
                        encodedStrings[2] = StringStore.unscramble("", (byte) 82, 69);
                        encodedStrings[3] = StringArchive.unscramble("", (byte) 82, 69);
                        encodedStrings[4] = StringLedger.unmask("", (byte) 82, 67);
                        encodedStrings[5] = StringCatalog.unscramble("", (byte) 82, 69);
                        encodedStrings[6] = StringRegistry.restore("", (byte) 82, 68);
                        encodedStrings[7] = StringArchive.unpack("", (byte) 82, 66);
                        encodedStrings[8] = StringDepot.restore("", (byte) 82, 68);
                        encodedStrings[9] = StringBank.decode("", (byte) 82, 65);
                        encodedStrings[10] = StringReserve.reveal("", (byte) 82, 70);
                        encodedStrings[11] = StringTable.unscramble("", (byte) 82, 69);
                        encodedStrings[12] = StringLibrary.unscramble("", (byte) 82, 69);
                        encodedStrings[13] = StringSource.unscramble("", (byte) 82, 69);
                        encodedStrings[14] = StringSupply.reveal("", (byte) 82, 70);
                        encodedStrings[15] = StringStock.decode("", (byte) 82, 65);
                        encodedStrings[16] = StringLibrary.unscramble("", (byte) 82, 69);
                        encodedStrings[17] = StringHoard.unpack("", (byte) 82, 66);
                        encodedStrings[18] = StringCrate.restore("", (byte) 82, 68);
                        encodedStrings[19] = StringCrate.unmask("", (byte) 82, 67);
                        encodedStrings[20] = StringReserve.restore("", (byte) 82, 68);
                        encodedStrings[21] = StringDecoderB.unscramble("", (byte) 82, 69);
                        encodedStrings[22] = StringStock.unpack("", (byte) 82, 66);
                        encodedStrings[23] = StringTable.unpack("", (byte) 82, 66);
                        encodedStrings[24] = StringCrate.decode("", (byte) 82, 65);
                        encodedStrings[25] = StringDecoderC4.unmask("", (byte) 82, 67);
                        encodedStrings[26] = StringChest.restore("", (byte) 82, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringCatalog.unmask("", (byte) 82, 67);
                        encodedStrings[1] = StringStock.decode("", (byte) 82, 65);
                        encodedStrings[2] = StringDecoderC4.unpack("", (byte) 82, 66);
                        encodedStrings[3] = StringLibrary.unscramble("", (byte) 82, 69);
                        encodedStrings[4] = StringDepot.decode("", (byte) 82, 65);
                        encodedStrings[5] = StringDecoderB.unscramble("", (byte) 82, 69);
                        encodedStrings[6] = StringStore.reveal("", (byte) 82, 70);
                        encodedStrings[7] = StringDecoderB.unscramble("", (byte) 82, 69);
                        encodedStrings[8] = StringLocker.reveal("", (byte) 82, 70);
                        encodedStrings[9] = StringDecoderC4.unscramble("", (byte) 82, 69);
                        encodedStrings[10] = StringDecoderF.unpack("", (byte) 82, 66);
                        encodedStrings[11] = StringChest.unscramble("", (byte) 82, 69);
                        encodedStrings[12] = StringVault.reveal("", (byte) 82, 70);
                        encodedStrings[13] = StringCellar.unpack("", (byte) 82, 66);
                        encodedStrings[14] = StringPool.restore("", (byte) 82, 68);
                        encodedStrings[15] = StringSource.unpack("", (byte) 82, 66);
                        encodedStrings[16] = StringCrate.unmask("", (byte) 82, 67);
                        encodedStrings[17] = StringSource.decode("", (byte) 82, 65);
                        encodedStrings[18] = StringTable.unscramble("", (byte) 82, 69);
                        encodedStrings[19] = StringSafe.unmask("", (byte) 82, 67);
                        encodedStrings[20] = StringSafe.unmask("", (byte) 82, 67);
                        encodedStrings[21] = StringStock.unscramble("", (byte) 82, 69);
                        encodedStrings[22] = StringBank.unpack("", (byte) 82, 66);
                        encodedStrings[23] = StringCatalog.restore("", (byte) 82, 68);
                        encodedStrings[24] = StringVault.decode("", (byte) 82, 65);
                        encodedStrings[25] = StringBundle.unmask("", (byte) 82, 67);
                        encodedStrings[26] = StringPool.unscramble("", (byte) 82, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringLibrary.unmask("", (byte) 82, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringSafe.unpack("", (byte) 82, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrown without wrapping. Because this runs inside the static initializer, the
            // class fails to initialize, and later uses of the class fail as well, as the JVM does
            // for any class whose initializer threw.
            throw rethrow(thrown);
        }
    }

    /**
     * Date only. With includeComma true the order is day, month, year, using slots 12 and 13; with
     * false it is month, day, year, using slots 14 and 15. Each order has its own separator
     * strings.
     */
    public static String formatUnitsShort(TimeFormatter infoHolder, boolean includeComma) {
        return includeComma
                ? infoHolder.getDay() + decodeShortDayLeadingFirstSeparator(shortDayLeadingFirstSeparatorIndex & shortDayLeadingFirstSeparatorIndexMask, shortDayLeadingFirstSeparatorKey)
                + infoHolder.getMonth() + decodeShortDayLeadingSecondSeparator(shortDayLeadingSecondSeparatorIndex, shortDayLeadingSecondSeparatorKey)
                + infoHolder.getYear()
                : infoHolder.getMonth() + decodeShortMonthLeadingFirstSeparator(shortMonthLeadingFirstSeparatorIndex, shortMonthLeadingFirstSeparatorKey)
                + infoHolder.getDay() + decodeShortMonthLeadingSecondSeparator(shortMonthLeadingSecondSeparatorIndex, shortMonthLeadingSecondSeparatorKey)
                + infoHolder.getYear();
    }

    /**
     * For a count between b^k and b^(k+1) - 1, where b is the shared base, the count is shown as a
     * number between 1 and b followed by the unit name at index k.
     */
    public static String formatBytes(long bytes) {
        // log10 of 0 is negative infinity and of a negative number is NaN, so neither gives a
        // usable unit index; such counts return the decoded zero-size text from slot 16 instead.
        if (bytes <= 0L) {
            return decodeZeroSize(zeroSizeIndex, zeroSizeKey);
        }
        // When b^k <= bytes < b^(k+1), the ratio lies in [k, k+1) and the int cast truncates it to
        // k. Counts from 1 up to b - 1 get index 0, whose divisor is b^0 = 1.
        int unitIndex = (int) (Math.log10(bytes) / logBase);
        // Dividing by b^k scales the count into the range [1, b) for display.
        double value = (double) bytes / powersOfBase[unitIndex];
        // The result is the number, the separator from slot 17, then the unit name. unitIndex must
        // be below unitNames.length for both this lookup and the powersOfBase lookup above.
        return decimalFormat.format(value) + decodeSizeSeparator(sizeSeparatorIndex, sizeSeparatorKey ^ sizeSeparatorKeyMask) + unitNames[unitIndex];
    }

    /**
     * Full date and time in six fields. With includeComma true the order is day, month, year,
     * hour, minute, second; with false it is month, day, year, then the same time order. The five
     * separators of each branch come from slots 18 to 22 and 23 to 27 respectively.
     */
    public static String formatUnits(TimeFormatter infoHolder, boolean includeComma) {
        return includeComma
                ? infoHolder.getDay() + decodeDayLeadingFirstSeparator(dayLeadingFirstSeparatorIndex, dayLeadingFirstSeparatorKey)
                + infoHolder.getMonth() + decodeDayLeadingSecondSeparator(dayLeadingSecondSeparatorIndex, dayLeadingSecondSeparatorKey)
                + infoHolder.getYear() + decodeDayLeadingThirdSeparator(dayLeadingThirdSeparatorIndex, dayLeadingThirdSeparatorKey ^ dayLeadingThirdSeparatorKeyMask)
                + infoHolder.getHour() + decodeDayLeadingFourthSeparator(dayLeadingFourthSeparatorIndex, dayLeadingFourthSeparatorKey)
                + infoHolder.getMinute() + decodeDayLeadingFifthSeparator(dayLeadingFifthSeparatorIndex, dayLeadingFifthSeparatorKey ^ dayLeadingFifthSeparatorKeyMask)
                + infoHolder.getSecond()
                : infoHolder.getMonth() + decodeMonthLeadingFirstSeparator(monthLeadingFirstSeparatorIndex, monthLeadingFirstSeparatorKey)
                + infoHolder.getDay() + decodeMonthLeadingSecondSeparator(monthLeadingSecondSeparatorIndex & monthLeadingSecondSeparatorIndexMask, monthLeadingSecondSeparatorKey)
                + infoHolder.getYear() + decodeMonthLeadingThirdSeparator(monthLeadingThirdSeparatorIndex & monthLeadingThirdSeparatorIndexMask, monthLeadingThirdSeparatorKey)
                + infoHolder.getHour() + decodeMonthLeadingFourthSeparator(monthLeadingFourthSeparatorIndex, monthLeadingFourthSeparatorKey)
                + infoHolder.getMinute() + decodeMonthLeadingFifthSeparator(monthLeadingFifthSeparatorIndex, monthLeadingFifthSeparatorKey ^ monthLeadingFifthSeparatorKeyMask)
                + infoHolder.getSecond();
    }

    /**
     * Wraps the millisecond value with either the fixed locale decoded at class load or the JVM's
     * default locale, read at the time of the call.
     */
    public static TimeFormatter createUnitFormatter(long valueInMillis, boolean useLocale) {
        return new TimeFormatter(valueInMillis, useLocale ? locale : Locale.getDefault());
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, leaves here
     * unwrapped. The RuntimeException return type lets callers write throw rethrow(x), which the
     * compiler accepts as ending the statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the prefix text through the call site in slot 0. On first use it links a site by
     * running the bootstrap method with a lookup of this class, a name argument and the (int,
     * long)String type, then stores the linkage, or the LinkageError raised while linking, for
     * every later call.
     */
    private static String decodePrefix(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(0);

        // A null slot means no thread has linked this site yet. Two threads may both link it, and
        // store keeps only the first result.
        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                // CallSiteLinkage.bootstrap checks that the bootstrap returns a CallSite whose
                // target has exactly siteType, and throws otherwise.
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(0, callSite, null);
            } catch (LinkageError error) {
                // The error is stored instead of being retried, so each later call gets the same
                // LinkageError back from get().
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(0, null, error);
            }
        }

        try {
            // invokeExact requires the call shape to match the site type exactly, so the int and
            // long arguments and the (String) cast on the result must stay as written.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any failure, including the checked crypto exceptions a() declares, is rethrown
            // without wrapping.
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * The bootstrap handle is cached in slot 1 and shared by every decodeX method. If it cannot be
     * found, the stored error is thrown from get() for every decode site that needs it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(1);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(1,
                        MethodHandles.lookup().findStatic(SizeFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is checked and is not a LinkageError, so
                // toLinkageError maps it to the matching error before it is stored.
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(1, null, CallSiteLinkageCache.CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(1, null, error);
            }
        }

        // Either returns the handle or throws the stored LinkageError, which the calling decodeX
        // method catches and stores in its own slot.
        return (MethodHandle) linkage.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape that the handle found in bootstrapHandle
     * must have, matching the three arguments CallSiteLinkage.bootstrap passes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The type every decode site is linked with, the same shape as a(int, long) returning String.
     * CallSiteLinkage.bootstrap rejects a site whose target type differs from it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking scheme as decodePrefix, on slot 2; the result becomes the DecimalFormat
     * pattern.
     */
    private static String decodeNumberPattern(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(2);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(2, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Same linking scheme on slot 3; the result fills names[firstUnitSlot] in the static block.
     */
    private static String decodeFirstUnit(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(3);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(3, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 4; the result fills names[secondUnitSlot]. Its key reaches here already combined with
     * its mask.
     */
    private static String decodeSecondUnit(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(4);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(4, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 5; the result fills names[thirdUnitSlot].
     */
    private static String decodeThirdUnit(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(5);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(5, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 6; the result fills names[fourthUnitSlot], with its key combined by XOR before the
     * call.
     */
    private static String decodeFourthUnit(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(6);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(6, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 7; the result fills names[fifthUnitSlot], the last unit assigned before unitNames is
     * published.
     */
    private static String decodeFifthUnit(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(7);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(7, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 8; the result becomes the language argument of the fixed Locale.
     */
    private static String decodeLanguage(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(8);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(8, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 9; the result becomes the country argument of the fixed Locale.
     */
    private static String decodeCountry(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(9);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(9, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 10; formatTime places this text between hour and minute.
     */
    private static String decodeTimeFirstSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(10);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(10, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 11; formatTime places this text between minute and second.
     */
    private static String decodeTimeSecondSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(11);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(11, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 12; the first separator of the day-first short date, called with an index already ANDed
     * with its mask.
     */
    private static String decodeShortDayLeadingFirstSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(12);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(12, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 13; the second separator of the day-first short date, placed between month and year.
     */
    private static String decodeShortDayLeadingSecondSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(13);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(13, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 14; the first separator of the month-first short date.
     */
    private static String decodeShortMonthLeadingFirstSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(14);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(14, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 15; the second separator of the month-first short date, placed between day and year.
     */
    private static String decodeShortMonthLeadingSecondSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(15);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(15, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 16; formatBytes returns this text unchanged for zero or negative counts.
     */
    private static String decodeZeroSize(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(16);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(16, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 17; formatBytes places this text between the number and the unit name.
     */
    private static String decodeSizeSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(17);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(17, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 18; the day-first full date's separator between day and month.
     */
    private static String decodeDayLeadingFirstSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(18);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(18, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 19; the day-first full date's separator between month and year.
     */
    private static String decodeDayLeadingSecondSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(19);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(19, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 20; the day-first full date's separator between year and hour.
     */
    private static String decodeDayLeadingThirdSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(20);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(20, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 21; the day-first full date's separator between hour and minute.
     */
    private static String decodeDayLeadingFourthSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(21);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(21, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 22; the day-first full date's separator between minute and second.
     */
    private static String decodeDayLeadingFifthSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(22);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(22, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(22, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 23; the month-first full date's separator between month and day.
     */
    private static String decodeMonthLeadingFirstSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(23);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(23, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 24; the month-first full date's separator between day and year, called with a masked
     * index.
     */
    private static String decodeMonthLeadingSecondSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(24);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(24, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(24, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 25; the month-first full date's separator between year and hour, also with a masked
     * index.
     */
    private static String decodeMonthLeadingThirdSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(25);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(25, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(25, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 26; the month-first full date's separator between hour and minute.
     */
    private static String decodeMonthLeadingFourthSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(26);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(26, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(26, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Slot 27, the highest slot in the cache; the month-first full date's separator between minute
     * and second.
     */
    private static String decodeMonthLeadingFifthSeparator(int index, long key) {
        CallSiteLinkageCache.CallSiteLinkage linkage = CallSiteLinkageCache.cache.get(27);

        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType siteType = stringSiteType();
                Object callSite = CallSiteLinkageCache.CallSiteLinkage.bootstrap(handle, lookup, "", siteType);
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(27, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkageCache.CallSiteLinkage.store(27, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkageCache.CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * One slot per linked item: 0 prefix, 1 bootstrap handle, 2 number pattern, 3 to 7 unit names,
     * 8 and 9 locale parts, 10 and 11 time separators, 12 to 15 short-date separators, 16
     * zero-size text, 17 size separator, 18 to 27 full-date separators.
     */
    private static final class CallSiteLinkageCache {

        /**
         * Twenty-eight entries matches the highest slot used, 27. An AtomicReferenceArray lets
         * threads read and set a slot without locking.
         */
        static final AtomicReferenceArray<CallSiteLinkageCache.CallSiteLinkage> cache = new AtomicReferenceArray<>(28);

        /**
         * Holds either a linked value or the error raised while linking it; get() decides which
         * one the caller sees.
         */
        private static final class CallSiteLinkage {

            private final Object value;
            private final LinkageError error;

            private CallSiteLinkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            /**
             * compareAndSet from null lets only the first stored linkage win. A thread that lost
             * the race gets the winner's entry back, so all threads use one linkage per slot even
             * if several ran the bootstrap.
             */
            static CallSiteLinkageCache.CallSiteLinkage store(int slot, Object callSite, LinkageError error) {
                CallSiteLinkageCache.cache.compareAndSet(slot, null, new CallSiteLinkageCache.CallSiteLinkage(callSite, error));
                return CallSiteLinkageCache.cache.get(slot);
            }

            /**
             * A stored error takes precedence, so a slot that failed to link fails every later
             * call with the same error object.
             */
            Object get() {
                if (this.error != null) {
                    throw this.error;
                } else {
                    return this.value;
                }
            }

            /**
             * args are passed to the bootstrap in order (lookup, name, type), and args[2] must be
             * the requested MethodType because the new site's target type is compared with it.
             */
            static Object bootstrap(MethodHandle bootstrap, Object... args) {
                try {
                    Object callSite = bootstrap.invokeWithArguments(args);
                    // A bootstrap that returns something other than a CallSite is rejected here,
                    // before its target is ever read.
                    if (!(callSite instanceof CallSite)) {
                        throw new ClassCastException();
                    } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return callSite;
                    }
                } catch (Error error) {
                    // Errors, including LinkageError subclasses, pass through unchanged; any other
                    // throwable is wrapped in BootstrapMethodError with the original as its cause.
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            /**
             * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes
             * it, and passes the result through MethodHandles.identity for the Class in args[2],
             * which converts the result to that type.
             */
            static Object constant(MethodHandle bootstrap, Object... args) {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }

                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            /**
             * If the reflective failure already carries a LinkageError as its cause, that error is
             * returned as it is.
             */
            static LinkageError toLinkageError(ReflectiveOperationException exception) {
                if (exception.getCause() instanceof LinkageError) {
                    return (LinkageError) exception.getCause();
                } else {
                    // IncompatibleClassChangeError is the default. The checks below run in order
                    // and each match replaces the previous choice, so the last matching type wins.
                    LinkageError fallback = new IncompatibleClassChangeError(exception.getMessage());
                    if (exception instanceof IllegalAccessException) {
                        fallback = new IllegalAccessError(exception.getMessage());
                    }

                    if (exception instanceof NoSuchMethodException) {
                        fallback = new NoSuchMethodError(exception.getMessage());
                    }

                    if (exception instanceof NoSuchFieldException) {
                        fallback = new NoSuchFieldError(exception.getMessage());
                    }

                    // The cause is the underlying cause when one exists, otherwise the reflective
                    // exception itself, so the original failure stays reachable from the error.
                    fallback.initCause(exception.getCause() == null ? exception : exception.getCause());
                    return fallback;
                }
            }

            /**
             * Same unchecked throw as the outer rethrow; each decodeX method's catch block uses it
             * to pass failures on unchanged.
             */
            static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
                throw (T) exception;
            }
        }
    }
}
