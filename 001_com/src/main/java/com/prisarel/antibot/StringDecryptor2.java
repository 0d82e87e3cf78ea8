/*
 * Holds the translation helpers for colour-style marker text, with every literal they need kept as
 * a Base64 table entry that is decrypted on demand. The static initializer runs in a fixed order.
 * It derives numeric constants, sizes the two string arrays, fills `encodedStrings`, and only then
 * calls the `decodeSite` methods that produce the public texts and the four regex patterns. Each
 * `decodeSite` method lazily links a `CallSite` stored in a cell of `CallSiteLinker.cells`,
 * through `lookupHandle` and `bootstrap`. The call then reaches `a`, which decrypts one table
 * entry and caches it in `decodedCache`. The public methods either run a regex `replaceAll`,
 * rewrite marker characters in a `char` array, or uppercase the first ordinary character, pulling
 * their allowed-character sets and replacement strings through those same sites.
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

/**
 * All state is static and the class is never instantiated in the shown code. Everything must be in
 * place before any public method runs, which the static initializer guarantees, because a failure
 * there leaves the class unusable.
 */
public class StringDecryptor2 {

    /**
     * Each int and long field in this list is assigned exactly once in the static initializer,
     * except `symbolFlag`, which is set at its declaration, and `keySeed`, which is set in
     * `loadEncodedStrings`. No method here reassigns any of them, so they act as constants:
     * indexes, keys, masks, offsets, flags and character codes.
     */
    private static int codeHexMarker;
    public static final String SECONDARY_TEXT;
    private static int markerTailLength;
    private static int hexMinTail;
    private static long symbolReplacementKey;
    private static int hexOnlyHexFlag;
    private static int codeNotFound;
    private static int symbolIndexMask;
    private static long keySeed;
    private static int revertMarker;
    private static int primaryIndexMask;
    private static int capitalizeHexIndex;
    private static int secondaryIndex;
    private static int hexOnlyCodeFlag;
    private static int codeCharsIndex;
    private static int separator4;
    private static int hexOnlyMarker;
    private static int bufferExtra;
    private static int hexCharValue;
    private static int separator3;
    private static int altHexPatternIndex;
    private static int legacyMarker;
    private static int hexPatternIndex;
    private static int digit0;
    private static int hexDigitsStart;
    private static int altColorCharValue;
    private static int revertCodeFlag;
    private static long capitalizeCodesKey;
    private static int markerNextOffset;
    private static long capitalizeHexMask;
    private static long altHexPatternKey;
    private static int capitalizeStart;
    private static long symbolPatternMask;
    private static final Pattern HEX_PATTERN;
    private static int encodedCount;
    private static int separator5;
    private static long capitalizeHexKey;
    private static int digit5;
    private static long hexReplacementKey;
    private static int hexSpanLength;
    private static long symbolPatternKey;
    private static long secondaryKey;
    private static int capitalizeCodesNotFound;
    private static long hexPatternKey;
    private static int hexFlag;
    public static final char ALT_COLOR_CHAR;
    private static int translateCodeFlag;
    public static final char HEX_CHAR;
    private static int codeOffset;
    private static int hexMarker;
    private static int symbolPatternIndex;
    private static int primaryIndex;
    private static int hexReplacementIndex;
    private static int hexPatternIndexMask;
    private static long primaryKey;
    private static int hexFirstDigit;
    private static long codeCharsKey;
    private static int legacyHexFlag;
    private static int legacyReplacement;
    private static long secondaryMask;
    private static long hexDigitsKey;
    public static final String PRIMARY_TEXT;
    private static int translateHexFlag;
    private static long hexDigitsMask;
    private static final Pattern SYMBOL_PATTERN;
    private static int codeCharOffset;
    private static long hexReplacementMask;
    private static int capitalizeCodesIndex;
    private static long altSymbolPatternKey;
    private static int hexDigitsEnd;
    private static int translateMarker;
    private static int symbolReplacementIndex;
    private static int hexGroup;
    private static int separator1;
    public static final char COLOR_CHAR;
    private static int codeLength;
    private static long capitalizeCodesMask;
    private static int revertReplacement;
    private static int capitalizeHexNotFound;
    private static int hexPrefixIndex;
    /**
     * The expression shifts and masks zero, so the value is 0; `decodeDefault` therefore always
     * passes false and uses `SYMBOL_PATTERN`.
     */
    private static int symbolFlag = (0 >>> 146 | 0 << ~146 + 1) & ~0;
    private static int separator2;
    private static long hexPrefixMask;
    private static int hexLength;
    private static final Pattern SECONDARY_SYMBOL_PATTERN;
    private static int altSymbolPatternIndex;
    /**
     * Base64 ciphertexts indexed by the `index` argument of `a`. Its length comes from
     * `encodedCount`, and it must be filled before any `decodeSite` call.
     */
    private static String[] encodedStrings;
    private static int hexDigitsIndex;
    private static int digit4;
    /**
     * Per-index cache of decrypted plaintexts, sized by `cacheSize`. A null slot means the entry
     * has not been decrypted yet, and `a` fills it on first use.
     */
    private static String[] decodedCache;
    private static int digit2;
    private static long hexPrefixKey;
    private static int revertHexFlag;
    private static int legacyCodeFlag;
    private static long codeCharsMask;
    private static final Pattern SECONDARY_HEX_PATTERN;
    private static int colorCharValue;
    private static int hexOnlyReplacement;
    private static int markerStart;
    private static int translateReplacement;
    private static int notFound;
    private static int cacheSize;
    private static int digit3;
    private static int digit1;

