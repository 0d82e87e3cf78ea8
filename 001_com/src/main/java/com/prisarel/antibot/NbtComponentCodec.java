/*
 * Converts legacy section-sign formatted text into the form a client expects for its protocol
 * version. From NBT_COMPONENTS on, the text becomes an Adventure component, then a Gson JSON tree,
 * then an NBT tag tree, written as a type byte plus payload; older versions get a JSON string
 * instead. toBinaryTag and toJsonElement translate between JSON and NBT trees recursively. Strings
 * used in exception messages and as a wrapper key come through lazily linked call sites cached in
 * CallSiteLinker, which bootstrap builds over a, a per-index decrypting cache over
 * encryptedStringTable.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagType;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.EndBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class NbtComponentCodec implements BufferMessageCodec {

    /**
     * The int and long fields below are set once in the static block; some are passed in pairs as
     * index and key to the decrypt helpers, others size the string tables or start array loops.
     */
    private static int cipherSeed;
    private static long firstFontNameKey;
    private static int errorMessageIndex;
    private static int firstFontSize;
    private static int commandMapKey;
    private static int commandMapKeyLow;
    private static long inputOffset;
    private static String[] decryptCache;
    private static String[] encryptedStringTable;
    private static int writeShortPadding;
    private static long stringKeySeed;
    private static int imageWidth;
    private static int decryptedCacheSize;
    private static int encryptedTableSize2;
    private static int aliasSeparatorIndex;
    private static int aliasSeparatorKeyA;
    private static int aliasSeparatorKeyB;
    private static int aliasPrefixIndex;
    private static int aliasPrefixKeyA;
    private static long aliasPrefixKeyB;
    private static int codeSeedBits;
    private static long loopStart;
    private static int reverseZero;
    private static int asyncFlag;
    private static long ctorParamCount;
    private static int commandNameIndex;

    private static final LegacyComponentSerializer legacySerializer;

    static {
        // Each shift pair rotates a constant, since Java masks int shift distances to five bits.
        // For example, 163840 >>> 47 is 163840 >>> 15, which is 5, while 163840 << -47 is << 17
        // and overflows to 0, so imageWidth becomes 5.
        writeShortPadding = 0 >>> 159 | 0 << -159;
        reverseZero = Integer.reverse(0);
        cipherSeed = Integer.reverse(-1);
        firstFontNameKey = Long.reverse(-4055324862008049492L);
        errorMessageIndex = 1024 >>> 202 | 1024 << ~202 + 1;
        firstFontSize = Integer.reverse(0);
        commandMapKey = 65536 >>> 208 | 65536 << ~208 + 1;
        commandMapKeyLow = (-1 >>> 222 | -1 << -222) & ~0;
        inputOffset = Long.reverse(-4055324862008049492L);
        decryptedCacheSize = (0 >>> 253 | 0 << -253) & ~0;
        encryptedTableSize2 = (0 >>> 195 | 0 << -195) & ~0;
        aliasSeparatorIndex = Integer.reverse(0) & ~0;
        aliasSeparatorKeyA = (0 >>> 250 | 0 << ~250 + 1) & ~0;
        aliasSeparatorKeyB = Integer.reverse(0) & ~0;
        aliasPrefixIndex = Integer.reverse(0) & ~0;
        aliasPrefixKeyA = Integer.reverse(1073741824);
        aliasPrefixKeyB = Long.reverse(-4055324862008049492L);
        codeSeedBits = Integer.reverse(-1073741824) & ~0;
        loopStart = Long.reverse(-4055324862008049492L);
        asyncFlag = (67108864 >>> 88 | 67108864 << ~88 + 1) & ~0;
        ctorParamCount = Long.reverse(-4055324862008049492L);
        commandNameIndex = (83886080 >>> 88 | 83886080 << ~88 + 1) & ~0;
        imageWidth = (163840 >>> 47 | 163840 << ~47 + 1) & ~0;
        // commandNameIndex also works out to 5 (83886080 rotated right by 24), so both tables hold
        // five slots, matching the indices 0 to 4 that the decrypt helpers pass.
        decryptCache = new String[commandNameIndex];
        encryptedStringTable = new String[imageWidth];
        // initStrings writes into encryptedStringTable, so it must run after that array is
        // allocated.
        initStrings();
        // Parses section-sign codes and also accepts hex colors, which write and writeDownsampled
        // rely on when deserializing messages.
        legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    // looked up by the name "a" in bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants before use, so the long fields passed
        // in are not the cipher keys themselves.
        long effectiveKey = (key ^ 0x5fL) ^ 0x219be9b78b037bc2L;
        String cached = decryptCache[index];
        // Each slot is decrypted only while it is still null and then served from decryptCache.
        // Nothing locks here, so concurrent first calls may both decrypt and store.
        if (cached == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                String cipherAlg = new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8);
                String keyAlg = new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(cipherAlg);
                keyFactory = SecretKeyFactory.getInstance(keyAlg);
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory surfaces as an unchecked
                // exception.
                throw new RuntimeException(MessageBundleEight.decrypt("", (byte) 75, 69));
            }
            // Key bytes are effectiveKey in big-endian order: byte i takes bits 63-8i down to
            // 56-8i, so 0x0102030405060708 gives 01, 02, and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (effectiveKey << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8. Storing it makes the
            // null check above skip this work next time.
            decryptCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStringTable[index])),
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, adapted with asType
     * to the type the caller requested; createCallSite later insists the target type equals that
     * type. Any failure becomes a RuntimeException whose message includes the requested name and
     * type, with the cause attached.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(NbtComponentCodec.class,
                    new String(new byte[] { (byte) 97 }, java.nio.charset.StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedTextP.decode("", (byte) 46, 68), NbtComponentCodec.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderAlpha.decrypt("", (byte) 46, 69) + name +
                    EncodedTextP.resolve("", (byte) 46, 66) + type.toString(), ex);
        }
    }

    /**
     * Recursively maps a Gson tree to NBT. Numbers keep their boxed Java width, strings become
     * string tags, booleans become byte 1 or 0, objects become compounds key by key, and arrays
     * become lists or primitive arrays. Anything else, JsonNull included, yields the End tag.
     */
    public static BinaryTag toBinaryTag(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                if (number instanceof Byte) return ByteBinaryTag.byteBinaryTag((Byte) number);
                if (number instanceof Short) return ShortBinaryTag.shortBinaryTag((Short) number);
                if (number instanceof Integer) return IntBinaryTag.intBinaryTag((Integer) number);
                if (number instanceof Long) return LongBinaryTag.longBinaryTag((Long) number);
                if (number instanceof Float) return FloatBinaryTag.floatBinaryTag((Float) number);
                if (number instanceof Double) return DoubleBinaryTag.doubleBinaryTag((Double) number);
                // Numbers parsed from JSON text are held as LazilyParsedNumber; these are narrowed
                // with intValue, so they always become int tags whatever their size.
                if (number instanceof LazilyParsedNumber) return IntBinaryTag.intBinaryTag(number.intValue());
                // Other Number subclasses, such as BigDecimal, become the End tag rather than
                // failing.
                return EndBinaryTag.endBinaryTag();
            } else if (primitive.isString()) {
                return StringBinaryTag.stringBinaryTag(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                return ByteBinaryTag.byteBinaryTag(primitive.getAsBoolean() ? (byte) 1 : (byte) 0);
            }
            // The message prefix comes from decryptPrimitiveError with index 1: 65536 rotated
            // right by 16 is 1, and masking with -1 keeps it.
            throw new IllegalArgumentException(decryptPrimitiveError(commandMapKey & commandMapKeyLow, inputOffset) + primitive);
        } else if (element instanceof JsonObject) {
            // Keys are copied unchanged and values converted recursively, in the JsonObject's
            // entry order.
            CompoundBinaryTag.Builder compoundTag = CompoundBinaryTag.builder();
            Set<Map.Entry<String, JsonElement>> entries = ((JsonObject) element).entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                String key = entry.getKey();
                compoundTag.put(key, toBinaryTag(entry.getValue()));
            }
            return compoundTag.build();
        } else if (element instanceof JsonArray) {
            // Elements are copied into a list so emptiness can be tested and the array branches
            // below can index by position.
            List<JsonElement> elements = new ArrayList<>();
            for (JsonElement jsonElement : (JsonArray) element) {
                elements.add(jsonElement);
            }
            // An empty JSON array yields the empty list, so there is no element type to infer.
            if (elements.isEmpty()) {
                return ListBinaryTag.empty();
            } else {
                List<BinaryTag> binaryTags = new ArrayList<>(elements.size());
                // The list type starts as the first element's tag type, and any later mismatch
                // switches it to COMPOUND. Once COMPOUND it stays so: ["a", 1, "b"] goes STRING,
                // then COMPOUND at the int, then stays COMPOUND at the second string.
                BinaryTagType listType = null;
                for (JsonElement jsonElement : elements) {
                    BinaryTag tag = toBinaryTag(jsonElement);
                    binaryTags.add(tag);
                    if (listType == null) {
                        listType = tag.type();
                    } else if (listType != tag.type()) {
                        listType = BinaryTagTypes.COMPOUND;
                    }
                }

                // The switch uses NBT tag ids: byte 1, int 3, long 4, compound 10. A uniform byte,
                // int or long list is emitted as the matching primitive array tag instead of a
                // list.
                switch (listType.id()) {
                    case 1: {
                        byte[] array = new byte[elements.size()];
                        // decryptedCacheSize, encryptedTableSize2 and aliasSeparatorIndex, used as
                        // loop starts in these three branches, are each set to 0 in the static
                        // block, so every position is filled.
                        for (int i = decryptedCacheSize; i < array.length; i++) {
                            array[i] = (Byte) elements.get(i).getAsNumber();
                        }
                        return ByteArrayBinaryTag.byteArrayBinaryTag(array);
                    }
                    case 3: {
                        int[] array = new int[elements.size()];
                        for (int i = encryptedTableSize2; i < array.length; i++) {
                            array[i] = (Integer) elements.get(i).getAsNumber();
                        }
                        return IntArrayBinaryTag.intArrayBinaryTag(array);
                    }
                    case 4: {
                        long[] array = new long[elements.size()];
                        for (int i = aliasSeparatorIndex; i < array.length; i++) {
                            array[i] = (Long) (elements.get(i).getAsNumber());
                        }
                        return LongArrayBinaryTag.longArrayBinaryTag(array);
                    }
                    // In a mixed or all-compound list, each non-compound tag is wrapped in a
                    // one-entry compound under the key from decryptWrapKey (index 4, from 67108864
                    // rotated right by 24). This makes every element match the declared COMPOUND
                    // type: ["a", {}] becomes two compounds, the first holding the string tag.
                    case 10:
                        binaryTags.replaceAll(tag -> {
                            if (tag.type() == BinaryTagTypes.COMPOUND) return tag;
                            return CompoundBinaryTag.builder().put(decryptWrapKey(asyncFlag, ctorParamCount), tag).build();
                        });
                        break;
                    // Other uniform types, such as strings, shorts, floats, doubles or nested
                    // lists, stay a plain list of that type.
                    default:
                        break;
                }
                return ListBinaryTag.listBinaryTag(listType, binaryTags);
            }
        } else return EndBinaryTag.endBinaryTag();
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion protocolVersion, String message) {
        // Section-sign codes, including hex colors, become a TextComponent that every branch below
        // serializes.
        TextComponent component = legacySerializer.deserialize(message);
        // From NBT_COMPONENTS on, one type-id byte comes first. Before UNNAMED_NBT a short follows
        // it in the root-name length slot of named NBT; writeShortPadding is 0, so the root name
        // is empty.
        if (protocolVersion.isAtLeast(ProtocolVersion.NBT_COMPONENTS)) {
            JsonElement element = GsonComponentSerializer.gson().serializeToTree(component);
            BinaryTag binaryTag = toBinaryTag(element);
            BinaryTagType type = binaryTag.type();
            buf.writeByte(type.id());
            if (protocolVersion.isBefore(ProtocolVersion.UNNAMED_NBT)) {
                buf.writeShort(writeShortPadding);
            }
            try {
                // ByteBufOutputStream appends the payload to buf after the bytes already written.
                // An IOException is rethrown unchecked, with a message from decryptWriteError
                // using index 0 & -1, which is 0.
                type.write(binaryTag, new ByteBufOutputStream(buf));
            } catch (IOException ex) {
                throw new RuntimeException(decryptWriteError(reverseZero & cipherSeed, firstFontNameKey), ex);
            }
        } else {
            // Without NBT support the component is sent as a JSON string through
            // IntCodec.writeString, and from HEX_COLORS on full RGB colors are kept.
            if (protocolVersion.isAtLeast(ProtocolVersion.HEX_COLORS)) {
                IntCodec.writeString(buf, GsonComponentSerializer.gson().serialize(component));
            } else {
                // downsample hex colors to the legacy palette
                IntCodec.writeString(buf, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
            }
        }
    }

    /**
     * Inverse of toBinaryTag, keyed by NBT tag id: numeric tags become JSON numbers, the three
     * array tags become arrays of numbers, and lists and compounds recurse. A byte tag becomes the
     * number 0 or 1, so booleans are not restored. The End tag (id 0) and unknown ids throw,
     * prefixed by decryptDefaultError with index 2, the bit reverse of 1073741824.
     */
    public static JsonElement toJsonElement(BinaryTag tag) {
        switch (tag.type().id()) {
            case 1:
                return new JsonPrimitive(((ByteBinaryTag) tag).value());
            case 2:
                return new JsonPrimitive(((ShortBinaryTag) tag).value());
            case 3:
                return new JsonPrimitive(((IntBinaryTag) tag).value());
            case 4:
                return new JsonPrimitive(((LongBinaryTag) tag).value());
            case 5:
                return new JsonPrimitive(((FloatBinaryTag) tag).value());
            case 6:
                return new JsonPrimitive(((DoubleBinaryTag) tag).value());
            case 7: {
                byte[] value = ((ByteArrayBinaryTag) tag).value();
                JsonArray jsonArray = new JsonArray(value.length);
                for (byte b : value) {
                    jsonArray.add(new JsonPrimitive(b));
                }
                return jsonArray;
            }
            case 8:
                return new JsonPrimitive(((StringBinaryTag) tag).value());
            case 9: {
                ListBinaryTag listTag = (ListBinaryTag) tag;
                // List entries are converted in order; compounds that toBinaryTag added as
                // wrappers stay JSON objects here.
                JsonArray jsonArray = new JsonArray(listTag.size());
                for (BinaryTag entry : listTag) {
                    jsonArray.add(toJsonElement(entry));
                }
                return jsonArray;
            }
            case 10: {
                CompoundBinaryTag compoundTag = (CompoundBinaryTag) tag;
                JsonObject jsonObject = new JsonObject();
                compoundTag.keySet().forEach(key -> {
                    // An empty key is replaced by the string from decryptEmptyKey (index 3, the
                    // bit reverse of -1073741824). If the compound also has that key literally,
                    // jsonObject.add lets one entry overwrite the other.
                    String resolvedKey = key.isEmpty() ? decryptEmptyKey(codeSeedBits, loopStart) : key;
                    jsonObject.add(resolvedKey, toJsonElement(compoundTag.get(key)));
                });
                return jsonObject;
            }
            case 11: {
                int[] value = ((IntArrayBinaryTag) tag).value();
                JsonArray jsonArray = new JsonArray(value.length);
                for (int i : value) {
                    jsonArray.add(new JsonPrimitive(i));
                }
                return jsonArray;
            }
            case 12: {
                long[] value = ((LongArrayBinaryTag) tag).value();
                JsonArray jsonArray = new JsonArray(value.length);
                for (long l : value) {
                    jsonArray.add(new JsonPrimitive(l));
                }
                return jsonArray;
            }
            default:
                throw new IllegalArgumentException(decryptDefaultError(aliasPrefixKeyA, aliasPrefixKeyB) + tag);
        }
    }

    /**
     * Always writes the JSON string form, even for versions that write takes down the NBT path;
     * only the hex-color handling depends on version.
     */
    @Override
    public void writeDownsampled(ByteBuf buf, ProtocolVersion version, String message) {
        TextComponent component = legacySerializer.deserialize(message);
        String json;
        if (version.isAtLeast(ProtocolVersion.HEX_COLORS)) {
            json = GsonComponentSerializer.gson().serialize(component);
        } else {
            // downsample hex colors to the legacy palette
            json = GsonComponentSerializer.colorDownsamplingGson().serialize(component);
        }
        IntCodec.writeString(buf, json);
    }

    /**
     * Runs once from the static initializer, after encryptedStringTable is allocated, to fill its
     * slots.
     */
    private static void initStrings() {
        try {
            stringKeySeed = 3819840715230879164L;
            long key = stringKeySeed ^ 0x219be9b78b037bc2L;
            String alg = new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8);
            String kfAlg = new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(alg);
            SecretKeyFactory kf = SecretKeyFactory.getInstance(kfAlg);
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int loop = 1;
            for (int i = 0; i < loop; i++) {
                switch(i) {
                    case 0:
                        encryptedStringTable[0] = ButtonText.decode("", (byte) 75, 68);
                        encryptedStringTable[1] = StringDecrypterC.resolve("", (byte) 75, 66);
                        encryptedStringTable[2] = EncodedTextN.decrypt("", (byte) 75, 69);
                        encryptedStringTable[3] = EncodedTextJ.decrypt("", (byte) 75, 69);
                        encryptedStringTable[4] = FooterText.unmask("", (byte) 75, 70);
                        break;
                    case 1:
                        encryptedStringTable[0] = AlertText.unmask("", (byte) 75, 70);
                        encryptedStringTable[1] = EncodedTextM.resolve("", (byte) 75, 66);
                        encryptedStringTable[2] = ErrorTextTable.unmask("", (byte) 75, 70);
                        encryptedStringTable[3] = AlertText.decrypt("", (byte) 75, 69);
                        encryptedStringTable[4] = CaptionText.unmask("", (byte) 75, 70);
                        break;
                    case 2:
                        encryptedStringTable[0] = EncodedTextD.unpack("", (byte) 75, 67);
                        break;
                    case 4:
                        encryptedStringTable[0] = ErrorTextTable.decrypt("", (byte) 75, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged; escaping the static initializer,
            // it fails initialization of the class, and later uses then get NoClassDefFoundError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Throws its argument unchanged: the cast to the type variable is unchecked and erased, so
     * checked throwables pass without a throws clause. It never returns; the RuntimeException
     * return type lets callers write throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lazily links slot 0 of CallSiteLinker.cells to a call site of type (int, long) to String,
     * built by invoking the bootstrapHandle handle with a fresh Lookup, a name and
     * stringSiteType(). A LinkageError during linking is stored instead, so every later call
     * rethrows it.
     */
    private static String decryptPrimitiveError(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.store(0, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteLinker.store(0, null, err);
            }
        }
        try {
            // invokeExact needs the call shape to be exactly (int, long) to String, which is why
            // the result is cast to String at the call itself. Any throwable from the target is
            // rethrown unchanged.
            return (String) ((CallSite) cell.getValue()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowAsRuntime(t);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class with the bootstrapType()
     * signature. Reflective failures are converted by toLinkageError and stored, so a failed
     * lookup is never retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(NbtComponentCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(ex));
            } catch (LinkageError err) {
                cell = CallSiteLinker.store(1, null, err);
            }
        }
        return (MethodHandle) cell.getValue();
    }

    /**
     * (Lookup, String, MethodType) to Object, matching the three arguments the helpers hand to
     * createCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * (int, long) to String, the shape of a and of each call site the decrypt helpers create.
     */
    private static MethodType stringSiteType() {
        Class<?>[] paramTypes = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same lazy linking and invocation as decryptPrimitiveError, cached in its own slot, 2.
     */
    private static String decryptWrapKey(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.store(2, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteLinker.store(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.getValue()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowAsRuntime(t);
        }
    }

    /**
     * Same pattern on slot 3.
     */
    private static String decryptWriteError(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.store(3, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteLinker.store(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.getValue()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowAsRuntime(t);
        }
    }

    /**
     * Same pattern on slot 4.
     */
    private static String decryptEmptyKey(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.store(4, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteLinker.store(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.getValue()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowAsRuntime(t);
        }
    }

    /**
     * Same pattern on slot 5; with slot 1 holding the bootstrap handle, the six cells slots are
     * all in use.
     */
    private static String decryptDefaultError(int index, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.store(5, CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteLinker.store(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.getValue()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowAsRuntime(t);
        }
    }

    /**
     * One linking outcome per slot: either a value or the LinkageError raised while producing it.
     * Instances never change after construction.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The candidate is published only if the slot is still empty, and the method returns
         * whatever the slot then holds, so threads racing on one slot all use the first stored
         * outcome and discard their own.
         */
        static CallSiteLinker store(int index, Object result, LinkageError err) {
            CallSiteLinker candidate = new CallSiteLinker(result, err);
            cells.compareAndSet(index, null, candidate);
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again on every access.
         */
        Object getValue() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type), then requires a CallSite whose
         * target type equals args[2], the requested type. Errors pass through unchanged; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrapper, Object... args) {
            Object result;
            try {
                result = bootstrapper.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static Object createConstant(MethodHandle bootstrapper, Object... args) {
            Object result;
            try {
                if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                result = MethodHandles.identity((Class) args[2]).invoke(bootstrapper.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        /**
         * A LinkageError cause is reused unchanged. Otherwise IncompatibleClassChangeError is the
         * fallback and the later instanceof checks override it in order. The cause set is the
         * exception's own cause if present, else the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            LinkageError le;
            if (ex.getCause() instanceof LinkageError)
                le = (LinkageError) ex.getCause();
            else {
                le = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) le = new IllegalAccessError(ex.getMessage());
                if (ex instanceof NoSuchMethodException) le = new NoSuchMethodError(ex.getMessage());
                if (ex instanceof NoSuchFieldException) le = new NoSuchFieldError(ex.getMessage());
                le.initCause(ex.getCause() == null ? ex : ex.getCause());
            }
            return le;
        }

        /**
         * The same unchecked rethrow as sneakyThrow: t leaves unchanged and is never wrapped.
         */
        static <T extends Throwable> RuntimeException rethrowAsRuntime(Throwable t) throws T {
            throw (T) t;
        }
    }
}
