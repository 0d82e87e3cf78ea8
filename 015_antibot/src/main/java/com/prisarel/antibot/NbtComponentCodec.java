/*
 * Turns section-sign formatted chat text into an Adventure component and writes it into a Netty
 * buffer, either as a binary NBT tag or as a JSON string, and converts between Gson JSON trees and
 * Adventure NBT tags in both directions. Error messages and one compound key come from five
 * ciphertexts that are decrypted on first use and cached. Those strings are reached through
 * method-handle call sites, which are linked lazily and stored in a six-slot atomic array that
 * `CallSiteLinker` manages. The static block must size and fill the string arrays before any
 * resolver runs, and class initialisation guarantees this.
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

public class NbtComponentCodec implements MessageWriter {
    /**
     * Five Base64 ciphertexts filled by initEncryptedStrings; slot i is decrypted into
     * decryptedCache[i].
     */
    private static String[] encryptedStrings;
    /**
     * Per-index plaintext cache: a slot stays null until a() decrypts it, and from then on it is
     * returned as is.
     */
    private static String[] decryptedCache;
    private static long seedKey;
    /**
     * Every call site XORs one field from the first half of each pair with its partner, and each
     * pair holds the same two reversed constants, so all five resolver calls pass an identical
     * key.
     */
    private static long keyMixA, bitKeyE, hashSeedA, hashSeedB, mixSeedA, mixSeedB, hashSeedC, hashSeedD, shiftSeedA, lowSeed;

    /**
     * String indexes computed in the static block: writeErrorId 0, primitiveErrorId 1, tagErrorId
     * 2, emptyKeyId 3, wrapKeyId 4, all inside the five-slot arrays.
     */
    private static int writeErrorId, primitiveErrorId, wrapKeyId, emptyKeyId, tagErrorId;
    /**
     * Evaluate to 1 and 0, the byte values written for JSON true and false.
     */
    private static int trueByte, falseByte;
    /**
     * Each evaluates to 0, because any rotation or bit reversal of 0 is 0, so every loop that uses
     * one starts at index 0.
     */
    private static int byteLoopStart, zeroStart, longLoopStart, byteTagLoopStart, intTagLoopStart, zeroOffset;
    /**
     * cacheSize and stringCount both become 5; paddingShort is 0, so the optional padding is a
     * zero short.
     */
    private static int cacheSize, stringCount, paddingShort = (0 >>> 205 | 0 << ~205 + 1) & ~0;

    static {
        writeErrorId = Integer.reverse(0);
        keyMixA = Long.reverse(8402340521367042863L);
        bitKeyE = Long.reverse(144115188075855872L);
        // 8388608 is 2^23; `>>> 247` shifts by 247 mod 32 = 23, giving 1, while `<< -247` shifts
        // by 9 and overflows to 0, so trueByte = 1.
        trueByte = 8388608 >>> 247 | 8388608 << -247;
        falseByte = Integer.reverse(0);
        // Integer.MIN_VALUE has only bit 31 set, and reversing it leaves only bit 0, giving 1.
        primitiveErrorId = Integer.reverse(Integer.MIN_VALUE);
        hashSeedA = Long.reverse(8402340521367042863L);
        hashSeedB = Long.reverse(144115188075855872L);
        byteLoopStart = (0 >>> 46 | 0 << -46) & ~0;
        zeroStart = 0 >>> 1 | 0 << ~1 + 1;
        longLoopStart = 0 >>> 166 | 0 << -166;
        byteTagLoopStart = (0 >>> 125 | 0 << ~125 + 1) & ~0;
        intTagLoopStart = Integer.reverse(0);
        zeroOffset = 0 >>> 158 | 0 << ~158 + 1;
        // Both shift distances reduce to 96 mod 32 = 0, so the value stays 2.
        tagErrorId = (2 >>> 96 | 2 << -96) & ~0;
        shiftSeedA = Long.reverse(8402340521367042863L);
        lowSeed = Long.reverse(144115188075855872L);
        // -1073741824 is 0xC0000000; reversing its bits gives 0b11 = 3.
        emptyKeyId = Integer.reverse(-1073741824);
        hashSeedC = Long.reverse(8402340521367042863L);
        hashSeedD = Long.reverse(144115188075855872L);
        // 2^25 rotated right by 55 mod 32 = 23 gives 2^2 = 4; the left part shifts by 9 and
        // overflows to 0.
        wrapKeyId = 33554432 >>> 55 | 33554432 << ~55 + 1;
        mixSeedA = Long.reverse(8402340521367042863L);
        mixSeedB = Long.reverse(144115188075855872L);
        // 640 = 5·2^7 rotated right by 103 mod 32 = 7 gives 5.
        cacheSize = (640 >>> 103 | 640 << ~103 + 1) & ~0;
        // 0xA0000000 reversed is 0b101 = 5.
        stringCount = Integer.reverse(-1610612736);
        // Both arrays have to exist before initEncryptedStrings writes indexes 0..4; calling it
        // earlier would throw NullPointerException.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initEncryptedStrings();
    }

    /**
     * Deserialises section-sign colour and format codes, including the hex colour form because of
     * hexColors(). It is initialised after the static block, but only instance methods use it, so
     * that order is harmless.
     */
    private static final LegacyComponentSerializer legacySerializer = ((LegacyComponentSerializer.Builder)
            LegacyComponentSerializer.legacySection().toBuilder()).hexColors()
            .build();

    // Bootstrap method: binds the string lookup method, found by its name, to the requested call site type.
    private static Object createCallSite(MethodHandles.Lookup l, String n, MethodType t) {
        // asType adapts the looked-up (int,long)String handle to the requested type t.
        // CallSiteLinker.site then checks that the result's type equals that requested type.
        try {
            return new MutableCallSite(l.findStatic(NbtComponentCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeF("", (byte)104, 70), NbtComponentCodec.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException naming n and t. site()
            // wraps it again in BootstrapMethodError because it is not an Error.
            throw new RuntimeException(LinkErrorStrings.decodeC("", (byte)104, 67) + n + ExceptionMessages.decodeB("", (byte)104, 66) + t.toString(), e);
        }
    }

    /**
     * NBT output writes the root tag's type id byte, optionally a zero short (which reads as an
     * empty name in the named-tag layout), and then the tag's payload. Other output writes JSON
     * text through FrameLengthReader: full colour if the JSON flag is set, otherwise
     * colour-downsampled.
     */
    @Override
    public void writeComponent(ByteBuf buf, PacketFlag flags, String message) {
        TextComponent component = legacySerializer.deserialize(message);

        if (flags.hasFlag(PacketFlag.NBT)) {
            // The component goes to a Gson tree first, and toBinaryTag then maps that tree onto
            // NBT types.
            BinaryTag tag = toBinaryTag(GsonComponentSerializer.gson().serializeToTree(component));
            BinaryTagType type = tag.type();
            buf.writeByte(type.id());

            if (flags.hasOption(PacketFlag.NBT_PADDING)) {
                // The padding has to sit between the type id and the payload; moving it would
                // shift the payload that readers expect.
                buf.writeShort(paddingShort);
            }

            try {
                type.write(tag, new ByteBufOutputStream(buf));
            } catch (IOException e) {
                // A failed write surfaces as an unchecked exception whose message is the string at
                // index 0.
                throw new RuntimeException(resolveString0(writeErrorId, keyMixA ^ bitKeyE), e);
            }
        } else if (flags.hasFlag(PacketFlag.JSON)) {
            FrameLengthReader.writeString(buf, GsonComponentSerializer.gson().serialize(component));
        } else {
            FrameLengthReader.writeString(buf, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
        }
    }

    // Looked up by this name from the bootstrap method; decrypts and caches an encrypted string.
    private static String a(int index, long storageKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes the 0x40 mixed into the caller's key together with the fixed constant; the
        // result gives the eight DES key bytes.
        long key = storageKey ^ 0x40L ^ 0x73fc438120883991L;

        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain either crypto object is reported without the original
                // exception as a cause.
                throw new RuntimeException(CipherErrorStrings.decodeB("", (byte)34, 66));
            }

            // The key is split big-endian: byte i is bits 63-8i..56-8i, so key 0x0102030405060708
            // gives bytes {1,2,3,4,5,6,7,8}.
            byte[] key8 = new byte[8];
            key8[0] = (byte) ((key >>> 56));
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte) ((key << (8 * i)) >>> 56);
            }

            // The IV is eight zero bytes, which matches the eight-byte block size that DESKeySpec
            // implies.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8. index must be 0..4,
            // otherwise array access throws.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Fills encryptedStrings while the class initialises, before any resolver can read it.
     */
    private static void initEncryptedStrings() {
        try {
            seedKey = -801693974284150482L;
            long key = seedKey ^ 0x73fc438120883991L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key8 = new byte[8];
            key8[0] = (byte) ((key >>> 56));
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte) ((key << (8 * i)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            // The loop runs once, with i = 0, so case 0 fills all five slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0 -> {
                        encryptedStrings[0] = DescriptorDecoder.decodeC("", (byte)68, 67);
                        encryptedStrings[1] = KeyStrings.decodeC("", (byte)68, 67);
                        encryptedStrings[2] = StringPool.decodeA("", (byte)68, 65);
                        encryptedStrings[3] = CipherErrorStrings.decodeA("", (byte)68, 65);
                        encryptedStrings[4] = ExceptionMessages.decodeA("", (byte)68, 65);
                    }
                    case 1 -> {
                        encryptedStrings[0] = MethodDescriptorParser.decodeE("", (byte)68, 69);
                        encryptedStrings[1] = TextTable.decodeA("", (byte)68, 65);
                        encryptedStrings[2] = ConstantStrings.decodeE("", (byte)68, 69);
                        encryptedStrings[3] = ErrorMessages.decodeC("", (byte)68, 67);
                        encryptedStrings[4] = EncodedStrings.decodeE("", (byte)68, 69);
                    }
                    case 2 -> encryptedStrings[0] = ConstantStrings.decodeE("", (byte)68, 69);
                    case 4 -> encryptedStrings[0] = MessageTable.decodeD("", (byte)68, 68);
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the Throwable on unchanged; in a static initialiser a non-Error then
            // surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Same text path as writeComponent's JSON branches, but it never writes NBT, whatever the
     * flags say.
     */
    @Override
    public void writeJsonComponent(ByteBuf buf, PacketFlag flags, String message) {
        TextComponent component = legacySerializer.deserialize(message);
        FrameLengthReader.writeString(buf, flags.hasFlag(PacketFlag.JSON) ?
                GsonComponentSerializer.gson().serialize(component) :
                GsonComponentSerializer.colorDownsamplingGson().serialize(component));
    }

    /**
     * Recursively maps a Gson tree onto NBT. Boxed numbers keep their width, LazilyParsedNumber is
     * narrowed to int through intValue(), strings become string tags and booleans become byte 1 or
     * 0. Objects become compounds key by key. JsonNull, and numbers of other Number types such as
     * BigInteger, fall through to the END tag at the bottom.
     */
    public static BinaryTag toBinaryTag(JsonElement element) {
        if (element instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                if (number instanceof Byte) {
                    return ByteBinaryTag.byteBinaryTag((Byte) number);
                } else if (number instanceof Short) {
                    return ShortBinaryTag.shortBinaryTag((Short) number);
                } else if (number instanceof Integer) {
                    return IntBinaryTag.intBinaryTag((Integer) number);
                } else if (number instanceof Long) {
                    return LongBinaryTag.longBinaryTag((Long) number);
                } else if (number instanceof Float) {
                    return FloatBinaryTag.floatBinaryTag((Float) number);
                } else if (number instanceof Double) {
                    return DoubleBinaryTag.doubleBinaryTag((Double) number);
                } else if (number instanceof LazilyParsedNumber) {
                    return IntBinaryTag.intBinaryTag(number.intValue());
                }

            } else if (primitive.isString()) {
                return StringBinaryTag.stringBinaryTag(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                return ByteBinaryTag.byteBinaryTag((byte) (primitive.getAsBoolean() ? trueByte : falseByte));
            } else {
                throw new IllegalArgumentException(resolveString1(primitiveErrorId, hashSeedA ^ hashSeedB) + primitive);
            }

        } else if (element instanceof JsonObject) {
            CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                builder.put(entry.getKey(), toBinaryTag(entry.getValue()));
            }

            return builder.build();
        } else if (element instanceof JsonArray) {
            // The elements are copied into a list so that the second pass can read the original
            // JSON numbers by index.
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement jsonElement : ((JsonArray) element)) {
                list.add(jsonElement);
            }

            if (list.isEmpty()) {
                return ListBinaryTag.empty();
            } else {
                List<BinaryTag> binaryTagList = new ArrayList<>(list.size());
                // Tracks a common element type: the first tag sets it, and any later mismatch
                // turns it into COMPOUND, which it then stays. For example ["a", 1] gives STRING
                // and then INT, so the result is COMPOUND.
                BinaryTagType<?> expectedType = null;

                for (JsonElement jsonElement : list) {
                    BinaryTag tag = toBinaryTag(jsonElement);
                    binaryTagList.add(tag);
                    if (expectedType == null) {
                        expectedType = tag.type();
                    } else if (expectedType != tag.type()) {
                        expectedType = BinaryTagTypes.COMPOUND;
                    }
                }

                switch (expectedType.id()) {
                    // For a mixed or all-compound list, each non-compound tag is wrapped in a
                    // one-entry compound under the key at index 4. This case has no return, so it
                    // falls through to building a COMPOUND list.
                    case 10 -> binaryTagList.replaceAll((tag) -> {
                        if (tag.type() == BinaryTagTypes.COMPOUND) {
                            return tag;
                        } else {
                            return CompoundBinaryTag.builder().put(resolveString2(wrapKeyId, mixSeedA ^ mixSeedB), tag).build();
                        }
                    });
                    // A uniform int list becomes an int-array tag instead of a list tag. Values
                    // are read from the JSON elements, not from the converted tags.
                    case 3 -> {
                        int[] array = new int[list.size()];
                        for (int i = zeroStart; i < array.length; ++i) {
                            array[i] = (Integer) list.get(i).getAsNumber();
                        }

                        return IntArrayBinaryTag.intArrayBinaryTag(array);
                    }
                    // Uniform long lists likewise become a long-array tag.
                    case 4 -> {
                        long[] array = new long[list.size()];
                        for (int i = longLoopStart; i < array.length; ++i) {
                            array[i] = (Long) list.get(i).getAsNumber();
                        }

                        return LongArrayBinaryTag.longArrayBinaryTag(array);
                    }
                    // Uniform byte lists become a byte-array tag, so a byte array sent through
                    // toJsonElement comes back as a byte array, because its JsonPrimitives hold
                    // Byte values.
                    case 1 -> {
                        byte[] array = new byte[list.size()];
                        for (int i = byteLoopStart; i < array.length; ++i) {
                            array[i] = (Byte) list.get(i).getAsNumber();
                        }

                        return ByteArrayBinaryTag.byteArrayBinaryTag(array);
                    }
                }

                // Other uniform types, such as strings, floats, shorts or nested lists, stay as a
                // typed list tag.
                return ListBinaryTag.listBinaryTag(expectedType, binaryTagList);
            }
        }

        return EndBinaryTag.endBinaryTag();
    }

    /**
     * The reverse mapping, dispatched on the NBT type id. Byte, short and other number tags all
     * become JSON numbers, so a boolean that went through toBinaryTag comes back as 1 or 0, not as
     * true or false.
     */
    public static JsonElement toJsonElement(BinaryTag tag) {
        switch (tag.type().id()) {
            case 10 -> {
                CompoundBinaryTag compound = (CompoundBinaryTag) tag;
                JsonObject object = new JsonObject();
                // JSON has no slot for the empty NBT key, so it is replaced by the string at index
                // 3; every other key is copied unchanged.
                compound.keySet().forEach((key) -> object.add(key.isEmpty() ? resolveString3(emptyKeyId, hashSeedC ^ hashSeedD) : key, toJsonElement(compound.get(key))));

                return object;
            }
            case 9 -> {
                ListBinaryTag listTag = (ListBinaryTag) tag;
                JsonArray arr = new JsonArray(listTag.size());
                Iterator<? extends BinaryTag> iterator = listTag.iterator();
                while (iterator.hasNext()) {
                    BinaryTag tag1 = (BinaryTag) iterator.next();
                    arr.add(toJsonElement(tag1));
                }
                return arr;
            }
            case 8 -> {
                return new JsonPrimitive(((StringBinaryTag) tag).value());
            }
            case 1 -> {
                return new JsonPrimitive(((ByteBinaryTag) tag).value());
            }
            case 2 -> {
                return new JsonPrimitive(((ShortBinaryTag) tag).value());
            }
            case 3 -> {
                return new JsonPrimitive(((IntBinaryTag) tag).value());
            }
            case 4 -> {
                return new JsonPrimitive(((LongBinaryTag) tag).value());
            }
            case 5 -> {
                return new JsonPrimitive(((FloatBinaryTag) tag).value());
            }
            case 6 -> {
                return new JsonPrimitive(((DoubleBinaryTag) tag).value());
            }
            // Int-array, long-array and byte-array tags all turn into plain JSON arrays of
            // numbers, in their original order.
            case 11 -> {
                int[] value = ((IntArrayBinaryTag) tag).value();
                JsonArray arr = new JsonArray(value.length);
                int[] nArr = value;
                int length3 = nArr.length;
                for (int i3 = intTagLoopStart; i3 < length3; i3++) {
                    arr.add(new JsonPrimitive(Integer.valueOf(nArr[i3])));
                }
                return arr;
            }
            case 12 -> {
                long[] value = ((LongArrayBinaryTag) tag).value();
                JsonArray arr = new JsonArray(value.length);
                long[] jArr = value;
                int length2 = jArr.length;
                for (int i4 = zeroOffset; i4 < length2; i4++) {
                    arr.add(new JsonPrimitive(Long.valueOf(jArr[i4])));
                }
                return arr;
            }
            case 7 -> {
                byte[] value = ((ByteArrayBinaryTag) tag).value();
                JsonArray arr = new JsonArray(value.length);
                byte[] bArr = value;
                int length = bArr.length;
                for (int i2 = byteTagLoopStart; i2 < length; i2++) {
                    arr.add(new JsonPrimitive(Byte.valueOf(bArr[i2])));
                }
                return arr;
            }
            default -> {
                // END (id 0) and any id not handled above are rejected with the string at index 2
                // as a prefix.
                throw new IllegalArgumentException(resolveString4(tagErrorId, shiftSeedA ^ lowSeed) + tag);
            }
        }
    }

    /**
     * The cast to T is erased, so a checked Throwable escapes without being declared. The
     * RuntimeException return type lets callers write `throw rethrow(t)` to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Resolves a string through call-site slot 0. The first caller links the site, and later
     * callers reuse it.
     */
    private static String resolveString0(int id, long key) {
        NbtComponentCodec.CallSiteLinker linker = (NbtComponentCodec.CallSiteLinker)CallSiteLinker.cells.get(0);
        if(linker == null) {
            try {
                // A LinkageError is stored in place of the site, so every later call rethrows the
                // same error instead of retrying.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), (LinkageError)null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String type; site() already checked that the
            // target has it.
            return (String)((CallSite)linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Any failure, including checked crypto exceptions from a(), is rethrown unchanged.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class that has the bootstrap signature.
     */
    private static MethodHandle bootstrapHandle() {
        NbtComponentCodec.CallSiteLinker linker = (NbtComponentCodec.CallSiteLinker)CallSiteLinker.cells.get(1);
        if(linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(NbtComponentCodec.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are turned into the matching LinkageError, so they
                // can be stored like any other link failure.
                linker = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(failure));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linker.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object, the same shape as createCallSite.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int,long)String type that every string resolver invokes.
     */
    private static MethodType stringIntLongType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as resolveString0, but using slot 2.
     */
    private static String resolveString1(int id, long key) {
        NbtComponentCodec.CallSiteLinker linker = (NbtComponentCodec.CallSiteLinker)CallSiteLinker.cells.get(2);
        if(linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), (LinkageError)null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using slot 3.
     */
    private static String resolveString2(int id, long key) {
        NbtComponentCodec.CallSiteLinker linker = (NbtComponentCodec.CallSiteLinker)CallSiteLinker.cells.get(3);
        if(linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), (LinkageError)null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using slot 4.
     */
    private static String resolveString3(int id, long key) {
        NbtComponentCodec.CallSiteLinker linker = (NbtComponentCodec.CallSiteLinker)CallSiteLinker.cells.get(4);
        if(linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), (LinkageError)null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using slot 5.
     */
    private static String resolveString4(int id, long key) {
        NbtComponentCodec.CallSiteLinker linker = (NbtComponentCodec.CallSiteLinker)CallSiteLinker.cells.get(5);
        if(linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), (LinkageError)null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised. Instances are
     * immutable, and they are shared through the static cells array.
     */
    private static final class CallSiteLinker {
        /**
         * Slot 0 holds resolveString0's site, slot 1 the bootstrap handle, and slots 2-5
         * resolveString1-4.
         */
        static final AtomicReferenceArray<NbtComponentCodec.CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread's result stick; a thread that loses the race
         * gets the stored winner back and its own result is dropped.
         */
        static NbtComponentCodec.CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new NbtComponentCodec.CallSiteLinker(value, error));
            return (NbtComponentCodec.CallSiteLinker)cells.get(cell);
        }

        /**
         * Either rethrows the stored error, or returns the value, which may be a CallSite or a
         * MethodHandle depending on the slot.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the MethodType the caller asked for, so the check rejects a site whose
         * target type differs from it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         * Maps each reflective exception type to its Error counterpart with the same message, for
         * example NoSuchMethodException to NoSuchMethodError. Other cases use
         * IncompatibleClassChangeError. The original exception, or its cause when it has one, is
         * attached as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased-cast rethrow as the outer rethrow method, used for failures when a call site
         * is invoked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
