/*
 * Static text helpers: they format numbers with DecimalFormat, draw progress bars by repeating a
 * marker, fill numbered placeholders, replace text without regard to case, capitalize, join and
 * print hex. Fixed text pieces such as patterns, separators, bar parts and error messages are not
 * literals. Each is fetched through a small method that lazily links a MutableCallSite to method
 * a, and a DES-decrypts a Base64 entry of encryptedTable and caches the plain text per index. The
 * static block must fill encryptedTable before formatCache and format are built, because building
 * them already fetches text. Linked sites, and any failure to link them, are kept in CallSiteCell
 * slots that all threads share.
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
     * The int and long fields below are handed to the text methods as index and key pairs; some
     * keys are combined by XOR at the call, as in keyF ^ keyJ, so each field matters only together
     * with its partner.
     */
    private static int zeroBase = (0 >>> 247 | 0 << ~247 + 1) & ~0;
    private static int formatBase = 0xFFFFFFFF >>> 74 | 0xFFFFFFFF << ~74 + 1;
    private static long keyH = Long.reverse(-6847008631165296724L);
    private static int formatInc = Integer.reverse(Integer.MIN_VALUE);
    private static long keyF = Long.reverse(-3244128929268899924L);
    private static long keyJ = Long.reverse(8214565720323784704L);
    private static int loopBase = Integer.reverse(0);
    private static int formatStep = 256 >>> 232 | 256 << ~232 + 1;
    private static int zeroIndex = (0 >>> 143 | 0 << -143) & ~0;
    private static int emptyIndex = Integer.reverse(0);
    private static int zeroStart = Integer.reverse(0);
    private static int openChar = Integer.reverse(-570425344);
    private static int bracketGap = Integer.reverse(Integer.MIN_VALUE);
    private static int closeChar = -805306361 >>> 220 | -805306361 << -220;
    private static int minLength = (1073741824 >>> 189 | 1073741824 << -189) & ~0;
    private static int argStart = Integer.reverse(Integer.MIN_VALUE);
    private static int paramStart = (128 >>> 6 | 128 << ~6 + 1) & ~0;
    private static long seedHigh = Long.reverse(-3244128929268899924L);
    private static long keyM = Long.reverse(8214565720323784704L);
    private static int markerBase = (12288 >>> 172 | 12288 << -172) & ~0;
    private static int tokenMax = Integer.reverse(-1);
    private static long keyD = Long.reverse(-6847008631165296724L);
    private static int fieldBase = 128 >>> 197 | 128 << ~197 + 1;
    private static long seedD = Long.reverse(-3244128929268899924L);
    private static long seedC = Long.reverse(8214565720323784704L);
    private static int hexPrefixIndex = 163840 >>> 47 | 163840 << -47;
    private static long keyC = Long.reverse(-6847008631165296724L);
    private static int fillCode = Integer.reverse(1610612736);
    private static long padKey = Long.reverse(-3244128929268899924L);
    private static long keyQ = Long.reverse(8214565720323784704L);
    private static int repeatStart = Integer.reverse(0);
    private static int searchStart = Integer.reverse(0);
    private static int notFound = 0xFFFFFFFF >>> 97 | 0xFFFFFFFF << ~97 + 1;
    private static int joinStart = (0 >>> 86 | 0 << -86) & ~0;
    private static int joinSplit = 8192 >>> 205 | 8192 << ~205 + 1;
    private static int maskB = Integer.reverse(-536870912);
    private static long separatorKeyHigh = Long.reverse(-3244128929268899924L);
    private static long seedMid = Long.reverse(8214565720323784704L);
    private static int formatOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int defaultScale = (10240 >>> 41 | 10240 << ~41 + 1) & ~0;
    private static int markerNumber = 33554432 >>> 54 | 33554432 << ~54 + 1;
    private static long keyI = Long.reverse(-6847008631165296724L);
    private static int keyL = Integer.reverse(-1879048192);
    private static long tailKey = Long.reverse(-6847008631165296724L);
    private static int markerPrefixIndex = Integer.reverse(1342177280);
    private static int markerMask = Integer.reverse(-1);
    private static long keyK = Long.reverse(-6847008631165296724L);
    /**
     * Built from raw IEEE bits rather than written as a literal; buildMarkedBar multiplies the
     * current/max ratio by it before comparing with the tier bounds.
     */
    private static double doubleScale = Double.longBitsToDouble(Long.reverse(39426L));
    /**
     * The tier bounds are tested in the order written and the first bound the scaled value does
     * not exceed picks the matching tierChar value, which is later cast to a char.
     */
    private static int tierBoundOne = Integer.reverse(671088640);
    private static int tierCharOne = Integer.reverse(-2046820352);
    private static int tierBoundTwo = Integer.reverse(335544320);
    private static int tierCharTwo = 1677721600 >>> 153 | 1677721600 << -153;
    private static int tierBoundThree = Integer.reverse(1006632960);
    private static int tierCharThree = Integer.reverse(1811939328);
    private static int tierBoundFour = Integer.reverse(167772160);
    private static int tierCharMid = (402653187 >>> 123 | 402653187 << ~123 + 1) & ~0;
    private static int tierCharFour = Integer.reverse(738197504);
    private static int padBase = (176 >>> 196 | 176 << -196) & ~0;
    private static int nullMask = Integer.reverse(-1);
    private static long keyE = Long.reverse(-6847008631165296724L);
    private static int padMask = (12582912 >>> 116 | 12582912 << -116) & ~0;
    private static long keyG = Long.reverse(-3244128929268899924L);
    private static long seedLow = Long.reverse(8214565720323784704L);
    private static int cacheSize = 224 >>> 4 | 224 << -4;
    private static int encryptedCount = Integer.reverse(1879048192);
    private static int formatCount = Integer.reverse(-1610612736);
    private static int encryptedLength = Integer.reverse(-1342177280);
    private static long keyN = Long.reverse(-6847008631165296724L);
    /**
     * Written only by initEncryptedStrings, which XORs it with a fixed mask to get the DES key it
     * builds there.
     */
    private static long decryptKey;
    /**
     * Holds the plain text for each index, null until a first decrypts that index; later calls
     * return the stored string without touching the cipher.
     */
    private static String[] decryptedCache = new String[cacheSize];
    /**
     * Holds Base64 ciphertext per index; it must be allocated before the static block below runs,
     * which textual order of static initializers guarantees.
     */
    private static String[] encryptedTable = new String[encryptedCount];

    static {
        // Runs before formatCache and format are initialized, since both fetch decrypted pattern
        // text through a, which reads encryptedTable.
        initEncryptedStrings();
    }

    /**
     * Declared after the static block on purpose: moved above it, createFormats would fetch text
     * while encryptedTable is still empty and the Base64 decode in a would fail on a null entry.
     */
    private static final DecimalFormat[] formatCache = createFormats(formatCount);
    private static final DecimalFormat format = new DecimalFormat(defaultPatternText(encryptedLength, keyN));

    private static DecimalFormat createFormat(int count) {
        // The pattern is a decrypted prefix plus a decrypted digit token repeated count times;
        // English symbols keep the decimal separator the same whatever the default locale.
        return new DecimalFormat(formatPrefixText(zeroBase & formatBase, keyH) + repeatString(formatDigitText(formatInc, keyF ^ keyJ), count), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public static String formatLong(long value) {
        // Shares the single format instance with formatDecimal, so both give the same pattern for
        // integral and fractional input.
        return format.format(value);
    }

    /**
     * Fills encryptedTable once during class initialization; any checked crypto exception leaves
     * through rethrow rather than being wrapped.
     */
    private static void initEncryptedStrings() {
        try {
            decryptKey = 3889943164283346763L;
            long derivedKey = decryptKey ^ 0x9E4E7418BE722C1DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the derived long into eight big-endian bytes: byte i is the value shifted
            // left by 8*i and then down by 56, so for 0x0102030405060708 byte 1 is 0x02.
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << 8 * i >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot receives a ciphertext string from another class's decode
                        // method; a later Base64-decodes and decrypts only the slot whose index it
                        // is given.
                        encryptedTable[0] = EncodedStrings.decode("", (byte) 85, 70);
                        encryptedTable[1] = CipherStrings.decode("", (byte) 85, 70);
                        encryptedTable[2] = StringVault.decode("", (byte) 85, 70);
                        encryptedTable[3] = TextPool.load("", (byte) 85, 67);
                        encryptedTable[4] = StringStore.resolve("", (byte) 85, 69);
                        encryptedTable[5] = TextVault.decode("", (byte) 85, 70);
                        encryptedTable[6] = EncodedText.fetch("", (byte) 85, 66);
                        encryptedTable[7] = CipherText.lookup("", (byte) 85, 68);
                        encryptedTable[8] = StringTable.fetch("", (byte) 85, 66);
                        encryptedTable[9] = TextTable.read("", (byte) 85, 65);
                        encryptedTable[10] = StringSource.fetch("", (byte) 85, 66);
                        encryptedTable[11] = StringTable.fetch("", (byte) 85, 66);
                        encryptedTable[12] = TextSource.lookup("", (byte) 85, 68);
                        encryptedTable[13] = StringBank.lookup("", (byte) 85, 68);
                        break;
                    case 1:
                        encryptedTable[0] = TextBank.lookup("", (byte) 85, 68);
                        encryptedTable[1] = StringArchive.resolve("", (byte) 85, 69);
                        encryptedTable[2] = StringStore.lookup("", (byte) 85, 68);
                        encryptedTable[3] = TextBank.resolve("", (byte) 85, 69);
                        encryptedTable[4] = TextArchive.resolve("", (byte) 85, 69);
                        encryptedTable[5] = TextVault.resolve("", (byte) 85, 69);
                        encryptedTable[6] = StringRegistry.decode("", (byte) 85, 70);
                        encryptedTable[7] = TextRegistry.decode("", (byte) 85, 70);
                        encryptedTable[8] = TextBank.load("", (byte) 85, 67);
                        encryptedTable[9] = StringDepot.lookup("", (byte) 85, 68);
                        encryptedTable[10] = TextDepot.fetch("", (byte) 85, 66);
                        encryptedTable[11] = StringDepot.decode("", (byte) 85, 70);
                        encryptedTable[12] = StringSource.load("", (byte) 85, 67);
                        encryptedTable[13] = StringCatalog.load("", (byte) 85, 67);
                        break;
                    case 2:
                        encryptedTable[0] = TextRegistry.decode("", (byte) 85, 70);
                        break;
                    case 4:
                        encryptedTable[0] = TextSource.resolve("", (byte) 85, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, so class initialization
            // fails with the real cause.
            throw rethrow(thrown);
        }
    }

    public static String capitalizeFirst(String str) {
        // A null str throws NullPointerException here; an empty one is returned as is.
        if (!str.isEmpty()) {
            char[] chars = str.toCharArray();
            // Both index fields evaluate to zero, since shifting or bit-reversing zero gives zero,
            // so "hello" becomes "Hello" and the rest of the string is kept.
            chars[zeroIndex] = Character.toUpperCase(chars[emptyIndex]);
            return new String(chars);
        } else {
            return str;
        }
    }

    private static DecimalFormat[] createFormats(int count) {
        DecimalFormat[] formats = new DecimalFormat[count];

        for(int i = loopBase; i < count; ++i) {
            // Slot i holds a format whose digit token is repeated i + formatStep times, so
            // formatWithDigits can pick a prebuilt format by digit count.
            formats[i] = createFormat(i + formatStep);
        }

        return formats;
    }

    public static String repeatString(String str, int count) {
        // A zero or negative count yields the decrypted empty-text value instead of building an
        // array, which also covers negative counts produced by buildBar.
        if (count <= 0) {
            return emptyText(fillCode, padKey ^ keyQ);
        } else {
            int len = str.length();
            // The length is len * count with no range check, so a product past Integer.MAX_VALUE
            // wraps and the allocation throws; an empty str gives a zero-length array and an empty
            // result.
            char[] repeated = new char[len * count];
            char[] chars = str.toCharArray();

            for(int i = repeatStart; i < repeated.length; ++i) {
                // Fills the result cyclically from the source characters: "ab" with count 3 gives
                // "ababab".
                repeated[i] = chars[i % len];
            }

            return new String(repeated);
        }
    }

    public static String joinWithSeparator(String... parts) {
        StringBuilder builder = new StringBuilder();

        for(int i = joinStart; i < parts.length; ++i) {
            builder.append(parts[i]);
            // The separator is skipped only at position parts.length - joinSplit; a call with no
            // parts returns an empty string.
            if (i != parts.length - joinSplit) {
                builder.append(separatorText(maskB, separatorKeyHigh ^ seedMid));
            }
        }

        return builder.toString();
    }

    public static String formatProgress(double current, double max) {
        // Uses the default width defaultScale and a decrypted default marker, and so has no colour
        // tier, unlike buildMarkedBar.
        return buildBar(current, max, defaultScale, defaultMarkerText(markerNumber, keyI));
    }

    public static String buildMarkedBar(double current, double max, int scale, String marker) {
        // A zero max makes the double division infinite or NaN; the int cast then gives
        // Integer.MAX_VALUE, Integer.MIN_VALUE or 0, and that value picks the tier.
        int pct = (int) (current * doubleScale / max);
        int color;
        if (pct <= tierBoundOne) {
            color = tierCharOne;
        } else if (pct <= tierBoundTwo) {
            color = tierCharTwo;
        } else if (pct <= tierBoundThree) {
            color = tierCharThree;
        } else if (pct <= tierBoundFour) {
            color = tierCharMid;
        } else {
            color = tierCharFour;
        }

        // Truncates toward zero: current 3, max 4, scale 10 gives 7.5, so 7 filled markers and 3
        // remaining.
        int amount = (int) (current * scale / max);
        // If current exceeds max, amount passes scale and the second repeat receives a negative
        // count, so it adds the decrypted empty text in place of markers.
        return markedBarPrefix(padBase & nullMask, keyE) + (char) color + repeatString(marker, amount) + markedBarMiddle(padMask, keyG ^ seedLow) + repeatString(marker, scale - amount);
    }

    public static String buildBar(double current, double max, int scale, String marker) {
        // Same split as buildMarkedBar without the colour character; current 1, max 3, scale 9
        // gives 3 filled markers and 6 remaining.
        int amount = (int) (current * scale / max);
        return barPrefix(keyL, tailKey) + repeatString(marker, amount) + barMiddle(markerPrefixIndex & markerMask, keyK) + repeatString(marker, scale - amount);
    }

    public static String formatPlaceholders(String pattern, Object... args) {
        // With no arguments the pattern is returned untouched, so tokens in it are never parsed or
        // checked.
        if (args != null && args.length > 0) {
            int length = pattern.length();
            StringBuilder builder = new StringBuilder(length);

            scan:
            for(int i = zeroStart; i < length; ++i) {
                char current = pattern.charAt(i);
                literal:
                {
                    // From an opening character the inner loop looks for the closing one; any
                    // character in between that ConstantStore.containsChar rejects ends the
                    // attempt, and the opening character is then copied as plain text.
                    if (current == openChar) {
                        for(int j = i + bracketGap; j < length; ++j) {
                            char endChar = pattern.charAt(j);
                            if (endChar == closeChar) {
                                // Tokens shorter than minLength are copied as plain text; an index
                                // ConstantStore.parseInteger cannot parse aborts the call with
                                // IllegalArgumentException naming the token, pattern and position.
                                if (j - i >= minLength) {
                                    String indexStr = pattern.substring(i + argStart, j);
                                    Integer index = ConstantStore.parseInteger(indexStr);
                                    if (index == null) {
                                        throw new IllegalArgumentException(invalidIndexText(paramStart, seedHigh ^ keyM) + indexStr + patternPartText(markerBase & tokenMax, keyD) + pattern + positionPartText(fieldBase, seedD ^ seedC) + i);
                                    }

                                    // An index at or past args.length leaves the token as literal
                                    // text, copied one character at a time by the outer loop.
                                    if (index < args.length) {
                                        builder.append(args[index]);
                                        // Moves i onto the closing character so the loop's ++i
                                        // resumes right after the token: for a token spanning
                                        // positions 4 to 6, the next character read is at 7.
                                        i += j - i;
                                        continue scan;
                                    }
                                }
                                break literal;
                            }

                            if (!ConstantStore.containsChar(endChar)) {
                                break literal;
                            }
                        }

                        // With no closing character before the end, the rest of the pattern from
                        // the opening character is copied verbatim and scanning stops.
                        builder.append(pattern.substring(i));
                        break;
                    }
                }

                builder.append(current);
            }

            return builder.toString();
        } else {
            return pattern;
        }
    }

    public static String replaceIgnoreCase(String text, String target, String replacement) {
        String textLower = text.toLowerCase();
        String targetLower = target.toLowerCase();
        int index = searchStart;
        int shift = 0;
        StringBuilder sb = new StringBuilder(text);

        // Matches are searched in lower-cased copies of both strings and never overlap, because
        // index moves past each match.
        while((index = textLower.indexOf(targetLower, index)) != notFound) {
            // positions in the builder drift from the lower-cased copy by the accumulated length difference
            sb.replace(index + shift, index + shift + targetLower.length(), replacement);
            // Example: text "Foo foo", target "FOO", replacement "x"; the first match at 0 gives
            // "x foo" and shift -2, so the second match at 4 is replaced at 2, giving "x x".
            shift += replacement.length() - targetLower.length();
            index += targetLower.length();
        }

        return sb.toString();
    }

    public static String formatDecimal(double value) {
        // A fractional value is rounded according to format's pattern rather than printed in full.
        return format.format(value);
    }

    // Bootstrap for the string call sites; binds them to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor string is resolved with this class's loader, and asType adapts the
            // handle to the type the call site asks for; a lookup failure becomes a
            // RuntimeException naming the site and type.
            return new MutableCallSite(lookup.findStatic(TextFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringRegistry.lookup("",
                    (byte) 69, 68), TextFormatter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextArchive.resolve("",
                    (byte) 69, 69) + name + TextRegistry.fetch("", (byte) 69, 66)
                    + type.toString(), e);
        }
    }

    public static String toHexString(int value) {
        // Integer.toHexString prints negative values as unsigned 32-bit hex, so -1 gives FFFFFFFF
        // after the prefix; the English locale keeps upper-casing independent of the default
        // locale.
        return hexPrefixText(hexPrefixIndex, keyC) + Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is mixed with two fixed masks, so the same index is only readable with
        // the key its caller passes.
        long derivedKey = key ^ 0x4eL ^ 0x9E4E7418BE722C1DL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException whose message is itself decrypted text.
                throw new RuntimeException(StringDepot.lookup("",
                        (byte) 108, 68));
            }
            final byte[] keyBytes = new byte[8];
            // Same big-endian split of the derived key into eight DES key bytes as in
            // initEncryptedStrings.
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key factory turns the eight bytes into a DES key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8; a wrong key usually
            // surfaces as BadPaddingException from doFinal.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public static String formatWithDigits(double value, int digits) {
        // A digit count below formatCache.length reuses a cached format, picked at digits minus
        // formatOffset; any larger count builds a new format on every call.
        DecimalFormat df = formatCache.length <= digits ? createFormat(digits) : formatCache[digits - formatOffset];
        return df.format(value);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the type parameter is unchecked, so any Throwable leaves without being
        // declared; the RuntimeException return type only lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String defaultPatternText(int index, long key) {
        // Slot 0 is used by this method alone, so linking happens once; if two threads link at the
        // same time, store keeps the first result and both use it.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap handle is called with this class's lookup, a name and the (int,
                // long) String site type, and link checks that the resulting call site has exactly
                // that type.
                cell = CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored too, so every later call rethrows the same
                // LinkageError instead of retrying.
                cell = CallSiteCell.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types at the call to match the target exactly: int and
            // long arguments and a String cast on the result.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap method handle shared by every text method, so the reflective
        // lookup runs once.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(1,
                        MethodHandles.lookup()
                        .findStatic(TextFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions become LinkageErrors through failure so they fit the
                // cell's error field and are rethrown by get.
                cell = CallSiteCell.store(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.store(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Must match the bootstrap method's parameters (Lookup, String, MethodType) and Object
        // result, or findStatic fails.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Every text method's exact invocation and link's type check rely on this (int, long)
        // String shape.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String formatPrefixText(int index, long key) {
        // Slot 2; its text starts every pattern built by createFormat.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String formatDigitText(int index, long key) {
        // Slot 3; its text is the token createFormat repeats once per digit.
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String emptyText(int index, long key) {
        // Slot 4; repeatString returns its text for zero or negative counts.
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String separatorText(int index, long key) {
        // Slot 5; joinWithSeparator places its text between parts.
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String defaultMarkerText(int index, long key) {
        // Slot 6; its text is the marker formatProgress repeats.
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String markedBarPrefix(int index, long key) {
        // Slot 7; its text precedes the colour character in buildMarkedBar.
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(7, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String markedBarMiddle(int index, long key) {
        // Slot 8; its text sits between the filled and remaining markers in buildMarkedBar.
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(8, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String barPrefix(int index, long key) {
        // Slot 9; its text starts every bar from buildBar.
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(9, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String barMiddle(int index, long key) {
        // Slot 10; its text sits between the filled and remaining markers in buildBar.
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(10, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String invalidIndexText(int index, long key) {
        // Slot 11; its text opens the message for an unparseable placeholder index.
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(11, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String patternPartText(int index, long key) {
        // Slot 12; its text comes before the pattern in that message.
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(12, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String positionPartText(int index, long key) {
        // Slot 13; its text comes before the position in that message.
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(13, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    private static String hexPrefixText(int index, long key) {
        // Slot 14; its text comes before the hex digits in toHexString.
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(14, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.rethrow(thrown);
        }
    }

    /**
     * Holds one linked value or one LinkageError per slot; slot 1 is the bootstrap handle and
     * slots 0 and 2 to 14 are the call sites of the text methods, which fills all 15 slots.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells =
                new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored in a slot; a losing thread's value is
            // dropped, and reading the slot back returns the winner so every caller shares it.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a slot that failed to link stays failed
            // for the life of the class.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle mh, Object... args) {
            try {
                // The arguments are lookup, name and type, so args[2] is the MethodType the call
                // site's target must equal.
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError, the same kind of failure the JVM reports for a failed
                // bootstrap.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first; otherwise it
                // is rejected before it is invoked.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through identity of the class in args[2] casts it
                // to that class, so a value of the wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A cause that is already a LinkageError is reused as is; otherwise the exception type
            // picks the error, with IncompatibleClassChangeError as the fallback.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                // The new error keeps the original cause, or the reflective exception itself when
                // it has none, so the stack trace still shows the lookup failure.
                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            }
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // Same unchecked rethrow as TextFormatter.rethrow, used by the text methods for
            // anything the call site target throws.
            throw (T) thrown;
        }
    }
}
