/*
 * Provides an abstract base for a captcha tag value whose text properties come from an eight-slot
 * encrypted string table that is decrypted on first use. The static block derives its int and long
 * constants from bit rotations and reversals, sizes the two string arrays, fills the encoded
 * table, and only then publishes the TAG_ constants and shared instances, so it must finish before
 * any text getter runs. Each text getter passes a slot number and a long key to a resolveText
 * method. That method links a call site once through bootstrap and then invokes the decrypting
 * method a, which derives a DESKeySpec from the key, decrypts the Base64 entry and caches the
 * plaintext in decodedStrings. Linking outcomes, failures included, are kept per call site in
 * CallSiteLinkage.cells so later calls reuse them. Subclasses supply getPrefix and write.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.CaseTextDecoderC;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderH2;

import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class CaptchaCode2 {

    /**
     * Shared instance created last in the static block, after the tag constants and the empty list
     * and compound are set.
     */
    public static final Tag DEFAULT_REGISTRY;
    /**
     * Each TAG_ constant is copied from a private field computed earlier in the static block; for
     * example TAG_BYTE comes from Integer.reverse(Integer.MIN_VALUE), which moves the top bit to
     * bit 0 and gives 1.
     */
    public static final int TAG_LIST;
    public static final int TAG_LONG;
    public static final int TAG_STRING;
    public static final int TAG_DOUBLE;
    public static final int TAG_COMPOUND;
    public static final int TAG_INT_ARRAY;
    public static final int TAG_LONG_ARRAY;
    public static final int TAG_SHORT;
    public static final int TAG_BYTE_ARRAY;
    public static final int TAG_INT;
    public static final int TAG_BYTE;
    public static final int TAG_END;
    public static final int TAG_FLOAT;
    /**
     * getRegistry and getCodec hand out these same two objects on every call and from every
     * instance, rather than new ones.
     */
    private static final ListTag emptyRegistry;
    private static final CompoundTag defaultCodec;

    private static long labelLong;
    private static int joinRetryCount;
    private static int shortValue;
    private static int writeOffset;
    private static int secondFlag;
    private static int byteCount;
    private static long keyLong;
    private static int attemptCount;
    private static int wideFlag;
    private static int cipherSeed2;
    private static long hashLong;
    private static int intCount;
    private static int indexOne;
    private static int endTypeValue;
    /**
     * Base64 ciphertexts indexed by the slot number that the resolveText callers pass as their int
     * argument; the static block sizes it to divisorThreshold, which is 8.
     */
    private static String[] encodedStrings;
    private static int argCount;
    private static int visibleFlag;
    private static int answerIndex;
    private static int animatedFlag;
    private static long saltLong;
    private static int noisyFlag;
    private static int height;
    private static long blurLong;
    private static int byteTypeValue;
    private static int hashIndex;
    private static long suffixLong;
    private static int stringTypeValue;
    private static int suffixIndex;
    private static int caseSensitiveFlag;
    private static int textCapacity;
    private static long bitsLong;
    private static int failTextIndex;
    private static int longCount;
    private static long valueLong;
    private static int listTypeValue;
    private static int addressLimit;
    private static int doubleTypeValue;
    private static long maskLong;
    private static long noiseLong;
    private static long seedBits;
    private static int cachedFlag;
    private static int shortTypeValue;
    private static int width;
    private static int joinAllowedFlag;
    private static int intArrayTypeValue;
    private static int initialMask;
    private static int lockedFlag;
    private static int labelIndex;
    private static int emptyListType;
    private static long seedLong;
    private static int floatTypeValue;
    /**
     * Plaintext cache filled lazily by a; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int pingCountLimit;
    private static int pendingChain;
    private static int digitsDecimal;
    private static int enabledFlag;
    private static int divisorThreshold;
    private static long cutoffTimeHigh;

    static {
        // Each value below comes from Integer.reverse, Long.reverse, or x >>> n | x << -n (also
        // written with ~n + 1, which equals -n), a right rotation by n mod 32 for ints; the
        // trailing &= ~0 leaves a value unchanged.
        pendingChain = Integer.reverse(0);
        enabledFlag = 0 >>> 107 | 0 << -107;
        cachedFlag = Integer.reverse(0);
        // Rotating 268435456 (2^28) right by 112 mod 32 = 16 gives 4096, the initial StringBuilder
        // capacity used by buildText.
        textCapacity = 268435456 >>> 112 | 268435456 << ~112 + 1;
        cipherSeed2 = Integer.reverse(0);
        valueLong = Long.reverse(-4423868696334948863L);
        // 1342177280 rotated right by 187 mod 32 = 27 gives 10, the char code appendPrefixSuffix
        // writes after the suffix.
        secondFlag = 1342177280 >>> 187 | 1342177280 << -187;
        suffixIndex = (67108864 >>> 58 | 67108864 << -58);
        suffixIndex &= ~0;
        labelLong = Long.reverse(-4423868696334948863L);
        noisyFlag = (0 >>> 137 | 0 << -137);
        noisyFlag &= ~0;
        labelIndex = Integer.reverse(1073741824);
        keyLong = Long.reverse(-9035554714762336767L);
        maskLong = Long.reverse(4611686018427387904L);
        animatedFlag = Integer.reverse(0);
        height = (0 >>> 232 | 0 << ~232 + 1);
        height &= ~0;
        shortValue = Integer.reverse(0);
        width = (0 >>> 172 | 0 << -172);
        width &= ~0;
        answerIndex = 384 >>> 167 | 384 << -167;
        suffixLong = Long.reverse(-4423868696334948863L);
        byteCount = Integer.reverse(0);
        intCount = Integer.reverse(0);
        longCount = Integer.reverse(0);
        visibleFlag = (0 >>> 244 | 0 << ~244 + 1);
        visibleFlag &= ~0;
        caseSensitiveFlag = 0 >>> 67 | 0 << ~67 + 1;
        wideFlag = Integer.reverse(0);
        lockedFlag = Integer.reverse(0);
        attemptCount = Integer.reverse(0);
        initialMask = Integer.reverse(536870912);
        // Rotating -1 leaves -1, so indexOne is all ones and initialMask & indexOne in fromName
        // equals initialMask.
        indexOne = (-1 >>> 226 | -1 << -226);
        indexOne &= ~0;
        seedBits = Long.reverse(-4423868696334948863L);
        failTextIndex = (167772160 >>> 25 | 167772160 << -25);
        failTextIndex &= ~0;
        cutoffTimeHigh = Long.reverse(-9035554714762336767L);
        bitsLong = Long.reverse(4611686018427387904L);
        joinAllowedFlag = -2147483647 >>> 254 | -2147483647 << ~254 + 1;
        hashLong = Long.reverse(-9035554714762336767L);
        saltLong = Long.reverse(4611686018427387904L);
        // ~0 + 1 is 0, so both shifts are by 0 and this is 7 | 7 = 7, the slot fromIndex reads.
        addressLimit = 7 >>> 0 | 7 << ~0 + 1;
        noiseLong = Long.reverse(-9035554714762336767L);
        blurLong = Long.reverse(4611686018427387904L);
        // 2 rotated right by 30 gives 8, the length of decodedStrings.
        argCount = (2 >>> 30 | 2 << ~30 + 1);
        argCount &= ~0;
        // ~32 + 1 is -32, and int shift counts use only their low five bits, so both shifts are by
        // 0 and the value stays 8.
        divisorThreshold = 8 >>> 32 | 8 << ~32 + 1;
        listTypeValue = 36864 >>> 44 | 36864 << -44;
        digitsDecimal = (32768 >>> 13 | 32768 << -13);
        digitsDecimal &= ~0;
        stringTypeValue = Integer.reverse(268435456);
        doubleTypeValue = Integer.reverse(1610612736);
        writeOffset = (40 >>> 162 | 40 << -162);
        writeOffset &= ~0;
        intArrayTypeValue = Integer.reverse(-805306368);
        hashIndex = Integer.reverse(805306368);
        shortTypeValue = Integer.reverse(1073741824);
        pingCountLimit = (112 >>> 196 | 112 << -196);
        pingCountLimit &= ~0;
        joinRetryCount = 24576 >>> 173 | 24576 << ~173 + 1;
        byteTypeValue = Integer.reverse(Integer.MIN_VALUE);
        endTypeValue = (0 >>> 117 | 0 << ~117 + 1);
        endTypeValue &= ~0;
        floatTypeValue = Integer.reverse(-1610612736);
        emptyListType = Integer.reverse(0);
        // Both arrays must exist before initTable runs, since it writes encodedStrings[0] to [7]
        // and a indexes decodedStrings by the same slot.
        decodedStrings = new String[argCount];
        encodedStrings = new String[divisorThreshold];
        initTable();
        // Publishing the TAG_ constants after initTable means every field they copy has already
        // been assigned.
        TAG_LIST = listTypeValue;
        TAG_LONG = digitsDecimal;
        TAG_STRING = stringTypeValue;
        TAG_DOUBLE = doubleTypeValue;
        TAG_COMPOUND = writeOffset;
        TAG_INT_ARRAY = intArrayTypeValue;
        TAG_LONG_ARRAY = hashIndex;
        TAG_SHORT = shortTypeValue;
        TAG_BYTE_ARRAY = pingCountLimit;
        TAG_INT = joinRetryCount;
        TAG_BYTE = byteTypeValue;
        TAG_END = endTypeValue;
        TAG_FLOAT = floatTypeValue;
        // The shared instances are built last, so code running in their constructors already sees
        // the TAG_ values set.
        emptyRegistry = new ListTag(emptyListType, Collections.emptyList());
        defaultCodec = new CompoundTag();
        DEFAULT_REGISTRY = new CaptchaChallenge();
    }

    protected CaptchaCode2() {}

    /**
     * Used by both toString and appendPrefixSuffix; a null return shows up in their output as the
     * text null.
     */
    public abstract String getPrefix();

    /**
     * Decrypts slot suffixIndex (1) on its first call; later calls return the cached string from
     * decodedStrings.
     */
    public String getSuffix() {
        return resolveText5(suffixIndex, labelLong);
    }

    /**
     * The static block sets both height and width to 0, so an instance reports a 0 by 0 size
     * unless a subclass overrides these.
     */
    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * shortValue is Integer.reverse(0), so this returns 0.
     */
    public short getSize() {
        return (short) shortValue;
    }

    /**
     * These three return fixed zeros whatever the instance holds.
     */
    public float getScale() {
        return 0.0F;
    }

    public double getOpacity() {
        return 0.0D;
    }

    public long getSeed() {
        return 0L;
    }

    /**
     * Each boolean getter in this class reads a field the static block sets to 0, so all of them
     * return false, and isBlank, isPlain, isMuted, isLocked and isWide ignore their argument.
     */
    public boolean isAnimated() {
        return animatedFlag != 0;
    }

    public boolean isNoisy() {
        return noisyFlag != 0;
    }

    public boolean isCaseSensitive() {
        return caseSensitiveFlag != 0;
    }

    public boolean isEnabled() {
        return enabledFlag != 0;
    }

    /**
     * Shared empty list built with element type emptyListType, which is 0, and
     * Collections.emptyList().
     */
    public ListTag getRegistry() {
        return emptyRegistry;
    }

    public CompoundTag getCodec() {
        return defaultCodec;
    }

    public CaptchaCode2 self() {
        return this;
    }

    /**
     * The name argument is not read: the result always wraps the plaintext of slot initialMask &
     * indexOne, which is Integer.reverse(2^29) = 4.
     */
    public CaptchaCode2 fromName(String name) {
        return new EncryptedStringHolder(resolveText0(initialMask & indexOne, seedBits));
    }

    /**
     * Ignores i and always wraps slot 7; the key noiseLong ^ blurLong is computed on each call,
     * but a cached entry is returned without being checked against it.
     */
    public CaptchaCode2 fromIndex(int i) {
        return new EncryptedStringHolder(resolveText3(addressLimit, noiseLong ^ blurLong));
    }

    /**
     * Slot labelIndex, Integer.reverse(2^30) = 2, with key keyLong ^ maskLong.
     */
    public String getLabel() {
        return resolveText1(labelIndex, keyLong ^ maskLong);
    }

    public boolean isVisible() {
        return visibleFlag != 0;
    }

    public boolean isBlank(String input) {
        return pendingChain != 0;
    }

    public boolean isPlain(String input) {
        return cachedFlag != 0;
    }

    /**
     * Slot answerIndex: 384 rotated right by 167 mod 32 = 7 gives 3.
     */
    public String getAnswer() {
        return resolveText7(answerIndex, suffixLong);
    }

    public boolean isMuted(int i) {
        return attemptCount != 0;
    }

    public boolean isLocked(int i) {
        return lockedFlag != 0;
    }

    public boolean isWide(int i) {
        return wideFlag != 0;
    }

    public String normalize(String input) {
        return input;
    }

    /**
     * Appends content, then prefix, suffix and the separator char; a null content appends the text
     * null.
     */
    public void appendTo(StringBuilder out, String content) {
        out.append(content);
        appendPrefixSuffix(out);
    }

    /**
     * Writes prefix, suffix and char 10 in that order; the first getSuffix call links and
     * decrypts, so this can throw.
     */
    public void appendPrefixSuffix(StringBuilder out) {
        out.append(getPrefix()).append(getSuffix()).append((char) secondFlag);
    }

    /**
     * With textCapacity 4096, the builder receives the decrypted slot cipherSeed2
     * (Integer.reverse(0) = 0), then prefix, suffix and char 10.
     */
    public String buildText() {
        StringBuilder sb = new StringBuilder(textCapacity);
        appendTo(sb, resolveText6(cipherSeed2, valueLong));
        return sb.toString();
    }

    /**
     * Subclasses serialize their payload here; this class keeps no per-instance fields.
     */
    public abstract void write(DataOutputStream out) throws IOException;

    /**
     * This and the other identity methods below return their argument unchanged, null included.
     */
    public boolean identityBool(boolean x) {
        return x;
    }

    public byte[] identityBytes(byte[] x) {
        return x;
    }

    /**
     * Ignores both arguments and always throws an Error whose message is slot failTextIndex:
     * 167772160 rotated right by 25 gives 5.
     */
    public void failWith(String reason, CaptchaCode2 challenge) {
        throw new Error(resolveText2(failTextIndex, cutoffTimeHigh ^ bitsLong));
    }

    public int identityInt(int x) {
        return x;
    }

    public int echoInt(int x) {
        return x;
    }

    public short identityShort(short x) {
        return x;
    }

    public long identityLong(long x) {
        return x;
    }

    public float scaleFloat(float x) {
        return x;
    }

    public double scaleDouble(double x) {
        return x;
    }

    /**
     * Sizes come from byteCount, intCount and longCount, all 0, so each call returns a new empty
     * array.
     */
    public byte[] createBuffer() {
        return new byte[byteCount];
    }

    public int[] createIntArray() {
        return new int[intCount];
    }

    public long[] createLongArray() {
        return new long[longCount];
    }

    public int[] identityInts(int[] x) {
        return x;
    }

    public long[] identityLongs(long[] x) {
        return x;
    }

    /**
     * Always throws; the message is slot joinAllowedFlag, where -2147483647 rotated right by 254
     * mod 32 = 30 gives 6.
     */
    public void failWithType(int taskType, Tag arg) {
        throw new Error(resolveText4(joinAllowedFlag, hashLong ^ saltLong));
    }

    /**
     * Decrypts the suffix on first use, so toString can throw if linking or decryption fails.
     */
    @Override
    public String toString() {
        return getPrefix() + getSuffix();
    }

    /**
     * Bootstrap for the text call sites: looks up a static method of this class whose name is
     * built from a byte array and whose descriptor comes from StringDecoderF2.C, adapts it to the
     * requested type mt with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String str, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaCode2.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.C("", (byte) 11, 67), CaptchaCode2.class.getClassLoader()))
                    .asType(mt));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown as a RuntimeException whose message
            // holds the requested name and type, with the original kept as its cause.
            throw new RuntimeException(StringDecoderA.A("", (byte) 11, 65) + str + CipherStrings.E("", (byte) 11, 69) + mt.toString(), e);
        }
    }

    /**
     * Each resolveTextN follows one pattern on its own cell: link once, cache the outcome, then
     * invoke. invokeExact demands an exact (int, long)String match, which is why the result is
     * cast to String and the arguments keep their declared types.
     */
    private static String resolveText0(int i, long j) {
        // Cell 0 belongs to this method; cell 1 holds the bootstrap handle, and cells 2 to 8
        // belong to resolveText1 to resolveText7.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                // A LinkageError is cached too, so later calls rethrow that same error from get()
                // instead of retrying the link.
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            // pass rethrows the Throwable unchanged, including checked exceptions from a, without
            // wrapping it.
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Finds the bootstrap method handle once and caches it in cell 1, or caches the LinkageError
     * that finding it raised.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(1);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaCode2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so the cell can
                // store them.
                cs = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cs = CallSiteLinkage.keep(1, null, e);
            }
        }
        // Throws the stored error if finding the handle failed.
        return (MethodHandle) cs.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every text call site must have; site rejects a target of any other type.
     */
    private static MethodType textLinkType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as resolveText0, using cell 2.
     */
    private static String resolveText1(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same pattern, cell 3.
     */
    private static String resolveText2(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same pattern, cell 4.
     */
    private static String resolveText3(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same pattern, cell 5.
     */
    private static String resolveText4(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same pattern, cell 6.
     */
    private static String resolveText5(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same pattern, cell 7.
     */
    private static String resolveText6(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same pattern, cell 8.
     */
    private static String resolveText7(int i, long j) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textLinkType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    // Fills the table of encrypted strings that are decrypted on demand.
    private static void initTable() {
        // Runs once from the static block; any failure is rethrown unchanged and so surfaces from
        // class initialization.
        try {
            // The seed is also stored in seedLong, then XORed with the same constant a uses to
            // form the key bits.
            long keyBits = seedLong = -9195154445933815487L;
            keyBits ^= 0xea5bd1ec7d00322fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            // Spreads keyBits into 8 bytes, most significant first: byte i is (keyBits << 8i) >>>
            // 56, so kb[0] holds bits 63 to 56 and kb[7] holds bits 7 to 0.
            byte[] kb = new byte[8];
            kb[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte) (keyBits << (i * 8) >>> 56);
            }
            // DESKeySpec takes the first 8 bytes of kb as the key, and the IV is 8 zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            int slot = 0;
            int slotCount = 1;
            // With slotCount 1 the loop body runs once, for slot 0, which fills indexes 0 to 7 of
            // encodedStrings from decoder calls that all pass the byte 42.
            while (slot < slotCount) {
                switch (slot) {
                    case 0: {
                        encodedStrings[0] = StringDecoder11.A("", (byte) 42, 65);
                        encodedStrings[1] = StringDecoderA.E("", (byte) 42, 69);
                        encodedStrings[2] = DescriptorDecoder.F("", (byte) 42, 70);
                        encodedStrings[3] = StringDecoderE2.C("", (byte) 42, 67);
                        encodedStrings[4] = StringDecoder10.E("", (byte) 42, 69);
                        encodedStrings[5] = StringDecoderH2.C("", (byte) 42, 67);
                        encodedStrings[6] = StringDecoderJ.C("", (byte) 42, 67);
                        encodedStrings[7] = StringDecoderB4.E("", (byte) 42, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderH2.C("", (byte) 42, 67);
                        encodedStrings[1] = StringDecoderI.E("", (byte) 42, 69);
                        encodedStrings[2] = StringDecoderF.F("", (byte) 42, 70);
                        encodedStrings[3] = StringDecoderB3.B("", (byte) 42, 66);
                        encodedStrings[4] = StringDecoderB.B("", (byte) 42, 66);
                        encodedStrings[5] = StringDecoderB2.D("", (byte) 42, 68);
                        encodedStrings[6] = StringDecoderD.F("", (byte) 42, 70);
                        encodedStrings[7] = DescriptorDecoder.F("", (byte) 42, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderA3.D("", (byte) 42, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CaseTextDecoderC.B("", (byte) 42, 66);
                        break;
                    }
                }
                slot++;
            }
        } catch (Throwable t) {
            // rethrowUnchecked lets a checked exception leave without a throws clause; the throw
            // keyword only satisfies the compiler.
            throw rethrowUnchecked(t);
        }
    }

    // Decrypts and caches the string at the given index; linked by name from bootstrap.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is j ^ 2 ^ the constant initTable also XORs in, so each caller's long argument
        // selects the key; it is derived before the cache check but used only on a miss.
        long keyBits = j ^ 2L ^ 0xea5bd1ec7d00322fL;
        // On a hit the stored plaintext is returned even if j differs from the key that produced
        // it.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Provider lookup failures are replaced by a RuntimeException with a decoded
                // message, and the original exception is not attached.
                throw new RuntimeException(StringDecoderA3.E("", (byte) 126, 69));
            }
            // Same big-endian split as initTable: kb[i2] takes bits 63 - 8*i2 down to 56 - 8*i2.
            byte[] kb = new byte[8];
            kb[0] = (byte) (keyBits >>> 56);
            int i2 = 1;
            while (i2 < 8) {
                kb[i2] = (byte) ((keyBits << (i2 * 8)) >>> 56);
                i2++;
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to ciphertext, decrypted with the zero IV and read as
            // UTF-8; padding or length errors surface as the declared BadPaddingException or
            // IllegalBlockSizeException and reach the resolveText caller unchanged.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    /**
     * Holds either a linked value or the LinkageError that prevented it, one per call-site cell.
     */
    private static final class CallSiteLinkage {
        /**
         * Nine cells: 0 and 2 to 8 for the resolveText methods, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object invoker, LinkageError error) {
            this.value = invoker;
            this.error = error;
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Only the first entry stored in a cell is kept; a thread that loses the race drops its
         * own result and returns the winner's, so all callers share one call site.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * Calls the bootstrap with (lookup, name, type) and checks the result: it must be a
         * CallSite whose target type equals args[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }
        /**
         * Constant variant: requires a bootstrap that takes at least two parameters with Lookup
         * first, then passes its result through the identity handle for class args[2], which casts
         * it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }
        /**
         * Maps a reflective failure onto the matching LinkageError subtype; later checks overwrite
         * earlier ones, and anything unmatched stays IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // A cause that is already a LinkageError is returned as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when there is one, and otherwise the
            // reflective exception itself.
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }
        /**
         * The unchecked cast to T is erased, so any Throwable escapes without being declared; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same rethrow as CallSiteLinkage.pass, used by initTable.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

}
