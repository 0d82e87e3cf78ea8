/*
 * Finds constructors, methods and fields by reflection, makes them accessible, and invokes methods
 * either throwing or returning null on reflective failure. Error messages for bad arguments come
 * from a lazily linked decoder. The static initializer fills an encrypted-string table.
 * decryptStringSiteA and decryptStringSiteB link a MutableCallSite through bootstrapHandle and
 * bootstrap to method a, which decrypts an entry by index and caches it. CallSiteLinker.cells
 * keeps the first linkage result, or the first failure, for each slot, and every later call reuses
 * it.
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
     * Returns null rather than throwing when cls declares no constructor with exactly these
     * parameter types.
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> cls, Class<?>... parameterTypes) {
        try {
            return getDeclaredConstructorAccessible(cls, parameterTypes);
        } catch (NoSuchMethodException | ClassCastException ex) {
            return null;
        }
    }

    /**
     * A null field type makes every declared field count, so index 2 returns the third field in
     * getDeclaredFields order, or null if there are fewer than three.
     */
    @Nullable
    public static Field findFieldByIndex(Class<?> cls, int index) {
        return findFieldByTypeAndIndex(cls, null, index);
    }

    /**
     * Only methods declared by clazz itself are searched, not inherited ones. A null name or
     * return type acts as a wildcard, and the first match in getDeclaredMethods order is returned.
     */
    @Nullable
    public static Method findMethod(Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... parameterTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (name == null || method.getName().equals(name)) {
                if (returnType == null || method.getReturnType().equals(returnType)) {
                    // Parameter types must match exactly and in order: a method taking (Object)
                    // does not match a request for (String).
                    if (Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null receiver is passed, so an instance method given here fails inside Method.invoke
     * instead of being caught.
     */
    public static <T> T invokeStatic(Method method, Object... params) throws InvocationTargetException, IllegalAccessException {
        return invokeInstance(method, null, params);
    }

    /**
     * Tries each name in order and returns the first field that exists, so callers can list
     * alternative names. Null means none matched.
     */
    @Nullable
    public static Field findFieldByNames(Class<?> clazz, String... names) {
        if (names.length == 0) {
            // The message is produced at run time by the decrypting call site, where the first
            // argument selects the table slot.
            throw new IllegalArgumentException(decryptStringSiteA(errorKeyA & errorKeyB, errorKeyC));
        }
        for (String fieldName : names) {
            try {
                return getDeclaredFieldAccessible(clazz, fieldName);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Null-returning variant of getDeclaredMethodAccessible, for optional methods.
     */
    @Nullable
    public static Method findMethodByName(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return getDeclaredMethodAccessible(cls, name, parameterTypes);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /**
     * Unlike findMethod, this matches by exact name and parameter types through getDeclaredMethod,
     * and it propagates NoSuchMethodException.
     */
    public static Method getDeclaredMethodAccessible(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = cls.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * A null method and any caught reflective failure both yield null, which callers cannot tell
     * apart from a method that really returned null.
     */
    public static <T> T invokeStaticQuietly(Method method, Object... params) {
        if (method == null) {
            return null;
        }
        try {
            return invokeStatic(method, params);
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }

    /**
     * The cast to T is unchecked, so a wrong expected type surfaces where the caller assigns the
     * result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeInstance(Method method, Object object, Object... params) throws IllegalAccessException, InvocationTargetException {
        return (T) method.invoke(object, params);
    }

    /**
     * setAccessible is applied before returning, so callers can read or write private fields
     * directly.
     */
    public static Field getDeclaredFieldAccessible(Class<?> cls, String fieldName) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    /**
     * Same null-on-failure contract as invokeStaticQuietly, but with an explicit receiver object.
     */
    @Nullable
    public static <T> T invokeInstanceQuietly(Method method, Object object, Object... params) {
        if (method == null) {
            return null;
        }
        try {
            return invokeInstance(method, object, params);
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException ex) {
            return null;
        }
    }

    /**
     * The index counts only the fields that pass the type filter. For fields String a, int b,
     * String c and type String, index 0 gives a and index 1 gives c. A negative index throws, and
     * an index past the matches returns null.
     */
    @Nullable
    public static Field findFieldByTypeAndIndex(Class<?> cls, @Nullable Class<?> fieldType, int index) {
        if (index < 0) {
            throw new IllegalArgumentException(decryptStringSiteB(errorKeyD, errorKeyE ^ errorKeyF) + index);
        }
        Field[] fields = cls.getDeclaredFields();
        if (fields.length > 0) {
            int i = 0;
            for (Field field : fields) {
                // Object.class only matches fields declared exactly as Object; other types match assignable, non-Object fields
                if (fieldType == null || (fieldType == Object.class
                        ? field.getType() == Object.class
                        : field.getType() != Object.class && fieldType.isAssignableFrom(field.getType()))) {
                    // i advances only for matching fields, which makes the index relative to the
                    // filtered list.
                    if (i == index) {
                        field.setAccessible(true);
                        return field;
                    }

                    i++;
                }
            }
        }
        return null;
    }

    /**
     * Assigned in initDecryptionTables, where it is combined with a fixed constant to build the
     * table key.
     */
    private static long desKey;
    private static int decryptedCacheSize = 128 >>> 134 | 128 << -134;
    private static int encryptedCacheSize = (256 >>> 39 | 256 << -39) & ~0;
    private static int errorKeyA = Integer.reverse(Integer.MIN_VALUE);
    private static int errorKeyB = -1 >>> 253 | -1 << ~253 + 1;
    private static long errorKeyC = Long.reverse(-8242403384900617336L);
    private static int errorKeyD = Integer.reverse(0);
    private static long errorKeyE = Long.reverse(-3198371802245661816L);
    private static long errorKeyF = Long.reverse(6773413839565225984L);
    /**
     * Static initializers run in textual order, so both arrays must come after their size fields.
     * Declared earlier, they would be created while those sizes are still zero.
     */
    private static String[] decryptedCache = new String[decryptedCacheSize];
    private static String[] encryptedStrings = new String[encryptedCacheSize];
    static {
        // Must run after the arrays above exist, because it writes into encryptedStrings, which
        // method a later reads by index.
        initDecryptionTables();
    }
    /**
     * Only constructors declared by cls itself are searched. The unchecked cast leaves the caller
     * responsible for T.
     */
    @SuppressWarnings("unchecked")
    public static <T> Constructor<T> getDeclaredConstructorAccessible(Class<?> cls, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor<?> constructor = cls.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return (Constructor<T>) constructor;
    }
    /**
     * Must equal the exact (int, long) String signature used by the invokeExact calls below, or
     * createCallSite rejects the call site.
     */
    private static MethodType decryptStringType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * The handle is resolved once and stored in cell 1. A failed lookup is stored too, so later
     * calls rethrow the same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker entry = CallSiteLinker.cells.get(1);
        if (entry == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType signature = bootstrapType();
                Object res = lookup.findStatic(ReflectionUtil.class, "", signature);
                entry = CallSiteLinker.keepCell(1, res, null);
            } catch (ReflectiveOperationException ex) {
                // Reflective exceptions are converted to the matching LinkageError so that the
                // cell can store them.
                entry = CallSiteLinker.keepCell(1, null, CallSiteLinker.ofLinkageError(ex));
            } catch (LinkageError err) {
                entry = CallSiteLinker.keepCell(1, null, err);
            }
        }
        return (MethodHandle) entry.get();
    }
    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int keyA, long keyB) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // keyB is XORed with two fixed constants. The resulting 64-bit value supplies the eight
        // DES key bytes.
        long effectiveKey = keyB ^ 0x7aL ^ 0x98054f9c07200177L;
        // Each keyA slot is decrypted at most once per successful call, and later calls return the
        // cached string. An index outside the arrays throws ArrayIndexOutOfBoundsException.
        if (decryptedCache[keyA] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigStringDecoder.decode("", (byte) 97, 70));
            }
            // Splits the long into big-endian bytes. For 0x0102030405060708, the shift and
            // unsigned shift by 56 give bytes 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (effectiveKey << i * 8 >>> 56);
            }
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8. A null entry for
            // that slot would fail in the decoder.
            decryptedCache[keyA] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyA])), StandardCharsets.UTF_8);
        }
        return decryptedCache[keyA];
    }
    /**
     * Links once through cell 0, then calls the call site's current target with both keys.
     */
    private static String decryptStringSiteA(int keyA, long keyB) {
        CallSiteLinker entry = CallSiteLinker.cells.get(0);
        if (entry == null) {
            try {
                MethodHandle factory = bootstrapHandle();
                Object res = CallSiteLinker.createCallSite(factory, MethodHandles.lookup(), "", decryptStringType());
                entry = CallSiteLinker.keepCell(0, res, null);
            } catch (LinkageError err) {
                entry = CallSiteLinker.keepCell(0, null, err);
            }
        }
        Object cs = entry.get();
        try {
            // The (String) cast is required so that invokeExact's symbolic type is (int, long)
            // String and matches the target exactly.
            return (String) ((CallSite) cs).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable t) {
            // Rethrows the target's exception unchanged, including checked ones, without wrapping
            // it.
            throw CallSiteLinker.passThrough(t);
        }
    }
    /**
     * Builds the same kind of cipher as method a, but keyed from desKey, then fills the
     * encrypted-string table. Any failure escapes class initialization unchanged.
     */
    private static void initDecryptionTables() {
        try {
            desKey = 1287644412357687755L;
            // XORing with the same constant used in method a relates the two key derivations.
            long decryptionKey = desKey ^ 0x98054f9c07200177L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (decryptionKey << k * 8 >>> 56);
            }
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            int loopCount = 1;
            int loopFlag = 0;
            // Each pass runs the switch case for the current loopFlag and then increments it,
            // until loopFlag reaches loopCount.
            while (loopFlag < loopCount) {
                switch (loopFlag) {
                    case 0: {
                        encryptedStrings[0] = ConfigStringDecoder.decode("", (byte) 78, 70);
                        encryptedStrings[1] = StringDecoderB4.decode("", (byte) 78, 70);
                    } break;
                    case 1: {
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 78, 68);
                        encryptedStrings[1] = StringCipherB.decode("", (byte) 78, 67);
                    } break;
                    case 2: {
                        encryptedStrings[0] = StringDecoderE2.decode("", (byte) 78, 65);
                    } break;
                    case 4: {
                        encryptedStrings[0] = StringDecoderB2.decode("", (byte) 78, 68);
                    } break;
                    default:
                        break;
                }
                loopFlag++;
            }
        } catch (Throwable t) {
            // Lets checked exceptions leave the static initializer without being declared or
            // wrapped.
            throw rethrow(t);
        }
    }
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    /**
     * Acts as the call-site factory reached through bootstrapHandle. It receives the caller's
     * lookup, a name and the requested type, and returns a call site bound to method a.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle mh = caller.findStatic(ReflectionUtil.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapStringDecoder.decodeDescriptor("", (byte) 67, 67), ReflectionUtil.class.getClassLoader()));
            // asType adapts a's handle to the requested type. The MutableCallSite then carries
            // exactly that type, which createCallSite verifies.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // On failure, the requested name and type are added to the message so the broken link
            // can be identified.
            throw new RuntimeException(BootstrapStringDecoder.decodeMessage("", (byte) 67, 65) + name + BootstrapMessageDecoder.decode("", (byte) 67, 68) + type.toString(), e);
        }
    }
    /**
     * An immutable cell that holds either a linked value or the LinkageError raised while linking.
     * The static cells array shares these between threads.
     */
    private static final class CallSiteLinker {
        /**
         * Slot 0 serves decryptStringSiteA, slot 1 the bootstrap handle, and slot 2
         * decryptStringSiteB.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<CallSiteLinker>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * args are the lookup, the name and the expected MethodType. The factory's result must be
         * a CallSite whose target type equals args[2].
         */
        static Object createCallSite(MethodHandle factory, Object... args) {
            try {
                Object vres = factory.invokeWithArguments(args);
                if (!(vres instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)vres).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return vres;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to its LinkageError counterpart. NoSuchMethodException
         * becomes NoSuchMethodError and IllegalAccessException becomes IllegalAccessError, and
         * anything else becomes IncompatibleClassChangeError. A cause that is already a
         * LinkageError is returned as it is.
         */
        static LinkageError ofLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original's own cause when one exists, otherwise the reflective
            // exception itself.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * A stored error is thrown on every access, so one failed link makes that slot fail
         * permanently.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * compareAndSet keeps only the first cell written to a slot. Reading the slot back returns
         * that winner, so racing threads all use the same value or error.
         */
        static CallSiteLinker keepCell(int index, Object value, LinkageError error) {
            CallSiteLinker.cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(index);
        }
        static Object createConstant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 ||
                        factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = factory.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(value);
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T)t;
        }
    }
    /**
     * Matches bootstrap's (Lookup, String, MethodType) parameters with an Object return, so
     * findStatic in bootstrapHandle can resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }
    /**
     * Identical to decryptStringSiteA but cached in cell 2, so each message site links on its own
     * first use.
     */
    private static String decryptStringSiteB(int keyA, long keyB) {
        CallSiteLinker entry = CallSiteLinker.cells.get(2);
        if (entry == null) {
            try {
                MethodHandle factory = bootstrapHandle();
                Object res = CallSiteLinker.createCallSite(factory, MethodHandles.lookup(), "", decryptStringType());
                entry = CallSiteLinker.keepCell(2, res, null);
            } catch (LinkageError err) {
                entry = CallSiteLinker.keepCell(2, null, err);
            }
        }
        Object cs = entry.get();
        try {
            return (String) ((CallSite) cs).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
}
