/*
 * Provides an abstract NBT-style tag base whose default methods return false, zero, a new empty
 * array or the argument unchanged, while subclasses supply getTypeName and write. Its static
 * initializer sets constants through Integer.reverse and paired shifts, allocates two string
 * tables, runs initStrings to fill the encrypted table, then publishes the TAG_* values and the
 * shared empty list, empty tag and factory. Text-producing methods such as toSnbt, getValue,
 * getName and fail call one of the decryptSiteN helpers. Each helper lazily links a
 * MutableCallSite through bootstrap into method a, which DES-decrypts a Base64 entry and caches
 * the result. CallSiteLinkage stores each link result or link error in one of nine shared atomic
 * cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecryptorE;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecryptorG;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.ByteStringDecoder;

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
 * Only subclasses can be created, and every default here reads static state, so all tags share the
 * same answers unless a subclass overrides them.
 */
public abstract class NbtTag2 {

    // ===== kullanılan sabitler (uygulama içi) =====
    public static final int TAG_END;
    public static final int TAG_BYTE;
    public static final int TAG_SHORT;
    public static final int TAG_INT;
    public static final int TAG_LONG;
    public static final int TAG_FLOAT;
    public static final int TAG_DOUBLE;
    public static final int TAG_BYTE_ARRAY;
    public static final int TAG_STRING;
    public static final int TAG_LIST;
    public static final int TAG_COMPOUND;
    public static final int TAG_INT_ARRAY;
    public static final int TAG_LONG_ARRAY;

    /**
     * Built once during class initialization and handed out by getEmptyList, so every caller
     * receives the same instance.
     */
    private static final ListTag emptyList;
    private static final ChannelBinder emptyTag;

    /**
     * Public shared instance created as the last step of the static initializer.
     */
    public static final NbtTag tagFactory;

    /**
     * Shifting or masking zero always yields zero, so hasData is 0 and hasDataFlag returns false.
     */
    private static int hasData = (0 >>> 147 | 0 << ~147 + 1) & ~0;
    private static int shortFlag = (0 >>> 33 | 0 << ~33 + 1) & ~0;
    /**
     * The static initializer assigns these fields; each one set from Integer.reverse(0) or from
     * shifts of 0 is zero, which is why the matching boolean methods below return false and the
     * array factories return empty arrays.
     */
    private static int hasNameFlag;
    private static int builderCapacity;
    private static int builderKey;
    private static int builderFlags;
    private static int separatorChar;
    private static int keyMajor;
    private static int primitiveFlag;
    private static int nameOffset;
    private static int finalFlag;
    private static int size;
    private static int shortValue;
    private static int depth;
    private static int textOffset;
    private static int byteArrayLength;
    private static int intArrayLength;
    private static int longArrayLength;
    private static int unsignedFlag;
    private static int entryFlag;
    private static int bitFlag;
    private static int hasIndexFlag;
    private static int items;
    private static int fromStringIndex;
    private static int failKeyHigh;
    private static int failKey;
    private static int failValue;
    private static int checkValue;
    private static int childIndexBits;
    private static int indexMask;
    private static int arraySizeA;
    private static int encodedCount;
    private static int TAG_END_VALUE;
    private static int TAG_STRING_VALUE;
    private static int keyMajorInt;
    private static int TAG_SHORT_VALUE;
    private static int stringCacheSize;
    private static int TAG_INT_VALUE;
    private static int TAG_LONG_VALUE;
    private static int TAG_COMPOUND_VALUE;
    private static int longArrayTagSeed;
    private static int TAG_BYTE_VALUE;
    private static int TAG_DOUBLE_VALUE;
    private static int markerBits;
    private static int TAG_LIST_VALUE;
    private static int emptyListType;

    /**
     * Each decryptSiteN caller passes one of these longs, alone or XORed with a partner, as the
     * key argument from which a derives its DES key.
     */
    private static long snbtKey;
    private static long nameKeyHigh;
    private static long keyB;
    private static long keyD;
    private static long nameKeyLow;
    private static long prettyKey;
    private static long stringKeyLow;
    private static long stringKeyHigh;
    private static long errorKey;
    private static long keyC;
    private static long childKey;
    /**
     * Assigned inside initStrings, not at declaration.
     */
    private static long decryptKey;

