/*
 * Turns section-sign formatted text into Adventure components and writes them into a Netty
 * ByteBuf, either as a JSON string or as a binary NBT tag, as the EncodeContext flags choose.
 * writeHeader and writeBody both parse input with the shared legacySerializer. The NBT route sends
 * the Gson tree through jsonToBinaryTag, and binaryTagToJson maps tags back into Gson elements. A
 * few literal texts, namely exception messages and compound keys, come from the linkedText
 * methods. Each of these lazily links a call site stored in its own CallSiteLinkage cell and
 * invokes it with an int and a long. The first static block fills the constants and the string
 * table that a() reads, before any method can run.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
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
 * Implements the PacketWriter3 callbacks writeHeader and writeBody; every other member is a static
 * helper for them.
 */
public class ComponentBufEncoder implements PacketWriter3 {

    /**
     * Shared parser for input strings: it reads section-sign colour and format codes, and
     * hexColors() lets it read hex colour codes as well.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection()
            .toBuilder()
            .hexColors()
            .build();
    // Obfuscated constants: loop starts, flag values and keys for the encrypted string table
    private static int errorSeed;
    /**
     * Base64 text that a() decodes and deciphers by index; initStrings fills it, and its length
     * comes from intArraySize.
     */
    private static String[] encryptedStrings;
    private static long keyW;
    private static long keyP;
    private static int maskInt;
    private static int trueValue;
    private static int typeMaskU;
    private static long errorSeedLong;
    private static int byteArraySize;
    private static long keyQ;
    private static long keyV;
    private static int byteArrayLoopStart;
    private static int typeMaskR;
    private static int byteArrayStart;
    private static int intArraySize;
    private static long keyT;
    private static long maskLong;
    /**
     * Per-index results of a(); a null slot means that index has not been requested yet.
     */
    private static String[] stringCache;
    private static int intArrayLoopStart;
    private static long keyS;
    private static int falseValue;
    private static int longArrayLoopStart;
    private static int sizeOffset;
    private static long keyLong;
    private static int intArrayStart;
    private static int longArrayStart;

    static {
        ComponentBufEncoder.maskInt = Integer.reverse(-1);
        ComponentBufEncoder.maskLong = Long.reverse(6442463335997045597L);
        ComponentBufEncoder.trueValue = (1048576 >>> 244 | 1048576 << ~244 + 1);
        ComponentBufEncoder.falseValue = Integer.reverse(0);
        ComponentBufEncoder.errorSeed = Integer.reverse(Integer.MIN_VALUE);
        ComponentBufEncoder.errorSeedLong = Long.reverse(6442463335997045597L);
        // The loop bounds in jsonToBinaryTag and binaryTagToJson start at these values, so every
        // array copy begins at its first element.
        ComponentBufEncoder.byteArrayStart = 0;
        ComponentBufEncoder.intArrayStart = 0;
        ComponentBufEncoder.longArrayStart = (0 >>> 149 | 0 << ~149 + 1) & ~0;
        ComponentBufEncoder.byteArrayLoopStart = 0;
        ComponentBufEncoder.intArrayLoopStart = 0;
        ComponentBufEncoder.longArrayLoopStart = 0;
        ComponentBufEncoder.sizeOffset = (16777216 >>> 247 | 16777216 << -247) & ~0;
        ComponentBufEncoder.keyP = Long.reverse(101395060659387229L);
        ComponentBufEncoder.keyQ = Long.reverse(6341068275337658368L);
        ComponentBufEncoder.typeMaskR = Integer.reverse(-1073741824);
        ComponentBufEncoder.keyS = Long.reverse(101395060659387229L);
        ComponentBufEncoder.keyT = Long.reverse(6341068275337658368L);
        ComponentBufEncoder.typeMaskU = Integer.reverse(-2147483648 >>> 2);
        ComponentBufEncoder.keyV = Long.reverse(101395060659387229L);
        ComponentBufEncoder.keyW = Long.reverse(6341068275337658368L);
        ComponentBufEncoder.byteArraySize = Integer.reverse(-1610612736);
        ComponentBufEncoder.intArraySize = Integer.reverse(-1610612736);
        // Sizes the cache and the table from separate fields, so an index passed to a() must fit
        // both arrays.
        ComponentBufEncoder.stringCache = new String[ComponentBufEncoder.byteArraySize];
        ComponentBufEncoder.encryptedStrings = new String[ComponentBufEncoder.intArraySize];
        // Runs last in this block because it writes into encryptedStrings, which only exists after
        // the line above.
        initStrings();
    }
    private static int zeroInt;
    private static int zeroShort;

