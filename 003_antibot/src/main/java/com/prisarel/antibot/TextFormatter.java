/*
 * Text helpers that build progress bars, capitalize words, join values, format numbers, fill {n}
 * templates, repeat strings, replace text without regard to case and print hex. Fixed literal
 * pieces such as prefixes, separators and number patterns come from linkedStringN methods rather
 * than inline strings. Each of those methods links once, through bootstrapHandle and a
 * CallSiteLinkage cell, to method a. Method a decrypts one slot of encryptedStrings with a
 * DESKeySpec key derived from SITE_KEY and caches the text in decryptedCache. The static block
 * must run in order: create the arrays, fill the Base64 text, then build formats and
 * defaultFormat, because those already read decrypted slots.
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

/**
 * All members are static and there is no instance state; every method that reads a decrypted
 * literal depends on the static block having finished.
 */
public class TextFormatter {

    // Key passed to every linked string site
    private static final long SITE_KEY = Long.reverse(2551056116314224977L);

    /**
     * Splits barWidth cells into a filled run and a remaining run, each drawn with symbol and
     * preceded by its own decrypted prefix (slots 11 and 12). Example: value 5, max 10, barWidth
     * 20 gives progressUntil 10, so ten symbols on each side. When value exceeds max, the second
     * count goes negative and repeat returns its count <= 0 result for that run.
     */
    public static String progressBar(double value, double max, int barWidth, String symbol) {
        // The int cast truncates toward zero: value 3.4, max 10, width 20 gives 6.8, drawn as 6
        // filled cells.
        int progressUntil = (int) (value * barWidth / max);
        return linkedString1(11, SITE_KEY) + repeat(symbol, progressUntil) + linkedString2(12, SITE_KEY) + repeat(symbol, barWidth - progressUntil);
    }

    /**
     * Upper-cases only the first char and leaves the rest as given. Empty input is returned early
     * because c[0] would not exist. Character.toUpperCase on a single char keeps the length
     * unchanged.
     */
    public static String capitalize(String string) {
        if (string.isEmpty()) {
            return string;
        }
        char[] c = string.toCharArray();
        c[0] = Character.toUpperCase(c[0]);
        return new String(c);
    }

    /**
     * Splits on the slot 2 text, which String.split treats as a regex, capitalizes the first char
     * of each piece and rejoins the pieces with the slot 3 text.
     */
    public static String capitalizeWords(String string) {
        if (string.isEmpty()) {
            return string;
        }
        String[] r = string.split(linkedString3(2, SITE_KEY));
        // String.split drops trailing empty pieces, so input made only of separator matches yields
        // an empty array; the original string is returned in that case.
        if (r.length == 0) {
            return string;
        }
        for (int i = 0; i < r.length; i++) {
            r[i] = capitalize(r[i]);
        }
        return String.join(linkedString4(3, SITE_KEY), r);
    }

    /**
     * formats[0] holds the one-place format, so a place count maps to index places - 1.
     */
    private static final int FORMAT_OFFSET = 1;
    /**
     * Cached formats for 1 to 5 places, filled by the static block through createFormats(5).
     */
    private static final DecimalFormat[] formats;

    /**
     * Place counts below formats.length reuse a cached entry; for example, places 3 reads
     * formats[2]. Any count from formats.length upward builds a new DecimalFormat on every call.
     */
    public static String formatWithPlaces(double value, int places) {
        return (formats.length <= places ? createFormat(places) : formats[places - FORMAT_OFFSET]).format(value);
    }

