/*
 * Wraps java.lang.reflect lookups so callers get declared methods, fields and constructors already
 * made accessible, with find variants that return null instead of throwing and invoke variants
 * that either propagate or swallow reflective failures. Exception messages come from a small table
 * of encrypted strings. The static initializer sizes both tables and runs initKeys. Each message
 * is then fetched through decryptSiteA or decryptSiteB, which link a MutableCallSite via
 * createCallSite to the DESKeySpec-based decrypting method a. CallSiteLink caches the bootstrap
 * handle and both call sites in a three-slot atomic array, so each slot is linked at most once and
 * a linking failure is kept and rethrown on every later call.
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

/**
 * All members are static and there is no instance state. The static initializer must finish before
 * any message lookup, because it allocates the string tables.
 */
public class ReflectionHelper {

    /**
     * Evaluates to 2 in the static block and sizes decodedStrings, so every index passed to a must
     * be 0 or 1.
     */
    private static int decodedSize;
    /**
     * Each accessible flag is set to Integer.reverse(Integer.MIN_VALUE), which is 1, so the != 0
     * tests hand true to setAccessible.
     */
    private static int fieldAccessibleFlag;
    private static int typedFieldAccessibleFlag;
    private static long keyLow;
    private static int methodAccessibleFlag2;
    /**
     * Base64 ciphertexts filled by initKeys. Slot i is decrypted into decodedStrings[i] on first
     * use and reused afterwards.
     */
    private static String[] encodedStrings;
    private static long desKeySeed;
    private static int constructorAccessibleFlag;
    /**
     * keyHigh ^ keyLow forms the long key that findField passes to decryptSiteA.
     */
    private static long keyHigh;
    /**
     * initialFieldIndex, startFieldIndex, startIndex and startMethodIndex all evaluate to 0, so
     * every search loop starts at the first element and match counting starts at zero.
     */
    private static int initialFieldIndex;
    private static long seedLong;
    private static String[] decodedStrings;
    private static int startIndex;
    private static int methodAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int encodedCount;
    private static int startMethodIndex = (0 >>> 134 | 0 << -134) & ~0;
    /**
     * Evaluates to 1, while seedInt evaluates to 0. They are the table indexes used by findField
     * and findFieldOfType for their error messages.
     */
    private static int linkSeedInt;
    private static int seedInt;
    private static int startFieldIndex;

