/*
 * Rewrites formatting markers in strings: it swaps the marker characters '&' and '§', expands
 * '#'-prefixed six-character sequences, and uppercases the first visible character of a message.
 * The character sets, regex sources, replacement texts and two public string constants it uses are
 * stored Base64-encoded and decrypted on demand by a(), with one cache slot per index. Each
 * callSite wrapper resolves a call site once, stores the result or the LinkageError in
 * CallSiteCache, and invokes its target with an index and STRING_KEY. The static initializer must
 * fill encodedStrings before any wrapper runs, because the constants and all four patterns are
 * built from decrypted texts during class initialization.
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
 * Holds only static state and static helpers; the public methods are plain string functions that
 * return null or empty input unchanged.
 */
public class StringTransforms {

    /**
     * Used by applyPatternB when its flag is false; patternC is used when it is true.
     */
    private static final Pattern patternB;
    /**
     * Used by expandMatches and expandPatternD when their flag is false; patternE is used when it
     * is true.
     */
    private static final Pattern patternD;
    private static final Pattern patternE;
    private static final Pattern patternC;
    public static final String textA;
    public static final String textB;
    public static final char charA;
    public static final char charB;
    public static final char charC;

    // key passed with every encrypted string lookup
    private static final long STRING_KEY = Long.reverse(5762274169605251435L);
    /**
     * One slot per encoded index 0 to 12, filled lazily by a() so that each text is decrypted at
     * most once.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertexts read by a(); every slot must be set by initEncodedStrings before the
     * first lookup.
     */
    private static String[] encodedStrings;

    static {
        // Both arrays are sized 13 to match the indexes 0 to 12 that the wrappers pass, and they
        // must exist before initEncodedStrings writes into them.
        decryptedCache = new String[13];
        encodedStrings = new String[13];
        initEncodedStrings();
        // Each of these lookups decrypts through a(), so this order holds: encodedStrings is
        // filled first, then the constants and patterns are derived from it.
        textA = callSiteA(7, STRING_KEY);
        charA = '#';
        charC = '\u00a7';
        charB = '&';
        textB = callSiteB(8, STRING_KEY);
        // If a decrypted text is not a valid regex, compile throws and class initialization fails,
        // so no method of this class can be used.
        patternB = Pattern.compile(callSiteC(9, STRING_KEY));
        patternC = Pattern.compile(callSiteD(10, STRING_KEY));
        patternD = Pattern.compile(callSiteE(11, STRING_KEY));
        patternE = Pattern.compile(callSiteF(12, STRING_KEY));
    }

    public static String transformA(String message) {
        return replaceChars(message, '\u00a7', '&', true, true);
    }

    public static String transformB(String message) {
        return replaceChars(message, '&', '\u00a7', false, true);
    }

    public static String transformC(String message) {
        return replaceChars(message, '&', '\u00a7', true, false);
    }

    public static String transformD(String message) {
        return replaceChars(message, '&', '\u00a7', true, true);
    }

    /**
     * Scans for the marker `from`. When replaceHex is set, it looks for `from` plus '#' plus six
     * characters that are all in the allowed set. When replaceCodes is set, it looks for `from`
     * plus one character from the code set. In each case only the marker is rewritten to `to`. The
     * loop stops one character before the end, so a marker at the very end is never rewritten.
     */
    private static String replaceChars(String message, char from, char to, boolean replaceCodes, boolean replaceHex) {
        // Null and empty input are returned as they are, without a copy.
        if (message != null && !message.isEmpty()) {
            char[] chars = message.toCharArray();
            outer:
            for (int i = 0; i < chars.length - 1; i++) {
                if (chars[i] == from) {
                    char c = chars[i + 1];
                    // '#' followed by six characters that all belong to the allowed set
                    if (replaceHex && c == '#' && chars.length > i + 7) {
                        for (int j = i + 2; j <= i + 7; j++) {
                            char c1 = chars[j];
                            if (callSiteH(3, STRING_KEY).indexOf(c1) == -1) {
                                // When one of the six characters is not allowed, the scan moves to
                                // the next position, and the single-code branch is not tried for
                                // this marker.
                                continue outer;
                            }
                        }
                        chars[i] = to;
                        // Together with the loop's own increment, this moves i past the '#' and
                        // all six characters, so none of them is scanned again.
                        i += 7;
                        continue;
                    }
                    // The hex branch is tried first, so '#' is only treated as a single code if
                    // the hex test did not take it.
                    if (replaceCodes && callSiteIndex(4, STRING_KEY).indexOf(c) > -1) {
                        chars[i] = to;
                        // The code character is lowercased after the set test, so the test sees
                        // the original case. If the set contains 'A', "&A" becomes the `to` marker
                        // followed by 'a'.
                        i++;
                        chars[i] = Character.toLowerCase(chars[i]);
                    }
                }
            }
            return new String(chars);
        }
        return message;
    }

