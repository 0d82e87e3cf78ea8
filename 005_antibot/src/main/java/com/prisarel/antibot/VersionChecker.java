/*
 * Resolves the version string of the Netty library found on the class path, exposes a shared
 * ByteBufAllocator, and parses that version into an int array that isNewVersion and isOldVersion
 * compare against thresholds. Every string constant is fetched at runtime through a linkStringN
 * method: it lazily links a MutableCallSite through the bootstrap c, and the site's target a
 * decrypts one Base64 entry of encodedStrings and caches it in decodedStrings. Link results,
 * failures included, are cached per slot in CallSiteLinkage.cells, so each site is linked at most
 * once. The static initializer must set the numeric fields, size both tables and run
 * initDecodeTables before it calls linkString0, linkString1 or linkString2.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.Version;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static, and class initialization does the heavy work once: numeric operands, the
 * encoded-string table, the version string and the allocator. The first call to any public method
 * pays that cost.
 */
public class VersionChecker {

    /**
     * Parses the version on every call and returns a flag-derived boolean; a null parse result
     * takes the false-flag branch.
     */
    public static boolean isNewVersion() {
        int[] version = parseVersionParts();
        // The ternary binds looser than the && chain, so the whole conjunction is its condition;
        // the leading null test short-circuits before any indexing, and both outcomes test only
        // bit 0 of their flag field.
        return version != null && version[equalsIndexA] == equalsValueB && version[limitC] < limitE
                && version[compareLimitB] < limitB ? (trueFlagC & 1) != 0 : (falseFlagC & 1) != 0;
    }

