/*
 * String and number formatting helpers: joining with a separator, DecimalFormat-based number
 * output with a cache of per-decimal-place formats, text progress bars, capitalizing, hex output,
 * indexed placeholder substitution, repetition and case-insensitive replacement. None of the
 * literal pieces these outputs need (separators, patterns, bar markers) appear in the source. Each
 * is fetched through a linkedCallN(int, long) method, which on first use links a MutableCallSite
 * built by bootstrapCallSite, then invokes it with an index and a seed; the static method a behind
 * it decrypts the matching encodedStrings entry and memoizes it in decryptedCache. The static
 * initializer must allocate both arrays and fill encodedStrings before it builds cachedFormats and
 * defaultFormat, because building those formats already fetches pieces through the call sites.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DurationFormatter {
    /**
     * Holds the prebuilt formats from createFormats; formatDecimals reads it instead of building a
     * new DecimalFormat on each call.
     */
    private static final DecimalFormat[] cachedFormats;
    /**
     * Shared by formatCount and formatNumber; its pattern is fetched through linkedCall0 in the
     * static initializer.
     */
    private static final DecimalFormat defaultFormat;

    /**
     * Memo of plain strings, one slot per index; a slot is null until a has produced that string
     * once.
     */
    private static String[] decryptedCache;
    /**
     * Base64 cipher texts filled by initEncodedStrings; a reads its entry only when that index has
     * not yet been cached.
     */
    private static String[] encodedStrings;
    private static long decryptSeed;

    // Resolved by name from the call-site bootstrap.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR with fixed constants turns the caller's seed into the 64-bit value whose bytes
        // become the key, so the same seed always gives the same key.
        long key = seed ^ 0x52L ^ 0xbb6a2cc0c0402a58L;

        // initialize cipher
        if (decryptedCache[index] == null) {
            // All cipher setup happens only on the first request for an index; later calls skip
            // straight to the cached result.
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either the cipher or the key factory is reported as an
                // unchecked RuntimeException, with its message taken from CipherTexts.
                throw new RuntimeException(CipherTexts.decode("", (byte) 110, 68));
            }
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
                // Shifting left by i*8 and then unsigned right by 56 takes byte i counted from the
                // most significant end, so the key is laid out big-endian: 0x0102030405060708
                // gives bytes 01, 02, ... 08.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // DESKeySpec uses the first eight bytes of the array as the key material.
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            // The IV is fixed, so each cipher text decrypts to one and the same string every time.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // decrypt string
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        // There is no locking, so two threads racing on an empty slot may both decrypt it; each
        // stores the same text, and either result is returned.
        return decryptedCache[index];
    }

    /**
     * Fills encodedStrings with cipher texts taken from helper classes; it must run before any a
     * call, because a reads these entries.
     */
    private static void initEncodedStrings() {
        try {
            // Stored in a static field and folded into the key derived from it below.
            decryptSeed = 908692845075414597L;
            long key = decryptSeed ^ 0xbb6a2cc0c0402a58L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The same big-endian byte extraction as in a turns the derived long into the eight
            // key bytes.
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // The switch on part decides which group of helper results is written into the array
            // slots.
            for (int part = 0; part < 1 >>> 0 << 0; part++) {
                switch (part) {
                    case 0:
                        // Each slot receives the result of a helper method given the same byte
                        // argument; a later reads the slot by its index.
                        encodedStrings[0] = StoredTexts.restore("", (byte) 59, 67);
                        encodedStrings[1] = PackedTexts.reveal("", (byte) 59, 65);
                        encodedStrings[2] = EncodedTexts.reveal("", (byte) 59, 65);
                        encodedStrings[3] = MaskedTexts.decode("", (byte) 59, 68);
                        encodedStrings[4] = HiddenTexts.decode("", (byte) 59, 68);
                        encodedStrings[5] = SealedTexts.unveil("", (byte) 59, 66);
                        encodedStrings[6] = ScrambledTexts.restore("", (byte) 59, 67);
                        encodedStrings[7] = HiddenTexts.decode("", (byte) 59, 68);
                        encodedStrings[8] = ShiftedTexts.recover("", (byte) 59, 70);
                        encodedStrings[9] = CipherTexts.unwrap("", (byte) 59, 69);
                        encodedStrings[10] = LockedTexts.unwrap("", (byte) 59, 69);
                        encodedStrings[11] = GuardedTexts.unveil("", (byte) 59, 66);
                        encodedStrings[12] = ShiftedTexts.unwrap("", (byte) 59, 69);
                        encodedStrings[13] = CodedTexts.reveal("", (byte) 59, 65);
                        break;
                    case 1:
                        encodedStrings[0] = CipherTexts.restore("", (byte) 59, 67);
                        encodedStrings[1] = CodedTexts.unwrap("", (byte) 59, 69);
                        encodedStrings[2] = WrappedTexts.restore("", (byte) 59, 67);
                        encodedStrings[3] = ErrorTexts.reveal("", (byte) 59, 65);
                        encodedStrings[4] = KeyedTexts.decode("", (byte) 59, 68);
                        encodedStrings[5] = BundledTexts.unveil("", (byte) 59, 66);
                        encodedStrings[6] = ObscuredTexts.unwrap("", (byte) 59, 69);
                        encodedStrings[7] = ArchivedTexts.recover("", (byte) 59, 70);
                        encodedStrings[8] = PackedTexts.recover("", (byte) 59, 70);
                        encodedStrings[9] = MaskedTexts.recover("", (byte) 59, 70);
                        encodedStrings[10] = ArchivedTexts.reveal("", (byte) 59, 65);
                        encodedStrings[11] = EncodedTexts.unveil("", (byte) 59, 66);
                        encodedStrings[12] = ProtectedTexts.decode("", (byte) 59, 68);
                        encodedStrings[13] = ReservedTexts.restore("", (byte) 59, 67);
                        break;
                    case 2:
                        encodedStrings[0] = PackedTexts.unwrap("", (byte) 59, 69);
                        break;
                    case 4:
                        encodedStrings[0] = BundledTexts.recover("", (byte) 59, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Routing through rethrow lets checked exceptions escape this method without a throws
            // clause; any failure here aborts static initialization of the class.
            throw rethrow(thrown);
        }
    }

    /**
     * Each int constant of the form x >>> n | x << -n (or << ~n + 1, which is the same count)
     * equals Integer.rotateRight(x, n), because Java uses only the low five bits of an int shift
     * count; a trailing & ~0 leaves the value unchanged. Index constants are paired with long
     * constants that are XORed together or passed alone as the seed for a linkedCallN call.
     */
    private static final int hexPrefixIndex = 10240 >>> 11 | 10240 << -11 & ~0;
    private static final long hexKeyA = Long.reverse(-6738206377014314704L);
    private static final long hexCipherKey = Long.reverse(5332261958806667264L);
    private static final int emptyIndex = 192 >>> 229 | 192 << ~229 + 1 & ~0;
    private static final long emptyKey = Long.reverse(-6738206377014314704L);
    private static final long keyC = Long.reverse(5332261958806667264L);
    private static final int joinEnd = -1 >>> 190 | -1 << ~190 + 1 & ~0;
    private static final int joinSeparatorIndex = 458752 >>> 144 | 458752 << -144;
    private static final long joinKey = Long.reverse(-1694174794359359184L);
    private static final long formatKeyA = Long.reverse(-6738206377014314704L);
    private static final long formatKeyB = Long.reverse(5332261958806667264L);
    private static final int barIndex = 1073741826 >>> 62 | 1073741826 << -62 & ~0;
    private static final long barKeyB = Long.reverse(-1694174794359359184L);
    private static final int suffixIndex = 655360 >>> 48 | 655360 << ~48 + 1 & ~0;
    private static final long suffixKey = Long.reverse(-1694174794359359184L);
    private static final long barKeyA = Long.reverse(-1694174794359359184L);
    private static final long labelKeyA = Long.reverse(-6738206377014314704L);
    private static final long labelKeyB = Long.reverse(5332261958806667264L);
    /**
     * Sets the length of cachedFormats.
     */
    private static final int cachedFormatCount = 20480 >>> 76 | 20480 << -76 & ~0;

    /**
     * Entry i is built with i + formatOffset decimal places, so cachedFormats[k] holds the format
     * for k + formatOffset places.
     */
    private static DecimalFormat[] createFormats(int size) {
        DecimalFormat[] formats = new DecimalFormat[size];
        for (int i = 0; i < size; i++) {
            formats[i] = createFormat(i + formatOffset);
        }
        return formats;
    }

    /**
     * The pattern is a fetched prefix followed by a fetched unit repeated decimalPlaces times, so
     * 3 places puts three units after the prefix, and 0 places adds whatever repeat returns for a
     * zero count. English symbols keep the output's separators independent of the default locale.
     */
    private static DecimalFormat createFormat(int decimalPlaces) {
        return new DecimalFormat(
                linkedCall6(zeroValue & negativeOne, patternKey) + repeat(linkedCall7(prefixPatternIndex & fullMask, patternKeyC), decimalPlaces),
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    /**
     * Rotating an all-ones int keeps it -1, and rotating 0 keeps it 0, so zeroValue & negativeOne
     * is 0.
     */
    private static final int negativeOne = -1 >>> 244 | -1 << ~244 + 1;
    private static final int zeroValue = 0 >>> 159 | 0 << ~159 + 1;
    private static final long patternKey = Long.reverse(-1694174794359359184L);
    private static final int prefixPatternIndex = 131072 >>> 177 | 131072 << ~177 + 1 & ~0;
    /**
     * Reversing -1 gives -1, so masking an index with fullMask leaves that index unchanged.
     */
    private static final int fullMask = Integer.reverse(-1);
    private static final long patternKeyC = Long.reverse(-1694174794359359184L);
    private static final int formatOffset = 4194304 >>> 86 | 4194304 << -86 & ~0;

    private static final int fallbackIndex = 425984 >>> 207 | 425984 << -207;
    private static final int patternIndex = -1 >>> 229 | -1 << ~229 + 1;
    private static final long patternKeyB = Long.reverse(-1694174794359359184L);

    private static final int cacheSize = Integer.reverse(1879048192);
    private static final int encodedCount = 14680064 >>> 84 | 14680064 << -84;

    /**
     * The separator goes only between items, never after the last: ("a", "b", "c") yields a,
     * separator, b, separator, c, and an empty argument list yields an empty string.
     */
    public static String joinWithSeparator(String... strings) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            joined.append(strings[i]);
            if (i != strings.length - 1) {
                // The separator is fetched once per gap, but after the first call it comes from
                // the call-site and decrypted caches.
                joined.append(linkedCall3(joinSeparatorIndex & joinEnd, joinKey));
            }
        }
        return joined.toString();
    }

    public static String formatCount(long count) {
        return defaultFormat.format(count);
    }

    public static String formatNumber(double value) {
        return defaultFormat.format(value);
    }

    /**
     * Builds a fresh format when decimals is below formatBase or not below the cache length;
     * otherwise it reuses the cached entry at decimals - formatBase.
     */
    public static String formatDecimals(double value, int decimals) {
        DecimalFormat format;
        if (cachedFormats.length <= decimals || decimals < formatBase) {
            format = createFormat(decimals);
        } else {
            format = cachedFormats[decimals - formatBase];
        }
        return format.format(value);
    }

    /**
     * Delegates to buildBar with defaultDecimals as the width and a fetched segment string, so the
     * result is a bar with a fixed width.
     */
    public static String formatRatio(double value, double total) {
        return buildBar(value, total, defaultDecimals, linkedCall13(patternSeparator, formatKeyA ^ formatKeyB));
    }

    private static final int formatBase = 128 >>> 103 | 128 << -103;
    private static final int defaultDecimals = Integer.reverse(671088640);
    private static final int patternSeparator = Integer.reverse(268435456);

    public static String buildBar(double value, double total, int maxWidth, String segment) {
        // The cast truncates toward zero: value 3, total 10, maxWidth 20 gives 6 segments before
        // the middle marker and 14 after it. When value exceeds total the second count goes
        // negative, and repeat then returns its zero-count result.
        int progressLength = (int) (value * (double) maxWidth / total);
        // The output is an opening piece, the filled run, a fetched middle piece and the remaining
        // run; the same segment is used on both sides, so only the middle piece marks the
        // boundary.
        return linkedCall11(barIndex & rangeMax, barKeyB)
                + repeat(segment, progressLength) + linkedCall12(suffixIndex, suffixKey)
                + repeat(segment, maxWidth - progressLength);
    }

    public static String progressBar(double value, double total, int width, String sym) {
        // Scales value/total by barScale and truncates; the result picks a single marker char that
        // is put in front of the bar.
        int level = (int) (value * barScale / total);
        int bar;

        // The bounds are tested in order, and the first bound that level does not exceed chooses
        // the char; a level above highBound gets highSymbolCode.
        if (level <= lowBound) bar = lowSymbolCode;
        else if (level <= lowSymbolBound) bar = midSymbol;
        else if (level <= midBound) bar = highSymbol;
        else if (level <= highBound) bar = midSymbolCode;
        else bar = highSymbolCode;

        // Computed like buildBar's fill: value 1, total 4, width 8 gives 2 active symbols, and 6
        // symbols follow the label.
        int active = (int) (value * width / total);

        return linkedCall1(levelPrefixIndex & levelPrefixMask, barKeyA) +
                (char) bar +
                repeat(sym, active) +
                linkedCall2(suffixLabelIndex, labelKeyA ^ labelKeyB) +
                repeat(sym, width - active);
    }

    private static final int rangeMax = Integer.reverse(-1);

    private static final int levelPrefixIndex = Integer.reverse(-805306368);
    private static final int levelPrefixMask = -1 >>> 118 | -1 << -118;
    private static final int suffixLabelIndex = 49152 >>> 172 | 49152 << ~172 + 1 & ~0;

    private static final double barScale = Double.longBitsToDouble(Long.reverse(39426L));
    private static final int lowBound = 327680 >>> 14 | 327680 << -14 & ~0;
    private static final int lowSymbolCode = Integer.reverse(-2046820352);
    private static final int lowSymbolBound = Integer.reverse(335544320);
    private static final int midSymbol = Integer.reverse(1275068416);
    private static final int midBound = Integer.reverse(1006632960);
    private static final int highSymbol = 1811939328 >>> 89 | 1811939328 << -89 & ~0;
    private static final int highBound = 80 >>> 32 | 80 << ~32 + 1;
    private static final int midSymbolCode = 1610612748 >>> 125 | 1610612748 << ~125 + 1;
    private static final int highSymbolCode = Integer.reverse(738197504);

    /**
     * Only the first char is changed, and Character.toUpperCase on a single char always returns
     * one char, so the length never changes: "hello" becomes "Hello". Empty input is returned as
     * is; null input throws when isEmpty is called.
     */
    public static String capitalize(String input) {
        if (!input.isEmpty()) {
            char[] chars = input.toCharArray();
            chars[zeroIndex] = Character.toUpperCase(chars[firstCharIndex]);
            return new String(chars);
        }
        return input;
    }

    /**
     * Both reverse 0, so the read and write positions are index 0.
     */
    private static final int zeroIndex = Integer.reverse(0);
    private static final int firstCharIndex = Integer.reverse(0);

    /**
     * Integer.toHexString treats the int as unsigned, so -1 becomes FFFFFFFF; the English locale
     * fixes the casing rules used for the digits, and a fetched prefix goes in front.
     */
    public static String toHex(int value) {
        return linkedCall5(hexPrefixIndex, hexKeyA ^ hexCipherKey) +
                Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    private static final long argKey = Long.reverse(-6738206377014314704L);
    private static final long marginKey = Long.reverse(5332261958806667264L);
    private static final long boundKey = Long.reverse(-6738206377014314704L);
    private static final long splitKey = Long.reverse(5332261958806667264L);
    private static final int separatorIndex = 3 >>> 128 | 3 << -128;
    private static final int bitIndex = Integer.reverse(536870912);
    private static final long errorKey = Long.reverse(-6738206377014314704L);
    private static final long hexKeyC = Long.reverse(5332261958806667264L);

    /**
     * Substitutes indexed placeholders from args into message; with null or empty args the message
     * is returned untouched, even if it contains placeholders.
     */
    public static String formatPlaceholders(String message, Object... args) {
        if (args == null || args.length <= 0) {
            return message;
        }

        int length = message.length();
        StringBuilder sb = new StringBuilder(length);
        outer:
        for (int i = placeholderStart; i < length; i++) {
            char current = message.charAt(i);
            placeholder:
            if (current == openMarker) {
                for (int endIndex = i + openLength; endIndex < length; endIndex++) {
                    char currentN = message.charAt(endIndex);
                    if (currentN == closeMarker) {
                        // A span shorter than minPlaceholderLength, or an index not below
                        // args.length, also leaves the marker as literal text, and scanning
                        // resumes at the next char, so the rest of that placeholder is copied char
                        // by char.
                        if (endIndex - i >= minPlaceholderLength) {
                            String argNumber = message.substring(i + nameOffset, endIndex);
                            // A null result means the text between the markers is not a number;
                            // the exception message includes that text, the whole message and the
                            // position of the open marker.
                            Integer order = CounterMath.parseInt(argNumber);
                            if (order == null) {
                                throw new IllegalArgumentException(linkedCall8(missingIndex, argKey ^ marginKey) +
                                        argNumber + linkedCall9(separatorIndex, boundKey ^ splitKey) +
                                        message + linkedCall10(bitIndex, errorKey ^ hexKeyC) + i);
                            }
                            if (order < args.length) {
                                // StringBuilder.append(Object) writes "null" for a null argument
                                // and otherwise uses the argument's toString.
                                sb.append(args[order]);
                                // This sets i to endIndex; the outer loop's increment then moves
                                // past the close marker, so the placeholder text itself is never
                                // copied.
                                i += endIndex - i;
                                continue outer;
                            }
                        }
                        break placeholder;
                    }
                    if (!CounterMath.containsChar(currentN)) {
                        break placeholder;
                    }
                }

                // unterminated placeholder: keep the rest as it is
                sb.append(message.substring(i));
                // Leaving the outer loop here is required, since the appended substring already
                // holds every remaining char.
                break;
            }
            sb.append(current);
        }
        return sb.toString();
    }

    private static final int missingIndex = Integer.reverse(1073741824);
    private static final int nameOffset = 8 >>> 227 | 8 << ~227 + 1 & ~0;
    private static final int closeMarker = Integer.reverse(-1107296256);
    private static final int minPlaceholderLength = 4194304 >>> 21 | 4194304 << ~21 + 1;
    private static final int placeholderStart = Integer.reverse(0);
    private static final int openLength = 512 >>> 105 | 512 << -105 & ~0;
    private static final int openMarker = Integer.reverse(-570425344);

    /**
     * Returns string repeated count times; any count of zero or less returns the fetched
     * empty-count string instead.
     */
    public static String repeat(String string, int count) {
        if (count <= 0) {
            return linkedCall4(emptyIndex, emptyKey ^ keyC);
        }
        int len = string.length();
        // Each output position i takes src[i % len]: repeating "ab" 3 times fills six chars as a,
        // b, a, b, a, b. An empty string gives a zero-length array, so the loop never runs and the
        // modulo never divides by zero.
        char[] chars = new char[len * count];
        char[] src = string.toCharArray();
        for (int i = charStart; i < chars.length; i++) {
            chars[i] = src[i % len];
        }
        return new String(chars);
    }

    private static final int charStart = Integer.reverse(0);

    /**
     * Match positions are found in lowercased copies but applied to the original text, which
     * assumes that lowercasing keeps the length; unmatched parts keep their original case.
     */
    public static String replaceIgnoreCase(String source, String search, String replacement) {
        String lowerSource = source.toLowerCase();
        String lowerSearch = search.toLowerCase();
        int from = searchStart;
        // difference between positions in the builder and in the original text
        int shift = 0;
        StringBuilder sb = new StringBuilder(source);
        int ss;
        // Each search resumes after the end of the previous match, so matches never overlap: "aaa"
        // searched for "aa" gives only the match at 0.
        for (; (ss = lowerSource.indexOf(lowerSearch, from)) != notFoundIndex; from = ss + lowerSearch.length()) {
            // For "A-a" with search "a" and replacement "xy", the first match replaces range 0 to
            // 1 and raises shift to 1, so the second match, at 2 in the original, replaces range 3
            // to 4 in the builder; the result is "xy-xy".
            sb.replace(ss + shift, ss + shift + lowerSearch.length(), replacement);
            shift += replacement.length() - lowerSearch.length();
        }
        return sb.toString();
    }

    private static final int searchStart = 0 >>> 56 | 0 << -56;
    private static final int notFoundIndex = -1 >>> 109 | -1 << ~109 + 1;

    /**
     * Finds a static method of this class by name, with a descriptor produced by CipherTexts,
     * adapts it to the requested type with asType and wraps it in a MutableCallSite. A failure
     * becomes a RuntimeException that names the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DurationFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherTexts.unveil("", (byte) 125, 66),
                            DurationFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTexts.decode("", (byte) 125, 68) + name + GuiTexts.decode("", (byte) 125, 68) + type.toString(), e);
        }
    }

    static {
        // The order is required: a needs both arrays and the filled cipher texts, and
        // createFormats and the default pattern already call through the linked sites.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        cachedFormats = createFormats(cachedFormatCount);
        defaultFormat = new DecimalFormat(linkedCall0(fallbackIndex & patternIndex, patternKeyB));
    }

    /**
     * The unchecked cast is erased, so the original throwable is thrown unchanged; the declared
     * return type lets callers write throw rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memoizes, per slot, either a linked value or the LinkageError raised while linking it. Slot
     * 1 holds the bootstrap handle, and slots 0 and 2 to 14 hold the call sites of linkedCall0 to
     * linkedCall13.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;

        static {
            // 15 slots: one for the bootstrap handle plus one for each of the fourteen linkedCall
            // methods.
            cells = new AtomicReferenceArray<CallSiteCache>(15);
        }

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first store win, and the winner is returned, so threads that
         * race all use the same entry even if each built its own value.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        /**
         * Errors are cached too, so a failed link fails the same way on every later call without
         * being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name and type; the result must be a CallSite whose target type equals
         * args[2] exactly, because callers use invokeExact. Errors pass through, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, invokes it, and
         * passes the result through an identity handle for the class in args[2], which checks that
         * the result fits that type.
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
         * Maps reflective exceptions onto the matching LinkageError; a cause that is already a
         * LinkageError is returned as is. Each later check overrides the
         * IncompatibleClassChangeError default, and the new error's cause is the original cause,
         * or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so call-site targets can surface checked
         * exceptions unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * The (int, long) to String signature exposed by every linked call site; it matches a's
     * parameters and the invokeExact calls below.
     */
    private static MethodType linkedCallType() {
        Class<?>[] args0 = {int.class, long.class};
        return MethodType.methodType(String.class, args0);
    }

    /**
     * Looks up a static method of this class with the bootstrapType signature on first use and
     * caches it in slot 1, along with any lookup failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DurationFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches bootstrapCallSite's parameters: lookup, requested name and requested type, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args0 = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args0);
    }

    /**
     * Links the slot-0 site on first use and then invokes it. invokeExact needs the target type to
     * be exactly (int, long) String, which site already checked. Throwables from the target,
     * checked ones included, reach the caller unchanged through pass. Used for the default format
     * pattern.
     */
    private static String linkedCall0(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 2; supplies the leading piece of progressBar.
     */
    private static String linkedCall1(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 3; supplies the label placed between the active and remaining runs of progressBar.
     */
    private static String linkedCall2(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 4; supplies the separator for joinWithSeparator.
     */
    private static String linkedCall3(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 5; supplies repeat's result for counts of zero or less.
     */
    private static String linkedCall4(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 6; supplies the prefix that toHex puts before the hex digits.
     */
    private static String linkedCall5(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 7; supplies the leading part of each DecimalFormat pattern in createFormat.
     */
    private static String linkedCall6(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 8; supplies the unit that createFormat repeats once per decimal place.
     */
    private static String linkedCall7(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 9; supplies the first text of formatPlaceholders' error message.
     */
    private static String linkedCall8(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 10; supplies the text placed between the placeholder and the message in that error.
     */
    private static String linkedCall9(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 11; supplies the text placed before the position in that error.
     */
    private static String linkedCall10(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 12; supplies the opening piece of buildBar.
     */
    private static String linkedCall11(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 13; supplies the middle piece of buildBar between the filled and remaining runs.
     */
    private static String linkedCall12(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 14; supplies the segment that formatRatio passes to buildBar.
     */
    private static String linkedCall13(int key, long aux) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, aux);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

}
