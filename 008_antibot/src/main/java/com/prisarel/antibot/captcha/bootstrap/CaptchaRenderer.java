/*
 * Holds the shared static state and default behaviour for an abstract captcha text tag; subclasses
 * supply getTextBody and write. The static initializer first fills the numeric fields and sizes
 * the two string arrays. It then fills encodedStrings through initEncodedStrings, and only after
 * that copies values into the final constants and builds the shared tag objects. Text for
 * buildString, the prefix, suffix and tail getters, the error messages and the tag constructors
 * comes from eight private site methods. Each binds a call site, caches the first result in a
 * CallSiteCache slot, and invokes it with a key and a seed. The private method a decrypts one
 * entry of encodedStrings when first asked and memoizes it in decodedStrings.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.DecoderZeta;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderJ2;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecryptor8;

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

/**
 * Subclasses must implement getTextBody and write; toString, appendToBuffer and buildString all
 * build on getTextBody. Every field is a public static, so all instances and any caller share
 * these values and can change them.
 */
public abstract class CaptchaRenderer {
    public static int offsetX2;
    public static int separator;
    public static int rotation;
    public static int paddingSize;
    public static long cipherSeed;
    public static long errorSeedLow;
    public static long tagSeedLow;
    public static int noiseLevel2;
    public static int lineMask2;
    /**
     * Decrypted text, one slot per index of encodedStrings; a slot stays null until a decrypts it.
     */
    public static String[] decodedStrings;
    public static final int NOISE_LEVEL;
    public static int secondaryFlag;
    public static long errorSeedHigh;
    public static final int WIDTH;
    public static long lineSeed;
    public static long prefixSeed;
    public static int obfuscatedFlag;
    public static int primaryFlag;
    /**
     * Base64 text per index, filled by initEncodedStrings during class loading and read by a; both
     * arrays are created with the same length.
     */
    public static String[] encodedStrings;
    public static long tagSeedHigh;
    public static int intFlag;
    public static int longCount;
    public static int suffixKey2;
    public static int isUnderlineFlag;
    public static int byteCount;
    public static long charSeedLow;
    public static int scaleLimit;
    public static int lineKey2;
    public static int italicFlag;
    public static long textSeedHigh;
    public static int listType;
    public static int textKey;
    public static int errorKey2;
    public static int decodedCount2;
    public static final int ROTATION_RANGE;
    public static int setFlag;
    public static final int SPACING;
    public static int intCount;
    public static final CompoundTag CHAR_SET;
    public static int prefixKey;
    public static int shortValue;
    public static int builderSize;
    public static final int HEIGHT;
    public static int intValue;
    public static final NbtTag TASK_TAG;
    public static int charCount;
    public static long suffixSeed;
    public static final ListTag FONT_CACHE;
    public static long tailSeedLow;
    public static int charKey2;
    public static int lineCount;
    public static int tailKey;
    public static final int LINE_COUNT;
    /**
     * Integer.reverse mirrors the 32 bits, so reversing zero gives zero and this flag starts
     * cleared.
     */
    public static int strikeFlag = Integer.reverse(0);
    public static final int MARGIN;
    public static int spacing;
    public static long tailSeedHigh;
    public static int encodedCount2;
    public static final int CHAR_COUNT;
    public static final int PADDING;
    public static final int SCALE_LIMIT;
    public static int rotationRange;
    public static int dotCount2;
    public static int indexFlag;
    public static int margin2;
    public static int offsetY;
    public static final int OFFSET_Y;
    public static int isBoldFlag;
    public static final int OFFSET_X;
    public static long charSeedHigh;
    public static final int DOT_COUNT;
    public static int tagKey2;
    public static int height;
    public static long textSeedLow;
    public static int width;

