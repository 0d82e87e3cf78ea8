/*
 * Base class for NBT-style tags. Concrete subclasses supply write and getValueText. Every other
 * accessor here is a default: it returns the caller's fallback, zero, a fresh empty array, or a
 * shared empty list or compound, or it throws. Text such as the suffix, the pretty-print prefix
 * and the error messages is fetched by index and seed through the linkedTextN methods. Each of
 * these links a MutableCallSite via bootstrap to the caching method a, and CallSiteCache keeps one
 * linked result or linkage error per slot. The static initializer must finish first, because it
 * sizes and fills the string tables that a reads.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoder10;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses override only the accessors their kind supports; anything left alone falls back to
 * the defaults below.
 */
public abstract class Tag {

    /**
     * Each public id is copied from the matching private *TypeId field near the end of the static
     * block, so it is not readable as set until class initialization completes.
     */
    public static final int TAG_VOID_ID;
    public static final int TAG_BYTE_ID;
    public static final int TAG_SHORT_ID;
    public static final int TAG_INT_ID;
    public static final int TAG_LONG_ID;
    public static final int TAG_FLOAT_ID;
    public static final int TAG_DOUBLE_ID;
    public static final int TAG_BYTE_ARRAY_ID;
    public static final int TAG_STRING_ID;
    public static final int TAG_LIST_ID;
    public static final int TAG_COMPOUND_ID;
    public static final int TAG_INT_ARRAY_ID;
    public static final int TAG_LONG_ARRAY_ID;
    /**
     * Shared empty list returned by listValue, so callers get an object rather than null.
     */
    private static final ListTag TAG_TYPES;
    /**
     * Single CompoundTag instance returned by compoundValue for every tag that does not override
     * it.
     */
    private static final CompoundTag END_TAG;

    public static final AbstractPacket TAG_FACTORY;

    /**
     * TAG_SEPARATOR is cast to char and appended after each tag by appendTo; INDENT_CAPACITY only
     * presizes the builder in toPrettyString.
     */
    private static int TAG_SEPARATOR;
    private static int INDENT_CAPACITY;

    /**
     * decryptedStrings is a lazy cache indexed in step with encryptedStrings: slot i of the first
     * holds the decrypted form of slot i of the second once a has run for i.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Set at the start of initStrings and XORed with a fixed constant to build that method's DES
     * key.
     */
    private static long SEED_LONG;
    private static int decryptedStringCount;
    private static int encryptedStringCount;

    /**
     * Backing values for the default boolean accessors; each evaluates to zero in the static
     * block, so every such accessor reports false.
     */
    private static int hasKeyFlag;
    private static int flagString;
    private static int flagNamed;
    private static int hasEntryFlag;
    private static int hasEndFlag;
    private static int arrayFlag;
    private static int hasIndexFlag;
    private static int flagVoid;
    private static int hasElementFlag;
    private static int hasValueFlag = Integer.reverse(0);
    private static int depth;
    private static int hasEnd;
    /**
     * Truncated to short by shortValue; like the array sizes below it evaluates to zero.
     */
    private static int packedInt102;
    private static int byteArraySize;
    private static int intArraySize;
    private static int longArraySize;
    private static int emptyListType;

    /**
     * Index and seed pairs handed to the linkedTextN calls; most callers XOR the seed with its
     * mask first, while keyLookup masks the index instead and suffix uses its seed as is.
     */
    private static int putErrorIndex;
    private static long putErrorSeed;
    private static long putErrorMask;
    private static int keyLookupIndex;
    private static int keyLookupIndexMask;
    private static long keyLookupSeed;
    private static int typeNameIndex;
    private static long typeNameSeed;
    private static long typeNameMask;
    private static int setErrorIndex;
    private static long setErrorSeed;
    private static long setErrorMask;
    private static int typeLabelIndex;
    private static long typeLabelSeed;
    private static long typeLabelMask;
    private static int elementLookupIndex;
    private static long elementLookupSeed;
    private static long elementLookupMask;
    private static int prettyPrefixIndex;
    private static long prettyPrefixSeed;
    private static long prettyPrefixMask;
    private static int suffixIndex;
    private static long suffixSeed;

    /**
     * Intermediate values for the public TAG_*_ID constants, computed before initStrings and
     * copied afterwards.
     */
    private static int doubleTypeId;
    private static int listTypeId;
    private static int voidTypeId;
    private static int floatTypeId;
    private static int byteTypeId;
    private static int shortTypeId;
    private static int stringTypeId;
    private static int compoundTypeId;
    private static int longTypeId;
    private static int intTypeId;
    private static int byteArrayTypeId;
    private static int longArrayTypeId;
    private static int intArrayTypeId;