    /**
     * Both arrays are indexed by the int argument of a; a null slot in decryptCache means that
     * entry has not been decrypted yet. Their sizes come from arraySizeA and encodedCount, so an
     * index outside either range throws ArrayIndexOutOfBoundsException.
     */
    private static String[] decryptCache;
    private static String[] encryptedStrings;

    public abstract String getTypeName();

    /**
     * entryFlag is Integer.reverse(0), which is 0, so this returns false unless a subclass
     * overrides it.
     */
    public boolean hasChildren() {
        return entryFlag != 0;
    }

    /**
     * The result depends only on items, which is 0, so this returns false for any index.
     */
    public boolean hasElement(int index) {
        return items != 0;
    }

    public boolean hasDataFlag() {
        return hasData != 0;
    }

    /**
     * Sizes the builder from builderCapacity, then appendWith adds the decrypted site-0 text
     * followed by appendTo's type name, value and separator character.
     */
    public String toSnbt() {
        StringBuilder builder = new StringBuilder(builderCapacity);
        appendWith(builder, decryptSite0(builderKey & builderFlags, snbtKey));
        return builder.toString();
    }

    public boolean hasKey(String key) {
        return hasNameFlag != 0;
    }

    /**
     * Each call decrypts the site-1 text and wraps it in a new CaptchaMessage, so callers never
     * receive a shared instance.
     */
    public NbtTag2 getChild(int i) {
        return new CaptchaMessage(decryptSite1(childIndexBits & indexMask, childKey));
    }

    /**
     * size is Integer.reverse(0), so this returns 0.
     */
    public int size2() {
        return size;
    }

    public long fromLong(long s) {
        return s;
    }

    public float toFloat() {
        return 0.0F;
    }

