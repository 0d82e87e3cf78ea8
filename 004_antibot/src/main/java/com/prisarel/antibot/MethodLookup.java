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
 * Reflection helpers that look up declared members and make them accessible. The error texts are
 * kept encrypted in a two-entry table and decrypted on first use through lazily linked call sites.
 */
public class MethodLookup {

    private static int nameScanStart;
    private static long cipherKeyHigh;
    private static int fieldAccessFlag;
    private static long cipherKeyMid;
    private static int cacheSize;
    private static long cipherKeyAlt;
    private static long cipherKeyLow;
    private static String[] encodedStrings;
    /**
     * Shift distances on an int use only their low five bits, so this is 1024 >>> 10 | 1024 << 22,
     * which is 1 | 0 = 1. The method flag is therefore nonzero.
     */
    private static int methodAccessFlag = 1024 >>> 138 | 1024 << -138;
    private static int reflectAccessFlag;
    private static int indexBase;
    private static int scanStart;
    private static int indexedFieldAccessFlag;
    private static int messageIndex;
    private static int methodScanStart = (0 >>> 209 | 0 << -209) & ~0;
    private static int constructorAccessFlag;
    private static String[] decodedStrings;
    private static int decodedCacheSize;
    private static long cipherKeyAlt2;
    private static int fieldScanStart;

    static {
        // 16384 >>> 14 is 1, and 16384 << 18 overflows to 0, so the flag is 1.
        reflectAccessFlag = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
        // 0 is the string-table slot for the negative-index message.
        indexBase = Integer.reverse(0);
        cipherKeyLow = Long.reverse(6969852955229545181L);
        cipherKeyMid = Long.reverse(7061644215716937728L);
        scanStart = (0 >>> 118 | 0 << -118) & ~0;
        fieldScanStart = (0 >>> 206 | 0 << ~206 + 1) & ~0;
        indexedFieldAccessFlag = Integer.reverse(Integer.MIN_VALUE);
        // Reversing Integer.MIN_VALUE gives 1, the string-table slot for the empty-name message.
        messageIndex = Integer.reverse(Integer.MIN_VALUE);
        cipherKeyAlt = Long.reverse(6969852955229545181L);
        cipherKeyAlt2 = Long.reverse(7061644215716937728L);
        nameScanStart = Integer.reverse(0);
        fieldAccessFlag = Integer.reverse(Integer.MIN_VALUE);
        constructorAccessFlag = Integer.reverse(Integer.MIN_VALUE);
        // The reverse of 2^30 is 2, so both string arrays hold two entries and only indexes 0 and
        // 1 are valid.
        decodedCacheSize = Integer.reverse(1073741824);
        cacheSize = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[cacheSize];

        // This must stay after both arrays are allocated, because initStrings writes into
        // encodedStrings.
        initStrings();
    }

    /**
     * The target is null, so an instance method fails inside Method.invoke instead of running.
     */
    public static <T> T invokeStatic(Method method0, Object... args0) throws IllegalAccessException, InvocationTargetException {
        return invoke(method0, null, args0);
    }

