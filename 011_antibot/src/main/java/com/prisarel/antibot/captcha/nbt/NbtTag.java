/*
 * Base class for tags that serialize themselves to a DataOutputStream and describe themselves in
 * text, with every message string kept as DES-encrypted Base64 and decrypted on first use. The
 * static initializer first sets the numeric fields, then fills the encrypted table, then publishes
 * the public constants and the shared default objects. At runtime, describe, toString, fail and
 * the invalid-tag factories each call one dynamicCall method. That method links a method-handle
 * call site once, caches it in a Linkage cell, and calls its (int, long) target, which looks up or
 * decrypts the entry for the index and key it receives.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorDecoder;
import com.prisarel.antibot.MessageTextQ;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.LiteralDecoderFive;
import com.prisarel.antibot.LiteralDecoderOne;
import com.prisarel.antibot.ChannelDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.MessageTextG;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.MessageTextX;
import com.prisarel.antibot.LiteralDecoderTwo;
import com.prisarel.antibot.LiteralDecoderSeven;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorDecoder2;
import com.prisarel.antibot.MessageTextD;
import com.prisarel.antibot.LiteralDecoderNine;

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

@SuppressWarnings({"UnnecessaryLocalVariable", "UnnecessaryBoxing", "UnnecessaryUnicodeEscape"})
public abstract class NbtTag {
    public static final int typeTheta;
    private static int encodedStringCount;
    private static int epsilonValue;
    private static int valueIndex;
    public static final int blockedFlags;
    public static final int hostNameDefaultFlags;
    private static int builderCapacity;
    private static int defaultAddressFlags;
    public static final int typeLambda;
    private static int lineSeparator;
    private static int zeroOffset;
    private static int thetaValue;
    private static int intervalMillis;
    private static int valueMask;
    private static int limitTable;
    private static int emptyListKind;
    private static long detailsKey;
    private static long valueKey;
    // Base64 ciphertexts indexed by string number, filled once by initEncodedStrings; an index not
    // filled there stays null.
    private static String[] encodedStrings;
    private static int iotaValue;
    private static int deltaValue;
    public static final int typeDelta;
    private static int zetaValue;
    public static final int typeAlpha;
    private static int keyNameIndex;
    public static final int typeIota;
    private static int timeSeedB;
    private static long keyNameKeyMask;
    public static final int typeBeta;
    private static int kappaValue;
    public static final int typeKappa;
    private static int resetValue;
    public static final int typeEta;
    public static final int typeZeta;
    private static int invalidTagIndex;
    public static final int typeGamma;
    private static long elementTagKeyMask;
    private static int elementTagIndex;
    private static int failMask;
    public static final CaptchaCursor defaultInstance;
    private static int gammaValue;
    private static long sectionKey;
    private static int intArrayLength;
    private static int betaValue;
    private static int detailsIndex;
    private static int maskAll;
    private static long invalidTagKeyMask;
    private static int sectionIndex;
    private static long invalidTagKey;
    private static int seedO;
    private static int trueResult;
    private static int alphaValue;
    // Plaintext cache parallel to encodedStrings; an entry is null until a decrypts that index.
    private static String[] decodedStrings;
    private static long sectionKeyMask;
    private static int deniedResult;
    private static final CaptchaSource defaultMarker;
    private static int byteArrayLength;
    private static int hostNameDefaultValue;
    private static final ListTagResolver emptyList;
    private static long elementTagKey;
    private static int etaValue;
    private static int decodedStringCount;
    private static int longArrayLength;
    private static long keyNameKey;
    private static int failIndex;
    private static long cursorFailKey;
    // Initialized where it is declared, so it gets its value before the static block below runs.
    private static int zeroFlag = Integer.reverse(0);
    private static int cipherKeySeed;
    private static int resetFlag;
    private static int lambdaValue;
    private static int cursorFailIndex;
    private static int blockedValue;
    private static long keySeed;
    public static final int typeEpsilon;
    private static long failKey;

    /**
     * Links the string call sites to the decryption method.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose descriptor is decoded at run time, then
        // adapts it with asType to the type the call site asked for. It wraps the result in a
        // MutableCallSite; Linkage.site then checks that the target type matches exactly.
        try {
            return new MutableCallSite(lookup.findStatic(NbtTag.class, (new String(new byte[]{(byte)97}, StandardCharsets.UTF_8)), MethodType.fromMethodDescriptorString(ChannelDecoder.decodeText("", (byte)19, 67), NbtTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message names
            // the site and its requested type, with the cause kept.
            throw new RuntimeException(MessageTextX.decode("", (byte)19, 65) + name + ErrorMessages.decodeString("", (byte)19, 66) + type.toString(), e);
        }
    }

    public boolean isTrueResult(int flag) {
        return trueResult != 0;
    }

    public byte[] createByteBuffer() {
        return new byte[byteArrayLength];
    }

    public boolean hasSeedO() {
        return seedO != 0;
    }

    public CaptchaSource asGroup() {
        return defaultMarker;
    }

    public boolean hasCipherKeySeed(String value) {
        return cipherKeySeed != 0;
    }

    public double zeroValue() {
        return 0.0;
    }

    public void fail(String message, final NbtTag expectedType) {
        // Never returns: the decrypted string becomes the message of an Error. The index is ANDed
        // with failMask before lookup, so the mask decides which bits select the table entry.
        throw new Error(this.dynamicCall0(failIndex & failMask, failKey));
    }

    public boolean isResetValue(int flag) {
        return resetFlag != 0;
    }

    public String passThrough(String string) {
        return string;
    }

    public String describeValue() {
        // The index is ANDed with valueMask before it reaches the call site, the same pattern fail
        // uses with failMask.
        return dynamicCall1(valueIndex & valueMask, valueKey);
    }

    public int[] passInts(int[] ints) {
        return ints;
    }

    public void fail(int index, CaptchaCursor cursor) {
        // Never returns; unlike the other fail overload, the index goes through unmasked.
        throw new Error(dynamicCall2(cursorFailIndex, cursorFailKey));
    }

    /**
     * Decrypts the encoded string at the given index once and caches the result.
     */
    private static String a(final int index, final long value) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit DES key material by XORing the caller's key with two constants, so
        // the key passed in must match the one used to encrypt the entry at this index.
        long keyValue = value ^ 0x4bL ^ 0x34a5d8e4bf750372L;

        // Decryption runs only on a cache miss; later calls for the same index return the stored
        // plaintext without touching the cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                // The algorithm names are built from byte arrays; if either lookup fails, a
                // RuntimeException with a decoded message replaces the original exception.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageTextD.decodeEntry("", (byte)8, 70));
            }

            /* Key spec */
            byte[] keyBytes = new byte[8];
            // Splits keyValue into eight bytes, most significant first. Byte 0 is the top 8 bits,
            // and byte i is what remains after shifting left by 8*i and keeping the top 8 bits
            // again, so byte 7 ends up as the lowest 8 bits.
            keyBytes[0] = (byte) (keyValue >>> 64 - Byte.SIZE);

            for (int idx = 1; idx < keyBytes.length; idx++) {
                keyBytes[idx] = (byte) (keyValue << (8 * idx) >>> 64 - Byte.SIZE);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec takes exactly these eight bytes, and the
            // IV is a fresh eight-byte array, the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Padding or block-size errors from doFinal are declared checked exceptions. They
            // reach dynamicCall callers unchanged through Linkage.pass.
            byte[] base64Data = Base64.getDecoder().decode(encodedStrings[index]);
            String decoded = new String(cipher.doFinal(base64Data), StandardCharsets.UTF_8);
            decodedStrings[index] = decoded;
        }

        return decodedStrings[index];
    }

    protected NbtTag() {}

    public long[] newLongArray() {
        return new long[longArrayLength];
    }

    public int getMaskAll() {
        return maskAll;
    }

    public String describe() {
        // Presizes the builder with builderCapacity, then lets appendSection add the decrypted
        // section string followed by this tag's header, details and a separator character.
        StringBuilder sb = new StringBuilder(builderCapacity);
        this.appendSection(sb, dynamicCall4(sectionIndex, sectionKey ^ sectionKeyMask));
        return sb.toString();
    }

    public int getResetValue() {
        return resetValue;
    }

    public short passShort(short s) {
        return s;
    }

    public boolean isIntervalSet() {
        return intervalMillis != 0;
    }

    public NbtTag invalidTag(final int code) {
        // Each call builds a new InvalidTag whose text comes from the table. The key is
        // sectionKey-style: a key XORed with its own mask, as describe, describeKey and
        // invalidTagFor do.
        return new InvalidTag(dynamicCall5(invalidTagIndex, invalidTagKey ^ invalidTagKeyMask));
    }

    public long[] passLongs(long[] longs) {
        return longs;
    }

    public boolean passBoolean(boolean b) {
        return b;
    }

    public boolean hasTimeSeedB() {
        return timeSeedB != 0;
    }

    public abstract void writeTo(DataOutputStream out) throws IOException;

    public boolean hasZeroFlag() {
        return zeroFlag != 0;
    }

    public ListTagResolver asTagList() {
        return emptyList;
    }

    public int[] newIntArray() {
        return new int[intArrayLength];
    }

    public int passInt(int i) {
        return i;
    }

    public byte[] passBytes(byte[] bytes) {
        return bytes;
    }

    public boolean isDeniedResult(int flag) {
        return deniedResult != 0;
    }

    public int passIntValue(int i) {
        return i;
    }

    public float passFloat(float f) {
        return f;
    }

    @Override
    public String toString() {
        // Same header and details text that appendDetails writes, but with no trailing separator
        // character.
        return describeHeader() + describeDetails();
    }

    public void appendSection(StringBuilder that, String string) {
        // Appends the given string before the details, so in describe the section text always
        // comes first.
        that.append(string);
        this.appendDetails(that);
    }

    public double passDouble(double d) {
        return d;
    }

    public long zeroLong() {
        return 0L;
    }

    public NbtTag invalidTagFor(String element) {
        // Like invalidTag, it returns a new InvalidTag each call, with text looked up through its
        // own call-site cell.
        return new InvalidTag(dynamicCall6(elementTagIndex, elementTagKey ^ elementTagKeyMask));
    }

    public boolean hasDefaultAddressFlags() {
        return defaultAddressFlags != 0;
    }

    public String describeKey() {
        // The key reaches the call site after XOR with keyNameKeyMask, using the same key/mask
        // pair as the section and element lookups.
        return dynamicCall7(keyNameIndex, keyNameKey ^ keyNameKeyMask);
    }

    public boolean hasZeroOffset(String value) {
        return zeroOffset != 0;
    }

    static {
        // The pattern (x >>> n | x << ~n + 1) is a right rotation by n, because ~n + 1 equals -n
        // and Java shifts use only the low five bits. Rotating 0 gives 0, so the fields set from 0
        // here are zero.
        zeroOffset = (0 >>> 61 | 0 << ~61 + 1) & ~0;
        cipherKeySeed = (0 >>> 52 | 0 << ~52 + 1) & ~0;
        // Integer.reverse and Long.reverse reverse bit order, so each field holds the bit-reversed
        // form of the literal written here.
        builderCapacity = Integer.reverse(524288);
        sectionIndex = (0 >>> 160 | 0 << ~160 + 1) & ~0;
        sectionKey = Long.reverse(2006465259914037007L);
        sectionKeyMask = Long.reverse(-3314649325744685056L);
        lineSeparator = (20971520 >>> 85 | 20971520 << ~85 + 1) & ~0;
        detailsIndex = Integer.reverse(Integer.MIN_VALUE);
        detailsKey = Long.reverse(-3902257451196053745L);
        timeSeedB = Integer.reverse(0);
        keyNameIndex = Integer.reverse(1073741824);
        keyNameKey = Long.reverse(2006465259914037007L);
        keyNameKeyMask = Long.reverse(-3314649325744685056L);
        seedO = (0 >>> 116 | 0 << ~116 + 1) & ~0;
        resetValue = Integer.reverse(0);
        limitTable = 0 >>> 148 | 0 << ~148 + 1;
        maskAll = 0 >>> 5 | 0 << ~5 + 1;
        valueIndex = Integer.reverse(-1073741824);
        valueMask = Integer.reverse(-1);
        valueKey = Long.reverse(-3902257451196053745L);
        byteArrayLength = Integer.reverse(0);
        intArrayLength = Integer.reverse(0);
        longArrayLength = Integer.reverse(0);
        defaultAddressFlags = Integer.reverse(0);
        intervalMillis = Integer.reverse(0);
        resetFlag = Integer.reverse(0);
        trueResult = (0 >>> 201 | 0 << -201) & ~0;
        deniedResult = (0 >>> 188 | 0 << ~188 + 1) & ~0;
        elementTagIndex = (2 >>> 191 | 2 << ~191 + 1) & ~0;
        elementTagKey = Long.reverse(2006465259914037007L);
        elementTagKeyMask = Long.reverse(-3314649325744685056L);
        failIndex = Integer.reverse(-1610612736);
        failMask = Integer.reverse(-1);
        failKey = Long.reverse(-3902257451196053745L);
        cursorFailIndex = Integer.reverse(1610612736);
        cursorFailKey = Long.reverse(-3902257451196053745L);
        invalidTagIndex = Integer.reverse(-536870912);
        invalidTagKey = Long.reverse(2006465259914037007L);
        invalidTagKeyMask = Long.reverse(-3314649325744685056L);
        decodedStringCount = Integer.reverse(268435456);
        encodedStringCount = Integer.reverse(268435456);
        etaValue = (512 >>> 198 | 512 << -198) & ~0;
        thetaValue = (147456 >>> 206 | 147456 << ~206 + 1) & ~0;
        kappaValue = (46137344 >>> 118 | 46137344 << -118) & ~0;
        deltaValue = Integer.reverse(-1610612736);
        zetaValue = Integer.reverse(-536870912);
        lambdaValue = Integer.reverse(805306368);
        hostNameDefaultValue = 0 >>> 65 | 0 << -65;
        blockedValue = (4194304 >>> 22 | 4194304 << ~22 + 1) & ~0;
        epsilonValue = 402653184 >>> 154 | 402653184 << ~154 + 1;
        iotaValue = Integer.reverse(1342177280);
        gammaValue = 256 >>> 230 | 256 << ~230 + 1;
        betaValue = -1073741824 >>> 126 | -1073741824 << -126;
        alphaValue = Integer.reverse(1073741824);
        emptyListKind = (0 >>> 132 | 0 << -132) & ~0;
        // Both arrays must be allocated from their counts before initEncodedStrings writes into
        // encodedStrings, or those writes would hit a null array.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];

        // Must run after the arrays exist and before any method that reads the table. The public
        // final constants below are only assigned once it returns.
        initEncodedStrings();
        typeEta = etaValue;
        typeTheta = thetaValue;
        typeKappa = kappaValue;
        typeDelta = deltaValue;
        typeZeta = zetaValue;
        typeLambda = lambdaValue;
        hostNameDefaultFlags = hostNameDefaultValue;
        blockedFlags = blockedValue;
        typeEpsilon = epsilonValue;
        typeIota = iotaValue;
        typeGamma = gammaValue;
        typeBeta = betaValue;
        typeAlpha = alphaValue;
        // These shared objects are created last, so their constructors run after every numeric
        // field and the string table are set.
        emptyList = new ListTagResolver(emptyListKind, Collections.emptyList());
        defaultMarker = new CaptchaSource();
        defaultInstance = new NbtDefaultFactory();
    }

    /**
     * Fills the table of encrypted strings that {@code a} decrypts on demand.
     */
    private static void initEncodedStrings() {
        try {
            // Stored in a static field as well as used here for the local key derivation below.
            keySeed = -1089472023045465128L;

            // Uses only the second XOR constant that a applies; a additionally XORs its argument
            // with 0x4b.
            long keyValue = keySeed ^ 0x34a5d8e4bf750372L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            /* Key spec */
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 64 - Byte.SIZE);

            for (int idx = 1; idx < keyBytes.length; idx++) {
                keyBytes[idx] = (byte) (keyValue << (8 * idx) >>> 64 - Byte.SIZE);
            }

            // The cipher is initialized for decryption with the same eight-byte key layout and
            // eight-byte IV shape as in a.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With n fixed at 1, the loop body runs once with i equal to 0, so the assignments
            // under case 0 fill indexes 0 through 7. encodedStringCount must therefore be at least
            // 8.
            for (int i = 0, n = 1; i < n; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderD2.decodeEntry("", (byte)111, 70);
                        encodedStrings[1] = LiteralDecoderNine.decodeValue("", (byte)111, 69);
                        encodedStrings[2] = ErrorMessages.decodeLiteral("", (byte)111, 68);
                        encodedStrings[3] = DescriptorDecoder.decodeValue("", (byte)111, 69);
                        encodedStrings[4] = LiteralDecoderOne.decode("", (byte)111, 65);
                        encodedStrings[5] = ErrorDecoder.decodeString("", (byte)111, 66);
                        encodedStrings[6] = ErrorMessages.decodeEntry("", (byte)111, 70);
                        encodedStrings[7] = LiteralDecoderSeven.decodeEntry("", (byte)111, 70);
                        break;

                    case 1:
                        encodedStrings[0] = LiteralDecoderFive.decodeEntry("", (byte)111, 70);
                        encodedStrings[1] = LiteralDecoderTwo.decodeLiteral("", (byte)111, 68);
                        encodedStrings[2] = StringDecoderD.decodeText("", (byte)111, 67);
                        encodedStrings[3] = MessageTextQ.decodeLiteral("", (byte)111, 68);
                        encodedStrings[4] = LiteralDecoderNine.decodeString("", (byte)111, 66);
                        encodedStrings[5] = ErrorDecoder2.decode("", (byte)111, 65);
                        encodedStrings[6] = ErrorDecoder2.decodeText("", (byte)111, 67);
                        encodedStrings[7] = DescriptorDecoder.decodeValue("", (byte)111, 69);
                        break;

                    case 2:
                        encodedStrings[0] = MessageTextG.decodeText("", (byte)111, 67);
                        break;

                    case 4:
                        encodedStrings[0] = MessageTextD.decodeEntry("", (byte)111, 70);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here, including checked cipher exceptions, propagates unwrapped out of
            // the static initializer. The JVM reports it as an initialization error of this class.
            throw rethrow(thrown);
        }
    }

    public long passLong(long l) {
        return l;
    }

    public short getLimitTableShort() {
        return (short) limitTable;
    }

    public NbtTag asTag() {
        return this;
    }

    public float zeroFloat() {
        return 0.0F;
    }

    public void appendDetails(StringBuilder that) {
        // Casts lineSeparator to char, so only its low 16 bits choose the separator appended after
        // the header and details.
        that.append(this.describeHeader()).append(this.describeDetails()).append((char) lineSeparator);
    }

    public abstract String describeHeader();

    public String describeDetails() {
        // Reads the table through call-site cell 4; subclasses that override it change both
        // toString and appendDetails.
        return dynamicCall3(detailsIndex, detailsKey);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked generic cast lets a checked Throwable be thrown from a method that
        // declares only the inferred T, so the original exception is not wrapped.
        throw (T) thrown;
    }

    // Each dynamicCall method resolves its call site once through the bootstrap and then decrypts the string.
    private static String dynamicCall0(int index, long key) {
        // Cell 0 holds this method's call site; each dynamicCall method owns a different cell, 0
        // and 2 through 8.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links by invoking the bootstrap handle with a lookup, a name and the (int, long)
                // to String type. Linkage.site checks both the returned object and its target
                // type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of bootstrapping again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature. Changing the argument types
            // or dropping the String cast would throw WrongMethodTypeException at this call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle itself, shared by all eight call-site cells.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted to the matching LinkageError so they
                // can be cached and rethrown like other linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the cached error if the lookup failed, so a failed bootstrap lookup fails
        // every call site that needs it.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the standard bootstrap shape: lookup, name and requested type in, call site out
        // as Object.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        // The shape every string call site must have. Linkage.site compares the target type
        // against it exactly.
        return MethodType.methodType(String.class, parameters);
    }

    private static String dynamicCall1(int index, long key) {
        // Cell 2; the linking and caching steps are the same as in dynamicCall0.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String dynamicCall2(int index, long key) {
        // Cell 3, used by the cursor overload of fail.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String dynamicCall3(int index, long key) {
        // Cell 4, used by describeDetails.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String dynamicCall4(int index, long key) {
        // Cell 5, used by describe.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String dynamicCall5(int index, long key) {
        // Cell 6, used by invalidTag.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String dynamicCall6(int index, long key) {
        // Cell 7, used by invalidTagFor.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String dynamicCall7(int index, long key) {
        // Cell 8, used by describeKey.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Caches a linked value or the linkage error per cell, so each site is bootstrapped at most once.
     */
    private static final class Linkage {
        /**
         * Nine cells: 0 and 2 through 8 for the call sites, 1 for the bootstrap handle. Slots
         * start null, which means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, and the method returns what is then in
            // the cell. If two threads link at once, both use whichever result was stored first.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell holds either a value or an error. A stored error is thrown on every read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type in that order, so arguments[2] is the
                // MethodType the target must equal.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Requires an exact type match, not just compatibility, because callers use
                // invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through as they are; any other throwable from the bootstrap is
                // wrapped in BootstrapMethodError, a LinkageError the caller can cache.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already wrapped as the cause is returned as it is. Otherwise the
            // exception type picks the error: access becomes IllegalAccessError, a missing method
            // NoSuchMethodError, a missing field NoSuchFieldError, and anything else
            // IncompatibleClassChangeError.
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
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked-cast rethrow as rethrow, used so invokeExact failures leave
            // dynamicCall methods with their original type.
            throw (T) thrown;
        }
    }
}
