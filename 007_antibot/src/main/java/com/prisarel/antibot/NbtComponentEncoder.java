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
import java.util.function.UnaryOperator;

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

public class NbtComponentEncoder implements ChallengeTracker {
    private static final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer
            .legacySection()
            .toBuilder()
            .hexColors()
            .build();

    private static int extraShortValue;

    // decryption
    private static String[] decryptedStrings;
    private static int decryptedCount;
    private static long cipherKey;

    private static String[] encryptedStrings;
    private static int encryptedCount;

    private static long encryptionKey;

    private static int trueByte;
    private static int falseByte;
    private static int booleanSiteId;
    private static long booleanSiteKey;
    private static int byteArrayFillStart;
    private static int intArrayFillStart;
    private static int longArrayFillStart;
    private static int unsupportedTagId;
    private static long tagErrorKeyA;
    private static long tagErrorKeyB;
    private static int emptyKeySiteId;
    private static int emptyKeyMask;
    private static long emptyKeyKey;
    private static int compoundKeySiteId;
    private static long compoundKeyHigh;
    private static long compoundKeyLow;
    private static int writeErrorSiteId;
    private static long writeErrorKey;

    static {
        extraShortValue = 0;

        // decryption
        decryptedCount = 5;
        encryptedCount = Integer.reverse(0xA0000000);

        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];

        cipherKey = -6644535713303587455L;
        encryptionKey = (Long.reverse(-4899916394579099648L));

        initEncryptedStrings();