    // Bootstrap of the string call sites; looked up by name and links them to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(MethodLookup.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decode("\u052c\u054e\u0550\u0530\u0554\u0573\u056b\u0581\u056d\u053c\u057a\u0570\u057e\u0578\u0541\u0566\u0588\u0587\u057f\u0585\u057f\u0554", (byte) 72, 70), MethodLookup.class.getClassLoader())).asType(type));
        } catch (Exception e0) {
            // Any lookup or asType failure is wrapped unchecked, with the requested site name and
            // type added.
            throw new RuntimeException(StringDecoderH.decode("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04ea\u04d8\u04dd\u04e9\u04c9\u04e5\u04f0\u04dc\u04de\u04f4\u04de\u04cd\u04e3\u0169", (byte) 72, 65) + name + StringDecoderC.decode("\u0149", (byte) 72, 65) + type.toString(), e0);
        }
    }

    /**
     * Returns the first declared method whose parameter types match exactly and in order.
     * Inherited methods are not searched, and getDeclaredMethods has no guaranteed order.
     */
    @Nullable
    public static Method findMethod(Class<?> clazz, @Nullable String name, @Nullable Class<?> returnType, Class<?>... paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        int count = methods.length;
        for (int i = methodScanStart; i < count; i++) {
            Method method;
            method = methods[i];
            // A null name or a null return type matches any method.
            if ((name != null && !method.getName().equals(name)) || (returnType != null && !method.getReturnType().equals(returnType))) {
            } else if (!Arrays.equals(method.getParameterTypes(), paramTypes)) {
            } else {
                // The flag is 1, so the match is always made accessible.
                method.setAccessible(reflectAccessFlag != 0);
                return method;
            }
        }

        return null;
    }

    /**
     * Invocation and access failures become null, which cannot be told apart from a method that
     * returns null.
     */
    @Nullable
    public static <T> T tryInvoke(Method method, Object target, Object... args) {
        if (method != null) {
            try {
                return invoke(method, target, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            }
        }
        return null;
    }

    /**
     * Returns null when no declared constructor has exactly these parameter types.
     */
    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... paramTypes) {
        try {
            return getConstructor(clazz, paramTypes);
        } catch (NoSuchMethodException | ClassCastException ignored) {
        }
        return null;
    }

    /**
     * Only declared methods are searched. The flag is 1, so the result is made accessible.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... params) throws NoSuchMethodException {
        Method method = cls.getDeclaredMethod(name, params);
        method.setAccessible(methodAccessFlag != 0);
        return method;
    }

    /**
     * Tries each name in order and returns the first declared field that exists. An empty list
     * throws. Null means none of the names matched.
     */
    @Nullable
    public static Field findField(Class<?> clazz, String... possibleNames) {
        if (possibleNames.length == 0) {
            throw new IllegalArgumentException(stringSiteA(messageIndex, cipherKeyAlt ^ cipherKeyAlt2));
        }
        for (int i = nameScanStart; i < possibleNames.length; i++) {
            String name = possibleNames[i];
            try {
                return getField(clazz, name);
            } catch (NoSuchFieldException ignored) {
            }
        }

        return null;
    }

    /**
     * Returns the index-th declared field that passes the type filter, counting from 0. Returns
     * null when fewer fields match.
     */
    @Nullable
    public static Field findFieldByTypeAndIndex(Class<?> clazz, @Nullable Class<?> typeFilter, int index) {
        if (index < 0) {
            throw new IllegalArgumentException(stringSiteB(indexBase, cipherKeyLow ^ cipherKeyMid) + index);
        }

        Field[] fields = clazz.getDeclaredFields();
        if (fields.length > 0) {
            int counter = scanStart;
            for (int i = fieldScanStart; i < fields.length; i++) {
                Field field = fields[i];
                if (typeFilter != null) {
                    final Class<?> fieldType = field.getType();
                    // An Object filter matches only fields declared as exactly Object. Any other
                    // filter skips Object fields and accepts types assignable to the filter.
                    if (!(typeFilter == Object.class ? fieldType == Object.class : fieldType != Object.class && typeFilter.isAssignableFrom(fieldType))) {
                    } else {
                        // Only fields that pass the filter advance the counter. With the filter
                        // String, index 1 is the second String field, whatever lies between.
                        if (counter != index) {
                            counter++;
                        } else {
                            field.setAccessible(indexedFieldAccessFlag != 0);
                            return field;
                        }
                    }
                } else if (counter != index) {
                    counter++;
                } else {
                    field.setAccessible(indexedFieldAccessFlag != 0);
                    return field;
                }
            }
        }

        return null;
    }

    @Nullable
    public static Field findFieldAt(Class<?> clazz, int index) {
        return findFieldByTypeAndIndex(clazz, null, index);
    }

    /**
     * The cast to T is unchecked, so a wrong type fails at the caller's assignment, not here.
     */
    public static <T> T invoke(Method method, Object target, Object... args) throws IllegalAccessException, InvocationTargetException {
        return (T) method.invoke(target, args);
    }

    public static <T> T tryInvokeStatic(Method method, Object... args) {
        if (method != null) {
            try {
                return invokeStatic(method, args);
            } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            }
        }
        return null;
    }

    /**
     * Fills the encrypted string table and sets the base key that later string lookups combine
     * with.
     */
    private static void initStrings() {
        try {
            cipherKeyHigh = -4951825722946118394L;
            long key = cipherKeyHigh ^ 0x3153A6A23824E272L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (25 + 44), (byte) (48 + 35), (byte) (13 + 34), (byte) (3 + 64), 66, (byte) (11 + 56), (byte) (5 + 42), (byte) (15 + 65), (byte) (42 + 33), (byte) (48 + 19), (byte) (67 + 16), (byte) (31 + 22), (byte) (11 + 69), (byte) (84 + 13), (byte) (45 + 55), (byte) (63 + 37), (byte) (19 + 86), (byte) (52 + 58), (byte) (92 + 11)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (24 + 44), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split big-endian: byte 0 holds bits 63..56, and byte i holds the i-th
            // byte from the top.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = StringTableA.decode("\u05a4\u0582\u0590\u058a\u05a7\u05b6\u056b\u0587\u058d\u0576\u0590\u05af\u05b7\u0580\u059f\u057f\u05bd\u0580\u0593\u05c3\u05c4\u05b2\u05a6\u05c8\u0597\u0582\u05c3\u05c7\u0585\u05cb\u0590\u059a", (byte) 126, 69);
                        encodedStrings[1] = StringTableB.decode("\u0591\u05a2\u05ae\u0582\u05a3\u0594\u056f\u05ad\u0585\u058d\u05af\u05b5\u0594\u0594\u05ac\u05c2\u0598\u05b3\u0591\u05c2\u0586\u0586\u0587\u05c0\u059a\u05c6\u05cd\u0589\u05bc\u05a2\u0589\u059a", (byte) 126, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderB.decrypt("\u0599\u0577\u0585\u057f\u059c\u05ab\u0560\u057c\u0582\u056b\u0585\u05a4\u05ac\u0575\u0594\u0574\u05b2\u0575\u0588\u05b8\u05b9\u059b\u05bc\u05be\u05b4\u057a\u05ab\u05b6\u05c1\u058d\u0598\u05c8", (byte) 126, 68);
                        encodedStrings[1] = ErrorMessageDecoder.decode("\u01d2\u01e3\u01ef\u01c3\u01e4\u01d5\u01b0\u01ee\u01c6\u01ce\u01f0\u01f6\u01d5\u01d5\u01ed\u0203\u01d9\u01f4\u01d2\u0203\u01c7\u01c9\u01fa\u01dc\u01d8\u0208\u020e\u01ea\u01ef\u01cc\u01cf\u01ef\u0213\u01e4\u020c\u01e1\u0213\u020e\u01f7\u01d9\u01d7\u0209\u0214\u01e3", (byte) 126, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB.decode("\u05aa\u0595\u057e\u058a\u05b5\u0584\u0589\u0585\u058e\u05bb\u0573\u0590\u05bc\u058f\u05ad\u05ac\u05ac\u0597\u058f\u0582\u05bf\u05b6\u058d\u058e", (byte) 126, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA.decode("\u01de\u01e2\u01c1\u01f2\u01c9\u01e1\u01f4\u01cd\u01f1\u01f9\u01f3\u01ee\u01ea\u01e1\u01e2\u01de\u01ee\u01f6\u01de\u01bf\u0202\u0204\u01ca\u01d3\u01d6\u0205\u01fd\u01ed\u01cb\u01f0\u01ff\u01ff", (byte) 126, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable error) {
            // Rethrows checked cipher exceptions unchanged; in the static initializer they surface
            // as ExceptionInInitializerError.
            throw rethrow(error);
        }
    }

    public static <T> Constructor<T> getConstructor(Class<?> cls, Class<?>... params) throws NoSuchMethodException {
        Constructor constructor = cls.getDeclaredConstructor(params);
        constructor.setAccessible(constructorAccessFlag != 0);
        return constructor;
    }

    // Decrypts the string at the given index on first use and caches it
    private static String a(int index, long keyHash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        byte[] keyBytes;
        // The caller's value, a fixed byte and the table constant are XORed together. A wrong
        // keyHash gives a wrong key, and doFinal then throws.
        final long derivedKey = keyHash ^ 0x46L ^ 0x3153A6A23824E272L;
        // Each slot is decrypted at most once per non-null result and is then served from the
        // cache.
        if (decodedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (50 + 19), (byte) (64 + 19), 47, (byte) (18 + 49), 66, (byte) (63 + 4), (byte) (23 + 24), (byte) (21 + 59), (byte) (32 + 43), (byte) (49 + 18), (byte) (60 + 23), (byte) (41 + 12), (byte) (64 + 16), (byte) (44 + 53), (byte) (99 + 1), (byte) (11 + 89), (byte) (23 + 82), (byte) (9 + 101), (byte) (28 + 75)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (2 + 67), (byte) (3 + 80)}, StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new RuntimeException(DescriptorDecryptor.decode("\u00f4\u0101\u0100\u00c3\u0103\u00ff\u00fa\u0103\u010e\u00fd\u00ca\u00fd\u010b\u0112\u0108\u0102\u0110\u0116\u00d2\u046c\u045a\u045f\u046b\u044b\u0467\u0472\u045e\u0460\u0476\u0460\u044f\u0465", (byte) 9, 66));
            }
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (derivedKey << (b * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(fieldAccessFlag != 0);
        return field;
    }

    @Nullable
    public static Method tryGetMethod(Class<?> cls, String name, Class<?>... params) {
        try {
            return getMethod(cls, name, params);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    /**
     * Throws any Throwable without declaring it. The return type only lets callers write "throw
     * rethrow(e)" so the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Links call site 0 on first use. The site's target takes (int, long) and returns String,
     * which invokeExact needs to match exactly.
     */
    private static String stringSiteA(int index, long key) {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                // If two threads link at once, keep stores only the first result, and both
                // continue with it.
                cache = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking error is cached, so every later call rethrows the same error.
                cache = LinkageCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCache.pass(throwable);
        }
    }

    /**
     * The handle to the bootstrap method c is resolved once and cached in cell 1, as is any
     * failure.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);

        if (cache == null) {
            try {
                cache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(MethodLookup.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                cache = LinkageCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    private static String stringSiteB(int index, long key) {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCache.pass(throwable);
        }
    }

    // Holds a lazily linked call site or handle, or the error raised while linking it
    private static final class LinkageCache {

        /**
         * Cell 0 holds site A, cell 1 the bootstrap handle and cell 2 site B.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args[2] is the MethodType that was requested. A site whose target has any other
                // type is rejected.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;

            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Checked failures from the bootstrap are wrapped, while Errors pass through
                // unchanged.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));

            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, and every caller then reads back that
            // same entry.
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        /**
         * Maps a reflective exception to its LinkageError counterpart, such as
         * NoSuchMethodException to NoSuchMethodError. If the cause is already a LinkageError, that
         * cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }

            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }

        /**
         * Either rethrows the stored linking error or returns the linked value. Both fields are
         * never set together.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }
    }
}
