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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectionHelper {

    private static int searchMethodAccessFlag;
    private static int fieldAccessFlag;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long cipherKeySeed;
    // Method access configuration
    private static int methodAccessFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int constructorAccessFlag;
    private static int decryptedCacheSize;
    private static int encryptedCacheSize;

    private static int fieldSearchStart;
    private static int searchFieldAccessFlag;
    private static int methodSearchStart = 0 >>> 83 | 0 << -83;
    private static int decryptSeedInt = 0 >>> 232 | 0 << -232;
    private static long decryptSeedLongA = Long.reverse(-742649914290564244L);
    private static long decryptSeedLongB = Long.reverse(4035225266123964416L);
    private static int fieldIndexStart = (0 >>> 68 | 0 << -68) & ~0;
    private static int decryptSeedIntC;
    private static long decryptSeedLongC;

    private static int nameSearchStart;
    private static int decryptSeedIntB = (16777216 >>> 216 | 16777216 << -216) & ~0;
    static {
        searchMethodAccessFlag = 268435456 >>> 220 | 268435456 << -220;
        nameSearchStart = 0 >>> 197 | 0 << ~197 + 1;
        fieldAccessFlag = Integer.reverse(Integer.MIN_VALUE);
        constructorAccessFlag = 33554432 >>> 153 | 33554432 << -153;
        decryptedCacheSize = Integer.reverse(1073741824);
        encryptedCacheSize = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        decryptSeedIntC = -1 >>> 237 | -1 << -237;
        decryptSeedLongC = Long.reverse(-3624953675807681684L);

        fieldSearchStart = 0 >>> 15 | 0 << ~15 + 1;
        searchFieldAccessFlag = 134217728 >>> 59 | 134217728 << ~59 + 1;
        initStringTable();
    }

    /*
     * Strings
     */
    private static void initStringTable() {
        try {
            cipherKeySeed = 3947752855880437167L;
            long k = cipherKeySeed ^ 0xe43cfe596e5b212cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            // Split the key into 8 bytes, most significant byte first
            byte[] buffer = new byte[8];
            buffer[0] = (byte) (k >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                buffer[idx] = (byte) (k << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(buffer)), new IvParameterSpec(new byte[8]));
            //noinspection ConstantValue
            for (int idx = 0; idx < 1; idx++) {
                switch (idx) {
                    case 0:
                        encryptedStrings[0] = StringDecoderK.decode("", (byte) 53, 67);
                        encryptedStrings[1] = CipherErrorMessages.decode("", (byte) 53, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 53, 65);
                        encryptedStrings[1] = StringDecoder152.decode("", (byte) 53, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ConfigStrings.decode("", (byte) 53, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC3.decode("", (byte) 53, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Safely find a method in a class. A null reference will be returned when the method cannot be found.
     *
     * @param clazz the class that contains the method
     * @param name  name of the method to find
     * @param parameterTypes parameter types required by the method
     * @return the method, or null when not found
     */
    @Nullable
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return getDeclaredMethod(clazz, name, parameterTypes);
        } catch (NoSuchMethodException exception) {
            return null;
        }
    }

    /**
     * Get a declared method and force access to it.
     *
     * @param clazz          the class that contains the method
     * @param name           name of the method
     * @param parameterTypes argument list
     * @return a declared method
     * @throws NoSuchMethodException if no such method can be found
     */
    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(methodAccessFlag != 0);
        return method;
    }

    /**
     * Invoke a method safely.
     *
     * @param method method to invoke (can be null)
     * @param args   method arguments
     * @return the return value, or null if anything goes wrong
     */
    public static <T> T invokeSafely(Method method, Object... args) {
        if (method != null) {
            try {
                return invokeMethod(method, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException exception) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Invoke a static method.
     *
     * @param method the method to invoke
     * @param args   arguments to pass to the method
     * @return return value of the method
     * @throws IllegalAccessException on error
     * @throws InvocationTargetException on error
     */
    public static <T> T invokeMethod(Method method, Object... args) throws IllegalAccessException, InvocationTargetException {
        return invokeMethod(method, null, args);
    }

    /**
     * Invoke a non-static method safely.
     *
     * @param method    the method to invoke
     * @param instance  the method's parent instance
     * @param arguments arguments to pass to the method
     * @return return value of the method
     */
    @Nullable
    public static <T> T invokeSafely(Method method, Object instance, Object... arguments) {
        if (method != null) {
            try {
                return invokeMethod(method, instance, arguments);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException exception) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Get a declared field.
     *
     * @param clazz the class to search
     * @param name  name of the field
     * @return the declared field
     * @throws NoSuchFieldException if no such field can be found
     */
    public static Field getDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(fieldAccessFlag != 0);
        return field;
    }

    /**
     * Get a declared constructor with the given parameters.
     *
     * @param clazz          the class to construct
     * @param parameterTypes argument list
     * @return a declared constructor
     * @throws NoSuchMethodException if no such constructor can be found
     */
    public static <T> Constructor<T> getDeclaredConstructor(Class<?> clazz, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor<T> constructor = (Constructor<T>) clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(constructorAccessFlag != 0);
        return constructor;
    }

    /**
     * Safely locate a field in a given class. The first accessible field with one of the supplied names, or null.
     *
     * @param clazz      the class that contains the field
     * @param fieldNames fields to search for
     * @return a declared field, or null if not found
     */
    @Nullable
    public static Field findFirstField(Class<?> clazz, String... fieldNames) {
        if (fieldNames.length == 0) {
            throw new IllegalArgumentException(linkFirstFieldMessage(
                    decryptSeedIntB & decryptSeedIntC, decryptSeedLongC
            ));
        }
        for (int idx = nameSearchStart; idx < fieldNames.length; idx++) {
            String name = fieldNames[idx];
            try {
                return getDeclaredField(clazz, name);
            } catch (NoSuchFieldException exception) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Find a field in a class by its index. Indices are set incrementally, from the top of the class and not inherited.
     *
     * <p>
     * <strong>This method should be avoided</strong>. Field ordering is pseudo-random and the index number cannot be
     * easily determined or affirmed.</p>
     *
     * <p>
     * It will attempt to find a field that matches the <strong>assignableType</strong>. If the Type is null, the
     * accumulator will accept any field.
     * </p>
     *
     * <p>
     * If Object.class is provided as the assignableType, it will only match fields declared as Object.
     * </p>
     *
     * @param clazz          the class to search
     * @param assignableType type to accept - use {@code null} to accept all types
     * @param index          the index of the field to match
     * @return a field matching the requested index (which accepts the type)
     */
    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, @Nullable Class<?> assignableType, int index) {
        if (index < 0) {
            throw new IllegalArgumentException(linkIndexMessage(decryptSeedInt, decryptSeedLongA ^ decryptSeedLongB) + index);
        }
        Field[] declaredFields = clazz.getDeclaredFields();
        if (declaredFields.length > 0) {
            int currentAccumulator = fieldIndexStart;
            for (int idx = fieldSearchStart; idx < declaredFields.length; idx++) {
                Field value = declaredFields[idx];
                if (assignableType != null) {
                    Class<?> type = value.getType();
                    boolean typeMatches;
                    if (assignableType == Object.class) {
                        typeMatches = type == Object.class;
                    } else {
                        typeMatches = type != Object.class && assignableType.isAssignableFrom(type);
                    }
                    if (!typeMatches) {
                        continue;
                    }
                }
                if (currentAccumulator == index) {
                    value.setAccessible(searchFieldAccessFlag != 0);
                    return value;
                }
                currentAccumulator++;
            }
        }
        return null;
    }

    /**
     * Safely locate a constructor in a given class. Null will be returned if not found.
     *
     * @param clazz          the class that contains the constructor
     * @param parameterTypes argument list for the constructor
     * @return a declared constructor, or null if not found
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        try {
            return getDeclaredConstructor(clazz, parameterTypes);
        } catch (NoSuchMethodException | ClassCastException exception) {
            return null;
        }
    }

    /**
     * Find a field in a class by its index. Indices are set incrementally, from the top of the class and not inherited.
     *
     * <p>
     * <strong>This method should be avoided</strong>. Field ordering is pseudo-random and the index number cannot be
     * easily determined or affirmed.</p>
     *
     * <p>
     * Any field type is accepted.
     * </p>
     *
     * @param clazz the class to search
     * @param index the index of the field to match
     * @return a field matching the requested index
     */
    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, int index) {
        return findFieldByIndex(clazz, null, index);
    }

    /**
     * Find the first method that matches the specified signature. Null will be returned if not found.
     *
     * <p>
     * If the <strong>name</strong> or <strong>returnType</strong> is null, it will accept any of the attributes but one
     * must always provide the parameterTypes.
     * </p>
     *
     * @param clazz          the class to search
     * @param name           the name of the method to match (accepts any method name if null is provided)
     * @param returnType     the return type of the method to find (accepts any return type if null is provided)
     * @param parameterTypes the exact parameter types of the method
     * @return the first matching method, or null
     */
    @Nullable
    public static Method findMethodBySignature(Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... parameterTypes) {
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int idx = methodSearchStart; idx < declaredMethods.length; idx++) {
            Method method = declaredMethods[idx];
            if (name != null && !method.getName().equals(name)) {
                continue;
            }
            if (returnType != null && !method.getReturnType().equals(returnType)) {
                continue;
            }
            if (!Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                continue;
            }
            method.setAccessible(searchMethodAccessFlag != 0);
            return method;
        }
        return null;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ReflectionHelper.class,
                    new String(new byte[]{ 'a' }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderG.decode("", (byte) 32, 67), ReflectionHelper.class.getClassLoader())
            ).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderE2.decode("", (byte) 32, 69) + name + ErrorMessageDecoder.decode("", (byte) 32, 70) + type.toString(), exception);
        }
    }

    /**
     * Invoke a method on the given instance.
     *
     * @param method    the method to invoke
     * @param self      the method's parent instance
     * @param arguments arguments to pass to the method
     * @param <T>       return value type of the method
     * @throws IllegalAccessException on error
     * @throws InvocationTargetException on error
     */
    public static <T> T invokeMethod(Method method, Object self, Object... arguments) throws IllegalAccessException, InvocationTargetException {
        return (T) method.invoke(self, arguments);
    }

    // Resolved by name in bootstrap
    private static String a(int index, long seedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seedKey ^ 0x1cL ^ 0xe43cfe596e5b212cL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
            } catch (Exception exception) {
                throw new RuntimeException(ConfigStrings.decodeMessage("", (byte) 60, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static String linkFirstFieldMessage(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignatureType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkIndexMessage(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignatureType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ReflectionHelper.class, "", bootstrapType());
                cached = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSignatureType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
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