    static {
        // The order below matters: the counts must be set before the arrays are allocated, the
        // arrays before initStrings writes into them, and the tables before any linkedText call
        // can reach a.
        hasKeyFlag = Integer.reverse(0);
        // Shift distances on int use only their low five bits, so x >>> n | x << -n (here -n
        // written as ~n + 1) rotates x right by n mod 32; 196 acts as 4, and rotating zero gives
        // zero.
        flagString = 0 >>> 196 | 0 << ~196 + 1;
        INDENT_CAPACITY = Integer.reverse(524288);
        prettyPrefixIndex = (0 >>> 190 | 0 << ~190 + 1) & ~0;
        prettyPrefixSeed = Long.reverse(-1278099154209508382L);
        prettyPrefixMask = Long.reverse(4323455642275676160L);
        // Same rotate pattern: 158 mod 32 is 30, so the constant is rotated right by 30 bits,
        // which is a left rotation by 2.
        TAG_SEPARATOR = -2147483646 >>> 158 | -2147483646 << ~158 + 1;
        suffixIndex = 131072 >>> 209 | 131072 << ~209 + 1;
        suffixSeed = Long.reverse(-3295711787271490590L);
        flagNamed = Integer.reverse(0);
        typeNameIndex = Integer.reverse(1073741824);
        typeNameSeed = Long.reverse(-1278099154209508382L);
        typeNameMask = Long.reverse(4323455642275676160L);
        arrayFlag = 0 >>> 100 | 0 << -100;
        hasEnd = Integer.reverse(0);
        packedInt102 = (0 >>> 253 | 0 << ~253 + 1) & ~0;
        depth = Integer.reverse(0);
        typeLabelIndex = Integer.reverse(-1073741824);
        typeLabelSeed = Long.reverse(-1278099154209508382L);
        typeLabelMask = Long.reverse(4323455642275676160L);
        byteArraySize = Integer.reverse(0);
        intArraySize = 0 >>> 120 | 0 << -120;
        longArraySize = (0 >>> 49 | 0 << -49) & ~0;
        hasEndFlag = (0 >>> 131 | 0 << -131) & ~0;
        flagVoid = 0 >>> 213 | 0 << ~213 + 1;
        hasIndexFlag = Integer.reverse(0);
        hasElementFlag = Integer.reverse(0);
        hasEntryFlag = Integer.reverse(0);
        keyLookupIndex = Integer.reverse(536870912);
        keyLookupIndexMask = Integer.reverse(-1);
        keyLookupSeed = Long.reverse(-3295711787271490590L);
        putErrorIndex = (655360 >>> 17 | 655360 << ~17 + 1) & ~0;
        putErrorSeed = Long.reverse(-1278099154209508382L);
        putErrorMask = Long.reverse(4323455642275676160L);
        setErrorIndex = 6291456 >>> 84 | 6291456 << -84;
        setErrorSeed = Long.reverse(-1278099154209508382L);
        setErrorMask = Long.reverse(4323455642275676160L);
        elementLookupIndex = (28672 >>> 140 | 28672 << ~140 + 1) & ~0;
        elementLookupSeed = Long.reverse(-1278099154209508382L);
        elementLookupMask = Long.reverse(4323455642275676160L);
        decryptedStringCount = Integer.reverse(268435456);
        encryptedStringCount = Integer.reverse(268435456);
        doubleTypeId = (49152 >>> 45 | 49152 << -45) & ~0;
        listTypeId = (4718592 >>> 243 | 4718592 << -243) & ~0;
        voidTypeId = 0 >>> 32 | 0 << ~32 + 1;
        floatTypeId = Integer.reverse(-1610612736);
        byteTypeId = 1048576 >>> 148 | 1048576 << ~148 + 1;
        shortTypeId = Integer.reverse(1073741824);
        stringTypeId = Integer.reverse(268435456);
        compoundTypeId = Integer.reverse(1342177280);
        longTypeId = Integer.reverse(536870912);
        intTypeId = Integer.reverse(-1073741824);
        byteArrayTypeId = -2147483645 >>> 127 | -2147483645 << -127;
        longArrayTypeId = (12288 >>> 74 | 12288 << ~74 + 1) & ~0;
        intArrayTypeId = (-1342177280 >>> 188 | -1342177280 << ~188 + 1) & ~0;
        emptyListType = 0 >>> 44 | 0 << ~44 + 1;
        // Both tables are sized from their counts here; a and initStrings index them directly and
        // do no bounds checks of their own.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Fills encryptedStrings before any instance method can ask a for a decrypted entry.
        initStrings();
        TAG_DOUBLE_ID = doubleTypeId;
        TAG_LIST_ID = listTypeId;
        TAG_VOID_ID = voidTypeId;
        TAG_FLOAT_ID = floatTypeId;
        TAG_BYTE_ID = byteTypeId;
        TAG_SHORT_ID = shortTypeId;
        TAG_STRING_ID = stringTypeId;
        TAG_COMPOUND_ID = compoundTypeId;
        TAG_LONG_ID = longTypeId;
        TAG_INT_ID = intTypeId;
        TAG_BYTE_ARRAY_ID = byteArrayTypeId;
        TAG_LONG_ARRAY_ID = longArrayTypeId;
        TAG_INT_ARRAY_ID = intArrayTypeId;
        // Shared default objects are built last, after the ids they may depend on are set.
        TAG_TYPES = new ListTag(emptyListType, Collections.emptyList());
        END_TAG = new CompoundTag();
        TAG_FACTORY = new TagFactory();
    }

