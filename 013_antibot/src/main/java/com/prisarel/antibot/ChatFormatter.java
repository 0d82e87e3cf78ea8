/*
 * Cleans and reformats chat text: it replaces special sequences, turns one code character into
 * another, strips formatting codes, upper-cases the first visible character, and rewrites pattern
 * matches into a code sequence. Every pattern, lookup set and replacement string is fetched at run
 * time through the linkedString methods. Each of these lazily stores a call site in its own
 * IndyLinkage slot, then invokes it with an index and a key. The static block sets the numeric
 * fields first, then fills the string tables, then compiles the patterns. After that, the public
 * methods touch no shared state except those caches, and they return null or empty input
 * unchanged.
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
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChatFormatter {

    /**
     * Public char and String constants are each set once in the static block, the chars by casting
     * an int field.
     */
    public static final char hashChar;

    public static final String prefixText;

    public static final String sectionMarkerText;

    public static final char legacyCodeChar;

    public static final char altCodeChar;

    /**
     * replaceSpecials picks between the plain and legacy patterns. stripFormatting and
     * capitalizeMatches pick between stripPattern and the spaced pattern.
     */
    private static final Pattern stripPatternPlain;
    private static final Pattern stripPatternLegacy;
    private static final Pattern stripPattern;
    private static final Pattern stripPatternSpaced;
    /**
     * Cache of decoded text indexed like encryptedStrings. A null entry means that index has not
     * been decoded yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text filled by initEncryptedStrings and decoded by index in a.
     */
    private static String[] encryptedStrings;
    private static long stringKeySeed;

    /**
     * Each field from here on is an offset, flag, character code or key argument. Int flags are
     * read as booleans through a nonzero test. Where a key field has a matching mask field, the
     * two are XORed before being passed on.
     */
    private static long specialsKey;
    private static long specialsKeyMask;
    private static int formattingLegacyFlag;
    private static int formattingIndex;
    private static long formattingKey;
    private static long formattingKeyMask;
    private static int secondaryFrom;
    private static int secondaryTo;
    private static int secondaryColors;
    private static int secondaryHash;
    private static int altFrom;
    private static int altTo;
    private static int altColors;
    private static int altHash;
    private static int legacyFrom;
    private static int legacyTo;
    private static int legacyColors;
    private static int legacyHash;
    private static int hashOnlyFrom;
    private static int hashOnlyTo;
    private static int hashOnlyColors;
    private static int hashOnlyHash;
    private static int bufferExtra;
    private static int matchGroup;
    private static int matchPrefixIndex;
    private static long matchPrefixKey;
    private static long matchPrefixKeyMask;
    private static int digitIndex0;
    private static int separator1;
    private static int digitIndex1;
    private static int separator2;
    private static int digitIndex2;
    private static int separator3;
    private static int digitIndex3;
    private static int separator4;
    private static int digitIndex4;
    private static int separator5;
    private static int digitIndex5;
    private static int translateStart;
    private static int translateTail;
    private static int nextCharOffset;
    private static int hashMarker;
    private static int hashSequenceLength;
    private static int hashCharsStart;
    private static int hashCharsEnd;
    private static int hashCharsIndex;
    private static long hashCharsKey;
    private static int hashCharMissing;
    private static int codeCharsIndex;
    private static long codeCharsKey;
    private static long codeCharsKeyMask;
    private static int codeCharMissing;
    private static int capitalizeStart;
    private static int capitalizeCodeLength;
    private static int capitalizeCodeOffset;
    private static int capitalizeHashMarker;
    private static int capitalizeCodeCharsIndex;
    private static int capitalizeCodeCharsIndexMask;
    private static long capitalizeCodeCharsKey;
    private static int capitalizeCodeMissing;
    private static int capitalizeUpperOffset;
    private static int capitalizeHashLength;
    private static int capitalizeHashTail;
    private static int capitalizeHashStart;
    private static int capitalizeHashCharsIndex;
    private static long capitalizeHashCharsKey;
    private static long capitalizeHashCharsKeyMask;
    private static int capitalizeHashMissing;
    private static int decryptedCount;
    private static int encryptedCount;
    private static int hashCharCode;
    private static int prefixTextIndex;
    private static long prefixTextKey;
    private static long prefixTextKeyMask;
    private static int sectionMarkerTextIndex;
    private static long sectionMarkerTextKey;
    private static long sectionMarkerTextKeyMask;
    private static int legacyCharCode;
    private static int altCharCode;
    private static int plainPatternIndex;
    private static long plainPatternKey;
    private static long plainPatternKeyMask;
    private static int legacyPatternIndex;
    private static long legacyPatternKey;
    private static int stripPatternIndex;
    private static long stripPatternKey;
    private static int spacedPatternIndex;
    private static int spacedPatternIndexMask;
    private static long spacedPatternKey;
    /**
     * These two field initializers run before the static block below, because static initializers
     * run in textual order.
     */
    private static int specialsLegacyFlag = 0 >>> 58 | 0 << ~58 + 1;
    private static int specialsIndex = Integer.reverse(0);

    static {
        // Every numeric field is assigned before the arrays and strings at the end of this block,
        // because those later lines read them.
        specialsKey = Long.reverse(3461495820523737079L);
        specialsKeyMask = Long.reverse(8214565720323784704L);
        formattingLegacyFlag = Integer.reverse(0);
        formattingIndex = Integer.reverse(Integer.MIN_VALUE);
        formattingKey = Long.reverse(3461495820523737079L);
        formattingKeyMask = Long.reverse(8214565720323784704L);
        secondaryFrom = Integer.reverse(-452984832);
        secondaryTo = Integer.reverse(1677721600);
        secondaryColors = Integer.reverse(Integer.MIN_VALUE);
        secondaryHash = Integer.reverse(Integer.MIN_VALUE);
        altFrom = Integer.reverse(1677721600);
        altTo = 700448768 >>> 246 | 700448768 << -246;
        altColors = (1048576 >>> 84 | 1048576 << -84) & ~0;
        altHash = (8192 >>> 237 | 8192 << -237) & ~0;
        legacyFrom = (9961472 >>> 50 | 9961472 << -50) & ~0;
        legacyTo = Integer.reverse(-452984832);
        legacyColors = 32 >>> 37 | 32 << ~37 + 1;
        legacyHash = Integer.reverse(0);
        hashOnlyFrom = (1610612738 >>> 92 | 1610612738 << ~92 + 1) & ~0;
        hashOnlyTo = (5472256 >>> 239 | 5472256 << ~239 + 1) & ~0;
        hashOnlyColors = (0 >>> 202 | 0 << -202) & ~0;
        hashOnlyHash = 256 >>> 168 | 256 << ~168 + 1;
        bufferExtra = Integer.reverse(67108864);
        matchGroup = (8192 >>> 109 | 8192 << ~109 + 1) & ~0;
        matchPrefixIndex = 1 >>> 127 | 1 << -127;
        matchPrefixKey = Long.reverse(3461495820523737079L);
        matchPrefixKeyMask = Long.reverse(8214565720323784704L);
        digitIndex0 = (0 >>> 108 | 0 << ~108 + 1) & ~0;
        separator1 = Integer.reverse(-452984832);
        digitIndex1 = Integer.reverse(Integer.MIN_VALUE);
        separator2 = Integer.reverse(-452984832);
        digitIndex2 = Integer.reverse(1073741824);
        separator3 = Integer.reverse(-452984832);
        digitIndex3 = Integer.reverse(-1073741824);
        separator4 = (5472256 >>> 207 | 5472256 << ~207 + 1) & ~0;
        digitIndex4 = 131072 >>> 207 | 131072 << -207;
        separator5 = Integer.reverse(-452984832);
        digitIndex5 = 320 >>> 38 | 320 << -38;
        translateStart = 0 >>> 156 | 0 << ~156 + 1;
        translateTail = (4194304 >>> 246 | 4194304 << -246) & ~0;
        nextCharOffset = Integer.reverse(Integer.MIN_VALUE);
        hashMarker = Integer.reverse(-1006632960);
        hashSequenceLength = (114688 >>> 110 | 114688 << ~110 + 1) & ~0;
        hashCharsStart = (2097152 >>> 20 | 2097152 << ~20 + 1) & ~0;
        hashCharsEnd = (234881024 >>> 185 | 234881024 << ~185 + 1) & ~0;
        hashCharsIndex = Integer.reverse(-1073741824);
        hashCharsKey = Long.reverse(4758532513206439927L);
        hashCharMissing = (-1 >>> 118 | -1 << -118) & ~0;
        codeCharsIndex = 4096 >>> 138 | 4096 << -138;
        codeCharsKey = Long.reverse(3461495820523737079L);
        codeCharsKeyMask = Long.reverse(8214565720323784704L);
        codeCharMissing = Integer.reverse(-1);
        capitalizeStart = Integer.reverse(0);
        capitalizeCodeLength = Integer.reverse(1073741824);
        capitalizeCodeOffset = 64 >>> 70 | 64 << ~70 + 1;
        capitalizeHashMarker = 36700160 >>> 180 | 36700160 << -180;
        capitalizeCodeCharsIndex = Integer.reverse(-1610612736);
        capitalizeCodeCharsIndexMask = (-1 >>> 2 | -1 << ~2 + 1) & ~0;
        capitalizeCodeCharsKey = Long.reverse(4758532513206439927L);
        capitalizeCodeMissing = Integer.reverse(-1);
        capitalizeUpperOffset = Integer.reverse(Integer.MIN_VALUE);
        capitalizeHashLength = (14680064 >>> 85 | 14680064 << ~85 + 1) & ~0;
        capitalizeHashTail = (33554432 >>> 121 | 33554432 << ~121 + 1) & ~0;
        capitalizeHashStart = Integer.reverse(Integer.MIN_VALUE);
        capitalizeHashCharsIndex = -2147483647 >>> 94 | -2147483647 << -94;
        capitalizeHashCharsKey = Long.reverse(3461495820523737079L);
        capitalizeHashCharsKeyMask = Long.reverse(8214565720323784704L);
        capitalizeHashMissing = (-1 >>> 234 | -1 << ~234 + 1) & ~0;
        decryptedCount = Integer.reverse(-1342177280);
        encryptedCount = Integer.reverse(-1342177280);
        hashCharCode = 146800640 >>> 54 | 146800640 << ~54 + 1;
        prefixTextIndex = Integer.reverse(-536870912);
        prefixTextKey = Long.reverse(3461495820523737079L);
        prefixTextKeyMask = Long.reverse(8214565720323784704L);
        sectionMarkerTextIndex = Integer.reverse(268435456);
        sectionMarkerTextKey = Long.reverse(3461495820523737079L);
        sectionMarkerTextKeyMask = Long.reverse(8214565720323784704L);
        legacyCharCode = (-1493172224 >>> 152 | -1493172224 << -152) & ~0;
        altCharCode = (79691776 >>> 21 | 79691776 << -21) & ~0;
        plainPatternIndex = 18 >>> 1 | 18 << ~1 + 1;
        plainPatternKey = Long.reverse(3461495820523737079L);
        plainPatternKeyMask = Long.reverse(8214565720323784704L);
        legacyPatternIndex = Integer.reverse(1342177280);
        legacyPatternKey = Long.reverse(4758532513206439927L);
        stripPatternIndex = (704 >>> 70 | 704 << ~70 + 1) & ~0;
        stripPatternKey = Long.reverse(4758532513206439927L);
        spacedPatternIndex = 3 >>> 94 | 3 << ~94 + 1;
        spacedPatternIndexMask = (-1 >>> 81 | -1 << -81) & ~0;
        spacedPatternKey = Long.reverse(4758532513206439927L);
        // Both arrays must exist before initEncryptedStrings writes into them. Their counts must
        // be at least 13, because slots 0 through 12 are written.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // The tables must be filled before the first linkedString call below, since a reads both
        // arrays.
        initEncryptedStrings();
        hashChar = (char) hashCharCode;
        // Each linkedString call links its own slot on first use. A linkage failure here aborts
        // class initialization.
        prefixText = linkedString0(prefixTextIndex, prefixTextKey ^ prefixTextKeyMask);
        sectionMarkerText = linkedString1(sectionMarkerTextIndex, sectionMarkerTextKey ^ sectionMarkerTextKeyMask);
        legacyCodeChar = (char) legacyCharCode;
        altCodeChar = (char) altCharCode;
        // An invalid pattern string makes Pattern.compile throw PatternSyntaxException, which
        // aborts class initialization.
        stripPatternPlain = Pattern.compile(linkedString2(plainPatternIndex, plainPatternKey ^ plainPatternKeyMask));
        stripPatternLegacy = Pattern.compile(linkedString3(legacyPatternIndex, legacyPatternKey));
        stripPattern = Pattern.compile(linkedString4(stripPatternIndex, stripPatternKey));
        // The index is ANDed with its mask before being passed, rather than XORed like the key
        // pairs.
        stripPatternSpaced = Pattern.compile(linkedString5(spacedPatternIndex & spacedPatternIndexMask, spacedPatternKey));
    }

    /**
     * Uses specialsLegacyFlag as the legacy choice; any nonzero value selects the legacy pattern.
     */
    public static String replaceSpecialsDefault(String text) {
        return replaceSpecials(text, specialsLegacyFlag != 0);
    }

    /**
     * Null or empty text comes back as the same reference. Otherwise every match of the chosen
     * pattern is replaced.
     */
    public static String replaceSpecials(String text, boolean legacy) {
        if (text == null || text.isEmpty()) return text;

        Matcher matcher = (legacy ? stripPatternLegacy : stripPatternPlain).matcher(text);
        // replaceAll treats '$' and '\' in the replacement as group references and escapes, so the
        // fetched replacement is parsed that way.
        return matcher.replaceAll(linkedString9(specialsIndex, specialsKey ^ specialsKeyMask));
    }

    /**
     * Each of the four translate wrappers passes its own from/to pair. Its colors field enables
     * lower-casing after a code, and its hash field enables '#' sequence handling.
     */
    public static String translateLegacyCodes(String text) {
        return translateAlternateCodes(text, (char) legacyFrom,
                (char) legacyTo, legacyColors != 0, legacyHash != 0);
    }

    /**
     * Same translation, using the alt field set.
     */
    public static String translateAltCodes(String text) {
        return translateAlternateCodes(text, (char) altFrom,
                (char) altTo, altColors != 0, altHash != 0);
    }

    /**
     * Same translation, using the hashOnly field set.
     */
    public static String translateHashCodes(String text) {
        return translateAlternateCodes(text, (char) hashOnlyFrom,
                (char) hashOnlyTo, hashOnlyColors != 0, hashOnlyHash != 0);
    }

    /**
     * Same translation, using the secondary field set.
     */
    public static String translateSecondary(String text) {
        return translateAlternateCodes(text, (char) secondaryFrom,
                (char) secondaryTo, secondaryColors != 0, secondaryHash != 0);
    }

    // Replaces `from` by `to` where it starts a code; with checkNext also where it starts a '#' sequence.
    private static String translateAlternateCodes(String text, char from, char to,
                                                  boolean lowerAfter, boolean checkNext) {
        // Null or empty input is returned as is.
        if (text == null || text.isEmpty()) return text;

        // Edits happen in place on a copy of the characters, so the input String is never changed.
        char[] textChars = text.toCharArray();
        // The upper bound stops translateTail characters before the end. For the read at i +
        // nextCharOffset to stay in range, nextCharOffset must not exceed translateTail.
        for (int i = ChatFormatter.translateStart; i < textChars.length - translateTail; ++i) {
            if (textChars[i] != from) continue;

            // The character right after the candidate decides which branch applies.
            char current = textChars[i + nextCharOffset];

            // The length test guards the inner reads up to i + hashCharsEnd. That holds only while
            // hashCharsEnd does not exceed hashSequenceLength.
            if (checkNext && current == hashMarker
                    && textChars.length > i + hashSequenceLength) {

                boolean skip = false;
                // The upper bound is inclusive, so the run from hashCharsStart to hashCharsEnd is
                // checked in full.
                for (int j = i + hashCharsStart; j <= i + hashCharsEnd; j++) {
                    char next = textChars[j];
                    // The lookup set is fetched again for every character checked. A single
                    // character outside it rejects the whole sequence.
                    if (linkedString7(hashCharsIndex, hashCharsKey).indexOf(next) == hashCharMissing) {
                        skip = true;
                        break;
                    }
                }
                // A rejected sequence leaves `from` in place, and scanning resumes at i + 1, so
                // characters inside it can still be treated as code starts.
                if (skip) continue;

                textChars[i] = to;
                // Together with the loop's ++i, the next index examined is i + 8. A sequence found
                // at index 2, for example, resumes scanning at 10.
                i = i + 7;

            } else if (lowerAfter && linkedString8(codeCharsIndex, codeCharsKey ^ codeCharsKeyMask).indexOf(current) > codeCharMissing) {
                textChars[i] = to;
                // Java evaluates the left index (++i) before the right side, so this lower-cases
                // the character just after position i. It also moves i past it, so that character
                // is not tested as a code start.
                textChars[++i] = Character.toLowerCase(textChars[i]);
            }
        }

        return new String(textChars);
    }

    /**
     * Uses formattingLegacyFlag as the legacy choice.
     */
    public static String stripFormattingDefault(String text) {
        return stripFormatting(text, formattingLegacyFlag != 0);
    }

    /**
     * Null or empty text is returned unchanged.
     */
    public static String stripFormatting(String text, boolean legacy) {
        if (text == null || text.isEmpty()) return text;
        // The legacy flag selects the spaced pattern. Every match is replaced with the string from
        // linkedString6, and replaceAll parses '$' and '\' in it.
        return (legacy ? stripPatternSpaced : stripPattern)
                .matcher(text).replaceAll(linkedString6(formattingIndex,
                        formattingKey ^ formattingKeyMask));
    }

    // Upper-cases the first visible character, skipping spaces and codes.
    public static String capitalizeFirst(String text) {
        // Null or empty input is returned as is.
        if (text == null || text.isEmpty()) return text;

        // Works on a char copy and builds a new String from it at the end.
        char[] textArray = text.toCharArray();
        // A plain break inside the switch only leaves the switch and moves on to the next
        // character. Only break fori ends the whole scan.
        fori: for (int i = ChatFormatter.capitalizeStart; i < textArray.length; i++) {
            switch (textArray[i]) {
                // Spaces are passed over without change.
                case ' ':
                    break;

                case '#': {
                    // end marks the exclusive limit of the characters checked after '#'.
                    int end = i + capitalizeHashLength;
                    // When there is not enough room left, the '#' is passed over like a space
                    // rather than upper-cased.
                    if (textArray.length < end + capitalizeHashTail)
                        break;

                    for (int j = i + capitalizeHashStart; j < end; j++) {
                        char next = textArray[j];
                        // The first character outside the lookup set is upper-cased and ends the
                        // scan. If every character is inside the set, none is changed here.
                        if (linkedString10(capitalizeHashCharsIndex, capitalizeHashCharsKey ^ capitalizeHashCharsKeyMask).indexOf(next) == capitalizeHashMissing) {
                            textArray[j] = Character.toUpperCase(textArray[j]);
                            break fori;
                        }
                    }
                    // With the loop's i++, scanning resumes at i + 7, past the sequence just
                    // checked.
                    i = i + 6;
                    break;
                }

                // Both '&' and the section sign start a two-part code and share this branch.
                case '&':
                case '\u00a7': {
                    // A code with too few characters after it is passed over without change.
                    if (textArray.length < i + capitalizeCodeLength) break;

                    char code = textArray[i + capitalizeCodeOffset];
                    // A code followed by the hash marker leaves i alone, so the characters after
                    // it are examined normally.
                    if (code == capitalizeHashMarker) {
                        break;
                    } else if (linkedString11(capitalizeCodeCharsIndex & capitalizeCodeCharsIndexMask, capitalizeCodeCharsKey).indexOf(code) > capitalizeCodeMissing) {
                        i++;
                        break;
                    }
                    // Any other code character is upper-cased and written at i +
                    // capitalizeUpperOffset, and the scan ends there.
                    textArray[i + capitalizeUpperOffset] = Character.toUpperCase(code);
                    break fori;
                }

                // The first character that is none of the above is upper-cased, and the scan
                // stops.
                default:
                    textArray[i] = Character.toUpperCase(textArray[i]);
                    break fori;
            }
        }
        return new String(textArray);
    }

    // Rewrites each match as the decoded prefix followed by the lower-cased group characters separated by section signs.
    public static String capitalizeMatches(String text, boolean legacy) {
        // Null or empty text is returned unchanged.
        if (text == null || text.isEmpty()) return text;

        Matcher matcher = (legacy ? stripPatternSpaced : stripPattern).matcher(text);
        // The buffer is presized to the input length plus bufferExtra, to leave room for the
        // rewritten matches.
        StringBuffer buffer = new StringBuffer(text.length() + bufferExtra);
        while (matcher.find()) {
            // Locale.ROOT keeps lower-casing independent of the default locale, for example
            // Turkish dotless i. The group must match, or group() returns null and toLowerCase
            // throws. It must also be long enough for every digitIndex read below, or charAt
            // throws.
            String group = matcher.group(matchGroup).toLowerCase(Locale.ROOT);
            // appendReplacement parses '$' and '\' in the built string, so group characters of
            // that kind are read as references or escapes.
            matcher.appendReplacement(buffer, linkedString12(matchPrefixIndex, matchPrefixKey ^ matchPrefixKeyMask)
                    + group.charAt(digitIndex0) + (char) separator1
                    + group.charAt(digitIndex1) + (char) separator2
                    + group.charAt(digitIndex2) + (char) separator3
                    + group.charAt(digitIndex3) + (char) separator4
                    + group.charAt(digitIndex4) + (char) separator5
                    + group.charAt(digitIndex5));
        }
        // appendTail copies the text after the last match; with no matches the result equals the
        // input.
        return matcher.appendTail(buffer).toString();
    }

    /**
     * Special sequences are replaced first, and formatting is then stripped from that output, both
     * with the same legacy choice.
     */
    public static String stripAndReplace(String text, boolean legacy) {
        return stripFormatting(replaceSpecials(text, legacy), legacy);
    }

    /**
     * Same order as stripAndReplace, with each step using its own default flag.
     */
    public static String normalizeText(String text) {
        return stripFormattingDefault(replaceSpecialsDefault(text));
    }

    private static void initEncryptedStrings() {
        try {
            // The seed is stored in a field, then XORed with a fixed constant to form this
            // method's key.
            stringKeySeed = -1157271551231553524L;
            long key = stringKeySeed ^ 0x8e15c3c229dc2a4bL;
            // Cipher and key factory are obtained here, and any failure falls to the catch at the
            // end.
            Cipher desCipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            // The key's bytes are taken most significant first. For key 0x0102030405060708, step i
            // = 1 computes key << 8 >>> 56, which gives 0x02, so keyData becomes {1, 2, 3, 4, 5,
            // 6, 7, 8}.
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyData[i] = (byte) (key << (i * 8) >>> 56);
            // The IV is eight zero bytes.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), iv);
            // With limit 1 the loop body runs once, for i = 0, and that case fills slots 0 through
            // 12.
            int limit = 1;
            for (int i = 0; i < limit; i++) switch (i) {
                case 0:
                    encryptedStrings[0] = MessageCatalogT.D("", (byte) 42, 68);
                    encryptedStrings[1] = StringCatalog.E("", (byte) 42, 69);
                    encryptedStrings[2] = MessageCatalogT.F("", (byte) 42, 70);
                    encryptedStrings[3] = MessageCatalogJ.E("", (byte) 42, 69);
                    encryptedStrings[4] = ErrorMessageDecoder.A("", (byte) 42, 65);
                    encryptedStrings[5] = StringDecoderE.A("", (byte) 42, 65);
                    encryptedStrings[6] = StringDecoderD.D("", (byte) 42, 68);
                    encryptedStrings[7] = MessageCatalogR.B("", (byte) 42, 66);
                    encryptedStrings[8] = MessageCatalogU.F("", (byte) 42, 70);
                    encryptedStrings[9] = MessageCatalogE.A("", (byte) 42, 65);
                    encryptedStrings[10] = ExceptionMessages.D("", (byte) 42, 68);
                    encryptedStrings[11] = MessageCatalogU.C("", (byte) 42, 67);
                    encryptedStrings[12] = MessageCatalogC.E("", (byte) 42, 69);
                    break;
                case 1:
                    encryptedStrings[0] = MessageCatalogP.E("", (byte) 42, 69);
                    encryptedStrings[1] = MessageCatalogG.E("", (byte) 42, 69);
                    encryptedStrings[2] = MessageCatalogN.A("", (byte) 42, 65);
                    encryptedStrings[3] = MessageCatalogP.E("", (byte) 42, 69);
                    encryptedStrings[4] = ExceptionMessages.E("", (byte) 42, 69);
                    encryptedStrings[5] = MessageCatalogE.C("", (byte) 42, 67);
                    encryptedStrings[6] = StringDecoder09.D("", (byte) 42, 68);
                    encryptedStrings[7] = MessageCatalogU.D("", (byte) 42, 68);
                    encryptedStrings[8] = MessageCatalogJ.A("", (byte) 42, 65);
                    encryptedStrings[9] = MessageCatalogF.D("", (byte) 42, 68);
                    encryptedStrings[10] = MessageCatalogM.A("", (byte) 42, 65);
                    encryptedStrings[11] = ExceptionMessages.A("", (byte) 42, 65);
                    encryptedStrings[12] = MessageCatalogR.D("", (byte) 42, 68);
                    break;
                case 2:
                    encryptedStrings[0] = MessageCatalogT.F("", (byte) 42, 70);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoder09.E("", (byte) 42, 69);
                    break;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            // rethrow passes any failure on unchecked, so it aborts class initialization from the
            // static block.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's seed XORed with two fixed constants. It is computed even
        // when the cached value is returned.
        long key = keySeed ^ 0x4eL ^ 0x8e15c3c229dc2a4bL;
        // A cached entry is returned without touching the cipher, so each index is decoded at most
        // once unless two calls race on it.
        if (decryptedStrings[index] != null) return decryptedStrings[index];
        Cipher desCipher;
        SecretKeyFactory keyFactory;
        try {
            desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failure to obtain the cipher or key factory becomes a RuntimeException with a
            // catalog message.
            throw new RuntimeException(MessageCatalogG.E("", (byte) 82, 69));
        }
        byte[] keyData = new byte[8];
        // Key bytes are built most significant first, the same way as in initEncryptedStrings.
        keyData[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++)
            keyData[i] = (byte) (key << (i * 8) >>> 56);
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), iv);
        // The slot's Base64 text is decoded, decrypted and read as UTF-8. The result is stored in
        // the cache before being returned.
        decryptedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    /**
     * This bootstrap finds a static method of this class by a name built from bytes and a
     * descriptor from a catalog call. It adapts the method to the requested type and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(ChatFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogO.D("", (byte) 80, 68), ChatFormatter.class.getClassLoader()));
            // asType adapts the handle to the caller's type. An incompatible type throws, and that
            // lands in the catch below.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Lookup failures are rethrown with the requested name and type added to the message,
            // and the cause is kept.
            throw new RuntimeException(MessageCatalogO.C("", (byte) 80, 67) + name
                    + MessageCatalogC.A("", (byte) 80, 65) + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable passes without
     * being declared. The return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 1 caches the bootstrap handle, or the error from looking it up. A stored error is
     * rethrown on every later call and never retried.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ChatFormatter.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into matching LinkageError subclasses before
                // being stored.
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        // Parameter order is lookup, name, type, which is the order IndyLinkage.site passes them
        // in.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType linkedCallType() {
        // Every linked string target must have exactly this type, (int, long) returning String.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Slot 0 holds this method's call site. The first caller links it, and everyone afterwards
     * reuses whatever was stored, including a failure.
     */
    private static String linkedString0(int decl, long seed) {
        IndyLinkage l1;
        if ((l1 = IndyLinkage.cells.get(0)) == null) {
            try {
                // site checks that the target type equals linkedCallType, which invokeExact below
                // needs.
                l1 = IndyLinkage.keep(0,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l1 = IndyLinkage.keep(0,null,e);
            }
        }
        try {
            // invokeExact requires the exact (int, long) String shape, so the argument types and
            // the String cast must stay as written.
            return (String) ((CallSite) l1.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            // Whatever the target throws is passed on unchecked.
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedString0, but on slot 2, because slot 1 belongs to bootstrapHandle.
     */
    private static String linkedString1(int decl, long seed) {
        IndyLinkage l2;
        if ((l2 = IndyLinkage.cells.get(2)) == null) {
            try {
                l2 = IndyLinkage.keep(2,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l2 = IndyLinkage.keep(2,null,e);
            }
        }
        try {
            return (String) ((CallSite) l2.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 3.
     */
    private static String linkedString2(int decl, long seed) {
        IndyLinkage l3;
        if ((l3 = IndyLinkage.cells.get(3)) == null) {
            try {
                l3 = IndyLinkage.keep(3,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l3 = IndyLinkage.keep(3,null,e);
            }
        }
        try {
            return (String) ((CallSite) l3.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 4.
     */
    private static String linkedString3(int decl, long seed) {
        IndyLinkage l4;
        if ((l4 = IndyLinkage.cells.get(4)) == null) {
            try {
                l4 = IndyLinkage.keep(4,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l4 = IndyLinkage.keep(4,null,e);
            }
        }
        try {
            return (String) ((CallSite) l4.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 5.
     */
    private static String linkedString4(int decl, long seed) {
        IndyLinkage l5;
        if ((l5 = IndyLinkage.cells.get(5)) == null) {
            try {
                l5 = IndyLinkage.keep(5,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l5 = IndyLinkage.keep(5,null,e);
            }
        }
        try {
            return (String) ((CallSite) l5.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 6.
     */
    private static String linkedString5(int decl, long seed) {
        IndyLinkage l6;
        if ((l6 = IndyLinkage.cells.get(6)) == null) {
            try {
                l6 = IndyLinkage.keep(6,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l6 = IndyLinkage.keep(6,null,e);
            }
        }
        try {
            return (String) ((CallSite) l6.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 7.
     */
    private static String linkedString6(int decl, long seed) {
        IndyLinkage l7;
        if ((l7 = IndyLinkage.cells.get(7)) == null) {
            try {
                l7 = IndyLinkage.keep(7,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l7 = IndyLinkage.keep(7,null,e);
            }
        }
        try {
            return (String) ((CallSite) l7.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 8.
     */
    private static String linkedString7(int decl, long seed) {
        IndyLinkage l9;
        if ((l9 = IndyLinkage.cells.get(8)) == null) {
            try {
                l9 = IndyLinkage.keep(8,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l9 = IndyLinkage.keep(8,null,e);
            }
        }
        try {
            return (String) ((CallSite) l9.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 9.
     */
    private static String linkedString8(int decl, long seed) {
        IndyLinkage l10;
        if ((l10 = IndyLinkage.cells.get(9)) == null) {
            try {
                l10 = IndyLinkage.keep(9,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l10 = IndyLinkage.keep(9,null,e);
            }
        }
        try {
            return (String) ((CallSite) l10.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 10.
     */
    private static String linkedString9(int decl, long seed) {
        IndyLinkage l11;
        if ((l11 = IndyLinkage.cells.get(10)) == null) {
            try {
                l11 = IndyLinkage.keep(10,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l11 = IndyLinkage.keep(10,null,e);
            }
        }
        try {
            return (String) ((CallSite) l11.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 11.
     */
    private static String linkedString10(int decl, long seed) {
        IndyLinkage l12;
        if ((l12 = IndyLinkage.cells.get(11)) == null) {
            try {
                l12 = IndyLinkage.keep(11,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l12 = IndyLinkage.keep(11,null,e);
            }
        }
        try {
            return (String) ((CallSite) l12.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 12.
     */
    private static String linkedString11(int decl, long seed) {
        IndyLinkage l13;
        if ((l13 = IndyLinkage.cells.get(12)) == null) {
            try {
                l13 = IndyLinkage.keep(12,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l13 = IndyLinkage.keep(12,null,e);
            }
        }
        try {
            return (String) ((CallSite) l13.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern on slot 13, the last of the 14 cells.
     */
    private static String linkedString12(int decl, long seed) {
        IndyLinkage l13;
        if ((l13 = IndyLinkage.cells.get(13)) == null) {
            try {
                l13 = IndyLinkage.keep(13,IndyLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",linkedCallType()),null);
            } catch (LinkageError e) {
                l13 = IndyLinkage.keep(13,null,e);
            }
        }
        try {
            return (String) ((CallSite) l13.get()).getTarget().invokeExact(decl, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * A write-once holder for a linked value or the error from linking it. It is stored in a
     * shared atomic slot array.
     */
    private static final class IndyLinkage {
        /**
         * Slot 1 is the bootstrap handle. Slots 0 and 2 through 13 are the call sites of
         * linkedString0 through linkedString12.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(14);

        /**
         * Calls the bootstrap with (lookup, name, type) and returns the call site it produces.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                // Anything other than a CallSite is rejected and reaches the outer catch as a
                // BootstrapMethodError.
                if (!(r instanceof CallSite)) throw new ClassCastException();
                // The target must exactly match the requested type in args[2], or invokeExact
                // would fail later.
                if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Validates that the bootstrap takes at least two parameters, the first a Lookup. It then
         * invokes it and returns the result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError( t);
            }
        }

        static IndyLinkage keep(int i, Object v, LinkageError err) {
            // compareAndSet writes only into an empty slot. When callers race, the first entry
            // stored wins, and every caller returns that same entry.
            cells.compareAndSet(i,null,new IndyLinkage(v,err));
            return cells.get(i);
        }

        /**
         * Maps a reflective exception to the LinkageError type it corresponds to, for storing in a
         * slot.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            // The default is IncompatibleClassChangeError. Access, method and field exceptions are
            // replaced by their matching Error types.
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
            // The cause is the original cause when there is one, otherwise the exception itself.
            r.initCause( e.getCause() == null ? e : e.getCause());
            return r;
        }

        /**
         * In every shown keep call one of these two is null.
         */
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is thrown on every call, so a failed link keeps failing in the same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Same unchecked rethrow as ChatFormatter.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
