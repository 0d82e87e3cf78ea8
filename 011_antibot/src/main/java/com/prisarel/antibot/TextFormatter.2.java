/*
 * Provides static text helpers: number and hex formatting, {n} placeholder filling,
 * case-insensitive replacement, repetition, joining and text progress bars. Their fixed text
 * pieces come from resolveString methods, each of which links its own call site on first use and
 * keeps that site, or the linking error, in one Linkage cell. Class initialization runs in a fixed
 * order: the field initializers, then the long masks in the static block, then initStrings filling
 * the encoded array, then the DecimalFormat caches. Method a Base64-decodes and decrypts
 * strings[i] once and caches the text in decryptedStrings, so later calls with the same index
 * return the stored string.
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
import java.security.Key;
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
    private static int secondFilter = 0;
    /**
     * Held at -1 so that a mask such as secondFilter & firstFilter keeps the other operand
     * unchanged: 0 & -1 gives 0.
     */
    private static int firstFilter = -1;
    private static long seedD;
    private static int emptyArrayLength = 1;
    private static int intSeedF = -1;
    private static long seedG;
    private static int seedH = 0;
    private static int intSeedI = 1;
    private static int seedJ = 0;
    private static int timeSeedB = 0;
    private static int zeroFlag = 0;
    // '{'
    private static int listSizeHint = 123;
    private static int intSeedN = 1;
    // '}'
    private static int seedO = 125;
    /**
     * Smallest distance from '{' to '}' that counts as a placeholder, so at least one character
     * must lie between them; "{}" is copied literally.
     */
    private static int seedP = 2;
    /**
     * Offset past the opening brace when the placeholder text is cut out.
     */
    private static int limitTable = 1;
    private static int maskAll = 2;
    private static long seedS;
    private static long keyByteT;
    private static int intTableIndexE = 3;
    private static long timeSeedA;
    private static int seedW = 4;
    private static int allowedFlags = -1;
    private static long hostNameDefaultFlags;
    private static int blockedFlags = 5;
    private static int defaultAddressFlags = -1;
    private static long intervalMillis;
    private static int resetValue = 6;
    private static long trueResult;
    private static long deniedResult;
    private static int stringCacheSize = 0;
    private static int encryptedStringCount = 0;
    /**
     * The not-found result of String.indexOf, which ends the replaceAll loop.
     */
    private static int seventhIndex = -1;
    private static int intTableIndexJ = 0;
    private static int keyByteU = 1;
    private static int ninthIndex = 7;
    private static long counterArrayLength;
    private static long firstCounterIndex;
    /**
     * Offset between a precision and its slot in formats, since formats[0] is built with one
     * repetition.
     */
    private static int fifthIndex = 1;
    /**
     * Bar length used by the two-argument progressBar.
     */
    private static int sixthIndex = 20;
    private static int fourthCounterIndex = 8;
    private static int active = -1;
    private static long secondListEnabled;
    private static int intTableIndexG = 9;
    private static int eighthIndex = -1;
    private static long intTableIndexK;
    private static int intTableIndexI = 10;
    private static long intTableIndexC;
    private static long intTableIndexH;
    /**
     * Scale that turns current / max into a whole percentage for the colour thresholds.
     */
    private static double intTableIndexD = 100.0;
    /**
     * Upper percentage bounds, inclusive, for the first colour band; the fields that follow hold
     * the 40, 60 and 80 bounds and the colour characters chosen for each band.
     */
    private static int longTableSize = 20;
    // 'a'
    private static int longTableIndexA = 97;
    private static int longTableIndexB = 40;
    // '2'
    private static int intTableIndexB = 50;
    private static int sizeIndex = 60;
    // '6'
    private static int charIndexC = 54;
    private static int sizeIndexE = 80;
    // 'c'
    private static int charIndexD = 99;
    // '4'
    private static int charIndexE = 52;
    private static int colorSeed = 11;
    private static long colorKey;
    private static int resetSeed = 12;
    private static long resetKeyA;
    private static long resetKeyB;
    private static int decryptedLength = 14;
    private static int stringsLength = 14;
    /**
     * Number of cached precision formats, built for 1 to 5 repetitions of the decimal unit.
     */
    private static int formatCount = 5;
    private static int patternSeed = 13;
    private static long patternKeyA;
    private static long patternKeyB;
    private static long keySeed;
    /**
     * Lazily filled plain-text cache; a null slot means index i has not been decoded yet. Its
     * length matches strings, so the same index works in both arrays.
     */
    private static String[] decryptedStrings = new String[decryptedLength];
    /**
     * Encoded inputs for a, filled once by initStrings before any decoding can happen.
     */
    private static String[] strings = new String[stringsLength];
    private static final DecimalFormat defaultFormat;
    private static final DecimalFormat[] formats;
    
    static {
        // These masks must be assigned before initStrings and buildFormats run, since createFormat
        // reads seedD and seedG and later callers read the XOR pairs. The two arrays already exist
        // here because their field initializers come before this block.
        seedD = Long.reverse(6675302946226664499L);
        seedG = Long.reverse(6675302946226664499L);
        seedS = Long.reverse(-386341269490273229L);
        keyByteT = Long.reverse(-6485183463413514240L);
        timeSeedA = Long.reverse(6675302946226664499L);
        hostNameDefaultFlags = Long.reverse(6675302946226664499L);
        intervalMillis = Long.reverse(6675302946226664499L);
        trueResult = Long.reverse(-386341269490273229L);
        deniedResult = Long.reverse(-6485183463413514240L);
        counterArrayLength = Long.reverse(-386341269490273229L);
        firstCounterIndex = Long.reverse(-6485183463413514240L);
        secondListEnabled = Long.reverse(6675302946226664499L);
        intTableIndexK = Long.reverse(6675302946226664499L);
        intTableIndexC = Long.reverse(-386341269490273229L);
        intTableIndexH = Long.reverse(-6485183463413514240L);
        colorKey = Long.reverse(6675302946226664499L);
        resetKeyA = Long.reverse(-386341269490273229L);
        resetKeyB = Long.reverse(-6485183463413514240L);
        patternKeyA = Long.reverse(-386341269490273229L);
        patternKeyB = Long.reverse(-6485183463413514240L);
        // Must precede buildFormats and defaultFormat, because a reads strings[i] and those
        // builders are the first code in class initialization that asks for resolved text.
        initStrings();
        // Fills formats[0..4] with patterns of 1 to 5 repeated units.
        formats = buildFormats(formatCount);
        // Shared by format2 and format3; both long and double values go through this one pattern.
        defaultFormat = new DecimalFormat(resolveString0(patternSeed, patternKeyA ^ patternKeyB));
    }
    
    private static void initStrings() {
        try {
            keySeed = -3733853863798717089L;
            // The long that becomes the eight key bytes, derived from keySeed by an XOR mask.
            long key = keySeed ^ 0x48f9e81b35a3b7dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the long big-endian: shifting left by 8*idx and then unsigned right by 56
            // isolates one byte, so 0x0102030405060708 yields bytes 01, 02, 03 up to 08.
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stages at 1 the loop runs once, with stage 0, which fills all 14 slots.
            int stages = 1;
            for (int stage = 0; stage < stages; ++stage) {
                switch (stage) {
                    case 0:
                        // Each slot gets the result of a static call into another class; a later
                        // Base64-decodes and decrypts these values by index.
                        strings[0] = LiteralDecoderOne.unmask("", (byte) 40, 68);
                        strings[1] = StringDecoderL.decode("", (byte) 40, 65);
                        strings[2] = MessageTextL.unmask("", (byte) 40, 68);
                        strings[3] = MessageTextL.unscramble("", (byte) 40, 67);
                        strings[4] = ErrorDecoder.decode("", (byte) 40, 65);
                        strings[5] = ErrorDecoder2.unscramble("", (byte) 40, 67);
                        strings[6] = MessageTextV.unscramble("", (byte) 40, 67);
                        strings[7] = MessageTextQ.decrypt("", (byte) 40, 66);
                        strings[8] = ErrorMessageDecoder.unmask("", (byte) 40, 68);
                        strings[9] = ErrorMessages.decrypt("", (byte) 40, 66);
                        strings[10] = ErrorMessageDecoder.decrypt("", (byte) 40, 66);
                        strings[11] = LiteralDecoderTwo.restore("", (byte) 40, 70);
                        strings[12] = StringDecoderG.unmask("", (byte) 40, 68);
                        strings[13] = ChannelDecoder.restore("", (byte) 40, 70);
                        break;
                    case 1:
                        strings[0] = LiteralDecoderSeven.reveal("", (byte) 40, 69);
                        strings[1] = StringDecoderD2.unmask("", (byte) 40, 68);
                        strings[2] = StringDecoderG.decrypt("", (byte) 40, 66);
                        strings[3] = ErrorDecoder2.unscramble("", (byte) 40, 67);
                        strings[4] = MessageTextQ.unscramble("", (byte) 40, 67);
                        strings[5] = ErrorDecoder.decode("", (byte) 40, 65);
                        strings[6] = LiteralDecoderSeven.reveal("", (byte) 40, 69);
                        strings[7] = StringDecoderD2.decode("", (byte) 40, 65);
                        strings[8] = MessageTextD.unscramble("", (byte) 40, 67);
                        strings[9] = MessageTextK.decrypt("", (byte) 40, 66);
                        strings[10] = ErrorMessages.reveal("", (byte) 40, 69);
                        strings[11] = MessageTextQ.unscramble("", (byte) 40, 67);
                        strings[12] = StringDecoderJ.unmask("", (byte) 40, 68);
                        strings[13] = MessageTextD.decode("", (byte) 40, 65);
                        break;
                    case 2:
                        strings[0] = ChannelDecoder.reveal("", (byte) 40, 69);
                        break;
                    case 4:
                        strings[0] = CipherDecoder.restore("", (byte) 40, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Throws any failure unchanged, checked or not. Coming from class initialization, a
            // non-Error then reaches callers as ExceptionInInitializerError.
            throw rethrow(th);
        }
    }
    
    // Looked up by name from the call-site bootstrap.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Key derivation for index i: the caller's long is XORed with two fixed masks, so a
        // different j gives a different key.
        long key_cipher = j
                ^ 0x65L
                ^ 0x48f9e81b35a3b7dL;
        // The cache is keyed only by i, so once a slot is filled, later calls with the same i
        // return it whatever j they pass.
        if (decryptedStrings[i] == null) {
            byte[] keyBytes;
            SecretKeyFactory deobj;
            Cipher mCipher;
            try {
                mCipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                deobj = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e1) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // with a resolved message; the cause is not attached.
                throw new RuntimeException(CipherDecoder.reveal("",
                        (byte) 98, 69));
            }
            keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings.
            keyBytes[0] = (byte) (key_cipher >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key_cipher << idx * 8 >>> 56);
            }

            DESKeySpec keysp = new DESKeySpec(keyBytes);
            IvParameterSpec ivsp = new IvParameterSpec(new byte[8]);
            Key key_data = deobj.generateSecret(keysp);
            mCipher.init(2, key_data, ivsp);
            // The stored text is Base64-decoded, decrypted and read as UTF-8. Bad padding or block
            // size propagates as the declared checked exceptions, and an i outside 0..13 fails on
            // the array index.
            decryptedStrings[i] = new String(mCipher.doFinal(Base64.getDecoder()
                    .decode(strings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }
    
    private static DecimalFormat[] buildFormats(int max) {
        DecimalFormat[] fmts = new DecimalFormat[max];
        // seedH is 0 and intSeedI is 1, so slot i holds createFormat(i + 1); with max 5 that is 1
        // to 5 repetitions.
        for (int i = seedH; i < max; i++) {
            fmts[i] = createFormat(i + intSeedI);
        }
        return fmts;
    }
    
    private static DecimalFormat createFormat(int n) {
        // Pattern is one resolved prefix followed by n copies of a resolved unit. The int
        // arguments are 0 & -1 = 0 and 1 & -1 = 1. English symbols keep '.' as the decimal
        // separator regardless of the default locale.
        return new DecimalFormat(resolveString11(secondFilter & firstFilter, seedD) + repeat(resolveString12(emptyArrayLength & intSeedF, seedG), n),
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }
    
    public static String capitalize(String str) {
        // Only index 0 changes, since seedJ and timeSeedB are both 0; an empty string is returned
        // as is.
        if (!str.isEmpty()) {
            char[] chars = str.toCharArray();
            chars[seedJ] = Character.toUpperCase(chars[timeSeedB]);
            return new String(chars);
        }
        return str;
    }
    
    public static String format2(long j) {
        // The long is passed to DecimalFormat.format directly, so no conversion to double happens
        // here.
        return defaultFormat.format(j);
    }
    
    public static String format3(double d) {
        return defaultFormat.format(d);
    }
    
    public static String formatWithPrecision(double d, int i) {
        // formats[k] holds the pattern for k + 1 decimals
        return (formats.length <= i || i < fifthIndex ? createFormat(i) : formats[i - fifthIndex]).format(d);
    }
    
    public static String toHex(int n) {
        // Prefix resolved with 5 & -1 = 5, followed by upper-case hex digits. For example, 255
        // gives FF and -1 gives FFFFFFFF, the two's complement form from Integer.toHexString.
        return resolveString13(blockedFlags & defaultAddressFlags, intervalMillis)
                + Integer.toHexString(n).toUpperCase(Locale.ENGLISH);
    }
    
    // Replaces {n} placeholders with the matching argument.
    public static String formatTemplate(String template, Object... objects) {
        // With no arguments the template comes back untouched, even if it holds placeholders.
        if (objects == null || objects.length <= 0) {
            return template;
        }
        int n = template.length();
        StringBuilder sb = new StringBuilder(n);
        // zeroFlag is 0, so the scan starts at the first character.
        for (int i = zeroFlag; i < n; ++i) {
            char curr = template.charAt(i);
            if (curr == listSizeHint) {
                // Scans forward from the character after '{' until '}', a character SafeParser
                // rejects, or the end of the template.
                int j = i + intSeedN;
                while (j < n) {
                    char jC = template.charAt(j);
                    if (jC == seedO) {
                        // "{}" has j - i of 1 and is copied as text. "{0}" has j - i of 2 and is
                        // parsed.
                        if (j - i >= seedP) {
                            String placeholder = template.substring(i + limitTable, j);
                            // Only the characters between the braces are parsed; a null result
                            // means they are not a number.
                            Integer index = SafeParser.safeParseInt(placeholder);
                            if (index == null) {
                                // The message joins three resolved pieces with the bad
                                // placeholder, the whole template and the position of its '{'.
                                throw new IllegalArgumentException(resolveString8(maskAll,
                                        seedS ^ keyByteT) + placeholder + resolveString9(intTableIndexE, timeSeedA)
                                        + template + resolveString10(seedW & allowedFlags, hostNameDefaultFlags)
                                        + i);
                            }
                            // An index at or beyond the argument count is not replaced: '{' is
                            // copied, and the loop then copies the digits and '}' as ordinary
                            // characters.
                            if ((int) index < objects.length) {
                                sb.append(objects[(int) index]);
                                // Moves i onto the closing brace, so the loop's ++i resumes after
                                // it. For example, "Hi {0}!" with "Bob" gives "Hi Bob!" when
                                // SafeParser accepts '0'.
                                i += j - i;
                                break;
                            }
                        }
                        sb.append(curr);
                        break;
                    }
                    // A character that SafeParser rejects ends the attempt; only '{' is copied
                    // here and scanning resumes at i + 1.
                    if (!SafeParser.isMatchChar(jC)) {
                        sb.append(curr);
                        break;
                    }
                    ++j;
                }
                if (j == n) {
                    // unclosed placeholder: copy the rest unchanged
                    sb.append(template.substring(i));
                    break;
                }
            } else {
                sb.append(curr);
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds a MutableCallSite over the static method named by the one-byte array, with a resolved
     * method descriptor, and adapts it with asType to the requested type. Any lookup or adaptation
     * failure becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    TextFormatter.class, new String(new byte[] {
                            97,
                    }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                    MessageTextQ.unmask("", (byte) 0, 68), TextFormatter.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    LiteralDecoderTwo.decrypt("", (byte) 0, 66)
                            + name
                            + StringDecoderH.reveal("", (byte) 0, 69)
                            + methodType.toString(),
                    e);
        }
    }
    
    public static String replaceAll(String str, String target, String replacement) {
        String lower = str.toLowerCase();
        String targetLower = target.toLowerCase();
        // encryptedStringCount is 0, so the search starts at the beginning.
        int idx = encryptedStringCount;
        // difference between positions in the builder and in the lower-cased source
        int shift = 0;
        StringBuilder sb = new StringBuilder(str);
        while ((idx = lower.indexOf(targetLower, idx)) != seventhIndex) {
            // Matching happens on the lower-cased copies, but the replacement goes into a builder
            // over the original text, so unmatched parts keep their case.
            sb.replace(idx + shift, idx + shift + targetLower.length(), replacement);
            // Each replacement shifts later positions by the length difference. For "xAx" with
            // target "x" and replacement "yy": the first match at 0 gives "yyAx" and shift 1; the
            // next match at 2 is replaced at 3, giving "yyAyy".
            shift += replacement.length() - targetLower.length();
            idx += targetLower.length();
        }
        return sb.toString();
    }
    
    public static String progressBar(double current, double max, int length, String character) {
        // The filled count is truncated: current 5, max 10 and length 20 give 10 filled and 10
        // remaining. If current exceeds max, the remainder is negative and repeat takes its
        // non-positive branch.
        int nFrac = (int) (current * (double) length / max);
        return resolveString1(intTableIndexG & eighthIndex, intTableIndexK)
                + repeat(character, nFrac)
                + resolveString2(intTableIndexI, intTableIndexC ^ intTableIndexH)
                + repeat(character, length - nFrac);
    }
    
    public static String progressBar(double current, double max) {
        // Uses the 20-character default length and a character resolved with 8 & -1 = 8.
        return progressBar(current, max, sixthIndex, resolveString3(fourthCounterIndex & active, secondListEnabled));
    }
    
    // The color code of the filled part follows the percentage reached.
    public static String coloredProgressBar(double current, double max, int length, String character) {
        // Truncated percentage. For example, 3 of 8 gives 37.5, then 37, which falls in the 21 to
        // 40 band and picks the '2' character.
        int percent = (int) (current * intTableIndexD / max);
        int color = percent <= longTableSize
                ? longTableIndexA
                : (percent <= longTableIndexB ? intTableIndexB : (percent <= sizeIndex
                        ? charIndexC : (percent <= sizeIndexE ? charIndexD : charIndexE)));
        int filled = (int) (current * (double) length / max);
        // The layout is a resolved prefix, the colour character, the filled run, a second resolved
        // piece, and then the unfilled run.
        return resolveString6(colorSeed, colorKey)
                + (char) color
                + repeat(character, filled)
                + resolveString7(resetSeed, resetKeyA ^ resetKeyB)
                + repeat(character, length - filled);
    }
    
    public static String repeat(String str, int times) {
        // Zero or negative counts return a resolved string, with arguments 6 and a mask pair,
        // instead of building anything.
        if (times <= 0) {
            return resolveString4(resetValue, trueResult ^ deniedResult);
        }
        int len = str.length();
        // Fills cyclically: "ab" with times 3 gives "ababab". An empty str gives an empty array,
        // so the loop body never runs.
        char[] out = new char[len * times];
        char[] chars = str.toCharArray();
        for (int i = stringCacheSize; i < out.length; ++i) {
            out[i] = chars[i % len];
        }
        return new String(out);
    }
    
    public static String join(String... elements) {
        StringBuilder result = new StringBuilder();
        for (int i = intTableIndexJ; i < elements.length; ++i) {
            result.append(elements[i]);
            // The separator, resolved with index 7, goes only between elements: keyByteU is 1, so
            // none follows the last. No elements gives "".
            if (i != elements.length - keyByteU) {
                result.append(resolveString5(ninthIndex, counterArrayLength ^ firstCounterIndex));
            }
        }
        return result.toString();
    }
    
    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap: a lookup, a name and a method type, returning
        // Object.
        Class<?>[] params = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds either the found handle or the LinkageError from the first attempt; a
        // stored error is thrown again on every later call.
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(TextFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored in the cell.
                cached = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                cached = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) cached.get();
    }
    
    private static MethodType stringSiteType() {
        // Same shape as a: an int and a long, returning String.
        Class<?>[] params = new Class<?>[]{ int.class, long.class };
        return MethodType.methodType(String.class, params);
    }
    
    /**
     * Shared scheme for every resolveString method: link once through Linkage.site, keep the site
     * or the error in a fixed cell, then call the target. invokeExact needs the exact (int, long)
     * String type, which site has already checked. Called by defaultFormat with index 13.
     */
    private static String resolveString0(int arg, long mask) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            // Any throwable from the target, checked or not, is rethrown unchanged.
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 2; progressBar calls it with 9 & -1, which is 9.
     */
    private static String resolveString1(int arg, long mask) {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 3; gives the piece between the filled and unfilled runs of progressBar, with index 10.
     */
    private static String resolveString2(int arg, long mask) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 4; gives the default bar character, with index 8.
     */
    private static String resolveString3(int arg, long mask) {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 5; gives repeat's result for a non-positive count, with index 6.
     */
    private static String resolveString4(int arg, long mask) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 6; gives the join separator, with index 7.
     */
    private static String resolveString5(int arg, long mask) {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 7; gives the prefix before the colour character, with index 11.
     */
    private static String resolveString6(int arg, long mask) {
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                cached = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 8; gives the piece after the coloured run, with index 12.
     */
    private static String resolveString7(int arg, long mask) {
        Linkage cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                cached = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 9; gives the start of the formatTemplate error message, with maskAll of 2.
     */
    private static String resolveString8(int arg, long mask) {
        Linkage cached = Linkage.cells.get(9);
        if (cached == null) {
            try {
                cached = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(9, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 10; gives the message part after the bad placeholder, with index 3.
     */
    private static String resolveString9(int arg, long mask) {
        Linkage cached = Linkage.cells.get(10);
        if (cached == null) {
            try {
                cached = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(10, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 11; gives the message part before the position, with 4 & -1 = 4.
     */
    private static String resolveString10(int arg, long mask) {
        Linkage cached = Linkage.cells.get(11);
        if (cached == null) {
            try {
                cached = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(11, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 12; gives the createFormat prefix, with index 0.
     */
    private static String resolveString11(int arg, long mask) {
        Linkage cached = Linkage.cells.get(12);
        if (cached == null) {
            try {
                cached = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(12, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 13; gives the unit that createFormat repeats n times, with index 1.
     */
    private static String resolveString12(int arg, long mask) {
        Linkage cached = Linkage.cells.get(13);
        if (cached == null) {
            try {
                cached = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(13, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * Cell 14; gives the toHex prefix, with index 5.
     */
    private static String resolveString13(int arg, long mask) {
        Linkage cached = Linkage.cells.get(14);
        if (cached == null) {
            try {
                cached = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cached = Linkage.keep(14, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg, mask);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }
    
    /**
     * The unchecked generic cast lets a checked throwable escape without being declared. It never
     * returns normally; the RuntimeException return type only lets callers write throw
     * rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
    
    /**
     * One write-once record per cell, holding either a linked object or the error from linking it.
     */
    private static final class Linkage {
        /**
         * Fifteen cells: 0 and 2 to 14 for the resolveString methods, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int index, Object value, LinkageError error) {
            // The first writer wins. A thread that loses a race gets back the record already
            // stored, so every caller sees the same site or the same error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        Object get() {
            // A failed link is never retried; the same error object is thrown on every use.
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The arguments are lookup, name and type, so args[2] is the requested MethodType.
                // The result must be a CallSite whose target has exactly that type.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap taking at least two parameters with a Lookup first. Its
                // result goes through an identity handle of class args[2], which converts it to
                // that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default, and the cause, or the
            // exception itself, is attached.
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
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        
        /**
         * Same unchecked rethrow as the outer rethrow, used by the resolveString methods for
         * failures from the target call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
