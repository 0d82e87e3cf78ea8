/*
 * Provides static text and number formatting helpers: a shared number formatter, cached
 * fixed-decimal formatters, positional "{n}" template filling, word capitalization,
 * case-insensitive replacement, joining, repetition and text progress bars. Literal fragments
 * these helpers need (patterns, separators, prefixes) come from private accessor methods that each
 * link a call site on first use, keep it in a Linkage cell and invoke its target with an index and
 * key. The static block runs in a fixed order: allocate the two string arrays, fill
 * encryptedStrings through loadStrings, then build formatterCache and decimalFormat. Method a
 * turns an entry of encryptedStrings into text through Base64 and a DES cipher and keeps the
 * result in decryptedCache so later calls reuse it.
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

public class MessageFormatter {

    /**
     * Shared by formatNumber and formatLong; built once in the static block from the pattern
     * returned by numberPattern.
     */
    private static final DecimalFormat decimalFormat;

    static {
        // Both arrays hold 16 entries, matching slots 0 to 15 written by loadStrings and read by
        // a, so they must exist before loadStrings runs.
        decryptedCache = new String[16];
        encryptedStrings = new String[16];
        loadStrings();
        // Five formatters, for 1 to 5 decimals; built after loadStrings so the string arrays are
        // already filled.
        formatterCache = createFormatter(5);
        decimalFormat = new DecimalFormat(numberPattern(15, -6878494972450918770L));
    }

    /**
     * Sets cipherKey, prepares a DES cipher in decrypt mode from a key derived from it, then fills
     * the 16 slots of encryptedStrings. Any Throwable is rethrown unchecked through sneakyThrow;
     * since this runs from the static block, a non-Error failure surfaces as
     * ExceptionInInitializerError and the class cannot be used.
     */
    private static void loadStrings() {
        try {
            cipherKey = -6878494972450918783L;
            // The stored key is combined by XOR with a fixed mask before its bytes are taken.
            long modifiedCipherKey = cipherKey ^ 0xC2D03C86E658D496L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // DESKeySpec reads the first 8 bytes, so the 64-bit value is split into exactly 8
            // bytes, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (modifiedCipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the i higher bytes and the unsigned shift right by 56
                // keeps the next one; for 0x0102030405060708, i = 1 gives 0x02 and i = 7 gives
                // 0x08.
                keyBytes[i] = (byte) (modifiedCipherKey << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            // An 8-byte IV matches the DES block size; all bytes are zero.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParameterSpec);
            int cstCount = 1;
            // With cstCount at 1 the body runs for cstCount2 = 0, which fills every slot from 0 to
            // 15.
            for (int cstCount2 = 0; cstCount2 < cstCount; cstCount2++) {
                switch (cstCount2) {
                    case 0:
                        encryptedStrings[0] = TextVault.reveal("", (byte) 123, 70);
                        encryptedStrings[1] = StringBank.unmask("", (byte) 123, 67);
                        encryptedStrings[2] = StringPool.restore("", (byte) 123, 68);
                        encryptedStrings[3] = StringStore.unpack("", (byte) 123, 65);
                        encryptedStrings[4] = StringVault.reveal("", (byte) 123, 70);
                        encryptedStrings[5] = LiteralBank.unscramble("", (byte) 123, 69);
                        encryptedStrings[6] = LiteralPool.reveal("", (byte) 123, 70);
                        // Slot 7 is produced by the same call with the same arguments as slot 5.
                        encryptedStrings[7] = LiteralBank.unscramble("", (byte) 123, 69);
                        encryptedStrings[8] = StringBank.unpack("", (byte) 123, 65);
                        encryptedStrings[9] = StringPool.decode("", (byte) 123, 66);
                        encryptedStrings[10] = LiteralStore.restore("", (byte) 123, 68);
                        encryptedStrings[11] = LiteralVault.restore("", (byte) 123, 68);
                        encryptedStrings[12] = TextBank.unpack("", (byte) 123, 65);
                        encryptedStrings[13] = PhraseBank.unscramble("", (byte) 123, 69);
                        encryptedStrings[14] = PhrasePool.reveal("", (byte) 123, 70);
                        encryptedStrings[15] = PhraseStore.unmask("", (byte) 123, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = LiteralPool.restore("", (byte) 123, 68);
                        encryptedStrings[1] = PhraseVault.unmask("", (byte) 123, 67);
                        encryptedStrings[2] = PhrasePool.decode("", (byte) 123, 66);
                        encryptedStrings[3] = PhraseVault.restore("", (byte) 123, 68);
                        encryptedStrings[4] = TokenBank.decode("", (byte) 123, 66);
                        encryptedStrings[5] = TokenPool.unpack("", (byte) 123, 65);
                        encryptedStrings[6] = TokenStore.reveal("", (byte) 123, 70);
                        encryptedStrings[7] = LiteralVault.unscramble("", (byte) 123, 69);
                        encryptedStrings[8] = TokenVault.decode("", (byte) 123, 66);
                        encryptedStrings[9] = LiteralVault.reveal("", (byte) 123, 70);
                        encryptedStrings[10] = TextStore.restore("", (byte) 123, 68);
                        encryptedStrings[11] = WordBank.decode("", (byte) 123, 66);
                        encryptedStrings[12] = PhraseStore.restore("", (byte) 123, 68);
                        encryptedStrings[13] = WordPool.restore("", (byte) 123, 68);
                        encryptedStrings[14] = WordStore.restore("", (byte) 123, 68);
                        encryptedStrings[15] = StringBank.restore("", (byte) 123, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = PhraseBank.reveal("", (byte) 123, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = WordVault.reveal("", (byte) 123, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The generic cast in sneakyThrow lets a checked exception leave without a throws
            // clause; the throw keyword keeps the compiler aware this path never returns.
            throw sneakyThrow(thrown);
        }
    }

    public static String hexLabel(final int ordinal) {
        // Integer.toHexString treats negatives as unsigned, so 255 gives the prefix plus "FF" and
        // -1 gives the prefix plus "FFFFFFFF"; the English locale fixes how the letters are
        // uppercased.
        return hexPrefix(7, -6878494972450918770L) + Integer.toHexString(ordinal).toUpperCase(Locale.ENGLISH);
    }

    public static String formatNumber(double number) {
        // Goes through the double overload of DecimalFormat.format, so rounding follows
        // decimalFormat's pattern.
        return MessageFormatter.decimalFormat.format(number);
    }

    public static String formatLong(long number) {
        // The long overload formats the value directly, so longs above 2^53 keep every digit
        // instead of passing through a double.
        return MessageFormatter.decimalFormat.format(number);
    }

    public static String formatDecimals(final double input, final int decimal) {
        // the cache holds the formatters for 1 to formatterCache.length decimals
        final DecimalFormat formatter = (MessageFormatter.formatterCache.length <= decimal) ? buildFormatter(decimal) : MessageFormatter.formatterCache[decimal - 1];
        // Example: decimal 2 picks formatterCache[1], built by buildFormatter(2); decimal 7 builds
        // a new formatter on each call. decimal must be at least 1, since 0 or less indexes the
        // cache at -1 or below and throws ArrayIndexOutOfBoundsException.
        return formatter.format(input);
    }

    private static DecimalFormat[] createFormatter(final int digits) {
        // Entry i is built for i + 1 decimals, which formatDecimals relies on when it reads index
        // decimal - 1.
        final DecimalFormat[] decimalFormats = new DecimalFormat[digits];
        for (int i = 0; i < digits; ++i) {
            decimalFormats[i] = buildFormatter(i + 1);
        }
        return decimalFormats;
    }

    private static DecimalFormat buildFormatter(final int digits) {
        // The pattern is a fixed prefix plus the digit fragment repeated digits times; English
        // symbols keep the decimal separator the same whatever the default locale is.
        return new DecimalFormat(decimalPatternPrefix(0, -6878494972450918770L) + repeatString(decimalPatternDigit(1, -6878494972450918770L), digits),
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public static String formatTemplate(final String template, final Object... args) {
        // With null or no arguments the template is returned unchanged, placeholders included, so
        // "{0}" stays "{0}".
        if (args == null || args.length <= 0) {
            return template;
        }
        final int length = template.length();
        // Capacity is only a starting hint; appended arguments may make the result longer or
        // shorter than the template.
        final StringBuilder builder = new StringBuilder(length);
        int k = 0;
        scan:
        while (k < length) {
            // Trace for "a{0}b" with one argument "X", assuming isSpecialChar accepts '0': '{' at
            // k = 1, '0' at l = 2, '}' at l = 3, "0" parses to 0, "X" is appended and k moves to
            // 4, where 'b' is copied, giving "aXb".
            final char ch = template.charAt(k);
            placeholder:
            if (ch == '{') {
                // Looks ahead for the closing brace; the lookahead continues only over characters
                // SizeFormatter.isSpecialChar accepts.
                for (int l = k + 1; l < length; l++) {
                    final char c = template.charAt(l);
                    if (c == '}') {
                        // At least one character must sit between the braces, so "{}" is copied
                        // literally.
                        if (l - k >= 2) {
                            final String pre_param = template.substring(k + 1, l);
                            final Integer param = SizeFormatter.parseIntOrNull(pre_param);
                            // Content that reaches '}' but does not parse as an integer aborts
                            // formatting; the message carries the content, the template and the
                            // position of '{'.
                            if (param == null) {
                                throw new IllegalArgumentException(invalidParamPrefix(4, -6878494972450918770L) + pre_param + invalidParamTemplateLabel(5, -6878494972450918770L) + template + invalidParamIndexLabel(6, -6878494972450918770L) + k);
                            }
                            // An index at or beyond args.length leaves the placeholder as literal
                            // text; a null argument is appended as "null".
                            if (param < args.length) {
                                builder.append(args[param]);
                                // These two steps move k from '{' to the '}' at l and then one
                                // past it.
                                k += l - k;
                                ++k;
                                continue scan;
                            }
                        }
                        // Falls through to copying '{' alone; scanning resumes at the next
                        // character, so the placeholder's content is copied as ordinary text.
                        break placeholder;
                    }
                    if (!SizeFormatter.isSpecialChar(c)) {
                        // The first character isSpecialChar rejects ends the lookahead, and '{' is
                        // copied literally.
                        break placeholder;
                    }
                }
                // unterminated placeholder: the rest is copied as is
                builder.append(template.substring(k));
                // Leaves the scan loop, since everything from k onward has just been appended.
                break;
            }
            builder.append(ch);
            ++k;
        }
        return builder.toString();
    }

    public static String capitalizeWords(final String input) {
        if (input.isEmpty()) {
            return input;
        }
        // Runs of separators produce empty pieces; capitalizeFirst returns those unchanged and the
        // join puts them back.
        final String[] split = input.split(wordSplitPattern(2, -6878494972450918770L));
        // String.split drops trailing empty strings, so input made only of separator matches
        // yields no pieces and is returned as is.
        if (split.length == 0) {
            return input;
        }
        for (int i = 0; i < split.length; ++i) {
            split[i] = capitalizeFirst(split[i]);
        }
        // The pieces are rejoined with wordJoiner's fragment, which may differ from the text the
        // split matched, so separators are not guaranteed to come back unchanged.
        return String.join(wordJoiner(3, -6878494972450918770L), split);
    }

    public static String capitalizeFirst(final String input) {
        if (input.isEmpty()) {
            return input;
        }
        final char[] charArray = input.toCharArray();
        // Only the first UTF-16 unit is uppercased; Character.toUpperCase(char) leaves a lone high
        // surrogate unchanged, and the rest of the string is kept as it was.
        charArray[0] = Character.toUpperCase(charArray[0]);
        return new String(charArray);
    }

    public static String replaceIgnoreCase(final String input, final String target, final String replacement) {
        // Matches are found in lowercased copies but applied to the original, which relies on
        // toLowerCase keeping the length of every character; lowercasing follows the default
        // locale.
        final String lowerCase = input.toLowerCase();
        final String lowerTarget = target.toLowerCase();
        int start = 0;
        // positions in the builder move by this much after each replacement
        int shift = 0;
        final StringBuilder builder = new StringBuilder(input);
        int index;
        // Matches do not overlap because start moves past the whole match: "aaa" with target "aa"
        // is replaced once. The target must not be empty, since indexOf would keep returning start
        // and start would never advance.
        while ((index = lowerCase.indexOf(lowerTarget, start)) != -1) {
            // Example: input "aXbx", target "x", replacement "yy". The first match at 1 gives
            // "ayybx" and shift becomes 1; the second match at 3 is replaced at 4, giving
            // "ayybyy".
            builder.replace(index + shift, index + shift + lowerTarget.length(), replacement);
            start = index + lowerTarget.length();
            // The shift grows by the length difference per replacement, and turns negative when
            // the replacement is shorter than the target.
            shift += replacement.length() - lowerTarget.length();
        }
        return builder.toString();
    }

    public static String joinStrings(final String... strings) {
        // With no arguments the loop never runs and the result is empty; a null element is
        // appended as "null".
        final StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < strings.length) {
            builder.append(strings[i]);
            // The separator goes between items only, so ("a", "b", "c") gets two separators and
            // none at the end.
            if (i != strings.length - 1) {
                builder.append(joinSeparator(9, -6878494972450918770L));
            }
            ++i;
        }
        return builder.toString();
    }

    public static String repeatString(final String input, final int times) {
        if (times <= 0) {
            // Zero or negative counts return emptyRepeat's fragment rather than building an array.
            return emptyRepeat(8, -6878494972450918770L);
        }
        final int stringLength = input.length();
        // stringLength * times is int arithmetic: a product past Integer.MAX_VALUE wraps, and a
        // negative wrap makes this allocation throw NegativeArraySizeException.
        final char[] repeated = new char[stringLength * times];
        final char[] chars = input.toCharArray();
        for (int i = 0; i < repeated.length; ++i) {
            // Example: "ab" with times 3 fills 6 slots with chars[i % 2], giving "ababab". An
            // empty input makes the array empty, so the loop never runs and the modulo by zero is
            // never reached.
            repeated[i] = chars[i % stringLength];
        }
        return new String(repeated);
    }

    public static String progressBar(final double target, final double current) {
        // Uses a 20-slot bar and defaultBarSymbol's fragment for both parts.
        return buildProgressBar(target, current, 20, defaultBarSymbol(10, -6878494972450918770L));
    }

    public static String buildProgressBar(final double target, final double current, final int barLength, final String barChars) {
        // The cast truncates toward zero: target 5, current 20, barLength 20 gives 5 before the
        // separator and 15 after. If target exceeds current the second count goes negative and
        // repeatString returns its empty-count value. Dividing by zero gives Infinity or NaN,
        // which the cast turns into Integer.MAX_VALUE or 0.
        final int filledLength = (int)(target * barLength / current);
        return barPrefix(11, -6878494972450918770L) + repeatString(barChars, filledLength) + barSeparator(12, -6878494972450918770L) + repeatString(barChars, barLength - filledLength);
    }

    public static String buildColoredBar(final double target, final double current, final int barLength, final String barChars) {
        // The percentage is target / current times 100, truncated; example target 30, current 100
        // gives 30, which takes the second branch and the code '2'.
        final int calculatedProgress = (int)(target * 100.0 / current);
        int color;
        // Upper bounds are inclusive, so exactly 20 still selects 'a' and anything above 80
        // selects '4'.
        if (calculatedProgress <= 20) {
            color = 'a';
        }
        else if (calculatedProgress <= 40) {
            color = '2';
        }
        else if (calculatedProgress <= 60) {
            color = '6';
        }
        else if (calculatedProgress <= 80) {
            color = 'c';
        }
        else {
            color = '4';
        }
        final int filledLength = (int)(target * barLength / current);
        // The code character is placed right after the prefix, before the filled part; the fill
        // count is computed as in buildProgressBar.
        return coloredBarPrefix(13, -6878494972450918770L) + (char)color + repeatString(barChars, filledLength) + coloredBarSeparator(14, -6878494972450918770L) + repeatString(barChars, barLength - filledLength);
    }

    // decrypts entry index of encryptedStrings once and caches it
    private static String a(final int index, final long keyParam) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from keyParam combined by XOR with two fixed masks; the bytes are then
        // taken as in loadStrings.
        final long key = keyParam ^ 0xFL ^ 0xC2D03C86E658D496L;
        // A null slot means not yet decoded. There is no lock, so threads racing on a first call
        // may each decode and store the same text.
        if (MessageFormatter.decryptedCache[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory factory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte["" .length()], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte["" .length()], StandardCharsets.UTF_8));
            }
            catch (Exception ignored) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // whose message comes from LiteralBank.
                throw new RuntimeException(LiteralBank.restore("", (byte) 49, 68));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey secretKey = factory.generateSecret(keySpec);
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE with a zero 8-byte IV.
            cipher.init(2, secretKey, iv);
            // encryptedStrings[index] must hold Base64 text. It is decoded to bytes, decrypted,
            // read as UTF-8 and cached, so later calls skip the cipher.
            MessageFormatter.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(MessageFormatter.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return MessageFormatter.decryptedCache[index];
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape described by bootstrapType. It wraps a
     * static method of this class in a MutableCallSite after adapting it with asType to the
     * requested type, and puts the requested name and type into the error message on failure.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // the target method is looked up by its name
            return new MutableCallSite(lookup.findStatic(MessageFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextBank.decode("",
                    (byte) 88, 66), MessageFormatter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextPool.reveal("",
                    (byte) 88, 70) + name + TextStore.decode("", (byte) 88, 66)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable is rethrown as is while the compiler
     * treats it as unchecked; the declared return value is never produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String numberPattern(int index, long key) {
        // Cell 0 serves numberPattern; a null cell means the site has not been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site receives the bootstrap handle followed by lookup, name and
                // siteType(), and checks the created site's target type against siteType().
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking failure is kept in the cell, so later calls rethrow the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match the target
            // exactly, which site() has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged and without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by every accessor, so the lookup runs once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(MessageFormatter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted by Linkage.failure into a LinkageError so they
                // can be stored and rethrown like linking errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Describes (Lookup, String, MethodType) returning Object, the shape findStatic must
        // match.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Describes (int, long) returning String, the shape every accessor passes to invokeExact.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String defaultBarSymbol(int index, long key) {
        // Cell 2; supplies progressBar's default bar fill.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String hexPrefix(int index, long key) {
        // Cell 3; supplies the text placed before the hex digits in hexLabel.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String barPrefix(int index, long key) {
        // Cell 4; supplies the opening text of buildProgressBar.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String barSeparator(int index, long key) {
        // Cell 5; supplies the text between the filled and remaining parts in buildProgressBar.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decimalPatternPrefix(int index, long key) {
        // Cell 6; supplies the fixed part of each pattern built by buildFormatter.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decimalPatternDigit(int index, long key) {
        // Cell 7; supplies the fragment buildFormatter repeats once per decimal.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invalidParamPrefix(int index, long key) {
        // Cell 8; starts the message thrown for non-numeric placeholder content.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invalidParamTemplateLabel(int index, long key) {
        // Cell 9; precedes the template text in that error message.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invalidParamIndexLabel(int index, long key) {
        // Cell 10; precedes the position of '{' in that error message.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String wordSplitPattern(int index, long key) {
        // Cell 11; supplies the regular expression capitalizeWords splits on.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String wordJoiner(int index, long key) {
        // Cell 12; supplies the text capitalizeWords joins pieces with.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String coloredBarPrefix(int index, long key) {
        // Cell 13; supplies the text before the code character in buildColoredBar.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String coloredBarSeparator(int index, long key) {
        // Cell 14; supplies the text between the two parts of the colored bar.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String emptyRepeat(int index, long key) {
        // Cell 15; supplies what repeatString returns for zero or negative counts.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String joinSeparator(int index, long key) {
        // Cell 16, the highest index, which is why cells has 17 slots.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // lazily linked call sites, one cell per site
    private static final class Linkage {
        /**
         * Slots 0 and 2 to 16 hold call sites and slot 1 holds the bootstrap handle; a null slot
         * means not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        /**
         * Each stored result carries a value or an error, and get prefers the error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a result only into an empty cell; re-reading afterwards gives
         * every racing thread the winner's result, success or failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The stored error object is rethrown on every call, so a failed link fails the
                // same way each time.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite; anything else is rejected with
                // ClassCastException, which the catch below wraps.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target of any other type is rejected
                // before it is stored.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, LinkageErrors included, pass through unwrapped; other throwables become
                // a BootstrapMethodError with the original as cause.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two bootstrap parameters with Lookup first, else fails at
                // once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking through identity of the class in arguments[2] checks the bootstrap's
                // result against that type, so a mismatched value fails there.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is instead of being wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below narrow it, so
            // NoSuchMethodException becomes NoSuchMethodError with the same message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error has no cause yet, so initCause succeeds; it links the original cause,
            // or the exception itself when there is none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Rethrows unchanged, like sneakyThrow, so accessor callers see the target's own
            // exception.
            throw (T) thrown;
        }
    }

    /**
     * No initializer here: one would run after the static block above and overwrite the slots
     * filled by loadStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Final and assigned once in the static block; formatDecimals reads it without locking.
     */
    private static final DecimalFormat[] formatterCache;
    /**
     * Parallel to encryptedStrings: slot i holds the decoded text of entry i once a has run for
     * it.
     */
    private static String[] decryptedCache;
    /**
     * Written by loadStrings before its key bytes are derived.
     */
    private static long cipherKey;
}
