/*
 * Builds display strings: proportional progress bars (one with a level-picked char ahead of the
 * filled part), argument joining, word capitalization, case-insensitive replacement, indexed
 * placeholder filling, decimal, long and hex formatting, and string repetition. Every literal text
 * it needs comes from a linkedStringN helper. On first use that helper links a MutableCallSite
 * through the bootstrap method c, caches the outcome in CallSiteLink.cells, then invokes the
 * site's target with a key and seed. Method a takes such a key as an index into encryptedStrings,
 * decrypts the Base64 entry once and caches it in decryptedStrings. The static initializer must
 * set the numeric fields, allocate both string arrays and run initEncryptedStrings before it
 * builds decimalFormats and formatter, because those two already fetch text this way.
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

/**
 * All members are static; shared state is the static fields set during class initialization, plus
 * the lazily filled caches decryptedStrings and CallSiteLink.cells.
 */
public class TextFormatter {

    /**
     * Built last in the static initializer from a pattern fetched through linkedString0, and
     * shared by formatDouble and formatLong.
     */
    private static final DecimalFormat formatter;

    public static String progressBar(double progress, double maxProgress, int length, String symbol) {
        // Truncating cast: progress 3 of maxProgress 10 at length 20 gives 60 / 10 = 6 filled
        // symbols and 14 unfilled ones. Progress above maxProgress makes bar exceed length, so
        // length - bar goes negative and the second repeat returns its fallback text instead of
        // failing.
        int bar = (int) (progress * length / maxProgress);
        // The result is a first fetched prefix, bar copies of symbol, a second fetched prefix,
        // then the remaining copies; both parts use the same symbol, so only the two prefixes tell
        // filled from empty.
        return linkedString1(filledPrefixKey, filledPrefixSeedA ^ filledPrefixSeedB) + repeat(symbol, bar)
                + linkedString2(emptyPrefixKey, emptyPrefixSeedA ^ emptyPrefixSeedB) + repeat(symbol, length - bar);
    }

    public static String join(String... str) {
        StringBuilder sb = new StringBuilder();
        // Elements are appended in order starting at firstIndex; StringBuilder.append writes a
        // null element as the text null.
        for (int i = firstIndex; i < str.length; i++) {
            sb.append(str[i]);
            // The separator fetched via linkedString3 follows each element except the one at
            // str.length - trailingOffset, so the element at that index is not followed by it.
            if (i != str.length - trailingOffset) {
                sb.append(linkedString3(argsSepKey, argsSepSeedA ^ argsSepSeedB));
            }
        }
        return sb.toString();
    }

    public static String capitalizeWords(String source) {
        // Empty input returns at once, skipping the split and the fetch of its pattern.
        if (source.isEmpty()) return source;

        // String.split treats the fetched text as a regular expression and drops trailing empty
        // strings; leading separators produce empty words, which capitalizeFirst returns
        // unchanged.
        String[] words = source.split(linkedString4(splitKey, splitSeedA ^ splitSeedB));
        // A source made only of separator matches splits to an empty array; returning source keeps
        // it as it was instead of joining nothing into an empty string.
        if (words.length == 0) return source;

        for (int i = startIndex; i < words.length; i++) {
            words[i] = capitalizeFirst(words[i]);
        }
        // The joiner is fetched separately from the split pattern, so the original separator text
        // survives only where it equals the joiner.
        return String.join(linkedString5(joinKey, joinSeedA ^ joinSeedB), words);
    }

    public static String progressBarDefault(double progress, double maxProgress) {
        // Uses defaultBarWidth as the length and a fetched default symbol; the bar arithmetic is
        // that of progressBar.
        return progressBar(progress, maxProgress, defaultBarWidth, linkedString6(defaultSymbolKey, defaultSymbolSeedA ^ defaultSymbolSeedB));
    }

    /**
     * Lazy cache of decoded texts, indexed by the same key as encryptedStrings; a null slot means
     * that entry has not been decoded yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher texts stored by initEncryptedStrings and read by index in method a.
     */
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static int encryptedCount;
    private static int decimalFormatCount;
    /**
     * Assigned inside initEncryptedStrings just before that method derives its key bytes from it.
     */
    private static long keySeed;