    static {
        // The order in this block matters. The arrays must be sized before initEncodedStrings
        // writes into them, and the final constants can only copy values already set above.
        secondaryFlag = Integer.reverse(0);
        primaryFlag = Integer.reverse(0);
        // Integer.reverse moves bit k to bit 31 - k, so the single set bit 19 of 524288 lands at
        // bit 12, giving buildString an initial capacity of 4096.
        builderSize = Integer.reverse(524288);
        // Here ~126 + 1 equals -126, and any shift of zero is zero, so textKey is 0; the & ~0 mask
        // keeps every bit and changes nothing.
        textKey = (0 >>> 126 | 0 << ~126 + 1) & ~0;
        // Each High and Low pair is only ever used XORed together at its call, so the pair acts as
        // one seed.
        textSeedHigh = Long.reverse(7077979610370901163L);
        textSeedLow = Long.reverse(4179340454199820288L);
        // Java takes int shift distances modulo 32, so >>> 236 is >>> 12 and << -236 is << 20;
        // OR-ing the two rotates 40960 right by twelve bits.
        separator = 40960 >>> 236 | 40960 << -236;
        // Integer.MIN_VALUE has only bit 31 set, so reversing it yields 1.
        tailKey = Integer.reverse(Integer.MIN_VALUE);
        tailSeedHigh = Long.reverse(7077979610370901163L);
        tailSeedLow = Long.reverse(4179340454199820288L);
        isUnderlineFlag = Integer.reverse(0);
        prefixKey = Integer.reverse(1073741824);
        // The prefix, suffix and line seeds are single longs passed unchanged, unlike the split
        // text, tail, tag, error and char seeds.
        prefixSeed = Long.reverse(6357403669991621803L);
        isBoldFlag = Integer.reverse(0);
        intValue = 0 >>> 236 | 0 << -236;
        shortValue = (0 >>> 146 | 0 << -146) & ~0;
        rotation = 0 >>> 105 | 0 << ~105 + 1;
        suffixKey2 = (24 >>> 67 | 24 << ~67 + 1) & ~0;
        suffixSeed = Long.reverse(6357403669991621803L);
        byteCount = 0 >>> 130 | 0 << -130;
        intCount = Integer.reverse(0);
        longCount = Integer.reverse(0);
        italicFlag = 0 >>> 201 | 0 << ~201 + 1;
        obfuscatedFlag = Integer.reverse(0);
        setFlag = Integer.reverse(0);
        intFlag = (0 >>> 130 | 0 << ~130 + 1) & ~0;
        indexFlag = Integer.reverse(0);
        tagKey2 = 32768 >>> 237 | 32768 << ~237 + 1;
        tagSeedHigh = Long.reverse(7077979610370901163L);
        tagSeedLow = Long.reverse(4179340454199820288L);
        errorKey2 = Integer.reverse(-1610612736);
        errorSeedHigh = Long.reverse(7077979610370901163L);
        errorSeedLow = Long.reverse(4179340454199820288L);
        lineKey2 = Integer.reverse(1610612736);
        // -1 has every bit set, so any rotation of it stays -1, and the AND in error(int, NbtTag)
        // keeps all bits of lineKey2.
        lineMask2 = (-1 >>> 66 | -1 << -66) & ~0;
        lineSeed = Long.reverse(6357403669991621803L);
        charKey2 = Integer.reverse(-536870912);
        charSeedHigh = Long.reverse(7077979610370901163L);
        charSeedLow = Long.reverse(4179340454199820288L);
        // 268435456 is 2^28; reversed it becomes 2^3, so both string arrays get eight slots,
        // matching indexes 0 to 7 written by initEncodedStrings.
        decodedCount2 = Integer.reverse(268435456);
        encodedCount2 = Integer.reverse(268435456);
        width = 2097152 >>> 20 | 2097152 << -20;
        height = Integer.reverse(536870912);
        paddingSize = (524288 >>> 80 | 524288 << ~80 + 1) & ~0;
        spacing = (335544320 >>> 154 | 335544320 << -154) & ~0;
        rotationRange = Integer.reverse(Integer.MIN_VALUE);
        offsetX2 = (393216 >>> 241 | 393216 << ~241 + 1) & ~0;
        offsetY = Integer.reverse(-805306368);
        noiseLevel2 = Integer.reverse(805306368);
        lineCount = Integer.reverse(0);
        dotCount2 = Integer.reverse(-536870912);
        charCount = 6291456 >>> 20 | 6291456 << ~20 + 1;
        margin2 = (144 >>> 36 | 144 << ~36 + 1) & ~0;
        scaleLimit = 1310720 >>> 17 | 1310720 << -17;
        listType = (0 >>> 130 | 0 << -130) & ~0;
        decodedStrings = new String[decodedCount2];
        encodedStrings = new String[encodedCount2];
        // Must run before any text lookup, since a reads encodedStrings; an exception thrown here
        // aborts initialization of the class.
        initEncodedStrings();
        // The constants are snapshots, so later writes to public mutable fields such as width do
        // not change WIDTH.
        WIDTH = width;
        HEIGHT = height;
        PADDING = paddingSize;
        SPACING = spacing;
        ROTATION_RANGE = rotationRange;
        OFFSET_X = offsetX2;
        OFFSET_Y = offsetY;
        NOISE_LEVEL = noiseLevel2;
        LINE_COUNT = lineCount;
        DOT_COUNT = dotCount2;
        CHAR_COUNT = charCount;
        MARGIN = margin2;
        SCALE_LIMIT = scaleLimit;
        // Shared instances returned by getFontCache and getCharSet, so every renderer hands out
        // the same objects.
        FONT_CACHE = new ListTag(listType, Collections.emptyList());
        CHAR_SET = new CompoundTag();
        TASK_TAG = new EncryptedCaptchaTask();
    }

