/*
 * Writes chat text into outgoing packet buffers. A legacy section-coded string with hex colors is
 * parsed into an Adventure component, then written either as a length-prefixed JSON string or,
 * when the protocol has the NBT_TEXT feature, as a binary NBT tag built from the component's Gson
 * tree. toBinaryTag and toJsonElement convert recursively between Gson trees and Adventure NBT
 * tags. The error messages and one compound key are kept as Base64 table entries filled in the
 * static initializer. On first use, a(int, long) decrypts them; it is reached through the
 * decryptFirst to decryptFifth helpers, which each link a MutableCallSite through the bootstrap
 * method c and cache it in CallSiteCache.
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
 * Implements PacketBuilder with two entry points: encode chooses between NBT and JSON by protocol
 * feature, while writeString always writes a JSON string.
 */
public class NbtComponentCodec implements PacketBuilder {

    /**
     * Parses section-sign color codes, including hex colors; one static instance serves every call
     * of both entry points.
     */
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    /**
     * Written as the root tag's name length; a length of 0 means an empty name.
     */
    private static final short zeroShort = (short) 0;

    /**
     * Plaintext cache indexed by string id; an entry stays null until a(int, long) first decrypts
     * it.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext at the same ids as decryptedStrings; both tables hold five entries, ids 0
     * to 4.
     */
    private static String[] encryptedStrings;

    // ints
    private static int linkSiteIndex = 0 & 0xFFFFFFFF;
    /**
     * Byte values stored for JSON booleans: true becomes 1 and false becomes 0.
     */
    private static int trueByte = 1;
    private static int falseByte = 0 & 0xFFFFFFFF;
    /**
     * Table id passed with the message for an unsupported JSON primitive.
     */
    private static int stringTagIndex = 1;
    /**
     * Start indices for the primitive-array copy loops in toBinaryTag; they are zero, so every
     * element is copied.
     */
    private static int byteArrayStart = 0;
    private static int intArrayStart = 0;
    private static int longArrayStart = 0;
    private static int byteArrayCopyStart = 0;
    private static int intArrayCopyStart = 0;
    private static int longArrayCopyStart = 0;
    /**
     * Together with linkSiteIndex and stringTagIndex, these ids cover 0 to 4, so each decrypt call
     * site reads a different table entry.
     */
    private static int byteTagSiteIndex = 2;
    private static int compoundKeySiteIndex = 3;
    private static int listSiteIndex = 4;

    // longs
    private static long textKeyA = Long.reverse(1066135036929362155L);
    /**
     * Every A field holds the same reversed constant and every B field the same other one, so each
     * A^B pair passed at a call site gives the same key; a then XORs that key again with its own
     * constant.
     */
    private static long textKeyB = Long.reverse(-2594073385365405696L);
    private static long numberKeyA = Long.reverse(1066135036929362155L);
    private static long numberKeyB = Long.reverse(-2594073385365405696L);
    private static long listKeyA = Long.reverse(1066135036929362155L);
    private static long listKeyB = Long.reverse(-2594073385365405696L);
    private static long byteTagKeyA = Long.reverse(1066135036929362155L);
    private static long indexOffset = Long.reverse(-2594073385365405696L);
    private static long compoundKeyA = Long.reverse(1066135036929362155L);
    private static long compoundKeyB = Long.reverse(-2594073385365405696L);
    private static long decryptionKey;

    /**
     * Sizes of the two string tables; every id used at the call sites must stay below them.
     */
    private static int decryptedCacheSize = 5;
    private static int encryptedStringCount = 5;

    static {
        // The arrays must exist before initEncryptedStrings runs, because it stores into
        // encryptedStrings; reversing these steps would throw a NullPointerException during class
        // initialization.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
    }

    // Bootstrap for the string call sites: binds them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Called by CallSiteCache.site with a lookup, a name and the requested type. The name
            // s appears only in the error message; the target is found by a fixed name and
            // descriptor, and asType(type) adapts it so that the type check in site passes.
            return new MutableCallSite(lookup.findStatic(NbtComponentCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkStringDecoder.unwrap("\u04ff\u0521\u0523\u0503\u0527\u0546\u053e\u0554\u0540\u050f\u054d\u0543\u0551\u054b\u0514\u0539\u055b\u055a\u0552\u0558\u0552\u0527",
                    (byte) 27, 70), NbtComponentCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message is a decoded prefix
            // followed by the call-site name, a separator and the requested type.
            throw new RuntimeException(StringDecoderBeta.unscramble("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07bc\u07da\u07d3\u07e5\u07d5\u07e0\u07c5\u07c9\u045b",
                    (byte) 27, 67) + s
                    + MessagePartDecoder.decode("\u00ef", (byte) 27, 65)
                    + type.toString(), e);
        }
    }