    static {
        // Runs once on class load; if anything here throws, the JVM reports
        // ExceptionInInitializerError and the class stays unusable. Paired shifts such as x >>> n
        // | x << -n rotate x by n modulo 32, so values like 0 stay 0.
        hasNameFlag = Integer.reverse(0);
        builderCapacity = Integer.reverse(524288);
        builderKey = 0 >>> 70 | 0 << -70;
        builderFlags = Integer.reverse(-1);
        snbtKey = Long.reverse(8711474960157127175L);
        separatorChar = Integer.reverse(1342177280);
        keyMajor = Integer.reverse(Integer.MIN_VALUE);
        nameKeyHigh = Long.reverse(-9158808361249000953L);
        keyB = Long.reverse(-576460752303423488L);
        primitiveFlag = Integer.reverse(0);
        nameOffset = Integer.reverse(1073741824);
        keyD = Long.reverse(-9158808361249000953L);
        nameKeyLow = Long.reverse(-576460752303423488L);
        finalFlag = Integer.reverse(0);
        size = Integer.reverse(0);
        shortValue = (0 >>> 1 | 0 << -1) & ~0;
        depth = Integer.reverse(0);
        textOffset = 98304 >>> 175 | 98304 << ~175 + 1;
        prettyKey = Long.reverse(8711474960157127175L);
        byteArrayLength = Integer.reverse(0);
        intArrayLength = Integer.reverse(0);
        longArrayLength = Integer.reverse(0);
        unsignedFlag = 0 >>> 118 | 0 << -118;
        entryFlag = Integer.reverse(0);
        bitFlag = (0 >>> 193 | 0 << ~193 + 1) & ~0;
        hasIndexFlag = (0 >>> 94 | 0 << -94) & ~0;
        items = Integer.reverse(0);
        fromStringIndex = 512 >>> 71 | 512 << -71;
        stringKeyLow = Long.reverse(-9158808361249000953L);
        stringKeyHigh = Long.reverse(-576460752303423488L);
        failKeyHigh = Integer.reverse(-1610612736);
        failKey = Integer.reverse(-1);
        errorKey = Long.reverse(8711474960157127175L);
        failValue = Integer.reverse(1610612736);
        checkValue = Integer.reverse(-1);
        keyC = Long.reverse(8711474960157127175L);
        childIndexBits = Integer.reverse(-536870912);
        indexMask = -1 >>> 146 | -1 << ~146 + 1;
        childKey = Long.reverse(8711474960157127175L);
        arraySizeA = 65536 >>> 45 | 65536 << -45;
        encodedCount = Integer.reverse(268435456);
        TAG_END_VALUE = (0 >>> 134 | 0 << -134) & ~0;
        TAG_STRING_VALUE = 2 >>> 158 | 2 << -158;
        keyMajorInt = Integer.reverse(-805306368);
        TAG_SHORT_VALUE = Integer.reverse(1073741824);
        stringCacheSize = -536870912 >>> 29 | -536870912 << ~29 + 1;
        TAG_INT_VALUE = Integer.reverse(-1073741824);
        TAG_LONG_VALUE = Integer.reverse(536870912);
        TAG_COMPOUND_VALUE = (5242880 >>> 19 | 5242880 << ~19 + 1) & ~0;
        longArrayTagSeed = Integer.reverse(805306368);
        TAG_BYTE_VALUE = Integer.reverse(Integer.MIN_VALUE);
        TAG_DOUBLE_VALUE = -2147483647 >>> 62 | -2147483647 << ~62 + 1;
        markerBits = Integer.reverse(-1610612736);
        TAG_LIST_VALUE = 288 >>> 101 | 288 << -101;
        emptyListType = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        // The tables must exist before initStrings, which writes into encryptedStrings and would
        // otherwise hit a null array.
        decryptCache = new String[arraySizeA];
        encryptedStrings = new String[encodedCount];
        initStrings();
        // Public constants are copied only after initStrings, so a failure there stops them from
        // ever being published.
        TAG_END = TAG_END_VALUE;
        TAG_STRING = TAG_STRING_VALUE;
        TAG_INT_ARRAY = keyMajorInt;
        TAG_SHORT = TAG_SHORT_VALUE;
        TAG_BYTE_ARRAY = stringCacheSize;
        TAG_INT = TAG_INT_VALUE;
        TAG_LONG = TAG_LONG_VALUE;
        TAG_COMPOUND = TAG_COMPOUND_VALUE;
        TAG_LONG_ARRAY = longArrayTagSeed;
        TAG_BYTE = TAG_BYTE_VALUE;
        TAG_DOUBLE = TAG_DOUBLE_VALUE;
        TAG_FLOAT = markerBits;
        TAG_LIST = TAG_LIST_VALUE;
        // The list type argument emptyListType is 0, and Collections.emptyList() is immutable, so
        // the shared list cannot be modified.
        emptyList = new ListTag(emptyListType, Collections.emptyList());
        emptyTag = new ChannelBinder();
        tagFactory = new DesEncryptedStrings();
    }

    /**
     * shortValue is 0, so this returns 0.
     */
    public short toShort() {
        return (short) shortValue;
    }

    public abstract void write(DataOutputStream output) throws IOException;

    public boolean hasIndex(int i) {
        return hasIndexFlag != 0;
    }

    /**
     * Called through bootstrapHandle with a lookup, name and type; it finds a static method of
     * this class whose descriptor comes from DescriptorDecoder2, adapts it with asType to the
     * requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(NbtTag2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder2.D("", (byte) 99, 68), NbtTag2.class.getClassLoader())).asType(type)
            );
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // site name and type, with the original exception kept as its cause.
            throw new RuntimeException(StringDecoder13.A("", (byte) 99, 65) + name + StringDecoderC2.B("", (byte) 99, 66) + type.toString(), e);
        }
    }

    public boolean hasStringValue(String value) {
        return shortFlag != 0;
    }

    /**
     * Protected so that only subclasses can create instances.
     */
    protected NbtTag2() {
    }

    public long toLong() {
        return 0L;
    }

