/*
 * Reflection helpers that find declared fields, methods and constructors, mark them accessible and
 * invoke methods. The find and `invokeQuietly` helpers return null instead of throwing on a miss.
 * The accessibility flags are static ints set in the static block and tested against zero.
 * `findFieldByIndex` and `findFirstField` build their error messages through `decryptViaSite` and
 * `decryptViaSiteAlt`. Those link a call site lazily through `bootstrapHandle`, with the result
 * cached in `CallSiteCell`. The call-site target decrypts entries of `encryptedStrings`, which
 * `initEncryptedStrings` fills when the class loads.
 */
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

    /**
     * Only fields declared directly on `declaringClass` are found, not inherited ones.
     * `fieldAccessibleFlag` evaluates to 1, so `setAccessible(true)` is requested.
     */
    public static Field findField(Class<?> declaringClass, String fieldName) throws NoSuchFieldException {
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(fieldAccessibleFlag != 0);
        return field;
    }

    /**
     * Matches only methods declared on `clazz` with exactly these parameter types, and returns
     * null rather than throwing `NoSuchMethodException`.
     */
    @Nullable
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        try {
            return getDeclaredMethodAccessible(clazz, methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Passes a null receiver, so `m` must be static; `Method.invoke` throws `NullPointerException`
     * for an instance method with no receiver.
     */
    public static <T> T invokeStatic(Method m, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return invokeMethod(m, null, args);
    }

    /**
     * A null `m` returns null, and so do swallowed reflective failures, so a method that itself
     * returns null can't be told apart from a failed call.
     */
    public static <T> T invokeQuietly(Method m, Object... args) {
        if (m != null) {
            try {
                return invokeStatic(m, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException ignored) {
            }
        }
        return null;
    }

    /**
     * Same as the static variant, but `instance` is passed as the receiver for an instance method.
     */
    @Nullable
    public static <T> T invokeQuietly(Method m, Object instance, Object... args) {
        if (m != null) {
            try {
                return invokeMethod(m, instance, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException ignored) {
            }
        }
        return null;
    }

    private static int methodLoopStart = Integer.reverse(0);

    private static int zeroIndex;

    /**
     * `Integer.reverse` moves the sign bit (bit 31) of `MIN_VALUE` to bit 0, giving 1, so matched
     * methods are made accessible.
     */
    private static int matchedMethodAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Used only as the second argument to `decryptViaSiteAlt` for the negative-index message in
     * `findFieldByIndex`.
     */
    private static long seedLong = Long.reverse(-8162945078796775797L);

    /**
     * Rotating zero yields zero, and that is the index `findFieldByIndex` passes to
     * `decryptViaSiteAlt`.
     */
    private static int zeroValue = 0 >>> 145 | 0 << ~145 + 1;

    /**
     * A null `name` or a null `returnType` matches any method. The method returned is the first
     * match in `getDeclaredMethods` order, which the platform does not promise to be stable.
     */
    @Nullable
    public static Method findMethodByReturnType(
            Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... argument) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (name == null || method.getName().equals(name)) {
                if (returnType == null || method.getReturnType().equals(returnType)) {
                    // The parameter types must match exactly and in order. An empty `argument`
                    // matches only no-argument methods, and subtypes do not match.
                    if (Arrays.equals(method.getParameterTypes(), argument)) {
                        method.setAccessible(matchedMethodAccessibleFlag != 0);
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static int methodAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Holds Base64 text, index for index in parallel with `decryptedStrings`; both arrays have 2
     * slots.
     */
    private static String[] encryptedStrings;

    private static int lookupIndex;

    private static long keyLongJ;

    private static int encryptedStringCount;

    private static long keySeed;

    /**
     * A lazy cache filled by `a`, where a null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static int decryptIndex;

    private static long keyLongK;

    private static int zeroIndex2;

    private static int fieldIndexBase;

    static {
        fieldIndexBase = Integer.reverse(0);
        zeroIndex2 = Integer.reverse(0);
        // Shift distances use only the low 5 bits. Here `16384` is 2^14, `>>> 174` shifts by 14 to
        // give 1, and `<< -174` shifts by 18, which overflows 2^32 to 0. The result is 1, used as
        // the accessibility flag in `findFieldByIndex`.
        lookupIndex = (16384 >>> 174 | 16384 << -174) & ~0;
        // `128 >>> 167` shifts by 7 to give 1, and the left shift by 25 overflows to 0. The result
        // is index 1, which is within the 2-slot arrays.
        decryptIndex = (128 >>> 167 | 128 << ~167 + 1) & ~0;
        keyLongJ = Long.reverse(4519191471878540939L);
        keyLongK = Long.reverse(-5764607523034234880L);
        zeroIndex = (0 >>> 230 | 0 << -230) & ~0;
        // `44 & 31` is 12, and `4096 >>> 12` is 1, while the left shift by 20 overflows to 0. So
        // fields are made accessible.
        fieldAccessibleFlag = (4096 >>> 44 | 4096 << -44);
        constructorAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
        // Reversing 2^30 (bit 30) gives 2^1, so `decryptedStrings` has 2 slots.
        decryptedStringCount = Integer.reverse(1073741824);
        // `4 >>> 1` is 2 and `4 << 31` overflows to 0, giving 2 slots, the same as
        // `decryptedStrings`.
        encryptedStringCount = (4 >>> 225 | 4 << -225) & ~0;
        decryptedStrings = new String[ReflectionUtil.decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
    }

    // looked up by name from createCallSite; decrypts and caches the string at the given index
    private static String a(int index, long keyb)
    throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // `keyb` is mixed with two constants to form the 64-bit key material that the 8 key bytes
        // below are cut from.
        long keyPart2 = keyb ^ 0xdL ^ 0x3fa9a2d310171bb2L;
        // Each index is decrypted at most once per stored entry; later calls return the cached
        // string. `index` must be 0 or 1, or the array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A failure to obtain the cipher or key factory surfaces as a `RuntimeException`
                // whose message is decoded text, with no cause attached.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 22, 66));
            }
            // The bytes are big-endian. Element 0 is the top byte via `>>> 56`, and element 1
            // first shifts left 8 to drop the top byte, then takes the next one, and so on down to
            // the lowest byte.
            DESKeySpec keySpec = new DESKeySpec(new byte[] {(byte) (keyPart2 >>> 56),
                    (byte) (keyPart2 << 8 >>> 56),
                    (byte) (keyPart2 << 16 >>> 56),
                    (byte) (keyPart2 << 24 >>> 56),
                    (byte) (keyPart2 << 32 >>> 56),
                    (byte) (keyPart2 << 40 >>> 56),
                    (byte) (keyPart2 << 48 >>> 56),
                    (byte) (keyPart2 << 56 >>> 56),});
            IvParameterSpec IV = new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
            SecretKey key = factory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, IV);
            // The stored text is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            byte[] result = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decryptedStrings[index] = new String(result, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Like `findMethod`, but a missing method throws `NoSuchMethodException` instead of returning
     * null.
     */
    public static Method getDeclaredMethodAccessible(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(methodAccessibleFlag != 0);
        return method;
    }

    /**
     * The cast to `T` is erased, so a wrong `T` shows up as a `ClassCastException` where the
     * caller assigns the result, not inside this method.
     */
    public static <T> T invokeMethod(Method m, Object instance, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return (T) m.invoke(instance, args);
    }

    /**
     * Derives the key from `keySeed` the same way `a` does. Any checked failure is rethrown
     * unchanged through `rethrowUnchecked`.
     */
    private static void initEncryptedStrings() {
        keySeed = -3354668745235174020L;

        long keyPart2 = keySeed ^ 0x3fa9a2d310171bb2L;
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            DESKeySpec keySpec = new DESKeySpec(new byte[]{(byte) (keyPart2 >>> 56),
                    (byte) (keyPart2 << 8 >>> 56),
                    (byte) (keyPart2 << 16 >>> 56),
                    (byte) (keyPart2 << 24 >>> 56),
                    (byte) (keyPart2 << 32 >>> 56),
                    (byte) (keyPart2 << 40 >>> 56),
                    (byte) (keyPart2 << 48 >>> 56),
                    (byte) (keyPart2 << 56 >>> 56),});
            IvParameterSpec IV = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            SecretKey key = factory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, IV);
        } catch (Throwable odd$throwable) {
            throw rethrowUnchecked(odd$throwable);
        }
        // With a count of 1 the loop runs only `i = 0`, so case 0 fills both slots of
        // `encryptedStrings`.
        int stringCount = 1;
        for (int i = 0; i < stringCount; i++) {
            switch (i) {
                case 0:
                    encryptedStrings[0] = IndexErrorText.decode("", (byte) 8, 68);
                    encryptedStrings[1] = FieldNamesErrorText.decode("", (byte) 8, 66);
                    break;
                case 1:
                    encryptedStrings[0] = AltIndexErrorText.decode("", (byte) 8, 66);
                    encryptedStrings[1] = AltFieldNamesErrorText.decode("", (byte) 8, 70);
                    break;
                case 2:
                    encryptedStrings[0] = SpareIndexErrorText.decode("", (byte) 8, 69);
                    break;
                case 4:
                    encryptedStrings[0] = ReserveIndexErrorText.decode("", (byte) 8, 66);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null when no declared constructor has exactly these parameter types.
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        try {
            return getDeclaredConstructorAccessible(clazz, parameterTypes);
        } catch (NoSuchMethodException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Has the bootstrap shape of `bootstrapType`. It resolves a descriptor against this class's
     * loader, finds a static method of this class through `caller`, and adapts it with `asType` to
     * the requested `type`. Any failure, including an `asType` mismatch, becomes a
     * `RuntimeException` naming `name` and `type`. The `MutableCallSite` allows the target to be
     * replaced later.
     */
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodType realType = MethodType.fromMethodDescriptorString(
                    DecryptDescriptorText.decode("", (byte) 98, 70), ReflectionUtil.class.getClassLoader());
            MethodHandle concreteHandle = caller.findStatic(ReflectionUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), realType);
            MethodHandle adaptedHandle = concreteHandle.asType(type);

            return new MutableCallSite(adaptedHandle);
        } catch (Exception ex) {
            throw new RuntimeException(
                    CallSiteErrorPrefix.decode("", (byte) 98, 67) + name + CallSiteErrorInfix.decode("", (byte) 98, 69) + type.toString(), ex);
        }
    }

    private static int constructorAccessibleFlag;

    /**
     * Counts, from zero, only the declared fields that pass the type filter, and returns the one
     * at position `index`. For example, with fields `String a`, `int b` and `String c`, a
     * `fieldType` of `String` and an `index` of 1 return `c`. Order follows `getDeclaredFields`,
     * and null means too few fields matched.
     */
    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, @Nullable Class<?> fieldType, int index) {
        if (index < 0) {
            throw new IllegalArgumentException(decryptViaSiteAlt(zeroValue, seedLong) + index);
        }

        Field[] fields = clazz.getDeclaredFields();
        if (fields.length > 0) {
            int counter = fieldIndexBase;
            for (Field field : fields) {
                if (fieldType != null) {
                    Class<?> declaredType = field.getType();
                    // `Object.class` matches only fields declared exactly as `Object`. Any other
                    // `fieldType` matches assignable types but skips `Object`-typed fields, which
                    // would otherwise match every reference filter.
                    if (fieldType == Object.class) {
                        if (declaredType != Object.class) {
                            continue;
                        }
                    } else if (declaredType == Object.class || !fieldType.isAssignableFrom(declaredType)) {
                        continue;
                    }
                }
                if (counter == index) {
                    field.setAccessible(lookupIndex != 0);
                    return field;
                }
                counter++;
            }
        }
        return null;
    }

    /**
     * A per-slot cache holding either a linked value or the `LinkageError` from linking it. Slot 0
     * serves `decryptViaSite`, slot 1 `bootstrapHandle`, and slot 2 `decryptViaSiteAlt`.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        private final Object value;
        private final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` makes the first writer win, and a losing racer gets the winner's cell. A
         * cached failure is kept as well, so later calls rethrow the same error without retrying.
         */
        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It checks that the result is a
         * `CallSite` whose target type equals `arguments[2]`. Errors pass through, and any other
         * throwable is wrapped in `BootstrapMethodError`.
         */
        static Object site(MethodHandle bootstrapMethod, Object... arguments) {
            Object callSite;
            try {
                callSite = bootstrapMethod.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

            return callSite;
        }

        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            Object constantValue;
            try {
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                constantValue = bootstrapMethod.invokeWithArguments(arguments);
                constantValue = MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(constantValue);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

            return constantValue;
        }

        /**
         * Turns a reflective exception into a `LinkageError`. An existing `LinkageError` cause is
         * returned as is; otherwise the error is `IllegalAccessError`, `NoSuchMethodError`,
         * `NoSuchFieldError` or `IncompatibleClassChangeError`. For example, a
         * `NoSuchMethodException` with no cause becomes a `NoSuchMethodError` caused by that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException linkedException) {
            if (linkedException.getCause() instanceof LinkageError) {
                return (LinkageError) linkedException.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(linkedException.getMessage());
            if (linkedException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(linkedException.getMessage());
            }
            if (linkedException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(linkedException.getMessage());
            }
            if (linkedException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(linkedException.getMessage());
            }
            linkageError.initCause(linkedException.getCause() == null ? linkedException : linkedException.getCause());

            return linkageError;
        }

        /**
         * Throws `throwable` unchecked. The declared return type lets callers write `throw
         * pass(t)` so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Tries the names in order and returns the first declared field found, or null if none exists.
     * An empty name list throws `IllegalArgumentException`.
     */
    @Nullable
    public static Field findFirstField(Class<?> type, String... fieldNames) {
        if (fieldNames.length == 0) {
            throw new IllegalArgumentException(decryptViaSite(decryptIndex, keyLongJ ^ keyLongK));
        }

        for (String fieldName : fieldNames) {
            try {
                return findField(type, fieldName);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Declared without an initializer, so the value assigned in the static block is kept.
     */
    private static int fieldAccessibleFlag;

    /**
     * Links the call site on first use through `bootstrapHandle` and caches it in slot 0. A
     * linkage failure is cached too and rethrown on every later call.
     */
    private static String decryptViaSite(int index, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(ReflectionUtil.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        ReflectionUtil.decryptType());
                cell = CallSiteCell.keep(0, site, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` needs the exact (int, long) to String type. `site` already checked
            // that the target has `decryptType`, and the `String` cast keeps the call's type
            // exact.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Resolves a static bootstrap of `bootstrapType` on this class once and caches it in slot 1. A
     * `ReflectiveOperationException` is stored through `failure` as the matching `LinkageError`.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ReflectionUtil.class,
                        "", ReflectionUtil.bootstrapType());
                cell = CallSiteCell.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape, the same as the `createCallSite`
     * signature.
     */
    private static MethodType bootstrapType() {
        MethodType methodType = MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});

        return methodType;
    }

    /**
     * The (int, long) to String shape, matching the parameter and return types of `a`.
     */
    private static MethodType decryptType() {
        MethodType methodType = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});

        return methodType;
    }

    /**
     * Identical to `decryptViaSite` but cached in slot 2, so it has a call site and link-failure
     * state of its own.
     */
    private static String decryptViaSiteAlt(int index, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(ReflectionUtil.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        ReflectionUtil.decryptType());
                cell = CallSiteCell.keep(2, site, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * With no type filter, `index` counts every declared field.
     */
    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, int index) {
        return findFieldByIndex(clazz, null, index);
    }

    /**
     * The cast to `Constructor<T>` is unchecked, and `constructorAccessibleFlag` is 1 from the
     * static block, so the constructor is made accessible.
     */
    public static <T> Constructor<T> getDeclaredConstructorAccessible(Class<?> clazz, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Constructor<T> constructor = (Constructor<T>) clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(constructorAccessibleFlag != 0);
        return constructor;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Declared without an initializer, so the 2 set in the static block survives to size
     * `decryptedStrings`.
     */
    private static int decryptedStringCount;

}