    /**
     * Like the other flag getters, turns a shared static int into a boolean by testing for
     * nonzero.
     */
    public boolean isBoldFlag() {
        return isBoldFlag != 0;
    }

    public String buildString() {
        // Starts with capacity builderSize and appends the site text for textKey; appendTo then
        // adds body, tail and separator through appendToBuffer.
        StringBuilder stringBuilder = new StringBuilder(builderSize);
        appendTo(stringBuilder, buildStringSite(textKey, textSeedHigh ^ textSeedLow));
        return stringBuilder.toString();
    }

    /**
     * The name argument plays no part; the answer comes from primaryFlag alone.
     */
    public boolean hasPrimaryFlag(String name) {
        return primaryFlag != 0;
    }

    public boolean isFlagSet(int flag) {
        return intFlag != 0;
    }

    /**
     * Returns a new zero-filled array on each call, its length read from byteCount at call time; a
     * negative byteCount throws NegativeArraySizeException.
     */
    public byte[] getByteArray() {
        return new byte[byteCount];
    }

    public void appendToBuffer(StringBuilder stringBuilder) {
        // Appends the body, then the tail, then one char cast from separator; the cast keeps only
        // the low 16 bits of the int.
        stringBuilder.append(getTextBody()).append(getTextTail()).append((char) separator);
    }

    public float identityFloat(float value) {
        return value;
    }

