/*
 * Static text helpers: hex strings, plain and colour-coded progress bars, case-insensitive
 * replacement, decimal formatting, {n} templates, joining and word capitalisation. Every string
 * constant they need comes from a transformString method. Each one lazily links a MutableCallSite
 * through the bootstrap method c to the static method a, then calls it with an int index and a
 * long key. a Base64-decodes entry index of encodedStrings, decrypts it with DES in CBC mode and
 * caches the text in decryptedStrings. The static initializer must fill encodedStrings before it
 * builds formatCache and plainFormat, because those builds already read literals. Linked call
 * sites, the bootstrap handle and any linkage error are kept in the shared CallSiteCache.cells
 * array, where the first value stored in a slot wins.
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
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextFormatter {

    /**
     * Most fields below are either the int/long argument pair of one transformString call site or
     * a size or threshold, written as bit reversals or rotations. A shift distance is taken mod 32
     * for int, and set bits pushed past bit 31 are lost. The traced index values are distinct and
     * cover 0 through 15, so every literal slot is read by exactly one transformString method.
     * patternPrefixKey is Integer.reverse(0) = 0.
     */
    private static int patternPrefixKey = Integer.reverse(0);
    private static long decodeKeyLow = Long.reverse(-6396379320622040494L);
    private static long decodeKeyHighTwo = Long.reverse(-7638104968020361216L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1, the literal index used
     * by transformString8.
     */
    private static int encodedCountKey = Integer.reverse(Integer.MIN_VALUE);
    private static long keyTwoHigh = Long.reverse(-6396379320622040494L);
    private static long decodeKeyLowTwo = Long.reverse(-7638104968020361216L);
    private static int zeroStart = Integer.reverse(0);
    /**
     * 0x100 >>> 40 is 0x100 >>> 8 = 1, and 0x100 << -40 is 0x100 << 24, which overflows to 0, so
     * the value is 1: the decimal places of the first cached format.
     */
    private static int formatBaseTwo = (0x100 >>> 40) | (0x100 << -40);
    private static int zeroIndexCap = Integer.reverse(0);
    private static int capitalizeIndex = (0 >>> 221) | (0 << -221);
    /**
     * 1 >>> 95 is 1 >>> 31 = 0 and 1 << -95 is 1 << 1 = 2, so transformString14 reads literal 2.
     */
    private static int splitKeyHigh = (1 >>> 95) | (1 << -95);
    private static long seedM = Long.reverse(3547568656612014674L);
    private static int zeroIndexJoin = Integer.reverse(0);
    /**
     * Reversing 0xC0000000 moves bits 31 and 30 to bits 0 and 1, giving literal index 3 for
     * transformString15.
     */
    private static int joinSeparatorKey = Integer.reverse(-1073741824);
    private static long joinKeyHigh = Long.reverse(-6396379320622040494L);
    private static long joinKeyLowTwo = Long.reverse(-7638104968020361216L);
    private static int startIndex = (0 >>> 220) | (0 << -220);
    /**
     * Reversing 0xDE000000 moves the reversed top byte, 0x7B, to the bottom, so the value is 123,
     * the code of '{'.
     */
    private static int placeholderOpen = Integer.reverse(-570425344);
    /**
     * 4 >>> (130 mod 32 = 2) is 1 and 4 << 30 overflows to 0, so the search for the closing
     * character starts one past the opening one.
     */
    private static int placeholderSkip = (0x4 >>> 130) | (0x4 << -130);
    /**
     * 0x3e800 >>> 11 is 125, the code of '}'. The left shift by 21 pushes every set bit past bit
     * 31.
     */
    private static int placeholderClose = (0x3e800 >>> 0xb) | (0x3e800 << -11);
    /**
     * 0x400 >>> 9 is 2, so a placeholder needs at least one character between its braces.
     */
    private static int minLength = (0x400 >>> 233) | (0x400 << -233);
    /**
     * 0x80000000 >>> 31 is 1 and the left shift by 1 loses the only set bit, so the number text
     * starts right after the opening brace.
     */
    private static int placeholderOffset = (0x80000000 >>> 159) | (0x80000000 << -159);
    private static int errorKeyFour = (0x80000 >>> 241) | (0x80000 << -241);
    private static long progressKeyThree = Long.reverse(3547568656612014674L);
    private static int flagZ = Integer.reverse(-1610612736);
    private static long errorKeyFive = Long.reverse(3547568656612014674L);
    /**
     * 0x3000 >>> 11 is 6, the literal index read by transformString6. flagZ reverses to 5 and
     * errorKeyFour is 0x80000 >>> 17 = 4.
     */
    private static int seedA = (0x3000 >>> 235) | (0x3000 << -235);
    private static long barKeyFour = Long.reverse(-6396379320622040494L);
    private static long flagD = Long.reverse(-7638104968020361216L);
    /**
     * ~6 + 1 is -6, so this is 448 >>> 6 | 448 << 26 = 7 | 0 = 7, the literal index of the hex
     * prefix. hexMask is all ones, so the AND keeps it.
     */
    private static int hexPrefixKey = (448 >>> 6 | 448 << ~6 + 1) & ~0;
    private static int hexMask = Integer.reverse(-1);
    private static long hexKey = Long.reverse(3547568656612014674L);
    /**
     * Reversing 0x10000000 moves bit 28 to bit 3, giving literal index 8, which repeat returns
     * when times is zero or less.
     */
    private static int emptyKey = Integer.reverse(268435456);
    private static long bootstrapKeyOne = Long.reverse(-6396379320622040494L);
    private static long seedB = Long.reverse(-7638104968020361216L);
    private static int zeroLoop = Integer.reverse(0);
    private static int searchFrom = Integer.reverse(0);
    private static int notFoundValue = Integer.reverse(-1);
    private static int joinZero = Integer.reverse(0);
    private static int joinOffset = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 18 >>> 1 is 9 and 18 << 31 is 0 because 18 is even, so join reads its separator from literal
     * 9.
     */
    private static int joinKeyLow = (18 >>> 33) | (18 << -33);
    private static long joinKeyThree = Long.reverse(3547568656612014674L);
    private static int formatBase = (0x10000000 >>> 28) | (0x10000000 << -28);
    /**
     * Reversing 0x28000000 moves bits 29 and 27 to bits 2 and 4, giving 20, the cell count
     * progressBar passes on.
     */
    private static int progressLength = Integer.reverse(671088640);
    /**
     * 0x5000000 >>> 23 is 10, the literal index of progressBar's cell character.
     */
    private static int formatSize = (0x5000000 >>> 183) | (0x5000000 << -183);
    private static long hexKeyTwo = Long.reverse(-6396379320622040494L);
    private static long decodeKeyHigh = Long.reverse(-7638104968020361216L);
    private static int barKeyOne = Integer.reverse(-805306368);
    private static long progressKeyTwo = Long.reverse(-6396379320622040494L);
    private static long progressKeyOne = Long.reverse(-7638104968020361216L);
    private static int barKeyThree = (0x300000 >>> 82) | (0x300000 << -82);
    private static long barKeySix = Long.reverse(-6396379320622040494L);
    private static long barKeyFive = Long.reverse(-7638104968020361216L);
    /**
     * Reversing 39426 sets bits 62, 54, 52, 51 and 48. Exponent 0x405 means 2^6 and the mantissa
     * is 1.5625, so the double is 100.0, which turns value/max into a percentage.
     */
    private static double maxLevel = Double.longBitsToDouble(Long.reverse(39426L));
    /**
     * The band limits are 20 here, 80 >>> 1 = 40 in levelMedium, 0xC0000003 rotated right by 28 =
     * 12 | 48 = 60 in thresholdMedium, and 80 from reversing 0x0A000000 in colorCodeHigh.
     */
    private static int levelLowMax = Integer.reverse(0x28000000);
    /**
     * 24832 >>> 8 is 97 ('a'). colorMediumValue reverses to 50 ('2'), colorTwo is 108 >>> 1 = 54
     * ('6'), colorThresholdHigh reverses to 99 ('c'), and colorDefault is 52 ('4') because a shift
     * by 160 is a shift by 0.
     */
    private static int colorLevel = (24832 >>> 200 | 24832 << ~200 + 1) & ~0;
    private static int levelMedium = (80 >>> 1 | 80 << ~1 + 1) & ~0;
    private static int colorMediumValue = Integer.reverse(1275068416);
    private static int thresholdMedium = (-1073741821 >>> 0xfc) | (-1073741821 << -252);
    private static int colorTwo = (108 >>> 1) | (108 << -1);
    private static int colorCodeHigh = Integer.reverse(167772160);
    private static int colorThresholdHigh = Integer.reverse(-973078528);
    private static int colorDefault = 52 >>> 160 | 52 << -160;
    private static int colorKeyHigh = Integer.reverse(-1342177280);
    private static int allBitsMask = Integer.reverse(-1);
    private static long colorKeyLow = Long.reverse(3547568656612014674L);
    private static int barKeyTwo = (-536870912 >>> 156 | -536870912 << -156) & ~0;
    private static long barKeySeven = Long.reverse(3547568656612014674L);
    /**
     * 0x20000 >>> 13 is 16, matching encodedCount (bit 27 reversed to bit 4), so both tables hold
     * literals 0 to 15.
     */
    private static int decryptedLength = (0x20000 >>> 237) | (0x20000 << -237);
    private static int encodedCount = Integer.reverse(0x8000000);
    /**
     * 0x5000 >>> 12 is 5, so formatCache holds formats for 1 to 5 decimal places.
     */
    private static int decimalSize = (0x5000 >>> 204) | (0x5000 << -204);
    /**
     * 0x1e0000 >>> 17 is 15, the literal index of plainFormat's pattern.
     */
    private static int formatPlaces = (0x1e0000 >>> 0xb1) | (0x1e0000 << -177);
    private static long formatPrefixHigh = Long.reverse(-6396379320622040494L);
    private static long formatPrefixLow = Long.reverse(-7638104968020361216L);

    private static long cipherKeyBits;
    /**
     * A null slot means that literal has not been decrypted yet. a fills a slot the first time its
     * index is asked for.
     */
    private static String[] decryptedStrings;
    /**
     * Holds the Base64 ciphertext that a decodes. It must be filled before the first
     * transformString call.
     */
    private static String[] encodedStrings;
    /**
     * Entry i formats with i + 1 decimal places and English symbols.
     */
    private static final DecimalFormat[] formatCache;
    /**
     * It is built without a DecimalFormatSymbols argument, so its separators follow the default
     * locale, unlike the cached formats.
     */
    private static final DecimalFormat plainFormat;

    static {
        decryptedStrings = new String[decryptedLength];
        encodedStrings = new String[encodedCount];
        // This step has to come first: createFormats and the plainFormat constructor both reach a,
        // which reads encodedStrings.
        initEncodedStrings();
        formatCache = createFormats(decimalSize);
        plainFormat = new DecimalFormat(transformString0());
    }

    /**
     * Integer.toHexString prints the unsigned two's complement without leading zeros, so 255 gives
     * FF and -1 gives FFFFFFFF. Upper-casing with Locale.ENGLISH keeps the digits independent of
     * the default locale.
     */
    public static String toHex(int value) {
        return transformString1() + Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Draws 20 cells using the character from literal 10.
     */
    public static String progressBar(double value, double max) {
        return buildProgressBar(value, max, progressLength, transformString2());
    }

    public static String buildProgressBar(double value, double max, int progressLength, String progressCharacter) {
        // With value 5, max 10 and 20 cells, 5 * 20 / 10 = 10 cells are filled and 10 remain. If
        // value exceeds max, the remainder is negative and repeat falls into its times <= 0
        // branch.
        int filledLength = (int) (value * progressLength / max);
        // One literal goes before the filled cells and another between them and the remaining
        // ones, so the two runs can differ in look.
        return transformString9() + repeat(progressCharacter, filledLength) + transformString10() + repeat(progressCharacter, progressLength - filledLength);
    }

    /**
     * Builds the result by cycling through the pattern, so repeat("ab", 3) fills six slots with a,
     * b, a, b, a, b.
     */
    public static String repeat(String character, int times) {
        if (times <= 0) {
            // This returns literal 8 rather than building an empty array.
            return transformString3();
        }

        int len = character.length();
        char[] charArray = new char[len * times];
        char[] patternArray = character.toCharArray();

        for (int i = zeroLoop; i < charArray.length; i++) {
            // i % len wraps back to the pattern's start after every len characters.
            charArray[i] = patternArray[i % len];
        }

        return new String(charArray);
    }

    /**
     * Example: "Hello hello" with "HELLO" and "Hi" matches at 0 and 6 in the lower-case copy. The
     * first replacement makes shift -3, so the second lands at builder position 3, giving "Hi Hi".
     */
    public static String replaceIgnoreCase(String message, String toReplace, String replacement) {
        String lowerCaseContent = message.toLowerCase();
        String lowerToReplace = toReplace.toLowerCase();
        int charsMatched = searchFrom;
        // Earlier replacements move positions in the builder away from the lowercased copy
        int shift = 0;

        StringBuilder result = new StringBuilder(message);
        int indexLoop;

        // The search runs over the unchanged lower-case copy and resumes right after each match,
        // so replacement text is never searched again.
        while ((indexLoop = lowerCaseContent.indexOf(lowerToReplace, charsMatched)) != notFoundValue) {
            result.replace(indexLoop + shift, indexLoop + shift + lowerToReplace.length(), replacement);
            shift += replacement.length() - lowerToReplace.length();
            charsMatched = indexLoop + lowerToReplace.length();
        }

        return result.toString();
    }

    /**
     * Shares plainFormat with formatDecimal, so both produce the same pattern and separators.
     */
    public static String formatLong(long value) {
        return plainFormat.format(value);
    }

    // Fills the table of encrypted literals
    private static void initEncodedStrings() {
      // The key bytes are taken big-endian from ek. kb[0] is the top byte, and (ek << 8i) >>> 56
      // isolates byte i counted from the top.
      Cipher c; SecretKeyFactory f;
      try{
        cipherKeyBits = 5358392529760738533L;
        long ek = cipherKeyBits ^ 0x43d00eff4f647ac5L;
        c = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
        f = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
        byte[] kb = new byte[8];
        kb[0] = (byte)(ek>>>56);
        for(int i=1;i<8;i++) kb[i] = (byte)(ek<<(i*8)>>>56);
        c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
        for(int i=0;i<1;i++){
          switch(i){
            case 0:
              // Each slot gets the return value of a helper decoder, given an encoded text, a byte
              // and an int. a later Base64-decodes that value and decrypts it.
              encodedStrings[0] = StringDecoder.decode("\u00f1\u00f4\u00b6\u00f8\u00fa\u00f5\u00d3\u0109\u00fc\u00d8\u00c3\u00d1", (byte)5, 65);
              encodedStrings[1] = TextDecoder.reveal("\u0503\u0539\u0506\u0515\u052c\u0509\u0530\u0534\u051b\u04f5\u0542\u0509", (byte)5, 69);
              encodedStrings[2] = LiteralDecoder.unscramble("\u041e\u0407\u040b\u042d\u0401\u041c\u042c\u0421\u0443\u041b\u041b\u040c", (byte)5, 67);
              encodedStrings[3] = MessageDecoder.reveal("\u051b\u0504\u0508\u052a\u04fe\u0519\u0529\u051e\u0540\u0518\u0518\u0509", (byte)5, 69);
              encodedStrings[4] = ConstantDecoder.decode("\u00ce\u00f3\u0105\u00d1\u00fb\u00fc\u00c1\u00f7\u00d2\u00d4\u0107\u00c9\u00c8\u010d\u00c8\u0111\u00fc\u010f\u00f0\u0114\u0106\u0118\u0114\u00e4\u00ed\u0113\u0111\u0105\u0119\u00e8\u0121\u00ee\u0100\u0124\u010c\u00e2\u011d\u0105\u00f4\u0112\u0115\u0126\u00e8\u00fc\u00f7\u00fb\u0109\u0108\u0108\u00e9\u0112\u00ed\u0102\u012d\u0133\u0110\u00f5\u0115\u013b\u012b\u0128\u011b\u0140\u0133", (byte)5, 65);
              encodedStrings[5] = SymbolDecoder.reveal("\u052d\u0527\u053a\u0505\u0513\u0535\u050c\u052f\u050b\u0518\u0525\u0541\u04ff\u0515\u0513\u0500\u0542\u0543\u0541\u0547\u053e\u053d\u0514\u0515", (byte)5, 69);
              encodedStrings[6] = KeyDecoder.restore("\u052f\u053b\u052e\u0519\u052a\u051d\u0515\u0540\u0513\u0512\u04ff\u0509", (byte)5, 70);
              encodedStrings[7] = ValueDecoder.unscramble("\u0406\u0412\u042b\u0437\u040c\u0402\u041f\u0414\u043c\u0417\u0427\u040c", (byte)5, 67);
              encodedStrings[8] = SymbolDecoder.decode("\u00fb\u00f9\u00bd\u00ff\u00d1\u00fd\u00d8\u00df\u00f3\u00fe\u00fa\u00d1", (byte)5, 65);
              encodedStrings[9] = TokenDecoder.reveal("\u052c\u04f2\u0533\u052d\u04fb\u053f\u04fb\u052d\u051b\u0515\u0518\u0509", (byte)5, 69);
              encodedStrings[10] = WordDecoder.reveal("\u052f\u053b\u0504\u053b\u0514\u053f\u050a\u052e\u0523\u050e\u04fb\u0509", (byte)5, 69);
              encodedStrings[11] = StringDecoder.unscramble("\u0413\u043f\u0438\u0420\u0410\u040a\u043f\u03ff\u0404\u041d\u0439\u040c", (byte)5, 67);
              encodedStrings[12] = PhraseDecoder.restore("\u052e\u0534\u04f5\u0532\u0530\u0530\u04ff\u051e\u04fc\u0540\u0518\u0509", (byte)5, 70);
              encodedStrings[13] = TextDecoder.decrypt("\u00df\u00ef\u00f1\u00f2\u00dd\u00c1\u00e6\u00e8\u00fb\u00d7\u010a\u00d1", (byte)5, 66);
              encodedStrings[14] = LiteralDecoder.decode("\u00f6\u00fc\u00bd\u00fa\u00f8\u00f8\u00c7\u00e6\u00c4\u0108\u00e0\u00d1", (byte)5, 65);
              encodedStrings[15] = SymbolDecoder.decrypt("\u00d1\u00d7\u00d3\u00d7\u00ef\u00fb\u0107\u00fc\u00de\u00f7\u00c7\u00d1", (byte)5, 66);
              break;
            case 1:
              encodedStrings[0] = SymbolDecoder.decode("\u00c2\u00d3\u00be\u00d4\u00bd\u00c3\u0103\u00fb\u00da\u0102\u00fe\u00d1", (byte)5, 65);
              encodedStrings[1] = NameDecoder.decrypt("\u00fc\u00cf\u00e3\u00fe\u00fc\u00e4\u00d6\u00e8\u0101\u0107\u00e4\u00d1", (byte)5, 66);
              encodedStrings[2] = LabelDecoder.decode("\u00f1\u00df\u00d6\u00da\u00c3\u00e7\u00d7\u00c6\u00e4\u00e7\u00f6\u00d1", (byte)5, 65);
              encodedStrings[3] = TextDecoder.unmask("\u041e\u040e\u03f1\u041d\u0414\u043e\u042d\u0416\u0405\u041b\u0441\u040c", (byte)5, 68);
              encodedStrings[4] = EntryDecoder.unmask("\u0409\u042e\u0440\u040c\u0436\u0437\u03fc\u0432\u040d\u040f\u0442\u0404\u0403\u0448\u0403\u044c\u0437\u044a\u042b\u044f\u0441\u0453\u044f\u041f\u0428\u044e\u044c\u0440\u0454\u0423\u045c\u0429\u043b\u045f\u0447\u041d\u0458\u0440\u042f\u044d\u0450\u0461\u0423\u0437\u0432\u0436\u0444\u0443\u0443\u0424\u044d\u0428\u043d\u0460\u042f\u0469\u0444\u0450\u0467\u046d\u0461\u043a\u0438\u0446\u044c\u044e\u0455\u044a\u0441\u045e\u0471\u0470\u0445\u0438\u0453\u044c", (byte)5, 68);
              encodedStrings[5] = RecordDecoder.reveal("\u052d\u0527\u053a\u0505\u0513\u0535\u050c\u052f\u050b\u0518\u0525\u050f\u0535\u0526\u0522\u051a\u0514\u0536\u051d\u0540\u0522\u053d\u0514\u0515", (byte)5, 69);
              encodedStrings[6] = TextDecoder.unmask("\u0416\u042a\u03fb\u0411\u041c\u0435\u040c\u0413\u03fe\u0411\u0436\u0429\u0446\u0413\u041d\u0418\u040c\u043d\u0446\u0443\u0421\u0440\u0417\u0418", (byte)5, 68);
              encodedStrings[7] = TokenDecoder.restore("\u0537\u0539\u0513\u052d\u04f0\u04ff\u04fd\u0533\u050a\u0537\u052e\u0509", (byte)5, 70);
              encodedStrings[8] = NameDecoder.reveal("\u053b\u0531\u053d\u0534\u051a\u04fe\u053a\u04f9\u051e\u0538\u0514\u0509", (byte)5, 69);
              encodedStrings[9] = TextDecoder.decrypt("\u00cd\u00bb\u00ba\u00f7\u00c4\u00d6\u00d3\u00c7\u00bc\u00e8\u0104\u00c7\u00f8\u0105\u00c2\u00fd\u0103\u00dc\u010c\u00d1\u00ff\u0105\u00dc\u00dd", (byte)5, 66);
              encodedStrings[10] = ValueDecoder.decrypt("\u00d3\u00d7\u00e2\u00f9\u00ce\u0104\u0109\u00df\u0107\u00f8\u00dc\u00d1", (byte)5, 66);
              encodedStrings[11] = ChunkDecoder.reveal("\u0517\u0524\u0511\u0507\u052f\u0536\u04f6\u0540\u04fb\u052d\u0524\u0509", (byte)5, 69);
              encodedStrings[12] = KeyDecoder.unmask("\u0417\u0409\u0428\u042d\u03f3\u0423\u0435\u03fe\u0432\u0410\u040f\u040c", (byte)5, 68);
              encodedStrings[13] = FieldDecoder.decode("\u00be\u00d2\u00d4\u00c2\u00d1\u00bf\u0106\u00c5\u00c0\u00c3\u00d4\u00d1", (byte)5, 65);
              encodedStrings[14] = FieldDecoder.unscramble("\u0425\u0439\u0433\u0430\u041a\u041d\u0422\u0425\u0439\u043d\u0406\u040c", (byte)5, 67);
              encodedStrings[15] = ChunkDecoder.decrypt("\u00b8\u00da\u00fa\u00bd\u00d6\u00f8\u00fb\u00c0\u00f2\u0109\u00e1\u0105\u00da\u00d9\u00f0\u00e5\u00ec\u0102\u00df\u00dd\u0102\u00df\u00dc\u00dd", (byte)5, 66);
              break;
            case 2:
              encodedStrings[0] = BlockDecoder.decrypt("\u00db\u00ee\u00be\u00f1\u00f9\u0101\u00e8\u00c2\u00bc\u00f4\u0104\u00eb\u010f\u00e7\u00dc\u010e\u00fb\u00e6\u00ed\u00e1\u010a\u0115\u00dc\u00dd", (byte)5, 66);
              break;
            case 4:
              encodedStrings[0] = EntryDecoder.reveal("\u052b\u0503\u053c\u0530\u04fe\u0540\u052a\u052e\u053a\u0520\u0538\u0510\u0520\u0501\u0527\u0506\u0505\u053b\u053f\u0536\u051a\u054d\u0514\u0515", (byte)5, 69);
              break;
          }
        }
      }catch(Throwable t){
        // Throwing through sneakyThrow passes the original throwable on without wrapping it. An
        // Error leaves the initializer as it is, and an Exception becomes
        // ExceptionInInitializerError, as for any static initializer.
        throw sneakyThrow(t);
      }
    }

    // Decrypts the literal at the given index once and caches it; the bootstrap method c looks it up by the name "a"
    private static String a(int index, long getterKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends only on getterKey, so each transformString method must pass the long the
      // matching ciphertext was made with. Otherwise decryption usually fails with
      // BadPaddingException.
      long ek = getterKey ^ 105L ^ 0x43d00eff4f647ac5L;
      // Decryption happens only when the slot is empty. Later calls with the same index return the
      // cached string without touching the cipher.
      if(decryptedStrings[index] == null) {
        Cipher d_c; SecretKeyFactory d_f;
        try {
          d_c = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
          d_f = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
        } catch (Exception d_e) {
          // Failing to obtain the cipher or key factory is turned into an unchecked exception, so
          // callers only see the checked crypto exceptions declared on a.
          throw new RuntimeException(PayloadDecoder.restore("\u0561\u056e\u056d\u0530\u0570\u056c\u0567\u0570\u057b\u056a\u0537\u056a\u0578\u057f\u0575\u056f\u057d\u0583\u053f\u08d8\u08d1\u08c4\u08c7\u08a8\u08b9\u08aa\u08d0\u08e1\u08ba\u08e0\u08e3\u08b0\u08d3\u08c7", (byte) 66, 70));
        }
        byte[] kb = new byte[8];
        kb[0] = (byte)(ek>>>56);
        for(int i=1;i<8;i++) kb[i] = (byte)(ek<<(i*8)>>>56);
        // Each cache miss builds a fresh cipher with the same big-endian key split as
        // initEncodedStrings.
        d_c.init(Cipher.DECRYPT_MODE, d_f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
        // Order matters: Base64 text, then raw ciphertext, then DES plaintext read as UTF-8.
        decryptedStrings[index] = new String(d_c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
    }

    private static DecimalFormat createFormat(int places) {
        // The pattern is literal 0 followed by literal 1 repeated places times. English symbols
        // fix the decimal separator whatever the default locale.
        return new DecimalFormat(transformString7() + repeat(transformString8(), places), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    private static DecimalFormat[] createFormats(int size) {
        DecimalFormat[] formats = new DecimalFormat[size];
        // Slot i gets i + 1 places, so with size 5 the slots hold 1 through 5 places.
        for (int index = zeroStart; index < formats.length; index++) {
            int places = index + formatBaseTwo;
            formats[index] = createFormat(places);
        }
        return formats;
    }

    public static String formatFixed(double value, int places) {
        // formatBase is 0x10000000 >>> 28 = 1. For places 2, formatCache.length of 5 is greater,
        // so formatCache[1] with two places is used. For places 7, a new format is built on each
        // call. places must be at least 1: 0 would index slot -1 and throw
        // ArrayIndexOutOfBoundsException.
        DecimalFormat format = formatCache.length <= places ? createFormat(places) : formatCache[places - formatBase];
        return format.format(value);
    }

    public static String formatDecimal(double value) {
        // Same shared plainFormat as formatLong. The double is formatted with that pattern's
        // rules, not a fixed number of places.
        return plainFormat.format(value);
    }

    /**
     * Replaces {n} with the n-th argument. formatTemplate("a{0}b", "X") finds '{' at 1 and '}' at
     * 3, parses "0" and appends X. index then moves to 3 and the loop's increment continues at
     * 'b', giving "aXb".
     */
    public static String formatTemplate(String template, Object... format) {
        // With no arguments the template comes back untouched, placeholders included.
        if (format == null || format.length <= 0) {
            return template;
        }

        int length = template.length();
        StringBuilder builder = new StringBuilder(length);
        outer:
        for (int index = startIndex; index < length; index++) {
            char currentChar = template.charAt(index);
            literal:
            {
                if (currentChar == placeholderOpen) {
                    // The scan stops at the first '}', at a character ByteSizeUtils.isAllowedChar
                    // rejects, or at the end of the template.
                    for (int subIndex = index + placeholderSkip; subIndex < length; subIndex++) {
                        char subChar = template.charAt(subIndex);
                        if (subChar == placeholderClose) {
                            // subIndex - index of 1 means "{}", which is left as text.
                            if (subIndex - index >= minLength) {
                                int chunkLength = subIndex - index;
                                String chunk = template.substring(index + placeholderOffset, subIndex);
                                // ByteSizeUtils.parseInt signals text it cannot parse with null.
                                // That is turned into IllegalArgumentException naming the chunk,
                                // the template and the brace position.
                                Integer argIndex = ByteSizeUtils.parseInt(chunk);
                                if (argIndex == null) {
                                    throw new IllegalArgumentException(transformString4() + chunk + transformString5() + template + transformString6() + index);
                                }

                                // When the index is beyond the arguments, control falls through to
                                // break literal. With two arguments "{5}" is left as text, and
                                // scanning goes on from the next character.
                                if (argIndex < format.length) {
                                    builder.append(format[argIndex]);
                                    // Adding chunkLength moves index onto the '}', and the loop's
                                    // index++ steps past it.
                                    index += chunkLength;
                                    continue outer;
                                }
                            }
                            // Not a usable placeholder: the opening character is kept as text
                            break literal;
                        }

                        if (!ByteSizeUtils.isAllowedChar(subChar)) {
                            break literal;
                        }
                    }
                    // No closing character: the rest of the template is copied as is
                    builder.append(template.substring(index));
                    // The inner loop has already ended, so this unlabeled break leaves the outer
                    // loop and the tail copied above is not appended a second time.
                    break;
                }
            }
            // Ordinary characters end up here, as does any '{' that break literal kept as text.
            builder.append(currentChar);
        }
        return builder.toString();
    }

    /**
     * Puts literal 9 between neighbours only, so three strings give a, sep, b, sep, c and no
     * arguments give an empty string.
     */
    public static String join(String... strings) {
        StringBuilder result = new StringBuilder();

        for (int index = joinZero; index < strings.length; index++) {
            result.append(strings[index]);
            // joinOffset is Integer.reverse(Integer.MIN_VALUE) = 1, so only the last index, length
            // - 1, gets no separator.
            if (index != strings.length - joinOffset) {
                result.append(transformString11());
            }
        }
        return result.toString();
    }

    public static String buildColoredProgressBar(double value, double max, int progressLength, String progressCharacter) {
        // With value 3 and max 10, progress is 3 * 100 / 10 = 30. That is above 20 and at most 40,
        // so the colour is 50 ('2').
        int progress = (int) (value * maxLevel / max);
        int color;

        // Bands are at most 20, at most 40, at most 60, at most 80, then the rest. The int cast
        // truncates, so 20.9 counts as 20 and stays in the first band.
        if (progress <= levelLowMax) {
            color = colorLevel;
        } else if (progress <= levelMedium) {
            color = colorMediumValue;
        } else if (progress <= thresholdMedium) {
            color = colorTwo;
        } else if (progress <= colorCodeHigh) {
            color = colorThresholdHigh;
        } else {
            color = colorDefault;
        }
        int filledLength = (int) (value * progressLength / max);
        // The colour code is appended as a single char right after literal 13. Literal 14
        // separates the filled cells from the rest.
        return transformString12() + (char) color + repeat(progressCharacter, filledLength) + transformString13() + repeat(progressCharacter, progressLength - filledLength);
    }

    public static String capitalizeWords(String original) {
        if (original.isEmpty()) {
            return original;
        }
        // String.split treats literal 2 as a regular expression and drops trailing empty strings.
        // A string made only of separators yields no parts and is returned as given.
        String[] splited = original.split(transformString14());
        if (splited.length == 0) {
            return original;
        }

        for (int index = zeroIndexJoin; index < splited.length; index++) {
            splited[index] = capitalize(splited[index]);
        }
        // The words are rejoined with literal 3, which need not equal the split pattern.
        return String.join(transformString15(), splited);
    }

    /**
     * Upper-cases only the first UTF-16 unit and leaves the rest as is, so "hello world" becomes
     * "Hello world".
     */
    public static String capitalize(String original) {
        if (original.isEmpty()) {
            return original;
        }
        char[] chars = original.toCharArray();
        chars[zeroIndexCap] = Character.toUpperCase(chars[capitalizeIndex]);
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    // Bootstrap method: links each literal call site to the static method named "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor text is decoded at run time and resolved with this class's loader.
            // asType adapts the found handle to the call site's type, which is (int,long)String
            // from siteType.
            return new MutableCallSite(lookup.findStatic(TextFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.reveal("\u053a\u055c\u055e\u053e\u0562\u0581\u0579\u058f\u057b\u054a\u0588\u057e\u058c\u0586\u054f\u0574\u0596\u0595\u058d\u0593\u058d\u0562",
                    (byte) 86, 69), TextFormatter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message ends with the requested name and type, the only place c uses the name
            // argument.
            throw new RuntimeException(KeyDecoder.decode("\u018e\u019b\u019a\u015d\u019d\u0199\u0194\u019d\u01a8\u0197\u0164\u0197\u01a5\u01ac\u01a2\u019c\u01aa\u01b0\u016c\u0505\u04fe\u04f1\u04f4\u04d5\u04e6\u04d7\u04fd\u050e\u04e7\u050d\u0510\u04dd\u0500\u04f4\u0187",
                    (byte) 86, 65) + name + WordDecoder.decode("\u0165", (byte) 86, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Supplies plainFormat's pattern from literal 15. The long is the XOR of two reversed
     * constants, the same key pair several other sites use.
     */
    private static String transformString0() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Links lazily on first use. The name passed here reaches only c's error message.
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(0, d_site, null);
            } catch (LinkageError d_error) {
                // A failed link is stored too, so every later call rethrows the same LinkageError
                // from cache.get() instead of linking again.
                cache = CallSiteCache.keep(0, null, d_error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which is why the result is cast
            // straight to String and the arguments are an int and a long.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(formatPlaces, formatPrefixHigh ^ formatPrefixLow);
        } catch (Throwable d_t) {
            // pass rethrows whatever a threw, including its checked crypto exceptions, without
            // wrapping.
            throw CallSiteCache.pass(d_t);
        }
    }

    /**
     * Cell 1 holds the handle to c for every transformString method. Reflective failures are
     * turned into LinkageError by failure before being stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TextFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException d_e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(d_e));
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(1, null, d_error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list (Lookup, String, MethodType) with an Object result matches c's
        // declaration, so findStatic can resolve it.
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        // (int,long)String matches a's signature. CallSiteCache.site checks the linked target
        // against exactly this type.
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    private static String transformString1() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(2, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(2, null, d_error);
            }
        }
        try {
            // Cell 2 yields literal 7, the prefix toHex writes before the digits.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(hexPrefixKey & hexMask, hexKey);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString2() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(3, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(3, null, d_error);
            }
        }
        try {
            // Cell 3 yields literal 10, the cell character progressBar passes to buildProgressBar.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(formatSize, hexKeyTwo ^ decodeKeyHigh);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString3() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(4, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(4, null, d_error);
            }
        }
        try {
            // Cell 4 yields literal 8, the string repeat returns when times is zero or less.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(emptyKey, bootstrapKeyOne ^ seedB);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString4() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(5, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(5, null, d_error);
            }
        }
        try {
            // Cell 5 yields literal 4, the first piece of formatTemplate's error message.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(errorKeyFour, progressKeyThree);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString5() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", siteType());
                cache = CallSiteCache.keep(6, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(6, null, d_error);
            }
        }
        try {
            // Cell 6 yields literal 5, which goes between the bad chunk and the template in that
            // message.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(flagZ, errorKeyFive);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString6() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺆", siteType());
                cache = CallSiteCache.keep(7, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(7, null, d_error);
            }
        }
        try {
            // Cell 7 yields literal 6, which goes before the brace position in that message.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seedA, barKeyFour ^ flagD);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString7() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(8, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(8, null, d_error);
            }
        }
        try {
            // Cell 8 yields literal 0, the start of every pattern createFormat builds.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(patternPrefixKey, decodeKeyLow ^ decodeKeyHighTwo);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString8() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", siteType());
                cache = CallSiteCache.keep(9, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(9, null, d_error);
            }
        }
        try {
            // Cell 9 yields literal 1, repeated once per decimal place in createFormat's pattern.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(encodedCountKey, keyTwoHigh ^ decodeKeyLowTwo);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString9() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(10, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(10, null, d_error);
            }
        }
        try {
            // Cell 10 yields literal 11, written before the filled cells of buildProgressBar.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(barKeyOne, progressKeyTwo ^ progressKeyOne);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString10() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", siteType());
                cache = CallSiteCache.keep(11, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(11, null, d_error);
            }
        }
        try {
            // Cell 11 yields literal 12, written between the filled and remaining cells of
            // buildProgressBar.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(barKeyThree, barKeySix ^ barKeyFive);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString11() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(12, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(12, null, d_error);
            }
        }
        try {
            // Cell 12 yields literal 9, join's separator.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(joinKeyLow, joinKeyThree);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString12() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(13, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(13, null, d_error);
            }
        }
        try {
            // Cell 13 yields literal 13, written just before the colour code in
            // buildColoredProgressBar.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(colorKeyHigh & allBitsMask, colorKeyLow);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString13() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", siteType());
                cache = CallSiteCache.keep(14, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(14, null, d_error);
            }
        }
        try {
            // Cell 14 yields literal 14, written between the filled and remaining cells of the
            // coloured bar.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(barKeyTwo, barKeySeven);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString14() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", siteType());
                cache = CallSiteCache.keep(15, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(15, null, d_error);
            }
        }
        try {
            // Cell 15 yields literal 2, the regular expression capitalizeWords splits on.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(splitKeyHigh, seedM);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static String transformString15() {
        CallSite d_site;
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                d_site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", siteType());
                cache = CallSiteCache.keep(16, d_site, null);
            } catch (LinkageError d_error) {
                cache = CallSiteCache.keep(16, null, d_error);
            }
        }
        try {
            // Cell 16 yields literal 3, the text capitalizeWords joins the words with.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(joinSeparatorKey, joinKeyHigh ^ joinKeyLowTwo);
        } catch (Throwable d_t) {
            throw CallSiteCache.pass(d_t);
        }
    }

    private static final class CallSiteCache {
        /**
         * Seventeen slots: 0 and 2 to 16 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. When two threads link at once, both
            // get back the first value stored.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linkage error is thrown again on every read, so a slot that failed once
            // keeps failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // args are lookup, name and type, in c's parameter order.
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested site type, args[2]; any other type is
                // rejected with WrongMethodTypeException.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // The handle must take at least two parameters and start with a Lookup, otherwise
                // BootstrapMethodError is thrown.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on args[2], read as a Class, converts the bootstrap result to that type
                // as it is returned.
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // IncompatibleClassChangeError is the default. The three checks below replace it with
            // the error matching the exception kind, and the last matching check wins.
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
            // The cause is the original cause when there is one, otherwise the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same erased cast as sneakyThrow, so transformString methods can rethrow checked
            // exceptions from a without declaring them.
            throw (T) throwable;
        }
    }
}
