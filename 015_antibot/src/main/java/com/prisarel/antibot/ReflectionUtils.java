/*
 * Looks up declared methods, fields and constructors by name, return type, exact parameter types
 * or filtered position, sets each found member's accessibility, and wraps invocation so that
 * failures come back as null. Argument-error messages come from linkDecode and linkDecodeAlt,
 * which link a call site on first use through the bootstrap handle from linkHandle and cache it,
 * or the linkage error it failed with, in the shared CallSiteCell.cells slots. The static
 * initializer runs initStrings, which sizes the two string arrays and fills encodedStrings. The
 * private method a then decrypts one entry by index and caches the plain text, so initStrings must
 * finish before any decode runs.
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

public class ReflectionUtils {

    /**
     * Scans only methods declared on clazz itself, not inherited ones. A null name or returnType
     * matches anything, but params must match exactly in count and order. The first match in
     * getDeclaredMethods order wins, and that order is not specified by the JVM, so filter tightly
     * enough for a single match; no match returns null.
     */
    public static @Nullable Method findMethod(Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... params) {
        for (Method m : clazz.getDeclaredMethods()) {
            if ((name == null || m.getName().equals(name))
                    && (returnType == null || m.getReturnType().equals(returnType))
                    && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(accessibleFlag != 0);
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the depth-th declared field, counting from zero and counting only fields that pass
     * the type filter. Example: fields (int a, String b, Object c, String d) with type
     * String.class and depth 1: a fails assignability, b becomes index 0, c is skipped as Object,
     * and d is returned at index 1.
     */
    public static @Nullable Field findFieldAt(Class<?> clazz, @Nullable Class<?> type, int depth) {
        // A negative depth is rejected before any scan, and the depth is appended to the message
        // that linkDecode returns.
        if (depth < 0) {
            throw new IllegalArgumentException(linkDecode(zeroTwo & minusOne, maskLong) + depth);
        }
        Field[] fields = clazz.getDeclaredFields();
        if (fields.length > 0) {
            for (int i = zero, index = zeroH, length = fields.length; index < length; ++index) {
                Field f = fields[index];
                if (type != null) {
                    Class<?> clazzType = f.getType();
                    // Object is handled on its own because every reference type is assignable to
                    // Object. An Object filter therefore accepts only fields declared exactly as
                    // Object, and any other filter skips Object fields and needs the field type to
                    // be assignable to it.
                    if (type == Object.class ? clazzType != Object.class : clazzType == Object.class || !type.isAssignableFrom(clazzType)) {
                        continue;
                    }
                }
                // i advances only for fields that passed the filter, so depth indexes the filtered
                // list rather than the raw array; running off the end returns null.
                if (i == depth) {
                    f.setAccessible(flagC != 0);
                    return f;
                } else {
                    ++i;
                }
            }
        }
        return null;
    }

    /**
     * With no type filter every declared field counts, so depth is a plain position in
     * getDeclaredFields order.
     */
    public static @Nullable Field findFieldByIndex(Class<?> clazz, int depth) {
        return findFieldAt(clazz, null, depth);
    }

    /**
     * Tries each name in order and returns the first field that getField finds. A missing name is
     * skipped, and if every name is missing the result is null. An empty names array is an
     * argument error, with its message taken from linkDecodeAlt.
     */
    public static @Nullable Field findFieldByNames(Class<?> clazz, String... names) {
        if (names.length == 0) {
            throw new IllegalArgumentException(linkDecodeAlt(one, keyLong));
        }
        for (String name : names) {
            try {
                return getField(clazz, name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... parameters) {
        try {
            return getConstructor(clazz, parameters);
        } catch (NoSuchMethodException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Null-returning form of getMethod. Only declared methods are searched, so an inherited method
     * also yields null.
     */
    public static @Nullable Method findMethodOrNull(Class<?> clazz, String name, Class<?>... parameters) {
        try {
            return getMethod(clazz, name, parameters);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Nullable
    public static <T> T invokeSafely(Method method, Object object, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return invoke2(method, object, args);
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Works like invokeSafely with a null receiver, which Method.invoke accepts only for static
     * methods; for an instance method it throws NullPointerException, and that is not among the
     * caught types.
     */
    public static <T> T invokeStaticSafely(Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return invokeStatic(method, args);
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }

    /**
     * The cast to T is unchecked and erased, so a wrong T shows up as ClassCastException where the
     * caller stores the result, not inside this method.
     */
    public static <T> T invoke2(Method method, Object object, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return (T) method.invoke(object, args);
    }

    public static <T> T invokeStatic(Method method, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return invoke2(method, null, args);
    }

    /**
     * Finds only fields declared on clazz itself; NoSuchFieldException propagates, and
     * findFieldByNames relies on that to move on to the next name.
     */
    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(flagM != 0);
        return field;
    }

    /**
     * Exact-signature lookup among declared methods; findMethodOrNull turns its
     * NoSuchMethodException into null.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, parameters);
        method.setAccessible(flagA != 0);
        return method;
    }

    /**
     * Throws NoSuchMethodException when no declared constructor has exactly these parameter types,
     * and findConstructor turns that into null.
     */
    public static <T> Constructor<T> getConstructor(Class<?> clazz, Class<?>... parameters) throws NoSuchMethodException {
        Constructor<?> constructor = clazz.getDeclaredConstructor(parameters);
        constructor.setAccessible(trueFlag != 0);
        return (Constructor<T>) constructor;
    }


    /**
     * Lazily linked call site or method handle, or the linkage error it failed with.
     */
    private static final class CallSiteCell {

        /**
         * Slot 0 holds linkDecode's call site, slot 1 the bootstrap handle from linkHandle, and
         * slot 2 linkDecodeAlt's call site, so the array needs at least three slots.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

        /**
         * Every keep call passes exactly one of value and error as non-null, and get relies on
         * that to choose between returning and throwing.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first thread to store win; a racing thread's new cell
         * is dropped and the stored one is returned, so all callers see the same value or the same
         * error.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every later call, so a link that failed once is
            // never tried again.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError, a LinkageError
         * that the callers catch and cache.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                else if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {

                // Rejects a bootstrap with fewer than two parameters or a first parameter other
                // than Lookup before invoking it.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the result through an identity handle of the class in args[2] converts
                // it to that class, and a result that cannot be converted fails here and is
                // wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned unchanged. Otherwise IllegalAccessException
         * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
         * NoSuchFieldException to NoSuchFieldError and anything else to
         * IncompatibleClassChangeError, with the cause (or the exception itself) attached for the
         * trace.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any throwable, checked or not, without declaring it: T is inferred as
         * RuntimeException at the call site and the cast is erased, so the original throwable
         * escapes. The return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Each of the int flags here is passed to setAccessible as a comparison with zero, and setting
     * one to zero would make the matching lookup return a member that is not accessible.
     */
    private static int flagA = 1073741824 >>> 126 | 1073741824 << -126;
    private static int zero = Integer.reverse(0);
    private static int zeroH = Integer.reverse(0);
    private static int flagC = Integer.reverse(Integer.MIN_VALUE);
    private static int flagM = 8388608 >>> 151 | 8388608 << -151;
    private static int trueFlag = (1 >>> 128 | 1 << -128) & ~0;
    private static int accessibleFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroTwo = Integer.reverse(0);
    private static int minusOne = Integer.reverse(-1);
    /**
     * maskLong and keyLong are passed as the key argument to linkDecode and linkDecodeAlt,
     * alongside an index.
     */
    private static long maskLong = Long.reverse(-6477043933055550165L);
    private static long keyLong = Long.reverse(-6477043933055550165L);
    private static int one = 16 >>> 100 | 16 << -100;
    /**
     * Assigned in initStrings before it is read there.
     */
    private static long cipherKey;
    private static int stringCacheSize = Integer.reverse(1073741824);
    /**
     * encodedCount sizes encodedStrings and stringCacheSize sizes decodedStrings; any index passed
     * to a must be below both sizes.
     */
    private static int encodedCount = Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << ~30 + 1;
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    static {
        initStrings();
    }

    /**
     * Allocates both arrays, builds a decrypt-mode cipher from cipherKey mixed with a fixed mask,
     * a DES key spec and a zero IV, then fills encodedStrings.
     */
    private static void initStrings() {
        cipherKey = -3116497641293793209L;
        encodedStrings = new String[encodedCount];
        decodedStrings = new String[stringCacheSize];
        try {
            long key = cipherKey ^ 0XFF98F9D07808CC00L;
            Cipher cipher = Cipher.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
            // Splits the 64-bit key into 8 bytes, most significant first, where (key << 8i) >>> 56
            // isolates byte i; for example, 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int limit = 1;
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 and 1 are both written here, so encodedCount must be at least 2
                        // or this throws ArrayIndexOutOfBoundsException.
                        encodedStrings[0] = StringDecoderB3.decode("", (byte) 1, 67);
                        encodedStrings[1] = StringDecoderL.decode("", (byte) 1, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder16.decodeB("", (byte) 1, 66);
                        encodedStrings[1] = StringDecoderH.decode("", (byte) 1, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderP.decode("", (byte) 1, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderK.decode("", (byte) 1, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow passes the original throwable up unchanged, checked ones included, instead
            // of wrapping it.
            throw rethrow(e);
        }
    }

    /**
     * Uses the same unchecked-throw approach as CallSiteCell.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Decrypts the encoded string at the given index once and caches the result.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants before being split into bytes the
        // same way as in initStrings.
        long derivedKey = key ^ 0X22L ^ 0XFF98F9D07808CC00L;
        // Only the first request for an index decrypts; later calls return the cached text.
        // Concurrent first calls may each decrypt and store the same result.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
                secretKeyFactory = SecretKeyFactory.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // Failure to get the cipher or key factory becomes an unchecked RuntimeException,
                // while failures from init and doFinal propagate as the checked exceptions this
                // method declares.
                throw new RuntimeException(ErrorMessages.decode("", (byte) 45, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted with the derived key, and read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static String linkDecode(int index, long key) {
        // On the first call, links a call site by running the linkHandle bootstrap with this
        // class's lookup and decodeType, then caches it in slot 0. Later calls reuse the cached
        // site or rethrow its cached linkage error.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        0,
                        CallSiteCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeType()),
                        null);
            } catch (LinkageError energy) {
                cell = CallSiteCell.keep(0, null, energy);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which the primitive
            // arguments and the String cast supply.
            return (String) ((CallSite) cell.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            // Any throwable from the target, checked or not, escapes unwrapped through pass.
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle linkHandle() {
        // Finds a static method of this class with handleType's shape, which is the shape a
        // bootstrap takes, and caches it in slot 1. A reflective failure is converted by failure
        // and cached, so every later call rethrows it.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(ReflectionUtils.class,
                                        "", handleType()),
                        null);
            } catch (ReflectiveOperationException energy) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(energy));
            } catch (LinkageError energy) {
                cell = CallSiteCell.keep(1, null, energy);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType handleType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{
                        MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Every decode call site must have this type, and site checks the linked target against it.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String linkDecodeAlt(int index, long key) {
        // Links the same way as linkDecode but caches in slot 2, so the two keep separate call
        // sites built by the same bootstrap handle.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                        2,
                        CallSiteCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeType()),
                        null);
            } catch (LinkageError energy) {
                cell = CallSiteCell.keep(2, null, energy);
            }
        }
        try {
            return (String) ((CallSite) cell.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Bootstrap that binds a call site to the string decoder method.
     */
    private static Object createCallSite(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type
    ) {
        try {
            // The target is found by name with a descriptor resolved through this class's loader,
            // and asType adapts it to the requested type so that site's type check and the later
            // invokeExact match.
            return new MutableCallSite(
                    lookup.findStatic(
                            ReflectionUtils.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString((KeyStrings.decode("", (byte) 27, 66)),
                                    ReflectionUtils.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException carrying the name and
            // type, and site then wraps it in BootstrapMethodError.
            throw new RuntimeException((StringDecoderC2.decode("", (byte) 27, 66)) + name + ((KeyStrings.decodeMessage("", (byte) 27, 69))) + type.toString(),
                    e);
        }
    }

}
