package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectionUtil {
    private static final boolean methodAccessible = Integer.reverse(0x80000000) != 0;
    private static final boolean fieldAccessible = Integer.reverse(0x80000000) != 0;
    private static final boolean constructorAccessible = Integer.reverse(0x80000000) != 0;
    private static final boolean searchMethodAccessible = Integer.reverse(0x80000000) != 0;
    private static final boolean fieldIndexAccessible = (16384 >>> 14 | 16384 << ~14 + 1) != 0;
    private static final int methodLoopStart = (0 >>> 252 | 0 << ~ 252 + 1) & ~0;
    private static String[] decryptedCache;
    private static final int fieldLoopStart = (0 >>> 146 | 0 << -146) & ~0;
    private static String[] encryptedStrings;
    private static final int fieldIndexStart = Integer.reverse(0);
    private static final int nameLoopStart = (0 >>> 39 | 0 << ~39 + 1) & ~0;
    private static final int indexMessageId = Integer.reverse(0);
    private static final long indexMessageKey = Long.reverse(7150698850649953424L);
    private static final long indexMessageMask = Long.reverse(864691128455135232L);
    private static final int namesMessageId = Integer.reverse(0x80000000);
    private static final long namesMessageKey = Long.reverse(8015389979105088656L);
    private static long cipherKey;
    private static int stringTableSize;
    private static int cacheSize;

    public ReflectionUtil() {
    }

    public static <T> T invokeQuietly(Method method, Object... params) {
        if (method != null) {
            try {
                return invokeMethod(method, params);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            }
        }

        return null;
    }

    @Nullable
    public static <T> T invokeQuietly(Method method, Object object, Object... params) {
        if (method != null) {
            try {
                return invokeMethod(method, object, params);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            }
        }

        return null;
    }

    // Looked up by name from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 48;
        key ^= 0x87ecc0cbd5d746c9L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CryptoMessages.decode("", (byte) 65, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    public static Method getAccessibleMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(methodAccessible);
        return method;
    }

    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        try {
            return getAccessibleConstructor(clazz, parameterTypes);
        } catch (NoSuchMethodException | ClassCastException e) {
            return null;
        }
    }

    @Nullable
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return getAccessibleMethod(clazz, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, int index) {
        return findFieldByIndex(clazz, null, index);
    }

    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, @Nullable Class<?> type, int index) {
        if (index < 0) {
            throw new IllegalArgumentException(indexErrorText(indexMessageId, indexMessageKey ^ indexMessageMask) + index);
        } else {
            Field[] fields = clazz.getDeclaredFields();
            if (fields.length > 0) {
                int currIndex = fieldIndexStart;
                Field[] candidates = fields;
                int count = fields.length;

                for (int fieldIndex = fieldLoopStart; fieldIndex < count; ++fieldIndex) {
                    Field field = candidates[fieldIndex];
                    if (type == null) {
                        if (currIndex == index) {
                            field.setAccessible(fieldIndexAccessible);
                            return field;
                        }

                        ++currIndex;
                    } else {
                        Class<?> fieldType = field.getType();
                        if (type == Object.class) {
                            if (fieldType != Object.class) {
                                continue;
                            }
                        } else if (fieldType == Object.class || !type.isAssignableFrom(fieldType)) {
                            continue;
                        }

                        if (currIndex == index) {
                            field.setAccessible(fieldIndexAccessible);
                            return field;
                        }

                        ++currIndex;
                    }
                }
            }

            return null;
        }
    }

    @Nullable
    public static Field findField(Class<?> clazz, String... names) {
        if (names.length == 0) {
            throw new IllegalArgumentException(namesErrorText(namesMessageId, namesMessageKey));
        } else {
            String[] candidates = names;
            int count = names.length;

            for (int nameIndex = nameLoopStart; nameIndex < count; ++nameIndex) {
                String name = candidates[nameIndex];

                try {
                    return getAccessibleField(clazz, name);
                } catch (NoSuchFieldException e) {
                }
            }

            return null;
        }
    }

    public static <T> Constructor<T> getAccessibleConstructor(Class<?> clazz, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(constructorAccessible);
        return (Constructor<T>) constructor;
    }

    @Nullable
    public static Method findMethodBySignature(Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... parameterTypes) {
        Method[] methods = clazz.getDeclaredMethods();

        int i;
        for(i = methodLoopStart; i < methods.length; ++i) {
            Method method = methods[i];
            if ((name == null || method.getName().equals(name)) && (returnType == null || method.getReturnType().equals(returnType)) && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                method.setAccessible(searchMethodAccessible);
                return method;
            }
        }

        return null;
    }

    public static <T> T invokeMethod(Method method, Object object, Object... params) throws IllegalAccessException, InvocationTargetException {
        return (T) method.invoke(object, params);
    }

    public static <T> T invokeMethod(Method method, Object... params) throws IllegalAccessException, InvocationTargetException {
        return invokeMethod(method, null, params);
    }

    public static Field getAccessibleField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(fieldAccessible);
        return field;
    }

    static {
        cacheSize = Integer.reverse(1073741824);
        stringTableSize = 32 >>> 132 | 32 << -132;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initStringTable();
    }

    private static void initStringTable() {
        try {
            cipherKey = 660642798185626822L;
            long mixedKey = cipherKey ^ 0x87ecc0cbd5d746c9L;
            Cipher activeCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes;
            keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (mixedKey >>> 56));
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (mixedKey << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            activeCipher.init(2, secretKey, ivSpec);

            int readyCiphers = 0, totalCiphers = 1;
            while (readyCiphers < totalCiphers) {
                switch (readyCiphers) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[1] = PackedStrings.decode("", (byte) 76, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringPool.decode("", (byte) 76, 68);
                        encryptedStrings[1] = ScrambledStrings.decode("", (byte) 76, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = HiddenStrings.decode("", (byte) 76, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = MaskedStrings.decode("", (byte) 76, 66);
                        break;
                }

                ++readyCiphers;
            }

            return;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrapSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Class<?> target = ReflectionUtil.class;
            String lookup = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType format = MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 122, 66), target.getClassLoader());
            MethodHandle joiner = caller.findStatic(target, lookup, format);
            return new MutableCallSite(joiner.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageMessages.decode("", (byte) 122, 70) + name + StringPool.decodeMessage("", (byte) 122, 70) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String indexErrorText(int id, long serial) {
        CallSiteCache cache = (CallSiteCache)CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                CallSite site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
                cache = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite)cache.get()).getTarget().invokeExact(id, serial);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String namesErrorText(int id, long serial) {
        CallSiteCache cache = (CallSiteCache)CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                CallSite site = (CallSite) CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
                cache = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite)cache.get()).getTarget().invokeExact(id, serial);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = (CallSiteCache)CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ReflectionUtil.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle)cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType messageType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static final class CallSiteCache {
        private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
        private final Object value;
        private final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static ReflectionUtil.CallSiteCache keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new ReflectionUtil.CallSiteCache(value, error));
            return (ReflectionUtil.CallSiteCache)cells.get(id);
        }

        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }

            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
