/*
 * Holds text helpers for progress-bar segments, placeholder substitution, joining, hex tags,
 * capitalisation, case-insensitive replacement and decimal formatting, most of them driven by
 * constants kept in TextFormatter. Literal text pieces such as prefixes, separators and format
 * patterns come from the callSiteN helpers. The first time a helper runs, it links a CallSite
 * through a bootstrap handle found on TextFormatter, then keeps that site, or the LinkageError
 * that stopped it, in one slot of CallSiteCache.cells for every later call. Separately,
 * initEncryptedTable fills TextFormatter.encryptedStrings, and decryptEntry turns one of those
 * Base64 entries into plain text and keeps it in TextFormatter.formattedStringCache.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextHelper {
    private static int arrayOffset;
    private static int stepFour;
    private static int prefixIndex;
    private static int spareInt;
    private static int separatorMask;
    private static long spareLong;
    private static int stepThree;
    private static long separatorSeed;
    private static int separatorShift;
    private static int charStepThree;
    private static long fallbackSeed;
    private static long fallbackKey;
    private static int errorOffset;
    private static long hexPrefixSeed;
    private static int unusedIndex;
    private static int charStepOne;
    private static DecimalFormat[] formatCache;
    private static int stepTwo;
    private static long patternSeed;
    private static int encodeMode;
    private static int spareCount;
    private static int ratioMask;
    private static int sliceKey;
    private static long sliceSeed;
    private static long lowerSeed;
    private static int sliceTwoKey;
    private static int zeroCount;
    private static int errorKey;
    private static String[] decryptedCache;
    private static int spareFlag;
    private static int delimiterChar;
    private static int ratioKeyPart;
    private static String[] encryptedTable;
    private static int patternOffset;
    private static int notFoundIndex;
    private static long messageSeed;
    private static long segmentSeed;
    private static int segmentPrefixKey;
    private static int replaceStart;
    private static long segmentIndexSeed;
    private static int charBase;
    private static double ratioScale;
    private static int zeroIndex;
    private static int tagKey;
    private static int segmentMask;
    private static long formatSeed;
    private static int paramKey;
    private static int capIndex;
    private static int loopStart;
    private static int markerChar;
    private static int minMarkerLength;
    private static long keySeed;
    private static int stepOne;
    private static long wordSeed;
    private static int capWriteIndex;
    private static int charStepTwo;
    private static long spareSeed;
    private static long hexSeed;
    private static int padIndex;
    private static long reserveSeed;
    private static long formatKey;
    private static int charStepFour;
    private static int hexKey;

    public static String encodeSegment(double value, double total, int width, String fill) {
        // Scales the share value/total by barRatioDouble and truncates it toward zero. For
        // example, half the total gives (int)(0.5 * barRatioDouble).
        int level = (int)(value * TextFormatter.barRatioDouble / total);
        int charCode;
        // The bounds are tried in order, and the first one the level does not exceed picks the
        // character code; a level above all four gets barLevelTop.
        if (level <= TextFormatter.barLevelZeroBase) {
            charCode = TextFormatter.barLevelZeroCode;
        } else if (level <= TextFormatter.barThreshold1) {
            charCode = TextFormatter.barLevelMidLow;
        } else if (level <= TextFormatter.barLevelMid) {
            charCode = TextFormatter.barLevelHighMask;
        } else if (level <= TextFormatter.barLevelHigh) {
            charCode = TextFormatter.barLevelLow;
        } else {
            charCode = TextFormatter.barLevelTop;
        }

        // Counts filled cells, truncated toward zero. For example, value 3, total 10 and width 20
        // give (int)(60.0 / 10) = 6, so 6 copies of fill follow the level character and 14 come
        // after the middle piece.
        int filled = (int)(value * width / total);
        // Builds the result as the callSite0 prefix, then the level character, the filled run, the
        // callSite1 piece and finally the remaining width - filled copies of fill.
        return TextHelper.callSite0(
                TextFormatter.barPrefixCode,
                TextFormatter.barSuffixKey) + (char)charCode
                + TextFormatter.repeatString(fill, filled) + TextHelper.callSite1(
                TextFormatter.barPrefixMask
                        & TextFormatter.barPrefixMaskNeg,
                TextFormatter.stringKeyC) + TextFormatter.repeatString(fill, width - filled);
    }

    public static String formatWith(double value, int index) {
        // The bounds test compares the raw index, but the cache lookup subtracts formatIndexBase.
        // An index at or past the cache length gets a new format from createFormat, which is not
        // stored, so it is rebuilt on each such call.
        return (TextFormatter.formatCache.length <= index ?
                TextFormatter.createFormat(index) : TextFormatter.formatCache[index - TextFormatter.formatIndexBase])
                .format(value);
    }

    public static String formatMessage(String template, Object... args) {
        // With null or empty args the template comes back unchanged, markers included.
        if (args != null && args.length > 0) {
            int length = template.length();
            StringBuilder builder = new StringBuilder(length);

            int pos;
            scan:
            for (pos = TextFormatter.placeholderLoopStart; pos < length; ++pos) {
                char current = template.charAt(pos);
                placeholder:
                {
                    if (current == TextFormatter.placeholderMarker) {
                        // Looks ahead for the closing character. Every character in between must
                        // pass StringCipher2.isMarkerChar, otherwise the marker is treated as
                        // plain text.
                        for (int end = pos + TextFormatter.placeholderScanOffset; end < length; ++end) {
                            char nextChar = template.charAt(end);
                            if (nextChar == TextFormatter.placeholderEnd) {
                                // A span shorter than placeholderMinLength falls through to break
                                // placeholder, so the marker is copied literally and the scan
                                // resumes on the next character.
                                if (end - pos >= TextFormatter.placeholderMinLength) {
                                    String name = template.substring(pos + TextFormatter.placeholderOffset, end);
                                    Integer argIndex = StringCipher2.parseInteger(name);
                                    if (argIndex == null) {
                                        // A name that StringCipher2.parseInteger rejects aborts
                                        // the whole call. The message carries the name, the
                                        // template and the marker position, joined with three
                                        // callSite pieces.
                                        throw new IllegalArgumentException(TextHelper.callSite2(
                                                TextFormatter.reversedFlagBit
                                                        & TextFormatter.fullMaskNegOne,
                                                TextFormatter.formatKeyC) + name
                                                + TextHelper.callSite3(TextFormatter.leftPadMaskC,
                                                TextFormatter.seedPartE
                                                        ^ TextFormatter.keyPartE) + template
                                                + TextHelper.callSite4(TextFormatter.reversedFlagMask,
                                                TextFormatter.cipherSeedB) + pos);
                                    }

                                    // When the index is not below args.length, the placeholder is
                                    // left in place. Its marker and body are copied like ordinary
                                    // characters.
                                    if (argIndex < args.length) {
                                        // StringBuilder.append(Object) writes "null" for a null
                                        // argument.
                                        builder.append(args[argIndex]);
                                        // Moves pos onto the closing character, so the loop's
                                        // ++pos resumes right after the placeholder.
                                        pos += end - pos;
                                        continue scan;
                                    }
                                }
                                break placeholder;
                            }

                            if (!StringCipher2.isMarkerChar(nextChar)) {
                                break placeholder;
                            }
                        }

                        // An unterminated placeholder copies the rest of the template unchanged
                        builder.append(template.substring(pos));
                        // Leaves the scan loop because the rest of the template has already been
                        // appended.
                        break;
                    }
                }

                // Reached for ordinary characters and for any marker that did not form a usable
                // placeholder.
                builder.append(current);
            }

            return builder.toString();
        } else {
            return template;
        }
    }

    public static String formatDecimal(double value) {
        // Shares the single TextFormatter.decimalFormat instance with formatLong, so both produce
        // the same pattern and symbols.
        return TextFormatter.decimalFormat.format(value);
    }

    public static String joinWithSeparator(String... parts) {
        StringBuilder builder = new StringBuilder();

        // Appends each part from joinStartIndex onward, and a callSite5 separator after every part
        // except the one at parts.length - joinCountOffset.
        for (int index = TextFormatter.joinStartIndex; index < parts.length; ++index) {
            builder.append(parts[index]);
            if (index != parts.length - TextFormatter.joinCountOffset) {
                // The separator is fetched again on every iteration; after the first link this
                // reuses the cached call site.
                builder.append(TextHelper.callSite5(
                        TextFormatter.joinSeparatorBits & TextFormatter.joinSeparatorMask,
                        TextFormatter.joinSeparatorKey));
            }
        }

        return builder.toString();
    }

    public static String toHexTag(int value) {
        // Integer.toHexString treats negatives as unsigned, so 255 gives "FF" and -1 gives
        // "FFFFFFFF". The fixed locale keeps the upper-casing independent of the default locale.
        return TextHelper.callSite6(
                TextFormatter.barSuffixIndex,
                TextFormatter.seedPartF
                        ^ TextFormatter.keyPartF)
                + Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    public static String capitalizeFirst(String s) {
        // A null argument throws NullPointerException here; an empty string is returned as given.
        if (!s.isEmpty()) {
            char[] chars = s.toCharArray();
            // Character.toUpperCase(char) maps a single char, so characters whose upper case needs
            // two chars are left unchanged.
            chars[TextFormatter.capitalizeTargetIndex] = Character.toUpperCase(chars[TextFormatter.capitalizeIndex]);
            return new String(chars);
        } else {
            return s;
        }
    }

    /**
     * Finds a static method on TextFormatter by a name and descriptor built at run time. It adapts
     * that method with asType to the requested type and wraps it in a MutableCallSite.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TextFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderE3.reveal("", (byte)29, 69),
                            TextFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception chained as its cause.
            throw new RuntimeException(StringDecoderN.unscramble("", (byte)29, 67)
                    + name + StringDecoderJ.unmask("", (byte)29, 68) + type.toString(), e);
        }
    }

    private static void initEncryptedTable()
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException
    {
        TextFormatter.cipherSeed = 6360426314181793311L;
        // Derives the key seed; every later key byte comes only from this value.
        long seed = TextFormatter.cipherSeed ^ 0xCA23AE4AA39E8D6CL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        // Spread the seed into eight key bytes, most significant first
        byte[] keyBytes = new byte[8];
        // Takes the top byte of the seed. The loop below shifts byte i up to the top with << 8i
        // and brings it down with >>> 56. For example, 0x0102030405060708 yields the bytes 01
        // through 08.
        keyBytes[0] = (byte)((int)(seed >>> 56));
        for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
        }
        // DESKeySpec reads the first eight bytes of keyBytes as the key material.
        SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
        // Uses an IV of eight zero bytes, the same IV that decryptEntry uses.
        cipher.init(Cipher.DECRYPT_MODE,
                secretKey, new IvParameterSpec(new byte[8]));

        int count = 1;
        for (int step = 0; step < count; step++) {
            switch (step) {
                case 0:
                    // Case 0 fills slots 0 to 13 of encryptedStrings; decryptEntry later reads
                    // these slots by index.
                    TextFormatter.encryptedStrings[0] = DecoderZeta.unscramble("", (byte)71, 67);
                    TextFormatter.encryptedStrings[1] = StringDecoderE3.decode("", (byte)71, 65);
                    TextFormatter.encryptedStrings[2] = StringDecoderE3.decode("", (byte)71, 65);
                    TextFormatter.encryptedStrings[3] = ErrorMessages.decipher("", (byte)71, 66);
                    TextFormatter.encryptedStrings[4] = StringDecoderD.unscramble("", (byte)71, 67);
                    TextFormatter.encryptedStrings[5] = StringDecoderH.decipher("", (byte)71, 66);
                    TextFormatter.encryptedStrings[6] = StringDecoderF2.restore("", (byte)71, 70);
                    TextFormatter.encryptedStrings[7] = StringDecoderTwo.decipher("", (byte)71, 66);
                    TextFormatter.encryptedStrings[8] = StringDecoderD.decode("", (byte)71, 65);
                    TextFormatter.encryptedStrings[9] = StringDecoderF2.unmask("", (byte)71, 68);
                    TextFormatter.encryptedStrings[10] = StringDecoderH.restore("", (byte)71, 70);
                    TextFormatter.encryptedStrings[11] = StringCipherF.decode("", (byte)71, 65);
                    TextFormatter.encryptedStrings[12] = StringDecoderJ.unmask("", (byte)71, 68);
                    TextFormatter.encryptedStrings[13] = StringDecoderB3.unmask("", (byte)71, 68);
                    break;
                case 1:
                    TextFormatter.encryptedStrings[0] = StringDecoderTwo.unmask("", (byte)71, 68);
                    TextFormatter.encryptedStrings[1] = StringDecoderJ.restore("", (byte)71, 70);
                    TextFormatter.encryptedStrings[2] = StringCipherF.decipher("", (byte)71, 66);
                    TextFormatter.encryptedStrings[3] = StringCipherF.decipher("", (byte)71, 66);
                    TextFormatter.encryptedStrings[4] = StringDecoderFive.decipher("", (byte)71, 66);
                    TextFormatter.encryptedStrings[5] = StringDecoderF3.restore("", (byte)71, 70);
                    TextFormatter.encryptedStrings[6] = Decoder6.reveal("", (byte)71, 69);
                    TextFormatter.encryptedStrings[7] = StringDecoderN.reveal("", (byte)71, 69);
                    TextFormatter.encryptedStrings[8] = StringDecoderB2.unmask("", (byte)71, 68);
                    TextFormatter.encryptedStrings[9] = StringDecoderDelta.restore("", (byte)71, 70);
                    TextFormatter.encryptedStrings[10] = StringDecoderJ2.unmask("", (byte)71, 68);
                    TextFormatter.encryptedStrings[11] = StringDecoderFive.decode("", (byte)71, 65);
                    TextFormatter.encryptedStrings[12] = StringDecoderC.decode("", (byte)71, 65);
                    TextFormatter.encryptedStrings[13] = StringDecoder12.decode("", (byte)71, 65);
                    break;
                case 2:
                    TextFormatter.encryptedStrings[0] = StringDecoderB3.unmask("", (byte)71, 68);
                    break;
                case 4:
                    TextFormatter.encryptedStrings[0] = StringDecoderA.restore("", (byte)71, 70);
                    break;
                default:
                    break;
            }
        }

    }

    public static String replaceIgnoreCase(String text, String search, String replacement) {
        // Both strings are lowered with the default locale, and matches are found in the lowered
        // copy, while edits are applied to a builder holding the original text.
        String lowerSource = text.toLowerCase();
        String lowerTarget = search.toLowerCase();

        int start = TextFormatter.replaceStartIndex;
        int found;
        int shift = 0;
        StringBuilder builder = new StringBuilder(text);
        while ((found = lowerSource.indexOf(lowerTarget, start)) != TextFormatter.noMatchIndex) {
            // Example: text "Hello hello", search "HELLO", replacement "Hi". The first match at 0
            // replaces [0,5), giving "Hi hello" and a shift of -3. The second match at 6 then
            // replaces [3,8), giving "Hi Hi".
            builder.replace(found + shift, found + shift + lowerTarget.length(), replacement);
            // Matches come from the unchanged source, so later ones move by the length difference
            shift += replacement.length() - lowerTarget.length();
            // Resumes after the whole match, so overlapping matches are not replaced.
            start = found + lowerTarget.length();
        }

        return builder.toString();
    }

    private static DecimalFormat createFormat(int index) {
        // The pattern is the callSite7 piece followed by the callSite8 piece repeated index times.
        // English symbols keep the separators the same under any default locale.
        return new DecimalFormat(TextHelper.callSite7(
                TextFormatter.reversedZero,
                TextFormatter.seedPartD
                        ^ TextFormatter.keyPartD)
                + TextFormatter.repeatString(TextHelper.callSite8(
                TextFormatter.reverseIntMin,
                TextFormatter.seedPartA ^ TextFormatter.keyPartA),
                index), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public static String formatLong(long value) {
        return TextFormatter.decimalFormat.format(value);
    }

    public static String encodeRatio(double value, double total) {
        // Delegates to TextFormatter.buildProgress with defaultPrecision and a fill string
        // supplied by callSite9.
        return TextFormatter.buildProgress(
                value,
                total,
                TextFormatter.defaultPrecision,
                TextHelper.callSite9(
                        TextFormatter.defaultWidthBits
                                & TextFormatter.defaultWidthMask,
                        TextFormatter.keyPartB));
    }

    private static String decryptEntry(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException
    {
        // Mixes the caller's seed with two constants. Because a filled cache slot is returned as
        // it is, the seed only affects the first call for each index.
        long key = seed ^ 0x3dL ^ 0xCA23AE4AA39E8D6CL;
        if (TextFormatter.formattedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The message comes from StringDecoderFive, and the original exception is not
                // attached as the cause.
                throw new RuntimeException(StringDecoderFive.restore("", (byte)22, 70));
            }

            // Spread the key into eight key bytes, most significant first
            byte[] keyBytes = new byte[8];
            // Builds the key bytes from the top of the value down, the same way initEncryptedTable
            // does.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));

            cipher.init(Cipher.DECRYPT_MODE,
                    secretKey, new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a bad
            // entry surfaces as IllegalArgumentException, BadPaddingException or
            // IllegalBlockSizeException.
            TextFormatter.formattedStringCache[index] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(TextFormatter.encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return TextFormatter.formattedStringCache[index];
    }

    private static String callSite0(int intArg, long longArg) {
        // Slot 0 belongs to this site; slot 1 holds the bootstrap handle, and callSite1 to
        // callSite9 use slots 2 to 10.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // Links the site through site() with the lookup, the name and siteType(). A
                // LinkageError from bootstrapHandle() is also caught here, so that failure is
                // cached in this slot.
                linked = CallSiteCache.keep(0,
                    CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                    null);
            } catch (LinkageError error) {
                // Stores the error rather than retrying, so every later call rethrows the same
                // LinkageError from get().
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int,long)String shape exactly; site() has already checked
            // that the target has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws, checked exceptions included, without wrapping
            // it.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the bootstrap handle once in slot 1; every callSiteN asks for it only while
        // linking its own slot.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup()
                    .findStatic(TextFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts reflective failures into the matching LinkageError through failure(),
                // so the callers only have to catch LinkageError.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type form the argument list that site() passes to the bootstrap handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches the (int,long)String signature of every callSiteN helper; site() compares the
        // linked target against this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Supplies the middle piece of encodeSegment, linked once in slot 2.
     */
    private static String callSite1(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the first piece of the formatMessage error text, linked once in slot 3.
     */
    private static String callSite2(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the piece placed between the name and the template in the formatMessage error,
     * linked in slot 4.
     */
    private static String callSite3(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the piece placed before the position in the formatMessage error, linked in slot 5.
     */
    private static String callSite4(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the joinWithSeparator separator from slot 6; it is called once for each gap between
     * parts.
     */
    private static String callSite5(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the prefix of toHexTag, linked once in slot 7.
     */
    private static String callSite6(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the leading pattern piece for createFormat, linked in slot 8.
     */
    private static String callSite7(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the pattern piece that createFormat repeats index times, linked in slot 9.
     */
    private static String callSite8(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Supplies the fill string for encodeRatio, linked once in slot 10.
     */
    private static String callSite9(int intArg, long longArg) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking. The 11 cells match
     * slots 0 to 10, and a cell that has been written is never replaced.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first writer to a slot succeeds; a thread that loses the race returns the
            // winner's entry, so all callers share one result.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrows the stored error on every call, so a slot that failed to link fails the
                // same way each time.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap handle with lookup, name and type, in that order.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // A result that is not a CallSite, or that has the wrong target type, throws
                    // here; the Throwable handler below then wraps it in a BootstrapMethodError.
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including LinkageError, pass through unchanged, so the callers can store
                // them.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap handle that takes at least two parameters with a Lookup
                // first; anything else fails with a BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap handle and passes its result through an identity handle for
                // the class in arguments[2], which adapts the value to that type.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // When the reflective exception already wraps a LinkageError, that error is returned
            // as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError; the three checks below narrow it for
            // access, method and field failures.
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
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked, so any Throwable, checked ones included, is thrown
            // without being declared. The return type lets callers write throw pass(t) so the
            // compiler sees that the path ends.
            throw (T) thrown;
        }
    }
}