    // Prepares the DES cipher from the key seed and fills the encrypted string table.
    private static void initStrings() {
        try {
            // The key seed is formed by XORing decryptKey with a fixed mask; a applies the same
            // mask, plus 0x1f, to its own key argument.
            decryptKey = -2284442508785703167L;
            long seed = decryptKey ^ 0xf1cfe715f538c07cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The eight key bytes are the seed's bytes from most to least significant: byte i is
            // (seed << 8i) >>> 56, so seed 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int stages = 1;
            // Fills encryptedStrings with text from the decoder classes; a later Base64-decodes
            // and decrypts these slots by index.
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        encryptedStrings[0] = StringDecryptorE.E("", (byte) 63, 69);
                        encryptedStrings[1] = CaptchaStringDecoder.F("", (byte) 63, 70);
                        encryptedStrings[2] = StringDecoderE2.D("", (byte) 63, 68);
                        encryptedStrings[3] = StringDecryptorF.A("", (byte) 63, 65);
                        encryptedStrings[4] = StringDecoderD.A("", (byte) 63, 65);
                        encryptedStrings[5] = StringDecoderH2.E("", (byte) 63, 69);
                        encryptedStrings[6] = StringDecryptorE2.C("", (byte) 63, 67);
                        encryptedStrings[7] = StringDecoderH2.D("", (byte) 63, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC5.E("", (byte) 63, 69);
                        encryptedStrings[1] = StringDecoderF2.A("", (byte) 63, 65);
                        encryptedStrings[2] = StringDecoderC2.A("", (byte) 63, 65);
                        encryptedStrings[3] = StringDecoderC4.C("", (byte) 63, 67);
                        encryptedStrings[4] = StringDecoderC5.C("", (byte) 63, 67);
                        encryptedStrings[5] = StringDecoderC2.E("", (byte) 63, 69);
                        encryptedStrings[6] = DescriptorTextDecoder.B("", (byte) 63, 66);
                        encryptedStrings[7] = StringDecoderC4.C("", (byte) 63, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CaptchaStringDecoder.D("", (byte) 63, 68);
                        break;
                    default:
                        if (stage != 4) {
                            break;
                        }
                        encryptedStrings[0] = ByteStringDecoder.D("", (byte) 63, 68);
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave this method without a throws clause, and the
            // static initializer then fails.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the single ChannelBinder created in the static initializer.
     */
    public ChannelBinder getEmptyTag() {
        return emptyTag;
    }

    /**
     * Like the other normalize* methods, the default returns its argument unchanged.
     */
    public int normalizeInt(int s) {
        return s;
    }

    public int normalizeSigned(int s) {
        return s;
    }

    public double normalizeDouble(double d) {
        return d;
    }

    public int[] normalizeIntArray(int[] array) {
        return array;
    }

    public void appendTo(StringBuilder builder) {
        // Order is type name, then getValue's decrypted text, then separatorChar cast to a char;
        // toString uses the same first two parts but no separator.
        builder.append(getTypeName()).append(getValue()).append((char) separatorChar);
    }

    public boolean hasFlag(int i) {
        return bitFlag != 0;
    }

    public byte[] normalizeBytes(byte[] bytes) {
        return bytes;
    }

    /**
     * Allocates a new array of byteArrayLength, which is 0, on every call, so callers get an empty
     * array they may own.
     */
    public byte[] newByteArray() {
        return new byte[byteArrayLength];
    }

    public int getDepth() {
        return depth;
    }

    public float normalizeFloat(float v) {
        return v;
    }

    /**
     * The caller's snbt text goes first, then appendTo adds this tag's own parts, so swapping
     * these two steps would change the output order.
     */
    public void appendWith(StringBuilder builder, String snbt) {
        builder.append(snbt);
        appendTo(builder);
    }

    public String normalizeString(String s) {
        return s;
    }

    @Override
    public String toString() {
        // Unlike appendTo, no separator character is added at the end.
        return getTypeName() + getValue();
    }

    public NbtTag2 asTag() {
        return this;
    }

    public String toPrettyString() {
        // Decrypts entry textOffset through site 2 with prettyKey; later calls reuse the cached
        // string from a.
        return decryptSite2(textOffset, prettyKey);
    }

    public int[] newIntArray() {
        return new int[intArrayLength];
    }

    public NbtTag2 fromString(String s) {
        // Creates a new CaptchaMessage around the text decrypted through site 3 at
        // fromStringIndex, using the XOR of both string keys.
        return new CaptchaMessage(decryptSite3(fromStringIndex, stringKeyLow ^ stringKeyHigh));
    }

    public boolean isFinal() {
        return finalFlag != 0;
    }

    public void fail(String message, NbtTag2 tag) {
        // Always throws an Error rather than an Exception, so catch (Exception) blocks will not
        // stop it; the message is the text decrypted through site 4.
        throw new Error(decryptSite4(failKeyHigh & failKey, errorKey));
    }

    public long[] normalizeLongArray(long[] array) {
        return array;
    }

    public short normalizeShort(short s) {
        return s;
    }

    public boolean isPrimitive() {
        return primitiveFlag != 0;
    }

    public long[] newLongArray() {
        return new long[longArrayLength];
    }

    /**
     * Decrypted through site 6 with the XOR of nameKeyHigh and keyB; appendTo and toString both
     * use this value.
     */
    public String getValue() {
        return decryptSite5(keyMajor, nameKeyHigh ^ keyB);
    }

    public void failWith(int indexKey, NbtTag tag) {
        // Like fail, this always throws an Error, here with text from site 7.
        throw new Error(decryptSite6(failValue & checkValue, keyC));
    }

    public boolean isUnsigned() {
        return unsignedFlag != 0;
    }

    // Decrypts and caches the string at the given index; looked up by name from the call-site bootstrap.
    private static String a(int key0, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with 0x1f and the same mask as initStrings before it is split into DES
        // key bytes.
        long seed = key ^ 0x1fL ^ 0xf1cfe715f538c07cL;
        // Decrypts only on a cache miss; after that the slot holds the plain string and later
        // calls skip the cipher.
        if (decryptCache[key0] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes a RuntimeException whose
                // message comes from StringDecryptorG; the original exception is not kept as its
                // cause.
                throw new RuntimeException(StringDecryptorG.A("", (byte) 61, 65));
            }
            byte[] keyBytes = new byte[8];
            // Splits the seed into bytes most significant first, as initStrings does.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a bad
            // entry throws BadPaddingException or IllegalBlockSizeException and leaves the slot
            // null.
            decryptCache[key0] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[key0])), StandardCharsets.UTF_8);
        }
        return decryptCache[key0];
    }