    static {
        // Every value below is either an `Integer`/`Long.reverse` of a literal or a rotate written
        // as `x >>> n | x << -n`. The form `~n + 1` equals `-n`, and Java reduces int shift counts
        // mod 32, so this is `Integer.rotateRight(x, n)`. The trailing `& ~0` leaves the value
        // unchanged.
        symbolReplacementIndex = 0 >>> 33 | 0 << -33;
        symbolIndexMask = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
        symbolReplacementKey = Long.reverse(7895443413456422427L);
        hexFlag = (0 >>> 78 | 0 << ~78 + 1) & ~0;
        hexReplacementIndex = 33554432 >>> 121 | 33554432 << -121;
        hexReplacementKey = Long.reverse(-8533688027191146981L);
        hexReplacementMask = Long.reverse(-2017612633061982208L);
        revertMarker = 342016 >>> 11 | 342016 << ~11 + 1;
        revertReplacement = (19 >>> 191 | 19 << -191) & ~0;
        revertCodeFlag = Integer.reverse(Integer.MIN_VALUE);
        revertHexFlag = 4194304 >>> 54 | 4194304 << -54;
        translateMarker = Integer.reverse(1677721600);
        translateReplacement = 171008 >>> 106 | 171008 << ~106 + 1;
        translateCodeFlag = (131072 >>> 145 | 131072 << -145) & ~0;
        translateHexFlag = Integer.reverse(Integer.MIN_VALUE);
        legacyMarker = Integer.reverse(1677721600);
        legacyReplacement = (342016 >>> 203 | 342016 << ~203 + 1) & ~0;
        legacyCodeFlag = Integer.reverse(Integer.MIN_VALUE);
        legacyHexFlag = (0 >>> 198 | 0 << ~198 + 1) & ~0;
        hexOnlyMarker = Integer.reverse(1677721600);
        hexOnlyReplacement = -1677721598 >>> 250 | -1677721598 << -250;
        hexOnlyCodeFlag = Integer.reverse(0);
        hexOnlyHexFlag = (131072 >>> 49 | 131072 << ~49 + 1) & ~0;
        bufferExtra = Integer.reverse(67108864);
        hexGroup = (8 >>> 67 | 8 << ~67 + 1) & ~0;
        hexPrefixIndex = (8 >>> 34 | 8 << ~34 + 1) & ~0;
        hexPrefixKey = Long.reverse(-8533688027191146981L);
        hexPrefixMask = Long.reverse(-2017612633061982208L);
        digit0 = Integer.reverse(0);
        separator1 = Integer.reverse(-452984832);
        digit1 = 256 >>> 72 | 256 << -72;
        separator2 = Integer.reverse(-452984832);
        digit2 = 4194304 >>> 53 | 4194304 << ~53 + 1;
        separator3 = Integer.reverse(-452984832);
        digit3 = (6 >>> 161 | 6 << -161) & ~0;
        separator4 = (684032 >>> 44 | 684032 << ~44 + 1) & ~0;
        digit4 = Integer.reverse(536870912);
        separator5 = Integer.reverse(-452984832);
        digit5 = Integer.reverse(-1610612736);
        markerStart = Integer.reverse(0);
        markerTailLength = Integer.reverse(Integer.MIN_VALUE);
        markerNextOffset = (134217728 >>> 27 | 134217728 << ~27 + 1) & ~0;
        hexMarker = Integer.reverse(-1006632960);
        hexSpanLength = -2147483645 >>> 255 | -2147483645 << -255;
        hexDigitsStart = Integer.reverse(1073741824);
        hexDigitsEnd = Integer.reverse(-536870912);
        hexDigitsIndex = 49152 >>> 174 | 49152 << -174;
        hexDigitsKey = Long.reverse(-8533688027191146981L);
        hexDigitsMask = Long.reverse(-2017612633061982208L);
        notFound = (-1 >>> 36 | -1 << ~36 + 1) & ~0;
        codeCharsIndex = Integer.reverse(536870912);
        codeCharsKey = Long.reverse(-8533688027191146981L);
        codeCharsMask = Long.reverse(-2017612633061982208L);
        codeNotFound = -1 >>> 106 | -1 << -106;
        capitalizeStart = (0 >>> 154 | 0 << ~154 + 1) & ~0;
        codeLength = 33554432 >>> 88 | 33554432 << ~88 + 1;
        codeOffset = 33554432 >>> 185 | 33554432 << ~185 + 1;
        codeHexMarker = Integer.reverse(-1006632960);
        capitalizeCodesIndex = 640 >>> 7 | 640 << ~7 + 1;
        capitalizeCodesKey = Long.reverse(-8533688027191146981L);
        capitalizeCodesMask = Long.reverse(-2017612633061982208L);
        capitalizeCodesNotFound = -1 >>> 74 | -1 << -74;
        codeCharOffset = Integer.reverse(Integer.MIN_VALUE);
        hexLength = (1792 >>> 168 | 1792 << -168) & ~0;
        hexMinTail = (8 >>> 163 | 8 << -163) & ~0;
        hexFirstDigit = 256 >>> 168 | 256 << -168;
        capitalizeHexIndex = Integer.reverse(1610612736);
        capitalizeHexKey = Long.reverse(-8533688027191146981L);
        capitalizeHexMask = Long.reverse(-2017612633061982208L);
        capitalizeHexNotFound = -1 >>> 136 | -1 << -136;
        cacheSize = (-2147483642 >>> 63 | -2147483642 << -63) & ~0;
        encodedCount = 1664 >>> 135 | 1664 << -135;
        colorCharValue = Integer.reverse(-452984832);
        hexCharValue = (17920 >>> 201 | 17920 << -201) & ~0;
        primaryIndex = Integer.reverse(-536870912);
        primaryIndexMask = -1 >>> 208 | -1 << -208;
        primaryKey = Long.reverse(7895443413456422427L);
        altColorCharValue = (-1744830464 >>> 122 | -1744830464 << -122) & ~0;
        secondaryIndex = (32 >>> 226 | 32 << -226) & ~0;
        secondaryKey = Long.reverse(-8533688027191146981L);
        secondaryMask = Long.reverse(-2017612633061982208L);
        symbolPatternIndex = 18432 >>> 171 | 18432 << -171;
        symbolPatternKey = Long.reverse(-8533688027191146981L);
        symbolPatternMask = Long.reverse(-2017612633061982208L);
        altSymbolPatternIndex = Integer.reverse(1342177280);
        altSymbolPatternKey = Long.reverse(7895443413456422427L);
        hexPatternIndex = -2147483643 >>> 63 | -2147483643 << -63;
        hexPatternIndexMask = Integer.reverse(-1);
        hexPatternKey = Long.reverse(7895443413456422427L);
        altHexPatternIndex = Integer.reverse(805306368);
        altHexPatternKey = Long.reverse(7895443413456422427L);
        // The arrays must exist before `loadEncodedStrings` writes to one of them. `a` reads both,
        // so these two lines and the load must come before any of the `decodeSite` calls that
        // follow.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
        // `COLOR_CHAR`, `HEX_CHAR` and `ALT_COLOR_CHAR` are plain narrowing casts of the derived
        // ints. They need no decryption, so their position relative to the decode calls does not
        // matter.
        COLOR_CHAR = (char) colorCharValue;
        HEX_CHAR = (char) hexCharValue;
        // Each site gets an index and a key, in some cases first combined with a mask by AND
        // (index) or XOR (key). Method `a` then XORs the key again before building the cipher key,
        // so the pairing of index, key and mask on each line must stay exactly as written.
        PRIMARY_TEXT = decodeSite0(primaryIndex & primaryIndexMask, primaryKey);
        ALT_COLOR_CHAR = (char) altColorCharValue;
        SECONDARY_TEXT = decodeSite1(secondaryIndex, secondaryKey ^ secondaryMask);
        // If a decrypted pattern is not a valid regex, `Pattern.compile` throws during class
        // initialization. Java then reports `ExceptionInInitializerError`, and the class cannot be
        // used afterwards.
        SYMBOL_PATTERN = Pattern.compile(decodeSite2(symbolPatternIndex, symbolPatternKey ^ symbolPatternMask));
        SECONDARY_SYMBOL_PATTERN = Pattern.compile(decodeSite3(altSymbolPatternIndex, altSymbolPatternKey));
        HEX_PATTERN = Pattern.compile(decodeSite4(hexPatternIndex & hexPatternIndexMask, hexPatternKey));
        SECONDARY_HEX_PATTERN = Pattern.compile(decodeSite5(altHexPatternIndex, altHexPatternKey));
    }

