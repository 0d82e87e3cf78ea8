/*
 * Converts chat text into the forms a Minecraft client expects, choosing by protocol context.
 * Legacy section-coded text first becomes an Adventure component. Newer contexts get it as a
 * binary NBT tag, built by turning the component's Gson tree into tags with toBinaryTag. Older
 * contexts get it as a JSON string. A few fixed labels, such as the key used to wrap mixed list
 * entries and the error texts, are not stored as literals. They are looked up by index through
 * decryptComponentLabel, which links once to the static method a; that method decrypts each label
 * on first use and caches it in decodedStrings.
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
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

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
 * MessageEncoder that writes a player-facing message into a packet buffer, as NBT or as a JSON
 * string depending on what the PacketContext supports. All helpers are static and share the two
 * label arrays, so the static initializer must finish before any label lookup.
 */
public class NbtComponentCodec implements MessageEncoder {
    /**
     * Cache of plaintext labels, filled lazily by a; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings = new String[Integer.reverse(-1610612736)];
    /**
     * Base64 ciphertext per label index; a decodes from here, so an index used by a lookup must
     * have an entry set by the static initializer.
     */
    private static String[] encodedStrings = new String[Integer.reverse(-1610612736)];
    /**
     * Parses legacy section-sign codes, including hex colour codes, so messages using them keep
     * their colours in the component.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    /**
     * Each High/Low pair is XORed together at its call site, and the result is passed as the key
     * argument of decryptComponentLabel.
     */
    private static long numberKeyHigh = Long.reverse(5779537201097596116L);
    private static long numberKeyLow = Long.reverse(4179340454199820288L);
    private static long typeKeyHigh = Long.reverse(5779537201097596116L);
    private static long typeKeyLow = Long.reverse(4179340454199820288L);
    private static long listKeyHigh = Long.reverse(5779537201097596116L);
    private static long listKeyLow = Long.reverse(4179340454199820288L);
    /**
     * Label index of the replacement key that toJson uses for empty compound keys.
     */
    private static int compoundKeyBase = 1572864 >>> 211 | 1572864 << ~211 + 1;
    private static long nameKeyHigh = Long.reverse(5779537201097596116L);
    private static long nameKeyLow = Long.reverse(4179340454199820288L);
    private static long cipherKey = 3115305331154005002L;
    /**
     * Passed unchanged as the key argument when encode reports a write failure.
     */
    private static long boolKey = Long.reverse(7653034646083722452L);
    private static int mixedSeed = Integer.reverse(0);
    private static int maskBits = (-1 >>> 14 | -1 << -14) & ~0;
    /**
     * Byte values stored for JSON true and false in toBinaryTag.
     */
    private static int trueByte = 64 >>> 166 | 64 << ~166 + 1;
    private static int falseByte = (0 >>> 148 | 0 << ~148 + 1) & ~0;
    /**
     * Written as the root tag's name-length field for contexts before NAMELESS_NBT.
     */
    private static int zeroShort = (0 >>> 41 | 0 << ~41 + 1) & ~0;
    /**
     * Label indexes for the unknown-tag error, the unsupported-primitive error and the mixed-list
     * wrapper key.
     */
    private static int tagTypeIndex = 2 >>> 0 | 2 << ~0 + 1;
    private static int listTypeIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int compoundKeyIndex = Integer.reverse(536870912);

    // call site linked on first use, shared by all label lookups
    private static volatile CallSite labelCallSite;

