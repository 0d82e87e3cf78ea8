package com.prisarel.antibot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class ComponentEncoder implements PacketWriter {
    private static long accessErrorKey;
    private static int treeArgCount = Integer.reverse(Integer.MIN_VALUE);
    private static int serializeArgCount;
    private static long stringKeySeed;
    private static int accessErrorSuffixMask;
    private static int serializeMethodParamSlot;
    private static long treeErrorKey;
    private static long serializeMethodNameMask;
    private static int missingGsonIndex;
    private static long serializeErrorKey;
    private static long serializeMethodNameKey;
    private static int treeMethodParamCount;
    private static int accessErrorIndex;
    private static long serializeErrorMask;
    private static int accessErrorSuffixIndex;
    private static final Method serializeMethod;
    private static Gson gson;
    private static String[] encodedStrings;
    private static long accessErrorSuffixKey;
    private static long missingGsonKey;
    private static long treeMethodNameKey;
    private static int decodedStringCount;
    private static int treeMethodParamSlot;
    private static int serializeMethodNameIndex;
    private static int encodedStringCount;
    private static long treeErrorMask;
    private static int gsonFieldIndex;
    private static String[] decodedStrings;
    private static int treeArgSlot = 0 >>> 218 | 0 << -218;
    private static int treeErrorIndex = Integer.reverse(0);
    private static int treeMethodNameIndex;
    private static final Method toJsonTreeMethod;
    private static int serializeArgSlot;
    private static int serializeErrorIndex;
    private static int serializeMethodParamCount;
    private static int accessErrorMask;

    @Override
    public void writeTo(ByteBuf buf, ProtocolVersion2 protocolVersion, String message) {
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        if (protocolVersion.isAtLeast(ProtocolVersion2.NBT_COMPONENTS)) {
            JsonElement jsonTree = toJsonTree(component);
            VarIntWriter.writeNbt(buf, NbtJsonConverter.fromJson(jsonTree), null);
        } else {
            String json = toJson(component);
            VarIntWriter.writeString(buf, json);
        }
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion2 protocolVersion, String message) {
        String json = toJson(new TextComponent(TextComponent.fromLegacyText(message)));
        VarIntWriter.writeString(buf, json);
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x25L ^ 0xb5d09dd5716c1452L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exc) {
                throw new RuntimeException(StringDecoderG.decode("", (byte) 39, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (derivedKey << (b * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ComponentEncoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder01.unscramble("", (byte) 49, 67), ComponentEncoder.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA.decipher("", (byte) 49, 69) + str + StringDecoder17.unscramble("", (byte) 49, 67) + methodType.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            stringKeySeed = 7503786282033284120L;
            long key = stringKeySeed ^ 0xb5d09dd5716c1452L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (key << (b * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int chunkCount = 1;
            for (int chunk = 0; chunk < chunkCount; chunk++) {
                switch (chunk) {
                    case 0:
                        encodedStrings[0] = EncodedTextStore.decode("", (byte) 7, 68);
                        encodedStrings[1] = EncodedTextVault.unwrap("", (byte) 7, 70);
                        encodedStrings[2] = EncodedTextPool.unscramble("", (byte) 7, 67);
                        encodedStrings[3] = StringDecoder17.unwrap("", (byte) 7, 70);
                        encodedStrings[4] = EncodedTextCache.decode("", (byte) 7, 68);
                        encodedStrings[5] = EncodedTextTable.unscramble("", (byte) 7, 67);
                        encodedStrings[6] = EncodedTextBank.unmask("", (byte) 7, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.unwrap("", (byte) 7, 70);
                        encodedStrings[1] = EncodedTextArchive.decode("", (byte) 7, 68);
                        encodedStrings[2] = EncodedTextRegistry.unmask("", (byte) 7, 66);
                        encodedStrings[3] = EncodedTextHolder.decipher("", (byte) 7, 69);
                        encodedStrings[4] = EncodedTextDepot.decode("", (byte) 7, 68);
                        encodedStrings[5] = EncodedTextArchive.decipher("", (byte) 7, 69);
                        encodedStrings[6] = StringDecoder01.decipher("", (byte) 7, 69);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedTextPool.unmask("", (byte) 7, 66);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedTextSupply.unmask("", (byte) 7, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String toJson(TextComponent textComponent) {
        try {
            String val;
            if (serializeMethod != null) {
                Method method = serializeMethod;
                Object[] args = new Object[serializeArgCount];
                args[serializeArgSlot] = textComponent;
                val = (String) Reflections.invokeStatic(method, args);
            } else {
                val = gson.toJson(textComponent);
            }
            return val;
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(decryptSite5(serializeErrorIndex, serializeErrorKey ^ serializeErrorMask), e);
        }
    }

    private static JsonElement toJsonTree(TextComponent textComponent) {
        try {
            JsonElement val;
            if (toJsonTreeMethod != null) {
                Method method = toJsonTreeMethod;
                Object[] args = new Object[treeArgCount];
                args[treeArgSlot] = textComponent;
                val = (JsonElement) Reflections.invokeStatic(method, args);
            } else {
                val = gson.toJsonTree(textComponent);
            }
            return val;
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(decryptSite6(treeErrorIndex, treeErrorKey ^ treeErrorMask), e);
        }
    }

    static {
        treeErrorKey = Long.reverse(1738619012431168534L);
        treeErrorMask = Long.reverse(-6629298651489370112L);
        serializeArgCount = Integer.reverse(Integer.MIN_VALUE);
        serializeArgSlot = 0 >>> 134 | 0 << -134;
        serializeErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        serializeErrorKey = Long.reverse(1738619012431168534L);
        serializeErrorMask = Long.reverse(-6629298651489370112L);
        decodedStringCount = Integer.reverse(-536870912);
        encodedStringCount = 56 >>> 227 | 56 << -227;
        treeMethodNameIndex = (8388608 >>> 214 | 8388608 << -214) & ~0;
        treeMethodNameKey = Long.reverse(-4890679639058201578L);
        treeMethodParamCount = 2048 >>> 43 | 2048 << -43;
        treeMethodParamSlot = Integer.reverse(0);
        serializeMethodNameIndex = (12582912 >>> 246 | 12582912 << ~246 + 1) & ~0;
        serializeMethodNameKey = Long.reverse(1738619012431168534L);
        serializeMethodNameMask = Long.reverse(-6629298651489370112L);
        serializeMethodParamCount = 1048576 >>> 244 | 1048576 << ~244 + 1;
        serializeMethodParamSlot = Integer.reverse(0);
        gsonFieldIndex = 0 >>> 225 | 0 << -225;
        accessErrorIndex = 131072 >>> 111 | 131072 << -111;
        accessErrorMask = Integer.reverse(-1);
        accessErrorKey = Long.reverse(-4890679639058201578L);
        accessErrorSuffixIndex = 80 >>> 100 | 80 << ~100 + 1;
        accessErrorSuffixMask = (-1 >>> 53 | -1 << ~53 + 1) & ~0;
        accessErrorSuffixKey = Long.reverse(-4890679639058201578L);
        missingGsonIndex = 3 >>> 159 | 3 << -159;
        missingGsonKey = Long.reverse(-4890679639058201578L);
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStrings();
        Class<?> serializerClass = ComponentSerializer.class;
        String treeMethodName = decryptSite0(treeMethodNameIndex, treeMethodNameKey);
        Class<?>[] treeMethodParams = new Class[treeMethodParamCount];
        treeMethodParams[treeMethodParamSlot] = BaseComponent.class;
        toJsonTreeMethod = Reflections.findMethod(serializerClass, treeMethodName, treeMethodParams);
        Class<?> serializerClass2 = ComponentSerializer.class;
        String serializeMethodName = decryptSite1(serializeMethodNameIndex,
                serializeMethodNameKey ^ serializeMethodNameMask);
        Class<?>[] serializeMethodParams = new Class[serializeMethodParamCount];
        serializeMethodParams[serializeMethodParamSlot] = BaseComponent.class;
        serializeMethod = Reflections.findMethod(serializerClass2, serializeMethodName, serializeMethodParams);
        Field field = Reflections.findField(ComponentSerializer.class, Gson.class, gsonFieldIndex);
        // Without both serializer methods, fall back to the serializer's own Gson instance.
        if (toJsonTreeMethod != null && serializeMethod != null) {
            gson = null;
        } else {
            if (field == null) {
                throw new RuntimeException(decryptSite2(missingGsonIndex, missingGsonKey));
            }
            try {
                gson = (Gson) field.get(null);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(decryptSite3(accessErrorIndex & accessErrorMask, accessErrorKey)
                        + ComponentSerializer.class.getCanonicalName()
                        + decryptSite4(accessErrorSuffixIndex & accessErrorSuffixMask, accessErrorSuffixKey), e);
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ComponentEncoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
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
