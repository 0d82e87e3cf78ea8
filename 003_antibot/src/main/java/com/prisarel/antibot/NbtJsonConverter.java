package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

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
import lombok.SneakyThrows;

public class NbtJsonConverter {
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup()
                        .findStatic(NbtJsonConverter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    // Links each call site to the string decryption method "a".
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType callType) {
        try {
            MethodHandle entry = caller.findStatic(NbtJsonConverter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(com.prisarel.antibot.StringDecoderB4.restore("", (byte) 120, 69), NbtJsonConverter.class.getClassLoader()));
            MethodHandle placed = entry.asType(callType);
            return new MutableCallSite(placed);
        } catch (Exception e) {
            throw new RuntimeException(com.prisarel.antibot.StringDecoderE.decode("", (byte) 120, 66) + name + com.prisarel.antibot.StringDecoder22.decode("", (byte) 120, 70) + callType.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    // Decrypts and caches the encoded string at the given index.
    private static String a(int SECURITY, long security) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        String securityString;
        security ^= 0x6FL ^ 0x2FDE047EDDE955FFL;

        securityString = decryptedStrings[SECURITY];
        if (securityString == null) {
            Cipher decodedString;
            SecretKeyFactory security3;
            try {
                decodedString = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                security3 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(com.prisarel.antibot.StringDecoderI.decode("", (byte) 48, 67));
            }
            byte[] securityBytes = new byte[8];
            securityBytes[0] = (byte) (security >>> 56);
            for (int i = 1; i < 8; ++i) {
                securityBytes[i] = (byte) (security << i * 8 >>> 56);
            }
            decodedString.init(2, security3.generateSecret(new DESKeySpec(securityBytes)), new IvParameterSpec(new byte[8]));

            securityString = encodedStrings[SECURITY];
            securityString = new String(decodedString.doFinal(Base64.getDecoder().decode(securityString)), StandardCharsets.UTF_8);
            decryptedStrings[SECURITY] = securityString;
        }
        return securityString;
    }

    public static com.prisarel.antibot.captcha.nbt.Tag fromJson(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                if (number instanceof Byte) {
                    return new com.prisarel.antibot.captcha.nbt.ByteTag((byte) number);
                } else if (number instanceof Short) {
                    return new com.prisarel.antibot.captcha.nbt.ShortValueTag((Short) number);
                } else if (number instanceof Integer) {
                    return new com.prisarel.antibot.captcha.nbt.BooleanTag((int) number);
                } else if (number instanceof Long) {
                    return new com.prisarel.antibot.captcha.nbt.LongCaptchaValue((Long) number);
                } else if (number instanceof Float) {
                    return new com.prisarel.antibot.captcha.nbt.Threshold((Float) number);
                } else if (number instanceof Double) {
                    return new com.prisarel.antibot.captcha.nbt.TagDouble((Double) number);
                }
            } else if (primitive.isString()) {
                return new com.prisarel.antibot.captcha.nbt.CaptchaText(primitive.getAsString());
            } else if (primitive.isBoolean()) {
                return new com.prisarel.antibot.captcha.nbt.ByteTag(primitive.getAsBoolean() ? trueValue : falseValue);
            } else {
                throw new IllegalArgumentException(decryptSite0(siteIntKey4, siteLongKey3 ^ siteLongKey4) + primitive);
            }
        } else if (element instanceof JsonObject) {
            com.prisarel.antibot.captcha.nbt.CompoundTag nbtCompound = new com.prisarel.antibot.captcha.nbt.CompoundTag();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                nbtCompound.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return nbtCompound;
        } else if (element instanceof JsonArray) {
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement value : (JsonArray) element) {
                list.add(value);
            }
            if (list.isEmpty()) {
                return new com.prisarel.antibot.captcha.nbt.NbtList(emptyListType, Collections.emptyList());
            }
            int listType = fromJson(list.get(firstIndex)).getTypeId();
            switch (listType) {
                default: {
                    List<com.prisarel.antibot.captcha.nbt.Tag> listWithoutType = new ArrayList<com.prisarel.antibot.captcha.nbt.Tag>(list.size());
                    for (JsonElement tagCompound : list) {
                        com.prisarel.antibot.captcha.nbt.Tag tag = fromJson(tagCompound);
                        int type = tag.getTypeId();
                        if (type != listType) {
                            throw new IllegalArgumentException(decryptSite1(siteIntKey1, siteLongKey6));
                        }
                        listWithoutType.add(tag);
                    }
                    return new com.prisarel.antibot.captcha.nbt.NbtList(listType, listWithoutType);
                }
                case 1: {
                    byte[] bytes = new byte[list.size()];
                    for (int i = byteListStart; i < bytes.length; ++i) {
                        bytes[i] = (byte) ((JsonPrimitive) list.get(i)).getAsNumber();
                    }
                    return new com.prisarel.antibot.captcha.nbt.CaptchaImage(bytes);
                }
                case 3: {
                    int[] ints = new int[list.size()];
                    for (int i = intListStart; i < ints.length; ++i) {
                        ints[i] = (int) ((JsonPrimitive) list.get(i)).getAsNumber();
                    }
                    return new com.prisarel.antibot.captcha.nbt.IntArrayTag(ints);
                }
                case 4: {
                    long[] longs = new long[list.size()];
                    for (int i = longListStart; i < longs.length; ++i) {
                        longs[i] = (long) ((JsonPrimitive) list.get(i)).getAsNumber();
                    }
                    return new com.prisarel.antibot.captcha.nbt.LongArrayData(longs);
                }
            }
        } else if (element instanceof JsonNull) {
            return com.prisarel.antibot.captcha.nbt.NbtTag.tagRegistry;
        }
        throw new IllegalArgumentException(decryptSite2(siteIntKey2, siteLongKey7 ^ siteLongKey1) + element);
    }

    public static JsonElement toJson(com.prisarel.antibot.captcha.nbt.Tag tag) {
        switch (tag.getTypeId()) {
            case 1: {
                return new JsonPrimitive(Byte.valueOf((byte) ((com.prisarel.antibot.captcha.nbt.ByteTag) tag).getValue()));
            }
            case 2: {
                return new JsonPrimitive((Number) ((com.prisarel.antibot.captcha.nbt.ShortValueTag) tag).getValue());
            }
            case 3: {
                return new JsonPrimitive((Number) ((com.prisarel.antibot.captcha.nbt.BooleanTag) tag).getValue());
            }
            case 4: {
                return new JsonPrimitive((Number) ((com.prisarel.antibot.captcha.nbt.LongCaptchaValue) tag).getValue());
            }
            case 5: {
                return new JsonPrimitive((Number) ((com.prisarel.antibot.captcha.nbt.Threshold) tag).getValue());
            }
            case 6: {
                return new JsonPrimitive((Number) ((com.prisarel.antibot.captcha.nbt.TagDouble) tag).getValue());
            }
            case 7: {
                byte[] bytes = ((com.prisarel.antibot.captcha.nbt.CaptchaImage) tag).getData();
                JsonArray jsonArray = new JsonArray(bytes.length);
                for (int i = byteArrayStart; i < bytes.length; ++i) {
                    jsonArray.add((Number) bytes[i]);
                }
                return jsonArray;
            }
            case 8: {
                return new JsonPrimitive((String) ((com.prisarel.antibot.captcha.nbt.CaptchaText) tag).getText());
            }
            case 9: {
                List<com.prisarel.antibot.captcha.nbt.Tag> tags = ((com.prisarel.antibot.captcha.nbt.NbtList) tag).tags;
                JsonArray jsonArray = new JsonArray(tags.size());
                for (com.prisarel.antibot.captcha.nbt.Tag childTag : tags) {
                    jsonArray.add(toJson(childTag));
                }
                return jsonArray;
            }
            case 10: {
                JsonObject jsonObject = new JsonObject();
                for (com.prisarel.antibot.captcha.nbt.NamedTag namedTag : (com.prisarel.antibot.captcha.nbt.CompoundTag) tag) {
                    jsonObject.add(namedTag.getName(), toJson(namedTag.getTag()));
                }
                return jsonObject;
            }
            case 11: {
                int[] ints = ((com.prisarel.antibot.captcha.nbt.IntArrayTag) tag).getInts();
                JsonArray jsonArray = new JsonArray(ints.length);
                for (int i = intArrayStart; i < ints.length; ++i) {
                    jsonArray.add((Number) ints[i]);
                }
                return jsonArray;
            }
            case 12: {
                long[] longs = ((com.prisarel.antibot.captcha.nbt.LongArrayData) tag).getLongs();
                JsonArray jsonArray = new JsonArray(longs.length);
                for (int i = longArrayStart; i < longs.length; ++i) {
                    jsonArray.add((Number) longs[i]);
                }
                return jsonArray;
            }
        }
        throw new IllegalArgumentException(decryptSite3(siteIntKey3, siteLongKey8 ^ siteLongKey2) + tag);
    }

    @Generated
    private NbtJsonConverter() {
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object v, LinkageError e) { value = v; error = e; }

        static CallSiteCache keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteCache(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object result = bootstrap.invokeWithArguments(args);
                Class<?> type = (Class<?>) args[2];
                return java.lang.invoke.MethodHandles.identity(type).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError result;
            if (error.getCause() instanceof LinkageError) {
                result = (LinkageError) error.getCause();
            } else {
                result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
                if (error instanceof java.lang.NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
                if (error instanceof java.lang.NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
                result.initCause(error.getCause() == null ? error : error.getCause());
            }
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String decryptSite0(int key, long index) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, index);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decryptSite1(int key, long index) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, index);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptSite2(int key, long index) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, index);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptSite3(int key, long index) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, index);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    @SneakyThrows
    private static void initEncodedStrings() {
        stringKeySeed = 8653822863101004284L;
        Cipher nextInt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory strLength2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        long i = stringKeySeed ^ 0x2FDE047EDDE955FFL;
        byte[] first = new byte[8];
        first[0] = (byte) (i >>> 56);
        for (int len = 1; len < 8; ++len) {
            first[len] = (byte) (i << len * 8 >>> 56);
        }
        nextInt.init(2, strLength2.generateSecret(new DESKeySpec(first)), new IvParameterSpec(new byte[8]));
        int bb = 1;
        for (int secret = 0; secret < bb; ++secret) {
            switch (secret) {
                case 0: {
                    encodedStrings[0] = com.prisarel.antibot.ChannelStringsA.decode("", (byte) 122, 66);
                    encodedStrings[1] = com.prisarel.antibot.StringDecoderB4.decode("", (byte) 122, 66);
                    encodedStrings[2] = com.prisarel.antibot.StringDecoderI.reveal("", (byte) 122, 68);
                    encodedStrings[3] = com.prisarel.antibot.StringDecoder1.decode("", (byte) 122, 70);
                    break;
                }
                case 1: {
                    encodedStrings[0] = com.prisarel.antibot.StringDecoderI2.decode("", (byte) 122, 65);
                    encodedStrings[1] = com.prisarel.antibot.StringDecoderC.decode("", (byte) 122, 65);
                    encodedStrings[2] = com.prisarel.antibot.StringDecoder3.decode("", (byte) 122, 70);
                    encodedStrings[3] = com.prisarel.antibot.StringDecoderC3.decode("", (byte) 122, 68);
                    break;
                }
                case 2: {
                    encodedStrings[0] = com.prisarel.antibot.StringDecoder1.unmask("", (byte) 122, 67);
                    break;
                }
                case 4: {
                    encodedStrings[0] = com.prisarel.antibot.StringDecoder72.decode("", (byte) 122, 68);
                    break;
                }
            }
        }
    }

    private static long stringKeySeed;
    private static int trueValue;
    private static int falseValue;
    private static int emptyListType;
    private static int byteListStart;
    private static int intListStart;
    private static int longListStart;
    private static int byteArrayStart;
    private static int intArrayStart;
    private static int longArrayStart;
    private static int encodedStringCount;
    private static int siteIntKey1;
    private static long siteLongKey1;
    private static long siteLongKey2;
    private static int siteIntKey2;
    private static long siteLongKey3;
    private static int siteIntKey3;
    private static long siteLongKey4;
    private static int siteIntKey4;
    private static long siteLongKey6;
    private static long siteLongKey7;
    private static long siteLongKey8;
    private static int firstIndex;
    private static int stringCount;
    private static String[] decryptedStrings;
    private static String[] encodedStrings;

    static {
        trueValue = 2048 >>> 203 | 2048 << -203;
        falseValue = 0 >>> 130 | 0 << -130;
        siteIntKey4 = Integer.reverse(0);
        siteLongKey3 = Long.reverse(4580251061795756062L);
        siteLongKey4 = Long.reverse(-720575940379279360L);
        emptyListType = Integer.reverse(0);
        firstIndex = Integer.reverse(0);
        byteListStart = Integer.reverse(0);
        intListStart = Integer.reverse(0);
        longListStart = 0 >>> 86 | 0 << -86;
        siteIntKey1 = 524288 >>> 115 | 524288 << -115;
        siteLongKey6 = Long.reverse(-3922545034679740386L);
        siteIntKey2 = Integer.reverse(1073741824);
        siteLongKey7 = Long.reverse(4580251061795756062L);
        siteLongKey1 = Long.reverse(-720575940379279360L);
        byteArrayStart = Integer.reverse(0);
        intArrayStart = Integer.reverse(0);
        longArrayStart = 0 >>> 41 | 0 << -41;
        siteIntKey3 = Integer.reverse(-1073741824);
        siteLongKey8 = Long.reverse(4580251061795756062L);
        siteLongKey2 = Long.reverse(-720575940379279360L);
        stringCount = 67108864 >>> 24 | 67108864 << -24;
        encodedStringCount = Integer.reverse(536870912);
        decryptedStrings = new String[stringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }
}
