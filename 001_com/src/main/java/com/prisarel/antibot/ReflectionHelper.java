/*
 * Wraps Java reflection lookups for fields, methods and constructors, setting accessibility from
 * static int flags that the static initializer fills, plus quiet variants that return null instead
 * of throwing. Error messages for bad arguments come from a two-entry string table that is
 * decrypted lazily with a DES key and cached per index. Decryption is reached through a call site
 * that a bootstrap method links to method a, and LinkageCache keeps each linked site or its
 * linkage error in one of three cells so linking runs once. The static initializer must size both
 * string tables before initEncryptedStrings fills them.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectionHelper {
    /**
     * Cache of plain-text strings, one slot per encrypted entry; a slot stays null until a
     * decrypts that index.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text of each encrypted string, filled once by initEncryptedStrings during class
     * initialization.
     */
    private static String[] encryptedStrings;
    private static int methodStartIndex;
    private static int searchAccessible;
    private static int siteIndex;
    private static long keySeed;
    private static long keyMaskA;
    private static long keyMaskB;
    private static int fieldIndexStart;
    /**
     * Integer.reverse moves the lone top bit to bit 0, so this is 1 and getDeclaredMethod always
     * calls setAccessible(true).
     */
    private static int declaredAccessible = Integer.reverse(0x80000000);
    private static int fieldStartIndex;
    private static int fieldAccessible;
    private static int indexBase;
    private static int indexMask;
    private static long siteKey;
    private static int fieldNameStartIndex;
    private static int namedFieldAccessible;
    private static int constructorAccessible;
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * Returns the desiredIndex-th declared field that passes the type filter, counted in the order
     * getDeclaredFields returns, which the platform does not specify. A null type matches every
     * field, Object.class matches only fields declared exactly as Object, and any other type
     * matches fields assignable to it but never Object-typed ones. With fields Object a, Integer
     * b, Long c and type Number, index 0 gives b and index 1 gives c; a missing match returns null
     * and a negative index throws.
     */
    @Nullable
    public static Field findFieldByIndexAndType(Class<?> target, @Nullable Class<?> type, int desiredIndex) {
        if (desiredIndex < 0) {
            throw new IllegalArgumentException(linkedDecryptA(
                    siteIndex,
                    keyMaskA ^ keyMaskB
            ) + desiredIndex);
        }
        Field[] fields = target.getDeclaredFields();
        if (fields.length > 0) {
            // The counter starts at fieldIndexStart, which the static initializer sets to 0, so
            // desiredIndex is zero-based.
            int count = fieldIndexStart;
            for (Field field : fields) {
                if (type == null || (type == Object.class ? (field.getType() == Object.class) : (field.getType() != Object.class && type.isAssignableFrom(field.getType())))) {
                    if (count == desiredIndex) {
                        field.setAccessible(fieldAccessible != 0);
                        return field;
                    }
                    count++;
                }
            }
        }
        return null;
    }
    /**
     * The cast to T is unchecked and erased, so a wrong result type only fails where the caller
     * assigns it.
     */
    public static <T> T invokeMethod(Method method, Object object, Object... arguments) throws IllegalAccessException, InvocationTargetException {
        return (T)method.invoke(object, arguments);
    }
    /**
     * Returns the first declared method, not inherited ones, whose parameter types equal the given
     * ones exactly; a null name or return type matches any. Because Arrays.equals compares the
     * classes themselves, a method taking Object is not found when String is asked for.
     */
    @Nullable
    public static Method findMethod(Class<?> target, @Nullable String name, @Nullable Class<?> returnType, Class<?>... parameterTypes) {
        for (Method m : target.getDeclaredMethods()) {
            if ((name == null || m.getName().equals(name))
                    && (returnType == null || m.getReturnType().equals(returnType))
                    && Arrays.equals(m.getParameterTypes(), parameterTypes)) {
                m.setAccessible(searchAccessible != 0);
                return m;
            }
        }
        return null;
    }
    /**
     * Looks only at fields declared on target itself, and throws NoSuchFieldException rather than
     * returning null.
     */
    public static Field findField(Class<?> target, String name) throws NoSuchFieldException {
        Field field = target.getDeclaredField(name);
        field.setAccessible(namedFieldAccessible != 0);
        return field;
    }
    public static Method getDeclaredMethod(Class<?> target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = target.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(declaredAccessible != 0);
        return method;
    }
    /**
     * Returns null for a null method or when the invocation or access fails; other runtime
     * exceptions from Method.invoke, such as IllegalArgumentException for wrong arguments, still
     * propagate.
     */
    public static <T> T invokeQuietly(Method method, Object... arguments) {
        try {
            return method != null ? invokeStatic(method, arguments) : null;
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }
    /**
     * Same as invokeQuietly but on a given receiver, so an instance method can be called; a null
     * method short-circuits to null before any invocation.
     */
    @Nullable
    public static <T> T invokeQuietlyOn(Method method, Object object, Object... arguments) {
        try {
            return method != null ? invokeMethod(method, object, arguments) : null;
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }
    /**
     * Passing a null receiver works only for static methods; an instance method makes
     * Method.invoke throw.
     */
    public static <T> T invokeStatic(Method method, Object... arguments) throws IllegalAccessException, InvocationTargetException {
        return invokeMethod(method, null, arguments);
    }
    @Nullable
    public static Method findMethodOrNull(Class<?> target, String name, Class<?>... parameterTypes) {
        try {
            return getDeclaredMethod(target, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
    /**
     * constructorAccessible works out to 1, since a shift distance of 160 is masked to 0, so the
     * constructor is made accessible before it is returned.
     */
    public static <T> Constructor<T> getConstructor(Class<?> target, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor constructor = target.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(constructorAccessible != 0);
        return constructor;
    }
    /**
     * Returns null instead of throwing when target declares no constructor with exactly these
     * parameter types.
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> target, Class<?>... parameterTypes) {
        try {
            return getConstructor(target, parameterTypes);
        } catch (NoSuchMethodException | ClassCastException e) {
            return null;
        }
    }
    @Nullable
    public static Field findFieldByIndex(Class<?> target, int desiredIndex) {
        return findFieldByIndexAndType(target, null, desiredIndex);
    }
    /**
     * Tries the names in order and returns the first field that exists, so earlier names take
     * priority; null means none matched, while an empty name list is rejected outright.
     */
    @Nullable
    public static Field findFirstField(Class<?> target, String... fieldNames) {
        // The message comes from linkedDecryptB with indexBase & indexMask, which is 1 & -1 = 1,
        // so it uses encrypted slot 1.
        if (fieldNames.length == 0) {
            throw new IllegalArgumentException(linkedDecryptB(
                    indexBase & indexMask,
                    siteKey
            ));
        }
        for (String name : fieldNames) {
            try {
                return findField(target, name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
    // Named "a" because the call site bootstrap looks it up by that name.
    private static String a(int index, long variant) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from the caller's variant, so every string index can be decrypted
        // with its own key, and the result is cached in decryptedStrings so each index is
        // decrypted at most once.
        long key = variant ^ 0x55L ^ 0x81c377e0ae0d9e07L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderEta.decode("", (byte) 60, 66));
            }
            // Splits the 64-bit key into 8 bytes, most significant first: shifting left by i*8
            // drops the bytes above byte i, and the unsigned shift by 56 keeps just that byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Uses a fixed IV of eight zero bytes, so each ciphertext decrypts the same way every
            // time.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
    /**
     * Links a call site whose target is static method a, adapted with asType to the type the
     * caller asked for; any failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MutableCallSite site = new MutableCallSite(caller.findStatic(ReflectionHelper.class, new String(new byte[] {'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringTableB.decodeDescriptor("", (byte) 96, 66), ReflectionHelper.class.getClassLoader())).asType(type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(StringTableB.decodeMessage("", (byte) 96, 67) + name + StringDecoderA.decode("", (byte) 96, 70) + type.toString(), e);
        }
    }
    /**
     * Runs once from the static initializer and fills encryptedStrings; with steps set to 1 the
     * loop body runs for step 0 only, writing slots 0 and 1.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = -7855669046441172647L;
            long key = keySeed ^ 0x81c377e0ae0d9e07L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int steps = 1;
            int step = 0;
            while (step < steps) {
                switch (step) {
                    case 4: {
                        encryptedStrings[0] = CipherStringsD.decode("", (byte)0x71, 0x44);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder2.decode("", (byte)0x71, 0x46);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = EncodedTextF.decode("", (byte)0x71, 0x43);
                        encryptedStrings[1] = BlockStringDecoder.decode("", (byte)0x71, 0x41);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = StringDecoderC2.decode("", (byte)0x71, 0x44);
                        encryptedStrings[1] = StringDecoder12.decode("", (byte)0x71, 0x46);
                        break;
                    }
                }
                ++step;
            }
        } catch (Throwable t) {
            // rethrow lets checked exceptions leave unwrapped; since this runs during class
            // initialization, the JVM reports any non-Error failure as an
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }
    /**
     * Erasure turns the cast to T into no cast, so the compiler lets a checked Throwable be thrown
     * from a method that declares none; the RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    /**
     * Looks up the bootstrap handle once and keeps the handle or the linkage error in cell 1, so
     * later calls either reuse the handle or rethrow the same error.
     */
    private static MethodHandle lookupBootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ReflectionHelper.class, "", bootstrapType());
                cache = LinkageCache.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored and rethrown like JVM linkage failures.
                cache = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (LinkageError e) {
                cache = LinkageCache.keep(1, null, e);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * The standard bootstrap shape: lookup, name and requested type in, call site out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Matches a's signature, int index and long variant to String, which invokeExact in the
     * linkedDecrypt methods relies on.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Resolves the decrypt call site once, in cell 0, then calls its target; siteIndex is 0, so
     * the caller in findFieldByIndexAndType reads encrypted slot 0.
     */
    private static String linkedDecryptA(int arg0, long arg1) {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(0, LinkageCache.linkCallSite(lookupBootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError e) {
                cache = LinkageCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which linkCallSite
            // checked against the requested type.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCache.sneakyThrow(t);
        }
    }

    /**
     * Same as linkedDecryptA but cached in cell 2, so its site is linked independently of cell 0.
     */
    private static String linkedDecryptB(int arg0, long arg1) {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(2, LinkageCache.linkCallSite(lookupBootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError e) {
                cache = LinkageCache.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw LinkageCache.sneakyThrow(t);
        }
    }
    /**
     * Write-once holder for a linked value or the error that linking produced; cells 0 and 2 hold
     * decrypt call sites and cell 1 the bootstrap handle.
     */
    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps only the first entry stored in a cell, and reading the cell back
         * makes every racing thread use that same entry, even if its own attempt produced a
         * different result.
         */
        static LinkageCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }
        /**
         * A stored error is thrown on every call, so a failed link fails identically each time
         * instead of being retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Invokes the bootstrap with args, then demands a CallSite whose target type equals
         * args[2], the requested MethodType; Errors pass through unchanged and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object linkCallSite(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then runs it
         * and passes the result through an identity handle for the class in args[2], which checks
         * that the result converts to that type.
         */
        static Object linkConstant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error, for example NoSuchMethodException becomes NoSuchMethodError, and
         * anything unlisted becomes IncompatibleClassChangeError. The new error's cause is the
         * original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }
    static {
        // Shift distances are masked to five bits, so several shifted expressions below reduce to
        // 0 or 1: siteIndex and fieldStartIndex are 0, and namedFieldAccessible is 0x80000 >>> 19
        // = 1 because the left-shifted half overflows to 0.
        methodStartIndex = Integer.reverse(0);
        searchAccessible = Integer.reverse(0x80000000);
        siteIndex = (0x0 >>> (196 - 49) | 0x0 << ((49 - 196) & '\u001f')) & ~0;
        keyMaskA = Long.reverse(-7312179304699207863L);
        keyMaskB = Long.reverse(-6196953087261802496L);
        fieldIndexStart = Integer.reverse(0);
        fieldStartIndex = 0x0 >>> 81 | 0x0 << ((~(81) + 1));
        fieldAccessible = Integer.reverse(0x80000000);
        indexBase = Integer.reverse(0x80000000);
        indexMask = Integer.reverse(0xFFFFFFFF);
        siteKey = Long.reverse(3496459800989982537L);
        fieldNameStartIndex = 0x0 >>> 43 | 0x0 << -43;
        namedFieldAccessible = 0x00080000 >>> 179 | 0x00080000 << -179;
        constructorAccessible = 0x00000001 >>> 160 | 0x00000001 << -160;
        // Integer.reverse(0x40000000) is 2, giving both tables two slots, which matches indices 0
        // and 1 used by initEncryptedStrings and the two linked decrypt calls.
        decryptedCount = Integer.reverse(0x40000000);
        encryptedCount = Integer.reverse(0x40000000);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist, since initEncryptedStrings writes into
        // encryptedStrings and a later reads decryptedStrings.
        ReflectionHelper.initEncryptedStrings();
    }
}
