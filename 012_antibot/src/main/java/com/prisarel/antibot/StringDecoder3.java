/*
 * Provides chat-text helpers that translate one marker character into another, strip or replace
 * formatting codes with regular expressions, expand six-character colour groups and capitalise the
 * first visible letter. The regex patterns, replacement strings and public text constants are held
 * as DES-encrypted Base64 strings and are turned into plaintext only while the class initializes.
 * Each piece of text is fetched through a private site method that lazily links a call site,
 * caches it in one slot of CallSiteLinkage.cells and calls its target with an index and a key. The
 * decryptor a() fills decodedCache one index at a time, so the static block must allocate both
 * arrays and run initEncodedStrings before any site method is called.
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

public class StringDecoder3 {
    private static int scanStart;
    private static int hexIndexB;
    private static int hexIndexA;
    private static int offsetSix;
    private static int maxStringLength;
    private static int closeOffset;
    private static int seedZ;
    /**
     * Public constant fixed from codeI in the static block, so it can be read only after class
     * initialization finishes.
     */
    public static final char altChar;
    private static int seedAh;
    private static int maskHigh;
    private static long sizeH;
    private static int tableSeedA;
    private static long keyLongB;
    private static int commentCharCode;
    private static long keyLongC;
    private static int hexOffsetStart;
    private static long keyLongD;
    private static int codeV;
    private static int checkOffset;
    private static int encryptedCount;
    private static int scanOffsetA;
    private static int errorSaltB;
    private static int maskLow;
    private static int groupIndex;
    private static long keyLongE;
    private static int scanLengthB;
    private static int nullChar;
    /**
     * Base64 ciphertexts, indexed the same way as decodedCache; initEncodedStrings fills them and
     * a() only reads them.
     */
    private static String[] encodedStrings;
    private static long keyLongF;
    private static int maskB;
    private static int charCodeB;
    private static int tableSeedB;
    private static int offsetA;
    private static int patternShift;
    private static long keyLongG;
    /**
     * Set inside initEncodedStrings and XORed there with the same constant that a() mixes into its
     * seed, so both paths build DES key bytes the same way.
     */
    private static long desKeyLong;
    /**
     * Selected when the boolean argument is false in stripFormattingCodes and expandHexColors;
     * altColorPattern is selected when it is true.
     */
    private static final Pattern stripPattern;
    private static int checkCharB;
    private static long maskC;
    private static long tableSeedC;
    private static int flagB;
    private static int offsetB;
    private static int flagC;
    /**
     * Decrypted through cell 2 during class initialization; if that decryption throws, the class
     * fails to initialize and this constant is never set.
     */
    public static final String colorPrefix;
    public static final char altColorChar;
    private static long keyLongI;
    private static int charCodeC;
    private static int maskD;
    private static int offsetC;
    private static int lookupCode;
    public static final char prefixChar;
    private static int offsetD;
    private static int arraySize;
    /**
     * Per-index plaintext cache; a null entry means that index has not been decrypted yet. Its
     * length comes from arraySize, so every index handed to a() must be below it or an
     * ArrayIndexOutOfBoundsException results.
     */
    private static String[] decodedCache;
    private static int charCodeD;
    private static int offsetE;
    /**
     * Chosen by replaceColorCodes when z is true; noColorPattern is chosen when it is false.
     */
    private static final Pattern colorPattern;
    private static int flagD;
    private static int flagE;
    private static int indexOffset;
    private static int offsetF;
    private static int codeF;
    private static int flagF;
    private static int codeX;
    private static int charCodeE;
    private static int codeG;
    private static final Pattern noColorPattern;
    private static int charCodeF;
    /**
     * Initialized at its declaration, which runs before the static block because it appears
     * earlier in the class; normalizeColors reads it as its pattern selector.
     */
    private static int flagG = (0 >>> 41 | 0 << 32 -41) & ~0;
    private static int indexStart;
    private static int offsetG;
    private static long keyLongJ;
    private static int codeH;
    private static long keyLongK;
    private static int codeI;
    private static int maskE;
    private static int maskF;
    private static int maskG;
    private static int offsetH;
    private static int charCodeH;
    private static int maskH;
    private static int offsetI;
    private static int errorSaltC;
    private static final Pattern altColorPattern;
    private static long keyLongL;
    private static int maskI;
    private static long keyLongM;
    private static long keyLongN;
    private static int flagH;
    private static int codeJ;
    private static int maskJ;
    private static int maskK;
    private static int resultStartIndex;
    private static int sizeB;
    private static int maskL;
    private static long keyLongO;
    private static long keyLongP;
    private static int codeK;
    private static int codeL;
    private static long keyLongQ;
    /**
     * Decrypted through cell 0 during class initialization from offsetA and keyLongP.
     */
    public static final String resetCode;
    private static long keyLongR;
    private static long keyLongS;
    private static long keyLongT;

    // The bootstrap method finds this decryptor by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with a character code and a fixed constant, so the
        // same index can only decrypt correctly if callers pass a matching seed.
        long keyLong = (long)'\'' ^ seed ^ 0xdaa6c111946466d2L;
        // The cache is keyed by index alone, so the seed matters only on the first call for each
        // index. There is no lock: two threads can both miss and both decrypt, and the later write
        // is the one that stays.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The cipher and key factory are resolved by name on every cache miss; a lookup
                // failure is turned into an unchecked RuntimeException whose message comes from
                // StringCipherD.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherD.F("", (byte)27, 70));
            }
            // Splits the 64-bit key into eight bytes, most significant first. For keyLong
            // 0x1122334455667788, byte 0 is 0x11, and for i = 2 the left shift by 16 gives
            // 0x3344556677880000, which >>> 56 turns into 0x33.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; ++i) {
                byte keyByte = (byte)(keyLong << i * 8 >>> 56);
                keyBytes[i] = keyByte;
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes,
            // and the IV is a new eight-byte array.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, then decrypted, then read as UTF-8. A malformed Base64
            // entry throws IllegalArgumentException, and a wrong key usually fails with the
            // declared BadPaddingException.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Replaces codeV markers with errorSaltC. Alternate-code handling follows codeX and hex
     * handling follows resultStartIndex, all fixed at class init.
     */
    public static String colorizeLegacy(String str) {
        return StringDecoder3.translateCodes(str, (char)codeV, (char)errorSaltC, codeX != 0, resultStartIndex != 0);
    }

    /**
     * flagF selects the pattern, so which pattern strips the text is fixed once the class is
     * initialized.
     */
    public static String stripColors(String str) {
        return StringDecoder3.stripFormattingCodes(str, flagF != 0);
    }

    /**
     * Uses the charCodeC/charCodeD marker pair, with charCodeH and flagD as the mode switches
     * passed to translateCodes.
     */
    public static String colorizeHex(String str) {
        return StringDecoder3.translateCodes(str, (char)charCodeC, (char)charCodeD, charCodeH != 0, flagD != 0);
    }

    /**
     * Replacement runs first and stripping sees its output. A null or empty input passes through
     * both steps unchanged, because each step returns such input as it is.
     */
    public static String stripFormatting(String str) {
        return StringDecoder3.stripColors(StringDecoder3.normalizeColors(str));
    }

    /**
     * flagG picks between colorPattern and noColorPattern inside replaceColorCodes.
     */
    public static String normalizeColors(String str) {
        return StringDecoder3.replaceColorCodes(str, flagG != 0);
    }

    /**
     * Builds the DES key from desKeyLong the same way a() does and writes the Base64 ciphertexts
     * into encodedStrings.
     */
    private static void initEncodedStrings() {
        try {
            StringDecoder3.desKeyLong = -3902567192728930873L;
            long keyLong = desKeyLong ^ 0xdaa6c111946466d2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; ++i) {
                byte keyByte = (byte)(keyLong << i * 8 >>> 56);
                keyBytes[i] = keyByte;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            int step = 0;
            while (step < count) {
                switch (step) {
                    case 0: {
                        // Writes slots 0 to 12, so encodedStrings must already hold at least 13
                        // entries; the static block allocates it immediately before calling this
                        // method.
                        StringDecoder3.encodedStrings[0] = ConstantDecoder.B("", (byte)91, 66);
                        StringDecoder3.encodedStrings[1] = MethodDescriptorDecoder.B("", (byte)91, 66);
                        StringDecoder3.encodedStrings[2] = DecryptErrorHelper.B("", (byte)91, 66);
                        StringDecoder3.encodedStrings[3] = ChatTextDecoder.F("", (byte)91, 70);
                        StringDecoder3.encodedStrings[4] = ErrorTextDecoder.A("", (byte)91, 65);
                        StringDecoder3.encodedStrings[5] = StringCipherI.E("", (byte)91, 69);
                        StringDecoder3.encodedStrings[6] = StringCipherA2.A("", (byte)91, 65);
                        StringDecoder3.encodedStrings[7] = StringCipherA2.A("", (byte)91, 65);
                        StringDecoder3.encodedStrings[8] = StringCipherB2.F("", (byte)91, 70);
                        StringDecoder3.encodedStrings[9] = StringCipherA.B("", (byte)91, 66);
                        StringDecoder3.encodedStrings[10] = ButtonTextDecoder.B("", (byte)91, 66);
                        StringDecoder3.encodedStrings[11] = StringCipherB3.F("", (byte)91, 70);
                        StringDecoder3.encodedStrings[12] = StringCipherG.B("", (byte)91, 66);
                        break;
                    }
                    case 1: {
                        StringDecoder3.encodedStrings[0] = DecryptErrorHelper.D("", (byte)91, 68);
                        StringDecoder3.encodedStrings[1] = ConstantDecoder.C("", (byte)91, 67);
                        StringDecoder3.encodedStrings[2] = StringCipherG.F("", (byte)91, 70);
                        StringDecoder3.encodedStrings[3] = ErrorMessageDecoder1.B("", (byte)91, 66);
                        StringDecoder3.encodedStrings[4] = StringCipherL.C("", (byte)91, 67);
                        StringDecoder3.encodedStrings[5] = StringDecoderI.D("", (byte)91, 68);
                        StringDecoder3.encodedStrings[6] = StringCipherL.D("", (byte)91, 68);
                        StringDecoder3.encodedStrings[7] = StringCipherC2.D("", (byte)91, 68);
                        StringDecoder3.encodedStrings[8] = ErrorMessageDecoder1.C("", (byte)91, 67);
                        StringDecoder3.encodedStrings[9] = StringCipherC.E("", (byte)91, 69);
                        StringDecoder3.encodedStrings[10] = StringCipherC2.F("", (byte)91, 70);
                        StringDecoder3.encodedStrings[11] = ButtonTextDecoder.C("", (byte)91, 67);
                        StringDecoder3.encodedStrings[12] = StringCipherC2.C("", (byte)91, 67);
                        break;
                    }
                    case 2: {
                        StringDecoder3.encodedStrings[0] = MessageDecoder.F("", (byte)91, 70);
                        break;
                    }
                    case 4: {
                        StringDecoder3.encodedStrings[0] = StringCipherB.D("", (byte)91, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++step;
            }
        } catch (Throwable throwable) {
            // rethrow lets checked crypto exceptions leave without wrapping. During class
            // initialization, any non-Error throwable is then reported by the JVM as
            // ExceptionInInitializerError.
            throw StringDecoder3.<RuntimeException>rethrow(throwable);
        }
    }

    /**
     * Rewrites every match of the chosen pattern into the prefix string followed by characters
     * from the match's captured group.
     */
    public static String expandHexColors(String str, boolean z) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // z = true selects altColorPattern and false selects stripPattern, the same choice
        // stripFormattingCodes makes.
        Matcher matcher = (z ? altColorPattern : stripPattern).matcher(str);
        // seedZ only pre-sizes the buffer for the extra characters each replacement adds; the
        // result is correct whatever its value.
        StringBuffer sb = new StringBuffer(str.length() + seedZ);
        while (matcher.find()) {
            // Lower-casing with Locale.ROOT keeps the output the same under any default locale,
            // for example the Turkish dotless i.
            String group = matcher.group(groupIndex).toLowerCase(Locale.ROOT);
            // After the prefix come six characters picked from the group by index, with a
            // field-derived character between each pair, eleven characters in all. A group shorter
            // than the largest index throws StringIndexOutOfBoundsException. appendReplacement
            // treats '$' and '\' in the replacement as group references and escapes.
            matcher.appendReplacement(sb, StringDecoder3.altReplacementSite(hexIndexA, keyLongB ^ keyLongQ) + group.charAt(offsetH) + (char)codeF + group.charAt(codeK) + (char)seedAh + group.charAt(offsetC) + (char)offsetE + group.charAt(encryptedCount) + (char)codeH + group.charAt(offsetD) + (char)hexIndexB + group.charAt(maskL));
        }
        // appendTail copies the text after the last match, so an input with no match comes back
        // unchanged.
        return matcher.appendTail(sb).toString();
    }

    /**
     * Uses the charCodeE/errorSaltB pair; charCodeE is set by the same expression as charCodeF,
     * the end character used by colorizeSection.
     */
    public static String colorizeAlt(String str) {
        return StringDecoder3.translateCodes(str, (char)charCodeE, (char)errorSaltB, flagB != 0, maxStringLength != 0);
    }

    /**
     * Upper-cases the first letter that is not a space or part of a formatting code, skipping such
     * codes while scanning.
     */
    public static String capitalizeFirstLetter(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        char[] chars = str.toCharArray();
        // Each case that finds its letter exits with break scan. A plain break leaves only the
        // switch, so the loop goes on to the next character.
        scan: for (int i = indexStart; i < chars.length; ++i) {
            switch (chars[i]) {
                // Spaces are passed over without any change.
                case ' ': {
                    break;
                }
                case '#': {
                    // For a '#' group, the characters from i + scanOffsetA up to end are searched
                    // in the lookup string. If the input is shorter than end + offsetB, only this
                    // character is skipped.
                    int end = i + codeJ;
                    if (chars.length < end + offsetB) break;
                    for (int j = i + scanOffsetA; j < end; ++j) {
                        char c = chars[j];
                        // The first group character whose lookup index equals closeOffset is
                        // upper-cased and ends the scan.
                        if (StringDecoder3.lookupCodeSite(lookupCode, keyLongR).indexOf(c) == closeOffset) {
                            chars[j] = Character.toUpperCase(chars[j]);
                            break scan;
                        }
                    }
                    // When no character in the group qualifies, i += 6 plus the loop's ++i moves
                    // seven places past the '#', so the group is not scanned again.
                    i += 6;
                    break;
                }
                case '&':
                case '\u00a7': {
                    // For '&' or the section sign, the code character sits at i + offsetF. A
                    // string too short for it, or a code character equal to nullChar, only skips
                    // the marker.
                    if (chars.length < i + offsetG) break;
                    char c = chars[i + offsetF];
                    if (c == nullChar) break;
                    // A code character found past index maskD in the lookup string is treated as a
                    // formatting code; ++i together with the loop's ++i skips both marker and
                    // code.
                    if (StringDecoder3.maskJSite(maskJ & maskLow, keyLongO).indexOf(c) > maskD) {
                        ++i;
                        break;
                    }
                    // Otherwise the character at i + offsetSix is upper-cased and the scan stops.
                    chars[i + offsetSix] = Character.toUpperCase(c);
                    break scan;
                }
                default: {
                    // Any other character is the first visible letter: it is upper-cased and the
                    // scan stops.
                    chars[i] = Character.toUpperCase(chars[i]);
                    break scan;
                }
            }
        }
        // The input is copied by toCharArray, so the caller's string is never modified.
        return new String(chars);
    }

    public static String normalizeFormatting(String str, boolean z) {
        // The same z selects the pattern for both steps, and stripping runs on the replaced text.
        return StringDecoder3.stripFormattingCodes(StringDecoder3.replaceColorCodes(str, z), z);
    }

    public static String stripFormattingCodes(String str, boolean z) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        Matcher matcher = (z ? altColorPattern : stripPattern).matcher(str);
        // Every match is replaced by the string from cell 10. Matcher.replaceAll also treats '$'
        // and '\' in that replacement as group references and escapes.
        return matcher.replaceAll(StringDecoder3.stripReplacementSite(commentCharCode, sizeH ^ keyLongK));
    }

    public static String replaceColorCodes(String str, boolean z) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        Matcher matcher = (z ? colorPattern : noColorPattern).matcher(str);
        // The replacement text comes from cell 11 with key keyLongD ^ keyLongF; z picks
        // colorPattern or noColorPattern.
        return matcher.replaceAll(StringDecoder3.replaceColorSite(patternShift, keyLongD ^ keyLongF));
    }

    /**
     * Links a call site whose target is the decryptor, adapted to the type requested by the
     * caller.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the decryptor handle to the requested (int, long)String shape.
            // MutableCallSite keeps that target, and site() checks its type later.
            return new MutableCallSite(lookup.findStatic(StringDecoder3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherI.A("", (byte)58, 65), StringDecoder3.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped, and the message includes the requested
            // name and type for diagnosis.
            throw new RuntimeException(MenuTextDecoder.C("", (byte)58, 67) + name + ErrorMessageDecoder1.E("", (byte)58, 69) + type.toString(), e);
        }
    }

    /**
     * Uses the charCodeB/charCodeF pair, with flagE for alternate codes and flagC for hex groups.
     */
    public static String colorizeSection(String str) {
        return StringDecoder3.translateCodes(str, (char)charCodeB, (char)charCodeF, flagE != 0, flagC != 0);
    }

    /**
     * Walks the text and, wherever startChar is followed by an accepted code, replaces the marker
     * with endChar.
     */
    private static String translateCodes(String str, char startChar, char endChar, boolean altColorMode, boolean hexColorMode) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        char[] chars = str.toCharArray();
        // indexOffset and offsetI are set by the same expression in the static block, so this
        // bound keeps chars[i + offsetI] inside the array.
        scan: for (int i = scanStart; i < chars.length - indexOffset; ++i) {
            if (chars[i] != startChar) continue;
            char c = chars[i + offsetI];
            // In hex mode, a check character followed by enough remaining length starts a group
            // whose characters are all validated before anything is written.
            if (hexColorMode && c == checkCharB && chars.length > i + checkOffset) {
                for (int j = i + hexOffsetStart; j <= i + scanLengthB; ++j) {
                    char hexChar = chars[j];
                    // A single group character whose lookup index equals maskG abandons this
                    // marker, and scanning resumes at the next position.
                    if (StringDecoder3.checkCharSite(maskI & maskH, maskC).indexOf(hexChar) == maskG) continue scan;
                }
                // For a valid group, only the marker changes. i += 7 plus the loop's ++i moves
                // eight places on, so characters inside the group are not tested as markers.
                chars[i] = endChar;
                i += 7;
                continue;
            }
            // Alternate codes are translated only when altColorMode is on and the following
            // character appears past index maskE in the lookup string.
            if (!altColorMode || !(StringDecoder3.translateSite(maskK, keyLongL ^ keyLongG).indexOf(c) > maskE)) continue;
            chars[i] = endChar;
            // The marker becomes endChar and the code character after it is lower-cased. The
            // loop's own ++i then moves past that code character.
            int n = ++i;
            chars[n] = Character.toLowerCase(chars[n]);
        }
        return new String(chars);
    }

    /**
     * The generic cast is erased, so any Throwable, checked or not, is thrown unchanged; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Site methods like this one keep one linked call site in one cell, lazily; this one uses cell
     * 0 and supplies resetCode.
     */
    private static String resetCodeSite(int id, long key) {
        // After the first successful link, later calls skip linking and go straight to the cached
        // call site.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Linking calls the handle from bootstrapHandle with a lookup, a name and
                // stringSiteType. keep makes sure that, under a race, every thread ends up using
                // the first stored result.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached as well, so every later call rethrows the same error
                // instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type, (int, long)String as given by the
            // arguments and the cast, to equal the target's type; site() has already checked the
            // target against stringSiteType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1 to cache the handle that every site method uses for linking, so the reflective
     * lookup happens at most once per successful store.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                // The lookup searches this class for a static method with bootstrapType's shape,
                // the same shape as bootstrap.
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                // failure turns reflective exceptions into matching LinkageErrors, so every cell
                // holds either a value or a LinkageError.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(thrown));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * (Lookup, String, MethodType)Object is the shape invoked by site() with exactly those three
     * arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String matches the site methods' own parameters and return type, and site()
     * compares each new target's type against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; supplies colorPrefix in the static block.
     */
    private static String colorPrefixSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the source text of noColorPattern.
     */
    private static String noColorPatternSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the source text of colorPattern.
     */
    private static String colorPatternSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the source text of stripPattern.
     */
    private static String stripPatternSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the source text of altColorPattern.
     */
    private static String altColorPatternSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the prefix that expandHexColors puts at the start of each replacement,
     * fetched again for every match.
     */
    private static String altReplacementSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the lookup string that capitalizeFirstLetter searches for '#' group
     * characters.
     */
    private static String lookupCodeSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the lookup string that capitalizeFirstLetter uses to recognise
     * formatting-code characters.
     */
    private static String maskJSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the replacement text that stripFormattingCodes uses.
     */
    private static String stripReplacementSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the replacement text that replaceColorCodes uses.
     */
    private static String replaceColorSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; supplies the lookup string that translateCodes uses to validate hex group
     * characters.
     */
    private static String checkCharSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; supplies the lookup string that translateCodes uses for alternate codes.
     */
    private static String translateSite(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError hit while producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Fourteen slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 13 each hold one
         * call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, and the read after it returns whatever
            // won. A thread that lost the race discards its own result and uses the stored one.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call, so a failed link keeps failing in the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * params must be (lookup, name, MethodType), because params[2] is compared with the
         * target's type.
         */
        static Object site(MethodHandle handle, Object... params) {
            try {
                Object made = handle.invokeWithArguments(params);
                // The ClassCastException and WrongMethodTypeException thrown here are caught below
                // and come out wrapped in BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... params) {
            try {
                // Rejects handles with fewer than two parameters or without a Lookup first
                // parameter before invoking them.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The handle's result is passed through identity for the class in params[2], so
                // invoke converts it to that class or throws.
                return MethodHandles.identity((Class<?>) params[2]).invoke(handle.invokeWithArguments(params));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The original cause is kept when there is one; otherwise the reflective exception
            // itself becomes the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, so site methods can let any target
         * exception through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    static {
        // Plain numeric fields are assigned first, because the later steps read them as indexes,
        // keys and sizes.
        StringDecoder3.patternShift = (0 >>> 147 | 0 << 32 - 147) & ~0;
        StringDecoder3.keyLongD = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongF = Long.reverse(-2017612633061982208L);
        StringDecoder3.flagF = 0 >>> 66 | 0 << 32 - 66;
        StringDecoder3.commentCharCode = 32 >>> 69 | 32 << 32 - 69;
        StringDecoder3.sizeH = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongK = Long.reverse(-2017612633061982208L);
        StringDecoder3.charCodeB = 5344 >>> 69 | 5344 << 32 - 69;
        StringDecoder3.charCodeF = Integer.reverse(1677721600);
        StringDecoder3.flagE = 1048576 >>> 116 | 1048576 << 32 - 116;
        StringDecoder3.flagC = (8192 >>> 77 | 8192 << 32 - 77) & ~0;
        StringDecoder3.charCodeC = (-2147483639 >>> 190 | -2147483639 << 32 - 190) & ~0;
        StringDecoder3.charCodeD = Integer.reverse(-452984832);
        StringDecoder3.charCodeH = 131072 >>> 17 | 131072 << 32 - 17;
        StringDecoder3.flagD = (2048 >>> 11 | 2048 << 32 - 11) & ~0;
        StringDecoder3.charCodeE = Integer.reverse(1677721600);
        StringDecoder3.errorSaltB = Integer.reverse(-452984832);
        StringDecoder3.flagB = (33554432 >>> 249 | 33554432 << 32 - 249) & ~0;
        StringDecoder3.maxStringLength = (0 >>> 72 | 0 << 32 - 72) & ~0;
        StringDecoder3.codeV = (9961472 >>> 210 | 9961472 << 32 - 210) & ~0;
        StringDecoder3.errorSaltC = Integer.reverse(-452984832);
        StringDecoder3.codeX = Integer.reverse(0);
        StringDecoder3.resultStartIndex = Integer.reverse(Integer.MIN_VALUE);
        StringDecoder3.seedZ = (128 >>> 130 | 128 << 32 - 130) & ~0;
        StringDecoder3.groupIndex = Integer.reverse(Integer.MIN_VALUE);
        StringDecoder3.hexIndexA = Integer.reverse(1073741824);
        StringDecoder3.keyLongB = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongQ = Long.reverse(-2017612633061982208L);
        StringDecoder3.offsetH = (0 >>> 217 | 0 << 32 - 217) & ~0;
        StringDecoder3.codeF = Integer.reverse(-452984832);
        StringDecoder3.codeK = Integer.reverse(Integer.MIN_VALUE);
        StringDecoder3.seedAh = Integer.reverse(-452984832);
        StringDecoder3.offsetC = Integer.reverse(1073741824);
        StringDecoder3.offsetE = 684032 >>> 204 | 684032 << 32 - 204;
        StringDecoder3.encryptedCount = 24 >>> 131 | 24 << 32 - 131;
        StringDecoder3.codeH = Integer.reverse(-452984832);
        StringDecoder3.offsetD = (32768 >>> 237 | 32768 << 32 - 237) & ~0;
        StringDecoder3.hexIndexB = Integer.reverse(-452984832);
        StringDecoder3.maskL = -1610612736 >>> 61 | -1610612736 << 32 - 61;
        StringDecoder3.scanStart = (0 >>> 11 | 0 << 32 - 11) & ~0;
        StringDecoder3.indexOffset = Integer.reverse(Integer.MIN_VALUE);
        StringDecoder3.offsetI = Integer.reverse(Integer.MIN_VALUE);
        StringDecoder3.checkCharB = 4480 >>> 199 | 4480 << 32 - 199;
        StringDecoder3.checkOffset = Integer.reverse(-536870912);
        StringDecoder3.hexOffsetStart = (134217728 >>> 218 | 134217728 << 32 - 218) & ~0;
        StringDecoder3.scanLengthB = 7340032 >>> 244 | 7340032 << 32 - 244;
        StringDecoder3.maskI = 12 >>> 194 | 12 << 32 - 194;
        StringDecoder3.maskH = Integer.reverse(-1);
        StringDecoder3.maskC = Long.reverse(553435574561860499L);
        StringDecoder3.maskG = (-1 >>> 112 | -1 << 32 - 112) & ~0;
        StringDecoder3.maskK = (128 >>> 133 | 128 << 32 - 133) & ~0;
        StringDecoder3.keyLongL = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongG = Long.reverse(-2017612633061982208L);
        StringDecoder3.maskE = -1 >>> 151 | -1 << 32 - 151;
        StringDecoder3.indexStart = Integer.reverse(0);
        StringDecoder3.offsetG = Integer.reverse(1073741824);
        StringDecoder3.offsetF = Integer.reverse(Integer.MIN_VALUE);
        StringDecoder3.nullChar = 1120 >>> 165 | 1120 << 32 - 165;
        StringDecoder3.maskJ = (80 >>> 196 | 80 << 32 - 196) & ~0;
        StringDecoder3.maskLow = (-1 >>> 31 | -1 << 32 - 31) & ~0;
        StringDecoder3.keyLongO = Long.reverse(553435574561860499L);
        StringDecoder3.maskD = (-1 >>> 20 | -1 << 32 - 20) & ~0;
        StringDecoder3.offsetSix = 16777216 >>> 216 | 16777216 << 32 - 216;
        StringDecoder3.codeJ = Integer.reverse(-536870912);
        StringDecoder3.offsetB = 67108864 >>> 250 | 67108864 << 32 - 250;
        StringDecoder3.scanOffsetA = Integer.reverse(Integer.MIN_VALUE);
        StringDecoder3.lookupCode = Integer.reverse(1610612736);
        StringDecoder3.keyLongR = Long.reverse(553435574561860499L);
        StringDecoder3.closeOffset = Integer.reverse(-1);
        StringDecoder3.arraySize = 53248 >>> 12 | 53248 << 32 - 12;
        StringDecoder3.sizeB = (6656 >>> 105 | 6656 << 32 - 105) & ~0;
        StringDecoder3.codeG = Integer.reverse(1677721600);
        StringDecoder3.codeI = Integer.reverse(-1006632960);
        StringDecoder3.offsetA = 28 >>> 226 | 28 << 32 - 226;
        StringDecoder3.keyLongP = Long.reverse(553435574561860499L);
        StringDecoder3.maskF = (939524101 >>> 59 | 939524101 << 32 - 59) & ~0;
        StringDecoder3.flagH = (1 >>> 29 | 1 << 32 - 29) & ~0;
        StringDecoder3.keyLongJ = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongI = Long.reverse(-2017612633061982208L);
        StringDecoder3.tableSeedA = Integer.reverse(-1879048192);
        StringDecoder3.keyLongC = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongE = Long.reverse(-2017612633061982208L);
        StringDecoder3.codeL = Integer.reverse(1342177280);
        StringDecoder3.keyLongN = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongT = Long.reverse(-2017612633061982208L);
        StringDecoder3.maskHigh = Integer.reverse(-805306368);
        StringDecoder3.maskB = Integer.reverse(-1);
        StringDecoder3.tableSeedC = Long.reverse(553435574561860499L);
        StringDecoder3.tableSeedB = Integer.reverse(805306368);
        StringDecoder3.keyLongS = Long.reverse(-2040637810803545197L);
        StringDecoder3.keyLongM = Long.reverse(-2017612633061982208L);
        // Both arrays must exist before initEncodedStrings writes ciphertexts and before any site
        // call reaches a().
        StringDecoder3.decodedCache = new String[StringDecoder3.arraySize];
        StringDecoder3.encodedStrings = new String[StringDecoder3.sizeB];
        // Must run before the constants below, since each of them is decrypted from
        // encodedStrings.
        StringDecoder3.initEncodedStrings();
        altColorChar = (char)StringDecoder3.codeG;
        altChar = (char)StringDecoder3.codeI;
        // This is the first site call, and it links cell 0 and cell 1 while the class is still
        // initializing.
        resetCode = StringDecoder3.resetCodeSite(StringDecoder3.offsetA, StringDecoder3.keyLongP);
        prefixChar = (char)StringDecoder3.maskF;
        colorPrefix = StringDecoder3.colorPrefixSite(StringDecoder3.flagH, StringDecoder3.keyLongJ ^ StringDecoder3.keyLongI);
        // Pattern.compile throws PatternSyntaxException if the decrypted text is not a valid
        // regex, and class initialization then fails.
        noColorPattern = Pattern.compile(StringDecoder3.noColorPatternSite(StringDecoder3.tableSeedA, StringDecoder3.keyLongC ^ StringDecoder3.keyLongE));
        colorPattern = Pattern.compile(StringDecoder3.colorPatternSite(StringDecoder3.codeL, StringDecoder3.keyLongN ^ StringDecoder3.keyLongT));
        // The index passed here is maskHigh & maskB, not a single field, unlike the other pattern
        // sites.
        stripPattern = Pattern.compile(StringDecoder3.stripPatternSite(StringDecoder3.maskHigh & StringDecoder3.maskB, StringDecoder3.tableSeedC));
        altColorPattern = Pattern.compile(StringDecoder3.altColorPatternSite(StringDecoder3.tableSeedB, StringDecoder3.keyLongS ^ StringDecoder3.keyLongM));
    }
}
