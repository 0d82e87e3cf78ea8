package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prisarel.antibot.captcha.nbt.BytePayload;
import com.prisarel.antibot.captcha.nbt.CaptchaAnswer;
import com.prisarel.antibot.captcha.nbt.CaptchaEntry;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.DoubleTag;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongArrayTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import com.prisarel.antibot.captcha.nbt.PixelGrid;
import com.prisarel.antibot.captcha.nbt.ShortTag;
import com.prisarel.antibot.captcha.nbt.Tag;
import com.prisarel.antibot.captcha.nbt.captchaModeCode;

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

public class JsonNbtConverter {

    private static long KEY_SEED;

    private static int TYPE_SALT;

    private static int BYTE_FALSE;

    private static int INT_START;

    private static int EMPTY_LIST_TYPE;

    private static int FIRST_ELEMENT;

    private static int COUNT_START;

    private static int BYTE_TRUE = Integer.reverse(Integer.MIN_VALUE);

    private static long MASK_HIGH;

    private static int CACHE_SIZE;

    private static int LONG_ARRAY_START;

    private static int INT_ARRAY_START;

    private static long MASK_LOW;

    private static int LIST_SALT;

    private static long HASH_HIGH;

    private static int MASK;

    private static int LONG_START;

    private static String[] ENCRYPTED_STRINGS;

    private static String[] DECRYPTED_STRINGS;

    private static int ERROR_SALT;

    private static long KEY_HIGH;

    private static int ENCRYPTED_SIZE;

    private static int BYTE_ARRAY_START;

    private static long KEY_LOW;

    private static int MASK_ALL;

    private static long HASH_LOW;

    // obfuscated constants; the shift expressions fold to small ints
    static {
        BYTE_FALSE = 0 >>> 216 | 0 << ~216 + 1;
        TYPE_SALT = (0 >>> 105 | 0 << -105) & ~0;
        KEY_HIGH = Long.reverse(7009066686212595521L);
        KEY_LOW = Long.reverse(4323455642275676160L);
        EMPTY_LIST_TYPE = (0 >>> 86 | 0 << ~86 + 1) & ~0;
        FIRST_ELEMENT = (0 >>> 161 | 0 << -161) & ~0;
        BYTE_ARRAY_START = 0 >>> 194 | 0 << ~194 + 1;
        INT_ARRAY_START = (0 >>> 42 | 0 << -42) & ~0;
        LONG_ARRAY_START = (0 >>> 152 | 0 << ~152 + 1) & ~0;
        LIST_SALT = 1073741824 >>> 30 | 1073741824 << ~30 + 1;
        MASK_LOW = Long.reverse(6720836310060883777L);
        ERROR_SALT = 512 >>> 104 | 512 << -104;
        HASH_HIGH = Long.reverse(7009066686212595521L);
        HASH_LOW = Long.reverse(4323455642275676160L);
        COUNT_START = (0 >>> 251 | 0 << ~251 + 1) & ~0;
        INT_START = Integer.reverse(0);
        LONG_START = 0 >>> 140 | 0 << ~140 + 1;
        MASK = (96 >>> 165 | 96 << -165) & ~0;
        MASK_ALL = -1 >>> 96 | -1 << ~96 + 1;
        MASK_HIGH = Long.reverse(6720836310060883777L);
        CACHE_SIZE = 4096 >>> 202 | 4096 << ~202 + 1;
        ENCRYPTED_SIZE = Integer.reverse(536870912);
        DECRYPTED_STRINGS = new String[CACHE_SIZE];
        ENCRYPTED_STRINGS = new String[ENCRYPTED_SIZE];
        initEncryptedStrings();
    }