        trueByte = (Integer.reverse(-2147483648));
        falseByte = Integer.reverse(0);
        booleanSiteId = (1);
        booleanSiteKey = (Long.reverse(4443123088908587973L));
        byteArrayFillStart = (0);
        intArrayFillStart = (Integer.reverse(0));
        longArrayFillStart = (Integer.reverse(0));
        unsupportedTagId = (Integer.reverse(0x40000000));
        tagErrorKeyA = (Long.reverse(-9103704590221863995L));
        tagErrorKeyB = (Long.reverse(-4899916394579099648L));
        emptyKeySiteId = (Integer.reverse(-0x40000000));
        emptyKeyMask = (-1);
        emptyKeyKey = (Long.reverse(4443123088908587973L));
        compoundKeySiteId = (Integer.reverse(0x20000000));
        compoundKeyHigh = (Long.reverse(-9103704590221863995L));
        compoundKeyLow = (Long.reverse(-4899916394579099648L));
        writeErrorSiteId = (0);
        writeErrorKey = (Long.reverse(-9103704590221863995L));
    }

    private static void initEncryptedStrings() {
        try {
            long keyMix = cipherKey ^ 0x9907087ef30c778cL;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMix >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyMix << i * 8 >>> 56);
            }

            decryptCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int index = 0; index < 1; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = EncodedStringTable10.reveal("", (byte) 75, 69);
                        encryptedStrings[1] = EncodedStringTable3.restore("", (byte) 75, 70);
                        encryptedStrings[2] = EncodedStringTable3.unmask("", (byte) 75, 68);
                        encryptedStrings[3] = StringDecoderA.decode("", (byte) 75, 65);
                        encryptedStrings[4] = EncodedStringsE.unmask("", (byte) 75, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherErrors.reveal("", (byte) 75, 69);
                        encryptedStrings[1] = EncodedStringsD.unmask("", (byte) 75, 68);
                        encryptedStrings[2] = DescriptorDecoder.reveal("", (byte) 75, 69);
                        encryptedStrings[3] = DescriptorDecoder3.restore("", (byte) 75, 70);
                        encryptedStrings[4] = StringDecoderI.restore("", (byte) 75, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringTable2.decode("", (byte) 75, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStringTable7.unmask("", (byte) 75, 68);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void writeString(ByteBuf byteBuf, CaptchaPart captchaPart, String s) {
        TextComponent component = legacySerializer.deserialize(s);
        if (captchaPart.isAtLeast(CaptchaPart.NBT_CHAT)) {
            JsonElement jsonTree = GsonComponentSerializer.gson().serializeToTree(component);
            BinaryTag binaryTag = toBinaryTag(jsonTree);
            BinaryTagType type = binaryTag.type();
            byteBuf.writeByte(type.id());
            if (captchaPart.isBefore(CaptchaPart.UNNAMED_ROOT)) {
                byteBuf.writeShort(extraShortValue);
            }
            try {
                type.write(binaryTag, new ByteBufOutputStream(byteBuf));
            } catch (IOException e) {
                throw new RuntimeException(linkDecrypt(writeErrorSiteId, (writeErrorKey ^ NbtComponentEncoder.encryptionKey)), e);
            }
        } else if (captchaPart.isAtLeast(CaptchaPart.HEX_COLORS)) {
            ByteBufCodec2.writeString(byteBuf, GsonComponentSerializer.gson().serialize(component));
        } else {
            ByteBufCodec2.writeString(byteBuf, GsonComponentSerializer.colorDownsamplingGson().serialize(component));
        }
    }

    // looked up by name from the bootstrap method below
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long x = 0x3DL ^ key ^ 0x9907087ef30c778cL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringTable11.unscramble("", (byte) 71, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (x >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (x << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] decrypted = cipher.doFinal(encrypted);
            decryptedStrings[index] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(NbtComponentEncoder.class,
                    new String(new byte[] { 'a' }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringsK.decrypt("", (byte) 107, 66), NbtComponentEncoder.class.getClassLoader())
            );
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherI.unscramble("", (byte) 107, 67) + name + EncodedStringsC.decode("", (byte) 107, 65) + type.toString(), e);
        }
    }

    public static JsonElement toJson(BinaryTag binaryTag) {
        switch (binaryTag.type().id()) {
            case 1:
                return new JsonPrimitive(((ByteBinaryTag) binaryTag).value());
            case 2:
                return new JsonPrimitive(((ShortBinaryTag) binaryTag).value());
            case 3:
                return new JsonPrimitive(((IntBinaryTag) binaryTag).value());
            case 4:
                return new JsonPrimitive(((LongBinaryTag) binaryTag).value());
            case 5:
                return new JsonPrimitive(((FloatBinaryTag) binaryTag).value());
            case 6:
                return new JsonPrimitive(((DoubleBinaryTag) binaryTag).value());
            case 8:
                return new JsonPrimitive(((StringBinaryTag) binaryTag).value());
            case 7:
                byte[] byteValues = ((ByteArrayBinaryTag) binaryTag).value();
                JsonArray jsonArray1 = new JsonArray(byteValues.length);
                for (byte byteValue : byteValues) {
                    jsonArray1.add(new JsonPrimitive(byteValue));
                }
                return jsonArray1;
            case 9:
                ListBinaryTag listBinaryTag = (ListBinaryTag) binaryTag;
                JsonArray jsonArray = new JsonArray(listBinaryTag.size());
                for (BinaryTag element : listBinaryTag) {
                    jsonArray.add(toJson(element));
                }
                return jsonArray;
            case 10:
                CompoundBinaryTag compoundBinaryTag = (CompoundBinaryTag) binaryTag;
                JsonObject jsonObject = new JsonObject();
                compoundBinaryTag.keySet().forEach(key ->
                        jsonObject.add(key.isEmpty() ? linkEmptyKey(emptyKeySiteId & emptyKeyMask, emptyKeyKey) : key, toJson(compoundBinaryTag.get(key)))
                );
                return jsonObject;
            case 11:
                int[] intValues = ((IntArrayBinaryTag) binaryTag).value();
                JsonArray jsonArray2 = new JsonArray(intValues.length);
                for (int intValue : intValues) {
                    jsonArray2.add(new JsonPrimitive(intValue));
                }
                return jsonArray2;
            case 12:
                long[] longValues = ((LongArrayBinaryTag) binaryTag).value();
                JsonArray jsonArray3 = new JsonArray(longValues.length);
                for (long longValue : longValues) {
                    jsonArray3.add(new JsonPrimitive(longValue));
                }
                return jsonArray3;
            default:
                throw new IllegalArgumentException(linkUnsupportedTag(unsupportedTagId, (tagErrorKeyA ^ tagErrorKeyB)) + binaryTag);
        }
    }

    public static BinaryTag toBinaryTag(JsonElement jsonElement) {
        BinaryTag binaryTag;
        if (jsonElement instanceof JsonPrimitive) {
            JsonPrimitive jsonPrimitive = (JsonPrimitive) jsonElement;
            if (!jsonPrimitive.isNumber()) {
                if (jsonPrimitive.isString()) {
                    binaryTag = StringBinaryTag.stringBinaryTag(jsonPrimitive.getAsString());
                } else if (jsonPrimitive.isBoolean()) {
                    binaryTag = ByteBinaryTag.byteBinaryTag((byte) (jsonPrimitive.getAsBoolean() ? trueByte : falseByte));
                } else {
                    throw new IllegalArgumentException(linkUnsupportedPrimitive(booleanSiteId, booleanSiteKey) + jsonPrimitive);
                }
            } else {
                Number number = jsonElement.getAsNumber();
                if (number instanceof Byte) {
                    binaryTag = ByteBinaryTag.byteBinaryTag((Byte) number);
                } else if (number instanceof Short) {
                    binaryTag = ShortBinaryTag.shortBinaryTag((Short) number);
                } else if (number instanceof Integer) {
                    binaryTag = IntBinaryTag.intBinaryTag((Integer) number);
                } else if (number instanceof Long) {
                    binaryTag = LongBinaryTag.longBinaryTag((Long) number);
                } else if (number instanceof Float) {
                    binaryTag = FloatBinaryTag.floatBinaryTag((Float) number);
                } else {
                    if (!(number instanceof Double)) {
                        if (number instanceof LazilyParsedNumber) {
                            binaryTag = IntBinaryTag.intBinaryTag(number.intValue());
                        } else {
                            binaryTag = EndBinaryTag.endBinaryTag();
                        }
                    } else {
                        binaryTag = DoubleBinaryTag.doubleBinaryTag((Double) number);
                    }
                }
            }
        } else {
            if (jsonElement instanceof JsonObject) {
                CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
                for (Map.Entry entry : ((JsonObject) jsonElement).entrySet()) {
                    builder.put((String) entry.getKey(), toBinaryTag((JsonElement) entry.getValue()));
                }
                return builder.build();
            }
            if (jsonElement instanceof JsonArray) {
                List jsonElements = new ArrayList();
                Iterator iterator = ((JsonArray) jsonElement).iterator();
                while (iterator.hasNext()) {
                    JsonElement element = (JsonElement) iterator.next();
                    jsonElements.add(element);
                }
                if (jsonElements.isEmpty()) {
                    return ListBinaryTag.empty();
                } else {
                    List binaryTags = new ArrayList(jsonElements.size());
                    BinaryTagType<? extends BinaryTag> listType = null;
                    iterator = jsonElements.iterator();
                    while (iterator.hasNext()) {
                        JsonElement element = (JsonElement) iterator.next();
                        BinaryTag elementTag = toBinaryTag(element);
                        binaryTags.add(elementTag);
                        if (listType == null) {
                            listType = elementTag.type();
                        } else if (listType != elementTag.type()) {
                            // mixed element types are stored as compounds
                            listType = BinaryTagTypes.COMPOUND;
                        }
                    }
                    switch (listType.id()) {
                        case 1:
                            byte[] byteArray = new byte[jsonElements.size()];
                            for (int index = byteArrayFillStart; index < byteArray.length; index++) {
                                byteArray[index] = (Byte) ((JsonElement) jsonElements.get(index)).getAsNumber();
                            }
                            return ByteArrayBinaryTag.byteArrayBinaryTag(byteArray);
                        case 3:
                            int[] intArray = new int[jsonElements.size()];
                            for (int index = intArrayFillStart; index < intArray.length; index++) {
                                intArray[index] = (Integer) ((JsonElement) jsonElements.get(index)).getAsNumber();
                            }
                            return IntArrayBinaryTag.intArrayBinaryTag(intArray);
                        case 4:
                            long[] longArray = new long[jsonElements.size()];
                            for (int index = longArrayFillStart; index < longArray.length; index++) {
                                longArray[index] = (Long) ((JsonElement) jsonElements.get(index)).getAsNumber();
                            }
                            return LongArrayBinaryTag.longArrayBinaryTag(longArray);
                        case 10:
                            binaryTags.replaceAll((UnaryOperator<BinaryTag>) tag -> {
                                if (tag.type() == BinaryTagTypes.COMPOUND) {
                                    return tag;
                                } else {
                                    CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder().put(linkCompoundKey(compoundKeySiteId, compoundKeyHigh ^ compoundKeyLow), tag);
                                    return builder.build();
                                }
                            });
                        default:
                            return ListBinaryTag.listBinaryTag((BinaryTagType) listType, binaryTags);
                    }
                }
            }
            binaryTag = EndBinaryTag.endBinaryTag();
        }
        return binaryTag;
    }

    @Override
    public void writeJsonString(ByteBuf byteBuf, CaptchaPart captchaPart, String s) {
        TextComponent component = legacySerializer.deserialize(s);
        ByteBufCodec2.writeString(byteBuf, captchaPart.isAtLeast(CaptchaPart.HEX_COLORS) ? GsonComponentSerializer.gson().serialize(component) : GsonComponentSerializer.colorDownsamplingGson().serialize(component));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // each call site is linked once and cached in its own CallLinkage slot
    private static String linkDecrypt(int siteId, long keyBits) {
        Object[] args = new Object[] { siteId, keyBits };
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            MethodType type = MethodType.methodType(String.class, int.class, long.class);
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeWithArguments(args);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(NbtComponentEncoder.class, "",
                                MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class })),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static String linkEmptyKey(int siteId, long keyBits) {
        Object[] args = new Object[] { siteId, keyBits };
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            MethodType type = MethodType.methodType(String.class, int.class, long.class);
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeWithArguments(args);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkUnsupportedTag(int siteId, long keyBits) {
        Object[] args = new Object[] { siteId, keyBits };
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            MethodType type = MethodType.methodType(String.class, int.class, long.class);
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeWithArguments(args);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkUnsupportedPrimitive(int siteId, long keyBits) {
        Object[] args = new Object[] { siteId, keyBits };
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            MethodType type = MethodType.methodType(String.class, int.class, long.class);
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeWithArguments(args);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkCompoundKey(int siteId, long keyBits) {
        Object[] args = new Object[] { siteId, keyBits };
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            MethodType type = MethodType.methodType(String.class, int.class, long.class);
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeWithArguments(args);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);

        private final Object value;
        private final LinkageError error;

        private CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle factory, Object... args) {
            try {
                Object out = factory.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2
                        || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = factory.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