    /**
     * Fills `encodedStrings` from calls on other classes, one result per slot. Every `Throwable`
     * raised here, checked or not, leaves unchanged through `rethrow`, so a failure aborts the
     * static initializer.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -2854962447192929903L;
            long key = keySeed ^ 0xbc2b28e0584c3aceL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The eight key bytes are the long in big-endian order. Shifting left by `pos*8` drops
            // the higher bytes, and `>>> 56` keeps the next 8 bits. For example, `pos = 1` yields
            // bits 55..48, and `pos = 7` yields the lowest byte.
            keyBytes[0] = (byte)(int)(key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte)(int)(key << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first table is filled: the loop runs a single round
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        encodedStrings[0] = MessageBundleEight.decode("", (byte)22, 65);
                        encodedStrings[1] = ReasonMessages.reveal("", (byte)22, 69);
                        encodedStrings[2] = StringDecrypterC.unscramble("", (byte)22, 67);
                        encodedStrings[3] = ErrorText.unscramble("", (byte)22, 67);
                        encodedStrings[4] = EncodedTextJ.decipher("", (byte)22, 66);
                        encodedStrings[5] = CipherMessages.decipher("", (byte)22, 66);
                        encodedStrings[6] = MessageBundleEight.reveal("", (byte)22, 69);
                        encodedStrings[7] = DescriptorStrings.decode("", (byte)22, 65);
                        encodedStrings[8] = AlertText.reveal("", (byte)22, 69);
                        encodedStrings[9] = AlertText.unscramble("", (byte)22, 67);
                        encodedStrings[10] = EncodedTextO.decrypt("", (byte)22, 70);
                        encodedStrings[11] = EncodedTextF.decrypt("", (byte)22, 70);
                        encodedStrings[12] = MessageBundleFour.decrypt("", (byte)22, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageBundleEight.decipher("", (byte)22, 66);
                        encodedStrings[1] = EncodedTextI.decrypt("", (byte)22, 70);
                        encodedStrings[2] = ProtocolStrings.decode("", (byte)22, 65);
                        encodedStrings[3] = HintText.decrypt("", (byte)22, 70);
                        encodedStrings[4] = EncodedTextN.reveal("", (byte)22, 69);
                        encodedStrings[5] = EncodedTextO.decrypt("", (byte)22, 70);
                        encodedStrings[6] = CipherMessages.decrypt("", (byte)22, 70);
                        encodedStrings[7] = ProtocolStrings.decode("", (byte)22, 65);
                        encodedStrings[8] = EncodedTextJ.unscramble("", (byte)22, 67);
                        encodedStrings[9] = EncodedTextL.reveal("", (byte)22, 69);
                        encodedStrings[10] = HintText.reveal("", (byte)22, 69);
                        encodedStrings[11] = MessageBundleFour.unmask("", (byte)22, 68);
                        encodedStrings[12] = EncodedTextP.decipher("", (byte)22, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CaptionText.decipher("", (byte)22, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedTextE.reveal("", (byte)22, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // `rethrow` never returns. The `throw` in front only satisfies the compiler, which
            // needs this path to end.
            throw rethrow(thrown);
        }
    }

    /**
     * With `symbolFlag` equal to 0, this is `replaceSymbols(text, false)`.
     */
    public static String decodeDefault(String text) {
        return replaceSymbols(text, symbolFlag != 0);
    }