    /**
     * Fields named with Key hold the index of a stored text and travel with either a SeedA/SeedB
     * pair, XORed at the call, or a single Seed, with the index then given as KeyA & KeyB. The
     * other ints and the double are offsets, bounds and char codes read by the formatting methods.
     * patternKey and patternSeedA get their values here, ahead of the static block, since static
     * initializers run in textual order.
     */
    private static int patternKey = Integer.reverse(0);
    private static long patternSeedA = Long.reverse(7707935196906505865L);
    private static long patternSeedB;
    private static int patternUnitKey;
    private static long patternUnitSeed;
    private static int formatStart;
    private static int formatOffset;
    private static int targetIndex;
    private static int sourceIndex;
    private static int splitKey;
    private static long splitSeedA;
    private static long splitSeedB;
    private static int startIndex;
    private static int joinKey;
    private static long joinSeedA;
    private static long joinSeedB;
    private static int scanStart;
    private static int placeholderStart;
    private static int placeholderOffset;
    private static int placeholderEnd;
    private static int minNameLength;
    private static int nameStartOffset;
    private static int errorPrefixKey;
    private static long errorPrefixSeedA;
    private static long errorPrefixSeedB;
    private static int errorMidKeyA;
    private static int errorMidKeyB;
    private static long errorMidSeed;
    private static int errorEndKey;
    private static long errorEndSeedA;
    private static long errorEndSeedB;
    private static int hexPrefixKeyA;
    private static int hexPrefixKeyB;
    private static long hexPrefixSeed;
    private static int noRepeatKeyA;
    private static int noRepeatKeyB;
    private static long noRepeatSeed;
    private static int fillStart;
    private static int searchStart;
    private static int notFound;
    private static int firstIndex;
    private static int trailingOffset;
    private static int argsSepKey;
    private static long argsSepSeedA;
    private static long argsSepSeedB;
    private static int decimalsOffset;
    private static int defaultBarWidth;
    private static int defaultSymbolKey;
    private static long defaultSymbolSeedA;
    private static long defaultSymbolSeedB;
    private static int filledPrefixKey;
    private static long filledPrefixSeedA;
    private static long filledPrefixSeedB;
    private static int emptyPrefixKey;
    private static long emptyPrefixSeedA;
    private static long emptyPrefixSeedB;
    /**
     * Multiplies the progress fraction in gradientBar to give the step tested against the
     * thresholds.
     */
    private static double gradientScale;
    /**
     * gradientBar tests these thresholds in the order Low, Mid, High, Top with <=, so each glyph
     * applies only to steps above the previous threshold; the glyph values are cast to char when
     * inserted.
     */
    private static int thresholdLow;
    private static int glyphLow;
    private static int thresholdMid;
    private static int glyphMid;
    private static int thresholdHigh;
    private static int glyphHigh;
    private static int thresholdTop;
    private static int glyphTop;
    private static int glyphMax;
    private static int barPrefixKey;
    private static long barPrefixSeedA;
    private static long barPrefixSeedB;
    private static int barSuffixKeyA;
    private static int barSuffixKeyB;
    private static long barSuffixSeed;
    private static int formatterKeyA;
    private static int formatterKeyB;
    private static long formatterSeed;

