/*
 * Tag is the abstract base for tag values and gives every accessor, test and transform hook a
 * default result, so subclasses only have to supply getTypeName and write. Most defaults come from
 * static int and long fields that the static block sets once at class load; a nonzero int flag
 * reads as true. Text defaults come from one of eight decryptSite methods. Each of these links a
 * call site once, through bootstrapHandle and bootstrap, and keeps it in CallSiteCache. It then
 * invokes the linked target with a text id and a stage value. Method a, whose signature matches
 * that target type, decrypts the Base64 entry of encodedStrings at that id and memoizes the result
 * in decodedStrings, so the static block must fill encodedStrings before any text accessor runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.CipherMessageDecoder;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.DebugTextDecoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.EntryDecoder;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.LabelDecoder;
import com.prisarel.antibot.LookupMessages;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.NameDecoder;
import com.prisarel.antibot.PhraseDecoder;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.ValueDecoder;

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

public abstract class Tag {

    /**
     * Public tag type ids, assigned in the static block from the matching private type fields, so
     * each equals its counterpart once the class is initialized.
     */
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
     * Shared packet instance, created last in the static block after every field it might read has
     * been set.
     */
    public static final CaptchaPacket2 DEFAULT_PACKET;

    /**
     * One NbtCompound shared by all tags; getTagType hands out this same instance on every call.
     */
    private static final NbtCompound rootTag;
    /**
     * One ListTag shared by all tags, built from listSize and an immutable empty list; getTypeInfo
     * returns it.
     */
    private static final ListTag emptyList;

    /**
     * Read by isEmptyValue as a flag, where nonzero means true; it is set by a field initializer,
     * which runs before the static block.
     */
    private static int emptyValue = 0 >>> 168 | 0 << ~168 + 1;
    private static int keyPresent;
    /**
     * Assigned in initEncodedStrings and combined there with a fixed constant to derive the DES
     * key used at load time.
     */
    private static long keySeed;
    private static int keyContained;
    /**
     * Initial capacity of the StringBuilder in buildString; it only presizes the buffer and does
     * not limit its length.
     */
    private static int builderCapacity;
    private static int builtTextId;
    private static long builtTextKey;
    /**
     * Appended as a char by appendTo, so only its low 16 bits matter.
     */
    private static int separatorChar;
    private static int valueTextId;
    private static long valueTextKey;
    private static long valueTextMask;
    private static int compound;
    private static int jsonTextId;
    private static long jsonTextKey;
    private static int flagged;
    private static int size;
    private static int shortValue;
    private static int tagId;
    private static int plainTextId;
    private static long plainTextKey;
    private static int byteArraySize;
    private static int intArraySize;
    private static int longArraySize;
    private static int writable;
    private static int named;
    private static int indexPresent;
    private static int indexContained;
    private static int indexSupported;
    private static int namedChildId;
    private static int namedChildIdMask;
    private static long namedChildKey;
    private static int tagErrorId;
    private static long tagErrorKey;
    private static long tagErrorMask;
    private static int packetErrorId;
    private static long packetErrorKey;
    private static long packetErrorMask;
    private static int indexedChildId;
    private static long indexedChildKey;
    private static long indexedChildMask;
    private static int decodedCount;
    private static int encodedCount;
    private static int typeByteArray;
    private static int typeInt;
    private static int typeList;
    private static int typeByte;
    private static int typeCompound;
    private static int typeIntArray;
    private static int typeString;
    private static int typeShort;
    private static int typeLongArray;
    private static int typeDouble;
    private static int typeFloat;
    private static int typeEnd;
    private static int typeLong;
    private static int listSize;
    /**
     * Memo of plain texts indexed by text id; a slot stays null until method a first decrypts that
     * id.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts indexed by text id, filled by initEncodedStrings and read by method a on
     * a cache miss.
     */
    private static String[] encodedStrings;

    static {
        // Each field below is derived from a fixed constant by bit reversal or by a pair of
        // opposite shifts, so all values are fixed at class load and never change afterwards.
        keyPresent = (0 >>> 33 | 0 << -33) & ~0;
        keyContained = Integer.reverse(0);
        builderCapacity = Integer.reverse(524288);
        builtTextId = 0 >>> 31 | 0 << -31;
        builtTextKey = Long.reverse(-2687798248502865184L);
        separatorChar = Integer.reverse(1342177280);
        valueTextId = Integer.reverse(Integer.MIN_VALUE);
        valueTextKey = Long.reverse(-7587714643081964832L);
        valueTextMask = Long.reverse(5476377146882523136L);
        compound = Integer.reverse(0);
        jsonTextId = Integer.reverse(1073741824);
        jsonTextKey = Long.reverse(-2687798248502865184L);
        flagged = (0 >>> 223 | 0 << ~223 + 1) & ~0;
        size = (0 >>> 140 | 0 << -140) & ~0;
        shortValue = Integer.reverse(0);
        tagId = (0 >>> 80 | 0 << ~80 + 1) & ~0;
        plainTextId = (1610612736 >>> 29 | 1610612736 << ~29 + 1) & ~0;
        plainTextKey = Long.reverse(-2687798248502865184L);
        byteArraySize = Integer.reverse(0);
        intArraySize = (0 >>> 218 | 0 << ~218 + 1) & ~0;
        longArraySize = Integer.reverse(0);
        writable = Integer.reverse(0);
        named = Integer.reverse(0);
        indexPresent = (0 >>> 40 | 0 << -40) & ~0;
        indexContained = Integer.reverse(0);
        indexSupported = 0 >>> 155 | 0 << -155;
        namedChildId = Integer.reverse(536870912);
        namedChildIdMask = (-1 >>> 82 | -1 << ~82 + 1) & ~0;
        namedChildKey = Long.reverse(-2687798248502865184L);
        tagErrorId = Integer.reverse(-1610612736);
        tagErrorKey = Long.reverse(-7587714643081964832L);
        tagErrorMask = Long.reverse(5476377146882523136L);
        packetErrorId = Integer.reverse(1610612736);
        packetErrorKey = Long.reverse(-7587714643081964832L);
        packetErrorMask = Long.reverse(5476377146882523136L);
        indexedChildId = (917504 >>> 241 | 917504 << -241) & ~0;
        indexedChildKey = Long.reverse(-7587714643081964832L);
        indexedChildMask = Long.reverse(5476377146882523136L);
        decodedCount = Integer.reverse(268435456);
        encodedCount = 67108864 >>> 215 | 67108864 << ~215 + 1;
        typeByteArray = (14680064 >>> 85 | 14680064 << -85) & ~0;
        typeInt = Integer.reverse(-1073741824);
        typeList = 147456 >>> 238 | 147456 << -238;
        typeByte = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;
        typeCompound = Integer.reverse(1342177280);
        typeIntArray = Integer.reverse(-805306368);
        typeString = (536870912 >>> 154 | 536870912 << -154) & ~0;
        typeShort = 32768 >>> 46 | 32768 << -46;
        typeLongArray = Integer.reverse(805306368);
        typeDouble = (24 >>> 194 | 24 << ~194 + 1) & ~0;
        typeFloat = (40 >>> 99 | 40 << -99) & ~0;
        typeEnd = (0 >>> 22 | 0 << -22) & ~0;
        typeLong = Integer.reverse(536870912);
        listSize = Integer.reverse(0);
        // Both arrays need decodedCount and encodedCount to be set first; statics run in text
        // order, so moving these lines up would size the arrays from zero.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after encodedStrings is allocated, because it writes straight into that array.
        initEncodedStrings();
        // The public constants are copied only after every private type field holds its value,
        // since a final static can be assigned only once.
        TAG_BYTE_ARRAY = typeByteArray;
        TAG_INT = typeInt;
        TAG_LIST = typeList;
        TAG_BYTE = typeByte;
        TAG_COMPOUND = typeCompound;
        TAG_INT_ARRAY = typeIntArray;
        TAG_STRING = typeString;
        TAG_SHORT = typeShort;
        TAG_LONG_ARRAY = typeLongArray;
        TAG_DOUBLE = typeDouble;
        TAG_FLOAT = typeFloat;
        TAG_END = typeEnd;
        TAG_LONG = typeLong;
        emptyList = new ListTag(listSize, Collections.emptyList());
        rootTag = new NbtCompound();
        DEFAULT_PACKET = new DefaultCaptchaPacket();
    }

    /**
     * Ignores the index and reports the shared flag, so every index gets the same answer unless a
     * subclass overrides it.
     */
    public boolean supportsIndex(final int index) {
        return indexSupported != 0;
    }

    /**
     * Never returns normally; it ignores both arguments and throws an Error whose message is text
     * from decryptSite0.
     */
    public void fail(final int code, final CaptchaPacket2 packet) {
        throw new Error(decryptSite0(packetErrorId, packetErrorKey ^ packetErrorMask));
    }

    /**
     * Returns a new array on each call, so callers may change it without affecting other tags.
     */
    public long[] newLongArray() {
        return new long[longArraySize];
    }

    /**
     * Writes the given prefix and then delegates to the one-argument appendTo, so a subclass that
     * overrides that method changes this output too.
     */
    public void appendTo(final StringBuilder out, final String snbt) {
        out.append(snbt);
        appendTo(out);
    }

    public NbtCompound getTagType() {
        return rootTag;
    }

    public String mapName(final String value) {
        return value;
    }

    /**
     * Used by appendTo and toString as the first part of a tag's text form.
     */
    public abstract String getTypeName();

    /**
     * This and the other transform overloads return their argument unchanged; they are hooks that
     * subclasses can override per primitive or array type.
     */
    public byte[] transform(final byte[] value) {
        return value;
    }

    /**
     * Comes from a static field, so every subclass reports the same id unless it overrides this
     * method.
     */
    public int getTagId() {
        return tagId;
    }

    public abstract void write(final DataOutputStream output) throws IOException;

    public short transform(final short value) {
        return value;
    }

    public boolean isEmptyValue() {
        return emptyValue != 0;
    }

    public boolean isFlagged() {
        return flagged != 0;
    }

    public boolean transform(final boolean value) {
        return value;
    }

    public boolean isNamed() {
        return named != 0;
    }

    /**
     * Protected, so only subclasses can create instances.
     */
    protected Tag() {
    }

    /**
     * Narrowing cast that keeps only the low 16 bits of the stored int.
     */
    public short getShortValue() {
        return (short) shortValue;
    }

    /**
     * Mask and key are combined before the call; a derives its DES key from this stage value and
     * caches the plain text by id.
     */
    public String getValueText() {
        return decryptSite1(valueTextId, valueTextKey ^ valueTextMask);
    }

    public int transform(final int value) {
        return value;
    }

    public long[] transform(final long[] value) {
        return value;
    }

    /**
     * Output is the decrypted prefix, then getTypeName, getValueText and the separator char,
     * joined through the two appendTo overloads.
     */
    public String buildString() {
        final StringBuilder builder = new StringBuilder(builderCapacity);
        appendTo(builder, decryptSite2(builtTextId, builtTextKey));
        return builder.toString();
    }

    public String getText() {
        return decryptSite3(plainTextId, plainTextKey);
    }

    /**
     * Ignores the key; every key gets the same shared flag.
     */
    public boolean containsKey(final String key) {
        return keyContained != 0;
    }

    public float getFloatValue() {
        return 0.0f;
    }

    /**
     * Ignores the index and wraps the same decrypted text in a new StringTag on each call.
     */
    public Tag getChild(final int index) {
        return new StringTag(decryptSite4(indexedChildId, indexedChildKey ^ indexedChildMask));
    }

    public boolean hasIndex(final int index) {
        return indexPresent != 0;
    }

    /**
     * Runs once from the static block and fills the encodedStrings entries used later by method a.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = 525663675300760937L;

            // The 64-bit key is split into 8 bytes from most to least significant. For example,
            // 0x0102030405060708 gives bytes 01, 02 up to 08.
            final long decryptionKey = keySeed ^ 0x516f91c10c6f7a61L;
            final Cipher decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                // Shifting left by 8*i and then unsigned right by 56 isolates byte i counted from
                // the top.
                keyBytes[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
            }

            decryptionCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stageCount 1 the loop runs once, with i set to 0, so the entries written are
            // the eight of case 0.
            final int stageCount = 1;
            for (int i = 0; i < stageCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ConfigStringDecoder.decode("", (byte) 50, 65);
                        encodedStrings[1] = TextDecoder.decode("", (byte) 50, 65);
                        encodedStrings[2] = ByteStringDecoder.decodeString("", (byte) 50, 67);
                        encodedStrings[3] = LookupMessages.decode("", (byte) 50, 65);
                        encodedStrings[4] = LabelDecoder.decode("", (byte) 50, 65);
                        encodedStrings[5] = PhraseDecoder.decodeString("", (byte) 50, 67);
                        encodedStrings[6] = DebugTextDecoder.decodeEntry("", (byte) 50, 69);
                        encodedStrings[7] = NameDecoder.decode("", (byte) 50, 65);
                        break;
                    case 1:
                        encodedStrings[0] = MessageDecoder.decodeString("", (byte) 50, 67);
                        encodedStrings[1] = ValueDecoder.decodeValue("", (byte) 50, 68);
                        encodedStrings[2] = ErrorMessageDecoder.decodeString("", (byte) 50, 67);
                        encodedStrings[3] = LookupMessages.decodeText("", (byte) 50, 66);
                        encodedStrings[4] = ValueDecoder.decode("", (byte) 50, 65);
                        encodedStrings[5] = LabelDecoder.decodeText("", (byte) 50, 66);
                        encodedStrings[6] = EntryDecoder.decodeText("", (byte) 50, 66);
                        encodedStrings[7] = DescriptorDecoder.decodeValue("", (byte) 50, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ByteStringDecoder.decodeMessage("", (byte) 50, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder.decodeMessage("", (byte) 50, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable t) {
            // Rethrows any failure unchanged, checked ones included; from a static initializer, a
            // non-Error throwable makes class initialization fail with
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    public Tag self() {
        return this;
    }

    public boolean isCompound() {
        return compound != 0;
    }

    public long transform(final long value) {
        return value;
    }

    public double transform(final double value) {
        return value;
    }

    public int[] transform(final int[] value) {
        return value;
    }

    /**
     * Builds the type name, then the value text, then the separator cast to a char; buildString
     * relies on this order.
     */
    public void appendTo(final StringBuilder out) {
        out.append(getTypeName()).append(getValueText()).append((char) separatorChar);
    }

    /**
     * Ignores the name; the id is ANDed with namedChildIdMask before the lookup, and a new
     * StringTag is built on each call.
     */
    public Tag findTag(final String name) {
        return new StringTag(decryptSite5(namedChildId & namedChildIdMask, namedChildKey));
    }

    /**
     * Same text as appendTo but without the trailing separator char.
     */
    @Override
    public String toString() {
        return getTypeName() + getValueText();
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns a fresh array on each call, like getByteArrayValue and newLongArray.
     */
    public int[] getIntArrayValue() {
        return new int[intArraySize];
    }

    public boolean isWritable() {
        return writable != 0;
    }

    public byte[] getByteArrayValue() {
        return new byte[byteArraySize];
    }

    public String getJsonText() {
        return decryptSite6(jsonTextId, jsonTextKey);
    }

    /**
     * Never returns normally; it ignores both arguments and throws an Error with text from
     * decryptSite7.
     */
    public void fail(final String token, final Tag reason) {
        throw new Error(decryptSite7(tagErrorId, tagErrorKey ^ tagErrorMask));
    }

    public ListTag getTypeInfo() {
        return emptyList;
    }

    public boolean containsIndex(final int index) {
        return indexContained != 0;
    }

    /**
     * Has the bootstrap signature (Lookup, String, MethodType). It finds a static Tag method by a
     * name built from bytes and a descriptor returned by a decoder, adapts it to the requested
     * type with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(Tag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DebugTextDecoder.decodeEntry("", (byte) 16, 69), Tag.class.getClassLoader()))
                    .asType(type));
        } catch (final Exception e) {
            // The wrapped exception message carries the requested name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(LookupMessages.decodeMessage("", (byte) 16, 70) + name + DescriptorDecoder.decodeEntry("", (byte) 16, 69) + type.toString(), e);
        }
    }

    public long getLongValue() {
        return 0L;
    }

    public boolean hasKey(final String key) {
        return keyPresent != 0;
    }

    public float transform(final float value) {
        return value;
    }

    /**
     * Returns its argument unchanged, like the transform hooks.
     */
    public int identity(final int value) {
        return value;
    }

    public double getDoubleValue() {
        return 0.0d;
    }

    // Resolved by name from bootstrap, so the name has to stay as it is.
    private static String a(final int textId, final long stage) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the stage while the cache depends only on textId, so the stage
        // of the first call for an id decides the string every later call for that id gets.
        final long decryptionKey = (stage ^ 50L) ^ 0x516f91c10c6f7a61L;
        // Decryption happens only on a cache miss; later calls return the stored string without
        // creating a cipher.
        if (decodedStrings[textId] == null) {
            final Cipher decryptionCipher;
            final SecretKeyFactory desKeyFactory;

            try {
                // A new Cipher and key factory are created on every miss, so no cipher state is
                // shared between calls or threads.
                decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception e) {
                // Failure to obtain either primitive is turned into an unchecked exception, and
                // the original exception is not kept.
                throw new RuntimeException(CipherMessageDecoder.decodeEntry("", (byte) 55, 69));
            }

            // The same big-endian split into 8 bytes as in initEncodedStrings, so equal 64-bit
            // keys give equal DES keys.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
            }

            decryptionCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted and read as UTF-8; a stage that yields a different
            // key can make doFinal throw BadPaddingException, and then nothing is cached.
            decodedStrings[textId] = new String(decryptionCipher.doFinal(Base64.getDecoder().decode(encodedStrings[textId])), StandardCharsets.UTF_8);
        }

        return decodedStrings[textId];
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, escape without being
     * declared; the RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0 for getting call sites. A linking failure is stored as a LinkageError, so later
     * calls rethrow that same error instead of linking again.
     */
    private static String decryptSite0(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the exact (int, long) to String type, which is why decryptType
            // is passed to the bootstrap and the result is cast to String.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            // Passes whatever the target throws through unchanged, without wrapping it.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle shared by all eight call sites. A ReflectiveOperationException is
     * mapped to a matching LinkageError before it is stored, so the cell only ever holds an Error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Tag.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches the parameters of bootstrap, and indyTarget passes its three arguments in this
     * order.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The type every call site target must have exactly; indyTarget checks for it.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as decryptSite0 on cell 2, used by getValueText; each site has its own cell and
     * links on its own.
     */
    private static String decryptSite1(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 3, used by buildString for its prefix.
     */
    private static String decryptSite2(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 4, used by getText.
     */
    private static String decryptSite3(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 5, used by getChild.
     */
    private static String decryptSite4(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 6, used by findTag.
     */
    private static String decryptSite5(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 7, used by getJsonText.
     */
    private static String decryptSite6(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 8, used by the fail overload that takes a String and a Tag.
     */
    private static String decryptSite7(int textId, long stage) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.indyTarget(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (final LinkageError e) {
                cache = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(textId, stage);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced. There are nine cells:
     * 0 and 2 to 8 serve the call sites and 1 serves the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first writer wins; a thread that loses the race
            // returns the stored entry, so every thread uses one instance per cell.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored linking error on every use, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects the lookup, name and type as arguments. It checks that the result is a CallSite
         * whose target type equals the requested type, much as the JVM does when linking
         * invokedynamic.
         */
        static Object indyTarget(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; anything else is wrapped in
                // BootstrapMethodError so callers only have to catch LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters and a Lookup first; the result
         * is converted to the class in arguments[2] through an identity handle.
         */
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

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * for example, NoSuchMethodException becomes NoSuchMethodError with the same message, and
         * other types become IncompatibleClassChangeError.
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
            // The cause is the original cause if there is one, and otherwise the exception itself,
            // so the reflective failure stays visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as Tag.rethrow, used by the decryptSite methods so that a
         * target's exceptions reach callers unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
