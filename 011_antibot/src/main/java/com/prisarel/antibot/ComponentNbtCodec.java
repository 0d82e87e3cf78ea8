/*
 * Turns legacy section-coded chat text into Adventure components and writes them to a Netty
 * buffer, either as a JSON string or, from NBT_CHAT_VERSION on, as a binary NBT tag built by
 * toBinaryTag. toBinaryTag and toJsonElement convert recursively between Gson trees and Adventure
 * NBT tags in both directions. Error messages and some key names come from the stringSite methods.
 * On first use each of these links a MutableCallSite through the bootstrap method, keeps it in a
 * shared Linkage cell, and then calls its target with an index and a key. The static initializer
 * fills encodedStrings when the class loads, before any of these calls can run.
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

/**
 * Has no instance fields; all state is static, so both writer methods depend only on their
 * arguments and the shared serializer.
 */
public class ComponentNbtCodec
implements PacketChatWriter {
    /**
     * Shared by both writer methods; hexColors makes the parser accept hex color codes in the
     * legacy text as well as the named section codes.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();

    /**
     * Maps primitives to single tags, objects to compounds and arrays to typed arrays or lists; a
     * JsonNull or any other element kind falls through to an end tag.
     */
    public static BinaryTag toBinaryTag(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive)element;
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                if (number instanceof Byte) {
                    return ByteBinaryTag.byteBinaryTag((Byte)number);
                }
                if (number instanceof Short) {
                    return ShortBinaryTag.shortBinaryTag((Short)number);
                }
                if (number instanceof Integer) {
                    return IntBinaryTag.intBinaryTag((Integer)number);
                }
                if (number instanceof Long) {
                    return LongBinaryTag.longBinaryTag((Long)number);
                }
                if (number instanceof Float) {
                    return FloatBinaryTag.floatBinaryTag((Float)number);
                }
                if (number instanceof Double) {
                    return DoubleBinaryTag.doubleBinaryTag((Double)number);
                }
                // Gson's parser yields this type for numbers read from text, so such numbers
                // always become int tags; intValue narrows fractional or oversized values.
                if (number instanceof LazilyParsedNumber) {
                    return IntBinaryTag.intBinaryTag(number.intValue());
                }
                // number types without a matching tag
                return EndBinaryTag.endBinaryTag();
            }
            if (primitive.isString()) {
                return StringBinaryTag.stringBinaryTag(primitive.getAsString());
            }
            if (primitive.isBoolean()) {
                // Booleans are stored as byte 1 or 0, since NBT has no boolean tag.
                return ByteBinaryTag.byteBinaryTag((byte)(primitive.getAsBoolean() ? 1 : 0));
            }
            // Only reached for a primitive that is neither number, string nor boolean; the message
            // prefix is resolved through stringSite0.
            throw new IllegalArgumentException(ComponentNbtCodec.stringSite0(jsonMask & fullMask, jsonKey) + primitive);
        }
        if (element instanceof JsonObject) {
            Set<Map.Entry<String, JsonElement>> keySet = ((JsonObject)element).entrySet();
            CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
            for (Map.Entry<String, JsonElement> entry : keySet) {
                // Keys are copied unchanged and each value is converted recursively, so nested
                // objects become nested compounds.
                builder.put(entry.getKey(), ComponentNbtCodec.toBinaryTag(entry.getValue()));
            }
            return builder.build();
        }
        if (element instanceof JsonArray) {
            // Copied into a list so the size is known up front and the array branches below can
            // read elements back by position.
            JsonArray array = element.getAsJsonArray();
            ArrayList<JsonElement> jsonElements = new ArrayList<JsonElement>();
            Iterator<JsonElement> iterator = array.iterator();
            while (iterator.hasNext()) {
                JsonElement e = iterator.next();
                jsonElements.add(e);
            }
            // Checked before the type scan because componentType would stay null for an empty
            // array, and the switch on componentType.id() would then fail.
            if (jsonElements.isEmpty()) {
                return ListBinaryTag.empty();
            }
            ArrayList<BinaryTag> binaryTags = new ArrayList<BinaryTag>(jsonElements.size());
            // The element type is the first element's tag type; any element of a different type
            // switches it to COMPOUND for good. Example: ["a", 1] gives STRING, then INT differs,
            // so the result is COMPOUND.
            BinaryTagType<?> componentType = null;
            for (JsonElement jsonElement : jsonElements) {
                BinaryTag type = ComponentNbtCodec.toBinaryTag(jsonElement);
                binaryTags.add(type);
                if (componentType == null) {
                    componentType = type.type();
                    continue;
                }
                if (componentType == type.type()) continue;
                componentType = BinaryTagTypes.COMPOUND;
            }
            // Ids 1, 3 and 4 (byte, int, long) become packed NBT arrays. Id 10 wraps the elements
            // first. Every other id becomes a plain list of that type. Example: [1,2,3] parsed
            // from text gives INT tags and so an int array {1,2,3}.
            switch (componentType.id()) {
                case 1: {
                    byte[] bs = new byte[jsonElements.size()];
                    for (int i = 0; i < bs.length; ++i) {
                        // Values are re-read from the JSON elements, not taken from the tags
                        // already built, then narrowed with byteValue.
                        bs[i] = jsonElements.get(i).getAsNumber().byteValue();
                    }
                    return ByteArrayBinaryTag.byteArrayBinaryTag(bs);
                }
                case 3: {
                    int[] array4 = new int[jsonElements.size()];
                    for (int j = 0; j < array4.length; ++j) {
                        array4[j] = jsonElements.get(j).getAsNumber().intValue();
                    }
                    return IntArrayBinaryTag.intArrayBinaryTag(array4);
                }
                case 4: {
                    long[] array3 = new long[jsonElements.size()];
                    for (int k = 0; k < array3.length; ++k) {
                        array3[k] = jsonElements.get(k).getAsNumber().longValue();
                    }
                    return LongArrayBinaryTag.longArrayBinaryTag(array3);
                }
                case 10: {
                    // Compounds are kept; any other tag becomes a one-entry compound under the
                    // stringSite1 key, so the list holds a single element type as NBT lists
                    // require. With no break, control falls into default, which builds the list of
                    // compounds.
                    binaryTags.replaceAll(binaryTag -> {
                        if (binaryTag.type() == BinaryTagTypes.COMPOUND) {
                            return binaryTag;
                        }
                        return CompoundBinaryTag.builder().put(ComponentNbtCodec.stringSite1(listKeyIndex, listKey), binaryTag).build();
                    });
                }
                default: {
                    // Used for short, float, double, string and nested-list elements, and after
                    // the compound wrapping above.
                    return ListBinaryTag.listBinaryTag(componentType, binaryTags);
                }
            }
        }
        return EndBinaryTag.endBinaryTag();
    }

    @Override
    public void writeJson(ByteBuf output, ProtocolVersion protocolVersion, String text) {
        TextComponent component = legacySerializer.deserialize(text);
        // Before HEX_COLOR_VERSION the downsampling serializer maps hex colors to the nearest
        // named color, which older clients can display.
        ByteBufWriter.writeString(output, protocolVersion.isAtLeast(ProtocolVersion.HEX_COLOR_VERSION) ? GsonComponentSerializer.gson().serialize(component) : GsonComponentSerializer.colorDownsamplingGson().serialize(component));
    }

    /**
     * Reverses toBinaryTag for each tag id shown; the end tag (id 0) and any unknown id reach the
     * exception at the bottom.
     */
    public static JsonElement toJsonElement(BinaryTag tag) {
        switch (tag.type().id()) {
            case 1: {
                return new JsonPrimitive(((ByteBinaryTag)tag).value());
            }
            case 2: {
                return new JsonPrimitive(((ShortBinaryTag)tag).value());
            }
            case 3: {
                return new JsonPrimitive(((IntBinaryTag)tag).value());
            }
            case 4: {
                return new JsonPrimitive(((LongBinaryTag)tag).value());
            }
            case 5: {
                // Float and double values are boxed explicitly so the JsonPrimitive(Number)
                // constructor keeps their exact type.
                return new JsonPrimitive(Float.valueOf(((FloatBinaryTag)tag).value()));
            }
            case 6: {
                return new JsonPrimitive(Double.valueOf(((DoubleBinaryTag)tag).value()));
            }
            case 8: {
                return new JsonPrimitive(((StringBinaryTag)tag).value());
            }
            case 10: {
                CompoundBinaryTag compound = (CompoundBinaryTag)tag;
                JsonObject object = new JsonObject();
                // Empty compound keys are replaced by the string from stringSite2; all other keys
                // are copied unchanged and values are converted recursively.
                compound.keySet().forEach(string -> object.add(string.isEmpty() ? ComponentNbtCodec.stringSite2(emptyKeyIndex, secondaryKey ^ primaryKey) : string, ComponentNbtCodec.toJsonElement(compound.get(string))));
                return object;
            }
            case 9: {
                ListBinaryTag list = (ListBinaryTag)tag;
                JsonArray array = new JsonArray(list.size());
                for (BinaryTag tag2 : list) {
                    array.add(ComponentNbtCodec.toJsonElement(tag2));
                }
                return array;
            }
            case 7: {
                // Packed arrays become plain JSON arrays of boxed numbers. Converting back
                // restores the packed form: a byte array yields Byte primitives, which toBinaryTag
                // turns into BYTE tags and so into a byte array again.
                byte[] byteArray = ((ByteArrayBinaryTag)tag).value();
                JsonArray array = new JsonArray(byteArray.length);
                for (byte b : byteArray) {
                    array.add(new JsonPrimitive(b));
                }
                return array;
            }
            case 11: {
                int[] intArray = ((IntArrayBinaryTag)tag).value();
                JsonArray array = new JsonArray(intArray.length);
                for (int i : intArray) {
                    array.add(new JsonPrimitive(i));
                }
                return array;
            }
            case 12: {
                long[] longArray = ((LongArrayBinaryTag)tag).value();
                JsonArray array = new JsonArray(longArray.length);
                for (long l : longArray) {
                    array.add(new JsonPrimitive(l));
                }
                return array;
            }
        }
        throw new IllegalArgumentException(ComponentNbtCodec.stringSite3(tagIndex, tagKey) + tag);
    }

    @Override
    public void encodeComponent(ByteBuf output, ProtocolVersion protocolVersion, String text) {
        TextComponent component = legacySerializer.deserialize(text);
        if (protocolVersion.isAtLeast(ProtocolVersion.NBT_CHAT_VERSION)) {
            // The component is serialized to a Gson tree rather than a string, so toBinaryTag can
            // walk it.
            BinaryTag tag = ComponentNbtCodec.toBinaryTag(GsonComponentSerializer.gson().serializeToTree(component));
            // Raw type so that write accepts the tag without a generic capture mismatch.
            BinaryTagType type = tag.type();
            // The tag type id must come before the payload, as in the NBT network format.
            output.writeByte(type.id());
            if (protocolVersion.isBefore(ProtocolVersion.NAMELESS_NBT_VERSION)) {
                // empty root tag name
                output.writeShort(0);
            }
            try {
                // ByteBufOutputStream appends straight into output, so the payload follows the
                // header bytes written above.
                type.write(tag, new ByteBufOutputStream(output));
            }
            catch (IOException ex) {
                // IOException is checked, so it is wrapped to fit this method's signature; the
                // message comes from stringSite4.
                throw new RuntimeException(ComponentNbtCodec.stringSite4(zeroIndex, errorKey ^ errorSaltPart), ex);
            }
        } else if (protocolVersion.isAtLeast(ProtocolVersion.HEX_COLOR_VERSION)) {
            ByteBufWriter.writeString(output, GsonComponentSerializer.gson().serialize(component));
        } else {
            ByteBufWriter.writeString(output, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
        }
    }

    /**
     * Index and key pairs passed to the stringSite methods. Several are computed by the same
     * expressions: errorKey matches secondaryKey, errorSaltPart matches primaryKey, and jsonKey
     * and tagKey match listKey.
     */
    private static int emptyKeyIndex = 100663296 << 7 | 100663296 >>> 25;
    private static long secondaryKey = Long.reverse(-4285500338165195276L);
    private static long primaryKey = Long.reverse(-2449958197289549824L);
    private static int listKeyIndex = 16 << 30 | 16 >>> 2;
    private static long listKey = Long.reverse(1911452749096607220L);
    /**
     * decodedSize and encodedCount use the same expression, so the two string arrays have equal
     * length and share indices.
     */
    private static int decodedSize = Integer.reverse(-1610612736);
    private static int encodedCount = Integer.reverse(-1610612736);
    /**
     * Cache of decoded strings; a null slot means that index has not been decoded yet.
     */
    private static String[] decodedStrings = new String[decodedSize];
    private static String[] encodedStrings = new String[encodedCount];
    private static long errorKey = Long.reverse(-4285500338165195276L);
    private static long errorSaltPart = Long.reverse(-2449958197289549824L);
    private static int jsonMask = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Rotating -1 leaves every bit set, so jsonMask & fullMask at the stringSite0 call equals
     * jsonMask.
     */
    private static int fullMask = -1 << -114 | -1 >>> 114;
    private static long jsonKey = Long.reverse(1911452749096607220L);
    private static int tagIndex = Integer.reverse(1073741824);
    private static long tagKey = Long.reverse(1911452749096607220L);
    private static int zeroIndex = 0;
    /**
     * Set only inside initEncodedStrings.
     */
    private static long cipherKey;

    static {
        // Runs once when the class loads, so encodedStrings is filled before any static method can
        // read it.
        ComponentNbtCodec.initEncodedStrings();
    }

    /**
     * Any failure here is rethrown unchecked through rethrow and so aborts class initialization.
     */
    private static void initEncodedStrings() {
        try {
            cipherKey = 3439372734937391395L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[9 - 1];
            // Builds an 8-byte key from a 64-bit value, most significant byte first: index 0 takes
            // bits 63 to 56, and index i shifts left by 8*i and keeps the top byte, so i = 1 takes
            // bits 55 to 48.
            keyBytes[0] = (byte)((cipherKey ^ 0x1faeb049919018beL) >>> 56);
            int i = 1;
            while (i < 9 - 1) {
                keyBytes[i] = (byte)((cipherKey ^ 0x1faeb049919018beL) << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[9 - 1]));
            // With rounds fixed at 1, only case 0 runs; it fills slots 0 to 4 from the other
            // classes' decode results.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        ComponentNbtCodec.encodedStrings[0] = EncodedTextSource.decode("", (byte) 37, 68);
                        ComponentNbtCodec.encodedStrings[1] = TooltipF.decode("", (byte) 37, 68);
                        ComponentNbtCodec.encodedStrings[2] = MaskedStringSource.decode("", (byte) 37, 68);
                        ComponentNbtCodec.encodedStrings[3] = StringKeyTable.decode("", (byte) 37, 66);
                        ComponentNbtCodec.encodedStrings[4] = ChunkCacheHandler.decode("", (byte) 37, 70);
                        break;
                    }
                    case 1: {
                        ComponentNbtCodec.encodedStrings[0] = ChatListener.decode("", (byte) 37, 67);
                        ComponentNbtCodec.encodedStrings[1] = InventoryD.decode("", (byte) 37, 68);
                        ComponentNbtCodec.encodedStrings[2] = ShiftedTextSource.decode("", (byte) 37, 68);
                        ComponentNbtCodec.encodedStrings[3] = StringKeyTable.expand("", (byte) 37, 65);
                        ComponentNbtCodec.encodedStrings[4] = MapRepublisherE.decode("", (byte) 37, 70);
                        break;
                    }
                    case 2: {
                        ComponentNbtCodec.encodedStrings[0] = TooltipF.expand("", (byte) 37, 70);
                        break;
                    }
                    case 4: {
                        ComponentNbtCodec.encodedStrings[0] = SpareStringSource.decode("", (byte) 37, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
        catch (Throwable throwable) {
            // rethrow lets this throw any Throwable without declaring it, and the throw keyword
            // tells the compiler the path ends here.
            throw ComponentNbtCodec.rethrow(throwable);
        }
    }

    /**
     * Finds a static method of this class by name and descriptor, adapts it with asType to the
     * requested type and wraps it in a MutableCallSite. Lookup failures become a RuntimeException
     * naming the call site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSite, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ComponentNbtCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTextSource.decode("", (byte) 122, 68), ComponentNbtCodec.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(InventoryD.expand("", (byte) 122, 70) + callSite + MessageTextSource.decode("", (byte) 122, 70) + type.toString(), e);
        }
    }

    // Decrypts the string table entry at the given index once and caches it.
    private static String a(int intValue, long longValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit DES key material by XOR-ing the caller's key with two constants; the
        // bytes are then extracted most significant first, as in initEncodedStrings.
        long l = longValue ^ 0x7bL ^ 0x1faeb049919018beL;
        if (ComponentNbtCodec.decodedStrings[intValue] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Cipher or key-factory lookup failures become an unchecked exception with a fixed
                // message.
                throw new RuntimeException(FailureTextSource.decode("", (byte) 2, 69));
            }
            byte[] keyBytes = new byte[9 - 1];
            keyBytes[0] = (byte)(l >>> 56);
            int i = 1;
            while (i < 9 - 1) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[9 - 1]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8. intValue
            // must be a valid index into both arrays.
            ComponentNbtCodec.decodedStrings[intValue] = new String(cipher.doFinal(Base64.getDecoder().decode(ComponentNbtCodec.encodedStrings[intValue])), StandardCharsets.UTF_8);
        }
        return ComponentNbtCodec.decodedStrings[intValue];
    }

    /**
     * The generic cast is erased at run time, so checked throwables pass through undeclared.
     * Returning RuntimeException lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that every stringSite method shares.
        Linkage linkage = Linkage.cells.get(0b1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0b1, MethodHandles.lookup().findStatic(ComponentNbtCodec.class, "", ComponentNbtCodec.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Lookup failures are stored as a LinkageError, so each later call rethrows the
                // same error instead of retrying.
                linkage = Linkage.keep(0b1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0b1, null, linkageError);
            }
        }
        // get throws the stored error if there is one.
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameters (Lookup, String, MethodType) so findStatic can resolve
        // it.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    // Resolves a string through a lazily linked call site.
    private static String stringSite0(int n, long l) {
        // Cell 0 holds this site. The first caller links it, and Linkage.keep makes any racing
        // thread use the same stored site.
        Linkage linkage = Linkage.cells.get(0b0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0b0, Linkage.site(ComponentNbtCodec.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", ComponentNbtCodec.stringSiteType()}), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0b0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's exact type (int, long) to String; the String cast and
            // the int and long arguments supply it, and site() has already checked the target has
            // that type.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Rethrows the target's exceptions unchanged without declaring them.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType stringSiteType() {
        // Type every stringSite call site must have, checked in Linkage.site against argument
        // index 2.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String stringSite1(int n, long l) {
        // Same scheme as stringSite0, using cell 2.
        Linkage linkage = Linkage.cells.get(0b10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0b10, Linkage.site(ComponentNbtCodec.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", ComponentNbtCodec.stringSiteType()}), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0b10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String stringSite2(int n, long l) {
        // Same scheme, using cell 3.
        Linkage linkage = Linkage.cells.get(0b11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0b11, Linkage.site(ComponentNbtCodec.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", ComponentNbtCodec.stringSiteType()}), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0b11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String stringSite3(int n, long l) {
        // Same scheme, using cell 4.
        Linkage linkage = Linkage.cells.get(0b100);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0b100, Linkage.site(ComponentNbtCodec.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", ComponentNbtCodec.stringSiteType()}), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0b100, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String stringSite4(int n, long l) {
        // Same scheme, using cell 5; together with cells 0 to 4 this fills all six slots.
        Linkage linkage = Linkage.cells.get(0b101);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0b101, Linkage.site(ComponentNbtCodec.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", ComponentNbtCodec.stringSiteType()}), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0b101, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failure is remembered
     * and rethrown on each use.
     */
    private static final class Linkage {
        /**
         * Six slots, indices 0 to 5; a slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(0b110);
        private final Object value;
        private final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object object, LinkageError linkageError) {
            // compareAndSet keeps the first stored result. Reading the slot back returns the
            // winner, even when this thread's value lost the race.
            cells.compareAndSet(index, null, new Linkage(object, linkageError));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with the given arguments. Argument index 2 must be the expected
         * MethodType, and the result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[0b10])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Accepts only handles with at least two parameters whose first is a Lookup,
                // matching a bootstrap method's shape.
                if (methodHandle.type().parameterCount() < 0b10 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class at argument index 2 checks and
                // casts it to that type.
                return MethodHandles.identity((Class<?>)objectArray[0b10]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for any other kind.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The error's cause is the original cause when present, otherwise the reflective
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast rethrow as ComponentNbtCodec.rethrow, used so the stringSite methods
         * can propagate any throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
