/*
 * Converts between Gson JSON trees and Adventure NBT tags in both directions, and writes chat
 * components into Netty buffers in the form each protocol version expects. writeComponent and
 * writeJsonComponent parse legacy §-coded text with hex colors. They then write either a JSON
 * string or, from NBT_COMPONENTS on, raw NBT built from the Gson tree by toBinaryTag. Error
 * messages and fixed keys come from a static string table that the static initializer fills and
 * the a method decrypts and caches per index. Each string helper links a call site to that method
 * once and keeps the result in a shared CallSiteLinker slot.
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

public class NbtJsonCodec implements MessageCodec {
    /**
     * XORed with siteKeyB to form the key passed with siteIndexA when building the
     * invalid-primitive message; the C/D pair does the same for the unknown-tag message and the
     * E/F pair for the empty-key replacement.
     */
    private static long siteKeyA;
    private static int encryptedStringCount;
    /**
     * Per-index cache of decrypted strings, filled lazily by a; a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Start indexes for the array-copy loops: intTagStart, byteTagStart and longTagStart serve
     * toJsonElement, and listByteStart, listIntStart and listLongStart serve toBinaryTag.
     */
    private static int intTagStart;
    private static int longTagStart;
    private static int listLongStart;
    private static long siteKeyF;
    private static int siteMask;
    private static int listIntStart;
    /**
     * Byte values that JSON false and true become in toBinaryTag; both are set in the static
     * initializer.
     */
    private static int falseTag;
    private static int siteIndexA;
    private static int siteIndexB;
    private static long siteKeyE;
    private static int siteIndexD;
    private static int trueTag;
    private static long siteKeyD;
    /**
     * Shared parser for §-coded legacy text that also accepts hex colors; it is built last in the
     * static initializer.
     */
    private static final LegacyComponentSerializer legacySerializer;
    /**
     * Key passed, together with siteIndexD masked by siteMask, to produce the field name that
     * wraps non-compound list elements.
     */
    private static long wrapKeyBits;
    private static long siteKeyB;
    private static int byteTagStart;
    private static int siteIndexE;
    private static int listByteStart;
    private static int siteIndexC;
    /**
     * Key passed, together with siteIndexE masked by ioMask, to get the message used when writing
     * NBT to the buffer fails.
     */
    private static long ioSiteKey;
    private static long siteKeyC;
    /**
     * Seed that initStringTable XORs with a fixed constant to build the DES key bytes.
     */
    private static long keySeed;
    /**
     * Base64 ciphertexts indexed like decryptedStrings; initStringTable fills them and a reads
     * them.
     */
    private static String[] encryptedStrings;
    private static int ioMask;
    private static int decryptedStringCount;
    /**
     * Written as the root-name length before the NBT payload on versions before UNNAMED_NBT_ROOT;
     * Integer.reverse(0) is 0, so the root name is empty.
     */
    private static int zeroShort = Integer.reverse(0);

    static {
        siteIndexE = (0 >>> 157 | 0 << -157) & ~0;
        ioMask = Integer.reverse(-1);
        ioSiteKey = Long.reverse(572919597666981168L);
        trueTag = (67108864 >>> 186 | 67108864 << -186) & ~0;
        falseTag = Integer.reverse(0);
        siteIndexA = 1024 >>> 42 | 1024 << -42;
        siteKeyA = Long.reverse(-1012347471167433424L);
        siteKeyB = Long.reverse(-720575940379279360L);
        listByteStart = (0 >>> 168 | 0 << -168) & ~0;
        listIntStart = Integer.reverse(0);
        listLongStart = Integer.reverse(0);
        byteTagStart = Integer.reverse(0);
        intTagStart = Integer.reverse(0);
        longTagStart = (0 >>> 64 | 0 << ~64 + 1) & ~0;
        siteIndexB = 1073741824 >>> 157 | 1073741824 << -157;
        siteKeyC = Long.reverse(-1012347471167433424L);
        siteKeyD = Long.reverse(-720575940379279360L);
        siteIndexC = (24 >>> 35 | 24 << -35) & ~0;
        siteKeyE = Long.reverse(-1012347471167433424L);
        siteKeyF = Long.reverse(-720575940379279360L);
        siteIndexD = Integer.reverse(536870912);
        siteMask = (-1 >>> 133 | -1 << ~133 + 1) & ~0;
        wrapKeyBits = Long.reverse(572919597666981168L);
        decryptedStringCount = (335544320 >>> 58 | 335544320 << -58) & ~0;
        encryptedStringCount = Integer.reverse(-1610612736);
        // Both tables are sized from the counts just set and must exist before initStringTable
        // writes into encryptedStrings.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStringTable();
        // Built after the string tables, so if initStringTable throws, class initialization fails
        // and this serializer is never created.
        legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    /**
     * Recursively maps a JSON tree to NBT. Numbers keep their boxed width, strings become string
     * tags, booleans become byte tags, objects become compounds, and arrays become typed arrays or
     * lists. Any other element, such as JsonNull, becomes the END tag.
     */
    public static BinaryTag toBinaryTag(JsonElement jsonElement) {
        BinaryTag result;
        if (jsonElement instanceof JsonPrimitive) {
            JsonPrimitive jsonPrimitive = (JsonPrimitive) jsonElement;
            if (jsonPrimitive.isNumber()) {
                // The instanceof chain keeps the exact width of boxed values, so a Short 5 becomes
                // a ShortBinaryTag 5, not an int tag.
                Number number = jsonElement.getAsNumber();
                if (number instanceof Byte) {
                    result = ByteBinaryTag.byteBinaryTag(((Byte) number).byteValue());
                } else if (number instanceof Short) {
                    result = ShortBinaryTag.shortBinaryTag(((Short) number).shortValue());
                } else if (number instanceof Integer) {
                    result = IntBinaryTag.intBinaryTag(((Integer) number).intValue());
                } else if (number instanceof Long) {
                    result = LongBinaryTag.longBinaryTag(((Long) number).longValue());
                } else if (number instanceof Float) {
                    result = FloatBinaryTag.floatBinaryTag(((Float) number).floatValue());
                } else if (number instanceof Double) {
                    result = DoubleBinaryTag.doubleBinaryTag(((Double) number).doubleValue());
                } else {
                    // Numbers parsed from JSON text arrive as LazilyParsedNumber and are read
                    // through intValue into an int tag; any other Number type, such as BigDecimal,
                    // falls back to the END tag.
                    if (!(number instanceof LazilyParsedNumber)) {
                        result = EndBinaryTag.endBinaryTag();
                        return result;
                    }

                    result = IntBinaryTag.intBinaryTag(number.intValue());
                }

                return result;
            }

            if (jsonPrimitive.isString()) {
                result = StringBinaryTag.stringBinaryTag(jsonPrimitive.getAsString());
                return result;
            }

            // The error message comes from the string table, with the offending primitive
            // appended.
            if (!jsonPrimitive.isBoolean()) {
                throw new IllegalArgumentException(invalidPrimitiveMessage(siteIndexA, siteKeyA ^ siteKeyB) + jsonPrimitive);
            }

            // NBT has no boolean type, so a boolean becomes a byte tag holding trueTag or
            // falseTag; converting it back with toJsonElement yields a number, not a boolean.
            result = ByteBinaryTag.byteBinaryTag((byte) (jsonPrimitive.getAsBoolean() ? trueTag : falseTag));
            return result;
        } else if (jsonElement instanceof JsonObject) {
            // Each entry is converted recursively and stored under the same key; a JsonObject
            // holds each key at most once, so the builder never sees duplicate keys.
            CompoundBinaryTag.Builder compound = CompoundBinaryTag.builder();
            Iterator<Map.Entry<String, JsonElement>> entries = ((JsonObject) jsonElement).entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry<String, JsonElement> entry = entries.next();
                compound.put(entry.getKey(), toBinaryTag(entry.getValue()));
            }

            result = compound.build();
            return result;
        } else if (jsonElement instanceof JsonArray) {
            // The elements are copied into a list first so the array cases below can read them by
            // index.
            List<JsonElement> list = new ArrayList<>();
            Iterator<JsonElement> elements = ((JsonArray) jsonElement).iterator();

            while (elements.hasNext()) {
                JsonElement value = elements.next();
                list.add(value);
            }

            // An empty JSON array has no element type to infer, so it becomes the empty list tag.
            if (list.isEmpty()) {
                result = ListBinaryTag.empty();
                return result;
            } else {
                List<BinaryTag> binaryTags = new ArrayList<>(list.size());
                // type ends as the tag type shared by all elements, or as COMPOUND once two
                // differ; for example, [1, 2] with Integer values gives INT, while [1, "a"] gives
                // COMPOUND.
                BinaryTagType<?> type = null;
                Iterator<JsonElement> iterator = list.iterator();

                while (iterator.hasNext()) {
                    JsonElement element = iterator.next();
                    BinaryTag binaryTag = toBinaryTag(element);
                    binaryTags.add(binaryTag);
                    if (type == null) {
                        type = binaryTag.type();
                    } else if (type != binaryTag.type()) {
                        // mixed element types are stored as a list of compounds
                        type = BinaryTagTypes.COMPOUND;
                    }
                }

                // The tag id picks the output form: uniform bytes (id 1), ints (id 3) or longs (id
                // 4) become byte, int or long array tags. Compounds go through the wrapping step,
                // and every other type becomes a list of that type.
                switch (type.id()) {
                    case 1: {
                        // Values are read again from the JSON elements by index, not from the
                        // converted tags, and unboxed from the Number each element holds.
                        byte[] values = new byte[list.size()];

                        for (int i = listByteStart; i < values.length; ++i) {
                            values[i] = (Byte) list.get(i).getAsNumber();
                        }

                        result = ByteArrayBinaryTag.byteArrayBinaryTag(values);
                        return result;
                    }
                    case 3: {
                        // For example, [1, 2, 3] holding Integer values becomes an
                        // IntArrayBinaryTag of length 3.
                        int[] values = new int[list.size()];

                        for (int i = listIntStart; i < values.length; ++i) {
                            values[i] = (Integer) list.get(i).getAsNumber();
                        }

                        result = IntArrayBinaryTag.intArrayBinaryTag(values);
                        return result;
                    }
                    case 4: {
                        long[] values = new long[list.size()];

                        for (int i = listLongStart; i < values.length; ++i) {
                            values[i] = (Long) list.get(i).getAsNumber();
                        }

                        result = LongArrayBinaryTag.longArrayBinaryTag(values);
                        return result;
                    }
                    case 10:
                        // wrap every non-compound element in a compound under a fixed key
                        binaryTags.replaceAll((t) -> {
                            // Compounds are kept as they are. In ["a", {x:1}], the string becomes
                            // a one-entry compound under the wrapper key and the object stays
                            // unchanged, giving a list of two compounds.
                            if (t.type() == BinaryTagTypes.COMPOUND) {
                                return t;
                            } else {
                                return CompoundBinaryTag.builder().put(wrapperKey(siteIndexD & siteMask, wrapKeyBits), t).build();
                            }
                        });
                    // Case 10 has no return and falls through here, so the wrapped compounds are
                    // emitted as a COMPOUND list. Nested arrays also land here: an array of int
                    // arrays becomes a list of INT_ARRAY tags.
                    default:
                        result = ListBinaryTag.listBinaryTag(type, binaryTags);
                        return result;
                }
            }
        } else {
            result = EndBinaryTag.endBinaryTag();
            return result;
        }
    }

    /**
     * Always writes the component as a JSON string, even on versions that take NBT. Hex colors are
     * kept from HEX_COLORS on, and older versions get the color-downsampling serializer, which
     * reduces hex colors to the legacy named colors.
     */
    @Override
    public void writeJsonComponent(ByteBuf buffer, ProtocolVersion version, String message) {
        TextComponent textComponent = legacySerializer.deserialize(message);
        PacketCodec.writeString(buffer, version.isAtLeast(ProtocolVersion.HEX_COLORS) ? GsonComponentSerializer.gson().serialize(textComponent) : GsonComponentSerializer.colorDownsamplingGson().serialize(textComponent));
    }

    // Decrypts and caches an entry of the string table; linked by name through bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants first, so the value passed in is not
        // itself the DES key.
        long derivedKey = key ^ 0x6fL ^ 0x53e807c8833d988cL;
        // Each index is decrypted once and then served from decryptedStrings; threads that race on
        // the same index compute and store the same text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextVault.decode("",
                        (byte) 73, 68));
            }
            // The 64-bit key is split big-endian into eight bytes: byte i takes bits 63-8i down to
            // 56-8i, so 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the entry's Base64 text is decoded, decrypted and
            // read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Maps an NBT tag back to JSON by its type id, recursing into nested tags. Numeric tags become
     * number primitives of the same boxed width and strings become string primitives. The three
     * array kinds and lists become JSON arrays, and compounds become objects.
     */
    public static JsonElement toJsonElement(BinaryTag binaryTag) {
        switch (binaryTag.type().id()) {
            case 1:
                return new JsonPrimitive(Byte.valueOf(((ByteBinaryTag) binaryTag).value()));
            case 2:
                return new JsonPrimitive(Short.valueOf(((ShortBinaryTag) binaryTag).value()));
            case 3:
                return new JsonPrimitive(Integer.valueOf(((IntBinaryTag) binaryTag).value()));
            case 4:
                return new JsonPrimitive(Long.valueOf(((LongBinaryTag) binaryTag).value()));
            case 5:
                return new JsonPrimitive(Float.valueOf(((FloatBinaryTag) binaryTag).value()));
            case 6:
                return new JsonPrimitive(Double.valueOf(((DoubleBinaryTag) binaryTag).value()));
            case 7: {
                byte[] values = ((ByteArrayBinaryTag) binaryTag).value();
                JsonArray array = new JsonArray(values.length);
                int length = values.length;
                // Each byte is boxed as Byte, so passing the array back through toBinaryTag packs
                // it into a byte array tag again.
                for (int i = byteTagStart; i < length; i++) {
                    array.add(new JsonPrimitive(Byte.valueOf(values[i])));
                }
                return array;
            }
            case 8:
                return new JsonPrimitive(((StringBinaryTag) binaryTag).value());
            // List elements of any type are converted one by one; a list of compounds made by the
            // wrapping step comes back as an array of objects, not as the original mixed array.
            case 9: {
                ListBinaryTag listTag = (ListBinaryTag) binaryTag;
                JsonArray array = new JsonArray(listTag.size());
                Iterator<BinaryTag> iterator = listTag.iterator();
                while (iterator.hasNext()) {
                    BinaryTag element = iterator.next();
                    array.add(toJsonElement(element));
                }
                return array;
            }
            case 10: {
                // Keys follow the order of the compound's keySet, and each value is converted
                // recursively before being added.
                CompoundBinaryTag compound = (CompoundBinaryTag) binaryTag;
                JsonObject object = new JsonObject();
                // empty keys are replaced by a fixed key
                compound.keySet()
                        .forEach(key -> object.add(key.isEmpty() ? emptyKeyReplacement(siteIndexC, siteKeyE ^ siteKeyF) : key,
                                toJsonElement(compound.get(key))));
                return object;
            }
            case 11: {
                int[] values = ((IntArrayBinaryTag) binaryTag).value();
                JsonArray array = new JsonArray(values.length);
                int length = values.length;
                for (int i = intTagStart; i < length; i++) {
                    array.add(new JsonPrimitive(Integer.valueOf(values[i])));
                }
                return array;
            }
            case 12: {
                long[] values = ((LongArrayBinaryTag) binaryTag).value();
                JsonArray array = new JsonArray(values.length);
                int length = values.length;
                for (int i = longTagStart; i < length; i++) {
                    array.add(new JsonPrimitive(Long.valueOf(values[i])));
                }
                return array;
            }
            // The END tag (id 0) and any unknown id are rejected, with the tag appended to a
            // message from the string table.
            default:
                throw new IllegalArgumentException(unknownTagMessage(siteIndexB, siteKeyC ^ siteKeyD) + binaryTag);
        }
    }

    /**
     * Writes a legacy-text message in one of three forms chosen by protocol version: NBT from
     * NBT_COMPONENTS on, a full-color JSON string from HEX_COLORS on, and a color-downsampled JSON
     * string below that.
     */
    @Override
    public void writeComponent(ByteBuf buffer, ProtocolVersion version, String message) {
        TextComponent textComponent = legacySerializer.deserialize(message);
        if (version.isAtLeast(ProtocolVersion.NBT_COMPONENTS)) {
            JsonElement jsonObject = GsonComponentSerializer.gson().serializeToTree(textComponent);
            // The component goes through the JSON tree and toBinaryTag, so its NBT shape follows
            // the same rules, including boolean-to-byte conversion and array packing.
            BinaryTag binaryTag = toBinaryTag(jsonObject);
            BinaryTagType type = binaryTag.type();
            // The tag type id byte comes first, and the payload written below has no type byte of
            // its own.
            buffer.writeByte(type.id());
            // Older versions expect a named root, so a two-byte name length goes after the type
            // id; newer versions read the payload right after it.
            if (version.isBefore(ProtocolVersion.UNNAMED_NBT_ROOT)) {
                buffer.writeShort(zeroShort);
            }

            try {
                // The stream wraps the same buffer, so the payload is appended directly after the
                // header bytes.
                type.write(binaryTag, new ByteBufOutputStream(buffer));
            } catch (IOException e) {
                // IOException is checked, so it is wrapped in an unchecked exception, with a
                // message from the string table and the original as cause.
                throw new RuntimeException(writeFailureMessage(siteIndexE & ioMask, ioSiteKey), e);
            }
        } else if (version.isAtLeast(ProtocolVersion.HEX_COLORS)) {
            PacketCodec.writeString(buffer, GsonComponentSerializer.gson().serialize(textComponent));
        } else {
            PacketCodec.writeString(buffer, GsonComponentSerializer.colorDownsamplingGson().serialize(textComponent));
        }

    }

    /**
     * Bootstrap for the string sites. It looks up a static method of this class by a name and
     * descriptor built from byte data, adapts it to the requested type with asType and wraps it in
     * a MutableCallSite. A lookup failure becomes a RuntimeException that names the site and its
     * type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtJsonCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextStore.resolve("",
                            (byte) 62, 70), NbtJsonCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextTable.resolve("",
                    (byte) 62, 70) + name
                    + TextStore.resolve("", (byte) 62, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Fills encryptedStrings at class load inside one try, so any failure, checked or not, escapes
     * the static initializer through rethrow.
     */
    private static void initStringTable() {
        try {
            keySeed = 912880478625124239L;
            long key = keySeed ^ 0x53e807c8833d988cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs step 0 only, which stores entries 0 through 4.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = TextPool.decode("",
                                (byte) 0, 68);
                        encryptedStrings[1] = TextCache.decrypt("",
                                (byte) 0, 69);
                        encryptedStrings[2] = TextBank.unpack("",
                                (byte) 0, 65);
                        encryptedStrings[3] = TextStore.decrypt("",
                                (byte) 0, 69);
                        encryptedStrings[4] = TextCache.decrypt("",
                                (byte) 0, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = TextSource.decrypt("",
                                (byte) 0, 69);
                        encryptedStrings[1] = TextVault.decode("",
                                (byte) 0, 68);
                        encryptedStrings[2] = TextVault.resolve("",
                                (byte) 0, 70);
                        encryptedStrings[3] = TextArchive.decode("",
                                (byte) 0, 68);
                        encryptedStrings[4] = TextRegistry.resolve("",
                                (byte) 0, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = TextLedger.decrypt("",
                                (byte) 0, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = TextSource.decode("",
                                (byte) 0, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable escapes unchanged; the
        // declared RuntimeException return lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    // The methods below resolve lazily linked call sites that return decrypted strings.
    private static String invalidPrimitiveMessage(int id, long key) {
        // Slot 0 holds this helper's call site. When the slot is empty it is linked once through
        // bootstrapHandle; if linking throws a LinkageError, the error is stored instead, so later
        // calls rethrow it without relinking.
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) -> String type, which stringSiteType
            // supplies and CallSiteLinker.site checks; anything the target throws passes through
            // unchanged via pass.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap method handle in slot 1, where the five string helpers share it.
     * Reflective failures are mapped to the matching LinkageError and cached as well, so every
     * later call throws that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(NbtJsonCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object, matching the parameters and return type of
     * bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * (int, long) -> String, the type of every string site; it is also passed as args[2], which
     * CallSiteLinker.site compares the target type against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] p = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same pattern as invalidPrimitiveMessage, using slot 2; supplies the field name under which
     * toBinaryTag wraps non-compound list elements.
     */
    private static String wrapperKey(int id, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern using slot 3; supplies the key that toJsonElement writes in place of an empty
     * compound key.
     */
    private static String emptyKeyReplacement(int id, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern using slot 4; supplies the message prefix for tags that toJsonElement cannot
     * map.
     */
    private static String unknownTagMessage(int id, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern using slot 5; supplies the message for the IOException wrapper in
     * writeComponent.
     */
    private static String writeFailureMessage(int id, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Write-once holder for either a linked value or the LinkageError that linking raised, kept in
     * six shared slots that the helpers above index 0 to 5.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot, so when threads race the first result
            // wins, and each caller gets back the stored holder, not necessarily its own.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type) as for a bootstrap method; the result must be a
                // CallSite whose target type equals args[2], otherwise a WrongMethodTypeException
                // or ClassCastException is raised.
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (!((CallSite) site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return site;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Other throwables, including the two raised above, are wrapped in
                // BootstrapMethodError; it is a LinkageError, so the callers' catch blocks cache
                // it in the slot.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError. A LinkageError
         * cause is returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(error.getMessage());
                }

                // The cause is set to the exception's own cause when it has one, else to the
                // exception itself, so the original detail is kept.
                failure.initCause(error.getCause() == null ? error : error.getCause());
                return failure;
            }
        }

        /**
         * Same unchecked rethrow as rethrow, which lets the helpers propagate anything invokeExact
         * throws without declaring Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