    /**
     * Protected so that only subclasses create instances.
     */
    protected Tag() {}

    /**
     * Serializes this tag's payload to the stream; each subclass defines the byte layout.
     */
    public abstract void write(DataOutputStream output) throws IOException;

    /**
     * Default rejects insertion with an Error whose message is fetched through linkedText0;
     * container subclasses must override to accept entries.
     */
    public void put(String key, Tag tag) {
        throw new Error(linkedText0(putErrorIndex, putErrorSeed ^ putErrorMask));
    }

    public ListTag listValue() {
        return TAG_TYPES;
    }

    public CompoundTag compoundValue() {
        return END_TAG;
    }

    /**
     * Text form of the value, used by toString and appendTo before the suffix.
     */
    public abstract String getValueText();

    @Override
    public String toString() {
        // Value text plus suffix, without the separator character that appendTo adds.
        return getValueText() + getSuffix();
    }

    /**
     * Writes the indent, then delegates to the one-argument appendTo for the value, suffix and
     * separator.
     */
    public void appendTo(StringBuilder stringBuilder, String indent) {
        stringBuilder.append(indent);
        appendTo(stringBuilder);
    }

    public void appendTo(StringBuilder stringBuilder) {
        // Appends value text, then suffix, then TAG_SEPARATOR as a single char, so consecutive
        // tags come out separated.
        stringBuilder.append(getValueText()).append(getSuffix()).append((char) TAG_SEPARATOR);
    }

    /**
     * Returns the same instance rather than building a new object.
     */
    public Tag copy() {
        return this;
    }

    /**
     * Narrows the zero-valued packedInt102 to short, so the default result is 0.
     */
    public short shortValue() {
        return (short) packedInt102;
    }

    /**
     * The asX(fallback) defaults hand back the caller's fallback unchanged; typed subclasses
     * override them to return their own value.
     */
    public int asInt(int fallback) {
        return fallback;
    }

    public double asDouble(double fallback) {
        return fallback;
    }

    public long longValue() {
        return 0L;
    }

    public String asString(String fallback) {
        return fallback;
    }

    public boolean asBoolean(boolean fallback) {
        return fallback;
    }

    /**
     * Returns a new NbtCaptchaMessage wrapping linked text instead of null, so a missing key
     * yields a fresh object on each call; the index is ANDed with keyLookupIndexMask rather than
     * XORing the seed.
     */
    public Tag get(String key) {
        return new NbtCaptchaMessage(linkedText1(keyLookupIndex & keyLookupIndexMask, keyLookupSeed));
    }

    /**
     * Same scheme as get(String), but the text is fetched through linkedText5 with the seed XORed
     * with its mask.
     */
    public Tag get(int index) {
        return new NbtCaptchaMessage(linkedText5(elementLookupIndex, elementLookupSeed ^ elementLookupMask));
    }

    /**
     * Each call allocates a new array whose length comes from a zero-valued field, so the default
     * result is a fresh empty array.
     */
    public byte[] byteArrayValue() {
        return new byte[byteArraySize];
    }

    public int[] intArrayValue() {
        return new int[intArraySize];
    }

    public long[] longArrayValue() {
        return new long[longArraySize];
    }