    /**
     * Rewrites each match of patternE (flag true) or patternD (flag false) into a prefix text
     * followed by the six characters of group 1, lowercased and joined with '§'. For example,
     * group 1 of "A1B2C3" becomes the prefix plus "a§1§b§2§c§3". Group 1 must hold at least six
     * characters, or charAt throws.
     */
    public static String expandMatches(String message, boolean flag) {
        if (message != null && !message.isEmpty()) {
            Matcher matcher = (flag ? patternE : patternD).matcher(message);
            // The extra 32 characters of capacity leave room for the text that each match adds.
            StringBuffer sb = new StringBuffer(message.length() + 32);
            while (matcher.find()) {
                // Locale.ROOT keeps the lowercasing independent of the default locale.
                String replacement = matcher.group(1).toLowerCase(Locale.ROOT);
                // appendReplacement copies the text between matches unchanged and then adds the
                // built replacement; appendTail adds whatever follows the last match.
                matcher.appendReplacement(sb, callSiteL(2, STRING_KEY) + replacement.charAt(0) + '\u00a7'
                        + replacement.charAt(1) + '\u00a7' + replacement.charAt(2) + '\u00a7'
                        + replacement.charAt(3) + '\u00a7' + replacement.charAt(4) + '\u00a7'
                        + replacement.charAt(5));
            }
            return matcher.appendTail(sb).toString();
        }
        return message;
    }

    /**
     * Uppercases the first character that is not a space, not part of a marker code, and not
     * inside a '#' sequence, then stops. For example, if 'a' is in the code set, "&a hello" skips
     * the marker, its code and the space, and returns "&a Hello".
     */
    public static String capitalizeFirst(String msg) {
        if (msg != null && !msg.isEmpty()) {
            char[] chars = msg.toCharArray();
            outer:
            for (int i = 0; i < chars.length; i++) {
                switch (chars[i]) {
                    case ' ':
                        // A plain break only leaves the switch, so the scan continues with the
                        // next character.
                        break;
                    case '#': {
                        // Needs at least i + 8 characters. If the input is shorter, the '#' is
                        // passed over and scanning continues after it.
                        int end = i + 7;
                        if (chars.length < end + 1) {
                            break;
                        }
                        for (int j = i + 1; j < end; j++) {
                            char c = chars[j];
                            // The first of the six characters that is not in the allowed set is
                            // uppercased, and the whole scan ends there.
                            if (callSiteM(6, STRING_KEY).indexOf(c) == -1) {
                                chars[j] = Character.toUpperCase(chars[j]);
                                break outer;
                            }
                        }
                        // With the loop's increment, this skips the six characters that all passed
                        // the test.
                        i += 6;
                        break;
                    }
                    case '&':
                    case '\u00a7': {
                        // A marker with nothing after it is skipped.
                        if (chars.length < i + 2) {
                            break;
                        }
                        char c = chars[i + 1];
                        if (c == '#') {
                            // The marker is left alone, so the next iteration reaches the '#' case
                            // for the character that follows.
                            break;
                        }
                        if (callSiteN(5, STRING_KEY).indexOf(c) > -1) {
                            // A valid code character is skipped along with its marker, and the
                            // scan goes on after both.
                            i++;
                            break;
                        }
                        // Any other character after a marker is taken as the first visible
                        // character, so it is uppercased and the scan ends.
                        chars[i + 1] = Character.toUpperCase(c);
                        break outer;
                    }
                    default:
                        chars[i] = Character.toUpperCase(chars[i]);
                        break outer;
                }
            }
            return new String(chars);
        }
        return msg;
    }

    /**
     * Runs the patternB pass first and then the patternD pass, so the second pass sees the output
     * of the first.
     */
    public static String expandPatternBothDefault(String input) {
        return expandPatternDefault(applyPatternBDefault(input));
    }

    public static String applyPatternBDefault(String input) {
        return applyPatternB(input, false);
    }

    public static String applyPatternB(String str, boolean b) {
        // Null or empty input is returned unchanged. Otherwise every match of patternC (b true) or
        // patternB (b false) is replaced with the text at index 0. replaceAll treats '$' and '\'
        // in that text as group references and escapes.
        return str != null && !str.isEmpty() ? (b ? patternC : patternB).matcher(str).replaceAll(callSiteK(0, STRING_KEY)) : str;
    }

    public static String expandPatternD(String str, boolean b) {
        // Same shape as applyPatternB, but with patternE or patternD and the replacement text at
        // index 1.
        return str != null && !str.isEmpty() ? (b ? patternE : patternD).matcher(str).replaceAll(callSiteG(1, STRING_KEY)) : str;
    }

