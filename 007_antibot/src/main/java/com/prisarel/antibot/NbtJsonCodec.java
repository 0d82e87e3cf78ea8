package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CaptchaIntArrayData;
import com.prisarel.antibot.captcha.nbt.CaptchaPacket;
import com.prisarel.antibot.captcha.nbt.CaptchaToken;
import com.prisarel.antibot.captcha.nbt.CaptchaToken2;
import com.prisarel.antibot.captcha.nbt.DoubleTag;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.LongArrayData;
import com.prisarel.antibot.captcha.nbt.NamedNbtTag;
import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.NbtList;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import com.prisarel.antibot.captcha.nbt.ShortTag;
import com.prisarel.antibot.captcha.nbt.StringTag;
import com.prisarel.antibot.captcha.nbt.Tag;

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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class NbtJsonCodec {
    private static int startIndex;
    private static int byteStart;
    private static int firstIndex;
    private static long siteKeyB;
    private static int falseValue;
    private static int sitePrefixC;
    private static long cipherKey;
    private static int stringCacheSize;
    private static long siteSeed;
    private static String[] stringCache;
    private static int signBit;
    private static int nullSiteOffset;
    private static int emptyListType;
    private static int encryptedStringCount;
    private static int siteCode;
    private static int trueValue = Integer.reverse(Integer.MIN_VALUE);
    private static int intStart;
    private static long siteKeyA;
    private static int allBits;
    private static long nullSiteSeed;
    private static String[] encryptedStrings;
    private static int intArrayStart;
    private static long typeSeed;
    private static int longStart;
    private static int longArrayStart;

    @Generated
    private NbtJsonCodec() {
    }

    public static JsonElement toJson(NbtTag tag) {
        return switch (tag.getTagId()) {
            case 1 -> new JsonPrimitive(Byte.valueOf((byte) ((ByteTag) tag).getValue()));
            case 2 -> new JsonPrimitive(Short.valueOf(((ShortTag) tag).getValue()));
            case 3 -> new JsonPrimitive(Integer.valueOf(((CaptchaToken) tag).getValue()));
            case 4 -> new JsonPrimitive(Long.valueOf(((CaptchaToken2) tag).getValue()));
            case 5 -> new JsonPrimitive(Float.valueOf(((FloatValue) tag).getValue()));
            case 6 -> new JsonPrimitive(Double.valueOf(((DoubleTag) tag).getValue()));
            case 7 -> {
                byte[] bytes = ((CaptchaPacket) tag).getData();
                JsonArray array = new JsonArray(bytes.length);
                int length = bytes.length;
                for (int i = startIndex; i < length; i++) {
                    byte b = bytes[i];
                    array.add(new JsonPrimitive(Byte.valueOf(b)));
                }
                yield array;
            }
            case 8 -> new JsonPrimitive(((StringTag) tag).getText());
            case 9 -> {
                List<NbtTag> list = ((NbtList) tag).children;
                JsonArray array = new JsonArray(list.size());
                for (NbtTag child : list) {
                    array.add(toJson(child));
                }
                yield array;
            }
            case 10 -> {
                JsonObject object = new JsonObject();
                for (NamedNbtTag namedNbtTag : (NbtCompound) tag) {
                    object.add(namedNbtTag.getKey(), toJson(namedNbtTag.getTag()));
                }
                yield object;
            }
            case 11 -> {
                int[] values = ((CaptchaIntArrayData) tag).getData();
                JsonArray array = new JsonArray(values.length);
                int length = values.length;
                for (int i = intArrayStart; i < length; i++) {
                    int value = values[i];
                    array.add(new JsonPrimitive(Integer.valueOf(value)));
                }
                yield array;
            }
            case 12 -> {
                long[] values = ((LongArrayData) tag).getValues();
                JsonArray array = new JsonArray(values.length);
                int length = values.length;
                for (int i = longArrayStart; i < length; i++) {
                    long value = values[i];
                    array.add(new JsonPrimitive(Long.valueOf(value)));
                }
                yield array;
            }
            default -> throw new IllegalArgumentException(unknownTagMessage(siteCode, siteKeyA ^ siteKeyB) + tag);
        };
    }

    public static NbtTag fromJson(JsonElement jsonElement) {
        if (jsonElement instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) jsonElement;
            if (!primitive.isNumber()) {
                if (primitive.isString()) {
                    return new StringTag(primitive.getAsString());
                }
                if (primitive.isBoolean()) {
                    return new ByteTag(primitive.getAsBoolean() ? trueValue : falseValue);
                }
                throw new IllegalArgumentException(unsupportedPrimitiveMessage(sitePrefixC, siteSeed) + primitive);
            }
            Number number = jsonElement.getAsNumber();
            if (number instanceof Byte) {
                return new ByteTag(((Byte) number).byteValue());
            }
            if (number instanceof Short) {
                return new ShortTag((Short) number);
            }
            if (number instanceof Integer) {
                return new CaptchaToken(((Integer) number).intValue());
            }
            if (number instanceof Long) {
                return new CaptchaToken2((Long) number);
            }
            if (number instanceof Float) {
                return new FloatValue((Float) number);
            }
            if (number instanceof Double) {
                return new DoubleTag((Double) number);
            }
        } else {
            if (jsonElement instanceof JsonObject) {
                NbtCompound compound = new NbtCompound();
                for (Map.Entry<String, JsonElement> next : ((JsonObject) jsonElement).entrySet()) {
                    compound.put(next.getKey(), fromJson(next.getValue()));
                }
                return compound;
            }
            if (jsonElement instanceof JsonArray) {
                List<JsonElement> arrayList = new ArrayList<>();
                for (JsonElement element : (JsonArray) jsonElement) {
                    arrayList.add(element);
                }
                if (arrayList.isEmpty()) {
                    return new NbtList(emptyListType, Collections.emptyList());
                }
                // The type of the first element decides the kind of NBT list or array
                int tagId = fromJson(arrayList.get(firstIndex)).getTagId();
                return switch (tagId) {
                    case 1 -> {
                        byte[] bytes = new byte[arrayList.size()];
                        for (int i = byteStart; i < bytes.length; i++) {
                            bytes[i] = (Byte) ((JsonPrimitive) arrayList.get(i)).getAsNumber();
                        }
                        yield new CaptchaPacket(bytes);
                    }
                    case 3 -> {
                        int[] arr = new int[arrayList.size()];
                        for (int j = intStart; j < arr.length; j++) {
                            arr[j] = (Integer) ((JsonPrimitive) arrayList.get(j)).getAsNumber();
                        }
                        yield new CaptchaIntArrayData(arr);
                    }
                    case 4 -> {
                        long[] arr2 = new long[arrayList.size()];
                        for (int k = longStart; k < arr2.length; k++) {
                            arr2[k] = (Long) ((JsonPrimitive) arrayList.get(k)).getAsNumber();
                        }
                        yield new LongArrayData(arr2);
                    }
                    default -> {
                        List<NbtTag> list = new ArrayList<>(arrayList.size());
                        for (JsonElement json : arrayList) {
                            NbtTag tag = fromJson(json);
                            if (tag.getTagId() != tagId) {
                                throw new IllegalArgumentException(mixedListMessage(signBit & allBits, typeSeed));
                            }
                            list.add(tag);
                        }
                        yield new NbtList(tagId, list);
                    }
                };
            }
            if (jsonElement instanceof JsonNull) {
                return Tag.EMPTY_END;
            }
        }
        throw new IllegalArgumentException(unsupportedElementMessage(nullSiteOffset, nullSiteSeed) + jsonElement);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtJsonCodec.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsC.decodeD("", (byte) 108, 68), NbtJsonCodec.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(PoolTexts.decodeF("", (byte) 108, 70) + name + EncodedStringTable2.decodeB("", (byte) 108, 66) + type.toString(), ex);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches a pooled string
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long mixedKey = key ^ 0x5bL ^ 0x1eb367281144778L;
        if (NbtJsonCodec.stringCache[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(DescriptorDecoder2.decodeD("", (byte) 82, 68));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            NbtJsonCodec.stringCache[index] = new String(instance.doFinal(Base64.getDecoder().decode(NbtJsonCodec.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return NbtJsonCodec.stringCache[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String unknownTagMessage(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(NbtJsonCodec.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    private static MethodType stringType() {
        Class<?>[] parameterArray = {int.class, long.class};
        return MethodType.methodType(String.class, parameterArray);
    }

    private static String unsupportedPrimitiveMessage(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String mixedListMessage(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String unsupportedElementMessage(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    static {
        NbtJsonCodec.falseValue = 0 >>> 172 | 0 << -172;
        NbtJsonCodec.sitePrefixC = Integer.reverse(0);
        NbtJsonCodec.siteSeed = Long.reverse(7159196961613360552L);
        NbtJsonCodec.emptyListType = Integer.reverse(0);
        NbtJsonCodec.firstIndex = (0 >>> 205 | 0 << -205) & ~0;
        NbtJsonCodec.byteStart = 0 >>> 57 | 0 << ~57 + 1;
        NbtJsonCodec.intStart = (0 >>> 198 | 0 << ~198 + 1) & ~0;
        NbtJsonCodec.longStart = Integer.reverse(0);
        NbtJsonCodec.signBit = Integer.reverse(Integer.MIN_VALUE);
        NbtJsonCodec.allBits = Integer.reverse(-1);
        NbtJsonCodec.typeSeed = Long.reverse(7159196961613360552L);
        NbtJsonCodec.nullSiteOffset = Integer.reverse(1073741824);
        NbtJsonCodec.nullSiteSeed = Long.reverse(7159196961613360552L);
        NbtJsonCodec.startIndex = Integer.reverse(0);
        NbtJsonCodec.intArrayStart = (0 >>> 245 | 0 << -245) & ~0;
        NbtJsonCodec.longArrayStart = (0 >>> 33 | 0 << -33) & ~0;
        NbtJsonCodec.siteCode = 24576 >>> 173 | 24576 << ~173 + 1;
        NbtJsonCodec.siteKeyA = Long.reverse(-5090594024834388568L);
        NbtJsonCodec.siteKeyB = Long.reverse(-2738188573441261568L);
        NbtJsonCodec.stringCacheSize = (65536 >>> 174 | 65536 << ~174 + 1) & ~0;
        NbtJsonCodec.encryptedStringCount = (2097152 >>> 83 | 2097152 << ~83 + 1) & ~0;
        NbtJsonCodec.stringCache = new String[NbtJsonCodec.stringCacheSize];
        NbtJsonCodec.encryptedStrings = new String[NbtJsonCodec.encryptedStringCount];
        try {
            NbtJsonCodec.cipherKey = 1564051412924062365L;
            final long n2 = NbtJsonCodec.cipherKey ^ 0x1eb367281144778L;
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] byteArray = new byte[8];
            byteArray[0] = (byte) (int) (n2 >>> 56);
            for (int i = 1; i < 8; i++) {
                byteArray[i] = (byte) (int) (n2 << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(byteArray)), new IvParameterSpec(new byte[8]));
            int j = 1;
            for (int i = 0; i < j; i++) {
                switch (i) {
                    case 0: {
                        NbtJsonCodec.encryptedStrings[0] = StringDecoderA.decodeE("", (byte) 93, 69);
                        NbtJsonCodec.encryptedStrings[1] = EncodedStringsA.decodeD("", (byte) 93, 68);
                        NbtJsonCodec.encryptedStrings[2] = DescriptorDecoder2.decodeD("", (byte) 93, 68);
                        NbtJsonCodec.encryptedStrings[3] = EncodedStringsD.decodeA("", (byte) 93, 65);
                        break;
                    }
                    case 1: {
                        NbtJsonCodec.encryptedStrings[0] = EncodedStringsA.decodeB("", (byte) 93, 66);
                        NbtJsonCodec.encryptedStrings[1] = ConnectionTexts.decodeF("", (byte) 93, 70);
                        NbtJsonCodec.encryptedStrings[2] = EncodedStringTable10.decodeF("", (byte) 93, 70);
                        NbtJsonCodec.encryptedStrings[3] = EncodedStringTable2.decodeD("", (byte) 93, 68);
                        break;
                    }
                    case 2: {
                        NbtJsonCodec.encryptedStrings[0] = ConnectionTexts.decodeA("", (byte) 93, 65);
                        break;
                    }
                    case 4: {
                        NbtJsonCodec.encryptedStrings[0] = EncodedStringTable10.decodeD("", (byte) 93, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            e.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