    private static Object bootstrap(MethodHandles.Lookup caller,
                                    String invokedName,
                                    MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(JsonNbtConverter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder15.decode("", (byte) 0, 69),
                            JsonNbtConverter.class.getClassLoader())).asType(invokedType));
        } catch (Exception me) {
            throw new RuntimeException(StringDecoder06.decrypt("", (byte) 0, 70) + invokedName + StringDecoderC.decrypt("", (byte) 0, 70) + invokedType.toString(), me);
        }
    }

    // looked up by name ("a") from the bootstrap method
    private static String a(int i, long l)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long L = l ^ 0x3cL ^ 0x820c13c8880fe4faL;
        if (DECRYPTED_STRINGS[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder03.decrypt("", (byte) 62, 70));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (L >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                key[i2] = (byte) (L << i2 * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            DECRYPTED_STRINGS[i] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCRYPTED_STRINGS[i])), StandardCharsets.UTF_8);
        }
        return DECRYPTED_STRINGS[i];
    }

    private static void initEncryptedStrings() {
        try {
            KEY_SEED = -9008433526325075322L;
            long L = KEY_SEED ^ 0x820c13c8880fe4faL;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (L >>> 56);
            for (int index = 1; index < 8; index++) {
                key[index] = (byte) (L << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0 -> {
                        ENCRYPTED_STRINGS[0] = StringDecoderC.decode("", (byte) 1, 69);
                        ENCRYPTED_STRINGS[1] = DecoderFour.decode("", (byte) 1, 69);
                        ENCRYPTED_STRINGS[2] = MessageDecoder6.decrypt("", (byte) 1, 70);
                        ENCRYPTED_STRINGS[3] = MessageDecoder7.unscramble("", (byte) 1, 68);
                    }
                    case 1 -> {
                        ENCRYPTED_STRINGS[0] = StringDecoderC.unmask("", (byte) 1, 66);
                        ENCRYPTED_STRINGS[1] = DecoderTwelve.decode("", (byte) 1, 69);
                        ENCRYPTED_STRINGS[2] = MessageDecoder1.unmask("", (byte) 1, 66);
                        ENCRYPTED_STRINGS[3] = DecoderNine.decrypt("", (byte) 1, 70);
                    }
                    case 2 -> ENCRYPTED_STRINGS[0] = StringDecoderC3.unscramble("", (byte) 1, 68);
                    case 4 -> ENCRYPTED_STRINGS[0] = StringDecoder12.unscramble("", (byte) 1, 68);
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static JsonElement toJson(NbtTag tag) {
        return switch (tag.typeId()) {
            case 1 ->
                    new JsonPrimitive((byte) ((captchaModeCode) tag).getCode());
            case 2 ->
                    new JsonPrimitive(((ShortTag) tag).getValue());
            case 3 ->
                    new JsonPrimitive(((IntTag) tag).getValue());
            case 4 ->
                    new JsonPrimitive(((LongTag) tag).getValue());
            case 5 ->
                    new JsonPrimitive(((FloatValue) tag).getValue());
            case 6 ->
                    new JsonPrimitive(((DoubleTag) tag).getDouble());
            case 7 -> {
                byte[] val = ((BytePayload) tag).getBytes();
                JsonArray list = new JsonArray(val.length);
                for (int index = COUNT_START; index < val.length; index++) {
                    list.add(new JsonPrimitive(val[index]));
                }
                yield list;
            }
            case 8 ->
                    new JsonPrimitive(((CaptchaAnswer) tag).getText());
            case 9 -> {
                List<NbtTag> capTag = ((ListTag) tag).children;
                JsonArray list = new JsonArray(capTag.size());
                for (NbtTag tag2 : capTag) {
                    list.add(toJson(tag2));
                }
                yield list;
            }
            case 10 -> {
                JsonObject object = new JsonObject();
                for (CaptchaEntry entry : ((CompoundTag) tag)) {
                    object.add(entry.getName(), toJson(entry.getValueTag()));
                }
                yield object;
            }
            case 11 -> {
                int[] val = ((PixelGrid) tag).getInts();
                JsonArray list = new JsonArray(val.length);
                for (int index = INT_START; index < val.length; index++) {
                    list.add(new JsonPrimitive(val[index]));
                }
                yield list;
            }
            case 12 -> {
                long[] val = ((LongArrayTag) tag).getLongs();
                JsonArray list = new JsonArray(val.length);
                for (int index = LONG_START; index < val.length; index++) {
                    list.add(new JsonPrimitive(val[index]));
                }
                yield list;
            }
            default ->
                    throw new IllegalArgumentException(unknownTagMessage(MASK & MASK_ALL, MASK_HIGH) + tag);
        };
    }

    @Generated
    private JsonNbtConverter() {}

    public static NbtTag fromJson(JsonElement json) {
        if (json instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) json;
            if (!primitive.isNumber()) {
                if (primitive.isString()) {
                    return new CaptchaAnswer(primitive.getAsString());
                } else if (primitive.isBoolean()) {
                    return new captchaModeCode(primitive.getAsBoolean() ? BYTE_TRUE : BYTE_FALSE);
                } else {
                    throw new IllegalArgumentException(unknownPrimitiveMessage(TYPE_SALT, KEY_HIGH ^ KEY_LOW) + primitive);
                }
            }

            Number number = json.getAsNumber();
            if (number instanceof Byte) {
                return new captchaModeCode((Byte) number);
            } else if (number instanceof Short) {
                return new ShortTag((Short) number);
            } else if (number instanceof Integer) {
                return new IntTag((Integer) number);
            } else if (number instanceof Long) {
                return new LongTag((Long) number);
            } else if (number instanceof Float) {
                return new FloatValue((Float) number);
            } else if (number instanceof Double) {
                return new DoubleTag((Double) number);
            }
        } else if (json instanceof JsonObject) {
            CompoundTag compound = new CompoundTag();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                compound.put(e.getKey(), fromJson(e.getValue()));
            }
            return compound;
        } else if (json instanceof JsonArray) {
            List<JsonElement> arr = new ArrayList<>();
            for (JsonElement e : ((JsonArray) json)) {
                arr.add(e);
            }

            if (arr.isEmpty()) {
                return new ListTag(EMPTY_LIST_TYPE, Collections.emptyList());
            } else {
                int type = fromJson(arr.get(FIRST_ELEMENT)).typeId();
                switch (type) {
                    case 1 -> {
                        byte[] bytes = new byte[arr.size()];
                        for (int i = BYTE_ARRAY_START; i < bytes.length; i++) {
                            bytes[i] = (Byte) ((JsonPrimitive) arr.get(i)).getAsNumber();
                        }
                        return new BytePayload(bytes);
                    }
                    case 3 -> {
                        int[] list = new int[arr.size()];
                        for (int i = INT_ARRAY_START; i < list.length; i++) {
                            list[i] = (Integer) ((JsonPrimitive) arr.get(i)).getAsNumber();
                        }
                        return new PixelGrid(list);
                    }
                    case 4 -> {
                        long[] list = new long[arr.size()];
                        for (int i = LONG_ARRAY_START; i < list.length; i++) {
                            list[i] = (Long) ((JsonPrimitive) arr.get(i)).getAsNumber();
                        }
                        return new LongArrayTag(list);
                    }
                    default -> {
                        List<NbtTag> list = new ArrayList<>(arr.size());
                        for (JsonElement e : arr) {
                            NbtTag tag = fromJson(e);
                            if (tag.typeId() != type) {
                                throw new IllegalArgumentException(mixedListMessage(LIST_SALT, MASK_LOW));
                            }
                            list.add(tag);
                        }
                        return new ListTag(type, list);
                    }
                }
            }
        } else if (json instanceof JsonNull) {
            return Tag.emptyCompound;
        }

        throw new IllegalArgumentException(unknownElementMessage(ERROR_SALT, HASH_HIGH ^ HASH_LOW) + json);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // each message method lazily links its own call site to the string decryptor
    private static String unknownTagMessage(int flags, long key) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(0);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError fail) {
                holder = CallSiteLinkage.keep(0, null, fail);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable fail) {
            throw CallSiteLinkage.pass(fail);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(1);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JsonNbtConverter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException fail) {
                holder = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(fail));
            } catch (LinkageError fail) {
                holder = CallSiteLinkage.keep(1, null, fail);
            }
        }
        return (MethodHandle) holder.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType messageType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String unknownPrimitiveMessage(int flags, long key) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(2);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError fail) {
                holder = CallSiteLinkage.keep(2, null, fail);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable fail) {
            throw CallSiteLinkage.pass(fail);
        }
    }

    private static String mixedListMessage(int flags, long key) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(3);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError fail) {
                holder = CallSiteLinkage.keep(3, null, fail);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable fail) {
            throw CallSiteLinkage.pass(fail);
        }
    }

    private static String unknownElementMessage(int flags, long key) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(4);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError fail) {
                holder = CallSiteLinkage.keep(4, null, fail);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable fail) {
            throw CallSiteLinkage.pass(fail);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                final Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error fail) {
                throw fail;
            } catch (Throwable fail) {
                throw new BootstrapMethodError(fail);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error fail) {
                throw fail;
            } catch (Throwable fail) {
                throw new BootstrapMethodError(fail);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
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

        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