    /**
     * Converts a Gson tree to an NBT tag recursively; JsonNull, a null argument or an unmatched
     * number all fall through to the end tag at the bottom.
     */
    public static BinaryTag jsonToBinaryTag(final JsonElement element) {
        if (element instanceof JsonPrimitive) {
            final JsonPrimitive primitive = (JsonPrimitive)element;
            // Non-numeric primitives are checked for string, then boolean; any other kind throws
            // with a message from linkedText0.
            if (!primitive.isNumber()) {
                if (primitive.isString()) {
                    return StringBinaryTag.stringBinaryTag(primitive.getAsString());
                }
                if (primitive.isBoolean()) {
                    // A boolean becomes a byte tag holding trueValue or falseValue.
                    // binaryTagToJson turns a byte tag back into a number, so it does not return
                    // as a boolean.
                    return (BinaryTag)ByteBinaryTag.byteBinaryTag((byte)(byte)(primitive.getAsBoolean() ? ComponentBufEncoder.trueValue : ComponentBufEncoder.falseValue));
                }
                throw new IllegalArgumentException(linkedText0(ComponentBufEncoder.errorSeed, ComponentBufEncoder.errorSeedLong) + primitive);
            }
            // The boxed class picks the tag width: an Integer 5 gives IntBinaryTag 5, and a Double
            // 0.5 gives DoubleBinaryTag. A BigDecimal or BigInteger matches no branch and ends up
            // as the end tag.
            final Number asNumber = element.getAsNumber();
            if (asNumber instanceof Byte) {
                return ByteBinaryTag.byteBinaryTag((byte)asNumber);
            }
            if (asNumber instanceof Short) {
                return ShortBinaryTag.shortBinaryTag((short)asNumber);
            }
            if (asNumber instanceof Integer) {
                return IntBinaryTag.intBinaryTag((int)asNumber);
            }
            if (asNumber instanceof Long) {
                return LongBinaryTag.longBinaryTag((long)asNumber);
            }
            if (asNumber instanceof Float) {
                return FloatBinaryTag.floatBinaryTag((float)asNumber);
            }
            if (asNumber instanceof Double) {
                return DoubleBinaryTag.doubleBinaryTag((double)asNumber);
            }
            // LazilyParsedNumber is Gson's holder for number text read from JSON source. It is
            // always narrowed with intValue, so the fraction is dropped: the text 2.5 yields 2.
            if (asNumber instanceof LazilyParsedNumber) {
                return IntBinaryTag.intBinaryTag(asNumber.intValue());
            }
        }
        else if (element instanceof JsonObject) {
            final CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
            // Each entry value is converted recursively; keys are copied unchanged.
            for (final Map.Entry<String, JsonElement> entry : ((JsonObject)element).entrySet()) {
                builder.put((String)entry.getKey(), (BinaryTag)jsonToBinaryTag((JsonElement)entry.getValue()));
            }
            return builder.build();
        }
        else if (element instanceof JsonArray) {
            // Copies the array into an indexed list, so the array cases below can read the
            // original element at each position.
            final List<JsonElement> elements = new ArrayList<JsonElement>();
            final Iterator<JsonElement> iterator2 = ((JsonArray)element).iterator();
            while (iterator2.hasNext()) {
                final JsonElement element2 = iterator2.next();
                elements.add(element2);
            }
            // An empty JSON array has no element from which to take a type, so it maps to the
            // untyped empty list tag.
            if (elements.isEmpty()) {
                return (BinaryTag)ListBinaryTag.empty();
            }
            final List<BinaryTag> binaryTagList = new ArrayList<BinaryTag>(elements.size());
            // Holds the common tag type. It starts from the first element and becomes COMPOUND on
            // any mismatch, and it stays COMPOUND afterwards. For [1, 2, "x"] it goes INT, INT,
            // then COMPOUND.
            BinaryTagType<? extends BinaryTag> type = null;
            for (final JsonElement element3 : elements) {
                final BinaryTag binaryTag = jsonToBinaryTag(element3);
                binaryTagList.add(binaryTag);
                if (type == null) {
                    type = binaryTag.type();
                }
                else if (type != binaryTag.type()) {
                    type = (BinaryTagType<? extends BinaryTag>)BinaryTagTypes.COMPOUND;
                }
            }
            // Lists of a single numeric type become the matching array tag; mixed lists wrap non-compound entries
            switch (type.id()) {
                // All elements gave byte tags. Their values are read again from the JSON elements
                // by position, not from the converted tags, and packed into a byte array tag.
                case 1: {
                    final byte[] bytes = new byte[elements.size()];
                    for (int i = ComponentBufEncoder.byteArrayStart; i < bytes.length; i++) {
                        bytes[i] = elements.get(i).getAsNumber().byteValue();
                    }
                    return ByteArrayBinaryTag.byteArrayBinaryTag(bytes);
                }
                // A list of ints becomes an int array tag. A list of shorts has no array form in
                // NBT, so it goes to the default branch and stays a list.
                case 3: {
                    final int[] ints = new int[elements.size()];
                    for (int j = ComponentBufEncoder.intArrayStart; j < ints.length; j++) {
                        ints[j] = elements.get(j).getAsNumber().intValue();
                    }
                    return IntArrayBinaryTag.intArrayBinaryTag(ints);
                }
                case 4: {
                    final long[] longs = new long[elements.size()];
                    for (int k = ComponentBufEncoder.longArrayStart; k < longs.length; k++) {
                        longs[k] = elements.get(k).getAsNumber().longValue();
                    }
                    return LongArrayBinaryTag.longArrayBinaryTag(longs);
                }
                case 10:
                    // Replaces entries in place so every entry matches the COMPOUND type declared
                    // for the list. Compounds are kept, and anything else is wrapped alone under
                    // the key from linkedText1. For [1, {"a":2}], the 1 is wrapped and the object
                    // is kept.
                    binaryTagList.replaceAll(listed -> {
                        if (listed.type() == BinaryTagTypes.COMPOUND) {
                            return listed;
                        }
                        return CompoundBinaryTag.builder().put(linkedText1(ComponentBufEncoder.typeMaskU, ComponentBufEncoder.keyV ^ ComponentBufEncoder.keyW), listed).build();
                    });
                    break;
                default:
                    break;
            }
            // Reached for a list of compounds or of a uniform type with no array form, such as
            // strings, shorts, floats or nested lists.
            return ListBinaryTag.listBinaryTag(type, binaryTagList);
        }
        return (BinaryTag)EndBinaryTag.endBinaryTag();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts
    private static void initStrings() {
        // Any failure here escapes through rethrow. Inside a static initializer it surfaces as
        // ExceptionInInitializerError, and the class is then unusable.
        try {
            ComponentBufEncoder.keyLong = -4981217322449758592L;
            final long decKey = ComponentBufEncoder.keyLong ^ 0x9FFD35B431EE8EC7L;
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            cipher = Cipher.getInstance("");
            keyFactory = SecretKeyFactory.getInstance("");
            // Splits the long into eight bytes, most significant first; the same scheme is used in
            // a().
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(decKey >>> 56);
            for (int ib = 1; ib < 8; ++ib) {
                keyBytes[ib] = (byte)(decKey << ib * 8 >>> 56);
            }
            final SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, desKey, new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int count = 0; count < rounds; ++count) {
                switch (count) {
                    case 0: {
                        // Fills slots 0 to 4 of encryptedStrings, which a() later decodes by
                        // index.
                        ComponentBufEncoder.encryptedStrings[0] = StringDecoderC3.decode("",(byte) 57, 70);
                        ComponentBufEncoder.encryptedStrings[1] = StringDecoder2.decode("",(byte) 57, 68);
                        ComponentBufEncoder.encryptedStrings[2] = StringDecryptorE.decode("",(byte) 57, 69);
                        ComponentBufEncoder.encryptedStrings[3] = StringDecoder15.decode("",(byte) 57, 69);
                        ComponentBufEncoder.encryptedStrings[4] = StringDecoderC2.decode("",(byte) 57, 69);
                        break;
                    }
                    case 1: {
                        ComponentBufEncoder.encryptedStrings[0] = StringDecoderD.decode("",(byte) 57, 68);
                        ComponentBufEncoder.encryptedStrings[1] = StringDecoderE3.decode("",(byte) 57, 67);
                        ComponentBufEncoder.encryptedStrings[2] = StringDecoder13.decode("",(byte) 57, 65);
                        ComponentBufEncoder.encryptedStrings[3] = StringDecoderD.decode("",(byte) 57, 68);
                        ComponentBufEncoder.encryptedStrings[4] = StringDecoderF3.decode("",(byte) 57, 68);
                        break;
                    }
                    case 2: {
                        ComponentBufEncoder.encryptedStrings[0] = StringDecoderC.decode("",(byte) 57, 69);
                        break;
                    }
                    case 4: {
                        ComponentBufEncoder.encryptedStrings[0] = StringDecoderC3.decode("",(byte) 57, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void writeBody(final ByteBuf buf, final EncodeContext flags, final String input) {
        // The legacy codes in input become component styles first; both output forms are then
        // built from that one component.
        final TextComponent component = ComponentBufEncoder.legacySerializer.deserialize(input);
        // gson() keeps hex colours. colorDownsamplingGson() rounds them to the nearest named
        // colour when the context lacks HEX_COLORS.
        PacketWriter.writeString(buf, flags.supports(EncodeContext.HEX_COLORS) ? GsonComponentSerializer.gson().serialize(component) : GsonComponentSerializer.colorDownsamplingGson().serialize(component));
    }

    /**
     * Maps an NBT tag back to Gson by its type id, where ids 1 to 12 are the standard NBT tag
     * types; list and compound tags recurse.
     */
    public static JsonElement binaryTagToJson(final BinaryTag tag) {
        switch (tag.type().id()) {
            case 1: {
                return (JsonElement)new JsonPrimitive(Byte.valueOf(((ByteBinaryTag)tag).value()));
            }
            case 2: {
                return (JsonElement)new JsonPrimitive(Short.valueOf(((ShortBinaryTag)tag).value()));
            }
            case 3: {
                return (JsonElement)new JsonPrimitive(Integer.valueOf(((IntBinaryTag)tag).value()));
            }
            case 4: {
                return (JsonElement)new JsonPrimitive(Long.valueOf(((LongBinaryTag)tag).value()));
            }
            case 5: {
                return (JsonElement)new JsonPrimitive(Float.valueOf(((FloatBinaryTag)tag).value()));
            }
            case 6: {
                return (JsonElement)new JsonPrimitive(Double.valueOf(((DoubleBinaryTag)tag).value()));
            }
            // Byte arrays come out as plain JSON arrays of numbers, so converting back with
            // jsonToBinaryTag gives a byte array tag again only when Gson keeps each value as a
            // Byte.
            case 7: {
                final byte[] values = ((ByteArrayBinaryTag)tag).value();
                final JsonArray element = new JsonArray(values.length);
                for (final byte value : values) {
                    element.add((JsonElement)new JsonPrimitive(Byte.valueOf(value)));
                }
                return (JsonElement)element;
            }
            case 8: {
                return (JsonElement)new JsonPrimitive(((StringBinaryTag)tag).value());
            }
            // The list's element type is not recorded in JSON. Entries that jsonToBinaryTag
            // wrapped in compounds come back as objects and are not unwrapped.
            case 9: {
                final ListBinaryTag listTag = (ListBinaryTag)tag;
                final JsonArray element2 = new JsonArray(listTag.size());
                for (final BinaryTag tag2 : listTag) {
                    element2.add(binaryTagToJson(tag2));
                }
                return (JsonElement)element2;
            }
            case 10: {
                final CompoundBinaryTag compoundTag = (CompoundBinaryTag)tag;
                final JsonObject element3 = new JsonObject();
                // An empty compound key is replaced by the text from linkedText2, because an empty
                // name is not kept as is in the JSON object.
                compoundTag.keySet().forEach(key -> element3.add(key.isEmpty() ? linkedText2(ComponentBufEncoder.typeMaskR, ComponentBufEncoder.keyS ^ ComponentBufEncoder.keyT) : key, binaryTagToJson(compoundTag.get(key))));
                return (JsonElement)element3;
            }
            case 11: {
                final int[] values2 = ((IntArrayBinaryTag)tag).value();
                final JsonArray element4 = new JsonArray(values2.length);
                int[] array2;
                for (int length2 = (array2 = values2).length, l = ComponentBufEncoder.intArrayLoopStart; l < length2; ++l) {
                    final int value2 = array2[l];
                    element4.add((JsonElement)new JsonPrimitive(Integer.valueOf(value2)));
                }
                return (JsonElement)element4;
            }
            case 12: {
                final long[] values3 = ((LongArrayBinaryTag)tag).value();
                final JsonArray element5 = new JsonArray(values3.length);
                long[] array3;
                for (int length3 = (array3 = values3).length, m = ComponentBufEncoder.longArrayLoopStart; m < length3; ++m) {
                    final long value3 = array3[m];
                    element5.add((JsonElement)new JsonPrimitive(Long.valueOf(value3)));
                }
                return (JsonElement)element5;
            }
            // The end tag (id 0) and any unknown id land here, so the end tag returned by
            // jsonToBinaryTag cannot be mapped back.
            default: {
                throw new IllegalArgumentException(linkedText3(ComponentBufEncoder.sizeOffset, ComponentBufEncoder.keyP ^ ComponentBufEncoder.keyQ) + tag);
            }
        }
    }

    // Decrypts and caches an entry of the string table; found by name from bootstrapCall
    private static String a(final int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs are folded into the caller's key before it is split into key bytes; the second
        // constant is the same one used in initStrings.
        key ^= 26L;
        key ^= 0x9FFD35B431EE8EC7L;
        // Deciphering runs only on the first request for an id; later calls return the cached text
        // directly.
        if (ComponentBufEncoder.stringCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderC4.decode("",(byte) 53, 69));
            }
            // Big-endian split: for key 0x0102030405060708, byte 0 is 0x01, and shifting left by 8
            // per step then right by 56 yields 0x02 up to 0x08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int ib = 1; ib < 8; ++ib) {
                keyBytes[ib] = (byte)(key << ib * 8 >>> 56);
            }
            final SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, desKey, new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, deciphered, and read as UTF-8 before it is
            // cached.
            ComponentBufEncoder.stringCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(ComponentBufEncoder.encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return ComponentBufEncoder.stringCache[id];
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape that bootstrapType describes.
     */
    private static Object bootstrapCall(final MethodHandles.Lookup lookup, final String invokedName, final MethodType invokedType) {
        try {
            // asType adapts the found static method to invokedType, and the MutableCallSite holds
            // the adapted handle as its target.
            return new MutableCallSite(lookup.findStatic(ComponentBufEncoder.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF3.decodeDescriptor("",(byte) 'S', 65), ComponentBufEncoder.class.getClassLoader())).asType(invokedType));
        }
        catch (Exception e) {
            // Wraps any lookup failure with the requested name and type. createSite then turns
            // this RuntimeException into a BootstrapMethodError.
            throw new RuntimeException(StringDecoderE2.decode("",(byte) 'S', 69) + invokedName + StringDecoderA.decode("",(byte) 'S', 70) + invokedType.toString(), e);
        }
    }

    @Override
    public void writeHeader(final ByteBuf buf, final EncodeContext flags, final String input) {
        final TextComponent component = ComponentBufEncoder.legacySerializer.deserialize(input);
        // With NBT_COMPONENTS, the component is written as a binary tag. Otherwise one JSON string
        // is written, as in writeBody.
        if (flags.supports(EncodeContext.NBT_COMPONENTS)) {
            final BinaryTag binaryTag = jsonToBinaryTag(GsonComponentSerializer.gson().serializeToTree(component));
            // The raw cast lets type.write accept the BinaryTag returned by the converter.
            final BinaryTagType<BinaryTag> type = (BinaryTagType<BinaryTag>)(BinaryTagType)binaryTag.type();
            // NBT data starts with the tag type id byte.
            buf.writeByte((int)type.id());
            // Clients that expect a named root tag get a zero-length name here: zeroShort is 0,
            // written as a two-byte length between the type id and the payload.
            if (flags.lacks(EncodeContext.UNNAMED_NBT)) {
                buf.writeShort(ComponentBufEncoder.zeroShort);
            }
            try {
                // The stream writes directly into buf, so the payload follows the header bytes in
                // order.
                type.write(binaryTag, new ByteBufOutputStream(buf));
            }
            catch (IOException e) {
                throw new RuntimeException(linkedText4(ComponentBufEncoder.zeroInt & ComponentBufEncoder.maskInt, ComponentBufEncoder.maskLong), e);
            }
        }
        else if (flags.supports(EncodeContext.HEX_COLORS)) {
            PacketWriter.writeString(buf, GsonComponentSerializer.gson().serialize(component));
        }
        else {
            PacketWriter.writeString(buf, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
        }
    }

    static {
        // Static blocks run in textual order, so this runs after the first block and before any
        // method call.
        ComponentBufEncoder.zeroShort = Integer.reverse(0);
        ComponentBufEncoder.zeroInt = Integer.reverse(0);
    }

    /**
     * The type parameter is inferred as RuntimeException at the call site, so a checked Throwable
     * passes through undeclared. The return type lets callers write throw rethrow(t), and the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    // Resolves a string through the lazily bootstrapped call site in its cell
    private static String linkedText0(final int index, final long key) {
        // Cell 0 is filled on the first call only; later calls reuse the stored site or its stored
        // error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // store keeps only the first result written to the cell, so threads racing here
                // all use one site.
                linked = CallSiteLinkage.store(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                // A linking failure is cached as well, so every later call rethrows the same error
                // through get().
                linked = CallSiteLinkage.store(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long) to String; createSite has already checked that
            // the target has this type.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.rethrowUnchecked(ex);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all five linkedText methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up with the bootstrapType signature, which matches
                // bootstrapCall's parameters and result.
                linked = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(ComponentBufEncoder.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, so callers only need to
                // handle one error family.
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(e));
            }
            catch (LinkageError e2) {
                linked = CallSiteLinkage.store(1, null, e2);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Builds the type (Lookup, String, MethodType) to Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[3];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Builds the type (int, long) to String that every linkedText call site must have.
     */
    private static MethodType stringSiteType() {
        Class<?>[] ptypes2 = new Class<?>[2];
        ptypes2[0] = Integer.TYPE;
        ptypes2[1] = Long.TYPE;
        return MethodType.methodType(String.class, ptypes2);
    }

    /**
     * Same scheme as linkedText0 with cell 2; it gives the wrapper key used for list entries in
     * jsonToBinaryTag.
     */
    private static String linkedText1(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteLinkage.store(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.rethrowUnchecked(ex);
        }
    }

    /**
     * Same scheme with cell 3; it gives the key that binaryTagToJson uses in place of an empty
     * compound key.
     */
    private static String linkedText2(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteLinkage.store(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.rethrowUnchecked(ex);
        }
    }

    /**
     * Same scheme with cell 4; it gives the message prefix for unsupported tag types in
     * binaryTagToJson.
     */
    private static String linkedText3(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteLinkage.store(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.rethrowUnchecked(ex);
        }
    }

    /**
     * Same scheme with cell 5; it gives the message for an IOException in writeHeader.
     */
    private static String linkedText4(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(5, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteLinkage.store(5, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.rethrowUnchecked(ex);
        }
    }

    /**
     * Holds the result of one linking attempt, either a value or the error it raised, and never
     * both when built by the methods here.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Six cells: index 1 holds the bootstrap handle, and 0 and 2 to 5 hold one call site each.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Sets the cell only while it is still null, then returns whatever the cell now holds,
         * which may be another thread's result.
         */
        static CallSiteLinkage store(final int idx, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(idx);
        }
        
        /**
         * Rethrows the cached error on every call, so a failed link never gets a second attempt.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args are the lookup, the name and the expected MethodType, passed in the order the
         * bootstrap method takes them.
         */
        static Object createSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, because
                // invokeExact in the callers would fail otherwise.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e2) {
                throw e2;
            }
            catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }
        
        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. It then passes the result through an identity handle of the class in
         * args[2], which casts it to that class.
         */
        static Object createConstant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object created = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(created);
            }
            catch (Error e2) {
                throw e2;
            }
            catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }
        
        /**
         * Returns the cause unchanged if it is already a LinkageError. Otherwise it maps access,
         * method and field failures to their Error forms, with IncompatibleClassChangeError for
         * anything else.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // The original cause is preferred, and the exception itself is used when it has no
            // cause.
            linkageError.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return linkageError;
        }
        
        /**
         * Works like rethrow in the outer class: it lets the linkedText methods throw whatever the
         * call site raised without declaring it.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Six slots match indices 0 to 5 used above; an index outside that range would throw
            // on access.
            cells = new AtomicReferenceArray<CallSiteLinkage>(6);
        }
    }
}