    // Resolved by name ("a") from the bootstrap method c, so it keeps this name.
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two fixed constants and the resulting 64 bits are the
        // key material, so a seed that does not belong to index i gives a different key and
        // decryption of that entry fails.
        long actualSeed = seed ^ 0x45L ^ 0xfdec03e66772819eL;
        // Decryption runs only while the slot is null; later calls for the same index return the
        // cached string without touching the cipher.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and key factory names are assembled from byte arrays at run
                // time; a lookup failure becomes a RuntimeException whose message comes from
                // ConfigTextDecoder.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (43 + 25), (byte) (57 + 12), 83,
                        (byte) (6 + 41), (byte) (28 + 39), (byte) (31 + 35), (byte) (49 + 18), (byte) (16 + 31),
                        (byte) (65 + 15), (byte) (66 + 9), (byte) (32 + 35), (byte) (22 + 61), (byte) (7 + 46),
                        (byte) (30 + 50), (byte) (92 + 5), 100, (byte) (15 + 85), (byte) (90 + 15), (byte) (26 + 84),
                        (byte) (58 + 45)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (3 + 66), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigTextDecoder.decodeD("\u0475\u0482\u0481\u0444\u0484\u0480\u047b\u0484\u048f\u047e\u044b\u047e\u048c\u0493\u0489\u0483\u0491\u0497\u0453\u07b8\u07de\u07e9\u07bc\u07bc\u07de\u07f0\u07ef\u07c0\u07ea\u07f6\u07f4", (byte) 31, 68));
            }
            // The 64-bit key is split big-endian into 8 bytes: byte b is the value shifted left by
            // 8·b bits and then right by 56, so 0x0102030405060708 becomes 01, 02, ..., 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (actualSeed >>> 56);
            for (int b = 1; b < 8; b++) {
                bytes[b] = (byte) ((actualSeed << b * 8) >>> 56);
            }
            // DESKeySpec reads the first 8 bytes of the array; the IV is a fresh 8-byte array of
            // zeros.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a cipher
            // error leaves a as one of its declared checked exceptions and the slot stays null.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    static {
        // The remaining fields come from Integer.reverse and Long.reverse of literals and from
        // shift pairs, all fixed at class initialization.
        patternSeedB = Long.reverse(-6773413839565225984L);
        patternUnitKey = Integer.reverse(Integer.MIN_VALUE);
        patternUnitSeed = Long.reverse(-3965395037237819767L);
        formatStart = Integer.reverse(0);
        formatOffset = Integer.reverse(Integer.MIN_VALUE);
        targetIndex = Integer.reverse(0);
        // Expressions of the form x >>> n | x << -n, with ~n + 1 equal to -n, rotate x right by n,
        // because Java uses only the low 5 bits of an int shift distance; 173 therefore rotates by
        // 13. The trailing & ~0 leaves the value unchanged.
        sourceIndex = (0 >>> 173 | 0 << ~173 + 1) & ~0;
        splitKey = Integer.reverse(1073741824);
        splitSeedA = Long.reverse(7707935196906505865L);
        splitSeedB = Long.reverse(-6773413839565225984L);
        startIndex = (0 >>> 168 | 0 << -168) & ~0;
        joinKey = Integer.reverse(-1073741824);
        joinSeedA = Long.reverse(7707935196906505865L);
        joinSeedB = Long.reverse(-6773413839565225984L);
        scanStart = Integer.reverse(0);
        placeholderStart = 1031798784 >>> 247 | 1031798784 << ~247 + 1;
        placeholderOffset = Integer.reverse(Integer.MIN_VALUE);
        placeholderEnd = -2147483586 >>> 63 | -2147483586 << -63;
        minNameLength = Integer.reverse(1073741824);
        nameStartOffset = Integer.reverse(Integer.MIN_VALUE);
        errorPrefixKey = (16777216 >>> 118 | 16777216 << ~118 + 1) & ~0;
        errorPrefixSeedA = Long.reverse(7707935196906505865L);
        errorPrefixSeedB = Long.reverse(-6773413839565225984L);
        errorMidKeyA = 671088640 >>> 155 | 671088640 << -155;
        errorMidKeyB = -1 >>> 11 | -1 << ~11 + 1;
        errorMidSeed = Long.reverse(-3965395037237819767L);
        errorEndKey = 805306368 >>> 219 | 805306368 << ~219 + 1;
        errorEndSeedA = Long.reverse(7707935196906505865L);
        errorEndSeedB = Long.reverse(-6773413839565225984L);
        hexPrefixKeyA = Integer.reverse(-536870912);
        hexPrefixKeyB = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
        hexPrefixSeed = Long.reverse(-3965395037237819767L);
        noRepeatKeyA = 33554432 >>> 182 | 33554432 << -182;
        noRepeatKeyB = -1 >>> 189 | -1 << ~189 + 1;
        noRepeatSeed = Long.reverse(-3965395037237819767L);
        fillStart = Integer.reverse(0);
        searchStart = (0 >>> 43 | 0 << ~43 + 1) & ~0;
        notFound = (-1 >>> 233 | -1 << -233) & ~0;
        firstIndex = Integer.reverse(0);
        trailingOffset = Integer.reverse(Integer.MIN_VALUE);
        argsSepKey = Integer.reverse(-1879048192);
        argsSepSeedA = Long.reverse(7707935196906505865L);
        argsSepSeedB = Long.reverse(-6773413839565225984L);
        decimalsOffset = (131072 >>> 145 | 131072 << ~145 + 1) & ~0;
        defaultBarWidth = (20480 >>> 42 | 20480 << ~42 + 1) & ~0;
        defaultSymbolKey = 671088640 >>> 250 | 671088640 << -250;
        defaultSymbolSeedA = Long.reverse(7707935196906505865L);
        defaultSymbolSeedB = Long.reverse(-6773413839565225984L);
        filledPrefixKey = (11534336 >>> 52 | 11534336 << ~52 + 1) & ~0;
        filledPrefixSeedA = Long.reverse(7707935196906505865L);
        filledPrefixSeedB = Long.reverse(-6773413839565225984L);
        emptyPrefixKey = (12288 >>> 202 | 12288 << -202) & ~0;
        emptyPrefixSeedA = Long.reverse(7707935196906505865L);
        emptyPrefixSeedB = Long.reverse(-6773413839565225984L);
        // The double comes from a reversed 64-bit pattern read as IEEE 754 bits, not from a
        // decimal literal.
        gradientScale = Double.longBitsToDouble(Long.reverse(39426L));
        thresholdLow = 20480 >>> 42 | 20480 << -42;
        glyphLow = 397312 >>> 12 | 397312 << -12;
        thresholdMid = Integer.reverse(335544320);
        glyphMid = Integer.reverse(1275068416);
        thresholdHigh = Integer.reverse(1006632960);
        glyphHigh = Integer.reverse(1811939328);
        thresholdTop = Integer.reverse(167772160);
        glyphTop = Integer.reverse(-973078528);
        glyphMax = Integer.reverse(738197504);
        barPrefixKey = (872415232 >>> 154 | 872415232 << -154) & ~0;
        barPrefixSeedA = Long.reverse(7707935196906505865L);
        barPrefixSeedB = Long.reverse(-6773413839565225984L);
        barSuffixKeyA = 3670016 >>> 82 | 3670016 << -82;
        barSuffixKeyB = Integer.reverse(-1);
        barSuffixSeed = Long.reverse(-3965395037237819767L);
        decryptedCount = Integer.reverse(134217728);
        encryptedCount = Integer.reverse(134217728);
        decimalFormatCount = 640 >>> 71 | 640 << -71;
        formatterKeyA = Integer.reverse(-268435456);
        formatterKeyB = Integer.reverse(-1);
        formatterSeed = Long.reverse(-3965395037237819767L);
        // Both arrays must exist before initEncryptedStrings stores into encryptedStrings and
        // before any call to a reads decryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        // Must follow initEncryptedStrings: createDecimalFormat fetches its pattern pieces through
        // linkedString13 and linkedString14, which reach a and read encryptedStrings.
        decimalFormats = createDecimalFormats(decimalFormatCount);
        // Also depends on fetched text, via linkedString0; any exception here fails class
        // initialization, and later uses of the class then throw NoClassDefFoundError.
        formatter = new DecimalFormat(linkedString0(formatterKeyA & formatterKeyB, formatterSeed));
    }

    /**
     * Empty input returns early so no index is read; otherwise one char changes through
     * Character.toUpperCase on a single char, so the string length is kept.
     */
    public static String capitalizeFirst(String str) {
        if (str.isEmpty()) return str;
        char[] chars = str.toCharArray();
        // Works on the copy from toCharArray: the char at sourceIndex is uppercased and written at
        // targetIndex.
        chars[targetIndex] = Character.toUpperCase(chars[sourceIndex]);
        return new String(chars);
    }

    public static String gradientBar(double progress, double maxProgress, int length, String symbol) {
        // step is progress scaled by gradientScale relative to maxProgress, truncated toward zero
        // by the int cast.
        int step = (int) (progress * gradientScale / maxProgress);
        int color;
        // The first threshold that step does not exceed picks the glyph; a step equal to
        // thresholdMid, for instance, picks glyphMid, and steps above thresholdTop fall through to
        // glyphMax.
        if (step <= thresholdLow) {
            color = glyphLow;
        } else if (step <= thresholdMid) {
            color = glyphMid;
        } else if (step <= thresholdHigh) {
            color = glyphHigh;
        } else if (step <= thresholdTop) {
            color = glyphTop;
        } else {
            color = glyphMax;
        }
        // Same proportion as progressBar: progress 3 of 10 at length 20 gives 6 filled symbols.
        int bar = (int) (progress * length / maxProgress);
        // The chosen code is cast to char and placed right after the fetched prefix, ahead of the
        // filled symbols; the fetched suffix then separates them from the rest.
        return linkedString7(barPrefixKey, barPrefixSeedA ^ barPrefixSeedB) + (char) color + repeat(symbol, bar) + linkedString8(barSuffixKeyA & barSuffixKeyB, barSuffixSeed) + repeat(symbol, length - bar);
    }

    public static String formatDouble(double d) {
        // Shares the single static formatter with formatLong.
        return formatter.format(d);
    }

    public static String replaceIgnoreCase(String source, String toReplace, String replacement) {
        // Matching runs on lowercase copies while edits go into a builder seeded with the original
        // text, so replaced spans take replacement exactly and the rest keeps its case.
        String src = source.toLowerCase();
        String dst = toReplace.toLowerCase();
        int idx = searchStart;
        int shift = 0;
        StringBuilder sb = new StringBuilder(source);
        while ((idx = src.indexOf(dst, idx)) != notFound) {
            // Offsets from src are moved by shift onto sb: in aXbX with x replaced by yy, the
            // second match at src index 3 is edited at 3 + 1 = 4, because the first edit grew sb
            // by one char.
            sb.replace(idx + shift, idx + shift + dst.length(), replacement);
            // src keeps the original offsets, so track how far sb has moved
            shift += replacement.length() - dst.length();
            // The next search starts past the current match, so overlapping occurrences are not
            // counted: in aaa with aa replaced, only the first two chars match.
            idx += Math.max(dst.length(), 1);
        }
        return sb.toString();
    }

    public static String format2(String source, Object... args) {
        // Null or empty args returns source unchanged, with no placeholder scan.
        if (args == null || args.length <= 0) return source;
        int sourceLength = source.length();
        StringBuilder sb = new StringBuilder(sourceLength);
        mainLoop:
        for (int i = scanStart; i < sourceLength; i++) {
            char c = source.charAt(i);
            // A char equal to placeholderStart opens a possible placeholder; end then walks
            // forward from i + placeholderOffset.
            if (c == placeholderStart) {
                int end = i + placeholderOffset;
                // The walk continues over chars that ByteSizeFormatter.isSeparator accepts and
                // stops at the first char equal to placeholderEnd or at any other char.
                while (end < sourceLength) {
                    char c2 = source.charAt(end);
                    if (c2 == placeholderEnd) {
                        // Spans shorter than minNameLength, measured from the opening char to the
                        // closing one, are not treated as placeholders.
                        if (end - i >= minNameLength) {
                            // The name runs from i + nameStartOffset up to, but not including, the
                            // closing char.
                            String name = source.substring(i + nameStartOffset, end);
                            Integer index = ByteSizeFormatter.parseIntOrNull(name);
                            // A name that ByteSizeFormatter.parseIntOrNull rejects aborts the
                            // whole call with an IllegalArgumentException giving the name, the
                            // source and the opening position i.
                            if (index == null) {
                                throw new IllegalArgumentException(linkedString9(errorPrefixKey, errorPrefixSeedA ^ errorPrefixSeedB) + name + linkedString10(errorMidKeyA & errorMidKeyB, errorMidSeed) + source + linkedString11(errorEndKey, errorEndSeedA ^ errorEndSeedB) + i);
                            }
                            int value = index;
                            // An index at or past args.length is not an error; the candidate is
                            // then kept as literal text.
                            if (value < args.length) {
                                // StringBuilder.append(Object) writes the argument's toString, or
                                // the text null for a null argument.
                                sb.append(args[value]);
                                // Sets i to end, so the loop's i++ resumes just after the closing
                                // char: a placeholder opening at 4 and closing at 7 resumes
                                // scanning at 8.
                                i += end - i;
                                continue mainLoop;
                            }
                        }
                        // Leaving the walk here or at the break below falls through to append the
                        // opening char alone, and scanning resumes at the next char, so the rest
                        // of the candidate is copied as ordinary text.
                        break;
                    } else if (ByteSizeFormatter.isSeparator(c2)) {
                        end++;
                    } else {
                        break;
                    }
                }
            }
            // Reached for ordinary chars and for opening chars that did not form a usable
            // placeholder.
            sb.append(c);
        }
        return sb.toString();
    }

    public static String formatDecimals(double value, int decimals) {
        // A count inside the cached range reuses a prebuilt DecimalFormat from decimalFormats; any
        // other count builds a fresh one on every call.
        DecimalFormat format = decimals < decimalsOffset || decimalFormats.length <= decimals ? createDecimalFormat(decimals) : decimalFormats[decimals - decimalsOffset];
        return format.format(value);
    }

    public static String toHexCode(int b) {
        // Integer.toHexString gives unsigned two's-complement digits without leading zeros, so 255
        // gives FF and -1 gives FFFFFFFF, placed after the fetched prefix; Locale.ENGLISH keeps
        // the uppercasing independent of the default locale.
        return linkedString12(hexPrefixKeyA & hexPrefixKeyB, hexPrefixSeed) + Integer.toHexString(b).toUpperCase(Locale.ENGLISH);
    }

    private static DecimalFormat createDecimalFormat(int decimals) {
        // The pattern is one fetched text followed by another fetched text repeated decimals
        // times; for decimals of zero or less, repeat contributes its fallback text. English
        // symbols fix the decimal separator whatever the default locale.
        return new DecimalFormat(linkedString13(patternKey, patternSeedA ^ patternSeedB) + repeat(linkedString14(patternUnitKey, patternUnitSeed), decimals), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    private static DecimalFormat[] createDecimalFormats(int n) {
        // Private and called only from the static initializer; entry i holds the format for i +
        // formatOffset decimals.
        DecimalFormat[] set = new DecimalFormat[n];
        for (int i = formatStart; i < n; i++) {
            set[i] = createDecimalFormat(i + formatOffset);
        }
        return set;
    }

    /**
     * Filled once by the static initializer and only read afterwards; formatDecimals hands out
     * these shared instances.
     */
    private static final DecimalFormat[] decimalFormats;

    public static String repeat(String src, int length) {
        // A count of zero or less returns the fetched fallback text instead of allocating.
        if (length <= 0) return linkedString15(noRepeatKeyA & noRepeatKeyB, noRepeatSeed);
        int n = src.length();
        // The output length is src.length() * length, each position i taking srcChars[i % n], so
        // repeat("ab", 3) gives ababab.
        char[] chars = new char[n * length];
        char[] srcChars = src.toCharArray();
        for (int i = fillStart; i < chars.length; i++) {
            chars[i] = srcChars[i % n];
        }
        return new String(chars);
    }

    /**
     * Runs once from the static initializer; any Throwable is rethrown unchanged through
     * rethrowUnchecked, so it becomes the cause of the class-initialization failure.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = -7970268785357086890L;
            long seed = keySeed ^ 0xfdec03e66772819eL;
            Cipher cipher;
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (8 + 61),
                    (byte) (57 + 26), (byte) (15 + 32), (byte) (13 + 54), 66, (byte) (61 + 6), (byte) (6 + 41),
                    (byte) (45 + 35), (byte) (20 + 55), (byte) (21 + 46), (byte) (45 + 38), (byte) (24 + 29),
                    (byte) (2 + 78), (byte) (24 + 73), (byte) (99 + 1), (byte) (31 + 69), (byte) (39 + 66),
                    (byte) (92 + 18), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory2;
            keyFactory2 = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, 83}, StandardCharsets.UTF_8));
            byte[] csp2bytes = new byte[8];
            csp2bytes[0] = (byte) (seed >>> 56);
            for (int b = 1; b < 8; b++) {
                csp2bytes[b] = (byte) ((seed << b * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory2.generateSecret(new DESKeySpec(csp2bytes)), new IvParameterSpec(new byte[8]));
            int shuffler = 1;
            for (int initI = 0; initI < shuffler; initI++) {
                switch (initI) {
                    case 0:
                        // Slots 0 to 15 receive the encoded inputs that a later Base64-decodes and
                        // decrypts by index; each comes from a static decode helper of another
                        // class, given a char string, a byte and an int.
                        encryptedStrings[0] = HintStringDecoder.decodeD("\u0452\u0472\u0440\u0451\u046a\u0466\u0470\u0456\u043d\u0438\u043f\u0445", (byte) 24, 68);
                        encryptedStrings[1] = FieldNameStrings.decodeE("\u053b\u0505\u0546\u0545\u0524\u051c\u053c\u0549\u054b\u0526\u054d\u051c", (byte) 24, 69);
                        encryptedStrings[2] = DetailMessageDecoder.decodeD("\u0446\u0468\u0459\u046c\u0437\u0444\u043c\u043d\u046f\u0431\u043f\u0445", (byte) 24, 68);
                        encryptedStrings[3] = ErrorFactory.decodeF("\u051d\u053f\u0530\u0543\u050e\u051b\u0513\u0514\u0546\u0508\u0516\u051c", (byte) 24, 70);
                        encryptedStrings[4] = ActionStrings.decodeC("\u043e\u0465\u0459\u0447\u0474\u0453\u0450\u0468\u0447\u046a\u0469\u043e\u0438\u0481\u045f\u0444\u0472\u0443\u047a\u0455\u0478\u0453\u0464\u0475\u0462\u0484\u0484\u0450\u046f\u048a\u0489\u0485\u046e\u0460\u0465\u0481\u046f\u0458\u0488\u0499\u045d\u049f\u0474\u0473\u04a3\u0493\u045e\u0462\u0482\u0476\u0474\u0493\u0485\u04a3\u0482\u0496\u0480\u0481\u047f\u048f\u0486\u047d\u04a5\u04a1", (byte) 24, 67);
                        encryptedStrings[5] = ErrorMessages.decodeA("\u00e2\u00ff\u00fc\u00fe\u00ea\u011b\u0101\u0129\u00fd\u0131\u00ee\u00f0\u0101\u010c\u00f6\u00e9\u0115\u0103\u012b\u00f7\u0108\u013b\u0102\u0103", (byte) 24, 65);
                        encryptedStrings[6] = DetailMessageDecoder.decodeF("\u0509\u0508\u053b\u050a\u054a\u051a\u054d\u054f\u0532\u050c\u0551\u051c", (byte) 24, 70);
                        encryptedStrings[7] = BootstrapErrorPrefix.decodeD("\u0431\u046c\u044a\u0477\u047a\u0454\u046d\u0453\u0455\u043e\u0450\u0445", (byte) 24, 68);
                        encryptedStrings[8] = FieldNameStrings.decodeC("\u045e\u046d\u0441\u0447\u0442\u0452\u0439\u0472\u047b\u0476\u044c\u0445", (byte) 24, 67);
                        encryptedStrings[9] = HintStringDecoder.decodeE("\u0503\u0536\u0525\u051d\u050f\u053e\u0510\u0523\u051f\u0529\u054d\u051c", (byte) 24, 69);
                        encryptedStrings[10] = ErrorStringDecoder.decodeD("\u0465\u0455\u0465\u0469\u046b\u0455\u044f\u043d\u045a\u045b\u0448\u0445", (byte) 24, 68);
                        encryptedStrings[11] = ErrorMessages.decodeE("\u0526\u054f\u050f\u054c\u0546\u051b\u0534\u0524\u0546\u0513\u0512\u051c", (byte) 24, 69);
                        encryptedStrings[12] = LookupMessages.decodeA("\u00f4\u012a\u00e1\u011c\u0107\u00ff\u00fe\u00e6\u00e8\u011b\u00fe\u00f7", (byte) 24, 65);
                        encryptedStrings[13] = ConfigStringDecoder.decodeE("\u051b\u050a\u051f\u0545\u0520\u052b\u0544\u0554\u0515\u0510\u0516\u051c", (byte) 24, 69);
                        encryptedStrings[14] = StringDecoder06.decodeA("\u00f4\u012a\u00e1\u011c\u0107\u00ff\u00fe\u00e6\u00e8\u011b\u00fe\u00f7", (byte) 24, 65);
                        encryptedStrings[15] = ActionStrings.decodeD("\u044f\u0474\u044e\u0474\u046d\u0471\u0468\u047e\u0471\u0437\u046a\u0445", (byte) 24, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = LookupMessages.decodeD("\u042f\u042d\u0459\u0467\u0471\u043b\u044f\u0475\u045a\u0449\u0450\u0445", (byte) 24, 68);
                        encryptedStrings[1] = CaptchaLogStringDecoder.decodeE("\u054c\u0506\u0508\u052d\u0525\u0531\u0534\u0522\u054e\u0551\u0516\u051c", (byte) 24, 69);
                        encryptedStrings[2] = BootstrapErrorPrefix.decodeD("\u0472\u0445\u0456\u045a\u0436\u0478\u0467\u0475\u043a\u0459\u0454\u0445", (byte) 24, 68);
                        encryptedStrings[3] = StringDecoderK.decodeD("\u0430\u0441\u046e\u0442\u044f\u0472\u0474\u045a\u0448\u0454\u0437\u0445", (byte) 24, 68);
                        encryptedStrings[4] = ConfigStringDecoder.decodeF("\u0515\u053c\u0530\u051e\u054b\u052a\u0527\u053f\u051e\u0541\u0540\u0515\u050f\u0558\u0536\u051b\u0549\u051a\u0551\u052c\u054f\u052a\u053b\u054c\u0539\u055b\u055b\u0527\u0546\u0561\u0560\u055c\u0545\u0537\u053c\u0558\u0546\u052f\u055f\u0570\u0534\u0576\u054b\u054a\u057a\u056a\u0535\u0539\u0559\u054d\u054b\u056a\u055c\u0572\u055e\u055b\u0577\u0580\u055b\u0585\u0554\u055a\u056b\u0563\u0549\u0587\u054e\u0580\u0570\u0585\u056a\u0564\u0580\u0582\u056b\u055c", (byte) 24, 70);
                        encryptedStrings[5] = ErrorMessages.decodeC("\u0430\u044d\u044a\u044c\u0438\u0469\u044f\u0477\u044b\u047f\u043b\u0470\u044f\u044c\u046c\u0478\u0479\u044f\u0475\u0487\u0445\u0453\u0450\u0451", (byte) 24, 67);
                        encryptedStrings[6] = StringDecoderK.decodeB("\u011c\u00e4\u00f8\u00fc\u00e8\u0104\u00e7\u00e6\u0122\u00fe\u0109\u0109\u0115\u00f1\u010a\u00f0\u00f7\u0119\u010e\u0106\u00f5\u0105\u0102\u0103", (byte) 24, 66);
                        encryptedStrings[7] = StringDecoderK.decodeC("\u046f\u0471\u0462\u0473\u0445\u0473\u0471\u046c\u0430\u045e\u0437\u0445", (byte) 24, 67);
                        encryptedStrings[8] = ConfigStringDecoder.decodeE("\u054e\u054f\u0546\u054f\u052d\u0504\u0505\u052d\u0546\u0533\u0533\u051c", (byte) 24, 69);
                        encryptedStrings[9] = MethodNameStrings.decodeE("\u050b\u0541\u0538\u0527\u054b\u050c\u051d\u050b\u0554\u0545\u0515\u0547\u0545\u055a\u053c\u0537\u052c\u0536\u053d\u0549\u052a\u053a\u0527\u0528", (byte) 24, 69);
                        encryptedStrings[10] = DescriptorDecoder.decodeD("\u0476\u0456\u0455\u042b\u0476\u0431\u0469\u0465\u0437\u0447\u0448\u0445", (byte) 24, 68);
                        encryptedStrings[11] = StringDecoder04.decodeE("\u052e\u054f\u0545\u050b\u0521\u051f\u0527\u0546\u0540\u0514\u050e\u051c", (byte) 24, 69);
                        encryptedStrings[12] = StringDecoder06.decodeC("\u0445\u0435\u046e\u047a\u0474\u043a\u0474\u0478\u043d\u0467\u0448\u0445", (byte) 24, 67);
                        encryptedStrings[13] = ConfigTextDecoder.decodeB("\u00f4\u00f6\u00e9\u011f\u0116\u00f9\u0118\u00ec\u00fd\u00f0\u010a\u00f7", (byte) 24, 66);
                        encryptedStrings[14] = StringDecoder14.decodeF("\u054c\u050e\u0527\u0545\u0511\u052d\u0544\u0528\u0527\u0541\u0549\u051c", (byte) 24, 70);
                        encryptedStrings[15] = DescriptorDecoder2.decodeF("\u050a\u051b\u050a\u050d\u053c\u0509\u0521\u0550\u0556\u0557\u051f\u0510\u050b\u0515\u0559\u0551\u0538\u0538\u055f\u0554\u0557\u052a\u0527\u0528", (byte) 24, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = LookupMessages.decodeC("\u0469\u0453\u0436\u044a\u042c\u0437\u046f\u0447\u0435\u043e\u047a\u0445", (byte) 24, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder14.decodeF("\u0518\u0538\u0509\u052a\u0526\u0545\u0520\u0533\u051f\u0525\u0522\u0556\u050b\u054f\u054d\u0544\u0519\u0515\u052e\u0555\u053e\u0560\u0527\u0528", (byte) 24, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // The throw keyword lets the compiler treat this as ending the block, even though
            // rethrowUnchecked itself never returns.
            throw rethrowUnchecked(t);
        }
    }


    /**
     * Shares formatter with formatDouble; the long overload of format keeps every digit of large
     * values instead of converting them to double.
     */
    public static String formatLong(long l) {
        return formatter.format(l);
    }

    // Bootstrap method for the string call sites.
    private static Object c(MethodHandles.Lookup l, String methodName, MethodType type) {
        try {
            return new MutableCallSite(l.findStatic(TextFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapErrorSuffix.decodeE("\u052f\u0551\u0553\u0533\u0557\u0576\u056e\u0584\u0570\u053f\u057d\u0573\u0581\u057b\u0544\u0569\u058b\u058a\u0582\u0588\u0582\u0557", (byte) 75, 69), TextFormatter.class.getClassLoader())).asType(type));

        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown as a RuntimeException carrying
            // methodName, the requested type and the original cause; linkCallSite then wraps it in
            // a BootstrapMethodError.
            throw new RuntimeException(ErrorMessages.decodeA("\u0178\u0185\u0184\u0147\u0187\u0183\u017e\u0187\u0192\u0181\u014e\u0181\u018f\u0196\u018c\u0186\u0194\u019a\u0156\u04bb\u04e1\u04ec\u04bf\u04bf\u04e1\u04f3\u04f2\u04c3\u04ed\u04f9\u04f7\u016e", (byte) 75, 65) + methodName + LookupMessages.decodeF("\u0541", (byte) 75, 70) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables pass the
        // compiler; the erased cast does nothing at run time, and the original throwable is thrown
        // unwrapped.
        throw (T) throwable;
    }

    private static String linkedString0(int key, long seed) {
        CallSiteLink linkedCallSite;
        // Cell 0 caches this helper's link outcome; only the first call, or calls racing with it,
        // run the bootstrap.
        if ((linkedCallSite = CallSiteLink.cells.get(0)) == null) {
            try {
                // Links by calling c through bootstrapHandle with this class's lookup, a name and
                // linkedStringType; store keeps whichever result lands in the cell first.
                linkedCallSite = CallSiteLink.store(0, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from get instead of retrying the bootstrap.
                linkedCallSite = CallSiteLink.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static types to be exactly (int, long) returning
            // String, which the cast and parameter types provide; whatever the target throws
            // passes through rethrowLinked unwrapped.
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink linkedCallSite;
        // Cell 1 caches the handle to c, which every linkedStringN link uses.
        if ((linkedCallSite = CallSiteLink.cells.get(1)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(1,
                        MethodHandles.lookup().findStatic(TextFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException linkageError) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being cached.
                linkedCallSite = CallSiteLink.store(1, null, CallSiteLink.toLinkageError(linkageError));
            } catch (LinkageError linkageError) {
                linkedCallSite = CallSiteLink.store(1, null, linkageError);
            }
        }
        return (MethodHandle) linkedCallSite.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Built fresh on each call; MethodType compares by value, and findStatic needs this to
        // equal c's declared signature exactly.
        MethodType methodType = MethodType.methodType(Object.class, types);
        return methodType;
    }

    private static MethodType linkedStringType() {
        Class<?>[] types = new Class<?>[] {int.class, long.class};
        // linkCallSite checks the new site's target type against this value, and invokeExact
        // relies on the same shape.
        MethodType methodType = MethodType.methodType(String.class, types);
        return methodType;
    }

    private static String linkedString1(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(2)) == null) {
            try {
                // Same scheme as linkedString0 on cell 2; linkedString1 to linkedString15 use
                // cells 2 to 16, so each call site has its own slot and all 17 cells are taken.
                linkedCallSite = CallSiteLink.store(2, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    /**
     * The name passed here differs from linkedString1's, but c uses the name only in its error
     * message, so it does not change which method is linked.
     */
    private static String linkedString2(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(3)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(3, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString3(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(4)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(4, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString4(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(5)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(5, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString5(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(6)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(6, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString6(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(7)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(7, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString7(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(8)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(8, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString8(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(9)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(9, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString9(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(10)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(10, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString10(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(11)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(11, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString11(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(12)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(12, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString12(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(13)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(13, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString13(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(14)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(14, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString14(int key, long seed) {
        CallSiteLink linkedCallSite;
        if ((linkedCallSite = CallSiteLink.cells.get(15)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(15, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    private static String linkedString15(int key, long seed) {
        CallSiteLink linkedCallSite;
        // Cell 16 is the last index of the 17-slot array, so another helper would need a larger
        // array.
        if ((linkedCallSite = CallSiteLink.cells.get(16)) == null) {
            try {
                linkedCallSite = CallSiteLink.store(16, CallSiteLink.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkedStringType()), null);
            } catch (LinkageError e) {
                linkedCallSite = CallSiteLink.store(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLink.rethrowLinked(t);
        }
    }

    /**
     * Holds one outcome of a lazy link: either a value (a CallSite or the bootstrap handle) or the
     * LinkageError that linking raised.
     */
    private static final class CallSiteLink {
        final Object value;
        final LinkageError error;
        /**
         * One slot per link; AtomicReferenceArray gives the compare-and-set that store uses, and a
         * slot once set is never replaced.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(17);

        static CallSiteLink store(int index, Object value, LinkageError error) {
            // Only the first store into a slot wins; a caller that loses the race gets the
            // winner's entry back, so all callers see one outcome.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on every access.
                throw this.error;
            }
            return this.value;
        }

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object linkCallSite(MethodHandle bootstrap, Object... args) {
            try {
                // Invokes the bootstrap with (lookup, name, type); a result that is not a
                // CallSite, or whose target type differs from the requested type in args[2], is
                // rejected.
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) ret).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // BootstrapMethodError extends LinkageError, so the helpers' catch LinkageError
                // blocks cache it.
                throw new BootstrapMethodError(e);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Otherwise the exception type picks the error: IllegalAccessException gives
            // IllegalAccessError, NoSuchMethodException gives NoSuchMethodError,
            // NoSuchFieldException gives NoSuchFieldError, and anything else gives
            // IncompatibleClassChangeError, each with the same message.
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original cause, or to the exception itself when it has none;
            // initCause works because these errors were created without a cause.
            t.initCause((e.getCause() == null ? e : e.getCause()));
            return t;
        }

        static <T extends Throwable> RuntimeException rethrowLinked(Throwable t) throws T {
            // Same unchecked throw as rethrowUnchecked, used by the helpers to pass on whatever
            // the call site target throws.
            throw (T) t;
        }
    }
}
