/*
 * Static helpers look up fields, methods and constructors declared by a class, call setAccessible
 * on what they find, and either pass on the reflective exception or return null in the quiet
 * variants. The invoke helpers wrap Method.invoke and cast the result to the caller's type without
 * a check. Argument errors build their messages through resolveStringA and resolveStringB. These
 * lazily link a MutableCallSite, through bootstrapCallSite, to the static method a, which decrypts
 * one entry of encodedStrings and caches it in decodedStrings. The static block must size both
 * tables and run initStrings before any of this, and CallSiteCache keeps one linked result or
 * error per slot.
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

public class ReflectionUtil {

    /**
     * The int flags become booleans through != 0 before each setAccessible call, the start-index
     * ints set where each scan begins, and each pair of long seeds is combined with XOR into the
     * key handed to a.
     */
    private static int constructorAccessible;
    private static int fieldStartIndex;
    private static int fieldNameAccessible;
    private static long cipherKey;
    private static long decryptSeedF;
    private static int methodAccessible = Integer.reverse(Integer.MIN_VALUE);
    private static int methodStartIndex = 0 >>> 16 | 0 << -16;
    private static int messageSeedA;
    private static long decryptSeedL;
    private static int decodedTableSize;
    private static int searchMethodAccessible = (2048 >>> 139 | 2048 << ~139 + 1) & ~0;
    private static int fieldAccessible;
    private static int messageSeedB;
    /**
     * Cache of decrypted text, one slot per index; null means that index has not been decrypted
     * yet.
     */
    private static String[] decodedStrings;
    private static int fieldSearchCounter;
    private static int encodedTableSize;
    private static int nameStartIndex;
    private static long decryptSeedK;
    private static long decryptSeedE;
    /**
     * Base64 ciphertext entries filled by initStrings and read by a, by the same index as
     * decodedStrings.
     */
    private static String[] encodedStrings;

    static {
        messageSeedA = Integer.reverse(0);
        decryptSeedE = Long.reverse(-5412945910735499455L);
        decryptSeedF = Long.reverse(5908722711110090752L);
        fieldSearchCounter = Integer.reverse(0);
        fieldStartIndex = Integer.reverse(0);
        fieldAccessible = (1048576 >>> 20 | 1048576 << -20) & ~0;
        messageSeedB = 32 >>> 133 | 32 << -133;
        decryptSeedK = Long.reverse(-5412945910735499455L);
        decryptSeedL = Long.reverse(5908722711110090752L);
        nameStartIndex = (0 >>> 27 | 0 << ~27 + 1) & ~0;
        fieldNameAccessible = 4 >>> 162 | 4 << ~162 + 1;
        constructorAccessible = Integer.reverse(Integer.MIN_VALUE);
        decodedTableSize = (2097152 >>> 244 | 2097152 << ~244 + 1) & ~0;
        encodedTableSize = Integer.reverse(1073741824);
        // Both arrays must exist before initStrings runs, because initStrings writes into
        // encodedStrings; moving that call above these lines would fail.
        decodedStrings = new String[decodedTableSize];
        encodedStrings = new String[encodedTableSize];
        initStrings();
    }

    @Nullable
    public static Field findFieldAt(Class<?> clazz, @Nullable Class<?> type, int index) {
        // A negative index is rejected before any scan, with a message built through
        // resolveStringA.
        if (index < 0) {
            throw new IllegalArgumentException(resolveStringA(messageSeedA, decryptSeedE ^ decryptSeedF) + index);
        }
        Field[] fields = clazz.getDeclaredFields();
        if (fields.length > 0) {
            // i counts only fields that pass the type filter, so index picks the index-th match in
            // the order getDeclaredFields returns, which the JDK does not specify.
            int i = fieldSearchCounter;
            for (int pos = fieldStartIndex; pos < fields.length; pos++) {
                Field field = fields[pos];
                if (type != null) {
                    Class<?> ft = field.getType();
                    // With type Object.class only fields declared exactly as Object match; for any
                    // other type, fields declared as Object are skipped and the rest must be
                    // assignable to type. For example, with type Number an Integer field matches,
                    // while String and Object fields are skipped.
                    if (type == Object.class ? ft != Object.class : ft == Object.class || !type.isAssignableFrom(ft)) {
                        continue;
                    }
                }
                // Example: fields int a, String b, int c with type int.class and index 1 skip b,
                // count a as 0, and return c.
                if (i == index) {
                    field.setAccessible(fieldAccessible != 0);
                    return field;
                }
                i++;
            }
        }
        // Reached when the class has no fields, or fewer than index+1 fields match.
        return null;
    }

    // Looked up by the name "a" in bootstrapCallSite.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to form the 64-bit DES key material.
        long k = key ^ 0x4AL ^ 0x1CC318E5C440518CL;
        // Each index is decrypted at most once per stored result; later calls return the cached
        // string.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception err) {
                throw new RuntimeException(StringDecoderI.decode("", (byte) 10, 70));
            }
            byte[] keyBytes = new byte[8];
            // The key is split big-endian: byte 0 is the top 8 bits, and shifting left by pos*8
            // before taking the top byte yields each next byte, so 0x0102030405060708 gives bytes
            // 01 through 08.
            keyBytes[0] = (byte) (int) (k >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (k << pos * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, and read back as UTF-8.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    @Nullable
    public static <T> T invokeQuietly(Method method, Object object, Object... args) {
        // A null method yields null; a target exception, an access failure or a ClassCastException
        // also yields null, but an IllegalArgumentException from bad arguments propagates.
        if (method != null) {
            try {
                return invokeMethod(method, object, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException ignore) {
            }
        }
        return null;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Links the call site to a static method of this class and adapts it with asType to
            // the requested call-site type; any lookup failure becomes a RuntimeException naming
            // the site and type.
            return new MutableCallSite(caller.findStatic(ReflectionUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable2.decode("", (byte) 111, 66), ReflectionUtil.class.getClassLoader())).asType(type));
        } catch (Exception err) {
            throw new RuntimeException(StringCipherG.decode("", (byte) 111, 65) + name + EncodedStringsC.decode("", (byte) 111, 69) + type.toString(), err);
        }
    }

    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... argsType) {
        try {
            // A missing constructor gives null; other exceptions from the lookup still propagate.
            return findDeclaredConstructor(clazz, argsType);
        } catch (NoSuchMethodException | ClassCastException ignore) {
        }
        return null;
    }

    public static <T> T invoke2(Method method, Object... args) throws IllegalAccessException, InvocationTargetException {
        // Passes a null receiver, so the target must be static; Method.invoke throws
        // NullPointerException for an instance method.
        return invokeMethod(method, null, args);
    }

    public static Method findDeclaredMethod(Class<?> clazz, String name, Class<?>... argsType) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, argsType);
        // getDeclaredMethod sees only methods declared by clazz itself, not inherited ones.
        method.setAccessible(methodAccessible != 0);
        return method;
    }

    @Nullable
    public static Method findMethod(Class<?> clazz, String name, Class<?>... argsType) {
        try {
            return findDeclaredMethod(clazz, name, argsType);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    @Nullable
    public static Field findFieldByNames(Class<?> clazz, String... names) {
        // An empty name list is a caller error, not a miss, so it throws instead of returning
        // null.
        if (names.length == 0) {
            throw new IllegalArgumentException(resolveStringB(messageSeedB, decryptSeedK ^ decryptSeedL));
        }
        String[] candidates = names;
        int count = names.length;
        // Names are tried in order and the first that exists wins: for names "x","y" with only y
        // declared, y is returned.
        for (int pos = nameStartIndex; pos < count; ++pos) {
            String name = candidates[pos];
            try {
                return findDeclaredField(clazz, name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    public static Field findDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(fieldNameAccessible != 0);
        return field;
    }

    public static <T> T invokeMethod(Method method, Object object, Object... args) throws IllegalAccessException, InvocationTargetException {
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
        // uses the result, not here.
        return (T) method.invoke(object, args);
    }

    private static void initStrings() {
        try {
            int caseCount = 1;
            cipherKey = -9011513386275797203L;
            long key = cipherKey ^ 0x1CC318E5C440518CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Each executed case stores ciphertext entries by index; a later reads them by the
            // same index.
            for (int caseIndex = 0; caseIndex < caseCount; ++caseIndex) {
                switch (caseIndex) {
                    case 1: {
                        encodedStrings[0] = EncodedStringsK.decode("", (byte) 110, 68);
                        encodedStrings[1] = EncodedStringTable1.decodeAlternate("", (byte) 110, 70);
                        break;
                    }
                    case 0: {
                        encodedStrings[0] = EncodedStringTable1.decode("", (byte) 110, 69);
                        encodedStrings[1] = DescriptorDecoder2.decode("", (byte) 110, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStringsA.decode("", (byte) 110, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedStringsE.decode("", (byte) 110, 68);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave the static initializer unwrapped here; the JVM
            // then reports the failure as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Nullable
    public static Method findMethodMatching(Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... parametersType) {
        // Null name or returnType acts as a wildcard, while parameter types must match exactly and
        // in order. For example, name null, returnType void.class and no parameters returns the
        // first no-argument void method found.
        Method[] methods = clazz.getDeclaredMethods();
        int len = methods.length;
        for (int i = methodStartIndex; i < len; ++i) {
            Method method = methods[i];
            if ((name == null || method.getName().equals(name)) && (returnType == null || method.getReturnType().equals(returnType)) && Arrays.equals(method.getParameterTypes(), parametersType)) {
                method.setAccessible(searchMethodAccessible != 0);
                return method;
            }
        }
        return null;
    }

    /**
     * Quiet variant for static methods, with the same null-on-failure rules as the three-argument
     * form.
     */
    public static <T> T invokeQuietly(Method method, Object... args) {
        if (method != null) {
            try {
                return invoke2(method, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException ignore) {
            }
        }
        return null;
    }

    public static <T> Constructor<T> findDeclaredConstructor(Class<?> clazz, Class<?>... argsType) throws NoSuchMethodException {
        Constructor constructor = clazz.getDeclaredConstructor(argsType);
        constructor.setAccessible(constructorAccessible != 0);
        return constructor;
    }

    @Nullable
    public static Field findFieldAt(Class<?> clazz, int index) {
        return findFieldAt(clazz, null, index);
    }

    /**
     * T is inferred as an unchecked type at the call site, so any throwable escapes without a
     * throws clause; the return type lets callers write throw rethrow(x) to end a path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String resolveStringA(int seedA, long seedB) {
        // Cache slot 0 holds this call site, slot 1 the bootstrap handle, and slot 2 the call site
        // for resolveStringB.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.createSite(ReflectionUtil.bootstrapHandle(), MethodHandles.lookup(), "", ReflectionUtil.callSiteType()), null);
            } catch (LinkageError err2) {
                // The LinkageError is stored, so every later call rethrows the same error instead
                // of trying to link again.
                cache = CallSiteCache.store(0, null, err2);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature from callSiteType, which is
            // why the result is cast to String right at the call.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seedA, seedB);
        } catch (Throwable err3) {
            throw CallSiteCache.propagate(err3);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // Looks up the static bootstrap method with the signature from bootstrapType; the
                // handle is shared by both string resolvers.
                cache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(ReflectionUtil.class, "", ReflectionUtil.bootstrapType()), null);
            } catch (ReflectiveOperationException err2) {
                // Reflective failures are turned into the matching LinkageError, so the slot
                // always stores an error type that get can throw.
                cache = CallSiteCache.store(1, null, CallSiteCache.failure(err2));
            } catch (LinkageError err3) {
                cache = CallSiteCache.store(1, null, err3);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object, the same shape as bootstrapCallSite.
        Class<?>[] arrclass = new Class<?>[3];
        arrclass[0] = MethodHandles.Lookup.class;
        arrclass[1] = String.class;
        arrclass[2] = MethodType.class;
        MethodType methodType = MethodType.methodType(Object.class, arrclass);
        return methodType;
    }

    private static MethodType callSiteType() {
        // (int, long) returning String, matching the two seed arguments each resolver passes.
        Class<?>[] arrclass = new Class<?>[2];
        arrclass[0] = Integer.TYPE;
        arrclass[1] = Long.TYPE;
        MethodType methodType = MethodType.methodType(String.class, arrclass);
        return methodType;
    }

    private static String resolveStringB(int seedA, long seedB) {
        // Same steps as resolveStringA, but uses slot 2 so each resolver links its own call site.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.createSite(ReflectionUtil.bootstrapHandle(), MethodHandles.lookup(), "", ReflectionUtil.callSiteType()), null);
            } catch (LinkageError err2) {
                cache = CallSiteCache.store(2, null, err2);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(seedA, seedB);
        } catch (Throwable err3) {
            throw CallSiteCache.propagate(err3);
        }
    }

    private static final class CallSiteCache {
        /**
         * Three slots, indexed 0 to 2, as used by the resolvers and bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            // compareAndSet only replaces null, so when threads race the first stored result wins
            // and every caller gets back that slot's content.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every access rather than returning null.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in args[2]; otherwise linking fails.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                Object object = result;
                return object;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters; args[2] is
                // the expected class, and the identity handle casts the bootstrap result to it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class expected = (Class) args[2];
                return MethodHandles.identity((Class) expected).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Defaults to IncompatibleClassChangeError and is narrowed by exception type; for
            // example, NoSuchMethodException becomes NoSuchMethodError with the same message.
            LinkageError base = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                base = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                base = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                base = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            base.initCause(error.getCause() == null ? error : error.getCause());
            return base;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