    static {
        try {
            // Turns the stored long into 8 big-endian bytes for a DES key: byte 0 is the top 8
            // bits, and byte i shifts the value left by 8*i before taking the top 8 bits.
            long encryptionKey = cipherKey ^ 0xe07dd3bf379eb893L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            DESKeySpec keySpec = null;
            byte[] encryptionKeyBytes = new byte[8];
            encryptionKeyBytes[0] = (byte) (encryptionKey >>> 56);
            for (int index = 1; index < 8; index++) {
                encryptionKeyBytes[index] = (byte) (encryptionKey << index * 8 >>> 56);
            }
            keySpec = new DESKeySpec(encryptionKeyBytes);
            // CBC with an all-zero IV, the same setup that a uses when it decrypts each label.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

            // the loop bound is fixed at 1, so only the first case runs
            for (int current = 0, end = 1; current < end; current++) {
                switch (current) {
                    case 0: {
                        // Five ciphertext slots, indexes 0 to 4, are filled here; a decrypts from
                        // these entries.
                        encodedStrings[0] = DescriptorDecryptor.decrypt("", (byte) 21, 69);
                        encodedStrings[1] = StringDecoderA2.decrypt("", (byte) 21, 69);
                        encodedStrings[2] = StringDecryptorF.decrypt("", (byte) 21, 67);
                        encodedStrings[3] = ErrorMessageDecoder.decrypt("", (byte) 21, 68);
                        encodedStrings[4] = ChatStringsB.decrypt("", (byte) 21, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderE.decrypt("", (byte) 21, 68);
                        encodedStrings[1] = ChatStringsB.decrypt("", (byte) 21, 70);
                        encodedStrings[2] = StringDecoderH.decrypt("", (byte) 21, 70);
                        encodedStrings[3] = StringDecoderF.decrypt("", (byte) 21, 68);
                        encodedStrings[4] = StringDecoderB3.decrypt("", (byte) 21, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderI.decode("", (byte) 21, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DescriptorDecryptor.decrypt("", (byte) 21, 69);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure here surfaces as the original throwable, which fails class
            // initialization.
            throw rethrow(e);
        }
    }

    /**
     * Recursively maps an NBT tag to Gson using the numeric tag ids 1 to 12. Numbers stay boxed in
     * their own width, so a byte array [1, 2] becomes the JSON array [1, 2] holding Byte
     * primitives. toBinaryTag then turns that array back into a byte array tag. Id 0 (End) and any
     * other id throw IllegalArgumentException, with the tag appended to a decrypted message.
     */
    public static JsonElement toJson(BinaryTag tag) {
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
                byte[] bytes = ((ByteArrayBinaryTag) tag).value();
                JsonArray array = new JsonArray(bytes.length);
                for (byte value : bytes) {
                    array.add(new JsonPrimitive(value));
                }
                return array;
            }
            case 8:
                return new JsonPrimitive(((StringBinaryTag) tag).value());
            case 9: {
                ListBinaryTag list = (ListBinaryTag) tag;
                JsonArray array = new JsonArray(list.size());
                for (BinaryTag element : list) {
                    array.add(toJson(element));
                }
                return array;
            }
            case 10: {
                CompoundBinaryTag compound = (CompoundBinaryTag) tag;
                JsonObject object = new JsonObject();
                // JSON objects cannot usefully carry an empty key, so an empty compound key is
                // swapped for a fixed label, which is decrypted on each occurrence.
                compound.keySet().forEach(key -> object.add(key.isEmpty()
                        ? decryptComponentLabel(compoundKeyBase, nameKeyHigh ^ nameKeyLow) : key,
                        toJson(compound.get(key))));
                return object;
            }
            case 11: {
                int[] ints = ((IntArrayBinaryTag) tag).value();
                JsonArray array = new JsonArray(ints.length);
                for (int value : ints) {
                    array.add(new JsonPrimitive(value));
                }
                return array;
            }
            case 12: {
                long[] longs = ((LongArrayBinaryTag) tag).value();
                JsonArray array = new JsonArray(longs.length);
                for (long value : longs) {
                    array.add(new JsonPrimitive(value));
                }
                return array;
            }
            default:
                throw new IllegalArgumentException(decryptComponentLabel(tagTypeIndex, typeKeyHigh ^ typeKeyLow) + tag);
        }
    }

    // looked up reflectively under the name "a" by bootstrap
    private static String a(int stringIndex, long expectedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Rebuilds the DES key from the caller's value, so a wrong expectedKey yields a wrong key
        // and doFinal fails or returns garbage. Results are cached per index, so the key only
        // matters on the first call for that index. Concurrent first calls may both decrypt and
        // write the same slot.
        long decryptionKey = expectedKey ^ 0x5cL ^ 0xe07dd3bf379eb893L;
        if (decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB2.decrypt("", (byte) 52, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (decryptionKey << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8;
            // later calls return the cached string without touching the cipher.
            decodedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings[stringIndex];
    }

    /**
     * Inverse of toJson for the shapes Gson produces. Primitives map by their boxed Number class.
     * Objects become compounds, built recursively. Arrays become typed arrays or lists. JsonNull
     * and any Number subclass not matched below fall through and return an End tag.
     */
    public static BinaryTag toBinaryTag(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (!primitive.isNumber()) {
                if (primitive.isString()) {
                    return StringBinaryTag.stringBinaryTag(primitive.getAsString());
                }
                if (primitive.isBoolean()) {
                    // JSON booleans have no NBT type, so they become byte tags holding trueByte or
                    // falseByte.
                    return ByteBinaryTag.byteBinaryTag(primitive.getAsBoolean() ? (byte) trueByte : (byte) falseByte);
                }
                throw new IllegalArgumentException(decryptComponentLabel(listTypeIndex, numberKeyHigh ^ numberKeyLow) + primitive);
            }
            Number value = element.getAsNumber();
            if (value instanceof Byte) {
                return ByteBinaryTag.byteBinaryTag(value.byteValue());
            }
            if (value instanceof Short) {
                return ShortBinaryTag.shortBinaryTag(value.shortValue());
            }
            if (value instanceof Integer) {
                return IntBinaryTag.intBinaryTag(value.intValue());
            }
            if (value instanceof Long) {
                return LongBinaryTag.longBinaryTag(value.longValue());
            }
            if (value instanceof Float) {
                return FloatBinaryTag.floatBinaryTag(value.floatValue());
            }
            if (value instanceof Double) {
                return DoubleBinaryTag.doubleBinaryTag(value.doubleValue());
            }
            // Numbers Gson parsed from text arrive as LazilyParsedNumber; they are stored as int
            // tags through intValue, so fractional or wider values are narrowed.
            if (value instanceof LazilyParsedNumber) {
                return IntBinaryTag.intBinaryTag(value.intValue());
            }
        } else if (element instanceof JsonObject) {
            CompoundBinaryTag.Builder compound = CompoundBinaryTag.builder();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                compound.put(entry.getKey(), toBinaryTag(entry.getValue()));
            }
            return compound.build();
        } else if (element instanceof JsonArray) {
            // Copied into a list so the size and a second indexed pass are available after the
            // elements have been converted once.
            List<JsonElement> values = new ArrayList<>();
            for (JsonElement value : ((JsonArray) element)) {
                values.add(value);
            }
            if (values.isEmpty()) {
                return ListBinaryTag.empty();
            }
            List<BinaryTag> tags = new ArrayList<>(values.size());
            // Holds the first element's type; any later mismatch switches it to COMPOUND. For
            // example, [1, "a"] gives INT, then STRING, so the result is COMPOUND.
            BinaryTagType<?> listType = null;
            for (JsonElement value : values) {
                BinaryTag tag = toBinaryTag(value);
                tags.add(tag);
                if (listType == null) {
                    listType = tag.type();
                } else if (listType != tag.type()) {
                    listType = BinaryTagTypes.COMPOUND;
                }
            }
            // Uniform byte, int and long arrays use the packed array tags, reading boxed values
            // back from the JSON elements. Every other uniform type, including short and string,
            // becomes a ListBinaryTag of that type.
            switch (listType.id()) {
                case 1: {
                    byte[] bytes = new byte[values.size()];
                    for (int index = 0; index < bytes.length; index++) {
                        bytes[index] = (Byte) values.get(index).getAsNumber();
                    }
                    return ByteArrayBinaryTag.byteArrayBinaryTag(bytes);
                }
                case 3: {
                    int[] values0 = new int[values.size()];
                    for (int i = 0; i < values0.length; i++) {
                        values0[i] = (Integer) values.get(i).getAsNumber();
                    }
                    return IntArrayBinaryTag.intArrayBinaryTag(values0);
                }
                case 4: {
                    long[] longs = new long[values.size()];
                    for (int index = 0; index < longs.length; index++) {
                        longs[index] = (Long) values.get(index).getAsNumber();
                    }
                    return LongArrayBinaryTag.longArrayBinaryTag(longs);
                }
                case 10:
                    // mixed lists become compound lists; non-compound entries are wrapped
                    tags.replaceAll(binaryTag -> binaryTag.type() == BinaryTagTypes.COMPOUND ? binaryTag : CompoundBinaryTag.builder().put(decryptComponentLabel(compoundKeyIndex, listKeyHigh ^ listKeyLow), binaryTag).build());
                    break;
            }
            return ListBinaryTag.listBinaryTag(listType, tags);
        }
        return EndBinaryTag.endBinaryTag();
    }

    /**
     * Resolves the static method of this class whose name is built from the byte array and whose
     * descriptor is decoded at run time. It adapts that method to the requested type and wraps it
     * in a MutableCallSite. Lookup failures become a RuntimeException whose message includes the
     * requested name and type, with the cause attached.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(
                            NbtComponentCodec.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    ErrorMessageDecoder.decode("", (byte) 109, 69),
                                    NbtComponentCodec.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(
                    LinkErrorDecoder.decrypt("", (byte) 109, 68) + name + StringDecoder2.decrypt("", (byte) 109, 68) + type.toString(),
                    e
            );
        }
    }

    @Override
    public void encode(ByteBuf buffer, PacketContext context, String message) {
        // Every path starts from the same component, so the legacy and hex colour codes are parsed
        // once per call.
        TextComponent component = legacySerializer.deserialize(message);
        // Checked before HEX_COLORS, so a context meeting both thresholds takes the NBT path.
        if (context.isAtLeast(PacketContext.NBT_CHAT)) {
            BinaryTag componentTag = toBinaryTag(GsonComponentSerializer.gson().serializeToTree(component));
            BinaryTagType componentType = componentTag.type();
            // Writes the tag type id first, then an optional name length, then the payload, which
            // matches the NBT root-tag layout.
            buffer.writeByte(componentType.id());
            if (context.isBefore(PacketContext.NAMELESS_NBT)) {
                buffer.writeShort(zeroShort);
            }
            try {
                // The stream wraps the same buffer, so the payload lands directly after the header
                // bytes written above.
                componentType.write(componentTag, new ByteBufOutputStream(buffer));
            } catch (IOException e) {
                throw new RuntimeException(decryptComponentLabel(mixedSeed & maskBits, boolKey), e);
            }
        } else if (context.isAtLeast(PacketContext.HEX_COLORS)) {
            PacketBufCodec.writeString(buffer, GsonComponentSerializer.gson().serialize(component));
        } else {
            // Lowest tier: the downsampling serializer replaces hex colours with the nearest named
            // colour for clients that lack hex support.
            PacketBufCodec.writeString(buffer, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
        }
    }

    @Override
    public void writeMessage(ByteBuf buf, PacketContext context, String legacyText) {
        TextComponent msg = legacySerializer.deserialize(legacyText);
        // Unlike encode, this never emits NBT; it picks only between the hex-capable and
        // downsampled JSON strings.
        PacketBufCodec.writeString(buf, context.isAtLeast(PacketContext.HEX_COLORS) ? GsonComponentSerializer.gson().serialize(msg) : GsonComponentSerializer.colorDownsamplingGson().serialize(msg));
    }

    // resolves the label through the call site produced by bootstrap
    private static String decryptComponentLabel(int stringIndex, long expectedKey) {
        // Read once into a local so the volatile field is not read again between the null check
        // and the invoke.
        CallSite callSite = labelCallSite;
        if (callSite == null) {
            try {
                // Two threads may both link a call site on first use; each one is equivalent, and
                // the last write wins.
                callSite = (CallSite) bootstrap(MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class));
            } catch (RuntimeException e) {
                throw new BootstrapMethodError(e);
            }
            labelCallSite = callSite;
        }
        try {
            // invokeExact needs the exact type (int, long) to String, which is why bootstrap is
            // asked for that method type.
            return (String) callSite.getTarget().invokeExact(stringIndex, expectedKey);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked throwables leave methods that do not declare them.
        // Callers write "throw rethrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }

}