    static {
        methodAccessibleFlag2 = Integer.reverse(Integer.MIN_VALUE);
        seedInt = 0 >>> 102 | 0 << ~102 + 1;
        seedLong = Long.reverse( 673247139558882629L);
        initialFieldIndex = Integer.reverse(0);
        startFieldIndex = 0 >>> 94 | 0 << ~94 + 1;
        typedFieldAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
        linkSeedInt = (524288 >>> 51 | 524288 << ~51 + 1) & ~0;
        keyHigh = Long.reverse( -3361978126565081787L);
        keyLow = Long.reverse( -2882303761517117440L);
        startIndex = 0 >>> 225 | 0 << ~225 + 1;
        fieldAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
        constructorAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
        decodedSize = Integer.reverse(1073741824);
        encodedCount = 134217728 >>> 26 | 134217728 << -26;
        // The tables must exist before initKeys writes encodedStrings, so allocation comes before
        // the call.
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedCount];
        // A failure here surfaces as a class initialization error, and the class cannot be used
        // afterwards.
        initKeys();
    }

    // Bootstrap for the dynamic string call sites: binds them to the static method named "a".
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            // The found handle is adapted with asType to the caller's requested type mt.
            // CallSiteLink.site later rejects a site whose target type differs from the one it
            // asked for.
            return new MutableCallSite(lookup.findStatic(
                    ReflectionHelper.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogG.resolve("", (byte)109, 67), ReflectionHelper.class.getClassLoader())
                    ).asType(mt));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped, with the requested name and type placed
            // in the message.
            throw new RuntimeException(MessageCatalogV.decode("", (byte)109, 66) + name + DescriptorCatalog.lookup("", (byte)109, 68) + mt.toString(), e);
        }
    }

    /**
     * Only methods declared by clazz itself are found, not inherited ones. Unlike findMethod,
     * NoSuchMethodException propagates.
     */
    public static Method getDeclaredMethodAccessible(Class<?> clazz, String methodName, Class<?>... params)
            throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(methodName, params);
        method.setAccessible(methodAccessibleFlag != 0);
        return method;
    }

    /**
     * Calls method with a null receiver. Returns null when method is null or the call fails
     * reflectively. Exceptions thrown by the target are swallowed too, since they arrive wrapped
     * in InvocationTargetException.
     */
    public static <T> T invokeSafely(Method method, Object... objects) {
        T value = null;
        if (method != null) {
            try {
                value = (T) invokeStatic(method, objects);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException error) {
                return value;
            }
        }
        return value;
    }

    // Decrypts and caches a DES-encoded string; named "a" because the call-site bootstrap looks it up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs turn the caller's key into the 64-bit key material. initKeys applies the
        // same final XOR to its own seed.
        key ^= 27L;
        key ^= 0x22e590308666f0edL;
        // Decryption runs once per index, and later calls return the cached plaintext. Concurrent
        // first calls may both decrypt, but they write the same result for the same inputs.
        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherFailureMessages.decode("", (byte) 125, 66));
            }
            // Splits the key into eight bytes, most significant first. For b = 1, key << 8 >>> 56
            // isolates bits 55 to 48, the second-highest byte.
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(key >>> 56);
            for (int b = 1; b < 8; ++b) {
                keyData[b] = (byte)(key << b * 8 >>> 56);
            }
            // The IV is all zeros for every call, so only the key bytes differ between indexes.
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Returns null instead of throwing when no declared constructor matches types.
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... types) {
        try {
            return getDeclaredConstructorAccessible(clazz, types);
        } catch (NoSuchMethodException | ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Thin wrapper over Method.invoke with an unchecked cast to the caller's T. A type mismatch
     * shows up as a ClassCastException at the caller's assignment, not here.
     */
    public static <T> T invokeMethod(Method method, Object instance, Object... objects)
            throws IllegalAccessException, InvocationTargetException {
        return (T) method.invoke(instance, objects);
    }

    /**
     * Finds declared fields only. It throws NoSuchFieldException, which findField catches for each
     * candidate.
     */
    public static Field getFieldAccessible(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(fieldAccessibleFlag != 0);
        return field;
    }

    /**
     * Tries the names in the given order and returns the first field found, so callers can list
     * alternative names for the same field. Returns null when none match. An empty argument list
     * is rejected with the message from table slot 1.
     */
    @Nullable
    public static Field findField(Class<?> clazz, String... names) {
        if (names.length == 0) {
            throw new IllegalArgumentException(decryptSiteA(linkSeedInt, keyHigh ^ keyLow));
        }
        String[] array = names;
        int len = array.length;
        for (int i = startIndex; i < len; ++i) {
            String name = array[i];
            try {
                return getFieldAccessible(clazz, name);
            } catch (NoSuchFieldException ignored) {
                // try the next candidate name
            }
        }
        return null;
    }

    /**
     * The cast to Constructor<T> is unchecked, and the caller chooses T.
     */
    public static <T> Constructor<T> getDeclaredConstructorAccessible(Class<?> clazz, Class<?>... types) throws NoSuchMethodException {
        Constructor<?> ctor = clazz.getDeclaredConstructor(types);
        ctor.setAccessible(constructorAccessibleFlag != 0);
        return (Constructor<T>) ctor;
    }

    /**
     * Passes a null receiver, which Method.invoke accepts only for static methods.
     */
    public static <T> T invokeStatic(Method method, Object... objects)
            throws IllegalAccessException, InvocationTargetException {
        return invokeMethod(method, (Object) null, objects);
    }

    /**
     * Follows the same swallowing rules as invokeSafely, but calls the method on an explicit
     * receiver.
     */
    @Nullable
    public static <T> T invokeSafelyOn(Method method, Object instance, Object... objects) {
        T value = null;
        if (method != null) {
            try {
                value = (T) invokeMethod(method, instance, objects);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException error) {
                return value;
            }
        }
        return value;
    }

    /**
     * Returns null on NoSuchMethodException. Other runtime exceptions, for example from
     * setAccessible, still propagate.
     */
    @Nullable
    public static Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        try {
            return getDeclaredMethodAccessible(clazz, name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Builds a cipher from desKeySeed and fills encodedStrings. The loop bound is 1, so only case
     * 0 of the switch executes, filling slots 0 and 1.
     */
    private static void initKeys() {
        try {
            desKeySeed = -6719882006377010549L;
            long desKey = desKeySeed;
            desKey ^= 0x22e590308666f0edL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (desKey >>> 56);
            for (int b = 1; b < 8; ++b) {
                keyData[b] = (byte) (desKey << b * 8 >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int encArrayInit = 1;
            for (int encType = 0; encType < encArrayInit; ++encType) {
                switch (encType) {
                    case 0:
                        encodedStrings[0] = MessageCatalogP.unpack("", (byte) 8, 69);
                        encodedStrings[1] = MessageCatalogP.decode("", (byte) 8, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderEleven.unpack("", (byte) 8, 69);
                        encodedStrings[1] = MessageCatalogQ.lookup("", (byte) 8, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ExceptionMessages.decode("", (byte) 8, 66);
                        break;
                    case 4:
                        encodedStrings[0] = MessageCatalogS.unpack("", (byte) 8, 69);
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked or not, leave this method unchanged.
            throw rethrow(t);
        }
    }

    /**
     * For fields int a, String b, Object c, CharSequence d with type CharSequence and ordinal 1, b
     * is match 0 and d is match 1, so d is returned and Object c is skipped. A null type counts
     * every field. Field order follows getDeclaredFields, whose order the JDK does not guarantee.
     */
    @Nullable
    public static Field findFieldOfType(Class<?> clazz, @Nullable Class<?> type, int ordinal) {
        if (ordinal < 0) {
            // The message is table slot 0 followed by the rejected ordinal.
            throw new IllegalArgumentException(decryptSiteB(seedInt, seedLong) + ordinal);
        }
        Field[] declaredFields = clazz.getDeclaredFields();
        if (declaredFields.length > 0) {
            // index counts only fields that pass the type filter, so ordinal is a position among
            // matches, not among all declared fields.
            int index = initialFieldIndex;
            Field[] array = declaredFields;
            int len = array.length;
            for (int i = startFieldIndex; i < len; ++i) {
                Field declaredField = array[i];
                if (type != null) {
                    Class<?> ft = declaredField.getType();
                    // An Object filter matches only fields declared exactly as Object. Any other
                    // filter matches subtypes via isAssignableFrom but skips fields declared as
                    // Object.
                    if (type == Object.class) {
                        if (ft != Object.class) {
                            continue;
                        }
                    } else if (ft == Object.class || !type.isAssignableFrom(ft)) {
                        continue;
                    }
                }
                if (index == ordinal) {
                    declaredField.setAccessible(typedFieldAccessibleFlag != 0);
                    return declaredField;
                }
                ++index;
            }
        }
        return null;
    }

    /**
     * Returns the ordinal-th declared field with no type filter, and a negative ordinal throws.
     */
    @Nullable
    public static Field findFieldAt(Class<?> clazz, int ordinal) {
        return findFieldOfType(clazz, null, ordinal);
    }

    /**
     * A null methodName or returnType acts as a wildcard. Parameter types must equal paramTypes
     * exactly and in order, so passing none matches only no-argument methods. The first match in
     * getDeclaredMethods order wins, so with wildcards and overloads the result depends on that
     * order.
     */
    @Nullable
    public static Method findMethodByReturnType(Class<?> clazz, @Nullable String methodName, @Nullable Class<?> returnType, Class<?>... paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        int l = methods.length;
        for (int i = startMethodIndex; i < l; ++i) {
            Method method = methods[i];
            if ((methodName == null || method.getName().equals(methodName))
                    && (returnType == null || method.getReturnType().equals(returnType)) && Arrays.equals(method.getParameterTypes(), paramTypes)) {
                method.setAccessible(methodAccessibleFlag2 != 0);
                return method;
            }
        }
        return null;
    }

    /**
     * Sneaky throw: T is inferred as RuntimeException at call sites, so checked exceptions pass
     * without being declared. The return type lets callers write throw rethrow(t) to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links call-site slot 0 on first use and caches a linkage failure so it is rethrown on each
     * call. It then invokes the site's target with (index, key) to get the decrypted string.
     */
    private static String decryptSiteA(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long)String shape, which decryptSiteType
            // supplies and CallSiteLink.site verifies.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Resolves a handle of type (Lookup, String, MethodType)Object and caches it in slot 1.
     * Reflective failures are converted by failure into the matching LinkageError and kept.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ReflectionHelper.class, "", lookupBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }
         return (MethodHandle) link.get();
    }

    private static MethodType lookupBootstrapType() {
        Class<?>[] parameters = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] parameters = new Class[]{java.lang.Integer.TYPE, java.lang.Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decryptSiteA but caches its call site in slot 2. The two message helpers link
     * independently while sharing the bootstrap handle.
     */
    private static String decryptSiteB(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, never needing both.
     */
    private static final class CallSiteLink {
        /**
         * Slot 0 holds decryptSiteA's site, slot 1 the bootstrap handle and slot 2 decryptSiteB's
         * site.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(3);
        final Object value;

        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored. A racing thread's entry is dropped and
            // both return the winner, so all callers see one value or one error per slot.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached linkage failure is rethrown on every access instead of retrying the link.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args[2] is the requested MethodType, and the result must be a CallSite whose target type
         * equals it. Errors pass through unchanged, while other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {throw new ClassCastException();}
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {throw new WrongMethodTypeException();}
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. It then passes
         * the bootstrap's result through identity for the class in args[2], converting it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a ReflectiveOperationException to the matching LinkageError. A LinkageError cause
         * is returned as is. Otherwise it picks the matching subtype, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {return (LinkageError) e.getCause();}
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {result = new IllegalAccessError(e.getMessage());}
            if (e instanceof NoSuchMethodException) {result = new NoSuchMethodError(e.getMessage());}
            if (e instanceof NoSuchFieldException) {result = new NoSuchFieldError(e.getMessage());}
            // The original cause is preferred when present, so the reported error points at the
            // underlying failure.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Does the same sneaky rethrow as rethrow, letting the Throwable from invokeExact escape
         * the String-returning helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {throw (T) throwable;}
    }
}
