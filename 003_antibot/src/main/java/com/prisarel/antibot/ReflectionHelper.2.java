/*
 * Reflection helpers that find declared fields, methods and constructors, make them accessible and
 * invoke methods; the find variants return null when nothing matches, and the quiet invoke
 * variants return null when the call fails. The messages for two argument errors come from call
 * sites that decodeMessageA and decodeMessageB each link once; each site's target is the static
 * method a, which decrypts a Base64 entry of encodedStrings with an 8-byte DES key spec and caches
 * the text in decryptedCache. The static block sizes both tables and fills encodedStrings through
 * initStrings before any helper can run.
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
     * Text per index, null until a first asks for it; encodedStrings holds the matching Base64
     * ciphertext.
     */
    private static final String[] decryptedCache;
    private static final String[] encodedStrings;

    static {
        // 16 >>> 195 shifts by 195 mod 32 = 3, giving 2, while 16 << -195 shifts by 29 and
        // overflows to 0, so decryptedCount is 2.
        int decryptedCount = 16 >>> 195 | 16 << -195;
        // Reversing bit 30 lands on bit 1, so encodedCount is also 2; an index passed to a must
        // stay below 2.
        int encodedCount = Integer.reverse(1073741824);
        decryptedCache = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        // Must come after both arrays are created, because initStrings writes into encodedStrings.
        initStrings();
    }

    // Looked up by the name "a" from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        int i;
        // The seed only matters on the first call for an index; later calls return the cached text
        // without using it.
        long decryptionKey = seed ^ 0x15L ^ 0x7b6c27ae6e8c1391L;

        if (decryptedCache[index] == null) {
            Cipher decipher;
            SecretKeyFactory secretKeyFactory;
            byte[] keyBytes;
            try {

                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.decode("", (byte) 45, 69));
            }

            keyBytes = new byte[8];

            // Split the long key into the 8 bytes of a DES key, most significant first
            keyBytes[0] = (byte)(decryptionKey >>> (8 * 7));
            for (i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the i higher bytes and the unsigned shift right by 56
                // keeps the next one, so for i = 1 this takes bits 55..48.
                keyBytes[i] = (byte)(decryptionKey << (8 * i) >>> (8 * 7));
            }

            // The IV is eight zero bytes, so a given key and ciphertext always decrypt to the same
            // text.
            decipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Base64 is decoded to bytes, decrypted and read as UTF-8; an index of 2 or more
            // throws ArrayIndexOutOfBoundsException.
            decryptedCache[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Evaluates to 0; findFieldByTypeIndex starts counting matches here, so index 0 means the
     * first match.
     */
    private static int fieldStartIndex = (0 >>> 133 | 0 << ~133 + 1) & ~0;
    /**
     * With a null type filter every declared field counts, so this returns the field at that
     * position in the declared-field array.
     */
    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, int index) {
        return findFieldByTypeIndex(clazz, null, index);
    }

    /**
     * Searches declared methods only, not inherited ones, and needs an exact parameter-type match;
     * a miss gives null instead of an exception.
     */
    @Nullable
    public static Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        try {
            return getDeclaredMethodAccessible(clazz, name, params);
        } catch (NoSuchMethodException ex) {
            // Ignore
        }
        return null;
    }

    /**
     * Evaluates to 1: 1024 >>> 106 shifts by 10, leaving 1, and 1024 << -106 shifts by 22 and
     * overflows to 0.
     */
    private static int messageIndexA = (1024 >>> 106 | 1024 << -106) & ~0;
    private static long seedA = Long.reverse(-4874684229388937806L);
    private static long seedB = Long.reverse(-6341068275337658368L);

    /**
     * Tries the names in order and returns the first declared field found, already accessible;
     * null if none exist, while an empty list throws IllegalArgumentException.
     */
    @Nullable
    public static Field findField(Class<?> clazz, String... names) {
        if (names.length == 0) {
            throw new IllegalArgumentException(decodeMessageA(messageIndexA, seedA ^ seedB));
        }

        String[] split = names;
        int end = split.length;

        for (int name = (0 >>> 61 | 0 << ~61 + 1) & ~0; name < end; ++name) {
            String s = split[name];
            try {
                return getDeclaredFieldAccessible(clazz, s);
            } catch (NoSuchFieldException ignored) {
                // Loop through field name list
            }
        }
        return null;
    }

    /**
     * Passes null as the receiver, so the method must be static; the result is cast unchecked to
     * the type the caller assigns it to.
     */
    public static <T> T invokeStatic(Method obj, Object... args) throws IllegalAccessException, InvocationTargetException {
        return invokeMethod(obj, null, args);
    }

    private static int messageIndexB = Integer.reverse(0);
    private static long msgSeed = Long.reverse(1466384045948720562L);
    /**
     * Has no initializer, so the value initStrings sets from the earlier static block is not
     * overwritten when later field initializers run.
     */
    private static long cipherSeed;

    /**
     * Returns the first declared method whose name and return type match, null for either meaning
     * any, and whose parameter types equal args exactly and in order; empty args matches only
     * no-argument methods.
     */
    @Nullable
    public static Method findMethodMatching(Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... args) {
        Method[] methods = clazz.getDeclaredMethods();

        for (int zeroIndex = Integer.reverse(0), length = methods.length; zeroIndex < length; ++zeroIndex) {
            Method method = methods[zeroIndex];
            if (name == null || method.getName().equals(name))
                if (returnType == null || method.getReturnType().equals(returnType))
                    if (Arrays.equals(method.getParameterTypes(), args)) {
                        method.setAccessible(accessibleFlag2 != 0);
                        return method;
                    }
        }
        return null;
    }

    /**
     * Also maps ClassCastException to null, alongside a missing constructor with exactly these
     * parameter types.
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... params) {
        try {
            return getConstructorAccessible(clazz, params);
        } catch (NoSuchMethodException | ClassCastException ex) {
            // Ignore
        }
        return null;
    }

    /**
     * Evaluates to 1: 16 >>> 132 shifts by 4, giving 1, and 16 << -132 shifts by 28 and overflows
     * to 0; every flag here is 1, so each setAccessible call passes true.
     */
    private static int accessibleFlag1 = 16 >>> 132 | 16 << -132;
    private static int accessibleFlag2 = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Unlike findMethod, lets NoSuchMethodException reach the caller.
     */
    public static Method getDeclaredMethodAccessible(Class<?> clazz, String name, Class<?>... args) throws NoSuchMethodException {
        Method mth = clazz.getDeclaredMethod(name, args);
        mth.setAccessible(accessibleFlag1 != 0);
        return mth;
    }

    @Nullable
    public static Field findFieldByTypeIndex(Class<?> clazz, @Nullable Class<?> fieldType, int index) {
        // A negative index is rejected with a message from decodeMessageB followed by the index.
        if (index < 0) {
            throw new IllegalArgumentException(decodeMessageB(messageIndexB, msgSeed) + index);
        }

        // The JDK gives no fixed order for declared fields, so the position an index selects
        // follows whatever order the runtime reports.
        Field[] fields = clazz.getDeclaredFields();
        int fieldLength = fields.length;

        if (fieldLength > 0) {
            int classCounter = ReflectionHelper.fieldStartIndex;

            for (int i = ReflectionHelper.fieldLoopIndex; i < fieldLength; ++i) {
                Field field = fields[i];

                // If fieldType is Object.class, only fields declared exactly as Object count;
                // otherwise Object-typed fields are skipped and the rest must be assignable to
                // fieldType. For fields String a, Object b, String c with fieldType CharSequence
                // and index 1, a counts as 0, b is skipped and c is returned.
                if (fieldType != null) {
                    Class<?> testClazz = field.getType();
                    if (fieldType == Object.class) {
                        if (testClazz != Object.class)
                            continue;
                    } else if (testClazz == Object.class || !fieldType.isAssignableFrom(testClazz)) {
                        continue;
                    }
                }

                // classCounter advances only for fields that pass the filter, so index counts
                // matches, not array positions.
                if (classCounter == index) {
                    field.setAccessible(ReflectionHelper.accessibleFlag3 != 0);
                    return field;
                }
                ++classCounter;
            }
        }
        return null;
    }

    /**
     * Evaluates to 0, so the scan starts at the first declared field.
     */
    private static int fieldLoopIndex = Integer.reverse(0);
    private static int accessibleFlag3 = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Throws NoSuchFieldException, which findField catches to move on to its next candidate name.
     */
    public static Field getDeclaredFieldAccessible(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(accessibleFlag4 != 0);
        return field;
    }

    private static int accessibleFlag4 = Integer.reverse(Integer.MIN_VALUE);
    private static int accessibleFlag5 = Integer.reverse(Integer.MIN_VALUE);


    /**
     * The cast to Constructor<T> is unchecked, so a type mismatch surfaces where the caller uses
     * the result.
     */
    public static <T> Constructor<T> getConstructorAccessible(Class<?> clazz, Class<?>... params) throws NoSuchMethodException {
        Constructor<T> constructor = (Constructor<T>) clazz.getDeclaredConstructor(params);
        constructor.setAccessible(accessibleFlag5 != 0);
        return constructor;
    }

    /**
     * Returns null for a null method or a failed call, which callers cannot tell apart from a
     * method that returned null.
     */
    public static <T> T invokeQuietly(Method m, Object... params) {
        if (m != null) {
            try {
                return invokeStatic(m, params);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
                // Ignored
            }
        }
        return null;
    }

    // Bootstrap for the invokedynamic sites that resolve encrypted messages
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ReflectionHelper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringDecoder.decode("", (byte) 31, 68),
                            ReflectionHelper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decode("", (byte) 31, 65) + name
                    + BootstrapMessageParts.decode("", (byte) 31, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Like invokeQuietly but with a receiver, so instance methods work here.
     */
    @Nullable
    public static <T> T invokeMethodQuietly(Method m, Object target, Object... params) {
        if (m != null) {
            try {
                return invokeMethod(m, target, params);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
                // Ignored
            }
        }
        return null;
    }

    /**
     * A null receiver works only for static methods; the cast to T is unchecked.
     */
    public static <T> T invokeMethod(Method obj, Object type, Object... args) throws IllegalAccessException, InvocationTargetException {
        return (T) obj.invoke(type, args);
    }

    /// Initialize Values ///
    private static void initStrings() {
        try {
            String[] encodedLong;
            long decryptionKey;
            Cipher decipher;
            SecretKeyFactory secretKeyFactory;
            byte[] keyBytes;
            int index1;
            cipherSeed = 5596646962702424637L;

            decryptionKey = cipherSeed ^ 0x7b6c27ae6e8c1391L;

            decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            keyBytes = new byte[8];

            // Split the long key into the 8 bytes of a DES key, most significant first
            keyBytes[0] = (byte)(decryptionKey >>> (8 * 7));
            for (index1 = 1; index1 < 8; index1++) {
                keyBytes[index1] = (byte)(decryptionKey << (8 * index1) >>> (8 * 7));
            }

            decipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // len is 1, so the loop runs once, for i = 0, and that case fills slots 0 and 1, the
            // whole of encodedStrings.
            for (int i = 0, len = 1; i < len; ++i) {
                switch (i) {
                    case 0:
                        encodedLong = new String[]{
                                ChallengeStore.decode("", (byte) 126, 66),
                                ConnectionLimiter.decode("", (byte) 126, 66)
                        };
                        for (int v = 0; v < encodedLong.length; v++) {
                            encodedStrings[v] = encodedLong[v];
                        }
                        break;
                    case 1:
                        encodedLong = new String[]{
                                EncodedStringDecoder.decode("", (byte) 126, 68),
                                ChannelStringTable.decode("", (byte) 126, 66)
                        };
                        for (int v = 0; v < encodedLong.length; v++) {
                            encodedStrings[v] = encodedLong[v];
                        }
                        break;
                    case 2:
                        encodedLong = new String[]{
                                CipherUtil.decode("", (byte) 126, 70)
                        };
                        for (int v = 0; v < encodedLong.length; v++) {
                            encodedStrings[v] = encodedLong[v];
                        }
                        break;
                    case 4:
                        encodedLong = new String[]{
                                SpareStringDecoder.decode("", (byte) 126, 66)
                        };
                        for (int v = 0; v < encodedLong.length; v++) {
                            encodedStrings[v] = encodedLong[v];
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure leaves the static initializer unwrapped by this code, so the class fails
            // to initialize.
            throw rethrow(thrown);
        }
    }

    /**
     * Inferring T as RuntimeException lets a checked Throwable escape without a throws clause; the
     * return type lets callers write throw rethrow(...) so the compiler treats that branch as
     * ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 caches this site: the first caller links it through bootstrapHandle with the type
     * (int, long) to String, and a LinkageError raised while linking is stored and rethrown on
     * every later call.
     */
    private static String decodeMessageA(int idx, long mask) {
        CallSiteLinkage res = CallSiteLinkage.cells.get(0);

        if (res == null) {
            try {
                res = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError ex) {
                res = CallSiteLinkage.keep(0, null, ex);
            }
        }

        try {
            // invokeExact needs the static types to be exactly int and long in and String out,
            // matching messageType, or it throws WrongMethodTypeException.
            return (String) ((CallSite) res.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable th) {
            throw CallSiteLinkage.sneakyThrow(th);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap-shaped method, or the LinkageError from finding
     * it, shared by both message sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage res = CallSiteLinkage.cells.get(1);
        if (res == null) {
            try {
                res = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectionHelper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                res = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(re));
            } catch (LinkageError ex) {
                res = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) res.get();
    }

    /**
     * Matches bootstrap's (Lookup, String, MethodType) to Object signature.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType messageType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same as decodeMessageA but with its own site in slot 2.
     */
    private static String decodeMessageB(int idx, long mask) {
        CallSiteLinkage res = CallSiteLinkage.cells.get(2);

        if (res == null) {
            try {
                res = CallSiteLinkage.keep(2, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError ex) {
                res = CallSiteLinkage.keep(2, null, ex);
            }
        }

        try {
            return (String) ((CallSite) res.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable th) {
            throw CallSiteLinkage.sneakyThrow(th);
        }
    }

    /**
     * Holds either a produced value or the LinkageError from producing it; cells has three slots,
     * one per cached site or handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so the first stored result wins and a thread that
         * loses the race returns the winner's entry.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Throws the stored error on each call, so a failed link keeps failing instead of
         * retrying.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args are the lookup, name and type; the result must be a CallSite whose target type
         * equals args[2]. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                CallSite cs = (CallSite) result;
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle for the class in args[2], so the result is
         * converted to that type or the call fails.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise, for example,
         * NoSuchMethodException becomes NoSuchMethodError and unmatched types become
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError toLinkageError(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) return (LinkageError) re.getCause();

            LinkageError ex = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) ex = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException) ex = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException) ex = new NoSuchFieldError(re.getMessage());
            ex.initCause(re.getCause() == null ? re : re.getCause());

            return ex;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the call-site code.
         */
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
            throw (T) e;
        }
    }

}