    public static String replaceQuoted(String text, boolean secondary) {
        // Null and empty input come back as the same reference. Otherwise every match is replaced
        // with the decrypted replacement text. `Matcher.replaceAll` reads `$n` in that text as a
        // group reference and `\` as an escape, so those characters in the decrypted string are
        // not copied literally.
        return text != null && !text.isEmpty() ? (secondary ? SECONDARY_HEX_PATTERN : HEX_PATTERN).matcher(text).replaceAll(decodeSite6(hexReplacementIndex, hexReplacementKey ^ hexReplacementMask)) : text;
    }

    public static String replaceSymbols(String text, boolean secondary) {
        // Works like `replaceQuoted`, except it matches the symbol patterns and uses a different
        // decrypted replacement string; null and empty input are returned untouched.
        return text != null && !text.isEmpty() ? (secondary ? SECONDARY_SYMBOL_PATTERN : SYMBOL_PATTERN).matcher(text).replaceAll(decodeSite7(symbolReplacementIndex & symbolIndexMask, symbolReplacementKey)) : text;
    }

    /**
     * For each match of the chosen hex pattern, the captured group `hexGroup` is lowercased with
     * `Locale.ROOT`, so the result does not depend on the default locale. The match is then
     * rewritten as a decrypted prefix followed by the selected characters and separators. Text
     * between matches is copied unchanged by `appendReplacement` and `appendTail`.
     */
    public static String lowercaseMarked(String text, boolean secondary) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Matcher matcher = (secondary ? SECONDARY_HEX_PATTERN : HEX_PATTERN).matcher(text);
        // `bufferExtra` only enlarges the initial capacity, since each rewrite can make the text
        // longer; the buffer grows on its own if that is not enough.
        StringBuffer buffer = new StringBuffer(text.length() + bufferExtra);
        while (matcher.find()) {
            // Each `charAt` below reads a fixed position of this group. A group shorter than the
            // largest `digitN` index would throw `StringIndexOutOfBoundsException`, so the
            // pattern's group must always capture enough characters.
            String hex = matcher.group(hexGroup).toLowerCase(Locale.ROOT);
            // Each of the six digits is emitted after its own separator character
            matcher.appendReplacement(buffer, decodeSite8(hexPrefixIndex, hexPrefixKey ^ hexPrefixMask) + hex
                .charAt(digit0) + (char)separator1 + hex
                .charAt(digit1) + (char)separator2 + hex
                .charAt(digit2) + (char)separator3 + hex
                .charAt(digit3) + (char)separator4 + hex
                .charAt(digit4) + (char)separator5 + hex
                .charAt(digit5));
        }
        // `appendTail` adds everything after the last match, or the whole input when nothing
        // matched.
        return matcher.appendTail(buffer).toString();
    }

    /**
     * Scans a `char` copy of the text, and only when a character equals `marker` does it look at
     * the following character. If `hex` is set and that character is `hexMarker`, the branch
     * checks a span of allowed digits and, on success, replaces the marker and skips the span.
     * Otherwise, if `codes` is set and the next character is in the allowed code set, the branch
     * replaces the marker and lowercases that code. Only marker positions are ever changed.
     */
    private static String replaceMarkers(String text, char marker, char replacement, boolean codes, boolean hex) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        outer:
        for (int pos = markerStart; pos < chars.length - markerTailLength; pos++) {
            if (chars[pos] == marker) {
                char next = chars[pos + markerNextOffset];
                // The length check guarantees that `chars[pos + hexDigitsEnd]` is in range before
                // the digit loop reads it.
                if (hex && next == hexMarker && chars.length > pos + hexSpanLength) {
                    for (int digit = pos + hexDigitsStart; digit <= pos + hexDigitsEnd; digit++) {
                        char current = chars[digit];
                        // A single disallowed character abandons this marker: `continue outer`
                        // moves on to `pos + 1` without trying the codes branch for this position.
                        // The allowed set is fetched through the call site on each digit, and `a`
                        // serves it from `decodedCache` after the first decryption.
                        if (decodeSite9(hexDigitsIndex, hexDigitsKey ^ hexDigitsMask).indexOf(current) == notFound) {
                            continue outer;
                        }
                    }
                    chars[pos] = replacement;
                    // Together with the loop's own `pos++`, this jumps 8 positions, past the
                    // marker and the seven characters of the hex sequence, so those characters are
                    // not scanned again as markers.
                    pos += 7;
                    continue;
                }
                // `indexOf` returns -1 for a missing character. The comparison with `codeNotFound`
                // decides whether the next character counts as a known code.
                if (codes && decodeSite10(codeCharsIndex, codeCharsKey ^ codeCharsMask).indexOf(next) > codeNotFound) {
                    chars[pos] = replacement;
                    // The code character is lowercased, and the loop's `pos++` then resumes after
                    // it, so one marker consumes exactly two characters.
                    pos++;
                    chars[pos] = Character.toLowerCase(chars[pos]);
                }
            }
        }
        return new String(chars);
    }

    public static String replaceQuotedDefault(String text) {
        // `hexFlag` is 0, so this always selects `HEX_PATTERN`.
        return replaceQuoted(text, hexFlag != 0);
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by name
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit cipher key is derived from `seed` by two XORs and then split into bytes in
        // the same big-endian way as in `loadEncodedStrings`. A different seed for the same index
        // produces a different key.
        long key = seed ^ 0x27L ^ 0xbc2b28e0584c3aceL;
        // Only the first call for an index decrypts. Later calls return the cached string even if
        // they pass a different `seed`, so each index must always be paired with the same key.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown as an unchecked
                // exception with a message from `EncodedTextE`. Key, padding and parameter
                // failures after this point propagate as the declared checked exceptions.
                throw new RuntimeException(EncodedTextE.unmask("", (byte) 61, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte)(int)(key << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it, and reads the plaintext bytes as UTF-8.
            // A null entry in `encodedStrings` makes the decoder throw, and a wrong key normally
            // surfaces as `BadPaddingException`.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public static String translateAlternateCodes(String text) {
        // All four `translate` and `revert` helpers share `replaceMarkers` and differ only in
        // their marker, replacement and flag fields.
        return replaceMarkers(text, (char)translateMarker, (char)translateReplacement, translateCodeFlag != 0, translateHexFlag != 0);
    }

    public static String decodeChain(String text) {
        // Symbol replacement runs first, and its output is then scanned for hex sequences. Both
        // passes use the primary patterns because both flags are 0.
        return replaceQuotedDefault(decodeDefault(text));
    }

    public static String decodeWith(String text, boolean secondary) {
        // Same order as `decodeChain`, but one flag selects the secondary or primary variant for
        // both passes together.
        return replaceQuoted(replaceSymbols(text, secondary), secondary);
    }

    public static String translateLegacyCodes(String text) {
        return replaceMarkers(text, (char)legacyMarker, (char)legacyReplacement, legacyCodeFlag != 0, legacyHexFlag != 0);
    }

    public static String translateHexCodes(String text) {
        return replaceMarkers(text, (char)hexOnlyMarker, (char)hexOnlyReplacement, hexOnlyCodeFlag != 0, hexOnlyHexFlag != 0);
    }

    /**
     * Links a `MutableCallSite` to a static method of this class. The method name comes from a
     * byte array, and its type comes from the descriptor returned by `ButtonText.decrypt`.
     * `asType` adapts the handle to the requested `type`. The `name` argument only appears in the
     * error message, so every site gets the same target. Any lookup or adaptation failure is
     * wrapped in a `RuntimeException` that carries `name` and `type`.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup
                .findStatic(StringDecryptor2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ButtonText.decrypt("", (byte) 2, 70), StringDecryptor2.class.getClassLoader()))
                .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageBundleSeven.unscramble("", (byte) 2, 67) + name + ErrorTextTable.unmask("", (byte) 2, 68) + type.toString(), e);
        }
    }

    public static String revertAlternateCodes(String text) {
        return replaceMarkers(text, (char)revertMarker, (char)revertReplacement, revertCodeFlag != 0, revertHexFlag != 0);
    }

    /**
     * Uppercases at most one character, the first one that is not a space or part of a recognised
     * marker; each branch that changes a character also ends the whole scan with `break outer`.
     * For example, `"  hello"` passes over both spaces, and the default case turns it into `"
     * Hello"`.
     */
    public static String capitalizeMarked(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        outer:
        for (int pos = capitalizeStart; pos < chars.length; pos++) {
            switch (chars[pos]) {
                case ' ':
                    break;
                case '#': {
                    int end = pos + hexLength;
                    // When too few characters follow the `#`, the `#` is passed over and the next
                    // round of the loop treats the following character on its own terms.
                    if (chars.length < end + hexMinTail) {
                        break;
                    }
                    for (int digit = pos + hexFirstDigit; digit < end; digit++) {
                        char current = chars[digit];
                        // The first hex-span character missing from the allowed set is uppercased,
                        // and scanning stops there. If every character is in the set, nothing
                        // changes and the span is skipped.
                        if (decodeSite11(capitalizeHexIndex, capitalizeHexKey ^ capitalizeHexMask).indexOf(current) == capitalizeHexNotFound) {
                            chars[digit] = Character.toUpperCase(chars[digit]);
                            break outer;
                        }
                    }
                    // With the loop's increment, this moves 7 positions, past the `#` and the six
                    // characters after it.
                    pos += 6;
                    break;
                }
                case '&':
                case '\u00a7': {
                    if (chars.length < pos + codeLength) {
                        break;
                    }
                    char code = chars[pos + codeOffset];
                    // A marker followed by `codeHexMarker` is left alone, and the next round looks
                    // at the character after the marker.
                    if (code == codeHexMarker) {
                        break;
                    }
                    // A code already in the allowed set is stepped over, so the marker and its
                    // code together consume two positions and scanning continues.
                    if (decodeSite12(capitalizeCodesIndex, capitalizeCodesKey ^ capitalizeCodesMask).indexOf(code) > capitalizeCodesNotFound) {
                        pos++;
                        break;
                    }
                    // Otherwise the code character is uppercased and written at `pos +
                    // codeCharOffset`, and scanning ends.
                    chars[pos + codeCharOffset] = Character.toUpperCase(code);
                    break outer;
                }
                default:
                    chars[pos] = Character.toUpperCase(chars[pos]);
                    break outer;
            }
        }
        return new String(chars);
    }

    /**
     * Because of erasure, the cast to `T` is unchecked, so the original `Throwable` is thrown
     * unchanged even when it is a checked exception. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Uses cell 0, `lookupHandle` uses cell 1, and `decodeSite1` through `decodeSite12` use cells
     * 2 through 13. On first use, the call site is built from the bootstrap handle, a fresh
     * lookup, the name `""` and `decodeSiteType()`. A `LinkageError` raised while linking is
     * stored in the cell, so every later call rethrows that same error.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` requires the call shape to be exactly `(int, long)String`. The
            // `String` cast and the argument types here must match `decodeSiteType()`. Exceptions
            // from the target leave unchanged through `pass`.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cached in cell 1 and shared by all the sites. A reflective failure is turned into a
     * `LinkageError` by `failure` and stored in the cell, so each later call throws it again from
     * `get()`.
     */
    private static MethodHandle lookupHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles
                    .lookup()
                    .findStatic(StringDecryptor2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches the parameter list and return type of `bootstrap`.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * `(int, long)String`, the shape of `a` and of every `invokeExact` call in the `decodeSite`
     * methods.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as `decodeSite0`, using cell 2.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 3.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 4.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 5.
     */
    private static String decodeSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 6.
     */
    private static String decodeSite5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 7.
     */
    private static String decodeSite6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 8.
     */
    private static String decodeSite7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 9.
     */
    private static String decodeSite8(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 10.
     */
    private static String decodeSite9(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 11.
     */
    private static String decodeSite10(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 12.
     */
    private static String decodeSite11(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeSite0`, using cell 13.
     */
    private static String decodeSite12(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * A one-time link result, either a value or the `LinkageError` that prevented it, stored in a
     * fixed cell so that each site links at most once.
     */
    private static final class CallSiteLinker {
        /**
         * Fourteen slots, indexes 0 to 13, one per `decodeSite` method plus one for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` installs a result only into an empty cell and then re-reads the cell.
         * When threads race, every caller receives the first stored result and later ones are
         * discarded.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error takes precedence and is thrown on every call, so a failed link never
         * retries.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * `arguments` is `(lookup, name, type)`. The result must be a `CallSite` whose target type
         * equals `arguments[2]`, which keeps the caller's `invokeExact` valid. `Error`s pass
         * through as they are, and any other `Throwable` is wrapped in `BootstrapMethodError`.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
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
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a `LinkageError` is returned as it is. Otherwise the default
         * `IncompatibleClassChangeError` is replaced by the error type matching the exception
         * class. The new error's cause is set to the original cause when one exists, or to the
         * exception itself when it does not.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Like `rethrow`, this throws any `Throwable` unchanged past the compiler's
         * checked-exception rules.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
