/*
 * Turns section-coded legacy text into Adventure components and writes them into a Netty buffer,
 * either as a binary NBT tag or as a JSON string, depending on flags in the ChunkType option. To
 * build the NBT form, jsonToBinaryTag walks the Gson tree of the component recursively, and
 * binaryTagToJson maps tags back to Gson elements. The exception messages and the compound keys
 * come from helper methods that each lazily link a call site in the IndyLinkage cells. Each site's
 * bootstrap targets a(int, long), which decrypts entries from a Base64 table filled when the class
 * initialises. The static tables therefore must be loaded before any helper call, which the static
 * initializer ensures.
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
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

/**
 * Stateless apart from its static caches, so one instance can serve any number of writes. Both
 * write paths first parse the legacy text into a TextComponent.
 */
public class NbtComponentEncoder implements PacketEncoder {

    /**
     * Parses the section-sign format and also accepts hex colors. It is built once and shared by
     * both write methods.
     */
    private static final LegacyComponentSerializer legacySerializer =
            LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();

    /**
     * Written as a short after the tag id when the option carries secondFlag; Integer.reverse(0)
     * is 0.
     */
    private static int sentinelShort = Integer.reverse(0);

    /**
     * The denyFlag path writes an id byte, an optional short and then the tag payload. The other
     * path writes the component as a JSON string, and maskU chooses between full-color output and
     * color-downsampled output.
     */
    @Override
    public void write(ByteBuf buf, ChunkType option, String value) {
        TextComponent component = legacySerializer.deserialize(value);
        if (option.has(ChunkType.denyFlag)) {
            // newer protocols send the component as a binary NBT tag
            BinaryTag tag = jsonToBinaryTag(GsonComponentSerializer.gson().serializeToTree(component));
            BinaryTagType type = tag.type();
            // The id must come first because the type's writer emits only the payload, so a reader
            // needs the id to know how to parse what follows.
            buf.writeByte(type.id());
            // The short sits where a named NBT tag would carry its name.
            if (option.hasSecond(ChunkType.secondFlag)) {
                buf.writeShort(sentinelShort);
            }
            try {
                // Wrapping buf in a ByteBufOutputStream lets the Adventure writer append straight
                // into the same buffer after the header bytes.
                type.write(tag, new ByteBufOutputStream(buf));
            } catch (IOException e) {
                // The checked IOException becomes unchecked, with a message fetched through the
                // cell-0 call site.
                throw new RuntimeException(ioErrorMessage(ioErrorKeyIndex & ioErrorMask, ioErrorSeed), e);
            }
        } else {
            if (option.has(ChunkType.maskU)) {
                PacketBuffers.writeString(buf, GsonComponentSerializer.gson().serialize(component));
            } else {
                PacketBuffers.writeString(buf, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
            }
        }
    }

    /**
     * Unlike write, this ignores denyFlag and always sends JSON text; only maskU affects the
     * output.
     */
    @Override
    public void writeLegacy(ByteBuf buf, ChunkType option, String value) {
        TextComponent component = legacySerializer.deserialize(value);
        PacketBuffers.writeString(buf, option.has(ChunkType.maskU) ? GsonComponentSerializer.gson().serialize(component) : GsonComponentSerializer.colorDownsamplingGson().serialize(component));
    }

    /**
     * The three fields below are the index, mask and seed passed to ioErrorMessage; the seed ends
     * up in the key derivation in a(int, long).
     */
    private static int ioErrorKeyIndex = (0 >>> 137 | 0 << -137) & ~0;

    private static int ioErrorMask = Integer.reverse(-1);

    private static long ioErrorSeed = Long.reverse(-3572008489882167914L);

    /**
     * trueByte and falseByte are the byte values stored for JSON booleans.
     */
    private static int trueByte = 67108864 >>> 218 | 67108864 << -218;

    private static int falseByte = Integer.reverse(0);

    /**
     * These are the index and seed for the unsupported-value message.
     */
    private static int primitiveErrorIndex = 1 >>> 224 | 1 << -224;

    private static long errorSeedB = Long.reverse(-3572008489882167914L);

    /**
     * These are the start indices of the three array-copy loops in jsonToBinaryTag.
     */
    private static int byteTagStart = 0 >>> 34 | 0 << -34;

    private static int intTagStart = (0 >>> 189 | 0 << -189) & ~0;

    private static int longTagStart = Integer.reverse(0);

    /**
     * Strings map to string tags, booleans to byte tags, numbers by boxed type, objects to
     * compounds and arrays to lists or primitive arrays. Anything else, including JsonNull or an
     * unmatched Number subclass, falls through to an end tag.
     */
    public static BinaryTag jsonToBinaryTag(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (!primitive.isNumber()) {
                if (primitive.isString()) {
                    return StringBinaryTag.stringBinaryTag(primitive.getAsString());
                }
                if (primitive.isBoolean()) {
                    return ByteBinaryTag.byteBinaryTag((byte) (primitive.getAsBoolean() ? trueByte : falseByte));
                }
                throw new IllegalArgumentException(unsupportedValueMessage(primitiveErrorIndex, errorSeedB) + primitive);
            }
            // The instanceof chain picks the narrowest tag that matches the boxed type Gson holds.
            Number number = element.getAsNumber();
            if (number instanceof Byte) {
                return ByteBinaryTag.byteBinaryTag((Byte) number);
            }
            if (number instanceof Short) {
                return ShortBinaryTag.shortBinaryTag((Short) number);
            }
            if (number instanceof Integer) {
                return IntBinaryTag.intBinaryTag((Integer) number);
            }
            if (number instanceof Long) {
                return LongBinaryTag.longBinaryTag((Long) number);
            }
            if (number instanceof Float) {
                return FloatBinaryTag.floatBinaryTag((Float) number);
            }
            if (number instanceof Double) {
                return DoubleBinaryTag.doubleBinaryTag((Double) number);
            }
            // Gson holds numbers parsed from text this way, and intValue forces them into an int
            // tag, so 7 becomes an int tag 7 while a fractional or out-of-range value loses
            // precision.
            if (number instanceof LazilyParsedNumber) {
                return IntBinaryTag.intBinaryTag(number.intValue());
            }
        } else {
            if (element instanceof JsonObject) {
                CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
                // Each value is converted recursively and its key is kept as it is.
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                    builder.put(entry.getKey(), jsonToBinaryTag(entry.getValue()));
                }
                return builder.build();
            }
            if (element instanceof JsonArray) {
                // The elements are copied out first so the loop below can read them by index and
                // size the result arrays.
                List<JsonElement> elements = new ArrayList<>();
                for (JsonElement each : (JsonArray) element) {
                    elements.add(each);
                }
                if (elements.isEmpty()) {
                    // An empty array needs no element-type choice.
                    return ListBinaryTag.empty();
                }
                List<BinaryTag> tags = new ArrayList<>(elements.size());
                // type starts at null and takes the first tag's type. It is only ever reassigned
                // to COMPOUND, so once elements differ the list stays a compound list.
                BinaryTagType<? extends BinaryTag> type = null;
                for (JsonElement each : elements) {
                    BinaryTag tag = jsonToBinaryTag(each);
                    tags.add(tag);
                    if (type == null) {
                        type = tag.type();
                        continue;
                    }
                    // mixed element types are stored as a list of compounds
                    if (type != tag.type()) {
                        type = BinaryTagTypes.COMPOUND;
                    }
                }
                // Ids 1, 3 and 4 are byte, int and long, so uniform lists of those become packed
                // array tags. For example, a parsed [1, 2, 3] yields three int tags, so id 3 is
                // chosen and an IntArrayBinaryTag holding 1, 2, 3 is returned. Other uniform types
                // stay plain lists.
                switch (type.id()) {
                    case 1: {
                        byte[] values = new byte[elements.size()];
                        for (int i = byteTagStart; i < values.length; i++) {
                            // Values are re-read from the JSON elements rather than taken from the
                            // converted tags.
                            values[i] = (Byte) elements.get(i).getAsNumber();
                        }
                        return ByteArrayBinaryTag.byteArrayBinaryTag(values);
                    }
                    case 3: {
                        int[] values = new int[elements.size()];
                        for (int i = intTagStart; i < values.length; i++) {
                            values[i] = elements.get(i).getAsNumber().intValue();
                        }
                        return IntArrayBinaryTag.intArrayBinaryTag(values);
                    }
                    case 4: {
                        long[] values = new long[elements.size()];
                        for (int i = longTagStart; i < values.length; i++) {
                            values[i] = (Long) elements.get(i).getAsNumber();
                        }
                        return LongArrayBinaryTag.longArrayBinaryTag(values);
                    }
                    // Example: ["a", 5] gives a string tag then an int tag, so type becomes
                    // COMPOUND. Each entry is then wrapped as a one-entry compound under the key
                    // returned by compoundKey.
                    case 10:
                        // wrap every non-compound entry into a compound
                        tags.replaceAll(each -> {
                            if (each.type() == BinaryTagTypes.COMPOUND) {
                                return each;
                            }
                            return CompoundBinaryTag.builder().put(compoundKey(compoundIndex & listMask, compoundSeed), each).build();
                        });
                        break;
                    default:
                        break;
                }
                // After the compound case has replaced its entries, every tag in tags has the
                // list's element type.
                return ListBinaryTag.listBinaryTag(type, tags);
            }
        }
        // Reached for JsonNull, for any other JsonElement subtype, and for a number of an
        // unmatched class.
        return EndBinaryTag.endBinaryTag();
    }

    /**
     * Branches on the standard NBT type ids. Numeric and string tags become primitives, compounds
     * become objects, and lists and the three array tags all become JSON arrays. Compounds made by
     * the wrapping step above stay objects here. Ids without a case, such as end (0), raise an
     * exception.
     */
    public static JsonElement binaryTagToJson(BinaryTag tag) {
        switch (tag.type().id()) {
            case 1: {
                return new JsonPrimitive(((ByteBinaryTag) tag).value());
            }
            case 2: {
                return new JsonPrimitive(((ShortBinaryTag) tag).value());
            }
            case 3: {
                return new JsonPrimitive(((IntBinaryTag) tag).value());
            }
            case 4: {
                return new JsonPrimitive(((LongBinaryTag) tag).value());
            }
            case 5: {
                return new JsonPrimitive(((FloatBinaryTag) tag).value());
            }
            case 6: {
                return new JsonPrimitive(((DoubleBinaryTag) tag).value());
            }
            case 8: {
                return new JsonPrimitive(((StringBinaryTag) tag).value());
            }
            case 10: {
                CompoundBinaryTag compound = (CompoundBinaryTag) tag;
                JsonObject object = new JsonObject();
                // A key that is empty is renamed to the string from emptyKeyName before it is
                // added; other keys are kept. Values convert recursively.
                compound.keySet().forEach(key -> object.add(key.isEmpty() ? emptyKeyName(emptyKeyIndex & emptyKeyMask, emptyKeySeed) : key, binaryTagToJson(compound.get(key))));
                return object;
            }
            case 9: {
                ListBinaryTag list = (ListBinaryTag) tag;
                // The array is presized to the list size.
                JsonArray array = new JsonArray(list.size());
                for (BinaryTag each : list) {
                    array.add(binaryTagToJson(each));
                }
                return array;
            }
            case 7: {
                byte[] values = ((ByteArrayBinaryTag) tag).value();
                JsonArray array = new JsonArray(values.length);
                for (byte each : values) {
                    array.add(new JsonPrimitive(each));
                }
                return array;
            }
            case 11: {
                int[] values = ((IntArrayBinaryTag) tag).value();
                JsonArray array = new JsonArray(values.length);
                for (int each : values) {
                    array.add(new JsonPrimitive(each));
                }
                return array;
            }
            case 12: {
                long[] values = ((LongArrayBinaryTag) tag).value();
                JsonArray array = new JsonArray(values.length);
                for (long each : values) {
                    array.add(new JsonPrimitive(each));
                }
                return array;
            }
            default: {
                // The seed passed here is the XOR of two fields, and the offending tag is appended
                // to the message.
                throw new IllegalArgumentException(unknownTagMessage(unknownTagIndex, errorSeedA ^ errorSeedC) + tag);
            }
        }
    }

    /**
     * The fields below feed the message and key helpers; each helper passes its index and seed to
     * the linked target.
     */
    private static int unknownTagIndex = Integer.reverse(1073741824);

    private static long errorSeedA = Long.reverse(-4436699618337303146L);

    private static long errorSeedC = Long.reverse(864691128455135232L);

    private static int emptyKeyIndex = Integer.reverse(-1073741824);

    /**
     * This mask is applied to emptyKeyIndex before the lookup.
     */
    private static int emptyKeyMask = (-1 >>> 48 | -1 << ~48 + 1) & ~0;

    private static long emptyKeySeed = Long.reverse(-3572008489882167914L);

    private static int compoundIndex = 512 >>> 71 | 512 << -71;

    private static int listMask = Integer.reverse(-1);

    private static long compoundSeed = Long.reverse(-3572008489882167914L);

    /**
     * Both table sizes come from the same expression, so the two arrays have equal length and
     * share indices in a(int, long).
     */
    private static int encryptedStringCount = Integer.reverse(-1610612736);

    private static int decodedStringCount = Integer.reverse(-1610612736);

    private static String[] encryptedStrings = new String[decodedStringCount];

    private static String[] decryptedStrings = new String[encryptedStringCount];

    /**
     * Assigned in loadEncryptedStrings and used there as the base of the first derived seed.
     */
    private static long desKeySeed;

    static {
        // Runs during class initialisation, so the table is filled before any helper can reach
        // a(int, long).
        loadEncryptedStrings();
    }

    // fills the encrypted string table that a(int, long) decrypts on demand
    private static void loadEncryptedStrings() {
        // The DES key is the derived seed split into bytes, high byte first. key[0] is bits 56–63,
        // and for j = 1 the shift left by 8 drops the top byte so that >>> 56 leaves bits 48–55.
        try {
            desKeySeed = 7614223112358704707L;
            long seed = desKeySeed ^ 0xb7546c6838819c15L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte)(seed >>> 56);
            for (int j = 1; j < 8; ++j) key[j] = (byte)(seed << j * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With passes at 1 the loop runs once, with pass 0.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.decodeF("", (byte) 34, 70);
                        encryptedStrings[1] = TextUnmasker.decodeA("", (byte) 34, 65);
                        encryptedStrings[2] = LiteralDecoder.decodeB("", (byte) 34, 66);
                        encryptedStrings[3] = ConstantDecoder.decodeD("", (byte) 34, 68);
                        encryptedStrings[4] = SymbolDecoder.decodeE("", (byte) 34, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ResourceDecoder.decodeF("", (byte) 34, 70);
                        encryptedStrings[1] = StringDecoder10.decodeE("", (byte) 34, 69);
                        encryptedStrings[2] = TextDecoder.decodeA("", (byte) 34, 65);
                        encryptedStrings[3] = TextUnmasker.decodeF("", (byte) 34, 70);
                        encryptedStrings[4] = TextUnmasker.decodeD("", (byte) 34, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecoder.decodeD("", (byte) 34, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyDecoder.decodeE("", (byte) 34, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any Throwable leave without a checked declaration; the JVM then reports
            // a non-Error as an initialisation failure of the class.
            throw rethrow(throwable);
        }
    }

    // bootstrap that links the string call sites to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is found by name and descriptor, then adapted with asType to the type the
        // call site asks for. IndyLinkage.site later checks that adapted type.
        try {
            return new MutableCallSite(lookup.findStatic(NbtComponentEncoder.class, new String(new byte[] { (byte)97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB3.decodeD("", (byte) 81, 68), NbtComponentEncoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the site name and type to identify which link failed.
            throw new RuntimeException(StringDecoder10.decodeD("", (byte) 81, 68) + name + StringDecoderI.decodeE("", (byte) 81, 69) + type.toString(), e);
        }
    }

    // looked up by name from bootstrap
    private static String a(int stringIndex, long transformSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key seed is derived from the caller's seed with the same constant used in
        // loadEncryptedStrings.
        long seed = transformSeed ^ 0x30L ^ 0xb7546c6838819c15L;
        // The result is cached per index, so after the first successful call the stored string is
        // returned without any cipher work.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decodeF("", (byte) 40, 70));
            }
            byte[] key = new byte[8];
            key[0] = (byte)(seed >>> 56);
            for (int j = 1; j < 8; ++j) key[j] = (byte)(seed << j * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded and decrypted with an all-zero IV, and the plaintext bytes
            // are read as UTF-8.
            decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked exception passes the
     * compiler. The return type lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Cell 0 holds this helper's call site. The first call links it through bootstrapHandle, and a
     * LinkageError is stored so that later calls rethrow the same error instead of relinking.
     */
    private static String ioErrorMessage(int index, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) -> String shape, which the int and long
            // parameters and the String cast supply.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that all five call-site helpers share. Reflective
     * failures are converted by IndyLinkage.failure so they can be stored like linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(NbtComponentEncoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }

        // get rethrows a stored error, so a failed lookup keeps failing the same way.
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object is the shape of bootstrap, which findStatic needs to
     * match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] argTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, argTypes);
    }

    /**
     * (int, long) -> String is the type each call site is requested with, matching how the helpers
     * invoke it.
     */
    private static MethodType siteType() {
        Class<?>[] argTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, argTypes);
    }

    /**
     * Same pattern as ioErrorMessage, using cell 2.
     */
    private static String unsupportedValueMessage(int index, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3; it supplies the key used to wrap non-compound list entries.
     */
    private static String compoundKey(int index, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 4; it supplies the JSON name for empty compound keys.
     */
    private static String emptyKeyName(int index, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 5; it supplies the prefix for the unknown-tag exception.
     */
    private static String unknownTagMessage(int index, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    // lazily linked call sites and method handles, one cell per site
    private static final class IndyLinkage {
        /**
         * There is one slot per linked item: 0 and 2 to 5 hold call sites and 1 holds the
         * bootstrap handle. Slots are written once.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry. Returning the cell's content means threads
         * that raced to link all use that same entry, success or error.
         */
        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Exactly one of value and error is meaningful. A stored error is thrown on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are the lookup, name and type. The result must be a CallSite whose target type
         * equals the requested type. Errors pass through unchanged and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite)result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. The result passes through an identity handle for the class in args[2], which
         * converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause itself if it is already a LinkageError. Otherwise it maps the
         * reflective exception to the matching error subtype, defaulting to
         * IncompatibleClassChangeError, and chains the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        /**
         * Works like rethrow: it throws the given throwable unchanged, and the return type only
         * lets callers write "throw".
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T)cause;
        }
    }
}