    // Bootstrap for the string call sites; its name is looked up reflectively in linkHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Binds the call site to the static target through the caller's lookup, then asType
            // adapts that handle to the requested type so the later invokeExact calls match
            // exactly.
            return new MutableCallSite(lookup.findStatic(VersionChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0455\u0477\u0479\u0459\u047d\u049c\u0494\u04aa\u0496\u0465\u04a3\u0499\u04a7\u04a1\u046a\u048f\u04b1\u04b0\u04a8\u04ae\u04a8\u047d",
                    (byte) 40, 67), VersionChecker.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // The wrapping RuntimeException is not an Error, so CallSiteLinkage.site rewraps it as
            // a BootstrapMethodError, which linkStringN then catches as a LinkageError and caches.
            throw new RuntimeException(MessageDecoder.unmask("\u0132\u013f\u013e\u0101\u0141\u013d\u0138\u0141\u014c\u013b\u0108\u013b\u0149\u0150\u0146\u0140\u014e\u0154\u0110\u0485\u0489\u048a\u04a2\u049f\u049a\u04aa\u04af\u0124",
                    (byte) 40, 66) + name
                    + GlyphDecoder.decode("\u051e", (byte) 40, 70) + type.toString(), exception);
        }
    }

    /**
     * Immutable holder for one link outcome: either a value or the LinkageError raised while
     * producing it, never replaced once stored in cells.
     */
    private static final class CallSiteLinkage {

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Rethrows the cached error rather than retrying, so a failed link fails with the same
         * error on every later use.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and checks that it produced a CallSite
         * whose target type equals the requested type.
         */
        static Object site(MethodHandle target,
                           Object... args) {
            try {
                Object value = target.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by the caller; a mismatch here would otherwise
                // surface later as a confusing invokeExact failure.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap whose first parameter must be a Lookup and which takes at least two
         * parameters; its result is passed through an identity handle for the class in args[2],
         * which casts it to that type or throws.
         */
        static Object constant(MethodHandle target,
                               Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError so it can be cached
         * and rethrown like a JVM linkage failure.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is, keeping the original error
            // type.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Generic erasure makes the cast unchecked, so any Throwable, checked ones included,
         * propagates unwrapped; the RuntimeException return type only lets callers write throw
         * pass(t), and the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }

        /**
         * Seven slots: slot 1 holds the bootstrap handle, and slots 0 and 2 through 6 each hold
         * the call site of one linkStringN method.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        /**
         * compareAndSet stores only into an empty slot, and the method then reads the slot back,
         * so threads that race to link the same slot all use the first stored outcome.
         */
        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

    }

    public static String getVersionString() {
        return versionString;
    }

    /**
     * Without a parsed version the result comes from falseFlagA; otherwise the checks run in a
     * fixed order and the first matching one decides.
     */
    public static boolean isOldVersion() {
        int[] version = parseVersionParts();
        if (version == null) {
            return falseFlagA != 0;
        }

        // Order matters: the upper-bound test on slotIndexF wins over the lower-bound tests below
        // it, even if those would also match.
        if (version[slotIndexF] > thresholdA) {
            return trueFlagA != 0;
        } else if (version[slotIndexD] < thresholdB) {
            return trueFlagD != 0;
        } else if (version[slotIndexE] < thresholdC) {
            return falseFlagD != 0;
        }
        // Same precedence as in isNewVersion: the && pair is the ternary's condition, and only bit
        // 0 of the chosen flag counts.
        return version[equalsTarget] == equalsValue && version[equalsTargetB] < limitD ? (trueFlagE & 1) != 0 : (falseFlagE & 1) != 0;
    }

    public static ByteBufAllocator getAllocator() {
        return allocator;
    }

    // Call site target; found by its name "a" in c().
    private static String a(int id,
                            long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key mixes the caller's long with two constants; the same id must always
        // come with the same key, because only the first decryption of each id is cached.
        long desKey = key ^ 15L ^ 0x595a5d236d25c401L;
        // Decrypts lazily: the cipher is built only on the first request for an id, and later
        // calls return the cached string.
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Algorithm names come from byte arrays; a provider lacking them causes a
                // RuntimeException, with the original exception dropped.
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(LabelDecoder.unmask("\u04cf\u04dc\u04db\u049e\u04de\u04da\u04d5\u04de\u04e9\u04d8\u04a5\u04d8\u04e6\u04ed\u04e3\u04dd\u04eb\u04f1\u04ad\u0822\u0826\u0827\u083f\u083c\u0837\u0847\u084c",
                        (byte) 61, 68));
            }
            // Splits the 64-bit key into 8 big-endian bytes: for j = 2, shifting left by 16 drops
            // the top two bytes, and >>> 56 then keeps what was the third-highest byte.
            byte[] md = new byte[8];
            md[0] = (byte) (desKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                md[j] = (byte) (desKey << 8 * j >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes and the key passes through
            // DESKeySpec.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(md)), new IvParameterSpec(new byte[8]));
            // encodedStrings[id] must be non-null Base64 for this id; the decrypted bytes are read
            // as UTF-8.
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    /**
     * Fills encodedStrings; any failure, checked or not, is rethrown unwrapped and so aborts class
     * initialization.
     */
    private static void initDecodeTables() {
        try {
            cipherKeyBits = 6054409227361784990L;
            long secretKeyRaw = cipherKeyBits ^ 0x595a5d236d25c401L;
            Cipher cipher1 = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103},
                    StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyDataRaw = new byte[8];
            keyDataRaw[0] = (byte) (secretKeyRaw >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyDataRaw[k] = (byte) (secretKeyRaw << 8 * k >>> 56);
            }
            cipher1.init(2, keyFactory.generateSecret(new DESKeySpec(keyDataRaw)), new IvParameterSpec(new byte[8]));
            // With length 1 the loop runs only for x = 0, so case 0 is the branch that fills
            // entries 0 through 5.
            int length = 1;
            for (int x = 0; x < length; ++x) {
                switch (x) {
                    case 0: {
                        // Each entry comes from a helper decoder given a char string and two small
                        // arguments; entries later requested through a() must come out as valid
                        // Base64.
                        encodedStrings[0] = TextDecoder.decode("\u0538\u051b\u0517\u04f8\u050b\u053c\u04f5\u050e\u0534\u0533\u0541\u0508",
                                (byte) 89, 67);
                        encodedStrings[1] = StringUnmasker.decode("\u0557\u055e\u055f\u0589\u0581\u0552\u0582\u0582\u0555\u0586\u0578\u055d",
                                (byte) 89, 69);
                        encodedStrings[2] = CharDecoder.decode("\u0568\u0586\u054f\u056a\u056f\u055e\u056f\u0547\u0593\u0595\u0567\u056a\u0584\u058e\u058a\u056f\u059d\u056f\u057e\u056c\u057f\u057e\u058e\u0591\u059f\u059f\u0590\u0587\u0564\u057d\u0567\u0589",
                                (byte) 89, 69);
                        encodedStrings[3] = SymbolDecoder.decode("\u0585\u054d\u0586\u0572\u054d\u0588\u0587\u0550\u056a\u0597\u054f\u055d",
                                (byte) 89, 70);
                        encodedStrings[4] = LiteralDecoder.decode("\u0514\u0506\u0526\u050d\u052e\u051c\u052f\u052a\u050e\u0520\u0514\u0518\u0541\u0513\u0506\u0512\u051f\u054a\u0544\u052b\u0539\u051c\u0505\u050d\u050a\u0544\u052e\u050b\u0553\u054e\u0511\u0535\u0512\u0533\u0512\u0537\u054a\u053b\u0516\u055c\u054b\u053a\u052f\u053b\u0517\u053b\u0553\u0520\u0534\u054a\u0524\u0522\u0528\u056a\u054d\u054a\u054c\u052c\u0562\u0565\u0561\u0550\u0544\u0573\u0564\u057a\u0549\u0577\u0578\u0571\u0559\u055c\u053b\u0572\u0554\u057e\u056f\u0545\u0545\u0561\u0586\u0554\u056b\u0549\u056c\u058c\u0553\u0554",
                                (byte) 89, 68);
                        encodedStrings[5] = StringUnmasker.unmask("\u01a9\u018c\u0188\u0169\u017c\u01ad\u0166\u017f\u01a5\u01a4\u01b2\u0179",
                                (byte) 89, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageDecoder.decode("\u0181\u015d\u01a6\u0185\u01a3\u0161\u0184\u01ae\u0192\u018c\u019d\u0185\u01b3\u0197\u0189\u01b0\u01b9\u0178\u018a\u019c\u019a\u01ad\u0184\u0185",
                                (byte) 89, 65);
                        encodedStrings[1] = TokenDecoder.decode("\u0556\u0582\u0566\u0592\u0592\u056b\u055d\u0568\u054e\u0552\u054f\u055d",
                                (byte) 89, 69);
                        encodedStrings[2] = PhraseDecoder.decode("\u0568\u0586\u054f\u056a\u056f\u055e\u056f\u0547\u0593\u0595\u0567\u056a\u0584\u058e\u058a\u056f\u059d\u056f\u057e\u056c\u057f\u0581\u0561\u057d\u0576\u057a\u0560\u0591\u059f\u058c\u0563\u0566\u059d\u057b\u0568\u056a\u056b\u0593\u057d\u0588\u0574\u0595\u05b2\u057d",
                                (byte) 89, 70);
                        encodedStrings[3] = WordDecoder.decode("\u0585\u0589\u0579\u055f\u055b\u0553\u0567\u0584\u054d\u0571\u056b\u0592\u0594\u0555\u058d\u0592\u058e\u057c\u059c\u056c\u0582\u056b\u0568\u0569",
                                (byte) 89, 69);
                        encodedStrings[4] = ConstantDecoder.decode("\u0514\u0506\u0526\u050d\u052e\u051c\u052f\u052a\u050e\u0520\u0514\u0518\u0541\u0513\u0506\u0512\u051f\u054a\u0544\u052b\u0539\u051c\u0505\u050d\u050a\u0544\u052e\u050b\u0553\u054e\u0511\u0535\u0512\u0533\u0512\u0537\u054a\u053b\u0516\u055c\u054b\u053a\u052f\u053b\u0517\u053b\u0553\u0520\u0534\u054a\u0524\u0522\u0528\u056a\u054d\u054a\u054c\u052c\u0562\u0565\u0561\u0550\u0544\u0573\u0564\u057a\u0549\u0577\u0578\u0571\u0559\u055c\u053b\u0572\u0553\u0564\u053b\u0565\u055a\u0552\u0563\u0560\u0589\u0559\u054c\u0556\u0553\u0554",
                                (byte) 89, 67);
                        encodedStrings[5] = ValueDecoder.decode("\u0185\u0187\u01a1\u018d\u017f\u01ab\u01a4\u01a8\u01a8\u01a8\u019d\u018b\u0173\u0169\u01ac\u01b1\u01a5\u0174\u01b7\u0187\u01bd\u01bd\u0184\u0185",
                                (byte) 89, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EntryDecoder.decode("\u054b\u054f\u0559\u0559\u057e\u0581\u054c\u058d\u0574\u0585\u056c\u055d",
                                (byte) 89, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = LabelDecoder.decode("\u019c\u0198\u0165\u0167\u018f\u01ad\u01a7\u0182\u018e\u01a0\u016b\u01ac\u0190\u0194\u0197\u0173\u0192\u01ae\u018e\u017d\u018a\u01b7\u01af\u01ab\u017c\u018f\u01b0\u017e\u01ae\u01af\u01c7\u0187",
                                (byte) 89, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrowUnchecked hides the checked crypto exceptions from the compiler, so this
            // method needs no throws clause.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Returns a new array each call, or null when there is no version string, the split gives too
     * few parts, or a part fails to parse.
     */
    @Nullable
    public static int[] parseVersionParts() {
        if (versionString == null) {
            return null;
        }

        // A version string equal to this decoded constant skips parsing and gets a fixed array.
        if (linkString3(keyMaskInt & keyMaskA, longKeyA).equals(versionString)) {
            int[] array = new int[arrayLengthA];
            array[slotIndexH] = slotValueA;
            array[slotIndexB] = slotValueB;
            array[slotIndexG] = slotValueC;
            return array;
        } else {
            // String.split treats the decoded separator as a regular expression, so regex
            // metacharacters in it keep their special meaning.
            String[] pattern = versionString.split(linkString4(splitKeyIndex & splitMaskB, splitPatternKey));
            // partIndexA to partIndexC must stay below minPartCount, or this length check would
            // not protect the lookups that follow.
            if (pattern.length >= minPartCount) {
                Integer major = NumberParser.parseIntOrNull(pattern[partIndexA]);
                Integer minor = NumberParser.parseIntOrNull(pattern[partIndexB]);
                Integer patch = NumberParser.parseIntOrNull(pattern[partIndexC]);
                // A null from NumberParser counts as unparsable; the whole version string is
                // logged with the decoded prefix, and the method falls through to return null.
                if (major == null || minor == null || patch == null) {
                    Logger2.debug(linkString5(stringKeyIntA, xorKeyLong ^ maskLong) + versionString, new Object[zeroOffset]);
                } else {
                    // parsedArraySize must exceed slotIndexA, slotIndexC and slotIndexI, or these
                    // stores throw ArrayIndexOutOfBoundsException.
                    int[] a = new int[parsedArraySize];
                    a[slotIndexA] = major;
                    a[slotIndexC] = minor;
                    a[slotIndexI] = patch;
                    return a;
                }
            }
        }

        return null;
    }

    /**
     * Every numeric field below is assigned during class initialization and is afterwards only
     * read: as a mask, key, array index, threshold or flag, where flags count as true when
     * non-zero or when bit 0 is set.
     */
    private static final int keyMaskA;
    private static int keyMaskB;
    private static int keyMaskInt;
    private static int intKeyC;
    private static int intKeyD;
    private static int intKeyE;
    private static int intKeyF;
    private static long longKeyA;
    private static long longKeyB;
    private static long longKeyC;
    private static int arrayLengthA;
    private static int slotIndexH;
    private static int slotValueA;
    private static int slotIndexB;
    private static int slotValueB;
    private static int slotIndexG;
    private static int slotValueC;
    private static int trueFlagA;
    private static int slotIndexD;
    private static int slotIndexF;
    private static int stringKeyIntA;
    private static long xorKeyLong;
    private static long maskLong;
    private static int falseFlagA;
    private static int slotIndexE;
    private static int thresholdA;
    private static int thresholdB;
    private static int trueFlagD;
    private static int thresholdC;
    private static int falseFlagD;
    private static int equalsTarget;
    private static int equalsValue;
    private static int equalsTargetB;
    private static int limitD;
    private static int trueFlagE;
    private static int falseFlagE;
    private static int trueFlagC;
    private static int falseFlagC;
    private static int stringTableSize;
    private static int encodedTableSize;
    private static int splitKeyIndex;
    private static int splitMaskB;
    private static long splitPatternKey;
    private static int minPartCount;
    private static int partIndexA;
    private static int partIndexB;
    private static int partIndexC;
    private static int parsedArraySize;
    private static int slotIndexA;
    private static int slotIndexC;
    private static int slotIndexI;
    private static int zeroCount;
    private static int zeroOffset;
    private static long cipherKeyBits;
    private static long longKeyD;
    /**
     * Cache of decrypted strings, indexed by the id passed to a(); a null entry means not yet
     * decrypted.
     */
    private static String[] decodedStrings;
    /**
     * Encoded inputs for a(), written once by initDecodeTables.
     */
    private static String[] encodedStrings;
    private static int equalsIndexA;
    private static int equalsValueB;
    private static int limitC;
    private static int compareLimitB;
    private static int limitB;
    private static int limitE;
    /**
     * Null only if a linkString fallback returned null; parseVersionParts treats that as no
     * version.
     */
    private static final String versionString;
    /**
     * Set once to Netty's default allocator, or to the allocator of an unpooled buffer when that
     * field is missing.
     */
    private static final ByteBufAllocator allocator;

    static {
        // x >>> n | x << -n rotates an int right by n, and ~n + 1 equals -n; shift distances use
        // only their low five bits, so 241 acts as 17, and & ~0 leaves the value unchanged.
        keyMaskA = (-1 >>> 241 | -1 << -241) & ~0;
        intKeyC = 262144 >>> 80 | 262144 << ~80 + 1;
        // Long.reverse reverses all 64 bits; the long rotations further down likewise use shift
        // distances modulo 64.
        longKeyA = Long.reverse(-8563315850480082902L);
        intKeyD = -1 >>> 65 | -1 << -65;
        keyMaskInt = Integer.reverse(0);
        arrayLengthA = Integer.reverse(-1073741824);
        longKeyB = Long.reverse(-8563315850480082902L);
        slotIndexH = 0 >>> 213 | 0 << ~213 + 1;
        slotValueA = Integer.reverse(536870912);
        slotIndexB = Integer.reverse(Integer.MIN_VALUE);
        zeroCount = 0 >>> 175 | 0 << ~175 + 1;
        slotValueB = Integer.reverse(0);
        slotIndexG = 32 >>> 100 | 32 << ~100 + 1;
        slotValueC = (0 >>> 149 | 0 << ~149 + 1) & ~0;
        splitKeyIndex = Integer.reverse(Integer.MIN_VALUE);
        splitMaskB = (-1 >>> 218 | -1 << ~218 + 1) & ~0;
        splitPatternKey = Long.reverse(-8563315850480082902L);
        minPartCount = Integer.reverse(-1073741824);
        partIndexA = Integer.reverse(0);
        partIndexB = 524288 >>> 115 | 524288 << -115;
        partIndexC = Integer.reverse(1073741824);
        parsedArraySize = (6291456 >>> 53 | 6291456 << ~53 + 1) & ~0;
        slotIndexA = (0 >>> 246 | 0 << ~246 + 1) & ~0;
        slotIndexC = (268435456 >>> 124 | 268435456 << ~124 + 1) & ~0;
        slotIndexI = Integer.reverse(1073741824);
        stringKeyIntA = Integer.reverse(1073741824);
        xorKeyLong = Long.reverse(8730506718622621738L);
        maskLong = Long.reverse(-1152921504606846976L);
        zeroOffset = Integer.reverse(0);
        trueFlagA = 0 >>> 165 | 0 << ~165 + 1;
        falseFlagA = Integer.reverse(0);
        slotIndexF = Integer.reverse(0);
        thresholdA = (128 >>> 229 | 128 << -229) & ~0;
        slotIndexD = Integer.reverse(0);
        thresholdB = (134217728 >>> 153 | 134217728 << -153) & ~0;
        trueFlagD = (Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127) & ~0;
        slotIndexE = Integer.reverse(Integer.MIN_VALUE);
        thresholdC = Integer.reverse(Integer.MIN_VALUE);
        falseFlagD = 1 >>> 96 | 1 << ~96 + 1;
        equalsTarget = (268435456 >>> 124 | 268435456 << -124) & ~0;
        equalsValue = 2 >>> 1 | 2 << -1;
        equalsTargetB = Integer.reverse(1073741824);
        limitD = 6272 >>> 7 | 6272 << ~7 + 1;
        trueFlagE = Integer.reverse(Integer.MIN_VALUE);
        falseFlagE = (0 >>> 224 | 0 << -224) & ~0;
        equalsIndexA = Integer.reverse(0);
        equalsValueB = Integer.reverse(536870912);
        limitC = Integer.reverse(Integer.MIN_VALUE);
        limitE = Integer.reverse(Integer.MIN_VALUE);
        compareLimitB = Integer.reverse(1073741824);
        limitB = 17920 >>> 73 | 17920 << ~73 + 1;
        trueFlagC = Integer.reverse(Integer.MIN_VALUE);
        falseFlagC = 0 >>> 75 | 0 << -75;
        stringTableSize = 201326592 >>> 153 | 201326592 << -153;
        encodedTableSize = Integer.reverse(1610612736);
        intKeyE = Integer.reverse(-1073741824);
        keyMaskB = Integer.reverse(-1);
        longKeyC = Long.reverse(-8563315850480082902L);
        longKeyD = Long.reverse(-8563315850480082902L);
        intKeyF = Integer.reverse(-1610612736);
        // Both tables must exist before initDecodeTables writes encodedStrings and before any
        // linkString call reads them.
        decodedStrings = new String[stringTableSize];
        encodedStrings = new String[encodedTableSize];
        initDecodeTables();
        String version;
        try {
            // Version.identify reports the Netty artifacts visible to that class loader; the
            // version used is whichever entry the map's iterator returns first.
            Map<String, Version> versionMap = Version.identify(Version.class.getClassLoader());
            if (!versionMap.isEmpty()) {
                version = versionMap.values().iterator().next().artifactVersion();
            } else {
                // An empty map falls back to a decoded constant.
                version = linkString0(intKeyE & keyMaskB, longKeyC);
            }
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError means Netty's Version class could not be loaded, so a warning
            // is logged and another decoded constant becomes the version.
            Logger2.warn(linkString1(intKeyC & intKeyD, longKeyB), new Object[zeroCount]);
            version = linkString2(intKeyF, longKeyD);
        }
        versionString = version;
        ByteBufAllocator alloc;
        try {
            alloc = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError ignored) {
            ByteBuf buf = Unpooled.buffer();
            alloc = buf.alloc();
            // Releasing the probe buffer frees its memory while the allocator reference stays
            // usable.
            buf.release();
        }
        allocator = alloc;
    }

    /**
     * Same unchecked-throw technique as CallSiteLinkage.pass; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable checkedException) throws T {
        throw (T) checkedException;
    }

    /**
     * Links its call site on first use in cell slot 0, caching a link failure too, then calls the
     * site's current target with the given id and key.
     */
    private static String linkString0(int decodeIndex,
                                      long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The name argument reaches c only for its error message; the type (int, long)
                // String is what site() checks the target against.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "\u3e80", linkStringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call-site type to match exactly, so the (String) cast and the
            // int and long argument types must stay as written, or a WrongMethodTypeException
            // follows.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeIndex, key);
        } catch (Throwable throwable) {
            // Failures from the target, including the checked exceptions a() declares, propagate
            // unwrapped.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same scheme as linkString0, using slot 2.
     */
    private static String linkString1(int decodeIndex,
                                      long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "\u3e83", linkStringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeIndex, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Finds the bootstrap c once and caches it in slot 1; later calls reuse the handle or rethrow
     * the cached failure.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VersionChecker.class,
                        "c", linkBootstrapType()), null);
            } catch (NoSuchMethodException
                     | IllegalAccessException noSuchMethodIllegalAccess) {
                // Reflective failures become LinkageErrors so they can be stored and rethrown like
                // the other cached outcomes.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(noSuchMethodIllegalAccess));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType) Object, matching the signature of c exactly as findStatic
     * requires.
     */
    private static MethodType linkBootstrapType() {
        Class[] bootstrapParams = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType methodType = MethodType.methodType(Object.class, bootstrapParams);

        return methodType;
    }

    /**
     * (int, long) String, the type of a() and of every string call site.
     */
    private static MethodType linkStringType() {
        Class[] stringParams = new Class[]{int.class, long.class};
        MethodType methodType = MethodType.methodType(String.class, stringParams);

        return methodType;
    }

    /**
     * Same scheme as linkString0, using slot 3.
     */
    private static String linkString2(int decodeIndex,
                                      long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "\u3e86", linkStringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeIndex, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same scheme as linkString0, using slot 4; it shares linkString0's name argument but keeps a
     * separate call site.
     */
    private static String linkString3(int decodeIndex,
                                      long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "\u3e80", linkStringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeIndex, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same scheme as linkString0, using slot 5; its result serves as the split regex in
     * parseVersionParts.
     */
    private static String linkString4(int decodeIndex,
                                      long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "\u3e83", linkStringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeIndex, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same scheme as linkString0, using slot 6; its result is the prefix of the parse-failure
     * debug message.
     */
    private static String linkString5(int decodeIndex,
                                      long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(),
                        "\u3e86", linkStringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeIndex, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