    // Fills the encrypted string table
    private static void initStrings() {
        // Any failure in this block, checked or not, leaves through rethrow unwrapped.
        try {
            SEED_LONG = 5174277131255071351L;
            // The 64-bit DES key material is SEED_LONG XORed with a fixed constant; a uses the
            // same constant but also mixes in its seed argument.
            long key = SEED_LONG ^ 0xf2367a24027b6470L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the key big-endian into eight bytes: byte i is (key << 8i) >>> 56. For key
            // 0x0102030405060708, i = 1 shifts to 0x0203040506070800 and then down to 0x02.
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyData[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            // DESKeySpec takes the first eight bytes; the IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)),
                    new IvParameterSpec(new byte[8]));
            int stageCount = 1;
            // Each pass of this loop runs the switch case numbered by stage and writes that case's
            // entries into fixed table slots.
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        // Each entry is whatever the named helper returns for its arguments,
                        // stored as is; a later Base64-decodes and decrypts it.
                        encryptedStrings[0] = ReflectionUtil.reveal("", (byte) 35, 69);
                        encryptedStrings[1] = StringCipher.restore("", (byte) 35, 70);
                        encryptedStrings[2] = StringCipher.unscramble("", (byte) 35, 68);
                        encryptedStrings[3] = StringDecoderC3.reveal("", (byte) 35, 69);
                        encryptedStrings[4] = StringDecoderC2.restore("", (byte) 35, 70);
                        encryptedStrings[5] = StringDecoderC2.decipher("", (byte) 35, 67);
                        encryptedStrings[6] = StringDecryptorB.reveal("", (byte) 35, 69);
                        encryptedStrings[7] = DescriptorDecoder.unmask("", (byte) 35, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder2.reveal("", (byte) 35, 69);
                        encryptedStrings[1] = StringDecoderF.unmask("", (byte) 35, 65);
                        encryptedStrings[2] = StringDecoderC2.decode("", (byte) 35, 66);
                        encryptedStrings[3] = StringDecoder10.unscramble("", (byte) 35, 68);
                        encryptedStrings[4] = CipherStringDecoderC.decipher("", (byte) 35, 67);
                        encryptedStrings[5] = StringTableA.reveal("", (byte) 35, 69);
                        encryptedStrings[6] = ErrorMessages.restore("", (byte) 35, 70);
                        encryptedStrings[7] = DescriptorDecoder.restore("", (byte) 35, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 35, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI2.decipher("", (byte) 35, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions escape without a declaration; leaving a static
            // initializer, a non-Error is wrapped by the JVM in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches a string table entry; looked up by this name from the bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // Key material is seed XOR 0x3c XOR the same constant used in initStrings. Only the first
        // request for an index decrypts; later calls return the cached String.
        long key = seed ^ 0x3cL ^ 0xf2367a24027b6470L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, with its message fetched from a helper.
                throw new RuntimeException(StringDecoderE.restore("", (byte) 33, 70));
            }

            // Same big-endian byte split of the key as in initStrings.
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyData[i] = (byte) ((key << (i * 8)) >>> 56);
            }

            SecretKey desKey = secretKeyFactory.generateSecret(new DESKeySpec(desKeyData));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            // Base64-decodes table slot index, decrypts it, and reads the plaintext as UTF-8 into
            // the cache slot that the next line returns.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8
            );
        }
        return decryptedStrings[index];
    }