    @Override
    public void encode(ByteBuf byteBuf, ProtocolFeature feature, String payload) {
        // The legacy text is parsed first, whatever the output format.
        TextComponent component = legacySerializer.deserialize(payload);
        // Protocols with NBT text get a binary tag; older ones get a JSON string.
        if (feature.isAtLeast(ProtocolFeature.NBT_TEXT)) {
            // Component to Gson tree to NBT, so every JSON shape the serializer emits must map
            // through toBinaryTag.
            BinaryTag nbt = toBinaryTag(GsonComponentSerializer.gson().serializeToTree(component));
            BinaryTagType nbtType = nbt.type();
            // The tag type id goes first, so the reader knows how to parse the payload that
            // follows.
            byteBuf.writeByte(nbtType.id());
            // The empty root name is written only when the protocol is strictly past
            // ROOT_TAG_NAME, since this check uses isAbove rather than isAtLeast; otherwise the
            // payload follows the type byte directly.
            if (feature.isAbove(ProtocolFeature.ROOT_TAG_NAME)) {
                byteBuf.writeShort(zeroShort); // empty name
            }
            try {
                // The output stream wraps the same buffer, so the payload lands right after the
                // header. An IOException becomes a RuntimeException whose message comes from table
                // id 0.
                nbtType.write(nbt, new ByteBufOutputStream(byteBuf));
            } catch (IOException e) {
                throw new RuntimeException(decryptFirst(linkSiteIndex, textKeyA ^ textKeyB), e);
            }
        } else {
            // Protocols with HEX_COLORS keep full colors; older ones get the downsampling
            // serializer, which maps hex colors to the nearest named color.
            if (feature.isAtLeast(ProtocolFeature.HEX_COLORS)) {
                VarIntWriter.writeString(byteBuf, GsonComponentSerializer.gson().serialize(component));
            } else {
                VarIntWriter.writeString(byteBuf, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
            }
        }
    }

    // JsonElement to BinaryTag
    public static BinaryTag toBinaryTag(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            // For a number, its boxed class picks the tag; for example, an Integer 5 becomes an
            // IntBinaryTag of 5. Strings become string tags, booleans become byte tags of 1 or 0,
            // and any other primitive throws with the message from id 1.
            if (primitive.isNumber()) {
                Number num = element.getAsNumber();
                if (num instanceof Byte) return ByteBinaryTag.byteBinaryTag((byte) num);
                if (num instanceof Short) return ShortBinaryTag.shortBinaryTag((short) num);
                if (num instanceof Integer) return IntBinaryTag.intBinaryTag((int) num);
                if (num instanceof Long) return LongBinaryTag.longBinaryTag((long) num);
                if (num instanceof Float) return FloatBinaryTag.floatBinaryTag((float) num);
                if (num instanceof Double) return DoubleBinaryTag.doubleBinaryTag((double) num);
                // A Gson lazily parsed number is narrowed with intValue. A Number of any other
                // class matches no branch and falls through to the end tag returned at the bottom.
                if (num instanceof LazilyParsedNumber) return IntBinaryTag.intBinaryTag(num.intValue());
            } else if (primitive.isString()) return StringBinaryTag.stringBinaryTag(primitive.getAsString());
            else if (primitive.isBoolean()) return ByteBinaryTag.byteBinaryTag((byte) (primitive.getAsBoolean() ? trueByte : falseByte));
            else throw new IllegalArgumentException(decryptSecond(stringTagIndex, numberKeyA ^ numberKeyB) + primitive);
        } else if (element instanceof JsonObject) {
            // Objects become compounds in entrySet order, each value converted recursively.
            CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet())
                builder.put(entry.getKey(), toBinaryTag(entry.getValue()));
            return builder.build();
        } else if (element instanceof JsonArray) {
            // The array is copied into a list so that its size and indices are known before the
            // tags are built.
            List<JsonElement> elements = new ArrayList<>();
            for (JsonElement el : element.getAsJsonArray()) elements.add(el);
            // Returning here for an empty array means type is never null when the switch below
            // reads it.
            if (elements.isEmpty()) return ListBinaryTag.empty();
            List<BinaryTag> tags = new ArrayList<>(elements.size());
            BinaryTagType<?> type = null;
            // Finds the common element type. For two int tags followed by a string tag, type is
            // int after the first, stays int for the second and becomes compound at the string;
            // once compound, it stays compound.
            for (JsonElement el : elements) {
                BinaryTag tag = toBinaryTag(el);
                tags.add(tag);
                if (type == null) type = tag.type();
                else if (type != tag.type()) type = BinaryTagTypes.COMPOUND;
            }
            // Switches on the NBT id. Byte (1), int (3) and long (4) elements become array tags,
            // compound (10) wraps the stray elements, and any other id keeps a list of that type.
            switch (type.id()) {
                case 1: {
                    byte[] arr = new byte[elements.size()];
                    // Each value is read again from the JSON element and cast to a boxed Byte, so
                    // this branch requires Byte numbers; the int and long branches below likewise
                    // require Integer and Long.
                    for (int i = byteArrayStart; i < arr.length; i++) arr[i] = (Byte) elements.get(i).getAsNumber();
                    return ByteArrayBinaryTag.byteArrayBinaryTag(arr);
                }
                case 3: {
                    int[] arr = new int[elements.size()];
                    for (int i = intArrayStart; i < arr.length; i++) arr[i] = (Integer) elements.get(i).getAsNumber();
                    return IntArrayBinaryTag.intArrayBinaryTag(arr);
                }
                case 4: {
                    long[] arr = new long[elements.size()];
                    for (int i = longArrayStart; i < arr.length; i++) arr[i] = (Long) elements.get(i).getAsNumber();
                    return LongArrayBinaryTag.longArrayBinaryTag(arr);
                }
                case 10: { // compound
                    // Each non-compound tag is wrapped in a one-entry compound under the key from
                    // table id 4, so the list holds only compounds. For example, [5, {"text":"x"}]
                    // becomes [{key:5}, {"text":"x"}].
                    tags.replaceAll(tag -> {
                        if (tag.type() != BinaryTagTypes.COMPOUND) return CompoundBinaryTag.builder().put(decryptThird(listSiteIndex, listKeyA ^ listKeyB), tag).build();
                        return tag;
                    });
                }
                // After the compound case, like every id not handled above, control reaches the
                // list build below.
                break;
            }
            // Builds the list with the common element type and the tags in their JSON order.
            return ListBinaryTag.listBinaryTag(type, tags);
        }
        // Reached for JsonNull and for numbers of unmatched classes.
        return EndBinaryTag.endBinaryTag();
    }

    // BinaryTag to JsonElement
    public static JsonElement toJsonElement(BinaryTag tag) {
        // Dispatches on the NBT type id, the reverse of toBinaryTag. The reverse is not exact:
        // bytes that came from booleans come back as the numbers 1 or 0.
        int tagId = tag.type().id();
        switch (tagId) {
            case 1: // byte
                // Numeric tags become JSON numbers of the same Java primitive type.
                return new JsonPrimitive(((ByteBinaryTag) tag).value());
            case 2: // short
                return new JsonPrimitive(((ShortBinaryTag) tag).value());
            case 3: // int
                return new JsonPrimitive(((IntBinaryTag) tag).value());
            case 4: // long
                return new JsonPrimitive(((LongBinaryTag) tag).value());
            case 5: // float
                return new JsonPrimitive(((FloatBinaryTag) tag).value());
            case 6: // double
                return new JsonPrimitive(((DoubleBinaryTag) tag).value());
            case 7: { // byte[]
                // Array tags become JSON arrays with one number per element, in order.
                byte[] bytes = ((ByteArrayBinaryTag) tag).value();
                JsonArray arr = new JsonArray(bytes.length);
                for (byte b : bytes) arr.add(new JsonPrimitive(b));
                return arr;
            }
            case 8: // string
                return new JsonPrimitive(((StringBinaryTag) tag).value());
            case 9: { // list
                // List elements are converted recursively and keep their order.
                ListBinaryTag list = (ListBinaryTag) tag;
                JsonArray arr = new JsonArray(list.size());
                for (BinaryTag t : list) arr.add(toJsonElement(t));
                return arr;
            }
            case 10: { // compound
                CompoundBinaryTag compound = (CompoundBinaryTag) tag;
                JsonObject obj = new JsonObject();
                // An empty compound key is replaced with the string from table id 3; every other
                // key is kept, and values are converted recursively.
                compound.keySet().forEach(key -> obj.add(key.isEmpty() ? decryptFourth(compoundKeySiteIndex, compoundKeyA ^ compoundKeyB) : key, toJsonElement(compound.get(key))));
                return obj;
            }
            case 11: { // int[]
                int[] ints = ((IntArrayBinaryTag) tag).value();
                JsonArray arr = new JsonArray(ints.length);
                for (int i : ints) arr.add(new JsonPrimitive(i));
                return arr;
            }
            case 12: { // long[]
                long[] longs = ((LongArrayBinaryTag) tag).value();
                JsonArray arr = new JsonArray(longs.length);
                for (long l : longs) arr.add(new JsonPrimitive(l));
                return arr;
            }
            default:
                // Any id not handled above, such as the end tag's 0, throws with the message from
                // table id 2 followed by the tag.
                throw new IllegalArgumentException(decryptFifth(byteTagSiteIndex, byteTagKeyA ^ indexOffset) + tag);
        }
    }

    @Override
    public void writeString(ByteBuf byteBuf, ProtocolFeature feature, String payload) {
        // Parses the same way as encode, but always writes JSON, whatever NBT_TEXT says; the color
        // choice follows the HEX_COLORS check used in encode.
        TextComponent component = legacySerializer.deserialize(payload);
        VarIntWriter.writeString(byteBuf, feature.isAtLeast(ProtocolFeature.HEX_COLORS) ? GsonComponentSerializer.gson().serialize(component) : GsonComponentSerializer.colorDownsamplingGson().serialize(component));
    }

    private static String a(int id, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The caller's key is XORed with a fixed constant before use, so the key the cipher sees
        // differs from the one passed by every call site.
        key ^= 0x8726a1d414bcd7e9L ^ 0x3b;
        // Each id is decrypted once and then served from the cache. There is no locking, so two
        // concurrent first calls may both decrypt, each storing the same plaintext.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The cipher transformation and factory names are assembled from byte values. A
                // failure to create either one becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (34 + 35), (byte) (26 + 57), (byte) (13 + 34), (byte) (10 + 57), (byte) (6 + 60), (byte) (62 + 5), (byte) (44 + 3), (byte) (25 + 55), (byte) (45 + 30), (byte) (61 + 6), 83, (byte) (30 + 23), (byte) (77 + 3), 97, (byte) (33 + 67), (byte) (3 + 97), (byte) (35 + 70), (byte) (34 + 76), (byte) (53 + 50)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', (byte) (52 + 31)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04cf\u04ed\u04e6\u04f8\u04e8\u04f3\u04d8\u04dc", (byte) 77, 65));
            }
            // Splits the key big-endian: shifting left by i*8 and then unsigned right by 56
            // isolates byte i. For example, 0x0102030405060708L gives the bytes 1, 2, ..., 8.
            byte[] longBytes = new byte[8];
            longBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                longBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            // DESKeySpec takes the eight key bytes; the cipher decrypts with a fixed eight-byte
            // IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(longBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the result as UTF-8, then
            // caches it under the same id.
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    // Loads the encrypted string table; entries are decrypted lazily by a(int, long)
    private static void initEncryptedStrings() {
        {
            // Sets the static field; the local of the same name declared next shadows it, so the
            // key bytes below come from the XORed value.
            decryptionKey = -2948833580908424336L;
            long decryptionKey = (-2948833580908424336L) ^ 0x8726a1d414bcd7e9L;
            // Builds the cipher from the key the same way a(int, long) does.
            try {
                Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (52 + 17), (byte) (12 + 'G'), (byte) (36 + 11), (byte) (37 + 30), (byte) (44 + 22), (byte) (20 + 47), (byte) (33 + 14), 'P', (byte) (7 + 'D'), (byte) (45 + 22), (byte) (71 + 12), (byte) (11 + 42), (byte) (42 + 38), 'a', (byte) (54 + 46), (byte) (62 + 38), (byte) (24 + 'Q'), (byte) (65 + 45), (byte) (38 + 65)}, StandardCharsets.UTF_8));
                SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', (byte) (47 + 22), (byte) (42 + 41)}, StandardCharsets.UTF_8));
                byte[] longBytes = new byte[8];
                longBytes[0] = (byte) (decryptionKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    longBytes[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(longBytes)), new IvParameterSpec(new byte[8]));
                int count = 1;
                for (int step = 0; step < count; step++) {
                    switch (step) {
                        case 0: {
                            // Step 0 fills all five entries, ids 0 to 4, with the Base64 strings
                            // that a(int, long) later decrypts.
                            encryptedStrings[0] = ConfigStringDecoder.decode("\u0109\u0123\u0143\u0110\u0136\u010f\u0140\u010f\u0158\u011a\u014c\u0158\u013d\u0158\u0158\u013b\u0155\u0155\u014c\u0158\u0152\u011d\u0162\u0157\u0157\u011d\u0134\u016b\u013f\u016b\u0139\u0127\u0150\u0150\u0172\u0170\u012c\u0171\u012f\u014a\u0172\u0154\u0148\u0141", (byte) 45, 65);
                            encryptedStrings[1] = StringCipherE.decode("\u0133\u012d\u012c\u0107\u012c\u0153\u014b\u0134\u0145\u0125\u0128\u0127\u0149\u0115\u0116\u0152\u0131\u015b\u011a\u0165\u011d\u011f\u011e\u0132\u013e\u0148\u0135\u0149\u0144\u014a\u016a\u0167\u016a\u0162\u0164\u0167\u0143\u0166\u0175\u016a\u0151\u015b\u017a\u0141", (byte) 45, 65);
                            encryptedStrings[2] = StringDecoderC4.unscramble("\u0496\u0490\u048f\u046a\u048f\u04b6\u04ae\u0497\u04a8\u0488\u048c\u049e\u04ba\u04b1\u049f\u04bf\u047b\u04bb\u0492\u04a7\u04c4\u04bc\u04a9\u04c4\u0488\u04aa\u049d\u04c8\u04ae\u049d\u04d2\u04c6", (byte) 45, 67);
                            encryptedStrings[3] = StringDecoderBeta.unmask("\u0133\u0125\u011f\u0155\u0154\u0124\u0140\u0131\u0139\u0149\u0113\u0121", (byte) 45, 66);
                            encryptedStrings[4] = StringDecoder27.restore("\u04a1\u04a0\u0488\u04b8\u04a6\u04a4\u04ae\u0485\u0478\u0494\u04b9\u0484", (byte) 45, 68);
                        }
                        break;
                        case 1: {
                            encryptedStrings[0] = StringDecoderBeta.unscramble("\u046c\u0486\u04a6\u0473\u0499\u0472\u04a3\u0472\u04bb\u047d\u04af\u04bb\u04a0\u04bb\u04bb\u049e\u04b8\u04b8\u04af\u04bb\u04b5\u0480\u04c5\u04ba\u04ba\u0480\u0497\u04ce\u04a2\u04ce\u049c\u048a\u04cc\u04a0\u04cd\u04a9\u04aa\u04b2\u04cc\u0499\u04d6\u049b\u04a7\u04a4", (byte) 45, 67);
                            encryptedStrings[1] = ConfigStringDecoder.decode("\u0133\u012d\u012c\u0107\u012c\u0153\u014b\u0134\u0145\u0125\u0128\u0127\u0149\u0115\u0116\u0152\u0131\u015b\u011a\u0165\u011d\u011f\u011e\u0132\u013e\u0148\u0135\u0149\u0144\u014a\u016a\u0167\u0170\u016f\u0151\u0167\u0177\u0176\u0149\u017a\u0164\u0158\u0137\u0141", (byte) 45, 65);
                            encryptedStrings[2] = StringCipherG.decode("\u0133\u012d\u012c\u0107\u012c\u0153\u014b\u0134\u0145\u0125\u0129\u013b\u0157\u014e\u013c\u015c\u0118\u0158\u012f\u0144\u0161\u015d\u0141\u016a\u013f\u015f\u0137\u015a\u0156\u0160\u0171\u0166", (byte) 45, 65);
                            encryptedStrings[3] = StringDecoder3.restore("\u0488\u0497\u04a0\u04b4\u048f\u04b8\u0492\u0494\u04b2\u0490\u049f\u0484", (byte) 45, 68);
                            encryptedStrings[4] = StringDecoderD.unscramble("\u0494\u04a0\u0496\u04b8\u04ac\u049b\u0490\u0472\u04b5\u048e\u0476\u0484", (byte) 45, 67);
                        }
                        break;
                        case 2: {
                            encryptedStrings[0] = StringDecoderD.unscramble("\u048b\u0470\u0471\u04aa\u048e\u0488\u04b9\u0497\u0486\u04b2\u04bd\u0476\u049d\u04b7\u04c1\u04a0\u04ad\u04b5\u04b7\u04b9\u0491\u04c8\u048f\u0490", (byte) 45, 67);
                        }
                        break;
                        case 4: {
                            encryptedStrings[0] = StringDecoderC2.reveal("\u0563\u0523\u053a\u053e\u0563\u0551\u0527\u0556\u053e\u0523\u0527\u055b\u0559\u0538\u052d\u053b\u055b\u0554\u0571\u0535\u056b\u0529\u056e\u0553\u0549\u0569\u056e\u056b\u056c\u056d\u056a\u054b", (byte) 45, 69);
                        }
                        break;
                        default:
                            break;
                    }
                }
            } catch (Throwable t) {
                // Any failure, checked or not, is rethrown unchanged. Because this runs during
                // static initialization, an exception becomes an ExceptionInInitializerError and
                // the class cannot be used.
                sneakyThrow(t);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptFirst(int index, long key) {
        // Slot 0 belongs to this helper; slot 1 holds the bootstrap handle, and slots 2 to 5
        // belong to the other helpers.
        CallSiteCache linked = CallSiteCache.objects.get(0);
        if (linked == null) {
            try {
                // Links lazily: site passes the lookup, the name and the (int, long)String type to
                // c and checks that the returned call site has that type.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of trying to link again.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // get rethrows any stored error. invokeExact needs the target type to be exactly (int,
            // long)String, which the asType adaptation in c ensures.
            CallSite site = (CallSite) linked.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable x) {
            // Errors from the decryption itself propagate unchanged through pass.
            throw CallSiteCache.pass(x);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is found once and cached in slot 1 for all five helpers.
        CallSiteCache linked = CallSiteCache.objects.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NbtComponentCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError, so callers only
                // need to catch LinkageError.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Must match the parameter and return types of c exactly, or findStatic fails.
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    private static MethodType decryptType() {
        // The (int, long)String type that every decrypt call site is linked to and invoked with.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decryptSecond(int index, long key) {
        // Same scheme as decryptFirst, using slot 2.
        CallSiteCache linked = CallSiteCache.objects.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable x) {
            throw CallSiteCache.pass(x);
        }
    }

    private static String decryptThird(int index, long key) {
        // Same scheme as decryptFirst, using slot 3.
        CallSiteCache linked = CallSiteCache.objects.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable x) {
            throw CallSiteCache.pass(x);
        }
    }

    private static String decryptFourth(int index, long key) {
        // Same scheme as decryptFirst, using slot 4.
        CallSiteCache linked = CallSiteCache.objects.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable x) {
            throw CallSiteCache.pass(x);
        }
    }

    private static String decryptFifth(int index, long key) {
        // Same scheme as decryptFirst, using slot 5.
        CallSiteCache linked = CallSiteCache.objects.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable x) {
            throw CallSiteCache.pass(x);
        }
    }

    private static final class CallSiteCache {
        /**
         * Six slots: call sites at 0 and 2 to 5, and the bootstrap handle at 1.
         */
        private static final AtomicReferenceArray<CallSiteCache> objects = new AtomicReferenceArray<>(6);

        /**
         * The linked call site or method handle returned by get.
         */
        private final Object value;

        /**
         * When set, get throws this error instead of returning value.
         */
        private final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteCache keep(int c, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored; returning the slot's current entry makes
            // racing threads share that winner.
            objects.compareAndSet(c, null, new CallSiteCache(value, error));
            return objects.get(c);
        }

        private Object get() {
            if (error != null) throw error;
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the type; the result must be a CallSite whose
                // target type equals args[2].
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                // Errors, including LinkageError, pass through unchanged so that the callers'
                // LinkageError handlers see them; any other throwable is wrapped in
                // BootstrapMethodError, itself a LinkageError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            // Checked in order, so a more specific type replaces the default
            // IncompatibleClassChangeError; the message is carried over.
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The cause is the original cause when there is one, otherwise the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
