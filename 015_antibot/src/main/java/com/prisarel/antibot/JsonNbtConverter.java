package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.prisarel.antibot.captcha.nbt.CaptchaEntry;
import com.prisarel.antibot.captcha.nbt.CaptchaKind;
import com.prisarel.antibot.captcha.nbt.CaptchaToken;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.DoubleValue;
import com.prisarel.antibot.captcha.nbt.EndTag;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongArrayData;
import com.prisarel.antibot.captcha.nbt.LongValue;
import com.prisarel.antibot.captcha.nbt.NbtCompoundEntry;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import com.prisarel.antibot.captcha.nbt.PixelGrid;
import com.prisarel.antibot.captcha.nbt.TextCaptcha;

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

import lombok.Generated;

public class JsonNbtConverter {

    @Generated
    private JsonNbtConverter() {
    }

    public static JsonElement nbtToJson(NbtTag tag) {
        switch (tag.getType()) {
            case 1:
                return new JsonPrimitive((byte) ((CaptchaKind) tag).getValue());
            case 2:
                return new JsonPrimitive(((CaptchaEntry) tag).getValue());
            case 3:
                return new JsonPrimitive(((IntTag) tag).getValue());
            case 4:
                return new JsonPrimitive(((LongValue) tag).getValue());
            case 5:
                return new JsonPrimitive(((FloatTag) tag).getValue());
            case 6:
                return new JsonPrimitive(((DoubleValue) tag).getValue());
            case 7:
                byte[] bytes = ((CaptchaToken) tag).getData();
                JsonArray byteArray = new JsonArray(bytes.length);

                for (byte b : bytes) {
                    byteArray.add(new JsonPrimitive(b));
                }

                return byteArray;
            case 8:
                return new JsonPrimitive(((TextCaptcha) tag).getText());
            case 9:
                ListTag list = (ListTag) tag;
                JsonArray jsonArray = new JsonArray(list.tags.size());

                for (NbtTag entry : (List<NbtTag>) list.tags) {
                    jsonArray.add(nbtToJson(entry));
                }

                return jsonArray;
            case 10:
                JsonObject object = new JsonObject();

                for (NbtCompoundEntry entry : (CompoundTag) tag) {
                    object.add(entry.getKey(), nbtToJson(entry.getValue()));
                }

                return object;
            case 11:
                int[] intArray = ((PixelGrid) tag).getPixels();
                JsonArray jsonIntArray = new JsonArray(intArray.length);

                for (int i : intArray) {
                    jsonIntArray.add(new JsonPrimitive(i));
                }

                return jsonIntArray;
            case 12:
                long[] longArray = ((LongArrayData) tag).asArray();
                JsonArray jsonLongArray = new JsonArray(longArray.length);

                for (long value : longArray) {
                    jsonLongArray.add(new JsonPrimitive(value));
                }

                return jsonLongArray;
            default:
                throw new IllegalArgumentException(nbtTypeMessage(stringKeyS & maskT, seedU) + tag);
        }
    }