    // Links a call site to the string decryptor
    private static Object bootstrap(MethodHandles.Lookup lookup, String variableName, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            Tag.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    ReflectionUtil.decode("", (byte) 44, 66),
                                    Tag.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderD2.restore("", (byte) 44, 70) + variableName + StringDecoderC
                            .restore("", (byte) 44, 70) + type.toString(), e
            );
        }
    }

    public boolean hasIndex(int index) {
        return hasIndexFlag != 0;
    }

    public boolean hasKey(String key) {
        return hasKeyFlag != 0;
    }

    public boolean hasElement(int index) {
        return hasElementFlag != 0;
    }

    public boolean hasEntry(int index) {
        return hasEntryFlag != 0;
    }

    public boolean isEnd() {
        return hasEndFlag != 0;
    }

    /**
     * Returns the zero-valued hasEnd field.
     */
    public int intValue() {
        return hasEnd;
    }

    public boolean isNamed() {
        return flagNamed != 0;
    }

    public boolean hasValue() {
        return hasValueFlag != 0;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Label text comes from linkedText4, using the seed XORed with its mask.
     */
    public String getTypeLabel() {
        return linkedText4(typeLabelIndex, typeLabelSeed ^ typeLabelMask);
    }

    /**
     * Name text comes from linkedText2, using the seed XORed with its mask.
     */
    public String getTypeName() {
        return linkedText2(typeNameIndex, typeNameSeed ^ typeNameMask);
    }

    public byte[] asByteArray(byte[] fallback) {
        return fallback;
    }

    public int[] asIntArray(int[] fallback) {
        return fallback;
    }

    public long[] asLongArray(long[] fallback) {
        return fallback;
    }

    /**
     * Default rejects element replacement with an Error carrying text from linkedText3.
     */
    public void set(int index, AbstractPacket packet) {
        throw new Error(linkedText3(setErrorIndex, setErrorSeed ^ setErrorMask));
    }

    public int asNumber(int fallback) {
        return fallback;
    }

    public short asShort(short fallback) {
        return fallback;
    }

    public float asFloat(float fallback) {
        return fallback;
    }

    /**
     * Numeric defaults with no fallback parameter return zero of their type.
     */
    public float floatValue() {
        return 0.0F;
    }

    public double doubleValue() {
        return 0.0;
    }

    public boolean isArray() {
        return arrayFlag != 0;
    }

    public long asLong(long fallback) {
        return fallback;
    }

    public boolean hasString(String key) {
        return flagString != 0;
    }

    public boolean isVoid() {
        return flagVoid != 0;
    }

    public String toPrettyString() {
        // The builder is presized to INDENT_CAPACITY; the prefix fetched from linkedText6 is
        // passed as the indent, so it comes before the value text, suffix and separator.
        StringBuilder sb = new StringBuilder(INDENT_CAPACITY);
        appendTo(sb, linkedText6(prettyPrefixIndex, prettyPrefixSeed ^ prettyPrefixMask));
        return sb.toString();
    }

    public String getSuffix() {
        // Unlike the other lookups, the seed is passed without a mask.
        return linkedText7(suffixIndex, suffixSeed);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Nine slots: slot 1 holds the bootstrap MethodHandle, and slots 0 and 2 through 8 hold one
     * call site each for linkedText0 through linkedText7.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        /**
         * A cell holds either a value or a LinkageError; the keep callers pass null for whichever
         * one does not apply.
         */
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer win; a thread that loses the race
         * receives the stored cell, so all threads use the same result.
         */
        static CallSiteCache keep(int position, Object value, LinkageError error) {
            cells.compareAndSet(position, null, new CallSiteCache(value, error));
            return cells.get(position);
        }

        /**
         * A stored linkage failure is rethrown on every call, so a failed link stays failed
         * instead of being retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals descriptor[2] exactly. Errors pass through untouched; anything else
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... descriptor) {
            try {
                Object value = bootstrap.invokeWithArguments(descriptor);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(descriptor[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through identity of the class in descriptor[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... descriptor) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(
                        (Class<?>) descriptor[2]
                ).invoke(bootstrap.invokeWithArguments(descriptor));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, with
         * IncompatibleClassChangeError as the default. A cause that is already a LinkageError is
         * returned directly. Otherwise the cause is set to the original cause, or to the exception
         * itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                converted = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                converted = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                converted = new NoSuchFieldError(error.getMessage());
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Slot 0. The first call links a call site through linkedHandle and caches it, or caches the
     * LinkageError; later calls reuse the cell.
     */
    private static String linkedText0(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature; the cast and the
            // argument types supply it, matching textType.
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Slot 1 caches the handle for the bootstrap method, found with bootstrapType. Reflective
     * failures are converted by failure before caching, so later callers get the same error.
     */
    private static MethodHandle linkedHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Tag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: Lookup, name and MethodType in, Object out.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType textType() {
        // The (int, long) to String type that every linked call site must have and that site
        // checks against.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Slot 2, used by get(String); same link-once pattern as linkedText0.
     */
    private static String linkedText1(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Slot 3, used by getTypeName; same link-once pattern.
     */
    private static String linkedText2(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Slot 4, used by set for its error text; same link-once pattern.
     */
    private static String linkedText3(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Slot 5, used by getTypeLabel; same link-once pattern.
     */
    private static String linkedText4(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Slot 6, used by get(int); same link-once pattern.
     */
    private static String linkedText5(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Slot 7, used by toPrettyString for its prefix; same link-once pattern.
     */
    private static String linkedText6(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Slot 8, used by getSuffix and therefore by toString and appendTo; same link-once pattern.
     */
    private static String linkedText7(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) (((CallSite) cache.get()).getTarget()).invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }
}
