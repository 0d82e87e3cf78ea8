/*
 * Wraps Java reflection for finding and invoking methods, constructors and fields, in throwing
 * forms and in Safely forms that swallow the expected exceptions and return null. Each finder
 * calls setAccessible with a flag taken from a static int. Error messages come from a string
 * table: the static initializer sizes the tables and fills the encrypted entries, and linkDecrypt
 * and linkDecryptAlt reach the decryptor through call sites that are linked lazily and cached in
 * CallSiteLinkage.cells. Decrypted text is stored per index and reused on later calls.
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
     * A nonzero value makes findMethod request accessibility; ACCESSIBLE_FIELD, ACCESSIBLE_CTOR
     * and ACCESSIBLE_IDX are tested the same way in their finders.
     */
    static int ACCESSIBLE_METHOD = Integer.reverse(Integer.MIN_VALUE);
    static int ACCESSIBLE_FIELD;
    static int ACCESSIBLE_CTOR;

    /**
     * obj is the receiver and is ignored for static methods; anything the method throws arrives
     * wrapped in InvocationTargetException.
     */
    public static <T> T invokeMethod(Method method, Object obj, Object... args) throws IllegalAccessException, InvocationTargetException {
        return (T) method.invoke(obj, args);
    }

    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Matches only a constructor declared on clazz with exactly these parameter types,
        // non-public ones included.
        Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(ACCESSIBLE_CTOR != 0);
        return (Constructor<T>) constructor;
    }

    @Nullable
    public static <T> T invokeMethodSafely(Method method, Object obj, Object... args) {
        // A null method gives null, as does a method that throws or cannot be accessed.
        if (method != null) {
            try {
                return invokeMethod(method, obj, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException ignored) {
            }
        }

        return null;
    }

    @Nullable
    public static <T> Constructor<T> findConstructorSafely(Class<?> clazz, Class<?>... parameterTypes) {
        try {
            // A missing constructor gives null instead of NoSuchMethodException.
            return findConstructor(clazz, parameterTypes);
        } catch (NoSuchMethodException | ClassCastException ignored) {
        }

        return null;
    }

    /**
     * Plain text by index, filled lazily by a from the matching ENCRYPTED_COMMON entry.
     */
    static String[] DECRYPTED_ONCE;

    /**
     * Base64 ciphertexts that a reads at the same index; initStringTable fills them.
     */
    static String[] ENCRYPTED_COMMON;

    static int DECRYPTED_COUNT;
    static int ENCRYPTED_COUNT;

    /**
     * XOR_A and XOR_B are combined into the key passed with INDEX_ERR_MSG_IDX; XOR_C seeds the key
     * in initStringTable.
     */
    static long XOR_A;
    static long XOR_B = Long.reverse(-4008096373256409035L);
    static long XOR_C;
    static int ACCESSIBLE_IDX;
    static int ERR_MSG_IDX;
    /**
     * Key passed with ERR_MSG_IDX when findFirstField rejects an empty name list.
     */
    static long ERR_KEY;
    static int INDEX_ERR_MSG_IDX = (0 >>> 165 | 0 << ~165 + 1) & ~0;

    static {
        XOR_A = Long.reverse(4035225266123964416L);
        ACCESSIBLE_IDX = (8388608 >>> 23 | 8388608 << ~23 + 1) & ~0;
        ERR_MSG_IDX = (67108864 >>> 26 | 67108864 << -26) & ~0;
        ERR_KEY = Long.reverse(-1125792611739291595L);
        ACCESSIBLE_FIELD = 8192 >>> 205 | 8192 << -205;
        ACCESSIBLE_CTOR = Integer.reverse(Integer.MIN_VALUE);
        XOR_C = -6049282724277647853L;
        DECRYPTED_COUNT = Integer.reverse(1073741824);
        ENCRYPTED_COUNT = 1 >>> 63 | 1 << ~63 + 1;
        // Both tables must exist before initStringTable writes into ENCRYPTED_COMMON, so this
        // order matters.
        DECRYPTED_ONCE = new String[DECRYPTED_COUNT];
        ENCRYPTED_COMMON = new String[ENCRYPTED_COUNT];
        initStringTable();
    }

    private static void initStringTable() {
        // The key bytes come from k, most significant first: for k = 0x0102030405060708 the loop
        // yields 1 through 8, because shifting left by i*8 and then unsigned right by 56 isolates
        // byte i.
        final long k = XOR_C ^ 0xfd0cf8b953f9251cL;
        try {
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");

            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (k << (i * 8) >>> 56);
            }

            // Decrypt mode with a fixed IV of eight zero bytes, the same setup that a uses.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(new byte[8]));
            // With routes fixed at 1 only case 0 runs, which fills the first two entries of
            // ENCRYPTED_COMMON.
            int routes = 1;
            for (int r = 0; r < routes; ++r) {
                switch (r) {
                case 0:
                    ENCRYPTED_COMMON[0] = StringDecoder12.decode("", (byte) 16, 68);
                    ENCRYPTED_COMMON[1] = StringDecoderF2.decode("", (byte) 16, 65);
                    break;
                case 1:
                    ENCRYPTED_COMMON[0] = StringDecoderF.decode("", (byte) 16, 69);
                    ENCRYPTED_COMMON[1] = StringDecoderF3.decode("", (byte) 16, 65);
                    break;
                case 2:
                    ENCRYPTED_COMMON[0] = StringDecoderTwo.decode("", (byte) 16, 65);
                    break;
                case 4:
                    ENCRYPTED_COMMON[0] = StringDecoderJ.decode("", (byte) 16, 67);
                    break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked ones included, is rethrown unchanged; since this runs during
            // static initialization, initializing the class then fails.
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to an inferred type lets checked exceptions pass without a throws clause;
     * it never returns, and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String linkDecrypt(int key1, long key2) {
        // Cell 0 caches the linked call site; the first caller links it, and keep makes every
        // thread use whichever entry was stored first.
        AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        CallSiteLinkage c = cache.get(0);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                // A LinkageError is cached as well, so later calls rethrow it from get instead of
                // linking again.
                c = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long)String, which site has
            // already checked against decryptType.
            return (String)((CallSite) c.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Works like linkDecrypt but caches in cell 2, so it has its own separately linked call site.
     */
    private static String linkDecryptAlt(int key1, long key2) {
        AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        CallSiteLinkage c = cache.get(2);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite) c.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle lookupHandle() {
        // Cell 1 caches the handle to this class's static method of type lookupType, which the
        // other two link methods use as the bootstrap.
        AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        CallSiteLinkage c = cache.get(1);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectionHelper.class, "", lookupType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become LinkageErrors through failure so they can be cached
                // and rethrown like linkage errors.
                c = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    // Binds a call site to the string decryption method of this class.
    static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The target is resolved through the caller's lookup and adapted with asType to the
            // requested type; a MutableCallSite lets its target be replaced later.
            MethodHandle target = caller.findStatic(ReflectionHelper.class,
                new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoderTwo.decodeDescriptor("", (byte) 89, 69),
                    ReflectionHelper.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped, with the requested name and type in the
            // message.
            throw new RuntimeException(StringDecoderDelta.decode("", (byte) 89, 65) + name
                + DecoderZeta.decode("", (byte) 89, 68) + type.toString(), e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, one per slot in
     * cells, which has three slots.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int call, Object obj, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when first callers race, the loser
            // reads back the winner's entry.
            cells.compareAndSet(call, null, new CallSiteLinkage(obj, error));
            return cells.get(call);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, then passes its
         * result through an identity handle for the Class in args[2], which casts it or throws;
         * non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object output = bootstrap.invokeWithArguments(args);
                if (!(output instanceof CallSite)) throw new ClassCastException();
                // args[2] is the expected MethodType; a call site of any other type is refused, so
                // the invokeExact calls that use it match.
                if (!((CallSite)output).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return output;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is reused as is; otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError and anything else to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
            // The root cause is attached, or the exception itself when it has none.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
    private static MethodType decryptType() {
        // (int, long)String, matching a and the invokeExact calls in the link methods.
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    // Looked up by name from the bootstrap method; decrypts an entry once and caches it.
    private static String a(int i, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // k is xored with two constants, then split into key bytes most significant first, as in
        // initStringTable.
        final long k1 = k ^ 0x1cL ^ 0xfd0cf8b953f9251cL;
        if (DECRYPTED_ONCE[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance("");
                factory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                // Failure to get the cipher or key factory is reported as a RuntimeException, not
                // as a checked exception.
                throw new RuntimeException(MessageDecoder.decode("", (byte) 19, 69));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (k1 >>> 56);
            for (int j = 1; j < 8; ++j) {
                key[j] = (byte) (k1 << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads it as UTF-8; ENCRYPTED_COMMON[i]
            // must already hold text.
            DECRYPTED_ONCE[i] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCRYPTED_COMMON[i])), StandardCharsets.UTF_8);
        }
        return DECRYPTED_ONCE[i];
    }

    private static MethodType lookupType() {
        // (Lookup, String, MethodType)Object, the same shape as bootstrap.
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Starting scan position and starting match count for findFieldByIndex.
     */
    static int FIELD_SCAN_START;
    static int FIELD_IDX_START;

    static {
        FIELD_SCAN_START = (0 >>> 101 | 0 << -101) & ~0;
        FIELD_IDX_START = Integer.reverse(0);
    }

    // Counts only fields whose type fits instanceOf; Object matches only fields declared as Object.
    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, @Nullable Class<?> instanceOf, int index) {
        if (index < 0) {
            // A negative index is rejected, with a message from the string table followed by the
            // index.
            throw new IllegalArgumentException(linkDecrypt(INDEX_ERR_MSG_IDX, XOR_B ^ XOR_A) + index);
        }
        // getDeclaredFields returns fields in no guaranteed order, so index counts positions
        // within this array only.
        Field[] arrField = clazz.getDeclaredFields();
        if (arrField.length > 0) {
            int idx = FIELD_IDX_START;
            for (int pos = FIELD_SCAN_START; pos < arrField.length; pos++) {
                Field f = arrField[pos];
                // For example, with instanceOf Number and fields Object a, Integer b, String c and
                // Long d, only b and d match, so index 0 gives b and index 1 gives d; a null
                // instanceOf lets every field count.
                if (instanceOf != null) {
                    Class<?> type = f.getType();
                    if (instanceOf == Object.class) {
                        if (type != Object.class) continue;
                    } else {
                        if (type == Object.class) continue;
                        if (!instanceOf.isAssignableFrom(type)) continue;
                    }
                }
                // idx counts matches only; when fewer fields match than index requires, the loop
                // ends and null is returned.
                if (idx == index) {
                    f.setAccessible(ACCESSIBLE_IDX != 0);
                    return f;
                }
                ++idx;
            }
        }
        return null;
    }

    public static <T> T invokeStaticSafely(Method method, Object... args) {
        if (method != null) {
            try {
                return invokeStatic(method, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException ignored) {
            }
        }

        return null;
    }

    public static <T> T invokeStatic(Method method, Object... args) throws IllegalAccessException, InvocationTargetException {
        // Passes a null receiver, which Method.invoke accepts only for static methods.
        return invokeMethod(method, null, args);
    }

    public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Matches only fields declared on clazz itself, non-public ones included.
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(ACCESSIBLE_FIELD != 0);
        return field;
    }

    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, int index) {
        // A null filter makes every declared field count toward the index.
        return findFieldByIndex(clazz, null, index);
    }

    @Nullable
    public static Method findMethodSafely(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            // A missing method gives null instead of NoSuchMethodException.
            return findMethod(clazz, name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
        }

        return null;
    }

    /**
     * Starting position in names for findFirstField.
     */
    static int SEARCH_START;

    static {
        SEARCH_START = Integer.reverse(0);
    }

    @Nullable
    public static Field findFirstField(Class<?> clazz, String... names) {
        // An empty name list is rejected, with a message from the string table.
        if (names.length == 0) {
            throw new IllegalArgumentException(linkDecryptAlt(ERR_MSG_IDX, ERR_KEY));
        }
        // Tries names in order and returns the first that is declared, without checking later
        // names; null when none is found.
        for (int pos = SEARCH_START; pos < names.length; pos++) {
            String name = names[pos];
            try {
                return findField(clazz, name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Matches only a method declared on clazz with exactly these parameter types, not
        // inherited ones.
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(ACCESSIBLE_METHOD != 0);
        return method;
    }
}