    public static NbtTag jsonToNbt(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                if (number instanceof Byte) {
                    return new CaptchaKind((Byte) number);
                }

                if (number instanceof Short) {
                    return new CaptchaEntry((Short) number);
                }

                if (number instanceof Integer) {
                    return new IntTag((Integer) number);
                }

                if (number instanceof Long) {
                    return new LongValue((Long) number);
                }

                if (number instanceof Float) {
                    return new FloatTag((Float) number);
                }

                if (number instanceof Double) {
                    return new DoubleValue((Double) number);
                }
            } else {
                if (primitive.isString()) {
                    return new TextCaptcha(primitive.getAsString());
                }

                if (primitive.isBoolean()) {
                    return new CaptchaKind((byte) (primitive.getAsBoolean() ? boolTrue : boolFalse));
                }

                throw new IllegalArgumentException(primitiveMessage(stringKeyC, keyD ^ seedE) + primitive);
            }
        } else {
            if (element instanceof JsonObject) {
                JsonObject object = (JsonObject) element;
                CompoundTag compoundTag = new CompoundTag();

                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    compoundTag.put(entry.getKey(), jsonToNbt(entry.getValue()));
                }

                return compoundTag;
            }

            if (element instanceof JsonArray) {
                JsonArray jsonArray = (JsonArray) element;
                List<JsonElement> entries = new ArrayList<>();
                Iterator entryIterator = jsonArray.iterator();

                while (entryIterator.hasNext()) {
                    JsonElement el = (JsonElement) entryIterator.next();
                    entries.add(el);
                }

                if (entries.isEmpty()) {
                    return new ListTag(0 >>> 32 | 0 << -32, Collections.emptyList());
                }

                // the first element decides the type of the whole list
                int type = jsonToNbt(entries.get(0x0)).getType();
                switch (type) {
                    case 1:
                        byte[] byteArray = new byte[entries.size()];

                        for (int i = 0; i < byteArray.length; ++i) {
                            byteArray[i] = (Byte) ((JsonPrimitive) entries.get(i)).getAsNumber();
                        }

                        return new CaptchaToken(byteArray);
                    case 3:
                        int[] intArray = new int[entries.size()];

                        for (int i = 0; i < intArray.length; ++i) {
                            intArray[i] = (Integer) ((JsonPrimitive) entries.get(i)).getAsNumber();
                        }

                        return new PixelGrid(intArray);
                    case 4:
                        long[] longArray = new long[entries.size()];

                        for (int i = 0; i < longArray.length; ++i) {
                            longArray[i] = (Long) ((JsonPrimitive) entries.get(i)).getAsNumber();
                        }

                        return new LongArrayData(longArray);
                    default:
                        List<NbtTag> nbtEntries = new ArrayList<>(entries.size());
                        Iterator elementIterator = entries.iterator();

                        while (elementIterator.hasNext()) {
                            JsonElement el = (JsonElement) elementIterator.next();
                            NbtTag nbtTag = jsonToNbt(el);
                            if (nbtTag.getType() != type) {
                                throw new IllegalArgumentException(mixedListMessage(errorKeyK, errorSeedL));
                            }

                            nbtEntries.add(nbtTag);
                        }

                        return new ListTag(type, nbtEntries);
                }
            }

            if (element instanceof JsonNull) {
                return EndTag.INSTANCE;
            }
        }

        throw new IllegalArgumentException(elementMessage(keyM, keyN ^ keyO) + element);
    }

    private static String nbtTypeMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(JsonNbtConverter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String primitiveMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String mixedListMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String elementMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodType condyType = MethodType.fromMethodDescriptorString(StringDecoderL.reveal("", (byte) 126, 66), JsonNbtConverter.class.getClassLoader());
            MethodHandle target = lookup.findStatic(JsonNbtConverter.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), condyType);
            MethodHandle adapter = target.asType(type);
            return new MutableCallSite(adapter);
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderL.decode("", (byte) 126, 68) + name + ErrorStrings.decipher("", (byte) 126, 67) + type.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = 4345252700149964006L;
            long key = cipherKey ^ 0x363989510b61f16aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) ((int) (key >>> 56L));

            for (int i = 1; i < 8; ++i) {
                desKeyBytes[i] = (byte) ((int) (key << i * 8 >>> 56L));
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(desKeyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

            for (int part = 0; part < 1; ++part) {
                switch (part) {
                    case 0:
                        encryptedStrings[0] = StringDecoderL.unscramble("", (byte) 43, 65);
                        encryptedStrings[1] = StringDecoderP.decode("", (byte) 43, 68);
                        encryptedStrings[2] = StringDecoderD.unscramble("", (byte) 43, 65);
                        encryptedStrings[3] = StringDecoder16.decipher("", (byte) 43, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA2.restore("", (byte) 43, 70);
                        encryptedStrings[1] = CipherErrorFactory.decode("", (byte) 43, 68);
                        encryptedStrings[2] = ErrorMessages.decipher("", (byte) 43, 67);
                        encryptedStrings[3] = StringDecoderC.decode("", (byte) 43, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.unmask("", (byte) 43, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherErrorFactory.unscramble("", (byte) 43, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by the name "a" from the bootstrap method; decrypts and caches a string table entry.
    private static String a(int index, long seed)

            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 94L ^ 0x363989510b61f16aL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.restore("", (byte) 45, 70));
            }

            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) ((int) (key >>> 56L));

            for (int i = 1; i < 8; ++i) {
                desKeyBytes[i] = (byte) ((int) (key << i * 8 >>> 56L));
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(desKeyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decryptedStrings[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static int stringKeyS;
    private static long keyD;
    private static long keyO;
    private static long keyN;
    private static int keyM;
    private static int errorKeyK;
    private static long errorSeedL;
    private static long seedU;
    private static int maskT;
    private static long seedE;
    private static int stringKeyC;
    private static int boolFalse = (0 >>> 161 | 0 << ~161 + 1) & ~0;
    private static int boolTrue = (1 >>> 32 | 1 << -32) & ~0;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static long cipherKey;
    private static int decryptedCount;

    static {
        stringKeyC = 0 >>> 103 | 0 << ~103 + 1;
        keyD = Long.reverse(7438677477180748348L);
        seedE = Long.reverse(8791026472627208192L);
        errorKeyK = Integer.reverse(Integer.MIN_VALUE);
        errorSeedL = Long.reverse(2106415518374081084L);
        keyM = 2 >>> 64 | 2 << -64;
        keyN = Long.reverse(7438677477180748348L);
        keyO = Long.reverse(8791026472627208192L);
        stringKeyS = (48 >>> 68 | 48 << -68) & ~0;
        maskT = -1 >>> 68 | -1 << ~68 + 1;
        seedU = Long.reverse(2106415518374081084L);
        decryptedCount = 268435456 >>> 250 | 268435456 << -250;
        encryptedCount = (1048576 >>> 18 | 1048576 << -18) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Lazily links and caches the call sites of the message methods.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