    /**
     * Passes the same flag to both passes, so true selects patternC then patternE, and false
     * selects patternB then patternD.
     */
    public static String expandPatternBoth(String input, boolean flag) {
        return expandPatternD(applyPatternB(input, flag), flag);
    }

    public static String expandPatternDefault(String str) {
        return expandPatternD(str, false);
    }

    // looked up by name from the call site bootstrap
    private static String a(int idx, long key2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key goes through two XORs. The result is spread over eight key bytes,
        // highest byte first.
        key2 = key2 ^ 0x50;
        key2 = key2 ^ 0xB8667A20AE2D706DL;
        // Decryption only happens on the first request for an index; later calls return the cached
        // string. An index outside 0 to 12 throws ArrayIndexOutOfBoundsException.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain either engine is turned into an unchecked exception, so
                // callers see no checked exception from this step.
                throw new RuntimeException(GuiTexts.decrypt("", (byte)89, 68));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by 8 * i drops the i higher bytes, and >>> 56 then keeps the next
                // one. For i = 1 this gives the second-highest byte, and for i = 7 the lowest
                // byte.
                key[i] = (byte) (key2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The eight bytes are wrapped in a DESKeySpec and
            // turned into a key by the factory.
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in a single doFinal call, and read as
            // UTF-8. A wrong key or damaged text surfaces as BadPaddingException or
            // IllegalBlockSizeException.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    /**
     * Builds a MutableCallSite around a static method of this class, found through the given
     * lookup. The method's type comes from a descriptor string and is adapted to the requested
     * call type with asType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringTransforms.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkDescriptors.decryptString("", (byte) 28, 69),
                            StringTransforms.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any failure to find or adapt the method becomes a RuntimeException whose message
            // includes the requested name and type, and which keeps the original exception as its
            // cause.
            throw new RuntimeException(LinkFailureTexts.decodeString("", (byte) 28, 66) + name
                    + LinkFailureDetails.decodeText("", (byte) 28, 67) + type.toString(), e);
        }
    }