    public boolean normalizeBoolean(boolean b) {
        return b;
    }

    public String getName() {
        return decryptSite7(nameOffset, keyD ^ nameKeyLow);
    }

    public double toDouble() {
        return 0.0D;
    }

    /**
     * Returns the shared instance built in the static initializer.
     */
    public ListTag getEmptyList() {
        return emptyList;
    }

    /**
     * The unchecked cast to T lets callers write throw rethrow(t) and pass checked exceptions
     * without declaring them; the RuntimeException return type is never actually returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Every decryptSiteN works the same way and differs only in its cell index: 0 here, then 2
     * through 8 for sites 1 to 7.
     */
    private static String decryptSite0(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Links on first use by invoking bootstrap through bootstrapHandle. If two threads
                // race, keep stores only the first result, so both continue with the same cell.
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A link failure is cached too, so every later call to this site throws the same
                // error without relinking.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String; site checks this
            // against decryptType before storing the call site.
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            // Passes any failure from the target, including checked exceptions from a, to the
            // caller unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1 to cache the handle to bootstrap, so all sites share one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(NbtTag2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are first mapped to a matching LinkageError so they
                // can be stored in the cell.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a's signature; site compares each call site's target type against this.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decryptSite0, using cell 2; called by getChild.
     */
    private static String decryptSite1(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3; called by toPrettyString.
     */
    private static String decryptSite2(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 4; called by fromString.
     */
    private static String decryptSite3(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 5; called by fail.
     */
    private static String decryptSite4(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 6; called by getValue.
     */
    private static String decryptSite5(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 7; called by failWith.
     */
    private static String decryptSite6(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 8; called by getName.
     */
    private static String decryptSite7(int key0, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(key0, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; exactly one of the two is
     * expected to be set.
     */
    private static final class CallSiteLinkage {
        /**
         * Nine cells cover the eight decrypt sites and the shared bootstrap handle in cell 1.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only succeeds into an empty cell, so the first stored result wins, and
            // reading the cell back gives every racing caller that same result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the stored link error, so a failed link fails in the same way on every use.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, site name and requested MethodType, so args[2] is the type
                // the target must match.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // A target of any other type raises WrongMethodTypeException, which the catch
                // below turns into BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError, a LinkageError that the decrypt sites can cache.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It invokes the bootstrap and passes the result through an identity handle
         * for class args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the matching error type for access, method or
         * field failures.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as NbtTag2.rethrow, used by the decrypt sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
