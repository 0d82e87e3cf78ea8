/*
 * Formats second counts and timestamps into text, and recovers every separator, unit name, number
 * pattern and locale code at run time from a table of Base64 DES ciphertexts. The static
 * initializer sizes the tables, fills the ciphertext slots through initStrings, and then builds
 * the DecimalFormat, five unit names and the Locale through numbered linkString helpers. Each
 * helper lazily links a MutableCallSite through a cached bootstrap handle whose target is the
 * caching decrypt method a, then invokes it with an id and a seed. format scales a count to a
 * power of a base, and formatFull, formatTimeOnly and formatDateOnly join ElapsedTimeFormatter
 * parts with decrypted separators. The field initializers and the static block must finish before
 * any public method runs.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DurationFormatter {
    /**
     * Each Index/Key pair names a ciphertext slot and the seed passed to the decrypt method for
     * it. Where a Mask field sits next to a pair, the caller combines them at the call: XOR for
     * long keys and AND for int indexes. The stored field on its own is therefore not the argument
     * actually passed.
     */
    private static int zeroIndex = (0 >>> 26 | 0 << -26) & ~0;
    private static long zeroKey = Long.reverse(3832423246739053157L);
    private static int separatorIndex;
    private static long separatorKey;
    private static int fullDetailedAfterHourIndex;
    private static long fullDetailedAfterHourKey;
    private static long fullDetailedAfterHourKeyMask;
    private static int fullDetailedAfterDayIndex;
    private static long fullDetailedAfterDayKey;
    private static int fullDetailedAfterYearIndex;
    private static long fullDetailedAfterYearKey;
    private static int fullDetailedAfterTimeIndex;
    private static long fullDetailedAfterTimeKey;
    private static long fullDetailedAfterTimeKeyMask;
    private static int fullDetailedAfterShortIndex;
    private static long fullDetailedAfterShortKey;
    private static long fullDetailedAfterShortKeyMask;
    private static int fullPlainAfterDayIndex;
    private static long fullPlainAfterDayKey;
    private static long fullPlainAfterDayKeyMask;
    private static int fullPlainAfterHourIndex;
    private static long fullPlainAfterHourKey;
    private static long fullPlainAfterHourKeyMask;
    private static int fullPlainAfterYearIndex;
    private static long fullPlainAfterYearKey;
    private static long fullPlainAfterYearKeyMask;
    private static int fullPlainAfterTimeIndex;
    private static int fullPlainAfterTimeIndexMask;
    private static long fullPlainAfterTimeKey;
    private static int fullPlainAfterShortIndex;
    private static int fullPlainAfterShortIndexMask;
    private static long fullPlainAfterShortKey;
    private static int timeDetailedAfterHourIndex;
    private static long timeDetailedAfterHourKey;
    private static long timeDetailedAfterHourKeyMask;
    private static int timeDetailedAfterDayIndex;
    private static int timeDetailedAfterDayIndexMask;
    private static long timeDetailedAfterDayKey;
    private static int timePlainAfterDayIndex;
    private static long timePlainAfterDayKey;
    private static long timePlainAfterDayKeyMask;
    private static int timePlainAfterHourIndex;
    private static int timePlainAfterHourIndexMask;
    private static long timePlainAfterHourKey;
    private static int dateAfterTimeIndex;
    private static long dateAfterTimeKey;
    private static long dateAfterTimeKeyMask;
    private static int dateAfterShortIndex;
    private static long dateAfterShortKey;
    private static long dateAfterShortKeyMask;
    /**
     * Sets the length of decryptedCache, so every id passed to a must be below it or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int cacheSize;
    /**
     * Sets the length of encryptedStrings. initStrings writes slots 0 through 26, so this length
     * must be at least 27 or class initialization fails.
     */
    private static int encryptedCount;
    private static int decodedNameIndex;
    private static long decodedNameKey;
    private static long decodedNameKeyMask;
    private static int decimalPatternIndex;
    private static int decimalPatternIndexMask;
    private static long decimalPatternKey;
    /**
     * Length of both unitNames and powers. format indexes both arrays with the same computed
     * exponent, so it bounds the largest count that format can render.
     */
    private static int unitCount;
    /**
     * The five Slot fields choose where each decrypted unit name lands in the names array built in
     * the static block. A duplicate slot would overwrite an earlier name and leave another
     * position null.
     */
    private static int firstUnitSlot;
    private static int firstUnitIndex;
    private static long firstUnitKey;
    private static long firstUnitKeyMask;
    private static int secondUnitSlot;
    private static int secondUnitIndex;
    private static long secondUnitKey;
    private static long secondUnitKeyMask;
    private static int thirdUnitSlot;
    private static int thirdUnitIndex;
    private static long thirdUnitKey;
    private static long thirdUnitKeyMask;
    private static int fourthUnitSlot;
    private static int fourthUnitIndex;
    private static long fourthUnitKey;
    private static long fourthUnitKeyMask;
    private static int fifthUnitSlot;
    private static int fifthUnitIndex;
    private static long fifthUnitKey;
    private static long fifthUnitKeyMask;
    /**
     * Its log10 becomes logDivisor. base is set from the same expression, and format needs the two
     * to match so that the scaled value stays between 1 and base.
     */
    private static double unitBase;
    private static int languageIndex;
    private static long languageKey;
    private static long languageKeyMask;
    private static int countryIndex;
    private static long countryKey;
    /**
     * Starting exponent for the loop that fills powers. Any entry below it stays 0.0, and format
     * would then divide by zero for counts in that range.
     */
    private static int firstPower;
    private static double base;
    /**
     * Assigned inside initStrings, where it is XORed with a constant to derive an 8-byte key.
     */
    private static long keySeed;
    /**
     * Memo of plaintexts indexed by id. A null entry means a has not yet decrypted that slot, and
     * each later call returns the stored String.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext for each id, written once by initStrings and read by a on the first
     * request for that id.
     */
    private static String[] encryptedStrings;
    /**
     * Unit suffixes ordered by exponent: entry i is appended when the scaled value was divided by
     * base to the power i.
     */
    private static final String[] unitNames;
    /**
     * Precomputed log10(unitBase), so format turns log10(seconds) into a logarithm in that base
     * with one division.
     */
    private static final double logDivisor;
    /**
     * Table of base raised to each exponent, filled by the loop at the end of the static block and
     * used as the divisor in format.
     */
    private static final double[] powers;
    private static final String decodedName;
    /**
     * Built from a decrypted language code and a decrypted country code. createFormatter hands it
     * out only when detailed is true.
     */
    private static final Locale locale;
    /**
     * Its pattern comes from a decrypted string, so any change to the number layout goes through
     * the ciphertext table rather than this line.
     */
    private static final DecimalFormat decimalFormat;

    static {
        // None of the fields assigned in this block is reassigned later in the class, except
        // keySeed, which initStrings sets.
        separatorIndex = 67108864 >>> 250 | 67108864 << ~250 + 1;
        separatorKey = Long.reverse(3832423246739053157L);
        fullDetailedAfterHourIndex = Integer.reverse(1073741824);
        fullDetailedAfterHourKey = Long.reverse(6138266255952747109L);
        fullDetailedAfterHourKeyMask = Long.reverse(6917529027641081856L);
        fullDetailedAfterDayIndex = 201326592 >>> 218 | 201326592 << ~218 + 1;
        fullDetailedAfterDayKey = Long.reverse(3832423246739053157L);
        fullDetailedAfterYearIndex = Integer.reverse(536870912);
        fullDetailedAfterYearKey = Long.reverse(3832423246739053157L);
        fullDetailedAfterTimeIndex = (640 >>> 7 | 640 << ~7 + 1) & ~0;
        fullDetailedAfterTimeKey = Long.reverse(6138266255952747109L);
        fullDetailedAfterTimeKeyMask = Long.reverse(6917529027641081856L);
        fullDetailedAfterShortIndex = Integer.reverse(1610612736);
        fullDetailedAfterShortKey = Long.reverse(6138266255952747109L);
        fullDetailedAfterShortKeyMask = Long.reverse(6917529027641081856L);
        fullPlainAfterDayIndex = Integer.reverse(-536870912);
        fullPlainAfterDayKey = Long.reverse(6138266255952747109L);
        fullPlainAfterDayKeyMask = Long.reverse(6917529027641081856L);
        fullPlainAfterHourIndex = Integer.reverse(268435456);
        fullPlainAfterHourKey = Long.reverse(6138266255952747109L);
        fullPlainAfterHourKeyMask = Long.reverse(6917529027641081856L);
        fullPlainAfterYearIndex = Integer.reverse(-1879048192);
        fullPlainAfterYearKey = Long.reverse(6138266255952747109L);
        fullPlainAfterYearKeyMask = Long.reverse(6917529027641081856L);
        fullPlainAfterTimeIndex = 5120 >>> 41 | 5120 << -41;
        fullPlainAfterTimeIndexMask = Integer.reverse(-1);
        fullPlainAfterTimeKey = Long.reverse(3832423246739053157L);
        fullPlainAfterShortIndex = (176 >>> 164 | 176 << -164) & ~0;
        fullPlainAfterShortIndexMask = Integer.reverse(-1);
        fullPlainAfterShortKey = Long.reverse(3832423246739053157L);
        timeDetailedAfterHourIndex = (393216 >>> 15 | 393216 << ~15 + 1) & ~0;
        timeDetailedAfterHourKey = Long.reverse(6138266255952747109L);
        timeDetailedAfterHourKeyMask = Long.reverse(6917529027641081856L);
        timeDetailedAfterDayIndex = 26 >>> 193 | 26 << ~193 + 1;
        timeDetailedAfterDayIndexMask = (-1 >>> 171 | -1 << ~171 + 1) & ~0;
        timeDetailedAfterDayKey = Long.reverse(3832423246739053157L);
        timePlainAfterDayIndex = Integer.reverse(1879048192);
        timePlainAfterDayKey = Long.reverse(6138266255952747109L);
        timePlainAfterDayKeyMask = Long.reverse(6917529027641081856L);
        timePlainAfterHourIndex = (3932160 >>> 210 | 3932160 << ~210 + 1) & ~0;
        timePlainAfterHourIndexMask = -1 >>> 7 | -1 << -7;
        timePlainAfterHourKey = Long.reverse(3832423246739053157L);
        dateAfterTimeIndex = (32768 >>> 171 | 32768 << -171) & ~0;
        dateAfterTimeKey = Long.reverse(6138266255952747109L);
        dateAfterTimeKeyMask = Long.reverse(6917529027641081856L);
        dateAfterShortIndex = (-2013265920 >>> 251 | -2013265920 << -251) & ~0;
        dateAfterShortKey = Long.reverse(6138266255952747109L);
        dateAfterShortKeyMask = Long.reverse(6917529027641081856L);
        cacheSize = Integer.reverse(-671088640);
        encryptedCount = Integer.reverse(-671088640);
        decodedNameIndex = -1879048192 >>> 187 | -1879048192 << -187;
        decodedNameKey = Long.reverse(6138266255952747109L);
        decodedNameKeyMask = Long.reverse(6917529027641081856L);
        decimalPatternIndex = Integer.reverse(-939524096);
        decimalPatternIndexMask = -1 >>> 57 | -1 << -57;
        decimalPatternKey = Long.reverse(3832423246739053157L);
        unitCount = 41943040 >>> 87 | 41943040 << -87;
        firstUnitSlot = (0 >>> 86 | 0 << -86) & ~0;
        firstUnitIndex = (167772160 >>> 247 | 167772160 << ~247 + 1) & ~0;
        firstUnitKey = Long.reverse(6138266255952747109L);
        firstUnitKeyMask = Long.reverse(6917529027641081856L);
        secondUnitSlot = Integer.reverse(Integer.MIN_VALUE);
        secondUnitIndex = Integer.reverse(-1476395008);
        secondUnitKey = Long.reverse(6138266255952747109L);
        secondUnitKeyMask = Long.reverse(6917529027641081856L);
        thirdUnitSlot = Integer.reverse(1073741824);
        thirdUnitIndex = (92274688 >>> 182 | 92274688 << ~182 + 1) & ~0;
        thirdUnitKey = Long.reverse(6138266255952747109L);
        thirdUnitKeyMask = Long.reverse(6917529027641081856L);
        fourthUnitSlot = Integer.reverse(-1073741824);
        fourthUnitIndex = 46 >>> 193 | 46 << ~193 + 1;
        fourthUnitKey = Long.reverse(6138266255952747109L);
        fourthUnitKeyMask = Long.reverse(6917529027641081856L);
        fifthUnitSlot = Integer.reverse(536870912);
        fifthUnitIndex = Integer.reverse(402653184);
        fifthUnitKey = Long.reverse(6138266255952747109L);
        fifthUnitKeyMask = Long.reverse(6917529027641081856L);
        unitBase = Double.longBitsToDouble(Long.reverse(2306L));
        languageIndex = (12800 >>> 9 | 12800 << ~9 + 1) & ~0;
        languageKey = Long.reverse(6138266255952747109L);
        languageKeyMask = Long.reverse(6917529027641081856L);
        countryIndex = (212992 >>> 109 | 212992 << -109) & ~0;
        countryKey = Long.reverse(3832423246739053157L);
        firstPower = 0 >>> 144 | 0 << -144;
        base = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before initStrings writes into encryptedStrings and before the
        // first decrypt reads decryptedCache.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must come before any linkString call. a Base64-decodes encryptedStrings[id], and a slot
        // still null there would throw during class initialization.
        initStrings();
        // This is the first linkString call, so it also creates and caches the bootstrap handle in
        // cell 1 and links cell 0.
        decodedName = linkString0(decodedNameIndex, decodedNameKey ^ decodedNameKeyMask);
        decimalFormat = new DecimalFormat(linkString1(decimalPatternIndex & decimalPatternIndexMask, decimalPatternKey));
        // Filled through a local array and then assigned once to the final field. Each Slot field
        // decides the position and each Index/Key pair decides the text.
        String[] names = new String[unitCount];
        names[firstUnitSlot] = linkString2(firstUnitIndex, firstUnitKey ^ firstUnitKeyMask);
        names[secondUnitSlot] = linkString3(secondUnitIndex, secondUnitKey ^ secondUnitKeyMask);
        names[thirdUnitSlot] = linkString4(thirdUnitIndex, thirdUnitKey ^ thirdUnitKeyMask);
        names[fourthUnitSlot] = linkString5(fourthUnitIndex, fourthUnitKey ^ fourthUnitKeyMask);
        names[fifthUnitSlot] = linkString6(fifthUnitIndex, fifthUnitKey ^ fifthUnitKeyMask);
        unitNames = names;
        // As a worked example, take a base of 10: logDivisor is 1, and 4500 seconds gives log10
        // 3.65, so format picks exponent 3 and divides by 1000.
        logDivisor = Math.log10(unitBase);

        // Locale takes the language first and the country second. Swapping the two decrypted parts
        // would build a different locale without any error.
        locale = new Locale(linkString7(languageIndex, languageKey ^ languageKeyMask), linkString8(countryIndex, countryKey));
        // Sized to match unitNames, so every exponent that has a name also has a divisor.
        powers = new double[unitNames.length];

        // Each entry is base to the power i, computed by Math.pow; with a base of 10, entries 0 to
        // 2 would be 1, 10 and 100.
        for (int i = firstPower; i < powers.length; i++) {
            powers[i] = Math.pow(base, i);
        }
    }

    // Decrypts the string at the given index once and caches it; the call-site bootstrap looks this method up by name.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two constants by XOR, so the same id decrypts correctly
        // only with the seed its call site supplies.
        long key = seed ^ 6L ^ 0x4bbf98337f6e9f95L;
        // Only the first request for an id builds a cipher and decrypts; later requests for that
        // id skip straight to the cached String.
        if (decryptedCache[id] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(final Exception e) {
                // A failure to obtain either the Cipher or the SecretKeyFactory becomes a
                // RuntimeException with a decoded message, and the original exception is dropped.
                throw new RuntimeException(StringDecoderA.decode("", (byte) 69, 68));
            }

            // The key is split big-endian. rawKey[0] is the top byte and rawKey[i] is byte i
            // counted from the top; for example, 0x0102030405060708 gives the bytes 01 through 08.
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);

            // Shifting left by i*8 discards the higher bytes, and the unsigned shift right by 56
            // brings byte i down to the low 8 bits.
            for (int i = 1; i < 8; i++) rawKey[i] = (byte) (key << (i * 8) >>> 56);
            // DESKeySpec reads the first 8 bytes of rawKey. A key that yields the wrong plaintext
            // usually surfaces as BadPaddingException from doFinal.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded, decrypted and read as UTF-8. A decode or padding
            // failure propagates out of a, and nothing is cached for that id.
            decryptedCache[id] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])),
                    StandardCharsets.UTF_8
            );
        }
        return decryptedCache[id];
    }

    // Bootstrap method for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class from the name and descriptor built here. asType
        // adapts it to the requested type, and the result is wrapped in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(DurationFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KestrelStrings.unwrap("", (byte) 39, 67),
                            DurationFormatter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(WillowStrings.recover("", (byte) 39, 70) + name
                    + HarborStrings.reveal("", (byte) 39, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Uses cell 1 of the linkage table. The handle is looked up once and shared by all 27
     * linkString helpers, which occupy cells 0 and 2 through 27.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(DurationFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // A reflective failure is turned into a matching LinkageError and stored in the
                // cell. Every later call therefore rethrows that same error instead of retrying
                // the lookup.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(1, null, failure);
            }
        }
        // get() either returns the stored handle or throws the stored error.
        return (MethodHandle) link.get();
    }

    private static void initStrings() {
        try {
            // The key derived from keySeed on the next line follows the same byte split that a
            // uses.
            keySeed = -6460084555993713494L;
            long k = keySeed ^ 0x4bbf98337f6e9f95L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (k >>> 56);

            for (int j = 1; j < 8; j++) rawKey[j] = (byte) (k << (j * 8) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));

            // The loop bound is 1, so the body runs once with i equal to 0.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    // Fills ciphertext slots 0 through 26 from the helper decoders. These slots
                    // must be filled before the first id is decrypted.
                    case 0:
                        encryptedStrings[0] = HarborStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[1] = CedarStrings.recover("", (byte) 118, 70);
                        encryptedStrings[2] = MapleStrings.restore("", (byte) 118, 69);
                        encryptedStrings[3] = StringDecoderA.restore("", (byte) 118, 69);
                        encryptedStrings[4] = WillowStrings.decode("", (byte) 118, 68);
                        encryptedStrings[5] = FernStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[6] = QuartzStrings.recover("", (byte) 118, 70);
                        encryptedStrings[7] = BirchStrings.recover("", (byte) 118, 70);
                        encryptedStrings[8] = ThistleStrings.recover("", (byte) 118, 70);
                        encryptedStrings[9] = PineStrings.recover("", (byte) 118, 70);
                        encryptedStrings[10] = ReedStrings.unwrap("", (byte) 118, 67);
                        encryptedStrings[11] = SageStrings.recover("", (byte) 118, 70);
                        encryptedStrings[12] = ElmStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[13] = ReedStrings.restore("", (byte) 118, 69);
                        encryptedStrings[14] = IrisStrings.unwrap("", (byte) 118, 67);
                        encryptedStrings[15] = OakStrings.recover("", (byte) 118, 70);
                        encryptedStrings[16] = AmberStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[17] = BirchStrings.restore("", (byte) 118, 69);
                        encryptedStrings[18] = PineStrings.recover("", (byte) 118, 70);
                        encryptedStrings[19] = DuneStrings.decode("", (byte) 118, 68);
                        encryptedStrings[20] = GroveStrings.unwrap("", (byte) 118, 67);
                        encryptedStrings[21] = HarborStrings.restore("", (byte) 118, 69);
                        encryptedStrings[22] = OakStrings.unwrap("", (byte) 118, 67);
                        encryptedStrings[23] = JuniperStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[24] = DuneStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[25] = MapleStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[26] = IrisStrings.reveal("", (byte) 118, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = KestrelStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[1] = DuneStrings.recover("", (byte) 118, 70);
                        encryptedStrings[2] = HarborStrings.restore("", (byte) 118, 69);
                        encryptedStrings[3] = QuartzStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[4] = CedarStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[5] = BirchStrings.recover("", (byte) 118, 70);
                        encryptedStrings[6] = PineStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[7] = HarborStrings.recover("", (byte) 118, 70);
                        encryptedStrings[8] = DuneStrings.unwrap("", (byte) 118, 67);
                        encryptedStrings[9] = LarchStrings.recover("", (byte) 118, 70);
                        encryptedStrings[10] = SageStrings.unwrap("", (byte) 118, 67);
                        encryptedStrings[11] = NettleStrings.restore("", (byte) 118, 69);
                        encryptedStrings[12] = ValeStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[13] = OakStrings.recover("", (byte) 118, 70);
                        encryptedStrings[14] = ElmStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[15] = NettleStrings.restore("", (byte) 118, 69);
                        encryptedStrings[16] = MapleStrings.decode("", (byte) 118, 68);
                        encryptedStrings[17] = MapleStrings.decode("", (byte) 118, 68);
                        encryptedStrings[18] = OakStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[19] = CedarStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[20] = ValeStrings.decode("", (byte) 118, 68);
                        encryptedStrings[21] = YarrowStrings.unwrap("", (byte) 118, 67);
                        encryptedStrings[22] = QuartzStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[23] = ZinniaStrings.reveal("", (byte) 118, 65);
                        encryptedStrings[24] = NettleStrings.decode("", (byte) 118, 68);
                        encryptedStrings[25] = OakStrings.unmask("", (byte) 118, 66);
                        encryptedStrings[26] = BirchStrings.decode("", (byte) 118, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = OakStrings.decode("", (byte) 118, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ReedStrings.restore("", (byte) 118, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch(Throwable exc) {
            // rethrow lets checked exceptions escape without being declared. Any failure here
            // aborts the static initializer, which the JVM reports as ExceptionInInitializerError.
            throw rethrow(exc);
        }
    }

    /**
     * The same detailed flag decides both the locale, through createFormatter, and the part order,
     * through formatFull.
     */
    public static String formatRelative(long time, boolean detailed) {
        ElapsedTimeFormatter formatter = createFormatter(time, detailed);

        if (detailed) {
            return formatFull(formatter, true);
        } else {
            return formatFull(formatter, false);
        }
    }

    /**
     * One shared AtomicReferenceArray of 28 cells, one per linked site. Each cell holds either the
     * linked object or the LinkageError raised while linking it. compareAndSet against null means
     * the first writer wins, and every thread then sees the same cell.
     */
    private static final class CallSiteLinkage {
        /**
         * 28 cells: cell 0 for linkString0, cell 1 for the bootstrap handle, and cells 2 through
         * 27 for linkString1 through linkString26.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(28);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When two threads link the same cell at once, the loser's object is discarded. It
         * receives the winner's entry back, so callers must use the return value rather than what
         * they passed in.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and MethodType. The result must be a CallSite
         * whose target type equals args[2], which the linkString helpers pass as decryptType().
         * Errors pass through unchanged and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It then casts the bootstrap's result to the class passed as args[2] through
         * an identity handle.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError for anything else.
         * If the cause is already a LinkageError, that cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The new error's cause is the exception's own cause when there is one, and otherwise
            // the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown without
         * being declared. The RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Describes (Lookup, String, MethodType) returning Object, which matches the parameters of c.
     * bootstrapHandle looks up its target with this exact type.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(
                Object.class,
                new Class<?>[] {
                        java.lang.invoke.MethodHandles.Lookup.class,
                        String.class,
                        java.lang.invoke.MethodType.class
                }
        );
    }

    /**
     * Describes (int, long) returning String, which matches a. site rejects any call site whose
     * target type differs from this.
     */
    private static java.lang.invoke.MethodType decryptType() {
        return java.lang.invoke.MethodType.methodType(
                String.class,
                new Class<?>[] {
                        int.class,
                        long.class
                }
        );
    }

    /**
     * Same undeclared rethrow as CallSiteLinkage.pass, used by initStrings so its checked
     * exceptions need no throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exc) throws T {
        throw (T) exc;
    }

    /**
     * Every linkString helper follows this pattern: read its own cell, link a call site through
     * the shared bootstrap handle on first use, store either the site or the LinkageError, then
     * invoke the target. invokeExact needs the (String) cast and the (int, long) arguments to
     * match decryptType exactly, or it throws WrongMethodTypeException. This one uses cell 0 and
     * supplies decodedName.
     */
    private static String linkString0(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // Exceptions from a, including checked crypto exceptions, come out of invokeExact and
            // are rethrown undeclared by pass.
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 2 and supplies the DecimalFormat pattern during class initialization.
     */
    private static String linkString1(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 3 and supplies the unit name stored at firstUnitSlot.
     */
    private static String linkString2(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4 and supplies the unit name stored at secondUnitSlot.
     */
    private static String linkString3(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 5 and supplies the unit name stored at thirdUnitSlot.
     */
    private static String linkString4(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 6 and supplies the unit name stored at fourthUnitSlot.
     */
    private static String linkString5(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 7 and supplies the unit name stored at fifthUnitSlot.
     */
    private static String linkString6(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 8 and supplies the language part of locale.
     */
    private static String linkString7(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 9 and supplies the country part of locale.
     */
    private static String linkString8(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 10 and is called by format for zero or negative counts. It is first linked on that
     * call, not during class initialization.
     */
    private static String linkString9(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 11 and supplies the text that format places between the number and the unit name.
     */
    private static String linkString10(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * With detailed set, the locale built from decrypted codes is used; otherwise the JVM default
     * locale at the moment of the call is used.
     */
    public static ElapsedTimeFormatter createFormatter(long time, boolean detailed) {
        return new ElapsedTimeFormatter(time, detailed ? locale : Locale.getDefault());
    }

    /**
     * Uses cell 12: in detailed formatFull output, the text that follows the hour and minute part.
     */
    private static String linkString11(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 13: in detailed formatFull output, the text that follows the month and day part.
     */
    private static String linkString12(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 14: in detailed formatFull output, the text that follows the year.
     */
    private static String linkString13(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 15: in detailed formatFull output, the text that follows getTime().
     */
    private static String linkString14(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 16: in detailed formatFull output, the text that follows the short date.
     */
    private static String linkString15(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 17: in plain formatFull output, the text that follows the month and day part.
     */
    private static String linkString16(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 18: in plain formatFull output, the text that follows the hour and minute part.
     */
    private static String linkString17(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 19: in plain formatFull output, the text that follows the year.
     */
    private static String linkString18(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(19, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 20: in plain formatFull output, the text that follows getTime().
     */
    private static String linkString19(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(20, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 21: in plain formatFull output, the text that follows the short date.
     */
    private static String linkString20(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(21, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 22: in formatDateOnly, the text between getTime() and the short date.
     */
    private static String linkString21(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(22);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(22, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 23: in formatDateOnly, the text between the short date and the full date.
     */
    private static String linkString22(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(23);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(23, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 24: in detailed formatTimeOnly, the text after the hour and minute part.
     */
    private static String linkString23(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(24);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(24, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 25: in detailed formatTimeOnly, the text after the month and day part.
     */
    private static String linkString24(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(25);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(25, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 26: in plain formatTimeOnly, the text after the month and day part.
     */
    private static String linkString25(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(26);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(26, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 27: in plain formatTimeOnly, the text after the hour and minute part.
     */
    private static String linkString26(int id, long mask) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(27);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(27, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Zero and negative counts return a fixed decrypted text. This check also keeps log10 away
     * from zero, where it would give negative infinity, and from negatives, where it would give
     * NaN.
     */
    public static String format(long seconds) {
        if (seconds <= 0L) return linkString9(zeroIndex, zeroKey);

        // Picks the largest unit whose power of the base does not exceed the value.
        int index = (int) (Math.log10(seconds) / logDivisor);
        // With a base of 10, 4500 divided by powers[3], which is 1000, gives 4.5. decimalFormat
        // then decides how many digits of that value are shown.
        double value = seconds / powers[index];

        return decimalFormat.format(value) + linkString10(separatorIndex, separatorKey) + unitNames[index];
    }

    /**
     * Both branches emit the same three parts and differ only in their order. Detailed output
     * leads with the hour and minute part, while plain output leads with the month and day part;
     * the year comes last in both.
     */
    public static String formatTimeOnly(ElapsedTimeFormatter formatter, boolean detailed) {
        if (detailed) {
            return formatter.getHourMinute() + linkString23(timeDetailedAfterHourIndex, timeDetailedAfterHourKey ^ timeDetailedAfterHourKeyMask)
                    + formatter.getMonthDay() + linkString24(timeDetailedAfterDayIndex & timeDetailedAfterDayIndexMask, timeDetailedAfterDayKey)
                    + formatter.getYear();
        } else {
            return formatter.getMonthDay() + linkString25(timePlainAfterDayIndex, timePlainAfterDayKey ^ timePlainAfterDayKeyMask)
                    + formatter.getHourMinute() + linkString26(timePlainAfterHourIndex & timePlainAfterHourIndexMask, timePlainAfterHourKey)
                    + formatter.getYear();
        }
    }

    /**
     * Joins getTime(), the short date and the full date in that fixed order, using two decrypted
     * separators and no locale choice of its own.
     */
    public static String formatDateOnly(ElapsedTimeFormatter formatter) {
        return formatter.getTime() + linkString21(dateAfterTimeIndex, dateAfterTimeKey ^ dateAfterTimeKeyMask)
                + formatter.getShortDate() + linkString22(dateAfterShortIndex, dateAfterShortKey ^ dateAfterShortKeyMask)
                + formatter.getFullDate();
    }

    /**
     * Emits the same six formatter parts in both branches. The detailed branch puts the hour and
     * minute part first, and the plain branch swaps it with the month and day part. The remaining
     * four parts keep one order, and each separator comes from its own linkString cell.
     */
    public static String formatFull(ElapsedTimeFormatter formatter, boolean detailed) {
        if (detailed) {
            return formatter.getHourMinute() + linkString11(fullDetailedAfterHourIndex, fullDetailedAfterHourKey ^ fullDetailedAfterHourKeyMask)
                    + formatter.getMonthDay() + linkString12(fullDetailedAfterDayIndex, fullDetailedAfterDayKey)
                    + formatter.getYear() + linkString13(fullDetailedAfterYearIndex, fullDetailedAfterYearKey)
                    + formatter.getTime() + linkString14(fullDetailedAfterTimeIndex, fullDetailedAfterTimeKey ^ fullDetailedAfterTimeKeyMask)
                    + formatter.getShortDate() + linkString15(fullDetailedAfterShortIndex, fullDetailedAfterShortKey ^ fullDetailedAfterShortKeyMask)
                    + formatter.getFullDate();
        } else {
            return formatter.getMonthDay() + linkString16(fullPlainAfterDayIndex, fullPlainAfterDayKey ^ fullPlainAfterDayKeyMask)
                    + formatter.getHourMinute() + linkString17(fullPlainAfterHourIndex, fullPlainAfterHourKey ^ fullPlainAfterHourKeyMask)
                    + formatter.getYear() + linkString18(fullPlainAfterYearIndex, fullPlainAfterYearKey ^ fullPlainAfterYearKeyMask)
                    + formatter.getTime() + linkString19(fullPlainAfterTimeIndex & fullPlainAfterTimeIndexMask, fullPlainAfterTimeKey)
                    + formatter.getShortDate() + linkString20(fullPlainAfterShortIndex & fullPlainAfterShortIndexMask, fullPlainAfterShortKey)
                    + formatter.getFullDate();
        }
    }
}