    /**
     * Fills encodedStrings from the helper methods of other classes. It must finish before any
     * lookup through a(), which the static initializer ensures by calling it first.
     */
    private static void initEncodedStrings() {
        try {
            long seed = -2988316972738023518L;
            long k = seed ^ 0xB8667A20AE2D706DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (k << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int v = 0; v < 1; ++v) {
                switch (v) {
                    case 0: {
                        // This branch sets all thirteen slots, 0 through 12, which matches the
                        // array size and every index the wrappers use.
                        encodedStrings[0] = StringDecoderC.decryptString("", (byte) 56, 69);
                        encodedStrings[1] = MessageStringDC.decodeText("", (byte)56, 67);
                        encodedStrings[2] = BootstrapTextsB.decrypt("", (byte)56, 68);
                        encodedStrings[3] = EncodedStrings01.decryptString("", (byte)56, 69);
                        encodedStrings[4] = EncodedStrings13.decode("", (byte)56, 65);
                        encodedStrings[5] = BootstrapTextsF.decryptText("", (byte)56, 70);
                        encodedStrings[6] = DescriptorDecoder.decryptText("", (byte)56, 70);
                        encodedStrings[7] = BootstrapTextsH.decryptString("", (byte)56, 69);
                        encodedStrings[8] = BootstrapTextsH.decode("", (byte)56, 65);
                        encodedStrings[9] = DescriptorDecoder.decodeText("", (byte)56, 67);
                        encodedStrings[10] = CipherStringDecryptor.decodeString("", (byte)56, 66);
                        encodedStrings[11] = BootstrapTextsC.decodeString("", (byte)56, 66);
                        encodedStrings[12] = DescriptorDecoder.decodeText("", (byte)56, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = BootstrapTextsB.decryptText("", (byte)56, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = BootstrapTextsE.decode("", (byte)56, 65);
                        encodedStrings[1] = ErrorMessageDecoder.decode("", (byte)56, 65);
                        encodedStrings[2] = BootstrapTextsH.decodeString("", (byte)56, 66);
                        encodedStrings[3] = CaptchaTexts.decodeString("", (byte)56, 66);
                        encodedStrings[4] = BootstrapTextsH.decodeText("", (byte)56, 67);
                        encodedStrings[5] = MessageDecryptor.decryptText("", (byte)56, 70);
                        encodedStrings[6] = BootstrapTextsF.decodeText("", (byte)56, 67);
                        encodedStrings[7] = ArrayDecoder.decryptString("", (byte)56, 69);
                        encodedStrings[8] = BitDecoder.decryptText("", (byte)56, 70);
                        encodedStrings[9] = DescriptorTexts.decodeText("", (byte)56, 67);
                        encodedStrings[10] = BootstrapTextsC.decode("", (byte)56, 65);
                        encodedStrings[11] = BitDecoder.decode("", (byte)56, 65);
                        encodedStrings[12] = BootstrapTextsF.decodeText("", (byte)56, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = GuiTexts.decodeText("", (byte)56, 67);
                        break;
                    }
                }
            }
            return;
        }
        catch (Throwable t) {
            // Any failure is rethrown as it was, without wrapping, so a failure here stops class
            // initialization.
            throw rethrow(t);
        }
    }

    /**
     * Uses an unchecked generic cast to throw any Throwable, including checked ones, without
     * declaring it. The RuntimeException return type only lets callers write `throw rethrow(t)`;
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds, for each slot, either a linked value or the LinkageError from linking it, so later
     * calls reuse the first result instead of linking again. Slot 1 holds the bootstrap handle,
     * and slots 0 and 2 to 13 each hold the call site of one wrapper.
     */
    private static final class CallSiteCache {
        /**
         * Fourteen slots cover the bootstrap handle plus the thirteen wrappers.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot, so when two threads race, the first
            // result wins. Reading back the slot makes both threads use that same entry.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // A cached link failure is thrown again on every use, so a failed link is never
                // retried.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with the lookup, name and type. The result is accepted only
         * if it is a CallSite whose target type equals args[2]. Errors pass through unchanged, and
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                // This check ensures that the later invokeExact with (int, long) returning String
                // matches the target type exactly.
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle that takes at least two parameters with a Lookup first. It invokes the
         * handle and passes the result through MethodHandles.identity for the class in args[2],
         * which casts the result to that class. A failed cast is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective lookup failures to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other to IncompatibleClassChangeError. If the cause is already
         * a LinkageError, that cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The new error's cause is the underlying cause when there is one, and the exception
            // itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow(). It lets the wrappers pass on any exception from
         * invokeExact unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Links its call site in slot 0 on first use and then invokes its target with the index and
     * key. The other callSite wrappers follow this exact pattern, each with its own slot from 2 to
     * 13.
     */
    private static String callSiteA(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        0,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                // Storing the failure means every later call throws the same LinkageError without
                // linking again.
                cache = CallSiteCache.keep(0, null, linkage);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) returning String, so
            // the cast to String and the argument types must not change.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    /**
     * Finds the bootstrap method once and caches the handle in slot 1, which every wrapper shares.
     * A lookup failure is cached as a LinkageError.
     */
    private static MethodHandle _callSiteBootstrapA() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                StringTransforms.class,
                                "",
                                _callSiteBootstrapMethodTypeA()
                        ),
                        null
                );
            } catch (ReflectiveOperationException exception) {
                // A ReflectiveOperationException is converted by failure() so that later calls get
                // a matching LinkageError.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(1, null, linkage);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType _callSiteBootstrapMethodTypeA() {
        // Matches the signature of bootstrap(): a Lookup, a String and a MethodType, returning
        // Object.
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType _calSiteMethodTypeA() {
        // The call type every wrapper asks for; site() requires the linked target to have exactly
        // this type.
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String callSiteB(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        2,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(2, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    private static String callSiteC(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        3,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(3, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    private static String callSiteD(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        4,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(4, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    private static String callSiteE(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        5,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(5, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    private static String callSiteF(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        6,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(6, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    private static String callSiteG(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        7,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(7, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    /**
     * Its text is the set that replaceChars uses to check each of the six characters after a
     * marker and '#'.
     */
    private static String callSiteH(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        8,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(8, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    /**
     * Its text is the code set that replaceChars uses for a marker followed by one character.
     */
    private static String callSiteIndex(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        9,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(9, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    /**
     * Supplies the replacement text for applyPatternB.
     */
    private static String callSiteK(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        10,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(10, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    /**
     * Supplies the prefix that expandMatches puts before each expanded six-character group.
     */
    private static String callSiteL(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        11,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(11, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    /**
     * Its text is the set that capitalizeFirst uses to check the six characters after '#'.
     */
    private static String callSiteM(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        12,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(12, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

    /**
     * Its text is the code set that capitalizeFirst uses to skip a marker and its code character.
     */
    private static String callSiteN(int a, long b) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                        13,
                        CallSiteCache.site(
                                _callSiteBootstrapA(),
                                MethodHandles.lookup(),
                                "",
                                _calSiteMethodTypeA()
                        ),
                        null
                );
            } catch (LinkageError linkage) {
                cache = CallSiteCache.keep(13, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable exception) {
            throw CallSiteCache.pass(exception);
        }
    }

}