    public CaptchaRenderer self() {
        return this;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean identityBoolean(boolean value) {
        return value;
    }

    public String getTextSuffix() {
        // The suffix seed is passed as stored, while the text, tail, tag, error and char seed
        // pairs are XORed first.
        return suffixSite(suffixKey2, suffixSeed);
    }

    public int identityInt(int value) {
        return value;
    }

    public String getTextPrefix() {
        return prefixSite(prefixKey, prefixSeed);
    }

    // Decrypts and caches a string; linked by its name "a" from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is keyed by index alone, and seed only shapes the DES key, so once a slot is
        // filled later calls return it whatever seed they pass.
        long key = seed ^ 0x5cL ^ 0x636ed97b155803eL;
        // Decrypts only on first use of a slot; a negative or too large index throws
        // ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain either engine becomes an unchecked RuntimeException.
                throw new RuntimeException(StringDecoder12.unscramble("",
                        (byte) 113, 67));
            }
            // Spreads key into eight big-endian bytes. Byte 0 is bits 63 to 56, and for i = 1 the
            // shift left by 8 then right by 56 isolates bits 55 to 48. A key of 0x0102030405060708
            // gives the bytes 01 02 03 04 05 06 07 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so decryption depends
            // only on the key and the stored text.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding or decryption throws if the entry is null, malformed or has bad
            // padding; the slot then stays null and a later call tries again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Protected, so only subclasses and classes in this package can construct instances.
     */
    protected CaptchaRenderer() {}

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name and
     * descriptor. The target is adapted with asType to the type the caller requests, and asType
     * fails if the two shapes cannot be converted.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaRenderer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecoderZeta.decode("",
                    (byte) 57, 65), CaptchaRenderer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException whose message includes the
            // requested name and type, with the original exception as cause.
            throw new RuntimeException(StringDecoderF.reveal("",
                    (byte) 57, 69) + name + StringDecoderB2.decode("", (byte) 57, 65)
                    + type.toString(), e);
        }
    }

    public long[] getLongArray() {
        return new long[longCount];
    }

    public double identityDouble(double value) {
        return value;
    }

    public void error(String message, CaptchaRenderer tag) {
        // Always throws; the message comes from the error site, and neither argument affects it.
        throw new Error(namedErrorSite(errorKey2, errorSeedHigh ^ errorSeedLow));
    }

    public abstract String getTextBody();

    /**
     * Returns value as given, with no bounds applied.
     */
    public int clampIndex(int value) {
        return value;
    }

    public byte[] identityBytes(byte[] value) {
        return value;
    }

    public CaptchaRenderer getTag(String tagName) {
        // Each call builds a new NbtCaptchaText from the named tag site's text; tagName does not
        // affect that text.
        return new NbtCaptchaText(namedTagSite(tagKey2, tagSeedHigh ^ tagSeedLow));
    }

    public int[] identityInts(int[] value) {
        return value;
    }

    public void error(int index, NbtTag tag) {
        // Because lineMask2 is -1, the AND passes lineKey2 through unchanged.
        throw new Error(indexedErrorSite(lineKey2 & lineMask2, lineSeed));
    }

    public void appendTo(StringBuilder stringBuilder, String text) {
        // The given text goes first, ahead of the body, tail and separator.
        stringBuilder.append(text);
        appendToBuffer(stringBuilder);
    }

    public boolean isItalicFlag() {
        return italicFlag != 0;
    }

    public boolean hasSecondaryFlag(String name) {
        return secondaryFlag != 0;
    }

    public short getShort() {
        // The narrowing cast keeps only the low 16 bits of shortValue.
        return (short) shortValue;
    }

    public long identityLong(long value) {
        return value;
    }

    public boolean hasIndexFlag(int flag) {
        return indexFlag != 0;
    }

    public String getTextTail() {
        return tailSite(tailKey, tailSeedHigh ^ tailSeedLow);
    }

    public CaptchaRenderer getTag(int index) {
        // Uses the char key and seeds rather than the tag ones, so the two getTag overloads draw
        // text from different sites.
        return new NbtCaptchaText(indexedTagSite(charKey2, charSeedHigh ^ charSeedLow));
    }

    public long[] identityLongs(long[] value) {
        return value;
    }

    public short identityShort(short value) {
        return value;
    }

    public int toInt() {
        return intValue;
    }

    @Override
    public String toString() {
        // Unlike appendToBuffer, adds no separator character.
        return getTextBody() + getTextTail();
    }

    public CompoundTag getCharSet() {
        // Returns the shared CHAR_SET instance itself, not a copy.
        return CHAR_SET;
    }

    public boolean hasIntFlag(int flag) {
        return setFlag != 0;
    }

    public double getDouble() {
        return 0.0;
    }

    public boolean isStrikeFlag() {
        return strikeFlag != 0;
    }

    public ListTag getFontCache() {
        return FONT_CACHE;
    }

    public boolean isObfuscatedFlag() {
        return obfuscatedFlag != 0;
    }

    public long getLong() {
        return 0L;
    }

    /**
     * Subclasses write their serialized form to the stream; an IOException propagates to the
     * caller.
     */
    public abstract void write(DataOutputStream outputType) throws IOException;

    public int[] getIntArray() {
        return new int[intCount];
    }

    public String identityString(String value) {
        return value;
    }

    /**
     * Fills encodedStrings; it must run after that array is created and before any call to a.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = -3088983574195446714L;
            // The key is mixed with the same constant that a uses when deriving its key.
            long key = cipherSeed ^ 0x636ed97b155803eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The loop runs round 0, and that case fills slots 0 through 7.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderJ2.decode("",
                                (byte) 119, 65);
                        encodedStrings[1] = StringDecoderH.decrypt("",
                                (byte) 119, 66);
                        encodedStrings[2] = StringDecoderE.unscramble("",
                                (byte) 119, 67);
                        encodedStrings[3] = DecoderZeta.restore("",
                                (byte) 119, 70);
                        encodedStrings[4] = StringDecoderA.restore("",
                                (byte) 119, 70);
                        encodedStrings[5] = StringDecryptor7.unmask("",
                                (byte) 119, 68);
                        encodedStrings[6] = StringCipherF.unscramble("",
                                (byte) 119, 67);
                        encodedStrings[7] = StringDecoderF2.decrypt("",
                                (byte) 119, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderN2.reveal("",
                                (byte) 119, 69);
                        encodedStrings[1] = StringCipherF.reveal("",
                                (byte) 119, 69);
                        encodedStrings[2] = StringDecoderD2.unmask("",
                                (byte) 119, 68);
                        encodedStrings[3] = StringDecryptor8.decode("",
                                (byte) 119, 65);
                        encodedStrings[4] = StringDecoderF3.reveal("",
                                (byte) 119, 69);
                        encodedStrings[5] = StringDecoderN.restore("",
                                (byte) 119, 70);
                        encodedStrings[6] = StringDecryptor8.unscramble("",
                                (byte) 119, 67);
                        encodedStrings[7] = StringDecoderE.restore("",
                                (byte) 119, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderH.unscramble("",
                                (byte) 119, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD2.unmask("",
                                (byte) 119, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Every Throwable, checked or not, is rethrown unchanged through rethrow. During
            // static initialization, anything that is not an Error reaches the class's first user
            // as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public boolean isUnderlineFlag() {
        return isUnderlineFlag != 0;
    }

    public float getFloat() {
        return 0.0F;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String buildStringSite(int key, long seed) {
        // Slot 0 caches this site. On first use it is bound through bootstrapHandle with a fresh
        // lookup and the shared site type.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached in the slot, so every later call rethrows that same
                // error instead of trying to bind again.
                cache = CallSiteCache.store(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type, which is why the raw int
            // and long are passed and the result is cast to String.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // Exceptions from the target pass through unchanged, checked ones included.
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap method handle shared by all eight sites, so it is looked up
        // once and then reused.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1,
                        MethodHandles.lookup().findStatic(CaptchaRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
                cache = CallSiteCache.store(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.store(1, null, linkageError);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // The shape the bootstrap handle must have: Lookup, String and MethodType in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType getSiteType() {
        // All eight sites share this (int, long) to String type, and bind checks it against each
        // bound target.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String suffixSite(int key, long seed) {
        // Same pattern as buildStringSite, in slot 2. Each site method owns its own slot, so the
        // sites are bound and cached separately.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String prefixSite(int key, long seed) {
        // Slot 3, for prefix text.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(3, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String namedErrorSite(int key, long seed) {
        // Slot 4, for the message of error(String, CaptchaRenderer).
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(4, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String namedTagSite(int key, long seed) {
        // Slot 5, for getTag(String).
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(5, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String indexedErrorSite(int key, long seed) {
        // Slot 6, for the message of error(int, NbtTag).
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(6, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String tailSite(int key, long seed) {
        // Slot 7, for tail text.
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(7, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    private static String indexedTagSite(int key, long seed) {
        // Slot 8, the last of the nine cells.
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(8, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", getSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Immutable cache entry holding either a bound value or the LinkageError raised while binding
     * it.
     */
    private static final class CallSiteCache {
        /**
         * Slot 1 is the bootstrap handle, and slots 0 and 2 to 8 are the call sites; a null slot
         * means not yet bound.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first entry into an empty slot. A thread that loses the
            // race gets the winner's entry from the reread, so all callers use the same value.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown again on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bind(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, name and MethodType in that order, which is why args[2] is
                // the type checked below.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type; a mismatch raises
                // WrongMethodTypeException, which is wrapped below.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through as they are. Any other throwable is wrapped in
                // BootstrapMethodError, a LinkageError, so the site methods can cache it.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constantValue(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is a Lookup.
                // Its result goes through an identity handle for the class in args[2], which casts
                // or unboxes it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and any other exception to IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when there is one, else the exception itself,
            // so the original trace is kept.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
