/*
 * Formats byte counts with a unit label and joins the parts of a TimeSpanFormatter into text,
 * fetching every fixed piece of text at run time. Pieces include separators, unit labels, the
 * number pattern and the locale parts. The static initializer fills a table of Base64 DES
 * ciphertexts. It then builds the DecimalFormat, the label array, the locale and the powers that
 * formatBytes divides by. Each piece comes from a stringSiteN method, which links a call site once
 * and invokes its target with an (int, long) pair, the same shape method a takes to decrypt and
 * cache one table entry. Link results live per site in CallSiteLinkage.cells, and initStrings must
 * fill the table before the first stringSiteN call.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteSizeFormatter {
    /**
     * Locale built in the static initializer from two fetched strings. createFormatter uses it
     * when builtInLocale is true and the JVM default locale otherwise.
     */
    private static final Locale numberLocale;
    /**
     * Built once from a pattern string fetched at class init. formatBytes applies it to the count
     * divided by the chosen scale.
     */
    private static final DecimalFormat sizeFormat;
    /**
     * Entry i holds logRadix raised to i, so index i pairs a divisor with the label at
     * decodedStrings[i].
     */
    private static final double[] unitScales;
    /**
     * Unit labels indexed like unitScales. Label i is printed after the count has been divided by
     * unitScales[i], and the array length fixes how many scales exist.
     */
    private static final String[] decodedStrings;
    /**
     * log10 of unitRadix. Dividing log10(n) by it gives the logarithm of n in base unitRadix,
     * which formatBytes truncates to pick a unit.
     */
    private static final double logBase;
    private static final String lookupKey;
    /**
     * Each siteN index and key is set once in the static initializer and passed to stringSiteN.
     * Where a siteN KeyXor field exists, the call passes key XOR KeyXor, and where a siteN
     * IndexMask exists, it passes index AND mask.
     */
    private static int site15Index;
    private static long site2KeyXor;
    private static int site8Index;
    private static long site0Key;
    private static long site7Key;
    private static long site26KeyXor;
    private static long site8KeyXor;
    /**
     * Assigned at the start of initStrings, where XOR with a fixed constant gives the 64-bit value
     * split into an 8-byte key, in the same way method a builds its key.
     */
    private static long keySeed;
    private static int site19Index;
    private static int site26Index;
    private static int site4Index;
    private static int site10Index;
    private static long site24Key;
    private static long site19Key;
    private static long site1Key;
    private static long site1KeyXor;
    private static long site21Key;
    private static int site13Index;
    /**
     * Length of encryptedStrings, the table of Base64 ciphertexts that initStrings fills and
     * method a reads by index.
     */
    private static int encryptedCount;
    private static long site6KeyXor;
    /**
     * Length of decryptedCache. Method a uses its keyIndex directly as a slot in both tables, so
     * every site index must stay below both cacheSize and encryptedCount.
     */
    private static int cacheSize;
    private static long site10KeyXor;
    private static int site22Index;
    private static int site2Index;
    private static long site25Key;
    private static long site12Key;
    /**
     * Plain text per table index, filled lazily by method a. A null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int site7IndexMask;
    private static long site5KeyXor;
    private static int site20Index;
    private static int site18Index;
    private static int site16Index;
    private static int site17Index;
    private static long site26Key;
    private static long site0KeyXor;
    private static long site17Key;
    private static long site13Key;
    private static int site11Index;
    private static long site10Key;
    private static int site6Index;
    private static int site23IndexMask;
    private static int site21Index;
    private static long site6Key;
    private static long site3Key;
    private static int site1Index;
    private static long site15Key;
    private static int site12Index;
    private static long site5Key;
    /**
     * Start index of the loop that fills unitScales.
     */
    private static int firstScaleIndex;
    private static int unitSlot2;
    private static int unitSlot3;
    /**
     * Base raised to successive powers to fill unitScales. It is set from the same bit pattern as
     * unitRadix, so the divisors match the base that formatBytes takes logarithms in.
     */
    private static double logRadix;
    private static int site7Index;
    private static int site17IndexMask;
    /**
     * unitSlot0 to unitSlot4 are the positions where the static initializer stores the five
     * fetched unit labels. They must be distinct and below unitCount, or a label is overwritten or
     * the store throws ArrayIndexOutOfBoundsException.
     */
    private static int unitSlot0;
    private static int site14Index;
    private static int unitSlot4;
    private static long site9Key;
    private static long site18Key;
    private static long site11Key;
    private static long site18KeyXor;
    private static long site20Key;
    private static long site23Key;
    private static long site4Key;
    private static long site22Key;
    private static int site24Index;
    private static int site23Index;
    private static long site15KeyXor;
    private static long site14KeyXor;
    private static long site2Key;
    private static long site9KeyXor;
    private static int site19IndexMask;
    private static int unitSlot1;
    private static long site3KeyXor;
    private static int site3Index;
    private static long site16Key;
    private static int site5Index;
    private static long site22KeyXor;
    private static int site0Index;
    private static long site12KeyXor;
    /**
     * Size of the label array, and through it the size of unitScales.
     */
    private static int unitCount;
    private static long site8Key;
    /**
     * Base whose log10 becomes logBase.
     */
    private static double unitRadix;
    /**
     * Initialized at its declaration, which runs before the static block because it appears
     * earlier in the class text.
     */
    private static int site25Index = Integer.reverse(0);
    private static long site20KeyXor;
    /**
     * Base64 ciphertexts filled by initStrings. Method a decodes and decrypts entry keyIndex on
     * first request.
     */
    private static String[] encryptedStrings;
    private static int site9Index;
    private static long site14Key;

    static {
        // Site indices and keys are assigned first because every stringSiteN call later in this
        // block passes them on. Each Long.reverse or Integer.reverse call yields the stored value
        // at run time.
        site25Key = Long.reverse(6275977232814610882L);
        // The form x >>> n | x << ~n + 1 is a right rotation by n mod 32, because ~n + 1 equals -n
        // and int shifts use only the low five bits of the count. For example, n = 181 rotates
        // right by 21, and the trailing & ~0 keeps every bit.
        site26Index = (2097152 >>> 181 | 2097152 << ~181 + 1) & ~0;
        site26Key = Long.reverse(-7703196010543408702L);
        site26KeyXor = Long.reverse(-4467570830351532032L);
        site9Index = 256 >>> 231 | 256 << ~231 + 1;
        site9Key = Long.reverse(-7703196010543408702L);
        site9KeyXor = Long.reverse(-4467570830351532032L);
        site10Index = Integer.reverse(-1073741824);
        site10Key = Long.reverse(-7703196010543408702L);
        site10KeyXor = Long.reverse(-4467570830351532032L);
        site11Index = Integer.reverse(536870912);
        site11Key = Long.reverse(6275977232814610882L);
        site12Index = (1073741825 >>> 158 | 1073741825 << ~158 + 1) & ~0;
        site12Key = Long.reverse(-7703196010543408702L);
        site12KeyXor = Long.reverse(-4467570830351532032L);
        site13Index = Integer.reverse(1610612736);
        site13Key = Long.reverse(6275977232814610882L);
        site14Index = 448 >>> 6 | 448 << ~6 + 1;
        site14Key = Long.reverse(-7703196010543408702L);
        site14KeyXor = Long.reverse(-4467570830351532032L);
        site15Index = Integer.reverse(268435456);
        site15Key = Long.reverse(-7703196010543408702L);
        site15KeyXor = Long.reverse(-4467570830351532032L);
        site16Index = (36864 >>> 236 | 36864 << ~236 + 1) & ~0;
        site16Key = Long.reverse(6275977232814610882L);
        site17Index = Integer.reverse(1342177280);
        site17IndexMask = Integer.reverse(-1);
        site17Key = Long.reverse(6275977232814610882L);
        site18Index = Integer.reverse(-805306368);
        site18Key = Long.reverse(-7703196010543408702L);
        site18KeyXor = Long.reverse(-4467570830351532032L);
        // The shorter form x << -n is the same rotation, written with the negated count directly.
        site21Index = 25165824 >>> 53 | 25165824 << -53;
        site21Key = Long.reverse(6275977232814610882L);
        site22Index = (425984 >>> 175 | 425984 << -175) & ~0;
        site22Key = Long.reverse(-7703196010543408702L);
        site22KeyXor = Long.reverse(-4467570830351532032L);
        site23Index = Integer.reverse(1879048192);
        site23IndexMask = Integer.reverse(-1);
        site23Key = Long.reverse(6275977232814610882L);
        site24Index = (2013265920 >>> 91 | 2013265920 << -91) & ~0;
        site24Key = Long.reverse(6275977232814610882L);
        site19Index = Integer.reverse(134217728);
        site19IndexMask = Integer.reverse(-1);
        site19Key = Long.reverse(6275977232814610882L);
        site20Index = (4352 >>> 200 | 4352 << -200) & ~0;
        site20Key = Long.reverse(-7703196010543408702L);
        site20KeyXor = Long.reverse(-4467570830351532032L);
        // cacheSize and encryptedCount must be set before the two arrays below, which they size.
        cacheSize = (27 >>> 96 | 27 << ~96 + 1) & ~0;
        encryptedCount = (6912 >>> 40 | 6912 << ~40 + 1) & ~0;
        site0Index = (4718592 >>> 210 | 4718592 << ~210 + 1) & ~0;
        site0Key = Long.reverse(-7703196010543408702L);
        site0KeyXor = Long.reverse(-4467570830351532032L);
        site1Index = Integer.reverse(-939524096);
        site1Key = Long.reverse(-7703196010543408702L);
        site1KeyXor = Long.reverse(-4467570830351532032L);
        unitCount = 80 >>> 228 | 80 << -228;
        unitSlot0 = 0 >>> 17 | 0 << -17;
        site2Index = 327680 >>> 142 | 327680 << -142;
        site2Key = Long.reverse(-7703196010543408702L);
        site2KeyXor = Long.reverse(-4467570830351532032L);
        unitSlot1 = Integer.reverse(Integer.MIN_VALUE);
        site3Index = 352321536 >>> 120 | 352321536 << -120;
        site3Key = Long.reverse(-7703196010543408702L);
        site3KeyXor = Long.reverse(-4467570830351532032L);
        unitSlot2 = (128 >>> 230 | 128 << -230) & ~0;
        site4Index = 738197504 >>> 185 | 738197504 << -185;
        site4Key = Long.reverse(6275977232814610882L);
        unitSlot3 = Integer.reverse(-1073741824);
        site5Index = -536870910 >>> 221 | -536870910 << ~221 + 1;
        site5Key = Long.reverse(-7703196010543408702L);
        site5KeyXor = Long.reverse(-4467570830351532032L);
        unitSlot4 = Integer.reverse(536870912);
        site6Index = Integer.reverse(402653184);
        site6Key = Long.reverse(-7703196010543408702L);
        site6KeyXor = Long.reverse(-4467570830351532032L);
        unitRadix = Double.longBitsToDouble(Long.reverse(2306L));
        site7Index = Integer.reverse(-1744830464);
        site7IndexMask = Integer.reverse(-1);
        site7Key = Long.reverse(6275977232814610882L);
        site8Index = Integer.reverse(1476395008);
        site8Key = Long.reverse(-7703196010543408702L);
        site8KeyXor = Long.reverse(-4467570830351532032L);
        firstScaleIndex = (0 >>> 252 | 0 << ~252 + 1) & ~0;
        logRadix = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before initStrings fills encryptedStrings and before any call
        // reaches method a, which reads and writes them by index.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run before the first stringSiteN call below, since those calls decrypt entries of
        // encryptedStrings.
        initStrings();
        lookupKey = stringSite0(site0Index, site0Key ^ site0KeyXor);
        // The number pattern used by formatBytes comes from site 1.
        sizeFormat = new DecimalFormat(stringSite1(site1Index, site1Key ^ site1KeyXor));
        // Labels go into a local array first and are published to decodedStrings only after all
        // five slots are filled.
        final String[] strings = new String[unitCount];
        strings[unitSlot0] = stringSite2(site2Index, site2Key ^ site2KeyXor);
        strings[unitSlot1] = stringSite3(site3Index, site3Key ^ site3KeyXor);
        // Site 4 passes its key without an XOR partner, as do sites 7, 11, 13, 16, 17, 19, 21, 23,
        // 24 and 25.
        strings[unitSlot2] = stringSite4(site4Index, site4Key);
        strings[unitSlot3] = stringSite5(site5Index, site5Key ^ site5KeyXor);
        strings[unitSlot4] = stringSite6(site6Index, site6Key ^ site6KeyXor);
        decodedStrings = strings;
        // Uses unitRadix, so it must follow that assignment. For any base b, log10(n) / log10(b)
        // is the logarithm of n in base b.
        logBase = Math.log10(unitRadix);
        // The locale language comes from site 7, whose index is masked first, and the country
        // comes from site 8.
        numberLocale = new Locale(stringSite7(site7Index & site7IndexMask, site7Key), stringSite8(site8Index, site8Key ^ site8KeyXor));
        // One divisor per label, so unitScales and decodedStrings share indices.
        unitScales = new double[decodedStrings.length];
        // firstScaleIndex is a rotation of 0, and therefore 0. Entry 0 is radix^0 = 1, so the
        // smallest unit shows the count undivided.
        for (int i = firstScaleIndex; i < unitScales.length; ++i) {
            unitScales[i] = Math.pow(logRadix, i);
        }
    }

    /**
     * Wraps value in a TimeSpanFormatter with the locale fetched at class init when builtInLocale
     * is true, or Locale.getDefault() otherwise.
     */
    public static TimeSpanFormatter createFormatter(final long value, final boolean builtInLocale) {
        return new TimeSpanFormatter(value, builtInLocale ? numberLocale : Locale.getDefault());
    }

    /**
     * Joins six TimeSpanFormatter parts with separators from sites 9 to 13 when builtInLocale is
     * true, in the order hour, minute, second, year, month, day. Otherwise it uses sites 14 to 18
     * with minute and hour swapped. A separator is fetched on every call, but method a caches
     * decrypted text per index, so repeated calls mostly return cached strings.
     */
    public static String formatSize(final TimeSpanFormatter upper, final boolean builtInLocale) {
        return builtInLocale ? (upper.getHourFormat() + stringSite9(site9Index, site9Key ^ site9KeyXor) + upper.getMinuteFormat() + stringSite10(site10Index, site10Key ^ site10KeyXor) + upper.getSecondFormat() + stringSite11(site11Index, site11Key) + upper.getYearFormat() + stringSite12(site12Index, site12Key ^ site12KeyXor) + upper.getMonthFormat() + stringSite13(site13Index, site13Key) + upper.getDayFormat()) : (upper.getMinuteFormat() + stringSite14(site14Index, site14Key ^ site14KeyXor) + upper.getHourFormat() + stringSite15(site15Index, site15Key ^ site15KeyXor) + upper.getSecondFormat() + stringSite16(site16Index, site16Key) + upper.getYearFormat() + stringSite17(site17Index & site17IndexMask, site17Key) + upper.getMonthFormat() + stringSite18(site18Index, site18Key ^ site18KeyXor) + upper.getDayFormat());
    }

    // Resolved by name from the bootstrap method, so the name must stay.
    private static String a(int keyIndex, long keyOffset) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORing the caller's key with two fixed constants gives the 64-bit value whose bytes form
        // the DES key. Callers pass key XOR KeyXor where a site has both, so every layer must
        // match the key the table entry was encrypted with.
        final long offset = keyOffset ^ 0x43L ^ 0x49093c5ea7288b5cL;
        // Decryption runs only when the slot is still null. Later calls for the same index skip
        // straight to the cached string.
        if (decryptedCache[keyIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A fresh Cipher and key factory are created for each first-time decryption, so no
                // cipher state is shared between indices.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain either object becomes an unchecked RuntimeException instead
                // of one of the checked exceptions that a declares.
                throw new RuntimeException(CipherStringDecoderE.decodeF("", (byte) 72, 70));
            }
            // The key is taken big-endian: byte 0 is the top 8 bits of offset.
            final byte[] key = new byte[8];
            key[0] = (byte) (offset >>> 56);
            // Byte i keeps the bits left after shifting out i whole bytes. For example, offset
            // 0x0102030405060708 gives the key bytes 01 02 03 04 05 06 07 08.
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (offset << i * 8 >>> 56);
            }
            // DESKeySpec takes its key from the first 8 bytes of the array, which is exactly this
            // array's length.
            final DESKeySpec desKeySpec = new DESKeySpec(key);
            final SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            // The IV is 8 bytes, the DES block length. A different length would make init throw
            // InvalidAlgorithmParameterException, which a declares.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8. A
            // malformed entry or a wrong key surfaces as BadPaddingException or
            // IllegalBlockSizeException from doFinal, and the slot stays null.
            decryptedCache[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyIndex])), StandardCharsets.UTF_8);
        }
        // After the first success, every call for this index returns the same String instance.
        return decryptedCache[keyIndex];
    }

    /**
     * Builds a TimeSpanFormatter for n and formats it with the same flag, so the locale choice and
     * the part order always agree.
     */
    public static String formatDecrypted(final long n, final boolean builtInLocale) {
        return formatSize(createFormatter(n, builtInLocale), builtInLocale);
    }

    /**
     * Joins only the year, month and day parts, separated by strings from sites 19 and 20. Unlike
     * formatSize, it takes no locale flag and uses one fixed order.
     */
    public static String formatUnit(final TimeSpanFormatter timeSpanFormatter) {
        return timeSpanFormatter.getYearFormat() + stringSite19(site19Index & site19IndexMask, site19Key) + timeSpanFormatter.getMonthFormat() + stringSite20(site20Index, site20Key ^ site20KeyXor) + timeSpanFormatter.getDayFormat();
    }

    /**
     * Joins hour, minute and second with sites 21 and 22 when builtInLocale is true, or minute,
     * hour and second with sites 23 and 24 otherwise. This is the same order as the first three
     * parts of formatSize, but with separators from other sites.
     */
    public static String formatRate(final TimeSpanFormatter upper, final boolean builtInLocale) {
        return builtInLocale ? (upper.getHourFormat() + stringSite21(site21Index, site21Key) + upper.getMinuteFormat() + stringSite22(site22Index, site22Key ^ site22KeyXor) + upper.getSecondFormat()) : (upper.getMinuteFormat() + stringSite23(site23Index & site23IndexMask, site23Key) + upper.getHourFormat() + stringSite24(site24Index, site24Key) + upper.getSecondFormat());
    }

    /**
     * Builds a call site by looking up a static method of this class from a name given as bytes
     * and a descriptor string from StringDecoderC3, resolved with this class's loader. It adapts
     * the method to the requested type with asType and wraps it in a MutableCallSite. The name s
     * only appears in the error message, which also includes the requested type.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ByteSizeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.decodeC("", (byte) 108, 67), ByteSizeFormatter.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderH.decodeD("", (byte) 108, 68) + s + ReflectionUtil.decodeF("", (byte) 108, 70) + methodType.toString(), ex);
        }
    }

    /**
     * Fills encryptedStrings entries 0 to 26, each taken from a decoder class, before any
     * decryption happens. Any Throwable, checked or not, leaves through rethrow unwrapped.
     */
    private static void initStrings() {
        try {
            keySeed = 4871023657000048809L;
            final long offset = keySeed ^ 0x49093c5ea7288b5cL;
            final Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] key = new byte[8];
            key[0] = (byte) (offset >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (offset << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(key);
            final SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            instance.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            for (int j = 0; j < 1; ++j) {
                switch (j) {
                    case 0: {
                        // Table entry k must line up with the site that passes index k to method
                        // a. Reordering these assignments changes the text that every such site
                        // receives.
                        encryptedStrings[0] = BootstrapTextsD.decodeF("", (byte) 48, 70);
                        encryptedStrings[1] = StringDecryptorB.decodeC("", (byte) 48, 67);
                        encryptedStrings[2] = ReflectionUtil.decodeD("", (byte) 48, 68);
                        encryptedStrings[3] = StringDecryptorF.decodeE("", (byte) 48, 69);
                        encryptedStrings[4] = StringDecoderC2.decodeD("", (byte) 48, 68);
                        encryptedStrings[5] = StringDecoderC2.decodeF("", (byte) 48, 70);
                        encryptedStrings[6] = StringDecoderI2.decodeC("", (byte) 48, 67);
                        encryptedStrings[7] = StringDecoder10.decodeD("", (byte) 48, 68);
                        encryptedStrings[8] = StringDecoderQ.decodeB("", (byte) 48, 66);
                        encryptedStrings[9] = StringDecoderI.decodeF("", (byte) 48, 70);
                        encryptedStrings[10] = CipherStringDecoderE.decodeC("", (byte) 48, 67);
                        encryptedStrings[11] = StringDecoderD2.decodeC("", (byte) 48, 67);
                        encryptedStrings[12] = StringDecryptorB.decodeE("", (byte) 48, 69);
                        encryptedStrings[13] = CipherStringDecoderC.decodeE("", (byte) 48, 69);
                        encryptedStrings[14] = CipherStringDecoderC.decodeA("", (byte) 48, 65);
                        encryptedStrings[15] = BootstrapTextsD.decodeF("", (byte) 48, 70);
                        encryptedStrings[16] = StringDecoderF.decodeD("", (byte) 48, 68);
                        encryptedStrings[17] = StringDecryptorB.decodeA("", (byte) 48, 65);
                        encryptedStrings[18] = StringDecoder9.decodeD("", (byte) 48, 68);
                        encryptedStrings[19] = StringDecoderK.decodeB("", (byte) 48, 66);
                        encryptedStrings[20] = StringTableA.decodeD("", (byte) 48, 68);
                        encryptedStrings[21] = StringDecoderC2.decodeA("", (byte) 48, 65);
                        encryptedStrings[22] = ReflectionUtil.decodeF("", (byte) 48, 70);
                        encryptedStrings[23] = BootstrapTextsD.decodeA("", (byte) 48, 65);
                        encryptedStrings[24] = MiscTexts.decodeD("", (byte) 48, 68);
                        encryptedStrings[25] = EncodedStrings06.decodeE("", (byte) 48, 69);
                        encryptedStrings[26] = StringDecoderD.decodeE("", (byte) 48, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ReflectionUtil.decodeF("", (byte) 48, 70);
                        encryptedStrings[1] = StringDecryptorP.decodeD("", (byte) 48, 68);
                        encryptedStrings[2] = StringDecoderI2.decodeE("", (byte) 48, 69);
                        encryptedStrings[3] = BootstrapTextsD.decodeD("", (byte) 48, 68);
                        encryptedStrings[4] = StringDecoderC2.decodeA("", (byte) 48, 65);
                        encryptedStrings[5] = StringDecryptorB.decodeD("", (byte) 48, 68);
                        encryptedStrings[6] = StringDecoder9.decodeE("", (byte) 48, 69);
                        encryptedStrings[7] = ReflectionUtil.decodeB("", (byte) 48, 66);
                        encryptedStrings[8] = StringDecoderH.decodeC("", (byte) 48, 67);
                        encryptedStrings[9] = StringDecoderG.decodeA("", (byte) 48, 65);
                        encryptedStrings[10] = MiscTexts.decodeC("", (byte) 48, 67);
                        encryptedStrings[11] = StringDecoderF.decodeA("", (byte) 48, 65);
                        encryptedStrings[12] = StringDecoderD2.decodeA("", (byte) 48, 65);
                        encryptedStrings[13] = ErrorMessages.decodeF("", (byte) 48, 70);
                        encryptedStrings[14] = StringDecoderK.decodeD("", (byte) 48, 68);
                        encryptedStrings[15] = StringDecoderC.decodeB("", (byte) 48, 66);
                        encryptedStrings[16] = StringDecoderG.decodeA("", (byte) 48, 65);
                        encryptedStrings[17] = StringDecoderF.decodeF("", (byte) 48, 70);
                        encryptedStrings[18] = CipherStringDecoderC.decodeB("", (byte) 48, 66);
                        encryptedStrings[19] = DescriptorDecryptor.decodeB("", (byte) 48, 66);
                        encryptedStrings[20] = StringDecoder10.decodeD("", (byte) 48, 68);
                        encryptedStrings[21] = StringDecoder9.decodeF("", (byte) 48, 70);
                        encryptedStrings[22] = StringDecoderD2.decodeB("", (byte) 48, 66);
                        encryptedStrings[23] = StringDecoderK.decodeA("", (byte) 48, 65);
                        encryptedStrings[24] = StringDecoderH.decodeD("", (byte) 48, 68);
                        encryptedStrings[25] = CipherStringDecoderC.decodeA("", (byte) 48, 65);
                        encryptedStrings[26] = StringDecoderG.decodeB("", (byte) 48, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderD.decodeC("", (byte) 48, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderQ.decodeB("", (byte) 48, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns. Writing throw in front lets Java treat this statement as the
            // end of the catch block.
            throw rethrow(thrown);
        }
    }

    /**
     * Zero and negative counts return the site-25 string without any arithmetic. This also keeps
     * log10 away from 0 and negative inputs, which would give -Infinity and NaN.
     */
    public static String formatBytes(final long n) {
        if (n <= 0L) {
            return stringSite25(site25Index, site25Key);
        }
        // The int cast truncates the base-unitRadix logarithm toward zero. With base b, any n
        // where b^k ≤ n < b^(k+1) gets index k and is shown as n / b^k.
        final int unitIndex = (int) (Math.log10(n) / logBase);
        // The scaled value is formatted with sizeFormat, followed by the site-26 separator and the
        // label at the same index.
        return sizeFormat.format(n / unitScales[unitIndex]) + stringSite26(site26Index, site26Key ^ site26KeyXor) + decodedStrings[unitIndex];
    }

    /**
     * Throws any Throwable unwrapped. The cast to T is erased at run time, so checked exceptions
     * escape a method that declares none, and the RuntimeException return type only lets callers
     * write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the text for an index and key through cell 0, linking on first use. A LinkageError
     * from linking is stored in the cell, so later calls rethrow that same error instead of
     * retrying. Throwables from the target pass through unchanged, and stringSite1 to stringSite26
     * repeat this pattern with cells 2 to 27.
     */
    private static String stringSite0(final int index, final long key) {
        // Once the cell is filled, each call is a single array read with no linking.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                // keep stores the result only if the cell is still empty and returns whatever the
                // cell holds. If two threads link at once, both end up using the first stored call
                // site.
                link = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type. link has already checked
            // that the target has this type, so the argument types and the String cast must stay
            // as written.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the handle that every string site links through, with the type from
     * bootstrapMethodType, and caches it in cell 1. A ReflectiveOperationException becomes the
     * matching LinkageError through failure and is cached too, so every later site fails the same
     * way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteSizeFormatter.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException ex) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error, if there is one, instead of returning.
        return (MethodHandle) link.get();
    }

    /**
     * Lookup, String and MethodType in, Object out, which is the parameter and return shape of
     * bootstrap.
     */
    private static MethodType bootstrapMethodType() {
        final Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The (int, long) to String type that every string site is linked to and invoked with,
     * matching the parameters of method a.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Cell 2, used once in the static initializer for the sizeFormat pattern.
     */
    private static String stringSite1(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 3 to 7 (stringSite2 to stringSite6) supply the five unit labels during class init.
     */
    private static String stringSite2(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite6(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 8 and 9 supply the locale language and country during class init.
     */
    private static String stringSite7(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite8(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 10 to 14 supply the formatSize separators for the builtInLocale order.
     */
    private static String stringSite9(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite10(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite11(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite12(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite13(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 15 to 19 supply the formatSize separators for the default-locale order.
     */
    private static String stringSite14(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite15(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite16(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite17(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite18(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 20 and 21 supply the two formatUnit separators.
     */
    private static String stringSite19(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(20, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite20(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(21, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 22 and 23 supply the formatRate separators for builtInLocale.
     */
    private static String stringSite21(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(22);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(22, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite22(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(23);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(23, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 24 and 25 supply the formatRate separators for the default-locale order.
     */
    private static String stringSite23(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(24);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(24, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite24(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(25);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(25, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26 supplies the text that formatBytes returns for counts of zero or less.
     */
    private static String stringSite25(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(26);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(26, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27 supplies the text placed between the number and the unit label in formatBytes.
     */
    private static String stringSite26(final int index, final long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(27);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(27, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds, for one cell, either a linked value or the LinkageError that linking raised. Cells
     * are written only through compareAndSet from null, so each cell gets at most one outcome and
     * every reader sees that same outcome.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        static {
            // 28 cells: cell 0 and cells 2 to 27 for the string sites, and cell 1 for the
            // bootstrap handle.
            cells = new AtomicReferenceArray<CallSiteLinkage>(28);
        }

        /**
         * The linked object: a CallSite for a string site or a MethodHandle for cell 1. It is null
         * when error is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns the stored entry, which is not always the one just built, because a losing
         * compareAndSet leaves the earlier entry in place.
         */
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(cell);
        }

        /**
         * Throwing the stored error on each access makes a failed link fail the same way on every
         * call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with the lookup, name and type, then checks that it
         * returned a CallSite whose target type equals args[2]. Errors pass through as they are.
         * Any other Throwable, including the ClassCastException and WrongMethodTypeException
         * raised here, becomes a BootstrapMethodError.
         */
        static Object link(final MethodHandle methodHandle, final Object... args ) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] must be the requested MethodType, and every stringSiteN passes it third.
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * it is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error keeps the exception's message and takes its cause, or the exception
            // itself when it has no cause.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * Throws the Throwable unwrapped through an erased cast. This lets checked exceptions from
         * invokeExact leave the stringSiteN methods, which declare none.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