    /**
     * Appends the slot 9 separator only between values and never after the last one. No values
     * gives an empty string, and one value is returned as is.
     */
    public static String joinWithSeparator(String... values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            builder.append(values[i]);
            if (i != values.length - 1) {
                builder.append(linkedString5(9, SITE_KEY));
            }
        }
        return builder.toString();
    }

    /**
     * Builds entries in order so that index i holds createFormat(i + 1). Each call decrypts slots
     * 0 and 1 through createFormat, so encryptedStrings must already be filled.
     */
    private static DecimalFormat[] createFormats(int places) {
        DecimalFormat[] formats = new DecimalFormat[places];
        for (int i = 0; i < places; i++) {
            formats[i] = createFormat(i + 1);
        }
        return formats;
    }

    /**
     * Decrypted text per slot, null until method a first fills it; indexed by the same id as
     * encryptedStrings.
     */
    private static final String[] decryptedCache;
    /**
     * Shared by formatDouble and formatLong; its pattern is slot 15, and it is set last in the
     * static block.
     */
    private static final DecimalFormat defaultFormat;
    /**
     * Base64 ciphertext for the 16 slots, written once by initEncryptedStrings before any
     * decryption.
     */
    private static final String[] encryptedStrings;

    /**
     * Uses the same defaultFormat as formatLong, so doubles and longs follow one pattern.
     */
    public static String formatDouble(double value) {
        return defaultFormat.format(value);
    }

    // Resolved by name from createCallSite; decrypts and caches the string at the given index
    private static String a(int id, long d) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming long is XORed with a fixed mask to give the key bits. Every caller in this
        // class passes SITE_KEY, so all slots are decrypted with one key.
        d ^= 0x46L ^ 0xB793AB09AC8B7A1L;
        // The cache is keyed by id alone: the first call for an id decides the stored text, and
        // later calls skip decryption whatever d they pass. The check is not synchronized, so two
        // threads may both decrypt; with equal inputs they store the same text.
        if (decryptedCache[id] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                // Cipher and key factory names are built from byte arrays. A lookup failure
                // becomes an unchecked RuntimeException without the original cause attached.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder7.D("", (byte) 90, 68));
            }
            // Splits d big-endian into 8 key bytes: key[0] is the top byte, and key[i] shifts byte
            // i to the top and then down. Example: d = 0x0102030405060708 gives key
            // {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (d >>> 56);
            for (int i = 1; i < 8; i++)
                key[i] = (byte) (d << i * 8 >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(key);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // The IV is eight zero bytes, so the stored ciphertext only decrypts correctly if it
            // was produced with the same key and a zero IV.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // Bad Base64 or bad padding propagates to the caller before anything is cached for the
            // id, so the next call tries again.
            byte[] bytes = Base64.getDecoder().decode(encryptedStrings[id]);
            decryptedCache[id] = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    /**
     * Replaces {n} with args[n] in one left-to-right pass. With null or empty args the template is
     * returned untouched, placeholders included.
     */
    public static String formatTemplate(String template, Object... args) {
        if (args != null && args.length > 0) {
            int length = template.length();
            StringBuilder result = new StringBuilder(length);
            outer:
            for (int i = 0; i < length; i++) {
                char c = template.charAt(i);
                placeholder:
                {
                    // From '{' the code scans forward. Every char before the matching '}' must
                    // pass StringDecryptor.isSeparator; otherwise the '{' is emitted literally and
                    // scanning resumes at the next char.
                    if (c == '{') {
                        for (int j = i + 1; j < length; j++) {
                            char d = template.charAt(j);
                            if (d == '}') {
                                // '{}' (j - i == 1) has no index text, so it is kept literally.
                                if (j - i >= 2) {
                                    String ph = template.substring(i + 1, j);
                                    Integer index = StringDecryptor.parseInteger(ph);
                                    // A null from parseInteger means the text is not a number; the
                                    // exception message carries the placeholder, the template and
                                    // the '{' position i.
                                    if (index == null) {
                                        throw new IllegalArgumentException(linkedString6(4, SITE_KEY) + ph + linkedString7(5, SITE_KEY) + template + linkedString8(6, SITE_KEY) + i);
                                    }
                                    // An index at or past args.length leaves the whole placeholder
                                    // in the output: the '{' is appended now and the rest is
                                    // copied char by char. Example with one arg: '{3}' stays
                                    // '{3}'.
                                    if (index < args.length) {
                                        result.append(args[index]);
                                        // Jumping to '}' lets the loop's i++ resume right after
                                        // the placeholder.
                                        i = j;
                                        continue outer;
                                    }
                                }
                                break placeholder;
                            }
                            if (!StringDecryptor.isSeparator(d)) {
                                break placeholder;
                            }
                        }
                        // Placeholder never closed: keep the rest of the template as it is
                        result.append(template.substring(i));
                        break outer;
                    }
                }
                result.append(c);
            }
            return result.toString();
        }
        return template;
    }

    /**
     * A count of zero or less returns the slot 8 text without reading string. Otherwise strlen *
     * count chars are filled cyclically: 'ab' with count 3 maps indices 0..5 through i % 2, giving
     * 'ababab'. An empty string yields a zero-length array, so the loop never runs and no modulo
     * by zero occurs.
     */
    public static String repeat(String string, int count) {
        if (count <= 0) {
            return linkedString9(8, SITE_KEY);
        }
        int strlen = string.length();
        char[] chars = new char[strlen * count];
        char[] strchars = string.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = strchars[i % strlen];
        return new String(chars);
    }

    /**
     * Matches are found in lowercase copies but edits go into the original-case builder, so
     * unmatched text keeps its case. Example: text 'Foo foo', target 'FOO', replacement 'x'. The
     * match at 0 replaces sb[0,3), giving 'x foo', and offset becomes 1 - 3 = -2. The next match
     * at 4 maps to sb[2,5), giving 'x x'.
     */
    public static String replaceIgnoreCase(String text, String target, String replacement) {
        String lowerText = text.toLowerCase();
        String lowerTarget = target.toLowerCase();
        int index = 0;
        // Shift between positions in lowerText and in sb caused by earlier replacements
        int offset = 0;
        StringBuilder sb = new StringBuilder(text);
        while ((index = lowerText.indexOf(lowerTarget, index)) != -1) {
            sb.replace(index + offset, index + offset + lowerTarget.length(), replacement);
            offset += replacement.length() - lowerTarget.length();
            // Skipping past the whole match keeps matches from overlapping: 'aaa' with target 'aa'
            // replaces only the first two chars.
            index += lowerTarget.length();
        }
        return sb.toString();
    }

    private static final int DEFAULT_BAR_WIDTH = 20;

    /**
     * Draws a 20-cell bar using the slot 10 text as its symbol.
     */
    public static String defaultProgressBar(double value, double max) {
        return progressBar(value, max, DEFAULT_BAR_WIDTH, linkedString10(10, SITE_KEY));
    }

    /**
     * Integer.toHexString prints negatives in two's complement, so -1 gives FFFFFFFF after the
     * slot 7 prefix, and 255 gives FF. Locale.ENGLISH keeps the upper-casing independent of the
     * default locale.
     */
    public static String toHex(int value) {
        return linkedString11(7, SITE_KEY) + Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    private static final double PERCENT_SCALE = 100.0;

    /**
     * Computes progress twice: first as a truncated percentage to choose one code char, then as a
     * cell count as in progressBar. Each band includes its upper bound: 20.5% truncates to 20 and
     * gives 'a', 21% gives '2', and anything above 80% gives '4'.
     */
    public static String coloredProgressBar(double value, double max, int barWidth, String symbol) {
        int progress = (int) (value * PERCENT_SCALE / max);
        char color;
        if (progress <= 20) {
            color = 'a';
        } else if (progress <= 40) {
            color = '2';
        } else if (progress <= 60) {
            color = '6';
        } else if (progress <= 80) {
            color = 'c';
        } else {
            color = '4';
        }
        // Reuses progress as the filled cell count: value 30, max 100, width 10 gives 3 filled and
        // 7 remaining.
        progress = (int) (value * barWidth / max);
        // The chosen char follows the slot 13 prefix, and the slot 14 text comes before the
        // remaining run.
        return linkedString12(13, SITE_KEY) + color + repeat(symbol, progress) + linkedString13(14, SITE_KEY) + repeat(symbol, barWidth - progress);
    }

    /**
     * Fills encryptedStrings with Base64 text returned by the decoder classes; case 0 writes every
     * slot from 0 to 15.
     */
    private static void initEncryptedStrings() {
        try {
            long key = -8458605136624425342L ^ 0xB793AB09AC8B7A1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(k);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = CommandStrings.F("", (byte) 62, 70);
                        encryptedStrings[1] = StringDecoderI.B("", (byte) 62, 66);
                        encryptedStrings[2] = StringDecoderC.B("", (byte) 62, 66);
                        encryptedStrings[3] = StringDecoderE.C("", (byte) 62, 67);
                        encryptedStrings[4] = StringDecoderE.C("", (byte) 62, 67);
                        encryptedStrings[5] = StringDecoderI2.B("", (byte) 62, 66);
                        encryptedStrings[6] = StringDecoderG.A("", (byte) 62, 65);
                        encryptedStrings[7] = StringDecoderC.E("", (byte) 62, 69);
                        encryptedStrings[8] = StringDecoderG2.C("", (byte) 62, 67);
                        encryptedStrings[9] = StringDecoderI.E("", (byte) 62, 69);
                        encryptedStrings[10] = EncodedStringTable.C("", (byte) 62, 67);
                        encryptedStrings[11] = StringDecoderB4.B("", (byte) 62, 66);
                        encryptedStrings[12] = StringDecoderB2.E("", (byte) 62, 69);
                        encryptedStrings[13] = StringDecoder6.C("", (byte) 62, 67);
                        encryptedStrings[14] = StringDecoder3.A("", (byte) 62, 65);
                        encryptedStrings[15] = EncodedStringSource.E("", (byte) 62, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.A("", (byte) 62, 65);
                        encryptedStrings[1] = StringDecoderB4.F("", (byte) 62, 70);
                        encryptedStrings[2] = StringDecoder8.F("", (byte) 62, 70);
                        encryptedStrings[3] = StringDecoderC.B("", (byte) 62, 66);
                        encryptedStrings[4] = ConfigTextLookup.A("", (byte) 62, 65);
                        encryptedStrings[5] = StringDecoder1.F("", (byte) 62, 70);
                        encryptedStrings[6] = StringDecoderC.D("", (byte) 62, 68);
                        encryptedStrings[7] = EncodedStringSource.E("", (byte) 62, 69);
                        encryptedStrings[8] = StringDecoder6.D("", (byte) 62, 68);
                        encryptedStrings[9] = StringDecoder7.F("", (byte) 62, 70);
                        encryptedStrings[10] = AddressFilter.A("", (byte) 62, 65);
                        encryptedStrings[11] = StringDecoderE.B("", (byte) 62, 66);
                        encryptedStrings[12] = StringDecoderB3.D("", (byte) 62, 68);
                        encryptedStrings[13] = StringDecoder6.E("", (byte) 62, 69);
                        encryptedStrings[14] = StringDecoderB2.E("", (byte) 62, 69);
                        encryptedStrings[15] = StringDecoderG2.F("", (byte) 62, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder1.D("", (byte) 62, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ConfigTextLookup.A("", (byte) 62, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unwrapped, so class
            // initialization of TextFormatter fails.
            throw rethrow(thrown);
        }
    }

    public static String formatLong(long value) {
        return defaultFormat.format(value);
    }

    /**
     * The pattern is the slot 0 text followed by the slot 1 text repeated places times. English
     * symbols fix the decimal and grouping characters regardless of the default locale.
     */
    private static DecimalFormat createFormat(int places) {
        Locale locale = Locale.ENGLISH;
        return new DecimalFormat(linkedString14(0, SITE_KEY) + repeat(linkedString15(1, SITE_KEY), places), DecimalFormatSymbols.getInstance(locale));
    }

    /**
     * Bootstrap with the shape (Lookup, String, MethodType) -> Object. It resolves static method a
     * by name, using a descriptor from StringDecoderB4.D, adapts it with asType to the requested
     * type and wraps it in a MutableCallSite. asType makes the target type equal to type, which
     * CallSiteLinkage.site checks. Failures become a RuntimeException naming the site and type,
     * with the cause kept.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(TextFormatter.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB4.D("", (byte) 107, 68), TextFormatter.class.getClassLoader()));
            CallSite callSite = new MutableCallSite(handle.asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder6.F("", (byte) 107, 70) + name + StringDecoderI2.E("", (byte) 107, 69) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site and the cast is erased, so any
     * Throwable, checked ones included, leaves without being declared or wrapped. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Each linkedStringN links once and then calls through the cached call site: cell 0 here, and
     * cell N + 1 for the others because cell 1 holds the bootstrap handle. invokeExact needs the
     * exact String(int, long) shape, so the (String) cast and the int and long arguments must stay
     * as written.
     */
    private static String linkedString0(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // Racing threads may both build a site; keep stores only the first, and every thread then
        // uses the stored one.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of linking again.
                linked = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            // Passes on whatever the target throws, including the checked exceptions declared by
            // method a, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method with bootstrapType, the shape createCallSite
     * has. Reflective failures are mapped to LinkageError subtypes by failure and cached like
     * other errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(TextFormatter.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, target, null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] argTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, argTypes);
    }

    /**
     * The shape every linked site must have, (int id, long key) returning String, which matches
     * linkedStringN and method a.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] argTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, argTypes);
    }

    /**
     * Same pattern as linkedString0, using cell 2; progressBar calls it with slot 11.
     */
    private static String linkedString1(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4; capitalizeWords calls it with slot 2 for its split pattern.
     */
    private static String linkedString3(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString4(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString5(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString6(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString7(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString8(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 10; repeat calls it with slot 8 for counts of zero or less.
     */
    private static String linkedString9(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString10(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString11(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString12(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString13(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 15; createFormat calls it with slot 0 for the start of every number pattern.
     */
    private static String linkedString14(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 16, the last of the 17 cells; createFormat repeats its slot 1 text once per
     * decimal place.
     */
    private static String linkedString15(int a0, long a1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Both arrays must exist before initEncryptedStrings writes to them and before any
        // linkedString call reads through method a.
        decryptedCache = new String[16];
        encryptedStrings = new String[16];
        initEncryptedStrings();
        // Must come after initEncryptedStrings because createFormat decrypts slots 0 and 1.
        formats = createFormats(5);
        // The slot 15 text is the default pattern.
        defaultFormat = new DecimalFormat(linkedString0(15, SITE_KEY));
    }

    /**
     * Holds one link result per cell: either a value (a call site or a handle) or the LinkageError
     * that linking raised.
     */
    private static final class CallSiteLinkage {

        /**
         * 17 cells: 0 for linkedString0, 1 for the bootstrap handle, and 2 to 16 for linkedString1
         * to linkedString15.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored result wins and is never replaced; the
         * returned entry is whatever is stored, which may come from another thread.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested type. Errors pass through
         * unchanged. Any other throwable is wrapped in BootstrapMethodError, which is a
         * LinkageError, so the callers cache it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) callSite).getTarget().type()).equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then passes the bootstrap
         * result through an identity handle for the class in args[2], which casts it to that type
         * or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError f = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                f = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                f = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                f = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, and otherwise the
            // exception itself.
            f.initCause(e.getCause() == null ? e : e.getCause());
            return f;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow, used by the linkedString methods so
         * failures from the target arrive unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
